/*
 * Stand-in for BGABanner (cn.bingoogolapple:bga-banner), the image carousel of the home screen.
 * It shows the given drawables one after another, a new one every 3 seconds while it is on
 * screen. Only setData(BGALocalImageSize, ScaleType, int...) that the app calls.
 */
package cn.bingoogolapple.bgabanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BGABanner extends FrameLayout {
    private static final long AUTO_PLAY_INTERVAL = 3000;

    /**
     * The library's banner pages through its images in a swipeable ViewPager; this stub swaps them
     * in one ImageView and has no swiping.
     */
    private final ImageView mImageView;
    private int[] mResIds = new int[0];
    private int mCurrent;

    private final Runnable mAutoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (mResIds.length > 1) {
                mCurrent = (mCurrent + 1) % mResIds.length;
                mImageView.setImageResource(mResIds[mCurrent]);
                postDelayed(this, AUTO_PLAY_INTERVAL);
            }
        }
    };

    public BGABanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setData(BGALocalImageSize localImageSize, ImageView.ScaleType scaleType, int... resIds) {
        removeCallbacks(mAutoPlayTask);
        mResIds = resIds;
        mCurrent = 0;
        mImageView.setScaleType(scaleType);
        mImageView.setMaxWidth(localImageSize.getMaxWidth());
        mImageView.setMaxHeight(localImageSize.getMaxHeight());
        if (resIds.length > 0) {
            mImageView.setImageResource(resIds[0]);
            postDelayed(mAutoPlayTask, AUTO_PLAY_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mAutoPlayTask);
        super.onDetachedFromWindow();
    }
}
