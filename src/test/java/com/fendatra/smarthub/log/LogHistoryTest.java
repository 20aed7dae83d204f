/*
 * Checks the log history screens: the list of day files in the app's log folder, opened from the
 * home menu, and the detail screen that shows one file's lines. setUp empties that folder first.
 * Log files are written either directly or through SaveLogService's onHandleIntent. rows lays out
 * a RecyclerView so its visible texts can be compared in order.
 */
package com.fendatra.smarthub.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendatra.common.utils.FileConstant;
import com.fendatra.common.utils.FileUtil;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The home menu's Log: the day files in AiBox/Log, newest first, and one file's lines. */
@RunWith(RobolectricTestRunner.class)
public class LogHistoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() {
        dir = FileUtil.getLogDir(context);
        // Every test starts from an empty log folder.
        for (File f : dir.listFiles()) f.delete();
    }

    private LogHistoryActivity openLog() {
        MainActivity main = TestHost.startApp().get();
        main.findViewById(R.id.bar_more).performClick();
        // The more button opens a popup, and its log item is clicked directly.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ad_log).performClick();
        // Runs the work the click posted, so the start of LogHistoryActivity gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LogHistoryActivity.class, intent).setup().get();
    }

    /** The texts of the list's rows, top to bottom, after a layout on a phone-sized screen. */
    private static List<String> rows(RecyclerView list) {
        // A RecyclerView has no child views until it is laid out, and a fixed 1080×1920 size makes
        // the set of bound rows repeatable.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Depth-first, parent before children, so a row's texts come out in layout order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private void handle(Intent intent) {
        // Calls onHandleIntent directly, so the write is finished before the next line runs.
        Robolectric.buildIntentService(SaveLogService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void historyListsTheDayFilesNewestFirstAndShowsOne() throws Exception {
        // Earlier days' files, then today's lines as SaveLogService writes them.
        for (String day : new String[]{"2026-01-02", "2025-12-31", "2026-01-10"}) {
            try (FileWriter w = new FileWriter(new File(dir, day + ".log"))) {
                w.write(day + " send: GTBRI?\n");
            }
        }
        handle(new Intent().putExtra("logflag", FileConstant.FLAG_SAVE_LOG).putExtra("msg", "send: GTBRI?\n"));
        handle(new Intent().putExtra("logflag", FileConstant.FLAG_SAVE_LOG).putExtra("msg", "recv: +BRI=50\n"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";

        LogHistoryActivity history = openLog();
        RecyclerView list = history.findViewById(R.id.rv_loglist);
        // Newest first by name; the spacer row carries no text, and the footer row ends the list.
        assertEquals(Arrays.asList(today, "2026-01-10.log", "2026-01-02.log", "2025-12-31.log",
                history.getString(R.string.log_load_nomore)), rows(list));

        list.getChildAt(1).performClick();  // the first row under the spacer: today's file
        Intent intent = shadowOf(history).getNextStartedActivity();
        LogDetailActivity detail = Robolectric.buildActivity(LogDetailActivity.class, intent).setup().get();
        RecyclerView lines = detail.findViewById(R.id.rv_detailist);
        // The detail screen loads its lines asynchronously, so the row count is polled first.
        assertTrue(TestHost.await(() -> rows(lines).size() == 2, 20000));
        assertEquals(Arrays.asList("send: GTBRI?", "recv: +BRI=50"), rows(lines));
    }

    @Test
    public void emptyFolderShowsTheEmptyView() {
        LogHistoryActivity history = openLog();
        assertEquals(Arrays.asList(history.getString(R.string.log_load_empty)),
                rows(history.findViewById(R.id.rv_loglist)));
    }

    @Test
    public void detailOfAMissingOrUnnamedFileShowsTheEmptyView() {
        // A file that does not exist and an intent with no fileName must both give the empty view.
        for (Intent intent : new Intent[]{new Intent(context, LogDetailActivity.class).putExtra("fileName", "2020-01-01.log"),
                new Intent(context, LogDetailActivity.class)}) {
            Activity detail = Robolectric.buildActivity(LogDetailActivity.class, intent).setup().get();
            RecyclerView lines = detail.findViewById(R.id.rv_detailist);
            assertTrue(TestHost.await(() -> rows(lines).equals(
                    Arrays.asList(detail.getString(R.string.log_load_empty))), 20000));
        }
    }
}
