/*
 * Holds one static, mutable flag shared by the whole process.
 */
package com.fendatra.smarthub.protocol;

public class Constants {
    // 双屏（多路HDMI）标志：为 true 时连屏命令改用 "SFz" 头，且不发送结束命令与位置表
    public static boolean isMultiHDMI = false;
}
