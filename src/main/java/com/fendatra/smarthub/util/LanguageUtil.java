/*
 * Switches a Context between English and Simplified Chinese, either by building a configuration
 * context or by updating the resources in place, depending on the API level.
 */
package com.fendatra.smarthub.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.fendatra.smarthub.constant.LangConstant;

import java.util.Locale;

public class LanguageUtil {

    /**
     * Sets the locale for "chinese" or "english" on the context's resources. From Android N on the
     * returned context carries it; below N the given one is updated in place.
     */
    public static Context changeLang(Context context, String lang) {
        // Any value other than LANG_ENGLISH selects Simplified Chinese, and so does null, since
        // equals is called on the constant.
        Locale locale = LangConstant.LANG_ENGLISH.equals(lang) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        // Also changes the JVM default locale, which affects later formatting done without an
        // explicit Locale.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // The current configuration is copied so that only the locale differs in the new one.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The given context's resources are left as they were here, so the caller must use the
            // returned context.
            return context.createConfigurationContext(config);
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }
}
