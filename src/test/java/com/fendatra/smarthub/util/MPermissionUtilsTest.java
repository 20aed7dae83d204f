/*
 * Drives the Bluetooth permission flow from MainActivity under Robolectric. The three Bluetooth
 * permissions are denied on the shadow application before the app starts. The more bar's popup
 * search entry and the PermissionDialog's next button then lead to a permission request. The test
 * answers that request twice with all-denied results through onRequestPermissionsResult. Between
 * the answers it switches shouldShowRequestPermissionRationale, which decides whether the app
 * explains and asks again or sends the user to settings. tearDown takes the activity through
 * pause, stop and destroy and then stops the box.
 */
package com.fendatra.smarthub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.TestHost;
import com.fendatra.smarthub.permission.PermissionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The answers to the Bluetooth permission request that "search" makes: a refusal explains and asks
 * again, a refusal for good sends the user to the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MPermissionUtilsTest {
    /**
     * The three Bluetooth runtime permissions of Android 12 and later, denied together.
     */
    private static final String[] BLE_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};
    /**
     * One denial per permission, matching BLE_PERMISSIONS in length, since grant results pair with
     * requested permissions by index.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // main is null when a failure came before startApp; the lifecycle calls are chained in the
        // order an activity goes down.
        if (main != null) main.pause().stop().destroy();
        TestHost.stopBox();
    }

    @Test
    public void refusalExplainsAndAsksAgainNeverAskAgainOpensSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.startBox();
        // Denied before startApp, so the permissions are already missing when the activity starts.
        shadowOf(app).denyPermissions(BLE_PERMISSIONS);
        main = TestHost.startApp();
        MainActivity activity = main.get();
        // bar_more opens a popup window whose ad_search entry opens the PermissionDialog; its
        // tv_next button makes the request read back below.
        activity.findViewById(R.id.bar_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ad_search).performClick();
        ((PermissionDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_next).performClick();
        // Robolectric records permission requests but does not answer them, so the test answers by
        // calling the callback with this request's own code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // Refused, the system may still ask: the explanation, whose button asks again.
        for (String permission : BLE_PERMISSIONS) {
            // True after a refusal means the system would still show its prompt, which makes the
            // app explain and ask again.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, DENIED);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_promptcontent_ble), shadowOf(explain).getMessage().toString());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs whatever the click left queued on the main looper before the new request is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A new request object with the same code shows the app asked again, rather than the test
        // reading the first request back.
        assertNotSame(request, again);
        assertEquals(request.requestCode, again.requestCode);

        // Refused for good: the settings dialog opens the app's details page.
        for (String permission : BLE_PERMISSIONS) {
            // False after a refusal is how Android marks a refusal for good, so the app turns to
            // its settings dialog.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, DENIED);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // Only the end is compared, since the message may carry other text before the settings
        // hint.
        assertTrue(shadowOf(settings).getMessage().toString().endsWith(activity.getString(R.string.permission_to_setting)));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity gives the intent the settings button started; its data is this
        // app's package: URI, which opens the app's details page.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());
    }
}
