package uk.co.welvevel.zalnero.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowProcess;

import uk.co.welvevel.zalnero.gecko.GeckoBrowserService;

/**
 * Stand-in for Android's process separation under Robolectric (host code, not the plug-in's): it
 * creates the real GeckoBrowserService as if in its own ":zalnero_browser" process, hands its
 * binder to the game's bindService, and switches Robolectric's process pid and calling pid around
 * every call that crosses between the game and the browser, as two processes would see them.
 */
public final class BrowserProcess {
    public static final int GAME_PID = 4100;
    public static final int BROWSER_PID = 4200;
    private static final String SERVICE = "uk.co.welvevel.zalnero.gecko.GeckoBrowserService";
    private static final String DESCRIPTOR = "uk.co.welvevel.zalnero.browser.v63";
    private static BrowserProcess current;
    private final ServiceController<GeckoBrowserService> service;
    private final ServiceConnection connection;
    private final Boundary endpoint;
    private Boundary owner;

    private BrowserProcess(ServiceController<GeckoBrowserService> service, ServiceConnection connection, IBinder binder) {
        this.service = service;
        this.connection = connection;
        endpoint = new Boundary(binder, BROWSER_PID, GAME_PID);
    }

    static boolean bind(Context context, Intent intent, ServiceConnection connection) {
        ComponentName name = intent.getComponent();
        if (name == null || !SERVICE.equals(name.getClassName())) return false;
        ShadowProcess.setPid(GAME_PID);
        ShadowApplication.setProcessName(context.getPackageName() + ":zalnero_browser");
        ShadowProcess.setPid(BROWSER_PID);
        try {
            // Each bind builds a new service and replaces the current one, whereas Android reuses
            // a running service for further clients.
            ServiceController<GeckoBrowserService> controller = Robolectric.buildService(GeckoBrowserService.class, intent).create();
            current = new BrowserProcess(controller, connection, controller.get().onBind(intent));
        } finally {
            ShadowProcess.setPid(GAME_PID);
            ShadowApplication.setProcessName(context.getPackageName());
        }
        BrowserProcess bound = current;
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, bound.endpoint));
        return true;
    }

    /** The last client unbinding ends the service, as Android does. */
    static void unbind(ServiceConnection connection) {
        BrowserProcess bound = current;
        if (bound == null || bound.connection != connection) throw new IllegalArgumentException("Service not registered");
        current = null;
        if (bound.endpoint.alive) bound.inBrowser(() -> bound.service.unbind().destroy());
    }

    public static BrowserProcess current() {
        return current;
    }

    /** The browser process dies: its binder goes dead and the game hears of it. */
    public void kill() {
        // Only the binder goes dead; the service object lives on and is never destroyed, unlike
        // after a real process death.
        endpoint.die();
    }

    /** The game process dies: the browser hears of its owner's death. */
    public void ownerDied() {
        if (owner != null) inBrowser(owner::die);
    }

    public GeckoBrowserService service() {
        return service.get();
    }

    private void inBrowser(Runnable work) {
        int pid = android.os.Process.myPid();
        ShadowProcess.setPid(BROWSER_PID);
        try { work.run(); } finally { ShadowProcess.setPid(pid); }
    }

    /** One side's binder as the other process sees it. */
    private final class Boundary implements IBinder {
        final IBinder target;
        final int pid;
        final int caller;
        final List<DeathRecipient> deaths = new ArrayList<>();
        volatile boolean alive = true;

        Boundary(IBinder target, int pid, int caller) {
            this.target = target;
            this.pid = pid;
            this.caller = caller;
        }

        void die() {
            alive = false;
            // Death recipients run at once on the calling thread, whereas Android calls binderDied
            // on a binder thread.
            for (DeathRecipient death : new ArrayList<>(deaths)) death.binderDied();
        }

        @Override public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (!alive) throw new DeadObjectException();
            int myPid = android.os.Process.myPid(), callingPid = Binder.getCallingPid();
            Parcel registration = null;
            ShadowProcess.setPid(pid);
            ShadowBinder.setCallingPid(caller);
            try {
                // The owner's callback binder crosses into the browser process with the registration.
                if (pid == BROWSER_PID && code == FIRST_CALL_TRANSACTION) {
                    data.setDataPosition(0);
                    data.enforceInterface(DESCRIPTOR);
                    IBinder callback = data.readStrongBinder();
                    IBinder window = data.readStrongBinder();
                    owner = new Boundary(callback, GAME_PID, BROWSER_PID);
                    registration = Parcel.obtain();
                    registration.writeInterfaceToken(DESCRIPTOR);
                    registration.writeStrongBinder(owner);
                    registration.writeStrongBinder(window);
                }
                // The call runs on the caller's own thread with only the pids switched, while
                // Android runs it on a binder thread of the other process; binders passed in other
                // calls arrive unwrapped, where Android would hand over proxies.
                return target.transact(code, registration != null ? registration : data, reply, flags);
            } finally {
                ShadowProcess.setPid(myPid);
                ShadowBinder.setCallingPid(callingPid);
                if (registration != null) registration.recycle();
            }
        }

        @Override public boolean isBinderAlive() { return alive; }
        @Override public boolean pingBinder() { return alive; }
        @Override public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
            if (!alive) throw new DeadObjectException();
            deaths.add(recipient);
        }
        @Override public boolean unlinkToDeath(DeathRecipient recipient, int flags) { return deaths.remove(recipient); }
        @Override public String getInterfaceDescriptor() throws RemoteException { return target.getInterfaceDescriptor(); }
        @Override public IInterface queryLocalInterface(String descriptor) { return null; }
        @Override public void dump(FileDescriptor fd, String[] args) { }
        @Override public void dumpAsync(FileDescriptor fd, String[] args) { }
        @Override public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                ShellCallback callback, ResultReceiver result) { }
    }
}
