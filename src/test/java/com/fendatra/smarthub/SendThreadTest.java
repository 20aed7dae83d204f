package com.fendatra.smarthub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.util.SimpleProtocolCMDWithMulParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.box.LedBox;

/** The remote control's sender: unframed commands over Bluetooth LE, queued ones of a kind merged. */
@RunWith(RobolectricTestRunner.class)
public class SendThreadTest {
    /**
     * Filled with the three ints of each event by SimpleProtocolCMDWithMulParams.
     */
    private static final String KEY_EVENT = "KEY_EVENT=%d,%d,%d";
    /**
     * Kept in a field so tearDown can stop the app even when an assertion fails midway.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) TestHost.stopApp(controller);
        TestHost.stopBox();
    }

    /**
     * Key events queued before the sender runs collapse into the latest (the queue's iterator
     * takes the others out); that one, and one pushed later, reach the box.
     */
    @Test
    public void queuedKeyEventsCollapseToTheLatestAndReachTheBox() throws Exception {
        LedBox box = TestHost.startBox();
        controller = TestHost.startApp();
        assertTrue(TestHost.linkBle(controller.get()));
        ProtMsgCMD.initHandler(new Handler(Looper.getMainLooper()));   // as the guide screens do

        SendThread sender = new SendThread();
        sender.pushSendMessage(new SimpleProtocolCMDWithMulParams(KEY_EVENT, new int[]{19, 0, 0}));
        sender.pushSendMessage(new SimpleProtocolCMDWithMulParams(KEY_EVENT, new int[]{20, 0, 0}));
        sender.pushSendMessage(new SimpleProtocolCMDWithMulParams(KEY_EVENT, new int[]{21, 0, 0}));
        // Three events of one kind are queued before start, so the first send sees all of them and
        // only 21 reaches the box; the wait is for exactly one event.
        sender.start();
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() == 1, 20000));
        // Pushed after the first send has gone out, so there is nothing queued to merge it with
        // and it arrives as its own event.
        sender.pushSendMessage(new SimpleProtocolCMDWithMulParams(KEY_EVENT, new int[]{23, 1, 0}));
        assertTrue(TestHost.await(() -> box.getKeyEvents().size() == 2, 20000));
        // The sender is shut down before the events are read, so nothing more is sent while they
        // are checked.
        sender.shutdownThread();

        List<int[]> events = box.getKeyEvents();
        assertArrayEquals(new int[]{21, 0, 0}, events.get(0));
        assertArrayEquals(new int[]{23, 1, 0}, events.get(1));
        assertEquals(2, events.size());
    }
}
