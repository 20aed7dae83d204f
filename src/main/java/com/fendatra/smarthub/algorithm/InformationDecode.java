/*
 * Turns a photo of a grid of boxes into per-box grid positions and labels. A KNearest model,
 * trained once from two text assets, is shared by all instances. characterRecognition runs
 * numbered stages: edges, contour, grid division, positions, label reading, inference of one
 * missing label, and a consistency check. Each stage can stop early for inspection or fail with a
 * negative step number. Positions and labels are written to the static ScreenFragment.gBoxPos and
 * gBoxID arrays, which resultAdjust then edits in place. Intermediate images are scaled and posted
 * to the handler by viewMat.
 */
package com.fendatra.smarthub.algorithm;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.guide.ScreenFragment;
import com.fendatra.smarthub.protocol.ProtMsgCMD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.ml.KNearest;
import org.opencv.ml.Ml;

/**
 * Locates LED boxes in a photo and reads their labels with a KNN model. Results are published to
 * ScreenFragment.gBoxPos and gBoxID.
 */
public class InformationDecode {
    public static final String TAG = "InfoDecode";
    /**
     * Static, replaced on every viewMat call; it holds the last image shown.
     */
    public static Bitmap mRstBitmap = null;
    private final boolean mIsDebug = false;
    private final boolean mIsForceTip = true;
    /**
     * Static and shared by every instance; the constructor trains it only while it is null, but a
     * direct knnTrain call replaces it.
     */
    private static KNearest mKnnModel = null;

    private Context mContext = null;
    private Handler mActivityHandler = null;

    /**
     * Leaves mContext and mHandler null, so knnTrain and getMatData, which read assets through
     * mContext, need the other constructor; viewMat then reports true without posting, and the
     * timing toast is skipped.
     */
    public InformationDecode() {
    }

    public InformationDecode(final Context context, final Handler handler,
                             String strDataFile, String strLabelFile) {

        mContext = context;
        mActivityHandler = handler;
        if (mKnnModel == null) {
            knnTrain(strDataFile, strLabelFile);
        }
    }

    /**
     * Loads sample and label matrices from assets and converts both to 32-bit float for KNearest;
     * ROW_SAMPLE means one sample per row, so the label file needs one row per sample. Always
     * returns true.
     */
    public boolean knnTrain(String strDataFile, String strLabelFile) {
        long time = System.currentTimeMillis();
        Mat matTrain = getMatData(strDataFile);
        Mat matLabel = getMatData(strLabelFile);
        matTrain.convertTo(matTrain, CvType.CV_32FC1);
        matLabel.convertTo(matLabel, CvType.CV_32FC1);
        mKnnModel = KNearest.create();
        mKnnModel.train(matTrain, Ml.ROW_SAMPLE, matLabel);
        time = System.currentTimeMillis() - time;
        Log.i(TAG, "建模训练时间：" + time + " ms");
        return true;
    }

    /**
     * @param bitmap     待识别的图片
     * @param debugLevel 执行到第几步（1-7）；100 表示执行全部步骤并启用超时检查
     * @return 正数表示执行到的步骤（全部完成为100），负数表示出错的步骤
     */
    public int characterRecognition(Bitmap bitmap, int debugLevel) {
        // 0、检查NO.1  如果传入的参数是Null，返回
        if (null == bitmap) {
            return -1;
        }
        long startTime = System.currentTimeMillis();
        // Time budget in ms by API level: 800 on P and later, 1500 from Lollipop, otherwise 2000.
        // It is checked only after stages 1 to 4, and only when debugLevel is 100.
        int timeToRet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 800 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 1500 : 2000;

        Mat src = new Mat();
        Utils.bitmapToMat(bitmap, src);
        // src is overwritten in place by getEdge, so this untouched copy is what later stages draw
        // on, each through its own clone.
        Mat srcBackup = src.clone();
        // A stage runs while requiredStep <= debugLevel; stages 1 to 4 return requiredStep after
        // showing their image when it equals debugLevel. Example: debugLevel 3 runs edges, contour
        // and division, shows the division image and returns 3.
        int requiredStep = 1;

        // 1、边界提取
        Point[] vertex = null;
        if (requiredStep <= debugLevel) {
            Log.i(TAG, requiredStep + " 边界提取");
            ImageProcess.getEdge(src, src);
            if (requiredStep == debugLevel) {
                viewMat(src);
                return requiredStep;
            }
        }

        // Timeouts return -1 to -4, so -1 also matches a null bitmap and -2 to -4 match the codes
        // of failed stages 2 to 4.
        if (System.currentTimeMillis() - startTime > timeToRet && debugLevel == 100) {
            return -1;
        }

        // 2、透视变换
        ++requiredStep;
        if (requiredStep <= debugLevel) {
            Log.i(TAG, requiredStep + " 透视变换");
            vertex = ImageProcess.getContour(src, srcBackup);
            if (null == vertex || vertex.length == 0) {
                Log.i(TAG, requiredStep + " 透视变换（出错）");
                viewMat(srcBackup);
                return -requiredStep;
            }
            if (requiredStep == debugLevel) {
                viewMat(srcBackup);
                return requiredStep;
            }
        }

        if (System.currentTimeMillis() - startTime > timeToRet && debugLevel == 100) {
            return -2;
        }

        // 3、分割出方格
        Rect[] rectGrid = null;
        ++requiredStep;
        if (requiredStep <= debugLevel) {
            Log.i(TAG, requiredStep + " 图像分割");
            Mat backup = srcBackup.clone();

            rectGrid = ImageProcess.getDivision(src, backup);
            if (null == rectGrid || rectGrid.length == 0) {
                Log.i(TAG, requiredStep + " 图像分割（出错）");
                viewMat(backup);
                return -requiredStep;
            }
            if (requiredStep == debugLevel) {
                viewMat(backup);
                return requiredStep;
            }
        }

        if (System.currentTimeMillis() - startTime > timeToRet && debugLevel == 100) {
            return -3;
        }

        // 4、计算箱体的位置[行、列]信息
        int[][] boxPos = null;
        ++requiredStep;
        if (requiredStep <= debugLevel) {
            Log.i(TAG, requiredStep + " 位置识别");
            Mat backup = srcBackup.clone();
            // Assigns the shared gBoxPos and the local in one step, so gBoxPos is overwritten even
            // when the result is null.
            ScreenFragment.gBoxPos =
                    boxPos = ImageProcess.getPos(src, rectGrid, backup, ProtMsgCMD.m_boxNum);
            if (boxPos == null) {
                Log.i(TAG, requiredStep + " 位置识别（出错）");
                viewMat(backup);
                return -requiredStep;
            }
            if (requiredStep == debugLevel) {
                viewMat(backup);
                return requiredStep;
            }
        }

        if (System.currentTimeMillis() - startTime > timeToRet && debugLevel == 100) {
            return -4;
        }

        // 5、数字识别
        int[][] boxID = null;
        ++requiredStep;
        if (requiredStep <= debugLevel) {
            Log.i(TAG, requiredStep + " 数字识别");
            Mat backup = srcBackup.clone();
            // With no model, boxID stays null, gBoxID keeps its earlier value, and stage 5 fails
            // with -5.
            if (mKnnModel != null) {
                ScreenFragment.gBoxID =
                        boxID = ImageProcess.getNumber(srcBackup, rectGrid.clone(), mKnnModel, backup, ProtMsgCMD.m_boxNum);
            }
            if (null == boxID) {
                Log.i(TAG, requiredStep + " 结果识别（出错）");
                viewMat(backup);
                return -requiredStep;
            }
            // Unlike stages 1 to 4, there is no early return here; with debugLevel 5, 6 or 7 the
            // later stages are skipped or run and the method falls through to return 7.
            viewMat(backup);
        }

        // 6、结果推断
        ++requiredStep;
        if (requiredStep <= debugLevel) {
            if (!resultAdjust(ProtMsgCMD.m_boxNum, boxPos, boxID)) {
                Log.i(TAG, requiredStep + " 结果推断（出错）");
                return -requiredStep;
            }
        }

        // 7、结果判断
        ++requiredStep;
        if (requiredStep <= debugLevel) {
            if (!resultJudgment(ProtMsgCMD.m_boxNum, boxPos, boxID)) {
                Log.i(TAG, requiredStep + " 结果判断（出错）");
                return -requiredStep;
            }
        }

        // 8、输出识别时间
        ++requiredStep;
// Only debugLevel 8 or more, such as 100, reaches here; the error count shown is the first value
// of boxID's last row.
if (requiredStep <= debugLevel) {
            long endTime = System.currentTimeMillis() - startTime;
            Log.i(TAG, "识别时间：" + (endTime) + " ms" + "  错误：" + boxID[boxID.length - 1][0]);
            if (null != mContext) {
                ToastUtils.showShort(mContext, mContext.getResources().getString(R.string.recognition_time) + (endTime) + " ms" + "  错误：" + boxID[boxID.length - 1][0]);
            }
            return 100;
        }
        // Reached for debugLevel 5 to 7, and also for debugLevel below 1, where no stage runs at
        // all.
        return 7;
    }

    /**
     * @param bitmap 待识别的图片
     * @return 识别结果，同 characterRecognition(Bitmap, int)
     */
    public int characterRecognition(Bitmap bitmap) {
        return characterRecognition(bitmap, 100);
    }

    /**
     * @param srcImage 要显示的图像
     * @return 是否已显示
     */
    private boolean viewMat(Mat srcImage) {
        if (null == srcImage || srcImage.empty()) {
            Log.i(TAG, "mat == null || mat.empty()");
            return false;
        }
        // The view is scaled to fit the screen size kept in ScreenFragment, keeping the aspect
        // ratio. Example: 2000x1000 with gImgWidth 1000 becomes 1000x500. Width is checked first,
        // and height only when the width already fits.
        mRstBitmap = Bitmap.createBitmap(srcImage.width(), srcImage.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(srcImage, mRstBitmap);
        //显示图片
        if (mRstBitmap.getWidth() > ScreenFragment.gImgWidth) {
            mRstBitmap = Bitmap.createScaledBitmap(
                    mRstBitmap,
                    ScreenFragment.gImgWidth,
                    ScreenFragment.gImgWidth * mRstBitmap.getHeight() / mRstBitmap.getWidth(),
                    false);
        } else if (mRstBitmap.getHeight() > ScreenFragment.gImgHeight) {
            // Height branch example: 800x1200 with gImgHeight 600 becomes 400x600; both branches
            // use integer division, so sizes are truncated.
            mRstBitmap = Bitmap.createScaledBitmap(
                    mRstBitmap,
                    ScreenFragment.gImgHeight * mRstBitmap.getWidth() / mRstBitmap.getHeight(),
                    ScreenFragment.gImgHeight,
                    false);
        }
        if (mActivityHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("img", mRstBitmap);
            Message message = Message.obtain();
            message.setData(bundle);
            message.what = ScreenFragment.HANDLER_WHAT_VIEWIMG;
            // Posts the image as HANDLER_WHAT_VIEWIMG under key "img". Without a handler, it reports true.
            return mActivityHandler.sendMessage(message);
        }
        return true;
    }

    /**
     * 数据推测
     *
     * @param rows   箱体数量
     * @param boxPos 箱体位置[行、列]
     * @param boxID  箱体编号，最后一行的第一个值为错误数量
     * @return 是否可以继续判断
     */
    public static boolean resultAdjust(int rows, int[][] boxPos, int[][] boxID) {
        //如果没有错误，返回true
        if (boxID[boxID.length - 1][0] == 0) {
            Log.i(TAG, "1 没有基本错误，由后续步骤判断正确性");
            return true;
        }

        // Column 2 of a readable entry holds -1, as the loop below relies on; inferred entries get
        // -2. With one box the label number is forced to 1, written into gBoxID rather than the
        // parameter.
        if (rows == 1) {
            ScreenFragment.gBoxID[0][1] = 1;
            ScreenFragment.gBoxID[0][2] = -2;
            Log.i(TAG, "2 只有一个箱体，写入推断结果");
            return true;
        }

        //如果编号有错误
        int maxLine = 0;
        int maxRow = 0;
        // The grid size is taken as the largest row and largest column found among all positions.
        for (int i = 0; i < boxPos.length; ++i) {
            if (maxLine < boxPos[i][0]) {
                maxLine = boxPos[i][0];
            }
            if (maxRow < boxPos[i][1]) {
                maxRow = boxPos[i][1];
            }
        }
        // count is the number of grid cells minus the error count. Example: a 2x3 grid with 1
        // error and rows 6 gives count 5, which is rows - 1, so inference is tried; count 6
        // returns true, while 7 or 4 returns false.
        int count = maxLine * maxRow - boxID[boxID.length - 1][0];
        if (count == rows) {
            //本函数先不考虑数量吻合的情况
            Log.i(TAG, "3 数量相等，由后续继续判断");
            return true;
        }

        if (count > rows) {
            Log.i(TAG, "4 识别的数量比实际箱体数量多，报错");
            return false;
        }

        if (count < rows - 1) {
            //漏识别超过1个
            Log.i(TAG, "5 识别的数量比实际箱体数量少，并且超过1个，无法推断");
            return false;
        }

        // Only a single error can be repaired; any other error count with count == rows - 1 ends
        // in failure.
        if (boxID[boxID.length - 1][0] == 1) {
            boolean[] rightNum = new boolean[rows];
            Arrays.fill(rightNum, false);

            int iWrong = -1;
            //查询没有错误的编号，对应
            for (int i = 0; i < rows; ++i) {
                if (boxID[i][2] != -1) {
                    iWrong = i;
                } else {
                    if (0 < boxID[i][1] && boxID[i][1] <= rows) {
                        rightNum[boxID[i][1] - 1] = true;
                    }
                }
            }
            if (iWrong == -1) {
                Log.i(TAG, "6 未知错误，无法推断");
                return false;
            }
            int num = -1;
            // The smallest number from 1 to rows that no readable entry holds becomes the inferred
            // number.
            for (int i = 0; i < rows; ++i) {
                if (!rightNum[i]) {
                    num = i + 1;
                    break;
                }
            }
            if (-1 == num) {
                Log.i(TAG, "7 未知错误，无法推断");
                return false;
            }
            ScreenFragment.gBoxID[iWrong][1] = num;
            ScreenFragment.gBoxID[iWrong][2] = -2;
            // The letter code is copied from the next entry for the first box and from the
            // previous entry for the last. A middle box gets the integer mean of its neighbours,
            // e.g. codes 65 and 67 give 66. Values are read from boxID and written to gBoxID.
            if (iWrong == 0) {
                ScreenFragment.gBoxID[0][0] = boxID[1][0];
            } else if (iWrong == rows - 1) {
                ScreenFragment.gBoxID[rows - 1][0] = boxID[rows - 2][0];
            } else {
                ScreenFragment.gBoxID[iWrong][0] = (boxID[iWrong - 1][0] + boxID[iWrong + 1][0]) / 2;
            }
            // %C prints the code as an upper-case character and %02d zero-pads the number, so 65
            // and 3 print as A03.
            Log.i(TAG, "8 推测箱体编号：" + String.format("%C%02d", ScreenFragment.gBoxID[iWrong][0], ScreenFragment.gBoxID[iWrong][1])
                    + "，（行 " + (ScreenFragment.gBoxPos[iWrong][0]) + "，列 " + (ScreenFragment.gBoxPos[iWrong][1]) + "）");
            return true;
        }
        Log.i(TAG, "9 未知错误，无法推断");
        return false;
    }

    /**
     * 结果的合理性判断
     *
     * @param rows   箱体数量
     * @param boxPos 箱体位置[行、列]
     * @param boxID  箱体编号
     * @return 结果是否合理
     */
    public static boolean resultJudgment(int rows, int[][] boxPos, int[][] boxID) {
        Log.i(TAG, "结果判断");
        {
            if (rows > 1) {
                // Each of the rows entries needs a position from 1 to rows. It needs a letter A
                // to Z other than char codes 73 and 79, and a number from 1 to rows. Positions and
                // labels must also be distinct pairwise.
                for (int index = 0; index < rows; ++index) {
                    // boxPos and boxID must each have at least rows entries, since indexes 0 to
                    // rows - 1 are read.
                    if (boxPos[index][0] == 0 || boxPos[index][1] == 0) {
                        Log.i(TAG, 1 + " 结果判断（出错）");
                        return false;
                    }
                    if (boxPos[index][0] > rows || boxPos[index][1] > rows) {
                        Log.i(TAG, 1 + " 结果判断（出错）");
                        return false;
                    }
                    if (boxID[index][0] < 'A' || boxID[index][0] > 'Z' || boxID[index][0] == 73 || boxID[index][0] == 79) {
                        Log.i(TAG, 1 + " 结果判断（出错）");
                        return false;
                    }
                    if (boxID[index][1] > rows || boxID[index][1] <= 0) {
                        Log.i(TAG, 1 + " 结果判断（出错）");
                        return false;
                    }
                    int tmpIndex = index + 1;
                    // Compares each entry only with the ones after it, so each pair is checked
                    // once.
                    while (tmpIndex < rows) {
                        if (boxPos[index][0] == boxPos[tmpIndex][0] &&//行
                                boxPos[index][1] == boxPos[tmpIndex][1]) { //列
                            Log.i(TAG, 1 + " 结果判断（出错）");
                            return false;
                        }
                        if (boxID[index][0] == boxID[tmpIndex][0] &&
                                boxID[index][1] == boxID[tmpIndex][1]) {
                            Log.i(TAG, "1 结果判断（出错） boxID[" + index + "]==boxID[" + tmpIndex + "]");
                            return false;
                        }
                        ++tmpIndex;
                    }
                }
                // Checks the last position entry again, which reaches an entry beyond index rows -
                // 1 when boxPos is longer than rows.
                if (boxPos[boxPos.length - 1][0] == 0 || boxPos[boxPos.length - 1][1] == 0) {
                    Log.i(TAG, 1 + " 结果判断（出错）");
                    return false;
                }
                if (boxPos[boxPos.length - 1][0] > rows || boxPos[boxPos.length - 1][1] > rows) {
                    Log.i(TAG, 1 + " 结果判断（出错）");
                    return false;
                }
            } else {
                // A single box must sit at row 1, column 1; its label is not checked.
                if (boxPos[0][0] != 1 || boxPos[0][1] != 1) {
                    Log.i(TAG, 1 + " 结果判断（出错）");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Posts strTip plus a newline as HANDLER_WHAT_BLELOG under key "log"; non-forced tips are
     * dropped while mIsDebug is false.
     */
    private void showTip(String strTip, boolean force) {
        if (false == force) {
            if (mIsDebug == false) {
                return;
            }
        }
        ScreenFragment.mySendMessage(mActivityHandler, ScreenFragment.HANDLER_WHAT_BLELOG, "log", strTip + "\n");
    }

    private void showTip(String strTip) {
        showTip(strTip, false);
    }

    /**
     * Expects a header line of two space-separated integers giving rows and columns, which creates
     * an 8-bit single-channel Mat. Each later line fills one row with space-separated integers.
     * IOExceptions are printed and whatever was read is returned. A NumberFormatException from a
     * bad token is not caught.
     */
    public Mat getMatData(String filename) {
        InputStreamReader isr = null;
        try {
            InputStream is = mContext.getAssets().open(filename);
            isr = new InputStreamReader(is, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        //用BufferedReader来获取文件中的内容
        BufferedReader br = new BufferedReader(isr);
        Mat matData = new Mat();

        try {
            String line;
            int row = 0, col = 0;
            line = br.readLine();
            if (line != null) {
                String[] strNums = line.split(" ");
                if (strNums.length == 2) {
                    row = Integer.parseInt(strNums[0]);
                    col = Integer.parseInt(strNums[1]);
                    matData.create(row, col, CvType.CV_8UC1);
                    //输出规模，确认是否读取正确
                    Log.i(TAG, "row=" + row + " col=" + col);
                }
            }

            //按行读取
            row = 0;
            while ((line = br.readLine()) != null) {
                String[] strNums = line.split(" ");
                col = 0;
                for (String m : strNums) {
                    matData.put(row, col, Integer.parseInt(m));
                    ++col;
                }
                ++row;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return matData;
    }
}
