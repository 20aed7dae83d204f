/*
 * Runs FileFragment.initPermission only once WRITE_EXTERNAL_STORAGE is granted, using
 * PermissionsDispatcher's PermissionUtils. If the permission is already held, initPermission runs
 * at once; otherwise the permission is requested with code 0. The fragment must pass its
 * permission result to onRequestPermissionsResult here. A grant runs initPermission, a denial with
 * no rationale to show calls multiNeverAsk, and any other denial calls multiDenied.
 */
package com.fendatra.smarthub.guide;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class FileFragmentPermissionsDispatcher {
    private static final int REQUEST_INITPERMISSION = 0;
    
    private static final String[] PERMISSION_INITPERMISSION = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    
    private FileFragmentPermissionsDispatcher() {
    }
    
    static void initPermissionWithPermissionCheck(@NonNull FileFragment target) {
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_INITPERMISSION)) {
            target.initPermission();
        } else {
            target.requestPermissions(PERMISSION_INITPERMISSION, REQUEST_INITPERMISSION);
        }
    }
    
    static void onRequestPermissionsResult(@NonNull FileFragment target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_INITPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.initPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITPERMISSION)) {
                    target.multiNeverAsk();
                } else {
                    target.multiDenied();
                }
                break;
            default:
                break;
        }
    }
}
