/*
 * Runs a bound service, alone in its own process, that accepts raw Binder transactions from one
 * other process and turns them into calls on GeckoBrowserBackend. An INIT transaction must come
 * first: it fixes the owner's pid, builds a BrowserHost from two binders the owner passes in, and
 * links to the owner binder's death. After that, CALL transactions from that pid only carry an
 * operation name and a Bundle, which dispatch unpacks into typed backend calls while tracking live
 * surface ids. Unbind, owner death or destroy all lead to one shutdown that closes windows, stops
 * the backend and kills the process.
 */
package uk.co.welvevel.zalnero.gecko;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.Surface;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GeckoBrowserService extends Service {
    /**
     * Binder threads post onto this main-thread handler, so death callbacks and unbind shutdowns
     * run on the same thread as onDestroy.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds ids that create accepted and release has not yet removed; a concurrent set because
     * separate binder threads can run dispatch at the same time.
     */
    private final Set<Long> allocated = ConcurrentHashMap.newKeySet();
    /**
     * Written by INIT on a binder thread, cleared by shutdown on the main thread and read by CALL
     * on binder threads, hence volatile.
     */
    private volatile BrowserHost host;
    /**
     * Zero means no owner is registered yet; the shown code sets it once in INIT and never resets
     * it.
     */
    private volatile int ownerPid;
    private IBinder owner;
    /**
     * Only read and written on the main thread, through shutdown.
     */
    private boolean shuttingDown;
    private final Binder endpoint = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before any checks, so a client can probe the
            // interface without being the owner.
            if (code == INTERFACE_TRANSACTION) { reply.writeString(BrowserProtocol.DESCRIPTOR); return true; }
            // These checks run for INIT and CALL alike, and enforceInterface has to consume the
            // interface token before any argument is read.
            BrowserProtocol.ownUid(); data.enforceInterface(BrowserProtocol.DESCRIPTOR); BrowserProtocol.boundedParcel(data);
            // INIT registers the single owning process and its host callback.
            if (code == BrowserProtocol.INIT) {
                int caller = Binder.getCallingPid();
                // Refuses calls from this same process, and any second pid once an owner exists.
                // For example, with ownerPid 0 a caller 4321 passes; a later caller 5000 gets
                // SecurityException.
                if (caller == android.os.Process.myPid() || ownerPid != 0 && ownerPid != caller) throw new SecurityException("One owning Unity process required.");
                IBinder nextOwner = data.readStrongBinder();
                IBinder unityHost = data.readStrongBinder(); BrowserProtocol.consumed(data);
                // Checked only after both binders are read, so even a repeated INIT from the
                // owner's own pid fails here; INIT succeeds once per service lifetime.
                if (host != null) throw new IllegalStateException("Browser owner already registered.");
                ownerPid = caller; owner = nextOwner; host = new BrowserHost(GeckoBrowserService.this, unityHost, nextOwner);
                // If the owner process dies, shutdown is posted to the main thread rather than run
                // on the binder thread that delivers the death notice.
                nextOwner.linkToDeath(() -> { ui.post(GeckoBrowserService.this::shutdown); }, 0);
                // The owner receives this process's pid in the reply.
                reply.writeNoException(); reply.writeInt(android.os.Process.myPid()); return true;
            }
            // CALL dispatches a named operation from the registered owner.
            if (code != BrowserProtocol.CALL) return false;
            // A CALL before INIT, or from any pid other than the owner's, is rejected.
            if (host == null || Binder.getCallingPid() != ownerPid) throw new SecurityException("Owned browser process required.");
            // The name must be 1 to 32 ASCII letters: "prepareStatus" passes, while "", "pre-pare"
            // or a 33-letter name fails before dispatch.
            String operation = data.readString(); if (operation == null || !operation.matches("[A-Za-z]{1,32}")) throw new IllegalArgumentException("Invalid browser operation.");
            // BrowserProtocol's class loader is handed to readBundle for unparcelling the values
            // inside, such as the Surface and ParcelFileDescriptor that some operations read.
            Bundle arguments = data.readBundle(BrowserProtocol.class.getClassLoader()); BrowserProtocol.consumed(data);
            Bundle result = dispatch(operation, arguments); reply.writeNoException(); reply.writeBundle(result);
            // The reply is checked after it is fully written, so an oversized result still throws
            // at this point instead of being returned.
            BrowserProtocol.boundedParcel(reply); return true;
        }
    };
    /**
     * The service refuses to run anywhere but its dedicated ":zalnero_browser" process.
     */
    @Override public void onCreate() { super.onCreate(); if (!processName().equals(getPackageName() + ":zalnero_browser")) throw new IllegalStateException("Dedicated browser process required."); }
    /**
     * From API 28 the name comes from Application.getProcessName; on older versions the running
     * processes are scanned for this pid, and "" is returned if none matches.
     */
    private String processName() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName(); for (ActivityManager.RunningAppProcessInfo process : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses()) if (process.pid == android.os.Process.myPid()) return process.processName; return ""; }
    @Override public IBinder onBind(Intent intent) { return endpoint; }
    /**
     * Returning false means onRebind will not be called; the service shuts down as soon as its
     * client unbinds.
     */
    @Override public boolean onUnbind(Intent intent) { ui.post(this::shutdown); return false; }
    /**
     * onDestroy may follow a shutdown already posted by unbind or owner death; the guard in
     * shutdown makes the second call do nothing.
     */
    @Override public void onDestroy() { shutdown(); super.onDestroy(); }
    private void shutdown() {
        // Makes shutdown run at most once.
        if (shuttingDown) return; shuttingDown = true;
        // Windows are closed through the host before the backend is shut down. Nulling host
        // afterwards makes every later CALL fail its host check.
        if (host != null) { host.closeWindows(); GeckoBrowserBackend.shutdown(); host = null; }
        // The process is killed one second after stopSelf, so the dedicated process ends even if
        // the system keeps it alive.
        stopSelf(); ui.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 1000);
    }
    /**
     * Each case first calls BrowserProtocol.keys with exactly the argument names it goes on to
     * read, then unpacks typed values and calls the matching backend method. Operations without a
     * value return an empty Bundle; the others wrap the backend's answer with result.
     */
    private Bundle dispatch(String operation, Bundle args) {
        switch (operation) {
            case "status": BrowserProtocol.keys(args, "id"); return BrowserProtocol.result(GeckoBrowserBackend.status(BrowserProtocol.longValue(args, "id")));
            // prepare is the one operation besides create that gets the host.
            case "prepare": BrowserProtocol.keys(args); GeckoBrowserBackend.prepare(host); return BrowserProtocol.empty();
            case "prepareStatus": BrowserProtocol.keys(args); return BrowserProtocol.result(GeckoBrowserBackend.prepareStatus());
            case "create": BrowserProtocol.keys(args, "id", "role", "owner", "pin", "width", "height", "dpi", "source", "policy", "sourceId");
                long id = BrowserProtocol.longValue(args, "id");
                // At most 8 ids may be live at once, and a live id cannot be created again. With 8
                // allocated, a ninth create fails even with a fresh id until one is released.
                if (allocated.contains(id) || allocated.size() >= 8) throw new IllegalStateException("Browser surface budget exhausted or id reused.");
                // The slot is taken before the backend call so that a concurrent create sees it.
                allocated.add(id);
                // A create that throws gives its slot back.
                try { GeckoBrowserBackend.create(host, id, BrowserProtocol.intValue(args, "role"), BrowserProtocol.longValue(args, "owner"),
                        BrowserProtocol.stringValue(args, "pin"), BrowserProtocol.intValue(args, "width"), BrowserProtocol.intValue(args, "height"), BrowserProtocol.floatValue(args, "dpi"),
                        BrowserProtocol.stringValue(args, "source"), BrowserProtocol.stringValue(args, "policy"), BrowserProtocol.stringValue(args, "sourceId")); } catch (RuntimeException failed) { allocated.remove(id); throw failed; } return BrowserProtocol.empty();
            case "surfaceReady": BrowserProtocol.keys(args, "id", "surface", "width", "height", "generation");
                long readyId = BrowserProtocol.longValue(args, "id"), generation = BrowserProtocol.longValue(args, "generation"); int width = BrowserProtocol.intValue(args, "width"), height = BrowserProtocol.intValue(args, "height");
                Surface surface = (Surface) BrowserProtocol.value(args, "surface", Surface.class);
                // Each side must be 16 to 8192 and the area at most 16,777,216 pixels, computed in
                // long. So 4096×4096 passes, while 8192×4096 = 33,554,432 is rejected although
                // both sides are in range.
                if (readyId <= 0 || generation <= 0 || width < 16 || height < 16 || width > 8192 || height > 8192 || (long) width * height > 16_777_216L || !surface.isValid()) {
                    // A rejected Surface is released here because it never reaches the backend; an
                    // accepted one is handed to surfaceReady.
                    surface.release(); throw new IllegalArgumentException("Browser surface bound.");
                }
                GeckoBrowserBackend.surfaceReady(readyId, surface, width, height, generation); return BrowserProtocol.empty();
            case "resize": BrowserProtocol.keys(args, "id", "width", "height", "dpi", "viewport"); GeckoBrowserBackend.resize(BrowserProtocol.longValue(args, "id"), BrowserProtocol.intValue(args, "width"), BrowserProtocol.intValue(args, "height"), BrowserProtocol.floatValue(args, "dpi"), BrowserProtocol.longValue(args, "viewport")); return BrowserProtocol.empty();
            case "surfaceDestroyed": BrowserProtocol.keys(args, "id", "generation"); GeckoBrowserBackend.surfaceDestroyed(BrowserProtocol.longValue(args, "id"), BrowserProtocol.longValue(args, "generation")); return BrowserProtocol.empty();
            case "pauseApplication": BrowserProtocol.keys(args, "paused"); GeckoBrowserBackend.pauseApplication(BrowserProtocol.booleanValue(args, "paused")); return BrowserProtocol.empty();
            case "visible": BrowserProtocol.keys(args, "id", "visible"); GeckoBrowserBackend.visible(BrowserProtocol.longValue(args, "id"), BrowserProtocol.booleanValue(args, "visible")); return BrowserProtocol.empty();
            case "resume": BrowserProtocol.keys(args, "id"); GeckoBrowserBackend.resume(BrowserProtocol.longValue(args, "id")); return BrowserProtocol.empty();
            case "quiesce": BrowserProtocol.keys(args, "id"); GeckoBrowserBackend.quiesce(BrowserProtocol.longValue(args, "id")); return BrowserProtocol.empty();
            case "close": BrowserProtocol.keys(args, "id"); GeckoBrowserBackend.close(BrowserProtocol.longValue(args, "id")); return BrowserProtocol.empty();
            // The id is freed only after the backend release returns; if release throws, the slot
            // stays taken.
            case "release": BrowserProtocol.keys(args, "id"); GeckoBrowserBackend.release(BrowserProtocol.longValue(args, "id")); allocated.remove(BrowserProtocol.longValue(args, "id")); return BrowserProtocol.empty();
            case "poll": BrowserProtocol.keys(args, "id"); return BrowserProtocol.result(GeckoBrowserBackend.poll(BrowserProtocol.longValue(args, "id")));
            case "post": BrowserProtocol.keys(args, "id", "epoch", "owner", "envelope"); return BrowserProtocol.result(GeckoBrowserBackend.post(BrowserProtocol.longValue(args, "id"), BrowserProtocol.longValue(args, "epoch"), BrowserProtocol.longValue(args, "owner"), BrowserProtocol.stringValue(args, "envelope")));
            case "reply": BrowserProtocol.keys(args, "id", "epoch", "owner", "correlation", "envelope"); return BrowserProtocol.result(GeckoBrowserBackend.reply(BrowserProtocol.longValue(args, "id"), BrowserProtocol.longValue(args, "epoch"), BrowserProtocol.longValue(args, "owner"), BrowserProtocol.longValue(args, "correlation"), BrowserProtocol.stringValue(args, "envelope")));
            case "replaceOwner": BrowserProtocol.keys(args, "id", "owner"); GeckoBrowserBackend.replaceOwner(BrowserProtocol.longValue(args, "id"), BrowserProtocol.longValue(args, "owner")); return BrowserProtocol.empty();
            case "pointer": BrowserProtocol.keys(args, "id", "kind", "action", "button", "pointerId", "x", "y", "pressure", "modifiers"); GeckoBrowserBackend.pointer(BrowserProtocol.longValue(args, "id"), BrowserProtocol.intValue(args, "kind"), BrowserProtocol.intValue(args, "action"), BrowserProtocol.intValue(args, "button"), BrowserProtocol.intValue(args, "pointerId"), BrowserProtocol.floatValue(args, "x"), BrowserProtocol.floatValue(args, "y"), BrowserProtocol.floatValue(args, "pressure"), BrowserProtocol.intValue(args, "modifiers")); return BrowserProtocol.empty();
            case "wheel": BrowserProtocol.keys(args, "id", "x", "y", "dx", "dy", "modifiers"); GeckoBrowserBackend.wheel(BrowserProtocol.longValue(args, "id"), BrowserProtocol.floatValue(args, "x"), BrowserProtocol.floatValue(args, "y"), BrowserProtocol.floatValue(args, "dx"), BrowserProtocol.floatValue(args, "dy"), BrowserProtocol.intValue(args, "modifiers")); return BrowserProtocol.empty();
            case "key": BrowserProtocol.keys(args, "id", "action", "code", "modifiers", "repeat"); GeckoBrowserBackend.key(BrowserProtocol.longValue(args, "id"), BrowserProtocol.intValue(args, "action"), BrowserProtocol.intValue(args, "code"), BrowserProtocol.intValue(args, "modifiers"), BrowserProtocol.booleanValue(args, "repeat")); return BrowserProtocol.empty();
            case "text": BrowserProtocol.keys(args, "id", "text"); GeckoBrowserBackend.text(BrowserProtocol.longValue(args, "id"), BrowserProtocol.stringValue(args, "text")); return BrowserProtocol.empty();
            case "ime": BrowserProtocol.keys(args, "id", "action", "text", "start", "length", "underlines"); GeckoBrowserBackend.ime(BrowserProtocol.longValue(args, "id"), BrowserProtocol.intValue(args, "action"), BrowserProtocol.stringValue(args, "text"), BrowserProtocol.intValue(args, "start"), BrowserProtocol.intValue(args, "length"), BrowserProtocol.intArrayValue(args, "underlines")); return BrowserProtocol.empty();
            case "focus": BrowserProtocol.keys(args, "id", "focused"); GeckoBrowserBackend.focus(BrowserProtocol.longValue(args, "id"), BrowserProtocol.booleanValue(args, "focused")); return BrowserProtocol.empty();
            case "contextCommand": BrowserProtocol.keys(args, "id", "menu", "command"); GeckoBrowserBackend.contextCommand(BrowserProtocol.longValue(args, "id"), BrowserProtocol.longValue(args, "menu"), BrowserProtocol.intValue(args, "command")); return BrowserProtocol.empty();
            case "dismissContext": BrowserProtocol.keys(args, "id", "menu"); GeckoBrowserBackend.dismissContext(BrowserProtocol.longValue(args, "id"), BrowserProtocol.longValue(args, "menu")); return BrowserProtocol.empty();
            case "audio": BrowserProtocol.keys(args, "id", "gain", "muted"); GeckoBrowserBackend.audio(BrowserProtocol.longValue(args, "id"), BrowserProtocol.floatValue(args, "gain"), BrowserProtocol.booleanValue(args, "muted")); return BrowserProtocol.empty();
            case "mediaCommand": BrowserProtocol.keys(args, "id", "command", "argument"); GeckoBrowserBackend.mediaCommand(BrowserProtocol.longValue(args, "id"), BrowserProtocol.intValue(args, "command"), BrowserProtocol.doubleValue(args, "argument")); return BrowserProtocol.empty();
            case "openLocal": BrowserProtocol.keys(args, "id", "mode"); GeckoBrowserBackend.openLocal(BrowserProtocol.longValue(args, "id"), BrowserProtocol.stringValue(args, "mode")); return BrowserProtocol.empty();
            // Bad or mismatched input in this case makes it return false rather than throw.
            case "approvedSwf": BrowserProtocol.keys(args, "id", "length", "sha", "stableId", "bytes"); int size = BrowserProtocol.intValue(args, "length");
                try (ParcelFileDescriptor pfd = (ParcelFileDescriptor) BrowserProtocol.value(args, "bytes", ParcelFileDescriptor.class)) {
                    // The declared length must be 8 to 16,777,216 and equal the descriptor's stat
                    // size. A descriptor with no known size, such as a pipe, reports -1 and fails.
                    if (size < 8 || size > 16_777_216 || pfd.getStatSize() != size) return BrowserProtocol.result(false);
                    // readFully reads exactly size bytes and throws EOFException if the stream
                    // ends early; one extra byte after that also gives false. For example, a
                    // length of 100 that turns out to be a 101-byte stream is refused.
                    byte[] data = new byte[size]; try (DataInputStream in = new DataInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pfd))) { in.readFully(data); if (in.read() != -1) return BrowserProtocol.result(false); }
                    return BrowserProtocol.result(GeckoBrowserBackend.approvedSwf(BrowserProtocol.longValue(args, "id"), data, BrowserProtocol.stringValue(args, "sha"), BrowserProtocol.stringValue(args, "stableId")));
                } catch (IOException error) { return BrowserProtocol.result(false); }
            case "expireApprovedSwf": BrowserProtocol.keys(args, "id"); GeckoBrowserBackend.expireApprovedSwf(BrowserProtocol.longValue(args, "id")); return BrowserProtocol.empty();
            // Names that pass the letter check but match no case end up here.
            default: throw new IllegalArgumentException("Unknown browser operation.");
        }
    }
}
