/*
 * Tells a debuggable install apart from a release one by reading the application's flag bits.
 */
package com.fendatra.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * 发布配置：判断当前安装包是否为调试版本
 */
public class PublishConfig {

    /*
     * 函数描述：安装包带 debuggable 标志时为调试版本
     * 参数：context：Context
     * 返回：boolean   true 为调试版本
     */
    public static boolean isApkInDebug(Context context) {
        // Only the debuggable bit is tested; every other flag bit is masked away.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
