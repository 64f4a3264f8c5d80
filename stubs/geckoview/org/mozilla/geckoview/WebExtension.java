/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus public constructors and Port hooks so tests can play the page's side.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** An installed extension: identity, metadata, and the port types used for native messaging. */
public class WebExtension {
    public final String id;
    public final String location;
    public final boolean isBuiltIn;
    public final MetaData metaData;

    public WebExtension(String location, String id, boolean isBuiltIn, MetaData metaData) {
        this.location = location;
        this.id = id;
        this.isBuiltIn = isBuiltIn;
        this.metaData = metaData;
    }

    public static class MetaData {
        public final String version;
        public final String optionsPageUrl;
        public final boolean allowedInPrivateBrowsing;

        public MetaData(String version, String optionsPageUrl, boolean allowedInPrivateBrowsing) {
            this.version = version;
            this.optionsPageUrl = optionsPageUrl;
            this.allowedInPrivateBrowsing = allowedInPrivateBrowsing;
        }
    }

    /** Who opened a port. */
    public static class MessageSender {
        public static final int ENV_TYPE_EXTENSION = 1;
        public static final int ENV_TYPE_CONTENT_SCRIPT = 2;
        public final WebExtension webExtension;
        public final GeckoSession session;
        public final String url;
        public final int environmentType;
        private final boolean topLevel;

        public MessageSender(WebExtension webExtension, GeckoSession session, String url,
                int environmentType, boolean topLevel) {
            this.webExtension = webExtension;
            this.session = session;
            this.url = url;
            this.environmentType = environmentType;
            this.topLevel = topLevel;
        }

        public boolean isTopLevel() {
            return topLevel;
        }
    }

    /**
     * A connection from a page. Messages posted by the app are kept for tests; receive(...) plays a
     * message from the page.
     */
    public static class Port {
        public final String name;
        public final MessageSender sender;
        private final List<JSONObject> messages = new ArrayList<>();
        private PortDelegate delegate;
        private boolean disconnected;

        public Port(String name, MessageSender sender) {
            this.name = name;
            this.sender = sender;
        }

        public void postMessage(JSONObject message) {
            messages.add(message);
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        /** Reports onDisconnect to the delegate, if one is set, the first time only. */
        public void disconnect() {
            if (disconnected) return;
            disconnected = true;
            if (delegate != null) delegate.onDisconnect(this);
        }

        /** Hook for tests: every message the app posted, oldest first. */
        public List<JSONObject> messages() {
            return new ArrayList<>(messages);
        }

        /** Hook for tests. */
        public boolean isDisconnected() {
            return disconnected;
        }

        /** Hook for tests: delivers a page message to the delegate, unless disconnected. */
        public void receive(Object message) {
            if (!disconnected && delegate != null) delegate.onPortMessage(message, this);
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) { }

        default void onDisconnect(Port port) { }
    }

    public interface MessageDelegate {
        default void onConnect(Port port) { }
    }
}
