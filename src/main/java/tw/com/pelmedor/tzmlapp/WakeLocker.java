/*
 * Keeps at most one screen wake lock in a static field. acquire releases any earlier lock before
 * taking a new one that turns the screen on, and release frees it.
 */
package tw.com.pelmedor.tzmlapp;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on while a push message arrives.
 */
public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it on
        // briefly after release.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "tzmlapp:WakeLock");
        // Taken without a timeout, so it holds until release is called.
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null)
            wakeLock.release();
        // Clearing the field makes a second release do nothing.
        wakeLock = null;
    }
}
