/*
 * Opens the guide's File tab with a LedBox running and the phone faked as connected to the Wi-Fi
 * network PHONE_WIFI, then drives the tab as a user would. It picks files by answering the
 * document picker, saves the Wi-Fi password in the popup, and presses Send, which starts
 * FileTransService; the test then creates and runs that service itself. Results are read from the
 * list adapter, the tab's texts, the toasts, and the files under the box's FTP root. Background
 * work is awaited by polling, and a hand-written loop is used where the main looper must stay
 * still.
 */
package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendatra.smarthub.FileListAdapter;
import com.fendatra.smarthub.FileTransService;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.TestHost;
import com.fendatra.smarthub.ftpclient.ContinueFTP;
import com.fendatra.smarthub.util.FileUtilsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.box.BoxFtpServer;
import standin.box.LedBox;

/**
 * The File tab of the guide, from the app's start with the stand-in box linked over Bluetooth:
 * picking files, sharing the phone's Wi-Fi network with the box, and the FTP upload through
 * FileTransService to the box's FTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileFragmentTest {
    /**
     * This name is the phone's SSID. The box's reports are compared against it.
     */
    public static final String PHONE_WIFI = "Home";

    private Application app;
    private LedBox box;
    private GuideTwoActivity guide;
    private BoxFtpServer otherServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        box = phoneOnWifiBesideBox();
    }

    /**
     * The stand-in box on the air with its servers up; the phone's Bluetooth on, the phone on the
     * Wi-Fi network "Home" (its active network), and the user has given the app all-files access.
     */
    public static LedBox phoneOnWifiBesideBox() throws Exception {
        LedBox box = TestHost.startBox();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(PHONE_WIFI);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so "WIFI" is set by reflection on the
        // field.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // The grant of MANAGE_EXTERNAL_STORAGE lets the tab read the picked files without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("emulated");
        return box;
    }

    @After
    public void tearDown() {
        // otherServer is set only by the FTP failure test. It is stopped before the box and the
        // screens close.
        if (otherServer != null) otherServer.stop();
        closeAll();
    }

    /** Activities opened by a test, closed after it. */
    public static final List<ActivityController<?>> opened = new ArrayList<>();

    public static void closeAll() {
        // Screens close from the most recent back to the first.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).close();
        opened.clear();
        GuideHost.close();
        // Unlike ControllerFragmentTest.leave, this also stops the box.
        TestHost.stopBox();
    }

    private void openFileTab() {
        guide = ControllerFragmentTest.openGuide().get();
        guide.findViewById(R.id.guide_file).performClick();
        // Clicking the tab builds it asynchronously, so the list view is awaited before anything
        // else touches it.
        assertTrue(TestHost.await(() -> guide.findViewById(R.id.file_listview) != null, 20000));
    }

    private TextView text(int id) {
        return guide.findViewById(id);
    }

    private void click(int id) {
        guide.findViewById(id).performClick();
    }

    private FileListAdapter list() {
        return (FileListAdapter) ((ListView) guide.findViewById(R.id.file_listview)).getAdapter();
    }

    private boolean tipIs(int resId) {
        return guide.getString(resId).equals(text(R.id.wifi_tips).getText().toString());
    }

    public static File makeFile(String name, int size) throws Exception {
        // Files go to the external storage Download folder. The seed comes from the name's hash,
        // so the same name always gives the same bytes.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private void pick(File... files) {
        Uri[] uris = new Uri[files.length];
        // Uri.fromFile gives file: URIs, which the fragment must resolve back to paths.
        for (int i = 0; i < files.length; i++) uris[i] = Uri.fromFile(files[i]);
        pick(uris);
    }

    /** Presses "Add file" and answers the document picker with these documents, as Android does. */
    private void pick(Uri... files) {
        click(R.id.btn_add_file);
        ShadowActivity shadowGuide = shadowOf(guide);
        // peek checks the picker request without taking it. getNextStartedActivity later takes it
        // so the result can be delivered.
        ShadowActivity.IntentForResult request = shadowGuide.peekNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        Intent result = new Intent();
        // One document comes back as the intent's data, and several come back as ClipData. For
        // example, two picks give a clip with the first as a raw URI and the second as an added
        // item.
        if (files.length == 1) {
            result.setData(files[0]);
        } else {
            ClipData clip = ClipData.newRawUri(null, files[0]);
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(files[i]));
            result.setClipData(clip);
        }
        // the fragment adds the picks to its list as it gets the result
        shadowGuide.receiveResult(shadowGuide.getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /** The box already on the phone's network; waits until the tab has the box's FTP details. */
    private void boxOnPhoneWifi() {
        // The box reports that it is on PHONE_WIFI, so the tab should show the synchronized tip
        // and learn the box's FTP port.
        box.handle("WIFI_INFO=" + PHONE_WIFI + ",secret");
        openFileTab();
        assertTrue(TestHost.await(() -> tipIs(R.string.file_transfer_wifi_synchronized)
                && FileFragment.ftpPort == box.getFtpPort(), 10000));
    }

    /** Waits, without running the main looper, until a file is part-way up. */
    public static void awaitMidFile() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Progress is static and runs from 0 to 100. The loop ends only while it is strictly
        // between them, which means a file is mid-upload.
        while (ContinueFTP.Progress <= 0 || ContinueFTP.Progress >= 100) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    /** Presses "Send" and runs the service the fragment started, as the host would. */
    private void send() {
        // Clearing first means the wait below sees only the service started by this press.
        shadowOf(app).clearStartedServices();
        click(R.id.send_file_image);
        TestHost.await(() -> shadowOf(app).peekNextStartedService() != null, 20000);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FileTransService.class.getName(), service.getComponent().getClassName());
        // The service is created with the fragment's intent and then given one start command with
        // flags 0 and start id 1.
        Robolectric.buildService(FileTransService.class, service).create().startCommand(0, 1);
    }

    /** The progress text a row of the list shows, or null where the row shows none. */
    private String progress(int position) {
        // getView runs without a recycled row, so the result reflects the adapter's current state
        // for that position.
        View row = list().getView(position, null, guide.findViewById(R.id.file_listview));
        TextView progress = row.findViewById(R.id.file_progress);
        return progress.getVisibility() == View.VISIBLE ? progress.getText().toString() : null;
    }

    /** Whether FileTransService's upload thread still runs. */
    private static boolean uploading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Frames whose class name has "$" after FileTransService's name come from its
                // inner or anonymous classes, such as the upload thread.
                if (frame.getClassName().startsWith(FileTransService.class.getName() + "$")) return true;
            }
        }
        return false;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (FileListAdapter.FileItem item : list().mFileList) names.add(item.file_name);
        return names;
    }

    private void assertOnServer(String remote, File original) throws Exception {
        // The remote path is relative to the box's FTP root, for example "Others/data.bin".
        File onServer = new File(box.getFtpRoot(), remote);
        assertTrue(remote, onServer.isFile());
        assertArrayEquals(remote, Files.readAllBytes(original.toPath()), Files.readAllBytes(onServer.toPath()));
    }

    @Test
    public void addFileJoinsPickedFilesOnce() throws Exception {
        openFileTab();
        File a = makeFile("a.txt", 100);
        File b = makeFile("b.png", 2048);
        pick(a, b);
        assertEquals(List.of("a.txt", "b.png"), names());
        // filePath keeps the absolute path of the picked file.
        assertEquals(b.getAbsolutePath(), list().getItem(1).filePath);
        pick(b);
        // Picking b again adds nothing, so the list keeps one row per file.
        assertEquals(List.of("a.txt", "b.png"), names());

        // The picker's Downloads folder names a file by its path ("raw:") or by its download id.
        String downloads = "com.android.providers.downloads.documents";
        // Registering the downloads documents provider and a media provider lets both URI forms
        // resolve.
        FileUtilsTest.documentsProvider(app, downloads);
        Robolectric.setupContentProvider(FileUtilsTest.MediaStoreProvider.class, "downloads");
        File c = makeFile("c.pdf", 10);
        pick(DocumentsContract.buildDocumentUri(downloads, "raw:" + c.getAbsolutePath()),
                DocumentsContract.buildDocumentUri(downloads, "42"));
        // The "raw:" document gets its real name, and the id-only document is listed as "42.jpg".
        assertEquals(List.of("a.txt", "b.png", "c.pdf", "42.jpg"), names());
        // The "raw:" prefix resolves to the file's own path.
        assertEquals(c.getAbsolutePath(), list().getItem(2).filePath);
    }

    @Test
    public void wifiButtonGivesTheBoxThePhonesNetwork() {
        openFileTab();
        // Before anything is saved, the tab asks for a password, and the box already holds the
        // phone's network name.
        assertTrue(TestHost.await(() -> tipIs(R.string.file_transfer_enter_wifi_password)
                && PHONE_WIFI.equals(box.getPhoneWifiName()), 10000));

        click(R.id.btn_open_wifi);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        assertEquals(PHONE_WIFI, ((TextView) popup.getContentView().findViewById(R.id.wifi_name)).getText().toString());
        ((EditText) popup.getContentView().findViewById(R.id.wifi_password)).setText("secret1");
        popup.getContentView().findViewById(R.id.btn_save_pop).performClick();
        // Saving closes the popup.
        assertFalse(popup.isShowing());

        assertTrue(TestHost.await(() -> PHONE_WIFI.equals(box.getWifiName()), 20000));
        // The password typed in the popup reaches the box exactly as written.
        assertEquals("secret1", box.getWifiPassword());
        assertTrue(TestHost.await(() -> tipIs(R.string.file_transfer_wifi_synchronized), 20000));

        // shown again, the tab asks for the Wi-Fi network in place of its earlier request
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The number of network callbacks is taken before the tab is shown again twice.
        int requests = shadowOf(connectivity).getNetworkCallbacks().size();
        GuideHost.guide.pause().stop().start().resume();
        GuideHost.guide.pause().stop().start().resume();
        assertEquals(requests, shadowOf(connectivity).getNetworkCallbacks().size());
        // and let go by its host, it drops only what it took
        guide.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FileFragment)
                .forEach(f -> ((FileFragment) f).onDestroyFragment());
    }

    @Test
    public void sendUploadsTheListInOrderByType() throws Exception {
        boxOnPhoneWifi();
        // The target folder follows the file type: Pictures, Movies, Documents and Others. The
        // upper-case ".JPG" still goes to Pictures.
        File[] files = {makeFile("photo.JPG", 300000), makeFile("clip.mp4", 200000),
                makeFile("notes.pdf", 5000), makeFile("data.bin", 70000)};
        pick(files);
        send();
        // The list empties and the sending flag clears once every file is up.
        assertTrue(TestHost.await(() -> list().getCount() == 0 && !FileTransService.getInstance().sending, 20000));

        assertOnServer("Pictures/photo.JPG", files[0]);
        assertOnServer("Movies/clip.mp4", files[1]);
        assertOnServer("Documents/notes.pdf", files[2]);
        assertOnServer("Others/data.bin", files[3]);
        assertEquals(guide.getString(R.string.file_transfer_send_file), text(R.id.send_file_image).getText().toString());
        // A completed run shows the upload-completed toast, and the button text returns to Send.
        assertEquals(guide.getString(R.string.file_transfer_upload_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendPressedAgainStopsAfterTheCurrentFile() throws Exception {
        boxOnPhoneWifi();
        // At 40 MB the file is large enough to still be uploading when awaitMidFile returns.
        File big = makeFile("big.bin", 40_000_000);
        File next = makeFile("next.txt", 1000);
        pick(big, next);
        send();
        // sendStatu leaves STATU_NORMAL once the service has begun sending.
        assertTrue(TestHost.await(() -> FileTransService.sendStatu != FileTransService.STATU_NORMAL, 10000));
        awaitMidFile();

        // Nothing joins the list while sending.
        click(R.id.btn_add_file);
        // While sending, Add file starts no picker.
        assertNull(shadowOf(guide).getNextStartedActivity());

        // A second press on Send asks the service to stop once the current file is done.
        click(R.id.send_file_image);
        // The row of the file sent shows its progress, and the upload thread ends after it.
        assertTrue(TestHost.await(() -> "100%".equals(progress(0)) && !uploading(), 60000));
        // The big file arrives whole, next.txt never starts, and both stay listed.
        assertEquals(big.length(), new File(box.getFtpRoot(), "Others/big.bin").length());
        assertFalse(new File(box.getFtpRoot(), "Documents/next.txt").exists());
        assertEquals(List.of("big.bin", "next.txt"), names());
        assertFalse(FileTransService.getInstance().sending);
        assertEquals(guide.getString(R.string.file_transfer_send_file), text(R.id.send_file_image).getText().toString());
    }

    @Test
    public void ftpFailuresSayConnectionFailedAndKeepTheList() throws Exception {
        boxOnPhoneWifi();
        pick(makeFile("sent.txt", 10));
        send();
        assertTrue(TestHost.await(() -> list().getCount() == 0 && !FileTransService.getInstance().sending, 20000));
        pick(makeFile("kept.txt", 10));
        String failed = guide.getString(R.string.file_transfer_ftp_connection_failed);

        // The box holds a bigger file of that name and refuses the upload: the file stays listed.
        File onBox = new File(box.getFtpRoot(), "Documents/kept.txt");
        // The 20-byte remote file is larger than the 10-byte local one, so the upload is refused
        // and the tab shows the connection-failed toast.
        Files.write(onBox.toPath(), new byte[20]);
        send();
        assertTrue(TestHost.await(() -> failed.equals(ShadowToast.getTextOfLatestToast())
                && FileTransService.sendStatu == FileTransService.STATU_NORMAL, 10000));
        assertEquals(List.of("kept.txt"), names());
        onBox.delete();
        ShadowToast.reset();

        // The server refuses the login the box names.
        box.stop();
        otherServer = new BoxFtpServer();
        // otherServer listens at the box's host, port and user, but with the password "another",
        // so the login the tab was given fails.
        otherServer.start(box.getHost(), box.getFtpPort(), box.getFtpUser(), "another", box.getFtpRoot());
        send();
        assertTrue(TestHost.await(() -> failed.equals(ShadowToast.getTextOfLatestToast())
                && FileTransService.sendStatu == FileTransService.STATU_NORMAL, 10000));
        assertEquals(List.of("kept.txt"), names());

        // Nothing answers at the address the box names.
        ShadowToast.reset();
        otherServer.stop();
        // Clearing the field keeps tearDown from stopping this server a second time.
        otherServer = null;
        send();
        assertTrue(TestHost.await(() -> failed.equals(ShadowToast.getTextOfLatestToast())
                && FileTransService.sendStatu == FileTransService.STATU_NORMAL, 10000));
        assertEquals(List.of("kept.txt"), names());
        assertEquals(guide.getString(R.string.file_transfer_send_file), text(R.id.send_file_image).getText().toString());
        // The kept file was never sent: its row shows no progress of the file sent before.
        assertNull(progress(0));
    }
}
