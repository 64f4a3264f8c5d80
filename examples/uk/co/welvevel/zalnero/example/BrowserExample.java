package uk.co.welvevel.zalnero.example;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import java.security.MessageDigest;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.mozilla.geckoview.WebExtension.Port;
import org.robolectric.shadows.ShadowDialog;

import uk.co.welvevel.zalnero.gecko.BrowserUiFocus;
import uk.co.welvevel.zalnero.gecko.GeckoBridge;
import uk.co.welvevel.zalnero.host.MainLooper;
import uk.co.welvevel.zalnero.host.UnityHostActivity;
import uk.co.welvevel.zalnero.host.WebPage;

/** The private browser's part (B2-B9): the game's calls; WebPage plays the pages. */
final class BrowserExample {
    static void run(UnityHostActivity game) throws Exception {
        // B1 done by ZalneroExample.
        String pin = GeckoBridge.assetPin();
        float density = GeckoBridge.displayDensity(game);

        GeckoBridge.create(game, 1, 0, 1, pin, 640, 360, density, "", "", "");
        MainLooper.idle();
        UnityHostActivity.surface(1, 640, 360, 1);
        GeckoBridge.openLocal(1, "site");
        MainLooper.idle();
        say("B2 HUD status: " + GeckoBridge.status(1));

        Port hud = WebPage.hud(1);
        WebPage.configured(hud, 640, 360);
        say("B3 configured, state: " + state(1));
        WebPage.rpc(hud, "{\"v\":1,\"id\":\"1\",\"action\":\"hud.ping\",\"payload\":{}}");
        JSONObject rpc = new JSONObject(GeckoBridge.poll(1));
        say("B3 poll: " + rpc);
        long epoch = rpc.getLong("epoch");
        say("B3 reply: " + GeckoBridge.reply(1, epoch, 1, rpc.getLong("correlation"),
                "{\"v\":1,\"id\":\"1\",\"ok\":true,\"data\":{\"pong\":true},\"error\":null}")
                + ", post: " + GeckoBridge.post(1, epoch, 1, "{\"v\":1,\"event\":\"chat\",\"data\":[\"hi\"]}"));
        MainLooper.idle();
        for (JSONObject message : hud.messages())
            if (message.optString("kind").equals("message")) say("B3 page got: " + message.get("envelope"));
        GeckoBridge.replaceOwner(1, 2);
        MainLooper.idle();
        boolean dropped = hud.isDisconnected();
        hud = WebPage.hud(1);
        WebPage.configured(hud, 640, 360);
        say("B3 replaceOwner: old port disconnected " + dropped + "; new lease, owner " + field(1, "owner") + ", state: " + state(1));
        GeckoBridge.resize(1, 800, 450, density, 2);
        UnityHostActivity.surface(1, 800, 450, 2);
        WebPage.configured(hud, 800, 450);
        say("B2 resized, viewportAck " + field(1, "viewportAck") + ", state: " + state(1));

        GeckoBridge.create(game, 2, 1, 1, pin, 640, 360, density, "https://www.youtube.com/watch?v=dQw4w9WgXcQ",
                "socialtv.youtube", "{\"videoId\":\"dQw4w9WgXcQ\",\"playlistId\":\"\",\"startSeconds\":0}");
        MainLooper.idle();
        UnityHostActivity.surface(2, 640, 360, 1);
        Port player = WebPage.media(1, 2);
        say("B4 player got: " + WebPage.last(player, "source"));
        player.receive(new JSONObject().put("kind", "viewport").put("viewport", 1));
        GeckoBridge.mediaCommand(2, 0, 0);
        GeckoBridge.audio(2, 0.8f, false);
        MainLooper.idle();
        say("B4 player got: " + WebPage.last(player, "command") + " " + WebPage.last(player, "controls"));
        player.receive(new JSONObject("{\"kind\":\"state\",\"loaded\":true,\"playing\":true,\"position\":3,\"duration\":212}"));
        say("B4 poll: " + GeckoBridge.poll(2));
        say("B4 media status: " + GeckoBridge.status(2));

        String swfUrl = "https://media.example/zalnero-arcade/games/demo.swf";
        GeckoBridge.create(game, 3, 2, 1, pin, 640, 360, density, swfUrl, "arcade.hosted", "demo");
        MainLooper.idle();
        UnityHostActivity.surface(3, 640, 360, 1);
        Port arcade = WebPage.media(2, 3);
        arcade.receive(new JSONObject().put("kind", "viewport").put("viewport", 1));
        byte[] swf = {'F', 'W', 'S', 10, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(swf)) sha.append(String.format("%02x", b & 255));
        say("B5 approvedSwf: " + GeckoBridge.approvedSwf(3, swf, sha.toString(), "demo"));
        MainLooper.idle();
        say("B5 arcade page got: " + WebPage.last(arcade, "loadApproved"));
        arcade.receive(new JSONObject().put("kind", "state").put("loaded", true));
        say("B5 arcade status: " + GeckoBridge.status(3));
        GeckoBridge.create(game, 4, 2, 1, pin, 640, 360, density, swfUrl, "arcade.hosted", "demo");
        MainLooper.idle();
        GeckoBridge.expireApprovedSwf(4);
        MainLooper.idle();
        say("B5 expireApprovedSwf: " + GeckoBridge.status(4));

        GeckoSession page = WebPage.session(0, 1);
        GeckoBridge.pointer(1, 1, 1, 0, 0, 100f, 50f, 1f, 0);
        GeckoBridge.pointer(1, 1, 2, 0, 0, 100f, 50f, 1f, 0);
        GeckoBridge.wheel(1, 100f, 50f, 0f, 120f, 0);
        GeckoBridge.key(1, 0, KeyEvent.KEYCODE_ENTER, 0, false);
        page.getTextInput().getDelegate().restartInput(page, GeckoSession.TextInputDelegate.RESTART_REASON_FOCUS);
        GeckoBridge.focus(1, true);
        MainLooper.idle();
        say("B6 focus: BrowserUiFocus.isOwned " + BrowserUiFocus.isOwned());
        GeckoBridge.text(1, "gg ");
        GeckoBridge.ime(1, 1, "wp", 2, 0, new int[0]);
        MainLooper.idle();
        say("B6 page got: " + page.getPanZoomController().getTouchEvents().size() + " touches, "
                + page.getPanZoomController().getMotionEvents().size() + " scroll, " + page.getTextInput().getKeyEvents().size()
                + " keys, text \"" + page.getTextInput().getText() + "\"");
        GeckoBridge.focus(1, false);
        MainLooper.idle();
        say("B6 unfocus: BrowserUiFocus.isOwned " + BrowserUiFocus.isOwned() + ", game view focused "
                + game.getUnityPlayerConnection().getView().isFocused());

        while (GeckoBridge.poll(1) != null) { }
        GeckoResult<PromptDelegate.PromptResponse> asked = page.getPromptDelegate().onTextPrompt(page,
                new PromptDelegate.TextPrompt("Name", "Your name?", "Ann"));
        MainLooper.idle();
        say("B7 poll: " + GeckoBridge.poll(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.idle();
        say("B7 text dialog answered: " + asked.poll().getValue());
        while (GeckoBridge.poll(1) != null) { }
        page.getContentDelegate().onContextMenu(page, 10, 20,
                new GeckoSession.ContentDelegate.ContextElement("https://www.studio.example/news"));
        JSONObject menu = new JSONObject(GeckoBridge.poll(1));
        say("B7 poll: " + menu);
        GeckoBridge.contextCommand(1, menu.getLong("id"), 1);
        MainLooper.idle();
        say("B7 copy link: " + ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());

        GeckoBridge.quiesce(1);
        MainLooper.idle();
        say("B8 quiesce: " + state(1));
        GeckoBridge.resume(1);
        MainLooper.idle();
        WebPage.configured(WebPage.hud(1), 800, 450);
        say("B8 resume: " + state(1));
        GeckoBridge.pauseApplication(true);
        MainLooper.idle();
        say("B8 pauseApplication(true): HUD active " + page.isActive());
        GeckoBridge.pauseApplication(false);
        GeckoBridge.visible(2, false);
        MainLooper.idle();
        say("B8 pauseApplication(false): HUD active " + page.isActive() + "; visible(2, false): media active "
                + WebPage.session(1, 2).isActive());
        for (long id = 1; id <= 4; id++) GeckoBridge.close(id);
        MainLooper.idle();
        say("B8 close: " + state(1) + " " + state(2) + " " + state(3) + " " + state(4));
        for (long id = 1; id <= 4; id++) GeckoBridge.release(id);
        say("B8 release: surfaceOwnerStopped(1) " + GeckoBridge.surfaceOwnerStopped(1));

        say("B9 displayDensity: " + density + ", assetPin: " + pin + ", profileRoot: " + GeckoBridge.profileRoot(game));
    }

    static Object field(long id, String name) throws Exception {
        return new JSONObject(GeckoBridge.status(id)).get(name);
    }

    static Object state(long id) throws Exception {
        return field(id, "state");
    }

    static void say(Object line) {
        System.out.println(line);
    }

    private BrowserExample() {}
}
