/*
 * Runs MainActivity.initPermission only once storage, camera, Bluetooth scan and Bluetooth connect
 * permissions are all held. If they are already held it runs at once. Otherwise it asks the user,
 * and it runs when the activity passes the answer back here.
 */
package com.fendatra.smarthub;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {

    /**
     * Request code carried by the permission prompt, so the result callback can tell this request
     * apart from others.
     */
    private static final int REQUEST_INITPERMISSION = 0;

    private static final String[] PERMISSION_INITPERMISSION = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private MainActivityPermissionsDispatcher() {
    }

    static void initPermissionWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITPERMISSION)) {
            target.initPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_INITPERMISSION, REQUEST_INITPERMISSION);
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_INITPERMISSION:
                // Proceeds only when every entry is a grant, so a single denial leaves
                // initPermission uncalled.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.initPermission();
                }
                break;
            default:
                break;
        }
    }
}
