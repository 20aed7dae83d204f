/*
 * Runs ContinueFTP against a local BoxFtpServer whose root is a fresh temporary folder, and checks
 * each upload's UploadStatus and the bytes that land under that root. setUp starts the server on a
 * free port and logs in before every test. tearDown disconnects before it stops the server, so
 * each test gets its own connection and folder. Local files hold random bytes seeded by their
 * size, so two files of equal size have equal content.
 */
package com.fendatra.smarthub.ftpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.fendatra.smarthub.guide.FileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import standin.box.BoxFtpServer;

/** Resume, folder creation and the status results of ContinueFTP against the box's FTP server. */
@RunWith(RobolectricTestRunner.class)
public class ContinueFTPTest {
    private final BoxFtpServer server = new BoxFtpServer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private File root;
    private ContinueFTP ftp;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("ftp-root").toFile();
        // Port 0 lets the server choose a free port; start returns it so that connect can reach
        // it.
        int port = server.start("127.0.0.1", 0, "user", "pass", root);
        // Upload posts its progress messages to this main-looper handler, which the first test
        // checks.
        ftp = new ContinueFTP(handler);
        ftp.setControlEncoding("UTF-8");
        assertTrue(ftp.connect("127.0.0.1", port, "user", "pass"));
    }

    @After
    public void tearDown() throws Exception {
        ftp.disconnect();
        server.stop();
    }

    private static File local(String name, int size) throws Exception {
        File file = File.createTempFile("local", name);
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable, so a failure shows the same bytes on
        // every run.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void createsMissingFoldersAndStopsAtAFileInTheWay() throws Exception {
        File file = local(".bin", 50000);
        assertEquals(UploadStatus.Upload_New_File_Success, ftp.upload(file.getPath(), "/a/b/new.bin"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(root, "a/b/new.bin").toPath()));
        // Progress is static, and a finished new file leaves it at 100.
        assertEquals(100, ContinueFTP.Progress);
        assertTrue(handler.hasMessages(FileFragment.UPDATE_PROGRESS, FileFragment.sendId));

        // A one-byte file named "blocked" fills the place where the folder would go, so creating
        // "/blocked" fails.
        Files.write(new File(root, "blocked").toPath(), new byte[1]);
        assertEquals(UploadStatus.Create_Directory_Fail, ftp.upload(file.getPath(), "/blocked/x.bin"));
    }

    @Test
    public void resumesAPartOnTheServerAndLeavesAWholeOrBiggerOne() throws Exception {
        File file = local(".bin", 30000);
        byte[] data = Files.readAllBytes(file.toPath());
        File remote = new File(root, "Others/part.bin");
        remote.getParentFile().mkdirs();
        // The server already holds the first 12000 of 30000 bytes, so upload resumes at that
        // offset and sends the other 18000.
        Files.write(remote.toPath(), Arrays.copyOf(data, 12000));
        assertEquals(UploadStatus.Upload_From_Break_Success, ftp.upload(file.getPath(), "/Others/part.bin"));
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));

        // The remote file now matches the local size of 30000, so upload sends nothing and reports
        // File_Exits.
        assertEquals(UploadStatus.File_Exits, ftp.upload(file.getPath(), "/Others/part.bin"));

        // Arrays.copyOf pads the array with zeros up to 40000 bytes. A remote file larger than the
        // local 30000 is refused and left at its own length.
        Files.write(remote.toPath(), Arrays.copyOf(data, 40000));
        assertEquals(UploadStatus.Remote_Bigger_Local, ftp.upload(file.getPath(), "/Others/part.bin"));
        assertEquals(40000, remote.length());
    }
}
