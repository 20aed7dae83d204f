/*
 * Extends the single-value command to formats with several int placeholders. It keeps the parent's
 * type, which comes from the format, so only the rendering changes.
 */
package com.fendatra.smarthub.util;

/**
 * A command whose format takes several ints, filled in order: "KEY_EVENT=%d,%d,%d" with
 * {23, 0, 0} gives "KEY_EVENT=23,0,0". The value is the first param (the key code).
 */
public class SimpleProtocolCMDWithMulParams extends SimpleProtocolCMD {
    private int[] mParams;

    public SimpleProtocolCMDWithMulParams(String format, int[] params) {
        // params[0] becomes the base value. An empty array throws ArrayIndexOutOfBoundsException
        // here.
        super(format, params[0]);
        mParams = params;
    }

    @Override
    public String generateBleMsg() {
        // Each int is boxed into an Object array, because an int[] passed to the varargs would
        // count as a single argument.
        Object[] args = new Object[mParams.length];
        for (int i = 0; i < mParams.length; i++) {
            args[i] = mParams[i];
        }
        return String.format(mFormat, args);
    }
}
