/*
 * Opens GuideTwoActivity through GuideHost and checks it against the box end to end. The phone's
 * name reaches the box, and each tab button brings its fragment to the screen. A takeover by
 * another phone drops the link, and confirming the offer restores it. A dropped link shows the
 * lost-link tip, and confirming it finishes the guide. showing() and pageShown() find the visible
 * dialog and page.
 */
package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.TestHost;
import com.fendatra.smarthub.guide.view.reConnectBleDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.box.BoxRadio;
import standin.box.LedBox;

/** The guide opens on the box's link, shows its tabs, and handles a lost link. */
@RunWith(RobolectricTestRunner.class)
public class GuideTwoActivityTest {

    @Before
    public void setUp() {
        GuideHost.reset();
    }

    @After
    public void tearDown() {
        // The guide and app are closed before the box stops, so their receivers are gone when the
        // box goes.
        GuideHost.close();
        TestHost.stopBox();
    }

    @Test
    public void opensWithFourTabsAndHandlesALostLink() throws Exception {
        LedBox box = TestHost.startBox(0);
        GuideTwoActivity guide = GuideHost.openGuide().get();
        // on start the app tells the box the phone's name
        assertTrue(TestHost.await(() -> "Test Phone".equals(box.getPhoneName()), 20000));

        ViewPager2 pager = guide.findViewById(R.id.viewpager2);
        int[] tabs = {R.id.guide_controller, R.id.guide_file, R.id.guide_device, R.id.guide_screen};
        Class<?>[] pages = {ControllerFragment.class, FileFragment.class, DeviceFragment.class, ScreenFragment.class};
        // tabs and pages are parallel arrays: clicking tabs[i] must bring pages[i] to the screen.
        for (int i = 0; i < tabs.length; i++) {
            guide.findViewById(tabs[i]).performClick();
            // Copied into a local because the lambda can capture only effectively final variables.
            Class<?> page = pages[i];
            assertTrue(TestHost.await(() -> page == pageShown(guide, pager), 20000));
        }
        // Screen was the last tab clicked, so its icon is selected and Device's is not.
        assertTrue(guide.findViewById(R.id.guide_screen_img).isSelected());
        assertTrue(!guide.findViewById(R.id.guide_device_img).isSelected());

        // another phone takes the box: the app lets go and offers to connect again
        BoxRadio.takeOver();
        assertTrue(TestHost.await(() -> showing() != null && !MainActivity.gBleConnected, 20000));
        // Confirming the offer asks for a reconnect. The link counts as back only when both
        // activities' flags and the radio agree.
        showing().findViewById(R.id.eld_determine).performClick();
        assertTrue(TestHost.await(() -> MainActivity.gBleConnected && GuideTwoActivity.gBleConnected
                && BoxRadio.isLinked(), 20000));

        // the box goes away: the tip that the link is lost, and the guide closes
        BoxRadio.dropLink();
        assertTrue(TestHost.await(() -> showing() != null, 20000));
        assertEquals(guide.getString(R.string.disconnect_ble_tips),
                ((TextView) showing().findViewById(R.id.eld_tips)).getText().toString());
        // This time the confirm button closes the guide instead of reconnecting.
        showing().findViewById(R.id.eld_determine).performClick();
        assertTrue(guide.isFinishing());
    }

    /**
     * Gives null unless the latest dialog is a reConnectBleDialog and still showing, so a
     * dismissed or other dialog never counts.
     */
    private static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof reConnectBleDialog && dialog.isShowing() ? dialog : null;
    }

    private static Class<?> pageShown(GuideTwoActivity guide, ViewPager2 pager) {
        for (Fragment f : guide.getSupportFragmentManager().getFragments()) {
            // Gives null while no fragment is both resumed and on screen, so the await keeps
            // polling.
            if (f.isResumed() && f.getView() != null && f.getView().isShown()) return f.getClass();
        }
        return null;
    }
}
