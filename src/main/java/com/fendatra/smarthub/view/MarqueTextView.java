/*
 * Text view that always reports itself focused, so a marquee ellipsize keeps scrolling.
 */
package com.fendatra.smarthub.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 用于实现文本的滚动播放，如果需要实现，必须在TextView中设置如下的属性：
 * android:singleLine="true"
 * android:ellipsize="marquee"
 * android:marqueeRepeatLimit="marquee_forever"
 * android:focusable="true"
 * android:focusableInTouchMode="true"
 */
public class MarqueTextView extends AppCompatTextView {

    public MarqueTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public MarqueTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public MarqueTextView(Context context){
        super(context);
    }

    /**
     * TextView runs its marquee only while focused or selected; answering true keeps the text
     * scrolling even when another view holds the real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
