/*
 * Tests rules under the guide without opening it. These are ModeProvisionTool's mapping of mode
 * names across languages, ReadBackThread's parsing of the box's replies into handler messages,
 * SignalSourceView's defaults, and AdvancedSettingActivity's password and clamping. The read-back
 * tests link the box as MainActivity does, then collect what ReadBackThread posts to a main-looper
 * Handler, keyed by message number. Statics are reset before each test, and the receive thread and
 * box are stopped after, because both last for the whole process.
 */
package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.fendatra.smarthub.AdvancedSettingActivity;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.ReadBackThread;
import com.fendatra.smarthub.ReceiveThread;
import com.fendatra.smarthub.TestHost;
import com.fendatra.smarthub.bluetooth.ble.LeProxy;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.guide.model.ModelEntity;
import com.fendatra.smarthub.guide.signal.SignalSourceView;
import com.fendatra.smarthub.guide.model.ModelItem;
import com.fendatra.smarthub.guide.tool.ModeProvisionTool;
import com.fendatra.smarthub.view.BoxNumberCustomPopWindow;
import com.fendatra.smarthub.view.ResolutionCustomPopWindow;
import com.ixreno.ble.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.box.BoxRadio;
import standin.box.LedBox;

/** The rules the guide's jobs rest on: mode names, the read-back of the box's replies, the password. */
@RunWith(RobolectricTestRunner.class)
public class GuideRulesTest {
    /**
     * The Robolectric application, used as the Context for the mode tool, the read-back thread and
     * the service binding.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        GuideHost.reset();
    }

    @After
    public void tearDown() {
        // The receive thread is a process-wide singleton started by linkToBox. Shutting it down
        // keeps it from reading the next test's box.
        ReceiveThread.getInstance().shutdownThread();
        TestHost.stopBox();
    }

    @Test
    public void modeNamesInAnyLanguageBecomeTheCurrentLanguagesName() {
        ModeProvisionTool tool = ModeProvisionTool.getInstance();
        // The tool reads its names from the given context's resources, so it has to be initialised
        // again after the locale changes.
        tool.initModeProvisionTool(app);
        // A name from another language maps to the current language's name. A name found in no
        // list, such as Custom 2, comes back unchanged.
        assertEquals("Movie", tool.getModeWithString("電影"));
        assertEquals("Meeting", tool.getModeWithString("会議"));
        assertEquals("High dynamic", tool.getModeWithString("高动态"));
        assertEquals("Soft", tool.getModeWithString("柔和"));
        assertEquals("Custom 2", tool.getModeWithString("Custom 2"));
        // After switching to zh and initialising again, the same lookups give Chinese names,
        // whether the input is English or another language.
        RuntimeEnvironment.setQualifiers("zh");
        tool.initModeProvisionTool(RuntimeEnvironment.getApplication());
        assertEquals("标准", tool.getModeWithString("Standard"));
        assertEquals("游戏", tool.getModeWithString("ゲーム"));
    }

    @Test
    public void readBackParsesTheBoxsReplies() throws Exception {
        LedBox box = TestHost.startBox(0);
        // The source list checked below reports HDMI2, at index 2, as online.
        box.setSignalOnline(2, true);
        box.setBrightness(150);      // out of range: taken as a failed read
        box.setColorTemp(2500);      // in range only for the Mee210 board the box names
        linkToBox();
        ModeProvisionTool.getInstance().initModeProvisionTool(app);
        // deviceID starts at 3, so finding it at 1 later shows that the read-back changed it.
        MainActivity.deviceID = 3;

        Map<Integer, Object> posted = new HashMap<>();
        // Each message is stored under its what code, so a later post with the same code replaces
        // the earlier one.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.put(msg.what, msg.obj);
            }
        };
        new ReadBackThread(app, handler).start();
        // Message 12 ends the read-back pass; every other message is checked only after it
        // arrives.
        assertTrue(TestHost.await(() -> posted.containsKey(12), 20000));

        // 302 carries the signal sources, 303 the modes and 202 the colour temperature; 3 carries
        // six ints as the box reports them.
        ModelEntity signals = (ModelEntity) posted.get(302);
        assertEquals("Android", signals.curName);
        assertEquals(6, signals.len);
        // each source with its online state (1 on)
        assertEquals("[Android(1), HDMI1(1), HDMI2(1), HDMI3(0), HDMI4(0), HDMI5(0)]", signals.modelItemList.toString());
        ModelEntity modes = (ModelEntity) posted.get(303);
        assertEquals("Standard", modes.curName);
        List<String> names = new ArrayList<>();
        for (ModelItem item : modes.modelItemList) names.add(item.getName());
        assertEquals(Arrays.asList("Standard", "Movie", "High dynamic", "Sports", "Game", "Meeting"), names);
        // Brightness 150 is out of range, so that read counts as failed and nothing is posted
        // under 201.
        assertFalse(posted.containsKey(201));
        // deviceID went from 3 to 1 once the box named its board. Under that board, 2500 is in
        // range and is posted as 202.
        assertEquals(1, MainActivity.deviceID);
        assertEquals(2500, posted.get(202));
        assertArrayEquals(new int[]{4, 960, 540, 1920, 1080, 8}, (int[]) posted.get(3));
    }

    /**
     * The read-back pass ends with message 12 when the box's source or mode list has an unpaired
     * last name, too few fields or none, or an empty or sign-only count; the pairs before an
     * unpaired name are read.
     */
    @Test
    public void readBackEndsOnOddOrShortLists() throws Exception {
        // The default box is replaced on the radio by a subclass that rewrites only the SIG and
        // MOD replies.
        TestHost.startBox(0);
        String[] lists = new String[2];     // the box's SIG and MOD lists, "=" to "$"
        BoxRadio.setBox(new LedBox(0, 0) {
            @Override
            public synchronized String handle(String message) {
                String reply = super.handle(message);
                // i picks the list slot: 0 for SIG, 1 for MOD. Any other command gets the reply
                // unchanged.
                int i = message.contains(",SIG,") ? 0 : message.contains(",MOD,") ? 1 : -1;
                if (i < 0) return reply;
                // Builds the reply's head: the text before '=', then lists[i] in place of the '='
                // to '$' part, then the text after '$' up to and including the last comma.
                String head = reply.substring(0, reply.indexOf('=')) + lists[i]
                        + reply.substring(reply.indexOf('$') + 1, reply.lastIndexOf(',') + 1);
                // The checksum is ProtDataCRC over the head with a placeholder "00#" tail, written
                // as two hex digits before '#' and CRLF.
                return head + String.format("%02X#\r\n", ProtMsgCMD.ProtDataCRC(head + "00#"));
            }
        });
        linkToBox();
        ModeProvisionTool.getInstance().initModeProvisionTool(app);
        List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, since the looper recycles the original once
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };

        // Each list ends in an unpaired name. Only the pairs before it are read: two sources
        // (Android, HDMI1) and one mode (Movie).
        lists[0] = "=,HDMI1,1,2,Android,0,HDMI1,1,HDMI2,$";
        lists[1] = "=,Movie,1,1,Movie,1,Game,$";
        new ReadBackThread(app, handler).start();
        assertTrue(TestHost.await(() -> got.stream().anyMatch(m -> m.what == 12), 20000));
        assertTrue(got.stream().anyMatch(m -> m.what == 302 && ((ModelEntity) m.obj).modelItemList.size() == 2));
        assertTrue(got.stream().anyMatch(m -> m.what == 303 && ((ModelEntity) m.obj).modelItemList.size() == 1));

        // Two more rounds must also end with 12. The first has a list with no fields and one with
        // too few. The second has a count that is empty and one that is only a sign.
        for (String[] odd : new String[][]{{"=,$", "=,Movie,1,$"}, {"=,HDMI1,1,,HDMI1,1,$", "=,Movie,1,-,Movie,1,$"}}) {
            // got is cleared so that this round's await sees only this round's 12.
            got.clear();
            // The box subclass reads lists at every reply, so overwriting the array changes what
            // the next pass gets.
            System.arraycopy(odd, 0, lists, 0, 2);
            new ReadBackThread(app, handler).start();
            assertTrue(TestHost.await(() -> got.stream().anyMatch(m -> m.what == 12), 20000));
        }
    }

    @Test
    public void signalSourceViewShowsItsInputsAndMarksTheSelectedOne() {
        // Built with an empty attribute set, so the view shows its defaults.
        View view = new SignalSourceView(app, Robolectric.buildAttributeSet().build());
        View first = view.findViewById(R.id.signal_android_background);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertTrue(first.isSelected());
        assertEquals(View.GONE, view.findViewById(R.id.signal_hdmi4_background).getVisibility());
    }

    @Test
    public void thePasswordGuardsTheBoxSettingsAndValuesAreClamped() {
        ActivityController<AdvancedSettingActivity> controller = Robolectric.buildActivity(AdvancedSettingActivity.class).setup();
        // The threads alive before the settings screen acts; at the end, they tell apart the
        // threads its sends started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AdvancedSettingActivity settings = controller.get();
        // the box count's password must be eight characters: a shorter one is not even checked
        settings.findViewById(R.id.setting_box_num_custom).performLongClick();
        BoxNumberCustomPopWindow password = (BoxNumberCustomPopWindow) latestPopup();
        password.box_number.setText("1234567");
        password.btn_save_pop.performClick();
        // Still showing and no toast at all: a seven-character entry is refused before it is
        // compared.
        assertTrue(password.isShowing() && ShadowToast.getTextOfLatestToast() == null);
        password.dismiss();

        // the box resolution's password: a wrong one of any length is refused, the right one opens
        // the box resolution, whose values are kept within 64..1024
        settings.findViewById(R.id.setting_box_resolution_custom).performLongClick();
        password = (BoxNumberCustomPopWindow) latestPopup();
        password.box_number.setText("1234");
        password.btn_save_pop.performClick();
        assertEquals(settings.getString(R.string.setting_box_password_err), ShadowToast.getTextOfLatestToast());
        // A wrong password leaves writeLock true and the pop-up open; the right one below clears
        // the lock and closes it.
        assertTrue(password.isShowing() && MainActivity.writeLock);
        password.box_number.setText("12345678");
        password.btn_save_pop.performClick();
        assertFalse(password.isShowing() || MainActivity.writeLock);
        // The accepted password opens the resolution pop-up, which is now the latest.
        ResolutionCustomPopWindow resolution = (ResolutionCustomPopWindow) latestPopup();
        resolution.horizontal_resolution.setText("2000");
        resolution.vertical_resolution.setText("-32");
        resolution.getContentView().findViewById(R.id.btn_save_pop).performClick();
        // 2000 is clamped to the top, 1024, and -32 to the bottom, 64; the label shows them as
        // horizontal*vertical.
        assertEquals(settings.getString(R.string.operate_other_box_resolution) + "1024*64",
                ((TextView) settings.findViewById(R.id.setting_box_resolution_custom)).getText().toString());

        // the password is known now: the box count opens at once, and is kept within 4..100
        settings.findViewById(R.id.setting_box_num_custom).performLongClick();
        BoxNumberCustomPopWindow count = (BoxNumberCustomPopWindow) latestPopup();
        count.box_number.setText("150");
        count.btn_save_pop.performClick();
        // 150 is clamped to 100, both in the label and in ScreenFragment.maxNum, which
        // LinkRulesTest uses as the cabinet count.
        assertEquals(settings.getString(R.string.operate_other_box_num) + "100",
                ((TextView) settings.findViewById(R.id.setting_box_num_custom)).getText().toString());
        assertEquals(100, ScreenFragment.maxNum);
        // Every new thread in this test's group must end within the wait; threads in other groups
        // are ignored.
        controller.pause().stop().destroy();
        // its sends, which find no link, end before another test links a box: the app's threads it started have ended
        assertTrue(TestHost.await(() -> Thread.getAllStackTraces().keySet().stream()
                .allMatch(t -> before.contains(t) || t.getThreadGroup() != Thread.currentThread().getThreadGroup()), 30000));
    }

    /**
     * The last PopupWindow the application recorded as shown; each long click opens a new one.
     */
    private static android.widget.PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The Bluetooth link as MainActivity makes it: the bound service, a connect, the receive thread. */
    private void linkToBox() {
        BluetoothAdapter.getDefaultAdapter().enable();
        // LeProxy gets the service's binder only once the binding completes. Until then the
        // connect below returns false, so it is retried inside await.
        app.bindService(new Intent(app, BleService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LeProxy.getInstance().setBleService(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        MainActivity.gBleAddress = BoxRadio.ADDRESS;
        // the connect is taken once the service is bound; the link's services are found in the step that links it
        assertTrue(TestHost.await(() -> LeProxy.getInstance().connect(BoxRadio.ADDRESS, false), 20000));
        assertTrue(TestHost.await(() -> LeProxy.getInstance().isConnected(BoxRadio.ADDRESS), 20000));
        // start throws IllegalThreadStateException if the singleton was already started in this
        // process; that case is ignored.
        try {
            ReceiveThread.getInstance().start();
        } catch (IllegalThreadStateException alreadyRunning) {
            // one receive thread per process, as MainActivity starts it
        }
    }
}
