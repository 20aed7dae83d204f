/*
 * Checks that the Screen tab mirrors and drives the box. On resume it must show the values the box
 * was given, and its buttons, sliders, pattern tiles, source tiles and mode tiles must each change
 * the box. With the log switch on, each exchanged line must show in the tab and be passed on to
 * SaveLogService. The test then cycles the Bluetooth link through its icon and checks that the
 * tab's local receiver is gone once the guide closes. Replies arrive asynchronously, so every
 * check polls the box's getters or the views through TestHost.await.
 */
package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.TestHost;
import com.fendatra.smarthub.bluetooth.ble.LeProxy;
import com.fendatra.smarthub.log.SaveLogService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import standin.box.BoxRadio;
import standin.box.LedBox;

/** The Screen tab reads the box's state and changes it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFragmentTest {
    /**
     * Set by the test once the guide is open; the text and click helpers read their views from it.
     */
    private GuideTwoActivity guide;

    @Before
    public void setUp() {
        GuideHost.reset();
    }

    @After
    public void tearDown() {
        GuideHost.close();
        // Each test starts its own box, so only the stop lives here.
        TestHost.stopBox();
    }

    @Test
    public void readsAndChangesTheBox() throws Exception {
        LedBox box = TestHost.startBox(0);
        // These values must appear in the tab's labels after resume, which proves the tab read
        // them from the box.
        box.setBrightness(30);
        box.setColorTemp(5000);
        guide = GuideHost.openGuide().get();

        // on resume: brightness, colour temperature, sources and modes from the box
        assertTrue(TestHost.await(() -> text(R.id.tv_bri).equals(guide.getString(R.string.operate_base_light) + "30")
                && text(R.id.tv_color).equals(guide.getString(R.string.operate_base_colortemperature) + "5000")
                && text(R.id.signal_hdmi1).equals("HDMI1") && text(R.id.mode_name3).length() > 0, 15000));
        assertEquals(guide.getString(R.string.mode_high_dynamic), text(R.id.mode_name3));
        assertTrue(guide.findViewById(R.id.signal_android_background).isSelected());
        assertTrue(guide.findViewById(R.id.mode_background1).isSelected());

        // brightness: its buttons, then the slider as a finger moves it
        click(R.id.btn_add_bri);
        expect(40, box::getBrightness);
        click(R.id.btn_sub_bri);
        expect(30, box::getBrightness);
        SeekBar bri = guide.findViewById(R.id.sb_bri);
        // From 30, a move of +45 gives 75, which the box only gets once drag reports the end of
        // the touch.
        drag(bri, bri.getProgress() + 45);
        expect(75, box::getBrightness);

        // colour temperature: its buttons, then the slider
        click(R.id.btn_add_color);
        expect(5100, box::getColorTemp);
        click(R.id.btn_sub_color);
        expect(5000, box::getColorTemp);
        SeekBar col = guide.findViewById(R.id.sb_color);
        drag(col, col.getProgress() + 2000);
        expect(7000, box::getColorTemp);

        // the nine test patterns, with the log switch on: sent lines show, and SaveLogService writes
        // them to the day's log file
        guide.findViewById(R.id.switch_tog).performClick();
        int[] patterns = {R.id.iv_red, R.id.iv_green, R.id.iv_blue, R.id.iv_white, R.id.iv_vertical,
                R.id.iv_oblique, R.id.iv_colorbar, R.id.iv_normal, R.id.iv_black};
        // values[i] is what the box must report after tile i; for example, iv_normal gives 0 and
        // iv_black gives 10.
        int[] values = {1, 2, 3, 4, 5, 7, 8, 0, 10};
        for (int i = 0; i < patterns.length; i++) {
            click(patterns[i]);
            expect(values[i], box::getTestPattern);
        }
        // The black tile's command is the last line sent, so the log must end with it; the next
        // check pins the normal and black lines as adjacent.
        assertTrue(TestHost.await(() -> text(R.id.tv_blelog).endsWith("SFZFFR0,ABS+LED=10\r\n"), 20000));
        assertTrue(text(R.id.tv_blelog).contains("SFZFFR0,ABS+LED=0\r\nSFZFFR0,ABS+LED=10\r\n"));
        // savedLog is called here because the wanted line is the last one handed on.
        assertTrue(savedLog("SFZFFR0,ABS+LED=10"));

        // a source tile and a mode tile; the box's replies show in the log and reach the file too
        click(R.id.signal_hdmi1_background);
        assertTrue(TestHost.await(() -> "HDMI1".equals(box.getCurrentSignal()), 20000));
        // the source change's read-back runs on the same link: the mode tile waits for it
        assertTrue(TestHost.await(() -> text(R.id.tv_blelog).contains("+GTBRI=,75,$"), 20000));
        click(R.id.mode_background4);
        assertTrue(TestHost.await(() -> "Sports".equals(box.getCurrentMode()), 20000));
        // after a change the tab reads colour temperature and brightness back
        boolean readBack = TestHost.await(() -> text(R.id.tv_blelog).matches("(?s).*>> \\+ACKZ:01R01\\.11,00\\+GTBRI=,75,\\$,[0-9A-F]{4},[0-9A-F]{2}#\r\n"), 10000);
        assertTrue(text(R.id.tv_blelog), readBack);
        String log = text(R.id.tv_blelog);
        assertTrue(log, log.contains("<< SHz01R0,ABS+GTSET=absen,SIG,HDMI1,1,$") && log.contains(">> +ACKZ:01R01.11,00+GTSET=,$"));
        assertTrue(savedLog(">> +ACKZ:01R01.11,00+GTBRI=,75,$"));

        // the Bluetooth icon lets go of the box, and on a second tap finds it and connects again
        click(R.id.iv_bluetooth);
        // The first tap drops the link and deselects the icon; the second must reconnect it within
        // 8 s.
        assertTrue(TestHost.await(() -> !LeProxy.getInstance().isConnected(BoxRadio.ADDRESS), 20000));
        assertFalse(guide.findViewById(R.id.iv_bluetooth).isSelected());
        click(R.id.iv_bluetooth);
        assertTrue(TestHost.await(() -> MainActivity.gBleConnected && guide.findViewById(R.id.iv_bluetooth).isSelected(), 8000));
        assertTrue(LeProxy.getInstance().isConnected(BoxRadio.ADDRESS));

        // closed, the tab no longer takes the link's broadcasts
        Object receiver = ReflectionHelpers.getField(guide.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ScreenFragment).findFirst().get(), "mLocalReceiver");
        GuideHost.close();
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(guide), "mReceivers");
        assertFalse(receivers.containsKey(receiver));
    }

    /**
     * Runs SaveLogService for each start the tab made, as Android would. The tab hands every line
     * on in one Intent it fills again, and Robolectric keeps that Intent rather than a copy as
     * Android does, so this is called once the line of interest is the last one logged. True once
     * the day's log file holds the line.
     */
    private static boolean savedLog(String line) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Pops every started service, passing a startId that counts up from 1; services other than
        // SaveLogService are skipped.
        for (int id = 1; (started = shadowOf(app).getNextStartedService()) != null; id++) {
            if (SaveLogService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(SaveLogService.class, started).create().startCommand(0, id);
            }
        }
        // Today's file name, in the same yyyy-MM-dd.log form the service writes.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
        return TestHost.await(() -> String.join("\n", LogUtils.getLogContent(app, day)).contains(line), 20000);
    }

    private String text(int id) {
        return ((TextView) guide.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        guide.findViewById(id).performClick();
    }

    private static void expect(int value, IntSupplier state) {
        // Reads the value again after the wait, so a timeout fails showing the actual value
        // instead of only false.
        assertTrue(TestHost.await(() -> state.getAsInt() == value, 20000));
        assertEquals(value, state.getAsInt());
    }

    /** A finger on the slider: touch, move, let go. */
    private static void drag(SeekBar bar, int progress) {
        // Calls the listener around setProgress as a touch would, because setProgress from code
        // alone gives only the progress change.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }
}
