/*
 * Drives the Screen tab's cabinet link end to end against a running LedBox. openScreenTab brings
 * the guide to a ready tab. From there a long press on the link button goes through the image
 * picker (takePhoto), and a tap goes through the camera scanner (startScanner). The test pictures
 * are drawn by labels and then either stored by savePhoto for the picker or turned into preview
 * frames by nv21 for the scanner's shadow camera. deliver hands each finished activity's result
 * back to the guide, and the tests then poll the box and the toasts. Every activity built here is
 * kept in controllers so tearDown can end it, and the static link state in ScreenFragment is
 * cleared between tests.
 */
package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.fendatra.smarthub.R;
import com.fendatra.smarthub.TestHost;
import com.fendatra.smarthub.guide.scanner.ScannerActivity;
import com.fendatra.smarthub.guide.thread.LinkLedThread;
import com.fendatra.smarthub.guide.view.FragmentScreenOtherSettingView;
import com.imgpicker.imagepicker.ui.ImageGridActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.box.LedBox;

/**
 * The Screen tab links the LED wall's cabinets by reading their labels, from a photo or
 * from the scanner's camera frames, from the app's start with the stand-in box connected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkScreenTest {
    /** The box's four cabinets, two columns by two rows; P:01 and the receiving card #00n. */
    private static final String[][] LABELS = {{"#001", "#002"}, {"#003", "#004"}};

    /**
     * Started fresh in setUp, and stopped in tearDown only after the link threads have been waited
     * for.
     */
    private LedBox box;
    /**
     * Picker and scanner activities built by the helpers, kept in creation order; tearDown
     * destroys them newest first.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Sends Android log output to the console, so a failing run shows the app's own messages.
        ShadowLog.stream = System.out;
        box = TestHost.startBox();
        GuideHost.reset();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Walks backwards so the newest activity is ended first; activities the flow already
        // destroyed are skipped rather than driven through pause again.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> c = controllers.get(i);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        GuideHost.close();
        // mConnectScreen is static, so without this the next test would start with the previous
        // test's link object.
        if (ScreenFragment.mConnectScreen != null) {
            ScreenFragment.mConnectScreen.onDestroy();
            ScreenFragment.mConnectScreen = null;
        }
        // A link thread cut off still tells the box to end for a while; the next test is a new app.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to 15 s for each link thread before the box is stopped below.
            if (t instanceof LinkLedThread) t.join(15000);
        }
        TestHost.stopBox();
    }

    @Test
    public void photoOfTheLabelsLinksTheCabinets() throws Exception {
        GuideTwoActivity guide = openScreenTab();
        savePhoto(labels(1280, 720, 4));
        takePhoto(guide);

        // 60 s covers the OCR on the photo plus the link exchange with the box.
        assertTrue(TestHost.await(() -> box.getLocationTable() != null, 60000));
        // Entries run down the first column, then the second. The third field matches the label
        // number and the last two fields give its 1-based column and row; for example, #003, drawn
        // in row 2, column 1, gives "1,1,3,1,2".
        assertArrayEquals(new String[]{"1,1,1,1,1", "1,1,3,1,2", "1,1,2,2,1", "1,1,4,2,2"},
                box.getLocationTable());
        // The tab's static copy of the commands must equal what the box received.
        assertArrayEquals(box.getLocationTable(), ScreenFragment.commandList);
        // Once the link ends, the box's on-screen labels must be off again.
        assertTrue(TestHost.await(() -> !box.isOsdShown(), 20000));
        assertTrue(TestHost.await(() -> guide.getString(R.string.screen_connected_successfully)
                .equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void scannerFramesLinkTheCabinetsAndTheScannerCloses() throws Exception {
        GuideTwoActivity guide = openScreenTab();
        ScannerActivity scanner = startScanner(guide);
        // The shadow is taken once, but cameraOf is checked again on every pass, so no frame is
        // sent once the field reads null.
        ShadowCamera camera = Shadow.extract(cameraOf(scanner));
        // Frames must match the preview size the scanner set up, because NV21 data is read as
        // width × height × 3 / 2 bytes.
        Camera.Size size = cameraOf(scanner).getParameters().getPreviewSize();
        byte[] frame = nv21(labels(size.width, size.height, 4));
        byte[] blank = nv21(labels(size.width, size.height, 0));
        // The wall shows its labels only while the box is told to (OSD on), as a real wall does.
        // Frames come back to back, as on a phone, where converting each takes most of its time.
        long end = System.currentTimeMillis() + 60000;
        // Ends when the scanner finishes itself or after 60 s of wall-clock time. Each pass sends
        // one frame and then advances the main looper by 20 ms so the scanner's posted work runs.
        while (!scanner.isFinishing() && System.currentTimeMillis() < end) {
            if (cameraOf(scanner) != null) camera.invokePreviewCallback(box.isOsdShown() ? frame : blank);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(scanner.isFinishing());
        // The scanner must have finished on its own with RESULT_OK, not through a cancel.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        deliver(guide, scanner);

        assertTrue(TestHost.await(() -> box.getLocationTable() != null, 20000));
        assertArrayEquals(new String[]{"1,1,1,1,1", "1,1,3,1,2", "1,1,2,2,1", "1,1,4,2,2"},
                box.getLocationTable());
        assertTrue(TestHost.await(() -> guide.getString(R.string.screen_connected_successfully)
                .equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void photosWithoutAllLabelsFailAndBackCancelsTheScanner() throws Exception {
        GuideTwoActivity guide = openScreenTab();
        // Every failure toast starts with this line and a newline, followed by the specific
        // reason.
        String failed = guide.getString(R.string.identify_error) + "\n";

        // A picture with no labels at all gives the null-information reason.
        savePhoto(labels(1280, 720, 0));
        takePhoto(guide);
        // The link's own toasts (the cabinet count) may come after the failure's.
        assertTrue(TestHost.await(() -> ShadowToast.showedToast(failed
                + guide.getString(R.string.recognition_error_null_information)), 60000));

        // Only the top row is drawn (2 of 4 labels); the expected toast puts the count 4 between
        // its two message parts.
        savePhoto(labels(1280, 720, 2));
        takePhoto(guide);
        assertTrue(TestHost.await(() -> ShadowToast.showedToast(failed + guide.getString(R.string.recognition_error_all_information1)
                + 4 + guide.getString(R.string.recognition_error_all_information2)), 60000));

        ScannerActivity scanner = startScanner(guide);
        // Backing out finishes the scanner with its cancel result, which deliver hands on like any
        // other result.
        scanner.onBackPressed();
        deliver(guide, scanner);
        assertTrue(TestHost.await(() -> ShadowToast.showedToast(guide.getString(R.string.cancel_the_screen)), 20000));
        assertTrue(TestHost.await(() -> !box.isOsdShown(), 20000));
        // A cancelled link leaves no location table on the box and no static command list in the
        // tab.
        assertNull(box.getLocationTable());
        assertNull(ScreenFragment.commandList);

        // a picture the phone cannot decode cancels the link too
        ShadowToast.reset();
        savePhoto("not a picture".getBytes());
        takePhoto(guide);
        assertTrue(TestHost.await(() -> ShadowToast.showedToast(guide.getString(R.string.cancel_the_screen)), 20000));
    }

    /** The app's start: the phone linked to the box before, so the start offers to link again. */
    private GuideTwoActivity openScreenTab() {
        Context app = RuntimeEnvironment.getApplication();
        // Makes the package manager report a camera for the scanner and picker flows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ActivityController<GuideTwoActivity> guide = GuideHost.openGuide();
        // A long press on the settings panel shows the connect button.
        guide.get().findViewById(R.id.con_OtherSet).performLongClick();
        assertEquals(View.VISIBLE, linkButton(guide.get()).getVisibility());
        // The OCR trusts itself only if its self-test answers within 200 ms; on a loaded machine it
        // may miss. Leaving the tab and coming back runs it again, as the app does from state -1.
        for (int i = 0; i < 5 && TestHost.await(() -> ConnectScreen.isInitOcrOK != 0, 30000)
                && ConnectScreen.isInitOcrOK == -1; i++) {
            guide.pause().resume();
        }
        assertEquals(1, ConnectScreen.isInitOcrOK);
        // The tab reads the box's state at start; the user links once it shows (no two senders).
        assertTrue(TestHost.await(() -> GuideHost.screenRead(guide.get()), 30000));
        return guide.get();
    }

    /**
     * The link button is child 4, the fifth item, of the other-settings panel.
     */
    private static LinearLayout linkButton(Activity guide) {
        return ((FragmentScreenOtherSettingView) guide.findViewById(R.id.con_OtherSet)).getChildItem(4);
    }

    /** Long press: the image picker's camera ("TAKE") returns the newest picture. */
    private void takePhoto(GuideTwoActivity guide) {
        shadowOf(guide).clearNextStartedActivities();
        // The long press is repeated inside the wait until the guide queues an activity for
        // result, so a press that starts nothing is simply tried again.
        assertTrue(TestHost.await(() -> {
            linkButton(guide).performLongClick();
            return shadowOf(guide).peekNextStartedActivityForResult() != null;
        }, 20000));
        ShadowActivity.IntentForResult picker = shadowOf(guide).getNextStartedActivityForResult();
        // The picker must be the image grid started in take mode, with TAKE set to true.
        assertEquals(ImageGridActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.intent.getBooleanExtra("TAKE", false));
        // Built from the very intent the guide sent, so the grid sees the same extras; setup runs
        // it through to resumed.
        ActivityController<ImageGridActivity> grid = Robolectric.buildActivity(ImageGridActivity.class, picker.intent).setup();
        controllers.add(grid);
        deliver(guide, grid.get());
    }

    /** Tap: the scanner opens with its camera. */
    private ScannerActivity startScanner(GuideTwoActivity guide) {
        shadowOf(guide).clearNextStartedActivities();
        assertTrue(TestHost.await(() -> {
            linkButton(guide).performClick();
            return shadowOf(guide).peekNextStartedActivityForResult() != null;
        }, 20000));
        ShadowActivity.IntentForResult started = shadowOf(guide).getNextStartedActivityForResult();
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, started.intent).setup();
        controllers.add(scanner);
        return scanner.get();
    }

    private static Camera cameraOf(ScannerActivity scanner) {
        try {
            // mCamera is private and read by reflection; a missing field fails the test as an
            // AssertionError.
            java.lang.reflect.Field f = ScannerActivity.class.getDeclaredField("mCamera");
            f.setAccessible(true);
            return (Camera) f.get(scanner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Android hands the finished activity's result to the one that started it. */
    private static void deliver(Activity to, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        assertTrue(finished.isFinishing());
        // The finished activity's own intent is the one the guide started it with, which lets
        // Robolectric match the result to the pending request code.
        shadowOf(to).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    private static void savePhoto(Bitmap photo) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes a PNG, which ignores the quality value of 100.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        savePhoto(png.toByteArray());
    }

    private static void savePhoto(byte[] png) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // nanoTime keeps file names distinct across calls within one run.
        File file = new File(dir, "IMG_" + System.nanoTime() + ".png");
        Files.write(file.toPath(), png);
        // Stamps each file later than every file before it. dir.list() already counts the file
        // just written, so the third picture gets now + 3000 ms, and the newest file stays
        // unambiguous even when two writes share a millisecond.
        assertTrue(file.setLastModified(System.currentTimeMillis() + dir.list().length * 1000L));
    }

    /** The wall as the box shows it: each cabinet dark with its label "S:01", "P:01", "#00n". */
    private static Bitmap labels(int width, int height, int count) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextSize(height / 16f);
        paint.setColor(Color.BLACK);
        int cellW = width / 2, cellH = height / 2;
        // Cells are filled row by row, so a count of 2 draws only #001 and #002 and a count of 0
        // leaves a plain white picture.
        for (int n = 0; n < count; n++) {
            int row = n / 2, column = n % 2;
            float x = column * cellW + cellW / 4f, y = row * cellH + cellH / 4f;
            String[] lines = {"S:01", "P:01", LABELS[row][column]};
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], x, y + i * paint.getTextSize() * 1.4f, paint);
            }
        }
        return bitmap;
    }

    /** The camera's preview frame format. */
    private static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // NV21 layout: a full-resolution Y plane, then one interleaved V,U pair for each 2×2
        // block. For 1280×720 that is 921600 + 460800 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int p = argb[j * w + i];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                // Integer BT.601 studio-range luma, so white gives Y 235 and black gives 16.
                yuv[j * w + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is sampled only from each block's top-left pixel, written V before U as
                // NV21 orders them.
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
