/*
 * Drives the guide's Controller tab with synthetic touches and checks the key events the LedBox
 * records. Each event is an int triple, where the middle value is 0 for a press and 1 for a lift,
 * and keys() compares them as one string. The static helpers open, leave, openGuide, touch, press
 * and tap are public, so they can also be called from outside this class. A test starts the box,
 * opens the guide, switches to the Controller tab, and then polls up to 20 seconds for each
 * expected number of events, because the keys reach the box asynchronously.
 */
package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.fendatra.common.utils.MmkvHelper;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;

import standin.box.BoxRadio;
import standin.box.LedBox;

/**
 * The Controller tab of the guide sends the slide pad's and the buttons' keys to
 * the box.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerFragmentTest {

    /** The screens a test opened; leave() closes them, as the user leaving the app does. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        leave();
        TestHost.stopBox();
    }

    public static <T extends ActivityController<?>> T open(T controller) {
        // The same controller is returned so that a build call can be wrapped inline while it is
        // recorded for leave().
        opened.add(controller);
        return controller;
    }

    public static void leave() {
        // Closing from the end shuts the most recently opened screen first, before the screens
        // beneath it.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).close();
        opened.clear();
        // GuideHost is closed only after every recorded controller has closed.
        GuideHost.close();
    }

    /**
     * Starts the app as after an earlier session with the box: the app offers the box it linked
     * last, the user accepts, and the app opens the guide once the box's services are found.
     */
    public static ActivityController<GuideTwoActivity> openGuide() {
        // reset runs before every open, so no test depends on what an earlier test left in
        // GuideHost.
        GuideHost.reset();
        return GuideHost.openGuide();
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both "now", and the meta state is 0. The event is
        // recycled right after dispatch, so no view may keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Puts a finger on the pad and holds it until the app has taken it: the pad vibrates as it does. */
    public static void press(View pad, float x, float y) {
        // The reset comes first so that a vibration left by an earlier press cannot satisfy the
        // wait below.
        ShadowVibrator.reset();
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(TestHost.await(() -> shadowOf(vibrator).isVibrating(), 20000));
    }

    /**
     * Taps a button: the finger lifts once the box has the press, since the app sends only the
     * last of the keys queued together; the main looper stands meanwhile, so no long press starts.
     */
    public static void tap(LedBox box, View button) throws InterruptedException {
        // The count taken before the touch makes the loop wait for a new event, not one sent
        // earlier.
        int before = box.getKeyEvents().size();
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        long end = System.currentTimeMillis() + 20000;
        while (box.getKeyEvents().size() == before) {
            // It fails the test after 20 seconds instead of hanging while the box never gets the
            // press.
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        // before + 2 means the box has both the press and the lift of this button.
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= before + 2, 20000));
    }

    public static String keys(List<int[]> events) {
        List<String> list = new ArrayList<>();
        // Only the first three values of each event are used. For example, {23,0,0} and {23,1,0}
        // give "[23,0,0, 23,1,0]".
        for (int[] e : events) list.add(e[0] + "," + e[1] + "," + e[2]);
        return list.toString();
    }

    @Test
    public void controllerTabSendsPadAndButtonKeys() throws Exception {
        LedBox box = TestHost.startBox();
        ActivityController<GuideTwoActivity> guide = openGuide();
        GuideTwoActivity activity = guide.get();
        activity.findViewById(R.id.guide_controller).performClick();
        // The pad is looked up on every poll, because it exists only once the tab has been shown.
        assertTrue(TestHost.await(() -> activity.findViewById(R.id.view_sliding_box_view) != null
                && activity.findViewById(R.id.view_sliding_box_view).isShown(), 20000));
        View pad = activity.findViewById(R.id.view_sliding_box_view);

        // tap: OK
        press(pad, 300, 300);
        // With no move between the down and the up, the touch counts as a tap, which sends OK's
        // press and lift.
        touch(pad, MotionEvent.ACTION_UP, 300, 300);
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= 2, 20000));
        assertEquals("[23,0,0, 23,1,0]", keys(box.getKeyEvents()));

        // swipe left
        press(pad, 400, 300);
        // The move goes 200 px left and 20 px down, so the horizontal axis is longer and the key
        // is 21.
        touch(pad, MotionEvent.ACTION_MOVE, 200, 320);
        touch(pad, MotionEvent.ACTION_UP, 200, 320);
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= 4, 20000));
        assertEquals("[21,0,0, 21,1,0]", keys(box.getKeyEvents().subList(2, 4)));

        // hold: OK is pressed again and again until the finger lifts, then lifted once
        press(pad, 300, 300);
        // Six events means at least one repeated OK press has arrived while the finger is still
        // down.
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= 6, 20000));
        touch(pad, MotionEvent.ACTION_UP, 300, 300);
        assertTrue(TestHost.await(() -> keys(box.getKeyEvents()).endsWith("23,1,0]"), 20000));
        String held = keys(box.getKeyEvents().subList(4, box.getKeyEvents().size()));
        // The events from index 4 onward must be one press, one or more repeated presses, and a
        // single lift.
        assertTrue(held, held.matches("\\[23,0,0, (23,0,0, )+23,1,0\\]"));

        // buttons: press and lift of power, home, back, menu, volume up and down
        int[] ids = {R.id.iv_power, R.id.iv_home, R.id.iv_back, R.id.iv_menu, R.id.iv_volume_up, R.id.iv_volume_down};
        // The count taken before the buttons limits the comparison below to the buttons' own keys.
        int before = box.getKeyEvents().size();
        for (int id : ids) {
            View button = activity.findViewById(id);
            assertNotNull(button);
            tap(box, button);
        }
        // The volume key codes depend on MainActivity.mIs4K: 141 and 140 when it is set, 24 and 25
        // otherwise.
        String vol = MainActivity.mIs4K ? "141" : "24";
        String volDown = MainActivity.mIs4K ? "140" : "25";
        assertEquals("[26,0,0, 26,1,0, 3,0,0, 3,1,0, 4,0,0, 4,1,0, 82,0,0, 82,1,0, "
                        + vol + ",0,0, " + vol + ",1,0, " + volDown + ",0,0, " + volDown + ",1,0]",
                keys(box.getKeyEvents().subList(before, box.getKeyEvents().size())));
    }

    private static GuideTwoActivity openControllerTab() {
        // These are the same steps that begin controllerTabSendsPadAndButtonKeys, so each test
        // that uses them starts from a shown pad.
        GuideTwoActivity activity = openGuide().get();
        activity.findViewById(R.id.guide_controller).performClick();
        assertTrue(TestHost.await(() -> activity.findViewById(R.id.view_sliding_box_view) != null
                && activity.findViewById(R.id.view_sliding_box_view).isShown(), 20000));
        return activity;
    }

    /** A swipe's key is the longer axis' direction (a tie goes vertical); under 100 px it is OK. */
    @Test
    public void swipeDirectionFollowsTheLongerAxis() throws Exception {
        LedBox box = TestHost.startBox();
        View pad = openControllerTab().findViewById(R.id.view_sliding_box_view);
        // Traced through the rule: {60,90} stays under 100 px and gives OK (23); {150,20} is
        // horizontal and gives 22; {-40,-150} is vertical and gives 19; {-150,150} ties, goes
        // vertical and gives 20.
        int[][] moves = {{60, 90}, {150, 20}, {-40, -150}, {-150, 150}};
        for (int[] move : moves) {
            // Each move waits for its own pair of events before the next press, so the keys cannot
            // interleave.
            int before = box.getKeyEvents().size();
            press(pad, 300, 300);
            touch(pad, MotionEvent.ACTION_MOVE, 300 + move[0], 300 + move[1]);
            touch(pad, MotionEvent.ACTION_UP, 300 + move[0], 300 + move[1]);
            assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= before + 2, 20000));
        }
        assertEquals("[23,0,0, 23,1,0, 22,0,0, 22,1,0, 19,0,0, 19,1,0, 20,0,0, 20,1,0]", keys(box.getKeyEvents()));
    }

    /** A held button is pressed again and again until the finger lifts; then it is lifted once and stops. */
    @Test
    public void heldButtonRepeatsUntilLifted() throws Exception {
        LedBox box = TestHost.startBox();
        GuideTwoActivity activity = openControllerTab();
        View power = activity.findViewById(R.id.iv_power);
        // Power is only pressed here. It is lifted after the repeats have been seen.
        touch(power, MotionEvent.ACTION_DOWN, 5, 5);
        // the touch's press, the long press's, then the repeats
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= 3, 20000));
        touch(power, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(TestHost.await(() -> keys(box.getKeyEvents()).endsWith("26,1,0]"), 20000));
        // Home held next, past its long press: the repeats after Power's lift are Home's alone.
        int lifted = box.getKeyEvents().size();
        View home = activity.findViewById(R.id.iv_home);
        touch(home, MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= lifted + 3, 20000));
        touch(home, MotionEvent.ACTION_UP, 5, 5);
        String sent = keys(box.getKeyEvents());
        // Power must have at least three presses and then a lift. Home's three presses follow, and
        // ".*" allows whatever Home sends after them.
        assertTrue(sent, sent.matches("\\[26,0,0, 26,0,0, (26,0,0, )+26,1,0, 3,0,0, 3,0,0, 3,0,0.*"));
    }

    /** A BOX model (not 4K) gets Android's volume keys, and its Device tab shows no version rows. */
    @Test
    public void boxModelGetsAndroidVolumeKeys() throws Exception {
        LedBox box = TestHost.startBox();
        box.setName("Absen-CP-BOX-01");
        // the app keeps the name of a box it linked from the list
        MmkvHelper.getInstance().putString(BoxRadio.ADDRESS, box.getName());
        GuideTwoActivity activity = openControllerTab();
        for (int id : new int[]{R.id.iv_volume_up, R.id.iv_volume_down}) tap(box, activity.findViewById(id));
        // On this model the volume keys are 24 and 25, whatever the 4K path would send.
        assertEquals("[24,0,0, 24,1,0, 25,0,0, 25,1,0]", keys(box.getKeyEvents()));
        activity.findViewById(R.id.guide_device).performClick();
        // Waiting for the card count of "4" makes sure the device info has arrived before the
        // hidden rows are checked.
        assertTrue(TestHost.await(() -> activity.findViewById(R.id.device_recv_card_num) != null
                && "4".equals(((android.widget.TextView) activity.findViewById(R.id.device_recv_card_num)).getText().toString()), 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.soc_ver_inf).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.send_card_ver_inf).getVisibility());
    }
}
