/*
 * Feeds hand-built OCR lines straight into ConnectScreen's decode callback. Each test then checks
 * the commands left in ScreenFragment.commandList and the result left in gIrRst. setUp loads
 * OpenCV and the OCR model, then runs one blank decode to its end before any test calls the
 * callback itself. Each test sets maxNum to the cabinet count and builds its labels with cabinet()
 * and wall().
 */
package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fendatra.smarthub.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the linking of cabinets rests on: ConnectScreen groups the OCR's "label,x,y" lines into
 * columns by x (within the width of a "#00n" label) and rows by y, and builds "S,P,N,x,y"; a
 * cabinet whose label was not read is filled in by CompleteDataTool from its neighbours.
 * The lines go in where the OCR hands them on: ConnectScreen's callback of its own startDecode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkRulesTest {
    /**
     * This test's recogniser: the destroy test replaces it, and tearDown destroys whichever one is
     * current.
     */
    private ConnectScreen screen;

    @Before
    public void setUp() {
        // Zeroed so that values from an earlier test cannot count here.
        ScreenFragment.maxNum = 0;
        ScreenFragment.commandList = null;
        // The Screen tab loads OpenCV before it decodes (ScreenFragment.onResume).
        assertTrue(OpenCVLoader.initDebug());
        screen = ConnectScreen.getInstance(RuntimeEnvironment.getApplication(), null);
        // The model loads and reads test_img1, which sets the label width used to group.
        screen.initOCR();
        // isInitOcrOK leaves 0 once the model load finishes, whatever the result; the load is
        // given up to a minute.
        assertTrue(TestHost.await(() -> ConnectScreen.isInitOcrOK != 0, 60000));
        // Loaded; whether the self-test beat its 200 ms is not what these tests are about.
        ConnectScreen.isInitOcrOK = 1;
        // A blank picture: the callback is made, the OCR reads nothing and the decode ends.
        Bitmap blank = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        screen.startDecode(blank);
        // gIrRst becomes 1 when the blank decode has ended.
        assertTrue(TestHost.await(() -> ScreenFragment.gIrRst == 1, 30000));
    }

    @After
    public void tearDown() {
        // Destroys the current recogniser, which in the destroy test is the one setUp made again.
        screen.onDestroy();
    }

    /** The OCR's lines of one image: one "label,x,y" per word. */
    private void decode(int cabinets, String... lines) {
        ScreenFragment.maxNum = cabinets;
        // The lines are joined by newlines, with one more at the end, and handed to the callback
        // on the test thread.
        screen.mIRunImgCallback.dealWithData(String.join("\n", lines) + "\n");
    }

    /** One cabinet's three labels, at (x, y) and below. */
    private static String[] cabinet(String port, String number, int x, int y) {
        // Three labels 40 apart in y: S:01, then the port, then the number. For (100,100) they sit
        // at y 100, 140 and 180.
        return new String[]{"S:01," + x + "," + y, port + "," + x + "," + (y + 40), number + "," + x + "," + (y + 80)};
    }

    private static String[] wall(String[]... cabinets) {
        // Joins the cabinets' lines in the order given; the grouping must not depend on that
        // order.
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String[] c : cabinets) lines.addAll(java.util.Arrays.asList(c));
        return lines.toArray(new String[0]);
    }

    @Test
    public void labelsGroupIntoColumnsByXAndRowsByY() {
        // Three columns, one port each, the middle one cabled bottom-up; read in no order, a
        // little askew, with a word that is no label.
        decode(6, wall(
                cabinet("P:02", "#001", 703, 520), cabinet("P:03", "#002", 1300, 505),
                new String[]{"ABSEN,40,20"},
                cabinet("P:01", "#001", 100, 100), cabinet("P:02", "#002", 700, 96),
                cabinet("P:03", "#001", 1302, 110), cabinet("P:01", "#002", 98, 515)));

        // 100 means every cabinet was placed. Columns form near x 100, 700 and 1300, and rows near
        // y 100 and 515 despite the skew. ABSEN is no label and is left out.
        assertEquals(100, ScreenFragment.gIrRst);
        // Ordered by column, then by row. The middle column, port 2, has #002 on top, so its top
        // cabinet is 1,2,2,2,1.
        assertArrayEquals(new String[]{"1,1,1,1,1", "1,1,2,1,2", "1,2,2,2,1", "1,2,1,2,2", "1,3,1,3,1", "1,3,2,3,2"},
                ScreenFragment.commandList);
    }

    @Test
    public void aCabinetWithoutLabelsIsFilledFromItsNeighbours() {
        // One port per column: the middle of the first column is the one between #001 and #003.
        decode(6, wall(
                cabinet("P:01", "#001", 100, 100), cabinet("P:01", "#003", 100, 900),
                cabinet("P:02", "#001", 700, 100), cabinet("P:02", "#002", 700, 500), cabinet("P:02", "#003", 700, 900)));
        // The unread cabinet at (100,500) lies between port 1's #001 and #003, so it gets #002,
        // giving 1,1,2,1,2.
        assertArrayEquals(new String[]{"1,1,1,1,1", "1,1,2,1,2", "1,1,3,1,3", "1,2,1,2,1", "1,2,2,2,2", "1,2,3,2,3"},
                ScreenFragment.commandList);

        // The whole wall on one port, as the box shows it: #003 (first column, second row) unread.
        ScreenFragment.commandList = null;
        // maxNum 4 on one port, with the first column's second row unread: of 1 to 4, only 3 was
        // not seen, so that cabinet gets it.
        decode(4, wall(
                cabinet("P:01", "#001", 100, 100), cabinet("P:01", "#002", 700, 100), cabinet("P:01", "#004", 700, 500)));
        assertEquals(100, ScreenFragment.gIrRst);
        // Number 1 and the filled 3 run down the first column; 2 and 4 run down the second.
        assertArrayEquals(new String[]{"1,1,1,1,1", "1,1,3,1,2", "1,1,2,2,1", "1,1,4,2,2"}, ScreenFragment.commandList);
    }

    @Test
    public void aRectangleGapTakesThePortsOneMissingNumber() {
        // The port's highest number, #004 (second column, second row), unread.
        decode(4, wall(
                cabinet("P:01", "#001", 100, 100), cabinet("P:01", "#002", 700, 100), cabinet("P:01", "#003", 100, 500)));
        // #004 is the only number of 1 to 4 not read, so it fills the empty corner at column 2,
        // row 2.
        assertEquals(100, ScreenFragment.gIrRst);
        assertArrayEquals(new String[]{"1,1,1,1,1", "1,1,3,1,2", "1,1,2,2,1", "1,1,4,2,2"}, ScreenFragment.commandList);

        // Read as #003 to #005, one beyond the wall: #001 and #002 both unseen, no number is made up.
        ScreenFragment.commandList = null;
        decode(4, wall(
                cabinet("P:01", "#003", 100, 100), cabinet("P:01", "#004", 700, 100), cabinet("P:01", "#005", 100, 500)));
        // #001 and #002 both unseen and #005 beyond the count: gIrRst is 3 and no command list is
        // made.
        assertEquals(3, ScreenFragment.gIrRst);
        assertNull(ScreenFragment.commandList);
    }

    @Test
    public void aDecodeCutShortByDestroyLeavesTheNextOneFree() {
        // A recogniser destroyed before it has read the picture: no callback ever comes.
        screen.onDestroy();
        screen = ConnectScreen.getInstance(RuntimeEnvironment.getApplication(), null);
        ConnectScreen.isInitOcrOK = 1;
        screen.startDecode(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        screen.onDestroy();
        // The next recogniser's decode of a blank picture has to run and end.
        ScreenFragment.gIrRst = 0;
        // setUp's own waits are the checks here: the model has to load, and the blank decode has
        // to end.
        setUp();
    }
}
