/*
 * Draws a 270-degree white arc and turns it by moving the arc's start angle. A ValueAnimator
 * stores each new angle and invalidates the view, and onDraw reads that angle. startAnim always
 * stops any running animator first. stopAnim leaves the arc at its last angle.
 */
package com.fendatra.smarthub.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 加载动画：一段旋转的圆弧，startAnim 开始转动，stopAnim 停止。
 */
public class LoadingView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mStartAngle = 0f;
    private ValueAnimator mAnimator;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
        // The stroke is 4 dp, scaled by density: 12 px on a density-3 screen.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the whole stroke inside the view. For a 100 px view
        // with a 12 px stroke, the arc's box runs from 6 to 94.
        float inset = mPaint.getStrokeWidth() / 2;
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The 270-degree sweep leaves a 90-degree gap, which makes the rotation visible. useCenter
        // false draws only the arc, not a wedge.
        canvas.drawArc(mRect, mStartAngle, 270f, false, mPaint);
    }

    public void startAnim() {
        // Cancels any earlier animator, so repeated calls do not stack two sources of updates.
        stopAnim();
        mAnimator = ValueAnimator.ofFloat(0f, 360f);
        mAnimator.setDuration(1000);
        // Goes from 0 to 360 in 1000 ms at constant speed, one turn per second, and ends only
        // through stopAnim.
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mStartAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopAnim() {
        if (mAnimator != null) {
            // Cancelling stops the updates. mStartAngle keeps its last value, so the arc stays
            // where it was.
            mAnimator.cancel();
            mAnimator = null;
        }
    }
}
