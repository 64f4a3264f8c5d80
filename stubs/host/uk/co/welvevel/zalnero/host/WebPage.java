package uk.co.welvevel.zalnero.host;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

import uk.co.welvevel.zalnero.gecko.GeckoBridge;

/**
 * Stand-in for the web pages the private browser shows (the built-in HUD page, the hosted media
 * player and the arcade page; no browser engine runs here): they open their native-messaging port
 * and answer through the GeckoView stand-in's hooks, as their scripts would.
 */
public final class WebPage {
    public static final String PLAYER = "https://media.example/zalnero-tv/v4/player.html";
    public static final WebExtension HUD = new WebExtension("resource://android/assets/zalnero-gecko-hud/",
            "zalnero-hud-62@rebirth-studios.co.uk", true, new WebExtension.MetaData("2026.12.01.1", null, false));
    public static final WebExtension MEDIA = new WebExtension("resource://android/assets/zalnero-gecko-media/",
            "zalnero-media-62@rebirth-studios.co.uk", true, new WebExtension.MetaData("2026.11.29.2", null, true));

    /** The session the browser opened for panel id of role (0 HUD, 1 media, 2 arcade), or null. */
    public static GeckoSession session(int role, long id) {
        GeckoRuntime runtime = GeckoRuntime.current();
        if (runtime != null) for (GeckoSession session : runtime.sessions())
            if (session.isOpen() && ("zalnero-" + role + "-" + id).equals(session.getSettings().getContextId())) return session;
        return null;
    }

    /** The document the panel shows, as its status reports it. */
    public static String document(long id) throws JSONException {
        return new JSONObject(GeckoBridge.status(id)).optString("url");
    }

    /** The loaded HUD page of panel id opens its port as the HUD extension's own page. */
    public static WebExtension.Port hud(long id) throws JSONException {
        return connect(session(0, id), HUD, "zalnero.hud.v1", document(id), 1, true);
    }

    /** The player (content script, top level) or arcade page (extension page) of panel id opens its port. */
    public static WebExtension.Port media(int role, long id) throws JSONException {
        return connect(session(role, id), MEDIA, "zalnero.media.v1", document(id), role == 1 ? 2 : 1, true);
    }

    public static WebExtension.Port connect(GeckoSession session, WebExtension extension, String app, String url,
            int environment, boolean top) {
        WebExtension.Port port = new WebExtension.Port(app, new WebExtension.MessageSender(extension, session, url, environment, top));
        session.getWebExtensionController().getMessageDelegate(extension, app).onConnect(port);
        return port;
    }

    /** The last message of this kind the app posted to the page, or null. */
    public static JSONObject last(WebExtension.Port port, String kind) {
        JSONObject found = null;
        for (JSONObject message : port.messages()) if (kind.equals(message.optString("kind"))) found = message;
        return found;
    }

    /** The HUD page answers the last "configure" it got with "configured"; returns that configure, or null. */
    public static JSONObject configured(WebExtension.Port port, int cssWidth, int cssHeight) throws JSONException {
        JSONObject configure = last(port, "configure");
        if (configure != null) port.receive(lease(configure, "configured").put("viewport", configure.getLong("viewport"))
                .put("cssWidth", cssWidth).put("cssHeight", cssHeight).put("devicePixelRatio", configure.getDouble("dpi")));
        return configure;
    }

    /** The HUD page sends a request envelope ({"v":1,"id":..,"action":..,"payload":{}}) under its lease. */
    public static void rpc(WebExtension.Port port, String envelope) throws JSONException {
        port.receive(lease(last(port, "configure"), "rpc").put("envelope", new JSONObject(envelope)));
    }

    private static JSONObject lease(JSONObject configure, String kind) throws JSONException {
        return new JSONObject().put("kind", kind).put("epoch", configure.getLong("epoch"))
                .put("owner", configure.getLong("owner")).put("lease", configure.getString("lease"));
    }

    private WebPage() {}
}
