/*
 * Runs the main guide screen: four fragment pages in a ViewPager2 that change only when one of
 * four tab bars is clicked, plus tracking of the BLE link to a device. Connection events from
 * LeProxy arrive as local broadcasts and update the shared static state, the fragments' Bluetooth
 * icons, the "bleStatus" LiveDatabus value and the loading dialog. After a disconnect, a reconnect
 * dialog is shown, and what its button does depends on BleDisconnectTips. When a fragment calls
 * sendInfo, a scan starts; once it finds MainActivity.gBleAddress, the activity connects and sends
 * the phone's Bluetooth name on a background thread, retrying up to 15 times. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.fendatra.smarthub.guide;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.BaseActivity;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.SendSelfInfo;
import com.fendatra.smarthub.bluetooth.ble.LeProxy;
import com.fendatra.smarthub.guide.tool.ModeProvisionTool;
import com.fendatra.smarthub.guide.view.LazyViewPager;
import com.fendatra.smarthub.guide.view.reConnectBleDialog;
import com.fendatra.smarthub.livedatabus.LiveDatabus;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.view.LoadingDialog;
import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The public static fields are process-wide connection state that other classes can read or set,
 * such as BleDisconnectTips before a disconnect.
 */
public class GuideTwoActivity extends BaseActivity implements View.OnClickListener, SendSelfInfo {

    //应答判断提示蓝牙断开类型
    public static int BleDisconnectTips = 0;
    //Le代理类
    public static LeProxy gLeProxy = LeProxy.getInstance();
    //当前蓝牙连接状态
    public static boolean gBleConnected = false;
    //当前连接蓝牙地址
    public static String gBleAddress = "";
    //上次连接蓝牙地址
    public static String gLastConnectedBleAddress = "";
    public static String LAST_CONNECTED_BLE_ADDRESS = "bleAddress";
    public static final String PLATFORM_SMARTLED = "ABS20TR01";
    public static String gPlatform="";
    public static boolean gHasTips=false;

    private ImageView mScreenImg, mControllerImg, mFileImg, mDeviceImg;
    private TextView mScreenText, mControllerText, mFileText, mDeviceText;

    private ViewPager2 mViewPager;
    private ArrayList<Fragment> mFragments;
    private int offset = 0;// 动画图片偏移量
    private int currIndex = 0;// 当前页卡编号
    private int bmpWidth; // 动画图片宽度
    private LinearLayout mScreenLinearLayout, mControllerLinearLayout, mFileLinearLayout, mDeviceLinearLayout;
    /**
     * Message code that the delayed handler message uses to dismiss the loading dialog 3 s after
     * showHandleing.
     */
    private final static int MSG_CLOSE_HANDLING = 2;
    private LoadingDialog loadingDialog;
    /**
     * orange marks the selected tab's text; white is used for every unselected tab.
     */
    private int orange = Color.parseColor("#FF8200");
    private int black = Color.parseColor("#000000");
    private int white = Color.parseColor("#FFFFFF");
    /**
     * Send attempts made by sendSelfBLEInfo in the current run; it is reset to 0 before each
     * scan-triggered run and after a success.
     */
    private int tryCount = 0;
    /**
     * These are the same instances the pager adapter serves, so icon updates made through these
     * fields reach the visible pages.
     */
    private ScreenFragment mScreenFragment;
    private ControllerFragment mControllerFragment;
    private FileFragment mFileFragment;
    private DeviceFragment mDeviceFragment;
    /**
     * The single callback handed to every fragment; calling it starts the reconnect scan.
     */
    private SendSelfInfo sendSelfInfo;

    private static final String TAG = "GuideTwoActivity";
    /*------------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_guide2);
        // Tab views are bound before the pager is built, and the receiver is registered only after
        // both, so a broadcast cannot reach unbound views.
        InitTextView();
        InitViewPager();

        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        ModeProvisionTool.getInstance().initModeProvisionTool(this);
    }

    /**
     * Each action here must match a case string in mLocalReceiver exactly, or that event is
     * received but ignored.
     */
    private IntentFilter makeFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return filter;
    }

    /**
     * Every branch ends with closeHandleing, so a loading dialog opened by a reconnect attempt is
     * dismissed whatever the outcome.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //连接上的蓝牙地址
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // An intent with no action throws NullPointerException here instead of falling through
            // the switch.
            switch (Objects.requireNonNull(intent.getAction())) {
                // Only this branch records the address; the fragment icons are not switched on
                // here but when services are discovered.
                case ".LeProxy.ACTION_GATT_CONNECTED":
                    //蓝牙连接成功
                    gBleAddress = address;
                    gBleConnected = true;
                    ToastUtils.showShort(GuideTwoActivity.this, R.string.ble_success_connect);
                    Log.i(TAG, "onReceive: 设备连接成功");
                    //广播目前连接状态
                    LiveDatabus.getInstance().with("bleStatus", Boolean.class).setValue(true);
                    closeHandleing();
                    break;
                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                    Log.i(TAG, "onReceive: 广播关闭蓝牙图标");
                    gBleConnected = false;
                    mIvBleSetSelected(gBleConnected);
                    ToastUtils.showShort(GuideTwoActivity.this, R.string.ble_disconnected);
                    //广播目前连接状态
                    LiveDatabus.getInstance().with("bleStatus", Boolean.class).setValue(false);
                    // The dialog is created on each disconnect, and BleDisconnectTips decides what
                    // its button does.
                    showReConnectBleDialog();
                    closeHandleing();
                    break;
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    Log.i(TAG, "onReceive: 广播开启蓝牙图标");
                    gBleConnected = true;
                    mIvBleSetSelected(gBleConnected);
                    closeHandleing();
                    break;
                // Error and timeout only clear the flag and show a toast; no dialog is shown and
                // "bleStatus" is left unchanged.
                case ".LeProxy.ACTION_CONNECT_ERROR":
                    gBleConnected = false;
                    ToastUtils.showShort(GuideTwoActivity.this, R.string.ble_connection_failed);
                    closeHandleing();
                    break;
                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                    gBleConnected = false;
                    ToastUtils.showShort(GuideTwoActivity.this, R.string.ble_time_out);
                    closeHandleing();
                    break;
            }
        }
    };

    /**
     * @Description: 断开蓝牙后要进行重连
     */
    private void showReConnectBleDialog() {
        reConnectBleDialog mreConnectBleDialog = new reConnectBleDialog(GuideTwoActivity.this);
        switch (BleDisconnectTips) {
            case 0: {
                mreConnectBleDialog.setTextViewTips(getString(R.string.disconnect_ble_tips));
                mreConnectBleDialog.setOnDialogClickListener(new reConnectBleDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick() {
                        finish();
                    }
                });
                mreConnectBleDialog.show();
                break;
            }
            // The tip text is not set in this case, so the dialog keeps its own default text.
            case 1: {
                mreConnectBleDialog.setOnDialogClickListener(new reConnectBleDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick() {
                        // With no stored MainActivity address there is nothing to reconnect to, so
                        // the activity returns RESULT_RESCAN to its caller and closes.
                        if (!"".equals(MainActivity.gBleAddress)) {
                            showHandleing();
                            // Reconnection uses MainActivity's proxy and stored address, not this
                            // class's gBleAddress, and the loading dialog closes after 3 s or on
                            // the next broadcast.
                            MainActivity.gLeProxy.connect(MainActivity.gBleAddress, false);
                            Log.i(TAG, "onClick: 连接蓝牙");
                        } else {
                            setResult(ScreenFragment.RESULT_RESCAN, null);
                            finish();
                        }
                    }
                });
                mreConnectBleDialog.show();
                break;
            }
        }
        // The value is reset after every disconnect, so the next disconnect uses case 0 unless
        // something sets 1 again first.
        BleDisconnectTips = 0;
    }

    /**
     * Only the controller, file and device pages show a Bluetooth icon; the screen page is not
     * updated.
     */
    private void mIvBleSetSelected(boolean isConnect) {
        if (mControllerFragment != null) {
            mControllerFragment.iv_bluetoothSetSelected(isConnect);
        }
        if (mFileFragment != null) {
            mFileFragment.iv_bluetoothSetSelected(isConnect);
        }
        if (mDeviceFragment != null) {
            mDeviceFragment.iv_bluetoothSetSelected(isConnect);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * delayed close runs on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CLOSE_HANDLING://关闭轮询
                    closeHandleing();
                    break;
            }
        }
    };

    //显示等待框,默认3s，自动关闭
    private void showHandleing() {
        // Closing the previous dialog first keeps at most one loading dialog open from this
        // method.
        closeHandleing();

        loadingDialog = new LoadingDialog(GuideTwoActivity.this, getResources().getString(R.string.handling));
        loadingDialog.show();
        // Example: a call at time t closes the dialog at t+3000 ms, unless a connection broadcast
        // closes it earlier.
        mHandler.sendEmptyMessageDelayed(MSG_CLOSE_HANDLING, 3000);
    }

    /**
     * loadingDialog is not cleared, so later calls close the same dialog again.
     */
    private void closeHandleing() {
        if (loadingDialog != null) {
            loadingDialog.close();
        }
    }

    private void InitViewPager() {
        Log.i(TAG, "InitViewPager: ");
        // Starting the scan is the whole reconnect step; the connect and the name send follow from
        // mReconnectScanListener.
        sendSelfInfo = new SendSelfInfo() {
            @Override
            public void sendInfo() {
                LeScanner.startScan(mReconnectScanListener);
            }
        };
        mViewPager =
                findViewById(R.id.viewpager2);
        // Swiping is disabled, so pages change only through the tab clicks in onClick.
        mViewPager.setUserInputEnabled(false);
        mScreenFragment = new ScreenFragment(sendSelfInfo);
        mControllerFragment = new ControllerFragment(sendSelfInfo);
        mFileFragment = new FileFragment(sendSelfInfo);
        mDeviceFragment = new DeviceFragment(sendSelfInfo);
        mFragments = new ArrayList<Fragment>();
        // List order defines the page indexes 0 to 3 that onClick passes to setCurrentItem.
        mFragments.add(mScreenFragment);
        mFragments.add(mControllerFragment);
        mFragments.add(mFileFragment);
        mFragments.add(mDeviceFragment);

        mViewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // The adapter hands back the prebuilt instances instead of creating new ones, so
                // the fields above stay tied to the live pages.
                return mFragments.get(position);
            }

            @Override
            public int getItemCount() {
                return mFragments.size();
            }
        });
        mViewPager.setClipToPadding(false);
        mViewPager.setClipChildren(false);
        mViewPager.setCurrentItem(0, false);
        // Keeps the pager's default page caching.
        mViewPager.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);

    }


    /**
     * 系统重建的 Fragment（无参构造）经宿主走同一个 sendSelfInfo
     */
    @Override
    public void sendInfo() {
        // Requires InitViewPager to have run in onCreate, because that is where sendSelfInfo is
        // assigned.
        sendSelfInfo.sendInfo();
    }

    private void InitTextView() {
        Log.i(TAG, "InitTextView: ");
        mScreenLinearLayout = findViewById(R.id.guide_screen);
        mControllerLinearLayout = findViewById(R.id.guide_controller);
        mFileLinearLayout = findViewById(R.id.guide_file);
        mDeviceLinearLayout = findViewById(R.id.guide_device);

        mScreenText = findViewById(R.id.guide_screen_text);
        // The screen tab starts highlighted to match the pager's initial item 0.
        mScreenText.setTextColor(orange);
        mControllerText = findViewById(R.id.guide_controller_text);
        mFileText = findViewById(R.id.guide_file_text);
        mDeviceText = findViewById(R.id.guide_device_text);

        mScreenImg = findViewById(R.id.guide_screen_img);
        mScreenImg.setSelected(true);
        mControllerImg = findViewById(R.id.guide_controller_img);
        mFileImg = findViewById(R.id.guide_file_img);
        mDeviceImg = findViewById(R.id.guide_device_img);

        mScreenLinearLayout.setOnClickListener(this);
        mControllerLinearLayout.setOnClickListener(this);
        mFileLinearLayout.setOnClickListener(this);
        mDeviceLinearLayout.setOnClickListener(this);
    }

    private void InitImageView() {
    }

    @Override
    public void onClick(View v) {
        // The clicked tab's view ID picks the page: screen 0, controller 1, file 2, device 3.
        int id = v.getId();
        // Every tab is reset first, so only the clicked tab ends up orange and selected.
        updateGuideView();
        if (id == R.id.guide_screen) {
            Log.i(TAG, "onClick: guide_screen");
            mViewPager.setCurrentItem(0, false);
            mScreenImg.setSelected(true);
            mScreenText.setTextColor(orange);
        } else if (id == R.id.guide_controller) {
            Log.i(TAG, "onClick: guide_controller");
            mViewPager.setCurrentItem(1, false);
            mControllerImg.setSelected(true);
            mControllerText.setTextColor(orange);
        } else if (id == R.id.guide_file) {
            Log.i(TAG, "onClick: guide_file");
            mViewPager.setCurrentItem(2, false);
            mFileImg.setSelected(true);
            mFileText.setTextColor(orange);
        } else if (id == R.id.guide_device) {
            Log.i(TAG, "onClick: guide_device");
            mViewPager.setCurrentItem(3, false);
            mDeviceImg.setSelected(true);
            mDeviceText.setTextColor(orange);
        }
    }

    private void updateGuideView() {
        mScreenText.setTextColor(white);
        mControllerText.setTextColor(white);
        mFileText.setTextColor(white);
        mDeviceText.setTextColor(white);
        mScreenImg.setSelected(false);
        mControllerImg.setSelected(false);
        mFileImg.setSelected(false);
        mDeviceImg.setSelected(false);
    }


    /**
     * Serves pages from the same mFragments list by position.
     */
    class MyPagerAdapter extends FragmentStatePagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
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

    /**
     * LazyViewPager选择卡的事件监听器
     */
    LazyViewPager.OnPageChangeListener MyOnPageChangeListener = new LazyViewPager.OnPageChangeListener() {

        // Computed once, when the listener is created, from offset and bmpWidth at that moment;
        // for example, offset 10 and bmpWidth 50 give 70.
        private int tapWidth = offset * 2 + bmpWidth;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int index) {//index为页面切换后新的页面索引
            // Moving from page 1 to page 3 with tapWidth 70 builds a translation from x=70 to
            // x=210; currIndex is updated afterwards, so the next move starts from this page.
            Animation animation = new TranslateAnimation(
                    tapWidth * currIndex, tapWidth * index, 0, 0);//平移动画
            currIndex = index;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(250);
        }
    };

    /**
     * 为ViewPager选择卡添加事件监听器
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Same step width and animation rule as the LazyViewPager listener above, but for the
         * standard ViewPager callback.
         */
        private int tapWidth = offset * 2 + bmpWidth;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int index) {//index为页面切换后新的页面索引
            Animation animation = new TranslateAnimation(
                    tapWidth * currIndex, tapWidth * index, 0, 0);//平移动画
            currIndex = index;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(250);
        }
    }

    //  扫描到测试LED，尝试连接
    private final OnLeScanListener mReconnectScanListener = new OnLeScanListener() {
        @Override
        public void onScanStart() {
        }

        @Override
        public void onScanStop() {
        }

        @Override
        public void onLeScan(LeScanResult leScanResult) {

            BluetoothDevice device = leScanResult.getDevice();
            // Results without a device, or for any address other than MainActivity.gBleAddress,
            // are ignored, so the scan keeps running.
            if ((device == null) || (!MainActivity.gBleAddress.equals(device.getAddress()))) {
                return;
            }

            // The scan is stopped right after the connect call, so one scan triggers one connect
            // and one send run.
            gLeProxy.connect(MainActivity.gBleAddress, false);
            LeScanner.stopScan();
            // The send and its retries run off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each scan's attempt gets its full 15 tries.
                        tryCount = 0;
                        sendSelfBLEInfo();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        // Unregistering here pairs with the registration in onCreate; the flag is cleared so
        // MainActivity can start this screen again.
        MainActivity.isStartSmartLedActivity=false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
    }


    /*
     *   将手机蓝牙名称发送给设备，失败时重试，最多15次
     */
    private void sendSelfBLEInfo() throws InterruptedException {
        // Once a send succeeds, isSendInfo becomes false, so later runs return here without
        // sending.
        if (!MainActivity.isSendInfo)
            return;
        // The count rises before the permission and adapter checks, so an early return there still
        // uses up an attempt and makes no retry.
        tryCount++;
        ProtMsgCMD protMsgCmd = new ProtMsgCMD(mHandler);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != android.content.pm.PackageManager.PERMISSION_GRANTED)
            return;
        if (BluetoothAdapter.getDefaultAdapter() == null)
            return;
        String name = BluetoothAdapter.getDefaultAdapter().getName();
        // Example: a 25-character name keeps its first 10 and last 10 characters joined by "...",
        // giving 23 characters; a name of 20 characters or fewer is sent as is.
        if (name.length() > 20) {        //   名称过长时首尾各取10个字符
            name = name.substring(0, 10) + "..." + name.substring(name.length() - 10, name.length());
        }

        String data = String.format("SHz01R0,ABS+GTSTA=absen,STA,%s,$", name);
        if (protMsgCmd.ProtSendRecv(data))
        {
            MainActivity.isSendInfo = false;
            tryCount = 0;
        } else if (tryCount < 15) {
            try {
                sendSelfBLEInfo();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
