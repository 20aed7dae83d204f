/*
 * Exercises SaveLogService and LogUtils on the app's log folder. Lines handed in with
 * FLAG_SAVE_LOG must land in today's file and read back one entry per line. FLAG_DELETE_LOG must
 * trim the folder back to MOST_SAVE_COUNT files by removing the oldest name first.
 */
package com.fendatra.smarthub.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;


import com.fendatra.common.utils.FileConstant;
import com.fendatra.common.utils.FileUtil;
import com.fendatra.common.utils.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SaveLogServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void handle(Intent intent) {
        // Calls onHandleIntent directly on a created service, so each write is done synchronously.
        Robolectric.buildIntentService(SaveLogService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void savesLinesToTheDayFile() {
        handle(new Intent().putExtra("logflag", FileConstant.FLAG_SAVE_LOG).putExtra("msg", "send: GTBRI?\n"));
        handle(new Intent().putExtra("logflag", FileConstant.FLAG_SAVE_LOG).putExtra("msg", "recv: +ACK\n"));
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
        assertEquals(java.util.Arrays.asList("send: GTBRI?", "recv: +ACK"), LogUtils.getLogContent(context, day));
        assertTrue(LogUtils.getFileNames(context).contains(day));
        // reading it leaves no file open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 200; i++) LogUtils.getLogContent(context, day);
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void deletesTheOldestOnceOverTheLimit() throws Exception {
        File dir = FileUtil.getLogDir(context);
        for (int i = 1; i <= FileConstant.MOST_SAVE_COUNT; i++) {
            // i / 28 and i % 28 give the month and day, so the names stay distinct while the limit
            // is below 336, and all of them sort after the two older files added below.
            assertTrue(new File(dir, String.format("2026-%02d-%02d.log", 1 + i / 28, 1 + i % 28)).createNewFile());
        }
        // At exactly the limit there is nothing to delete.
        assertFalse(LogUtils.deleteOldLog(context));
        new File(dir, "2025-12-31.log").createNewFile();
        // One file over the limit: the oldest name goes, and the count is back at MOST_SAVE_COUNT.
        handle(new Intent().putExtra("logflag", FileConstant.FLAG_DELETE_LOG));
        assertFalse(new File(dir, "2025-12-31.log").exists());
        assertEquals(FileConstant.MOST_SAVE_COUNT, dir.listFiles().length);
        new File(dir, "2025-12-30.log").createNewFile();
        // With no logflag the service does nothing, so the extra file stays even though the folder
        // is over the limit.
        handle(new Intent());
        assertTrue(new File(dir, "2025-12-30.log").exists());
    }
}
