/*
 * Runs the screen-link sequence on a background thread and reports progress to an activity
 * Handler. run sends protocol commands through a fresh ProtMsgCMD at each step: show the OSD IDs,
 * query the box count, wait for the recognition result in ScreenFragment.gIrRst, send a location
 * table built from ScreenFragment.commandList, then send the end command, and finally post
 * HANDLER_WHAT_LLTHRST. State is shared through static ScreenFragment fields that run polls while
 * waiting for them to change. shutdownThread can be called from another thread to cut the
 * remaining steps short. getBoxPos and getBoxIDs read ScreenFragment.gBoxID and gBoxPos for one
 * box type.
 */
package com.fendatra.smarthub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.guide.ScreenFragment;
import com.fendatra.smarthub.protocol.Constants;
import com.fendatra.smarthub.protocol.ProtMsgCMD;

import java.util.Arrays;
import java.util.HashMap;

public class LinkLedThread extends Thread {

    /**
     * Static, so the totals add up across every LinkLedThread instance in the process; they change
     * only at the end of a run that was not shut down.
     */
    private static int mTotalCount;
    private static int mSuccessCount;
    private static int mFailCount;
    private final String TAG = "LinkLedThread";
    private final boolean mIsDebug = false;// 是否调试模式
    private final boolean mNeedDelay = false; // 是否需要延迟
    /**
     * Passed as the force flag to showTip for errors and for the final result, which are the only
     * tips that reach the activity.
     */
    private final boolean mIsForceTip = true; //是否在屏幕上显示提示信息
    private Handler mActivityHandler = null;
    private Context mContext = null;
    /**
     * Volatile because shutdownThread is called from another thread while run reads the flag in
     * its polling loop and at each later step.
     */
    private volatile boolean isShutdown = false;
    /**
     * Count of boxes per type key; getBoxPos and getBoxIDs size their arrays from it and use 0
     * when the key is absent.
     */
    private HashMap<String, Integer> boxsNumMaps = new HashMap<String, Integer>();  //  key: 箱体Type


    public LinkLedThread(Context context, Handler mHandler) {
        // 构造函数
        this.mActivityHandler = mHandler;
        this.mContext = context;

    }

    // 结束线程
    public void shutdownThread() {
        this.isShutdown = true;
    }

    // 执行入口
    @Override
    public void run() {
        super.run();
        try {
            long begin = System.currentTimeMillis();

            // Reset before the first command, so the SFz prefix and the skipped steps below apply
            // only if this static is set true again while run proceeds.
            Constants.isMultiHDMI = false;

            LogUtils.i(TAG, "2、启动OSD显示ID   【等待回复*N】" + (System.currentTimeMillis() - begin) + "ms");
            showTip(mContext.getResources().getString(R.string.startup_osd) + (System.currentTimeMillis() - begin) + "ms");

            String osd = "SHz01R0,ABS+GTCSI=absen,1,,$";
            if (Constants.isMultiHDMI) {
                osd = osd.replace("SHz", "SFz");
            }

            boolean result = false;
            ProtMsgCMD cmd = new ProtMsgCMD(mActivityHandler);
            result = cmd.ProtSendRecv(osd);

            // An interrupt during this 1 ms pause counts as an OSD failure rather than ending the
            // run.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = false;
            }
            // The OSD step also counts as done when gIrRst is already nonzero. A failure here only
            // raises a forced tip, and the sequence still goes on to the box-count query.
            if (result || (ScreenFragment.gIrRst != 0)) {
                LogUtils.i(TAG, "  OSD显示成功" + (System.currentTimeMillis() - begin) + "ms");
                showTip(mContext.getResources().getString(R.string.osd_dispaly_success) + (System.currentTimeMillis() - begin) + "ms");
            } else {
                LogUtils.i(TAG, "OSD显示ID：错误！" + (System.currentTimeMillis() - begin) + "ms");
                showTip(mContext.getResources().getString(R.string.osd_disaply_error) + (System.currentTimeMillis() - begin) + "ms", mIsForceTip);
            }

            LogUtils.i(TAG, "1、查询总体连接数量【等待回复*1】" + (System.currentTimeMillis() - begin) + "ms");
            showTip(mContext.getResources().getString(R.string.query_totalnum) + (System.currentTimeMillis() - begin) + "ms");
            cmd = new ProtMsgCMD(mActivityHandler);
            result = cmd.ProtSendRecv("SHz01R0,ABS+GTINF=absen,NUM,$");
            if (result) {
                // The count is parsed from the reply held in cmd.m_currSN; a negative value is
                // handled like a failed query.
                int rst = ProtMsgCMD.ProtGetBoxNum(cmd.m_currSN);
                // maxNum is stored even when it is negative. Only a value of 0 or more is posted
                // as HANDLER_WHAT_BOX.
                ScreenFragment.maxNum = rst;
                if (rst > -1) {
                    LogUtils.i(TAG, "箱体数量为：" + rst + " " + (System.currentTimeMillis() - begin) + "ms");
                    Message msg = Message.obtain();
                    msg.obj = rst;
                    msg.what = ScreenFragment.HANDLER_WHAT_BOX;
                    mActivityHandler.sendMessage(msg);
                    showTip(mContext.getResources().getString(R.string.query_boxesnum) + rst + (System.currentTimeMillis() - begin) + "ms");
                } else {
                    result = false;
                }
            }
            if (!result) {
                LogUtils.i(TAG, "  查询总体连接数量：错误！" + (System.currentTimeMillis() - begin) + "ms");
                showTip(mContext.getResources().getString(R.string.query_totalnum_error) + (System.currentTimeMillis() - begin) + "ms", mIsForceTip);
            }
            if (result && !isShutdown) {
                // Polls every 1 ms with no timeout. It exits only when gIrRst reaches 100 or the
                // error value -1, shutdownThread is called, or the thread is interrupted.
                while (ScreenFragment.gIrRst != ScreenFragment.IR_RESULT_OK && ScreenFragment.gIrRst != -1 && !isShutdown) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        result = false;
                        break;
                    }
                }
            }
            // gIrRst and commandList are read once here, and the remaining steps and the final
            // tally use these copies, not later changes to the statics.
            int retVal = ScreenFragment.gIrRst;
            String[] commands = ScreenFragment.commandList;
            if (result && !isShutdown) {
                if (retVal == ScreenFragment.IR_RESULT_OK) {
                    LogUtils.i(TAG, "  拍照识别成功！" + (System.currentTimeMillis() - begin) + "ms");
                    showTip(mContext.getResources().getString(R.string.discern_photo_success) + (System.currentTimeMillis() - begin) + "ms");
                } else if (retVal == -1) {
                    LogUtils.i(TAG, "  拍照识别错误！" + (System.currentTimeMillis() - begin) + "ms");
                    showTip(mContext.getResources().getString(R.string.discern_photo_error) + (System.currentTimeMillis() - begin) + "ms", mIsForceTip);
                    result = false;
                }
                // A null command list fails the run even when recognition reported success.
                if (commands == null) {
                    LogUtils.i(TAG, "  拍照识别结果为空！" + (System.currentTimeMillis() - begin) + "ms");
                    showTip(mContext.getResources().getString(R.string.discern_photo_null) + (System.currentTimeMillis() - begin) + "ms", mIsForceTip);
                    result = false;
                }
            }
            // Skipped when any earlier step failed, so in that case the end command below is sent
            // without a location table.
            if (result && !isShutdown && !Constants.isMultiHDMI) {
                LogUtils.i(TAG, "3、发送位置表【等待回复*N】" + (System.currentTimeMillis() - begin) + "ms");
                showTip(mContext.getResources().getString(R.string.send_locationtable) + (System.currentTimeMillis() - begin) + "ms");
                String sendPosStr = getLocationTable(commands);
                cmd = new ProtMsgCMD(mActivityHandler);
                result = cmd.ProtSendRecv(sendPosStr);

                if (result) {
                    LogUtils.i(TAG, "  发送位置表成功" + (System.currentTimeMillis() - begin) + "ms");
                    showTip(mContext.getResources().getString(R.string.send_locationtable_success) + (System.currentTimeMillis() - begin) + "ms");
                } else {
                    LogUtils.i(TAG, "  发送位置表：错误！" + (System.currentTimeMillis() - begin) + "ms");
                    showTip(mContext.getResources().getString(R.string.send_locationtable_error) + (System.currentTimeMillis() - begin) + "ms", mIsForceTip);
                }
            }
            // Runs whatever result is. The reply window is 300 ms per command, so 5 commands give
            // 1500 ms, or 10000 ms with no commands. The end command is retried one second after
            // each failed attempt, and at least one attempt is made. result is overwritten here,
            // so the final tally reflects this step.
            if (!Constants.isMultiHDMI) {
                LogUtils.i(TAG, "4、发送结束【等待回复*N】" + (System.currentTimeMillis() - begin) + "ms");
                showTip(mContext.getResources().getString(R.string.end_of_sending) + (System.currentTimeMillis() - begin) + "ms");
                long waitStart = System.currentTimeMillis();
                long interval = 10000;
                if (commands != null && commands.length > 0) {
                    interval = 300 * commands.length;
                }
                Log.i(TAG, "run: 发送位置表后等待时间 " + interval);
                while ((waitStart + interval) > System.currentTimeMillis()) {
                    cmd = new ProtMsgCMD(mActivityHandler);
                    result = cmd.ProtSendRecv("SHz01R0,ABS+GTCSI=absen,3,,$");
                    if (result) {
                        LogUtils.i(TAG, "  发送结束成功 " + (System.currentTimeMillis() - begin) + "ms");
                        showTip(mContext.getResources().getString(R.string.end_sending_success) + (System.currentTimeMillis() - begin) + "ms");
                        break;
                    }
                    // An interrupt here goes to the outer catch, which skips the counters but
                    // still posts HANDLER_WHAT_LLTHRST.
                    Thread.sleep(1000);
                }
                if (!result) {
                    LogUtils.i(TAG, "  发送结束：错误！" + (System.currentTimeMillis() - begin) + "ms");
                    showTip(mContext.getResources().getString(R.string.end_sending_error), mIsForceTip);
                }
            }
            // 关闭线程
            LogUtils.i(TAG, "关闭线程" + (System.currentTimeMillis() - begin) + "ms");

            // A run cut short by shutdownThread is not counted and shows no result tip or toast.
            if (!isShutdown) {
                mTotalCount++;
                // Success needs both the last command result and a recognition result of
                // IR_RESULT_OK.
                if (result && retVal == ScreenFragment.IR_RESULT_OK) {
                    mSuccessCount++;
                    LogUtils.i(TAG, "Result:totalCount->" + mTotalCount + " successCount->" + mSuccessCount + " failCount->" + mFailCount);
                    Log.i(TAG, "run: 固化时间更新");
                    // saveFlag receives the time of this successful link.
                    ScreenFragment.saveFlag = System.currentTimeMillis();
                    String resultStr = mContext.getResources().getString(R.string.screen_connected_successfully);
                    showTip(resultStr + "\n", mIsForceTip);
                    myToast(resultStr);
                } else {
                    mFailCount++;
                    LogUtils.i(TAG, "Result:totalCount->" + mTotalCount + " successCount->" + mSuccessCount + " failCount->" + mFailCount);
                    // gIrRst is reset to 0 only on failure; after a success it keeps IR_RESULT_OK.
                    ScreenFragment.gIrRst = 0;
                    // Recognition succeeded, so the failure came from a command exchange and is
                    // reported as a communication error.
                    if (retVal == ScreenFragment.IR_RESULT_OK) {
                        showTip(mContext.getResources().getString(R.string.communication_error) + "\n", mIsForceTip);
                        myToast(mContext.getResources().getString(R.string.communication_error));
                        LogUtils.i(TAG, mContext.getResources().getString(R.string.communication_error));
                    } else {
                        // 连接屏幕失败
                        showTip(mContext.getResources().getString(R.string.connecting_screen_failed) + "\n", mIsForceTip);
                        myToast(mContext.getResources().getString(R.string.connecting_screen_failed));
                    }
                }
            }

            // HANDLER_WHAT_LLTHRST tells the activity the thread is done. It is also sent on
            // InterruptedException. Any other exception leaves run without sending it.
            Message close = Message.obtain();
            close.what = ScreenFragment.HANDLER_WHAT_LLTHRST;
            mActivityHandler.sendMessage(close);
        } catch (InterruptedException e) {
            LogUtils.i(TAG, "InterruptedException:" + e.getMessage());
            e.printStackTrace();
            Message close = Message.obtain();
            close.what = ScreenFragment.HANDLER_WHAT_LLTHRST;
            mActivityHandler.sendMessage(close);
        }
    }

    // 获取位置表字符串
    private String getLocationTable(String[] commandList) {
        // Builds the GTCSI prefix with argument 2 and the entry count, then each entry followed by
        // a comma, closed by '$'; for example, entries {"a","b"} give
        // "SHz01R0,ABS+GTCSI=absen,2,2,a,b,$". A null array would throw, which run avoids by
        // checking commands first.
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("SHz01R0,ABS+GTCSI=absen,2,%d,", commandList.length));
        for (int i = 0; i < commandList.length; i++) {
            builder.append(String.format("%s,", commandList[i]));
        }
        builder.append("$");
        return builder.toString();
    }

    /**
     * Returns the positions of boxes whose type, gBoxID[i][0], equals key.charAt(2), in gBoxID
     * order, one row per box, up to the stored count for key. Rows start as -1, and any exception
     * during copying is printed and the partly filled array is returned.
     */
    public int[][] getBoxPos(String key) {
        int nums = 0;
        if (boxsNumMaps.containsKey(key)) {
            nums = boxsNumMaps.get(key);
        }
        int[][] mBoxsPos = new int[nums][2];
        // mMinX tracks the smallest column-1 value copied; changeMinX makes the first copied value
        // replace the initial 1.
        int mMinX = 1;
        boolean changeMinX = false;
        for (int i = 0; i < mBoxsPos.length; i++) {
            Arrays.fill(mBoxsPos[i], -1);
        }
        int index = 0;
        try {
            for (int i = 0; i < ScreenFragment.gBoxID.length; i++) {
                if (index < nums) {
                    // 箱体类型相同
                    if (key.charAt(2) == ScreenFragment.gBoxID[i][0]) {
                        for (int j = 0; j < ScreenFragment.gBoxPos[i].length; j++) {
                            LogUtils.d(TAG, "getBoxPos: index " + index + ", " + ScreenFragment.gBoxPos[i][j]);
                            mBoxsPos[index][j] = ScreenFragment.gBoxPos[i][j];
                            if (j == 1) {
                                if (!changeMinX || mBoxsPos[index][j] < mMinX) {
                                    mMinX = mBoxsPos[index][j];
                                    changeMinX = true;
                                }
                            }
                        }
                        index++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
// 箱体坐标最小值机选为1
        for (int i = 0; i < mBoxsPos.length; i++) {
            for (int j = 0; j < mBoxsPos[i].length; j++) {
                if (j == 1) {
                    mBoxsPos[i][j] = mBoxsPos[i][j] - mMinX + 1;
                }
            }
        }
        return mBoxsPos;
    }

    /**
     * Copies the gBoxID rows of the matching type, in order, into an array one row longer than the
     * stored count, with three columns per row; rows left without a match stay all -1.
     */
    public int[][] getBoxIDs(String key) {
        int nums = 0;
        if (boxsNumMaps.containsKey(key)) {
            nums = boxsNumMaps.get(key);
        }
        nums += 1;
        int[][] mBoxIDs = new int[nums][3];

        for (int i = 0; i < mBoxIDs.length; i++) {
            Arrays.fill(mBoxIDs[i], -1);
        }
        int index = 0;
        try {
            for (int i = 0; i < ScreenFragment.gBoxID.length; i++) {
                if (index < nums) {
                    // 箱体类型相同
                    if (key.charAt(2) == ScreenFragment.gBoxID[i][0]) {
                        for (int j = 0; j < ScreenFragment.gBoxID[i].length; j++) {
                            LogUtils.d(TAG, "getBoxIDs: index " + index + ", " + ScreenFragment.gBoxID[i][j]);
                            mBoxIDs[index][j] = ScreenFragment.gBoxID[i][j];
                        }
                        index++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBoxIDs;
    }

    /**
     * Shows the toast from a new thread that prepares its own Looper, so it can be called from
     * this worker thread; Looper.loop keeps that thread processing messages, and any exception is
     * swallowed.
     */
    public void myToast(final String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    ToastUtils.showShort(mContext, result);
                    Looper.loop();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Only forced tips reach the activity, as HANDLER_WHAT_BLELOG with key "log". All other tips are
     * dropped.
     */
    private void showTip(String text, boolean isForceTip) {
        if (isForceTip) {
            ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_BLELOG, "log", text + "\n");
        }
    }

    private void showTip(String text) {
        showTip(text, false);
    }
}
