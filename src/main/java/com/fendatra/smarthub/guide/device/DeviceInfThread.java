/*
 * Runs two blocking request/reply exchanges with the box on its own thread and reports each result
 * to the UI through DeviceFragment's handler. Each step builds a fresh ProtMsgCMD and reads the
 * parsed reply through static ProtMsgCMD fields and m_currSN. isShutdown is checked before each
 * step and before each post, so a stop set through shutDown suppresses later results, yet the
 * close message is always sent.
 */
package com.fendatra.smarthub.guide.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.guide.DeviceFragment;
import com.fendatra.smarthub.guide.ScreenFragment;
import com.fendatra.smarthub.protocol.ProtMsgCMD;

/**
 * 查询设备信息：SoC 与发送卡版本（硬件版本），以及接收卡数量。
 * Runs one pass and posts the results to DeviceFragment's handler: HANDLER_WHAT_HAR with
 * {SoC version, send card version} ("Unknown" for one the box did not give), HANDLER_WHAT_REN with
 * the receive card count, HANDLER_WHAT_SENDCARD_OK when the send card answered the count, and
 * HANDLER_WHAT_CLOSE_THREAD, with this thread as its obj, at the end.
 */
public class DeviceInfThread extends Thread {
    private static final String TAG = "DeviceInfThread";
    private Context mContext;
    private Handler mHandler;
    /**
     * volatile so that a shutDown called from another thread is seen by this one.
     */
    private volatile boolean isShutdown = false;

    public DeviceInfThread(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    public void shutDown(boolean isShutdown) {
        this.isShutdown = isShutdown;
    }

    @Override
    public void run() {
        super.run();
        try {
            // 查询硬件版本：RMCUAPP 为 SoC 版本，FPGA 为发送卡版本
            if (!isShutdown) {
                LogUtils.i(TAG, "1、查询硬件版本");
                ProtMsgCMD mCmd = new ProtMsgCMD(mHandler);
                // Both slots start as Unknown, so the UI gets a value for each even when the query
                // fails.
                String[] datas = new String[]{"Unknown", "Unknown"};
                if (mCmd.ProtSendRecv("SHz01R0,ABS+GTVER?$")) {
                    int rt = ProtMsgCMD.ProtGetSysVer(mCmd.m_currSN);
                    // rt is a bit set: bit 0 means the SoC version was parsed and bit 1 the send
                    // card version. rt 3 fills both slots; rt 2 fills only the second.
                    if (rt > 0 && (rt & 0x01) != 0) {
                        datas[0] = ProtMsgCMD.mMcuVer;
                    }
                    if (rt > 0 && (rt & 0x02) != 0) {
                        datas[1] = ProtMsgCMD.mFpgaVer;
                    }
                } else {
                    LogUtils.i(TAG, "  查询硬件版本：错误！");
                }
                // Checked again after the blocking exchange, since a stop may have been asked for
                // while it ran.
                if (!isShutdown) {
                    ScreenFragment.mySendMessage(mHandler, DeviceFragment.HANDLER_WHAT_HAR, datas);
                }
            }

            // 查询接收卡数量，发送卡应答即在线
            if (!isShutdown) {
                LogUtils.i(TAG, "2、查询接收卡数量");
                ProtMsgCMD mCmd = new ProtMsgCMD(mHandler);
                if (mCmd.ProtSendRecv("SHz01R0,ABS+GTINF=absen,NUM,$")) {
                    int num = ProtMsgCMD.ProtGetBoxNum(mCmd.m_currSN);
                    LogUtils.i(TAG, "  接收卡数量：" + num);
                    if (!isShutdown) {
                        // Any reply counts as the send card being online, even when the count
                        // cannot be read.
                        ScreenFragment.mySendMessage(mHandler, DeviceFragment.HANDLER_WHAT_SENDCARD_OK, 0);
                        // A negative count is not posted.
                        if (num >= 0) {
                            ScreenFragment.mySendMessage(mHandler, DeviceFragment.HANDLER_WHAT_REN, num);
                        }
                    }
                } else {
                    LogUtils.i(TAG, "  查询接收卡数量：错误！");
                }
            }
        } catch (InterruptedException e) {
            // An interrupt skips the remaining steps but still falls through to the close message
            // below.
            e.printStackTrace();
        }
        // 通知界面线程已结束
        LogUtils.i(TAG, "关闭线程");
        Message message = Message.obtain();
        message.what = DeviceFragment.HANDLER_WHAT_CLOSE_THREAD;
        // The thread itself goes as obj so the handler can tell which thread ended.
        message.obj = this;
        mHandler.sendMessage(message);
    }
}
