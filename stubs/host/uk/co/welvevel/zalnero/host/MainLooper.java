package uk.co.welvevel.zalnero.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Host-side helper: runs Android's main looper, as the platform would, while work is under way. */
public final class MainLooper {
    /** Runs the main looper and lets other threads work until the condition holds (10 s at most). */
    public static boolean await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return true;
    }

    /** Runs what is already due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainLooper() {}
}
