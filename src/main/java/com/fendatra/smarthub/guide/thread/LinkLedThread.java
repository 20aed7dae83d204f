/*
 * Runs on its own thread to link an LED screen through a fixed sequence of text commands sent with
 * ProtMsgCMD: turn on the OSD, query the box count, wait for the photo recognition result that
 * ScreenFragment publishes in static fields, send an end command, then send the location table
 * built from ScreenFragment.commandList. Each step is gated by retTgt from the earlier steps and
 * by the volatile isShutdown flag that shutdownThread sets from another thread. Progress goes back
 * to the UI through mActivityHandler as a box-count message, forced log tips and a final finished
 * message, plus toasts. The class also keeps static success and failure tallies, and getBoxPos and
 * getBoxIDs copy recognition arrays for boxes matching a given ID.
 */
package com.fendatra.smarthub.guide.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.guide.ScreenFragment;
import com.fendatra.smarthub.protocol.Constants;
import com.fendatra.smarthub.protocol.ProtMsgCMD;

import java.util.Arrays;
import java.util.HashMap;

public class LinkLedThread extends Thread {
    private final String TAG = LinkLedThread.class.getSimpleName();
    private final boolean mIsDebug = false;
    private final boolean mNeedDelay = false;
    /**
     * Passed on error and final-result tips so they reach the handler; the other tips go through
     * the one-argument showTip and are dropped.
     */
    private final boolean mIsForceTip = true;

    private Handler mActivityHandler;
    private Context mContext = null;
    /**
     * Written by shutdownThread from a caller's thread and read at each step and in the wait loop;
     * volatile so the worker sees the change. Once true it stays true, so later steps are skipped,
     * but run still finishes and sends its final message.
     */
    private volatile boolean isShutdown = false;

    // 箱体id与对应箱体数量的关系Map
    private HashMap<String, Integer> boxsNumMaps = new HashMap<>();

    /**
     * Static, so these tallies accumulate over every LinkLedThread in the process; run changes
     * them only when not shut down, adding one to the total and one to either success or fail.
     */
    private static int mTotalCount = 0;
    private static int mSuccessCount = 0;
    private static int mFailCount = 0;

    public LinkLedThread(Context ctx, Handler handler) {
        mActivityHandler = handler;
        mContext = ctx;
    }

    // 停止线程
    public void shutdownThread() {
        // Only raises the flag; the thread stops at its next check, and the end-command loop does
        // not read it, so that loop can still run out its window.
        isShutdown = true;
    }

    public void run() {
        super.run();

        try {
            long t1 = 0, t2 = 0;
            t1 = System.currentTimeMillis();
            boolean retTgt = true;
            int totalNum = -1;
            // 取消双屏的相关接口调用
            Constants.isMultiHDMI = false;

            // 1）点亮OSD
            LogUtils.i(TAG, "2、启动OSD显示ID   【等待回复*N】" + (System.currentTimeMillis() - t1) + "ms");
            showTip(mContext.getResources().getString(R.string.startup_osd) +  (System.currentTimeMillis() - t1) + "ms");
            boolean result = true;
            ProtMsgCMD cmd = new ProtMsgCMD(mActivityHandler);
            String osdText = "SHz01R0,ABS+GTCSI=absen,1,,$";
            // isMultiHDMI was cleared just above, so this normally sends the SHz form; the SFz
            // form is sent only if another thread sets the flag in between.
            if (Constants.isMultiHDMI) {
                osdText = osdText.replace("SHz", "SFz");
                result = cmd.ProtSendRecv(osdText);
            } else {
                result = cmd.ProtSendRecv(osdText);
            }

            // An interrupt during this 1 ms pause marks the OSD step as failed rather than ending
            // the run.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = false;
            }

            // Any nonzero recognition state in ScreenFragment.gIrRst overrides a failed or
            // interrupted OSD reply, so the step is reported as successful.
            if (ScreenFragment.gIrRst != 0) {
                result = true;
            }

            if (result) {
                LogUtils.i(TAG, "  OSD显示成功"+  (System.currentTimeMillis() - t1) + "ms");
                showTip(mContext.getResources().getString(R.string.osd_dispaly_success) +  (System.currentTimeMillis() - t1) + "ms");
            } else {
                LogUtils.i(TAG, "OSD显示ID：错误！"+  (System.currentTimeMillis() - t1) + "ms");
                showTip(mContext.getResources().getString(R.string.osd_disaply_error) +  (System.currentTimeMillis() - t1) + "ms", mIsForceTip);
            }

            // 2）查询箱体数量
            LogUtils.i(TAG, "1、查询总体连接数量【等待回复*1】"+  (System.currentTimeMillis() - t1) + "ms");
            showTip(mContext.getResources().getString(R.string.query_totalnum) +  (System.currentTimeMillis() - t1) + "ms");
            retTgt = false;
            cmd = new ProtMsgCMD(mActivityHandler);

            t2 = System.currentTimeMillis();
            // Assignment inside the condition: retTgt takes the send result, so a failed send
            // leaves retTgt false and skips parsing the count.
            if (retTgt = cmd.ProtSendRecv("SHz01R0,ABS+GTINF=absen,NUM,$")) {
                totalNum = cmd.ProtGetBoxNum(cmd.m_currSN);
                // Published to ScreenFragment even when parsing yields -1; only counts above -1
                // are sent as HANDLER_WHAT_BOX with the Integer in msg.obj.
                ScreenFragment.maxNum = totalNum;
                if(totalNum > -1){
                    LogUtils.i(TAG, "箱体数量为：" + totalNum + " " + (System.currentTimeMillis() - t1) + "ms");
                    Message msg = Message.obtain();
                    msg.obj = totalNum;
                    msg.what = ScreenFragment.HANDLER_WHAT_BOX;
                    mActivityHandler.sendMessage(msg);

                    showTip(mContext.getResources().getString(R.string.query_boxesnum)+totalNum +  (System.currentTimeMillis() - t1) + "ms");
                }else{
                    retTgt = false;
                }
            }

            if (!retTgt) {
                LogUtils.i(TAG, "  查询总体连接数量：错误！"+  (System.currentTimeMillis() - t1) + "ms");
                showTip(mContext.getResources().getString(R.string.query_totalnum_error) +  (System.currentTimeMillis() - t1) + "ms", mIsForceTip);
            }

            if (retTgt && !isShutdown) {
                //3）photo
                while (ScreenFragment.gIrRst != ScreenFragment.IR_RESULT_OK && ScreenFragment.gIrRst != -1 && !isShutdown) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        retTgt = false;
                        break;
                    }
                }
            }

            //4，4）读取拍照结果
            int pic_result = ScreenFragment.gIrRst;
            // The result and the list are read once here, so the checks below and the location
            // table use the same values even if ScreenFragment changes them later.
            String[] locations = ScreenFragment.commandList;
            if (retTgt && !isShutdown) {
                if (pic_result == ScreenFragment.IR_RESULT_OK) {
                    LogUtils.i(TAG, "  拍照识别成功！"+  (System.currentTimeMillis() - t1) + "ms");
                    showTip(mContext.getResources().getString(R.string.discern_photo_success) +  (System.currentTimeMillis() - t1) + "ms");
                } else if (pic_result == -1){
                    LogUtils.i(TAG, "  拍照识别错误！"+  (System.currentTimeMillis() - t1) + "ms");
                    showTip(mContext.getResources().getString(R.string.discern_photo_error) +  (System.currentTimeMillis() - t1) + "ms", mIsForceTip);
                    retTgt = false;
                }

                // A null list fails the run here; since the location-table step needs retTgt still
                // true, getLocationTable only ever receives a non-null array.
                if (locations == null) {
                    LogUtils.i(TAG, "  拍照识别结果为空！"+  (System.currentTimeMillis() - t1) + "ms");
                    showTip(mContext.getResources().getString(R.string.discern_photo_null) +  (System.currentTimeMillis() - t1) + "ms", mIsForceTip);
                    retTgt = false;
                }
            }

            //4，5）发送结束
            if (!Constants.isMultiHDMI) {
                LogUtils.i(TAG, "4、发送结束【等待回复*N】"+  (System.currentTimeMillis() - t1) + "ms");
                showTip(mContext.getResources().getString(R.string.end_of_sending) +  (System.currentTimeMillis() - t1) + "ms");
                t2 = System.currentTimeMillis();
                // Window for the end command: 10 s by default, or 300 ms per location, e.g. 20
                // locations give 6000 ms.
                long waitTimeForEnd = 10 * 1000;
                if (locations != null && locations.length > 0) {
                    waitTimeForEnd = locations.length * 300;
                }
                Log.i(TAG, "run: 发送位置表后等待时间 " + waitTimeForEnd);
                // When earlier steps succeeded the command goes out once and the loop breaks;
                // otherwise it is resent about once a second until the window closes, e.g. about
                // ten sends in the default 10 s. An interrupt during the sleep jumps to the outer
                // catch.
                while (t2 + waitTimeForEnd > System.currentTimeMillis()) {
                    cmd = new ProtMsgCMD(mActivityHandler);
                    // 发送结果不参与判断，以前面步骤的结果为准
                    cmd.ProtSendRecv("SHz01R0,ABS+GTCSI=absen,3,,$");

                    if (retTgt) {
                        LogUtils.i(TAG, "  发送结束成功 " + (System.currentTimeMillis() - t1) + "ms");
                        showTip(mContext.getResources().getString(R.string.end_sending_success) +  (System.currentTimeMillis() - t1) + "ms");
                        break;
                    }
                    Thread.sleep(1000);
                }

                if (!retTgt) {
                    LogUtils.i(TAG, "  发送结束：错误！" + (System.currentTimeMillis() - t1) + "ms");
                    showTip(mContext.getResources().getString(R.string.end_sending_error), mIsForceTip);
                }
            }

            // Runs only while every earlier step succeeded; the send result for the location table
            // becomes the final outcome.
            if (retTgt && !isShutdown && !Constants.isMultiHDMI) {
                //4，6）发送位置表
                LogUtils.i(TAG, "3、发送位置表【等待回复*N】" + (System.currentTimeMillis() - t1) + "ms");
                showTip(mContext.getResources().getString(R.string.send_locationtable) +  (System.currentTimeMillis() - t1) + "ms");

                String locationInfo = getLocationTable(locations);

                cmd = new ProtMsgCMD(mActivityHandler);
                retTgt = cmd.ProtSendRecv(locationInfo);

                if (retTgt) {
                    LogUtils.i(TAG, "  发送位置表成功" + (System.currentTimeMillis() - t1) + "ms");
                    showTip(mContext.getResources().getString(R.string.send_locationtable_success) +  (System.currentTimeMillis() - t1) + "ms");
                } else {
                    LogUtils.i(TAG, "  发送位置表：错误！" + (System.currentTimeMillis() - t1) + "ms");
                    showTip(mContext.getResources().getString(R.string.send_locationtable_error) +  (System.currentTimeMillis() - t1) + "ms", mIsForceTip);
                }
            }

            LogUtils.i(TAG, "关闭线程" + (System.currentTimeMillis() - t1) + "ms");

            //6）通知主线程显示相关信息
            if (!isShutdown) {
                mTotalCount++;
                // Success needs both the protocol steps and IR_RESULT_OK; saveFlag then receives
                // the current time.
                if (retTgt && (pic_result == ScreenFragment.IR_RESULT_OK)) {
                    mSuccessCount++;
                    LogUtils.i(TAG, "Result:totalCount->" + mTotalCount + " successCount->" + mSuccessCount + " failCount->" + mFailCount);

                    // 更新固化时间
                    Log.i(TAG, "run: 固化时间更新");
                    ScreenFragment.saveFlag = System.currentTimeMillis();

                    showTip(mContext.getResources().getString(R.string.screen_connected_successfully) + "\n", mIsForceTip);
                    myToast(mContext.getResources().getString(R.string.screen_connected_successfully));
                } else {
                    mFailCount++;
                    LogUtils.i(TAG, "Result:totalCount->" + mTotalCount + " successCount->" + mSuccessCount + " failCount->" + mFailCount);
                    // Resetting gIrRst to 0 makes the next run wait for a fresh recognition
                    // result; the tip below separates a protocol failure after a good photo from a
                    // failed recognition.
                    ScreenFragment.gIrRst = 0;
                    if (pic_result == ScreenFragment.IR_RESULT_OK) {
                        showTip(mContext.getResources().getString(R.string.communication_error) + "\n", mIsForceTip);
                        myToast(mContext.getResources().getString(R.string.communication_error));
                        LogUtils.i(TAG, mContext.getResources().getString(R.string.communication_error));
                    } else {
                        showTip(mContext.getResources().getString(R.string.connecting_screen_failed) + "\n", mIsForceTip);
                        myToast(mContext.getResources().getString(R.string.connecting_screen_failed));
                    }
                }
            }

            // HANDLER_WHAT_LLTHRST is sent on every exit path, including shutdown and interrupt, so the
            // handler always learns the thread has finished.
            Message msg = Message.obtain();
            msg.what = ScreenFragment.HANDLER_WHAT_LLTHRST;
            mActivityHandler.sendMessage(msg);

        } catch (InterruptedException e) {
            // Reached from the sleep in the end-command loop; it skips the counters and tips but
            // still sends HANDLER_WHAT_LLTHRST.
            LogUtils.i(TAG, "InterruptedException:" + e.getMessage());
            e.printStackTrace();
            Message msg = Message.obtain();
            msg.what = ScreenFragment.HANDLER_WHAT_LLTHRST;
            mActivityHandler.sendMessage(msg);
        }
    }

    /**
     * Writes the count, then each entry with a trailing comma, then the terminator: ["a","b"]
     * gives "SHz01R0,ABS+GTCSI=absen,2,2,a,b,$", and an empty array gives
     * "SHz01R0,ABS+GTCSI=absen,2,0,$".
     */
    private String getLocationTable(String[] commandList) {
        StringBuilder locationInfo = new StringBuilder();
        locationInfo.append(String.format("SHz01R0,ABS+GTCSI=absen,2,%d,", commandList.length));
        for (int i = 0; i < commandList.length; i++) {
            locationInfo.append(String.format("%s,", commandList[i]));
        }
        locationInfo.append("$");
        return locationInfo.toString();
    }

    //获取当前模组的坐标
    public int[][] getBoxPos(String boxId) {
        // Size comes from boxsNumMaps, 0 when the ID is absent; each row receives the two values
        // of one matching gBoxPos entry and starts as -1.
        int boxCount = boxsNumMaps.containsKey(boxId)? boxsNumMaps.get(boxId): 0;
        //先初始化，然后填充数据，最后返回即可
        //这里的定义是指，有多少个箱体，然后每个箱体的行和列，写入到行数组中，然后返回出去即可
        int[][] boxesInfo = new int[boxCount][2];
        for (int i = 0; i < boxesInfo.length; i++) {
            Arrays.fill(boxesInfo[i], -1);
        }
        int index = 0;

        int baseRow = 1;
        boolean isBaseRowSet = false;

        try {
            for (int i = 0; i < ScreenFragment.gBoxID.length; i++){
                if (index >= boxCount) {
                    break;
                }
                // Rows match when the ID's third character equals the first element of the gBoxID
                // row; an ID shorter than three characters throws here, and the catch leaves the
                // -1-filled array.
                if (boxId.charAt(2) != ScreenFragment.gBoxID[i][0]) {
                    continue;
                }
                for (int j = 0; j < ScreenFragment.gBoxPos[i].length; j++) {
                    LogUtils.d(TAG, "getBoxPos: index " + index + ", " + ScreenFragment.gBoxPos[i][j]);
                    //表示从算法中获取到的x、y
                    boxesInfo[index][j] = ScreenFragment.gBoxPos[i][j];
                    // baseRow tracks the smallest second value across the copied boxes, starting
                    // from the first one copied.
                    if (j == 1 && !isBaseRowSet) {
                        baseRow = boxesInfo[index][j];
                        isBaseRowSet = true;
                    } else if (j == 1) {
                        baseRow = (baseRow < boxesInfo[index][j]) ? baseRow : boxesInfo[index][j];
                    }
                }
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shifts the second column so the smallest becomes 1, e.g. 3, 5, 4 become 1, 3, 2. With no
        // matches baseRow stays 1 and -1 stays -1; unfilled rows shift too, so with baseRow 3 a -1
        // becomes -3.
        for (int i = 0; i < boxesInfo.length; i++) {
            for (int j = 0; j < boxesInfo[i].length; j++) {
                if (j == 1) {
                    boxesInfo[i][j] = boxesInfo[i][j] - baseRow + 1;
                }
            }
        }
        return boxesInfo;
    }

    public int[][] getBoxIDs(String boxId) {
        int boxCount = boxsNumMaps.containsKey(boxId)? boxsNumMaps.get(boxId): 0;
        // One row more than the mapped count, so even an absent ID returns one row, filled from
        // the first matching gBoxID entry if any. Rows are copied whole with no shifting; a row
        // longer than three throws, and the catch returns what was copied so far.
        boxCount += 1;
        int[][] boxesInfo = new int[boxCount][3];
        for (int i = 0; i < boxesInfo.length; i++) {
            Arrays.fill(boxesInfo[i], -1);
        }
        int index = 0;
        try {
            for (int i = 0; i < ScreenFragment.gBoxID.length; i++){
                if (index >= boxCount) {
                    break;
                }
                if (boxId.charAt(2) != ScreenFragment.gBoxID[i][0]) {
                    continue;
                }
                for (int j = 0; j < ScreenFragment.gBoxID[i].length; j++) {
                    LogUtils.d(TAG, "getBoxIDs: index " + index + ", " + ScreenFragment.gBoxID[i][j]);
                    boxesInfo[index][j] = ScreenFragment.gBoxID[i][j];
                }
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return boxesInfo;
    }

    public void myToast(final String text) {
        // Each call starts a new thread; Looper.prepare gives it a message queue, which a Toast
        // needs off the main thread, and Looper.loop then keeps processing on it. Exceptions are
        // swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    ToastUtils.showShort(mContext, text);
                    Looper.loop();
                } catch (Exception e) {

                }
            }
        }).start();
    }

    private void showTip(String msg) {
        showTip(msg, false);
    }

    /**
     * Only forced tips reach the handler as HANDLER_WHAT_BLELOG. Unforced tips are dropped.
     */
    private void showTip(String msg, boolean isForce) {
        if (isForce) {
            ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_BLELOG, "log", msg + "\n");
        }
    }
}
