package uk.co.welvevel.zalnero.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static uk.co.welvevel.zalnero.updater.NativeReleasePolicy.decode;
import static uk.co.welvevel.zalnero.updater.NativeReleasePolicy.verify;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import uk.co.welvevel.zalnero.updater.NativeReleasePolicy.Installed;
import uk.co.welvevel.zalnero.updater.NativeReleasePolicy.Release;

public class ReleasePolicyTest {
    private static final String PKG = "com.example.game", CERT = "ab".repeat(32), HASH = "cd".repeat(32);
    private static final Installed INSTALLED = new Installed(PKG, CERT, "1.0.0", 5);

    private static String refused(ThrowingRunnable call) {
        return assertThrows(IOException.class, call).getMessage();
    }

    private static byte[] signed(String pkg, String cert, long code, long sequence) throws IOException {
        return decode(ReleaseSigner.envelope(pkg, cert, "1.1.0", code, HASH, 1000, 3, 5000, sequence), 2 << 20);
    }

    private static byte[] envelope(String policy, String signature) throws Exception {
        return new JSONObject().put("policy", policy).put("signature", signature).toString().getBytes(UTF_8);
    }

    @Test
    public void strictJsonRefusesAllButOneFlatObjectOfStringsAndWholeNumbers() throws Exception {
        String[][] bad = {
            {"{\"a\":1,\"a\":2}", "Duplicate update data field."},
            {"{\"a\":1.5}", "Update data numbers must be whole."},
            {"{\"a\":1e3}", "Update data numbers must be whole."},
            {"{\"a\":1} {}", "Trailing update data."},
            {"{\"a\":9223372036854775808}", "Update data number out of range."},
            {"{\"a\":01}", "Malformed update data."},
            {"{\"a\":-0}", "Malformed update data."},
            {"{\"a\":{}}", "Malformed update data."},
            {"{\"a\":\"\\ud800\"}", "Malformed update data."},
            {"{\"a\":\"\u0001\"}", "Malformed update data."},
            {"{\"a\":\"\\u0\u0661ff\"}", "Malformed update data."},
            {"{\"a\":1", "Malformed update data."},
        };
        for (String[] c : bad) assertEquals(c[0], c[1], refused(() -> StrictJson.object(c[0].getBytes(UTF_8), 100)));
        assertEquals("Malformed update data.",
                refused(() -> StrictJson.object(new byte[] {'{', '"', (byte) 0xc3, '"', ':', '1', '}'}, 100)));
        byte[] ok = "{\"a\":1,\"b\":\"x\"}".getBytes(UTF_8);
        Map<String, Object> map = StrictJson.object(ok, ok.length);
        assertEquals("Update data exceeded its bound.", refused(() -> StrictJson.object(ok, ok.length - 1)));
        StrictJson.fields(map, "a", "b");
        assertEquals("Update data has unexpected fields.", refused(() -> StrictJson.fields(map, "a")));
        assertEquals("Update data has unexpected fields.", refused(() -> StrictJson.fields(map, "a", "c")));
        assertEquals("Update data has unexpected fields.", refused(() -> StrictJson.fields(map, "a", "b", "c")));
        assertEquals("Update data field is missing or mistyped.", refused(() -> StrictJson.number(map, "b")));
        assertEquals("Update data field is missing or mistyped.", refused(() -> StrictJson.text(map, "a")));
    }

    @Test
    public void strictJsonReadsBackWhatJsonObjectWrites() throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("apkPath", "/data/user/0/com.example.game/cache/zalnero-updates/a.apk");
        map.put("text", "q\"b\\s\n\t\u0001\u00e9\u20ac\ud83d\ude00\u2028");
        map.put("max", Long.MAX_VALUE);
        map.put("min", Long.MIN_VALUE);
        map.put("zero", 0L);
        String json = new JSONObject(map).toString();
        assertTrue(json, json.contains("\\/data\\/user"));
        assertEquals(map, StrictJson.object(json.getBytes(UTF_8), 1000));
    }

    @Test
    public void acceptsOnlyANewerReleaseForThisAppThatIsNotSuperseded() throws Exception {
        byte[] bytes = signed(PKG, CERT, 6, 70);
        Release r = verify(bytes, INSTALLED, 70, false);
        assertEquals(PKG + CERT + "1.1.0" + 6 + HASH + 1000 + 3 + 5000 + 70,
                r.name + r.certificate + r.version + r.code + r.hash + r.bytes + r.entries + r.expanded + r.sequence);
        assertArrayEquals(bytes, r.envelope);
        String other = "Update policy is for another package or signer.";
        assertEquals(other, refused(() -> verify(signed("com.example.other", CERT, 6, 70), INSTALLED, 0, false)));
        assertEquals(other, refused(() -> verify(signed(PKG, "ef".repeat(32), 6, 70), INSTALLED, 0, false)));
        String older = "Update is not newer than the installed app.";
        assertEquals(older, refused(() -> verify(signed(PKG, CERT, 5, 70), INSTALLED, 0, false)));
        assertEquals(older, refused(() -> verify(signed(PKG, CERT, 4, 70), INSTALLED, 0, false)));
        verify(signed(PKG, CERT, 5, 70), INSTALLED, 70, true);
        String superseded = "Update sequence was already superseded.";
        assertEquals(superseded, refused(() -> verify(signed(PKG, CERT, 6, 70), INSTALLED, 71, false)));
        assertEquals(superseded, refused(() -> verify(signed(PKG, CERT, 6, 70), INSTALLED, 71, true)));
    }

    @Test
    public void refusesWhatThePinnedKeyDidNotSignOrSignedMalformed() throws Exception {
        JSONObject good = new JSONObject(new String(signed(PKG, CERT, 6, 70), UTF_8));
        String policy = good.getString("policy"), signature = good.getString("signature");
        String otherSignature = new JSONObject(new String(signed(PKG, CERT, 7, 70), UTF_8)).getString("signature");
        String changed = policy.replace("\"versionCode\":6", "\"versionCode\":7");
        assertNotEquals(policy, changed);
        String rejected = "Update signature rejected.";
        assertEquals(rejected, refused(() -> verify(envelope(changed, signature), INSTALLED, 0, false)));
        assertEquals(rejected, refused(() -> verify(envelope(policy, otherSignature), INSTALLED, 0, false)));
        assertEquals(rejected, refused(() -> verify(envelope(policy, "AAAA"), INSTALLED, 0, false)));
        String envelope = "Malformed update envelope.";
        assertEquals(envelope, refused(() -> verify(envelope(policy, Base64.getEncoder().encodeToString(new byte[73])), INSTALLED, 0, false)));
        assertEquals(envelope, refused(() -> verify(good.put("x", 1).toString().getBytes(UTF_8), INSTALLED, 0, false)));
        String malformed = "Malformed update policy.";
        assertEquals(malformed, refused(() -> verify(decode(ReleaseSigner.sign(
                new JSONObject(policy).put("extra", 1).toString()), 2 << 20), INSTALLED, 0, false)));
        assertEquals(malformed, refused(() -> verify(decode(ReleaseSigner.envelope(
                PKG, CERT, "1.1.0", 6, HASH, 1000, 3, 5000, 60), 2 << 20), INSTALLED, 0, false)));
        assertEquals(malformed, refused(() -> verify(decode(ReleaseSigner.envelope(
                PKG, CERT, "1.1.0", 6, HASH, 1000, 0, 5000, 70), 2 << 20), INSTALLED, 0, false)));
        assertArrayEquals(new byte[] {'A'}, decode("QQ==", 1));
        assertEquals("Malformed update encoding.", refused(() -> decode("QR==", 1)));
        assertEquals("Malformed update encoding.", refused(() -> decode("QQ", 1)));
        assertEquals("Malformed update encoding.", refused(() -> decode("QUE=", 1)));
        assertEquals("Update data is missing or exceeds its bound.", refused(() -> decode("QUFBQQ==", 1)));
    }
}
