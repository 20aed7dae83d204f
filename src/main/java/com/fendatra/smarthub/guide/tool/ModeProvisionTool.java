/*
 * Singleton that turns a display mode name written in any of four languages into the matching name
 * for the stored Context. initModeProvisionTool stores a Context, installs ContextUtil once, and
 * loads four name arrays. getModeWithString then compares its input against the same index in each
 * array and, on a match, returns the string resource for that index through the stored Context.
 * The init call must come before any lookup, because the arrays and Context start as null.
 */
package com.fendatra.smarthub.guide.tool;

import android.content.Context;
import android.util.Log;

import com.fendatra.smarthub.R;
import com.fendatra.smarthub.util.ContextUtil;

public class ModeProvisionTool {

    private static final String TAG = "ModeProvisionTool";
    /**
     * Parallel arrays where the same index holds one mode's name in each language.
     * getModeWithString reads indices 0 to 8, so each array must hold at least nine entries.
     */
    private String[] mModeNames_zh_rCN, mModeNames_zh_rTW, mModeNames_en, mModeNames_ja;
    private Context mContext;
    /**
     * Set only after ContextUtil.install succeeds, so a failed install is tried again on the next
     * init call while a successful one is not repeated.
     */
    private boolean initContextUtil = false;

    /**
     * Private, so the only instance is the one created by ModeProvisionToolHolder.
     */
    private ModeProvisionTool() {

    }

    public static ModeProvisionTool getInstance() {
        return ModeProvisionToolHolder.mInstance;
    }

    /*
     * 函数描述：ModeProvisionTool函数进行初始化，加载各语言的模式名称
     * 参数：mContext：Context
     * 返回：无
     */
    public void initModeProvisionTool(Context mContext) {
        Log.i(TAG, "ModeProvisionTool: ");

        // Kept for getModeWithString, which resolves its result strings through this Context, so a
        // later init call with another Context changes where those strings come from.
        this.mContext = mContext;
        if (!initContextUtil) {
            try {
                ContextUtil.install(mContext);
                initContextUtil = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mModeNames_zh_rCN = ContextUtil.getStringArray(R.array.display_mode_names_family_zh_rCN);
        mModeNames_zh_rTW = ContextUtil.getStringArray(R.array.display_mode_names_family_zh_rTW);
        mModeNames_en = ContextUtil.getStringArray(R.array.display_mode_names_family_en);
        mModeNames_ja = ContextUtil.getStringArray(R.array.display_mode_names_family_ja);

    }

    /*
     * 函数描述：将任一语言的模式名称转换成当前语言的标准名称，无匹配时原样返回
     * 参数：modeName：String   当前的模式命名
     * 返回：String   标准模式命名
     */
    public String getModeWithString(String modeName) {
        Log.i(TAG, "getModeWithString: 输入参数 " + modeName);
        // Defaults to the input, so a name found in no array is returned unchanged.
        String finalMode = modeName;
        // The nine checks are separate ifs, not else-ifs, so all of them run and a name present at
        // two indices takes the later index. equals is called on modeName, so a null input throws
        // NullPointerException. Example: an input equal to mModeNames_ja[1] fails this check,
        // matches the next one and yields the mode_movie string.
        if (modeName.equals(mModeNames_zh_rCN[0]) || modeName.equals(mModeNames_zh_rTW[0]) || modeName.equals(mModeNames_en[0]) || modeName.equals(mModeNames_ja[0])) {
            finalMode = mContext.getString(R.string.mode_standard);
        }
        if (modeName.equals(mModeNames_zh_rCN[1]) || modeName.equals(mModeNames_zh_rTW[1]) || modeName.equals(mModeNames_en[1]) || modeName.equals(mModeNames_ja[1])) {
            finalMode = mContext.getString(R.string.mode_movie);
        }
        if (modeName.equals(mModeNames_zh_rCN[2]) || modeName.equals(mModeNames_zh_rTW[2]) || modeName.equals(mModeNames_en[2]) || modeName.equals(mModeNames_ja[2])) {
            finalMode = mContext.getString(R.string.mode_high_dynamic);
        }
        if (modeName.equals(mModeNames_zh_rCN[3]) || modeName.equals(mModeNames_zh_rTW[3]) || modeName.equals(mModeNames_en[3]) || modeName.equals(mModeNames_ja[3])) {
            finalMode = mContext.getString(R.string.mode_sports);
        }
        if (modeName.equals(mModeNames_zh_rCN[4]) || modeName.equals(mModeNames_zh_rTW[4]) || modeName.equals(mModeNames_en[4]) || modeName.equals(mModeNames_ja[4])) {
            finalMode = mContext.getString(R.string.mode_game);
        }
        if (modeName.equals(mModeNames_zh_rCN[5]) || modeName.equals(mModeNames_zh_rTW[5]) || modeName.equals(mModeNames_en[5]) || modeName.equals(mModeNames_ja[5])) {
            finalMode = mContext.getString(R.string.mode_real_producer);
        }
        if (modeName.equals(mModeNames_zh_rCN[6]) || modeName.equals(mModeNames_zh_rTW[6]) || modeName.equals(mModeNames_en[6]) || modeName.equals(mModeNames_ja[6])) {
            finalMode = mContext.getString(R.string.mode_soft_producer);
        }
        if (modeName.equals(mModeNames_zh_rCN[7]) || modeName.equals(mModeNames_zh_rTW[7]) || modeName.equals(mModeNames_en[7]) || modeName.equals(mModeNames_ja[7])) {
            finalMode = mContext.getString(R.string.mode_cinema_producer);
        }
        if (modeName.equals(mModeNames_zh_rCN[8]) || modeName.equals(mModeNames_zh_rTW[8]) || modeName.equals(mModeNames_en[8]) || modeName.equals(mModeNames_ja[8])) {
            finalMode = mContext.getString(R.string.mode_meeting_producer);
        }
        Log.i(TAG, "getModeWithString: 输出参数 " + finalMode);
        return finalMode;
    }

    /**
     * The JVM creates mInstance when this class is first used, which is the first getInstance
     * call. Class initialization guarantees this creation happens once, even across threads.
     */
    private static class ModeProvisionToolHolder {
        private static ModeProvisionTool mInstance = new ModeProvisionTool();
    }
}
