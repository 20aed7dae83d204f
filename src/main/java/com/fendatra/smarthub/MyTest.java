/*
 * Computes a one-byte checksum of a protocol string as the sum of its bytes modulo 256.
 */
package com.fendatra.smarthub;

import com.fendatra.common.utils.LogUtils;

public class MyTest {

    //计算
    public static int ProtDataCRC(String str) {
        // Sums from index 3, or 6 for +ACK/+DAT, up to two characters before a '#' found past
        // index 5, otherwise to the end; for example, "abcXYZ" sums 88+89+90=267, giving 11.
        int pos = 3, hashPos = 0;
        byte[] data;

        if (str.contains("+ACK") || str.contains("+DAT"))
            pos = 6;

        hashPos = str.lastIndexOf('#');
        if (hashPos > 5)    //有异步回传数据
            data = str.substring(pos, Math.max(pos, hashPos - 2)).getBytes();//去除"*#" 2个字符
        else
            data = str.substring(pos).getBytes();

        int len = data.length;
        int sum = 0;
        for (int i = 0; i < len; i++)
            sum += data[i];
        LogUtils.e("ProtDataCRC", "------" + sum);
        return sum % 256;
    }

    public static void run() {
    }
}
