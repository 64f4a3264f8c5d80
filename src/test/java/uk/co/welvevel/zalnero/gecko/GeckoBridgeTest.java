/*
 * Exercises GeckoBridge against a browser process reached through BrowserProcess, using
 * Robolectric and the WebPage helper to play the pages and their extension ports. A test binds a
 * fresh host activity, waits for prepareStatus to read Ready, and creates panels by numeric id and
 * role on a 640 by 360 surface. It then drives the panels: pages connect ports and send configure
 * or viewport messages, MainLooper.idle runs the work the bridge posts, and the test reads panel
 * state through status and events through poll. Roles 0, 1 and 2 load the local HUD page, the
 * media player page and the arcade page.
 */
package uk.co.welvevel.zalnero.gecko;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebExtension.Port;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import uk.co.welvevel.zalnero.host.BrowserProcess;
import uk.co.welvevel.zalnero.host.MainLooper;
import uk.co.welvevel.zalnero.host.UnityHostActivity;
import uk.co.welvevel.zalnero.host.WebPage;

@RunWith(RobolectricTestRunner.class)
public class GeckoBridgeTest {
    /**
     * This is the pin of the bundled assets, and create refuses any other pin.
     */
    static final String PIN = GeckoBridge.assetPin();
    /**
     * These are the envelope shapes used below: a request and a response sharing id 7, and an
     * unsolicited event.
     */
    static final String REQUEST = "{\"v\":1,\"id\":\"7\",\"action\":\"hud.ping\",\"payload\":{}}";
    static final String RESPONSE = "{\"v\":1,\"id\":\"7\",\"ok\":true,\"data\":{},\"error\":null}";
    static final String EVENT = "{\"v\":1,\"event\":\"state\",\"data\":{}}";
    static final String VIDEO = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";
    static final String SWF = "https://media.example/zalnero-arcade/games/demo.swf";
    UnityHostActivity game;

    /** A fresh game bound to a fresh browser process (the one before, if any, dies). */
    UnityHostActivity bind() {
        // Each bind uses a new activity and kills any live browser process, so the wait below sees
        // a fresh process reach Ready.
        game = Robolectric.buildActivity(UnityHostActivity.class).setup().get();
        if (BrowserProcess.current() != null) BrowserProcess.current().kill();
        GeckoBridge.prepare(game);
        assertTrue(MainLooper.await(() -> "Ready".equals(GeckoBridge.prepareStatus())));
        return game;
    }

    /**
     * status returns a JSON object. Besides state, the tests read owner, viewportAck, cssWidth and
     * acceptsSwf from it.
     */
    static JSONObject status(long id) throws Exception {
        return new JSONObject(GeckoBridge.status(id));
    }

    static String state(long id) throws Exception {
        return status(id).getString("state");
    }

    /** A panel created on a 640x360 surface, its page loaded; returns its session. */
    GeckoSession panel(long id, int role, String url, String policy, String identity) {
        // Creates the panel at 640 by 360 with density 1. The idle lets creation run before
        // UnityHostActivity.surface supplies the viewport-1 surface.
        GeckoBridge.create(game, id, role, 1, PIN, 640, 360, 1f, url, policy, identity);
        MainLooper.idle();
        UnityHostActivity.surface(id, 640, 360, 1);
        return WebPage.session(role, id);
    }

    /** A HUD panel whose page is connected and configured; returns its port. */
    Port hud(long id) throws Exception {
        // A HUD panel becomes Ready only after its page reports configured at 640 by 360.
        panel(id, 0, "", "", "");
        Port port = WebPage.hud(id);
        WebPage.configured(port, 640, 360);
        assertEquals("Ready", state(id));
        return port;
    }

    static List<String> events(long id) {
        List<String> all = new ArrayList<>();
        // Drains the panel's event queue, since poll returns null once the queue is empty.
        for (String event; (event = GeckoBridge.poll(id)) != null;) all.add(event);
        return all;
    }

    @Test
    public void prepareBindsTheBrowserAndReportsItsDeath() {
        bind();
        // Killing the process flips prepareStatus to Failed at once, and create then throws
        // IllegalStateException.
        BrowserProcess.current().kill();
        assertEquals("Failed", GeckoBridge.prepareStatus());
        assertThrows(IllegalStateException.class, () -> GeckoBridge.create(game, 1, 0, 1, PIN, 640, 360, 1f, "", "", ""));
        GeckoBridge.prepare(game);
        // prepare reports Preparing before it returns, and Ready only arrives after looper work
        // runs.
        assertEquals("Preparing", GeckoBridge.prepareStatus());
        assertTrue(MainLooper.await(() -> "Ready".equals(GeckoBridge.prepareStatus())));
    }

    @Test
    public void hudPanelShowsTheLocalPageOnTheGameSurface() throws Exception {
        bind();
        GeckoSession session = panel(21, 0, "", "", "");
        // The HUD loads from the extension's own origin, whose host is a 36-character UUID, in
        // game mode.
        assertTrue(WebPage.document(21).matches("moz-extension://[0-9a-f-]{36}/hud/index\\.html\\?mode=game"));
        assertEquals(640, session.getDisplay().getSurfaceInfo().width);
        // The panel stays Loading until its page's port reports configured.
        assertEquals("Loading", state(21));
        Port port = WebPage.hud(21);
        WebPage.configured(port, 640, 360);
        assertEquals("Ready", state(21));
        // openLocal swaps the mode query, which disconnects the old port, so the new page must
        // configure again before the panel is Ready.
        GeckoBridge.openLocal(21, "site");
        MainLooper.idle();
        assertTrue(port.isDisconnected());
        assertTrue(WebPage.document(21).endsWith("?mode=site"));
        port = WebPage.hud(21);
        WebPage.configured(port, 640, 360);
        assertEquals("Ready", state(21));
        // Resizing to 800 by 450 at zoom 2 for viewport 2 drops the panel back to Loading, and the
        // page keeps viewport 1 until the new surface arrives.
        GeckoBridge.resize(21, 800, 450, 2f, 2);
        MainLooper.idle();
        assertEquals("Loading", state(21));
        assertEquals(1, WebPage.last(port, "configure").getLong("viewport"));
        UnityHostActivity.surface(21, 800, 450, 2);
        // The page configures in CSS pixels: 800 and 450 divided by zoom 2 give 400 by 225. status
        // reports this back as cssWidth 400 with viewportAck 2.
        JSONObject configure = WebPage.configured(port, 400, 225);
        assertEquals(2, configure.getLong("viewport"));
        assertEquals(2.0, configure.getDouble("zoom"), 0);
        JSONObject ready = status(21);
        assertEquals("Ready", ready.getString("state"));
        assertEquals(2, ready.getLong("viewportAck"));
        assertEquals(400, ready.getInt("cssWidth"));
        // Losing the viewport-2 surface detaches it from the display and returns the panel to
        // Loading.
        GeckoBridge.surfaceDestroyed(21, 2);
        MainLooper.idle();
        assertFalse(session.getDisplay().hasSurface());
        assertEquals("Loading", state(21));
    }

    @Test
    public void hudBridgeCarriesLeasedEnvelopesBothWays() throws Exception {
        bind();
        GeckoSession session = panel(31, 0, "", "", "");
        String document = WebPage.document(31);
        // Ports are refused for the wrong viewport (2 while the panel is on 1) and for a document
        // that differs only by a fragment.
        assertTrue(WebPage.connect(session, WebPage.HUD, "zalnero.hud.v1", document, 2, true).isDisconnected());
        assertTrue(WebPage.connect(session, WebPage.HUD, "zalnero.hud.v1", document + "#x", 1, true).isDisconnected());
        Port port = WebPage.hud(31);
        JSONObject configure = WebPage.last(port, "configure");
        // Each configure carries a lease of 64 hex digits, which every later outgoing message
        // repeats.
        assertTrue(configure.getString("lease").matches("[0-9a-f]{64}"));
        WebPage.rpc(port, REQUEST);
        // A request sent before configuring yields no event.
        assertNull(GeckoBridge.poll(31));
        WebPage.configured(port, 640, 360);
        WebPage.rpc(port, REQUEST);
        // A delivered request comes with the epoch and correlation the reply must echo, and with
        // the document that sent it.
        JSONObject rpc = new JSONObject(GeckoBridge.poll(31));
        long epoch = rpc.getLong("epoch"), correlation = rpc.getLong("correlation");
        assertEquals("hud.ping", rpc.getJSONObject("envelope").getString("action"));
        assertEquals(document, rpc.getString("document"));
        // The reply whose data holds a token field returns false. The plain RESPONSE returns true,
        // and a second identical reply also returns true, yet the sent list shows it reaches the
        // page only once.
        assertFalse(GeckoBridge.reply(31, epoch, 1, correlation, "{\"v\":1,\"id\":\"7\",\"ok\":true,\"data\":{\"token\":1},\"error\":null}"));
        assertTrue(GeckoBridge.reply(31, epoch, 1, correlation, RESPONSE));
        assertTrue(GeckoBridge.reply(31, epoch, 1, correlation, RESPONSE));
        assertTrue(GeckoBridge.post(31, epoch, 1, EVENT));
        MainLooper.idle();
        List<String> sent = new ArrayList<>();
        for (JSONObject message : port.messages()) if (message.optString("kind").equals("message")) {
            assertEquals(configure.getString("lease"), message.getString("lease"));
            sent.add(message.getJSONObject("envelope").toString());
        }
        assertEquals(List.of(new JSONObject(RESPONSE).toString(), new JSONObject(EVENT).toString()), sent);
        // replaceOwner disconnects the page. After reconfiguring, owner 2 appears in both
        // configure and status.
        GeckoBridge.replaceOwner(31, 2);
        MainLooper.idle();
        assertTrue(port.isDisconnected());
        port = WebPage.hud(31);
        configure = WebPage.configured(port, 640, 360);
        assertEquals(2, configure.getLong("owner"));
        assertEquals(2, status(31).getLong("owner"));
        // The post with the old epoch and owner 1 is dropped, and only the one with the new epoch
        // and owner 2 arrives.
        GeckoBridge.post(31, epoch, 1, EVENT);
        GeckoBridge.post(31, configure.getLong("epoch"), 2, EVENT);
        MainLooper.idle();
        assertEquals(1, port.messages().stream().filter(m -> m.optString("kind").equals("message")).count());
    }

    @Test
    public void mediaPanelPlaysAnApprovedSourceOnTheHostedPlayer() throws Exception {
        bind();
        GeckoSession session = panel(41, 1, VIDEO, "socialtv.youtube", "{\"videoId\":\"dQw4w9WgXcQ\",\"playlistId\":\"\",\"startSeconds\":0}");
        // Media panels use private browsing mode.
        assertTrue(session.getSettings().getUsePrivateMode());
        assertEquals(WebPage.PLAYER, WebPage.document(41));
        Port player = WebPage.media(1, 41);
        // With the player connected, a second port on viewport 2 is refused.
        assertTrue(WebPage.connect(session, WebPage.MEDIA, "zalnero.media.v1", WebPage.PLAYER, 2, true).isDisconnected());
        // The source sent to the player carries the videoId and startSeconds from the identity
        // JSON.
        JSONObject source = WebPage.last(player, "source").getJSONObject("source");
        assertEquals("dQw4w9WgXcQ", source.getString("videoId"));
        assertEquals(0, source.getInt("startSeconds"));
        // Media pages become Ready from a viewport message rather than from configure.
        player.receive(new JSONObject().put("kind", "viewport").put("viewport", 1));
        assertEquals("Ready", state(41));
        MediaSession media = new MediaSession();
        session.getMediaSessionDelegate().onActivated(session, media);
        // Newly activated media starts muted, and audio with gain 0.5 unmutes it and reaches the
        // player as controls.
        assertTrue(media.isMuted());
        GeckoBridge.audio(41, 0.5f, false);
        GeckoBridge.mediaCommand(41, 4, 30);
        MainLooper.idle();
        assertFalse(media.isMuted());
        assertEquals(0.5, WebPage.last(player, "controls").getDouble("gain"), 0);
        JSONObject command = WebPage.last(player, "command");
        // Command code 4 with argument 30 arrives as a seek to 30.
        assertEquals("seek", command.getString("command"));
        assertEquals(30, command.getDouble("argument"), 0);
        player.receive(new JSONObject("{\"kind\":\"state\",\"loaded\":true,\"playing\":true,\"position\":12.5,\"videoId\":\"dQw4w9WgXcQ\"}"));
        // Player state messages become events carrying playing, position and videoId.
        JSONObject data = new JSONObject(GeckoBridge.poll(41)).getJSONObject("data");
        assertTrue(data.getBoolean("playing"));
        assertEquals(12.5, data.getDouble("position"), 0);
        assertEquals("dQw4w9WgXcQ", data.getString("videoId"));
        // This panel has the same video, but its URL adds a list parameter while the identity's
        // playlistId is empty, so the panel fails.
        panel(42, 1, "https://www.youtube.com/watch?v=dQw4w9WgXcQ&list=x", "socialtv.youtube", "{\"videoId\":\"dQw4w9WgXcQ\",\"playlistId\":\"\",\"startSeconds\":0}");
        assertEquals("Failed", state(42));
    }

    @Test
    public void arcadePanelTakesOnlyTheApprovedSwf() throws Exception {
        bind();
        panel(51, 2, SWF, "arcade.hosted", "demo");
        // The hosted SWF URL loads the bundled arcade page in hosted mode.
        assertTrue(WebPage.document(51).endsWith("/arcade/index.html?game=hosted"));
        Port page = WebPage.media(2, 51);
        page.receive(new JSONObject().put("kind", "viewport").put("viewport", 1));
        byte[] swf = {'F', 'W', 'S', 10, 12, 0, 0, 0, 1, 2, 3, 4};
        StringBuilder sha = new StringBuilder();
        // Builds the hex SHA-256 of the bytes, two lowercase digits per byte.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(swf)) sha.append(String.format("%02x", b & 255));
        // Approval needs the panel's identity, demo, together with the exact digest. Either
        // mismatch returns false.
        assertFalse(GeckoBridge.approvedSwf(51, swf, sha.toString(), "other"));
        assertFalse(GeckoBridge.approvedSwf(51, swf, sha.toString().replace('a', 'b').replace('0', '1'), "demo"));
        assertTrue(GeckoBridge.approvedSwf(51, swf, sha.toString(), "demo"));
        MainLooper.idle();
        // Approval sends the page the original URL and the byte count, 12, which is the array
        // length. The panel stays Loading until the page reports loaded.
        JSONObject approved = WebPage.last(page, "loadApproved");
        assertEquals(SWF, approved.getString("url"));
        assertEquals(12, approved.getInt("bytes"));
        assertTrue(status(51).getBoolean("acceptsSwf"));
        assertEquals("Loading", state(51));
        page.receive(new JSONObject().put("kind", "state").put("loaded", true));
        assertEquals("Ready", state(51));
        panel(52, 2, "https://zalnero-arcade.invalid/index.html?game=pacman", "arcade.original", "pacman");
        // arcade.original with identity pacman loads the bundled page for that game.
        assertTrue(WebPage.document(52).endsWith("/arcade/index.html?game=pacman"));
        panel(53, 2, SWF, "arcade.hosted", "late");
        // Expiry leaves a panel whose SWF already loaded Ready, and fails the panel that never got
        // approval.
        GeckoBridge.expireApprovedSwf(51);
        GeckoBridge.expireApprovedSwf(53);
        MainLooper.idle();
        assertEquals("Ready", state(51));
        assertEquals("Failed", state(53));
    }

    @Test
    public void inputReachesThePageAndFocusReturnsToTheGame() throws Exception {
        bind();
        hud(61);
        GeckoSession session = WebPage.session(0, 61);
        // Pointer actions 1 then 2 for pointer id 3 become touch DOWN then UP, and the UP keeps
        // its own x of 12.
        GeckoBridge.pointer(61, 1, 1, 0, 3, 10f, 20f, 0.5f, 0);
        GeckoBridge.pointer(61, 1, 2, 0, 3, 12f, 20f, 0.5f, 0);
        // A wheel delta of +120 arrives as a vertical scroll of -120, with the sign inverted.
        GeckoBridge.wheel(61, 10f, 20f, 0f, 120f, 0);
        // Modifier value 1 is delivered as Shift.
        GeckoBridge.key(61, 0, KeyEvent.KEYCODE_A, 1, false);
        MainLooper.idle();
        List<MotionEvent> touches = session.getPanZoomController().getTouchEvents();
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(3, touches.get(0).getPointerId(0));
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        assertEquals(12f, touches.get(1).getX(), 0);
        MotionEvent scroll = session.getPanZoomController().getMotionEvents().get(0);
        assertEquals(-120f, scroll.getAxisValue(MotionEvent.AXIS_VSCROLL), 0);
        KeyEvent key = session.getTextInput().getKeyEvents().get(0);
        assertEquals(KeyEvent.KEYCODE_A, key.getKeyCode());
        assertTrue(key.isShiftPressed());
        // The page focuses an input, and focus(true) then gives browser UI focus to the panel and
        // focuses the session.
        session.getTextInput().getDelegate().restartInput(session, GeckoSession.TextInputDelegate.RESTART_REASON_FOCUS);
        GeckoBridge.focus(61, true);
        MainLooper.idle();
        assertTrue(BrowserUiFocus.isOwned());
        assertTrue(session.isFocused());
        GeckoBridge.text(61, "hi ");
        // Committed text hi plus an IME composition of ab gives the page hi ab.
        GeckoBridge.ime(61, 0, "ab", 2, 0, new int[] {0, 2});
        MainLooper.idle();
        assertEquals("hi ab", session.getTextInput().getText());
        // A focused editable field emits a text event describing the field and its bounds.
        assertTrue(events(61).contains("{\"kind\":\"text\",\"editable\":true,\"password\":false,\"multiline\":false,\"x\":0,\"y\":0,\"width\":1,\"height\":0}"));
        View unity = game.getUnityPlayerConnection().getView(), other = new View(game);
        other.setFocusableInTouchMode(true);
        game.addContentView(other, new ViewGroup.LayoutParams(1, 1));
        // Focus first moves to another view, which shows that focus(false) returns focus to the
        // Unity view itself.
        other.requestFocus();
        assertFalse(unity.isFocused());
        GeckoBridge.focus(61, false);
        MainLooper.idle();
        assertFalse(BrowserUiFocus.isOwned());
        assertTrue(unity.isFocused());
    }

    /**
     * Presses a button on the newest dialog and runs the work it posts.
     */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        MainLooper.idle();
    }

    /**
     * Reads a settled prompt result: its value if answered, or the word dismissed otherwise.
     */
    static Object answer(GeckoResult<PromptResponse> result) {
        PromptResponse response = result.poll();
        return response.isDismissed() ? "dismissed" : response.getValue();
    }

    @Test
    public void promptsAreAnsweredOrDeclinedAndContextMenusRunCommands() throws Exception {
        bind();
        GeckoSession session = panel(71, 0, "", "", "");
        PromptDelegate prompts = session.getPromptDelegate();
        GeckoResult<PromptResponse> alert = prompts.onAlertPrompt(session, new PromptDelegate.AlertPrompt("Hi", "There"));
        // An alert stays unanswered until its dialog is clicked, and it holds browser UI focus
        // meanwhile.
        assertNull(alert.poll());
        assertTrue(BrowserUiFocus.isOwned());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("dismissed", answer(alert));
        assertFalse(BrowserUiFocus.isOwned());
        GeckoResult<PromptResponse> button = prompts.onButtonPrompt(session, new PromptDelegate.ButtonPrompt("Hi", "Sure?"));
        MainLooper.idle();
        // A second prompt while one is open dismisses the first and leaves the new one waiting.
        GeckoResult<PromptResponse> text = prompts.onTextPrompt(session, new PromptDelegate.TextPrompt("Hi", "Name", "Ann"));
        MainLooper.idle();
        assertEquals("dismissed", answer(button));
        assertNull(text.poll());
        click(AlertDialog.BUTTON_POSITIVE);
        List<String> popups = events(71);
        // Each dialog emits an open event and a close event with an id. Reduced to the open flag
        // plus the id, the three dialogs give true1 false1 through true3 false3.
        assertEquals(List.of("true1", "false1", "true2", "false2", "true3", "false3"), popups.stream()
                .map(e -> e.replaceAll(".*\"open\":(\\w+),\"id\":(\\d+),.*", "$1$2")).collect(java.util.stream.Collectors.toList()));
        button = prompts.onButtonPrompt(session, new PromptDelegate.ButtonPrompt("Hi", "Sure?"));
        click(AlertDialog.BUTTON_NEGATIVE);
        PromptDelegate.ChoicePrompt.Choice[] choices = {
                new PromptDelegate.ChoicePrompt.Choice("a", "A", null, false, true, false),
                new PromptDelegate.ChoicePrompt.Choice("b", "B", null, false, false, false)};
        GeckoResult<PromptResponse> choice = prompts.onChoicePrompt(session, new PromptDelegate.ChoicePrompt("Hi", PromptDelegate.ChoicePrompt.Type.SINGLE, choices));
        // Choosing item 1 answers with that choice's id, b.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        GeckoResult<PromptResponse> date = prompts.onDateTimePrompt(session, new PromptDelegate.DateTimePrompt("Hi", PromptDelegate.DateTimePrompt.Type.DATE, "2024-03-05", null, null));
        // Date, time and colour dialogs confirmed unchanged return their initial values.
        click(AlertDialog.BUTTON_POSITIVE);
        GeckoResult<PromptResponse> time = prompts.onDateTimePrompt(session, new PromptDelegate.DateTimePrompt("Hi", PromptDelegate.DateTimePrompt.Type.TIME, "13:45", null, null));
        click(AlertDialog.BUTTON_POSITIVE);
        GeckoResult<PromptResponse> colour = prompts.onColorPrompt(session, new PromptDelegate.ColorPrompt("Hi", "#3366cc"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(PromptDelegate.ButtonPrompt.Type.NEGATIVE, "Ann", "b", "2024-03-05", "13:45", "#3366cc"),
                List.of(answer(button), answer(text), answer(choice), answer(date), answer(time), answer(colour)));
        // Auth and file prompts are declined as dismissed, and popups are answered with DENY.
        assertEquals("dismissed", answer(prompts.onAuthPrompt(session, new PromptDelegate.AuthPrompt("Hi"))));
        assertEquals("dismissed", answer(prompts.onFilePrompt(session, new PromptDelegate.FilePrompt("Hi"))));
        assertEquals(AllowOrDeny.DENY, answer(prompts.onPopupPrompt(session, new PromptDelegate.PopupPrompt("Hi"))));
        String link = "https://www.studio.example/news";
        events(71);
        session.getContentDelegate().onContextMenu(session, 5, 6, new GeckoSession.ContentDelegate.ContextElement(link));
        JSONObject menu = new JSONObject(GeckoBridge.poll(71));
        // A link's context menu offers two items, and command 1 copies the link to the clipboard.
        assertEquals(2, menu.getJSONArray("items").length());
        GeckoBridge.contextCommand(71, menu.getLong("id"), 1);
        MainLooper.idle();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        session.getContentDelegate().onContextMenu(session, 5, 6, new GeckoSession.ContentDelegate.ContextElement("https://other.example/"));
        menu = new JSONObject(GeckoBridge.poll(71));
        // A dismissed menu ignores later commands, so the clipboard still holds the first link.
        GeckoBridge.dismissContext(71, menu.getLong("id"));
        GeckoBridge.contextCommand(71, menu.getLong("id"), 1);
        MainLooper.idle();
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void panelLifecycleHoldsThePageBackAndEndsIt() throws Exception {
        bind();
        Port port = hud(81);
        GeckoSession session = WebPage.session(0, 81);
        // Hiding the panel deactivates its session.
        GeckoBridge.visible(81, false);
        MainLooper.idle();
        assertFalse(session.isActive());
        GeckoBridge.visible(81, true);
        // Quiesce disconnects the page, deactivates the session and makes post return false. After
        // resume the page must configure again.
        GeckoBridge.quiesce(81);
        MainLooper.idle();
        assertEquals("Quiesced", state(81));
        assertTrue(port.isDisconnected());
        assertFalse(session.isActive());
        assertFalse(GeckoBridge.post(81, 1, 1, EVENT));
        GeckoBridge.resume(81);
        MainLooper.idle();
        assertTrue(session.isActive());
        port = WebPage.hud(81);
        WebPage.configured(port, 640, 360);
        assertEquals("Ready", state(81));
        // Pausing the application does the same for this panel, and pauseApplication(false) undoes
        // it.
        GeckoBridge.pauseApplication(true);
        MainLooper.idle();
        assertTrue(port.isDisconnected());
        assertFalse(session.isActive());
        assertFalse(GeckoBridge.post(81, 1, 1, EVENT));
        GeckoBridge.pauseApplication(false);
        MainLooper.idle();
        assertTrue(session.isActive());
        WebPage.configured(WebPage.hud(81), 640, 360);
        assertEquals("Ready", state(81));
        // close leaves the id queryable as Closed. release forgets it, so status then throws.
        GeckoBridge.close(81);
        MainLooper.idle();
        assertEquals("Closed", state(81));
        assertFalse(session.isOpen());
        GeckoBridge.release(81);
        assertThrows(IllegalStateException.class, () -> GeckoBridge.status(81));
    }

    @Test
    public void browserEndsWithItsOwnerAndIsBoundAgainAfterDying() throws Exception {
        bind();
        GeckoSession session = panel(91, 0, "", "", "");
        // When the owner dies, the session closes, the runtime shuts down and status throws
        // SecurityException rather than IllegalStateException.
        BrowserProcess.current().ownerDied();
        MainLooper.idle();
        assertFalse(session.isOpen());
        assertTrue(GeckoRuntime.current().isShutdown());
        assertThrows(SecurityException.class, () -> GeckoBridge.status(91));
        bind();
        session = panel(92, 0, "", "", "");
        // Unbinding the service also closes the open session.
        BrowserProcess.current().service().onUnbind(null);
        MainLooper.idle();
        assertFalse(session.isOpen());
        bind();
        panel(93, 0, "", "", "");
        // surfaceOwnerStopped turns true once the process is killed. It stays true for that panel
        // even after a new process serves a new panel.
        assertFalse(GeckoBridge.surfaceOwnerStopped(93));
        BrowserProcess.current().kill();
        assertTrue(GeckoBridge.surfaceOwnerStopped(93));
        assertThrows(IllegalStateException.class, () -> GeckoBridge.status(93));
        GeckoBridge.prepare(game);
        assertTrue(MainLooper.await(() -> "Ready".equals(GeckoBridge.prepareStatus())));
        panel(94, 0, "", "", "");
        assertFalse(GeckoBridge.surfaceOwnerStopped(94));
        assertTrue(GeckoBridge.surfaceOwnerStopped(93));
        assertEquals("Loading", state(94));
    }

    @Test
    public void serviceServesOnlyItsOwnerWithinBounds() throws Exception {
        bind();
        // These calls go straight to the service binder through BrowserProtocol rather than
        // through GeckoBridge.
        IBinder raw = BrowserProcess.current().service().onBind(new Intent());
        assertEquals("Ready", BrowserProtocol.stringResult(BrowserProtocol.invoke(raw, "prepareStatus", new Bundle()), false));
        Bundle extra = new Bundle();
        extra.putLong("id", 1);
        extra.putLong("more", 1);
        // Requests with an extra key, or with a method name the service does not know, are
        // argument errors.
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.invoke(raw, "status", extra));
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.invoke(raw, "no such", new Bundle()));
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.invoke(raw, "unknown", new Bundle()));
        // From another calling pid, both an invoked method and the raw INIT transaction fail with
        // SecurityException. For transact, the exception is written into the reply.
        ShadowBinder.setCallingPid(4300);
        assertThrows(SecurityException.class, () -> BrowserProtocol.invoke(raw, "prepareStatus", new Bundle()));
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(BrowserProtocol.DESCRIPTOR);
        data.writeStrongBinder(new android.os.Binder());
        data.writeStrongBinder(new android.os.Binder());
        Parcel reply = Parcel.obtain();
        raw.transact(BrowserProtocol.INIT, data, reply, 0);
        assertThrows(SecurityException.class, reply::readException);
        ShadowBinder.reset();
        // A wrong pin is an argument error, and panel 2 is then refused as a state error.
        assertThrows(IllegalArgumentException.class, () -> GeckoBridge.create(game, 2, 0, 1, PIN.replace('a', 'b'), 640, 360, 1f, "", "", ""));
        assertThrows(IllegalStateException.class, () -> GeckoBridge.create(game, 2, 0, 1, PIN, 640, 360, 1f, "", "", ""));
        // Eight panels, ids 3 to 10, are accepted, and the next create, for id 11, is refused.
        for (long id = 3; id < 11; id++) GeckoBridge.create(game, id, 0, 1, PIN, 640, 360, 1f, "", "", "");
        assertThrows(IllegalStateException.class, () -> GeckoBridge.create(game, 11, 0, 1, PIN, 640, 360, 1f, "", "", ""));
        // A size of 8192 by 2049 and an audio gain of 1.5 are argument errors.
        assertThrows(IllegalArgumentException.class, () -> GeckoBridge.resize(3, 8192, 2049, 1f, 2));
        assertThrows(IllegalArgumentException.class, () -> GeckoBridge.audio(3, 1.5f, false));
    }

    @Test
    public void protocolFieldsAreExactTypedAndBounded() {
        Bundle bundle = new Bundle();
        bundle.putLong("id", 1);
        // keys demands that the bundle's key set equal the names given. An extra key or a null
        // bundle throws.
        BrowserProtocol.keys(bundle, "id");
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.keys(bundle, "id", "x"));
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.keys(null));
        bundle.putInt("n", 1);
        bundle.putFloat("f", Float.NaN);
        bundle.putDouble("d", Double.POSITIVE_INFINITY);
        bundle.putString("s", "\u20ac".repeat(22529));
        bundle.putString("t", "\u20ac".repeat(22528));
        bundle.putIntArray("a", new int[129]);
        // Any extra key fails keys. Each typed getter below rejects its own case: an int read as a
        // long, NaN, infinity, a string of 22529 characters, and an int array of 129 elements. A
        // string of exactly 22528 characters passes.
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.keys(bundle, "id"));
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.longValue(bundle, "n"));
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.floatValue(bundle, "f"));
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.doubleValue(bundle, "d"));
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.stringValue(bundle, "s"));
        assertEquals(22528, BrowserProtocol.stringValue(bundle, "t").length());
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.intArrayValue(bundle, "a"));
        // result applies a length limit when packing a string, and the 22529-character string
        // breaks it.
        assertThrows(IllegalStateException.class, () -> BrowserProtocol.result(bundle.getString("s")));
        // A null string result is accepted only when the caller passes true.
        assertNull(BrowserProtocol.stringResult(BrowserProtocol.result((String) null), true));
        assertThrows(IllegalArgumentException.class, () -> BrowserProtocol.stringResult(BrowserProtocol.result((String) null), false));
        Parcel parcel = Parcel.obtain();
        // A byte array of MAX_PARCEL bytes, plus the length prefix writeByteArray adds, exceeds
        // the bound.
        parcel.writeByteArray(new byte[BrowserProtocol.MAX_PARCEL]);
        assertThrows(SecurityException.class, () -> BrowserProtocol.boundedParcel(parcel));
        // Rewound to the start, the parcel still has unread data, so consumed refuses it.
        parcel.setDataPosition(0);
        assertThrows(SecurityException.class, () -> BrowserProtocol.consumed(parcel));
    }

    @Test
    public void helpersGiveDensityPinAndProfile() throws Exception {
        UnityHostActivity game = Robolectric.buildActivity(UnityHostActivity.class).setup().get();
        // Densities of 0.4, 8.5 and NaN fall back to 1, while 0.5 is kept.
        for (float density : new float[] {0.4f, 8.5f, Float.NaN}) {
            game.getResources().getDisplayMetrics().density = density;
            assertEquals(1f, GeckoBridge.displayDensity(game), 0);
        }
        game.getResources().getDisplayMetrics().density = 0.5f;
        assertEquals(0.5f, GeckoBridge.displayDensity(game), 0);
        AssetPins.verify(game.getAssets());
        // The asset pin is the hash of the bundled sha256 list, read with a 4096-byte cap that a
        // 4097-byte stream exceeds.
        assertEquals(GeckoBridge.assetPin(), AssetPins.hash(AssetPins.bounded(game.getAssets().open("zalnero-gecko-assets.sha256"), 4096)));
        assertThrows(java.io.IOException.class, () -> AssetPins.bounded(new java.io.ByteArrayInputStream(new byte[4097]), 4096));
        // The profile directory lives under the canonical no-backup files directory.
        assertEquals(new java.io.File(game.getNoBackupFilesDir().getCanonicalFile(), "zalnero-gecko-160").getPath(), GeckoBridge.profileRoot(game));
    }
}
