package com.fendatra.smarthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendatra.aibox.BuildConfig;
import com.fendatra.common.utils.MmkvHelper;
import com.fendatra.smarthub.constant.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

import com.ixreno.ble.BleService;

import standin.box.BoxRadio;

/**
 * The home screen's "more" menu: About us with its pages, the privacy settings, and the language.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    @Before
    public void setUp() {
        // Stored values and the home screen's statics live on between tests of one run.
        MmkvHelper.getInstance().putString("language", "chinese");
        // Every test starts as agreed, so the disagree test can see this value turn to "false".
        MmkvHelper.getInstance().putString("AGREE_POLICY", "true");
        MmkvHelper.getInstance().putLong("changLanguageTime", -1L);
        // Cleared so that only languageSwitchReconnectsTheBox, which stores BoxRadio.ADDRESS here,
        // has a last-linked box for the start's scan to offer.
        MmkvHelper.getInstance().putString(MainActivity.LAST_CONNECTED_BLE_ADDRESS, "");
        // These are statics, so a test that leaves a link flag set would change how the next home
        // screen behaves unless they are reset here.
        MainActivity.gBleConnected = false;
        MainActivity.gHasTips = false;
        MainActivity.gPlatform = "";
        MainActivity.gBleAddress = "";
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never started a box; stopBox checks its box
        // for null before stopping it.
        TestHost.stopBox();
    }

    /**
     * Opens the popup from the bar button, clicks the item by id inside the latest popup
     * Robolectric recorded, then idles the main looper so posted work such as starting an activity
     * or recreating runs before the caller checks anything.
     */
    private static void menu(Activity main, int itemId) {
        main.findViewById(R.id.bar_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(itemId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the activity started, built as Android would from its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so successive calls see
        // successive starts in order; if nothing was started it returns null and getComponent
        // throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, as Android does
        // when it shows the screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void aboutUsShowsTheVersionAndOpensEachPage() throws Exception {
        MainActivity main = TestHost.startApp().get();
        menu(main, R.id.ad_info);
        AboutUsActivity about = next(main, AboutUsActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().contains(BuildConfig.VERSION_NAME));

        // urls and rows pair up by index: the service-agreement row must load SERVICE_HTML_URL and
        // the privacy row PRIVACY_HTML_URL.
        String[] urls = {ApiConfig.SERVICE_HTML_URL, ApiConfig.PRIVACY_HTML_URL};
        int[] rows = {R.id.tv_service_agreement, R.id.tv_privacy_policy};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            WebViewActivity web = next(about, WebViewActivity.class);
            // The web screen's title must be the very text of the row that opened it.
            assertEquals(((TextView) about.findViewById(rows[i])).getText(),
                    ((TextView) web.findViewById(R.id.tv_title)).getText());
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
            String asset = urls[i].substring("file:///android_asset/".length());
            try (InputStream in = web.getAssets().open(asset)) {
                assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
            }
        }
        // The last two rows only have to start the right screen.
        about.findViewById(R.id.tv_privacy_setting).performClick();
        next(about, PrivacySettingActivity.class);
        about.findViewById(R.id.tv_update_log).performClick();
        next(about, UpdateLogActivity.class);
    }

    @Test
    public void privacyPolicyDisagreeClosesEveryScreen() {
        MainActivity main = TestHost.startApp().get();
        menu(main, R.id.ad_info);
        AboutUsActivity about = next(main, AboutUsActivity.class);
        about.findViewById(R.id.tv_privacy_setting).performClick();
        PrivacySettingActivity privacy = next(about, PrivacySettingActivity.class);

        // The other button only closes the dialog.
        privacy.findViewById(R.id.tv_privacy_polic_set).performClick();
        // getLatestDialog returns the dialog shown most recently, here the one the policy row just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The next button only dismisses the dialog: the stored agreement stays "true" and none of
        // the three screens finishes.
        dialog.findViewById(R.id.tv_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("true", MmkvHelper.getInstance().getString("AGREE_POLICY", ""));
        assertFalse(main.isFinishing() || about.isFinishing() || privacy.isFinishing());

        // A second click opens a new dialog, so the variable is refetched rather than reusing the
        // dismissed one.
        privacy.findViewById(R.id.tv_privacy_polic_set).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(privacy.getString(R.string.policy_setting_disagree),
                ((TextView) dialog.findViewById(R.id.tv_exit)).getText().toString());
        dialog.findViewById(R.id.tv_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("false", MmkvHelper.getInstance().getString("AGREE_POLICY", ""));
        // Disagreeing stores "false" and finishes every screen on the stack, not just the privacy
        // screen.
        assertTrue(main.isFinishing() && about.isFinishing() && privacy.isFinishing());
    }

    @Test
    public void languageSwitchRecreatesTheHomeScreenInThatLanguage() {
        ActivityController<MainActivity> controller = TestHost.startApp();
        MainActivity main = controller.get();
        // The label is first read in the stored chinese language that setUp wrote.
        assertEquals("LED显示屏控制", text(main, R.id.platform_smartled));

        // Choosing the language already in use leaves the same activity instance in the
        // controller, and it is not finishing.
        menu(main, R.id.ad_chinese);
        assertSame(main, controller.get());
        assertFalse(main.isFinishing());

        // Switching stores "english", and the controller then holds a recreated activity whose
        // labels are read from English resources.
        menu(main, R.id.ad_english);
        assertEquals("english", MmkvHelper.getInstance().getString("language", ""));
        MainActivity english = controller.get();
        assertNotSame(main, english);
        assertEquals("LED display control", text(english, R.id.platform_smartled));
    }

    @Test
    public void languageSwitchReconnectsTheBox() throws Exception {
        // startBox binds its own BleService; the test then binds its own services so it can
        // destroy the first one itself.
        TestHost.startBox();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // BleService lives as long as the home screen binds it: recreate() unbinds it, so Android
        // destroys it (closing its links) and binds a fresh one; Robolectric keeps what it is given.
        ServiceController<BleService> first = bindBleService();
        // Storing the box's address before the start is what makes the start's scan offer that
        // box.
        MmkvHelper.getInstance().putString(MainActivity.LAST_CONNECTED_BLE_ADDRESS, BoxRadio.ADDRESS);
        ActivityController<MainActivity> controller = TestHost.startApp();
        // The start's scan finds the box linked last time and offers it.
        assertTrue(TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        // Accepting the offer starts the link; the next wait lasts until MainActivity reports it
        // connected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.await(() -> MainActivity.gBleConnected, 20000));

        // The fresh service must be registered before the recreate, because the new screen binds
        // whatever is registered at that moment.
        bindBleService();
        menu(controller.get(), R.id.ad_english);
        // Destroying the first service by hand matches what Android does to a service left without
        // bindings, closing the box link it held.
        first.destroy();
        MainActivity english = controller.get();
        // The old screen's onDestroy cleared gBleConnected; only the new link's events set it again.
        assertTrue(TestHost.await(() -> MainActivity.gBleConnected && BoxRadio.isLinked(), 20000));
        // The selected Bluetooth icon on the recreated screen shows it picked up the new link.
        assertTrue(english.findViewById(R.id.iv_smartled_bluetooth).isSelected());
    }

    /**
     * Creates a BleService and registers its binder for the BleService component, so the next
     * bindService for it gets this instance; the controller is returned so the caller can destroy
     * the service later.
     */
    private static ServiceController<BleService> bindBleService() {
        ServiceController<BleService> service = Robolectric.buildService(BleService.class).create();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.get().onBind(new Intent(app, BleService.class)));
        return service;
    }

    /**
     * Reads a label from a TextView, or joins the texts of a group's direct TextView children;
     * other children and deeper descendants are skipped, so a group with no TextView child gives
     * "".
     */
    private static String text(Activity activity, int id) {
        StringBuilder sb = new StringBuilder();
        android.view.View v = activity.findViewById(id);
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        android.view.ViewGroup g = (android.view.ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof TextView) sb.append(((TextView) g.getChildAt(i)).getText());
        }
        return sb.toString();
    }
}
