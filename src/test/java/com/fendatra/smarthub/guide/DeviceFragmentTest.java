/*
 * Opens the guide's Device tab against a LedBox and checks several things: the card count, the
 * versions and the status texts it shows, and the ELD dialog opened by tapping the debug row seven
 * times. It also checks that showing the tab again registers no extra bleStatus observers. Reading
 * the tab and sending ELD commands both use the link to the box, so tests wait until tabRead is
 * true before they open the dialog. tearDown closes every screen through
 * ControllerFragmentTest.leave and stops the box.
 */
package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.fendatra.smarthub.R;
import com.fendatra.smarthub.TestHost;
import com.fendatra.smarthub.guide.device.DeviceInfThread;
import com.fendatra.smarthub.livedatabus.LiveDatabus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.box.BoxRadio;
import standin.box.LedBox;

/**
 * The Device tab shows what the box tells of itself, and its hidden ELD dialog
 * switches the box's ELD state.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {

    @After
    public void tearDown() {
        ControllerFragmentTest.leave();
        TestHost.stopBox();
    }

    private static Dialog openEldDialog(GuideTwoActivity activity) {
        View debugRow = activity.findViewById(R.id.enable_lct_debug);
        // Seven clicks on the debug row open the dialog, and ShadowDialog returns the latest
        // dialog shown.
        for (int i = 0; i < 7; i++) debugRow.performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the ELD dialog until it offers this: the state read back reaches the tab in its own time. */
    private static Dialog openEldDialog(GuideTwoActivity activity, int tips) {
        // A one-element array lets the lambda keep the dialog it opened between polls.
        Dialog[] dialog = new Dialog[1];
        assertTrue(TestHost.await(() -> {
            // The earlier dialog is dismissed before the next opens, so at most one stays shown.
            if (dialog[0] != null) dialog[0].dismiss();
            dialog[0] = openEldDialog(activity);
            return activity.getString(tips).equals(((TextView) dialog[0].findViewById(R.id.eld_tips)).getText().toString());
        }, 20000));
        return dialog[0];
    }

    /**
     * Whether the Device tab shows the box's four cards and SoC version. A query that misses its
     * reply time on a busy machine leaves "-"; the tab reads again each time it is shown.
     */
    static boolean deviceTabRead(ActivityController<? extends Activity> host, LedBox box) {
        Activity activity = host.get();
        // read holds only when the tab shows "4" cards and the same SoC version the box reports.
        BooleanSupplier read = () -> activity.findViewById(R.id.device_recv_card_num) != null
                && "4".equals(((TextView) activity.findViewById(R.id.device_recv_card_num)).getText().toString())
                && box.getSocVersion().equals(((TextView) activity.findViewById(R.id.device_soc_ver)).getText().toString());
        // This makes up to three rounds. A round that times out pauses and resumes the host, so
        // the tab queries again; a fourth miss is left to the check below.
        for (int i = 0; i < 3 && !TestHost.await(read, 10000); i++) {
            host.pause().resume();
        }
        // The final check decides the result: after three failed rounds it returns false rather
        // than throwing.
        return read.getAsBoolean();
    }

    /** Whether the tab has done reading the box as it opened: the ELD commands then have the link alone. */
    private static boolean tabRead() {
        // Every live thread is checked. Any DeviceInfThread still alive means the tab is still
        // reading the box.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DeviceInfThread) return false;
        }
        return true;
    }

    @Test
    public void deviceTabShowsVersionsAndCardsAndSwitchesEld() throws Exception {
        LedBox box = TestHost.startBox();
        ActivityController<GuideTwoActivity> guide = ControllerFragmentTest.openGuide();
        GuideTwoActivity activity = guide.get();
        activity.findViewById(R.id.guide_device).performClick();
        assertTrue(deviceTabRead(guide, box));
        // The send-card version and status are checked only after deviceTabRead, so they have
        // already been read.
        assertEquals(box.getSendCardVersion(), ((TextView) activity.findViewById(R.id.device_send_card_ver)).getText().toString());
        assertEquals(activity.getString(R.string.device_online),
                ((TextView) activity.findViewById(R.id.device_send_card_status_text)).getText().toString());

        // ELD is on: the dialog offers to turn it off, and OK does so on the box
        assertTrue(TestHost.await(DeviceFragmentTest::tabRead, 20000));
        Dialog dialog = openEldDialog(activity);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.eld_disable_tips),
                ((TextView) dialog.findViewById(R.id.eld_tips)).getText().toString());
        // OK on the disable dialog sends the command that sets the box's ELD to 0.
        dialog.findViewById(R.id.eld_determine).performClick();
        assertTrue(TestHost.await(() -> box.getEld() == 0, 20000));
        // it reads the state back: the next dialog offers to turn ELD on
        assertTrue(TestHost.await(() -> box.getLastRequest().contains("GTELD?"), 20000));
        dialog = openEldDialog(activity, R.string.eld_enable_tips);
        dialog.findViewById(R.id.eld_determine).performClick();
        assertTrue(TestHost.await(() -> box.getEld() == 1, 20000));
    }

    /** Shown again, the tab still follows the link once; the link dropping shows the SoC offline. */
    @Test
    public void socStatusFollowsTheLinkAfterTheTabIsShownAgain() throws Exception {
        LedBox box = TestHost.startBox();
        ActivityController<GuideTwoActivity> guide = ControllerFragmentTest.openGuide();
        GuideTwoActivity activity = guide.get();
        activity.findViewById(R.id.guide_device).performClick();
        assertTrue(deviceTabRead(guide, box));
        // The observer map of the "bleStatus" channel is read by reflection, and its size before
        // the tab is shown again is kept.
        Object observers = ReflectionHelpers.getField(LiveDatabus.getInstance().with("bleStatus", Boolean.class), "mObservers");
        int count = ReflectionHelpers.callInstanceMethod(observers, "size");
        guide.pause().stop().start().resume();
        // After two full stop and start cycles the size must be unchanged, so being shown again
        // adds no observer.
        guide.pause().stop().start().resume();
        assertEquals(count, (int) ReflectionHelpers.callInstanceMethod(observers, "size"));

        assertTrue(TestHost.await(DeviceFragmentTest::tabRead, 20000));
        // Dropping the link must turn the SoC status to offline even after the tab has been shown
        // again.
        BoxRadio.dropLink();
        assertTrue(TestHost.await(() -> activity.getString(R.string.device_offline).equals(
                ((TextView) activity.findViewById(R.id.device_soc_status_text)).getText().toString()), 20000));
    }

    /**
     * The tab assumes ELD is on until the box has said otherwise; the state read back after a set
     * decides what the next dialog offers.
     */
    @Test
    public void eldDialogFollowsTheStateReadBack() throws Exception {
        LedBox box = TestHost.startBox();
        // The box is set to 0 before the guide opens, yet the first dialog still offers to disable
        // ELD.
        box.setEld(0);
        GuideTwoActivity activity = ControllerFragmentTest.openGuide().get();
        activity.findViewById(R.id.guide_device).performClick();
        assertTrue(TestHost.await(() -> activity.findViewById(R.id.enable_lct_debug) != null, 20000));
        assertTrue(TestHost.await(DeviceFragmentTest::tabRead, 20000));
        Dialog dialog = openEldDialog(activity);
        assertEquals(activity.getString(R.string.eld_disable_tips),
                ((TextView) dialog.findViewById(R.id.eld_tips)).getText().toString());
        dialog.findViewById(R.id.eld_determine).performClick();
        assertTrue(TestHost.await(() -> box.getLastRequest().contains("GTELD?"), 20000));
        openEldDialog(activity, R.string.eld_enable_tips);
        // Nothing has turned ELD on: the box stays at 0, and only the read-back answer made the
        // dialog offer to enable it.
        assertEquals(0, box.getEld());
    }
}
