/*
 * Lists the permissions that still need granting as PermissionBean cards, and runs MainActivity's
 * permission request flow through PermissionUtils from permissions.dispatcher.
 * initPermissionWithPermissionCheck calls initPermission, hands the activity a PermissionRequest
 * for its rationale, or asks the system. The activity must forward the system's answer to
 * onRequestPermissionsResult, which ends in initPermission, OnNeverAskAgain or OnPermissionDenied.
 * The check, the request and the result handling all read one static array. So
 * setPermissionInitpermission must be called before the check, and the array must stay the same
 * until the result has been handled.
 */
package com.fendatra.smarthub.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.permission.PermissionBean;

import java.util.ArrayList;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * 权限工具：列出尚未授予的权限（供权限说明弹窗显示），并像 MainActivityPermissionsDispatcher 那样
 * 为 MainActivity 申请 setPermissionInitpermission 设定的那一组权限。
 * The request code is MainActivity's REQUEST_INITPERMISSION (2), so the request its rationale
 * dialog makes comes back here as well.
 */
public final class MPermissionUtils {

    /**
     * Used for every request this class makes. Results carrying any other code are ignored.
     */
    private static final int REQUEST_INITPERMISSION = 2;

    /**
     * Defaults to fine location. setPermissionInitpermission replaces the whole array, and the
     * result handling reads it again to decide between never-ask-again and denial.
     */
    private static String[] PERMISSION_INITPERMISSION = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    private MPermissionUtils() {
    }

    /**
     * The permissions of the array that are not granted yet, each with its description and icon,
     * in the array's order; empty when all are granted.
     */
    public static ArrayList<PermissionBean> getPermissionData(Context context, String[] permissions) {
        ArrayList<PermissionBean> list = new ArrayList<>();
        for (String permission : permissions) {
            // Each permission is checked on its own. With {CAMERA, ACCESS_FINE_LOCATION} and only
            // the camera granted, the list holds just the location card.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(newPermissionBean(context, permission));
            }
        }
        return list;
    }

    private static PermissionBean newPermissionBean(Context context, String permission) {
        // The cases are not merged across calls, so asking for both fine and coarse location while
        // neither is granted yields two identical location cards. An unlisted permission shows its
        // raw name as its text.
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return new PermissionBean(context.getString(R.string.permission_des_location), R.drawable.ble_permission_location);
            case Manifest.permission.BLUETOOTH_SCAN:
                return new PermissionBean(context.getString(R.string.permission_des_ble_scan), R.drawable.ble_permission_bluetooth);
            case Manifest.permission.BLUETOOTH_CONNECT:
                return new PermissionBean(context.getString(R.string.permission_des_ble_connect), R.drawable.ble_permission_bluetooth);
            case Manifest.permission.BLUETOOTH_ADVERTISE:
                return new PermissionBean(context.getString(R.string.permission_des_ble_advertise), R.drawable.ble_permission_bluetooth);
            case Manifest.permission.CAMERA:
                return new PermissionBean(context.getString(R.string.permission_des_camera), R.drawable.ble_permission_camera);
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return new PermissionBean(context.getString(R.string.permission_des_storage), R.drawable.ble_permission_storage);
            default:
                return new PermissionBean(permission, R.drawable.ble_permission_other);
        }
    }

    public static void setPermissionInitpermission(String[] permissions) {
        // Keeps the caller's array itself, not a copy.
        PERMISSION_INITPERMISSION = permissions;
    }

    /**
     * Runs initPermission at once if all are held; after an earlier refusal the activity's
     * showRationale comes first; otherwise the system request is made.
     */
    public static void initPermissionWithPermissionCheck(MainActivity target) {
        // hasSelfPermissions is true only when every permission in the array is granted.
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITPERMISSION)) {
            target.initPermission();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITPERMISSION)) {
                // The activity decides when to call proceed or cancel on the request it is handed.
                target.showRationale(new InitPermissionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_INITPERMISSION, REQUEST_INITPERMISSION);
            }
        }
    }

    /**
     * Must be called from the activity's own onRequestPermissionsResult with the system's grant
     * results.
     */
    public static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_INITPERMISSION:
                // verifyPermissions is false for an empty results array, as well as when any entry
                // is not granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.initPermission();
                } else {
                    // After a refusal, no rationale means the system will not show the dialog
                    // again, so the activity takes its never-ask path. Otherwise the refusal is an
                    // ordinary denial.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITPERMISSION)) {
                        target.OnNeverAskAgain();
                    } else {
                        target.OnPermissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * proceed repeats the system request with the same array and code, so its answer also comes
     * back through onRequestPermissionsResult. cancel reports a denial without asking.
     */
    private static final class InitPermissionPermissionRequest implements PermissionRequest {
        private final MainActivity target;

        private InitPermissionPermissionRequest(MainActivity target) {
            this.target = target;
        }

        @Override
        public void proceed() {
            ActivityCompat.requestPermissions(target, PERMISSION_INITPERMISSION, REQUEST_INITPERMISSION);
        }

        @Override
        public void cancel() {
            target.OnPermissionDenied();
        }
    }
}
