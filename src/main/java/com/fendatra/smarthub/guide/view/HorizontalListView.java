/*
 * A plain View that only passes the inflation constructor through; it measures and draws as View
 * does.
 */
package com.fendatra.smarthub.guide.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向列表（仅作 ScreenFragment 的字段类型）
 */
public class HorizontalListView extends View {

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
