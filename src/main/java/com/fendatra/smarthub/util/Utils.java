/*
 * A click throttle for the whole process, kept in one static timestamp behind the class lock.
 */
package com.fendatra.smarthub.util;

public class Utils {
    private static long lastClickTime = 0;

    /**
     * 防止多次点击: true when at least intervalMs have passed since the last click that went
     * through, so this click may go through too; false while clicks come faster than that.
     */
    public static synchronized boolean isFastClick(long intervalMs) {
        long now = System.currentTimeMillis();
        // With an interval of 500: a click at 1000 passes and stores 1000, a click at 1300 fails
        // and stores nothing, and a click at 1500 passes. The initial 0 lets the first click
        // through.
        if (now - lastClickTime >= intervalMs) {
            lastClickTime = now;
            return true;
        }
        return false;
    }
}
