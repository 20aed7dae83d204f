/*
 * Recognises the labelled panels in a photo of a screen wall and turns them into one "S,P,#,x,y"
 * command per panel for ScreenFragment. startDecode hands the image to PaddleOCR, whose callback
 * runs dataAnalysis: filterData normalises each "label,x,y" line, the entries are sorted by y,
 * fillInData groups P and # labels into columns by x, positionCorrection aligns gappy columns to a
 * complete one, and CompleteDataTool fills cells still empty. stopDecode then sets
 * ScreenFragment.gIrRst, shows any message and clears the running flag that blocks overlapping
 * decodes. A decode is accepted only once isInitOcrOK is 1, which the init callbacks set after the
 * loaded model reads a bundled test image correctly within 200 ms. Model state, the context and
 * most flags are static, shared by the singleton and the static callbacks.
 */
package com.fendatra.smarthub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.guide.ScreenFragment;
import com.fendatra.smarthub.protocol.CompleteDataTool;
import com.fendatra.smarthub.wifitools.WifiProxyForService;
import com.lorvonex.paddleocr4android.PaddleOCR;

import java.util.Arrays;

/**
 * Singleton that runs OCR on a photo of the screen, arranges the recognised S, P and # labels into
 * a grid of columns and rows, and publishes one command per cell in ScreenFragment.commandList.
 * Most state is static, so it is shared with the static OCR callbacks and outlives any one
 * instance.
 */
public class ConnectScreen {
    public static final String TAG = "ConnectScreen";
    /**
     * Set by the constructor; the static init callbacks and every resource lookup use it.
     */
    private static Context mContext;//上下文
    private static PaddleOCR paddleOCR;//识别库
    private static Bitmap initOcrBitmap;
    /**
     * True from the moment startDecode hands an image to OCR until stopDecode runs; while set,
     * further startDecode calls return at once.
     */
    private static boolean running = false;//是否正在运行
    /**
     * Start time of the current decode, used only for the elapsed-time logs.
     */
    private static long mTimeToCS = 0;
    /**
     * Receives the scaled preview from showBitmap; only the handler given when the instance was
     * built is kept.
     */
    private Handler mHandler = null;
    private CompleteDataTool tool = null;
    /**
     * Result codes for stopDecode, which maps them to ScreenFragment.gIrRst and a user message.
     */
    private final int STOP_DECODE_OK = 0;
    private final int STOP_DATA_NULL = 1;
    private final int STOP_FILTER_DATA_NULL = 2;
    private final int STOP_NOT_ENOUGH_BOX = 3;
    private final int STOP_INCOMPLETE_BOX_SHAPE = 4;
    private final int STOP_FAILED_TO_COMPLETE_THE_BOX = 5;
    /**
     * When true every failure toast is shown; when false toastShow shows at most one per
     * three-second tick of showThread.
     */
    public static boolean isAlwaysShow = true;
    /**
     * Set by showThread on each tick and cleared when toastShow shows a toast, so it works as a
     * one-shot permit.
     */
    public static boolean isShow = false;
    private Thread showThread = null;
    public static boolean isShutdonw = false;
    /**
     * Message for empty-result failures; the constructor sets its first value and showThread
     * rotates it once it has run a while.
     */
    public static String scannerTips = "";
    /**
     * Time the test-image analysis started; the init callbacks accept a result only if it arrives
     * within 200 ms of it.
     */
    private static long initOcrTime;
    /**
     * Retry budget tested with a post-decrement in mIInitOcrImgCallback; initOCR sets it to 1 and
     * its worker drops it to 0 before loading.
     */
    private static int initOcrNum = 10;//识别库加载次数
    /**
     * -1 means not loaded or failed, 0 loading or validating, 1 ready; startDecode refuses images
     * unless it is 1.
     */
    public static int isInitOcrOK = -1;//识别库加载状态
    /**
     * Validates a load started by initOCR: the test image must yield text containing "S:0", "P:0"
     * and "#00" within 200 ms. On failure it reloads the model and analyses again with itself as
     * callback, until the retry budget is spent.
     */
    private static PaddleOCR.IRunImgCallback mIInitOcrImgCallback = new PaddleOCR.IRunImgCallback() {
        @Override
        public void dealWithData(String data) {
            try {
                Thread.sleep(1);
                Log.i(TAG, "initOCR: thread.getName() " + Thread.currentThread().getName());
                Log.i(TAG, "initOCR: data = \n" + data);
                Log.i(TAG, "initOCR: 初始化时间 " + (System.currentTimeMillis() - initOcrTime) + " ms ");
                if ((data != null) && data.contains("S:0") && data.contains("P:0") && data.contains("#00")) {
                    // Elapsed time is measured from just before AnalyzeBitmap, so a correct read
                    // that arrives late is logged as a timeout and treated as invalid.
                    if (System.currentTimeMillis() - initOcrTime <= 200) {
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
                isInitOcrOK = 0;
                // Post-decrement, so the test sees the old value. After initOCR the budget is
                // already 0 here, so 0 == 0 holds, the state becomes -1 and no reload follows; a
                // budget of 2 would allow two reloads before that.
                if (initOcrNum-- == 0) {
                    Log.i(TAG, "initOCR: 初始化失败");
                    isInitOcrOK = -1;
                    return;
                } else {
                    // The reload reuses the current is4K, and the timer restarts so the next check
                    // measures only the new analysis.
                    paddleOCR.initOCR(mContext, is4K);
                    initOcrTime = System.currentTimeMillis();
                    paddleOCR.AnalyzeBitmap(initOcrBitmap, mIInitOcrImgCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Single-attempt variant used by onceInitOCR: same acceptance test, but any failure goes
     * straight to -1, so the next startDecode call starts a fresh load.
     */
    private static PaddleOCR.IRunImgCallback mIOnceInitOcrImgCallback = new PaddleOCR.IRunImgCallback() {
        @Override
        public void dealWithData(String data) {
            try {
                Thread.sleep(1);
                Log.i(TAG, "initOCR: thread.getName() " + Thread.currentThread().getName());
                Log.i(TAG, "initOCR: data = " + data);
                Log.i(TAG, "initOCR: 初始化时间 " + (System.currentTimeMillis() - initOcrTime) + " ms ");
                if ((data != null) && data.contains("S:0") && data.contains("P:0") && data.contains("#00")) {
                    if (System.currentTimeMillis() - initOcrTime <= 200) {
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
                isInitOcrOK = -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * volatile, so a thread in getInstance that sees a non-null value also sees the fields the
     * constructor set.
     */
    private static volatile ConnectScreen sInstance;
    /**
     * Chosen by startDecode from the expected panel count and passed to every later model load;
     * changing it does not reload a model already loaded.
     */
    private static boolean is4K;
    /**
     * Created on the first dealWithImage call and reused for every later image.
     */
    PaddleOCR.IRunImgCallback mIRunImgCallback = null;
    /**
     * Start time of one load round in initTest.
     */
    private long testTime = 0;

    /**
     * Private: instances come only from getInstance. The constructor overwrites the static context
     * and OCR engine and builds the default failure message from two string resources.
     */
    private ConnectScreen(Context context, Handler handler) {
        Log.i(TAG, "ConnectScreen: 初始化");
        mContext = context;
        mHandler = handler;
        paddleOCR = new PaddleOCR(mContext);//识别库
        tool = new CompleteDataTool();
        scannerTips = mContext.getResources().getString(R.string.identify_error) + "\n" + mContext.getResources().getString(R.string.recognition_error_null_information);
        Log.i(TAG, "ConnectScreen: wifi热点名称 " + WifiProxyForService.getInstance().getWifiApName(mContext));
    }

    /**
     * The arguments matter only when no instance exists; later ones are ignored until onDestroy
     * clears the singleton.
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

    /**
     * Always returns 0. The outcome arrives later through dataAnalysis in ScreenFragment.gIrRst
     * and commandList. Calls are rejected while a decode runs or the model is not ready.
     */
    public int startDecode(Bitmap bitmap) {
        Log.i(TAG, "onCreate: 获取类名 " + this.getClass().getSimpleName());
        if (bitmap == null) {
            Log.e(TAG, "startDecode: bitmap 是空的!");
            return 0;
        }
        if (running) {
            Log.i(TAG, "startDecode: 运行中");
            return 0;
        }
        // With no usable model, onceInitOCR starts a load from the calling thread and this image
        // is dropped; gIrRst is set to 3, the value stopDecode also uses when completion fails.
        if (isInitOcrOK == -1) {
            Log.i(TAG, "initOCR: 识别库未初始化");
            onceInitOCR();
            ScreenFragment.gIrRst = 3;
            running = false;
            return 0;
        } else if (isInitOcrOK == 0) {
            Log.i(TAG, "initOCR: 识别库正在初始化");
            ScreenFragment.gIrRst = 3;
            running = false;
            return 0;
        } else if (isInitOcrOK == 1) {
            Log.i(TAG, "initOCR: 识别库初始化完成");
        }
        // Set before the asynchronous analysis starts; stopDecode clears it when the callback
        // finishes.
        running = true;
        mTimeToCS = System.currentTimeMillis();
        ScreenFragment.gIrRst = 0;
        Log.i(TAG, "startDecode: 传入图片");
        Bitmap initBitmap = tool.imageInit(bitmap);
        // A count of 0 or 1 is treated as unset, so 16 panels are expected by default.
        if (ScreenFragment.maxNum <= 1) {
            ScreenFragment.maxNum = 16;
        }
        // 48 panels or more switch is4K on; it only affects the next model load, since the current
        // engine is not reloaded here.
        if (ScreenFragment.maxNum >= 48) {
            is4K = true;
        } else {
            is4K = false;
        }
        dealWithImage(initBitmap, paddleOCR);//识别图片
        return 0;
    }

    /**
     * PaddleOCR analyses asynchronously and passes the recognised text to dataAnalysis through the
     * shared callback, which splits it into lines of label, x and y.
     */
    private void dealWithImage(Bitmap bitmap, PaddleOCR paddleOCR) {
        if (mIRunImgCallback == null) {
            mIRunImgCallback = new PaddleOCR.IRunImgCallback() {//识别回调
                @Override
                public void dealWithData(String data) {//处理数据
                    Log.i(TAG, "dealWithImage: 回调成功 time " + (System.currentTimeMillis() - mTimeToCS) + " ms");
                    dataAnalysis(data);
                }
            };
        }
        paddleOCR.AnalyzeBitmap(bitmap, mIRunImgCallback);//扫码库 异步分析图片
    }

    /**
     * With isAlwaysShow set, each call toasts. Otherwise the first call starts showThread, which
     * ticks every three seconds, and a call toasts only when a tick has passed since the last
     * toast; calls in between are dropped.
     */
    private void toastShow(Context context, String text) {
        if (isAlwaysShow) {//显示识别失败日志
            ToastUtils.showLongOne(context, text);
        } else {
            if (showThread == null) {
                showThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "showThread run: 每三秒打印一次");
                        int i = 0;
                        isShutdonw = false;
                        String[] ShowStr = {
                                mContext.getString(R.string.identify_error) + "\n" + mContext.getString(R.string.recognition_error_null_information),
                                mContext.getString(R.string.tips_long_no_src),
                                mContext.getString(R.string.tips_long_no_src1),
                        };
                        // The loop ends only when isAlwaysShow becomes true; showThread is then
                        // cleared so a later call can start a new thread.
                        while (!isAlwaysShow) {
                            try {
                                Thread.sleep(3 * 1000);
                                isShow = true;
                                // i counts ticks; from the seventh tick on, scannerTips cycles:
                                // tick 7 takes entry 1, tick 8 entry 2, tick 9 entry 0, and so on.
                                if (i++ > 5) {
                                    scannerTips = ShowStr[i % 3];
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i(TAG, "showThread run: 停止显示日志");
                        showThread = null;
                    }
                });
                showThread.start();
            }
            // The text passed in is what is shown, so the rotation only changes calls that pass
            // scannerTips later.
            if (isShow) {
                isShow = false;
                Log.i(TAG, "toastShow: 打印日志 " + text);
                ToastUtils.showLongOne(context, text);
            }
        }
    }

    /**
     * Every code ends with running cleared, so the next startDecode call is accepted. gIrRst
     * becomes IR_RESULT_OK on success, 1 when nothing usable or too few panels were read, and 3
     * when completion fails.
     */
    private void stopDecode(int backRsq) {
        switch (backRsq) {
            case STOP_DECODE_OK: {
                ScreenFragment.gIrRst = ScreenFragment.IR_RESULT_OK;
                Log.i(TAG, "dataAnalysis: 生成位置表完成 time " + (System.currentTimeMillis() - mTimeToCS) + " ms");
                Log.i(TAG, "识别完成 开始发送位置表");
                ToastUtils.showLongOne(mContext, mContext.getResources().getString(R.string.recognition_ok));
            }
            break;
            case STOP_DATA_NULL:
            // An empty OCR result and one emptied by filtering give the same message.
            case STOP_FILTER_DATA_NULL: {
                ScreenFragment.gIrRst = 1;
                toastShow(mContext, scannerTips);
            }
            break;
            case STOP_NOT_ENOUGH_BOX:
            case STOP_INCOMPLETE_BOX_SHAPE: {
                Log.i(TAG, "startDecode: 图片识别失败 time " + (System.currentTimeMillis() - mTimeToCS) + " ms");
                Log.i(TAG, "dataAnalysis: 识别错误 未识别到全部 " + ScreenFragment.maxNum + " 个屏体 ");
                ScreenFragment.gIrRst = 1;
                // This local shadows the static scannerTips, so the message naming the expected
                // count does not replace the rotating tip.
                String scannerTips = mContext.getResources().getString(R.string.identify_error) + "\n"
                    + mContext.getResources().getString(R.string.recognition_error_all_information1) + ScreenFragment.maxNum + mContext.getResources().getString(R.string.recognition_error_all_information2);
                toastShow(mContext, scannerTips);
                break;
            }
            case STOP_FAILED_TO_COMPLETE_THE_BOX: {
                // No toast here; dataAnalysis shows the remaining count before passing this code.
                ScreenFragment.gIrRst = 3;
            }
            break;
        }
        running = false;
    }

    /**
     * Input is the raw OCR text. On success ScreenFragment.commandList holds one command per grid
     * cell before stopDecode reports success; each early exit calls stopDecode with its reason.
     */
    private void dataAnalysis(String data) {
        if (data == null) {
            Log.e(TAG, "dataAnalysis_filterDatas: 识别数据为空 " + ScreenFragment.gIrRst);
            stopDecode(STOP_DATA_NULL);
            return;
        }
        String[] dataList = data.split("\n");//按换行符划分字符串获取到屏体数据
        String[] filterDatas = null;//过滤后的数据
        // filterData rewrites the split lines in place and returns only those with a valid S, P or
        // # label, so an empty result means OCR saw nothing usable.
        filterDatas = filterData(dataList);//滤波 获取到  SP#,x,y
        if (filterDatas.length == 0) {
            Log.e(TAG, "dataAnalysis_filterDatas: 过滤数据为空 " + ScreenFragment.gIrRst);
            stopDecode(STOP_FILTER_DATA_NULL);
            return;
        }
        //根据行数pos进行快速排序
        sort_all(filterDatas, 2);
        // Entries are now in ascending y order, so fillInData fills each column from the top down;
        // the text width from the OCR engine is the x tolerance for putting two labels in the same
        // column.
        int textWidth = paddleOCR.getTextWidth();
        Log.i(TAG, "dataAnalysis: 字体宽度 " + textWidth);
        // Last (column, row) written for P and for #; fillInData reads and updates them.
        int[] posP = new int[]{0, 0};
        int[] posN = new int[]{0, 0};
        int completeColP = -1;
        int completeColN = -1;
        // Grids indexed [column][row][plane]; P uses plane 1 and # plane 2, and both sides are
        // sized by the entry count, so one column or row could hold every entry.
        String[][][] pValue = new String[filterDatas.length][filterDatas.length][3];//P
        String[][][] nValue = new String[filterDatas.length][filterDatas.length][3];//#
        // Shared by both grids: highest column index, highest row index, and the column where that
        // row index was first reached; the first two start at 0, so an empty result still gives a
        // 1 × 1 grid.
        int[] maxXValue = new int[]{0, 0, -1};//maxXValue x轴最大值
        for (int i = 0; i < filterDatas.length; i++) {
            String[] p = filterDatas[i].split(",");//按逗号划分
            int xPos = Integer.parseInt(p[1]);//获取x坐标
            // Each label is tested for P and for # separately; S labels are not placed, since S is
            // rebuilt from P later.
            if (p[0].contains("P")) {//P
                fillInData(1, pValue, xPos, posP, textWidth, filterDatas[i], maxXValue);
            }
            if (p[0].contains("#")) {//#
                fillInData(2, nValue, xPos, posN, textWidth, filterDatas[i], maxXValue);
            }
        }
        // Indices become counts: highest column 3 and row 2 mean a 4 × 3 grid.
        int maxX = maxXValue[0] + 1;//得到xpos最大值
        int maxY = maxXValue[1] + 1;
        int maxColMax = maxXValue[2];
        // With 4 columns and 3 rows this gives 12. It must reach the expected panel count in
        // ScreenFragment.maxNum, or decoding stops.
        int maxNum = maxX * maxY;//横向.纵向个数
        // A column is complete when it holds an entry in every row; if several are, the one
        // furthest right in x order becomes the reference for its plane.
        for (int i = 0; i < maxX; i++) {//x轴列数
            int nCol = 0, pCol = 0; //x轴列数，完整列数为x轴横向列数
            for (int j = 0; j < maxY; j++) {
                if (pValue[i][j][1] != null) {
                    pCol++;
                }
                if (nValue[i][j][2] != null) {
                    nCol++;
                }
            }
            if (pCol == maxY) {
                completeColP = i;
            }
            if (nCol == maxY) {
                completeColN = i;
            }
        }
        //补全x轴数据
        Log.i(TAG, "dataAnalysis: 最大XY " + maxX + " " + maxY + " 完整列 " + maxColMax);
        Log.i(TAG, "dataAnalysis: ScreenFragment.maxNum " + ScreenFragment.maxNum);
        if (maxNum < ScreenFragment.maxNum) {
            Log.i(TAG, "dataAnalysis: maxNum < ScreenFragment.maxNum");
            stopDecode(STOP_NOT_ENOUGH_BOX);
        } else {
            // Alignment needs a reference column with every row filled, for P and for # alike.
            if (completeColN < 0 || completeColP < 0) {//判断是否可以补全SP#
                Log.i(TAG, "dataAnalysis: completeColN < 0 || completeColP < 0 " + completeColP + " " + completeColN);
                stopDecode(STOP_INCOMPLETE_BOX_SHAPE);
            } else {
                // positionCorrection runs for each empty cell found while scanning, rebuilding
                // that column so its entries sit in the row whose y is nearest in the reference
                // column.
                for (int i = 0; i < maxX; i++) {//补全 SP# XY轴
                    for (int j = 0; j < maxY; j++) {
                        if (pValue[i][j][1] == null) {//P补全
                            positionCorrection(pValue, completeColP, i, maxY, 1);
                        }
                        if (nValue[i][j][2] == null) {//#补全
                            positionCorrection(nValue, completeColN, i, maxY, 2);
                        }
                    }
                }
                // Merged grid [column][row] with slots 0, 1 and 2 for S, P and #.
                String[][][] SPN = new String[maxX][maxY][3];
                //SP# 补全到 SPN
                for (int i = 0; i < maxX; i++) {
                    for (int j = 0; j < maxY; j++) {
                        SPN[i][j][1] = pValue[i][j][1];
                        SPN[i][j][2] = nValue[i][j][2];
                        // S is rebuilt only where both P and # are present, as "S:01" plus the P
                        // entry's coordinates: "P:03,120,40" gives "S:01,120,40".
                        if (pValue[i][j][1] != null && nValue[i][j][2] != null) {
                            //转为 S:01
                            SPN[i][j][0] = "S:01" + pValue[i][j][1].substring(4);
                        }
                        Log.i(TAG, "dataAnalysis: SP#数据 (" + (i + 1) + "," + (j + 1) + ") " + Arrays.toString(SPN[i][j]));
                    }
                }
                // Holds (column, row) pairs of cells without an S, two ints per cell, with room
                // for every cell.
                int[] posMK = new int[maxX * maxY * 2];//记录空数据
                int posCount = 0;//统计空箱体
                for (int i = 0; i < maxX; i++) {//按xy轴数量依次加载 找到每片屏的数据
                    for (int j = 0; j < maxY; j++) {
                        // A cell without S has its P and # cleared too, so completion handles the
                        // whole cell and no half-filled cell survives.
                        if (SPN[i][j][0] == null) {//S
                            posCount++;
                            SPN[i][j][1] = null;
                            SPN[i][j][2] = null;
                            posMK[(posCount - 1) * 2] = i;
                            posMK[(posCount - 1) * 2 + 1] = j;//posMK记录不是S
                        }
                    }
                }
                Log.i(TAG, "dataAnalysis: 空箱体统计 " + posCount);
                if (posCount > 0) {//推理补全箱体
                    int num = posCount;
                    // Cells are visited in the order they were recorded, column by column.
                    for (int i = 1; i <= posCount; i++) {
                        int[] posZB = new int[]{posMK[(i - 1) * 2], posMK[(i - 1) * 2 + 1]};//posZB xy  箱体坐标
                        // Only the sign of the result is used here: zero or below counts as one
                        // cell filled, so num ends as the number of cells still empty.
                        int posCol = tool.CompleteData(SPN, 1, posZB);
                        if (posCol <= 0) {//失败减一
                            num--;
                        }
                    }
                    posCount = num;//等于还有多少箱体没有补全
                }
                // Any cell left empty aborts with code 5, so gIrRst becomes 3.
                if (posCount > 0) {
                    toastShow(mContext, "推理补全失败 剩余箱体 " + posCount + " 总计 " + ScreenFragment.maxNum + " 个屏体 ");
                    stopDecode(STOP_FAILED_TO_COMPLETE_THE_BOX);
                } else {
                    // The array length is columns × rows from the photo, which can be larger than
                    // ScreenFragment.maxNum.
                    String[] commandList = new String[maxNum];//命令行 最终发送的值
                    for (int i = 0; i < maxX; i++) {
                        for (int j = 0; j < maxY; j++) {
                            // A cell still missing any of S, P or # after completion is reported
                            // as too few panels.
                            if (SPN[i][j][0] == null || SPN[i][j][1] == null || SPN[i][j][2] == null) {//判断是否补全success
                                stopDecode(STOP_NOT_ENOUGH_BOX);
                                return;
                            }
                            //取第三位和第四位数字
                            int pos_S = Integer.parseInt(SPN[i][j][0].substring(2, 4));//0
                            int pos_P = Integer.parseInt(SPN[i][j][1].substring(2, 4));//1
                            // Labels are four characters, so substring(2, 4) keeps the two digits:
                            // "S:01" gives 1, "P:03" gives 3 and "#012" gives 12.
                            int pos_N = Integer.parseInt(SPN[i][j][2].substring(2, 4));//2
                            int x = i + 1;
                            int y = j + 1;
                            // x and y are the 1-based column and row, and parseInt drops leading
                            // zeros, e.g. "1,3,12,2,1".
                            String tempCommand = pos_S + "," + pos_P + "," + pos_N + "," + x + "," + y;
                            // Column-major order: with 3 rows, column 2 row 1 (i = 1, j = 0) lands
                            // at index 3.
                            commandList[i * maxY + j] = tempCommand;
                        }
                    }
                    Log.i(TAG, "dataAnalysis: S,P,#,x,y;");
                    for (int i = 0; i < commandList.length; i++) {
                        Log.i(TAG, "dataAnalysis_CommandList: " + i + " " + commandList[i]);
                    }
                    // The list is published before stopDecode marks the result OK.
                    ScreenFragment.commandList = commandList;//生成发送矩阵
                    stopDecode(STOP_DECODE_OK);
                }
            }
        }
    }

    /**
     * Scales by width first; the height is checked only when the width already fits. Integer maths
     * keeps the aspect ratio, e.g. 4000 × 3000 with gImgWidth 1000 becomes 1000 × 750.
     */
    private void showBitmap(Bitmap bitmap) {
        if (null != mHandler) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > ScreenFragment.gImgWidth) {
                height = height * ScreenFragment.gImgWidth / width;
                width = ScreenFragment.gImgWidth;
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            } else if (height > ScreenFragment.gImgHeight) {
                width = width * ScreenFragment.gImgHeight / height;
                height = ScreenFragment.gImgHeight;
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("img", bitmap);
            Log.i(TAG, "showBitmap: 展示图片");
            Message msg = Message.obtain();
            msg.setData(bundle);
            // The receiver finds the image under the "img" key of a HANDLER_WHAT_VIEWIMG message.
            msg.what = ScreenFragment.HANDLER_WHAT_VIEWIMG;
            mHandler.sendMessage(msg);
        }
    }

    //滤波
    private String[] filterData(String[] filterDatas) {//过滤字符串中特殊字符
        int length = filterDatas.length;
        // Replacements run in this order, so earlier ones feed later ones: "TO.S" becomes "TO:S"
        // through the dot rule and then "S:01".
        for (int i = 0; i < length; i++) {
            if (filterDatas[i].contains("s")) {//s替换S
                filterDatas[i] = filterDatas[i].replace("s", "S");
            }
            if (filterDatas[i].contains("p")) {//p替换P
                filterDatas[i] = filterDatas[i].replace("p", "P");
            }
            if (filterDatas[i].contains("：")) {//：替换:
                filterDatas[i] = filterDatas[i].replace("：", ":");
            }
            if (filterDatas[i].contains(".")) {//.替换:
                filterDatas[i] = filterDatas[i].replace(".", ":");
            }
            if (filterDatas[i].contains("TO:S")) {//TO:S替换S:01
                filterDatas[i] = filterDatas[i].replace("TO:S", "S:01");
            }
            if (filterDatas[i].contains("600#")) {//600#替换#009
                filterDatas[i] = filterDatas[i].replace("600#", "#009");
            }
            if (filterDatas[i].contains("o")) {//o替换0
                filterDatas[i] = filterDatas[i].replace("o", "0");
            }
            if (filterDatas[i].contains("OT")) {//OT替换01
                filterDatas[i] = filterDatas[i].replace("OT", "01");
            }
            if (filterDatas[i].contains("i")) {//i替换1
                filterDatas[i] = filterDatas[i].replace("i", "1");
            }
            if (filterDatas[i].contains("D")) {//D替换P
                filterDatas[i] = filterDatas[i].replace("D", "P");
            }
            if (filterDatas[i].contains("B")) {//B替换P
                filterDatas[i] = filterDatas[i].replace("B", "P");
            }
            if (filterDatas[i].contains("t")) {//t替换#
                filterDatas[i] = filterDatas[i].replace("t", "#");
            }
            if (filterDatas[i].contains("共")) {//共替换#
                filterDatas[i] = filterDatas[i].replace("共", "#");
            }
            // Each line must carry label, x and y separated by commas, since p[1] and p[2] are
            // read below.
            String[] p = filterDatas[i].split(",");
            // Needs two digits right after "S:"; text around the four-character label is cut off,
            // so "xS:05a,10,20" becomes "S:05,10,20". A value of 00 leaves the line as it is for
            // the final check.
            if (p[0].contains("S:") && (p[0].length() > 4) && (p[0].length() > p[0].indexOf("S:") + 3) && Character.isDigit(p[0].charAt(p[0].indexOf("S:") + 2)) &&
                Character.isDigit(p[0].charAt(p[0].indexOf("S:") + 3))) {//S:01.........
                int posS = Integer.parseInt(p[0].substring(p[0].indexOf("S:") + 2, p[0].indexOf("S:") + 4));//0
                if (posS > 0) {//必须大于0
                    filterDatas[i] = p[0].substring(p[0].indexOf("S:"), p[0].indexOf("S:") + 4) + "," + p[1] + "," + p[2];
                }
            }
            if (p[0].contains("P:") && (p[0].length() > 4) && (p[0].length() > p[0].indexOf("P:") + 3) && Character.isDigit(p[0].charAt(p[0].indexOf("P:") + 2)) &&
                Character.isDigit(p[0].charAt(p[0].indexOf("P:") + 3))) {//P:01.........
                int posP = Integer.parseInt(p[0].substring(p[0].indexOf("P:") + 2, p[0].indexOf("P:") + 4));//0
                if (posP > 0) {//必须大于0
                    filterDatas[i] = p[0].substring(p[0].indexOf("P:"), p[0].indexOf("P:") + 4) + "," + p[1] + "," + p[2];
                }
            }
            // Label without a colon: "S07" becomes "S:07"; the colon test keeps this from touching
            // lines already in the S: form.
            if (p[0].contains("S") && (!p[0].contains(":")) && (p[0].indexOf("S") + 2 < p[0].length()) && Character.isDigit(p[0].charAt(p[0].indexOf("S") + 1)) &&
                Character.isDigit(p[0].charAt(p[0].indexOf("S") + 2))) {//S01.........
                int posS = Integer.parseInt(p[0].substring(p[0].indexOf("S") + 1, p[0].indexOf("S") + 3));//0
                if (posS > 0) {//必须大于0
                    filterDatas[i] = p[0].charAt(p[0].indexOf("S")) + ":" + p[0].substring(p[0].indexOf("S") + 1, p[0].indexOf("S") + 3) + "," + p[1] + "," + p[2];
                }
            }
            if (p[0].contains("P") && (!p[0].contains(":")) && (p[0].indexOf("P") + 2 < p[0].length()) && Character.isDigit(p[0].charAt(p[0].indexOf("P") + 1)) &&
                Character.isDigit(p[0].charAt(p[0].indexOf("P") + 2))) {//P01.........
                int posP = Integer.parseInt(p[0].substring(p[0].indexOf("P") + 1, p[0].indexOf("P") + 3));//0
                if (posP > 0) {//必须大于0
                    filterDatas[i] = p[0].charAt(p[0].indexOf("P")) + ":" + p[0].substring(p[0].indexOf("P") + 1, p[0].indexOf("P") + 3) + "," + p[1] + "," + p[2];
                }
            }
            // Only #001 and #002 are normalised here; other # labels pass the final check only if
            // already four characters.
            if (p[0].contains("#001")) {//# 完整第1行或第2行
                if (!p[0].equals("#001")) {//#001不一致
                    filterDatas[i] = "#001" + "," + p[1] + "," + p[2];
                }
            }
            if (p[0].contains("#002")) {//#002
                if (!p[0].equals("#002")) {
                    filterDatas[i] = "#002" + "," + p[1] + "," + p[2];
                }
            }
            String[] fixed = filterDatas[i].split(",");//校验修正后的数据
            // Final check on the rewritten line; "#012" passes because only "#0" and digits at
            // positions 2 and 3 are tested.
            if ((fixed[0].length() == 4) && (fixed[0].contains("S:") || fixed[0].contains("P:") || fixed[0].contains("#0")) && Character.isDigit(fixed[0].charAt(2)) &&
                Character.isDigit(fixed[0].charAt(3))) {
                int pos = Integer.parseInt(fixed[0].substring(2, 4));
                // Zero values are rejected like malformed labels.
                if (pos <= 0) {
                    String arg = filterDatas[i];
                    // Swap-remove: the rejected line goes to the end of the live range and i--
                    // re-examines the line swapped in, which gets the whole cleanup again.
                    filterDatas[i] = filterDatas[length - 1];
                    filterDatas[length - 1] = arg;
                    length--;
                    i--;
                }
            } else {
                String arg = filterDatas[i];
                filterDatas[i] = filterDatas[length - 1];
                filterDatas[length - 1] = arg;
                length--;
                i--;
            }
        }
        // Only the first length entries are returned; the rejected ones stay at the tail of the
        // input array.
        String[] data = new String[length];
        System.arraycopy(filterDatas, 0, data, 0, length);
        return data;
    }

    /**
     * Sorts str[left..right] in place, ascending by the integer in comma field dex; fields are
     * reparsed at every comparison.
     */
    public static void quicksort(String[] str, int left, int right, int dex) {
        if (left >= right) {
            return;
        }
        int mid = partion(str, left, right, dex);
        quicksort(str, left, mid - 1, dex);
        quicksort(str, mid + 1, right, dex);
    }

    /**
     * Takes the value at left as pivot and moves the pivot entry by swaps from both ends until
     * left and right meet, which is its final index; entries equal to the pivot may end on either
     * side.
     */
    public static int partion(String[] str, int left, int right, int dex) {
        int t = Integer.parseInt(str[left].split(",")[dex]);//基准值，第一个位置的值
        int low = Integer.parseInt(str[left].split(",")[dex]);
        int high = Integer.parseInt(str[right].split(",")[dex]);
        while (left < right) {
            while (left < right && high >= t) {
                right--;
                high = Integer.parseInt(str[right].split(",")[dex]);
            }
            if (left < right) {
                String p1 = str[left];
                str[left] = str[right];
                str[right] = p1;
                low = Integer.parseInt(str[left].split(",")[dex]);
                high = Integer.parseInt(str[right].split(",")[dex]);
            }
            while (left < right && low <= t) {
                left++;
                low = Integer.parseInt(str[left].split(",")[dex]);
            }
            if (left < right) {
                String p2 = str[left];
                str[left] = str[right];
                str[right] = p2;
                low = Integer.parseInt(str[left].split(",")[dex]);
                high = Integer.parseInt(str[right].split(",")[dex]);
            }
        }
        return left;//(递归结束)返回的是第一个基准值应有的位置
    }

    /**
     * dataAnalysis passes dex 2, so entries are ordered by y.
     */
    private void sort_all(String[] filterDatas, int dex) {//快速排序
        quicksort(filterDatas, 0, filterDatas.length - 1, dex);
    }

    //根据X轴排序
    private void fillInData(int dex, String[][][] value, int x, int[] posX, int textWidth, String datas, int[] maxX) {
        // The first entry of a plane falls through to the write at the end, which uses posX, still
        // (0, 0) at that point.
        if (value[0][0][dex] == null) {
        } else {
            for (int i = 0; i < value.length; i++) {
                if (value[i][0][dex] == null) {
                    break;
                }
                int wid = Math.abs(x - Integer.parseInt(value[i][0][dex].split(",")[1]));//求差值
                if (wid < textWidth) {
                    for (int j = 0; j < value[0].length; j++) {
                        if (value[i][j][dex] == null) {
                            posX[0] = i;
                            posX[1] = j;
                            value[posX[0]][posX[1]][dex] = datas;
                            if (posX[0] > maxX[0]) {
                                maxX[0] = posX[0];
                            }
                            // maxX[2] is updated only when a new deepest row is reached.
                            if (posX[1] > maxX[1]) {
                                maxX[1] = posX[1];//Y轴的个数
                                maxX[2] = posX[0];//最多值得第几列
                            }
                            return;
                        }
                    }
                }
            }
            // A new column goes into the first empty slot, then swaps leftwards while its x is
            // less than the top x of the column before it, keeping columns ordered by the x of
            // their top entry.
            for (int i = 0; i < value.length; i++) {
                if (value[i][0][dex] == null) {
                    posX[0] = i;
                    posX[1] = 0;
                    value[posX[0]][posX[1]][dex] = datas;
                    if (posX[0] > maxX[0]) {
                        maxX[0] = posX[0];
                    }
                    if (posX[1] > maxX[1]) {
                        maxX[1] = posX[1];
                    }

                    for (int j = i - 1; j >= 0; j--) {
                        if (x < Integer.parseInt(value[j][0][dex].split(",")[1])) {
                            String[][] p = value[j];
                            value[j] = value[j + 1];
                            value[j + 1] = p;
                        } else {
                            break;
                        }
                    }
                    return;
                }
            }
        }
        // Reached for the first entry of a plane, since both loops above return whenever they
        // write.
        value[posX[0]][posX[1]][dex] = datas;
        if (posX[0] > maxX[0]) {
            maxX[0] = posX[0];
        }
        if (posX[1] > maxX[1]) {
            maxX[1] = posX[1];
        }
    }

    /**
     * Puts entry n of column x into lValue at the reference-column row whose y is nearest. The
     * best distance starts at the y value of the last reference row and the chosen row at 0.
     * Example: reference rows at y 40, 90 and 140 and an entry at y 95 give distances 55, 5 and
     * 45, so row 1 is chosen. A later entry matching the same row overwrites the earlier one.
     */
    private boolean fillInItem(String[][][] value, int r, int x, int y, int n, String[][] lValue, int pos) {//得到补全序列 x+1轴
        int dis = value[r][y - 1][1] == null ? 0 : Integer.parseInt(value[r][y - 1][1].split(",")[2]);//P
        dis = value[r][y - 1][2] == null ? dis : Integer.parseInt(value[r][y - 1][2].split(",")[2]);//#
        // Empty cells of the source column are skipped, leaving their row for other entries.
        if (value[x][n][pos] != null) {
            int ps = Integer.parseInt(value[x][n][pos].split(",")[2]);
            int num = 0;
            for (int i = 0; i < y; i++) {
                int w = value[r][i][1] == null ? 0 : Integer.parseInt(value[r][i][1].split(",")[2]);//比较位置
                w = value[r][i][2] == null ? w : Integer.parseInt(value[r][i][2].split(",")[2]);//比较位置
                if (dis > Math.abs(w - ps)) {
                    dis = Math.abs(w - ps);
                    num = i;
                }
            }
            lValue[num][pos] = value[x][n][pos];
        }
        // Always returns true, so positionCorrection never stops early.
        return true;
    }

    /**
     * Replaces column x with a fresh array whose rows line up with reference column r; only the
     * first size entries of x are placed, and rows nothing matches stay null.
     */
    private boolean positionCorrection(String[][][] value, int r, int x, int size, int pos) {//得到对应列的位置表数据
        String[][] lValue = new String[value[x].length][3];
        for (int y = 0; y < size; y++) {
            if (fillInItem(value, r, x, size, y, lValue, pos)) {
            } else {
                return false;
            }
        }
        value[x] = lValue;
        return true;
    }

    /**
     * Reports the same failure as STOP_NOT_ENOUGH_BOX: gIrRst 1, running cleared and a toast
     * naming the expected panel count.
     */
    private void stopRunning() {
        Log.i(TAG, "startDecode: 图片识别失败 time " + (System.currentTimeMillis() - mTimeToCS) + " ms");
        Log.i(TAG, "dataAnalysis: 识别错误 未识别到全部 " + ScreenFragment.maxNum + " 个屏体 ");
        ScreenFragment.gIrRst = 1;
        running = false;
        String scannerTips = mContext.getResources().getString(R.string.identify_error) + "\n"
            + mContext.getResources().getString(R.string.recognition_error_all_information1) + ScreenFragment.maxNum + mContext.getResources().getString(R.string.recognition_error_all_information2);
        toastShow(mContext, scannerTips);
    }

    /**
     * Returns at once unless the state is -1. Otherwise it marks loading, then loads the model and
     * analyses the test image on a new thread; mIInitOcrImgCallback then sets 1 or -1.
     */
    public void initOCR() {//初始化模型--识别库
        if (isInitOcrOK != -1) {
            Log.i(TAG, "initOCR: 识别库正在初始化或已完成初始化");
            return;
        }
        isInitOcrOK = 0;
        // The worker decrements this to 0 before loading, so a failed test-image read ends at -1
        // with no reload.
        initOcrNum = 1;
        // The test image is decoded on the caller's thread before the worker starts.
        initOcrBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.test_img1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                    initOcrNum--;
                    Log.i(TAG, "initOCR: thread.getName() " + Thread.currentThread().getName());
                    paddleOCR.initOCR(mContext, is4K);//初始化模型--识别库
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

    //仅用作第一次初始化识别库
    private void onceInitOCR() {//初始化模型--识别库
        isInitOcrOK = 0;//识别库正在加载回调
        Log.i(TAG, "onceInitOCR: isInitOcrOK = 0;");
        initOcrBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.test_img1);
        paddleOCR.initOCR(mContext, is4K);//初始化模型--识别库
        Log.i(TAG, "initOCR: 模型加载完成");
        initOcrTime = System.currentTimeMillis();
        paddleOCR.AnalyzeBitmap(initOcrBitmap, mIOnceInitOcrImgCallback);
        Log.i(TAG, "onceInitOCR: 初始化结束");
    }

    //测试识别库初始化耗时
    private void initTest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 100;
                while (i-- > 0) {
                    testTime = System.currentTimeMillis();
                    initOCR();
                    do {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (isInitOcrOK != 1);
                    Log.i(TAG, "run: 测试次数 " + i + " 耗时 " + (System.currentTimeMillis() - testTime) + " ms ");
                    isInitOcrOK = -1;
                }
            }
        }).start();
    }

    /**
     * Resets the state to -1 and releases the engine, so a later instance must load the model
     * again; clearing the singleton makes the next getInstance build a new one with a fresh
     * context and handler.
     */
    public void onDestroy() {
        if (paddleOCR != null) {//关闭识别
            isInitOcrOK = -1;
            paddleOCR.onDestroy();
            paddleOCR = null;
        }
        if (sInstance != null) {//释放单例
            sInstance = null;
        }
    }
}
