/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus getClearColor() for tests.
 */
package org.mozilla.geckoview;

/** Drawing options of a session. This stand-in only keeps the clear color. */
public final class CompositorController {
    private int clearColor;

    CompositorController() { }

    public void setClearColor(int color) {
        clearColor = color;
    }

    /** Hook for tests. */
    public int getClearColor() {
        return clearColor;
    }
}
