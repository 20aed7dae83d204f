/*
 * Drop-down menu popup: it inflates a menu layout, routes taps on its five items through its own
 * onClick, and reports each tap as an integer code to one OnSelectItemListener. While the popup is
 * built or shown, the host activity's window alpha is lowered to 0.8 with FLAG_DIM_BEHIND set, and
 * the dismiss listener puts the alpha back to 1. The context must be an Activity, because
 * initWindow and showAtBottom cast it.
 */
package com.fendatra.smarthub.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fendatra.smarthub.R;

public class MorePopWindow extends PopupWindow implements View.OnClickListener {

    private Context context;
    private OnSelectItemListener listener;

    public static final int POP_WINDOW_ITEM_1 = 1;
    public static final int POP_WINDOW_ITEM_2 = 2;
    public static final int POP_WINDOW_ITEM_3 = 3;
    public static final int POP_WINDOW_ITEM_4 = 4;
    public static final int POP_WINDOW_ITEM_5 = 5;
    public static final int POP_WINDOW_ITEM_6 = 6;

    public MorePopWindow(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    /**
     * Receives one of the POP_WINDOW_ITEM_* codes each time a menu item is tapped.
     */
    public interface OnSelectItemListener {
        void selectItem(int operation);
    }

    private void initialize() {
        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_more, null);
        view.findViewById(R.id.ad_search).setOnClickListener(this);
        view.findViewById(R.id.ad_info).setOnClickListener(this);
        view.findViewById(R.id.ad_chinese).setOnClickListener(this);
        view.findViewById(R.id.ad_english).setOnClickListener(this);
        // last_line and ad_log are forced visible whatever the layout says, and ad_log joins the
        // click routing.
        View last_line = view.findViewById(R.id.last_line);
        View ad_log = view.findViewById(R.id.ad_log);
        last_line.setVisibility(View.VISIBLE);
        ad_log.setVisibility(View.VISIBLE);
        ad_log.setOnClickListener(this);
        setContentView(view);

        initWindow();
    }

    private void initWindow() {
        setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // A transparent background; together with the focusable and outside-touchable settings, a
        // touch outside the popup dismisses it.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        // 设置pop窗体显示时，背景半透明
        backgroundAlpha((Activity) context, 0.8f);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // 设置pop窗体显示消失，屏幕背景不透明
                backgroundAlpha((Activity) context, 1f);
            }
        });
    }

    /**
     * Sets the whole activity window's alpha: 0.8 makes the activity behind the popup partly
     * transparent and 1 makes it fully opaque again.
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }

    public void showAtBottom(View parent) {
        // Offset is half the difference between the anchor's width and the width this popup was
        // given, made non-negative; e.g. anchor 600 and width 400 give 100.
        int offsetX = Math.abs((parent.getWidth() - this.getWidth()) / 2);
        int offsetY = 0;
        // Each showing dims the screen again; the dismiss listener undoes it.
        backgroundAlpha((Activity) context, 0.8f);
        this.showAsDropDown(parent, offsetX, offsetY);
    }


    public void setOnSelectItemListener(OnSelectItemListener listener) {
        this.listener = listener;
    }

    /**
     * item 点击事件
     */
    @Override
    public void onClick(View view) {
        // Each item maps to a fixed code (search 2, info 3, chinese 4, english 5, log 6); taps are
        // ignored when no listener is set, and the popup is not dismissed here.
        int id = view.getId();
        if (id == R.id.ad_search) {
            if (listener != null) {
                listener.selectItem(POP_WINDOW_ITEM_2);
            }
        } else if (id == R.id.ad_info) {
            if (listener != null) {
                listener.selectItem(POP_WINDOW_ITEM_3);
            }
        } else if (id == R.id.ad_chinese) {
            if (listener != null) {
                listener.selectItem(POP_WINDOW_ITEM_4);
            }
        } else if (id == R.id.ad_english) {
            if (listener != null) {
                listener.selectItem(POP_WINDOW_ITEM_5);
            }
        } else if (id == R.id.ad_log) {
            if (listener != null) {
                listener.selectItem(POP_WINDOW_ITEM_6);
            }
        }
    }
}
