/*
 * A static holder of one Context, used to read resources from code that has none of its own.
 */
package com.fendatra.smarthub.util;

import android.content.Context;

/**
 * 保存应用的 Context，供无法直接拿到 Context 的地方读取资源。使用前需先调用 install。
 */
public class ContextUtil {

    private static Context sContext;

    /*
     * 函数描述：保存 Context（取其 Application Context）
     * 参数：context：Context
     * 返回：无
     */
    public static void install(Context context) {
        // The Application Context is stored instead of the given one, so an Activity passed in is
        // not kept alive beyond its own life.
        sContext = context.getApplicationContext();
    }

    /*
     * 函数描述：读取字符串数组资源
     * 参数：resId：数组资源 id
     * 返回：String[]
     */
    public static String[] getStringArray(int resId) {
        // Throws NullPointerException if install has not run yet.
        return sContext.getResources().getStringArray(resId);
    }
}
