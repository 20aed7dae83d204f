/*
 * Runs the home screen that links the app to a box over Bluetooth LE or over a Wi-Fi link, and
 * opens GuideTwoActivity once a link is up. Connection state lives in public static fields:
 * gBleConnected, gBleAddress, gPlatform and mTargetPlatform. Because they are static, they outlive
 * recreate(), and that is what lets a language switch reconnect to the same device. BLE events
 * arrive as ".LeProxy.*" local broadcasts. Wi-Fi state arrives as system broadcasts. Scan results
 * and the Wi-Fi polling thread report through mHandler, which runs on the main thread and updates
 * the icon. BLE work only starts after the runtime permission set for the running API level is
 * granted.
 */
package com.fendatra.smarthub;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.bingoogolapple.bgabanner.BGABanner;
import cn.bingoogolapple.bgabanner.BGALocalImageSize;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.common.utils.MmkvHelper;
import com.fendatra.common.utils.StatusBarUtil;
import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.bluetooth.ble.LeProxy;
import com.fendatra.smarthub.constant.LangConstant;
import com.fendatra.smarthub.guide.GuideTwoActivity;
import com.fendatra.smarthub.guide.ScreenFragment;
import com.fendatra.smarthub.livedatabus.LiveDatabus;
import com.fendatra.smarthub.log.LogHistoryActivity;
import com.fendatra.smarthub.permission.PermissionBean;
import com.fendatra.smarthub.permission.PermissionDialog;
import com.fendatra.smarthub.util.LanguageUtil;
import com.fendatra.smarthub.util.MPermissionUtils;
import com.fendatra.smarthub.view.LoadingDialog;
import com.fendatra.smarthub.view.MorePopWindow;
import com.fendatra.smarthub.wifitools.WifiProxyForClient;
import com.ixreno.ble.BleService;
import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.Objects;

import permissions.dispatcher.PermissionRequest;

/**
 * Every helper below reads or writes the shared static fields. The BLE icon mIvBle switches
 * between a Bluetooth image and a Wi-Fi image depending on which link is up.
 */
public class MainActivity extends BaseActivity {
    public static final String TAG = "MainActivity";


    /**
     * Request codes that onActivityResult matches when a started screen returns; that method also
     * handles a literal request code 233.
     */
    public static final int REQUEST_CODE_SCAN = 105;
    public static final int REQUEST_CODE_SMARTLED = 106;
    public static final int REQUEST_CODE_BLESELECT = 107;
    public static final int REQUEST_CODE_LOCATION_ENABLED = 108;

    /**
     * The only platform id the QR path accepts. mTargetPlatform must equal it for the
     * services-discovered broadcast to open the guide screen.
     */
    public static final String PLATFORM_SMARTLED = "ABS20TR01";
    
    /**
     * Despite its name, this holds the MmkvHelper key under which the last BLE address is saved,
     * not an address itself.
     */
    public static String LAST_CONNECTED_BLE_ADDRESS = "bleAddress";

    /**
     * The 'what' codes that mHandler switches on. Codes 3 to 6 double as values of mScanState.
     */
    private static final int MSG_CLEAR_PLATFORM = 1;
    private static final int MSG_CLOSE_HANDLING  = 2;

    private static final int MSG_SCAN_STARTED = 3;
    private static final int MSG_SCAN_DEVICE = 4;
    private static final int MSG_SCAN_STOPPED = 5;
    private static final int MSG_SCAN_FAILED = 6;
    private static final int MSG_START_SCAN = 7;
    private static final int MSG_UPDATE_WIFI_LINK = 8;
    private static final int MSG_SHOW_TOAST  = 9;

    /**
     * gPlatform is set when a QR code, a stored device name or an accepted auto-connect prompt
     * identifies the platform. gBleAddress is the address to connect to or the one connected.
     */
    public static String gPlatform = "";
    public static String gBleAddress = "";
    /**
     * Loaded from MmkvHelper in initBLE. autoConnect(String) compares it, ignoring case, with each
     * scanned MAC.
     */
    public static String gLastConnectedBleAddress = "";
    public static boolean gBleConnected = false;
    public static LeProxy gLeProxy =  LeProxy.getInstance();
    // 扫描状态沿用对应消息的编号
    private static int mScanState = MSG_SCAN_STOPPED;
    /**
     * Each flag is set only after its receiver is registered. onDestroy reads it to decide whether
     * to unregister or unbind.
     */
    private static boolean mBleInitFlag = false;
    private static boolean mWifiInitFlag = false;
    public static String mTargetPlatform = "";
    /**
     * Time of the last accepted click on the BLE icon while disconnected, used for a 2000 ms
     * debounce.
     */
    private long lastClickBleImgTime = 0L;

    /**
     * Set to false when the Wi-Fi SSID starts with the hotspot prefix, or when the device name
     * contains the box marker checked in startSmartLedActivity. Set to true otherwise.
     */
    public static boolean mIs4K = true;
    public static int deviceID = 3;
    public static boolean writeLock = true;
    /**
     * Holds the permission set currently in use. It starts as fine location, which stays in effect
     * below API 30. checkBlePermission and showPermissionDesDialog replace the reference with the
     * set for the running API level, and showPermissionDialog requests whatever it holds at that
     * moment.
     */
    private String[] PERMISSION_INITPERMISSION = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private String[] PERMISSION_INITPERMISSION_11 = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private String[] PERMISSION_INITPERMISSION_12 = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };
    private String[] PERMISSION_INITPERMISSION_13 = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };
    /**
     * A second Bluetooth set that initBLE checks on API 31 and above, after checkBlePermission has
     * passed.
     */
    private String[]PERMISSION_INITPERMISSION_BLE = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };

    /**
     * The permissions MPermissionUtils reports as still missing. Null or empty means all are
     * granted.
     */
    private ArrayList<PermissionBean> permissions;//需要的权限
    /**
     * Request code passed to ActivityCompat.requestPermissions. onRequestPermissionsResult
     * forwards every code to MPermissionUtils, whatever its value.
     */
    private int REQUEST_INITPERMISSION = 2;

    private LoadingDialog loadingDialog;
    /**
     * ReceiveThread is a singleton. The Wi-Fi proxy callback feeds it messages, and onDestroy
     * shuts it down and drops this reference.
     */
    private ReceiveThread mReceiveThread = null;
    private MorePopWindow mMorePopWindow;
    /**
     * True when this instance was created within one second of a language switch made while BLE
     * was connected. In that case initBLE reconnects directly instead of scanning.
     */
    private boolean mReConnect = false;
    /**
     * Reset to true whenever the GATT link drops.
     */
    public static boolean isSendInfo = true;

    private ImageView mIvBle;
    private TextView mTextConnect;
    private WifiManager mWifiManager;//wifi管理者
    /**
     * Background thread that polls the Wi-Fi link once a second while it stays connected. initWifi
     * replaces it, and wifiStatuUpdata stops it.
     */
    private Thread updateWifiUIThread;

    /**
     * The call order matters. checkIsReconnect must set mReConnect before initBLE reads it.
     * initWifiProxy must assign mWifiManager before initBLE calls getWifiState(). initView must
     * create mIvBle before any receiver or handler message touches it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkIsReconnect();
        initView();
        initWifiProxy();
        initBLE();
        initStatusBar();
        startReceiveThread();
        //判断是否需要断开重连,需要不需要扫描
        if (!mReConnect){
            // When reconnecting, no scan is started, because initBLE already posted a direct
            // connect to the retained gBleAddress.
            startScanBleDevice();
        }
        test();
    }
    /**
     * Registers a context-wide receiver for Wi-Fi and connectivity changes.
     * NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so the current Wi-Fi state is delivered
     * soon after registering, and an already-connected Wi-Fi triggers autoConnect() at once. Then
     * it hands WifiProxyForClient a callback for incoming messages.
     */
    private void initWifiProxy() {
        mWifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);

        // 注册广播
        registerReceiver(mLocalWifiReceiver, makeWifiFilter());
        mWifiInitFlag = true;

        //wifi的初始化
        WifiProxyForClient.getInstance().initClient(MainActivity.this, new WifiProxyForClient.IRecvMsgCallback() {
            @Override
            public void recvMsg(String msg) {
                Log.i(TAG, "initWifiProxy: 给接收线程发命令 1");
                // Null and empty messages are dropped, so ReceiveThread only ever gets non-empty
                // text.
                if(msg == null){
                    return;
                }
                if(msg.length() > 0) {
                    Log.i(TAG, "initWifiProxy: 给接收线程发命令 2");
                    ReceiveThread.getInstance().receiveMsg(msg);
                }
            }
        });
    }
    /**
     * getSSID() wraps UTF-8 names in quotes, so they are stripped first. An "AMPS" prefix means
     * the device's own hotspot and selects non-4K mode. Then the Wi-Fi link to the box (DHCP
     * gateway, port 1989) is opened; the connect runs on its own thread, so the icon refresh starts
     * a second later.
     */
    private void autoConnect(){
        // 使用自带wifi热点时 wifi名称的前四位是AMPS
        String wifiName = mWifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
        if (wifiName.startsWith("AMPS")){
            mIs4K = false;
        }else {
            mIs4K = true;
        }
        Log.i(TAG, "initWifiProxy: wifiname " + wifiName);
        WifiProxyForClient.getInstance().autoConnect();
        mHandler.postDelayed(this::initWifi, 1000);
    }
    /**
     * Returns true only when an active network exists, is available and has the type name
     * "MOBILE". No active network, or any other type, gives false.
     */
    private boolean isMobileStatu(){
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()){
            Log.i(TAG, "onCreate: networkInfo.getTypeName()" + networkInfo.getTypeName());
            if (networkInfo.getTypeName().equals("MOBILE")){
                return true;
            }
        }else {
            return false;
        }
        return false;
    }

    /**
     * Calls handleMessage directly on the caller's thread instead of queueing the message. The
     * MSG_SHOW_TOAST branch then shows the toast from its own Looper thread, so this can be called
     * off the main thread.
     */
    private void ToastShow(String log){
        Message message = Message.obtain();
        message.what = MSG_SHOW_TOAST;
        message.obj = log;
        mHandler.handleMessage(message);
    }

    /**
     * Compares now with the time toChangeLang stored. Example: stored at 10000 ms, now 10600 ms,
     * elapsed 600, so mReConnect is true. With the default of -1, elapsed is about the current
     * time, which is far over 1000, so it is false. A zero or negative elapsed value (clock moved
     * back) also gives false.
     */
    private void checkIsReconnect() {
        long lastTime = MmkvHelper.getInstance().getLong(LangConstant.CHANGE_LANG_TIME,-1L);
        long nowTime = System.currentTimeMillis();
        long elapsed = nowTime - lastTime;
        mReConnect = (elapsed > 0 && elapsed < 1000);
        LogUtils.i(TAG,"needConnect:"+mReConnect+" times:"+elapsed);
    }

    /**
     * ReceiveThread.getInstance() can return a thread that was started before. Thread.start() then
     * throws IllegalThreadStateException, which the catch prints and ignores, leaving the running
     * thread as it is.
     */
    private void startReceiveThread(){
        try{
            mReceiveThread = ReceiveThread.getInstance();
            LogUtils.e(TAG,"state:"+mReceiveThread.isAlive());
            mReceiveThread.start();
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    private void initStatusBar(){
        StatusBarUtil.setTranslucentForImageView1(this, 0, null);
        StatusBarUtil.setCompeteLightStatus1(this, findViewById(R.id.view_statusbar));
    }

    /**
     * Selects the permission set by API level: 30 uses fine location, 31 and above use the three
     * Bluetooth runtime permissions, and below 30 the default stays. It stores that set and the
     * missing list in fields, and returns true only when nothing is missing. initBLE and
     * startScanBleDevice both return early on false.
     */
    private boolean checkBlePermission(){
        if(android.os.Build.VERSION.SDK_INT == 30){
            PERMISSION_INITPERMISSION = PERMISSION_INITPERMISSION_11;
            Log.i(TAG, "showPermissionDesDialog1: 安卓11 权限组");
        } else if(android.os.Build.VERSION.SDK_INT >= 31 && Build.VERSION.SDK_INT < 33){// 安卓12
            PERMISSION_INITPERMISSION = PERMISSION_INITPERMISSION_12;
            Log.i(TAG, "showPermissionDesDialog1: 安卓12 权限组");

        } else if(android.os.Build.VERSION.SDK_INT >= 33){// 安卓13
            PERMISSION_INITPERMISSION = PERMISSION_INITPERMISSION_13;
            Log.i(TAG, "showPermissionDesDialog1: 安卓13 权限组");
        } else {
            Log.i(TAG, "showPermissionDesDialog1: 安卓10 权限组");
        }

        permissions = MPermissionUtils.getPermissionData(this, PERMISSION_INITPERMISSION);

        if (permissions == null || permissions.size() == 0) {//已经获得了权限
            return true;
        }
        return false;
    }
    /**
     * Starts the user-facing permission flow. If everything is already granted, it goes straight
     * to initBLE and the device list. Otherwise it shows PermissionDialog, whose button hands the
     * selected set to MPermissionUtils to request. The result comes back through
     * onRequestPermissionsResult, and initPermission repeats the granted branch.
     */
    private void showPermissionDesDialog() {
        Log.i(TAG, "showPermissionDesDialog:      * 进入app如果有未同意的权限 弹窗提示  如果已授权，开启蓝牙扫描");
        if(android.os.Build.VERSION.SDK_INT == 30){
            PERMISSION_INITPERMISSION = PERMISSION_INITPERMISSION_11;
            Log.i(TAG, "showPermissionDesDialog1: 安卓11 权限组");
        } else if(android.os.Build.VERSION.SDK_INT >= 31 && Build.VERSION.SDK_INT < 33){// 安卓12
            PERMISSION_INITPERMISSION = PERMISSION_INITPERMISSION_12;
            Log.i(TAG, "showPermissionDesDialog1: 安卓12 权限组");

        } else if(android.os.Build.VERSION.SDK_INT >= 33){// 安卓13
            PERMISSION_INITPERMISSION = PERMISSION_INITPERMISSION_13;
            Log.i(TAG, "showPermissionDesDialog1: 安卓13 权限组");
        } else {
            Log.i(TAG, "showPermissionDesDialog1: 安卓10 权限组");
        }

        permissions = MPermissionUtils.getPermissionData(this, PERMISSION_INITPERMISSION);

        if (permissions == null || permissions.size() == 0) {//已经获得了权限
            LogUtils.w("permission","获取所有权限后");
            initBLE();
            startBlueList();
            return;
        }
        Log.i(TAG, "showPermissionDesDialog: permissions 测试用 " + permissions);
        PermissionDialog permissionDialog = new PermissionDialog(this, permissions, false);
        permissionDialog.setOnDialogClickListener(new PermissionDialog.DialogClickListener() {
            @Override
            public void onDialogClick() {
                Log.i(TAG, "onDialogClick: MainActivityPermissionsDispatcher.initPermissionWithPermissionCheck(MainActivity.this);");
                // The selected set must be handed over before the request is made, because
                // MPermissionUtils requests whatever set it was given last.
                MPermissionUtils.setPermissionInitpermission(PERMISSION_INITPERMISSION);
                MPermissionUtils.initPermissionWithPermissionCheck(MainActivity.this);
                Log.i(TAG, "onDialogClick: 获取全部权限？");


            }
        });
        permissionDialog.show();
        //点击返回键时 关闭弹窗并退出
        permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                    return true;
                } else {
                    return false; //默认返回 false
                }
            }
        });
    }

    //自动启用GPS
    private void openGPSSwitch() {
        // If location services are off, the dialog offers the system location settings. Returning
        // from there reaches onActivityResult with REQUEST_CODE_LOCATION_ENABLED, which re-runs
        // initBLE. With location on, initBLE runs straight away.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationManager.isLocationEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(R.string.scan_tips_no_location_permission);
            builder.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQUEST_CODE_LOCATION_ENABLED);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.create().show();
        } else {
            //启用Ble
            initBLE();
        }
    }

    /**
     * Wires the title, the overflow menu, the BLE icon, the banner and the platform tile. It must
     * run before any receiver or handler message, since they write to mIvBle and mTextConnect.
     */
    private void initView(){
        //title
        TextView title = findViewById(R.id.tv_title);
        title.setText(getResources().getString(R.string.main_page_title));
        //更多
        ImageView moreImg = findViewById(R.id.bar_more);
        moreImg.setVisibility(View.VISIBLE);
        moreImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mMorePopWindow is assigned a few lines below. A click can only arrive after
                // initView returns, so by then it is set.
                mMorePopWindow.showAtBottom(view);
            }
        });
        //弹窗
        mMorePopWindow = new MorePopWindow(this);
        mMorePopWindow.setOnSelectItemListener(new MorePopWindow.OnSelectItemListener() {
            @Override
            public void selectItem(int position) {
                if (null != mMorePopWindow && mMorePopWindow.isShowing()) {
                    mMorePopWindow.dismiss();
                }
                // Menu items: 1 scans a QR code, 2 searches for BLE devices, 3 opens About, 4 and
                // 5 switch to Chinese or English, and 6 opens the log history.
                switch(position) {
                    case MorePopWindow.POP_WINDOW_ITEM_1: //扫二维码
                        scanBleBarcode();
                        break;
                    case MorePopWindow.POP_WINDOW_ITEM_2://搜索蓝牙
                        searchBle();
                        break;
                    case MorePopWindow.POP_WINDOW_ITEM_3://关于我们
                        startAboutUs();
                        break;
                    case MorePopWindow.POP_WINDOW_ITEM_4:
                        toChangeLang(LangConstant.LANG_CHINESE);
                        break;
                    case MorePopWindow.POP_WINDOW_ITEM_5:
                        toChangeLang(LangConstant.LANG_ENGLISH);
                        break;
                    case MorePopWindow.POP_WINDOW_ITEM_6:
                        startLogHistory();
                        break;
                    default:
                        break;
                }
            }
        });

        //获取蓝牙图标
        mIvBle = findViewById(R.id.iv_smartled_bluetooth);
        mIvBle.setSelected(gBleConnected);
        // The click checks in priority order. An active Wi-Fi link is closed first and nothing
        // else happens. Otherwise a connected BLE link is dropped. Otherwise a connection is
        // attempted.
        mIvBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击就关闭wifi通信线程 如果wifi 是连接的
                if (isWifiLink()){
                    WifiProxyForClient.getInstance().onDestroy();
                    return;
                }
                // 先考虑已经连接上了的解绑
                if(gBleConnected){
                    // The flag and icon are cleared at once, without waiting for the disconnect
                    // broadcast, which later sets the same values again.
                    Log.i(TAG, "onClick: 点击关闭蓝牙");
                    gBleConnected = false;
                    mIvBle.setSelected(gBleConnected);
                    gLeProxy.disconnect(gBleAddress);
                }else {
                    //未连接蓝牙
                    if (System.currentTimeMillis()- lastClickBleImgTime < 2000){
                        Log.i(TAG, "onClick: 不允许快速点击图标");
                        return;
                    }
                    // Debounce example: an accepted click at 5000 ms, then a click at 6500 ms,
                    // gives 1500 < 2000, which is ignored. A click at 7100 ms is accepted and
                    // becomes the new reference time.
                    lastClickBleImgTime = System.currentTimeMillis();
                    mIvBle.setSelected(false);
                    // Setting the target lets the services-discovered broadcast open the guide
                    // screen once this attempt succeeds. The loading dialog closes itself after
                    // 3000 ms.
                    mTargetPlatform = PLATFORM_SMARTLED;
                    showHandleing();
                    Log.i(TAG, "onClick: 打开遮罩");
                    // With no known address, it goes through the permission flow to the device
                    // list and closes the loading dialog at once. With an address,
                    // mReconnectScanListener scans and connects when that address shows up.
                    if (gBleAddress == null || gBleAddress.equals("")){
                        searchBle();
                        Log.i(TAG, "onClick: 关闭遮罩");
                        closeHandleing();
                    }else {
                        LeScanner.startScan(mReconnectScanListener);
                    }

                }


            }
        });
        mTextConnect = findViewById(R.id.textConnect);
        //Banner加载
        bannerProcessLogic();

        //初始化平台选择
        findViewById(R.id.platform_smartled).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A normal click opens the guide screen only while a BLE or Wi-Fi link is up. The
                // long-click below opens it unconditionally.
                mTargetPlatform = PLATFORM_SMARTLED;
                if (gBleConnected || isWifiLink()){
                    Log.i(TAG, "onClick: 平台跳转");
                    startSmartLedActivity();
                }
            }
        });
        //test
        findViewById(R.id.platform_smartled).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startSmartLedActivity();
                return true;
            }
        });
        // Keeps the window fully opaque and sets FLAG_DIM_BEHIND on it.
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.alpha = 1;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(wlp);
    }

    /**
     * A latch. While it is true, startSmartLedActivity does nothing. This class only ever sets it
     * to true.
     */
    public static boolean isStartSmartLedActivity = false;
    /**
     * The title passed to the guide screen is the name stored under gBleAddress or the Wi-Fi
     * proxy's DEV_NAME. If both links are up, the Wi-Fi name wins because it is written second.
     * mTargetPlatform is cleared after launch, so a later services-discovered broadcast does not
     * relaunch. A result code of 158 from that screen sets it again.
     */
    private void startSmartLedActivity() {
        if(!isStartSmartLedActivity){
            isStartSmartLedActivity = true;

            Log.i(TAG, "startSmartLedActivity: ");
            Intent intent = new Intent(MainActivity.this, GuideTwoActivity.class);
            if (gBleConnected){
                // MmkvHelper keeps each device name under its MAC address as the key, as the QR
                // path does when it saves a generated name.
                String bluetoothName = MmkvHelper.getInstance().getString(gBleAddress,"");
                intent.putExtra("TITLE",bluetoothName);
                if (bluetoothName.contains("Absen-CP-BOX")){
                    mIs4K = false;
                }else {
                    mIs4K = true;
                }
            }
            if (isWifiLink()){
                String wifiName = WifiProxyForClient.getInstance().DEV_NAME;
                intent.putExtra("TITLE",wifiName);
                if (wifiName.contains("Absen-CP-BOX")){
                    mIs4K = false;
                }else {
                    mIs4K = true;
                }
            }
            startActivityForResult(intent, REQUEST_CODE_SMARTLED);
            mTargetPlatform = "";
        }

    }

    /**
     * 轮播图处理逻辑
     */
    private void bannerProcessLogic() {
        // The banner decodes five local drawables for a 1920x800 image size and crops them to fill
        // the view.
        int imgWidth = 1920;
        int imgHeight = 800;
        float densityX = 1920;
        float densityY = 800;
        BGALocalImageSize localImageSize = new BGALocalImageSize(imgWidth, imgHeight, densityX,densityY);
        BGABanner banner = findViewById(R.id.banner_main);
        banner.setData(localImageSize,ImageView.ScaleType.CENTER_CROP,R.drawable.banner_cp,R.drawable.banner_icon_c,R.drawable.banner_icon_e,R.drawable.img_smartled_platform,R.drawable.banner_kl2);
    }
    /**
     * Only looks at entries 0 to 2, so permiss must hold at least three items. It returns the
     * denied ones in their original order, trimmed to size. Example: if only entry 1 is denied, it
     * returns a one-element array holding entry 1.
     */
    private String[] checkSelfPermissionArray(Context context, String[] permiss) {
        String[] tempStr = new String[3];
        int j = 0;
        for (int i = 0; i < 3; i++) {
            if (ActivityCompat.checkSelfPermission(context, permiss[i])!= PackageManager.PERMISSION_GRANTED) {
               tempStr[j] = permiss[i];
               j++;
            }
        }
        String[] rststr = new String[j];
        System.arraycopy(tempStr, 0, rststr, 0, j);
        return rststr;
    }
    /**
     * Returns unless checkBlePermission passes. On API 31 and above it also requires the Bluetooth
     * set to be fully granted, and with any of it missing it does nothing more. Once allowed, it
     * binds BleService, registers the local BLE receiver, loads the last saved address, and, if
     * reconnecting, schedules a direct connect.
     */
    private void initBLE() {
        if (!checkBlePermission()){
            return;
        }
        if (Build.VERSION.SDK_INT >= 31){
            // The list is only logged here. Whether the rest runs depends on its size, checked
            // below.
            ArrayList<PermissionBean> permission_ble = MPermissionUtils.getPermissionData(MainActivity.this, PERMISSION_INITPERMISSION_BLE);
            Log.i(TAG, "initBLE: 初始化蓝牙？");
            if (permission_ble != null){
                for (int i = 0; i < permission_ble.size(); i++){
                    Log.i(TAG, "initBLE: " + permission_ble.get(i).getDes());
                }
            }else {
                Log.i(TAG, "initBLE: permissions == null");
            }

            if (permission_ble ==null || permission_ble.size() == 0){
                Log.i(TAG, "initBLE: 蓝牙权限可用 安卓12");
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                    // 蓝牙未打开，需要用户手动打开蓝牙
                    // 弹出一个对话框，提示用户手动打开蓝牙
                    if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                        // The enable-Bluetooth prompt appears only when the adapter is off and
                        // Wi-Fi is disabled too. With Wi-Fi on, nothing is shown and binding
                        // continues.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.ble_not_enabled);
                        builder.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // 打开蓝牙
                                LeScanner.requestEnableBluetooth(MainActivity.this);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        builder.create().show();
                    }
                }

                // bind service
                bindService(new Intent(this, BleService.class), mConnection, BIND_AUTO_CREATE);
                // mConnection passes the service binder to LeProxy in onServiceConnected. This
                // receiver gets the ".LeProxy.*" actions listed in makeFilter.
                LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
                mBleInitFlag = true;
                Log.i(TAG, "initBLE: 初始化蓝牙服务成功");

                gLastConnectedBleAddress = MmkvHelper.getInstance().getString(LAST_CONNECTED_BLE_ADDRESS,"");
                LogUtils.i(TAG,"gLastConnectedBleAddress:"+gLastConnectedBleAddress);
                // After a language switch the activity was recreated, but the static gBleAddress
                // still holds the previous device. The connect runs 1500 ms later on the main
                // thread, and the loading dialog closes itself after 3000 ms whatever the outcome.
                if (mReConnect)
                {
                    LogUtils.i(TAG,"POST TO CONNECT.....");
                    showHandleing();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gLeProxy.connect(gBleAddress, false);
                        }
                    },1500);
                }
            }
        }else {//安卓11 藍牙权限自动开启
            // Below API 31 the branch goes through the same steps as the one above, without the
            // second permission check.
            Log.i(TAG, "initBLE: 清单文件申请 蓝牙权限可用 安卓11");
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                // 蓝牙未打开，需要用户手动打开蓝牙
                // 弹出一个对话框，提示用户手动打开蓝牙
                if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.ble_not_enabled);
                    builder.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // 打开蓝牙
                            LeScanner.requestEnableBluetooth(MainActivity.this);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.create().show();
                }
            }
            // bind service
            bindService(new Intent(this, BleService.class), mConnection, BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
            mBleInitFlag = true;
            Log.i(TAG, "initBLE: 初始化蓝牙服务成功");

            gLastConnectedBleAddress = MmkvHelper.getInstance().getString(LAST_CONNECTED_BLE_ADDRESS,"");
            LogUtils.i(TAG,"gLastConnectedBleAddress:"+gLastConnectedBleAddress);
            if (mReConnect)
            {
                LogUtils.i(TAG,"POST TO CONNECT.....");
                showHandleing();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gLeProxy.connect(gBleAddress, false);
                    }
                },1500);
            }
        }
    }

    /**
     * The scanner returns its text in the "result" extra, which onActivityResult parses.
     */
    public void scanBleBarcode() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    /**
     * Always goes through the permission flow, which ends at the device list once permissions are
     * granted.
     */
    public void searchBle() {
        showPermissionDesDialog();
    }

    /**
     * Stops the tracked scan and passes the current address, or an empty string when not
     * connected. Then it disconnects the current device before the list opens.
     */
    private void startBlueList() {
        stopScanBleDevice();
        Intent intent = new Intent(this, com.fendatra.smarthub.BlueListActivity.class);
        if (gBleConnected) {
            intent.putExtra("last_connect_address", gBleAddress);
        } else {
            intent.putExtra("last_connect_address", "");
        }
        disconnectPreDevice();
        startActivityForResult(intent, REQUEST_CODE_BLESELECT);
    }

    private void startAboutUs() {
        Intent intent = new Intent(this, AboutUsActivity.class);
        startActivity(intent);
    }

    private void startLogHistory() {
        Intent intent = new Intent(this, LogHistoryActivity.class);
        startActivity(intent);
    }

    private void disconnectPreDevice() {
        // disconnect previous connected device if there is one.
        if (gBleConnected) {
            gLeProxy.disconnect(gBleAddress);
        }
    }

    /**
     * Does nothing if the language is already the stored one. The stored default is Chinese, so
     * picking Chinese before any choice was saved changes nothing.
     */
    private void toChangeLang(String lang) {
        String _lang = MmkvHelper.getInstance().getString(LangConstant.LANG_KEY, LangConstant.LANG_CHINESE);
        if (lang.equals(_lang)) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LanguageUtil.changeLang(getApplicationContext(), lang);
        }
        // The timestamp is written only while BLE is connected on the known platform, so only then
        // does checkIsReconnect in the recreated instance see under one second and reconnect.
        if (gBleConnected && gPlatform.equals(PLATFORM_SMARTLED)) {
            MmkvHelper.getInstance().putLong(LangConstant.CHANGE_LANG_TIME, System.currentTimeMillis());
        }
        MmkvHelper.getInstance().putString(LangConstant.LANG_KEY, lang);
        recreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 二维码
        if (REQUEST_CODE_SCAN == requestCode) {
            if (RESULT_OK == resultCode) {
                showHandleing();
                // The barcode is read without a null check, so RESULT_OK is expected to come with
                // a "result" extra.
                String barcode = data.getStringExtra("result");
                //格式: ABSEN-<平台>-<12位MAC>
                if (barcode.contains("ABSEN") && barcode.length() == 28) {
                    // The platform is the text between the first and second '-'. The MAC is
                    // everything after the second one. Without a second '-' the platform is empty.
                    int indexFrom = barcode.indexOf("-") + 1;
                    // Expected layout: a five-letter prefix, '-', the nine-character platform id,
                    // '-', then 12 hex digits, so 5+1+9+1+12 = 28 characters.
                    int indexTo = barcode.indexOf("-", indexFrom);
                    String platform = indexTo < 0 ? "" : barcode.substring(indexFrom, indexTo);
                    if (!platform.isEmpty()) {
                        String macAddr = "";
                        String mac = barcode.substring(indexTo + 1);
                        if (mac.length() == 12 && platform.equals(PLATFORM_SMARTLED)) {
                            gPlatform = platform;
                            mTargetPlatform = platform;
                            // Inserts a colon after each pair of digits except the last. Example:
                            // 0A1B2C3D4E5F becomes 0A:1B:2C:3D:4E:5F.
                            for(int i = 0; i < 6; i++) {
                                macAddr += mac.substring(2 * i, 2 * i + 2);
                                if (i < 5) macAddr += ":";
                            }
                            // The boolean result of connect is only shown in the toast below.
                            // Success is still reported later by broadcast.
                            boolean ret = gLeProxy.connect(macAddr, false);
                            // If no name is stored for this MAC, it saves a generated one: a fixed
                            // prefix followed by the MAC in upper case without colons.
                            String device = MmkvHelper.getInstance().getString(macAddr,"");
                            if(TextUtils.isEmpty(device)){
                                device = "Absen_BLE#0x"+macAddr.replace(":","").toUpperCase();
                                MmkvHelper.getInstance().putString(macAddr,device);
                            }
                            mTextConnect.setText(device);
                            ToastUtils.showShort(this, getResources().getString(R.string.ble_begin_connect) + macAddr + " " + ret);
                            // If still not connected after 5 s, MSG_CLEAR_PLATFORM clears
                            // mTargetPlatform, so a later unrelated connection does not open the
                            // guide screen.
                            mHandler.sendEmptyMessageDelayed(MSG_CLEAR_PLATFORM, 5000);
                            return;
                        }
                    }
                }

                // Any barcode that fails the checks above ends here. It shows the raw text, and OK
                // restarts the permission and device-list flow.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.ble_qr_code_error) + "\r\n" + barcode);
                builder.setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showPermissionDesDialog();
                    }
                });
                AlertDialog dlg = builder.create();
                dlg.show();
            }
            // Also reached when the scanner is cancelled. A successful parse returns before this
            // point and keeps the target platform.
            mTargetPlatform = "";
        }

        if (REQUEST_CODE_SMARTLED == requestCode) {
            // Result 158 from the guide screen sets the target again, so the next
            // services-discovered broadcast reopens it.
            if (158 == resultCode) {
                mTargetPlatform = PLATFORM_SMARTLED;
            }
        }
        if (233 == requestCode) {
            if (RESULT_OK == resultCode) {
                startScanBleDevice();
            }
        }
        //定位开关设置返回
        if (REQUEST_CODE_LOCATION_ENABLED == requestCode) {
            // Runs whatever the result code, because the user may or may not have turned location
            // on.
            initBLE();
        }
    }

    /**
     * These action strings must match the cases in mLocalReceiver exactly. An action missing here
     * never reaches the switch.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");

        intentFilter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        intentFilter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");

        return intentFilter;
    }

    /**
     * Network-state changes drive the Wi-Fi link. Connectivity changes are only logged by the
     * receiver.
     */
    private IntentFilter makeWifiFilter() {
        IntentFilter intentFilter = new IntentFilter();
        //wifi连接上与否
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        //网络状态变化广播
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return intentFilter;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy");
        // Each unregister or unbind happens only if the matching init ran, since unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if (mBleInitFlag) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            unbindService(mConnection);
        }
        if(mWifiInitFlag){
            unregisterReceiver(mLocalWifiReceiver);
        }

        // Resets the static flag so a new instance does not show a stale connected state.
        gBleConnected = false;

        //关闭接收线程
        if(mReceiveThread != null){
            // shutdownThread is called first, then interrupt() wakes the thread if it is sleeping
            // or waiting so it can see the shutdown.
            mReceiveThread.shutdownThread();
            mReceiveThread.interrupt();
            mReceiveThread = null;
        }

        //退出时释放屏幕连接
        if(ScreenFragment.mConnectScreen != null){
            // Releases the screen connection held in a static field of ScreenFragment, so it does
            // not outlive this activity.
            ScreenFragment.mConnectScreen.onDestroy();
            ScreenFragment.mConnectScreen = null;
            Log.i(TAG, "onDestroy: 释放mConnectScreen");
        }
    }
    /**
     * LocalBroadcastManager delivers on the main thread, so the view updates here are made on the
     * UI thread.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connected case uses the address, which becomes the current gBleAddress.
            final String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            switch (Objects.requireNonNull(intent.getAction())) {
                case ".LeProxy.ACTION_GATT_CONNECTED"://设备已连接
                    // The icon is not selected yet. It turns on when services are discovered.
                    gBleAddress = address;
                    gBleConnected = true;
                    ToastUtils.showShort(MainActivity.this,R.string.ble_success_connect);
                    Log.i(TAG, "onReceive: 设备连接成功");
                    LiveDatabus.getInstance().with("bleStatus", Boolean.class).setValue(true);
                    closeHandleing();
                    break;
                case ".LeProxy.ACTION_GATT_DISCONNECTED"://从GATT服务器断开连接时
                    Log.i(TAG, "onReceive: 广播关闭蓝牙图标");
                    // Clears the flag and icon, tells LiveDatabus observers, and stops
                    // FileTransService.
                    gBleConnected = false;
                    mIvBle.setSelected(gBleConnected);
                    ToastUtils.showShort(MainActivity.this,R.string.ble_disconnected);
                    LiveDatabus.getInstance().with("bleStatus", Boolean.class).setValue(false);
                    closeHandleing();

                   //断开后重置isSend
                    isSendInfo = true;
                    FileTransService.getInstance().stopSelf();
                    break;
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    Log.i(TAG, "onReceive: 广播开启蓝牙图标");
                    // Opens the guide screen only if a flow set mTargetPlatform: an icon click, a
                    // QR scan, the auto-connect prompt, BleAutoConnect or result 158. The address
                    // is saved so the next launch can offer it again.
                    gBleConnected = true;
                    mIvBle.setSelected(gBleConnected);
                    closeHandleing();
                    if (MainActivity.mTargetPlatform.equals(PLATFORM_SMARTLED)) {
                        gPlatform = PLATFORM_SMARTLED;
                        setTextConnect(MainActivity.gBleAddress,"");
                        // 保存本次连接的Ble地址
                        MmkvHelper.getInstance().putString(LAST_CONNECTED_BLE_ADDRESS, MainActivity.gBleAddress);
                        Log.i(TAG, "onClick: 广播跳转");
                        startSmartLedActivity();
                    }
                    break;
                case ".LeProxy.ACTION_CONNECT_ERROR":
                    // Error and timeout both clear the flag and close the loading dialog, but
                    // leave the icon as it is.
                    gBleConnected = false;
                    ToastUtils.showShort(MainActivity.this,R.string.ble_connection_failed);
                    closeHandleing();
                    break;
                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                    gBleConnected = false;
                    ToastUtils.showShort(MainActivity.this,R.string.ble_time_out);
                    closeHandleing();
            }
        }


    };

    /**
     * Replaces any earlier polling thread. The loop's only exit is isWifiLink() returning false,
     * because an interrupt only ends one sleep early and is caught.
     */
    private void initWifi(){
        if (updateWifiUIThread != null){
            updateWifiUIThread.interrupt();
            updateWifiUIThread = null;
            LogUtils.i(TAG, "关闭wifi交互线程");
        }
        LogUtils.i(TAG, "启动wifi交互线程");
        updateWifiUIThread = new Thread() {
            @Override
            public void run() {
                while (isWifiLink()) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    String wifiName = wifiInfo.getSSID().replaceAll("\"", "");
                    Message msg = Message.obtain();
                    // The handler branch does not use the SSID or RSSI. wifiStatuUpdata checks the
                    // link state again itself.
                    msg.what = MSG_UPDATE_WIFI_LINK;
                    msg.obj = wifiName;
                    msg.arg1 = wifiInfo.getRssi();
                    mHandler.sendMessage(msg);
                }
            }
        };
        updateWifiUIThread.start();
    }
    private boolean isWifiLink(){
        return WifiProxyForClient.getInstance().isConnect();
    }
    /**
     * Registered with the application-wide registerReceiver, not the local manager. A disconnect
     * refreshes the icon, and a connect starts the Wi-Fi link through autoConnect().
     */
    private final BroadcastReceiver mLocalWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: intent.getAction() " + intent.getAction());
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())){
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Log.i(TAG, "onReceive: info.getTypeName() " + info.getTypeName());
                if (NetworkInfo.DetailedState.DISCONNECTED== info.getDetailedState()) {
                    Log.i(TAG, "onReceive: wifi没连接上");
                    Message msg = Message.obtain();
                    msg.what = MSG_UPDATE_WIFI_LINK;
                    mHandler.sendMessage(msg);
                }
                else if(NetworkInfo.DetailedState.CONNECTED == info.getDetailedState()){
                    Log.i(TAG, "onReceive: wifi连接上了");
                    autoConnect();
                }
            }

            // Connectivity changes are only logged. The extra is read without a null check.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
                NetworkInfo mobNetInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                Log.i(TAG, " {isConnected = "+mobNetInfo.isConnected()+"}");

            }
        }

    };
    /**
     * The only listener that keeps mScanState up to date. Every result is forwarded to mHandler,
     * and matching devices also update the best-candidate record used by BleAutoConnect.
     */
    private final OnLeScanListener mOnLeScanListener = new OnLeScanListener() {
        @Override
        public void onScanStart() {
            mScanState = MSG_SCAN_STARTED;
            mHandler.sendEmptyMessage(MSG_SCAN_STARTED);
        }
        @Override
        public void onLeScan(LeScanResult result) {
            mScanState = MSG_SCAN_DEVICE;
            BluetoothDevice device = result.getDevice();

            // On API 31 and above, getName needs BLUETOOTH_CONNECT, so results are dropped while
            // it is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            String devName = device.getName();
            if (devName != null && devName.contains("Absen-CP")) //如果是自动扫描模式 分析
            {
                // bac_device_name holds "name,address,rssi" for the strongest matching device so
                // far. Example: the first match at -70 is stored. A later one at -60 replaces it,
                // since -70 < -60. One at -80 does not.
                if (bac_device_name.equals("null"))
                {
                    bac_device_name = device.getName() + "," +  device.getAddress() + "," + result.getRssi();
                }
                else if (Integer.parseInt(bac_device_name.split(",")[2]) < result.getRssi())
                {
                    bac_device_name = device.getName() + "," +  device.getAddress() + "," + result.getRssi();
                }
            }

            // Every device goes to the handler, matching or not. Only the last saved address leads
            // to a prompt.
            Message message = new Message();
            message.what = MSG_SCAN_DEVICE;
            message.obj = device;
            mHandler.sendMessage(message);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure only records the state and sends no message. startScanBleDevice starts a
            // new scan only from MSG_SCAN_STOPPED.
            mScanState = MSG_SCAN_FAILED;
        }

        @Override
        public void onScanStop() {
            mScanState = MSG_SCAN_STOPPED;
            mHandler.sendEmptyMessage(MSG_SCAN_STOPPED);
        }
    };
    /**
     * With no Wi-Fi link, it shows the Bluetooth icon selected according to gBleConnected and
     * stops the polling thread. With a link, it shows the Wi-Fi icon.
     */
    private void wifiStatuUpdata(){
        if (!isWifiLink()){
            Log.i(TAG, "wifiStatuUpdata: 刷新蓝牙连接图标");
            mIvBle.setImageResource(R.drawable.ic_bluetooth);
            mIvBle.setSelected(gBleConnected);
            if (updateWifiUIThread != null){
                updateWifiUIThread.interrupt();
                updateWifiUIThread = null;
                LogUtils.i(TAG, "关闭wifi交互线程");
            }
        }else {
            Log.i(TAG, "wifiStatuUpdata: 刷新wifi连接图标");
            mIvBle.setImageResource(R.drawable.icon_indicate_wifi_4);
        }
    }
    /**
     * Created in a field initializer, which runs during construction on the main thread, so this
     * no-argument Handler is bound to the main looper.
     */
    private  Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_CLEAR_PLATFORM:
                    if (!gBleConnected) {
                        mTargetPlatform = "";
                    }
                    break;
                case MSG_CLOSE_HANDLING:
                    closeHandleing();
                    break;
                case MSG_SCAN_STARTED:
                    LogUtils.d(TAG,"开启扫描蓝牙设备...");
                    break;
                case MSG_SCAN_DEVICE:
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    // The early return skips the rest of handleMessage for this message.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Builds "name-address". autoConnect(String) takes the text after the last '-'
                    // as the MAC. MACs use colons, so a name that contains dashes still gives the
                    // right address.
                    String deviceInfo = device.getName() + "-" + device.getAddress();
                    LogUtils.d(TAG,"发现蓝牙设备:" + device.getName() + "-" + device.getAddress());
                    autoConnect(deviceInfo);
                    break;

                case MSG_SCAN_STOPPED:
                    LogUtils.d(TAG,"停止扫描蓝牙设备...");
                    break;
                case MSG_START_SCAN:
                    startScanBleDevice();
                    break;
                case MSG_UPDATE_WIFI_LINK:
                    wifiStatuUpdata();
                    break;
                case MSG_SHOW_TOAST:
                    String log = (String) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A Toast shown from a worker thread needs that thread to have its own
                            // Looper. Looper.loop() then keeps the thread running.
                            Looper.prepare();
                            ToastUtils.showLongOne(MainActivity.this, log);
                            Looper.loop();
                        }
                    }).start();
                    break;
                default:
                    break;
            }

        }
    };

    private int bac_flag = 0;
    /**
     * The literal string "null" marks that no matching device has been seen yet.
     */
    private String bac_device_name = "null";
    /**
     * Forces mScanState to stopped so startScanBleDevice will begin a scan. After one second it
     * connects to the strongest candidate. The connect and the writes to static fields happen on
     * this worker thread.
     */
    private void BleAutoConnect() {
        Log.i(TAG, "BleAutoConnect: 开始蓝牙自动扫描");
        mScanState = MSG_SCAN_STOPPED;
        startScanBleDevice();
        Log.i(TAG, "BleAutoConnect: 等待蓝牙地址");
        //等待bac_device_name 参数的填充
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                Log.i(TAG, "BleAutoConnect: 蓝牙地址 " + bac_device_name);
                if (bac_device_name.equals("null")){
                    return;
                }
                // 连接蓝牙
                String address = bac_device_name.split(",")[1];
                // Index 1 of "name,address,rssi" is the address. Setting the target lets the
                // services-discovered broadcast open the guide screen.
                mTargetPlatform = PLATFORM_SMARTLED;
                LeProxy.getInstance().connect(address, false);
                gBleAddress = address;
                Log.i(TAG, "BleAutoConnect: 连接蓝牙完成");
            }
        }).start();
    }

    /**
     * The prompt offering to reconnect to the last device; it is built in autoConnect(String).
     */
    private AlertDialog dialog = null;
    /**
     * Takes the MAC after the last '-' and reacts only when it matches the saved address. The
     * prompt is shown unless BLE and Wi-Fi are both connected.
     */
    private void autoConnect(String deviceInfo) {
        if(TextUtils.isEmpty(deviceInfo)) return;
        LogUtils.d(TAG, "deviceName:" + deviceInfo);
        String deviceMac = deviceInfo.substring(deviceInfo.lastIndexOf("-")+1);
        LogUtils.d(TAG,"deviceMac:"+deviceMac);
        //当上次连接设备与搜索到设备的mac一致时，提示是否连接
        if(deviceMac.equalsIgnoreCase(gLastConnectedBleAddress)){
            LogUtils.d(TAG,"发现上一次连接过的蓝牙设备");
            stopScanBleDevice();
            if(!gBleConnected || !isWifiLink()){
                if(gHasTips)
                    return;
                // gHasTips is set before the prompt is shown, and this class never clears it, so
                // the prompt appears at most once while the class stays loaded.
                gHasTips = true;
                // The address and platform are set before the user answers. Only OK sets
                // mTargetPlatform and connects. Cancel leaves gBleAddress pointing at that device.
                gBleAddress = gLastConnectedBleAddress;
                gPlatform = PLATFORM_SMARTLED;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.permission_prompt)).setMessage(getResources().getString(R.string.last_connect_device))
                        .setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTargetPlatform = PLATFORM_SMARTLED;
                                LeProxy.getInstance().connect(gLastConnectedBleAddress, false);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).create();
                dialog.show();
            }
        }
    }
    public static boolean gHasTips = false;

    /**
     * A scan starts only with permissions granted, the adapter enabled and mScanState at
     * MSG_SCAN_STOPPED. BleAutoConnect forces that state first so its scan can start.
     */
    private void startScanBleDevice() {
        if (!checkBlePermission()){
            return;
        }
        LogUtils.d(TAG,"startScanBleDevice");
        if(BluetoothAdapter.getDefaultAdapter().isEnabled() && mScanState == MSG_SCAN_STOPPED){
            LogUtils.d(TAG,"startScanBleDevice 2");
            LeScanner.startScan(mOnLeScanListener);
        }
    }

    private void stopScanBleDevice() {

        // Only mOnLeScanListener updates mScanState. A scan started with mReconnectScanListener is
        // not tracked here.
        if(BluetoothAdapter.getDefaultAdapter().isEnabled() && mScanState != MSG_SCAN_STOPPED){
            LeScanner.stopScan();
        }
    }

    /**
     * Repeats the granted branch of showPermissionDesDialog: it initializes BLE, then opens the
     * device list.
     */
    public void initPermission() {
        LogUtils.w("Permissions", "已获取权限1");
        initBLE();
        startBlueList();
    }

    //用户已拒绝过一次该权限
    public void showRationale(PermissionRequest request) {
        // The request argument is ignored, and OnPermissionDenied passes null.
        LogUtils.w("Permissions", "解释权限");
        showPermissionDialog();
    }

    //提示用户该请求权限的弹出框
    private AlertDialog permissionDialog;//提示权限用的

    /**
     * Requests whatever PERMISSION_INITPERMISSION holds after the most recent selection, with
     * REQUEST_INITPERMISSION as the code.
     */
    private void showPermissionDialog() {
        try {
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.permission_prompt)).setMessage(getPermissionTips())
                    .setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, PERMISSION_INITPERMISSION, REQUEST_INITPERMISSION);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).create();
            permissionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //提示用户去设置页开启权限的弹出框
    private void showSettingDialog() {
        // Same prompt with a pointer to the settings page added. OK opens this app's details page,
        // where permissions can be switched on by hand.
        try {
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.permission_prompt))
                    .setMessage(getPermissionTips() + getResources().getString(R.string.permission_to_setting))
                    .setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).create();
            permissionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取相关提示字符串
    private String getPermissionTips() {
        // API 31 and above get the Bluetooth-only text, and earlier levels the text that also
        // covers location, matching the sets chosen in checkBlePermission.
        String permissionTips = "";

        if(Build.VERSION.SDK_INT >= 31){
            permissionTips = getResources().getString(R.string.permission_promptcontent_ble);
        } else {
            permissionTips = getResources().getString(R.string.permission_promptcontent_ble_loc);
        }
        return permissionTips;
    }

    //打开 APP的详情设置
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // ACTION_APPLICATION_DETAILS_SETTINGS needs a package: URI naming the app whose page to
        // open.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    //用户已拒绝
    public void OnPermissionDenied() {
        LogUtils.w("Permissions", "已拒绝一个或以上权限");
        showRationale(null);
    }

    //用户选择了拒绝并且不再提示为true
    public void OnNeverAskAgain() {
        LogUtils.w("Permissions", "已拒绝一个或以上权限,并不再询问");
        showSettingDialog();
    }

    /**
     * Every request code is forwarded to MPermissionUtils, which receives the grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MPermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    //执行等待图标
    private void showHandleing() {
        // Any earlier dialog is closed first so only one is shown. MSG_CLOSE_HANDLING closes the
        // new one after 3000 ms if no broadcast closes it sooner.
        closeHandleing();
        loadingDialog = new LoadingDialog(this, getResources().getString(R.string.handling));
        loadingDialog.show();
        mHandler.sendEmptyMessageDelayed(MSG_CLOSE_HANDLING, 3000);
    }

    //关闭等待图标
    private void closeHandleing() {
        if (loadingDialog != null)
            loadingDialog.close();
    }

    /**
     * Refreshes the icon as wifiStatuUpdata does, but never stops the polling thread, and
     * refreshes the device name while BLE is connected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isWifiLink()){
            Log.i(TAG, "wifiStatuUpdata: 刷新蓝牙连接图标");
            mIvBle.setImageResource(R.drawable.ic_bluetooth);
            mIvBle.setSelected(gBleConnected);
        }else {
            Log.i(TAG, "wifiStatuUpdata: 刷新wifi连接图标");
            mIvBle.setImageResource(R.drawable.icon_indicate_wifi_4);
        }
        if(gBleConnected){
            setTextConnect(gBleAddress,"");
        }
    }

    /**
     * Reads the name stored under gBleAddress instead of either parameter. gPlatform is set only
     * when a name is found.
     */
    private void setTextConnect(String mac,String alias){
        String device = MmkvHelper.getInstance().getString(gBleAddress,"");
        mTextConnect.setText(device);

        if(!TextUtils.isEmpty(device)) {
            gPlatform = PLATFORM_SMARTLED;
        }
    }

    /**
     * The binder from BleService is handed to LeProxy. Disconnection is only logged.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.i(TAG, "onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.i(TAG, "onServiceConnected()");
            LeProxy.getInstance().setBleService(service);
        }
    };
    private void test(){
    }

    /**
     * Used when the BLE icon is tapped with a known address. It connects on the first result whose
     * address equals gBleAddress and stops scanning. The comparison is case-sensitive, unlike
     * autoConnect(String).
     */
    private final OnLeScanListener mReconnectScanListener = new OnLeScanListener() {
        @Override
        public void onScanStart() {
            mHandler.sendEmptyMessage(MSG_SCAN_STARTED);
        }

        @Override
        public void onLeScan(LeScanResult result) {
            BluetoothDevice device = result.getDevice();
            // 找到上次的设备地址后直接连接
            if (gBleAddress.equals(device.getAddress())) {
                // The scan stops right after connect is called, so later results for the same
                // device do not call it again.
                gLeProxy.connect(gBleAddress, false);
                LeScanner.stopScan();
            }
        }

        @Override
        public void onScanStop() {
            mHandler.sendEmptyMessage(MSG_SCAN_STOPPED);
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

}
