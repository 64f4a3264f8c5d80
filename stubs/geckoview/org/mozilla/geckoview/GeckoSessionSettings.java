/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus getters for tests (private mode, context id).
 */
package org.mozilla.geckoview;

/** Session options. This stand-in keeps the private mode and the context id. */
public final class GeckoSessionSettings {
    public static final int VIEWPORT_MODE_MOBILE = 0;

    private final boolean usePrivateMode;
    private final String contextId;

    private GeckoSessionSettings(Builder builder) {
        usePrivateMode = builder.usePrivateMode;
        contextId = builder.contextId;
    }

    public boolean getUsePrivateMode() {
        return usePrivateMode;
    }

    public String getContextId() {
        return contextId;
    }

    public static final class Builder {
        private boolean usePrivateMode;
        private String contextId;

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
            return this;
        }

        public Builder suspendMediaWhenInactive(boolean value) {
            return this;
        }

        public Builder viewportMode(int value) {
            return this;
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings(this);
        }
    }
}
