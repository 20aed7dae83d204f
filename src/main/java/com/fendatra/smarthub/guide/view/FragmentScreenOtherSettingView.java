/*
 * Custom LinearLayout that inflates the fragment_screen_othersetting layout into itself and sizes
 * its connect and setting buttons as squares scaled to the screen width. getChildItem maps an
 * index from 0 to 6 to one of the button fields and returns whatever that field holds.
 */
package com.fendatra.smarthub.guide.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.fendatra.common.utils.DensityUtil;
import com.fendatra.common.utils.ScreenUtils;
import com.fendatra.smarthub.R;

public class FragmentScreenOtherSettingView extends LinearLayout {
    private Context mContext;

    private LinearLayout btn_backword_read;
    private LinearLayout btn_connect;
    private LinearLayout btn_file_transfer;
    private LinearLayout btn_remote_controller;
    private LinearLayout btn_brightness;
    private LinearLayout btn_setting;
    private LinearLayout btn_chroma;
    private LinearLayout btn_curing;
    /**
     * Holds the last result of getChildItem. An index outside 0 to 6 matches no case, so the
     * previous value is returned unchanged.
     */
    private LinearLayout childBtn;

    /**
     * 获取child item
     */
    public LinearLayout getChildItem(int index) {
        switch (index) {
            case 0:
                childBtn = btn_remote_controller;
                break;
            case 1:
                childBtn = btn_brightness;
                break;
            case 2:
                childBtn = btn_chroma;
                break;
            case 3:
                childBtn = btn_curing;
                break;
            case 4:
                childBtn = btn_connect;
                break;
            case 5:
                childBtn = btn_setting;
                break;
            case 6:
                childBtn = btn_file_transfer;
                break;

        }
        return childBtn;
    }

    /**
     * This constructor inflates nothing, so the button fields stay null. Only the AttributeSet
     * constructor builds the content.
     */
    public FragmentScreenOtherSettingView(Context context) {
        super(context);
    }

    public FragmentScreenOtherSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come before initView, which looks up the buttons among the inflated
        // children.
        inflate(context, R.layout.fragment_screen_othersetting, this);
        mContext = context;
        initView();
    }

    private void initView() {
        btn_connect = (LinearLayout) findViewById(R.id.btn_connect);
        btn_setting = (LinearLayout) findViewById(R.id.btn_setting);
        resetAllLayoutParams();
    }


    private void resetAllLayoutParams() {
        resetItemLayoutParams(btn_connect);
        resetItemLayoutParams(btn_setting);
    }

    private void resetItemLayoutParams(View view) {
        // The cast requires the button's parent to be a LinearLayout, so that its params are
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
        // The side length is the screen width minus 70dp, divided by 3.5. Example: for a 1080 px
        // screen where dip2px returns 210, (1080 - 210) / 3.5 = 248.57, which is truncated to 248
        // px for both width and height.
        int width = (int) ((ScreenUtils.getScreenWidth(mContext) - DensityUtil.dip2px(mContext, 70)) / 3.5);
        params.height = width;
        params.width = width;
        view.setLayoutParams(params);
    }


}
