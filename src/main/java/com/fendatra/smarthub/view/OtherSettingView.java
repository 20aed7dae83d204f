/*
 * Settings panel view that inflates a layout of setting buttons and sizes four of them as squares
 * scaled to the screen width. getChildItem maps an index to one of the button fields so callers
 * can reach a specific entry.
 */
package com.fendatra.smarthub.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.fendatra.common.utils.DensityUtil;
import com.fendatra.common.utils.ScreenUtils;
import com.fendatra.smarthub.R;

public class OtherSettingView extends LinearLayout {

    private Context mContext;
    private LinearLayout btn_chroma, btn_curing, btn_brightness, btn_remote_controller, btn_connect, btn_backword_read, btn_setting, btn_file_transfer;
    private LinearLayout childBtn;

    /**
     * Indices 0 to 6 select a field; any other index leaves childBtn unchanged, so the result is
     * whatever the previous call returned, or null before any match.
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
            default:
                break;
        }
        return childBtn;
    }

    public OtherSettingView(Context context) {
        super(context);
    }


    /**
     * Only this constructor, the one used when the view is inflated from XML, loads the layout and
     * sizes the items; the one-argument constructor leaves the view empty.
     */
    public OtherSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_othersetting, this);
        mContext = context;
        initView();
    }

    private void initView() {
        btn_remote_controller = (LinearLayout) findViewById(R.id.btn_remote_controller);
        btn_connect = (LinearLayout) findViewById(R.id.btn_connect);
        btn_setting = (LinearLayout) findViewById(R.id.btn_setting);
        btn_file_transfer = (LinearLayout) findViewById(R.id.btn_file_transfer);
        resetAllLayoutParams();
    }

    private void resetAllLayoutParams() {
        resetItemLayoutParams(btn_connect);
        resetItemLayoutParams(btn_setting);
        resetItemLayoutParams(btn_remote_controller);
        resetItemLayoutParams(btn_file_transfer);
    }


    private void resetItemLayoutParams(View view) {
        // The cast requires the item's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
        int screenWidth = ScreenUtils.getScreenWidth(mContext) - DensityUtil.dip2px(mContext, 70);
        // Each item is a square of (screen width minus 70 dp) / 3.5, truncated; e.g. 1080 px with
        // a 70 dp conversion of 210 px gives 870 / 3.5 = 248.
        int itemSize = (int) (screenWidth / 3.5);
        params.height = params.width = itemSize;
        view.setLayoutParams(params);
    }

}
