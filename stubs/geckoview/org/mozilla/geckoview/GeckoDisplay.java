/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus getSurfaceInfo() and hasSurface() for tests.
 */
package org.mozilla.geckoview;

import android.view.Surface;

/** Where a session draws. This stand-in only keeps the surface it is given. */
public final class GeckoDisplay {
    private SurfaceInfo surfaceInfo;
    private boolean hasSurface;

    GeckoDisplay() { }

    public void surfaceChanged(SurfaceInfo info) {
        surfaceInfo = info;
        hasSurface = info != null;
    }

    public void surfaceDestroyed() {
        hasSurface = false;
    }

    /** Hook for tests: the SurfaceInfo given last (kept after surfaceDestroyed), or null. */
    public SurfaceInfo getSurfaceInfo() {
        return surfaceInfo;
    }

    /** Hook for tests: true between surfaceChanged and surfaceDestroyed. */
    public boolean hasSurface() {
        return hasSurface;
    }

    /** Called when the engine needs a fresh surface. */
    public interface NewSurfaceProvider {
        void requestNewSurface();
    }

    public static final class SurfaceInfo {
        public final Surface surface;
        public final int width;
        public final int height;
        public final NewSurfaceProvider newSurfaceProvider;

        private SurfaceInfo(Builder builder) {
            surface = builder.surface;
            width = builder.width;
            height = builder.height;
            newSurfaceProvider = builder.newSurfaceProvider;
        }

        public static final class Builder {
            private final Surface surface;
            private int width;
            private int height;
            private NewSurfaceProvider newSurfaceProvider;

            public Builder(Surface surface) {
                this.surface = surface;
            }

            public Builder size(int width, int height) {
                this.width = width;
                this.height = height;
                return this;
            }

            public Builder newSurfaceProvider(NewSurfaceProvider provider) {
                newSurfaceProvider = provider;
                return this;
            }

            public SurfaceInfo build() {
                return new SurfaceInfo(this);
            }
        }
    }
}
