/*
 * Checks and requests the camera permission on behalf of ScreenFragment. If the permission is
 * already held, initPermission runs at once; if not, a request is made with code 2. The result
 * comes back through onRequestPermissionsResult: a grant calls initPermission, and a denial calls
 * multiNeverAsk or multiDenied.
 */
package com.fendatra.smarthub.guide;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class ScreenFragmentPermissionsDispatcher {
    private static final int REQUEST_INITPERMISSION = 2;

    private static final String[] PERMISSION_INITPERMISSION = new String[]{"android.permission.CAMERA"};

    private ScreenFragmentPermissionsDispatcher() {
    }

    static void initPermissionWithPermissionCheck(ScreenFragment target) {
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_INITPERMISSION)) {
            target.initPermission();
        } else {
            target.requestPermissions(PERMISSION_INITPERMISSION, REQUEST_INITPERMISSION);
        }
    }

    /**
     * ScreenFragment must forward its own results here; request codes other than 2 are ignored.
     */
    static void onRequestPermissionsResult(ScreenFragment target, int requestCode,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_INITPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.initPermission();
                } else {
                    // After a denial, a false rationale flag means the user chose not to be asked
                    // again, so multiNeverAsk runs instead of multiDenied.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITPERMISSION)) {
                        target.multiNeverAsk();
                    } else {
                        target.multiDenied();
                    }
                }
                break;
            default:
                break;
        }
    }
}
