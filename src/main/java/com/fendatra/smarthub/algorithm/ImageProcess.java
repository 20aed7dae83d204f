/*
 * Finds a red-outlined quadrilateral in an RGB image, warps it upright, splits it into a grid of
 * boxes, and reads up to a few characters per box with a k-nearest-neighbour model. The methods'
 * inputs and outputs fit a pipeline: getEdge builds a red mask, getContour (or getContour1) finds
 * the largest outline's corners and warps the mask and an optional colour image with
 * four_point_transform, getDivision turns grid lines into box rectangles, getPos gives each box a
 * row and column, and getNumber classifies the glyphs inside each box. Many methods overwrite
 * their Mat or array arguments in place, so callers must pass copies to keep originals. The only
 * mutable state shared across calls is the static mContourFlag.
 */
package com.fendatra.smarthub.algorithm;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.ml.KNearest;

public class ImageProcess {
    public static final String TAG = "ImageProcess";
    /**
     * Only getContour writes this, setting it true once a largest contour has been drawn; nothing
     * in this class resets it to false.
     */
    public static boolean mContourFlag = false;

    /**
     * 描述:提取红色区域
     */
    public static void getEdge(Mat src, Mat dst) {

        Mat hsv_iamge = new Mat();

        // OpenCV's 8-bit HSV keeps hue in 0..180, so red wraps around both ends of that range. Two
        // masks therefore cover hue 0..10 and 156..180, each with saturation at least 43 and value
        // at least 150.
        Imgproc.cvtColor(src, hsv_iamge, Imgproc.COLOR_RGB2HSV);
        //大红色
        Scalar lower_red = new Scalar(0, 43, 150);
        Scalar upper_red = new Scalar(10, 255, 255);
        Mat red_mask_1 = new Mat();
        Core.inRange(hsv_iamge, lower_red, upper_red, red_mask_1);
        //正红色
        lower_red = new Scalar(156, 43, 150);
        upper_red = new Scalar(180, 255, 255);
        Mat red_mask_2 = new Mat();
        Core.inRange(hsv_iamge, lower_red, upper_red, red_mask_2);
        //合集
        Core.add(red_mask_1, red_mask_2, dst);
        // The two hue bands don't overlap, so the saturating add is a plain union of 0/255 pixels.
        // The 13-pixel median filter then removes isolated specks that would otherwise become
        // contours.
        Imgproc.medianBlur(dst, dst, 13);
    }
    /**
     * Returns the four corners of the largest outline in the binary src when its polygon fit has
     * exactly four vertices, or null otherwise. On success src, and dst if it holds data, are
     * replaced by their perspective-corrected versions.
     */
    public static Point[] getContour1(Mat src,Mat dst) {

        List<MatOfPoint> contours = new ArrayList<>();
        MatOfPoint2f approxCurve = new MatOfPoint2f();
        Mat hierarchy = new Mat();
        Imgproc.findContours(src, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        if (!contours.isEmpty()) {
            Log.i(TAG, "contours.size()=" + contours.size());
            MatOfPoint temp_contour = contours.get(0);
            MatOfPoint2f newPoint = new MatOfPoint2f(temp_contour.toArray());
            Rect rect = Imgproc.boundingRect(newPoint);
            // The strict comparison keeps the earliest contour on equal bounding-box areas; index
            // 0 is compared with itself first, which changes nothing.
            for (int i = 0; i < contours.size(); i++) {
                newPoint = new MatOfPoint2f(contours.get(i).toArray());
                Rect tr = Imgproc.boundingRect(newPoint);
                if (rect.area() < tr.area()) {
                    temp_contour = contours.get(i);
                    rect = tr;
                }
            }
            //把最大轮廓赋值给approx
            MatOfPoint2f approx = new MatOfPoint2f(temp_contour.toArray());
            double peri = Imgproc.arcLength(approx, true);
            // Epsilon is 5% of the closed perimeter, so a perimeter of 2000 px allows 100 px of
            // deviation, enough to collapse a ragged four-sided outline to four vertices.
            Imgproc.approxPolyDP(approx, approxCurve, 0.05 * peri, true);
        }

        Point[] points = null;
        // With no contours approxCurve stays empty, its height is 0, and the else branch logs and
        // returns null.
        if (!contours.isEmpty() && approxCurve.size().height == 4) {
            points = approxCurve.toArray();
            // four_point_transform reorders this same array, so the returned points are top-left,
            // top-right, bottom-right, bottom-left rather than the fitted order.
            four_point_transform(src, src, points);
            if (dst != null && !dst.empty()) {
                four_point_transform(dst, dst, points);
            }
            return points;
        } else {
            Log.i(TAG, "轮廓点数不为4！（" + approxCurve.size() + "）");
            return null;
        }
    }

    /**
     * Same as the two-argument form, with no second image to warp.
     */
    public static Point[] getContour(Mat src) {
        return getContour(src, null);
    }

    /**
     * Returns the corners of the largest outline in the binary mask src, or null on any failure.
     * Corners come from intersecting the outline's extreme horizontal and vertical edge lines
     * rather than from polygon fitting. On success src becomes the warped, opened mask framed in
     * white, and dst, if it holds data, is warped the same way.
     */
    public static Point[] getContour(Mat src, Mat dst) {

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        //寻找轮廓
        Imgproc.findContours(src, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        if (!contours.isEmpty()) {
            Log.i(TAG, "contours.size()=" + contours.size());
            MatOfPoint temp_contour = contours.get(0);
            // The winner is chosen by bounding-box area, and maxContourIdx remembers it so
            // drawContours below draws only that contour.
            Rect rect = Imgproc.boundingRect(temp_contour);
            int maxContourIdx = 0;
            for (int i = 0; i < contours.size(); i++) {
                Rect tr = Imgproc.boundingRect(contours.get(i));
                if (rect.area() < tr.area()) {
                    temp_contour = contours.get(i);
                    rect = tr;
                    maxContourIdx = i;
                }
            }
            Mat image = Mat.zeros(src.size(), src.type());
            mContourFlag = true;
            // The 20 px stroke keeps long horizontal and vertical pixel runs even when a side is
            // tilted, which the line-shaped openings in getLineRects need to survive.
            Imgproc.drawContours(image, contours, maxContourIdx, new Scalar(255, 255, 255, 255),
                    20, Imgproc.LINE_8, new Mat());
            // getLineRects erodes and dilates its image in place, so each direction gets its own
            // copy of the drawn outline.
            Mat image_x = image.clone();
            Mat image_y = image.clone();
            ArrayList<RotatedRect> xLine = new ArrayList<>();
            ArrayList<RotatedRect> yLine = new ArrayList<>();
            // xLine gets the upper-weighted then lower-weighted horizontal band, yLine the
            // left-weighted then right-weighted vertical band.
            boolean xFlag = getLineRects(image_x, xLine, 1);
            boolean yFlag = getLineRects(image_y, yLine, 2);
            Point[] srcPoints = null;
            if (xFlag && yFlag) {
                //左上、右上、右下、左下
                srcPoints = new Point[4];
                // Each consecutive pair of points, including the last with the first, shares one
                // edge line, so the four points trace the quadrilateral's perimeter in order, as
                // the shoelace sum below requires.
                srcPoints[0] = getIntersection(yLine.get(0), xLine.get(0));
                srcPoints[1] = getIntersection(yLine.get(0), xLine.get(1));
                srcPoints[2] = getIntersection(yLine.get(1), xLine.get(1));
                srcPoints[3] = getIntersection(yLine.get(1), xLine.get(0));
                if (srcPoints[0] == null || srcPoints[1] == null || srcPoints[2] == null ||
                        srcPoints[3] == null) {
                    Log.i(TAG, "轮廓顶点识别错误！");
                    return null;
                }
                //根据四点坐标求四边形面积，顺时针排序后 可用SUM(Xi*Yi+1-Xi+1*Yi)计算
                double area = 0;
                // Shoelace sum; taking the absolute value makes the travel direction irrelevant.
                // Example: (0,0),(0,10),(10,10),(10,0) give 0 − 100 − 100 + 0 = −200, so area =
                // 100.
                for (int i = 0; i < 3; i++) {
                    area = area + srcPoints[i].x * srcPoints[i + 1].y - srcPoints[i].y * srcPoints[i + 1].x;
                }
                area = area + srcPoints[3].x * srcPoints[0].y - srcPoints[3].y * srcPoints[0].x;
                area = Math.abs(area) * 0.5;
                Log.i(TAG, "Area=" + area);
                // The quad must cover between 1/20 of the image and the whole image; for 1000x800
                // that is 40000..800000, with the lower bound using integer division.
                if (area > image.width() * image.height() || area < image.width() * image.height() / 20) {
                    return null;
                }
            }
            if (srcPoints == null) {
                Log.i(TAG, "轮廓顶点识别错误！");
                return null;
            } else {
                // A copy is passed because four_point_transform reorders its array. The returned
                // corners keep the order built above. A refused warp leaves src unwarped, so it
                // fails the step.
                if (!four_point_transform(src, src, srcPoints.clone())) {
                    return null;
                }

                //腐蚀
                Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(src.width() / 100.0, src.height() / 100.0));
                Imgproc.erode(src, src, element);
                Imgproc.dilate(src, src, element);
                // The 30 px stroke is centred on the image edge, so about half of it lands inside
                // and gives the result a continuous white border.
                Imgproc.rectangle(src, new Point(0, 0), new Point(src.width(), src.height()),
                        new Scalar(255, 255, 255, 255), 30);

                if (dst != null && !dst.empty()) {
                    // Another clone, because srcPoints must keep the order it is returned with.
                    four_point_transform(dst, dst, srcPoints.clone());
                }
                return srcPoints;
            }
        } else {
            Log.i(TAG, "轮廓顶点识别错误！");
            return null;
        }
    }

    /**
     * 功能: 提取两条边线的旋转矩形（flag 1为横线，2为竖线）
     */
    public static boolean getLineRects(Mat m, ArrayList<RotatedRect> line, int flag) {
        //参数s判断
        if (m == null || m.empty()) {
            return false;
        }
        //腐蚀
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, flag == 1 ? new Size(m.width() / 20.0, 1) : new Size(1, m.height() / 20.0));
        Imgproc.erode(m, m, element);
        Imgproc.dilate(m, m, element);

        //寻找轮廓
        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(m, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // At least two contours are needed because two separate edge lines are picked; the isEmpty
        // test is already covered by size() > 1.
        if (!contours.isEmpty() && contours.size() > 1) {
            MatOfPoint2f contour_temp = new MatOfPoint2f(contours.get(0).toArray());
            RotatedRect rect_temp;
            //初始化最左、最右轮廓
            RotatedRect moreLeftRect = Imgproc.minAreaRect(contour_temp);
            RotatedRect moreRightRect = Imgproc.minAreaRect(contour_temp);
            for (int i = 0; i < contours.size(); i++) {
                //轮廓自适应矩形
                contour_temp = new MatOfPoint2f(contours.get(i).toArray());
                rect_temp = Imgproc.minAreaRect(contour_temp);
                //长宽对换
                if (rect_temp.size.width < rect_temp.size.height) {
                    rect_temp = new RotatedRect(rect_temp.center, new Size(rect_temp.size.height, rect_temp.size.width),
                            rect_temp.angle + 90);
                }
                //最左：长边x-宽边y权重的最大值
                if (flag == 1) {
                    // Score trades length against position at 5 px per px of offset. With A (width
                    // 500, y 100) and B (width 800, y 300): first pick 0 vs −700 picks A, second
                    // pick 1000 vs 2300 picks B.
                    moreLeftRect = (rect_temp.size.width - rect_temp.center.y * 5) > (moreLeftRect.size.width -
                            moreLeftRect.center.y * 5) ? rect_temp : moreLeftRect;
                    moreRightRect = (rect_temp.size.width + rect_temp.center.y * 5) > (moreRightRect.size.width +
                            moreRightRect.center.y * 5) ? rect_temp : moreRightRect;
                } else {
                    moreLeftRect = (rect_temp.size.width - rect_temp.center.x * 5) > (moreLeftRect.size.width -
                            moreLeftRect.center.x * 5) ? rect_temp : moreLeftRect;
                    moreRightRect = (rect_temp.size.width + rect_temp.center.x * 5) > (moreRightRect.size.width +
                            moreRightRect.center.x * 5) ? rect_temp : moreRightRect;
                }

            }
            line.add(moreLeftRect);
            line.add(moreRightRect);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 功能: 求两个旋转矩形中心线的交点
     */
    public static Point getIntersection(RotatedRect rx, RotatedRect ry) {
        // Equal angles mean parallel centre lines with no single intersection.
        if (rx == null || ry == null || rx.angle == ry.angle) {
            return null;
        }
        Point grid = new Point();
        // An odd multiple of 90 is handled as the line x = center.x, so tan is never taken there.
        // 0 and 180 are horizontal lines of slope 0.
        if (Math.abs(rx.angle % 180) == 90) {
            grid.x = rx.center.x;
            // Example: ry at angle 0 through (50,10) is y = 10; rx at 90 through (5,40) is x = 5;
            // result (5,10).
            grid.y = Math.tan(ry.angle / 180.0 * Math.PI) * (grid.x - ry.center.x) + ry.center.y;
        } else if (Math.abs(ry.angle % 180) == 90) {
            grid.x = ry.center.x;
            grid.y = Math.tan(rx.angle / 180.0 * Math.PI) * (grid.x - rx.center.x) + rx.center.y;
        } else {
            double k1 = Math.tan(rx.angle / 180.0 * Math.PI);
            double k2 = Math.tan(ry.angle / 180.0 * Math.PI);
            // From y = k1(x − x1) + y1 = k2(x − x2) + y2 solved for x, and y substituted back,
            // both over the common denominator k1 − k2.
            grid.x = (k1 * rx.center.x - k2 * ry.center.x + ry.center.y - rx.center.y) / (k1 - k2);
            grid.y = (k1 * k2 * rx.center.x - k1 * k2 * ry.center.x - k2 * rx.center.y + k1 * ry.center.y) / (k1 - k2);
        }
        return grid;
    }

    /**
     * Takes a binary image of grid lines and returns the bounding boxes of the cells between them,
     * or null when none qualify. Cells are also drawn and numbered on dst when it holds data.
     */
    public static Rect[] getDivision(Mat src, Mat dst) {

        //腐蚀
        Log.i(TAG, "识别横线");
        // Same line-shaped opening as getLineRects, applied into new Mats so src is left
        // untouched.
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(src.width() / 20.0, 1));
        Mat morImage_x = new Mat();
        Imgproc.erode(src, morImage_x, element);
        Imgproc.dilate(morImage_x, morImage_x, element);
        //拉伸
        lineExtend(morImage_x, 1, 0.02);

        //腐蚀
        Log.i(TAG, "识别竖线");
        element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, src.height() / 20.0));
        Mat morImage_y = new Mat();
        Imgproc.erode(src, morImage_y, element);
        Imgproc.dilate(morImage_y, morImage_y, element);

        //拉伸
        lineExtend(morImage_y, 2, 0.02);

        //标识交点
        Log.i(TAG, "标识交点");
        Mat dst_d = new Mat();
        Core.bitwise_and(morImage_x, morImage_y, dst_d);

        //反色
        Log.i(TAG, "反色");
        Mat tempImage = new Mat();
        Core.bitwise_or(morImage_x, morImage_y, tempImage);
        // Inverting the union of both line images makes cell interiors white and all grid lines
        // black, so each cell becomes its own contour.
        Core.bitwise_not(tempImage, dst_d);

        //切割图像
        Log.i(TAG, "分割图像");
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(dst_d, contours, new Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
        if (!contours.isEmpty()) {
            // Keeps boxes larger than half the average area per contour; for 1200x900 with 12
            // contours that is 0.5 × 1080000 / 12 = 45000. Tiny nested contours from RETR_TREE
            // fall below it.
            double rectArea = 0.5 * dst_d.width() * dst_d.height() / contours.size();
            Rect[] rects = new Rect[contours.size()];
            int j = 0;
            double w_sum = 0, h_sum = 0;
            Rect rt;
            for (int i = 0; i < contours.size(); i++) {
                rt = Imgproc.boundingRect(new MatOfPoint2f(contours.get(i).toArray()));
                if (rt.area() > rectArea) {
                    rects[j] = rt;
                    j++;
                    w_sum += rt.width;
                    h_sum += rt.height;
                    if (dst != null && !dst.empty()) {
                        Imgproc.rectangle(dst, rt.tl(), rt.br(), new Scalar(0, 255, 0, 255),
                                (int) (30 * (src.width() / 3000.0)));
                        Imgproc.putText(dst, String.valueOf(j), new Point(rt.tl().x, rt.br().y),
                                Imgproc.FONT_HERSHEY_PLAIN, (int) (10 * (src.width() / 3000.0)), new Scalar(0, 0, 255, 255),
                                (int) (10 * (src.width() / 3000.0)));
                    }
                }
            }
            if (j == 0) {
                Log.i(TAG, "箱体数量识别错误：rects.size=" + j);
                return null;
            }
            // Cells in a row together span about the full width, so w_sum / width approximates the
            // row count and h_sum / height the column count. /0.9 allows cells to fill 90% of the
            // span, +0.8 rounds up from .2. Example: 3 rows at 88% fill give 2.64 / 0.9 + 0.8 =
            // 3.73, so 3.
            int widnum = (int) ((w_sum / dst_d.width()) / 0.9 + 0.8);
            int heinum = (int) ((h_sum / dst_d.height()) / 0.9 + 0.8);
            Log.i(TAG, " widNum=" + widnum + " heiNum=" + heinum);
            // A mismatch is only logged; the boxes are returned either way.
            if (widnum * heinum != j) {
                Log.i(TAG, " 非标准屏！");
            }
            // Trims the unused null tail left by rejected contours.
            return Arrays.copyOfRange(rects, 0, j);

        } else {
            return null;
        }
    }

    /**
     * 功能: 拉伸直线
     *
     * @param src, flag, minNum
     */
    public static boolean lineExtend(Mat src, int flag, double minNum) {
        //参数速判判断
        if (src.empty()) {
            return false;
        }

        //定参
        int num = src.width(), lim = src.height(), lineLength = 0;
        // flag 1 scans each row across its width, flag 2 (the default) each column down its
        // height; minSpot is minNum times the scanned length.
        int minSpot = (int) (src.height() * minNum);


        if (flag == 1) {
            num = src.height();
            lim = src.width();
            minSpot = (int) (src.width() * minNum);
        }

        //统计点数
        int[] spot_num = new int[num];
        Arrays.fill(spot_num, 0);
        for (int i = 0; i < num; i++) {
            // Only every 10th pixel is sampled, while minSpot comes from the full length. With
            // width 3000 and minNum 0.02, minSpot is 60 of 300 samples, so about 20% of a row must
            // be lit.
            for (int j = 0; j < lim; j += 10) {
                if ((flag == 1 ? (src.get(i, j)[0]) : (src.get(j, i)[0])) > 0) {
                    spot_num[i]++;
                }
            }
        }
        //画线
        Boolean lineFlag = true;
        int lineStartPos = -1;
        // lineFlag is true outside a run. Each run of consecutive qualifying rows or columns is
        // redrawn as one full-length line through its middle, as thick as the run.
        for (int i = 0; i < num; i++) {
            if (spot_num[i] > minSpot) {
                if (lineStartPos == -1) {
                    lineStartPos = i;
                }
                lineFlag = false;
            } else {
                if (!lineFlag) {
                    //线长
                    lineLength = i - lineStartPos;
                    //画线
                    if (flag == 1) {
                        // Example: rows 100..109 qualify and row 110 doesn't, so length 10 and the
                        // line sits at y = 105, covering the run.
                        Imgproc.line(src, new Point(0, (lineStartPos + i) / 2),
                                new Point(src.width(), (lineStartPos + i) / 2),
                                new Scalar(255, 255, 255, 255), lineLength);
                    } else {
                        Imgproc.line(src, new Point((lineStartPos + i) / 2, 0),
                                new Point((lineStartPos + i) / 2, src.height()),
                                new Scalar(255, 255, 255, 255), lineLength);
                    }
                    //清零
                    lineFlag = true;
                    lineStartPos = -1;
                }
            }
        }
        // A run that reaches the last row or column has no closing row, so it is drawn here using
        // the image edge as its end.
        if (!lineFlag) {
            //线长
            if (flag == 1) {
                lineLength = (src.height()) - lineStartPos;
                Imgproc.line(src, new Point(0, (lineStartPos + (src.height())) / 2),
                        new Point(src.width(), (lineStartPos + (src.height())) / 2),
                        new Scalar(255, 255, 255, 255), lineLength);
            } else {
                lineLength = (src.width()) - lineStartPos;
                Imgproc.line(src, new Point((lineStartPos + (src.width())) / 2, 0),
                        new Point((lineStartPos + (src.width())) / 2, src.height()),
                        new Scalar(255, 255, 255, 255), lineLength);
            }

        }
        return true;
    }

    /**
     * Returns one (row, column) pair per box, 1-based, or null for no boxes. It sorts the caller's
     * rects array in place, and pos[m] describes rects[m] in that sorted order.
     */
    public static int[][] getPos(Mat src, Rect[] rects, Mat dst, int expectedBoxNum) {
        Log.i(TAG, "位置识别");
        if (rects == null || rects.length == 0) {
            return null;
        }
        int rectCount = rects.length;
        // The array is never smaller than the number of boxes; extra slots stay at −1.
        if (rects.length > expectedBoxNum) {
            expectedBoxNum = rects.length;
        }
        int[][] pos = new int[expectedBoxNum][2];
        for (int i = 0; i < expectedBoxNum; i++) {
            Arrays.fill(pos[i], -1);
        }

        //结构点横向排序
        imRectSort(rects, "y", 0, rects.length);
        // After the full sort by top edge, boxes are grouped greedily into rows by summing widths
        // plus a scaled gap until the image width would be reached.
        int j = 0, col_x_max = 0, lastEnd = 0, posIdx = 0;
        for (int i = 0; i < rectCount; i++) {
            int k;
            for (k = j; k < rects.length; k++) {
                // Example at width 3000 (gap 30) with 900 px boxes: totals 930, 1860, 2790, then
                // 900 + 2790 ≥ 3000 stops, giving a row of three.
                if (rects[k].width + col_x_max >= src.width()) {
                    // Steps back to the last box that fit, so k is the row's inclusive end index.
                    k--;
                    break;
                } else {
                    col_x_max += rects[k].width + (int) (30 * (src.width() / 3000.0));
                    if (k == rects.length - 1) {
                        lastEnd = rects.length - 1;
                    }
                }
            }
            // Running past the array leaves k at rects.length; lastEnd then holds the last valid
            // index.
            if (k >= rects.length) {
                k = lastEnd;
            }
            //行排序
            imRectSort(rects, "x", j, k);
            //求位置
            for (int n = 0; n <= k - j; n++) {
                // posIdx walks j..k in the same order, so each entry matches rects at that index
                // after the row sort.
                if (posIdx < rects.length) {
                    pos[posIdx][0] = i + 1;
                    pos[posIdx][1] = n + 1;
                    posIdx++;
                }
                //显示识别结果
                if (dst != null && !dst.empty()) {
                    Imgproc.rectangle(dst, rects[j + n].tl(), rects[j + n].br(), new Scalar(0, 255, 0, 255), (int) (30 * (src.width() / 3000.0)));
                    String strPos = "(" + (i + 1) + "," + (n + 1) + ")";
                    Imgproc.putText(dst, strPos, new Point(rects[j + n].tl().x, rects[j + n].br().y),
                            Imgproc.FONT_HERSHEY_PLAIN, (int) (10 * (src.width() / 3000.0)), new Scalar(0, 0, 255, 255),
                            (int) (10 * (src.width() / 3000.0)));
                    Log.i(TAG, strPos);
                }
            }
            // The last box has been placed, so the outer loop ends.
            if (k >= rects.length - 1) {
                break;
            } else {
                j = k + 1;//新的最小序号
            }
            lastEnd = k;
            col_x_max = 0;
        }
        return pos;
    }

    /**
     * Reads the glyphs inside each box and returns per-box rows [letter code, digit value, glyph
     * count], with −1 where nothing was set. The final row holds in [0] how many boxes didn't have
     * exactly three glyphs.
     */
    public static int[][] getNumber(Mat src, Rect[] rects, KNearest knn, Mat dst, int expectedBoxNum) {
        if (rects == null) {
            return null;
        }
        Mat dst_t = new Mat();
        if (src == null || src.empty()) {
            return null;
        } else {
            //彩图转灰度图
            Imgproc.cvtColor(src, dst_t, Imgproc.COLOR_RGB2GRAY);
            //二值化
            Imgproc.threshold(dst_t, dst_t, 150, 255, Imgproc.THRESH_BINARY);
            // Threshold at 150 then invert: dark pixels become white foreground for contour
            // finding, and the 5x5 opening removes white specks smaller than the kernel.
            Core.bitwise_not(dst_t, dst_t);
            //亮点消除
            Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5));
            Imgproc.erode(dst_t, dst_t, element);
            Imgproc.dilate(dst_t, dst_t, element);
        }
        int arraySize;
        if (rects.length > expectedBoxNum) {
            // One extra row is reserved for the lost-box count written at the end.
            arraySize = rects.length + 1;
        } else {
            arraySize = expectedBoxNum + 1;
        }
        //组数设定
        int[][] color = new int[arraySize][3];
        for (int i = 0; i < arraySize; i++) {
            Arrays.fill(color[i], -1);
        }

        //计算字符缩放比例
        double scaleScreen = 3000.0;
        double scale = src.width() / scaleScreen;

        Mat imDst = new Mat();
        Mat result = new Mat();
        Rect rt_sign = new Rect();
        //无屏数量
        int lose_num = 0;
        //箱体序号
        int numberOfObjs = 1;

        for (int i = 0; i < rects.length; i++) {
            // This Mat shares data with dst_t, so changes made through it appear in dst_t.
            Mat imRoi = new Mat(dst_t, rects[i]);
            //定义箱内位置
            Point rec_leftTop = rects[i].tl();
            //得到轮廓
            List<MatOfPoint> contours = new ArrayList<>();
            // RETR_CCOMP builds a two-level hierarchy; result holds [next, previous, first child,
            // parent] for each contour.
            Imgproc.findContours(imRoi, contours, result, Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_SIMPLE);

            if (!contours.isEmpty()) {
                //轮廓面积上下限
                double minVariety = rects[i].area() / 4;
                // Despite the names, a glyph's box must lie between area/30 and area/4; for a 9000
                // px box that is 300..2250.
                double maxVariety = rects[i].area() / 30;
                int glyphCount = 0;
                Rect rt;
                int temp_x = 0, temp_i = 0;
                Boolean flag = false;
                Log.i(TAG, "idx = " + i + ", size=" + contours.size());

                //大于1个轮廓判断色彩
                if (contours.size() > 1) {
                    // First pass only finds the leftmost qualifying contour, whose index temp_i
                    // drives the 8→B and 0→D replacement in the second pass.
                    for (int j = 0; j < contours.size(); j++) {
                        //根据层次树判断空心
                        double[] var = result.get(0, j);
                        rt = Imgproc.boundingRect(new MatOfPoint2f(contours.get(j).toArray()));
                        if (var != null && var.length == 4) {
                            //满足没有子级、有父级、既非最大长度也非最小长度
                            if (var[2] == -1 && var[3] != -1 && rt.area() > maxVariety && rt.area() < minVariety) {
                                if (!flag || rt.x < temp_x) {
                                    flag = true;
                                    temp_x = rt.x;
                                    temp_i = j;
                                }
                            }
                        }
                    }
                    for (int j = 0; j < contours.size(); j++) {
                        //根据层次树判断空心
                        double[] var = result.get(0, j);
                        rt = Imgproc.boundingRect(new MatOfPoint2f(contours.get(j).toArray()));
                        if (var != null && var.length == 4) {
                            //满足没有子级、有父级、既非最大长度也非最小长度
                            if (var[2] == -1 && var[3] != -1 && rt.area() > maxVariety && rt.area() < minVariety) {
                                Rect rect_local = new Rect((int) (rec_leftTop.x + rt.tl().x), (int) (rec_leftTop.y + rt.tl().y),
                                        rt.width, rt.height);//换算到原图坐标
                                Log.i(TAG, "rt.x==" + rt.x);

                                //取反颜色
                                Mat im_dst = new Mat(imRoi, rt);
                                // Inverts the glyph region in place, which also changes it inside
                                // dst_t.
                                Core.bitwise_not(im_dst, im_dst);
                                //缩放到30X30
                                Size size = new Size(30, 30);
                                // 30x30 gives 900 float features, reshaped to one row for the
                                // classifier with k = 1; the returned label is used as a character
                                // code.
                                Imgproc.resize(im_dst, im_dst, size);
                                Mat match = new Mat();
                                im_dst.convertTo(match, CvType.CV_32FC1);
                                //识别文字
                                int character = (int) knn.findNearest(match.reshape(1, 1), 1, imDst);
                                //最左侧字符的8、0替换为B、D
                                if (character == 56 && temp_i == j) {
                                    Log.i(TAG, "needChange 1: " + character);
                                    character = 66;
                                }
                                if (character == 48 && temp_i == j) {
                                    Log.i(TAG, "needChange 2: " + character);
                                    character = 68;
                                }
                                // Codes above 57 count as letters, 48..57 as digits. Only the
                                // first letter is kept; a second adds 100 to glyphCount so the box
                                // cannot reach three.
                                if (character > 57) {
                                    //文字
                                    if (color[i][0] == -1) {
                                        color[i][0] = character;
                                    } else {
                                        glyphCount += 100;
                                    }
                                } else if (character >= 48) {
                                    //积累数字
                                    character -= 48;
                                    if (color[i][1] == -1) {
                                        color[i][1] = character;
                                        rt_sign = rt.clone();
                                    } else {
                                        // Digits are ordered by x against the first digit. First 3
                                        // at x = 50, then 7 at x = 80 gives 37; 7 at x = 20 gives
                                        // 3 + 70 = 73. Equal x adds nothing.
                                        if (rt_sign.x < rt.x) {
                                            color[i][1] = color[i][1] * 10 + character;
                                        } else if (rt_sign.x > rt.x) {
                                            color[i][1] = color[i][1] + character * 10;
                                        }
                                    }
                                }
                                //标志识别结果
                                if (dst != null && !dst.empty()) {
                                    Imgproc.rectangle(dst, rect_local.tl(), rect_local.br(),
                                            new Scalar(0, 255, 0, 255), (int) (10 * scale));
                                    if (character > 57) {
                                        // %C prints the code as an upper-case character.
                                        String carrier = String.format("%C", character);
                                        Imgproc.putText(dst, carrier, rect_local.tl(),
                                                Imgproc.FONT_HERSHEY_PLAIN, (int) (10 * scale), new Scalar(0, 255, 0, 255),
                                                (int) (10 * scale));
                                        Log.i(TAG, "char: " + carrier);
                                    } else {
                                        Imgproc.putText(dst, String.valueOf(character), rect_local.tl(),
                                                Imgproc.FONT_HERSHEY_PLAIN, (int) (10 * scale), new Scalar(0, 255, 0, 255),
                                                (int) (10 * scale));
                                        Log.i(TAG, "num: " + character);
                                    }
                                }
                                glyphCount++;
                                // Stops reading a box after six glyphs.
                                if (glyphCount > 5) {
                                    break;
                                }
                            }
                        }
                    }
                }
                //标志色彩
                if (dst != null && !dst.empty()) {
                    Imgproc.putText(dst, String.valueOf(glyphCount), new Point(rects[i].tl().x, rects[i].br().y),
                            Imgproc.FONT_HERSHEY_PLAIN, (int) (10 * scale), new Scalar(0, 0, 255, 255),
                            (int) (10 * scale));
                }
                // Exactly three glyphs is the only count not reported as lost; such boxes keep −1
                // in column 2.
                if (glyphCount != 3) {
                    lose_num++;
                    color[i][2] = glyphCount;
                }
                Log.i(TAG, "ind=" + numberOfObjs++ + ", count=" + glyphCount);
            } else {
                //无点屏
                color[i][2] = 0;
                lose_num++;

                if (dst != null && !dst.empty()) {
                    Imgproc.putText(dst, String.valueOf(0), new Point(rects[i].tl().x, rects[i].br().y),
                            Imgproc.FONT_HERSHEY_PLAIN, (int) (10 * scale), new Scalar(0, 0, 255, 255),
                            (int) (10 * scale));
                }
            }
        }
        // Stored in the trailer row reserved by the +1 above.
        color[color.length - 1][0] = lose_num;
        return color;
    }

    /**
     * 功能: 透视转换
     */

    private static boolean four_point_transform(Mat src, Mat dst, Point[] srcPoints) {
        //对矩形顶点排序，左上、右上、右下、左下
        //先对x大小排序
        for (int i = 0; i < srcPoints.length; i++) {
            // Bubble sort by x, so the first two points are the leftmost pair and the last two the
            // rightmost pair.
            for (int k = 1; k < srcPoints.length - i; k++) {
                if (srcPoints[k - 1].x > srcPoints[k].x) {
                    Point temp = srcPoints[k - 1];
                    srcPoints[k - 1] = srcPoints[k];
                    srcPoints[k] = temp;
                }
            }
        }
        //再对y大小排序
        Point tl, tr, br, bl;
        // Within each pair the smaller y is the upper corner.
        if (srcPoints[0].y < srcPoints[1].y) {
            tl = srcPoints[0];
            bl = srcPoints[1];
        } else {
            tl = srcPoints[1];
            bl = srcPoints[0];
        }
        if (srcPoints[2].y < srcPoints[3].y) {
            tr = srcPoints[2];
            br = srcPoints[3];
        } else {
            tr = srcPoints[3];
            br = srcPoints[2];
        }
        //顺序为左上、右上、右下、左下
        srcPoints[0] = tl;
        // Writing back reorders the caller's array, which is why getContour passes clones.
        srcPoints[1] = tr;
        srcPoints[2] = br;
        srcPoints[3] = bl;

        //透视变换
        //计算宽高
        int widthA = (int) (Math.sqrt(((br.x - bl.x) * (br.x - bl.x)) + ((br.y - bl.y) * (br.y - bl.y))));
        // Output width and height are the longer of each opposite pair of sides, truncated to int.
        // Example: tl (10,10), tr (110,10), br (110,60), bl (10,60) give a 100x50 result.
        int widthB = (int) (Math.sqrt(((tr.x - tl.x) * (tr.x - tl.x)) + ((tr.y - tl.y) * (tr.y - tl.y))));

        int maxWidth = Math.max(widthA, widthB);

        int heightA = (int) (Math.sqrt(((tr.x - br.x) * (tr.x - br.x)) + ((tr.y - br.y) * (tr.y - br.y))));
        int heightB = (int) (Math.sqrt(((tl.x - bl.x) * (tl.x - bl.x)) + ((tl.y - bl.y) * (tl.y - bl.y))));
        int maxHeight = Math.max(heightA, heightB);
        // Refuses a warp larger than the source; the caller then gets false and dst is left
        // untouched.
        if (maxWidth > src.width() || maxHeight > src.height()) {
            return false;
        }
        //用来变换的目标点
        Point[] dstPoints = new Point[4];
        // Maps the corners onto an upright maxWidth x maxHeight rectangle in the same corner
        // order.
        dstPoints[0] = new Point(0, 0);
        dstPoints[1] = new Point(maxWidth - 1, 0);
        dstPoints[2] = new Point(maxWidth - 1, maxHeight - 1);
        dstPoints[3] = new Point(0, maxHeight - 1);

        //透视变换
        Mat srcPointsMat = new Mat(4, 1, CvType.CV_32FC2);
        Mat dstPointsMat = new Mat(4, 1, CvType.CV_32FC2);
        srcPointsMat.put(0, 0, srcPoints[0].x, srcPoints[0].y, srcPoints[1].x, srcPoints[1].y,
                srcPoints[2].x, srcPoints[2].y, srcPoints[3].x, srcPoints[3].y);
        dstPointsMat.put(0, 0, dstPoints[0].x, dstPoints[0].y, dstPoints[1].x, dstPoints[1].y,
                dstPoints[2].x, dstPoints[2].y, dstPoints[3].x, dstPoints[3].y);
        Mat torMat = Imgproc.getPerspectiveTransform(srcPointsMat, dstPointsMat);
        Imgproc.warpPerspective(src, dst, torMat, new Size(maxWidth, maxHeight));
        return true;
    }

    /**
     * 功能: Rect数组根据x/y排序
     *
     * @param cmp,string,int,int
     */
    private static void imRectSort(Rect[] cmp, String target, int start, int end) {
        if (start < 0) {
            start = 0;
        }
        // end is an inclusive index, so passing rects.length is clamped to the last element.
        if (end >= cmp.length) {
            end = cmp.length - 1;
        }
        for (int i = 0; i < end - start; i++) {
            // Bubble sort over start..end inclusive; the strict comparison keeps equal keys in
            // their existing order.
            for (int j = start; j < end - i; j++) {
                if ("x".equals(target.toLowerCase())) {
                    if (cmp[j].tl().x > cmp[j + 1].tl().x) {
                        Rect rect_temp = cmp[j + 1];
                        cmp[j + 1] = cmp[j];
                        cmp[j] = rect_temp;
                    }
                } else if ("y".equals(target.toLowerCase())) {
                    if (cmp[j].tl().y > cmp[j + 1].tl().y) {
                        Rect rect_temp = cmp[j + 1];
                        cmp[j + 1] = cmp[j];
                        cmp[j] = rect_temp;
                    }
                }
            }
        }
    }
}
