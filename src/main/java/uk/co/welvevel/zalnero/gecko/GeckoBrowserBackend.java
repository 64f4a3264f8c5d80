/*
 * Runs embedded GeckoView browser panels for a native host. Static entry points check their
 * arguments on the calling thread and then post work to the Android main looper, where a per-id
 * Frame holds the session, display surface, input, prompts and extension ports. A frame is
 * created, then started by startFrame, which retries every 25 ms until prepare's background asset
 * check has finished and the shared runtime exists. It then binds a surface and loads a built-in
 * extension page whose identity and URL are checked before any message port is accepted. Role 0
 * hosts a HUD page whose lease gate controls RPC traffic through the bounded events queue that
 * poll drains, and roles 1 and 2 host media and arcade content. Failed checks become a Failed
 * state in the JSON snapshot that status returns, and quiesce, pauseApplication and close drop
 * ports before deactivating the session.
 */
package uk.co.welvevel.zalnero.gecko;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebExtension;

/** Owns Gecko types, one surface per native panel, fail-closed policy, and active lifecycle. */
public final class GeckoBrowserBackend {
    /**
     * Port name the HUD page must use to connect; it is also the native application name
     * registered with setMessageDelegate for role 0 frames.
     */
    static final String HUD_APP = "zalnero.hud.v1";
    /**
     * HUD extension id, location and version are compared against the installed extension in
     * startFrame and against every sender handed to proof or the lease gate.
     */
    static final String HUD_ID = "zalnero-hud-62@rebirth-studios.co.uk";
    static final String HUD_LOCATION = "resource://android/assets/zalnero-gecko-hud/";
    static final String HUD_VERSION = "2026.12.01.1";
    /**
     * Media extension constants serve roles 1 and 2 alike; onConnect compares the connecting
     * port's name and sender against these four values.
     */
    static final String MEDIA_APP = "zalnero.media.v1";
    static final String MEDIA_ID = "zalnero-media-62@rebirth-studios.co.uk";
    static final String MEDIA_LOCATION = "resource://android/assets/zalnero-gecko-media/";
    static final String MEDIA_VERSION = "2026.11.29.2";
    /**
     * Frame state is changed from runnables posted to this main-looper handler and from GeckoView
     * delegate callbacks. Because Frame fields are plain, the public entry points hand their work
     * to this handler instead of touching frames directly.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Frames stay in this map after close, until release removes them, so status can still report
     * their Closed snapshot.
     */
    private static final ConcurrentHashMap<Long, Frame> frames = new ConcurrentHashMap<>();
    /**
     * Ids closed before any frame existed for them; create and surfaceReady refuse these ids,
     * close caps the set at 16 entries, and release removes an id again.
     */
    private static final Set<Long> closedIds = ConcurrentHashMap.newKeySet();
    /**
     * Surfaces that arrive before their frame has acquired a display. startFrame binds a parked
     * surface once the display exists, and surfaceReady keeps at most 8 distinct ids here.
     */
    private static final ConcurrentHashMap<Long, SurfacePacket> earlySurfaces =
            new ConcurrentHashMap<>();
    /**
     * A single background thread runs the asset pin check, so the main looper is not blocked while
     * assets are hashed.
     */
    private static final ExecutorService VERIFY = Executors.newSingleThreadExecutor();
    /**
     * Volatile because prepareStatus and status read these values outside the main looper.
     * runtimeError is assigned only on failure and never cleared here, so one failure fails every
     * later frame start.
     */
    private static volatile GeckoRuntime runtime;
    private static volatile String runtimeError = "";
    private static volatile boolean assetsVerified;
    private static volatile boolean appPaused;
    /**
     * Set by the first prepare call and never reset, so verification runs once and later prepare
     * calls only replace host.
     */
    private static boolean preparing;
    private static BrowserHost host;
    /**
     * ensureBuiltIn results are shared by all frames; each startFrame attaches its own listener,
     * so frames started after installation finish still receive the resolved extension.
     */
    private static GeckoResult<WebExtension> hudInstall;
    private static GeckoResult<WebExtension> mediaInstall;

    /**
     * Reads host once into a local so a concurrent prepare cannot swap it between the null check
     * and the call; before prepare has run, the notification is dropped.
     */
    static void nativeDetached(long id, long generation) {
        BrowserHost current = host;
        if (current != null) current.detached(id, generation);
    }

    static void nativeRecreate(long id, long generation) {
        BrowserHost current = host;
        if (current != null) current.recreate(id, generation);
    }

    /**
     * Turns a failed check into IllegalArgumentException. Public entry points let it reach the
     * caller, while the try blocks in startFrame and the Frame methods turn it into a fail
     * message.
     */
    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    private static JSONObject json() {
        return new JSONObject();
    }

    /**
     * JSONObject.put throws a checked JSONException, for example for a NaN or infinite double, and
     * this rethrows it unchecked so put calls can be chained inside expressions.
     */
    private static JSONObject put(JSONObject out, String name, Object value) {
        try {
            return out.put(name, value);
        } catch (JSONException ignored) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Counts UTF-8 bytes rather than characters, so a string of three euro signs is 3 characters
     * but 9 bytes against the limit.
     */
    private static boolean bounded(String value, int maximum) {
        return value != null && value.getBytes(StandardCharsets.UTF_8).length <= maximum;
    }


    /**
     * Inbound page requests are validated with the false flag, while outbound envelopes in reply,
     * post and sendEnvelope use true with the same validator.
     */
    private static boolean validRequest(JSONObject value) {
        return value != null && BridgeBoundary.validate(value.toString(), false);
    }
    /**
     * Clamps nonsense densities to 1, so a density of 0, NaN or 12 gives 1 and zoom never divides
     * by zero or by an out-of-range value.
     */
    public static float displayDensity(BrowserHost activity) {
        float value = activity.getResources().getDisplayMetrics().density;
        return Float.isFinite(value) && value >= 0.5f && value <= 8f ? value : 1f;
    }

    /**
     * create rejects any pin that differs from this value, so the caller must obtain the pin here
     * before creating a frame.
     */
    public static String assetPin() {
        return AssetPins.SHA256;
    }

    /**
     * Resolves the no-backup directory canonically. If that fails it returns an empty path, and
     * the directory check in ensureRuntime then fails, recording runtimeError.
     */
    public static String profileRoot(BrowserHost activity) {
        try {
            return new File(activity.getNoBackupFilesDir().getCanonicalFile(),
                    "zalnero-gecko-160").getAbsolutePath();
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Every call records the activity as host, but only the first call queues verification. On
     * success the main looper marks the assets verified and creates the runtime; on failure
     * runtimeError is set from the verify thread, which the volatile field makes visible to frames
     * waiting in startFrame.
     */
    public static synchronized void prepare(BrowserHost activity) {
        host = activity;
        if (preparing) return;
        preparing = true;
        VERIFY.execute(() -> {
            try {
                AssetPins.verify(activity.getAssets());
                UI.post(() -> {
                    assetsVerified = true;
                    ensureRuntime(activity);
                });
            } catch (Exception ignored) {
                runtimeError = "The pinned Android interface assets could not be verified.";
            }
        });
    }

    /**
     * A failure outranks everything else; Ready requires both verified assets and a created
     * runtime, and any other mix reports Preparing.
     */
    public static String prepareStatus() {
        return !runtimeError.isEmpty() ? "Failed" : assetsVerified && runtime != null
                ? "Ready" : "Preparing";
    }

    /**
     * Does nothing once a runtime exists or an error is recorded, so it creates at most one
     * runtime. The profile directory is passed as an explicit -profile argument, and remote
     * debugging, about:config, console output and login autofill are turned off.
     */
    private static void ensureRuntime(BrowserHost activity) {
        if (runtime != null || !runtimeError.isEmpty()) return;
        try {
            File profile = new File(profileRoot(activity));
            need(profile.isDirectory() || profile.mkdir(),
                    "The private browser profile is unavailable.");
            GeckoRuntimeSettings settings = new GeckoRuntimeSettings.Builder()
                    .configFilePath("").arguments(new String[] { "-profile",
                            profile.getCanonicalPath() }).javaScriptEnabled(true)
                    .remoteDebuggingEnabled(false).aboutConfigEnabled(false)
                    .consoleOutput(false).loginAutofillEnabled(false).build();
            runtime = GeckoRuntime.create(activity.getApplicationContext(), settings);
            // Both built-in extensions are requested as soon as the runtime exists, before any
            // frame needs them; startFrame picks the result for its role.
            hudInstall = runtime.getWebExtensionController().ensureBuiltIn(
                    HUD_LOCATION, HUD_ID);
            mediaInstall = runtime.getWebExtensionController().ensureBuiltIn(
                    MEDIA_LOCATION, MEDIA_ID);
        } catch (Exception ignored) {
            // The mkdir check, canonical path lookup, runtime creation and extension requests all
            // share this one error message.
            runtimeError = "The Gecko160 browser runtime could not start.";
        }
    }

    /**
     * Rejects bad arguments on the caller thread, before anything is queued. The frame is then
     * built on the main looper, keeps its source URL, policy and identity so resume and unpause
     * can restart it later, and starts at once, fails, or retries after 25 ms depending on runtime
     * readiness.
     */
    public static void create(BrowserHost activity, long id, int role, long owner,
            String pin, int width, int height, float dpi, String url,
            String policy, String identity) {
        // The area check is separate from the edge limits: 8192 by 2048 is exactly 16777216 and
        // passes, while 8192 by 2049 exceeds it even though both edges are in range.
        need(id > 0 && role >= 0
                && role <= 2 && owner > 0
                && pin.equals(AssetPins.SHA256)
                && width >= 16 && height >= 16 && width <= 8192 && height <= 8192
                && (long) width * height <= 16777216L
                && Float.isFinite(dpi) && dpi >= 0.5f && dpi <= 8f,
                "Invalid owned browser creation.");
        UI.post(() -> {
                    // A repeated create for a live id is ignored so the first frame wins, and an
                    // id closed before creation is never revived.
                    if (frames.containsKey(id) || closedIds.contains(id)) return;
                    Frame frame = new Frame(activity, id, role, owner, pin, width, height, dpi);
                    frame.sourceUrl = url;
                    frame.sourcePolicy = policy;
                    frame.sourceIdentity = identity;
                    frames.put(id, frame);
                    frame.snapshot();
                    // The initial snapshot above reads Creating; an already recorded runtime error
                    // turns it straight into Failed without opening a session.
                    if (!runtimeError.isEmpty()) frame.fail(runtimeError);
                    else if (assetsVerified && runtime != null) startFrame(frame, url, policy, identity);
                    else UI.postDelayed(() -> startFrame(frame, url, policy, identity), 25);
                });
    }

    /**
     * Returns without action when the frame is closed, quiesced, the app is paused or a session
     * already exists; resume and pauseApplication call it again later. While assets or the runtime
     * are not ready it re-posts itself every 25 ms until they are, or until an error stops it.
     */
    private static void startFrame(Frame frame, String url, String policy,
            String identity) {
        if (frame.closed || frame.quiesced || appPaused || frame.session != null) return;
        if (!runtimeError.isEmpty()) {
            frame.fail(runtimeError);
            return;
        }
        if (!assetsVerified || runtime == null) {
            UI.postDelayed(() -> startFrame(frame, url, policy, identity), 25);
            return;
        }
        try {
            // Role 0 runs in normal browsing mode and roles 1 and 2 in private mode, and the
            // context id combines role and frame id so every frame gets its own storage context.
            GeckoSessionSettings settings = new GeckoSessionSettings.Builder()
                    .usePrivateMode(frame.role != 0)
                    .contextId("zalnero-" + frame.role + "-" + frame.id)
                    .allowJavascript(true).suspendMediaWhenInactive(true)
                    .viewportMode(GeckoSessionSettings.VIEWPORT_MODE_MOBILE)
                    .build();
            // The gate, input and prompt helpers are built around the new session, and all
            // delegates are attached before open so no early callback is missed.
            frame.session = new GeckoSession(settings);
            frame.gate = new HudLeaseGate(frame.session, HUD_ID,
                    HUD_LOCATION, HUD_VERSION,
                    frame.pin, frame.owner);
            frame.input = new GeckoInput(frame.activity, frame.session, frame::event);
            frame.prompt = new GeckoPrompts(frame.activity, frame.session, frame::event);
            frame.session.setPromptDelegate(frame.prompt);
            frame.session.setNavigationDelegate(frame.navigation);
            frame.session.setProgressDelegate(frame.progress);
            frame.session.setContentDelegate(frame.content);
            frame.session.setMediaSessionDelegate(frame.mediaDelegate);
            frame.session.open(runtime);
            // Role 0 clears to transparent and the other roles clear to black.
            frame.session.getCompositorController().setClearColor(
                    frame.role == 0 ? Color.TRANSPARENT : Color.BLACK);
            // The session starts active only when visible, not quiesced and the app is not paused;
            // focus stays off until focus is called.
            frame.session.setActive(frame.visible && !frame.quiesced && !appPaused);
            frame.session.setFocused(false);
            // Surfaces that reached surfaceReady before this point were parked, and the newest one
            // for this id is bound as soon as the display exists.
            frame.display = frame.session.acquireDisplay();
            SurfacePacket early = earlySurfaces.remove(frame.id);
            if (early != null) frame.bind(early);
            // Roles 1 and 2 share the media extension; only role 0 uses the HUD extension.
            GeckoResult<WebExtension> install = frame.role == 0
                    ? hudInstall : mediaInstall;
            // Installation may finish after close, so a closed frame ignores the result.
            install.accept(extension -> {
                        if (frame.closed) return;
                        try {
                            boolean hud = frame.role == 0;
                            // The resolved extension must be built in and match the expected id,
                            // location and version exactly; a mismatch throws and ends in fail
                            // below.
                            need(extension.isBuiltIn
                                    && extension.id.equals(hud ? HUD_ID : MEDIA_ID)
                                    && extension.location.equals(hud ? HUD_LOCATION : MEDIA_LOCATION)
                                    && extension.metaData != null
                                    && (hud ? HUD_VERSION : MEDIA_VERSION)
                                            .equals(extension.metaData.version),
                                    "Unexpected built-in extension identity.");
                            frame.extension = extension;
                            String page = extension.metaData.optionsPageUrl;
                            need(page != null && page.matches("moz-extension://[0-9a-f-]{36}/"
                                    + (hud ? "hud" : "media") + "/index\\.html"),
                                    "Unexpected built-in document origin.");
                            // Origin is the scheme and extension UUID, up to the first path slash.
                            frame.origin = page.substring(0,
                                    page.indexOf('/', "moz-extension://".length()));
                            // Private-mode sessions need the extension allowed in private
                            // browsing. The extension returned by that call replaces the stored
                            // one and gets the message delegate before content loads.
                            if (frame.role != 0) {
                                runtime.getWebExtensionController()
                                        .setAllowedInPrivateBrowsing(extension, true)
                                        .accept(privateExtension -> {
                                            if (frame.closed) return;
                                            frame.extension = privateExtension;
                                            frame.session.getWebExtensionController()
                                                    .setMessageDelegate(privateExtension,
                                                            frame.messages,
                                                            MEDIA_APP);
                                            // Quiesce may arrive while the private-browsing call
                                            // is pending; a quiesced frame waits for resume, which
                                            // loads the content once expected is still empty.
                                            if (!frame.quiesced) {
                                                frame.openContent(url, policy, identity);
                                            }
                                        }, result -> frame.fail(
                                                "The private media extension could not initialize."));
                                return;
                            }
                            // The HUD path registers the delegate under HUD_APP and loads the
                            // current mode, which is game unless openLocal changed it first.
                            frame.session.getWebExtensionController()
                                    .setMessageDelegate(extension, frame.messages,
                                    HUD_APP);
                            if (!frame.quiesced) frame.openMode(frame.mode);
                        } catch (Exception rejected) {
                            // Any failed identity or origin check ends here, leaving the session
                            // open but failed.
                            frame.fail("The pinned built-in document could not start.");
                        }
                    }, result -> frame.fail(
                            "The built-in browser extension could not initialize."));
        } catch (Exception ignored) {
            frame.fail("The owned Gecko browser session could not initialize.");
        }
    }

    /**
     * For an id in closedIds the surface is released and detached at once. A surface with no frame
     * or display yet is parked, unless 8 other ids are already parked. Otherwise it is bound to
     * the frame immediately.
     */
    public static void surfaceReady(long id, Surface surface, int width, int height,
            long generation) {
        UI.post(() -> {
                    if (closedIds.contains(id)) {
                        surface.release();
                        nativeDetached(id, generation);
                        return;
                    }
                    Frame frame = frames.get(id);
                    if (frame == null || frame.display == null) {
                        if (!earlySurfaces.containsKey(id) &&
                                earlySurfaces.size() >= 8) {
                            surface.release();
                            nativeDetached(id, generation);
                            return;
                        }
                        // A second surface for the same parked id replaces the first, which is
                        // released so only the newest generation waits.
                        SurfacePacket previous = earlySurfaces.put(id,
                                new SurfacePacket(surface, width, height, generation));
                        if (previous != null) previous.surface.release();
                        return;
                    }
                    frame.bind(new SurfacePacket(surface, width, height, generation));
                });
    }

    /**
     * Tears down the display only when the generation matches the bound one, so a late destroy for
     * generation 2 leaves a newer generation 3 surface alone. A parked surface is released under
     * the same rule, and the host is told of the detach in every case.
     */
    public static void surfaceDestroyed(long id, long generation) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame != null && frame.surfaceGeneration == generation &&
                            frame.display != null) {
                        frame.display.surfaceDestroyed();
                        if (frame.activeSurface != null) {
                            frame.activeSurface.release();
                            frame.activeSurface = null;
                        }
                        frame.bound = false;
                        frame.snapshot();
                    }
                    SurfacePacket early = earlySurfaces.get(id);
                    if (early != null && early.generation == generation) {
                        earlySurfaces.remove(id);
                        early.surface.release();
                    }
                    nativeDetached(id, generation);
                });
    }

    /**
     * Reads the volatile snapshot without posting, so it may lag queued work. An unknown id
     * reports Creating or a runtime failure, and Closed appears without a frame only for ids in
     * closedIds.
     */
    public static String status(long id) {
        Frame frame = frames.get(id);
        if (frame == null && closedIds.contains(id))
            return "{\"state\":\"Closed\"}";
        if (frame == null) return runtimeError.isEmpty() ? "{\"state\":\"Creating\"}"
                : "{\"state\":\"Failed\",\"error\":\"Gecko runtime unavailable\"}";
        return frame.snapshot;
    }

    /**
     * Returns null for an unknown id; otherwise it takes the next queued event string, including
     * RPC requests queued by the HUD port delegate.
     */
    public static String poll(long id) {
        Frame frame = frames.get(id);
        return frame == null ? null : frame.events.poll();
    }

    /**
     * Only game and site are accepted. openMode ignores non-HUD frames, and before the extension
     * origin is known it only records the mode for the first load.
     */
    public static void openLocal(long id, String mode) {
        need(mode.equals("game") || mode.equals("site"),
                "Invalid local mode.");
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame != null) frame.openMode(mode);
                });
    }


    /**
     * Owner ids must strictly increase, so replacing owner 5 with 5 is ignored and with 6 is
     * accepted. Ports and pending requests are revoked before the gate takes the new owner, and
     * the page is reloaded so a fresh connection must prove itself again.
     */
    public static void replaceOwner(long id, long owner) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame == null || frame.role != 0
                            || frame.gate == null || owner <= frame.owner) return;
                    frame.revoke();
                    frame.owner = owner;
                    frame.gate.replaceOwner(owner);
                    frame.openMode(frame.mode);
                });
    }
    /**
     * Viewport numbers must strictly increase, so a late or repeated resize is dropped. The
     * acknowledgement is reset and the gate marked not ready, so the snapshot reads Loading until
     * the page echoes the new viewport.
     */
    public static void resize(long id, int width, int height, float dpi,
            long viewport) {
        need(width >= 16 && height >= 16 && width <= 8192 && height <= 8192
                && (long) width * height <= 16777216L &&
                Float.isFinite(dpi) && dpi >= 0.5f && dpi <= 8f && viewport > 0,
                "Viewport bound.");
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame == null || frame.closed || viewport <= frame.viewport) return;
                    frame.width = width;
                    frame.height = height;
                    frame.dpi = dpi;
                    frame.viewport = viewport;
                    frame.viewportAck = 0L;
                    if (frame.gate != null) frame.gate.ready = false;
                    // configure and sendMediaControls send nothing until a bound surface has the
                    // new size, so a resize that arrives before the matching surface takes effect
                    // on the next bind.
                    frame.configure();
                    frame.sendMediaControls();
                    frame.snapshot();
                });
    }

    /**
     * Visibility is always recorded, but the session is active only when visible, not quiesced,
     * not paused and not failed.
     */
    public static void visible(long id, boolean visible) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame == null || frame.closed) return;
                    frame.visible = visible;
                    if (frame.session != null && frame.session.isOpen())
                        frame.session.setActive(visible && !frame.quiesced && !appPaused
                                && frame.error.isEmpty());
                    frame.snapshot();
                });
    }

    /**
     * Focusing is refused while quiesced, paused, still loading or failed, but unfocusing goes
     * through whenever input exists and the frame is open.
     */
    public static void focus(long id, boolean focused) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame == null || frame.input == null || frame.closed ||
                            focused && (frame.quiesced || appPaused ||
                                    !frame.loaded || !frame.error.isEmpty())) return;
                    frame.focused = focused;
                    if (frame.session.isOpen()) frame.session.setFocused(focused);
                    frame.input.focus(focused);
                    frame.snapshot();
                });
    }

    /**
     * Input is dropped silently before the input helper exists, or while the frame is quiesced,
     * closed or the app is paused.
     */
    public static void pointer(long id, int kind, int action, int button,
            int pointerId, float x, float y, float pressure, int modifiers) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame != null && frame.input != null && !frame.quiesced &&
                            !frame.closed && !appPaused)
                        frame.input.pointer(kind, action, button, pointerId, x, y, pressure, modifiers);
                });
    }

    public static void wheel(long id, float x, float y, float vx, float vy,
            int modifiers) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame != null && frame.input != null && !frame.quiesced &&
                            !frame.closed && !appPaused) frame.input.wheel(x, y, vx, vy, modifiers);
                });
    }

    public static void key(long id, int action, int code, int modifiers,
            boolean repeat) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame != null && frame.input != null && !frame.quiesced && !frame.closed && !appPaused)
                        frame.input.key(action, code, modifiers, repeat);
                });
    }

    /**
     * The length bound is checked in UTF-16 units on the calling thread, so an oversized string
     * throws to the caller instead of being queued.
     */
    public static void text(long id, String value) {
        need(value != null && value.length() <= GeckoInput.MAX_TEXT_UTF16_UNITS, "Text bound.");
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame != null && frame.input != null && !frame.quiesced && !frame.closed && !appPaused) frame.input.text(value);
                });
    }

    /**
     * Both the text length and the number of underline ranges are bounded before posting; start
     * and length pass through unchecked to the input helper.
     */
    public static void ime(long id, int action, String text, int start, int length,
            int[] underlines) {
        need(text != null && text.length() <= GeckoInput.MAX_TEXT_UTF16_UNITS &&
                underlines != null && underlines.length <= GeckoInput.MAX_IME_RANGES, "IME bound.");
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame != null && frame.input != null && !frame.quiesced && !frame.closed && !appPaused)
                        frame.input.ime(action, text, start, length, underlines);
                });
    }

    /**
     * Gain and mute are stored even before a media session exists, so onActivated can apply them
     * later. A gain of 0 counts as muted, as do quiesce and app pause.
     */
    public static void audio(long id, float gain, boolean muted) {
        need(Float.isFinite(gain) && gain >= 0f && gain <= 1f, "Audio gain bound.");
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame == null) return;
                    frame.gain = gain;
                    frame.muted = muted;
                    if (frame.media != null)
                        frame.media.muteAudio(muted || gain == 0f || frame.quiesced || appPaused);
                    frame.sendMediaControls();
                });
    }
    /**
     * Context menu commands and dismissals go to the prompt helper by menu id; frames without
     * prompts ignore them.
     */
    public static void contextCommand(long id, long menu, int command) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame != null && frame.prompt != null) frame.prompt.command(menu, command);
                });
    }

    public static void dismissContext(long id, long menu) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame != null && frame.prompt != null) frame.prompt.dismiss(menu);
                });
    }
    /**
     * Ports are revoked first so no message crosses while the frame winds down, and the gate is
     * renewed. Input and prompts are then suspended and audio muted before the session is
     * unfocused and deactivated. The session stays open, so resume can reactivate it without a new
     * session.
     */
    public static void quiesce(long id) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame == null || frame.closed) return;
                    frame.quiesced = true;
                    frame.viewportAck = 0L;
                    frame.revoke();
                    if (frame.gate != null) frame.gate.renew();
                    if (frame.input != null) frame.input.quiesce();
                    if (frame.prompt != null) frame.prompt.suspend();
                    if (frame.media != null) frame.media.muteAudio(true);
                    if (frame.session != null && frame.session.isOpen()) {
                        frame.session.setFocused(false);
                        frame.session.setActive(false);
                    }
                    frame.snapshot();
                });
    }

    /**
     * A frame whose session never started is started now. An open, unfailed session is
     * reactivated, and an empty expected URL means the first document never loaded, so it is
     * loaded now. Otherwise the current configuration or media controls are sent again, and audio
     * follows the stored mute and gain.
     */
    public static void resume(long id) {
        UI.post(() -> {
            Frame frame = frames.get(id);
            if (frame == null || frame.closed) return;
            frame.quiesced = false;
            if (frame.session == null) startFrame(frame, frame.sourceUrl,
                    frame.sourcePolicy, frame.sourceIdentity);
            else if (frame.session.isOpen() && frame.error.isEmpty()) {
                if (frame.prompt != null) frame.prompt.resume();
                frame.session.setActive(frame.visible && !appPaused);
                if (frame.extension != null) {
                    if (frame.expected.isEmpty()) {
                        if (frame.role == 0) frame.openMode(frame.mode);
                        else frame.openContent(frame.sourceUrl, frame.sourcePolicy, frame.sourceIdentity);
                    } else {
                        if (frame.role == 0) frame.configure();
                        else frame.sendMediaControls();
                    }
                    if (frame.media != null)
                        frame.media.muteAudio(frame.muted || frame.gain == 0f || appPaused);
                }
            }
            frame.snapshot();
        });
    }

    /**
     * Applies to every open frame. Ports are revoked and gates renewed only on the change into
     * pause, and frames that never started are started on unpause unless they are quiesced.
     */
    public static void pauseApplication(boolean paused) {
        UI.post(() -> {
            boolean changed = appPaused != paused;
            appPaused = paused;
            for (Frame frame : frames.values()) {
                if (frame.closed) continue;
                if (paused && changed) {
                    frame.revoke();
                    if (frame.gate != null) frame.gate.renew();
                    frame.viewportAck = 0L;
                }
                if (frame.session == null) {
                    if (!paused && !frame.quiesced) startFrame(frame,
                            frame.sourceUrl, frame.sourcePolicy, frame.sourceIdentity);
                    frame.snapshot();
                    continue;
                }
                // Frames whose session has closed are skipped entirely, including their snapshot.
                if (!frame.session.isOpen()) continue;
                frame.session.setActive(!paused && frame.visible && !frame.quiesced &&
                        frame.error.isEmpty());
                if (frame.media != null)
                    frame.media.muteAudio(paused || frame.muted || frame.gain == 0f ||
                            frame.quiesced);
                if (paused) {
                    frame.session.setFocused(false);
                    if (frame.input != null) frame.input.quiesce();
                    if (frame.prompt != null) frame.prompt.suspend();
                } else if (!frame.quiesced && frame.prompt != null) frame.prompt.resume();
                frame.snapshot();
            }
        });
    }
    /**
     * For an unknown id the id goes into closedIds, while fewer than 16 are stored, so a late
     * create or surface is refused, and any parked surface is released. For a frame, ports and
     * gate are cut first, then input and prompts, then the surface is detached and released before
     * the display is handed back, and the session closes last.
     */
    public static void close(long id) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame == null) {
                        if (closedIds.size() < 16) closedIds.add(id);
                        releaseEarly(id);
                        return;
                    }
                    if (frame.closed) return;
                    frame.closed = true;
                    frame.revoke();
                    if (frame.gate != null) frame.gate.invalidate();
                    if (frame.prompt != null) frame.prompt.suspend();
                    if (frame.input != null) frame.input.close();
                    if (frame.display != null) {
                        frame.display.surfaceDestroyed();
                        if (frame.activeSurface != null) {
                            frame.activeSurface.release();
                            frame.activeSurface = null;
                        }
                        nativeDetached(frame.id, frame.surfaceGeneration);
                        frame.session.releaseDisplay(frame.display);
                        frame.display = null;
                    }
                    if (frame.session != null && frame.session.isOpen()) frame.session.close();
                    frame.closed = true;
                    frame.bound = false;
                    frame.snapshot();
                });
    }

    /**
     * Removes a frame only after close, so releasing a live id leaves it in place. Clearing the
     * closedIds entry lets the same id be created again.
     */
    public static void release(long id) {
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame != null && frame.closed) frames.remove(id);
                    closedIds.remove(id);
                    releaseEarly(id);
                });
    }
    /**
     * The prechecks let the caller get false at once, but true only means the reply was queued. On
     * the main looper the gate must still match correlation, epoch and owner, or the reply is
     * dropped.
     */
    public static boolean reply(long id, long epoch, long owner, long correlation,
            String envelope) {
        Frame frame = frames.get(id);
        if (frame == null || frame.role != 0 || appPaused ||
                frame.quiesced || frame.closed ||
                !BridgeBoundary.validate(envelope, true)) return false;
        UI.post(() -> {
                    if (appPaused || frame.quiesced || frame.closed || frame.gate == null ||
                            !frame.gate.reply(correlation, epoch, owner)) return;
                    frame.sendEnvelope(envelope);
                });
        return true;
    }

    /**
     * Same prechecks as reply, but delivery requires the gate to accept the current HUD port with
     * its own nonce for the given epoch and owner instead of a pending correlation.
     */
    public static boolean post(long id, long epoch, long owner, String envelope) {
        Frame frame = frames.get(id);
        if (frame == null || frame.role != 0 || appPaused ||
                frame.quiesced || frame.closed || !BridgeBoundary.validate(envelope, true))
            return false;
        UI.post(() -> {
            if (!appPaused && !frame.quiesced && !frame.closed &&
                    frame.gate != null && frame.gate.current(frame.port, epoch, owner,
                            frame.gate.nonce)) frame.sendEnvelope(envelope);
        });
        return true;
    }

    /**
     * Command indexes 0 to 4 map in order to play, pause, next, previous and seek, and the
     * argument must be a finite value from 0 to 86400. It is sent only to a role 1 frame with a
     * hosted media port, and send errors are ignored.
     */
    public static void mediaCommand(long id, int command, double argument) {
        need(command >= 0 && command <= 4 && Double.isFinite(argument) &&
                argument >= 0 && argument <= 86400, "Media command bound.");
        UI.post(() -> {
                    Frame frame = frames.get(id);
                    if (frame == null || frame.role != 1 ||
                            frame.quiesced || frame.closed || appPaused ||
                            frame.hostedMediaPort == null) return;
                    String[] commands = { "play", "pause", "next", "previous", "seek" };
                    try {
                        frame.hostedMediaPort.postMessage(put(put(put(json(), "kind", "command"),
                                "command", commands[command]), "argument", argument));
                    } catch (Exception ignored) { }
                });
    }

    /**
     * Fails a role 2 frame that has not yet been given an approved package; once approvedSwf is
     * set the deadline has no effect.
     */
    public static void expireApprovedSwf(long id) {
        UI.post(() -> {
            Frame frame = frames.get(id);
            if (frame == null || frame.role != 2 ||
                    frame.closed || frame.approvedSwf != null) return;
            frame.fail("The approved arcade package initialization deadline expired. " +
                    "Reopen the cabinet to retry.");
        });
    }

    /**
     * Checks run on the calling thread and true means the approval was queued. The digest is
     * recomputed and compared, the header must be a known signature, and an uncompressed file's
     * declared length must equal the array size. Only the URL, digest, size and id are sent to the
     * page, not the bytes.
     */
    public static boolean approvedSwf(long id, byte[] bytes, String digest,
            String identity) {
        Frame frame = frames.get(id);
        // The minimum of 8 bytes guarantees that the header indexes 0 to 7 read below exist.
        if (frame == null || frame.role != 2 || bytes == null ||
                bytes.length < 8 || bytes.length > 16777216 ||
                digest == null || !digest.matches("[a-f0-9]{64}") || identity == null ||
                !identity.matches("[a-z0-9_]{1,48}")) return false;
        try {
            if (!frame.sourcePolicy.equals("arcade.hosted") ||
                    !frame.sourceIdentity.equals(identity) ||
                    !GeckoSourcePolicy.hostedSwf(frame.sourceUrl)) return false;
            StringBuilder actual = new StringBuilder();
            // Masking with 255 turns a signed byte into 0 to 255 before formatting, so byte -1
            // becomes ff and every byte yields two lowercase digits, matching the required
            // pattern.
            for (byte hashByte : MessageDigest.getInstance("SHA-256")
                    .digest(bytes)) actual.append(String.format(Locale.ROOT,
                    "%02x", hashByte & 255));
            boolean compressed = bytes[0] == 'C' && bytes[1] == 'W' && bytes[2] == 'S';
            boolean uncompressed = bytes[0] == 'F' && bytes[1] == 'W' && bytes[2] == 'S';
            // The declared length is little-endian in bytes 4 to 7, so the bytes 32, 0, 0, 0
            // declare 32.
            long declared = (bytes[4] & 255L) | ((bytes[5] & 255L) << 8) |
                    ((bytes[6] & 255L) << 16) | ((bytes[7] & 255L) << 24);
            if (!digest.equals(actual.toString()) || !compressed && !uncompressed ||
                    declared < 8 || declared > 67108864L ||
                    uncompressed && declared != bytes.length ||
                    !SwfBoundary.valid(bytes)) return false;
            // Built before posting so a JSON failure returns false to the caller rather than
            // failing silently on the main looper.
            JSONObject approved = put(put(put(put(put(json(), "kind", "loadApproved"),
                "url", frame.sourceUrl), "sha256", digest), "bytes", bytes.length),
                "id", identity);
            UI.post(() -> {
                if (frame.closed) return;
                frame.approvedSwf = approved;
                // Goes to every current media port and is kept in approvedSwf, so an arcade port
                // that connects later receives it in onConnect.
                for (WebExtension.Port port : frame.mediaPorts) {
                    try { port.postMessage(approved); } catch (Exception ignored) { }
                }
            });
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Removing before releasing means a packet cannot be released twice by two callers.
     */
    private static void releaseEarly(long id) {
        SurfacePacket packet = earlySurfaces.remove(id);
        if (packet != null) packet.surface.release();
    }

    /**
     * Counts frames that are closed but not yet released as well as live ones.
     */
    static int frameCount() {
        return frames.size();
    }

    /**
     * close posts its work, so runtime shutdown is posted after those closes and the looper runs
     * it after them.
     */
    static void shutdown() {
        for (Long id : new ArrayList<>(frames.keySet())) close(id);
        for (SurfacePacket packet : earlySurfaces.values()) packet.surface.release();
        earlySurfaces.clear();
        UI.post(() -> {
            if (runtime != null) runtime.shutdown();
        });
    }

    private GeckoBrowserBackend() { }

    /**
     * A surface with its size and the native generation that produced it; the generation lets
     * stale destroy and recreate requests be told apart.
     */
    static final class SurfacePacket {
        final Surface surface;
        final int width;
        final int height;
        final long generation;

        SurfacePacket(Surface surface, int width, int height, long generation) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            this.generation = generation;
        }
    }

    /**
     * Per-panel state, changed on the main looper and by its own delegate callbacks, which reach
     * backend state such as appPaused directly.
     */
    static final class Frame {
        final BrowserHost activity;
        final long id;
        final int role;
        /**
         * Changed only by replaceOwner, which accepts strictly larger values.
         */
        long owner;
        final String pin;
        /**
         * width and height are the requested size, while boundWidth and boundHeight hold the
         * surface size; configure and sendMediaControls send only while the two pairs match.
         */
        int width;
        int height;
        float dpi;
        float gain = 1f;
        /**
         * Starts muted so no audio plays until audio sets muted to false.
         */
        boolean muted = true;
        boolean visible = true;
        boolean focused;
        boolean loaded;
        boolean closed;
        boolean bound;
        boolean quiesced;
        String mode = "game";
        int boundWidth;
        int boundHeight;
        /**
         * viewport starts at 1 so the first resize must pass 2 or more. viewportAck of 0 means the
         * page has not confirmed the current viewport.
         */
        long viewport = 1;
        long viewportAck;
        int cssWidth;
        int cssHeight;
        double pixelRatio;
        GeckoSession session;
        GeckoDisplay display;
        MediaSession media;
        WebExtension extension;
        GeckoInput input;
        GeckoPrompts prompt;
        HudLeaseGate gate;
        WebExtension.Port port;
        WebExtension.Port hostedMediaPort;
        Surface activeSurface;
        JSONObject approvedSwf;
        long surfaceGeneration;
        /**
         * origin is set once the extension page is checked, expected is the URL this frame loaded
         * itself, and committed is the last reported location; a non-empty error marks the frame
         * failed.
         */
        String origin = "";
        String expected = "";
        String committed = "";
        String error = "";
        String sourceUrl = "";
        String sourcePolicy = "";
        String sourceIdentity = "";
        final HudLeaseGate.Queue events = new HudLeaseGate.Queue();
        /**
         * Volatile because status reads it from other threads; it is replaced as a whole string,
         * never edited.
         */
        volatile String snapshot = "{\"state\":\"Creating\"}";
        /**
         * Capped at 16 by onConnect; revoke disconnects and clears all of them.
         */
        final Set<WebExtension.Port> mediaPorts = new HashSet<>();
        /**
         * Top-level loads go through the source policy with the role and expected URL. A denied
         * load also revokes ports and invalidates the gate, so the document loses its bridge.
         */
        final GeckoSession.NavigationDelegate navigation =
                new GeckoSession.NavigationDelegate() {
                    public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession s,
                            LoadRequest r) {
                        boolean allowed = GeckoSourcePolicy.allow(role, expected, r.uri, false);
                        if (!allowed) {
                            revoke();
                            if (gate != null) gate.invalidate();
                            snapshot();
                        }
                        return GeckoResult.fromValue(allowed ? AllowOrDeny.ALLOW :
                                AllowOrDeny.DENY);
                    }

                    // Subframes use the same policy with the subframe flag set, but a denial
                    // revokes nothing.
                    public GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession s,
                            LoadRequest r) {
                        return GeckoResult.fromValue(GeckoSourcePolicy.allow(role, expected,
                                r.uri, true) ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
                    }

                    // For the HUD, the gate counts a location as committed only when it equals
                    // expected, and any other location revokes ports and invalidates the gate.
                    public void onLocationChange(GeckoSession s, String value,
                            List<GeckoSession.PermissionDelegate.ContentPermission> p,
                            Boolean gesture) {
                        committed = value == null ? "" : value;
                        if (role == 0) {
                            gate.committed = expected.equals(committed);
                            if (!gate.committed) {
                                revoke();
                                gate.invalidate();
                            }
                        }
                        snapshot();
                    }

                    // Completes with no session, so requests to open a new window do not create
                    // one here.
                    public GeckoResult<GeckoSession> onNewSession(GeckoSession s,
                            String value) {
                        return GeckoResult.fromValue(null);
                    }
                };

        final GeckoSession.ProgressDelegate progress =
                new GeckoSession.ProgressDelegate() {
                    // Every page start clears loaded and the ports, and the gate is re-armed for
                    // expected, so a new document must connect and prove itself again.
                    public void onPageStart(GeckoSession s, String value) {
                        loaded = false;
                        revoke();
                        if (gate != null) {
                            gate.navigate(expected);
                            gate.committed = expected.equals(committed);
                        }
                        snapshot();
                    }

                    // Loaded requires a successful stop at the expected location; a successful
                    // stop elsewhere leaves loaded false and the state Loading. A failed stop
                    // fails the frame.
                    public void onPageStop(GeckoSession s, boolean success) {
                        loaded = success && expected.equals(committed);
                        if (gate != null) {
                            gate.loaded = loaded;
                            gate.committed = loaded;
                        }
                        if (!success) fail("The pinned browser document did not finish loading.");
                        else configure();
                        snapshot();
                    }
                };

        /**
         * Set only by role 2 state messages; snapshot holds a role 2 frame in Loading until it is
         * true.
         */
        boolean contentReady;

        final GeckoSession.ContentDelegate content =
                new GeckoSession.ContentDelegate() {
                    // Crashes and kills fail the frame without restarting it; the host must close
                    // and recreate it.
                    public void onCrash(GeckoSession s) {
                        fail("The browser content process crashed. Reopen this surface to recover.");
                    }

                    public void onKill(GeckoSession s) {
                        fail("Android stopped the browser content process. Reopen this surface to recover.");
                    }
                    public void onContextMenu(GeckoSession s, int x, int y,
                            GeckoSession.ContentDelegate.ContextElement e) {
                        if (prompt != null) prompt.context(x, y, e);
                    }
                };

        /**
         * Keeps the activated media session and mutes it at once from the stored gain and mute and
         * the current quiesce and pause state.
         */
        final MediaSession.Delegate mediaDelegate = new MediaSession.Delegate() {
            public void onActivated(GeckoSession s, MediaSession activated) {
                if (closed) return;
                media = activated;
                activated.muteAudio(muted || gain == 0f || quiesced || appPaused);
                sendMediaControls();
            }
        };

        /**
         * Ports are refused while paused, quiesced or closed. A HUD port needs the HUD name, a
         * valid proof and gate acceptance. Media ports need the media extension identity and one
         * of three allowed sender shapes. Any exception, such as a sender without metadata,
         * disconnects the port.
         */
        final WebExtension.MessageDelegate messages =
                new WebExtension.MessageDelegate() {
                    public void onConnect(WebExtension.Port p) {
                        try {
                            if (appPaused || quiesced || closed) {
                                p.disconnect();
                                return;
                            }
                            WebExtension.MessageSender sender = p.sender;
                            if (role == 0) {
                                if (!HUD_APP.equals(p.name) || !proof(sender)) {
                                    p.disconnect();
                                    return;
                                }
                                // Any earlier HUD port is disconnected before the new one is
                                // offered to the gate.
                                if (port != null) port.disconnect();
                                HudLeaseGate.Proof proof = new HudLeaseGate.Proof(
                                        sender.session, sender.webExtension.id,
                                        sender.webExtension.location,
                                        sender.webExtension.metaData.version, sender.url,
                                        sender.webExtension.isBuiltIn, sender.isTopLevel(),
                                        sender.environmentType);
                                if (!gate.connect(proof, p)) {
                                    p.disconnect();
                                    return;
                                }
                                port = p;
                                p.setDelegate(portDelegate);
                                // On success configure sends the current lease and viewport once
                                // surface, load and commit state allow it.
                                configure();
                            } else {
                                // The sender must come from this frame's own session and match the
                                // media extension's name, id, location and version.
                                boolean trustedMediaSender = MEDIA_APP.equals(p.name) &&
                                        sender.session == session &&
                                        sender.webExtension.isBuiltIn &&
                                        MEDIA_ID.equals(
                                                sender.webExtension.id) &&
                                        MEDIA_LOCATION.equals(
                                                sender.webExtension.location) &&
                                        MEDIA_VERSION.equals(
                                                sender.webExtension.metaData.version);
                                if (!trustedMediaSender) {
                                    p.disconnect();
                                    return;
                                }
                                // Hosted media needs a top-level content script on the fixed player
                                // page, and the kick path needs a subframe content script from a
                                // provider that passes the check.
                                boolean contentScript = sender.environmentType
                                        == WebExtension.MessageSender.ENV_TYPE_CONTENT_SCRIPT;
                                boolean hostedMedia = role == 1 &&
                                        contentScript &&
                                        sender.isTopLevel() &&
                                        GeckoSourcePolicy.HOSTED_MEDIA.equals(expected) &&
                                        expected.equals(sender.url);
                                boolean kickMedia = role == 1 &&
                                        contentScript &&
                                        !sender.isTopLevel() &&
                                        sourcePolicy.equals("socialtv.kick") &&
                                        GeckoSourcePolicy.kickProvider(sender.url);
                                boolean hostedArcade = role == 2 &&
                                        sender.environmentType == WebExtension.MessageSender.ENV_TYPE_EXTENSION &&
                                        sender.isTopLevel() &&
                                        expected.equals(sender.url);
                                // Because && binds tighter than ||, a port is refused when it fits
                                // none of the three shapes, when 16 media ports exist, or when a
                                // second hosted media port tries to connect.
                                if (!hostedMedia && !kickMedia && !hostedArcade || mediaPorts.size() >= 16 ||
                                        hostedMedia && hostedMediaPort != null) {
                                    p.disconnect();
                                    return;
                                }
                                mediaPorts.add(p);
                                p.setDelegate(portDelegate);
                                // The hosted media port receives its approved source descriptor
                                // before anything else.
                                if (hostedMedia) {
                                    hostedMediaPort = p;
                                    JSONObject descriptor = GeckoSourcePolicy.approvedMedia(
                                            sourceUrl, sourcePolicy, sourceIdentity);
                                    p.postMessage(put(put(json(), "kind", "source"),
                                            "source", descriptor));
                                }
                                sendMediaControls();
                                // An arcade page that connects after approvedSwf receives the
                                // stored approval immediately.
                                if (hostedArcade && approvedSwf != null) {
                                    p.postMessage(approvedSwf);
                                }
                                snapshot();
                            }
                        } catch (Exception ignored) {
                            p.disconnect();
                        }
                    }
                };

        final WebExtension.PortDelegate portDelegate =
                new WebExtension.PortDelegate() {
                    // Messages are dropped while paused, quiesced or closed, or when they are not
                    // JSON objects or exceed BrowserProtocol.MAX_TEXT bytes once serialized.
                    public void onPortMessage(Object message, WebExtension.Port p) {
                        if (appPaused || quiesced || closed ||
                                !(message instanceof JSONObject) || !bounded(message.toString(),
                                BrowserProtocol.MAX_TEXT)) return;
                        JSONObject object = (JSONObject) message;
                        if (role != 0) {
                            // On media frames only registered ports count. A viewport message must
                            // echo the current number, so with viewport 4 pending, an echo of 3 is
                            // ignored and the acknowledgement stays 0.
                            if (!mediaPorts.contains(p)) return;
                            boolean hostedMedia = p == hostedMediaPort;
                            String kind = object.optString("kind", "");
                            if (kind.equals("viewport") && (hostedMedia || role == 2) &&
                                    object.optLong("viewport") == viewport) {
                                viewportAck = viewport;
                                snapshot();
                                return;
                            }
                            // Kick acknowledgements are passed on only from the hosted media port
                            // under the socialtv.kick policy and only with a boolean paused value.
                            if (hostedMedia && sourcePolicy.equals("socialtv.kick") &&
                                    kind.equals("kickAck") &&
                                    object.opt("paused") instanceof Boolean) {
                                event(put(put(json(), "kind", "kickAck"), "paused",
                                        object.opt("paused")));
                                return;
                            }
                            // State reports up to 4096 bytes are sanitized and queued as media
                            // events. For role 2 they also set contentReady and, on an error
                            // without a load, the frame's error text.
                            if (kind.equals("state") && bounded(object.toString(), 4096)) {
                                if (role == 2) {
                                    contentReady = object.optBoolean("loaded", false);
                                    if (!contentReady && !object.optString("error", "").isEmpty())
                                        error = "The approved arcade content could not load.";
                                    snapshot();
                                }
                                event(put(put(json(), "kind", "media"), "data",
                                        MediaDiagnostics.sanitize(object, hostedMedia)));
                            }
                            return;
                        }
                        // HUD messages count only from the current port with a sender that still
                        // proves itself.
                        if (p != port || !proof(p.sender) || quiesced || closed) return;
                        String kind = object.optString("kind");
                        if ("configured".equals(kind)) {
                            // A configured message must echo the current viewport and pass the
                            // gate's lease check. The reported CSS size is clamped, so -5 becomes
                            // 0 and 40000 becomes 32768, and a ratio outside 0.5 to 16 is stored
                            // as 0.0.
                            if (object.optLong("viewport") != viewport || !gate.configure(p,
                                    object.optLong("epoch"), object.optLong("owner"),
                                    object.optString("lease"))) return;
                            viewportAck = viewport;
                            cssWidth = Math.max(0, Math.min(32768,
                                    object.optInt("cssWidth")));
                            cssHeight = Math.max(0, Math.min(32768,
                                    object.optInt("cssHeight")));
                            double ratio = object.optDouble("devicePixelRatio", 1.0);
                            pixelRatio = !Double.isFinite(ratio) || ratio < 0.5 ||
                                    ratio > 16 ? 0.0 : ratio;
                            snapshot();
                        } else if ("rpc".equals(kind) &&
                                gate.current(p, object.optLong("epoch"),
                                        object.optLong("owner"), object.optString("lease"))) {
                            // An RPC needs a current lease and a valid request envelope. A zero
                            // correlation from the gate means refusal and gets a busy reply. The
                            // accepted request is queued for poll together with its epoch, owner,
                            // correlation and document URL.
                            JSONObject envelope = object.optJSONObject("envelope");
                            if (!validRequest(envelope)) return;
                            String wire = envelope.toString();
                            long correlation = gate.accept(p, wire.getBytes(StandardCharsets.UTF_8).length);
                            if (correlation == 0) {
                                busy(envelope);
                                return;
                            }
                            JSONObject inbound = put(put(put(put(put(put(json(), "kind", "rpc"),
                                    "epoch", gate.epoch), "owner", owner), "correlation",
                                    correlation), "document", expected), "envelope", envelope);
                            // When the queue is full the pending correlation is removed before the
                            // busy reply, so a later reply for it fails the gate check.
                            if (!events.offer(inbound.toString())) {
                                gate.pending.remove(correlation);
                                busy(envelope);
                            }
                        }
                    }

                    // Losing the HUD port clears the gate's port, readiness and pending requests
                    // and empties the event queue. Losing the hosted media port resets the
                    // acknowledgement, so the state returns to Loading.
                    public void onDisconnect(WebExtension.Port p) {
                        if (p == port) {
                            port = null;
                            if (gate != null) {
                                gate.ready = false;
                                gate.port = null;
                                gate.pending.clear();
                            }
                            events.clear();
                            snapshot();
                        }
                        if (p == hostedMediaPort) {
                            hostedMediaPort = null;
                            viewportAck = 0;
                            snapshot();
                        }
                        mediaPorts.remove(p);
                    }
                };

        Frame(BrowserHost activity, long id, int role, long owner, String pin,
                int width, int height, float dpi) {
            this.activity = activity;
            this.id = id;
            this.role = role;
            this.owner = owner;
            this.pin = pin;
            this.width = width;
            this.height = height;
            this.dpi = dpi;
        }

        /**
         * A closed frame ignores failures. Otherwise the error text makes the snapshot Failed and
         * blocks later focus and activation. The session is left open, so close is still needed,
         * and the try blocks let snapshot run even if teardown throws.
         */
        void fail(String value) {
            if (closed) return;
            error = value;
            revoke();
            if (prompt != null) {
                prompt.suspend();
            }
            try {
                if (input != null) {
                    input.quiesce();
                }
            } catch (Exception ignored) { }
            try {
                if (media != null) {
                    media.muteAudio(true);
                    media.pause();
                }
                if (session != null && session.isOpen()) {
                    session.setFocused(false);
                    session.setActive(false);
                }
            } catch (Exception ignored) { }
            snapshot();
        }

        /**
         * A full queue fails the whole frame rather than dropping a single event.
         */
        void event(JSONObject value) {
            if (!events.offer(value.toString())) fail("The bounded browser event queue is full.");
        }

        /**
         * States are checked in order: Closed, Failed, Quiescing or Quiesced, Creating, then
         * Loading. A quiesced frame whose input has not yet been released reports Quiescing. After
         * a resize to viewport 5 with viewportAck 0 the frame reads Loading, and role 0 also needs
         * a ready gate.
         */
        void snapshot() {
            String state;
            if (closed) state = "Closed";
            else if (!error.isEmpty()) state = "Failed";
            else if (quiesced) state = input != null && !input.released() ? "Quiescing" : "Quiesced";
            else if (session == null) state = "Creating";
            else if (!loaded || !bound || viewportAck != viewport) state = "Loading";
            else if (role == 0) state =
                    gate == null || !gate.ready ? "Loading" : "Ready";
            else if (role == 2 && !contentReady) state = "Loading";
            else state = "Ready";
            JSONObject info = put(put(json(), "state", state), "error", error);
            // Reports epoch 1 while no gate exists.
            info = put(put(put(put(put(put(put(put(info, "epoch", gate == null ? 1L : gate.epoch),
                    "owner", owner), "url", expected), "pin", pin), "mode", mode),
                    "width", width), "height", height), "dpi", dpi);
            put(info, "viewport", viewport);
            put(info, "zoom", zoom());
            put(info, "viewportAck", viewportAck);
            put(info, "androidDensity", activity.getResources().getDisplayMetrics().density);
            put(info, "androidDensityDpi",
                    activity.getResources().getDisplayMetrics().densityDpi);
            put(info, "cssWidth", cssWidth);
            put(info, "cssHeight", cssHeight);
            put(info, "devicePixelRatio", pixelRatio);
            // Arcade packages are advertised as acceptable only for a hosted arcade policy with at
            // least one connected media port while the frame is open and not quiesced.
            put(info, "acceptsSwf", role == 2 &&
                    sourcePolicy.equals("arcade.hosted") && !mediaPorts.isEmpty() && !closed && !quiesced);
            snapshot = info.toString();
        }

        /**
         * A closed frame releases the surface and reports it detached. Otherwise the previous
         * surface is released and replaced. The provider callback asks the native side to recreate
         * the surface under this packet's generation.
         */
        void bind(SurfacePacket packet) {
            if (closed) {
                packet.surface.release();
                nativeDetached(id, packet.generation);
                return;
            }
            surfaceGeneration = packet.generation;
            if (activeSurface != null) activeSurface.release();
            activeSurface = packet.surface;
            GeckoDisplay.SurfaceInfo info =
                    new GeckoDisplay.SurfaceInfo.Builder(packet.surface)
                            .size(packet.width, packet.height)
                            .newSurfaceProvider(() -> nativeRecreate(id,
                                    packet.generation)).build();
            display.surfaceChanged(info);
            boundWidth = packet.width;
            boundHeight = packet.height;
            bound = true;
            configure();
            sendMediaControls();
            snapshot();
        }

        /**
         * Clears the HUD field before disconnecting, then empties the event queue, resets the
         * gate, disconnects every media port through a copy and clears the set.
         */
        void revoke() {
            WebExtension.Port current = port;
            if (current != null) {
                port = null;
                current.disconnect();
            }
            events.clear();
            if (gate != null) {
                gate.ready = false;
                gate.port = null;
                gate.pending.clear();
            }
            hostedMediaPort = null;
            for (WebExtension.Port mediaPort : new ArrayList<>(mediaPorts)) mediaPort.disconnect();
            mediaPorts.clear();
        }

        /**
         * Ignored for non-HUD or closed frames. Before the origin is known it only records the
         * mode. Otherwise it revokes ports and builds expected from the origin plus the HUD path
         * and mode, such as mode=site, so navigation and commit checks compare against that exact
         * URL.
         */
        void openMode(String value) {
            if (role != 0 || closed) return;
            mode = value;
            if (origin.isEmpty()) {
                snapshot();
                return;
            }
            revoke();
            expected = origin + "/hud/index.html?mode=" + value;
            loaded = false;
            committed = "";
            gate.navigate(expected);
            session.loadUri(expected);
            snapshot();
        }

        /**
         * The source policy turns the origin, role and source into the document URL. Its rejection
         * fails the frame instead of loading anything.
         */
        void openContent(String value, String policy, String identity) {
            try {
                sourceUrl = value;
                sourcePolicy = policy;
                sourceIdentity = identity;
                expected = GeckoSourcePolicy.document(origin, role, value, policy, identity);
                loaded = false;
                session.loadUri(expected);
                snapshot();
            } catch (Exception ignored) {
                fail("The approved media or arcade source was rejected.");
            }
        }

        /**
         * Builds the proof from the same sender fields as onConnect, so later messages are checked
         * against the gate's recorded connection.
         */
        boolean proof(WebExtension.MessageSender sender) {
            return gate.proves(new HudLeaseGate.Proof(sender.session,
                    sender.webExtension.id, sender.webExtension.location,
                    sender.webExtension.metaData.version, sender.url,
                    sender.webExtension.isBuiltIn, sender.isTopLevel(),
                    sender.environmentType));
        }

        /**
         * The requested dpi divided by the clamped density, so dpi 3 on density 2 gives zoom 1.5.
         */
        float zoom() {
            return dpi / displayDensity(activity);
        }

        /**
         * Sends only when the bound surface matches the requested size, a HUD port exists, and the
         * gate has seen the expected page loaded and committed. After a resize to 800 by 600 while
         * bound at 640 by 480, nothing is sent until the next bind. A failed send revokes the
         * ports.
         */
        void configure() {
            if (!bound || boundWidth != width || boundHeight != height ||
                    port == null || gate == null || !gate.loaded ||
                    !gate.committed) return;
            try {
                port.postMessage(put(put(put(put(put(json(), "kind", "configure"), "epoch",
                        gate.epoch), "owner", owner), "lease", gate.nonce),
                        "dpi", dpi).put("zoom", zoom()).put("viewport", viewport));
            } catch (Exception ignored) {
                revoke();
            }
            snapshot();
        }

        /**
         * Answers a refused request with an error envelope that carries the request's own id, so
         * the page can match the busy reply to it.
         */
        void busy(JSONObject request) {
            String envelope = put(put(put(put(put(json(), "v", 1),
                    "id", request.opt("id")), "ok", false), "data", JSONObject.NULL),
                    "error", put(put(json(), "code", "busy"), "message",
                            "The game interface is busy. Try again.")).toString();
            sendEnvelope(envelope);
        }

        /**
         * The envelope is parsed and validated with the outbound flag, then wrapped with the
         * current epoch, owner and lease. Any failure, including a missing port, fails the whole
         * frame.
         */
        void sendEnvelope(String envelope) {
            try {
                JSONObject object = new JSONObject(envelope);
                need(BridgeBoundary.validate(envelope, true), "Outbound public DTO required.");
                port.postMessage(put(put(put(put(put(json(), "kind", "message"), "epoch", gate.epoch),
                        "owner", owner), "lease", gate.nonce), "envelope", object));
            } catch (Exception ignored) {
                fail("The bounded public browser response was rejected.");
            }
        }

        /**
         * Sends nothing until the bound surface matches the requested size. The muted flag sent
         * also covers quiesce and app pause, and a failed send on one port does not stop the
         * others.
         */
        void sendMediaControls() {
            if (!bound || boundWidth != width || boundHeight != height) return;
            for (WebExtension.Port mediaPort : mediaPorts) {
                try {
                    mediaPort.postMessage(put(put(put(put(json(), "kind", "controls"), "gain", gain),
                            "muted", muted || quiesced || appPaused), "dpi", dpi)
                            .put("zoom", zoom()).put("viewport", viewport));
                } catch (Exception ignored) { }
            }
        }
    }
}
