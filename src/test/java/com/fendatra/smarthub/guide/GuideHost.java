/*
 * Brings GuideTwoActivity up the way a user would. reset() clears the statics of MainActivity,
 * GuideTwoActivity and ScreenFragment. openGuide() stores the box's address as the last one
 * connected, starts the app and accepts the reconnect offer, then builds the guide from the intent
 * the app started. Both controllers sit in statics, so close() can shut them after a test. Call
 * reset() before openGuide() and close() after the test; screenRead() is the readiness check that
 * openGuide and other tests wait on before sending.
 */
package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendatra.common.utils.MmkvHelper;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.box.BoxRadio;

/** Brings the guide up as the app does: the stored box is offered, accepted, and the app opens the guide. */
public class GuideHost {
    /**
     * Set by openGuide and cleared by close; they are null while no guide is open.
     */
    static ActivityController<MainActivity> main;
    static ActivityController<GuideTwoActivity> guide;

    /** The app's statics outlive an activity (as in one process): start each test as a fresh start. */
    public static void reset() {
        MainActivity.gHasTips = false;
        MainActivity.isStartSmartLedActivity = false;
        MainActivity.isSendInfo = true;
        MainActivity.gBleConnected = false;
        MainActivity.gBleAddress = "";
        MainActivity.mTargetPlatform = "";
        MainActivity.writeLock = true;
        // deviceID goes back to 3 because a read-back can change it; GuideRulesTest sees it become
        // 1.
        MainActivity.deviceID = 3;
        GuideTwoActivity.BleDisconnectTips = 0;
        ScreenFragment.saveFlag = 0;
        ScreenFragment.gIrRst = 0;
        ScreenFragment.commandList = null;
    }

    /**
     * Closes the guide and the app, so that their receivers (LocalBroadcastManager is one per
     * process) do not act on the next test's box.
     */
    public static void close() {
        // The guide is closed before the app that started it. The null checks let close() run
        // after a test that never opened one.
        if (guide != null) guide.close();
        if (main != null) main.close();
        // Nulling both makes a second close() do nothing.
        guide = null;
        main = null;
    }

    public static ActivityController<GuideTwoActivity> openGuide() {
        // Turns Bluetooth on and names the adapter. The app sends this name to the box on start,
        // which GuideTwoActivityTest waits for.
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothAdapter.getDefaultAdapter().setName("Test Phone");
        // the phone's active network is its Wi-Fi, with the type name Android gives it
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so the name is written into the field by reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // With a last-connected address stored, the app offers at start to reconnect to that box
        // in a dialog.
        MmkvHelper.getInstance().putString(MainActivity.LAST_CONNECTED_BLE_ADDRESS, BoxRadio.ADDRESS);
        main = TestHost.startApp();
        assertTrue(TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the offer makes MainActivity start the guide. Robolectric only records that
        // start, so the activity is built here from the recorded intent.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.await(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 20000));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(intent);
        guide = Robolectric.buildActivity(GuideTwoActivity.class, intent).setup();
        // openGuide returns only once the Screen tab has read the box, so callers can send at
        // once.
        assertTrue(TestHost.await(() -> screenRead(guide.get()), 30000));
        return guide;
    }

    /**
     * Whether the guide's Screen tab has read the box's state, as it does at start; until then a
     * step that sends too would share the link with it.
     */
    public static boolean screenRead(FragmentActivity activity) {
        // Checks the first ScreenFragment found. It gives false while the activity has no such
        // fragment, or while any of the fragment's four isInit flags is still false.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScreenFragment) {
                ScreenFragment screen = (ScreenFragment) fragment;
                return screen.isInitBri && screen.isInitCol && screen.isInitMod && screen.isInitSig;
            }
        }
        return false;
    }
}
