package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fendatra.smarthub.BlueListActivity;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.box.LedBox;

/**
 * Job 4 of issue 5: the Controller tab of the guide sends the slide pad's and the buttons' keys to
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
        opened.add(controller);
        return controller;
    }

    public static void leave() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).close();
        opened.clear();
    }

    /**
     * From the app's start as a user connects: More, search, the box in the list; returns the
     * guide the app starts once the box's services are discovered.
     */
    public static Intent connect() {
        // the phone's Bluetooth is on, and its active network is its Wi-Fi, named as Android names it
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ActivityController<MainActivity> main = open(TestHost.startApp());
        main.get().findViewById(R.id.bar_more).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.ad_search).performClick();
        Intent list = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BlueListActivity.class.getName(), list.getComponent().getClassName());
        ActivityController<BlueListActivity> blue = open(Robolectric.buildActivity(BlueListActivity.class, list).setup());
        ListView devices = blue.get().findViewById(R.id.device_listview);
        assertTrue(TestHost.await(() -> devices.getChildCount() > 0, 10000));
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        Intent[] guide = new Intent[1];
        assertTrue(TestHost.await(() -> (guide[0] = startedGuide(blue.get(), main.get())) != null, 10000));
        return guide[0];
    }

    public static ActivityController<GuideTwoActivity> openGuide() {
        return open(Robolectric.buildActivity(GuideTwoActivity.class, connect()).setup());
    }

    private static Intent startedGuide(Activity... activities) {
        for (Activity activity : activities) {
            Intent intent;
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                if (GuideTwoActivity.class.getName().equals(intent.getComponent().getClassName())) return intent;
            }
        }
        return null;
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Holds the finger down this long, with the main looper and the clock going on. */
    public static void hold(long ms) {
        TestHost.await(() -> false, ms);
    }

    public static String keys(List<int[]> events) {
        List<String> list = new ArrayList<>();
        for (int[] e : events) list.add(e[0] + "," + e[1] + "," + e[2]);
        return list.toString();
    }

    @Test
    public void controllerTabSendsPadAndButtonKeys() throws Exception {
        LedBox box = TestHost.startBox();
        ActivityController<GuideTwoActivity> guide = openGuide();
        GuideTwoActivity activity = guide.get();
        activity.findViewById(R.id.guide_controller).performClick();
        assertTrue(TestHost.await(() -> activity.findViewById(R.id.view_sliding_box_view) != null
                && activity.findViewById(R.id.view_sliding_box_view).isShown(), 5000));
        View pad = activity.findViewById(R.id.view_sliding_box_view);

        // tap: OK
        touch(pad, MotionEvent.ACTION_DOWN, 300, 300);
        hold(50);
        touch(pad, MotionEvent.ACTION_UP, 300, 300);
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= 2, 3000));
        assertEquals("[23,0,0, 23,1,0]", keys(box.getKeyEvents()));

        // swipe left
        touch(pad, MotionEvent.ACTION_DOWN, 400, 300);
        touch(pad, MotionEvent.ACTION_MOVE, 200, 320);
        hold(50);
        touch(pad, MotionEvent.ACTION_UP, 200, 320);
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= 4, 3000));
        assertEquals("[21,0,0, 21,1,0]", keys(box.getKeyEvents().subList(2, 4)));

        // hold: OK is pressed again and again until the finger lifts, then lifted once
        touch(pad, MotionEvent.ACTION_DOWN, 300, 300);
        hold(1000);
        touch(pad, MotionEvent.ACTION_UP, 300, 300);
        assertTrue(TestHost.await(() -> keys(box.getKeyEvents()).endsWith("23,1,0]"), 3000));
        String held = keys(box.getKeyEvents().subList(4, box.getKeyEvents().size()));
        assertTrue(held, held.matches("\\[23,0,0, (23,0,0, )+23,1,0\\]"));

        // buttons: press and lift of power, home, back, menu, volume up and down
        int[] ids = {R.id.iv_power, R.id.iv_home, R.id.iv_back, R.id.iv_menu, R.id.iv_volume_up, R.id.iv_volume_down};
        int before = box.getKeyEvents().size();
        for (int id : ids) {
            View button = activity.findViewById(id);
            assertNotNull(button);
            touch(button, MotionEvent.ACTION_DOWN, 5, 5);
            hold(60);
            touch(button, MotionEvent.ACTION_UP, 5, 5);
            hold(60);
        }
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= before + 12, 3000));
        String vol = MainActivity.mIs4K ? "141" : "24";
        String volDown = MainActivity.mIs4K ? "140" : "25";
        assertEquals("[26,0,0, 26,1,0, 3,0,0, 3,1,0, 4,0,0, 4,1,0, 82,0,0, 82,1,0, "
                        + vol + ",0,0, " + vol + ",1,0, " + volDown + ",0,0, " + volDown + ",1,0]",
                keys(box.getKeyEvents().subList(before, box.getKeyEvents().size())));
    }

    private static GuideTwoActivity openControllerTab() {
        GuideTwoActivity activity = openGuide().get();
        activity.findViewById(R.id.guide_controller).performClick();
        assertTrue(TestHost.await(() -> activity.findViewById(R.id.view_sliding_box_view) != null
                && activity.findViewById(R.id.view_sliding_box_view).isShown(), 5000));
        return activity;
    }

    /** A swipe's key is the longer axis' direction (a tie goes vertical); under 100 px it is OK. */
    @Test
    public void swipeDirectionFollowsTheLongerAxis() throws Exception {
        LedBox box = TestHost.startBox();
        View pad = openControllerTab().findViewById(R.id.view_sliding_box_view);
        int[][] moves = {{60, 90}, {150, 20}, {-40, -150}, {-150, 150}};
        for (int[] move : moves) {
            int before = box.getKeyEvents().size();
            touch(pad, MotionEvent.ACTION_DOWN, 300, 300);
            touch(pad, MotionEvent.ACTION_MOVE, 300 + move[0], 300 + move[1]);
            hold(50);
            touch(pad, MotionEvent.ACTION_UP, 300 + move[0], 300 + move[1]);
            assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= before + 2, 3000));
            hold(50);
        }
        assertEquals("[23,0,0, 23,1,0, 22,0,0, 22,1,0, 19,0,0, 19,1,0, 20,0,0, 20,1,0]", keys(box.getKeyEvents()));
    }

    /** A held button is pressed again and again until the finger lifts; then it is lifted once and stops. */
    @Test
    public void heldButtonRepeatsUntilLifted() throws Exception {
        LedBox box = TestHost.startBox();
        View power = openControllerTab().findViewById(R.id.iv_power);
        touch(power, MotionEvent.ACTION_DOWN, 5, 5);
        hold(1500);
        touch(power, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(TestHost.await(() -> keys(box.getKeyEvents()).endsWith("26,1,0]"), 3000));
        hold(600);
        String sent = keys(box.getKeyEvents());
        assertTrue(sent, sent.matches("\\[26,0,0, 26,0,0, (26,0,0, )+26,1,0\\]"));
    }

    /** A BOX model (not 4K) gets Android's volume keys, and its Device tab shows no version rows. */
    @Test
    public void boxModelGetsAndroidVolumeKeys() throws Exception {
        LedBox box = TestHost.startBox();
        box.setName("Absen-CP-BOX-01");
        GuideTwoActivity activity = openControllerTab();
        for (int id : new int[]{R.id.iv_volume_up, R.id.iv_volume_down}) {
            View button = activity.findViewById(id);
            touch(button, MotionEvent.ACTION_DOWN, 5, 5);
            hold(60);
            touch(button, MotionEvent.ACTION_UP, 5, 5);
            hold(60);
        }
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() >= 4, 3000));
        assertEquals("[24,0,0, 24,1,0, 25,0,0, 25,1,0]", keys(box.getKeyEvents()));
        activity.findViewById(R.id.guide_device).performClick();
        assertTrue(TestHost.await(() -> activity.findViewById(R.id.device_recv_card_num) != null
                && "4".equals(((android.widget.TextView) activity.findViewById(R.id.device_recv_card_num)).getText().toString()), 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.soc_ver_inf).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.send_card_ver_inf).getVisibility());
    }
}
