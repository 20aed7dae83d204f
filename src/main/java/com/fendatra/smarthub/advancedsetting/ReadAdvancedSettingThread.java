/*
 * Runs two device queries over ProtMsgCMD on a background thread and reports the results to the
 * activity handler. It first reads the GAS advanced-setting values and then the version string.
 * After that it posts message 12 to say it has finished. shutdownThread only sets a flag, which
 * run checks before each query, so a query already in progress still finishes. Tips go to the same
 * handler as log messages, and while mIsDebug is false only forced tips get through.
 */
package com.fendatra.smarthub.advancedsetting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.AdvancedSettingActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.guide.ScreenFragment;
import com.fendatra.smarthub.protocol.ProtMsgCMD;

import java.util.Arrays;

public class ReadAdvancedSettingThread extends Thread {
    private final String TAG = "ReadAdvancedSettingThread";
    private final boolean mIsDebug = false;
    private final boolean mIsForceTip = true;

    private Context mContext = null;
    private Handler mActivityHandler;
    /**
     * Volatile so that a shutdownThread call from another thread is seen by run; it is read only
     * before each query starts.
     */
    private volatile boolean isShutdown = false;

    public ReadAdvancedSettingThread(Context context, Handler handler) {
        mActivityHandler = handler;
        mContext = context;
    }

    /**
     * Does not interrupt the thread, and run still posts message 12 even when both queries are
     * skipped.
     */
    public void shutdownThread() {
        isShutdown = true;
    }

    @Override
    public void run() {
        super.run();

        try {
            showTip(mContext.getResources().getString(R.string.reading_system));
            // 查询高级设置信息
            {
                if (!isShutdown) {
                    // startTime is taken just before the log, so the elapsed figures printed here
                    // are near 0 ms; the non-forced tip on the next lines is dropped while
                    // mIsDebug is false.
                    long startTime = System.currentTimeMillis();
                    LogUtils.i(TAG, "2、查询高级设置信息" + (System.currentTimeMillis() - startTime) + "ms");
                    showTip(mContext.getResources().getString(R.string.query_totalnum) + (System.currentTimeMillis() - startTime) + "ms");
                    ProtMsgCMD protCmdGetAdvancedSettings = new ProtMsgCMD(mActivityHandler);
                    // ProtSendRecv reports only success; the reply itself is then fetched by the
                    // static getter using this command's m_currSN.
                    boolean flag = protCmdGetAdvancedSettings.ProtSendRecv("SHz01R0,ABS+GTINF=absen,GAS,$");
                    if (flag) {
                        int[] data = ProtMsgCMD.ProtGetGAS(protCmdGetAdvancedSettings.m_currSN);
                        LogUtils.i(TAG, "run: " + Arrays.toString(data));
                        AdvancedSettingActivity.mySendMessage(mActivityHandler, AdvancedSettingActivity.HANDLER_WHAT_GAS, data);
                    }
                    if (!flag) {
                        LogUtils.i(TAG, "  查询高级设置信息：错误！" + (System.currentTimeMillis() - startTime) + "ms");
                        // Forced, so this error tip is shown even with debugging off.
                        showTip(mContext.getResources().getString(R.string.query_totalnum_error) + (System.currentTimeMillis() - startTime) + "ms", mIsForceTip);
                    }
                }
            }

            // 查询版本信息【等待回复*1】
            {
                if (!isShutdown) {
                    LogUtils.i(TAG, "2、查询版本信息【等待回复*1】");
                    ProtMsgCMD protCmdGetSystemVersion = new ProtMsgCMD(mActivityHandler);
                    boolean flag = protCmdGetSystemVersion.ProtSendRecv("SHz01R0,ABS+GTVER?$");
                    if (flag) {
                        String data = ProtMsgCMD.ProtGetStrData(protCmdGetSystemVersion.m_currSN);
                        Log.i(TAG, "PROT_GTVER: " + data);
                        // Example: a reply "...=,1.2.3,$" yields "1.2.3" and the stored name
                        // "V1.2.3". Message 4 is sent only when both markers are present and
                        // apart.
                        if(data.contains("=,") && data.lastIndexOf(",$") >= data.indexOf("=,") + 2){
                            data = data.substring(data.indexOf("=,") + 2, data.lastIndexOf(",$"));
                            Log.i(TAG, "data: " + data);
                            AdvancedSettingActivity.appVersionName = "V" + data;
                            AdvancedSettingActivity.mySendMessage(mActivityHandler, AdvancedSettingActivity.HANDLER_WHAT_VER, null);
                        }else {
                            // Stores the literal text "null", not a null reference, and sends no
                            // HANDLER_WHAT_VER message.
                            AdvancedSettingActivity.appVersionName = "null";
                        }
                    }
                    if (!flag) {
                        LogUtils.i(TAG, "  查询版本信息：错误！");
                        // Not forced, so while mIsDebug is false a version-query failure produces
                        // only the log line.
                        showTip(mContext.getResources().getString(R.string.read_colortemp_error));
                    }
                }
            }

            // 通知界面读取线程已结束
            LogUtils.i(TAG, "关闭线程");
            // Sent whether or not the queries succeeded; an InterruptedException skips it because
            // the catch returns first.
            Message message = Message.obtain();
            message.what = 12;
            mActivityHandler.sendMessage(message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

    }

    public void myToast(String s) {
        try {
            // Prepares a Looper on the calling thread so the toast can be shown there; Looper.loop
            // then blocks until that looper quits, and any exception is swallowed.
            Looper.prepare();
            ToastUtils.showShort(mContext, s);
            Looper.loop();
        } catch (Exception e) {
        }
    }

    /**
     * Posts strTip plus a newline under key "log" with what 121; tips that are not forced are
     * dropped unless mIsDebug is true.
     */
    private void showTip(String strTip, boolean force) {
        if (false == force) {
            if (mIsDebug == false) {
                return;
            }
        }
        ScreenFragment.mySendMessage(mActivityHandler, 121, "log", strTip + "\n");
    }

    private void showTip(String strTip) {
        showTip(strTip, false);
    }
}
