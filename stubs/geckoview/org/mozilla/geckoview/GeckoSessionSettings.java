/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus getters for tests.
 */
package org.mozilla.geckoview;

/** Session options. This stand-in only keeps the values. */
public final class GeckoSessionSettings {
    public static final int VIEWPORT_MODE_MOBILE = 0;

    private final boolean usePrivateMode;
    private final String contextId;
    private final boolean allowJavascript;
    private final boolean suspendMediaWhenInactive;
    private final int viewportMode;

    private GeckoSessionSettings(Builder builder) {
        usePrivateMode = builder.usePrivateMode;
        contextId = builder.contextId;
        allowJavascript = builder.allowJavascript;
        suspendMediaWhenInactive = builder.suspendMediaWhenInactive;
        viewportMode = builder.viewportMode;
    }

    public boolean getUsePrivateMode() {
        return usePrivateMode;
    }

    public String getContextId() {
        return contextId;
    }

    public boolean getAllowJavascript() {
        return allowJavascript;
    }

    public boolean getSuspendMediaWhenInactive() {
        return suspendMediaWhenInactive;
    }

    public int getViewportMode() {
        return viewportMode;
    }

    public static final class Builder {
        private boolean usePrivateMode;
        private String contextId;
        private boolean allowJavascript;
        private boolean suspendMediaWhenInactive;
        private int viewportMode = VIEWPORT_MODE_MOBILE;

        public Builder() { }

        public Builder usePrivateMode(boolean value) {
            usePrivateMode = value;
            return this;
        }

        public Builder contextId(String value) {
            contextId = value;
            return this;
        }

        public Builder allowJavascript(boolean value) {
            allowJavascript = value;
            return this;
        }

        public Builder suspendMediaWhenInactive(boolean value) {
            suspendMediaWhenInactive = value;
            return this;
        }

        public Builder viewportMode(int value) {
            viewportMode = value;
            return this;
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings(this);
        }
    }
}
