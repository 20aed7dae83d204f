/*
 * Popup for entering a custom resolution as separate horizontal and vertical values: it inflates a
 * layout with two EditTexts and a save button, gives the caller's click listener to that button,
 * and sizes itself to 80% of the display width with content height. The two EditTexts are public
 * so the holder can read them; the button is private.
 */
package com.fendatra.smarthub.view;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.fendatra.smarthub.R;

public class ResolutionCustomPopWindow extends PopupWindow {

    private View view;
    private Context mContext;
    public EditText horizontal_resolution, vertical_resolution;
    private Button btn_save_pop;

    public ResolutionCustomPopWindow(Activity context, View.OnClickListener itemsOnClick) {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.popupwindow_resolution_custom, null);
        horizontal_resolution = (EditText) view.findViewById(R.id.horizontal_resolution);
        vertical_resolution = (EditText) view.findViewById(R.id.vertical_resolution);
        btn_save_pop = (Button) view.findViewById(R.id.btn_save_pop);
        // 设置按钮监听
        btn_save_pop.setOnClickListener(itemsOnClick);
        this.setOutsideTouchable(true);
        this.setContentView(view);
        Display d = context.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Width is 80% of the display width, truncated: a 1080 px display gives 864.
        this.setWidth((int) (d.getWidth() * 0.8));
        // 设置弹出窗体可获取焦点
        this.setFocusable(true);
    }
}
