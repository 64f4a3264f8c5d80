/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus isMuted() and isPaused() for tests.
 */
package org.mozilla.geckoview;

/** A page's media playback. This stand-in only keeps the mute and pause state. */
public class MediaSession {
    private boolean muted;
    private boolean paused;

    public MediaSession() { }

    public void muteAudio(boolean mute) {
        muted = mute;
    }

    public void pause() {
        paused = true;
    }

    /** Hook for tests. */
    public boolean isMuted() {
        return muted;
    }

    /** Hook for tests. */
    public boolean isPaused() {
        return paused;
    }

    public interface Delegate {
        default void onActivated(GeckoSession session, MediaSession mediaSession) { }
    }
}
