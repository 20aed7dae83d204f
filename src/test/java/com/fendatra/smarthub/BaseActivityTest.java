/*
 * Checks two behaviours UpdateLogActivity takes from BaseActivity. A newly built screen resolves
 * strings in the language stored in MmkvHelper under "language". The close-all broadcast finishes
 * it only when its "closeAll" extra is 1. Broadcasts are delivered by idling the main looper
 * before each check.
 */
package com.fendatra.smarthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fendatra.common.utils.MmkvHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What every screen gets from BaseActivity: the stored language and the close-all broadcast. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void everyScreenTakesTheStoredLanguage() {
        // Each pair is a stored language and the expected about_update_log text. A fresh screen is
        // built per case, so each one starts after its value is stored.
        String[][] cases = {{"english", "Update log"}, {"chinese", "更新日志"}};
        for (String[] c : cases) {
            MmkvHelper.getInstance().putString("language", c[0]);
            UpdateLogActivity screen = Robolectric.buildActivity(UpdateLogActivity.class).setup().get();
            assertEquals(c[1], screen.getString(R.string.about_update_log));
        }
    }

    @Test
    public void onlyCloseAllOneFinishesAScreen() {
        ActivityController<UpdateLogActivity> controller = Robolectric.buildActivity(UpdateLogActivity.class).setup();
        UpdateLogActivity screen = controller.get();
        // Neither a missing extra nor closeAll 0 finishes the screen. Both are sent to the same
        // screen before the case with 1.
        for (Intent intent : new Intent[]{new Intent(BaseActivity.ACTION_BASE_ACTIVITY),
                new Intent(BaseActivity.ACTION_BASE_ACTIVITY).putExtra("closeAll", 0)}) {
            screen.sendBroadcast(intent);
            // Idling the main looper delivers the broadcast before isFinishing is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.isFinishing());
        }
        screen.sendBroadcast(new Intent(BaseActivity.ACTION_BASE_ACTIVITY).putExtra("closeAll", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
