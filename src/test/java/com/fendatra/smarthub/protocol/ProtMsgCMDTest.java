/*
 * Runs ProtMsgCMD's query-and-reply cycle against an LedBox started through TestHost. The first
 * test sends over a live Bluetooth LE link. The other two feed reply bytes straight to
 * ReceiveThread's singleton and do not link. Results are read through the static lookups
 * ProtGetSysBri, ProtGetSysCol and ProtGetListIndex, keyed by a command's serial m_currSN, and
 * through its fields m_send_num, m_recv_msgs and m_recv_statuses. Blocking sends run off the main
 * thread through TestHost.offMain, and waits for replies run through TestHost.await. Every command
 * posts to the same main-looper Handler.
 */
package com.fendatra.smarthub.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.ReceiveThread;
import com.fendatra.smarthub.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import standin.box.LedBox;

/**
 * Acknowledged commands: out over Bluetooth LE and back from the box, replies put back together
 * from notifications, and bad replies dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtMsgCMDTest {
    /**
     * The two queries the tests send; the box's replies to them are read back as brightness
     * through ProtGetSysBri and as colour temperature through ProtGetSysCol.
     */
    private static final String GET_BRI = "SHz01R0,ABS+GTBRI?$";
    private static final String GET_COL = "SHz01R0,ABS+GTCOL?$";

    private ActivityController<MainActivity> controller;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @After
    public void tearDown() throws Exception {
        // controller is still null when a test fails before startApp, so stopApp is skipped only
        // then; the box is stopped either way.
        if (controller != null) TestHost.stopApp(controller);
        TestHost.stopBox();
    }

    /** The brightness query goes out over Bluetooth LE and gives the box's value. */
    @Test
    public void brightnessQueryOverBluetoothGivesTheBoxValue() throws Exception {
        LedBox box = TestHost.startBox();
        box.setBrightness(73);
        controller = TestHost.startApp();
        // The link must be up before sending, since this test's reply comes back over Bluetooth LE
        // rather than being fed to ReceiveThread by hand.
        assertTrue(TestHost.linkBle(controller.get()));

        ProtMsgCMD cmd = new ProtMsgCMD(handler);
        // ProtSendRecv runs through offMain, whose boolean is ProtSendRecv's own; true means a
        // reply for this command was accepted.
        assertTrue(TestHost.offMain(() -> cmd.ProtSendRecv(GET_BRI), 20000));
        // The value is found by the command's serial: 73 set on the box comes back as 73.
        assertEquals(73, ProtMsgCMD.ProtGetSysBri(cmd.m_currSN));
        // One send means the first reply was taken, with no retry.
        assertEquals(1, cmd.m_send_num);
    }

    /**
     * Replies cut into 20-byte notifications (one holding the end of one reply and the start
     * of the next), and two whole replies in one notification, each reach their command. (Within
     * 50 ms ReceiveThread drops a piece equal to the burst's first one, so the pieces differ.)
     */
    @Test
    public void splitAndJoinedRepliesAreReassembled() throws Exception {
        LedBox box = TestHost.startBox();
        box.setBrightness(37);
        box.setColorTemp(5600);
        controller = TestHost.startApp();

        // Both commands are sent before any reply is fed, so two serials wait at once and each
        // reply must be matched to its own command; col goes first, and so its reply comes first
        // in the bytes.
        ProtMsgCMD col = pending(GET_COL);
        ProtMsgCMD bri = pending(GET_BRI);
        // 42 + 40 bytes: the third notification holds "\r\n" and the next reply's start
        byte[] replies = (box.handle(col.m_send_msg) + box.handle(bri.m_send_msg)).getBytes(StandardCharsets.UTF_8);
        // 42 + 40 = 82 bytes in 20-byte pieces make 20, 20, 20, 20 and 2, so the first reply ends
        // 2 bytes into the third piece and the second reply spans the last three.
        for (byte[] piece : LedBox.pieces(replies)) {
            ReceiveThread.getInstance().receiveMsg(piece);
        }
        // m_recv_msgs[0] stays null until a reply is accepted for that command, so await waits for
        // both, in whatever order they finish.
        assertTrue(TestHost.await(() -> bri.m_recv_msgs[0] != null && col.m_recv_msgs[0] != null, 20000));
        assertEquals(37, ProtMsgCMD.ProtGetSysBri(bri.m_currSN));
        assertEquals(5600, ProtMsgCMD.ProtGetSysCol(col.m_currSN));

        // 100 ms is past the 50 ms window, so the joined notification below is not compared with
        // the first piece of the earlier burst.
        Thread.sleep(100);  // a new burst
        box.setBrightness(12);
        // This time bri is sent before col, the reverse of the first half.
        ProtMsgCMD bri2 = pending(GET_BRI);
        ProtMsgCMD col2 = pending(GET_COL);
        // One notification holds both whole replies, so the receiver must split them where the
        // first ends.
        ReceiveThread.getInstance().receiveMsg(
                (box.handle(bri2.m_send_msg) + box.handle(col2.m_send_msg)).getBytes(StandardCharsets.UTF_8));
        assertTrue(TestHost.await(() -> bri2.m_recv_msgs[0] != null && col2.m_recv_msgs[0] != null, 20000));
        assertEquals(12, ProtMsgCMD.ProtGetSysBri(bri2.m_currSN));
        assertEquals(0, col2.m_recv_statuses[0]);
    }

    /**
     * A reply with a wrong checksum and one with an unknown serial are dropped, so the
     * query is sent three times and then fails.
     */
    @Test
    public void badRepliesAreDroppedAndTheQueryGivesUpAfterThreeTries() throws Exception {
        LedBox box = TestHost.startBox();
        controller = TestHost.startApp();   // no link: only the crafted replies come back

        // ProtInitMsg builds m_send_msg without sending it, so the box can answer it before
        // ProtSendRecv runs.
        ProtMsgCMD cmd = new ProtMsgCMD(handler);
        cmd.ProtInitMsg(GET_BRI);
        String reply = box.handle(cmd.m_send_msg);
        int hash = reply.indexOf('#');
        // The two characters before '#' become "01" if they read "00", and "00" otherwise, so they
        // always differ from the box's. A reply without '#' gives hash -1, and substring would
        // then throw.
        String badCrc = reply.substring(0, hash - 2) + (reply.startsWith("00", hash - 2) ? "01" : "00") + reply.substring(hash);
        ProtMsgCMD other = new ProtMsgCMD(handler);   // never sent: its serial is unknown
        other.ProtInitMsg(GET_BRI);
        String unknownSn = box.handle(other.m_send_msg);

        // The worker starts the feeder first and then blocks in ProtSendRecv; the feeder feeds
        // replies only once the command waits for an answer.
        boolean ok = TestHost.offMain(() -> {
            Thread feeder = new Thread(() -> {
                try {
                    while (ProtMsgCMD.ProtGetListIndex(cmd.m_currSN) < 0) Thread.sleep(1);
                } catch (InterruptedException e) {
                    // An interrupt ends the feeder without feeding anything.
                    return;
                }
                // Both replies are fed once, during the first try; with both dropped no try is
                // answered.
                ReceiveThread.getInstance().receiveMsg(badCrc.getBytes(StandardCharsets.UTF_8));
                ReceiveThread.getInstance().receiveMsg(unknownSn.getBytes(StandardCharsets.UTF_8));
            });
            feeder.start();
            return cmd.ProtSendRecv(GET_BRI);
        }, 20000);

        assertFalse(ok);
        assertEquals(3, cmd.m_send_num);
        assertNull(cmd.m_recv_msgs[0]);
        // -1 is what ProtGetSysBri gives for a serial with no accepted reply.
        assertEquals(-1, ProtMsgCMD.ProtGetSysBri(cmd.m_currSN));
    }

    /** A command waiting for its reply, as ProtSendRecv leaves it after a send. */
    private ProtMsgCMD pending(String text) {
        ProtMsgCMD cmd = new ProtMsgCMD(handler);
        // ProtInitMsg must come before ProtSendMsg, since the send uses the message it builds; the
        // reply is left for the test to feed.
        cmd.ProtInitMsg(text);
        cmd.ProtSendMsg();
        return cmd;
    }
}
