/*
 * Base class that every screen extends. Before the screen is attached, it wraps the base context
 * with the stored language. For the screen's lifetime it listens for the close-all broadcast,
 * registering the receiver in onCreate and unregistering it in onDestroy, so the two calls must
 * stay paired.
 */
package com.fendatra.smarthub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fendatra.common.utils.MmkvHelper;
import com.fendatra.smarthub.constant.LangConstant;
import com.fendatra.smarthub.util.LanguageUtil;

/**
 * Every screen's base: applies the stored language (from Android N on; below N MainActivity does it
 * when the language changes) and finishes when PolicyDialog asks every screen to close.
 */
public class BaseActivity extends AppCompatActivity {
    public static final String ACTION_BASE_ACTIVITY = "com.fendatra.smarthub.baseActivity";

    private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a closeAll extra of 1 finishes the screen; a missing extra reads as 0 and is
            // ignored.
            if (intent.getIntExtra("closeAll", 0) == 1) {
                finish();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // With no stored value the language defaults to Chinese.
            String lang = MmkvHelper.getInstance().getString(LangConstant.LANG_KEY, LangConstant.LANG_CHINESE);
            newBase = LanguageUtil.changeLang(newBase, lang);
        }
        // The possibly wrapped context is what super receives, so resources resolve in that
        // language.
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(ACTION_BASE_ACTIVITY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver must be marked exported or not; NOT_EXPORTED accepts
            // broadcasts from this app only.
            registerReceiver(mCloseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCloseReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mCloseReceiver);
        super.onDestroy();
    }
}
