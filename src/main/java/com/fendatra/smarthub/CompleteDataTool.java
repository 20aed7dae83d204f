/*
 * Fills gaps in a grid of String cells and places or realigns grid entries. The public
 * CompleteData takes one empty cell (nullBoxXY): findNearPort reads the eight surrounding ports,
 * the gap is then treated as the middle of a vertical or horizontal run, the end of a straight
 * run, or a hole in a same-port rectangle (rectangleCompletion with getPortAllData), and
 * fillInSPNdataList writes the inferred cell. These cells are three-string arrays whose layers 1
 * and 2 hold "P:NN" and "#0NN", read back with substring(2,4). The returned count drops by one
 * only when a cell is written. fillInData, positionCorrection and fillInItem instead work on
 * comma-separated entries, placing or realigning them by the number in field 1 or field 2.
 */
package com.fendatra.smarthub;

import android.util.Log;

import java.util.Arrays;

public class CompleteDataTool {

    public static final String TAG = "CompleteDataTool";

    /**
     * Places strData in column xIndex of a links-by-positions grid, with at most 10 links and 10
     * positions, and reports the cell through xy. A link's port is field 1 of its head entry split
     * on commas. The first choice is the first free position of the first link whose head port is
     * within distance of port; for example, port 7, distance 3 and head "a,5" match because |7-5|
     * = 2 < 3. maxXY keeps the highest link index, the highest position, and in maxXY[2] the link
     * that holds that highest position.
     */
    private void fillInData(int xIndex, String[][][] SPNDatas, int port, int[] xy, int distance, String strData, int[] maxXY) {
        // An empty first head means the column has no links yet, so all searching is skipped and
        // the entry goes to the caller's xy at the end.
        if (SPNDatas[0][0][xIndex] != null) {
            // Links are packed from index 0, so the first null head ends this scan.
            for (int j = 0; j < 10 && SPNDatas[j][0][xIndex] != null; j++) {
                int tPort = Integer.parseInt(SPNDatas[j][0][xIndex].split(",")[1]);
                if (Math.abs(port - tPort) < distance) {
                    // A near link whose 10 positions are all used is passed over, and the next
                    // near link is tried.
                    for (int k = 0; k < 10; k++) {
                        if (SPNDatas[j][k][xIndex] == null) {
                            xy[0] = j;
                            xy[1] = k;
                            //填入到该链路
                            SPNDatas[xy[0]][xy[1]][xIndex] = strData;
                            Log.i(TAG, "fillInData: 填入原有位置  "+ xy[0]+" "+xy[1]+" "+xIndex);
                            if (xy[0] > maxXY[0]) maxXY[0] = xy[0];  //更新最大X、Y
                            // maxXY[2] changes only together with a new highest position.
                            if (xy[1] > maxXY[1]) {
                                maxXY[1] = xy[1];
                                maxXY[2] = xy[0];
                            }
                            return;
                        }
                    }
                }
            }
            // No near link had room. Links are kept in ascending order of head port, so the entry
            // either opens the first unused link or is inserted before the first link whose head
            // port is larger.
            for (int j = 0; j < 10; j++) {
                if (SPNDatas[j][0][xIndex] == null) {
                    xy[0] = j;
                    xy[1] = 0;
                    //填入新链路
                    SPNDatas[xy[0]][xy[1]][xIndex] = strData;
                    Log.i(TAG, "fillInData: 填入新的位置  "+ xy[0]+" "+xy[1]+" "+xIndex);
                    if (xy[0] > maxXY[0]) maxXY[0] = xy[0];  //更新最大X、Y
                    if (xy[1] > maxXY[1]) maxXY[1] = xy[1];
                    return;
                }
                if (port < Integer.parseInt(SPNDatas[j][0][xIndex].split(",")[1])) { //插入新链路
                    // The swaps walk the empty row just past maxXY[0] down to index j, shifting
                    // links j..maxXY[0] up by one. Example: maxXY[0]=2 and j=1 swap rows 3↔2 and
                    // then 2↔1, so old links 1 and 2 move to rows 2 and 3 and row 1 is free. Whole
                    // row arrays move, so every column of those links moves with them, and
                    // maxXY[0]+1 must be a valid row index.
                    for (int k = maxXY[0]; k > j - 1; k--) {  //依次移动次链路
                        String[][] temp = SPNDatas[k+1];
                        SPNDatas[k+1] = SPNDatas[k];
                        SPNDatas[k] = temp;
                    }
                    xy[0] = j;
                    xy[1] = 0;
                    SPNDatas[xy[0]][xy[1]][xIndex] = strData;
                    Log.i(TAG, "fillInData: 插入新的位置  "+ xy[0]+" "+xy[1]+" "+xIndex);
                    if (xy[0] > maxXY[0]) maxXY[0] = xy[0];  //更新最大X、Y
                    if (xy[1] > maxXY[1]) {
                        maxXY[1] = xy[1];
                        maxXY[2] = xy[0];
                    }
                    return;
                }
            }
        }
        //新链路
        SPNDatas[xy[0]][xy[1]][xIndex] = strData;
        Log.i(TAG, "fillInData: 填入新的位置  "+ xy[0]+" "+xy[1]+" "+xIndex);
        if (xy[0] > maxXY[0]) maxXY[0] = xy[0];  //更新最大X、Y
        if (xy[1] > maxXY[1]) maxXY[1] = xy[1];
    }


    //纠正y值
    private void fillInItem(String[][][] SPNDatas, int xM, int xIndex, int YNumber, int y, String[][] temp, int i) {
        // Moves the entry at row y of column xIndex, layer i, into temp at the row of reference
        // column xM whose field-2 number is closest to the entry's own field 2. The distance to
        // beat starts as the raw tail value of xM (row YNumber-1), and only strict improvements
        // count, so ties go to the lower row and row 0 stays if no key beats that start. Example:
        // keys 10, 20, 30 and number 22 give differences 12, 2 and 8, so the entry goes to row 1.
        int distance = Integer.parseInt(SPNDatas[xM][YNumber - 1][i].split(",")[2]);  //选择尾部（#X）为最大值
        // A null cell leaves temp untouched. Rows 0..YNumber-1 of xM must all be non-null, since
        // each one is parsed.
        if (SPNDatas[xIndex][y][i] != null) {
            int number = Integer.parseInt(SPNDatas[xIndex][y][i].split(",")[2]);
            int nearestY = 0;
            for (int j = 0; j < YNumber; j++) {
                int key = Integer.parseInt(SPNDatas[xM][j][i].split(",")[2]);
                if (distance > Math.abs(key - number)) {
                    distance = Math.abs(key - number);
                    nearestY = j;
                }
            }
            // When two entries pick the same reference row, the entry with the later y overwrites
            // the earlier one.
            temp[nearestY][i] = SPNDatas[xIndex][y][i];
        }
    }


    //修正X值
    private void positionCorrection(String[][][] SPNDatas, int xM, int xIndex, int YNumber, int i) {
        // Rebuilds column xIndex by matching each of its first YNumber rows to the nearest row of
        // column xM through fillInItem, then replaces the column. temp has 3 layers and only layer
        // i is filled, so i must be 0..2, and the other two layers, as well as any unmatched rows,
        // of the new column are null.
        String[][] temp = new String[SPNDatas[xIndex].length][3];
        Log.i(TAG, "fillInItem: 需要校正的列 " + xIndex);
        for (int y = 0; y < YNumber; y++) {
            fillInItem(SPNDatas, xM, xIndex, YNumber, y, temp, i);
        }
        SPNDatas[xIndex] = temp;
    }


    //查看空缺的上下左右
    private int[] findNearPort(int x, int y, String[][][] SPNDatas, int maxX, int maxY) {
        // Defaults are distinct negatives, so a missing neighbour never equals another neighbour
        // or a real port. Any equality between these values in CompleteData therefore means both
        // sides were read from real cells.
        int[] nearPorts = {-1, -2, -3, -4, -5, -6, -7, -8};  //上 左 下 右 左上 右上 右下 左下

        // A neighbour's port is the two characters after "P:" in layer 1, so "P:07" gives 7. The
        // first index is bounded by maxX and the second by maxY. A neighbour that lies off the
        // grid or has a null layer 1 keeps its default.
        if (y - 1 >= 0 && SPNDatas[x][y - 1][1] != null) {  //上
            nearPorts[0] = Integer.parseInt(SPNDatas[x][y - 1][1].substring(2, 4));
            Log.i(TAG, "CompleteData1: 上网口 " + nearPorts[0]);
        }
        if (x - 1 >= 0 && SPNDatas[x - 1][y][1] != null) {   //左
            nearPorts[1] = Integer.parseInt(SPNDatas[x - 1][y][1].substring(2, 4));
            Log.i(TAG, "CompleteData1: 左网口 " + nearPorts[1]);

        }
        if (y + 1 <= maxY - 1 && SPNDatas[x][y + 1][1] != null) {   //下
            nearPorts[2] = Integer.parseInt(SPNDatas[x][y + 1][1].substring(2, 4));
            Log.i(TAG, "CompleteData1: 下网口 " + nearPorts[2]);
        }
        if (x + 1 <= maxX - 1 && SPNDatas[x + 1][y][1] != null) {   //右
            nearPorts[3] = Integer.parseInt(SPNDatas[x + 1][y][1].substring(2, 4));
            Log.i(TAG, "CompleteData1: 右网口 " + nearPorts[3]);
        }
        // The diagonals are used in CompleteData to set aside a side neighbour whose port also
        // appears at a corner.
        if (x - 1 >= 0 && y - 1 >= 0 && SPNDatas[x - 1][y - 1][1] != null) {  //左上
            nearPorts[4] = Integer.parseInt(SPNDatas[x - 1][y - 1][1].substring(2, 4));
            Log.i(TAG, "CompleteData1: 左上网口 " + nearPorts[4]);
        }
        if (x + 1 <= maxX - 1 && y - 1 >= 0 && SPNDatas[x + 1][y - 1][1] != null) {  //右上
            nearPorts[5] = Integer.parseInt(SPNDatas[x + 1][y - 1][1].substring(2, 4));
            Log.i(TAG, "CompleteData1: 右上网口 " + nearPorts[5]);
        }
        if (x + 1 <= maxX - 1 && y + 1 <= maxY - 1 && SPNDatas[x + 1][y + 1][1] != null) {  //右下
            nearPorts[6] = Integer.parseInt(SPNDatas[x + 1][y + 1][1].substring(2, 4));
            Log.i(TAG, "CompleteData1: 右下网口 " + nearPorts[6]);
        }
        if (x - 1 >= 0 && y + 1 <= maxY - 1 && SPNDatas[x - 1][y + 1][1] != null) {  //左下
            nearPorts[7] = Integer.parseInt(SPNDatas[x - 1][y + 1][1].substring(2, 4));
            Log.i(TAG, "CompleteData1: 左下网口 " + nearPorts[7]);
        }
        return nearPorts;
    }


    //遍历原有的表格数据，查询该位置缺失数据的网口数据的分布范围和已有的级联号，结果保存在 int[] index和boolean[] id中
    private int getPortAllData(String[][][] SPNDatas, int xM, int YNumber, int port, int[] index, boolean[] id, int number) {
        // Counts cells that have both layer 1 and layer 2 and whose layer 1 port equals port, and
        // widens their bounding box in index: [0] is max x, [1] is max y, [2] is min x and [3] is
        // min y, so the caller must seed [2] and [3] high. Cascade ids come from "#0NN" through
        // substring(2,4), so "#005" gives 5. The count is added to the number passed in and
        // returned.
        for (int x = 0; x < xM; x++) {
            for (int y = 0; y < YNumber; y++) {
                if (SPNDatas[x][y][1] != null && SPNDatas[x][y][2] != null) {
                    int currentPort = Integer.parseInt(SPNDatas[x][y][1].substring(2, 4));
                    int currentEID = Integer.parseInt(SPNDatas[x][y][2].substring(2, 4));
                    if (currentPort == port) {
                        Log.i(TAG, "CompleteData1: 当前遍历的坐标  " + x + " " + y);
                        if (index[0] < x) {
                            index[0] = x;  //最大X
                            Log.i(TAG, "CompleteData1: 最大X " + x);
                        }
                        if (index[1] < y) {
                            index[1] = y;  //最大Y
                            Log.i(TAG, "CompleteData1: 最大Y " + y);
                        }
                        if (index[2] >= x) {
                            index[2] = x; //最小X
                            Log.i(TAG, "CompleteData1: 最小X " + x);
                        }
                        if (index[3] >= y) {
                            index[3] = y;  //最小Y
                            Log.i(TAG, "CompleteData1: 最小Y " + y);
                        }

                        // An id beyond the array (a misread label) is counted but not marked.
                        if (currentEID < id.length) id[currentEID] = true;  //已存在的级联号记录
                        number++;
                    }
                }
            }
        }
        return number;
    }


    //补缺矩形，判断是否为矩形缺失，一个端口值(future)有很大的可能，只有一个数据为空
    private int rectangleCompletion(int future, int maxX, int maxY, String[][][] SPNDatas, int indexNull) {
        // Runs only when future is 0 or more, which excludes the negative neighbour defaults. It
        // handles the case where every cell with that port fills its bounding box except one.
        if (future > -1) {
            // The minimum entries start at maxX and maxY, so the first matching cell lowers them.
            int[] index = {0, 0, maxX, maxY};  //最大X Y 最小X Y
            // This array is indexed by cascade id, from 0 to maxX * maxY.
            boolean[] id = new boolean[maxX * maxY + 1];  //记录级联号分布情况
            int number = 0;  //记录矩形范围内数据统计
            // number is 0 when passed, so after the addition it equals the match count.
            number += getPortAllData(SPNDatas, maxX, maxY, future, index, id, number);

            // Example: matches spanning x 1..2 and y 0..2 give 2*3 = 6 cells.
            int size = (index[0] - index[2] + 1) * (index[1] - index[3] + 1);  //可供填入矩形的空间大小

            Log.i(TAG, "CompleteData1: 矩形完整数量  " + size + " 矩形统计数量 " + number + " 存在的级联号 " + Arrays.toString(id));
            // Only a box with exactly one uncounted cell is handled. Otherwise indexNull comes
            // back unchanged.
            if (size - number == 1) {
                //直接填，中断条件
                int nullX = 0;
                int nullY = 0;
                boolean quit = false;
                // The hole is the first cell with a null layer 0, scanning x first and then y.
                for (int x = index[2]; x <= index[0]; x++) {
                    for (int y = index[3]; y <= index[1]; y++) {
                        if (SPNDatas[x][y][0] == null) {
                            nullX = x;
                            nullY = y;
                            quit = true;
                            break;
                        }
                    }
                    if (quit) break;
                }
                // Ids are checked from 1 to size. The one missing id is written into the cell,
                // once, lowering indexNull by one; with several missing the id cannot be told and
                // the cell stays empty.
                int missingId = 0;
                // Example: with size 6 and ids {1,2,3,5,6} seen, missingId becomes 4. If 4 and 5
                // are both unseen, missingId becomes -1. Because size is at most maxX*maxY, i
                // stays inside id.
                for (int i = 1; i <= size; i++) {
                    if (!id[i]) {
                        missingId = missingId == 0 ? i : -1;
                    }
                }
                if (missingId > 0) {
                    Log.i(TAG, "CompleteData1: 矩形补全成功 " + "缺失的网口 " + future + " 缺失的级联号 " + missingId);
                    // The hole gets a new cell array, so its layer 0 becomes "S:01".
                    fillInSPNdataList(SPNDatas, nullX, nullY, future, missingId);
                    indexNull--;
                }
            }
        }
        return indexNull;
    }

    /**
     * Replaces cell x,y with a new three-string array: "S:01", the port as "P:" plus two digits,
     * and the cascade id as "#0" plus two digits. For example, port 7 and id 12 give {"S:01",
     * "P:07", "#012"}. Readers take characters 2 and 3 of layers 1 and 2, so only values 0 to 99
     * read back as written.
     */
    private void fillInSPNdataList(String[][][] SPNDatas, int x, int y, int future, int eid) {
        String[] str = new String[3];

        str[0] = "S:" + "01";
        if (future > 9) {
            str[1] = "P:" + future;
        } else {
            str[1] = "P:0" + future;
        }
        if (eid > 9) {
            str[2] = "#0" + eid;
        } else {
            str[2] = "#00" + eid;
        }
        SPNDatas[x][y] = str;

    }


    //单箱补全
    public int CompleteData(String[][][] SPNDatas, int nullBoxNumber, int[] nullBoxXY) {
        // Works on the single empty cell at nullBoxXY and returns nullBoxNumber, lowered by one
        // when a cell was filled. Every row must be as long as row 0, which sets maxY. Nothing
        // happens when nullBoxNumber is 0 or less.
        Log.i(TAG, "CompleteData1: 进入补全工具");
        int maxX = SPNDatas.length;
        int maxY = SPNDatas[0].length;
        Log.i(TAG, "CompleteData1: 初始信息  "+"maxX "+maxX+" maxY "+maxY+" nullBoxNumber "+nullBoxNumber+" nullBoxXY "+ Arrays.toString(nullBoxXY));
        if (nullBoxNumber > 0) {
            Log.i(TAG, "CompleteData1: 单箱补全");
            int x = nullBoxXY[0], y = nullBoxXY[1];
            int[] nearPorts = findNearPort(x, y, SPNDatas, maxX, maxY);//上 左 下 右 左上 右上 右下 左下
            // The side neighbours are compared around the ring up-left, left-down, down-right,
            // right-up. An equal pair means two real cells next to the gap share a port, so the
            // gap sits at a corner of a same-port block and goes to the rectangle branch. Opposite
            // sides are compared only inside this branch.
            if (nearPorts[0] != nearPorts[1] && nearPorts[1] != nearPorts[2] && nearPorts[2] != nearPorts[3] && nearPorts[3] != nearPorts[0]) {
                Log.i(TAG, "CompleteData1: 不是矩形缺失");
                //不是矩形缺失
                if (nearPorts[0] == nearPorts[2])//上下
                {
                    //是竖行缺失
                    Log.i(TAG, "CompleteData1: 是竖行缺失");
                    // Up equals down, so both cells exist and the gap lies inside a vertical run.
                    // The ids below and above must differ by exactly 2, and the gap takes the
                    // middle id; for example, 4 and 6 give 5. Any other difference leaves the cell
                    // empty.
                    if (SPNDatas[x][y + 1][2] != null && SPNDatas[x][y - 1][2] != null) {
                        int pre = Integer.parseInt(SPNDatas[x][y + 1][2].substring(2, 4));
                        int next = Integer.parseInt(SPNDatas[x][y - 1][2].substring(2, 4));
                        if (Math.abs(pre - next) != 2) {
                            return nullBoxNumber;
                        }
                        int future = (pre + next) / 2;
                        Log.i(TAG, "CompleteData1: 竖行形补全成功 " + "缺失的网口 " + nearPorts[0] + " 缺失的级联号 " + future);
                        fillInSPNdataList(SPNDatas, x, y, nearPorts[0], future);
                        return nullBoxNumber - 1;
                    }
                    Log.i(TAG, "CompleteData1: 补全失败");
                    return nullBoxNumber;
                } else {
                    //不是竖行缺失
                    Log.i(TAG, "CompleteData1: 不是竖行缺失");
                    if (nearPorts[1] == nearPorts[3]) {
                        //横行缺失
                        Log.i(TAG, "CompleteData1: 是横行缺失");
                        // Works like the vertical case across x-1 and x+1. For example, ids 9 and
                        // 7 give 8.
                        if (SPNDatas[x + 1][y][2] != null && SPNDatas[x - 1][y][2] != null) {
                            int pre = Integer.parseInt(SPNDatas[x + 1][y][2].substring(2, 4));
                            int next = Integer.parseInt(SPNDatas[x - 1][y][2].substring(2, 4));
                            if (Math.abs(pre - next) != 2) {
                                return nullBoxNumber;
                            }
                            int future = (pre + next) / 2;
                            Log.i(TAG, "CompleteData1: 横行形补全成功 " + "缺失的网口 " + nearPorts[1] + " 缺失的级联号 " + future);
                            fillInSPNdataList(SPNDatas, x, y, nearPorts[1], future);
                            return nullBoxNumber - 1;
                        }
                        Log.i(TAG, "CompleteData1: 补全失败");
                        return nullBoxNumber;
                    } else {
                        //不是横行缺失
                        Log.i(TAG, "CompleteData1: 不是横行缺失");
                        // sum counts directions that propose a fill at the start of a run.
                        // candidatePort and candidateCascade keep the latest proposal, which is
                        // used only if sum ends at 1.
                        int sum = 0;
                        int candidatePort = -1, candidateCascade = -1;
                        for (int i = 0; i < 4; i++) //该单箱上下左右
                        {
                            // Only side neighbours with a real port are tried.
                            if (nearPorts[i] > -1) {
                                Log.i(TAG, "CompleteData1: 网口 " + nearPorts[i]);
                                //查看除上下左右的四个角
                                for (int key = 4; key < 8; key++) {
                                    // A side port that also appears on any diagonal is overwritten
                                    // with -key, a negative value, and skipped below. Only this
                                    // side entry changes; the diagonals stay as read.
                                    if (nearPorts[i] == nearPorts[key]) {
                                        nearPorts[i] = -key;
                                    }
                                    //优化速度
                                    if (nearPorts[i] < 0) {
                                        break;
                                    }
                                }
                                if (nearPorts[i] < 0) {
                                    Log.i(TAG, "CompleteData1: 网口不符 " + nearPorts[i]);
                                    continue;
                                }
                                //遍历该网口，进行推算。
                                int[] findInXY = {0, maxX - 1, 0, maxY - 1};
                                // findInXY is {firstX, lastX, firstY, lastY}. Each case narrows it
                                // to the straight line leading away from the gap: up is column x,
                                // rows 0..y-1; left is row y, columns 0..x-1; down is column x,
                                // rows y+1..maxY-1; right is row y, columns x+1..maxX-1.
                                switch (i) {
                                    case 0: {
                                        findInXY[0] = x;
                                        findInXY[1] = x;
                                        findInXY[3] = y - 1;
                                        break;
                                    }
                                    case 1: {
                                        findInXY[1] = x - 1;
                                        findInXY[2] = y;
                                        findInXY[3] = y;
                                        break;
                                    }
                                    case 2: {
                                        findInXY[0] = x;
                                        findInXY[1] = x;
                                        findInXY[2] = y + 1;
                                        break;
                                    }
                                    case 3: {
                                        findInXY[0] = x + 1;
                                        findInXY[2] = y;
                                        findInXY[3] = y;
                                        break;
                                    }
                                }
                                Log.i(TAG, "CompleteData1:findInXY " + " " + nearPorts[i] + " " + Arrays.toString(findInXY));
                                int count = 0;
                                int[] valueXY = new int[2];
                                for (int X = findInXY[0]; X <= findInXY[1]; X++) {
                                    for (int Y = findInXY[2]; Y <= findInXY[3]; Y++) {
                                        Log.i(TAG, "CompleteData1:XY " + X + " " + Y + " " + SPNDatas[X][Y][1] + " " + SPNDatas[X][Y][2]);
                                        // Only cells with a layer 0 are read, and their layers 1
                                        // and 2 are then parsed too. The first matching id goes to
                                        // valueXY[0] and each later one overwrites valueXY[1], so
                                        // the two hold the first and last match in increasing
                                        // coordinate order. With a single match, valueXY[1] stays
                                        // 0.
                                        if (SPNDatas[X][Y][0] != null) {
                                            int id = Integer.parseInt(SPNDatas[X][Y][1].substring(2, 4));
                                            if (nearPorts[i] == id) //查询到相同网口
                                            {
                                                //只取头尾端网口数据
                                                int EID = Integer.parseInt(SPNDatas[X][Y][2].substring(2, 4));
                                                if (count == 0) {
                                                    valueXY[0] = EID;
                                                } else {
                                                    valueXY[1] = EID;
                                                }
                                                count++;
                                            }
                                        }
                                    }
                                }

                                // For up and left the scan runs toward the gap, so the swap makes
                                // valueXY[0] the match closest to the gap and valueXY[1] the
                                // farthest, as they already are for down and right. Example: ids
                                // 5, 4, 3 at rows 0..2 above the gap read {5,3} and are swapped to
                                // {3,5}.
                                if (count > 1 && (i == 0 || i == 1)) {  //查询到多个统一网口且只发生在 上方或左方，则遍历方向为从下到上/左 从右到左 的开端取 数据
                                    //调换位置
                                    int temp = valueXY[0];
                                    valueXY[0] = valueXY[1];
                                    valueXY[1] = temp;
                                }
                                Log.i(TAG, "CompleteData1: 首尾推断 " + Arrays.toString(valueXY));

                                //判断事务进程是否继续进行
                                if (valueXY[0] > valueXY[1] && valueXY[1] == 0) {  //首尾级联号只有两个值（头第一个有数据 尾第一个无数据），其它位置非空的数据，说明是单箱的尾形缺失，可以不用继续少进行判断
                                    //判断是否为尾形缺失（Front端无数据）
                                    if (valueXY[0] == 1) {   //从1开始计数，首尾端口数据在网口切换时，相同级联号的数量永远>=2
                                        Log.i(TAG, "CompleteData1: 是尾形缺失 至少两箱");
                                        int fuID = nearPorts[i];
                                        int fuEID = 2;
                                        Log.i(TAG, "CompleteData1: 尾形补全成功 " + "缺失的网口 " + fuID + " 缺失的级联号 " + fuEID);
                                        fillInSPNdataList(SPNDatas, x, y, fuID, fuEID);
                                        return nullBoxNumber - 1;
                                    } else if (valueXY[0] > 1) {
                                        Log.i(TAG, "CompleteData1: 是首形缺失"); //TODO 只是一个值没能判断为首形缺失，不确认正确性
                                        int fuID = nearPorts[i];
                                        int fuEID = valueXY[0] - 1;
                                        Log.i(TAG, "CompleteData1: 首形补全成功 " + "缺失的网口 " + fuID + " 缺失的级联号 " + fuEID);
                                        fillInSPNdataList(SPNDatas, x, y, fuID, fuEID);
                                        return nullBoxNumber - 1;
                                    }
                                } else if (valueXY[0] < valueXY[1] && valueXY[0] > 1) {
                                    //判断是否为首形缺失（EIDStart>1）
                                    candidatePort = nearPorts[i];
                                    // Ids that rise away from the gap, with the closest one above
                                    // 1, propose the next lower id; for example, {3,5} proposes 2.
                                    candidateCascade = valueXY[0] - 1;

                                    sum++;
                                }
                            }
                        }

                        // A fill happens only when exactly one direction proposed. Two or more
                        // proposals, or none, leave the cell empty and the count unchanged.
                        if (sum == 1) {
                            Log.i(TAG, "CompleteData1: 是首形缺失");  //TODO 当只有一个方向的首尾数值满足推断条件，是否能算首形缺失不知道
                            Log.i(TAG, "CompleteData1: 首形补全成功 " + "缺失的网口 " + candidatePort + " 缺失的级联号 " + candidateCascade);
                            //填入
                            fillInSPNdataList(SPNDatas, x, y, candidatePort, candidateCascade);
                            return nullBoxNumber - 1;
                        } else if(sum == 0){
                            Log.i(TAG, "CompleteData1: 不是首形缺失");
                        }
                    }
                }
            } else {
                //是矩形缺失
                Log.i(TAG, "CompleteData1: 是矩形缺失");
                // Each equal ring pair overrides the previous choice, so with several equal pairs
                // the last one in the order up-left, left-down, down-right, right-up wins.
                int future = 0;
                future = nearPorts[0] == nearPorts[1] ? nearPorts[0] : 0;
                future = nearPorts[1] == nearPorts[2] ? nearPorts[1] : future;
                future = nearPorts[2] == nearPorts[3] ? nearPorts[2] : future;
                future = nearPorts[3] == nearPorts[0] ? nearPorts[3] : future;

                // rectangleCompletion fills the hole it finds in that port's box, which need not
                // be nullBoxXY, and lowers the count by one only if it writes.
                nullBoxNumber = rectangleCompletion(future, maxX, maxY, SPNDatas, nullBoxNumber);  //四个网口中必有两个相同(未缺失网口)，future为最有可能的未缺失网口，如果不为负，可以进行尝试补全
            }
        }
        return nullBoxNumber;
    }
}
