/*
 * Gives one shared wrapper over MMKV's default store for string and long values. The holder class
 * creates the instance on the first getInstance call, so MMKV must be initialized before then.
 */
package com.fendatra.common.utils;

import com.tencent.mmkv.MMKV;

public class MmkvHelper {

    private static MMKV mmkv;

    private MmkvHelper() {
        mmkv = MMKV.defaultMMKV();
    }

    private static class MmkvHolder {
        private static final MmkvHelper INSTANCE = new MmkvHelper();
    }

    public static MmkvHelper getInstance() {
        return MmkvHolder.INSTANCE;
    }

    public MMKV getMmkv() {
        return mmkv;
    }

    public void putString(String key, String value) {
        mmkv.encode(key, value);
    }

    /**
     * Returns defaultValue when the key has no stored string.
     */
    public String getString(String key, String defaultValue) {
        return mmkv.decodeString(key, defaultValue);
    }

    public void putLong(String key, long value) {
        mmkv.encode(key, value);
    }

    public long getLong(String key, long defaultValue) {
        return mmkv.decodeLong(key, defaultValue);
    }


}
