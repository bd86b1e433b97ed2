package cc.tool;

public class Utils {
    private static long lastClickTime;

    // true when called again within half a second of the last call.
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        // The first call compares with 0 and returns false. Every call resets the time, so taps
        // 400 ms apart all count as fast.
        long delta = time - lastClickTime;
        lastClickTime = time;
        return delta < 500;
    }
}
