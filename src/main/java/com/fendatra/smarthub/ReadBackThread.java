/*
 * Runs a fixed series of device queries once, on its own thread, through ProtMsgCMD and posts each
 * parsed result to the activity's Handler. The steps run in this order: signal-source list,
 * scene-mode list, brightness, board model, color temperature, GAS settings and a NUM query. Each
 * step creates its own ProtMsgCMD, blocks in ProtSendRecv, then reads the reply stored under that
 * command's m_currSN. shutdownThread sets a volatile flag that each step checks first, so the
 * remaining steps are skipped, but the HANDLER_WHAT_RBTHRST end message is still sent. The
 * board-model step writes MainActivity.deviceID, which the color-temperature step then reads for
 * its valid range.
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
import com.fendatra.smarthub.guide.model.ModelEntity;
import com.fendatra.smarthub.guide.model.ModelItem;
import com.fendatra.smarthub.guide.tool.ModeProvisionTool;
import com.fendatra.smarthub.protocol.ProtMsgCMD;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ReadBackThread extends Thread{
    private final String TAG = ReadBackThread.class.getSimpleName();
    private final boolean mIsDebug = false;
    private Handler mActivityHandler = null;
    private Context mContext = null;
    /**
     * Volatile so that a shutdownThread call from another thread is seen by the next step check in
     * run.
     */
    private volatile boolean isShutdown = false;
    private ModeProvisionTool mTool;
    /**
     * Passed as isForce only for the GAS error tip; every other tip goes through the one-argument
     * showTip, which passes false.
     */
    private final boolean mIsForceTip = true;
    private ExecutorService singleThreadExecutor;

    public ReadBackThread(Context context, Handler handler) {
        mActivityHandler = handler;
        mContext = context;
        mTool = ModeProvisionTool.getInstance();
        singleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Requests a stop without interrupting the thread: a step already blocked in ProtSendRecv
     * finishes first, and the remaining steps are skipped.
     */
    public void shutdownThread(){
        isShutdown = true;
    }

    @Override
    public void run() {
        super.run();
        do {
            try {
                showTip(mContext.getResources().getString(R.string.reading_system));
                boolean result = false;

                // ---------------------------------------------------------------------
                // 查询信号源信息
                // ---------------------------------------------------------------------
                result = true;
                do {
                    if (isShutdown) break;
                    LogUtils.i(TAG, "3、查询信号源信息");
                    ProtMsgCMD mCmd = new ProtMsgCMD(mActivityHandler);
                    result = false;
                    try {
                        // Blocks for the reply; the reply text is fetched afterwards by the
                        // command's m_currSN.
                        result = mCmd.ProtSendRecv("SHz01R0,ABS+GTINF=absen,SIG,$");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt here counts as success, so whatever ProtGetStrData holds
                        // for m_currSN is still parsed.
                        result = true;
                    }
                    // With ScreenFragment.testSigFlag set, parsing runs even after a failed send,
                    // using the fixed reply assigned below.
                    if (result || ScreenFragment.testSigFlag) {
                        String msgData = ProtMsgCMD.ProtGetStrData(mCmd.m_currSN);
                        if (ScreenFragment.testSigFlag) {
                            msgData = "+ACKZ:01R01.11,00+GTSIG=,d,1,4,a,0,b,0,c,0,d,1,$,0003,49#";
                        }

                        // The payload lies between the first "=," and the last ",$"; an empty
                        // list ("=,$") has none. For the sample, "=,d,1,4,a,0,b,0,c,0,d,1,$"
                        // gives the fields d,1,4,a,0,b,0,c,0,d,1.
                        if (msgData != null && msgData.contains("=,") && msgData.lastIndexOf(",$") >= msgData.indexOf("=,") + 2) {
                            msgData = msgData.substring(msgData.indexOf("=,") + 2, msgData.lastIndexOf(",$"));
                            Log.i(TAG, "data: " + msgData);
                            String[] split = msgData.split(",");
                            ModelEntity modelEntity = new ModelEntity();
                            do {
                                // The third field is the item count. If it is missing or not
                                // numeric, the whole reply is dropped without any tip.
                                if (split.length < 3 || !isInteger(split[2])) break;
                                Log.i(TAG, "命令内的长度: ");
                                Log.i(TAG, "run: " + Arrays.toString(split));

                                // For the fields d,1,4,a,0,b,0,c,0,d,1 this gives curName d,
                                // curState true and len 4; only the exact string 1 counts as on.
                                modelEntity.curName = split[0];
                                modelEntity.curState = split[1].equals("1");
                                modelEntity.len = Integer.parseInt(split[2]);
                                // 其后为名称和状态成对出现
                                int i = 3;
                                // Reads name/state pairs from index 3 while a partner field
                                // exists, so a trailing unpaired field is ignored. The sample
                                // yields (a,off), (b,off), (c,off), (d,on). len comes from the
                                // reply and is not checked against the number of pairs.
                                while (i + 1 < split.length) {

                                    // split[++i] advances to the state field, and the i++ below
                                    // then moves to the next name.
                                    ModelItem modelItem = new ModelItem(split[i], split[++i].equals("1"));
                                    modelEntity.modelItemList.add(modelItem);

                                    i++;
                                }

                                modelEntity.logi();

                                // A count of zero or less posts nothing.
                                if (modelEntity.len > 0) {
                                    ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_SIG, modelEntity);
                                }
                            }while (false);
                        }
                    }
                    // A failed send is reported with the read_colortemp_error string, through the
                    // unforced tip path.
                    if (!result) {
                        LogUtils.i(TAG, "  查询版本信息：错误！");
                        showTip(mContext.getResources().getString(R.string.read_colortemp_error));
                    }
                } while (false);

                // ---------------------------------------------------------------------
                // 查询情景模式信息
                // ---------------------------------------------------------------------
                do {
                    if (isShutdown) break;
                    LogUtils.i(TAG, "4、查询情景模式信息");
                    ProtMsgCMD mCmd = new ProtMsgCMD(mActivityHandler);
                    try {
                        // If the send is interrupted, result keeps the value left by the
                        // signal-source step.
                        result = mCmd.ProtSendRecv("SHz01R0,ABS+GTINF=absen,MOD,$");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (result || ScreenFragment.testSigFlag) {
                        String msgData = ProtMsgCMD.ProtGetStrData(mCmd.m_currSN);
                        if (ScreenFragment.testSigFlag) {
                            msgData = "+ACKZ:01R01.11,00+GTSIG=,d,1,4,a,0,b,0,c,0,d,1,$,0003,49#";
                        }

                        // Same payload extraction and guard as in the signal-source step.
                        if (msgData != null && msgData.contains("=,") && msgData.lastIndexOf(",$") >= msgData.indexOf("=,") + 2) {
                            msgData = msgData.substring(msgData.indexOf("=,") + 2, msgData.lastIndexOf(",$"));
                            Log.i(TAG, "data: " + msgData);

                            String[] split = msgData.split(",");
                            ModelEntity modelEntity = new ModelEntity();
                            do {
                                if (split.length < 3 || !isInteger(split[2])) break;
                                Log.i(TAG, "命令内的长度: ");
                                Log.i(TAG, "run: " + Arrays.toString(split));

                                // Unlike the signal-source step, the current name and each item
                                // name are mapped through ModeProvisionTool.getModeWithString
                                // before they are stored.
                                modelEntity.curName = mTool.getModeWithString(split[0]);
                                modelEntity.curState = split[1].equals("1");
                                modelEntity.len = Integer.parseInt(split[2]);
                                // 其后为模式名称和状态成对出现
                                int i = 3;
                                while (i + 1 < split.length) {

                                    ModelItem modelItem = new ModelItem(mTool.getModeWithString(split[i]), split[++i].equals("1"));
                                    modelEntity.modelItemList.add(modelItem);

                                    i++;
                                }

                                modelEntity.logi();

                                if (modelEntity.len > 0) {
                                    ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_MOD, modelEntity);
                                }
                            } while (false);
                        }
                    }
                    if (!result) {
                        LogUtils.i(TAG, "  查询版本信息：错误！");
                        showTip(mContext.getResources().getString(R.string.read_colortemp_error));
                    }
                } while (false);

                // Counts the successful brightness and color-temperature reads; if it stays 0, a
                // read_error toast is shown at the end unless a shutdown was requested.
                int tip = 0;
                // *************************************************************************************
                // 查询屏幕亮度
                // *************************************************************************************
                do {
                    if (isShutdown) break;
                    LogUtils.i(TAG, "1、查询亮度信息【等待回复*1】");
                    ProtMsgCMD mCMD = new ProtMsgCMD(mActivityHandler);
                    try {
                        result = mCMD.ProtSendRecv("SHz01R0,ABS+GTBRI?$");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(result){
                        int brightness = ProtMsgCMD.ProtGetSysBri(mCMD.m_currSN);
                        // Only 0 to 100 is accepted; a reading outside that range, such as -1 or
                        // 120, is handled like a failed send.
                        if(brightness >=0 && brightness <= 100){
                            ScreenFragment.mySendMessage(mActivityHandler,ScreenFragment.HANDLER_WHAT_READBRI,brightness);
                            LogUtils.i(TAG, "  屏幕亮度为：" + brightness);
                            // After the value, a second message carrying a null int array is sent,
                            // in that order.
                            ScreenFragment.mySendMessage(mActivityHandler,ScreenFragment.HANDLER_WHAT_BRI,(int[]) null);
                            showTip(mContext.getResources().getString(R.string.read_brightness_is) + brightness);
                            tip++;
                        } else {
                            result = false;
                        }
                    }
                    if (!result) {
                        LogUtils.i(TAG, "  查询屏幕亮度：错误！");
                        showTip(mContext.getResources().getString(R.string.read_brightness_error));
                    }
                }while (false);

                // ---------------------------------------------------------------------
                // 查询设备板卡型号
                // ---------------------------------------------------------------------
                do {
                    if (isShutdown) break;
                    LogUtils.i(TAG, "1、查询是否是Mee210板卡【等待回复*1】");
                    ProtMsgCMD mCmd = new ProtMsgCMD(mActivityHandler);
                    // This send has no try of its own, so an InterruptedException here ends the
                    // whole sequence in the outer catch. A reply containing AMPS200N sets deviceID
                    // to 2 and one containing Mee210 sets it to 1; any other reply or a failed
                    // send leaves deviceID unchanged.
                    if (mCmd.ProtSendRecv("SHz01R0,ABS+GTDEV?$")) {
                        String msgData = ProtMsgCMD.ProtGetStrData(mCmd.m_currSN);
                        if (msgData != null) {
                            if (msgData.contains("AMPS200N")) {
                                MainActivity.deviceID = 2;
                            } else if (msgData.contains("Mee210")) {
                                MainActivity.deviceID = 1;
                            }
                        }
                    }
                } while (false);


                // *************************************************************************************
                // 查询屏幕色温
                // *************************************************************************************
                do {
                    if (isShutdown) break;
                    // The default range is 4000 to 9500; deviceID 1 widens it to 2000 to 9999 and
                    // deviceID 2 to 2000 to 10000, which is why the board query must run first.
                    int maxTemp = 9500, minTemp = 4000;
                    if (MainActivity.deviceID == 1) {
                        maxTemp = 9999;
                        minTemp = 2000;
                    } else if (MainActivity.deviceID == 2) {
                        maxTemp = 10000;
                        minTemp = 2000;
                    }

                    LogUtils.i(TAG, "2、查询色温信息【等待回复*1】");
                    ProtMsgCMD mCMD = new ProtMsgCMD(mActivityHandler);
                    boolean colResult = mCMD.ProtSendRecv("SHz01R0,ABS+GTCOL?$");
                    if(colResult){
                        int colortemp = ProtMsgCMD.ProtGetSysCol(mCMD.m_currSN);
                        if(colortemp >= minTemp && colortemp <= maxTemp){
                            // 大于9950的色温按10000处理
                            if (colortemp > 9950) {
                                colortemp = 10000;
                            }

                            ScreenFragment.mySendMessage(mActivityHandler,ScreenFragment.HANDLER_WHAT_READCOL,colortemp);
                            LogUtils.i(TAG, "  屏幕色温为：" + colortemp);
                            ScreenFragment.mySendMessage(mActivityHandler,ScreenFragment.HANDLER_WHAT_COL,(int[]) null);
                            showTip(mContext.getResources().getString(R.string.read_colortemp_is) + colortemp);
                            tip++;
                        } else {
                            colResult = false;
                        }
                    }
                    if (!colResult) {
                        LogUtils.i(TAG, "  查询屏幕色温：错误！");
                        showTip(mContext.getResources().getString(R.string.read_colortemp_error));
                    }
                }while (false);

                // *************************************************************************************
                // 查询高级设置
                // *************************************************************************************
                do {
                    if (isShutdown) break;
                    // The elapsed times in the log and tip are measured from here; the first two
                    // are taken before the send.
                    long time = System.currentTimeMillis();
                    LogUtils.i(TAG, "3、查询高级设置信息" + (System.currentTimeMillis() - time) + "ms");
                    showTip(mContext.getResources().getString(R.string.query_totalnum)
                            + (System.currentTimeMillis() - time) + "ms");
                    ProtMsgCMD mCMD = new ProtMsgCMD(mActivityHandler);
                    boolean gasResult = mCMD.ProtSendRecv("SHz01R0,ABS+GTINF=absen,GAS,$");

                    // The array from ProtGetGAS is posted unchanged to the same Handler, with what
                    // code 3, via AdvancedSettingActivity.mySendMessage.
                    if(gasResult){
                        int mRtn[] = ProtMsgCMD.ProtGetGAS(mCMD.m_currSN);
                        LogUtils.i(TAG, "run: " + Arrays.toString(mRtn));
                        AdvancedSettingActivity.mySendMessage(mActivityHandler, 3, mRtn);
                    }
                    if (!gasResult) {
                        LogUtils.i(TAG, "  查询高级设置信息：错误！" + (System.currentTimeMillis() - time) + "ms");
                        // This is the only tip sent with force, so it is the only one that reaches
                        // the BLE log.
                        showTip(mContext.getResources().getString(R.string.query_totalnum_error)
                                + (System.currentTimeMillis() - time) + "ms", mIsForceTip);
                    }
                }while (false);


                // *************************************************************************************
                // 发送NUM查询
                // *************************************************************************************
                do {
                    if (isShutdown) break;
                    ProtMsgCMD mCMD = new ProtMsgCMD(mActivityHandler);
                    // Neither the send result nor the reply is read here.
                    mCMD.ProtSendRecv("SHz01R0,ABS+GTINF=absen,NUM,$");
                }while (false);


                LogUtils.i(TAG,"关闭线程");

                // No toast is shown after shutdownThread, even if nothing was read.
                if(!isShutdown && tip == 0){
                    myToast(mContext.getResources().getString(R.string.read_error));
                }
                // Tells the screen the read-back is over; the interrupt handler below sends the
                // same message, so both endings are reported.
                Message message = Message.obtain();
                message.what = ScreenFragment.HANDLER_WHAT_RBTHRST;
                mActivityHandler.sendMessage(message);
                Log.i(TAG, "run: 关闭线程 mActivityHandler.sendMessage(message);");

            } catch (InterruptedException e) {
                e.printStackTrace();
                Message message = Message.obtain();
                message.what = ScreenFragment.HANDLER_WHAT_RBTHRST;
                mActivityHandler.sendMessage(message);
            }
            // The outer do-while(false) runs once, and this return ends run.
            return;
        }while(false);
    }

    /**
     * Matches an optional sign followed by one or more digits.
     */
    public static boolean isInteger(String str) {
        // Accepts 4, -4 and +4 and rejects an empty string, 4a and 1.5; the pattern is compiled on
        // each call.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
        return pattern.matcher(str).matches();
    }

    /**
     * Shows a toast from a new helper thread: Looper.prepare gives that thread the message loop
     * the toast needs, and loop() keeps the thread running afterwards. Exceptions are swallowed.
     */
    public void myToast(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    ToastUtils.showShort(mContext,text);
                    Looper.loop();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * When isForce is true, posts the text with a trailing newline as a HANDLER_WHAT_BLELOG
     * message tagged log; otherwise it does nothing.
     */
    private void showTip(final String tip,boolean isForce){
        if(isForce){
            ScreenFragment.mySendMessage(mActivityHandler,ScreenFragment.HANDLER_WHAT_BLELOG,
                    "log",tip + "\n");
        }
    }

    /**
     * Always passes false, so tips sent this way are not posted.
     */
    private void showTip(final String tip){
        showTip(tip,false);
    }
}
