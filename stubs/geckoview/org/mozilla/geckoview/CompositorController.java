/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls.
 */
package org.mozilla.geckoview;

/** Drawing options of a session. Nothing is drawn here. */
public final class CompositorController {
    CompositorController() { }

    public void setClearColor(int color) { }
}
