/*
 * A plain View with only the XML inflation constructor, so it draws nothing of its own.
 */
package com.fendatra.smarthub.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条（仅作文件列表 ViewHolder 的字段类型）
 */
public class CircleProgressView extends View {

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
