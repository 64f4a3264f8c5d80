/*
 * Sets up the installed app and fake downloaded APKs, then plays the installer's side of a
 * session: a commit records the status receiver and the staged bytes' hash and posts a
 * pending-user-action status, and answer installs the archive info that apk registered for that
 * hash, or reports failure.
 */
package uk.co.welvevel.zalnero.host;

import static android.content.pm.PackageInstaller.ACTION_CONFIRM_INSTALL;
import static android.content.pm.PackageInstaller.EXTRA_SESSION_ID;
import static android.content.pm.PackageInstaller.EXTRA_STATUS;
import static android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED;
import static android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID;
import static android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION;
import static android.content.pm.PackageInstaller.STATUS_SUCCESS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Stands in for Android around the self-update: the installed app (one signer), an arm64-v8a device,
 * the install setting, the PackageInfo parsed from a download, the installer's status broadcasts.
 */
public final class InstallerHost {
    public static final byte[] CERTIFICATE = "Zalnero signing certificate".getBytes();
    private static final Map<Integer, Object[]> COMMITTED = new HashMap<>();

    public record Apk(String path, String sha256, long bytes, int entries, long expanded) {}

    public static void installApp(Context c, String versionName, long code) {
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        identify(shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()), versionName, code);
    }

    public static void allowInstalls(Context c, boolean allowed) {
        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Downloads an APK of this app at the version into dir/sha256.package: manifest, code, data and
     * lib/arm64-v8a/libil2cpp.so (AArch64 ELF); change replaces, adds or (if empty) removes entries.
     */
    public static Apk apk(Context c, String dir, String versionName, long code, Map<String, byte[]> change) throws IOException {
        byte[] data = new byte[2000];
        new Random(code).nextBytes(data);
        Map<String, byte[]> m = new LinkedHashMap<>();
        m.put("AndroidManifest.xml", new byte[256]);
        m.put("classes.dex", "dex\n035\0".getBytes());
        m.put("lib/arm64-v8a/libil2cpp.so", Arrays.copyOf(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, (byte) 0xb7}, 64));
        m.put("assets/bin/Data/data.unity3d", data);
        change.forEach((name, bytes) -> m.compute(name, (n, old) -> bytes.length > 0 ? bytes : null));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.setLevel(1);
            for (var e : m.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
            }
        }
        byte[] zip = b.toByteArray();
        File f = new File(dir, sha256(zip) + ".package");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), zip);
        PackageInfo p = identify(new PackageInfo(), versionName, code);
        p.packageName = c.getPackageName();
        shadowOf(c.getPackageManager()).setPackageArchiveInfo(f.getPath(), p);
        return new Apk(f.getPath(), sha256(zip), zip.length, m.size(), m.values().stream().mapToLong(v -> v.length).sum());
    }

    /** A commit: Android keeps the staged APK's hash and asks the user to confirm. */
    static synchronized void committed(int session, IntentSender receiver, byte[] staged) {
        COMMITTED.put(session, new Object[] {receiver, sha256(staged)});
        // Unlike Android, nothing about the staged bytes is checked at commit: the confirmation
        // request is always posted for the next main-looper turn.
        new Handler(Looper.getMainLooper()).post(() -> report(RuntimeEnvironment.getApplication(), session, status(session,
                STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent(ACTION_CONFIRM_INSTALL).putExtra(EXTRA_SESSION_ID, session))));
    }

    /** Waits for the confirmation the code opens; returns its session. */
    public static int confirmation(Context c) {
        Intent[] shown = {null};
        MainLooper.await(() -> (shown[0] = shadowOf((Application) c.getApplicationContext()).getNextStartedActivity()) != null
                && ACTION_CONFIRM_INSTALL.equals(shown[0].getAction()));
        return shown[0].getIntExtra(EXTRA_SESSION_ID, -1);
    }

    /** The user's answer. Install: Android parses the staged APK (a download of this app), installs it. */
    public static synchronized void answer(Context c, int session, boolean install) throws IOException {
        // Android parses the staged file, but here the info comes only from what apk registered
        // for the hash-named path under the cache's zalnero-updates folder, so staged bytes that
        // no apk call produced end in STATUS_FAILURE_INVALID.
        PackageInfo p = install ? c.getPackageManager().getPackageArchiveInfo(c.getCacheDir().getCanonicalPath()
                + "/zalnero-updates/" + COMMITTED.get(session)[1] + ".package", 0) : null;
        if (p != null) installApp(c, p.versionName, p.getLongVersionCode());
        c.getPackageManager().getPackageInstaller().abandonSession(session);
        report(c, session, status(session, p != null ? STATUS_SUCCESS : install ? STATUS_FAILURE_INVALID : STATUS_FAILURE_ABORTED));
    }

    public static Intent status(int session, int status) {
        return new Intent().putExtra(EXTRA_SESSION_ID, session).putExtra(EXTRA_STATUS, status);
    }

    /** Sends a status through the IntentSender committed with the session. */
    public static synchronized void report(Context c, int session, Intent extras) {
        try {
            ((IntentSender) COMMITTED.get(session)[0]).sendIntent(c, 0, extras, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PackageInfo identify(PackageInfo p, String versionName, long code) {
        p.signingInfo = new SigningInfo();
        shadowOf(p.signingInfo).setSignatures(new Signature[] {new Signature(CERTIFICATE)});
        p.versionName = versionName;
        p.setLongVersionCode(code);
        return p;
    }

    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private InstallerHost() {}
}
