/*
 * Runs the app's Bluetooth LE flows against BoxRadio's box, started by TestHost, under Robolectric
 * with native graphics so bitmaps hold real pixels. The flows are: the start-up offer of the last
 * connected box, the search menu's permission request and device list, the Bluetooth icon's
 * connect and disconnect, and QR codes read by the ZXing capture screen. Connection state is read
 * through LeProxy and MainActivity's static flags, and stored values through MmkvHelper, so
 * forget() clears both before and after each test. Asynchronous outcomes are polled with
 * TestHost.await; idle() advances the main looper's clock by a set number of milliseconds.
 */
package com.fendatra.smarthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendatra.common.utils.MmkvHelper;
import com.fendatra.smarthub.bluetooth.ble.LeProxy;
import com.fendatra.smarthub.guide.GuideTwoActivity;
import com.fendatra.smarthub.permission.PermissionDialog;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixreno.ble.scan.LeScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.box.BoxRadio;

/**
 * The Bluetooth LE jobs from the app's start with the stand-in box on the air: the home screen and the
 * offer of the last connected box, the device list reached through the "search" menu, the
 * Bluetooth icon, and the QR code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BleJobsTest {
    /**
     * The Android 12 Bluetooth permissions in the order the search menu requests them; the search
     * test compares that order exactly.
     */
    private static final String[] BLE_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};

    private Application app;
    /**
     * Kept so tearDown can destroy MainActivity; it stays null if a test fails before the app
     * starts.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleanup runs before each test as well as after, since statics carry over between tests
        // run in one process.
        forget();
    }

    /** What a test of this process leaves in the app's statics and store. */
    private static void forget() {
        // Scanning stops first, so no callback left from an earlier test reports into the cleared
        // state. Then every static MainActivity flag and address goes back to false or empty. Both
        // stored strings are blanked: the last connected address, and the box's alias kept under
        // its address.
        LeScanner.stopScan();
        MainActivity.gHasTips = false;
        MainActivity.gBleConnected = false;
        MainActivity.gBleAddress = "";
        MainActivity.mTargetPlatform = "";
        MainActivity.isStartSmartLedActivity = false;
        MainActivity.gLastConnectedBleAddress = "";
        MainActivity.gPlatform = "";
        MmkvHelper.getInstance().putString(MainActivity.LAST_CONNECTED_BLE_ADDRESS, "");
        MmkvHelper.getInstance().putString(BoxRadio.ADDRESS, "");
    }

    @After
    public void tearDown() {
        // The app is destroyed before the box stops; forget() then leaves a clean state for the
        // next test.
        if (main != null) main.pause().stop().destroy();
        TestHost.stopBox();
        forget();
    }

    /** The home screen, and the last connected box offered once on start; yes connects. */
    @Test
    public void homeScreenOffersLastConnectedBoxOnceAndYesConnects() throws Exception {
        TestHost.startBox();
        // Storing the box's address as last connected is what gets it offered on start.
        MmkvHelper.getInstance().putString(MainActivity.LAST_CONNECTED_BLE_ADDRESS, BoxRadio.ADDRESS);
        main = TestHost.startApp();
        MainActivity activity = main.get();

        assertEquals(activity.getString(R.string.main_page_title), text(activity.findViewById(R.id.tv_title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_main).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_smartled_bluetooth).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.platform_smartled).getVisibility());
        // The more menu is a popup window holding the search entry; it is dismissed before the
        // offer is awaited.
        activity.findViewById(R.id.bar_more).performClick();
        PopupWindow more = shadowOf(app).getLatestPopupWindow();
        assertTrue(more.isShowing());
        assertEquals(View.VISIBLE, more.getContentView().findViewById(R.id.ad_search).getVisibility());
        more.dismiss();

        String offer = activity.getString(R.string.last_connect_device);
        // latestAlertMessage is null until a dialog with a message is showing, so this waits up to
        // 20 s for the offer.
        assertTrue(TestHost.await(() -> offer.equals(latestAlertMessage()), 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Yes connects through LeProxy. The static gBleConnected flag and the selected Bluetooth
        // icon follow, and the guide is the next screen started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.await(() -> LeProxy.getInstance().isConnected(BoxRadio.ADDRESS), 20000));
        assertTrue(TestHost.await(() -> MainActivity.gBleConnected
                && activity.findViewById(R.id.iv_smartled_bluetooth).isSelected(), 20000));
        assertEquals(GuideTwoActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Once the home screen's scan has ended nothing reports the box again: it was offered once.
        assertTrue(TestHost.await(() -> shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 30000));
        // The scan has ended first (no callbacks left on the shadow LE scanner), so no later
        // sighting can add another dialog. Every shown AlertDialog with the offer text is counted,
        // and exactly 1 means repeated sightings did not raise it again.
        int offers = 0;
        for (Object shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && offer.equals(shadowOf((AlertDialog) shown).getMessage())) offers++;
        }
        assertEquals(1, offers);
    }

    /**
     * "Search" asks for the Bluetooth permissions, then the list shows the box with its RSSI
     * and stored alias; refresh, rename by long press, tap to connect; the guide opens and the
     * address is stored.
     */
    @Test
    public void searchMenuListsRenamesAndConnectsTheBox() throws Exception {
        TestHost.startBox();
        // The permissions are denied at first, so search has to go through the explanation dialog
        // and the permission request.
        shadowOf(app).denyPermissions(BLE_PERMISSIONS);
        // The alias store is keyed by the box's address; the list row is expected to show this
        // name.
        MmkvHelper.getInstance().putString(BoxRadio.ADDRESS, "Hall screen");
        main = TestHost.startApp();
        MainActivity activity = main.get();

        activity.findViewById(R.id.bar_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ad_search).performClick();
        // Search shows PermissionDialog before asking; its next button starts the request.
        PermissionDialog explanation = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        explanation.findViewById(R.id.tv_next).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(java.util.Arrays.asList(BLE_PERMISSIONS), java.util.Arrays.asList(request.requestedPermissions));
        // Robolectric records the request but never answers it. The grant is set on the shadow,
        // and the result callback is called directly with three grants.
        shadowOf(app).grantPermissions(BLE_PERMISSIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Once the permissions are granted, search starts BlueListActivity, and the list screen is
        // built from that intent.
        Intent listIntent = nextStartedActivity();
        assertEquals(BlueListActivity.class.getName(), listIntent.getComponent().getClassName());
        ActivityController<BlueListActivity> list = Robolectric.buildActivity(BlueListActivity.class, listIntent).setup();
        ListView listView = list.get().findViewById(R.id.device_listview);
        // One row is awaited: the box found by the list's own scan.
        assertTrue(TestHost.await(() -> listView.getCount() == 1, 20000));
        View row = row(listView);
        assertEquals("Hall screen", text(row.findViewById(R.id.device_name)));
        assertEquals(BoxRadio.ADDRESS, text(row.findViewById(R.id.device_address)));
        // The RSSI is shown as "rssi: " + value + "dbm", here -50.
        assertEquals("rssi: -50dbm", text(row.findViewById(R.id.txt_rssi)));
        // The scan reports the box again: it stays one row.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BoxRadio.ADDRESS), null, -50, 0));
        // The repeat is fed straight into the registered ScanCallback with a null scan record,
        // RSSI -50 and timestamp 0. After 100 ms of looper time the list still has one row, so a
        // repeated address does not add one.
        idle(100);
        assertEquals(1, listView.getCount());

        // Refresh with the box off the air empties the list; back on the air, a rescan finds it.
        idle(5100);
        // With 5.1 s of looper time already passed, the box goes off the air. Refresh then gets
        // another 5.1 s, finds nothing and empties the list.
        BoxRadio.setBox(null);
        list.get().findViewById(R.id.btn_fresh).performClick();
        idle(5100);
        assertEquals(0, listView.getCount());
        // Back on the air, 10 s of looper time brings the row back without another press.
        BoxRadio.setBox(TestHost.box);
        idle(10000);
        assertEquals(1, listView.getCount());

        // Rename by long press.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row(listView), 0, 0);
        // The long-press listener is called directly with the first laid-out row. The rename
        // dialog is the androidx AlertDialog, whose EditText is found by walking its decor view;
        // it starts with the current alias.
        androidx.appcompat.app.AlertDialog rename = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = findEditText(rename.getWindow().getDecorView());
        assertEquals("Hall screen", edit.getText().toString());
        edit.setText("Stage");
        // Positive stores the new alias under the address key and closes the dialog; the row shows
        // it after 100 ms of looper time.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(rename.isShowing());
        assertEquals("Stage", MmkvHelper.getInstance().getString(BoxRadio.ADDRESS, ""));
        idle(100);
        assertEquals("Stage", text(row(listView).findViewById(R.id.device_name)));
        // A row drawn marked as the last connected box, then reused for a name that is not it, loses the mark.
        MainActivity.gLastConnectedBleAddress = BoxRadio.ADDRESS;
        MmkvHelper.getInstance().putString(BoxRadio.ADDRESS, "Box " + BoxRadio.ADDRESS.replace(":", ""));
        View marked = listView.getAdapter().getView(0, null, listView);
        MmkvHelper.getInstance().putString(BoxRadio.ADDRESS, "Stage");
        TextView name = listView.getAdapter().getView(0, marked, listView).findViewById(R.id.device_name);
        assertEquals(app.getColor(R.color.ble_list_text), name.getCurrentTextColor());
        // Reset so the tap below does not see the last-connected mark set for this check.
        MainActivity.gLastConnectedBleAddress = "";

        // Tap to connect: the guide opens with the name, the address is stored, the list closes.
        listView.performItemClick(row(listView), 0, 0);
        // A tap connects and the list screen finishes. The last connected address is stored, and
        // the guide's TITLE extra carries the current alias.
        assertTrue(TestHost.await(() -> list.get().isFinishing(), 20000));
        assertTrue(LeProxy.getInstance().isConnected(BoxRadio.ADDRESS));
        assertEquals(BoxRadio.ADDRESS, MmkvHelper.getInstance().getString(MainActivity.LAST_CONNECTED_BLE_ADDRESS, ""));
        Intent guide = nextStartedActivity();
        assertEquals(GuideTwoActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("Stage", guide.getStringExtra("TITLE"));
        // The list screen was built in this test, so it is torn down here rather than in tearDown.
        list.pause().stop().destroy();
    }

    /**
     * The Bluetooth icon finds the known box and connects (a command then gets its reply
     * over the link), and a second tap disconnects.
     */
    @Test
    public void bluetoothIconConnectsKnownBoxAndDisconnects() throws Exception {
        // Brightness 42 is the value the query over the link must bring back.
        TestHost.startBox().setBrightness(42);
        MmkvHelper.getInstance().putString(MainActivity.LAST_CONNECTED_BLE_ADDRESS, BoxRadio.ADDRESS);
        main = TestHost.startApp();
        MainActivity activity = main.get();
        // The known address: the last connected box, offered on start and declined.
        String offer = activity.getString(R.string.last_connect_device);
        assertTrue(TestHost.await(() -> offer.equals(latestAlertMessage()), 20000));
        // Declining the offer leaves the box unconnected while its address stays stored for the
        // icon.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(LeProxy.getInstance().isConnected(BoxRadio.ADDRESS));

        View icon = activity.findViewById(R.id.iv_smartled_bluetooth);
        // With a known box, a tap on the icon connects, and the icon's selected state follows the
        // link.
        icon.performClick();
        assertTrue(TestHost.await(() -> icon.isSelected(), 20000));
        assertTrue(LeProxy.getInstance().isConnected(BoxRadio.ADDRESS));

        // Bytes both ways: a query goes out and its notified reply comes back through ReceiveThread.
        ProtMsgCMD cmd = new ProtMsgCMD(new android.os.Handler(Looper.getMainLooper()));
        // The exchange runs on a separate thread while the test thread waits in TestHost.await for
        // the future to finish.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<Boolean> answered = worker.submit(() -> cmd.ProtSendRecv("SHz01R0,ABS+GTBRI?$"));
        assertTrue(TestHost.await(answered::isDone, 20000));
        worker.shutdown();
        // true means the exchange completed; the brightness it carried is then read back through
        // cmd.m_currSN.
        assertTrue(answered.get());
        assertEquals(42, ProtMsgCMD.ProtGetSysBri(cmd.m_currSN));

        // A second tap deselects the icon at once; the dropped link and the disconnected toast
        // follow asynchronously.
        icon.performClick();
        assertFalse(icon.isSelected());
        assertTrue(TestHost.await(() -> !LeProxy.getInstance().isConnected(BoxRadio.ADDRESS), 20000));
        assertTrue(TestHost.await(() -> activity.getString(R.string.ble_disconnected).equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    /** A box's QR code connects to its address and stores the default alias; other text is refused. */
    @Test
    public void qrCodeConnectsToItsAddressOrShowsError() throws Exception {
        TestHost.startBox();
        main = TestHost.startApp();
        MainActivity activity = main.get();

        // Plain text is refused: the error dialog starts with the error text, ends with the text
        // read, and nothing connects.
        scanQr(activity, "HELLO-WORLD");
        String error = latestAlertMessage();
        assertTrue(error, error.startsWith(activity.getString(R.string.ble_qr_code_error)) && error.endsWith("HELLO-WORLD"));
        assertFalse(LeProxy.getInstance().isConnected(BoxRadio.ADDRESS));
        // a box's code of the right length with one '-' too few
        String oneDash = "ABSEN-ABS20TR01X" + BoxRadio.ADDRESS.replace(":", "");
        scanQr(activity, oneDash);
        assertTrue(latestAlertMessage().endsWith(oneDash));

        // The accepted form has a dash right before the address written without colons, and the
        // app connects to that address.
        scanQr(activity, "ABSEN-ABS20TR01-" + BoxRadio.ADDRESS.replace(":", ""));
        assertTrue(TestHost.await(() -> LeProxy.getInstance().isConnected(BoxRadio.ADDRESS), 20000));
        assertTrue(TestHost.await(() -> MainActivity.gBleConnected, 20000));
        // The default alias is a fixed prefix and "0x" before the colon-free address. It is stored
        // under the address and shown in textConnect.
        String alias = "Absen_BLE#0x" + BoxRadio.ADDRESS.replace(":", "");
        assertEquals(alias, MmkvHelper.getInstance().getString(BoxRadio.ADDRESS, ""));
        assertEquals(alias, text(activity.findViewById(R.id.textConnect)));
        // the code's box becomes the last connected one and its page opens
        assertTrue(TestHost.await(() -> BoxRadio.ADDRESS.equals(MmkvHelper.getInstance().getString(MainActivity.LAST_CONNECTED_BLE_ADDRESS, "")), 20000));
        // This path starts the guide for a result, so it is read from the activity's
        // started-for-result queue, not the application's.
        assertEquals(GuideTwoActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The camera sees a QR code of the text; the scanner's result goes back to the home screen. */
    private void scanQr(MainActivity activity, String content) throws Exception {
        // Each module of the 300x300 matrix becomes one opaque black or white pixel; native
        // graphics mode is what makes setPixel keep them.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File png = new File(dir, "qr" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The modification time is moved ahead one second per file in the folder, counting this
        // one. The first picture gets now+1 s and the second now+2 s, so each new picture is newer
        // than those from earlier scans.
        png.setLastModified(System.currentTimeMillis() + dir.list().length * 1000L);

        // scanBleBarcode starts CaptureActivity for a result. Only created, the capture screen is
        // expected to finish at once, and its result code and intent are handed back to the home
        // screen.
        activity.scanBleBarcode();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).create().get();
        assertTrue(capture.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // 50 ms of looper time lets the home screen act on the result before the caller checks it.
        idle(50);
    }

    private static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Returns null while no AlertDialog is showing or it has no message, which keeps
     * TestHost.await polling.
     */
    private static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    /**
     * Moves the main looper's clock forward by ms, running the tasks that fall due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * ListView makes no child views until it is measured and laid out. An exact 1080x1920 pass
     * fills it, and child 0 is the top row.
     */
    private static View row(ListView listView) {
        listView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 1080, 1920);
        View row = listView.getChildAt(0);
        assertNotNull(row);
        return row;
    }

    /**
     * Depth-first search for the first EditText; null if the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
