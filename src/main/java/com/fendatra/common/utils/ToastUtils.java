/*
 * Shows toasts through a single static Toast shared by all four methods, so a new message replaces
 * the one on screen instead of queuing behind it. The showShort variants cancel the previous toast
 * and make a new one, while the One variants reuse the existing toast and only change its text.
 */
package com.fendatra.common.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class ToastUtils {

    private static Toast toast;//这么写这只会有一个土司 这样防止了那种啪啪啪在那个弹的土司

    public static void showShort(Context context, int resId) {
        Log.i("TAG", "showShort: 吐司异常11");
        try {
            // A context that is not an Activity throws here and the exception is caught, so no
            // toast is shown; no toast is shown for a finishing activity either.
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (Exception e) {
            Log.i("TAG", "showShort: 吐司异常111");
            e.printStackTrace();
        }
    }

    public static void showShort(Context context, String msg) {
        Log.i("TAG", "showShort: 吐司异常22" + msg);
        try {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (Exception e) {
            Log.i("TAG", "showShort: 吐司异常222");
            e.printStackTrace();
        }

    }


    public static void showShortOne(Context context, String msg) {
        Log.i("TAG", "showShort: 吐司异常33:" + msg);
        try {
            Activity activity = (Activity) context;
            Log.i("TAG", "showShort: 吐司异常331:" + msg);

            // The duration is set only when the toast is first created, so a reused toast keeps
            // whatever length it was made with.
            if (toast != null) {
                toast.setText(msg);
            } else {
                toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception e) {
            Log.i("TAG", "showShort: 吐司异常333");
            e.printStackTrace();
        }

    }

    public static void showLongOne(Context context, String msg) {
        Log.i("TAG", "showShort: 吐司异常33:" + msg);
        try {
            Activity activity = (Activity) context;
            Log.i("TAG", "showShort: 吐司异常331:" + msg);

            // As in showShortOne, LENGTH_LONG applies only when no toast exists yet; otherwise the
            // earlier toast's duration is kept.
            if (toast != null) {
                toast.setText(msg);
            } else {
                toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            }
            toast.show();
        } catch (Exception e) {
            Log.i("TAG", "showShort: 吐司异常333");
            e.printStackTrace();
        }

    }


}
