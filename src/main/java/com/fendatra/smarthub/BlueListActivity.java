/*
 * Scans for Bluetooth LE devices, lists them, and connects to the one the user taps. Scan
 * callbacks from LeScanner are turned into Handler messages, so the list adapter is only changed
 * on the thread that owns mHandler. The adapter keeps a shown list and a pending list, switched by
 * the firstStart and freshList flags. A tap stops scanning and asks LeProxy to connect. LeProxy's
 * local broadcasts report the outcome; on service discovery the code records global connection
 * state in MainActivity, opens GuideTwoActivity and finishes. Long-press renames a row and stores
 * the alias in MmkvHelper, keyed the same way getView reads it back.
 */
package com.fendatra.smarthub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.common.utils.MmkvHelper;
import com.fendatra.common.utils.StatusBarUtil;
import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.bluetooth.ble.LeDevice;
import com.fendatra.smarthub.bluetooth.ble.LeProxy;
import com.fendatra.smarthub.guide.GuideTwoActivity;
import com.fendatra.smarthub.util.VibrateHelp;
import com.fendatra.smarthub.view.LoadingDialog;
import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;

import java.util.ArrayList;

public class BlueListActivity extends BaseActivity {

    private static final String TAG = "SearchBlueActivity";

    /**
     * When true, addDevice keeps only devices whose advertised name is non-empty; when false,
     * every new device is kept.
     */
    public static final Boolean needFilter = true;
    /**
     * Message codes for MyHandler: scan callbacks and the loading-dialog timeout all arrive
     * through this handler.
     */
    private static final int MSG_SCAN_STARTED = 1;
    private static final int MSG_SCAN_DEVICE = 2;
    private static final int MSG_SCAN_STOPPED = 3;
    private static final int MSG_CLOSE_HANDLING = 4;

    /**
     * Intent extra key for the address that onDestroy reconnects to if no connection was made
     * here.
     */
    public static final String LAST_CONNECTED_ADDRESS = "last_connect_address";
    private ListView listView;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the activity, and every message below runs there.
     */
    private Handler mHandler = new MyHandler();

    private LeProxy mLeProxy = LeProxy.getInstance();
    private  LeDeviceListAdapter leDeviceListAdapter;
    private ImageView btnFreshImg;
    private Animation rotate;
    private String lastConnectAddress = "";
    public BlueListActivity mContext = null;

    private LoadingDialog loadingDialog = null;

    private String m_connectDeviceName = "";
    /**
     * True until the first scan stops: during the first scan, results go straight into the shown
     * list; afterwards they collect in the pending list and replace the shown list when a scan
     * stops.
     */
    private boolean firstStart = true;
    /**
     * Cleared on item click so a scan stop that arrives during connecting does not replace the
     * list; set again in onScanStart.
     */
    private boolean freshList = true;
    /**
     * Controls the one-shot BLE tip toast at scan stop; getView sets it back to true whenever a
     * row shows its own name rather than an alias.
     */
    private boolean showTips = true;

    private final int VIBRATE_TIME = 60;
    /**
     * Post-decremented in MyHandler only when the list is empty, so 3, 2 and 1 each allow a rescan
     * and 0 stops it: at most three automatic rescans.
     */
    private int freshNum = 3;    // 无设备自动刷新扫描的次数

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_blue_list);

        initView();
        initStatusBar();
        // Registered here and unregistered in onDestroy, so connection broadcasts are received
        // while the activity exists, even when paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        // May be null when the extra is absent; onDestroy checks it with TextUtils.isEmpty.
        lastConnectAddress = getIntent().getStringExtra(LAST_CONNECTED_ADDRESS);
    }

    private void initView() {
        final RelativeLayout btn_fresh = findViewById(R.id.btn_fresh);
        btn_fresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VibrateHelp.vSimple(BlueListActivity.this, VIBRATE_TIME);
                fresh();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = findViewById(R.id.device_listview);
        leDeviceListAdapter = new LeDeviceListAdapter();
        listView.setAdapter(leDeviceListAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);

        btnFreshImg = findViewById(R.id.btn_fresh_img);
        // Rotates a full turn around the icon centre; 359 rather than 360 keeps the first and last
        // frames from being the same angle.
        rotate = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        rotate.setDuration(1000);
        // The icon keeps spinning until stopRotate clears it when the scan stops.
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setFillAfter(false);
        btnFreshImg.setAnimation(rotate);
    }

    /**
     * Clears only the pending list, so rows shown from an earlier scan stay visible until this
     * scan stops and freshDevice swaps in the new results.
     */
    private void fresh(){
        leDeviceListAdapter.clear();
        LeScanner.startScan(mOnLeScanListener);
        startRotate();
    }

    private void initStatusBar(){
        StatusBarUtil.setTranslucentForImageView1(this, 0,  null);
        StatusBarUtil.setCompeteLightStatus1(this, findViewById(R.id.view_statusbar));
    }

    /**
     * 保存用户自定义蓝牙设备别名
     *
     * @param name 蓝牙设备的名字或地址
     * @param alias 要保存的别名
     */
    private void toSaveAlias(String name, String alias) {
        MmkvHelper.getInstance().putString(name, alias);
    }

    /**
     * 获取用户自定义蓝牙设备别名
     *
     * @param name 蓝牙设备的名字或地址
     * @param defValue 没有别名时返回的默认值
     * @return String 蓝牙设备别名
     */
    private String getAlias(String name, String defValue) {
        return MmkvHelper.getInstance().getString(name, defValue);
    }

    /**
     * These action strings must match the ones LeProxy broadcasts; the services-discovered action
     * is the one treated as a finished connection.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");        // 连接成功
        return filter;
    }

    /**
     * The static flag in MainActivity makes this start GuideTwoActivity at most once until other
     * code resets it. The device name decides mIs4K: names with "Absen-CP-BOX" set false, names
     * with "4k-Box" set true, and any other name leaves it unchanged.
     */
    private void startSmartLedActivity() {
        if(!MainActivity.isStartSmartLedActivity) {
            MainActivity.isStartSmartLedActivity = true;
            Intent intent = new Intent(this, GuideTwoActivity.class);
            intent.putExtra("TITLE", m_connectDeviceName);
            if (m_connectDeviceName.contains("Absen-CP-BOX")) {
                MainActivity.mIs4K = false;
            } else if (m_connectDeviceName.contains("4k-Box")) {
                MainActivity.mIs4K = true;
            }
            startActivityForResult(intent, MainActivity.REQUEST_CODE_SMARTLED);

            MainActivity.mTargetPlatform = "";
        }
    }

    private void jumpMainActivity(String address) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("address", address);
        startActivity(intent);
    }

    public class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // MSG_SCAN_STARTED needs no work here; freshList is already reset in onScanStart.
            switch (msg.what) {
                case MSG_SCAN_STARTED:
                    break;
                case MSG_SCAN_DEVICE:
                    leDeviceListAdapter.addDevice((LeDevice)msg.obj);
                    break;
                case MSG_SCAN_STOPPED:
                    // After the first scan, the stop is what publishes results: the pending list
                    // replaces the shown one. After the first stop, firstStart is false for good.
                    if (!firstStart) {
                        leDeviceListAdapter.freshDevice();
                    }
                    firstStart = false;
                    if (showTips) {
                        ToastUtils.showLongOne(mContext, getString(R.string.ble_tips));
                        showTips = false;
                    }
                    // Short-circuit order matters: freshNum is only decremented when the list is
                    // empty. An empty list after a stop starts a new scan, which clears the
                    // pending list again.
                    if (leDeviceListAdapter.getCount() == 0 && freshNum-- > 0) {
                        Log.i(TAG, "handleMessage: 无设备，自动刷新扫描");
                        fresh();
                    }
                    break;
                case MSG_CLOSE_HANDLING:
                    closeHandleing();
                    break;
            }
        }
    }

    /**
     * Caches the row views found in getView so recycled rows skip findViewById. The connect field
     * is never filled.
     */
    private static class ViewHolder {
        ImageView bleimg;
        TextView deviceName;
        TextView deviceAddress;
        TextView connect;
        TextView deviceRssi;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 判断BLE是否可用
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(R.string.ble_not_enabled);
            builder.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LeScanner.requestEnableBluetooth(BlueListActivity.this);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {   // android 12（sdk=31）使用新的权限
            // 判断定位权限是否开启
            if (!LeScanner.hasFineLocationPermission(this)) {
                showAlertDialog(R.string.scan_tips_no_location_permission, R.string.to_grant_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LeScanner.startAppDetailsActivity(BlueListActivity.this);
                    }
                });
            } else {
                // With location services off, a scan is still tried; only if startScan throws is
                // the user sent to enable location.
                if (!LeScanner.isLocationEnabled(this)) {
                    try {
                        LeScanner.startScan(mOnLeScanListener);  // 定位服务未开启时可能抛出异常
                    } catch (Exception e) {
                        showAlertDialog(R.string.scan_tips_location_service_disabled, R.string.to_enable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LeScanner.requestEnableLocation(BlueListActivity.this);
                            }
                        });
                    }
                } else {
                    LeScanner.startScan(mOnLeScanListener);
                }
            }
        } else {
            // 判断扫描权限是否开启
            int checkPermission = PermissionChecker.checkSelfPermission(this,"android.permission.BLUETOOTH_SCAN");
            // 没有扫描权限提示用户; before Android 6, which lacks that permission, the scan starts
            if (checkPermission == PermissionChecker.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                LeScanner.startScan(mOnLeScanListener);
            } else {
                Log.i(TAG, "onResume: 没有扫描权限");
                ToastUtils.showLongOne(this, getString(R.string.scan_tips_no_scan_permission));
            }
        }
    }

    @Override
    public void onPause() {
        // Stopping here pairs with the scan started in each onResume, so a scan never runs while
        // the activity is in the background.
        super.onPause();
        // you just need to stop scan when activity paused.
        LeScanner.stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If nothing connected while this screen was open, the address passed in the intent is
        // reconnected so leaving does not drop the earlier link.
        if(MainActivity.gBleConnected == false && !TextUtils.isEmpty(lastConnectAddress)) {
            mLeProxy.connect(lastConnectAddress, false);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
    }

    /**
     * Holds two lists: mLeDevices is what the ListView shows, and mLeDevices_new collects results
     * of later scans until freshDevice copies them over.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<LeDevice> mLeDevices;
        private ArrayList<LeDevice> mLeDevices_new;
        String tipText;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<>();
            mLeDevices_new = new ArrayList<>();
            tipText = getResources().getString(R.string.last_connect);
        }

        /**
         * Duplicates are judged by LeDevice.equals through contains. Only the first-scan path
         * notifies the view; pending additions stay hidden until freshDevice.
         */
        void addDevice(LeDevice device) {
            if (firstStart) {
                if (!mLeDevices.contains(device)) {
                    String name = device.getName();
                    Log.i(TAG, "addDevice: " + name);
                    if (needFilter && !TextUtils.isEmpty(name)) { // 要过滤 并且 新设备有名字才添加至列表，防止列表出现许多无名字的蓝牙设备
                        mLeDevices.add(device);
                        Log.i(TAG, "addDevice: 测试中 刷新新增设备");
                        notifyDataSetChanged();
                    } else if (!needFilter){
                        mLeDevices.add(device);
                        Log.i(TAG, "addDevice: 测试中 刷新新增设备");
                        notifyDataSetChanged();
                    }
                }
            } else {
                if (!mLeDevices_new.contains(device)) {
                    String name = device.getName();
                    Log.i(TAG, "addDevice: " + name);
                    if (needFilter && !TextUtils.isEmpty(name)) {
                        mLeDevices_new.add(device);
                        Log.i(TAG, "addDevice: 测试中 刷新新增设备");
                    } else if (!needFilter){
                        mLeDevices_new.add(device);
                        Log.i(TAG, "addDevice: 测试中 刷新新增设备");
                    }
                }
            }
        }

        /**
         * Notifies the view even though the shown list is untouched; the visible rows stay the
         * same until the next freshDevice.
         */
        void clear() {
            Log.i(TAG, "clear: 清空列表");
            mLeDevices_new.clear();
            notifyDataSetChanged();
        }

        /**
         * Does nothing while freshList is false, which keeps the tapped row in place during a
         * connection attempt.
         */
        private void freshDevice(){
            Log.i(TAG, "freshDevice: 刷新设备列表");
            if (freshList) {
                mLeDevices.clear();
                for (int i = 0; i < mLeDevices_new.size(); i++) {
                    Log.i(TAG, "freshDevice: mLeDevices_new.get(i).getName() " + mLeDevices_new.get(i).getName());
                    mLeDevices.add(mLeDevices_new.get(i));
                    Log.i(TAG, "freshDevice: 添加新设备 " + mLeDevices_new.get(i).getName());
                }
                notifyDataSetChanged();
            }
        }

        public int getCount() {
            return mLeDevices.size();
        }

        public LeDevice getItem(int i) {
            return mLeDevices.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled: a new view is inflated only when the ListView passes none. Every
         * branch below resets colours and address text, because a recycled row may still carry the
         * highlight from another device.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_device_list, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = view.findViewById(R.id.device_address);
                viewHolder.deviceName = view.findViewById(R.id.device_name);
                viewHolder.deviceRssi = view.findViewById(R.id.txt_rssi);
                viewHolder.bleimg = view.findViewById(R.id.bleimg);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            LeDevice device = mLeDevices.get(i);
            String text = device.getName();

            if (!TextUtils.isEmpty(text)) {
                String displayName = null;
                Log.i(TAG, "getView: 获取别名 " + text);

                // Absen-CP-BOX 设备按名字读取别名，其余设备按地址读取
                if (text.contains("Absen-CP-BOX")) {
                    displayName = getAlias(device.getName(), null);
                    Log.i(TAG, "getView: 名字获取 " + displayName);
                } else {
                    displayName = getAlias(device.getAddress(), null);
                    Log.i(TAG, "getView: 地址获取 " + displayName);
                }
                Log.i(TAG, "getView: 获取别名 " + displayName);

                if(displayName == null){
                    displayName = text;  //默认名字
                }

                // The name matching the shown text means no alias was found, or the alias equals
                // the name; the tip toast is then shown again at the next scan stop.
                if(text.equals(displayName)){
                    showTips = true;
                }
                viewHolder.deviceName.setText(displayName);
                // From here on, text is the shown name, so the highlight test below runs against
                // the alias when one exists.
                text = displayName;
            } else {
                viewHolder.deviceName.setText(R.string.unknown_device);
            }
            viewHolder.deviceRssi.setText("rssi: " + device.getRssi()+"dbm");
            LogUtils.i(TAG, "deviceName:" + text);
            // Highlights the row whose shown name contains the last connected address with colons
            // removed, ignoring case. Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", which
            // matches a name such as "Box-aabbccddeeff".
            if(!TextUtils.isEmpty(text) && !TextUtils.isEmpty(MainActivity.gLastConnectedBleAddress) && text.toUpperCase().contains(MainActivity.gLastConnectedBleAddress.replace(":","").toUpperCase())){
                int color = Color.parseColor("#0080FF");
                viewHolder.deviceName.setTextColor(color);
                viewHolder.deviceAddress.setText(device.getAddress()+" "+tipText);
                viewHolder.deviceAddress.setTextColor(color);
                viewHolder.deviceRssi.setTextColor(color);
                viewHolder.bleimg.setColorFilter(color);
            }else {
                viewHolder.deviceName.setTextColor(getResources().getColor(R.color.ble_list_text));
                viewHolder.deviceAddress.setText(device.getAddress());
                viewHolder.deviceAddress.setTextColor(getResources().getColor(R.color.ble_list_text_hint));
                viewHolder.deviceRssi.setTextColor(getResources().getColor(R.color.ble_list_text_hint));
                viewHolder.bleimg.setColorFilter(Color.WHITE);
            }
            return view;
        }
    }

    /**
     * Connection flow for a tapped row: freeze the list, stop scanning, show a loading dialog,
     * then connect after a 500 ms delay. The outcome arrives later through mLocalReceiver.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            freshList = false;
            LeScanner.stopScan();
            showHandleing();
            final LeDevice device = leDeviceListAdapter.getItem(position);
            // Takes the name as the row shows it, alias included, so GuideTwoActivity gets the
            // same title the user saw.
            m_connectDeviceName = ((TextView) view.findViewById(R.id.device_name)).getText().toString();
            // Stores the shown name under the device address. For devices other than Absen-CP-BOX,
            // aliases are read by address, so this name becomes that device's alias.
            MmkvHelper.getInstance().putString(device.getAddress(), m_connectDeviceName);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "run: 开始连接 点击连接蓝牙" + device.getAddress());
                    boolean isConnectBle = mLeProxy.connect(device.getAddress(), false);
                    if (isConnectBle) {
                        Log.i(TAG, "run: 连接成功 点击连接蓝牙" + device.getAddress());
                    }
                }
            }, 500);
        }
    };

    /**
     * Returning true consumes the long press, so the item-click connection does not also fire.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final LeDevice leDevice  = leDeviceListAdapter.getItem(position);
            final EditText editText = new EditText(BlueListActivity.this);
            editText.setTextColor(0xFF888888);
            final String deviceName = ( (TextView)view.findViewById(R.id.device_name) ).getText().toString();
            editText.setText(deviceName);

            // The positive button gets a null listener here and its real one after show(). That
            // keeps the dialog open when the input is empty; getButton returns the button only
            // once the dialog is shown.
            final AlertDialog dialog = new AlertDialog.Builder(BlueListActivity.this)
                    .setTitle(R.string.edit_device_name)//设置对话框标题
                    .setView(editText)
                    .setCancelable(false)
                    .setPositiveButton(R.string.determine, null)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {//添加返回按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {//响应事件

                        }
                    }).create();
            dialog.show();
            // 获取确认按钮，重新设置监听
            (dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 判断输入框是否为空
                    String alias = editText.getText().toString().trim();
                    if (!alias.isEmpty()) {
                        // Absen-CP-BOX 设备按名字保存别名，其余设备按地址保存
                        if (deviceName.contains("Absen-CP-BOX")) {
                            toSaveAlias(leDevice.getName(), alias);
                            Log.i(TAG, "getView: 名字保存 " + alias);
                        } else {
                            toSaveAlias(leDevice.getAddress(), alias);
                            Log.i(TAG, "getView: 地址保存 " + alias);
                        }
                        Log.i(TAG, "onClick: 保存别名 " + leDevice.getAddress() + " " + alias);
                        // Updates the in-memory device as well, so the row shows the new name at
                        // once, before any new scan result replaces it.
                        leDevice.setName(alias);
                        leDeviceListAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    } else {
                        ToastUtils.showShort(mContext, R.string.no_empty);
                    }
                }
            });
            return true;
        }
    };


    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The address extra may be absent; it is only copied into globals and toast text.
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            switch (intent.getAction()) {
                case ".LeProxy.ACTION_GATT_CONNECTED":

                    MainActivity.gBleAddress = address;
                    break;

                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                    ToastUtils.showShort(mContext, getString(R.string.scan_disconnected) + " "+address);
                    // Clearing the global address tells other code that no device is linked.
                    MainActivity.gBleAddress = null;
                    break;

                case ".LeProxy.ACTION_CONNECT_ERROR":
                    ToastUtils.showShort(mContext, getString(R.string.scan_connection_error) + " "+address);
                    break;

                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                    ToastUtils.showShort(mContext, getString(R.string.scan_connect_timeout) + " "+address);
                    break;

                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    Log.i(TAG, "onReceive: 测试中 打印蓝牙地址信息 "+MainActivity.gBleAddress);
                    // Services discovered is treated as a working connection: the global flags are
                    // set before finish(), so onDestroy sees gBleConnected and skips the
                    // reconnect.
                    MainActivity.gBleConnected = true;
                    MainActivity.gPlatform = MainActivity.PLATFORM_SMARTLED;
                    // Persists the address that ACTION_GATT_CONNECTED stored earlier, so it is
                    // only meaningful if that broadcast came first.
                    MmkvHelper.getInstance().putString(MainActivity.LAST_CONNECTED_BLE_ADDRESS, MainActivity.gBleAddress);
                    MainActivity.gLastConnectedBleAddress = MainActivity.gBleAddress;

                    closeHandleing();
                    startSmartLedActivity();
                    finish();
                    break;
            }
        }
    };

    /**
     * The dialog cannot be dismissed by touching outside or pressing back. Cancel closes the whole
     * activity, because scanning cannot go on without what the dialog asks for.
     */
    private void showAlertDialog(int msgId, int positiveBtnId, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(msgId)
                .setPositiveButton(positiveBtnId, listener)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }


    private OnLeScanListener mOnLeScanListener = new OnLeScanListener() {
        @Override
        public void onScanStart() {
            // Re-enables list replacement for this scan; a tap during the scan turns it off again.
            freshList = true;
            mHandler.sendEmptyMessage(MSG_SCAN_STARTED);
        }

        @Override
        public void onLeScan(LeScanResult result) {
            BluetoothDevice device = result.getDevice();
            Message msg = new Message();
            msg.what = MSG_SCAN_DEVICE;
            // Builds the LeDevice here and hands it over in the message, so the adapter lists are
            // only touched in MyHandler.
            msg.obj = new LeDevice(device.getName(), device.getAddress(), result.getRssi(), result.getLeScanRecord().getBytes());
            mHandler.sendMessage(msg);

        }

        @Override
        public void onScanStop() {
            // The list update runs later on the handler thread, while the refresh icon stops
            // spinning right away in this callback.
            mHandler.sendEmptyMessage(MSG_SCAN_STOPPED);
            stopRotate();
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the request with this code is cancelled, the activity closes without passing the
        // result to the base class.
        if (requestCode == 233 && resultCode == RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any earlier dialog is closed first, so at most one loading dialog stays open. The delayed
     * message closes it after 3000 ms even if no broadcast arrives.
     */
    private void showHandleing() {
        closeHandleing();
        loadingDialog = new LoadingDialog(this, getResources().getString(R.string.ble_connecting));
        loadingDialog.show();
        mHandler.sendEmptyMessageDelayed(MSG_CLOSE_HANDLING, 3000);
    }

    /**
     * Safe to call repeatedly or before any dialog exists; loadingDialog keeps its last value
     * after close.
     */
    private void closeHandleing() {
        if (loadingDialog != null) {
            loadingDialog.close();
        }
    }


    /**
     * Starts the spin that onScanStop ends through stopRotate.
     */
    private void startRotate() {
        btnFreshImg.startAnimation(rotate);
    }

    private void stopRotate() {
        btnFreshImg.clearAnimation();
    }
}
