/*
 * Shows a four-page pager (screen, controller, file and device fragments) under a row of four
 * clickable tabs. onCreate binds the tabs first, then builds the fragment list that the inner
 * adapter serves by position. A tab click resets every label to black, moves the pager to that
 * tab's page and paints that label orange. Page selections go to a listener that builds a cursor
 * translation from the shared currIndex and then stores the new index. Destroying the activity
 * clears a static flag on MainActivity.
 */
package com.fendatra.smarthub.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.guide.view.LazyViewPager;

import java.util.ArrayList;

public class GuideActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "GuideActivity";
    private LinearLayout mScreenLinearLayout;
    private LinearLayout mControllerLinearLayout;
    private LinearLayout mFileLinearLayout;
    private LinearLayout mDeviceLinearLayout;
    private TextView mScreenText;
    private TextView mControllerText;
    private TextView mFileText;
    private TextView mDeviceText;
    private ImageView mCursor;

    /**
     * Together with bmpWidth, this sets the per-tab step of the cursor animation, as 2 * offset +
     * bmpWidth.
     */
    private int offset = 0;//动画图片偏移量
    /**
     * Read as the animation start and then overwritten by the page listener, so it always holds
     * the last selected page.
     */
    private int currIndex = 0;//当前页卡编号
    private int bmpWidth;//动画图片宽度

    private LazyViewPager mViewPager;//页卡内容
    private ArrayList<Fragment> mFragments;

    private ScreenFragment mScreenFragment;
    private ControllerFragment mControllerFragment;
    private FileFragment mFileFragment;
    private DeviceFragment mDeviceFragment;

    ControllerFragment.SetIsCanScrollCallback mCallback = new ControllerFragment.SetIsCanScrollCallback() {
        @Override
        public void setIsCanScroll(boolean isCanScroll) {
        }
    };

    /**
     * Lets the controller fragment ask the activity to detach it. commit() only schedules the
     * transaction, so the detach takes effect after this method returns, not inside it.
     */
    ControllerFragment.DetachCallback mDetachCallback = new ControllerFragment.DetachCallback() {


        @Override
        public void Detach() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.detach(mControllerFragment);
            fragmentTransaction.commit();
            Log.i(TAG, "onDestroyView: " + "fragmentTransaction.detach(mControllerFragment);");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before the two init calls, because both look up views by id and
        // would get null otherwise.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_guide);
        InitTextView();
        InitViewPager();
    }


    private void InitViewPager() {
        mViewPager = (LazyViewPager) findViewById(R.id.viewpager);
        mScreenFragment = new ScreenFragment();
        mControllerFragment = new ControllerFragment();
        mFileFragment = new FileFragment();
        mDeviceFragment = new DeviceFragment();

        // The insertion order fixes page indices 0 to 3, which the hard-coded setCurrentItem
        // values in onClick and the adapter's getItem depend on.
        mFragments = new ArrayList<Fragment>();
        mFragments.add(mScreenFragment);
        mFragments.add(mControllerFragment);
        mFragments.add(mFileFragment);
        mFragments.add(mDeviceFragment);

        MyPagerAdapter mPagerAdapter= new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(0);//当前页面
        mViewPager.setOffscreenPageLimit(0);//页卡缓存数
        mViewPager.setPageMargin(2);//页卡内容的外边距

        // The field listener is attached here, so every page selection, from a swipe or from a tab
        // click, updates currIndex.
        mViewPager.setOnPageChangeListener(MyOnPageChangeListener);
    }


    private void InitImageView() {
    }

    private void InitTextView() {

        mScreenLinearLayout = (LinearLayout) findViewById(R.id.guide_screen);
        mControllerLinearLayout = (LinearLayout) findViewById(R.id.guide_controller);
        mFileLinearLayout = (LinearLayout) findViewById(R.id.guide_file);
        mDeviceLinearLayout = (LinearLayout) findViewById(R.id.guide_device);

        mScreenText = (TextView) findViewById(R.id.guide_screen_text);
        // Page 0 is selected at start-up, so the screen label begins orange while the others keep
        // their layout colour.
        int siteColor = Color.parseColor("#FF8200");
        mScreenText.setTextColor(siteColor);
        mControllerText = (TextView) findViewById(R.id.guide_controller_text);
        mFileText = (TextView) findViewById(R.id.guide_file_text);
        mDeviceText = (TextView) findViewById(R.id.guide_device_text);

        mScreenLinearLayout.setOnClickListener(this);
        mControllerLinearLayout.setOnClickListener(this);
        mFileLinearLayout.setOnClickListener(this);
        mDeviceLinearLayout.setOnClickListener(this);

    }

    /**
     * The tabs share this single listener and are told apart by view id. Clearing all labels
     * before colouring one ensures that only the clicked tab stays highlighted.
     */
    @Override
    public void onClick(View view) {
        //切换页卡
        int index = view.getId();
        //统一为默认颜色
        updateGuideView();
        //更改选中的文字颜色
        int siteColor = Color.parseColor("#FF8200");
        // An id that matches none of the four tabs changes no page and no colour, but the labels
        // have already been reset to black.
        if (index == R.id.guide_screen) {
            mViewPager.setCurrentItem(0);
            mScreenText.setTextColor(siteColor);
        } else if (index == R.id.guide_controller) {
            mViewPager.setCurrentItem(1);
            mControllerText.setTextColor(siteColor);
        } else if (index == R.id.guide_file) {
            mViewPager.setCurrentItem(2);
            mFileText.setTextColor(siteColor);
        } else if (index == R.id.guide_device) {
            mViewPager.setCurrentItem(3);
            mDeviceText.setTextColor(siteColor);
        }
        Log.i(TAG, "onClick: getSupportFragmentManager().getBackStackEntryCount() " + getSupportFragmentManager().getBackStackEntryCount());
    }

    //重置默认颜色
    private void updateGuideView() {
        //将文字转换为默认颜色
        int siteColor = Color.parseColor("#000000");
        mScreenText.setTextColor(siteColor);
        mControllerText.setTextColor(siteColor);
        mFileText.setTextColor(siteColor);
        mDeviceText.setTextColor(siteColor);
    }


    //定义ViewPager适配器
    class MyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The fragment manager passed in must be the activity's support manager, since the adapter
         * adds and removes the page fragments through it.
         */
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Always 4, as the list is filled once in InitViewPager and never changed.
            return mFragments.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return super.isViewFromObject(view, object);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

    }

    //页卡切换监听
    LazyViewPager.OnPageChangeListener MyOnPageChangeListener = new LazyViewPager.OnPageChangeListener() {
        // Evaluated once when the activity object is constructed, before onCreate. At that point
        // offset is 0 and bmpWidth is 0, so the step is 0 and does not follow later changes to
        // either field.
        private int tapWidth = 2 * offset + bmpWidth;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Runs from the old page's X position to the new one's. For example, with a step of w,
            // going from page 1 to page 3 moves from w to 3w. It must read currIndex before the
            // next line replaces it.
            Animation animation = new TranslateAnimation(tapWidth * currIndex, tapWidth * position, 0, 0);//平移动画
            currIndex = position;
            animation.setFillAfter(true);//动画终止时停留在最后一帧，不然会回到没有执行前的状态
            animation.setDuration(250);//动画持续时间0.25秒
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Uses the same construction-time formula as the field listener, so it likewise takes
         * offset and bmpWidth as they are when this object is created.
         */
        private int tapWidth = 2 * offset + bmpWidth;

        public MyOnPageChangeListener() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Animation animation = new TranslateAnimation(tapWidth * currIndex, tapWidth * position, 0, 0);//平移动画
            currIndex = position;
            animation.setFillAfter(true);//动画终止时停留在最后一帧，不然会回到没有执行前的状态
            animation.setDuration(250);//动画持续时间0.25秒
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        // Resets the shared static MainActivity flag, so it no longer reads true once this
        // activity has been destroyed.
        MainActivity.isStartSmartLedActivity = false;
    }
}
