/*
 * Pairs a format string with one int and renders the command text with String.format. The format
 * string also serves as the command's identity.
 */
package com.fendatra.smarthub.util;

/**
 * One queued command for SendThread: a format such as "SFZFFR0,ABS+GTBRI=absen,%02d,,,$\r\n" and
 * its value. Commands built from the same format share a protocol type, so SendThread can collapse
 * consecutive ones into the latest.
 */
public class SimpleProtocolCMD {
    protected String mFormat;
    protected int mValue;

    public SimpleProtocolCMD(String format, int value) {
        mFormat = format;
        mValue = value;
    }

    public int getProtocolType() {
        // Equal format strings always give equal types, whatever their values. "%02d" with 50 and
        // with 7 share one type.
        return mFormat.hashCode();
    }

    public int getValue() {
        return mValue;
    }

    /**
     * The text handed to ProtMsgCMD.ProtSendNew, sent as it is (no serial or checksum): 50 with
     * "SFZFFR0,ABS+GTBRI=absen,%02d,,,$\r\n" gives "SFZFFR0,ABS+GTBRI=absen,50,,,$\r\n".
     */
    public String generateBleMsg() {
        // Formats with the default locale. "%02d" pads 7 to "07".
        return String.format(mFormat, mValue);
    }
}
