/*
 * Drives the advanced settings screen end to end against a LedBox started through TestHost. The
 * guide opens first and finishes its own start-up exchange with the box; its other-settings item
 * then starts AdvancedSettingActivity, and every change made there is checked in the box's state.
 * The box's GAS values form an int array. The final {12, 128, 256, 3840, 2160, 10} shows the slots
 * as box count, box width, box height, output width, output height and bit depth. Each step waits
 * through TestHost.await, so later checks rely on earlier writes having landed.
 */
package com.fendatra.smarthub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendatra.smarthub.guide.GuideTwoActivity;
import com.fendatra.smarthub.guide.view.FragmentScreenOtherSettingView;
import com.fendatra.smarthub.view.BoxNumberCustomPopWindow;
import com.fendatra.smarthub.view.ResolutionCustomPopWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.IntStream;

import standin.box.LedBox;

/** Advanced settings, from the Screen tab's settings button. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingActivityTest {
    private AdvancedSettingActivity settings;
    /**
     * Kept so tearDown can end the screen; it stays null if the test fails before the screen is
     * built.
     */
    private ActivityController<AdvancedSettingActivity> controller;

    @Before
    public void setUp() {
        // Each test starts from a reset GuideHost; tearDown closes it again.
        com.fendatra.smarthub.guide.GuideHost.reset();
    }

    @After
    public void tearDown() {
        // The null guard is needed because the screen exists only after the settings item was
        // clicked. The screen is torn down in lifecycle order before the guide host closes and the
        // box stops.
        if (controller != null) controller.pause().stop().destroy();
        com.fendatra.smarthub.guide.GuideHost.close();
        TestHost.stopBox();
    }

    @Test
    public void readsAndSetsTheBox() throws Exception {
        // This LedBox is the one the app talks to; its getters are how the test sees every write.
        LedBox box = TestHost.startBox(0);
        GuideTwoActivity guide = com.fendatra.smarthub.guide.GuideHost.openGuide().get();
        // the guide's own start-up talk with the box is over: the box knows the phone, the Screen tab shows what it read
        assertTrue(TestHost.await(() -> "Test Phone".equals(box.getPhoneName()) && IntStream.of(R.id.tv_bri, R.id.tv_color,
                R.id.signal_hdmi1, R.id.mode_name3).allMatch(id -> ((TextView) guide.findViewById(id)).length() > 0), 30000));
        ((FragmentScreenOtherSettingView) guide.findViewById(R.id.con_OtherSet)).getChildItem(5).performClick();
        // Child item 5 of the other-settings view starts the advanced screen. The intent is taken
        // from the guide's shadow and used to build the screen, so whatever extras the guide sets
        // reach it.
        Intent intent = shadowOf(guide).getNextStartedActivity();
        assertEquals(AdvancedSettingActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the screen through create, start and resume, so its first read of the box
        // begins here.
        controller = Robolectric.buildActivity(AdvancedSettingActivity.class, intent).setup();
        settings = controller.get();

        // the box's GAS values and version
        boolean read = TestHost.await(() -> text(R.id.setting_box_num_custom).equals(settings.getString(R.string.operate_other_box_num) + "4")
                && text(R.id.service_ver).equals(settings.getString(R.string.setting_resolutionsetting_ver) + "V" + "RMCUAPP" + box.getSocVersion() + ",FPGA" + box.getSendCardVersion()), 10000);
        // Polls for up to 10 s because the values arrive from the box after the screen is shown;
        // on failure the message carries both texts. The version line joins its label, "V", a
        // fixed prefix, the box's SoC version, ",FPGA" and its send-card version.
        assertTrue(text(R.id.setting_box_num_custom) + " " + text(R.id.service_ver), read);
        // The resolution is checked only after the count arrived, as the label plus "960*540"; for
        // these starting values the 2K and 8-bit buttons are selected.
        assertEquals(settings.getString(R.string.operate_other_box_resolution) + "960*540", text(R.id.setting_box_resolution_custom));
        assertTrue(settings.findViewById(R.id.setting_resolution_2k).isSelected());
        assertTrue(settings.findViewById(R.id.setting_bit_depth8).isSelected());

        // resolution and bit depth
        settings.findViewById(R.id.setting_resolution_4k).performClick();
        // The 4K button writes 3840 and 2160 into slots 3 and 4.
        assertTrue(TestHost.await(() -> box.getGas()[3] == 3840 && box.getGas()[4] == 2160, 20000));
        settings.findViewById(R.id.setting_bit_depth10).performClick();
        assertTrue(TestHost.await(() -> box.getGas()[5] == 10, 20000));
        // Reading slot 3 again after the bit-depth write shows that write changed only slot 5.
        assertEquals(3840, box.getGas()[3]);

        // the box count, behind the password: a wrong one is refused, the right one lets it through
        settings.findViewById(R.id.setting_box_num_custom).performLongClick();
        // A long press on the count opens the password popup first; the newest popup window is the
        // one just shown.
        BoxNumberCustomPopWindow password = (BoxNumberCustomPopWindow) latestPopup();
        password.box_number.setText("87654321");
        password.btn_save_pop.performClick();
        // A wrong password leaves the popup open with the error toast. The right one closes it and
        // opens a second popup for the count, prefilled with the current 4.
        assertEquals(settings.getString(R.string.setting_box_password_err), ShadowToast.getTextOfLatestToast());
        assertTrue(password.isShowing());
        password.box_number.setText("12345678");
        password.btn_save_pop.performClick();
        assertFalse(password.isShowing());
        BoxNumberCustomPopWindow count = (BoxNumberCustomPopWindow) latestPopup();
        assertEquals("4", count.box_number.getText().toString());
        count.box_number.setText("12");
        count.btn_save_pop.performClick();
        // Saving 12 reaches the box as its box count, which the final array shows in slot 0.
        assertTrue(TestHost.await(() -> box.getBoxCount() == 12, 20000));

        // the box resolution: the password is now known
        settings.findViewById(R.id.setting_box_resolution_custom).performLongClick();
        // This time no password popup comes first; the resolution popup opens directly because the
        // password was accepted earlier on this screen.
        ResolutionCustomPopWindow resolution = (ResolutionCustomPopWindow) latestPopup();
        resolution.horizontal_resolution.setText("128");
        resolution.vertical_resolution.setText("256");
        resolution.getContentView().findViewById(R.id.btn_save_pop).performClick();
        // Width 128 and height 256 land in slots 1 and 2.
        assertTrue(TestHost.await(() -> box.getGas()[1] == 128 && box.getGas()[2] == 256, 20000));

        // save, once the button is back after the last change
        assertTrue(TestHost.await(() -> settings.findViewById(R.id.setting_save_setting).isEnabled(), 20000));
        // The test clicks save only once the button is enabled again after the last change; one
        // save is then awaited.
        settings.findViewById(R.id.setting_save_setting).performClick();
        assertTrue(TestHost.await(() -> box.getSaveCount() == 1, 20000));
        // One save, and every earlier write is kept in its slot.
        assertArrayEquals(new int[]{12, 128, 256, 3840, 2160, 10}, box.getGas());
    }

    /**
     * Reads the newest popup from the application's shadow, so it returns whichever popup the
     * screen showed last.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Text of a view on the settings screen; an id that is not a TextView throws
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
