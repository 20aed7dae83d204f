/*
 * Runs PaddleOCR on a photo, turns the recognised "token,a,b" lines into a grid of P and # labels,
 * and publishes one "S,P,#,row,column" string per grid cell through ScreenFragment.commandList. A
 * single shared instance comes from getInstance, and the OCR model must be warmed up first
 * (initOCR, or the onceInitOCR that startDecode triggers) until isInitOcrOK reaches 1. startDecode
 * sets the static running flag and hands the bitmap to PaddleOCR. The asynchronous callback runs
 * dataAnalysis: filterData, then sort_all, then fillInData, then positionCorrection, then
 * CompleteDataTool.CompleteData. Every outcome ends in stopDecode, which writes
 * ScreenFragment.gIrRst, shows a toast and clears running.
 */
package com.fendatra.smarthub.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.protocol.CompleteDataTool;
import com.fendatra.smarthub.wifitools.WifiProxyForService;
import com.lorvonex.paddleocr4android.PaddleOCR;

import java.util.Arrays;

public class ConnectScreen {
    public static final String TAG = "ConnectScreen";

    /**
     * Outcome codes passed to stopDecode, which maps each one to a gIrRst value and a toast.
     */
    private final int STOP_DECODE_OK = 0;
    private final int STOP_DATA_NULL = 1;
    private final int STOP_FILTER_DATA_NULL = 2;
    private final int STOP_NOT_ENOUGH_BOX = 3;
    private final int STOP_INCOMPLETE_BOX_SHAPE = 4;
    private final int STOP_FAILED_TO_COMPLETE_THE_BOX = 5;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile ConnectScreen sInstance = null;
    /**
     * Static, so it is shared by every instance. startDecode sets it, and only stopDecode,
     * stopRunning or onDestroy clear it.
     */
    private static boolean running = false;
    /**
     * Static because the static init callbacks and the toast thread read it; the constructor sets
     * it.
     */
    private static Context mContext = null;
    /**
     * Static and shared by the init callbacks and decoding; onDestroy releases it and sets it to
     * null.
     */
    private static PaddleOCR paddleOCR;

    private Handler mHandler = null;
    private CompleteDataTool tool = null;
    private Thread showThread = null;

    /**
     * Moves from -1 to 0 when a warm-up starts, then to 1 or back to -1 from the init callbacks.
     * startDecode only decodes when it is 1.
     */
    public static int isInitOcrOK = -1; //初始化状态 -1 初始化失败 0 正在初始化 1初始化完成
    /**
     * Checked by mIInitOcrImgCallback with a post-decrement. initOCR sets it to 1, and its thread
     * decrements it to 0 before the first attempt, so a first invalid result already compares 0 ==
     * 0 and ends with -1.
     */
    private static int initOcrNum = 10; //初始化重试次数
    /**
     * When true, toastShow shows every tip at once. When false, a background thread paces tips to
     * one per three-second tick.
     */
    public static boolean isAlwaysShow = true;
    /**
     * Set by the pacing thread on each tick and cleared when a paced toast is actually shown.
     */
    public static boolean isShow = false;
    public static boolean isShutdonw = false;
    /**
     * Default tip for empty recognition results. Once the pacing thread passes its sixth tick, it
     * rotates this through three texts.
     */
    public static String scannerTips = "";
    /**
     * Start time of the current decode, used only for the elapsed-time logs.
     */
    private static long mTimeToCS = 0;

    /**
     * Test image decoded from resources that both warm-up paths feed to the recogniser.
     */
    private static Bitmap initOcrBitmap = null;

    /**
     * Stamped just before each warm-up AnalyzeBitmap, so the callbacks can measure how long
     * recognition took.
     */
    private static long initOcrTime = 0;
    /**
     * Written by startDecode from maxNum and read by both warm-up paths. A warm-up therefore uses
     * the value left by the latest decode, which is false before any decode.
     */
    private static boolean is4K = false;
    /**
     * Warm-up callback with retries. A result counts only if it contains all three expected
     * markers and arrives within 200 ms of initOcrTime. Otherwise it reloads the model and
     * analyses the test image again with this same callback, until initOcrNum runs out.
     */
    private static PaddleOCR.IRunImgCallback mIInitOcrImgCallback = new PaddleOCR.IRunImgCallback() {
        @Override
        public void dealWithData(String data) {
            try {
                Thread.sleep(1);
                Log.i(TAG, "initOCR: thread.getName() " + Thread.currentThread().getName());
                Log.i(TAG, "initOCR: data = \n" + data);
                Log.i(TAG, "initOCR: 初始化时间 " + (System.currentTimeMillis() - initOcrTime) + " ms ");
                // Both conditions must hold. Correct text that arrives after more than 200 ms is
                // treated the same as empty text.
                if (data != null && data.contains("S:0") && data.contains("P:0") && data.contains("#00")) {
                    if (System.currentTimeMillis() - initOcrTime <= 200) {//对初始化时间进行判断
                        Log.i(TAG, "initOCR: 识别有效");
                        Log.i(TAG, "initOCR: 初始化成功");
                        isInitOcrOK = 1;
                        return;
                    } else {
                        Log.i(TAG, "initOCR: 识别超时");
                    }
                } else {
                    Log.i(TAG, "initOCR: 识别为空");
                }
                Log.i(TAG, "initOCR: 识别无效");
                isInitOcrOK = 0;   //标记为0

                // Compares before decrementing. With initOcrNum at 2, the first failure sees 2,
                // the second sees 1, and the third sees 0 and stops with -1.
                if (initOcrNum-- == 0) {  //是否达到重试次数
                    Log.i(TAG, "initOCR: 初始化失败");
                    isInitOcrOK = -1;
                    return;
                }
                // The timer is restarted after the reload, so only the analysis itself is timed
                // against the 200 ms limit.
                paddleOCR.initOCR(mContext, is4K);
                initOcrTime = System.currentTimeMillis();
                paddleOCR.AnalyzeBitmap(initOcrBitmap, mIInitOcrImgCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Single-attempt warm-up callback used by onceInitOCR. It applies the same validity test but
     * sets -1 on the first failure without retrying.
     */
    private static PaddleOCR.IRunImgCallback mIOnceInitOcrImgCallback = new PaddleOCR.IRunImgCallback() {
        @Override
        public void dealWithData(String data) {
            try {
                Thread.sleep(1);
                Log.i(TAG, "initOCR: thread.getName() " + Thread.currentThread().getName());
                Log.i(TAG, "initOCR: data = " + data);
                Log.i(TAG, "initOCR: 初始化时间 " + (System.currentTimeMillis() - initOcrTime) + " ms ");
                if (data != null && data.contains("S:0") && data.contains("P:0") && data.contains("#00")) {
                    if (System.currentTimeMillis() - initOcrTime <= 200) {//对初始化时间进行判断
                        Log.i(TAG, "initOCR: 识别有效");
                        Log.i(TAG, "initOCR: 初始化成功");
                        isInitOcrOK = 1;
                        return;
                    } else {
                        Log.i(TAG, "initOCR: 识别超时");
                    }
                } else {
                    Log.i(TAG, "initOCR: 识别为空");
                }
                Log.i(TAG, "initOCR: 初始化失败");
                isInitOcrOK = -1; //标记为失败
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Creates the recogniser and the data tool once per instance. The hotspot name is only logged.
     */
    private ConnectScreen(Context context, Handler handler) {
        Log.i(TAG, "ConnectScreen: 初始化");
        mContext = context;
        mHandler = handler;
        paddleOCR = new PaddleOCR(mContext);
        tool = new CompleteDataTool();
        scannerTips = mContext.getResources().getString(R.string.identify_error) + "\n" +
                mContext.getResources().getString(R.string.recognition_error_null_information);
        String name = WifiProxyForService.getInstance().getWifiApName(mContext);
        Log.i(TAG, "ConnectScreen: wifi热点名称 " + name);
    }

    /**
     * Arguments are used only by the call that creates the instance. Later calls return the
     * existing object even when given a different handler, until onDestroy clears sInstance.
     */
    public static ConnectScreen getInstance(Context context, Handler handler) {
        if (sInstance == null) {
            synchronized (ConnectScreen.class) {
                if (sInstance == null) {
                    sInstance = new ConnectScreen(context, handler);
                }
            }
        }
        return sInstance;
    }

    // 开始识别
    public int startDecode(Bitmap bmpSrc) {
        Log.i(TAG, "onCreate: 获取类名 " + this.getClass().getSimpleName());
        // Every path returns 0. The real outcome arrives later through gIrRst and commandList once
        // the OCR callback has run.
        if (bmpSrc == null) {
            Log.e(TAG, "startDecode: bitmap 是空的!");
            return 0;
        }
        // A decode already in flight wins over everything else, so overlapping calls are dropped
        // rather than queued.
        if (running) {
            Log.i(TAG, "startDecode: 运行中");
            return 0;
        } else if (isInitOcrOK == -1) {
            Log.i(TAG, "initOCR: 识别库未初始化");
            onceInitOCR();
            ScreenFragment.gIrRst = 3;
            running = false;
            return 0;
        } else if (isInitOcrOK == 0) {//识别库初始化中
            Log.i(TAG, "initOCR: 识别库正在初始化");
            ScreenFragment.gIrRst = 3;
            running = false;
            return 0;
        } else if (isInitOcrOK == 1) {//识别库初始化完成
            Log.i(TAG, "initOCR: 识别库初始化完成");
        }
        // Set before the asynchronous analysis. Only stopDecode (or stopRunning or onDestroy)
        // clears it, so every dataAnalysis path has to end in stopDecode.
        running = true;
        mTimeToCS = System.currentTimeMillis();
        ScreenFragment.gIrRst = 0;
        Bitmap bitmap;

        Log.i(TAG, "startDecode: 传入图片");
        // OCR runs on the image returned by tool.imageInit, not on bmpSrc itself.
        bitmap = tool.imageInit(bmpSrc);

        // A maxNum of 0 or 1 is replaced by 16. After that, 48 or more selects is4K, so 16 gives
        // false and 48 gives true. The flag only takes effect at the next model load.
        if (ScreenFragment.maxNum <= 1) {
            ScreenFragment.maxNum = 16;

        }
        if (ScreenFragment.maxNum >= 48) {
            is4K = true;

        } else {
            is4K = false;
        }
        // Returns at once; dataAnalysis runs later from the recogniser's callback.
        dealWithImage(bitmap, paddleOCR);
        return 0;
    }

    /**
     * Created lazily on first use and then reused for every decode on this instance.
     */
    PaddleOCR.IRunImgCallback mIRunImgCallback = null;

    private void dealWithImage(Bitmap bitmap, final PaddleOCR paddleOCR) {
        if (mIRunImgCallback == null) {
            mIRunImgCallback = new PaddleOCR.IRunImgCallback() {
                @Override
                public void dealWithData(String data) {
                    Log.i(TAG, "dealWithImage: 回调成功 time " + (System.currentTimeMillis() - mTimeToCS) + " ms");
                    dataAnalysis(data);
                }
            };
        }
        paddleOCR.AnalyzeBitmap(bitmap, mIRunImgCallback);
    }


    /**
     * Shows tips immediately when isAlwaysShow is set. Otherwise it starts a single pacing thread
     * and shows a tip only if a tick has passed since the last one, so tips arriving between ticks
     * are dropped.
     */
    private void toastShow(Context context, String tips) {
        if (isAlwaysShow) {
            ToastUtils.showLongOne(context, tips);
        } else {
            if (showThread == null) {  //单例模式下线程也只能有一个
                showThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "showThread run: 每三秒打印一次");
                        isShutdonw = false;
                        String[] tips = new String[3];
                        tips[0] = mContext.getString(R.string.identify_error) + "\n" +
                                mContext.getString(R.string.recognition_error_null_information);
                        tips[1] = mContext.getString(R.string.tips_long_no_src);
                        tips[2] = mContext.getString(R.string.tips_long_no_src1);
                        int i = 0;
                        // Ticks every three seconds for as long as pacing is on. From the seventh
                        // tick, scannerTips becomes tips[i % 3]: i = 7 gives tips[1], 8 gives
                        // tips[2] and 9 gives tips[0].
                        while (!isAlwaysShow) {
                            try {
                                Thread.sleep(3000);
                                isShow = true;
                                i++;
                                if (i > 6) {
                                    scannerTips = tips[i % 3];
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        Log.i(TAG, "showThread run: 停止显示日志");
                        // Clearing the reference lets the next paced call start a fresh thread
                        // after isAlwaysShow has been switched back on and off.
                        showThread = null;
                    }
                });
                showThread.start();

            }
            // A tick has passed since the last paced toast, so this tip is shown and the gate is
            // closed again.
            if (isShow) {
                isShow = false;
                Log.i(TAG, "toastShow: 打印日志 " + tips);
                ToastUtils.showLongOne(context, tips);
            }
        }
    }

    // 停止解码
    private void stopDecode(int stopCodeNum) {
        // OK sets IR_RESULT_OK. Empty or fully filtered data sets 1 with scannerTips. Too few
        // boxes, or no complete reference row, sets 1 with a count message. A failed completion
        // sets 3 with no toast here, because dataAnalysis has already shown one.
        switch (stopCodeNum) {
            case STOP_DECODE_OK:
                ScreenFragment.gIrRst = ScreenFragment.IR_RESULT_OK;  //当cmdList 数据大于 0 时，走发包流程
                Log.i(TAG, "dataAnalysis: 生成位置表完成 time " + (System.currentTimeMillis() - mTimeToCS) + " ms");
                Log.i(TAG, "识别完成 开始发送位置表");
                ToastUtils.showLongOne(mContext, mContext.getResources().getString(R.string.recognition_ok));
                break;
            /***
             * 识别失败
             */
            case STOP_DATA_NULL:
            case STOP_FILTER_DATA_NULL:
                ScreenFragment.gIrRst = 1; //当cmdList 数据为 0 能启动扫描走异常框流程
                toastShow(mContext, scannerTips);
                break;
            /*****
             * 箱体数量不足，需重拍
             */
            case STOP_NOT_ENOUGH_BOX:
            case STOP_INCOMPLETE_BOX_SHAPE:
                Log.i(TAG, "startDecode: 图片识别失败 time " + (System.currentTimeMillis() - mTimeToCS) + " ms");
                Log.i(TAG, "dataAnalysis: 识别错误 未识别到全部 " + ScreenFragment.maxNum + " 个屏体 ");
                ScreenFragment.gIrRst = 1; //当cmdList 数据为 0 能启动扫描走异常框流程
                toastShow(mContext, mContext.getResources().getString(R.string.identify_error) + "\n" +
                        mContext.getResources().getString(R.string.recognition_error_all_information1)
                        + ScreenFragment.maxNum + mContext.getResources().
                        getString(R.string.recognition_error_all_information2));
                break;
            case STOP_FAILED_TO_COMPLETE_THE_BOX:
                ScreenFragment.gIrRst = 3; //当cmdList 数据为 0 能启动扫描走异常框流程
                break;
        }
        // Runs after every case, including an unknown code, so startDecode accepts new work again.
        running = false;  //标记为识别完成
    }


    /**
     * Turns raw OCR text into commandList. The order is: clean and filter lines, sort, bucket P
     * and # tokens into rows, check the box count, realign incomplete rows against a full
     * reference row, rebuild S values, let CompleteData fill blanks, then format one command per
     * cell.
     */
    private void dataAnalysis(String data) {


        if (data == null) {
            Log.e(TAG, "dataAnalysis_filterDatas: 识别数据为空 " + ScreenFragment.gIrRst);
            stopDecode(STOP_DATA_NULL);
            return;
        }
        // Each line is expected as "token,a,b". Field 1 decides which row a token joins and field
        // 2 decides its order within the row.
        String[] rawDatas = data.split("\n");
        String[] filterDatas = filterData(rawDatas);
        if (filterDatas.length == 0) {
            Log.e(TAG, "dataAnalysis_filterDatas: 过滤数据为空 " + ScreenFragment.gIrRst);
            stopDecode(STOP_FILTER_DATA_NULL);
            return;
        }
        // Sorting by field 2 first means columns inside each row fill in ascending field-2 order
        // as fillInData appends them.
        sort_all(filterDatas, 2);

        // Row tolerance: two tokens share a row when their field 1 values differ by less than this
        // width.
        int tolerant = paddleOCR.getTextWidth();
        Log.i(TAG, "dataAnalysis: 字体宽度 " + tolerant);
        // Only P and # tokens are placed in grids here; S values are rebuilt later from the P
        // entries.
        int[][] indexList = new int[][]{{0, 0}, {0, 0}, {0, 0}};  // 存储 S、P、# 的当前行列

        // Sized n by n for the worst case of one row or one column holding every token. Slot 1
        // holds P entries and slot 2 holds # entries.
        String[][][] POSArr = new String[filterDatas.length][filterDatas.length][3];  //动态

        String[][][] CMDArr = new String[filterDatas.length][filterDatas.length][3];   //动态


        // Filled by fillInData: the highest row index, the highest column index, and the row where
        // that column maximum was reached in a matched row.
        int[] mostNm = {0, 0, -1};
        for (int i = 0; i < filterDatas.length; i++) {

            String[] strings = filterDatas[i].split(",");
            int coordinateValue = Integer.parseInt(strings[1]);
            if (strings[0].contains("P")) {
                fillInData(1, POSArr, coordinateValue, indexList[1], tolerant, filterDatas[i], mostNm);
            }
            if (strings[0].contains("#")) {
                fillInData(2, CMDArr, coordinateValue, indexList[2], tolerant, filterDatas[i], mostNm);
            }
        }
        // Indices become counts. For example, a highest row 2 and highest column 3 give a 3 × 4
        // grid of 12 boxes.
        int maxRow = mostNm[0] + 1;
        int maxColumn = mostNm[1] + 1;
        int completeColumnN = mostNm[2];

        int boxNumMax = maxRow * maxColumn;  // 总的箱体数量

        int completeColumnC = -1, completeColumnP = -1;
        // Finds a row whose P entries and a row whose # entries span every column. When several
        // rows qualify, the last one wins, and it later serves as the column reference for
        // positionCorrection.
        for (int i = 0; i < maxRow; i++) {
            int complete_num_P = 0;
            int complete_num_C = 0;
            for (int j = 0; j < maxColumn; j++) {
                if (POSArr[i][j][1] != null) {
                    complete_num_P++;
                }
                if (CMDArr[i][j][2] != null) {
                    complete_num_C++;
                }
            }
            if (complete_num_P == maxColumn) {
                completeColumnP = i;
            }
            if (complete_num_C == maxColumn) {
                completeColumnC = i;
            }
        }
        Log.i(TAG, "dataAnalysis: 最大XY " + maxRow + " " + maxColumn + " 完整列 " + completeColumnN);
        Log.i(TAG, "dataAnalysis: ScreenFragment.maxNum " + ScreenFragment.maxNum);
        // For example, 12 boxes against a maxNum of 16 stops here before any correction is tried.
        if (boxNumMax < ScreenFragment.maxNum) {  //判断箱体数量是否达到需要的数量

            Log.i(TAG, "dataAnalysis: maxNum < ScreenFragment.maxNum");

            stopDecode(STOP_NOT_ENOUGH_BOX);
            return;

        }
        // Correction needs a full reference row for both P and #; without one the shape is
        // reported as incomplete below.
        if ((completeColumnC >= 0) && (completeColumnP >= 0)) {


            // Any row with a gap is rebuilt so that each entry sits under the reference-row column
            // closest to it in field 2.
            for (int i = 0; i < maxRow; i++) {
                for (int j = 0; j < maxColumn; j++) {


                    if (POSArr[i][j][1] == null) {
                        positionCorrection(POSArr, completeColumnP, i, maxColumn, 1);
                    }
                    if (CMDArr[i][j][2] == null) {
                        positionCorrection(CMDArr, completeColumnC, i, maxColumn, 2);
                    }
                }
            }
            // P's substring(4) is its ",a,b" tail, so each rebuilt S token "S:01,a,b" takes the P
            // entry's coordinates. A cell gets an S only when both P and # are present.
            String[][][] SPCMDArr = new String[maxRow][maxColumn][3];
            for (int i = 0; i < maxRow; i++) {
                for (int j = 0; j < maxColumn; j++) {
                    SPCMDArr[i][j][1] = POSArr[i][j][1];
                    SPCMDArr[i][j][2] = CMDArr[i][j][2];
                    if ((POSArr[i][j][1] != null) && (CMDArr[i][j][2] != null)) {
                        SPCMDArr[i][j][0] = "S:01" + POSArr[i][j][1].substring(4);
                    }
                    Log.i(TAG, "dataAnalysis: " + "SP#数据" + " (" + (i + 1) + "," + (j + 1) + ") " + Arrays.toString(SPCMDArr[i][j]));
                }
            }
            // Row and column pairs of blank cells, two ints per cell, with room for every cell of
            // the grid.
            int[] blankBoxCoord = new int[boxNumMax * 2];
            int blankBoxNum = 0;
            for (int i = 0; i < maxRow; i++) {
                for (int j = 0; j < maxColumn; j++) {
                    // A cell missing P or # counts as blank, and both slots are cleared so that
                    // CompleteData sees a fully empty cell.
                    if (SPCMDArr[i][j][0] == null) {
                        blankBoxNum++;
                        SPCMDArr[i][j][1] = null;
                        SPCMDArr[i][j][2] = null;
                        blankBoxCoord[(blankBoxNum - 1) * 2] = i;
                        blankBoxCoord[(blankBoxNum - 1) * 2 + 1] = j;
                    }
                }
            }
            Log.i(TAG, "dataAnalysis: 空箱体统计 " + blankBoxNum);   //  在解析过程中补全丢失的数据，从而达到箱体的总数达到全部数量

            if (blankBoxNum > 0) {
                int remainingBoxNum = blankBoxNum;
                // Each blank cell is passed to CompleteData in turn, and a return of 0 or less is
                // counted as filled.
                for (int i = 0; i < blankBoxNum; i++) {
                    int[] boxCoord = new int[2];
                    boxCoord[0] = blankBoxCoord[i * 2];
                    boxCoord[1] = blankBoxCoord[i * 2 + 1];
                    int CompleteDataStateFlag = tool.CompleteData(SPCMDArr, 1, boxCoord);
                    if (CompleteDataStateFlag <= 0) {
                        remainingBoxNum--;  //在提取S:0时被纠正
                    }
                }
                blankBoxNum = remainingBoxNum;
            }
            if (blankBoxNum > 0) {
                toastShow(mContext, "推理补全失败 剩余箱体 " + blankBoxNum + " 总计 " + ScreenFragment.maxNum + " 个屏体 ");
                stopDecode(STOP_FAILED_TO_COMPLETE_THE_BOX);
                return;
            }

            /**
             * 转字符串,构建命令格式S,P num,#num,X Y ;
             */
            String[] commanList = new String[boxNumMax];
            for (int i = 0; i < maxRow; i++) {
                for (int j = 0; j < maxColumn; j++) {

                    // Any cell still lacking S, P or # after completion ends the decode as too few
                    // boxes.
                    if (SPCMDArr[i][j][0] == null || SPCMDArr[i][j][1] == null || SPCMDArr[i][j][2] == null) {
                        stopDecode(STOP_NOT_ENOUGH_BOX);
                        return;

                    }
                    // Characters 2 to 3 are the two digits after "S:", "P:" or "#0". parseInt
                    // drops leading zeros, so "S:01" gives 1 and "#009" gives 9.
                    int screenSize = Integer.parseInt(SPCMDArr[i][j][0].substring(2, 4));//获取S
                    int moduleType = Integer.parseInt(SPCMDArr[i][j][1].substring(2, 4));//获取P
                    int refreshRate = Integer.parseInt(SPCMDArr[i][j][2].substring(2, 4));//获取#
                    // Stored row-major with 1-based coordinates. With maxColumn 4, cell i = 1, j =
                    // 2 goes to index 6, for example as "1,5,9,2,3".
                    commanList[i * maxColumn + j] = screenSize + "," + moduleType + "," + refreshRate + ","
                            + (i + 1) + "," + (j + 1);
                }
            }

            Log.i(TAG, "dataAnalysis: " + "S,P,#,x,y;");
            for (int i = 0; i < commanList.length; i++) {
                Log.i(TAG, "dataAnalysis_CommandList: " + i + " " + commanList[i]);
            }

            // Published before stopDecode sets IR_RESULT_OK, so a reader that sees the OK result
            // finds the new list.
            ScreenFragment.commandList = commanList;
            stopDecode(STOP_DECODE_OK);
            return;
        }
        // Reached when there are enough boxes but no row is complete for P or for #.
        Log.i(TAG, "dataAnalysis: completeColN < 0 || completeColP < 0 " + completeColumnP + " " + completeColumnC);
        stopDecode(STOP_INCOMPLETE_BOX_SHAPE);
        return;
    }

    /**
     * Fits the image to gImgWidth, or failing that to gImgHeight, keeping the aspect ratio with
     * integer division. For example, 4000×3000 with width 1000 becomes 1000×750. The handler must
     * handle HANDLER_WHAT_VIEWIMG with the bundle key "img".
     */
    private void showBitmap(Bitmap bitmap) {
        if (mHandler != null) {
            if (bitmap.getWidth() > ScreenFragment.gImgWidth) {   //压缩显示图片
                int wd = ScreenFragment.gImgWidth;
                int hh = bitmap.getHeight() * wd / bitmap.getWidth();
                bitmap = Bitmap.createScaledBitmap(bitmap, wd, hh, false);
            } else if (bitmap.getHeight() > ScreenFragment.gImgHeight) {
                int hh = ScreenFragment.gImgHeight;
                int wd = bitmap.getWidth() * hh / bitmap.getHeight();
                bitmap = Bitmap.createScaledBitmap(bitmap, wd, hh, false);
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("img", bitmap);
            Log.i(TAG, "showBitmap: 展示图片");
            Message message = Message.obtain();
            message.setData(bundle);
            message.what = ScreenFragment.HANDLER_WHAT_VIEWIMG;
            mHandler.sendMessage(message);
        }
    }


    /**
     * 先清洗识别结果中容易识别错的字符,规整S,P,#的格式
     * 再过滤S,P,#的数字是否符合规定,不符合的数据被丢弃
     *
     * @param data 待过滤的数据
     */
    private String[] filterData(String[] data) {
        // Edits the given array in place. Common misreadings are fixed first, then each line is
        // normalised to a four-character token plus its two coordinates. Lines that still fail the
        // check are swapped to the end, and the first currLen entries are returned.
        int currLen = data.length;
        for (int i = 0; i < currLen; i++) {
            // The replacements run in a fixed order. "TO:S" and "600#" are rewritten before the
            // single-letter swaps can alter them, so "s:o1" becomes "S:o1" and then "S:01".
            if (data[i].contains("s")) {  // 清洗数据
                data[i] = data[i].replace("s", "S");
            }
            if (data[i].contains("p")) {
                data[i] = data[i].replace("p", "P");
            }
            if (data[i].contains("：")) {
                data[i] = data[i].replace("：", ":");
            }
            if (data[i].contains(".")) {
                data[i] = data[i].replace(".", ":");
            }
            if (data[i].contains("TO:S")) {
                data[i] = data[i].replace("TO:S", "S:01");
            }
            if (data[i].contains("600#")) {
                data[i] = data[i].replace("600#", "#009");
            }
            if (data[i].contains("o")) {
                data[i] = data[i].replace("o", "0");
            }
            if (data[i].contains("OT")) {
                data[i] = data[i].replace("OT", "01");
            }
            if (data[i].contains("i")) {
                data[i] = data[i].replace("i", "1");
            }
            if (data[i].contains("D")) {
                data[i] = data[i].replace("D", "P");
            }
            if (data[i].contains("B")) {
                data[i] = data[i].replace("B", "P");
            }
            if (data[i].contains("t")) {
                data[i] = data[i].replace("t", "#");
            }
            if (data[i].contains("共")) {
                data[i] = data[i].replace("共", "#");
            }
            // Assumes at least three comma fields; with fewer, strings[1] or strings[2] throws.
            String[] strings = data[i].split(",");

//处理 S:识别为SI-S:等
            if ((strings[0].contains("S:")) && (strings[0].length() > 4) && (strings[0].length() > strings[0].indexOf("S:") + 3) &&
                    (Character.isDigit(strings[0].charAt(strings[0].indexOf("S:") + 2))) && Character.isDigit(strings[0].charAt(strings[0].indexOf("S:") + 3))) {
                if (Integer.parseInt(strings[0].substring(strings[0].indexOf("S:") + 2, strings[0].indexOf("S:") + 4)) > 0) {
                    data[i] = strings[0].substring(strings[0].indexOf("S:"), strings[0].indexOf("S:") + 4) + "," + strings[1] + "," + strings[2].substring(0);
                }
            }
            //处理 P:识别为PI-P:等
            if ((strings[0].contains("P:")) && (strings[0].length() > 4) && (strings[0].length() > strings[0].indexOf("P:") + 3) &&
                    (Character.isDigit(strings[0].charAt(strings[0].indexOf("P:") + 2))) && Character.isDigit(strings[0].charAt(strings[0].indexOf("P:") + 3))) {
                if (Integer.parseInt(strings[0].substring(strings[0].indexOf("P:") + 2, strings[0].indexOf("P:") + 4)) > 0) {
                    data[i] = strings[0].substring(strings[0].indexOf("P:"), strings[0].indexOf("P:") + 4) + "," + strings[1] + "," + strings[2].substring(0);
                }
            }
            //处理 S识别为S-等
            if ((strings[0].contains("S")) && (!strings[0].contains(":")) && (strings[0].indexOf("S") + 2 < strings[0].length()) &&
                    (Character.isDigit(strings[0].charAt(strings[0].indexOf("S") + 1))) && Character.isDigit(strings[0].charAt(strings[0].indexOf("S") + 2))) {
                if (Integer.parseInt(strings[0].substring(strings[0].indexOf("S") + 1, strings[0].indexOf("S") + 3)) > 0) {
                    data[i] = strings[0].charAt(strings[0].indexOf("S")) + ":" + strings[0].substring(strings[0].indexOf("S") + 1, strings[0].indexOf("S") + 3) + "," + strings[1] + "," + strings[2].substring(0);
                }
            }
            //处理 P识别为D-等
            if ((strings[0].contains("P")) && (!strings[0].contains(":")) && (strings[0].indexOf("P") + 2 < strings[0].length()) &&
                    (Character.isDigit(strings[0].charAt(strings[0].indexOf("P") + 1))) && Character.isDigit(strings[0].charAt(strings[0].indexOf("P") + 2))) {
                if (Integer.parseInt(strings[0].substring(strings[0].indexOf("P") + 1, strings[0].indexOf("P") + 3)) > 0) {
                    data[i] = strings[0].charAt(strings[0].indexOf("P")) + ":" + strings[0].substring(strings[0].indexOf("P") + 1, strings[0].indexOf("P") + 3) + "," + strings[1] + "," + strings[2].substring(0);
                }
            }
            // Any longer token that contains "#001", such as "#0011", is reduced to exactly
            // "#001"; the next block does the same for "#002".
            if (strings[0].contains("#001")) {   //处理#001 识别为 #0n 应该为 #00n
                if (!strings[0].equals("#001")) {
                    data[i] = "#001" + "," + strings[1] + "," + strings[2].substring(0);
                }
            }
            if (strings[0].contains("#002")) {  //处理#002 识别为 #0n 应该为 #00n
                if (!strings[0].equals("#002")) {
                    data[i] = "#002" + "," + strings[1] + "," + strings[2].substring(0);
                }
            }
            // Re-split so that the check below sees the rewritten token rather than the raw one.
            strings = data[i].split(",");  //清除处理后的 SP#数据

            // A kept token is exactly four characters, carries "S:", "P:" or "#0", and ends in two
            // digits worth more than zero. "P:12" passes, while "#000" and "P:1" are dropped.
            if ((strings[0].length() != 4) ||
                    ((!strings[0].contains("S:")) && (!strings[0].contains("P:")) && (!strings[0].contains("#0"))) ||
                    (!Character.isDigit(strings[0].charAt(2)))
                    || (!Character.isDigit(strings[0].charAt(3)))
                    || (Integer.parseInt(strings[0].substring(2, 4)) <= 0)) {

                // Swap-remove: the last live line moves into slot i and i is decremented so that
                // line is checked too. Discarded lines collect past currLen.
                String buff = data[i];
                data[i] = data[currLen - 1];
                data[currLen - 1] = buff;
                currLen--;
                i--;

            }

        }

        // Only the surviving prefix is returned; the caller's array keeps the discarded lines at
        // its end.
        String[] filterData = new String[currLen];
        System.arraycopy(data, 0, filterData, 0, currLen);
        return filterData;
    }


    // 快速排序，按逗号分隔后第key个字段的数值升序排列
    public static void quicksort(String arr[], int begin, int end, int key) {
        if (begin >= end)
            return;
        // partion leaves the pivot at its final index, so only the two sides around it still need
        // sorting.
        int pivot = partion(arr, begin, end, key);
        quicksort(arr, begin, pivot - 1, key);
        quicksort(arr, pivot + 1, end, key);
        return;
    }

    /**
     * Partitions around the key of arr[begin]. h moves left past keys greater than or equal to the
     * pivot, then l moves right past keys less than or equal to it, swapping at each stop. For
     * keys [5,3,8], h stops at 3, the swap gives [3,5,8], l stops at index 1, and 1 is returned.
     */
    public static int partion(String arr[], int begin, int end, int key) {
        int l = begin;
        int h = end;
        int ca, cb, cc;
        ca = Integer.parseInt(arr[begin].split(",")[key]);
        // Starts equal to the pivot, so the first right scan begins by stepping past the pivot
        // position.
        cb = Integer.parseInt((arr[begin].split(","))[key]);
        cc = Integer.parseInt(arr[end].split(",")[key]);
        while (l < h) {
            //h--指针左移
            while (l < h && cc >= ca) {
                h--;
                cc = Integer.parseInt(arr[h].split(",")[key]);
            }
            if (l < h) {
                String temp = arr[l];
                arr[l] = arr[h];
                arr[h] = temp;
                cb = Integer.parseInt(arr[l].split(",")[key]);
                cc = Integer.parseInt(arr[h].split(",")[key]);
            }
            //l++指针右移
            while (l < h && cb <= ca) {
                l++;
                cb = Integer.parseInt(arr[l].split(",")[key]);
            }
            if (l < h) {
                String temp = arr[l];
                arr[l] = arr[h];
                arr[h] = temp;
                cb = Integer.parseInt(arr[l].split(",")[key]);
                cc = Integer.parseInt(arr[h].split(",")[key]);
            }
        }
        return l;

    }

    /**
     * Sorts the whole array by comma field key. An empty array makes quicksort return at once.
     */
    private void sort_all(String[] filterDatas, int key) {
        quicksort(filterDatas, 0, filterDatas.length - 1, key);
    }


    /**
     * Places one token in a grid. The very first token goes to [0][0]. Later tokens join the first
     * row whose leading entry is within tolerant in field 1, in that row's first free column.
     * Otherwise they open the first empty row, which is then moved up so rows stay ordered by
     * their leading entry's field 1.
     */
    private void fillInData(int num, String[][][] arr, int comp_value, int[] arrCoord, int tolerant, String filterData, int[] mostNm) {
        //SPC 三种
        if (arr[0][0][num] != null) { // 放一行的数据在这里面
            for (int i = 0; i < arr.length && arr[i][0][num] != null; i++)  // 横着寻找
            {
                // Strict comparison: with tolerant 30, values 100 and 125 share a row, but 100 and
                // 130 do not.
                if (Math.abs(comp_value - Integer.parseInt(arr[i][0][num].split(",")[1])) < tolerant)//判断是否满足范围
                {
                    // Appends at the first free column, so entries keep the field-2 order given by
                    // the earlier sort.
                    for (int j = 0; j < arr[0].length; j++) {
                        if (arr[i][j][num] == null) {
                            arrCoord[0] = i;  // 行
                            arrCoord[1] = j;  // 列
                            arr[arrCoord[0]][arrCoord[1]][num] = filterData;  //在对应位置填入数据
                            if (arrCoord[0] > mostNm[0]) {
                                mostNm[0] = arrCoord[0];
                            }
                            if (arrCoord[1] > mostNm[1]) {
                                mostNm[1] = arrCoord[1];
                                // Records which row reached the widest column seen so far.
                                mostNm[2] = arrCoord[0];
                            }
                            return;
                        }
                    }
                }
            }
            //如果SPC所有行都不满足条件,就新开一行,并记录行编号
            for (int i = 0; i < arr.length; i++) {  // 横着寻找

                if (arr[i][0][num] == null)   // 横着的
                {
                    arrCoord[0] = i;  // 行
                    arrCoord[1] = 0;  // 列
                    arr[arrCoord[0]][arrCoord[1]][num] = filterData;  //在对应位置填入数据
                    if (arrCoord[0] > mostNm[0]) {
                        mostNm[0] = arrCoord[0];
                    }
                    if (arrCoord[1] > mostNm[1]) {
                        mostNm[1] = arrCoord[1];
                    }
                    // 新行按坐标值插入到有序位置
                    for (int j = i - 1; j >= 0; j--) {
                        if (comp_value < Integer.parseInt(arr[j][0][num].split(",")[1])) {
                            String[][] arrtemp = arr[j];
                            arr[j] = arr[j + 1];
                            arr[j + 1] = arrtemp;
                        } else {
                            break;
                        }
                    }
                    return;
                }
            }
        }
        // Reached only while [0][0] is still empty; arrCoord then still holds its initial {0,0}.
        arr[arrCoord[0]][arrCoord[1]][num] = filterData;  //在对应位置填入数据
        if (arrCoord[0] > mostNm[0]) {
            mostNm[0] = arrCoord[0];
        }
        if (arrCoord[1] > mostNm[1]) {
            mostNm[1] = arrCoord[1];
        }
    }

    /**
     * Moves the entry at row_b, ColumnNo into the temp column whose reference-row entry (#, else
     * P) is nearest in field 2. The search starts from the reference row's last field 2 as its
     * bound. With reference values 100,200,300,400 and an entry at 210, column 1 wins with a
     * distance of 10. If no column beats the bound, the entry goes to column 0. Every path returns
     * true.
     */
    private boolean fillInItem(String[][][] arr, int row_a, int row_b, int maxColumn, int ColumnNo, String[][] temp, int num) {
        int Least_Devaition, rt1, rt2, err;
        Least_Devaition = (arr[row_a][maxColumn - 1][1] == null) ? 0 : Integer.parseInt(arr[row_a][maxColumn - 1][1].split(",")[2]);
        // A # entry overrides P as the reference value; with neither present, the bound is 0.
        Least_Devaition = (arr[row_a][maxColumn - 1][2] != null) ? Integer.parseInt(arr[row_a][maxColumn - 1][2].split(",")[2]) : Least_Devaition;
        if ((arr[row_b][ColumnNo][num] != null)) {
            rt1 = Integer.parseInt(arr[row_b][ColumnNo][num].split(",")[2]);
            int num_LD = 0;
            for (int i = 0; i < maxColumn; i++) {
                rt2 = (arr[row_a][i][1] == null) ? 0 : Integer.parseInt(arr[row_a][i][1].split(",")[2]);
                rt2 = (arr[row_a][i][2] != null) ? Integer.parseInt(arr[row_a][i][2].split(",")[2]) : rt2;
                err = rt2 - rt1;
                if (Least_Devaition > Math.abs(err)) {
                    Least_Devaition = Math.abs(err);
                    num_LD = i;
                }
            }
            // A later entry that maps to the same column overwrites an earlier one.
            temp[num_LD][num] = arr[row_b][ColumnNo][num];  // temp 就是当前帧数据插入到 nums 补全
            return true;
        }
        return true;
    }


    /**
     * 位置矫正，该方法用于矫正箱体位置，防止因为干扰导致框偏移界定值而出现空箱体
     * 使得箱体总数应该到达maxNum个
     */
    private boolean positionCorrection(String[][][] tempArr, int colnumN, int rowNo, int maxColumn, int num) {
        // Builds the row afresh in temp and replaces the whole row array, so entries are regrouped
        // under the reference columns. Cells that no entry maps to become null.
        boolean fillinStateflag;
        String[][] temp = new String[tempArr[rowNo].length][3];
        for (int i = 0; i < maxColumn; i++) {
            // fillInItem returns true in every case shown, so the loop runs over every column and
            // the row is replaced.
            fillinStateflag = fillInItem(tempArr, colnumN, rowNo, maxColumn, i, temp, num);
            if (!fillinStateflag) {
                return false;
            }
        }
        tempArr[rowNo] = temp;
        return true;
    }

    /**
     * Reports too few boxes the same way stopDecode does for that case, but clears running before
     * showing the toast.
     */
    private void stopRunning() {
        Log.i(TAG, "startDecode: 图片识别失败 time " + (System.currentTimeMillis() - mTimeToCS) + " ms");
        Log.i(TAG, "dataAnalysis: 识别错误 未识别到全部 " + ScreenFragment.maxNum + " 个屏体 ");
        ScreenFragment.gIrRst = 1; //当cmdList 数据为 0 能启动扫描走异常框流程
        running = false;  //标记为识别完成

        toastShow(mContext, mContext.getResources().getString(R.string.identify_error) + "\n" +
                mContext.getResources().getString(R.string.recognition_error_all_information1)
                + ScreenFragment.maxNum + mContext.getResources().
                getString(R.string.recognition_error_all_information2));

    }

    public void initOCR() {
        // Only starts from the -1 state, so a warm-up already running or finished is never
        // restarted.
        if (isInitOcrOK != -1) {
            Log.i(TAG, "initOCR: 识别库正在初始化或已完成初始化");
            return;
        }
        isInitOcrOK = 0;
        // Together with the decrement in the thread, this leaves 0, so mIInitOcrImgCallback stops
        // on its first invalid result.
        initOcrNum = 1;
        initOcrBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.test_img1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                    Log.i(TAG, "initOCR: thread.getName() " + Thread.currentThread().getName());
                    initOcrNum--;
                    paddleOCR.initOCR(mContext, is4K);
                    Log.i(TAG, "initOCR: 模型加载完成");
                    initOcrTime = System.currentTimeMillis();
                    paddleOCR.AnalyzeBitmap(initOcrBitmap, mIInitOcrImgCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed load is not left as loading, so the next startDecode loads again.
                    isInitOcrOK = -1;
                }
            }
        }).start();
    }

    /**
     * Called from startDecode, so the model load and analysis start on the caller's thread. It
     * makes one attempt, judged by mIOnceInitOcrImgCallback.
     */
    private void onceInitOCR() {

        isInitOcrOK = 0;
        Log.i(TAG, "onceInitOCR: isInitOcrOK = 0;");
        initOcrBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.test_img1);
        paddleOCR.initOCR(mContext, is4K);
        Log.i(TAG, "initOCR: 模型加载完成");
        initOcrTime = System.currentTimeMillis();
        paddleOCR.AnalyzeBitmap(initOcrBitmap, mIOnceInitOcrImgCallback);
        Log.i(TAG, "onceInitOCR: 初始化结束");
    }

    private long testTime = 0;

    /**
     * Repeats initOCR 100 times, busy-waiting in 1 ms steps for state 1 and logging each round's
     * time. It resets to -1 so the next initOCR call is accepted.
     */
    private void initTest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int cycleTimes = 100;
                while (cycleTimes-- > 0) {
                    testTime = System.currentTimeMillis();
                    initOCR();
                    do {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    while (isInitOcrOK != 1);
                    Log.i(TAG, "run: 测试次数 " + cycleTimes + " 耗时 " + (System.currentTimeMillis() - testTime) + " ms ");
                    isInitOcrOK = -1;

                }
            }
        }).start();

    }

    public void onDestroy() {
        if (paddleOCR != null) {
            // Set before destroying so later startDecode calls trigger a fresh init. Clearing
            // sInstance makes the next getInstance build a new PaddleOCR. A decode still running
            // gets no callback from the destroyed recogniser, so running is cleared here too.
            isInitOcrOK = -1; //恢复为失败标记
            running = false;
            paddleOCR.onDestroy();
            paddleOCR = null;
        }
        if (sInstance != null) {
            sInstance = null;
        }
    }
}
