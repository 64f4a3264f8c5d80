/*
 * Robolectric tests that drive PortablePackageInstaller through InstallerHost, which sets the
 * installed app's version, builds APKs in the update cache, and answers or reports Android install
 * confirmations. Each test signs a policy describing an APK, calls start, and waits on the
 * updater's private static state by reflection rather than through status, which may rerun startup
 * recovery. The updater keeps its state in static fields and runs jobs on one worker, so each
 * start first drains queued work. restart() resets that static state but leaves the journal and
 * cache files on disk, imitating a new app process.
 */
package uk.co.welvevel.zalnero.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.welvevel.zalnero.updater.PortablePackageInstaller.*;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import uk.co.welvevel.zalnero.host.InstallerHost;
import uk.co.welvevel.zalnero.host.InstallerHost.Apk;
import uk.co.welvevel.zalnero.host.MainLooper;
import uk.co.welvevel.zalnero.host.UnityHostActivity;

@RunWith(RobolectricTestRunner.class)
public class PortablePackageInstallerTest {
    /**
     * A 64-byte ELF64 header for a little-endian shared object (e_type 3 at offset 16) with
     * e_machine 0xb7, AArch64, at offset 18. Tests derive x86-64 (0x3e) and 32-bit-class variants
     * from it by changing a single byte.
     */
    private static final byte[] ELF = Arrays.copyOf(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, (byte) 0xb7}, 64);
    private UnityHostActivity game;
    /**
     * Canonical update cache path from cacheDirectory; downloads are written here under their
     * SHA-256.
     */
    private String dir;

    @Before
    public void setUp() throws Exception {
        // Drained before the activity is built, so a job still queued by an earlier test cannot
        // act on the new activity.
        drain();
        game = Robolectric.buildActivity(UnityHostActivity.class).setup().get();
        // Installed app is 1.4.0 (140), so the default 1.5.0 (150) policy is newer.
        InstallerHost.installApp(game, "1.4.0", 140);
        InstallerHost.allowInstalls(game, true);
        dir = cacheDirectory(game);
    }

    /**
     * The change map gives APK entry names and the bytes put at those entries, e.g. a 32-bit
     * libil2cpp.so.
     */
    private Apk download(String versionName, long code, Map<String, byte[]> change) throws Exception {
        return InstallerHost.apk(game, dir, versionName, code, change);
    }

    /** The signed policy for a as 1.5.0 (150) at sequence 61, with fields changed by name, value pairs. */
    private String policy(Apk a, Object... change) throws Exception {
        JSONObject p = new JSONObject().put("packageName", game.getPackageName())
                .put("certificateSha256", NativeReleasePolicy.hash(InstallerHost.CERTIFICATE)).put("versionName", "1.5.0")
                .put("versionCode", 150).put("sha256", a.sha256()).put("bytes", a.bytes()).put("entries", a.entries())
                .put("expanded", a.expanded()).put("sequence", 61);
        // Pairs are applied after the defaults and overwrite them, so policy(a, "sequence", 69)
        // changes only the sequence.
        for (int i = 0; i < change.length; i += 2) p.put((String) change[i], change[i + 1]);
        // The signed result is Base64 JSON whose "policy" string holds this text; the signature
        // test below edits that string without re-signing.
        return ReleaseSigner.sign(p.toString());
    }

    /**
     * Reads, and first writes if a value is given, a private static field; the null target works
     * only because the fields are static.
     */
    private static Object field(String name, Object... value) throws Exception {
        Field f = PortablePackageInstaller.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value.length > 0) f.set(null, value[0]);
        return f.get(null);
    }

    /** Waits, without polling status (which may rerun recovery), for the state; returns its message. */
    private static String until(String state) throws Exception {
        MainLooper.await(() -> {
            try {
                // Reflection throws checked exceptions, which this predicate lambda cannot, so
                // they are rethrown unchecked.
                return field("state").equals(state);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // After the state is reached the worker is drained, and the state is checked again with
        // the message as the failure text, so a later move to another state fails the test and
        // shows why.
        drain();
        assertEquals((String) field("message"), state, field("state"));
        return (String) field("message");
    }

    /** Starts once the worker is free (start is refused while a start or recovery runs). */
    private void begin(String envelope, String path) throws Exception {
        // Without this drain, start could be refused while a previous start or recovery job is
        // still on the worker.
        drain();
        start(game, envelope, path);
    }

    private String refused(String envelope, String path) throws Exception {
        begin(envelope, path);
        return until("Failed");
    }

    private String state() {
        // Calls status, which may start recovery, and pulls the "state" value out of its JSON text
        // with a regex.
        return status(game).replaceAll(".*\"state\":\"([^\"]*)\".*", "$1");
    }

    private long installedCode() throws Exception {
        return new JSONObject(installedIdentity(game)).getLong("versionCode");
    }

    /** Lets the updater's worker finish what is queued (an earlier test's or step's). */
    private static void drain() throws Exception {
        ((ExecutorService) field("WORK")).submit(() -> {}).get();
    }

    /** A new app process: the updater's static state is gone, its files remain. */
    private static void restart() throws Exception {
        // Drained first so no running job writes state after the reset.
        drain();
        // With checkedStartup false, the next status call runs startup recovery again, as on a
        // fresh launch.
        field("checkedStartup", false);
        field("state", "Idle");
    }

    /**
     * Rewrites the recovery journal so it looks as if an earlier process had reached state to. It
     * first asserts that from is present, because otherwise the replace would change nothing and
     * the test would silently lose its setup.
     */
    private void journalState(String from, String to) throws Exception {
        File journal = new File(game.getNoBackupFilesDir(), "zalnero-portable-update/install-journal-v1.json");
        String j = Files.readString(journal.toPath());
        assertTrue(j, j.contains("\"state\":\"" + from + "\""));
        Files.writeString(journal.toPath(), j.replace("\"state\":\"" + from + "\"", "\"state\":\"" + to + "\""));
    }

    @Test
    public void u1InstalledIdentity() throws Exception {
        assertEquals(new JSONObject().put("packageName", game.getPackageName())
                .put("certificateSha256", NativeReleasePolicy.hash(InstallerHost.CERTIFICATE)).put("versionCode", 140).toString(),
                installedIdentity(game));
    }

    @Test
    public void u2CacheDirectory() throws Exception {
        assertEquals(new File(game.getCacheDir().getCanonicalFile(), "zalnero-updates").getPath(), dir);
    }

    @Test
    public void u3StatusRecoversOnFirstCall() throws Exception {
        restart();
        // The first status call starts recovery on the worker, so it may still show Validating
        // before reaching Idle.
        assertTrue(Arrays.asList("Validating", "Idle").contains(state()));
        assertTrue(MainLooper.await(() -> state().equals("Idle")));
        assertEquals(true, field("checkedStartup"));
    }

    /**
     * The complete path: verified start, AwaitingConsent, user accepts, Success; afterwards 150 is
     * installed, the download is deleted and no installer session remains.
     */
    @Test
    public void u4StartInstallsTheVerifiedUpdate() throws Exception {
        Apk a = download("1.5.0", 150, Map.of());
        begin(policy(a), a.path());
        assertTrue(MainLooper.await(() -> state().equals("AwaitingConsent")));
        InstallerHost.answer(game, InstallerHost.confirmation(game), true);
        assertTrue(MainLooper.await(() -> state().equals("Success")));
        assertEquals(150, installedCode());
        assertFalse(new File(a.path()).exists());
        assertTrue(game.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
    }

    @Test
    public void u5OpenInstallPermission() throws Exception {
        InstallerHost.allowInstalls(game, false);
        // With installs disallowed, the call returns PermissionRequired and opens the
        // unknown-sources settings screen for this package only.
        assertTrue(openInstallPermission(game).contains("\"state\":\"PermissionRequired\""));
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + game.getPackageName()), settings.getData());
    }

    @Test
    public void u6CancelEndsThePendingUpdate() throws Exception {
        Apk a = download("1.5.0", 150, Map.of());
        begin(policy(a), a.path());
        until("AwaitingConsent");
        InstallerHost.confirmation(game);
        cancel(game);
        // Cancelling while consent is pending fails the update but keeps the download and the
        // installed 140.
        assertEquals("Installation cancelled. The verified download and recovery record were retained.", until("Failed"));
        assertTrue(game.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
        assertTrue(new File(a.path()).exists());
        assertEquals(140, installedCode());
    }

    @Test
    public void permissionIsAskedBeforeAnySession() throws Exception {
        InstallerHost.allowInstalls(game, false);
        Apk a = download("1.5.0", 150, Map.of());
        begin(policy(a), a.path());
        // Permission is checked before any PackageInstaller session is created; once installs are
        // allowed, the same policy reaches consent.
        until("PermissionRequired");
        assertTrue(game.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
        InstallerHost.allowInstalls(game, true);
        begin(policy(a), a.path());
        until("AwaitingConsent");
    }

    @Test
    public void apkInventoryMustMatchThePolicyAndBeArm64() throws Exception {
        Apk a = download("1.5.0", 150, Map.of());
        // The policy's entry count and expanded size must match the APK: one extra claimed entry
        // is a mismatch, one byte less expansion is an overrun, and one byte more is treated as
        // incomplete ARM64 content.
        assertEquals("Split or mismatched APK directory rejected.", refused(policy(a, "entries", a.entries() + 1), a.path()));
        assertEquals("APK expansion exceeds signed policy.", refused(policy(a, "expanded", a.expanded() - 1), a.path()));
        assertEquals("APK ARM64 inventory is incomplete.", refused(policy(a, "expanded", a.expanded() + 1), a.path()));
        byte[] x86 = ELF.clone(), arm32 = ELF.clone(), none = {};
        x86[18] = 0x3e;
        arm32[4] = 1;
        // Each case replaces or adds one entry. ELF headers must be ARM64 and at least a full
        // header; the 19-byte copy cuts the header just after e_machine. Names with a trailing
        // slash, backslash, "..", a reserved device name, a trailing dot, or an empty component
        // are refused.
        Object[][] cases = {
                {"Unexpected native APK ABI.", "lib/armeabi-v7a/libil2cpp.so", ELF},
                {"APK ARM64 inventory is incomplete.", "lib/arm64-v8a/libil2cpp.so", none},
                {"APK native ELF architecture rejected.", "lib/arm64-v8a/libil2cpp.so", x86},
                {"APK native ELF architecture rejected.", "lib/arm64-v8a/libil2cpp.so", arm32},
                {"APK native ELF architecture rejected.", "lib/arm64-v8a/libmain.so", Arrays.copyOf(ELF, 19)},
                {"Duplicate or unknown-size APK entry.", "classes.dex/", ELF},
                {"Unsafe APK entry.", "assets\\escape", ELF},
                {"Unsafe APK entry component.", "assets/../../escape", ELF},
                {"Unsafe APK entry component.", "assets/CON.txt", ELF},
                {"Unsafe APK entry component.", "assets/x./y", ELF},
                {"Unsafe APK entry component.", "assets//y", ELF}};
        for (Object[] c : cases) {
            // A fresh APK per case, with its own content hash, so cases do not share a cached
            // file; the entry name is the assertion message.
            Apk b = download("1.5.0", 150, Map.of((String) c[1], (byte[]) c[2]));
            assertEquals((String) c[1], c[0], refused(policy(b), b.path()));
        }
        Apk b = download("1.5.0", 150, Map.of("assets/link", "/data/data/other/secret".getBytes(UTF_8)));
        byte[] zip = Files.readAllBytes(new File(b.path()).toPath()), name = "assets/link".getBytes(UTF_8);
        // Scans for each central directory header (signature PK 1 2) whose file name at offset 46
        // is assets/link. It sets the high half of its external attributes (offsets 40–41,
        // little-endian) to 0xa1ff, the Unix mode 0120777 of a symbolic link.
        for (int i = 0; i + 46 + name.length <= zip.length; i++)
            if (zip[i] == 0x50 && zip[i + 1] == 0x4b && zip[i + 2] == 1 && zip[i + 3] == 2
                    && Arrays.equals(zip, i + 46, i + 46 + name.length, name, 0, name.length)) {
                zip[i + 40] = (byte) 0xff;
                zip[i + 41] = (byte) 0xa1;
            }
        // Editing bytes changes the hash, so the file is renamed to its new content address. The
        // entry count and expanded size are reused because only attributes changed.
        Apk link = new Apk(dir + "/" + NativeReleasePolicy.hash(zip) + ".package", NativeReleasePolicy.hash(zip), zip.length, b.entries(), b.expanded());
        Files.write(new File(link.path()).toPath(), zip);
        assertEquals("APK symbolic links are forbidden.", refused(policy(link), link.path()));
    }

    @Test
    public void downloadMustBeTheOwnedFileWithTheSignedHashAndSize() throws Exception {
        Apk a = download("1.5.0", 150, Map.of());
        byte[] bytes = Files.readAllBytes(new File(a.path()).toPath());
        // One flipped bit keeps the size but changes the hash.
        bytes[bytes.length / 2] ^= 1;
        Files.write(new File(a.path()).toPath(), bytes);
        assertEquals("APK hash rejected.", refused(policy(a), a.path()));
        Files.write(new File(a.path()).toPath(), Arrays.copyOf(bytes, bytes.length + 1));
        assertEquals("APK file size/type changed.", refused(policy(a), a.path()));
        // The extra entry gives b a different hash from a.
        Apk b = download("1.5.0", 150, Map.of("assets/extra", ELF));
        String owned = "Only the owned content-addressed APK cache is accepted.";
        File elsewhere = new File(game.getFilesDir(), new File(b.path()).getName());
        Files.copy(new File(b.path()).toPath(), elsewhere.toPath());
        assertEquals(owned, refused(policy(b), elsewhere.getPath()));
        // A ".." path that resolves to the same owned file is still refused, so the path must be
        // given in canonical form.
        assertEquals(owned, refused(policy(b), dir + "/../zalnero-updates/" + b.sha256() + ".package"));
        // The file is genuine, but its content-addressed name no longer matches the policy's
        // sha256.
        assertEquals(owned, refused(policy(b, "sha256", a.sha256()), b.path()));
        Files.delete(new File(b.path()).toPath());
        Files.createSymbolicLink(new File(b.path()).toPath(), elsewhere.toPath());
        assertEquals(owned, refused(policy(b), b.path()));
        File moved = new File(game.getFilesDir(), "moved");
        // The whole cache directory is replaced by a link; cacheDirectory then reports an empty
        // path, and start refuses linked paths.
        Files.move(new File(dir).toPath(), moved.toPath());
        Files.createSymbolicLink(new File(dir).toPath(), moved.toPath());
        assertEquals("", cacheDirectory(game));
        assertEquals("Linked update paths are forbidden.", refused(policy(b), b.path()));
    }

    @Test
    public void policyMustBeSignedForThisAppNewerAndNotSuperseded() throws Exception {
        Apk a = download("1.5.0", 150, Map.of());
        String other = "Update policy is for another package or signer.";
        assertEquals(other, refused(policy(a, "packageName", "com.example.other"), a.path()));
        assertEquals(other, refused(policy(a, "certificateSha256", NativeReleasePolicy.hash(new byte[1])), a.path()));
        assertEquals("Update is not newer than the installed app.", refused(policy(a, "versionCode", 140), a.path()));
        // The signed policy text is edited without re-signing, so only the signature check can
        // catch it.
        JSONObject outer = new JSONObject(new String(Base64.getDecoder().decode(policy(a)), UTF_8));
        outer.put("policy", outer.getString("policy").replace("\"sequence\":61", "\"sequence\":62"));
        assertEquals("Update signature rejected.", refused(Base64.getEncoder().encodeToString(outer.toString().getBytes(UTF_8)), a.path()));
        // A leading "*" is not Base64, so decoding fails before any signature check.
        assertEquals("Malformed update encoding.", refused("*" + policy(a), a.path()));
        String differs = "APK package/certificate/version differs from signed policy.";
        assertEquals(differs, refused(policy(a, "versionName", "1.5.1"), a.path()));
        // The APK is 150, so a policy claiming 151 differs even with a fresh sequence.
        assertEquals(differs, refused(policy(a, "versionCode", 151, "sequence", 70), a.path()));
        // Sequence 69 is refused while 70 on the next step gets past the sequence check, so the 70
        // presented just above is now the recorded high mark.
        assertEquals("Update sequence was already superseded.", refused(policy(a, "sequence", 69), a.path()));
        // A non-ARM64 device is refused even with a valid, unsuperseded policy.
        ShadowBuild.setSupported64BitAbis(new String[] {"x86_64"});
        assertEquals("This update requires an ARM64 Android device.", refused(policy(a, "sequence", 70), a.path()));
    }

    @Test
    public void onlyTheRecordedSessionsInstallerCallbackCounts() throws Exception {
        Apk a = download("1.5.0", 150, Map.of());
        begin(policy(a), a.path());
        until("AwaitingConsent");
        int session = InstallerHost.confirmation(game);
        String foreign = "Foreign package callback rejected.";
        // A status for another session id must not count as this update's result.
        InstallerHost.report(game, session, InstallerHost.status(session + 1, PackageInstaller.STATUS_SUCCESS));
        assertEquals(foreign, until("Failed"));
        field("state", "Seen"); // so that the next answer shows
        // Correct session and status, but the URI holds a hash other than the recorded update's,
        // so it is still foreign.
        game.sendBroadcast(new Intent(ACTION, Uri.parse("zalnero-update://install/" + "0".repeat(64)), game, PortableInstallReceiver.class)
                .putExtras(InstallerHost.status(session, PackageInstaller.STATUS_SUCCESS)));
        assertEquals(foreign, until("Failed"));
        field("state", "Seen");
        // A status with no session id is refused too.
        InstallerHost.report(game, session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(foreign, until("Failed"));
        assertEquals(140, installedCode());
        InstallerHost.report(game, session, InstallerHost.status(session, PackageInstaller.STATUS_SUCCESS));
        assertEquals("Android completed installation; checking installed identity…", until("Installing"));
        // Success needs the app to be installed at 1.5.0 (150) as well as the callback, since the
        // installed identity is checked afterwards.
        InstallerHost.installApp(game, "1.5.0", 150);
        assertTrue(MainLooper.await(() -> state().equals("Success")));

        Apk b = download("1.6.0", 160, Map.of());
        begin(policy(b, "versionName", "1.6.0", "versionCode", 160), b.path());
        until("AwaitingConsent");
        InstallerHost.answer(game, InstallerHost.confirmation(game), false);
        // A declined confirmation fails and leaves 150 installed.
        assertEquals("Android did not complete this update. The current app, download and recovery record were retained.", until("Failed"));
        assertEquals(150, installedCode());
    }

    @Test
    public void recoveryResolvesAJournalLeftByAnEarlierProcess() throws Exception {
        Apk a = download("1.5.0", 150, Map.of());
        begin(policy(a), a.path());
        until("AwaitingConsent");
        InstallerHost.confirmation(game);
        restart();
        // After the restart, the first status call recovers from the journal and the still-pending
        // session.
        status(game);
        assertEquals("Waiting for Android to finish the recorded update.", until("AwaitingConsent"));
        begin(policy(a), a.path());
        // A new start is refused while the recorded session is pending.
        assertEquals("Cancel the recorded pending installation before retrying.", until("Failed"));

        // The journal now says Installing and the app really is at 150, so recovery reports
        // success and deletes the download.
        journalState("AwaitingConsent", "Installing");
        InstallerHost.installApp(game, "1.5.0", 150);
        restart();
        status(game);
        assertEquals("Updated successfully. The verified installer cache was retired.", until("Success"));
        assertFalse(new File(a.path()).exists());

        Apk b = download("1.6.0", 160, Map.of());
        // Sequence 62, since 61 was used by the first update.
        begin(policy(b, "versionName", "1.6.0", "versionCode", 160, "sequence", 62), b.path());
        until("AwaitingConsent");
        PackageInstaller installer = game.getPackageManager().getPackageInstaller();
        installer.abandonSession(InstallerHost.confirmation(game));
        // The session is abandoned but the journal says Staging, so recovery reports failure and
        // keeps the download.
        journalState("AwaitingConsent", "Staging");
        restart();
        status(game);
        assertEquals("Android did not complete the recorded update. The current app and verified download were retained.", until("Failed"));
        assertTrue(new File(b.path()).exists());
    }
}
