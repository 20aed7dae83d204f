/*
 * Runs the older GuideActivity host after the app has already linked the box through
 * GuideTwoActivity. It checks that the controller pad sends a press and a release, and that the
 * device tab reads the box. The press, touch and key formatting helpers come from
 * ControllerFragmentTest, and the device check from DeviceFragmentTest. The teardown leaves the
 * controller helper's state and stops the box, so the next test starts with neither.
 */
package com.fendatra.smarthub.guide;

import static com.fendatra.smarthub.guide.ControllerFragmentTest.keys;
import static com.fendatra.smarthub.guide.ControllerFragmentTest.press;
import static com.fendatra.smarthub.guide.ControllerFragmentTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.fendatra.smarthub.R;
import com.fendatra.smarthub.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.box.LedBox;

/**
 * The older guide host, which nothing starts, shows the same tabs and they work
 * over the link the app made.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @After
    public void tearDown() {
        ControllerFragmentTest.leave();
        TestHost.stopBox();
    }

    @Test
    public void olderGuideHostsWorkingTabs() throws Exception {
        LedBox box = TestHost.startBox();
        ActivityController<GuideTwoActivity> guide = ControllerFragmentTest.openGuide();
        // The newer guide is paused and stopped but not closed, so the link it made stays up for
        // the older host to use.
        guide.pause().stop();

        ActivityController<GuideActivity> old = ControllerFragmentTest.open(Robolectric.buildActivity(GuideActivity.class).setup());
        GuideActivity activity = old.get();
        // Waits until this host's Screen tab has finished its start-up reads, so the pad's sends
        // do not share the link with them.
        assertTrue(TestHost.await(() -> GuideHost.screenRead(activity), 30000));
        activity.findViewById(R.id.guide_controller).performClick();
        assertTrue(TestHost.await(() -> activity.findViewById(R.id.view_sliding_box_view) != null
                && activity.findViewById(R.id.view_sliding_box_view).isShown(), 20000));
        View pad = activity.findViewById(R.id.view_sliding_box_view);
        press(pad, 300, 300);
        touch(pad, MotionEvent.ACTION_UP, 300, 300);
        // A press and a release at one point make two events; the await needs both before the
        // sequence is compared.
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= 2, 20000));
        // The events are compared as keys() formats them, press first and release second.
        assertEquals("[23,0,0, 23,1,0]", keys(box.getKeyEvents()));

        activity.findViewById(R.id.guide_device).performClick();
        // deviceTabRead drives this host's device tab against the same box and reports whether the
        // tab read it.
        assertTrue(DeviceFragmentTest.deviceTabRead(old, box));
    }
}
