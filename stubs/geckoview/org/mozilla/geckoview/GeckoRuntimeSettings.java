/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls.
 */
package org.mozilla.geckoview;

/** Runtime options. No engine runs here, so the options have nothing to configure. */
public final class GeckoRuntimeSettings {
    private GeckoRuntimeSettings() { }

    public static final class Builder {
        public Builder() { }

        public Builder configFilePath(String value) {
            return this;
        }

        public Builder arguments(String[] value) {
            return this;
        }

        public Builder javaScriptEnabled(boolean value) {
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean value) {
            return this;
        }

        public Builder aboutConfigEnabled(boolean value) {
            return this;
        }

        public Builder consoleOutput(boolean value) {
            return this;
        }

        public Builder loginAutofillEnabled(boolean value) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
