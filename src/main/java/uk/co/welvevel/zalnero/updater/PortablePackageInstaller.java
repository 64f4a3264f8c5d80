/*
 * Runs a self-update of the running Android app from a signed release envelope and an APK that was
 * already downloaded into the app cache. Each public entry point returns the current progress as a
 * small JSON object and does its real work on a single daemon worker thread. start revalidates any
 * earlier journal and verifies the envelope against the installed identity and the highest
 * admitted sequence. It then rehashes and inspects the APK, records a journal, and streams the
 * file into a PackageInstaller session whose outcome comes back through receive. The volatile
 * status fields are shared with statusJson, and the AtomicBoolean running lets only one start or
 * status-triggered recovery task be pending at once. The journal and admission files in no-backup
 * storage let recover rebuild the state after the process restarts.
 */
package uk.co.welvevel.zalnero.updater;

import static uk.co.welvevel.zalnero.updater.NativeReleasePolicy.decode;
import static uk.co.welvevel.zalnero.updater.NativeReleasePolicy.verify;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import uk.co.welvevel.zalnero.updater.NativeReleasePolicy.Installed;
import uk.co.welvevel.zalnero.updater.NativeReleasePolicy.Release;

public final class PortablePackageInstaller {
    /**
     * Broadcast action set on the commit PendingIntent. receive rejects any callback whose action,
     * nonce data URI or session id differs from the saved journal.
     */
    static final String ACTION =
            "uk.co.welvevel.zalnero.updater.INSTALL_STATUS";
    /**
     * One worker thread runs every background task queued by status, start, cancel and receive in
     * order, so journal reads and writes never overlap. The daemon flag keeps the thread from
     * holding the process open.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Zalnero verified package update");
        t.setDaemon(true);
        return t;
    });
    /**
     * True while a start task or a status-triggered recovery is queued or running, and cleared in
     * that task's finally block. cancel and receive queue work without taking it.
     */
    private static final AtomicBoolean running = new AtomicBoolean();
    /**
     * Written by set on the worker and read by statusJson on the caller's thread. progress is held
     * as text and parsed back to an int when serialized.
     */
    private static volatile String state = "Idle", message = "",
            progress = "0";
    /**
     * checkedStartup turns true once the first recovery or start task ends, even a failed one.
     * cancelRequested is polled between chunks by the hash and staging loops and is reset by
     * start, recover and finishSuccess.
     */
    private static volatile boolean checkedStartup, cancelRequested;
    /**
     * Supplies the 32 random bytes behind each journal nonce, which ties installer callbacks to
     * one journal.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Reports the installed package name, certificate hash and versionCode. Any failure, such as
     * several signers or a versionName that NativeReleasePolicy.version refuses, returns a fixed
     * error object instead of throwing.
     */
    public static String installedIdentity(Activity a) {
        try {
            Installed i = installed(a);
            return new JSONObject()
                    .put("packageName", i.name)
                    .put("certificateSha256", i.certificate)
                    .put("versionCode", i.code)
                    .toString();
        } catch (Exception ignored) {
            return "{\"error\":\"Installed package identity is unavailable.\"}";
        }
    }

    /**
     * Gives the canonical directory where downloads must sit for ownedApk to accept them. It
     * returns an empty string if the directory or any ancestor is a symbolic link, or if resolving
     * the path fails. The directory itself need not exist yet.
     */
    public static String cacheDirectory(Activity a) {
        try {
            File d = new File(a.getCacheDir().getCanonicalFile(), "zalnero-updates");
            noLinks(d);
            return d.getAbsolutePath();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The first poll before any task has finished queues a full recover. Later polls re-run
     * recover only while the last state is Installing or AwaitingConsent, so a pending install is
     * checked again against the installed identity. Both branches do nothing while another task
     * holds running.
     */
    public static String status(Activity a) {
        if (!checkedStartup && running.compareAndSet(false, true)) {
            set("Validating", 0, "Checking previous installation status…");
            // The queued task uses the application context, which outlives the Activity passed in.
            Context c = a.getApplicationContext();
            WORK.execute(() -> {
                try {
                    recover(c);
                } catch (Exception e) {
                    set("Failed", 0, safe(e));
                } finally {
                    // Set even when recovery failed, so the startup branch runs once per process.
                    // After that only the Installing/AwaitingConsent branch can queue recovery.
                    checkedStartup = true;
                    running.set(false);
                }
            });
        } else if (checkedStartup && (state.equals("Installing")
                || state.equals("AwaitingConsent"))
                && running.compareAndSet(false, true)) {
            Context c = a.getApplicationContext();
            WORK.execute(() -> {
                try {
                    recover(c);
                } catch (Exception e) {
                    set("Failed", 0, safe(e));
                } finally {
                    running.set(false);
                }
            });
        }
        // Returns the status as it is now; the queued task's outcome shows up on a later poll.
        return statusJson();
    }

    /**
     * Queues a verified update for the envelope text and the downloaded file path. If a task
     * already holds running, it changes nothing and only reports the status.
     */
    public static String start(Activity a, String envelope, String path) {
        if (!running.compareAndSet(false, true)) return statusJson();
        // A new start clears any cancel request left over from an earlier run.
        cancelRequested = false;
        set("Validating", 0, "Checking the signed official Android update…");
        Context c = a.getApplicationContext();
        WORK.execute(() -> {
            Map<String, Object> journal = null;
            try {
                Map<String, Object> previous = load(c);
                // A leftover journal is revalidated first, and a journal that fails validation
                // stops the new start. If its target is installed, it is finished as a success. If
                // its recorded session still exists and matches, the start is refused so two
                // sessions cannot run together. Otherwise the journal is archived before the new
                // one replaces it.
                if (previous != null) {
                    Release prior = validateJournal(c, previous);
                    if (isInstalled(c, prior))
                        finishSuccess(c, previous, prior);
                    else {
                        int existingSession =
                                (int) StrictJson.number(previous, "sessionId");
                        if (existingSession >= 0
                                && ownSession(c, existingSession, previous) != null)
                            throw new IOException(
                                    "Cancel the recorded pending installation " +
                                            "before retrying.");
                    }
                    archiveEvidence(c, previous);
                }
                // The envelope is decoded with a 2 << 20 (2,097,152-byte) limit and verified
                // against the installed identity and the admitted high-water mark. The last
                // argument is false here, while validateJournal passes true when it re-checks a
                // recorded release.
                Release r = verify(decode(envelope, 2 << 20), installed(c),
                        highest(c), false);
                // Only devices that list arm64-v8a among their 64-bit ABIs can take this update.
                StrictJson.need(Arrays.asList(Build.SUPPORTED_64_BIT_ABIS)
                        .contains("arm64-v8a"), "This update requires an ARM64 Android device.");
                // The caller's path is used only if it is the file named after the signed hash
                // inside the owned cache directory.
                File apk = ownedApk(c, path, r.hash);
                // The journal is saved before the sequence is admitted and before any session
                // exists, so every later failure or restart leaves a record that recover can
                // validate.
                journal = newJournal(apk, r);
                save(c, journal);
                admit(c, r.sequence);
                installVerified(c, apk, r, journal);
            } catch (Exception e) {
                // If the failure came before the new journal was built, the journal on disk is
                // left unchanged and only the reported status becomes Failed.
                if (journal != null) fail(c, journal, safe(e));
                else set("Failed", 0, safe(e));
            } finally {
                checkedStartup = true;
                running.set(false);
            }
        });
        return statusJson();
    }

    public static String openInstallPermission(Activity a) {
        // When installs from this app are already allowed, it just reports the status. Otherwise
        // it opens the settings page, and the user must call start again afterwards.
        if (a.getPackageManager().canRequestPackageInstalls()) return statusJson();
        try {
            a.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + a.getPackageName())));
            set("PermissionRequired", 0, "Allow updates from Zalnero in Android settings, then retry the verified update.");
        } catch (Exception e) {
            set("Failed", 0, "Android install permission settings could not open.");
        }
        return statusJson();
    }

    /**
     * cancelRequested is set at once so a running hash or staging loop stops at its next chunk.
     * Because the worker has one thread, the queued reconciliation runs only after any in-progress
     * start task has returned. It then finishes an installed target as a success, abandons a
     * matching recorded session, or marks the journal Failed while keeping the download.
     */
    public static String cancel(Activity a) {
        cancelRequested = true;
        Context c = a.getApplicationContext();
        WORK.execute(() -> {
            try {
                Map<String, Object> journal = load(c);
                if (journal == null) {
                    set("Idle", 0, "");
                    return;
                }
                Release journalRelease = validateJournal(c, journal);
                if (isInstalled(c, journalRelease)) {
                    finishSuccess(c, journal, journalRelease);
                    return;
                }
                int sid =
                        (int) StrictJson.number(journal, "sessionId");
                // sessionId stays -1 until a session exists. ownSession also requires the
                // session's package, size and creation time to match the journal before it is
                // abandoned.
                if (sid >= 0 && ownSession(c, sid, journal) != null)
                    c.getPackageManager().getPackageInstaller()
                            .abandonSession(sid);
                fail(c, journal, "Installation cancelled. The verified download and recovery record were retained.");
            } catch (Exception e) {
                set("Failed", 0, safe(e));
            }
        });
        return statusJson();
    }

    // The APK is verified and staged through one no-follow descriptor so it cannot be swapped in between.
    private static void installVerified(Context c, File apk, Release r,
            Map<String, Object> journal) throws Exception {
        // O_NOFOLLOW refuses a symbolic link as the final path component. The type check, size
        // check, hash and staging all read through this one descriptor.
        FileDescriptor fd = Os.open(apk.getAbsolutePath(),
                OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC, 0);
        try (FileInputStream fin = new FileInputStream(fd)) {
            StructStat st = Os.fstat(fd);
            // The descriptor must name a regular file of exactly the signed byte count.
            StrictJson.need(OsConstants.S_ISREG(st.st_mode) && st.st_size == r.bytes,
                    "APK file size/type changed.");
            // hash reads to end of stream and rejects a file longer or shorter than r.bytes.
            StrictJson.need(hash(fin, r.bytes).equals(r.hash), "APK hash rejected.");
            // Rewinds the descriptor's shared offset so the next read starts at byte zero.
            fin.getChannel().position(0);
            set("Validating", 20, "Verifying package identity and ARM64 contents…");
            // inspect and the platform parser open the file by path. sameFile before and after
            // confirms that the path still names the device, inode and size that were hashed.
            sameFile(apk, st); inspect(apk, r); sameFile(apk, st);
            // The parsed package name, certificate hash, versionCode and versionName must all
            // equal the signed release.
            PackageInfo parsed =
                    c.getPackageManager().getPackageArchiveInfo(
                            apk.getAbsolutePath(), signingFlags());
            StrictJson.need(parsed != null,
                    "Android could not inspect the APK.");
            Installed i = identity(parsed);
            StrictJson.need(i.name.equals(r.name) && i.certificate.equals(r.certificate) && i.code == r.code && i.version.equals(r.version),
                    "APK package/certificate/version differs from signed policy.");
            StrictJson.need(!cancelRequested, "Installation cancelled.");
            // Without install permission, the journal stays in PermissionRequired with sessionId
            // -1. A later start therefore archives it and begins again, with no session to cancel.
            if (!c.getPackageManager().canRequestPackageInstalls()) {
                journal.put("state", "PermissionRequired"); save(c, journal);
                set("PermissionRequired", 0, "Allow updates from Zalnero in Android settings, then retry this verified update.");
                return;
            }
            PackageInstaller installer =
                    c.getPackageManager().getPackageInstaller();
            // Requests a full install of this app's own package at the exact signed size. On API
            // 31 and later the user must confirm it, and on API 33 and later the source is marked
            // as a downloaded file.
            PackageInstaller.SessionParams p =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            p.setAppPackageName(r.name);
            p.setSize(r.bytes);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) p.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
            int sid = installer.createSession(p);
            // The session id and, on API 30 and later, its creation time are saved before any
            // bytes are written, so ownSession can match both later. Below API 30 the time stays
            // -1 and is not compared.
            journal.put("sessionId", (long) sid);
            PackageInstaller.SessionInfo recordedSession =
                    installer.getSessionInfo(sid);
            StrictJson.need(recordedSession != null,
                    "The new package session is unavailable.");
            journal.put("sessionCreatedMillis", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? recordedSession.getCreatedMillis() : -1L);
            journal.put("state", "Staging");
            save(c, journal);
            set("Staging", 30, "Preparing the verified package for Android…");
            try (PackageInstaller.Session s = installer.openSession(sid)) {
                MessageDigest staged =
                        MessageDigest.getInstance("SHA-256");
                // Staging copies the file in 64 KiB chunks.
                byte[] b = new byte[65536];
                // Rewinds again because the hash pass left the offset at end of file.
                fin.getChannel().position(0);
                long sent = 0;
                // The buffer is zeroed in finally whether staging completes or is stopped.
                try {
                    // Android receives offset 0 and the signed length. Each chunk is counted,
                    // digested and written in one pass, so the bytes actually handed over are
                    // hashed.
                    try (OutputStream out = s.openWrite("base.apk", 0, r.bytes)) {
                        for (int n; (n = fin.read(b)) != -1;) {
                            StrictJson.need(!cancelRequested,
                                    "Installation cancelled.");
                            // sent is checked before writing, so a file that grew since hashing is
                            // never staged past the signed length. It also drives progress from 30
                            // to 90: for example, 5,000,000 of 10,000,000 bytes gives 30 +
                            // 5,000,000 * 60 / 10,000,000 = 60.
                            sent += n;
                            StrictJson.need(sent <= r.bytes,
                                    "APK changed during package staging.");
                            staged.update(b, 0, n);
                            out.write(b, 0, n);
                            set("Staging", (int) (30 + sent * 60 / r.bytes), "Preparing the verified package for Android…");
                        }
                        // Flushes the staged bytes to storage before the stream closes.
                        s.fsync(out);
                    }
                } finally { Arrays.fill(b, (byte) 0); }
                // The digest of what was written, and its byte count, must both match the signed
                // release.
                StrictJson.need(sent == r.bytes &&
                                NativeReleasePolicy.hex(staged.digest())
                                        .equals(r.hash),
                        "Staged package differs from signed APK.");
                sameFile(apk, st);
                StrictJson.need(!cancelRequested, "Installation cancelled.");
                // AwaitingConsent is saved before commit. receive runs on the same worker, so it
                // can only see the journal after this task returns.
                journal.put("state", "AwaitingConsent"); save(c, journal);
                set("AwaitingConsent", 90, "Confirm the update in Android's installation dialog.");
                // The explicit intent targets PortableInstallReceiver in this package and carries
                // the nonce in its data URI. Using the session id as the request code keeps
                // PendingIntents for different sessions distinct.
                Intent action = new Intent(c, PortableInstallReceiver.class)
                        .setAction(ACTION)
                        .setPackage(c.getPackageName())
                        .setData(Uri.parse("zalnero-update://install/" + StrictJson.text(journal, "nonce")));
                // On API 31 and later the PendingIntent must be mutable so the installer can add
                // the status, session id and confirmation extras that receive reads.
                s.commit(PendingIntent.getBroadcast(c, sid, action,
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
            }
        } finally {
            // The stream does not own fd, so it is closed here.
            Os.close(fd);
        }
    }

    /**
     * Handles the installer broadcast on the worker and keeps the receiver alive until
     * result.finish runs in finally. The callback must match the journal's action, nonce URI and
     * session id. A missing session id extra defaults to -2, which never equals a recorded id of
     * -1 or more.
     */
    static void receive(Context c, Intent i, BroadcastReceiver.PendingResult result) {
        WORK.execute(() -> {
            try {
                Map<String, Object> journal = load(c);
                // With no journal on disk, the callback is dropped without changing the status.
                if (journal == null) return;
                Release r = validateJournal(c, journal);
                int sid = (int) StrictJson.number(journal, "sessionId");
                String nonce = StrictJson.text(journal, "nonce");
                StrictJson.need(ACTION.equals(i.getAction()) &&
                        ("zalnero-update://install/" + nonce).equals(i.getDataString()) &&
                        i.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2) == sid,
                        "Foreign package callback rejected.");
                // A missing status becomes Integer.MIN_VALUE and falls through to the failure
                // branch.
                int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
                // Android needs the user to confirm. The supplied confirmation activity is started
                // as a new task because the context here is not an Activity.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    StrictJson.need(ownSession(c, sid, journal) != null,
                            "Unknown package session.");
                    // API 33 and later use the typed getParcelableExtra overload.
                    Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                            : i.getParcelableExtra(Intent.EXTRA_INTENT);
                    StrictJson.need(confirm != null,
                            "Android did not supply an install confirmation.");
                    journal.put("state", "AwaitingConsent"); save(c, journal);
                    set("AwaitingConsent", 90, "Confirm the update in Android's installation dialog.");
                    c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    if (isInstalled(c, r)) finishSuccess(c, journal, r);
                    else {
                        journal.put("state", "Installing"); save(c, journal);
                        set("Installing", 95, "Android completed installation; checking installed identity…");
                    }
                } else {
                    // Every other status, including failure, abort and the default value, marks
                    // the journal Failed.
                    fail(c, journal, "Android did not complete this update. The current app, download and recovery record were retained.");
                }
            } catch (Exception e) {
                set("Failed", 0, safe(e));
            } finally {
                result.finish();
            }
        });
    }

    /**
     * Reads the identity of the currently installed copy, using the same signing flags as for the
     * downloaded APK.
     */
    private static Installed installed(Context c) throws Exception {
        return identity(c.getPackageManager().getPackageInfo(
                c.getPackageName(), signingFlags()));
    }

    /**
     * API 28 and later use the signing-certificate data; older releases use the legacy signatures
     * array.
     */
    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * Reduces a PackageInfo to its name, the hash of its one signing certificate, its versionName
     * and a versionCode of at least 1. On API 28 and later, several signers are refused and the
     * current contents signers are read. Zero or several signatures fail on every API level. The
     * result of NativeReleasePolicy.version is discarded, so it only acts as a check.
     */
    private static Installed identity(PackageInfo p) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signing = p.signingInfo;
            StrictJson.need(signing != null &&
                            !signing.hasMultipleSigners(),
                    "A single actual APK signing certificate is required.");
            signatures = signing.getApkContentsSigners();
        } else {
            signatures = p.signatures;
        }
        StrictJson.need(signatures != null && signatures.length == 1,
                "A single actual APK signing certificate is required.");
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? p.getLongVersionCode() : p.versionCode;
        StrictJson.need(code >= 1,
                "Invalid installed Android versionCode.");
        NativeReleasePolicy.version(p.versionName);
        return new Installed(
                p.packageName,
                NativeReleasePolicy.hash(signatures[0].toByteArray()),
                p.versionName, code);
    }

    /**
     * The path must be absolute, already canonical, directly inside cache/zalnero-updates and
     * named after the signed hash, e.g. <cache>/zalnero-updates/<64 hex>.package.
     */
    private static File ownedApk(Context c, String path, String hash)
            throws Exception {
        // The owned directory chain is checked for links before the given path is compared against
        // it.
        File dir = new File(c.getCacheDir().getCanonicalFile(),
                "zalnero-updates");
        noLinks(dir);
        File a = new File(path);
        // An absolute path that equals its canonical form cannot contain '.', '..' or links. The
        // parent must be the owned directory itself, so <cache>/zalnero-updates/sub/<hash>.package
        // fails.
        StrictJson.need(a.isAbsolute() && a.getAbsolutePath()
                .equals(a.getCanonicalPath()) && a.getParentFile()
                .getCanonicalFile().equals(dir.getCanonicalFile()) &&
                a.getName().equals(hash + ".package"),
                "Only the owned content-addressed APK cache is accepted.");
        noLinks(a); return a;
    }

    /**
     * Walks from the file up to the filesystem root and refuses if any element is a symbolic link.
     * A path that does not exist is not a link, so it passes.
     */
    private static void noLinks(File f) throws Exception {
        while (f != null) {
            StrictJson.need(!Files.isSymbolicLink(f.toPath()),
                    "Linked update paths are forbidden.");
            f = f.getParentFile();
        }
    }

    /**
     * Compares a fresh stat of the path with the descriptor's earlier fstat on device, inode and
     * size. A file replaced or resized at the same path is refused.
     */
    private static void sameFile(File f, StructStat expected)
            throws Exception {
        noLinks(f);
        StructStat now = Os.stat(f.getAbsolutePath());
        StrictJson.need(now.st_dev == expected.st_dev &&
                now.st_ino == expected.st_ino &&
                now.st_size == expected.st_size,
                "APK file identity changed.");
    }

    /**
     * Streams the input into SHA-256 in 64 KiB chunks and checks for cancel between chunks. It
     * requires exactly the expected byte count: an excess fails as soon as the total passes the
     * bound, and a shortfall fails at end of stream.
     */
    private static String hash(InputStream in, long expected) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] b = new byte[65536]; long n = 0;
        for (int r; (r = in.read(b)) != -1;) {
            StrictJson.need(!cancelRequested,
                    "Installation cancelled.");
            n += r;
            StrictJson.need(n <= expected, "APK exceeded signed byte bound.");
            d.update(b, 0, r);
        }
        StrictJson.need(n == expected, "APK ended before signed byte bound.");
        return NativeReleasePolicy.hex(d.digest());
    }

    private static void inspect(File f, Release r) throws Exception {
        NativeApkContents.inspect(f, r);
    }

    /**
     * Builds the journal in a fixed key order. It holds a fresh 64-hex-character nonce from 32
     * random bytes, sessionId and creation time of -1 until a session exists, and the raw envelope
     * in Base64 so it can be verified again. It also keeps copies of the release fields that
     * validateJournal compares.
     */
    private static Map<String, Object> newJournal(File apk, Release r) {
        Map<String, Object> j = new LinkedHashMap<>();
        byte[] n = new byte[32]; RANDOM.nextBytes(n);
        j.put("schema", 1L); j.put("nonce", NativeReleasePolicy.hex(n).toLowerCase(Locale.ROOT));
        j.put("sessionId", -1L);
        j.put("sessionCreatedMillis", -1L);
        j.put("apkPath", apk.getAbsolutePath());
        j.put("envelope", Base64.getEncoder().encodeToString(r.envelope));
        j.put("state", "Validating"); j.put("sha256", r.hash); j.put("bytes", r.bytes);
        j.put("packageName", r.name);
        j.put("certificateSha256", r.certificate);
        j.put("versionCode", r.code);
        j.put("sequence", r.sequence);
        return j;
    }

    /**
     * Rebuilds trust in a stored journal: the listed fields, schema 1, a lowercase 64-hex nonce, a
     * known state, and a sessionId from -1 to Integer.MAX_VALUE so the int casts elsewhere lose
     * nothing. The stored envelope is verified again with the flag true, each copied field must
     * equal the decoded release, and apkPath must still pass ownedApk. Callers then use the
     * returned Release.
     */
    private static Release validateJournal(Context c,
                                           Map<String, Object> j) throws Exception {
        StrictJson.fields(j, "schema", "nonce", "sessionId",
                "sessionCreatedMillis", "apkPath",
                "envelope", "state", "sha256", "bytes",
                "packageName", "certificateSha256",
                "versionCode", "sequence");
        StrictJson.need(StrictJson.number(j, "schema") == 1
                && StrictJson.text(j, "nonce")
                .matches("[a-f0-9]{64}")
                && StrictJson.number(j, "sessionId") >= -1
                && StrictJson.number(j, "sessionId") <= Integer.MAX_VALUE
                && StrictJson.number(j, "sessionCreatedMillis") >= -1,
                "Malformed update journal.");
        StrictJson.need(Arrays.asList("Validating", "PermissionRequired",
                        "Staging", "AwaitingConsent", "Installing",
                        "Success", "Failed")
                .contains(StrictJson.text(j, "state")),
                "Unknown journal state.");
        Release r = verify(decode(StrictJson.text(j, "envelope"),
                2 << 20), installed(c), highest(c), true);
        StrictJson.need(r.hash.equals(StrictJson.text(j, "sha256"))
                        && r.bytes == StrictJson.number(j, "bytes")
                        && r.name.equals(StrictJson.text(j, "packageName"))
                        && r.certificate.equals(
                        StrictJson.text(j, "certificateSha256"))
                        && r.code == StrictJson.number(j, "versionCode")
                        && r.sequence == StrictJson.number(j, "sequence"),
                "Journal target differs from signed policy.");
        ownedApk(c, StrictJson.text(j, "apkPath"), r.hash);
        return r;
    }

    private static File metadata(Context c) throws Exception {
        // Journal and admission files live in a no-backup directory that is checked for links on
        // every call and created if absent.
        File d = new File(c.getNoBackupFilesDir().getCanonicalFile(), "zalnero-portable-update");
        noLinks(d); StrictJson.need(d.isDirectory() || d.mkdir(), "Update journal directory unavailable.");
        return d;
    }

    /**
     * Reads the journal through AtomicFile after checking both the file and its .bak name for
     * links. It returns null only when neither file exists. A FileNotFoundException while either
     * exists is rethrown, so an unreadable journal is never treated as absent. Content is capped
     * at 4 << 20 (4,194,304) bytes.
     */
    private static Map<String, Object> load(Context c) throws Exception {
        File f = new File(metadata(c), "install-journal-v1.json");
        noLinks(f);
        noLinks(new File(f + ".bak"));
        try (InputStream in = new AtomicFile(f).openRead()) {
            return StrictJson.object(readBounded(in, 4 << 20), 4 << 20);
        } catch (FileNotFoundException missing) {
            if (f.exists() || new File(f + ".bak").exists())
                throw missing;
            return null;
        }
    }

    private static void save(Context c, Map<String, Object> j) throws Exception {
        // Serializes the whole map, so each save replaces the full journal.
        writeAtomic(new File(metadata(c), "install-journal-v1.json"), new JSONObject(j).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Data is synced to its descriptor before finishWrite moves it into place. The parent
     * directory is then opened without following links, confirmed to be a directory and fsynced,
     * so the rename is durable too. Both the .bak and .new names that AtomicFile may use are
     * checked for links.
     */
    private static void writeAtomic(File f, byte[] bytes) throws Exception {
        StrictJson.need(bytes.length <= 4 << 20, "Journal byte bound.");
        noLinks(f);
        noLinks(new File(f + ".bak"));
        noLinks(new File(f + ".new"));
        AtomicFile a = new AtomicFile(f);
        FileOutputStream out = null; boolean ok = false;
        try {
            out = a.startWrite();
            // out is cleared after finishWrite, so the finally block calls failWrite only when
            // writing or finishing failed.
            out.write(bytes); out.getFD().sync(); a.finishWrite(out); out = null;
            FileDescriptor dirFd = Os.open(f.getParent(),
                    OsConstants.O_RDONLY | OsConstants.O_CLOEXEC
                            | OsConstants.O_NOFOLLOW, 0);
            try {
                StrictJson.need(OsConstants.S_ISDIR(
                        Os.fstat(dirFd).st_mode),
                        "Update journal parent changed.");
                Os.fsync(dirFd);
            } finally {
                Os.close(dirFd);
            }
            ok = true;
        } finally { if (out != null && !ok) a.failWrite(out); }
    }

    /**
     * Reads to end of stream in 8 KiB chunks and refuses before any chunk would pass max. With max
     * 128, 120 bytes already buffered plus an 8-byte read gives exactly 128 and passes, while a
     * 9-byte read fails.
     */
    private static byte[] readBounded(InputStream in, int max) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] a = new byte[8192];
        while (true) { int r = in.read(a); if (r == -1) return b.toByteArray(); StrictJson.need(b.size() + r <= max, "Update state exceeded bound."); b.write(a, 0, r); }
    }
    /**
     * Returns the highest admitted sequence, stored as a one-field JSON object of at most 128
     * bytes. Stored values below 61 or above Integer.MAX_VALUE are refused. As in load, a
     * missing-file error is rethrown whenever the file or its backup exists.
     */
    private static long highest(Context c) throws Exception {
        File f = new File(metadata(c), "admission-v1.json");
        noLinks(f);
        noLinks(new File(f + ".bak"));
        try (InputStream in = new AtomicFile(f).openRead()) {
            Map<String, Object> j = StrictJson.object(readBounded(in, 128), 128);
            StrictJson.fields(j, "highestSequence");
            long h = StrictJson.number(j, "highestSequence");
            StrictJson.need(h >= 61L && h <= Integer.MAX_VALUE, "Invalid admitted sequence.");
            return h;
        } catch (FileNotFoundException missing) {
            if (f.exists() || new File(f + ".bak").exists())
                throw missing;
            // Nothing admitted yet: start from the lowest accepted sequence.
            return 61L;
        }
    }
    private static void admit(Context c, long sequence) throws Exception {
        // The mark never goes down: a stored 70 and a sequence of 65 rewrite 70. It is raised once
        // at start before staging and again after a confirmed success.
        long next = Math.max(highest(c), sequence);
        writeAtomic(new File(metadata(c), "admission-v1.json"), ("{\"highestSequence\":" + next + "}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps a copy of a replaced journal as previous-<nonce>.json and skips the write if that
     * nonce is already archived. Once 32 archives exist, or the listing returns null, the call
     * fails, which stops start until the archives are removed.
     */
    private static void archiveEvidence(Context c,
                                        Map<String, Object> j) throws Exception {
        File archive = new File(metadata(c), "previous-" +
                StrictJson.text(j, "nonce") + ".json");
        if (archive.exists()) return;
        File[] existing = metadata(c).listFiles((dir, name) ->
                name.startsWith("previous-") && name.endsWith(".json"));
        StrictJson.need(existing != null && existing.length < 32,
                "Previous update records reached their bound; retain " +
                        "them for support before retrying.");
        writeAtomic(archive,
                new JSONObject(j).toString().getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Finds the recorded id among this app's own sessions and returns null if it is absent. A
     * session with that id must match the journal's installer package, target package, size and,
     * on API 30 and later, creation time; otherwise the call fails instead of returning it.
     */
    private static PackageInstaller.SessionInfo ownSession(
            Context c, int sid,
            Map<String, Object> j) throws Exception {
        PackageInstaller installer =
                c.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo info :
                installer.getMySessions()) {
            if (info.getSessionId() != sid) continue;
            StrictJson.need(c.getPackageName().equals(
                            info.getInstallerPackageName()) &&
                            StrictJson.text(j, "packageName")
                                    .equals(info.getAppPackageName()) &&
                            info.getSize() ==
                                    StrictJson.number(j, "bytes") &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                                    info.getCreatedMillis() ==
                                            StrictJson.number(
                                                    j, "sessionCreatedMillis")),
                    "Recorded session identity changed.");
            return info;
        }
        return null;
    }

    /**
     * Success needs the installed name, certificate hash, versionCode and versionName all equal to
     * the release; a matching code alone is not enough.
     */
    private static boolean isInstalled(Context c, Release r) throws Exception {
        Installed i = installed(c);
        return i.name.equals(r.name)
                && i.certificate.equals(r.certificate)
                && i.code == r.code
                && i.version.equals(r.version);
    }

    /**
     * Rebuilds the reported state from disk. A matching install is finished first. An installed
     * versionCode above the target reports Idle and leaves the journal as it is. A recorded
     * session that has gone while the state is Staging, AwaitingConsent or Installing is marked
     * Failed. Any other recorded state is reported unchanged, at 90 percent only for
     * AwaitingConsent.
     */
    private static void recover(Context c) throws Exception {
        cancelRequested = false;
        Map<String, Object> j = load(c);
        if (j == null) { set("Idle", 0, ""); return; }
        Release r = validateJournal(c, j);
        if (isInstalled(c, r)) { finishSuccess(c, j, r); return; }
        if (installed(c).code > r.code) {
            set("Idle", 0, "A previous update record was retained; the " +
                    "installed app is newer.");
            return;
        }
        String recordedState = StrictJson.text(j, "state");
        int session = (int) StrictJson.number(j, "sessionId");
        if (session >= 0 && ownSession(c, session, j) == null &&
                (recordedState.equals("AwaitingConsent")
                        || recordedState.equals("Installing")
                        || recordedState.equals("Staging"))) {
            fail(c, j, "Android did not complete the recorded update. The " +
                    "current app and verified download were retained.");
            return;
        }
        set(recordedState, recordedState.equals("AwaitingConsent") ? 90 : 0,
                recordedState.equals("PermissionRequired")
                        ? "Allow updates from Zalnero in Android settings, then retry."
                        : recordedState.equals("Failed")
                        ? "The current app and update evidence were retained. Retry or cancel the recorded session."
                        : "Waiting for Android to finish the recorded update.");
    }

    /**
     * Retires the cached APK only after a proven install. The file is deleted only if it is still
     * a regular file with the signed size, hash and inode, and the identity is checked again just
     * before deleting. A mismatch or an I/O or errno failure keeps the file and changes the final
     * message. Any remaining matching session is then abandoned, with errors ignored.
     */
    private static void finishSuccess(Context c, Map<String, Object> j, Release r) throws Exception {
        StrictJson.need(isInstalled(c, r),
                "Installed identity does not prove update success.");
        File apk = ownedApk(c, StrictJson.text(j, "apkPath"), r.hash);
        boolean cacheTrouble = false;
        if (apk.exists()) {
            try {
                FileDescriptor fd = Os.open(apk.getAbsolutePath(),
                        OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW
                                | OsConstants.O_CLOEXEC, 0);
                try (FileInputStream in = new FileInputStream(fd)) {
                    StructStat st = Os.fstat(fd);
                    // Reset so that a cancel request, including the one from cancel that led here,
                    // does not stop this rehash.
                    cancelRequested = false;
                    if (OsConstants.S_ISREG(st.st_mode) &&
                            st.st_size == r.bytes &&
                            hash(in, r.bytes).equals(r.hash)) {
                        sameFile(apk, st);
                        StrictJson.need(isInstalled(c, r),
                                "Installed identity changed before cache retirement.");
                        if (!apk.delete()) cacheTrouble = true;
                    } else cacheTrouble = true;
                } finally {
                    Os.close(fd);
                }
            } catch (IOException | ErrnoException ignored) {
                cacheTrouble = true;
            }
        }
        StrictJson.need(isInstalled(c, r),
                "Installed identity changed before success confirmation.");
        int session = (int) StrictJson.number(j, "sessionId");
        if (session >= 0 && ownSession(c, session, j) != null) {
            try {
                c.getPackageManager().getPackageInstaller()
                        .abandonSession(session);
            } catch (RuntimeException ignored) {}
        }
        // The journal is saved as Success before admit runs, so a failure in admit still leaves
        // the journal recording success.
        j.put("state", "Success"); save(c, j); admit(c, r.sequence);
        set("Success", 100, cacheTrouble
                ? "Updated successfully. A changed cached file was retained for inspection."
                : "Updated successfully. The verified installer cache was retired.");
    }

    /**
     * Saving the journal is best effort; the in-memory Failed status is set even if that save
     * throws.
     */
    private static void fail(Context c, Map<String, Object> j, String reason) {
        try { j.put("state", "Failed"); save(c, j); } catch (Exception ignored) {}
        set("Failed", 0, reason);
    }

    /**
     * Clamps the percentage to 0 through 100, so 130 is stored as "100" and -5 as "0".
     */
    private static void set(String s, int p, String m) {
        state = s; progress = Integer.toString(Math.max(0, Math.min(100, p))); message = m;
    }

    private static String statusJson() {
        // If building the JSON throws, it returns a fixed Failed object instead.
        try { return new JSONObject().put("state", state).put("progress", Integer.parseInt(progress)).put("message", message).toString(); }
        catch (Exception e) { return "{\"state\":\"Failed\",\"progress\":0,\"message\":\"Update status unavailable.\"}"; }
    }

    /**
     * Only a plain IOException (not a subclass such as FileNotFoundException) with a message under
     * 300 characters is shown as is. Every other exception gets the generic retained-evidence
     * text.
     */
    private static String safe(Exception e) {
        String m = e.getClass() == IOException.class ? e.getMessage() : null;
        if (m != null && m.length() < 300) return m;
        return "The verified Android update could not complete. The current app and recovery evidence were retained.";
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private PortablePackageInstaller() {}
}
