/*
 * Declares string constants for a language key, its English and Chinese values, and a change-time
 * key.
 */
package com.fendatra.smarthub.constant;

public class LangConstant {

    public static final String LANG_KEY = "language";
    public static final String LANG_ENGLISH = "english";
    public static final String LANG_CHINESE = "chinese";
    public static final String CHANGE_LANG_TIME = "changLanguageTime";
}
