/*
 * Lets a screen draw under the status bar and keeps its content clear of the bar.
 * setTranslucentForImageView1 lays the window out full screen under a tinted bar.
 * setCompeteLightStatus1 then sizes a placeholder view to the bar's height and turns on dark
 * icons; AboutUsActivity calls the two in that order. Both use getStatusBarHeight, which reads the
 * system dimension.
 */
package com.fendatra.common.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    /**
     * Draws the layout under a status bar of the given alpha (0 is fully transparent). The view,
     * when given, is moved down by the status bar's height.
     */
    public static void setTranslucentForImageView1(Activity activity, int statusBarAlpha, View needOffsetView) {
        Window window = activity.getWindow();
        // With the translucent flag set, the system draws its own scrim and ignores the color set
        // below, so the flag is cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Without this flag the window does not paint the bar background, and setStatusBarColor
        // would have no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // LAYOUT_FULLSCREEN lets content extend under the bar, and LAYOUT_STABLE keeps the insets
        // fixed when the bars change.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // The alpha goes into black: 0 gives a fully clear bar and 255 an opaque black one.
        window.setStatusBarColor(Color.argb(statusBarAlpha, 0, 0, 0));
        if (needOffsetView != null) {
            // The cast needs params that carry margins, so the view's parent must give it
            // MarginLayoutParams.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) needOffsetView.getLayoutParams();
            // The bar height is added to the view's existing top margin rather than replacing it.
            params.topMargin += getStatusBarHeight(activity);
            needOffsetView.setLayoutParams(params);
        }
    }

    /**
     * Gives the status-bar placeholder view the status bar's height and asks for dark icons on the
     * light background.
     */
    public static void setCompeteLightStatus1(Activity activity, View statusBarView) {
        if (statusBarView != null) {
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            params.height = getStatusBarHeight(activity);
            statusBarView.setLayoutParams(params);
        }
        // The light-status-bar flag exists from API 23; below that the icons keep their default
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // The flag is ORed into the current visibility so the fullscreen layout flags set
            // earlier stay on.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private static int getStatusBarHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // A missing resource gives id 0, and the height then falls back to 0, so the offset and
        // placeholder add nothing.
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }
}
