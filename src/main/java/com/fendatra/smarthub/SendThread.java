/*
 * Runs a background loop that drains a SimpleProtocolCmdQueue and passes each command's
 * generateBleMsg output to ProtMsgCMD.ProtSendNew. Other threads call pushSendMessage, which also
 * clears stopSend. setStopSend(true) and shutdownThread both empty the queue, and shutdownThread
 * also ends the loop. Each run of queued commands with the same protocol type is merged so only
 * its newest command is sent.
 */
package com.fendatra.smarthub;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.util.SimpleProtocolCMD;
import com.fendatra.smarthub.util.SimpleProtocolCmdQueue;

import java.util.Iterator;

public class SendThread extends Thread {
    private final String TAG = "SendThread";
    /**
     * Volatile so the loop sees changes made by other threads without locking.
     */
    private volatile boolean isShutdown = false;
    private volatile boolean stopSend = false;
    private SimpleProtocolCmdQueue simpleProtocolCmdQueue = null;

    public SendThread() {
        simpleProtocolCmdQueue = new SimpleProtocolCmdQueue();
    }

    public void shutdownThread() {
        this.isShutdown = true;
        simpleProtocolCmdQueue.clear();
    }

    public synchronized void setStopSend(boolean stop) {
        this.stopSend = stop;
        if (stopSend) {
            simpleProtocolCmdQueue.clear();
        }
    }

    public synchronized void pushSendMessage(SimpleProtocolCMD cmd) {
        LogUtils.i(TAG, "pushSendMessage " + cmd.getProtocolType() + " " + cmd.getValue());
        simpleProtocolCmdQueue.push(cmd);
        // Clearing stopSend after the push means a new command resumes a sender that was stopped.
        stopSend = false;
    }

    @Override
    public void run() {
        super.run();
        // Each pass sleeps about 1 ms inside sendMsg, so the loop polls rather than blocks.
        while (!isShutdown) {
            sendMsg();
        }
    }

    /**
     * For a queue A1, A2, B1 whose types are A, A and B, pop takes A1. The loop replaces it with
     * A2 and removes A2, then stops at B1, so only A2 is sent and B1 waits for the next pass.
     */
    private void sendMsg() {
        if ((!stopSend) && (!simpleProtocolCmdQueue.isQueueEmpty())) {
            SimpleProtocolCMD simpleProtocolCMD = null;
            try {
                simpleProtocolCMD = simpleProtocolCmdQueue.pop();
                Iterator<SimpleProtocolCMD> it = simpleProtocolCmdQueue.iterable();
                LogUtils.e("iterator size:" + simpleProtocolCmdQueue.queueLength());
                // collapse consecutive commands of the same type into the latest one
                while (it.hasNext()) {
                    SimpleProtocolCMD next = it.next();
                    if (next.getProtocolType() != simpleProtocolCMD.getProtocolType()) {
                        break;
                    }
                    simpleProtocolCMD = next;
                    it.remove();
                    // A fresh iterator is taken after each removal, so the next check starts again
                    // at the new head of the queue.
                    it = simpleProtocolCmdQueue.iterable();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(TAG, "error:" + e.getMessage());
            }


            // stopSend is checked again because setStopSend may have run after the pop; a command
            // popped in that window is dropped.
            if (simpleProtocolCMD != null && !stopSend) {
                ProtMsgCMD.ProtSendNew(simpleProtocolCMD.generateBleMsg());
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
