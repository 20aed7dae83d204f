package com.fendatra.smarthub;

import static com.fendatra.smarthub.guide.ControllerFragmentTest.keys;
import static com.fendatra.smarthub.guide.ControllerFragmentTest.press;
import static com.fendatra.smarthub.guide.ControllerFragmentTest.tap;
import static com.fendatra.smarthub.guide.ControllerFragmentTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.fendatra.smarthub.guide.ControllerFragmentTest;
import com.fendatra.smarthub.guide.GuideTwoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.box.LedBox;

/**
 * The two remote-control screens nothing starts still send their keys to the
 * box when started, over the link the app made.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlActivityTest {

    @After
    public void tearDown() {
        ControllerFragmentTest.leave();
        TestHost.stopBox();
    }

    /**
     * Counts the box's events, taps, then formats only the events that came after. For example,
     * with 2 events before and 4 after, only events 2 and 3 are formatted, so earlier presses
     * never show up in the result.
     */
    private static String pressAndLift(LedBox box, View view) throws InterruptedException {
        int before = box.getKeyEvents().size();
        tap(box, view);
        return keys(box.getKeyEvents().subList(before, box.getKeyEvents().size()));
    }

    @Test
    public void remoteControlScreensSendKeys() throws Exception {
        LedBox box = TestHost.startBox();
        ActivityController<GuideTwoActivity> guide = ControllerFragmentTest.openGuide();
        // The guide is paused and stopped as when another screen covers it; the link it made stays
        // for the screens opened next.
        guide.pause().stop();

        ActivityController<SlidingRemoteControlActivity> sliding =
                ControllerFragmentTest.open(Robolectric.buildActivity(SlidingRemoteControlActivity.class).setup());
        View pad = sliding.get().findViewById(R.id.view_sliding_box_view);
        // Pressing at (300,400), moving to y=200 and lifting is an upward swipe of 200 px, which
        // must give exactly one 19 press and one 19 lift.
        press(pad, 300, 400);
        touch(pad, MotionEvent.ACTION_MOVE, 310, 200);
        touch(pad, MotionEvent.ACTION_UP, 310, 200);
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= 2, 20000));
        assertEquals("[19,0,0, 19,1,0]", keys(box.getKeyEvents()));
        assertEquals("[3,0,0, 3,1,0]", pressAndLift(box, sliding.get().findViewById(R.id.iv_home)));
        sliding.close();

        ActivityController<RemoteControlActivity> remote = ControllerFragmentTest.open(Robolectric.buildActivity(RemoteControlActivity.class).setup());
        assertEquals("[23,0,0, 23,1,0]", pressAndLift(box, remote.get().findViewById(R.id.iv_center)));
        assertEquals("[22,0,0, 22,1,0]", pressAndLift(box, remote.get().findViewById(R.id.iv_right)));
        assertEquals("[26,0,0, 26,1,0]", pressAndLift(box, remote.get().findViewById(R.id.iv_power)));
    }

    /** A held button or pad press that the system cancels ends with a lift, and nothing repeats after it. */
    @Test
    public void cancelledHoldEndsWithALift() throws Exception {
        LedBox box = TestHost.startBox();
        ControllerFragmentTest.openGuide().pause().stop();
        ActivityController<SlidingRemoteControlActivity> sliding =
                ControllerFragmentTest.open(Robolectric.buildActivity(SlidingRemoteControlActivity.class).setup());
        View home = sliding.get().findViewById(R.id.iv_home);
        // The long click starts a hold that keeps sending; the wait for at least two events shows
        // it is running before the cancel.
        home.performLongClick();
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= 2, 20000));
        touch(home, MotionEvent.ACTION_CANCEL, 5, 5);
        assertStopsWith(box, "3,1,0");

        View pad = sliding.get().findViewById(R.id.view_sliding_box_view);
        // The count before the press lets the wait ask for two new events, however many the
        // earlier hold left behind.
        int before = box.getKeyEvents().size();
        press(pad, 300, 400);
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= before + 2, 20000));
        touch(pad, MotionEvent.ACTION_CANCEL, 300, 400);
        // A pad press without movement is sent as 23, so its cancelled hold must end with a 23
        // lift.
        assertStopsWith(box, "23,1,0");
    }

    /**
     * Waits until the latest event is the given lift, then checks that the count stays unchanged
     * for one second, so a hold that kept repeating after its lift fails here.
     */
    private static void assertStopsWith(LedBox box, String lift) throws InterruptedException {
        assertTrue(TestHost.await(() -> keys(box.getKeyEvents()).endsWith(lift + "]"), 20000));
        int count = box.getKeyEvents().size();
        Thread.sleep(1000);
        assertEquals(count, box.getKeyEvents().size());
    }
}
