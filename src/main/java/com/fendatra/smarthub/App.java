/*
 * Initialises MMKV once per process at startup, before any screen reads stored settings.
 */
package com.fendatra.smarthub;

import android.app.Application;

import com.tencent.mmkv.MMKV;

/**
 * MMKV must be initialised before MmkvHelper is first used.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MMKV.initialize(this);
    }
}
