/*
 * Tests FileTransferActivity's uploads with the phone on the same Wi-Fi as a LedBox set up by
 * FileFragmentTest. openBesideBox tells the box the phone's network, opens the guide and posts the
 * Wi-Fi sticky broadcast. It then waits until the screen reports itself synchronized and its
 * static ftpPort matches the box. pick() adds files through a document-picker result. Each test
 * checks what reaches the box's FTP root, the list left behind and the toasts. Every controller
 * goes into FileFragmentTest.opened, which tearDown closes.
 */
package com.fendatra.smarthub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fendatra.smarthub.guide.ControllerFragmentTest;
import com.fendatra.smarthub.guide.FileFragmentTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import standin.box.LedBox;

/** The older file screen, started beside the guide with the box linked: its own list, upload and stop. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferActivityTest {

    @After
    public void tearDown() {
        // Closes what FileFragmentTest tracks, including every controller this class adds to
        // opened.
        FileFragmentTest.closeAll();
    }

    private static void pick(FileTransferActivity activity, File... files) {
        activity.findViewById(R.id.btn_add_file).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The first file starts the ClipData and the rest are appended as items, so any number of
        // files arrives as one multi-select result; an empty array throws at files[0].
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(clip);
        shadow.receiveResult(request, Activity.RESULT_OK, result);
    }

    private static String toast(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** The box on the phone's Wi-Fi, and the screen once it has the box's FTP details. */
    private static FileTransferActivity openBesideBox(LedBox box) {
        // The box learns the phone's Wi-Fi network and its password before the guide opens.
        box.handle("WIFI_INFO=" + FileFragmentTest.PHONE_WIFI + ",secret");
        ControllerFragmentTest.openGuide();
        // Android's sticky broadcast of the phone's Wi-Fi state, which the screen registers for.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The broadcast is sticky, so the screen receives it on registering even though it is sent
        // before the screen exists.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        ActivityController<FileTransferActivity> controller = Robolectric.buildActivity(FileTransferActivity.class);
        // The controller is tracked before setup, so tearDown closes it even if setup or the wait
        // fails.
        FileFragmentTest.opened.add(controller);
        FileTransferActivity activity = controller.setup().get();
        TextView tips = activity.findViewById(R.id.wifi_tips);
        // Waits up to 15 s for both the synchronized label and the static ftpPort matching the
        // box's port.
        assertTrue(TestHost.await(() -> toast(R.string.file_transfer_wifi_synchronized).equals(tips.getText().toString())
                && FileTransferActivity.ftpPort == box.getFtpPort(), 15000));
        return activity;
    }

    @Test
    public void sendsItsOwnListStopsAndReportsAFailedConnection() throws Exception {
        LedBox box = FileFragmentTest.phoneOnWifiBesideBox();
        FileTransferActivity activity = openBesideBox(box);

        File photo = FileFragmentTest.makeFile("shot.png", 50000);
        File doc = FileFragmentTest.makeFile("sheet.xlsx", 3000);
        // Picking doc a second time adds no row: three picks leave two entries.
        pick(activity, photo, doc);
        pick(activity, doc);
        ListView list = activity.findViewById(R.id.file_listview);
        assertEquals(2, list.getAdapter().getCount());
        activity.findViewById(R.id.send_file_image).performClick();
        // An emptied list marks the upload as done. Each file then arrives byte for byte in a
        // folder chosen by its type: the png in Pictures, the xlsx in Documents.
        assertTrue(TestHost.await(() -> list.getAdapter().getCount() == 0, 15000));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(box.getFtpRoot(), "Pictures/shot.png").toPath()));
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(new File(box.getFtpRoot(), "Documents/sheet.xlsx").toPath()));
        assertTrue(TestHost.await(() -> toast(R.string.file_transfer_upload_completed).equals(ShadowToast.getTextOfLatestToast()), 20000));

        // Pressed again while sending, it stops after the current file.
        File big = FileFragmentTest.makeFile("long.mkv", 40_000_000);
        // 40,000,000 bytes keep the first file sending long enough to press again mid-file.
        File next = FileFragmentTest.makeFile("after.txt", 100);
        pick(activity, big, next);
        activity.findViewById(R.id.send_file_image).performClick();
        FileFragmentTest.awaitMidFile();
        // The private sendFileThread is read before the second press, so its end can be awaited
        // afterwards.
        Thread sender = ReflectionHelpers.getField(activity, "sendFileThread");
        activity.findViewById(R.id.send_file_image).performClick();
        assertEquals(toast(R.string.file_transfer_stop_uploading), ShadowToast.getTextOfLatestToast());
        // The file in flight still arrives whole in Movies, after.txt never arrives, and both stay
        // listed.
        assertTrue(TestHost.await(() -> new File(box.getFtpRoot(), "Movies/long.mkv").length() == big.length(), 20000));
        // the thread that was sending has ended: nothing more goes out
        assertTrue(TestHost.await(() -> !sender.isAlive(), 30000));
        assertFalse(new File(box.getFtpRoot(), "Documents/after.txt").exists());
        assertEquals(2, list.getAdapter().getCount());

        // Nothing answers at the address the box names.
        box.setFtpHost("127.0.0.2");
        // The screen picks up the box's new host into its static ftpIp. With nothing listening
        // there, a send fails with the connection-failed toast and leaves the list unchanged.
        assertTrue(TestHost.await(() -> "127.0.0.2".equals(FileTransferActivity.ftpIp), 20000));
        activity.findViewById(R.id.send_file_image).performClick();
        assertTrue(TestHost.await(() -> toast(R.string.file_transfer_ftp_connection_failed).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void removedOrRefusedFileEndsTheUploadReadyToSendAgain() throws Exception {
        LedBox box = FileFragmentTest.phoneOnWifiBesideBox();
        FileTransferActivity activity = openBesideBox(box);
        ListView list = activity.findViewById(R.id.file_listview);

        // The only listed file is removed while it is being sent.
        pick(activity, FileFragmentTest.makeFile("removed.mkv", 40_000_000));
        activity.findViewById(R.id.send_file_image).performClick();
        FileFragmentTest.awaitMidFile();
        // Deleting the only row mid-send still ends in the completed toast.
        list.getAdapter().getView(0, null, list).findViewById(R.id.file_sub).performClick();
        assertTrue(TestHost.await(() -> toast(R.string.file_transfer_upload_completed).equals(ShadowToast.getTextOfLatestToast()), 30000));

        // The box holds a bigger file of that name and refuses it: it stays listed, and a press sends again.
        File onBox = new File(box.getFtpRoot(), "Documents/refused.txt");
        // The box already holds a 200-byte Documents/refused.txt, and the picked file is 100
        // bytes. The upload is refused with the connection-failed toast and the file stays listed.
        onBox.getParentFile().mkdirs();
        Files.write(onBox.toPath(), new byte[200]);
        pick(activity, FileFragmentTest.makeFile("refused.txt", 100));
        activity.findViewById(R.id.send_file_image).performClick();
        assertTrue(TestHost.await(() -> toast(R.string.file_transfer_ftp_connection_failed).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(1, list.getAdapter().getCount());
        // Toasts are cleared so that showedToast can only match the start toast from this new
        // press.
        ShadowToast.reset();
        activity.findViewById(R.id.send_file_image).performClick();
        assertTrue(TestHost.await(() -> ShadowToast.showedToast(toast(R.string.file_transfer_start_uploading)), 20000));
    }
}
