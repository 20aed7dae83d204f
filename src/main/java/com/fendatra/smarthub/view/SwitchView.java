/*
 * Keeps one boolean that both drawing and clicking use. onDraw takes the track colour and knob
 * side from it. performClick flips it, notifies the listener and then runs the normal click
 * handling. When the layout sets no exact size, the view measures 48 by 28 dp.
 */
package com.fendatra.smarthub.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fendatra.common.utils.DensityUtil;

/**
 * 开关控件：点击切换开/关并通知监听；setOpened 只改变显示状态，不通知监听
 */
public class SwitchView extends View {

    private boolean isOpened = false;
    private OnStateChangedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final int colorOn = Color.parseColor("#FF8200");
    private final int colorOff = Color.parseColor("#999999");

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so that taps reach performClick even without an OnClickListener.
        setClickable(true);
    }

    public void setOpened(boolean opened) {
        isOpened = opened;
        invalidate();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips and the listener runs before super.performClick, so an OnClickListener
        // on the view already sees the new state.
        isOpened = !isOpened;
        invalidate();
        if (mListener != null) {
            mListener.onCheckedChanged(this, isOpened);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content 时默认 48dp x 28dp
        int width = resolveSize(DensityUtil.dip2px(getContext(), 48), widthMeasureSpec);
        // resolveSize keeps an exact size and caps the default by an at-most limit. With 28 dp at
        // density 3 (84 px) and an at-most limit of 60 px, the height becomes 60.
        int height = resolveSize(DensityUtil.dip2px(getContext(), 28), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // r is half the height, so both ends of the track are full semicircles.
        float r = h / 2;
        // 轨道：开为橙色，关为灰色
        mPaint.setColor(isOpened ? colorOn : colorOff);
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        // 滑块：开在右侧，关在左侧
        mPaint.setColor(Color.WHITE);
        // The knob centre sits r from the right edge when on and r from the left edge when off.
        // For 144 by 84 px, r is 42, so cx is 102 on and 42 off.
        float cx = isOpened ? w - r : r;
        // The knob radius r - h/10 leaves a margin of h/10 inside the track. For h = 84 that is 42
        // - 8.4 = 33.6.
        canvas.drawCircle(cx, r, r - h / 10, mPaint);
    }

    public interface OnStateChangedListener {
        void onCheckedChanged(SwitchView view, boolean isChecked);
    }
}
