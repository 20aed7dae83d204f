/*
 * Fires a single vibration through the system Vibrator service.
 */
package com.fendatra.smarthub.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * 按键震动反馈
 */
public class VibrateHelp {

    /**
     * Vibrates once for the given number of milliseconds.
     */
    public static void vSimple(Context context, int millisecond) {
        // The app needs the VIBRATE permission for this call to succeed.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(millisecond);
    }
}
