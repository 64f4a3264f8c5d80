/*
 * Connects Unity-side native code to a browser service that runs in its own process, through one
 * static bridge. prepare creates a Binding, which binds the service on the main thread once the
 * activity window is attached. The Binding then sends an initialization transaction carrying a
 * callback binder and the window token, and only after that publishes the service binder as
 * browser. create ties each surface id to the binder that made it, and later per-id calls go to
 * that owner, so a new process never receives surfaces created by a stopped one. SurfaceTexture
 * records keyed by id and generation forward frames to native code, while the callback binder
 * accepts detach, recreate and focus notices only from the recorded browser pid.
 */
package uk.co.welvevel.zalnero.gecko;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.unity3d.player.IUnityPlayerSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public final class GeckoBridge {
    /**
     * Total time a Binding has, counted from prepare, to see its window attach, bind and finish
     * initialization before it retires as timed out.
     */
    private static final long BIND_TIMEOUT_MS = 30_000L;
    /**
     * Minimum gap after a retire or a replaced binding before the next bindService;
     * bindWhenAttached reposts itself until elapsedRealtime reaches bindAfter.
     */
    private static final long REBIND_COOLDOWN_MS = 1500L;
    /**
     * Main-thread handler; binding steps, surface bookkeeping and frame listeners are all posted
     * through it.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Activity from the latest accepted prepare call; approvedSwf writes into its cache directory
     * and the focus callback requests focus on its view.
     */
    private static volatile Activity activity;
    /**
     * Current connection attempt, guarded by the class lock; a Binding that no longer matches this
     * field ignores its own later callbacks.
     */
    private static Binding binding;
    /**
     * Earliest elapsedRealtime at which a new bind may be requested.
     */
    private static long bindAfter;
    /**
     * Service binder, set only after initialization and the remote prepare call succeed; null
     * while connecting and after retire.
     */
    private static volatile IBinder browser;
    /**
     * Pid the service reported in its initialization reply; the callback binder rejects calls from
     * any other pid, and 0 rejects all.
     */
    private static volatile int browserPid;
    /**
     * Reason for the last retire, or empty while a connection is pending or healthy; prepareStatus
     * reports Failed whenever it is non-empty.
     */
    private static volatile String failure = "";

    /**
     * Pairs a surface texture with the generation it was attached under, so detach and frame
     * events from an older generation of the same id can be told apart.
     */
    private static final class SurfaceRecord {
        final SurfaceTexture texture;
        final long generation;

        SurfaceRecord(SurfaceTexture texture, long generation) {
            this.texture = texture;
            this.generation = generation;
        }
    }

    /**
     * Local surface records by id, changed on the main thread; surfaceReady refuses a ninth
     * distinct id.
     */
    private static final ConcurrentHashMap<Long, SurfaceRecord> surfaces = new ConcurrentHashMap<>();
    /**
     * Browser binder that created each id, set by create and removed by release; per-id calls go
     * to this binder rather than to the current browser.
     */
    private static final ConcurrentHashMap<Long, IBinder> surfaceOwners = new ConcurrentHashMap<>();

    /**
     * Accepts the density only when finite and within 0.5 to 8.0; for example 2.75 passes through,
     * while NaN or 12.0 becomes 1.0.
     */
    public static float displayDensity(Activity activity) {
        final float density = activity.getResources().getDisplayMetrics().density;
        return Float.isFinite(density) && density >= 0.5f && density <= 8.0f ? density : 1.0f;
    }

    public static String assetPin() {
        return AssetPins.SHA256;
    }

    /**
     * Builds the profile path under the canonical no-backup directory; when canonicalization
     * throws, the result is an empty string instead of a path.
     */
    public static String profileRoot(Activity activity) {
        try {
            return new File(activity.getNoBackupFilesDir().getCanonicalFile(), "zalnero-gecko-160").getAbsolutePath();
        } catch (IOException error) {
            return "";
        }
    }

    /**
     * Synchronized so that binding, browser and failure change together and agree with the locked
     * checks inside Binding.
     */
    public static synchronized void prepare(Activity value) {
        // Returns while a binding exists and its browser is either not yet published or still
        // alive, so repeated calls during a connection do nothing; only a dead browser binder
        // leads to a rebind.
        if (binding != null && (browser == null || browser.isBinderAlive())) return;
        // A finishing or destroyed activity records a failure instead of binding.
        if (value == null || value.isFinishing() || value.isDestroyed()) {
            failure = "The owning Android activity is unavailable.";
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        Binding previous = binding;
        // The dead binder is captured before clearBrowser so its surfaces can be detached, and the
        // cooldown delays the replacement bind.
        if (previous != null) {
            final IBinder detached = browser;
            clearBrowser();
            bindAfter = now + REBIND_COOLDOWN_MS;
            GeckoBridge.activity = value;
            failure = "";
            final Binding pending = new Binding(value, now + BIND_TIMEOUT_MS);
            binding = pending;
            // Unbinding the old connection, detaching surfaces owned by the dead binder and
            // starting the new bind run in this order on the main thread.
            UI.post(() -> { previous.unbind(); detachStoppedBrowserSurfaces(detached); pending.bindWhenAttached(); });
            return;
        }
        activity = value;
        failure = "";
        final Binding pending = new Binding(value, now + BIND_TIMEOUT_MS);
        binding = pending;
        // The bind waits for the main thread, where bindWhenAttached polls for the window token.
        UI.post(pending::bindWhenAttached);
    }

    /**
     * Pid 0 makes the callback binder refuse every call until a new initialization stores a pid.
     */
    private static void clearBrowser() {
        browser = null;
        browserPid = 0;
        BrowserUiFocus.setOwned(false);
    }

    /**
     * Detaches each local surface whose recorded owner is the given binder, and only once that
     * binder is dead; a null or live binder leaves all records in place.
     */
    private static void detachStoppedBrowserSurfaces(IBinder detached) {
        if (detached == null || detached.isBinderAlive()) return;
        // Recheck each local record's current owner before detaching it.
        for (final Long id : surfaces.keySet()) {
            final SurfaceRecord record = surfaces.get(id);
            if (surfaceOwners.get(id) == detached && record != null) {
                detachLocal(id, record.generation);
            }
        }
    }

    /**
     * The record is removed only if it still carries this generation, and remove(id, current)
     * keeps any newer record put in between. Native code is told about the detach for this
     * generation in every case, even when no record matches.
     */
    private static void detachLocal(long id, long generation) {
        final SurfaceRecord current = surfaces.get(id);
        if (current != null && current.generation == generation && surfaces.remove(id, current)) {
            current.texture.setOnFrameAvailableListener(null);
        }
        nativeDetached(id, generation);
    }

    /**
     * True when no owner is recorded or the owner binder is dead; after release, which drops the
     * owner entry, this is true.
     */
    public static boolean surfaceOwnerStopped(long id) {
        final IBinder owner = surfaceOwners.get(id);
        return owner == null || !owner.isBinderAlive();
    }

    /**
     * Arguments with an id go to the binder that created that id, all others to the current
     * browser. With no target it throws IllegalStateException carrying the last failure reason, or
     * a generic not-ready message when none is recorded.
     */
    private static Bundle call(String operation, Bundle arguments) {
        final IBinder target = arguments.containsKey("id") ? surfaceOwners.get(arguments.getLong("id")) : browser;
        if (target == null) throw new IllegalStateException(failure.isEmpty() ? "The private browser is not ready." : failure);
        return BrowserProtocol.invoke(target, operation, arguments);
    }

    /**
     * Failed on a recorded failure or a dead binder, Preparing while no binder is published,
     * otherwise the service's own status string.
     */
    public static String prepareStatus() {
        if (!failure.isEmpty()) return "Failed";
        final IBinder bound = browser;
        if (bound == null) return "Preparing";
        if (!bound.isBinderAlive()) return "Failed";
        try {
            final String status = BrowserProtocol.stringResult(BrowserProtocol.invoke(bound, "prepareStatus", new Bundle()), false);
            // If the browser changed during the transaction, the answer came from an old binder,
            // so Preparing is reported instead.
            return browser == bound ? status : "Preparing";
        } catch (RuntimeException error) {
            // Errors from a binder that is still alive propagate; an error caused by the process
            // dying becomes Failed.
            if (bound.isBinderAlive()) throw error;
            return "Failed";
        }
    }

    public static void surfaceReady(long id, Surface surface, SurfaceTexture texture, int width,
            int height, long generation) {
        // Runs on the main thread so record replacement and listener changes are ordered with the
        // callback binder's posted work.
        UI.post(() -> {
            final IBinder target = surfaceOwners.get(id);
            // A surface whose owner is missing or dead is detached at once and sent nowhere.
            if (target == null || !target.isBinderAlive()) {
                detachLocal(id, generation);
                return;
            }
            // Caps local records at eight distinct ids: with ids 1 to 8 held, id 9 gets only a
            // native detach, but id 3 may still be replaced.
            if (!surfaces.containsKey(id) && surfaces.size() >= 8) {
                nativeDetached(id, generation);
                return;
            }
            final SurfaceRecord record = new SurfaceRecord(texture, generation);
            final SurfaceRecord previous = surfaces.put(id, record);
            // Clearing the replaced texture's listener stops an older generation from forwarding
            // frames.
            if (previous != null) previous.texture.setOnFrameAvailableListener(null);
            // Frames are forwarded only while this record is still the current one for the id.
            texture.setOnFrameAvailableListener(unused -> {
                if (surfaces.get(id) == record) nativeFrame(id, generation);
            }, UI);
            final Bundle arguments = new Bundle();
            arguments.putLong("id", id);
            arguments.putParcelable("surface", surface);
            arguments.putInt("width", width);
            arguments.putInt("height", height);
            arguments.putLong("generation", generation);
            try {
                BrowserProtocol.invoke(target, "surfaceReady", arguments);
            } catch (RuntimeException error) {
                // A failed transaction to a dead owner detaches locally; one to a live owner is
                // only logged and the record stays.
                if (!target.isBinderAlive()) detachLocal(id, generation);
                else Log.w("ZalneroGecko", "Surface attachment transaction failed");
            }
        });
    }

    public static void surfaceDestroyed(long id, long generation) {
        // Unlike surfaceReady, this leaves the local record alone while the owner is alive; only a
        // missing or dead owner here, or a DETACHED callback with a matching generation, removes
        // it.
        UI.post(() -> {
            final IBinder target = surfaceOwners.get(id);
            if (target == null || !target.isBinderAlive()) {
                detachLocal(id, generation);
                return;
            }
            final Bundle arguments = new Bundle();
            arguments.putLong("id", id);
            arguments.putLong("generation", generation);
            try {
                BrowserProtocol.invoke(target, "surfaceDestroyed", arguments);
            } catch (RuntimeException error) {
                if (!target.isBinderAlive()) detachLocal(id, generation);
                else Log.w("ZalneroGecko", "Surface detachment transaction failed");
            }
        });
    }

    /**
     * Returns false without contacting the service unless an activity is set, the data is 8 bytes
     * to 16 MiB, the digest is 64 lowercase hex characters and the identity is 1 to 48 lowercase
     * letters, digits or underscores.
     */
    public static boolean approvedSwf(long id, byte[] bytes, String digest, String stableIdentity) {
        if (activity == null || bytes == null || bytes.length < 8 || bytes.length > 16 * 1024 * 1024
                || digest == null || !digest.matches("[a-f0-9]{64}")
                || stableIdentity == null || !stableIdentity.matches("[a-z0-9_]{1,48}")) return false;
        File temporary = null;
        ParcelFileDescriptor descriptor = null;
        try {
            // The bytes go to a temporary cache file only so they can be passed to the browser as
            // a read-only descriptor.
            temporary = File.createTempFile("zalnero-browser-", ".swf", activity.getCacheDir());
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
            }
            descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
            // The file is unlinked right after opening, leaving the open descriptor as the only
            // reference; if deletion fails the call returns false and the finally block tries
            // again.
            if (!temporary.delete()) return false;
            final Bundle arguments = new Bundle();
            arguments.putLong("id", id);
            arguments.putInt("length", bytes.length);
            arguments.putString("sha", digest);
            arguments.putString("stableId", stableIdentity);
            arguments.putParcelable("bytes", descriptor);
            // Sent through call, so the id's owner receives it; any IO or runtime failure,
            // including an id with no owner, yields false.
            return BrowserProtocol.booleanValue(call("approvedSwf", arguments), "value");
        } catch (IOException | RuntimeException error) {
            return false;
        } finally {
            // The local descriptor is closed after the transaction whether it succeeded or not.
            if (descriptor != null) {
                try { descriptor.close(); } catch (IOException ignored) {}
            }
            if (temporary != null && temporary.exists()) temporary.delete();
        }
    }

    /**
     * Claims the id for the current browser, then asks it to create the surface. It throws before
     * any transaction when no live browser is published or the id already has an owner, so a
     * second create for one id fails until release frees it.
     */
    public static void create(Activity value, long id, int role, long owner, String pin,
            int width, int height, float density, String source, String policy, String sourceId) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putInt("role", role);
        arguments.putLong("owner", owner);
        arguments.putString("pin", pin);
        arguments.putInt("width", width);
        arguments.putInt("height", height);
        arguments.putFloat("dpi", density);
        arguments.putString("source", source);
        arguments.putString("policy", policy);
        arguments.putString("sourceId", sourceId);
        final IBinder target = browser;
        if (target == null || !target.isBinderAlive()) throw new IllegalStateException("The private browser is reconnecting.");
        // putIfAbsent makes the ownership claim atomic across threads.
        if (surfaceOwners.putIfAbsent(id, target) != null) {
            throw new IllegalStateException("Browser surface already owned.");
        }
        BrowserProtocol.invoke(target, "create", arguments);
    }

    /**
     * Like the per-surface methods after it, packs its arguments into a Bundle under fixed keys
     * and sends them through call to the id's owner; an id with no owner throws
     * IllegalStateException.
     */
    public static String status(long id) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        return BrowserProtocol.stringResult(call("status", arguments), true);
    }

    public static String poll(long id) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        return BrowserProtocol.stringResult(call("poll", arguments), true);
    }

    public static void openLocal(long id, String mode) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putString("mode", mode);
        call("openLocal", arguments);
    }

    public static void replaceOwner(long id, long owner) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putLong("owner", owner);
        call("replaceOwner", arguments);
    }

    public static void resize(long id, int w, int h, float dpi, long viewport) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putInt("width", w);
        arguments.putInt("height", h);
        arguments.putFloat("dpi", dpi);
        arguments.putLong("viewport", viewport);
        call("resize", arguments);
    }

    public static void visible(long id, boolean visible) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putBoolean("visible", visible);
        call("visible", arguments);
    }

    public static void focus(long id, boolean value) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putBoolean("focused", value);
        call("focus", arguments);
    }

    public static void pointer(long id, int kind, int action, int button, int pointerId, float x,
            float y, float pressure, int modifiers) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putInt("kind", kind);
        arguments.putInt("action", action);
        arguments.putInt("button", button);
        arguments.putInt("pointerId", pointerId);
        arguments.putFloat("x", x);
        arguments.putFloat("y", y);
        arguments.putFloat("pressure", pressure);
        arguments.putInt("modifiers", modifiers);
        call("pointer", arguments);
    }

    public static void wheel(long id, float x, float y, float dx, float dy, int modifiers) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putFloat("x", x);
        arguments.putFloat("y", y);
        arguments.putFloat("dx", dx);
        arguments.putFloat("dy", dy);
        arguments.putInt("modifiers", modifiers);
        call("wheel", arguments);
    }

    public static void key(long id, int action, int code, int modifiers, boolean repeat) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putInt("action", action);
        arguments.putInt("code", code);
        arguments.putInt("modifiers", modifiers);
        arguments.putBoolean("repeat", repeat);
        call("key", arguments);
    }

    public static void text(long id, String value) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putString("text", value);
        call("text", arguments);
    }

    public static void ime(long id, int action, String text, int start, int length,
            int[] underlines) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putInt("action", action);
        arguments.putString("text", text);
        arguments.putInt("start", start);
        arguments.putInt("length", length);
        arguments.putIntArray("underlines", underlines);
        call("ime", arguments);
    }

    public static void audio(long id, float gain, boolean muted) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putFloat("gain", gain);
        arguments.putBoolean("muted", muted);
        call("audio", arguments);
    }

    public static void contextCommand(long id, long menu, int command) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putLong("menu", menu);
        arguments.putInt("command", command);
        call("contextCommand", arguments);
    }

    public static void dismissContext(long id, long menu) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putLong("menu", menu);
        call("dismissContext", arguments);
    }

    public static void quiesce(long id) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        call("quiesce", arguments);
    }

    public static void resume(long id) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        call("resume", arguments);
    }

    /**
     * Goes to the current browser, not a surface owner, and is skipped when no live browser
     * exists; an error after the process died is swallowed, while one from a live binder
     * propagates.
     */
    public static void pauseApplication(boolean paused) {
        final IBinder target = browser;
        if (target == null || !target.isBinderAlive()) return;
        final Bundle arguments = new Bundle();
        arguments.putBoolean("paused", paused);
        try {
            BrowserProtocol.invoke(target, "pauseApplication", arguments);
        } catch (RuntimeException error) {
            if (target.isBinderAlive()) throw error;
        }
    }

    /**
     * Shared by close and release: does nothing when the owner is missing or dead, and rethrows
     * errors only while the owner is still alive.
     */
    private static void finishSurface(long id, String operation) {
        final IBinder target = surfaceOwners.get(id);
        if (target == null || !target.isBinderAlive()) return;
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        try {
            BrowserProtocol.invoke(target, operation, arguments);
        } catch (RuntimeException error) {
            if (target.isBinderAlive()) throw error;
        }
    }

    public static void close(long id) {
        finishSurface(id, "close");
    }

    public static void release(long id) {
        finishSurface(id, "release");
        // Dropping the owner entry frees the id for a new create and makes surfaceOwnerStopped
        // return true.
        surfaceOwners.remove(id);
    }

    /**
     * Like post below, returns the boolean the owner's reply holds under value.
     */
    public static boolean reply(long id, long epoch, long owner, long correlation, String envelope) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putLong("epoch", epoch);
        arguments.putLong("owner", owner);
        arguments.putLong("correlation", correlation);
        arguments.putString("envelope", envelope);
        return BrowserProtocol.booleanValue(call("reply", arguments), "value");
    }

    public static boolean post(long id, long epoch, long owner, String envelope) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putLong("epoch", epoch);
        arguments.putLong("owner", owner);
        arguments.putString("envelope", envelope);
        return BrowserProtocol.booleanValue(call("post", arguments), "value");
    }

    public static void mediaCommand(long id, int command, double argument) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putInt("command", command);
        arguments.putDouble("argument", argument);
        call("mediaCommand", arguments);
    }

    public static void expireApprovedSwf(long id) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        call("expireApprovedSwf", arguments);
    }

    /**
     * One connection attempt, from waiting for the window through bindService and initialization
     * to retire. Its callbacks first check, under the class lock, that it is still the current
     * binding, so a replaced attempt cannot publish a binder or overwrite failure state.
     */
    private static final class Binding implements ServiceConnection {
        private final Activity owner;
        private final long deadline;
        /**
         * Posted once bindService succeeds, and removed when initialization finishes or the
         * binding unbinds.
         */
        private final Runnable timeout = () -> retire("The private browser connection timed out.");
        /**
         * Set just before bindService, so unbind calls unbindService only after a bind was tried,
         * and at most once.
         */
        private boolean bindRequested;
        /**
         * First binder delivered to this binding; later connections are ignored, and retire uses
         * it to detach surfaces that binder owned.
         */
        private IBinder service;

        Binding(Activity activity, long deadlineAt) {
            owner = activity;
            deadline = deadlineAt;
        }

        /**
         * Main-thread loop that holds the bind until the cooldown has passed and the decor view
         * has a window token, polling every 25 ms for the window. With bindAfter 1200 ms ahead,
         * for example, it reposts once after 1200 ms and then checks the window; it retires on a
         * finishing activity or a passed deadline.
         */
        private void bindWhenAttached() {
            final long notBefore;
            synchronized (GeckoBridge.class) {
                if (binding != this) return;
                notBefore = bindAfter;
            }
            if (owner.isFinishing() || owner.isDestroyed()) { retire("The owning Android activity is unavailable."); return; }
            final long now = SystemClock.elapsedRealtime();
            if (now >= deadline) { retire("The owning Android window did not attach."); return; }
            if (now < notBefore) { UI.postDelayed(this::bindWhenAttached, notBefore - now); return; }
            if (owner.getWindow().getDecorView().getWindowToken() == null) { UI.postDelayed(this::bindWhenAttached, 25); return; }

            final Intent intent = new Intent().setClassName(
                    owner.getPackageName(), "uk.co.welvevel.zalnero.gecko.GeckoBrowserService");
            try {
                bindRequested = true;
                if (owner.bindService(intent, this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT)) {
                    // The timeout fires at the original deadline, so time spent waiting for the
                    // window counts against the same 30 seconds.
                    UI.postDelayed(timeout, Math.max(0L, deadline - SystemClock.elapsedRealtime()));
                    return;
                }
            } catch (RuntimeException error) {
                // A throwing bind is handled like a rejected bind below.
            }
            // Reached when bindService returns false or throws; bindRequested is already true, so
            // retire still calls unbindService.
            retire("The private browser service could not bind.");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder connected) {
            synchronized (GeckoBridge.class) {
                if (binding != this || service != null) return;
                service = connected;
            }
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                // The window is checked again because the activity may have lost it between the
                // bind request and this connection.
                final IBinder token = owner.getWindow().getDecorView().getWindowToken();
                if (owner.isFinishing() || owner.isDestroyed() || token == null) {
                    throw new IllegalStateException("The owning Android window is unavailable.");
                }
                data.writeInterfaceToken(BrowserProtocol.DESCRIPTOR);
                data.writeStrongBinder(callback);
                data.writeStrongBinder(token);
                if (!connected.transact(BrowserProtocol.INIT, data, reply, 0)) {
                    throw new IllegalStateException("Browser initialization rejected.");
                }
                // readException rethrows any exception the service wrote into the reply.
                reply.readException();
                final int pid = reply.readInt();
                BrowserProtocol.consumed(reply);
                // A pid of zero or less, or the app's own pid, fails initialization, so the
                // browser has to run in a separate process.
                if (pid <= 0 || pid == android.os.Process.myPid()) {
                    throw new IllegalStateException("Browser process must be isolated from Unity.");
                }
                // Death of the service process posts a retire to the main thread; retire does
                // nothing to shared state if this binding was already replaced.
                connected.linkToDeath(() -> UI.post(() -> retire("The private browser process stopped.")), 0);
                synchronized (GeckoBridge.class) {
                    // Each publish step checks the current binding again, since prepare may
                    // replace it while the transactions run.
                    if (binding != this) return;
                    browserPid = pid;
                }
                BrowserProtocol.invoke(connected, "prepare", new Bundle());
                synchronized (GeckoBridge.class) {
                    if (binding != this) return;
                    browser = connected;
                }
                UI.removeCallbacks(timeout);
            } catch (Exception error) {
                // Any thrown check or transaction failure retires the binding; the parcels are
                // recycled in finally either way.
                retire("The private Gecko browser process could not initialize.");
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { retire("The private browser service disconnected."); }

        @Override
        public void onBindingDied(ComponentName name) { retire("The private browser binding stopped."); }

        @Override
        public void onNullBinding(ComponentName name) { retire("The private browser service binding was rejected."); }

        /**
         * Only the current binding clears published state, stores the reason and starts the
         * cooldown. A stale binding still unbinds itself and detaches surfaces owned by its own
         * service, which happens only once that binder is dead.
         */
        private void retire(String reason) {
            synchronized (GeckoBridge.class) {
                if (binding == this) {
                    binding = null;
                    clearBrowser();
                    failure = reason;
                    bindAfter = SystemClock.elapsedRealtime() + REBIND_COOLDOWN_MS;
                    Log.w("ZalneroGecko", reason);
                }
            }
            unbind();
            detachStoppedBrowserSurfaces(service);
        }

        /**
         * Repeat calls are harmless: unbindService runs at most once, and an
         * IllegalArgumentException for an unregistered connection is ignored.
         */
        private void unbind() {
            UI.removeCallbacks(timeout);
            if (bindRequested) {
                bindRequested = false;
                try { owner.unbindService(this); } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /**
     * Binder handed to the service in INIT for notices back into the app. Interface queries are
     * answered for any caller; other calls need the caller's pid to equal browserPid and a
     * matching interface token, and each one carries an id and a generation read before dispatch.
     */
    private static final Binder callback = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(BrowserProtocol.CALLBACK);
                return true;
            }
            BrowserProtocol.ownUid();
            final int pid = Binder.getCallingPid();
            // browserPid is 0 between retire and the next initialization, so every callback is
            // refused then.
            if (browserPid <= 0 || pid != browserPid) throw new SecurityException("Owned browser process required.");
            data.enforceInterface(BrowserProtocol.CALLBACK);
            BrowserProtocol.boundedParcel(data);
            final long id = data.readLong();
            final long generation = data.readLong();
            BrowserProtocol.consumed(data);
            // DETACHED: the browser dropped a surface. The local record goes only for a matching
            // generation, but the native side is always told.
            if (code == BrowserProtocol.DETACHED) {
                UI.post(() -> {
                    final SurfaceRecord current = surfaces.get(id);
                    if (current != null && current.generation == generation) {
                        current.texture.setOnFrameAvailableListener(null);
                        surfaces.remove(id, current);
                    }
                    nativeDetached(id, generation);
                });
            } else if (code == BrowserProtocol.RECREATE) {
                // Recreate requests reach native code only for the record's current generation;
                // stale generations are dropped.
                UI.post(() -> {
                    final SurfaceRecord current = surfaces.get(id);
                    if (current != null && current.generation == generation) nativeRecreate(id, generation);
                });
            } else if (code == BrowserProtocol.UNITY_FOCUS) {
                UI.post(() -> {
                    final Activity target = activity;
                    // The pid is checked again on the main thread because the browser may have
                    // been replaced since the call arrived.
                    if (browserPid != pid || target == null) return;
                    // Focus goes to the Unity player view when the activity provides one,
                    // otherwise to the decor view.
                    final View view = target instanceof IUnityPlayerSupport
                            ? ((IUnityPlayerSupport) target).getUnityPlayerConnection().getView()
                            : target.getWindow().getDecorView();
                    if (view != null) view.requestFocus();
                });
            } else if (code == BrowserProtocol.UI_OWNED) {
                // For UI_OWNED the id field carries a flag: only 0 or 1 with generation 0 is
                // accepted, and 1 marks the browser UI as owning focus.
                if ((id != 0 && id != 1) || generation != 0) {
                    throw new IllegalArgumentException("Browser focus state bound.");
                }
                // Set under the class lock so it cannot interleave with clearBrowser in retire,
                // which resets ownership to false.
                synchronized (GeckoBridge.class) {
                    if (browserPid == pid) BrowserUiFocus.setOwned(id == 1);
                }
            } else return false;
            // Reached only for the four callback codes. Other codes returned false without writing a reply.
            reply.writeNoException();
            return true;
        }
    };

    private GeckoBridge() {}
    private static native void nativeInitialize(Class<?> bridge);

    /**
     * Native entry points taking the surface id and generation: a new frame, a detach and a
     * recreate request.
     */
    static native void nativeFrame(long id, long generation);
    static native void nativeDetached(long id, long generation);
    static native void nativeRecreate(long id, long generation);

    static {
        // Loading the library and registering the class happen during class initialization, before
        // any native method of this class can run.
        System.loadLibrary("ZalneroGeckoSurface");
        nativeInitialize(GeckoBridge.class);
    }
}
