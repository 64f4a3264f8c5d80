/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus getters for tests.
 */
package org.mozilla.geckoview;

/** Runtime options. This stand-in only keeps the values. */
public final class GeckoRuntimeSettings {
    private final String configFilePath;
    private final String[] arguments;
    private final boolean javaScriptEnabled;
    private final boolean remoteDebuggingEnabled;
    private final boolean aboutConfigEnabled;
    private final boolean consoleOutput;
    private final boolean loginAutofillEnabled;

    private GeckoRuntimeSettings(Builder builder) {
        configFilePath = builder.configFilePath;
        arguments = builder.arguments.clone();
        javaScriptEnabled = builder.javaScriptEnabled;
        remoteDebuggingEnabled = builder.remoteDebuggingEnabled;
        aboutConfigEnabled = builder.aboutConfigEnabled;
        consoleOutput = builder.consoleOutput;
        loginAutofillEnabled = builder.loginAutofillEnabled;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public String[] getArguments() {
        return arguments.clone();
    }

    public boolean getJavaScriptEnabled() {
        return javaScriptEnabled;
    }

    public boolean getRemoteDebuggingEnabled() {
        return remoteDebuggingEnabled;
    }

    public boolean getAboutConfigEnabled() {
        return aboutConfigEnabled;
    }

    public boolean getConsoleOutput() {
        return consoleOutput;
    }

    public boolean getLoginAutofillEnabled() {
        return loginAutofillEnabled;
    }

    public static final class Builder {
        private String configFilePath;
        private String[] arguments = new String[0];
        private boolean javaScriptEnabled;
        private boolean remoteDebuggingEnabled;
        private boolean aboutConfigEnabled;
        private boolean consoleOutput;
        private boolean loginAutofillEnabled;

        public Builder() { }

        public Builder configFilePath(String value) {
            configFilePath = value;
            return this;
        }

        public Builder arguments(String[] value) {
            arguments = value == null ? new String[0] : value.clone();
            return this;
        }

        public Builder javaScriptEnabled(boolean value) {
            javaScriptEnabled = value;
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean value) {
            remoteDebuggingEnabled = value;
            return this;
        }

        public Builder aboutConfigEnabled(boolean value) {
            aboutConfigEnabled = value;
            return this;
        }

        public Builder consoleOutput(boolean value) {
            consoleOutput = value;
            return this;
        }

        public Builder loginAutofillEnabled(boolean value) {
            loginAutofillEnabled = value;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings(this);
        }
    }
}
