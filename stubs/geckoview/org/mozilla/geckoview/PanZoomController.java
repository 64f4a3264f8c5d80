/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus getTouchEvents() and getMotionEvents() for tests.
 */
package org.mozilla.geckoview;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/** Pointer input of a session. This stand-in keeps a copy of every event it receives. */
public final class PanZoomController {
    private float scrollFactor = 1f;
    private final List<MotionEvent> touchEvents = new ArrayList<>();
    private final List<MotionEvent> motionEvents = new ArrayList<>();

    PanZoomController() { }

    public void setScrollFactor(float factor) {
        scrollFactor = factor;
    }

    public float getScrollFactor() {
        return scrollFactor;
    }

    public void onTouchEvent(MotionEvent event) {
        touchEvents.add(MotionEvent.obtain(event));
    }

    public void onMotionEvent(MotionEvent event) {
        motionEvents.add(MotionEvent.obtain(event));
    }

    /** Hook for tests: copies of the events given to onTouchEvent, oldest first. */
    public List<MotionEvent> getTouchEvents() {
        return new ArrayList<>(touchEvents);
    }

    /** Hook for tests: copies of the events given to onMotionEvent, oldest first. */
    public List<MotionEvent> getMotionEvents() {
        return new ArrayList<>(motionEvents);
    }
}
