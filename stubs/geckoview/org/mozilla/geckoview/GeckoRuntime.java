/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus current(), sessions() and isShutdown() for tests.
 */
package org.mozilla.geckoview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The engine instance. Sessions opened on it are remembered so tests can reach them. */
public final class GeckoRuntime {
    private static volatile GeckoRuntime current;
    private final WebExtensionController webExtensionController;
    private final List<GeckoSession> sessions = new ArrayList<>();
    private boolean shutdown;

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        webExtensionController = new WebExtensionController(context);
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        GeckoRuntime runtime = new GeckoRuntime(context, settings);
        current = runtime;
        return runtime;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    public void shutdown() {
        shutdown = true;
    }

    /** Hook for tests: the runtime created last, or null. */
    public static GeckoRuntime current() {
        return current;
    }

    /** Hook for tests: every session opened on this runtime, oldest first, open or closed. */
    public synchronized List<GeckoSession> sessions() {
        return new ArrayList<>(sessions);
    }

    /** Hook for tests: whether shutdown() was called. */
    public boolean isShutdown() {
        return shutdown;
    }

    synchronized void register(GeckoSession session) {
        if (!sessions.contains(session)) sessions.add(session);
    }
}
