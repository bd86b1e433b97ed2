/*
 * Reads the stored system brightness level, and can write a new one when the app holds
 * write-settings access. A write switches brightness to manual mode, stores the level and also
 * applies it to the given activity's window at once. The access check comes first, so nothing is
 * written when it fails.
 */
package cc.tool;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Reads and sets the screen brightness (0-255).
 */
public class BrightnessUtils {

    public static int getManualScreenBrightness(Context context) {
        // Returns 0 when the setting is absent. The value is the stored system level, not any
        // override on a window.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    // Sets manual mode and the value; false when the app may not write system settings.
    public static boolean setBrightness(Activity activity, int value) {
        if (!Settings.System.canWrite(activity))
            return false;
        ContentResolver resolver = activity.getContentResolver();
        // Manual mode is set before the level because in automatic mode the system would not use
        // the stored level.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, value);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The window takes a fraction of 1, so 120 becomes 120 / 255 ≈ 0.47; this shows the new
        // level on this window without waiting for the system setting.
        lp.screenBrightness = value / 255f;
        activity.getWindow().setAttributes(lp);
        return true;
    }
}
