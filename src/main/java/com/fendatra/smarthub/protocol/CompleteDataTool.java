/*
 * Fills one empty cell in a grid of box labels and straightens and crops a photo of the boxes with
 * OpenCV. The label grid is indexed [x][y], and each cell holds three strings: slot 1 is a port
 * number and slot 2 is a cascade number. Both are read as the two characters at index 2 and 3.
 * CompleteData looks at the port numbers around the one gap the caller names and picks one of four
 * rules: vertical gap, horizontal gap, head or tail of a chain, or missing corner of a rectangle.
 * When a rule succeeds it writes a new label into the gap through fillInSPNdataList. imageInit
 * copies the bitmap, then rotates it and crops it, in that order.
 */
package com.fendatra.smarthub.protocol;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/*箱体数据补全与图像预处理工具*/
public class CompleteDataTool {
	public static final String TAG = "CompleteDataTool";

	/**
	 * Returns the ports of the eight neighbours in the order up, left, down, right, upper-left,
	 * upper-right, lower-right, lower-left, where "up" is y-1. An absent or empty neighbour keeps
	 * its distinct negative default, so two absent neighbours never compare equal, and a real port
	 * (two parsed digits) is never negative.
	 */
	private int[] findNearPort(int currentNullX, int currentNullY, String[][][] rectifiedBoxData, int maxWidth, int maxHeight){
		//上 左 下 右 左上 右上 右下 左下 相邻箱子的网口，默认值互不相同
		int[] findPort = {-1,-2,-3,-4,-5,-6,-7,-8};
		//上方相邻箱子的网口
		if (currentNullY-1>=0&&rectifiedBoxData[currentNullX][currentNullY-1][1] != null) {
			String spn = rectifiedBoxData[currentNullX][currentNullY-1][1];
			findPort[0] = Integer.parseInt(spn.substring(2,4));
			Log.i(TAG, "CompleteData1: 上网口 "+findPort[0]);
		}
		//左侧相邻箱子的网口
		if (currentNullX-1>=0&&rectifiedBoxData[currentNullX-1][currentNullY][1] != null) {
			String spn = rectifiedBoxData[currentNullX-1][currentNullY][1];
			findPort[1] = Integer.parseInt(spn.substring(2,4));
			Log.i(TAG, "CompleteData1: 左网口 "+findPort[1]);
		}
		//下方相邻箱子的网口
		if (currentNullY+1<=maxHeight-1&&rectifiedBoxData[currentNullX][currentNullY+1][1] != null) {
			String spn = rectifiedBoxData[currentNullX][currentNullY+1][1];
			findPort[2] = Integer.parseInt(spn.substring(2,4));
			Log.i(TAG, "CompleteData1: 下网口 "+findPort[2]);
		}
		//右侧相邻箱子的网口
		if (currentNullX+1<=maxWidth-1&&rectifiedBoxData[currentNullX+1][currentNullY][1] != null) {
			String spn = rectifiedBoxData[currentNullX+1][currentNullY][1];
			findPort[3] = Integer.parseInt(spn.substring(2,4));
			Log.i(TAG, "CompleteData1: 右网口 "+findPort[3]);
		}
		//左上
		if (currentNullX-1>=0&&currentNullY-1>=0&&rectifiedBoxData[currentNullX-1][currentNullY-1][1] != null) {
			String spn = rectifiedBoxData[currentNullX-1][currentNullY-1][1];
			findPort[4] = Integer.parseInt(spn.substring(2,4));
			Log.i(TAG, "CompleteData1: 左上网口 "+findPort[4]);
		}
		//右上
		if (currentNullX+1<=maxWidth-1&&currentNullY-1>=0&&rectifiedBoxData[currentNullX+1][currentNullY-1][1] != null) {
			String spn = rectifiedBoxData[currentNullX+1][currentNullY-1][1];
			findPort[5] = Integer.parseInt(spn.substring(2,4));
			Log.i(TAG, "CompleteData1: 右上网口 "+findPort[5]);
		}
		//右下
		if (currentNullX+1<=maxWidth-1&&currentNullY+1<=maxHeight-1&&rectifiedBoxData[currentNullX+1][currentNullY+1][1] != null) {
			String spn = rectifiedBoxData[currentNullX+1][currentNullY+1][1];
			findPort[6] = Integer.parseInt(spn.substring(2,4));
			Log.i(TAG, "CompleteData1: 右下网口 "+findPort[6]);
		}
		//左下
		if (currentNullX-1>=0&&currentNullY+1<=maxHeight-1&&rectifiedBoxData[currentNullX-1][currentNullY+1][1] != null) {
			String spn = rectifiedBoxData[currentNullX-1][currentNullY+1][1];
			findPort[7] = Integer.parseInt(spn.substring(2,4));
			Log.i(TAG, "CompleteData1: 左下网口 "+findPort[7]);
		}
		return findPort;
	}

	//寻找全部的同网口数据
	private int getPortAllData(String[][][] rectifiedBoxData, int maxWidth, int maxHeight,int port,int[] borderXY,boolean[] correctAll,int rectangleCount){
		for (int x = 0; x < maxWidth; x++){
			for (int y = 0; y < maxHeight; y++){
				if (rectifiedBoxData[x][y][1] != null&&rectifiedBoxData[x][y][2] != null) {
					//当前箱子网口
					int currentSPN_1 = Integer.parseInt(rectifiedBoxData[x][y][1].substring(2,4));
					//当前箱子级联号
					int currentSPN_2 = Integer.parseInt(rectifiedBoxData[x][y][2].substring(2,4));
					if(currentSPN_1==port){
						Log.i(TAG, "CompleteData1: 当前遍历的坐标  "+x+" "+y);
						//尝试True所有级联号
						//每遍历一次就累加一次尝试获取最大X Y 最小X Y
						if (borderXY[0]<x) {
							borderXY[0] = x;
							Log.i(TAG, "CompleteData1: 最大X "+x);
						}
						if (borderXY[1]<y) {
							borderXY[1] = y;
							Log.i(TAG, "CompleteData1: 最大Y "+y);
						}
						// Min starts at maxWidth/maxHeight, so the first matching cell always
						// replaces it.
						if (borderXY[2]>=x) {
							borderXY[2] = x;
							Log.i(TAG, "CompleteData1: 最小X "+x);
						}
						if (borderXY[3]>=y) {
							borderXY[3] = y;
							Log.i(TAG, "CompleteData1: 最小Y "+y);
						}
						// A number beyond the grid's cell count (a misread label) is counted but
						// not marked, so the gap's number is not derived from it.
						if (currentSPN_2 < correctAll.length) correctAll[currentSPN_2] = true;
						rectangleCount++;
					}
				}
			}
		}


		return rectangleCount;
	}
	//进行矩形补全
	private int rectangleCompletion(int port,int maxWidth, int maxHeight, String[][][] rectifiedBoxData, int nullBoxNumber){
		// The caller passes a port found on two side-by-side neighbours; -1 or lower leaves the
		// count unchanged.
		if(port>-1){
			//最大X Y 最小X Y
			int[] borderXY = {0,0,maxWidth,maxHeight};
			//级联号存在
			boolean correctAll[] = new boolean[maxWidth * maxHeight + 1];
			//统计数量
			int rectangleCount = 0;
			rectangleCount = getPortAllData(rectifiedBoxData,maxWidth,maxHeight,port,borderXY,correctAll,rectangleCount);
			//计算矩形完整数量
			int completeCount = (borderXY[0]-borderXY[2]+1)*(borderXY[1]-borderXY[3]+1);
			Log.i(TAG, "CompleteData1: 矩形完整数量  "+completeCount+" 矩形统计数量 "+rectangleCount+" 存在的级联号 "+Arrays.toString(correctAll));
			// Example: 5 cells found against 6 expected means exactly one hole. Any other
			// difference, including a complete box, leaves the grid alone.
			if (completeCount-rectangleCount == 1) {
				//找到缺失点进行填坑
				int currentNullX = 0;
				int currentNullY = 0;
				// The hole is the first cell in the box whose slot 0 is empty, scanning x then y.
				// It may not be the cell the caller named.
				wc : for (int x = borderXY[2]; x <= borderXY[0]; x++) {
					for (int y = borderXY[3]; y <= borderXY[1]; y++) {
						if (rectifiedBoxData[x][y][0] == null) {
							currentNullX = x;
							currentNullY = y;
							break wc;
						}
					}
				}
				// The port's cascade numbers run from 1 to completeCount. The one number not seen
				// on this port is written into that cell, once; with several unseen the number
				// cannot be told and the cell stays empty.
				int missingSPN = 0;
				for(int k=1;k<=completeCount;k++) {
					if (!correctAll[k]) {
						missingSPN = missingSPN == 0 ? k : -1;
					}
				}
				// Example: cascades 1,2,3,5,6 seen on port 3 give missingSPN 4, so the cell
				// becomes port "03", cascade 4.
				if (missingSPN > 0) {
					Log.i(TAG, "CompleteData1: 矩形补全成功 缺失的网口 "+port+" 缺失的级联号 "+missingSPN);
					fillInSPNdataList(rectifiedBoxData,currentNullX,currentNullY,port,missingSPN);
					nullBoxNumber--;
				}
			}
		}
		return nullBoxNumber;
	}
	/**
	 * Builds a fresh three-slot label: slot 0 is fixed, the port is padded to two digits after
	 * "P:", and the cascade is padded after "#0". For example, port 7 and cascade 4 give "P:07"
	 * and "#004", so substring(2,4) reads back 7 and 4.
	 */
	private void fillInSPNdataList(String[][][] rectifiedBoxData, int currentNullX,int currentNullY, int fillInPort, int fillInSPN2) {
		String[] addAdsenData = new String[3];
		addAdsenData[0] = "S:01";
		if(fillInPort>9){
			addAdsenData[1] = "P:"+fillInPort;
		}else{
			addAdsenData[1] = "P:0"+fillInPort;
		}
		if(fillInSPN2>9){
			addAdsenData[2] = "#0"+fillInSPN2;
		}else{
			addAdsenData[2] = "#00"+fillInSPN2;
		}
		// Replaces the whole cell array rather than writing into the old one.
		rectifiedBoxData[currentNullX][currentNullY] = addAdsenData;
	}
	//处理空箱位置数组
	//这里是尝试重组断联状态（SPN）+尾在首尾
	public int CompleteData(String[][][] rectifiedBoxData,int nullBoxNumber, int[] nullBoxXY){
		Log.i(TAG, "CompleteData1: 进入补全工具");
		//最大X Y
		int maxWidth = rectifiedBoxData.length;
		int maxHeight = rectifiedBoxData[0].length;
		Log.i(TAG, "CompleteData1: 初始信息 "
				+" maxX "+ maxWidth
				+" maxY "+maxHeight
				+" nullBoxNumber "+nullBoxNumber
				+" nullBoxXY ("+(nullBoxXY[0]+1)+","+(nullBoxXY[1]+1)+")");
		if(nullBoxNumber > 0){
			//缺失的箱子XY
			int currentNullX,currentNullY;
			Log.i(TAG, "CompleteData1: 单箱补全");
				//缺失的箱子XY
			currentNullX = nullBoxXY[0];
			currentNullY = nullBoxXY[1];
				//上 下 左 右 补全
			int[] findPort = findNearPort(currentNullX,currentNullY,rectifiedBoxData,maxWidth,maxHeight);

			// If any two side-by-side direct neighbours share a port, the gap is treated as a
			// missing rectangle cell (else branch). Otherwise it tries line rules.
			if (findPort[0]!=findPort[1]
					&&findPort[1]!=findPort[2]
					&&findPort[2]!=findPort[3]
					&&findPort[3]!=findPort[0]){
				Log.i(TAG, "CompleteData1: 不是矩形缺失");
				//没有矩形缺失替换为断联恢复
				if (findPort[0]==findPort[2]) {
					Log.i(TAG, "CompleteData1: 是竖行缺失");
					//找回竖行断联缺失 上下相同
					if(rectifiedBoxData[currentNullX][currentNullY+1][2] == null
							||rectifiedBoxData[currentNullX][currentNullY-1][2] == null){
						Log.i(TAG, "CompleteData1: 补全失败");
						return nullBoxNumber;
					}
					int SPN_1 = Integer.parseInt(rectifiedBoxData[currentNullX][currentNullY+1][2].substring(2,4));
					int SPN_2 = Integer.parseInt(rectifiedBoxData[currentNullX][currentNullY-1][2].substring(2,4));
					// The two cascades around the gap must differ by exactly 2, so the middle one
					// is their average. Example: above 4, below 6 gives 5. Any other gap leaves
					// the cell empty.
					if(Math.abs(SPN_1-SPN_2) != 2) return nullBoxNumber;
					int SPN2 = (SPN_1+SPN_2)/2;
					Log.i(TAG, "CompleteData1: 竖行形补全成功 缺失的网口 "+findPort[0]+" 缺失的级联号 "+SPN2);
					fillInSPNdataList(rectifiedBoxData,currentNullX,currentNullY,findPort[0],SPN2);
					return nullBoxNumber-1;
				}else {
					Log.i(TAG, "CompleteData1: 不是竖行缺失");
					// Same rule across a row: left and right share a port, and the gap gets the
					// cascade midway between them.
					if (findPort[1]==findPort[3]) {
						Log.i(TAG, "CompleteData1: 是横行缺失");
						//找回横行断联缺失
						if(rectifiedBoxData[currentNullX+1][currentNullY][2] == null
								||rectifiedBoxData[currentNullX-1][currentNullY][2] == null){
							Log.i(TAG, "CompleteData1: 补全失败");
							return nullBoxNumber;
						}
						int SPN_1 = Integer.parseInt(rectifiedBoxData[currentNullX+1][currentNullY][2].substring(2,4));
						int SPN_2 = Integer.parseInt(rectifiedBoxData[currentNullX-1][currentNullY][2].substring(2,4));
						if(Math.abs(SPN_1-SPN_2) != 2) return nullBoxNumber;
						int SPN2 = (SPN_1+SPN_2)/2;
						Log.i(TAG, "CompleteData1: 横行形补全成功 缺失的网口 "+findPort[1]+" 缺失的级联号 "+SPN2);
						fillInSPNdataList(rectifiedBoxData,currentNullX,currentNullY,findPort[1],SPN2);
						return nullBoxNumber-1;
					}else {
						Log.i(TAG, "CompleteData1: 不是横行缺失");

						// portUnifyNumber counts directions that suggest a head; candidatePort and
						// candidateCascade keep the last such suggestion.
						int portUnifyNumber = 0;
						int candidatePort = -1;
						int candidateCascade = -1;
						//非统一网口，尾在首尾
						for (int i = 0; i < 4; i++) {
							if(findPort[i] > -1){
								Log.i(TAG, "CompleteData1: 网口 "+findPort[i]);
								// A direct neighbour whose port also appears on any diagonal is
								// marked negative (-j) and skipped. findPort is changed in place.
								for (int j = 4; j < 8; j++) {
									if(findPort[i] == findPort[j]) findPort[i] = -j;
									if(findPort[i]<0) break;
								}
								if(findPort[i]<0){
									//乱七八糟的网口不予补全
									Log.i(TAG, "CompleteData1: 网口不符 "+findPort[i]);
								}else {
									//准备首尾推断
									//找首尾进行推断
									int[] findInXY = {0,maxWidth-1,0,maxHeight-1};
									switch (i){
										//上
										case 0:
											findInXY[0] = currentNullX;
											findInXY[1] = currentNullX;
											findInXY[3] = currentNullY-1;
											break;
										//左
										case 1:
											findInXY[1] = currentNullX-1;
											findInXY[2] = currentNullY;
											findInXY[3] = currentNullY;
											break;
										//下
										case 2:
											findInXY[0] = currentNullX;
											findInXY[1] = currentNullX;
											findInXY[2] = currentNullY+1;
											break;
										//右
										case 3:
											findInXY[0] = currentNullX+1;
											findInXY[2] = currentNullY;
											findInXY[3] = currentNullY;
											break;
									}
									Log.i(TAG, "CompleteData1:findInXY  "+findPort[i]+" "+Arrays.toString(findInXY));
									//SPN 寻找首尾
									int[] SPNcount = new int[2];//下标0首，下标1尾
									int count = 0;
									// Slot 0 of SPNcount takes the first matching cascade in
									// ascending x/y order and slot 1 the last; cells with an empty
									// slot 0 are skipped.
									for (int x = findInXY[0]; x <= findInXY[1]; x++) {
										for (int y = findInXY[2]; y <= findInXY[3]; y++) {
											Log.i(TAG, "CompleteData1:XY "+x+" "+y +" "+rectifiedBoxData[x][y][1] +" "+rectifiedBoxData[x][y][2]);
											if (rectifiedBoxData[x][y][0] == null) continue;
											int SPN_port = Integer.parseInt(rectifiedBoxData[x][y][1].substring(2,4));
											if(findPort[i] != SPN_port) continue;
											int SPN_cas = Integer.parseInt(rectifiedBoxData[x][y][2].substring(2,4));
											if(count == 0){
												SPNcount[0] = SPN_cas;
											}else {//多于一个级联号网口属于断联
												SPNcount[1] = SPN_cas;
											}
											count++;
										}
									}
									//断联情况
									if (count > 1) {
										//上 左  需要换顺序
										if (i==0||i==1) {
											int temp = SPNcount[0];
											SPNcount[0] = SPNcount[1];
											SPNcount[1] = temp;
										}
									}

									Log.i(TAG, "CompleteData1: 首尾推断 "+Arrays.toString(SPNcount));

									//尾在首尾
									if(SPNcount[0]>SPNcount[1]&&SPNcount[1]==0){
										if(SPNcount[0] == 1){
											Log.i(TAG, "CompleteData1: 是尾形缺失 至少两箱");
											//尾尾补全
											int finalPort = findPort[i];
											int finalSPN = 2;
											Log.i(TAG, "CompleteData1: 尾形补全成功 缺失的网口 "+finalPort+" 缺失的级联号 "+finalSPN);
											fillInSPNdataList(rectifiedBoxData,currentNullX,currentNullY,finalPort,finalSPN);
											return nullBoxNumber-1;
										}else if(SPNcount[0] > 1){
											Log.i(TAG, "CompleteData1: 是首形缺失");
											//首首补全
											int finalPort = findPort[i];
											int finalSPN = SPNcount[0]-1;
											Log.i(TAG, "CompleteData1: 首形补全成功 缺失的网口 "+finalPort+" 缺失的级联号 "+finalSPN);
											fillInSPNdataList(rectifiedBoxData,currentNullX,currentNullY,finalPort,finalSPN);
											return nullBoxNumber-1;
										}
									}
									
									//排除断尾形 
									if (SPNcount[0]<SPNcount[1]&&SPNcount[0]>1) {
										candidatePort = findPort[i];
										candidateCascade = SPNcount[0]-1;
										portUnifyNumber++;
									}
								}
							}
						}
						//推断补全
						if (portUnifyNumber==1) {
							Log.i(TAG, "CompleteData1: 是首形缺失");
							//首首补全
							int finalPort = candidatePort;
							int finalSPN = candidateCascade;
							Log.i(TAG, "CompleteData1: 首形补全成功 缺失的网口 "+finalPort+" 缺失的级联号 "+finalSPN);
							fillInSPNdataList(rectifiedBoxData,currentNullX,currentNullY,finalPort,finalSPN);
							return nullBoxNumber-1;
						}else if(portUnifyNumber==0){
							Log.i(TAG, "CompleteData1: 不是首形缺失");
						}
					}
				}
			} else {//需要矩形缺失补全
				Log.i(TAG, "CompleteData1: 是矩形缺失");
				int findPort2;
				// Takes the port of the side-by-side pair that matches, with later pairs in the
				// order up-left, left-down, down-right, right-up overriding earlier ones.
				findPort2 = findPort[0] == findPort[1] ?
						findPort[0] : 0;
				findPort2 = findPort[1] == findPort[2] ?
						findPort[1] : findPort2;
				findPort2 = findPort[2] == findPort[3] ?
						findPort[2] : findPort2;
				findPort2 = findPort[3] == findPort[0] ?
						findPort[3] : findPort2;
				//矩形补全开始
				nullBoxNumber = rectangleCompletion(findPort2,maxWidth,maxHeight,rectifiedBoxData,nullBoxNumber);
			}
		}
		return nullBoxNumber;
	}
	
	//旋转图片
    private void rotate_img(Mat rmat, double degree){
		//角度转弧度
		double radian = Math.toRadians(degree);
		double sina = Math.abs(Math.sin(radian));
		double cosa = Math.abs(Math.cos(radian));
		// compute the new bounding dimensions of the image 源图像的宽高弧度
		int nw = (int) (rmat.width() * cosa + rmat.height() * sina);
		int nh = (int) (rmat.width() * sina + rmat.height() * cosa);
		// translate point to rotate center 获取仿射变换矩阵对象
		// The output keeps rmat's size, so the turn is about rmat's own centre.
		Mat rot_mat = Imgproc.getRotationMatrix2D(new Point(rmat.width() / 2, rmat.height() / 2), degree, 1);

		Size s1 = new Size(nw, nh);//输出图像的尺寸
		//下面这一步应该就是进行仿射变换了
		Imgproc.warpAffine(rmat, rmat, rot_mat, rmat.size());
	}
	//图像旋转
	private Bitmap imageRotate(Bitmap bitmap) {
		//转换
		Mat srcMat = new Mat();
		Utils.bitmapToMat(bitmap,srcMat);
		//灰度化
		Mat grayMat = new Mat();
		Imgproc.cvtColor(srcMat,grayMat,Imgproc.COLOR_RGB2GRAY);

		//高斯模糊处理
		Mat blurMat = new Mat();
		Imgproc.GaussianBlur(grayMat, blurMat,new Size(3,3),0);
		//阈值化处理
		Mat binaryMat = new Mat();
		Imgproc.threshold(blurMat,binaryMat,180,255,Imgproc.THRESH_BINARY);

		//边缘检测
		Mat edgeMat = new Mat();
		Imgproc.Canny(binaryMat,edgeMat,50,150,3);


		//霍夫变换
		Mat lineMat = new Mat();
		// Hough uses a 1-pixel rho step and a 1-degree theta step, and a line needs 150 votes.
		// Each result holds (rho, theta), where theta is the angle of the line's normal.
		Imgproc.HoughLines(edgeMat,lineMat,1, Math.PI/180,150);

		//旋转角度判断

		if(lineMat.get(0,0) == null) {
			Log.i(TAG, "imageRotate: 没有直线");
			return bitmap;
		}
		int minX = 0,minY = 0;
		// The fold to the 0..π/2 range is not applied to this first value.
		double minAngle = Math.abs(lineMat.get(0,0)[1]);
		for (int x = 0; x < lineMat.rows(); x++) {
			for (int y = 0; y < lineMat.cols(); y++) {
				// 计算倾斜角度
				double theta = Math.abs(lineMat.get(x,y)[1]);
				//大于90度的取与180度之差
				if (theta>Math.PI/2) {
					theta = Math.abs(Math.PI - theta);
				}
				if (minAngle>theta) {
					minX = x;
					minY = y;
					minAngle = theta;
				}
			}
		}
		// 计算倾斜角度
		double rho = lineMat.get(minX,minY)[0];
		double theta = lineMat.get(minX,minY)[1];
		double a = Math.cos(theta);
		double b = Math.sin(theta);
		double x0 = a * rho;
		double y0 = b * rho;
		int pt1x = (int)(x0 + 4000 * (-b));
		int pt1y = (int)(y0 + 4000 * (a));
		int pt2x = (int)(x0 - 4000 * (-b));
		int pt2y = (int)(y0 - 4000 * (a));
		// The slope works out to atan(-cot theta). Example: theta 0.05 rad gives about -87.1°.
		double angle = Math.toDegrees(Math.atan((float)((pt2y-pt1y)/(pt2x-pt1x+0.00001))));    // 计算偏转弧度
		//斜率问题导致直线不水平或垂直
		if(angle>45){
			angle = angle-90;
		}else if(angle<-45){
			angle = 90+angle;
		}
		Log.i(TAG, "imageRotate: 图像旋转 "+ (int) angle +" 度");
		//旋转
		rotate_img(srcMat,angle);

		// matToBitmap needs a Mat the same size as the bitmap and a mutable bitmap. The rotation
		// keeps the size, and imageInit passes a mutable copy.
		Utils.matToBitmap(srcMat,bitmap);
		return bitmap;
	}

	//图像切割,找出最大矩形并切割出来
	private Bitmap imageCut(Bitmap bitmap) {
		//转换
		Mat srcMat = new Mat();
		Utils.bitmapToMat(bitmap,srcMat);
		//灰度化
		Mat grayMat = new Mat();
		Imgproc.cvtColor(srcMat,grayMat,Imgproc.COLOR_RGB2GRAY);

		Mat binaryMat = new Mat();
		Imgproc.threshold(grayMat,binaryMat,180,255,Imgproc.THRESH_BINARY);

		//寻找轮廓

		//存放点
		List<MatOfPoint> contours = new ArrayList<>();
		// RETR_TREE also includes nested contours, so each one's bounding rectangle competes for
		// largest.
		Imgproc.findContours(binaryMat,contours,new Mat(),Imgproc.RETR_TREE,Imgproc.CHAIN_APPROX_SIMPLE);
		double maxArea = 0;//用于存放最大的值
		int maxAreaIndex = -1;//用于存放最大面积的下标
		//寻找所有轮廓,查找最大矩形
		for (int j = 0;j<contours.size();j++) {

			//用轮廓的外接矩形面积进行比较
			//因为未知轮廓大小,所以用一个集合进行存储,根据集合索引查找
			Rect rect = Imgproc.boundingRect(contours.get(j));
			double area = rect.area();
			if(maxArea<area){
				maxArea = area;
				maxAreaIndex = j;
			}
		}
		//最大矩形值小于512*256 没有这么小的矩阵吧
		if (maxArea<131072){
			Log.i(TAG, "imageCut: 没有矩阵或者矩阵太小");
			return bitmap;
		}

		//截取
		Rect rect = Imgproc.boundingRect(contours.get(maxAreaIndex));
		int x = rect.x;
		int y = rect.y;
		int width = rect.width;
		int height = rect.height;
		Log.i(TAG, "imageCut: 截取矩阵 "+x+" "+y+" "+width+" "+height);
		// The rectangle comes from the same image size, so it fits inside the bitmap.
		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}

	//图像初始化 旋转+切割 获得正规图像
	public Bitmap imageInit(Bitmap bitmap) {

		// Passing true makes the copy mutable, which the matToBitmap call in imageRotate needs.
		Bitmap copy = bitmap.copy(bitmap.getConfig(),true);

		// Rotating first lets the crop take a rectangle aligned with the straightened content.
		copy = imageRotate(copy);
		copy = imageCut(copy);

		return copy;
	}
}
