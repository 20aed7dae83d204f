/*
 * An immutable pair of a description text and a drawable resource id, built once per permission
 * that has not been granted.
 */
package com.fendatra.smarthub.permission;

/**
 * One card of the permission dialog: what the permission is for and its icon.
 */
public class PermissionBean {
    private final String des;
    private final int resId;

    public PermissionBean(String des, int resId) {
        this.des = des;
        this.resId = resId;
    }

    public String getDes() {
        return des;
    }

    public int getResId() {
        return resId;
    }
}
