/*
 * A ViewPager with both standard constructors, so it works from code and from layout XML. The
 * nested OnPageChangeListener adds nothing to ViewPager's, so any implementation of it is also a
 * standard listener.
 */
package com.fendatra.smarthub.guide.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * GuideActivity 的页卡容器：ViewPager，带自己的页卡切换监听接口
 */
public class LazyViewPager extends ViewPager {

    public LazyViewPager(Context context) {
        super(context);
    }

    /**
     * Used when the pager is inflated from a layout.
     */
    public LazyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 页卡切换监听，通过 setOnPageChangeListener 注册
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }
}
