/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus isMuted() for tests.
 */
package org.mozilla.geckoview;

/** A page's media playback. This stand-in keeps the mute state; no media plays here. */
public class MediaSession {
    private boolean muted;

    public MediaSession() { }

    public void muteAudio(boolean mute) {
        muted = mute;
    }

    public void pause() { }

    /** Hook for tests. */
    public boolean isMuted() {
        return muted;
    }

    public interface Delegate {
        default void onActivated(GeckoSession session, MediaSession mediaSession) { }
    }
}
