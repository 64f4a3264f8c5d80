package uk.co.welvevel.zalnero.gecko;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class GeckoRulesTest {
    static final String PIN = AssetPins.SHA256;

    static boolean in(String envelope) {
        return BridgeBoundary.validate(envelope, false);
    }

    static boolean out(String envelope) {
        return BridgeBoundary.validate(envelope, true);
    }

    @Test
    public void bridgeEnvelopesHaveExactShapesWithinBounds() {
        assertTrue(in("{\"v\":1,\"id\":\"a-1\",\"action\":\"hud.ping\",\"payload\":{\"n\":[1.5e3,-0,true,null]}}"));
        assertTrue(in(" {\"v\":1,\"id\":1234567890123456,\"action\":\"x\",\"payload\":{}} "));
        for (String bad : new String[] {"{\"v\":1.0,\"id\":\"a\",\"action\":\"x\",\"payload\":{}}",
                "{\"v\":1,\"id\":12345678901234567,\"action\":\"x\",\"payload\":{}}",
                "{\"v\":1,\"id\":\"a\",\"action\":\"x y\",\"payload\":{}}",
                "{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":[]}",
                "{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":{},\"more\":1}",
                "{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":{\"k\":1,\"k\":2}}",
                "{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":{\"k\":01}}",
                "{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":{\"k\":\"\\ud800\"}}",
                "{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":{\"k\":\"\\u0000\"}}",
                "{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":{}}x",
                "{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":{\"k\":" + "[".repeat(23) + "]".repeat(23) + "}}",
                "{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":{\"k\":\"" + "a".repeat(65536) + "\"}}",
                "{\"v\":1,\"id\":\"7\",\"ok\":true,\"data\":{},\"error\":null}", "{\"v\":1,\"event\":\"state\",\"data\":{}}"})
            assertFalse(bad, in(bad));
        assertTrue(in("{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":{\"k\":" + "[".repeat(22) + "]".repeat(22) + "}}"));
        assertTrue(out("{\"v\":1,\"id\":\"7\",\"ok\":false,\"data\":null,\"error\":{\"code\":\"busy\"}}"));
        assertFalse(out("{\"v\":1,\"id\":\"7\",\"ok\":\"yes\",\"data\":{},\"error\":null}"));
        assertFalse(out("{\"v\":1,\"id\":\"7\",\"ok\":true,\"data\":{\"user\":{\"AccessToken\":\"t\"}},\"error\":null}"));
        assertTrue(in("{\"v\":1,\"id\":\"a\",\"action\":\"x\",\"payload\":{\"password\":\"p\"}}"));
        assertTrue(out("{\"v\":1,\"event\":\"chat\",\"data\":[]}"));
        assertFalse(out("{\"v\":1,\"event\":\"ui.pause\",\"data\":{\"a\":1}}"));
        assertFalse(out("{\"v\":1,\"event\":\"other\",\"data\":{}}"));
        String flags = "\"connected\":true,\"menu\":false,\"chat\":false,\"dock\":false,\"confirm\":false,\"cancel\":false,"
                + "\"backspace\":false,\"left\":false,\"right\":false,\"up\":false,\"down\":false";
        assertTrue(out("{\"v\":1,\"event\":\"controller.frame\",\"data\":{" + flags + ",\"hudPointer\":{\"x\":0,\"y\":1}}}"));
        assertFalse(out("{\"v\":1,\"event\":\"controller.frame\",\"data\":{" + flags + ",\"hudPointer\":{\"x\":0,\"y\":1.5}}}"));
        assertFalse(out("{\"v\":1,\"event\":\"controller.frame\",\"data\":{" + flags.replace("true", "false") + ",\"hudPointer\":{\"x\":0,\"y\":1}}}"));
        assertFalse(out("{\"v\":1,\"event\":\"controller.frame\",\"data\":{" + flags.replace(",\"down\":false", "") + "}}"));
        assertTrue(out("{\"v\":1,\"event\":\"controller.frame\",\"data\":{\"release\":true}}"));
    }

    @Test
    public void hudLeaseGateAcceptsOnlyTheCurrentProvenLease() {
        Object session = new Object(), port = new Object();
        HudLeaseGate gate = new HudLeaseGate(session, "hud", "loc", "1", PIN, 1);
        gate.navigate("doc");
        HudLeaseGate.Proof proof = new HudLeaseGate.Proof(session, "hud", "loc", "1", "doc", true, true, 1);
        assertFalse(gate.connect(proof, port));
        gate.loaded = gate.committed = true;
        for (HudLeaseGate.Proof other : new HudLeaseGate.Proof[] {new HudLeaseGate.Proof(new Object(), "hud", "loc", "1", "doc", true, true, 1),
                new HudLeaseGate.Proof(session, "hud", "loc", "2", "doc", true, true, 1), new HudLeaseGate.Proof(session, "hud", "loc", "1", "doc#", true, true, 1),
                new HudLeaseGate.Proof(session, "hud", "loc", "1", "doc", false, true, 1), new HudLeaseGate.Proof(session, "hud", "loc", "1", "doc", true, false, 1),
                new HudLeaseGate.Proof(session, "hud", "loc", "1", "doc", true, true, 2)})
            assertFalse(gate.proves(other));
        assertTrue(gate.connect(proof, port));
        long epoch = gate.epoch;
        String lease = gate.nonce;
        assertTrue(lease.matches("[0-9a-f]{64}"));
        assertEquals(0, gate.accept(port, 10));
        assertFalse(gate.configure(port, epoch, 1, "0".repeat(64)));
        assertFalse(gate.configure(new Object(), epoch, 1, lease));
        assertFalse(gate.configure(port, epoch + 1, 1, lease));
        assertTrue(gate.configure(port, epoch, 1, lease));
        assertEquals(0, gate.accept(port, HudLeaseGate.MAX_BYTES + 1));
        assertEquals(0, gate.accept(new Object(), 10));
        long first = gate.accept(port, 10);
        assertFalse(gate.reply(first, epoch, 2));
        assertTrue(gate.reply(first, epoch, 1));
        assertFalse(gate.reply(first, epoch, 1));
        for (int i = 0; i < HudLeaseGate.MAX_PENDING; i++) assertTrue(gate.accept(port, 10) > first);
        assertEquals(0, gate.accept(port, 10));
        gate.renew();
        assertFalse(gate.current(port, epoch, 1, lease));
        assertTrue(gate.proves(proof));
        assertThrows(IllegalArgumentException.class, () -> gate.replaceOwner(1));
        gate.replaceOwner(2);
        assertFalse(gate.proves(proof));
        HudLeaseGate.Queue queue = new HudLeaseGate.Queue();
        String half = "a".repeat(65536);
        assertTrue(queue.offer(half) && queue.offer(half));
        assertFalse(queue.offer("b"));
        assertEquals(half, queue.poll());
        assertFalse(queue.offer("a".repeat(67585)));
        assertFalse(queue.offer(""));
        queue.clear();
        for (int i = 0; i < 128; i++) assertTrue(queue.offer("m"));
        assertFalse(queue.offer("m"));
    }

    @Test
    public void sourcesAreCanonicalAndHostsExact() throws Exception {
        String video = "{\"videoId\":\"dQw4w9WgXcQ\",\"playlistId\":\"\",\"startSeconds\":5}";
        JSONObject source = GeckoSourcePolicy.approvedMedia("https://www.youtube.com/watch?v=dQw4w9WgXcQ", "socialtv.youtube", video);
        assertEquals("{\"version\":1,\"videoId\":\"dQw4w9WgXcQ\",\"playlistId\":\"\",\"startSeconds\":5}", source.toString());
        GeckoSourcePolicy.approvedMedia("https://www.youtube.com/playlist?list=PL12345678", "socialtv.youtube",
                "{\"videoId\":\"\",\"playlistId\":\"PL12345678\",\"startSeconds\":0}");
        assertEquals("kick", GeckoSourcePolicy.approvedMedia("https://kick.com/some_one", "socialtv.kick", "some_one").getString("provider"));
        String[][] rejected = {{"https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=5", "socialtv.youtube", video},
                {"https://www.youtube.com/watch?v=dQw4w9WgXc", "socialtv.youtube", video.replace("XcQ", "Xc")},
                {"https://www.youtube.com/watch?v=dQw4w9WgXcQ", "socialtv.youtube", video.replace("5}", "86401}")},
                {"https://www.youtube.com/watch?v=dQw4w9WgXcQ", "socialtv.youtube", video.replace("}", ",\"x\":1}")},
                {"https://www.youtube.com/playlist?list=", "socialtv.youtube", "{\"videoId\":\"\",\"playlistId\":\"\",\"startSeconds\":0}"},
                {"https://kick.com/-one", "socialtv.kick", "-one"}, {"https://kick.com/One", "socialtv.kick", "One"},
                {"https://kick.com/one", "socialtv.other", "one"}};
        for (String[] bad : rejected)
            assertThrows(bad[0], Exception.class, () -> GeckoSourcePolicy.approvedMedia(bad[0], bad[1], bad[2]));
        String root = "moz-extension://0";
        assertEquals(GeckoSourcePolicy.HOSTED_MEDIA, GeckoSourcePolicy.document(root, 1, "https://kick.com/one", "socialtv.kick", "one"));
        assertEquals(root + "/arcade/index.html?game=sudoku",
                GeckoSourcePolicy.document(root, 2, "https://zalnero-arcade.invalid/index.html?game=sudoku", "arcade.original", "sudoku"));
        assertThrows(Exception.class, () -> GeckoSourcePolicy.document(root, 2, "https://zalnero-arcade.invalid/index.html?game=tetris", "arcade.original", "tetris"));
        assertThrows(Exception.class, () -> GeckoSourcePolicy.document(root, 2, "https://media.example/zalnero-arcade/games/a.swf", "arcade.hosted", "A"));
        assertThrows(Exception.class, () -> GeckoSourcePolicy.document(root, 0, "https://kick.com/one", "socialtv.kick", "one"));
        assertTrue(GeckoSourcePolicy.hostedSwf("https://media.example/zalnero-arcade/games/a_1.b.swf"));
        for (String bad : new String[] {"http://media.example/zalnero-arcade/games/a.swf", "https://media.example:443/zalnero-arcade/games/a.swf",
                "https://u@media.example/zalnero-arcade/games/a.swf", "https://MEDIA.example/zalnero-arcade/games/a.swf",
                "https://media.example/zalnero-arcade/games/a.swf?x", "https://media.example/zalnero-arcade/games/a.swf#x",
                "https://media.example/zalnero-arcade/games/sub/a.swf", "https://media.example/zalnero-arcade/games/%61.swf",
                "https://media.example/zalnero-arcade/games/a..b.swf", "https://media.example/zalnero-arcade/games/.swf",
                "https://media.example/zalnero-arcade/games/a.swf.html", "https://media.example/zalnero-arcadX/games/a.swf", "/games/a.swf"})
            assertFalse(bad, GeckoSourcePolicy.hostedSwf(bad));
        assertTrue(GeckoSourcePolicy.allow(0, "doc", "doc", false));
        assertFalse(GeckoSourcePolicy.allow(0, "doc", "doc2", false));
        assertFalse(GeckoSourcePolicy.allow(0, "doc", null, false));
        assertTrue(GeckoSourcePolicy.allow(1, "doc", "https://www.youtube-nocookie.com/embed/x", true));
        assertFalse(GeckoSourcePolicy.allow(2, "doc", "https://www.youtube.com/embed/x", true));
        assertFalse(GeckoSourcePolicy.allow(1, "doc", "https://www.youtube.com.evil.example/", true));
        assertFalse(GeckoSourcePolicy.allow(1, "doc", "https://www.youtube.com/" + "a".repeat(4096), true));
        assertTrue(GeckoSourcePolicy.kickProvider("https://player.kick.com/one"));
        assertFalse(GeckoSourcePolicy.kickProvider("https://evil.kick.com/one"));
        assertFalse(GeckoSourcePolicy.kickProvider("http://kick.com/one"));
    }

    static byte[] swf(char kind, int version, long declared, byte[] body) {
        byte[] bytes = new byte[8 + body.length];
        bytes[0] = (byte) kind;
        bytes[1] = 'W';
        bytes[2] = 'S';
        bytes[3] = (byte) version;
        for (int i = 0; i < 4; i++) bytes[4 + i] = (byte) (declared >>> (8 * i));
        System.arraycopy(body, 0, bytes, 8, body.length);
        return bytes;
    }

    @Test
    public void swfHeadersMustMatchTheirBytes() throws Exception {
        assertTrue(SwfBoundary.valid(swf('F', 10, 12, new byte[4])));
        assertFalse(SwfBoundary.valid(swf('F', 10, 13, new byte[4])));
        assertFalse(SwfBoundary.valid(swf('F', 0, 12, new byte[4])));
        assertFalse(SwfBoundary.valid(swf('F', 51, 12, new byte[4])));
        assertFalse(SwfBoundary.valid(swf('Z', 10, 12, new byte[4])));
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(zlib)) {
            deflate.write(new byte[1000]);
        }
        byte[] packed = zlib.toByteArray();
        assertTrue(SwfBoundary.valid(swf('C', 6, 1008, packed)));
        assertFalse(SwfBoundary.valid(swf('C', 5, 1008, packed)));
        assertFalse(SwfBoundary.valid(swf('C', 6, 1007, packed)));
        assertFalse(SwfBoundary.valid(swf('C', 6, 1009, packed)));
        assertFalse(SwfBoundary.valid(swf('C', 6, 1008, java.util.Arrays.copyOf(packed, packed.length - 2))));
        assertFalse(SwfBoundary.valid(swf('C', 6, 1008, java.util.Arrays.copyOf(packed, packed.length + 1))));
        packed[0] = 0x79;
        assertFalse(SwfBoundary.valid(swf('C', 6, 1008, packed)));
    }

    @Test
    public void mediaObservationsAreSanitised() throws Exception {
        JSONObject seen = new JSONObject("{\"loaded\":true,\"playing\":\"yes\",\"position\":-5,\"duration\":1e9,\"count\":3.9,"
                + "\"index\":9,\"errorCode\":2.5,\"autoplayBlocked\":true,\"stateCode\":4,\"videoId\":\"dQw4w9WgXcQ\",\"extra\":1}");
        assertEquals("{\"kind\":\"state\",\"loaded\":true,\"playing\":false,\"canSeek\":false,\"canNext\":false,\"canPrevious\":false,"
                + "\"position\":0,\"duration\":86400,\"count\":3,\"index\":3,\"errorCode\":-1,\"autoplayBlocked\":true,\"stateCode\":-1,"
                + "\"videoId\":\"dQw4w9WgXcQ\"}", MediaDiagnostics.sanitize(seen, true).toString());
        JSONObject neutral = MediaDiagnostics.sanitize(seen.put("errorCode", 150).put("stateCode", 5), false);
        assertEquals(0, neutral.getInt("errorCode"));
        assertFalse(neutral.getBoolean("autoplayBlocked"));
        assertEquals(-1, neutral.getInt("stateCode"));
        assertEquals("", neutral.getString("videoId"));
        JSONObject shown = MediaDiagnostics.sanitize(seen.put("videoId", "short"), true);
        assertEquals(150, shown.getInt("errorCode"));
        assertEquals(5, shown.getInt("stateCode"));
        assertEquals("", shown.getString("videoId"));
        assertEquals(0, MediaDiagnostics.sanitize(new JSONObject(), true).getInt("errorCode"));
    }
}
