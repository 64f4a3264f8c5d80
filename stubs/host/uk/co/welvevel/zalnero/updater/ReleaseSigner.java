package uk.co.welvevel.zalnero.updater;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Stands in for the maker's release signing pipeline in the example and tests. It holds the
 * development key whose public half NativeReleasePolicy pins; a release build pins the maker's
 * own key instead. This class is test source only and never goes into the plug-in's jar.
 */
public final class ReleaseSigner {
    /** PKCS#8 (Base64) of the development EC P-256 private key. */
    private static final String PRIVATE_KEY =
            "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCBaZFsAsKBZae7xoeWTMz8VBrqEdcCEOUDNZ4dn/KSZBQ==";

    /** Builds and signs a release policy, returning the Base64 envelope that start accepts. */
    public static String envelope(String packageName, String certificateSha256, String versionName, long versionCode,
            String sha256, long bytes, int entries, long expanded, long sequence) {
        try {
            return sign(new JSONObject()
                    .put("packageName", packageName).put("certificateSha256", certificateSha256)
                    .put("versionName", versionName).put("versionCode", versionCode)
                    .put("sha256", sha256).put("bytes", bytes).put("entries", entries)
                    .put("expanded", expanded).put("sequence", sequence).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs any policy text as given, so tests can also sign malformed or altered policies. */
    public static String sign(String policyJson) {
        try {
            PrivateKey key = KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(key);
            signer.update(policyJson.getBytes(StandardCharsets.UTF_8));
            String envelope = new JSONObject()
                    .put("policy", policyJson)
                    .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
            return Base64.getEncoder().encodeToString(envelope.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ReleaseSigner() {}
}
