/*
 * Runs a screen that collects local files and uploads them over FTP to a box reached through
 * Wi-Fi. It also tracks whether the Bluetooth link is up and whether the phone's Wi-Fi matches the
 * network the box reports. Each onStart fetches the Wi-Fi and connectivity services, builds the
 * views, restores a list that FileTransService is already sending, binds the process to a Wi-Fi
 * network and creates a new ContinueFTP client. Background threads, broadcast receivers and click
 * handlers post integer codes to the static main-looper mHandler, which updates the static views
 * and starts or stops the upload service. The static fields, such as WiFiName, BoxWiFiName, the
 * FTP settings, sendId and the adapter, are shared with other classes and outlive one fragment
 * instance, so the handler only works once onStart and initView have set them.
 */
package com.fendatra.smarthub.guide;

import static com.fendatra.smarthub.MainActivity.gBleAddress;
import static com.fendatra.smarthub.MainActivity.gBleConnected;
import static com.fendatra.smarthub.MainActivity.gLeProxy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.FileListAdapter;
import com.fendatra.smarthub.FileTransService;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.SendSelfInfo;
import com.fendatra.smarthub.ftpclient.ContinueFTP;
import com.fendatra.smarthub.ftpclient.UploadStatus;
import com.fendatra.smarthub.guide.thread.ExWiFiInfThread;
import com.fendatra.smarthub.livedatabus.LiveDatabus;
import com.fendatra.smarthub.permission.PermissionBean;
import com.fendatra.smarthub.permission.PermissionDialog;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.util.FileUtils;
import com.fendatra.smarthub.util.MPermissionUtils;
import com.fendatra.smarthub.view.CircleProgressView;
import com.fendatra.smarthub.view.LoadingDialog;
import com.fendatra.smarthub.view.SendWifiInfPopWindow;
import com.fendatra.smarthub.wifitools.WifiProxyForClient;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public class FileFragment extends Fragment {
    private static final String TAG = "FileFragment";

    /**
     * Static so the selected list outlives a fragment instance. initView and resetData create it
     * only when it is null, and onDetach clears it.
     */
    private static FileListAdapter fileListAdapter;
    private static WifiManager mWifiManager;
    public static int connectStatus = 4;
    /**
     * Holds one of the status codes CONNECTING to FAILED (1 to 7) declared below. The receivers
     * write it from the NetworkInfo detailed state.
     */
    public static int wifiStatus = FileFragment.DISCONNECTED;

    private RelativeLayout btn_add_file;
    private RelativeLayout btn_open_wifi;
    /**
     * Set from getActivity() in onStart. The static handler, checkPermission and the static view
     * helpers read it, so they need onStart to have run at least once.
     */
    private static Context mContext;
    /**
     * Loop condition of updateWifiUIThread. stopWifi, initWifi and onDestroyFragment clear it so
     * the loop ends at its next check.
     */
    private boolean runFlag = false;
    private String baseAddress = "";
    private static Button send_file_image;
    private static ImageView connect_status_image;
    private static TextView wifi_tips;
    private static ListView listView;
    /**
     * False while sendListFile has an upload in progress. The progress thread polls it every 200
     * ms and ends its loop once it becomes true.
     */
    private static boolean sendOK;
    private static Thread updateProgressThread;
    private static boolean onceShow = false;
    Uri filePathUri = null;
    private SendWifiInfPopWindow sendWifiInfPopWindow = null;
    private ImageView iv_bluetooth = null;
    /**
     * Turns the detailed state of a NETWORK_STATE_CHANGED broadcast into the integer codes stored
     * in wifiStatus. It only records the state and does not touch any view.
     */
    private final BroadcastReceiver wifiStatusReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: "+intent.getAction());
            // WiFi连接状态广播
            if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                NetworkInfo.DetailedState state = ((NetworkInfo)intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO)).getDetailedState();
                // States that are not listed, such as IDLE, SCANNING or BLOCKED, go to default and
                // leave wifiStatus as it was.
                switch(state){

                    case CONNECTING :
                        // 正在连接
                        Log.i(TAG, "onReceive: CONNECTING 1");
                        wifiStatus=CONNECTING;
                        break;
                    case AUTHENTICATING :
                        // 正在验证身份信息
                        Log.i(TAG, "onReceive: AUTHENTICATING 2");
                        wifiStatus=AUTHENTICATING;
                        break;
                    case OBTAINING_IPADDR :
                        // 正在获取IP地址
                        Log.i(TAG, "onReceive: OBTAINING_IPADDR 3");
                        wifiStatus=OBTAINING_IPADDR;
                        break;
                    case CONNECTED :
                        Log.i(TAG, "onReceive: CONNECTED 4");
                        wifiStatus=CONNECTED;
                        break;
                    case DISCONNECTING :
                        // 正在断开连接
                        Log.i(TAG, "onReceive: DISCONNECTING 5");
                        wifiStatus=DISCONNECTING;
                        break;
                    case DISCONNECTED :
                        // 未连接状态
                        Log.i(TAG, "onReceive: DISCONNECTED 6");
                        wifiStatus=DISCONNECTED;
                        break;
                    case FAILED :
                        // 连接失败状态
                        Log.i(TAG, "onReceive: FAILED 7");
                        wifiStatus=FAILED;
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Handles the save button of the Wi-Fi password popup. The typed password is trimmed and, if
     * not empty, stored in WifiPassword and sent to the box together with the current WiFiName.
     * The popup is dismissed in both cases.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        public void onClick(View v) {

            switch (v.getId()){
                case R.id.btn_save_pop:

                    //返回输入的密码
                    String value = sendWifiInfPopWindow.wifi_password.getText().toString().trim();

                    // An empty or all-space entry sends nothing and keeps the previous
                    // WifiPassword.
                    if(value.length()>0){
                        WifiPassword=value;
                        sendWifiInf(WiFiName,WifiPassword);
                    }

                    sendWifiInfPopWindow.dismiss();
                    break;
                default:
                    break;
            }

        }

    };
    private boolean isInitBroadcastReceiver = false;
    /**
     * Filled by initBroadcastReceiver with four Wi-Fi actions. Each if is tested on its own, and
     * an intent carries one action, so one branch runs per broadcast.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "mBroadcastReceiver: action "+action );
            if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
                Log.i(TAG, "state= "+state+"");
                // Any state other than ENABLED, including ENABLING, counts as Wi-Fi off. The phone
                // SSID falls back to the unknown marker and the RSSI to -100, which
                // wifiStatuUpdata draws as the disconnected icon.
                if(state!=WifiManager.WIFI_STATE_ENABLED){
                    Log.i(TAG, "onReceive: updateWifiInf wifi未开启");
                    wifiStatus = DISCONNECTED;
                    updateWifiInf(WiFiNameConst,UnknownRssi);
                }else {
                    Log.i(TAG, "onReceive: wifi已开启");
                }
            }
            if(WifiManager.RSSI_CHANGED_ACTION.equals(action)){ //signal strength changed
                int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI,-80);

            }
            // A supplicant change only matters here when it carries an authentication error. Other
            // supplicant states are logged and nothing else happens.
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) { //wifi连接上与否
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                int reasonCode = intent.getIntExtra("supplicantErrorReason", 0);
                Log.d(TAG, "mBroadcastReceiver state: "+ state +" error: "+error+",error reason:"+reasonCode);
                // ERROR_AUTHENTICATING resets the phone's stored SSID, so the tip and send checks
                // no longer see the phone as joined to the box's network.
                if (error == android.net.wifi.WifiManager.ERROR_AUTHENTICATING) {//密码错误
                    Log.i(TAG, "onReceive: updateWifiInf wifi认证失败");
                    updateWifiInf(WiFiNameConst,UnknownRssi);
                }
            }
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.DetailedState state = info.getDetailedState();
                String extraInfo = info.getExtraInfo();
                // extraInfo holds the network name, quoted on newer platforms. The unquoted value
                // is only logged; the SSID actually used is read later from WifiManager.
                String ssid = removeDoubleQuotationMarks(extraInfo);
                Log.d(TAG, "mBroadcastReceiver state="+ state +" extraInfo: "+extraInfo+" ssid: "+ ssid);

                switch(state){
                    // Only CONNECTED triggers a re-read of the connection. Every other detailed
                    // state is treated as disconnected below.
                    case CONNECTED :
                        wifiStatus = CONNECTED;
                        // 已连接
                        Log.i(TAG, "onReceive: CONNECTED");
                        Message message = Message.obtain();
                        Log.i(TAG, "onReceive: WIFI_UPDATE 广播收到wifi连接");
                        message.what = WIFI_UPDATE;
                        // Posted with a 500 ms delay. The WIFI_UPDATE case then reads SSID and
                        // RSSI from WifiManager on the main thread instead of using this
                        // broadcast's extras.
                        mHandler.sendMessageDelayed(message,500);
                        break;
                    default:
                        // Intermediate states such as CONNECTING or OBTAINING_IPADDR also land
                        // here. They reset the phone Wi-Fi fields just like a real disconnect.
                        wifiStatus = DISCONNECTED;
                        Log.i(TAG, "onReceive: updateWifiInf wifi 未连接");
                        updateWifiInf(WiFiNameConst,UnknownRssi);
                        break;
                }
            }
        }
    };

    /**
     * The Bluetooth icon calls the given callback when Bluetooth is off but a box address is
     * stored.
     */
    public FileFragment(SendSelfInfo sendSelfInfo) {
        this.sendSelfInfo = sendSelfInfo;
    }

    //无参构造函数：GuideActivity 和系统重建 Fragment 时使用，重新发送信息交给实现了 SendSelfInfo 的宿主 Activity
    public FileFragment() {
        // getActivity() is evaluated when the callback runs, not when the fragment is built. So it
        // reaches whichever host the fragment is attached to at click time.
        this.sendSelfInfo = () -> {
            if (getActivity() instanceof SendSelfInfo) {
                ((SendSelfInfo) getActivity()).sendInfo();
            }
        };
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "-------onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "-------onCreate");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "-------onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_file, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "-------onActivityCreated");

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "-------onStart");

        // Everything from here re-runs on every onStart: the context and services are fetched
        // again, views are rebound, the network request is replaced and a new FTP client is made.
        mContext = getActivity();
        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager=(ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // updateWiFiTip runs before initThread, so on the first start with a link up
        // exWiFiInfThread is still null and the tip is the sync-data text. The tip is posted to
        // mHandler, so it is applied after initView below has bound wifi_tips.
        updateWiFiTip();
        initThread();
        initView();

        resetData();

        // Replaces the static client on each start and passes it the shared handler. UTF-8 is set
        // as the encoding of the command channel, which carries the remote file names.
        ftpClient = new ContinueFTP(mHandler);
        ftpClient.setControlEncoding("UTF-8");

    }

    /**
     * If FileTransService reports a send in progress, its adapter's items are copied into this
     * fragment's adapter and the send button shows the pause label. In every case the Wi-Fi
     * network request is then filed again.
     */
    private void resetData() {
        if(FileTransService.getInstance()!=null&&FileTransService.getInstance().sending){
            if(FileTransService.getInstance().getAdapter()!=null){
                if(fileListAdapter==null){
                    fileListAdapter = new FileListAdapter(mContext);
                }
                // Items are appended one by one through addFile, in the order of the service's
                // list.
                for(int i=0; i<FileTransService.getInstance().getAdapter().mFileList.size(); i++){
                    fileListAdapter.addFile(FileTransService.getInstance().getAdapter().mFileList.get(i));
                }
                listView.setAdapter(fileListAdapter);
                send_file_image.setText(mContext.getString(R.string.file_transfer_pause_send_file));
            }

        }

        initNetworkType();
    }

    /**
     * onResume and onPause
     */

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "-------onResume");

        // Hands mHandler to ProtMsgCMD again on every resume, so protocol replies reach this
        // screen's handler.
        ProtMsgCMD.initHandler(mHandler);
        showTips();

        // The exchange thread is only paused in onPause and woken here. onDestroyFragment is the
        // place that actually ends it.
        if (exWiFiInfThread != null) {
            exWiFiInfThread.ThreadSleep(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "-------onPause");
        // stopWifi ends only the once-per-second poll thread. The exchange thread below is put to
        // sleep rather than stopped.
        stopWifi();

        if (exWiFiInfThread != null) {
            exWiFiInfThread.ThreadSleep(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "-------onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "-------onDestroy");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "-------onDestroyView");
        Log.i(TAG, "onDestroyView: fragmentTransaction.detach(this);");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the static adapter means a later instance starts with an empty list. The
        // receiver is unregistered only if initBroadcastReceiver registered it.
        fileListAdapter.clear();
        removeBroadcastReceiver();

        Log.i(TAG, "-------onDetach");
    }


    /**
     * The one permission that checkPermission and the Wi-Fi button flow test. While it is missing,
     * the handler shows the permission tip in place of the Wi-Fi status.
     */
    private static String[] PERMISSION_INITPERMISSION_LOCATION =
            new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };

    /**
     * Holds the missing permissions from the latest MPermissionUtils.getPermissionData call; null
     * or empty means none are missing. The storage check, the location check and checkPermission
     * all share it, so each one reads it right after filling it.
     */
    private static ArrayList<PermissionBean> permissions;

    private LoadingDialog loadingDialog;
    private AlertDialog permissionDialog;
    /**
     * Binds the Bluetooth icon, whose selected state mirrors gBleConnected. A click does one of
     * four things: ends the Wi-Fi proxy link, disconnects Bluetooth, asks the host to resend its
     * info, or finishes the host with result BleNotOpen when no address is stored.
     */
    private void initView_Ble() {
        iv_bluetooth = requireView().findViewById(R.id.iv_bluetooth);
        iv_bluetooth.setVisibility(View.VISIBLE);
        iv_bluetooth.setSelected(gBleConnected);
        iv_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A live Wi-Fi proxy link comes first. The click tears that link down and leaves
                // Bluetooth alone.
                if (isWifiLink()) {//停止wifi
                    WifiProxyForClient.getInstance().onDestroy();
                } else {
                    if (gBleConnected) {
                        // The loading dialog is closed when the bleStatus observer below fires.
                        showHandleing(R.string.handling);
                        // gBleConnected is cleared before disconnect is called, so the icon and
                        // the other readers of the flag show Bluetooth as off at once.
                        gBleConnected = false;
                        iv_bluetooth.setSelected(gBleConnected);
                        gLeProxy.disconnect(gBleAddress);
                        GuideTwoActivity.BleDisconnectTips = 2;
                        Log.i(TAG, "onClick: 断开蓝牙");
                    } else {
                        // A non-empty gBleAddress leads to sendSelfInfo.sendInfo(). An empty one
                        // finishes the host with result code BleNotOpen and no data.
                        if(!"".equals(gBleAddress)){
                            sendSelfInfo.sendInfo();
                        }else{
                            getActivity().setResult(BleNotOpen,null);
                            getActivity().finish();
                        }
                    }
                }
            }
        });

        // initView runs on every onStart: the last start's observer is removed first.
        LiveDatabus.getInstance().with("bleStatus", Boolean.class).removeObservers(this);
        // Each bleStatus value closes the loading dialog, sets the icon and recomputes the Wi-Fi
        // tip. A true value also hands mHandler to ProtMsgCMD again.
        LiveDatabus.getInstance().with("bleStatus", Boolean.class).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@NonNull Boolean aBoolean) {
                //不管成功失败都需要关闭dialog
                closeHandleing();

                iv_bluetooth.setSelected(aBoolean);
                if (aBoolean) {
                    ProtMsgCMD.initHandler(mHandler);
                }

                updateWiFiTip();
            }
        });
    }

    /**
     * Closes any earlier dialog first, so loadingDialog refers only to the newest one. tip is a
     * string resource id. A HandleingTimeOut message is also posted 3000 ms later.
     */
    private void showHandleing(int tip){
        closeHandleing();
        loadingDialog = new LoadingDialog(mContext, mContext.getResources().getString(tip));
        loadingDialog.show();
        mHandler.sendEmptyMessageDelayed(HandleingTimeOut, 3000);
    }

    private void closeHandleing(){
        if (loadingDialog != null) {
            loadingDialog.close();
        }

    }

    /**
     * Shows a long warning toast when the active network is mobile data, found by comparing the
     * type name with MOBILE. Wi-Fi or no active network shows nothing.
     */
    private void showTips(){
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if(networkInfo!=null && networkInfo.isAvailable()){
            Log.i(TAG, "onCreate: networkInfo.getTypeName()"+networkInfo.getTypeName());
            if(networkInfo.getTypeName().equals("MOBILE")){
                ToastUtils.showLongOne(mContext, mContext.getString(R.string.file_transfer_close_mobile_tips));
            }
        }
    }

    private SendSelfInfo sendSelfInfo;
    private void initThread() {
        initExWiFiInfThread();
    }

    private ExWiFiInfThread exWiFiInfThread;

    /**
     * Starts ExWiFiInfThread at most once per instance, and only while Bluetooth or the Wi-Fi
     * proxy link is up. iv_bluetoothSetSelected calls this again, so a link that comes up later
     * still starts the thread.
     */
    private void initExWiFiInfThread() {
        if ((gBleConnected || isWifiLink()) && exWiFiInfThread == null) {
            exWiFiInfThread = new ExWiFiInfThread(mContext, mHandler, mWifiManager);
            exWiFiInfThread.start();
            LogUtils.i(TAG, "启动wifi交互线程");
        }
    }

    private static final int READ_REQUEST_CODE = 1337;
    private static final int REQUEST_COD_ACCESS_FINE_LOCATION = 10;

    /**
     * On API 30 and above the picker opens only when all-files access is already granted.
     * Otherwise a dialog sends the user to this package's all-files-access page, and this call
     * opens no picker.
     */
    private void openFileManager() {
        if(Build.VERSION.SDK_INT >= 30){
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(mContext)
                        .setMessage(R.string.permission_promptcontent_wifi_exstorage)
                        .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                startActivity(intent);
                            }
                        })
                        .show();

            }else{
                performFileSearch();
            }
        }else{
            performFileSearch();
        }
    }


    private void initView() {

        btn_add_file = requireView().findViewById(R.id.btn_add_file);
        btn_add_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Android 11 (API 30) on, the storage permission flow is skipped and
                // openFileManager checks all-files access instead. Below that,
                // WRITE_EXTERNAL_STORAGE is checked first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    callAction();
                } else {
                    showPermissionDesDialog();
                }
            }
        });

        btn_open_wifi = requireView().findViewById(R.id.btn_open_wifi);
        btn_open_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Wi-Fi button is gated on fine location, which the platform requires before
                // WifiInfo reports a real SSID.
                showPermissionDesLocationDialog();
            }
        });


        connect_status_image = requireView().findViewById(R.id.connect_status_image);
        // Starts as disconnected. wifiStatuUpdata replaces the image once the phone SSID and box
        // SSID have been compared.
        connect_status_image.setImageResource(R.drawable.icon_wifi_disconnect);

        wifi_tips = requireView().findViewById(R.id.wifi_tips);

        listView = requireView().findViewById(R.id.file_listview);

        if(fileListAdapter==null) {
            fileListAdapter = new FileListAdapter(mContext);
        }

        listView.setAdapter(fileListAdapter);

        send_file_image = requireView().findViewById(R.id.send_file_image);
        send_file_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The adapter is handed to the service on every press, before any check, so the
                // service works on the list shown here.
                FileTransService.getInstance().setData(mContext,fileListAdapter);

                // && binds tighter than ||. The test therefore reads (phone SSID known, equal to
                // the box SSID and Bluetooth up) or Wi-Fi proxy link up, so the proxy link alone
                // passes without any SSID match.
                if(!WiFiName.equals(WiFiNameConst) && BoxWiFiName.equals(WiFiName) && gBleConnected || isWifiLink() ){
                    // An empty list only shows a toast. Otherwise sendStatu chooses the action: 2
                    // stops the upload, 0 starts one, 1 only shows a toast, and any other value
                    // does nothing.
                    if(fileListAdapter.getCount()<=0){
                        ToastUtils.showShort(mContext, R.string.file_transfer_file_list_is_null);
                    }else if(FileTransService.sendStatu == 2){
                        sendMsg(SHOW_TOAST, mContext.getString(R.string.file_transfer_stop_uploading));
                        send_file_image.setText(mContext.getString(R.string.file_transfer_send_file));
                        sendMsg(STOP_UPLOAD_FILE, "");
                    }else if(FileTransService.sendStatu == 0){
                        send_file_image.setText(mContext.getString(R.string.file_transfer_pause_send_file));
                        sendMsg(START_UPLOAD_FILE, "");
                    }else if(FileTransService.sendStatu == 1){
                        ToastUtils.showShort(mContext, R.string.file_transfer_service_starting);
                    }
                }else{
                    ToastUtils.showShort(mContext, R.string.file_transfer_wifi_not_synchronized);
                }

            }
        });

        initView_Ble();
    }

    /**
     * 取得当前连接的wifi地址
     */
    private String getWifiIpAddressString() {
        String ipaddressString="0.0.0.0";
        try{
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if(wifiInfo!=null) {
                int ipAddress = wifiInfo.getIpAddress();
                ipaddressString = intToIpString(ipAddress);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, "getWifiIpAddressString: "+ipaddressString);

        return ipaddressString;
    }
    /**
     * The int is read low byte first. For example, 0x0A01A8C0 gives 192.168.1.10. The & 0xff after
     * >> 24 drops the sign bits that an arithmetic shift copies in when the top byte is 128 or
     * more.
     */
    private String intToIpString(int ipInt){
        int part1=(ipInt)&0xff;
        int part2=(ipInt>>8)&0xff;
        int part3=(ipInt>>16)&0xff;
        int part4=(ipInt>>24)&0xff;
        return part1+"."+part2+"."+part3+"."+part4;

    }

    /**
     * 取得第一个非回环的IPv4地址
     */
    private String getIpAddressString() {
        // Returns the first IPv4 address that is not loopback, in the order the interfaces are
        // listed. That may belong to any interface, not only Wi-Fi. If none is found or listing
        // fails, the comma-separated fallback below is returned.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enAddress = networkInterface.getInetAddresses();
                     enAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enAddress.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "0,0,0,0";
    }


    /**
     * Sends the network name and password as WIFI_INFO=<ssid>,<password>,$. It runs on its own
     * thread, off the main thread, because ProtSendRecv declares InterruptedException and may wait
     * for the box's reply.
     */
    private void sendWifiInf(final String wifi, final String password) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ProtMsgCMD initProtMsgCMD = new ProtMsgCMD(mHandler);
                    Log.i(TAG, "run: 下发wifi名称和密码 ");
                    initProtMsgCMD.ProtSendRecv(String.format("WIFI_INFO=%s,%s,$", wifi, password));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Whether the WifiProxyForClient singleton reports a connection. Several checks treat this as
     * an alternative to the Bluetooth link.
     */
    private boolean isWifiLink(){
        return WifiProxyForClient.getInstance().isConnect();
    }

    /**
     * Clears runFlag and interrupts the poll thread. The field is nulled so initWifi can later
     * start a fresh thread.
     */
    private void stopWifi(){
        if (updateWifiUIThread != null) {
            runFlag = false;
            updateWifiUIThread.interrupt();
            updateWifiUIThread = null;
            LogUtils.i(TAG, "关闭wifi交互线程");
        }
    }

    /**
     * Does nothing unless Bluetooth or the proxy link is up. Any running poll thread is stopped
     * first, so a single loop posts WIFI_UPDATE once per second until runFlag is cleared.
     */
    private void initWifi(){
        if(!gBleConnected&&!isWifiLink()){
            return;
        }

        if (updateWifiUIThread != null) {
            runFlag = false;
            updateWifiUIThread.interrupt();
            updateWifiUIThread = null;
            LogUtils.i(TAG, "关闭wifi交互线程");
        }

        runFlag = true;
        updateWifiUIThread = new Thread() {
            @Override
            public void run() {
                while (runFlag) {

                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    WifiInfo info = mWifiManager.getConnectionInfo();
                    // getSSID wraps the name in double quotes. Every quote is removed so the name
                    // can be compared with BoxWiFiName.
                    String ssid = info.getSSID().replaceAll("\"", "");
                    int rssi = info.getRssi();

                    //定时发送wifi名字和信号强度
                    Message message = Message.obtain();
                    Log.i(TAG, "run: WIFI_UPDATE wifi更新线程");
                    message.what = WIFI_UPDATE;
                    // The WIFI_UPDATE case reads SSID and RSSI from WifiManager again on the main
                    // thread, not from obj and arg1.
                    message.obj = ssid;
                    message.arg1 = rssi;
                    mHandler.sendMessage(message);
                    Log.i(TAG, "run: 发送WiFi名字和信号强度");

                }

            }
        };
        updateWifiUIThread.start();
    }

    private void checkWifiStatus(){
        Log.i(TAG, "checkWifiStatus: ");
        // Reads the live connection once and pushes its unquoted SSID and RSSI through
        // updateWifiInf, the same path the handler uses.
        WifiInfo info = mWifiManager.getConnectionInfo();
        String ssid = info.getSSID().replaceAll("\"", "");
        int rssi = info.getRssi();
        Log.i(TAG, "checkWifiStatus: updateWifiInf 检查状态 ");
        updateWifiInf(ssid,rssi);
    }

    private Thread updateWifiUIThread;
    private boolean stop=true;
    /**
     * isInitBroadcastReceiver blocks a second registration. removeBroadcastReceiver clears it, so
     * a later call registers again.
     */
    private void initBroadcastReceiver(){
        if(isInitBroadcastReceiver){
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mBroadcastReceiver, filter);
        Log.i(TAG, "initBroadcastReceiver: 注册wifi监听器成功");
        isInitBroadcastReceiver = true;

    }


    /**
     * Stores the phone's SSID and RSSI in the shared statics and redraws the signal icon. It
     * writes to connect_status_image, so it must run on the main thread after initView.
     */
    private static void updateWifiInf(String name,int rssi){
        Log.i(TAG, "updateWifiInf: 更新手机wifi名称 ");
        WiFiName=name;
        WiFiRssi=rssi;
        wifiStatuUpdata(WiFiName, WiFiRssi);
    }

    /**
     * Removes one pair of surrounding quotes: a quoted Home becomes Home. Unquoted text, or text
     * quoted on one side only, comes back unchanged, and so does any input before API 17. null
     * gives null.
     */
    public static String removeDoubleQuotationMarks(String str) {
        if (str == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ||
                !str.startsWith("\"") || !str.endsWith("\"")) {
            return str;
        }

        return str.substring(1, str.length()-1);
    }

    /**
     * Unregisters only when the flag says registration happened, then clears the flag for a later
     * initBroadcastReceiver.
     */
    private void removeBroadcastReceiver(){
        if(isInitBroadcastReceiver){
            mContext.unregisterReceiver(mBroadcastReceiver);
            isInitBroadcastReceiver = false;
        }
    }

    /**
     * Picks a signal icon only when the given SSID equals the box SSID and the stored phone SSID
     * is known; otherwise the disconnected icon is shown. The bands are above -50, -50 down to
     * above -70, -70 down to above -90, and -90 or lower. So -65 dBm gives icon 3 and -90 gives
     * icon 1.
     */
    private static void wifiStatuUpdata(String ssid,int rssi){
        Log.i(TAG, "wifiStatuUpdata: wifiName "+ssid+" rssi "+rssi);
        if(ssid.equals(BoxWiFiName) && !WiFiName.equals(WiFiNameConst)){//手机wifi连接的盒子的热点

            // UPDATE_WIFI_TIPS passes RSSI 0, which falls in this top band, so the icon shows full
            // signal whenever the SSIDs match.
            if( rssi >-50 ){
                connect_status_image.setImageResource(R.drawable.icon_indicate_wifi_4);
            }
            if( -50 >= rssi && rssi > -70){
                connect_status_image.setImageResource(R.drawable.icon_indicate_wifi_3);
            }
            if(-70 >=rssi && rssi > -90){
                connect_status_image.setImageResource(R.drawable.icon_indicate_wifi_2);
            }
            if(-90 >=rssi){
                connect_status_image.setImageResource(R.drawable.icon_indicate_wifi_1);
            }
        }else{
            connect_status_image.setImageResource(R.drawable.icon_wifi_disconnect);
        }
    }


    /**
     * Teardown for the host to call. It stops each background thread this class owns, drops every
     * pending message of the shared handler, and unregisters the receiver once a context has been
     * set.
     */
    public void onDestroyFragment(){
        Log.i(TAG, "onDestroyFragment: ");
        runFlag = false;
        // Only here is exWiFiInfThread shut down and nulled, so initExWiFiInfThread can later
        // start a new one.
        if (exWiFiInfThread != null) {
            exWiFiInfThread.shutdownThread();
            exWiFiInfThread.interrupt();
            exWiFiInfThread = null;
        }
        if (updateWifiUIThread != null) {
            updateWifiUIThread.interrupt();
            updateWifiUIThread = null;
        }
        if (updateProgressThread != null) {
            updateProgressThread.interrupt();
            updateProgressThread = null;
        }

        if (sendFileThread != null) {
            Log.i(TAG, "onDestroy: 停止发送文件");
            sendFileThread.interrupt();
            Log.i(TAG, "onDestroy: 停止发送文件1");
            sendFileThread = null;
        }
        // A null token removes every pending message and callback of the static handler, including
        // ones posted by other code.
        mHandler.removeCallbacksAndMessages(null);
        if(mContext!=null)
            removeBroadcastReceiver();
    }


    /**
     * Opens the system document picker for any MIME type, with multiple selection allowed. Results
     * come back to onActivityResult under READ_REQUEST_CODE.
     */
    public void performFileSearch() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * Overloaded with the String version further down. An int argument such as sendId is autoboxed
     * and binds here, and the handler casts it back with (int).
     */
    private void sendMsg(int flag, Object obj){
        Message message = Message.obtain();
        message.what = flag;
        message.obj = obj;
        mHandler.sendMessage(message);
    }


    /**
     * Uploads the listed files one at a time through the static ftpClient, then posts
     * SEND_FILE_OK. The paths are stored reversed and read from the end, so the net order is list
     * order. For items A, B, C, paths holds C, B, A, and count 3, 2, 1 reads A, B, C.
     */
    private void sendListFile() throws IOException, InterruptedException {
        Log.i(TAG, "run: 开始发送");
        // The paths are copied out first, so later SUB_FILE removals from the adapter do not
        // change the files this loop visits.
        String[] paths = new String[fileListAdapter.getCount()];

        // 逆序发送
        for (int i = 0; i < paths.length; i++) {
            FileListAdapter.FileItem item = fileListAdapter.getItem(i);
            paths[paths.length - 1 - i] = item.filePath;
        }
        for (int count = paths.length; count > 0; ) {
            String localPath = paths[count - 1];
            String remotePath = getRemotePath(localPath);
            Log.i(TAG, "uploadFile: 上传文件 0 " + localPath + " " + remotePath);
            // sendId is the list position that the progress and SUB_FILE messages refer to. It is
            // 0 for every file in this loop.
            sendId = 0;
            // Resetting the shared progress and sendOK before each upload makes the progress
            // thread start from 0 for this file.
            ContinueFTP.Progress = 0;
            sendOK = false;
            Log.i(TAG, "sendListFile: 开始上传文件 0 " + ContinueFTP.Progress);
            UploadStatus ret = ftpClient.upload(localPath, remotePath);

            Thread.sleep(1);
            Log.i(TAG, "sendListFile: 结束上传文件 0 " + ContinueFTP.Progress);
            System.out.println(ret);
            // Setting sendOK ends the progress thread's loop. SUB_FILE with sendId 0 then asks the
            // handler to remove the head row.
            sendOK = true;

            --count;
            Log.i(TAG, "handleMessage: path0 " + fileListAdapter.getItem(0).filePath);
            sendMsg(SUB_FILE, sendId);
            Log.i(TAG, "sendListFile: 结束上传文件 0 " + ContinueFTP.Progress);
        }
        FileTransService.getInstance().sending = false;
        Log.i(TAG, "run: 结束发送");
        sendMsg(SEND_FILE_OK, "");
        send_file_image.setText(mContext.getString(R.string.file_transfer_send_file));
    }

    /**
     * Replaces any running progress thread with one that posts UPDATE_PROGRESS every 200 ms while
     * sendOK is false. If sendOK is already true, the new thread ends at once.
     */
    private void updateProgress(){
        stopUpdateProgress();

        if (updateProgressThread == null) {
            Log.i(TAG, "run: 创建进度条更新线程");
            updateProgressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (sendOK == false){
                            Thread.sleep(200);
                            sendMsg(UPDATE_PROGRESS,sendId);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }
            });
            updateProgressThread.start();
        }

    }

    /**
     * Static so that static code can stop the progress thread. Nulling the field lets
     * updateProgress create a new one.
     */
    private static void stopUpdateProgress(){
        if (updateProgressThread != null) {
            Log.i(TAG, "run: 销毁进度条更新线程");
            updateProgressThread.interrupt();
            updateProgressThread = null;
        }
    }

    /**
     * Resolves the URI to a file path, skips paths already listed, and fills a FileItem. For
     * /storage/emulated/0/Download/a.pdf the name is a.pdf, the directory is
     * /storage/emulated/0/Download/, and file_address is /Download/, the text after the first 0 in
     * the directory.
     */
    private void addFileToFileList(Uri uri) {
        Log.i(TAG, "addFileToFileList: 测试用 添加文件 uri " + uri + " uri.getPath() " + uri.getPath());
        String path = FileUtils.Uri2Path(mContext, uri);
        Log.i(TAG, "handleSingleDocument: 添加文件 " + path);

        // 已在列表中的文件不重复添加
        for (int i = 0; i < fileListAdapter.getCount(); i++) {
            // Duplicates are detected by exact path string, so two different URIs for the same
            // file are caught only if they resolve to the same path.
            if (fileListAdapter.getItem(i).filePath.equals(path)) {
                return;
            }
        }

        FileListAdapter.FileItem item = new FileListAdapter.FileItem();
        item.file_name = path.substring(path.lastIndexOf("/") + 1);
        String dir = path.substring(0, path.lastIndexOf("/") + 1);
        // If the directory contains no 0, indexOf returns -1 and the whole directory is kept.
        item.file_address = dir.substring(dir.indexOf("0") + 1);
        item.filePath = path;
        // File.length() returns 0 when the path does not exist or cannot be read.
        item.file_storage = new File(path).length();
        item.progress = 0;
        fileListAdapter.addFile(item);
    }

    private void subFile(int position) {
        fileListAdapter.subFile(position);
    }

    /**
     * One picked file arrives in getData(). A multiple selection arrives as ClipData with
     * getData() null, and each URI is added in clip order.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getData() != null) {
                addFileToFileList(data.getData());
            } else {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    Uri[] uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                        addFileToFileList(uris[i]);
                    }
                }
            }
        }
    }

    private void checkStorageManagerPermission() {
        // Unlike openFileManager, this opens the general all-files-access list rather than this
        // package's own page.
        if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.file_transfer_access_all_file_permissions)
                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    /**
     * Picks the unit from the whole part of log base 1024 of the size. 1536 gives about 1.06, so
     * the unit is KB and the text is 1.5 KB. 1023 gives 0 and prints 1,023 B. Sizes of 0 or less
     * give 0 B.
     */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int digitGroups = (int) (Math.log10(value) / Math.log10(1024));
        return new DecimalFormat("#,###.##").format(value / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * 根据文件类型确定上传到服务器的目录
     */
    private String getRemotePath(String path) {
        // Only the last path segment is kept, so the remote path is a fixed folder plus the bare
        // file name.
        if (path.lastIndexOf("/") > -1) {
            path = path.substring(path.lastIndexOf("/") + 1);
        }
        // Checks picture, then video, then office types, and the first match wins. If neither
        // resource array holds pdf, report.PDF goes to /Documents/report.PDF because matching
        // ignores case. A name with no known extension goes to /Others/.
        String suffixName = getSuffixName(path);
        if (isPictureFile(mContext, suffixName)) {
            return "/Pictures/" + path;
        }
        if (isVideoFile(mContext, suffixName)) {
            return "/Movies/" + path;
        }
        if (isOfficeFile(suffixName)) {
            return "/Documents/" + path;
        }
        return "/Others/" + path;
    }

    public static String getSuffixName(String fileName) {
        // Without a dot, lastIndexOf gives -1 and index 0, so the whole name is returned. README
        // gives README, a.tar.gz gives gz, and a name ending in a dot gives an empty string.
        int index = fileName.lastIndexOf(".") + 1;
        try {
            return fileName.substring(index);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isVideoFile(Context context, String suffix) {
        return isAssignSuffix(context.getResources().getStringArray(R.array.video_suffix), suffix);
    }

    public static boolean isPictureFile(Context context, String suffix) {
        return isAssignSuffix(context.getResources().getStringArray(R.array.picture_suffix), suffix);
    }

    public static boolean isOfficeFile(String suffix) {
        return isAssignSuffix(new String[]{"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt"}, suffix);
    }

    private static boolean isAssignSuffix(String[] suffixes, String suffix) {
        for (String item : suffixes) {
            // Matching ignores case, and a null suffix matches nothing.
            if (suffix != null && suffix.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Static and replaced on every onStart. sendListFile uses whichever client was made last.
     */
    private static ContinueFTP ftpClient;
    /**
     * The row that UPDATE_PROGRESS, SUB_FILE and STOP_UPLOAD_FILE update or remove.
     */
    public static int sendId = 0;

    /**
     * The status codes 1 to 7 are also mHandler message codes, so the message codes below must
     * stay distinct from them and from each other.
     */
    public static final int CONNECTING = 1; //wifi状态位:正在连接
    public static final int AUTHENTICATING = 2;    //wifi状态位:正在验证身份信息
    public static final int OBTAINING_IPADDR = 3;
    public static final int CONNECTED = 4;
    public static final int DISCONNECTING = 5;//wifi状态位:正在断开连接
    public static final int DISCONNECTED = 6; //wifi状态位:未连接
    public static final int FAILED = 7;         //wifi状态位:连接失败

    public static final int UPDATE_PROGRESS = 8;     //更新进度条消息
    public static final int WIFI_UPDATE = 9;     //wifi信息更新消息
    public static final int WIFI_DOWN = 10;     //wifi已关闭消息

    public static final int TO_CONNECT_BOX_WIFI = 11; //去连接盒子的wifi
    public static final int TO_CONNECT_WIFI = 12; //去连接盒子wifi的wifi
    public static final int BOX_CONNECTING = 13;
    public static final int BOX_NOT_CONNECT = 14;
    public static final int CONNECT_BOX_WIFI = 15; //连接盒子的wifi
    public static final int SEND_FILE_OK = 16; // 发送文件完成
    public static final int START_SEND_FILE = 17;

    public static final int SHOW_TOAST = 22;
    public static final int UPDATE_WIFI_TIPS = 23;
    public static final int SUB_FILE = 21;
    public static final int WIFI_NOT_SAME = 20; //盒子wifi与手机wifi不同

    public static final int CONNECT_FTP_ERR = 18; //ftp连接错误


    public static final int FILE_LIST_IS_NULL = 19; // 文件列表是空

    public static final int START_UPLOAD_FILE = 25; // 开始上传文件
    public static final int STOP_UPLOAD_FILE = 26; // 停止上传文件

    public static final int SEND_FILE_PAUSE = 24; // 发送按钮恢复为发送文件

    /**
     * Message code that showHandleing posts 3000 ms after opening the loading dialog.
     */
    private static final int HandleingTimeOut = 300;
    /**
     * Result code set on the host activity when Bluetooth is off and no box address is stored.
     */
    private static final int BleNotOpen = 158;

    private static Thread sendFileThread;
    private String[] PERMISSION_INITPERMISSION =
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private int REQUEST_INITPERMISSION = 0;



    // 盒子同步过来的wifi信息
    public static String ftpIp = "192.168.82.43";
    /**
     * These FTP settings are passed to FileTransService.setWifiData when an upload starts. They
     * are public and not final, so other classes can replace them before that.
     */
    public static int ftpPort = 2121;
    public static String ftpUserName = "ftpuser";
    public static String ftpPassword = "FTP_PASSWORD";
    /**
     * Starts as the unknown-SSID marker, which the tip logic reads as the box having no Wi-Fi. The
     * tip and send checks compare it with WiFiName.
     */
    public static String BoxWiFiName = "<unknown ssid>";
    /**
     * The same text WifiInfo.getSSID returns when no SSID is available. A reading without location
     * permission or without a connection therefore compares equal to this marker.
     */
    private static final String WiFiNameConst = "<unknown ssid>";
    public static String WiFiName = WiFiNameConst;
    /**
     * -100 is in the lowest signal band, so it shows the weakest icon if the SSIDs happen to
     * match.
     */
    private static final int UnknownRssi = -100;
    public static int WiFiRssi = UnknownRssi;
    public static String WifiPassword = "";

    /**
     * True when fine location is granted. As a side effect it overwrites the shared permissions
     * list.
     */
    private static boolean checkPermission(){
        permissions = MPermissionUtils.getPermissionData(mContext, PERMISSION_INITPERMISSION_LOCATION);

        if(permissions==null || permissions.size()==0){
            return true;
        }
        return false;
    }


    /**
     * Files a request for a Wi-Fi transport. When a matching network becomes available, the whole
     * process is bound to it. Up to API 23 the static setProcessDefaultNetwork is used; later
     * versions call bindProcessToNetwork.
     */
    private void selectNetworkType(ConnectivityManager connectivityManager){
        if(connectivityManager==null) return;

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Binding the whole process to the Wi-Fi network makes later sockets, including the FTP
        // connection, use Wi-Fi even when mobile data is the system default.
        // The previous start's request is withdrawn, so only one is ever filed.
        if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {//可用网络已准备就绪，将进程绑定到该wifi网络
                // bindProcessToNetwork exists from API 23, so 23 itself still takes the older
                // static call.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                } else {
                    connectivityManager.bindProcessToNetwork(network);
                }
            }
        };
        connectivityManager.requestNetwork(builder.build(), networkCallback);
        Log.i(TAG, "selectNetworkType: 设置wifi通道成功");
    }

    /**
     * Static so the next start, even in a new instance, can unregister the request filed by the
     * previous one.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    private static ConnectivityManager mConnectivityManager;
    private void initNetworkType(){
        selectNetworkType(mConnectivityManager);
    }

    private void sendMsg(int flag, String obj){
        Message message = Message.obtain();
        message.what = flag;
        message.obj = obj;
        mHandler.sendMessage(message);
    }

    /**
     * With no link the tip says Bluetooth is not connected, and with a link but no exchange thread
     * it asks to sync data. Otherwise: box SSID known and equal to the phone's gives synchronized;
     * known but different names the box's network; unknown asks the user to connect Wi-Fi if the
     * phone has none, or to enter a password if it has one.
     */
    private void updateWiFiTip(){
        String tip = mContext.getString(R.string.file_transfer_ble_not_connect);

        if(gBleConnected || isWifiLink()){
            if(exWiFiInfThread!=null){
                if (!BoxWiFiName.equals(WiFiNameConst)) {//盒子连接了wifi
                    if (BoxWiFiName.equals(WiFiName)) {//wifi同步
                        tip = mContext.getString(R.string.file_transfer_wifi_synchronized);
                    } else {
                        tip = mContext.getString(R.string.file_transfer_connect_box_wifi) + " " + BoxWiFiName;
                    }
                } else {//盒子未连接wifi
                    if (WiFiName.equals(WiFiNameConst)) {//手机未连接wifi
                        tip = mContext.getString(R.string.file_transfer_connect_wifi);
                    } else {
                        tip = mContext.getString(R.string.file_transfer_enter_wifi_password);
                    }
                }

                Log.i(TAG, "updateWiFiTip: FileTransService.getInstance().sending " + FileTransService.getInstance().sending + " tip.equals(mContext.getString(R.string.file_transfer_wifi_synchronized)) "+tip.equals(mContext.getString(R.string.file_transfer_wifi_synchronized))+" "+tip);
                // A send in progress with any tip other than synchronized posts a toast and
                // STOP_UPLOAD_FILE, then returns without posting the tip.
                if (FileTransService.getInstance().sending && !tip.equals(mContext.getString(R.string.file_transfer_wifi_synchronized))) {//正在发送数据，但未同步
                    Log.i(TAG, "updateWiFiTip: 正在发送但wifi未同步");
                    sendMsg(SHOW_TOAST, mContext.getString(R.string.file_transfer_ftp_disconnected));
                    sendMsg(STOP_UPLOAD_FILE, "");
                    return;
                }
            }else{//线程未启动
                tip = mContext.getString(R.string.file_transfer_sync_data);
            }
        }
        Log.i(TAG, "run: WIFI_INFO 盒子wifi " + BoxWiFiName + " 手机wifi " + WiFiName);


        // The tip is posted rather than set, so it is applied on the main thread, after
        // checkPermission, along with an icon refresh.
        sendMsg(UPDATE_WIFI_TIPS, tip);

    }



    private static class ViewHolder {
        TextView fileName;
        TextView fileAddress;
        TextView fileStorage;
        ImageView fileSub;
        ProgressBar fileProgressBar;
        CircleProgressView circleProgressView;
        TextView filePogress;

    }

    /**
     * 接收消息
     */
    public static final Handler mHandler = new Handler(Looper.getMainLooper()){

        // Built on the main looper, so every case may touch the static views. It needs onStart and
        // initView to have set mContext, mWifiManager and the views first.
        @Override
        public void handleMessage(Message message) {
            switch (message.what){

                case CONNECTING :
                    // 正在连接
                    Log.i(TAG, "onReceive: CONNECTING 1");
                    wifi_tips.setText(R.string.file_transfer_wifi_connecting);
                    break;
                case AUTHENTICATING :
                    // 正在验证身份信息
                    Log.i(TAG, "onReceive: AUTHENTICATING 2");
                    wifi_tips.setText(R.string.file_transfer_wifi_authenticating);
                    break;
                case OBTAINING_IPADDR :
                    // 正在获取IP地址
                    Log.i(TAG, "onReceive: OBTAINING_IPADDR 3");
                    wifi_tips.setText(R.string.file_transfer_wifi_obtaining_ipaddr);
                    break;
                case CONNECTED :
                    // 已连接
                    if(!checkPermission()){
                        // Without fine location the permission tip replaces the status text, and
                        // the SSID is not read.
                        wifi_tips.setText(mContext.getString(R.string.file_transfer_permission_tips));
                        break;
                    }
                    Log.i(TAG, "onReceive: CONNECTED 4");
                    wifi_tips.setText(R.string.file_transfer_wifi_synchronized);

                    // The SSID and RSSI are read live from WifiManager, so the icon reflects the
                    // connection when the message is handled, not when it was posted.
                    WifiInfo info = mWifiManager.getConnectionInfo();
                    String ssid = info.getSSID().replaceAll("\"", "");
                    int rssi = info.getRssi();
                    Log.i(TAG, "handleMessage: 手机连接的wifi " + ssid + " " + rssi);

                    Log.i(TAG, "handleMessage:  CONNECTED 对比盒子同步");
                    updateWifiInf(ssid, rssi);
                    break;
                case DISCONNECTING :
                    // 正在断开连接
                    Log.i(TAG, "onReceive: DISCONNECTING 5");
                    wifi_tips.setText(R.string.file_transfer_wifi_disconnecting);
                    break;
                case DISCONNECTED :
                    // 未连接状态
                    Log.i(TAG, "onReceive: DISCONNECTED 6");
                    wifi_tips.setText(R.string.file_transfer_wifi_disconnected);

                    break;
                case FAILED :
                    // 连接失败状态
                    Log.i(TAG, "onReceive: FAILED 7");
                    wifi_tips.setText(R.string.file_transfer_wifi_failed);
                    break;

                case UPDATE_PROGRESS:
                    // obj is the boxed sendId from sendMsg(int, Object). The row receives the
                    // current shared ContinueFTP.Progress value.
                    int position = (int)message.obj;
                    fileListAdapter.updateProgress(position,ContinueFTP.Progress);
                    break;


                case WIFI_UPDATE:
                    // Shares the locals declared in the CONNECTED case, since all cases of a
                    // switch share one scope. The live connection is read again here.
                    info = mWifiManager.getConnectionInfo();
                    ssid = info.getSSID().replaceAll("\"", "");
                    rssi = info.getRssi();
                    Log.i(TAG, "handleMessage: 手机连接的wifi " + ssid + " " + rssi);

                    Log.i(TAG, "handleMessage: WIFI_UPDATE 广播，线程更新，resume");
                    updateWifiInf(ssid, rssi);
                    break;

                case WIFI_DOWN:
                    connect_status_image.setImageResource(R.drawable.icon_wifi_disconnect);
                    break;
                // The box's SSID comes in obj and is shown with the connect-to-box-Wi-Fi text,
                // unless location permission is missing.
                case TO_CONNECT_BOX_WIFI: {//未同步wifi
                    if(!checkPermission()){
                        wifi_tips.setText(mContext.getString(R.string.file_transfer_permission_tips));
                        break;
                    }
                    String ssidStr = (String) message.obj;
                    wifi_tips.setText(mContext.getString(R.string.file_transfer_connect_box_wifi) + " " + ssidStr);


                    break;
                }
                case CONNECT_BOX_WIFI: {//同步了wifi
                    Log.i(TAG, "handleMessage: 连接盒子的WiFi " + WiFiName);

                    break;
                }
                case START_SEND_FILE: {

                    ToastUtils.showShort(mContext, R.string.file_transfer_start_uploading);
                    break;
                }
                case SEND_FILE_OK: {
                    send_file_image.setText(mContext.getString(R.string.file_transfer_send_file));
                    ToastUtils.showShort(mContext, R.string.file_transfer_upload_completed);
                    FileTransService.getInstance().sending = false;

                    // Marks the service as no longer sending, then stops it. The button label and
                    // a completion toast are updated first.
                    Intent intent = new Intent(mContext, FileTransService.class);
                    mContext.stopService(intent);

                    break;
                }
                case CONNECT_FTP_ERR:
                    ToastUtils.showShort(mContext, R.string.file_transfer_ftp_connection_failed);
                    break;

                case WIFI_NOT_SAME:
                    ToastUtils.showShort(mContext, R.string.file_transfer_wifi_not_synchronized);
                    break;

                // Removes the row at the boxed position that sendListFile posts after each upload.
                case SUB_FILE:
                    fileListAdapter.subFile((int) message.obj);
                    break;

                case SHOW_TOAST:
                    final String showText = (String) message.obj;

                    Log.i(TAG, "handleMessage: 显示吐司 "+showText);

                    // Toast needs a Looper on the thread that shows it, so the new thread prepares
                    // one and then enters the loop.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 给当前线程添加Looper
                            Looper.prepare();

                            ToastUtils.showShort(mContext, showText);

                            Looper.loop();
                        }
                    }).start();


                    break;

                case UPDATE_WIFI_TIPS:

                    // The location check runs before the tip, so without the permission the
                    // permission text wins over any computed tip.
                    if(!checkPermission()){
                        wifi_tips.setText(mContext.getString(R.string.file_transfer_permission_tips));
                        break;
                    }

                    String tip = (String)message.obj;
                    Log.i(TAG, "handleMessage: 更新wifi提示信息 "+message.obj);
                    wifi_tips.setText(tip);

                    // Passes RSSI 0 with the stored phone SSID, so only the match between SSIDs
                    // decides between the full-signal and disconnected icons.
                    wifiStatuUpdata(WiFiName, 0);
                    break;

                case START_UPLOAD_FILE:
                    Log.i(TAG, "handleMessage: 开始上传文件");

                    Intent intent = new Intent(mContext, FileTransService.class);
                    // From API 26 a service started from the background must use
                    // startForegroundService. Earlier versions use startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        mContext.startForegroundService(intent);
                    }else{
                        mContext.startService(intent);
                    }

                    // getInstance() must return the service here. The send button already called
                    // setData on it before posting START_UPLOAD_FILE.
                    FileTransService.getInstance().sending = true;
                    FileTransService.getInstance().setWifiData(ftpIp,ftpPort,ftpUserName,ftpPassword);
                    FileTransService.getInstance().uploadFile();
                    break;

                case STOP_UPLOAD_FILE:
                    Log.i(TAG, "handleMessage: 停止上传文件");

                    // The service is told to stop uploading before it is stopped and before the
                    // sending flag is cleared.
                    FileTransService.getInstance().stopUploadFile();

                    intent = new Intent(mContext, FileTransService.class);
                    mContext.stopService(intent);

                    FileTransService.getInstance().sending = false;
                    // The current row's progress is written back, and sendStatu is reset to 0, so
                    // the next press of the send button starts an upload again.
                    fileListAdapter.updateProgress(FileFragment.sendId,ContinueFTP.Progress);
                    FileTransService.sendStatu = 0;

                    break;

                case SEND_FILE_PAUSE: {
                    send_file_image.setText(mContext.getString(R.string.file_transfer_send_file));
                    break;
                }

                default:
                    break;
            }
        }
    };


    /**
     * Does nothing before initView_Ble has bound the icon. Otherwise it sets the icon and retries
     * starting the exchange thread, which starts only if Bluetooth or the proxy link is now up.
     */
    public void iv_bluetoothSetSelected(boolean connected){
        if (iv_bluetooth != null) {
            iv_bluetooth.setSelected(connected);
            initThread();
        }
    }

    /**
     * While FileTransService is sending, the picker is not opened and a toast is shown instead, so
     * the list is not changed during an upload.
     */
    private void callAction() {
        if (FileTransService.getInstance().sending) {
            ToastUtils.showShort(mContext, "正在传输文件");
        } else {
            openFileManager();
        }
    }

    public void showRationale(PermissionRequest request){
        LogUtils.w("Permissions", "解释权限");

        showPermissionDialog();
    }

    /**
     * If storage permission is already granted, the picker flow runs at once. Otherwise an
     * explanation dialog is shown, and its button hands off to
     * FileFragmentPermissionsDispatcher.initPermissionWithPermissionCheck.
     */
    private void showPermissionDesDialog(){
        permissions = MPermissionUtils.getPermissionData(mContext, PERMISSION_INITPERMISSION);

        if(permissions==null || permissions.size()==0){
            callAction();
        }else{
            PermissionDialog permissionDialog = new PermissionDialog(mContext, permissions,false);
            permissionDialog.show();
            permissionDialog.setOnDialogClickListener(new PermissionDialog.DialogClickListener() {
                @Override
                public void onDialogClick() {
                    FileFragmentPermissionsDispatcher.initPermissionWithPermissionCheck(FileFragment.this);
                }
            });
        }
    }


    private void showPermissionDialog(){

        try {
            // Requests the storage permission through the host activity with
            // REQUEST_INITPERMISSION, not through the fragment.
            permissionDialog = new AlertDialog.Builder(mContext)
                    .setTitle(getResources().getString(R.string.permission_prompt))
                    .setMessage(getResources().getString(R.string.permission_promptcontent_wifi_storage))
                    .setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //重新申请权限
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    PERMISSION_INITPERMISSION,
                                    REQUEST_INITPERMISSION);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();

            permissionDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs once storage permission is granted and goes on to the same picker flow as a direct
     * click.
     */
    public  void initPermission(){
        LogUtils.w("Permissions", "已获取权限2");
        callAction();
    }

    /**
     * A denial that may still be asked again leads to the explanation dialog.
     */
    public  void multiDenied(){
        LogUtils.w("Permissions", "已拒绝一个或以上权限");
        showRationale(null);
    }

    /**
     * A denial marked never-ask leads to the dialog that opens app settings.
     */
    public  void multiNeverAsk(){

        LogUtils.w("Permissions", "已拒绝一个或以上权限,并不再询问");
        showExSettingDialog();
    }


    private void showExSettingDialog(){

        try {
            permissionDialog = new AlertDialog.Builder(mContext)
                    .setTitle(getResources().getString(R.string.permission_prompt))
                    .setMessage(getResources().getString(R.string.permission_promptcontent_wifi_storage)+getResources().getString(R.string.permission_to_setting))
                    .setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //提示用户去应用设置界面手动开启权限
                            openAppSettings();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();

            permissionDialog.show();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated function
        FileFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

        // REQUEST_COD_ACCESS_FINE_LOCATION is the code used by showPermissionDesLocationDialog. The
        // storage result is handled by the dispatcher above.
        if(requestCode==REQUEST_COD_ACCESS_FINE_LOCATION){
            // If the permission is granted, the Wi-Fi action continues. On denial,
            // shouldShowRequestPermissionRationale returning false means the user chose not to be
            // asked again, so the settings dialog is shown instead of the rationale.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                initPermissionLocation();

            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this,PERMISSION_INITPERMISSION_LOCATION)) {
                    multiNeverAskLocation();
                }else{
                    multiDeniedLocation();
                }
            }

        }
    }

    /**
     * Unlike the storage flow, this requests location through the fragment's own
     * requestPermissions with REQUEST_COD_ACCESS_FINE_LOCATION, so the result comes to
     * onRequestPermissionsResult above.
     */
    private void showPermissionDesLocationDialog(){
        permissions = MPermissionUtils.getPermissionData(mContext, PERMISSION_INITPERMISSION_LOCATION);

        if(permissions==null || permissions.size()==0){
            callActionLocation();
        }else{
            PermissionDialog permissionDialog = new PermissionDialog(mContext, permissions,false);
            permissionDialog.show();
            permissionDialog.setOnDialogClickListener(new PermissionDialog.DialogClickListener() {
                @Override
                public void onDialogClick() {
                    // Permission may have been granted while the dialog was open, so it is checked
                    // again before asking.
                    if (PermissionUtils.hasSelfPermissions(requireActivity(),
                            PERMISSION_INITPERMISSION_LOCATION)) {
                        initPermissionLocation();
                    } else {
                        requestPermissions(PERMISSION_INITPERMISSION_LOCATION, REQUEST_COD_ACCESS_FINE_LOCATION);
                    }
                }
            });
        }
    }

    /**
     * Acts only while Bluetooth is connected. If the phone has a known SSID and the box reports
     * none, a popup asks for that network's password to send to the box. In every other connected
     * case the system Wi-Fi settings open.
     */
    private void callActionLocation() {
        if (gBleConnected) {//蓝牙连接
            if (!WiFiName.equals(WiFiNameConst) && BoxWiFiName.equals(WiFiNameConst)) {//手机连接了wifi，盒子未连接wifi
                // The popup is built once per instance and reused. setWifiName refreshes the shown
                // network before each display.
                if(sendWifiInfPopWindow == null){
                    sendWifiInfPopWindow = new SendWifiInfPopWindow(getActivity(),onClickListener, WiFiName);
                }
                SendWifiInfPopWindow.setWifiName(WiFiName);
                sendWifiInfPopWindow.showAtLocation((View) requireView().findViewById(R.id.file_transfer_title), Gravity.CENTER, 0, 0);
            } else {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        }
    }

    /**
     * Runs once location permission is granted and goes on to the same Wi-Fi action as a direct
     * click.
     */
    public void initPermissionLocation(){
        LogUtils.w("Permissions", "已获取权限2");
        callActionLocation();
    }

    public  void multiDeniedLocation(){
        LogUtils.w("Permissions", "已拒绝一个或以上权限");
        showRationaleLocation(null);
    }

    public  void multiNeverAskLocation(){

        LogUtils.w("Permissions", "已拒绝一个或以上权限,并不再询问");
        showSettingDialog();
    }

    public void showRationaleLocation(PermissionRequest request){
        LogUtils.w("Permissions", "解释权限");

        showPermissionLocationDialog();
    }

    private void showPermissionLocationDialog(){

        try {

            // Shown after a denial that can still be asked again. The positive button requests
            // fine location again through the host activity.
            permissionDialog = new AlertDialog.Builder(mContext)
                    .setTitle(getResources().getString(R.string.permission_prompt))
                    .setMessage(getPermissionLocationTips())
                    .setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //重新申请定位权限
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    PERMISSION_INITPERMISSION_LOCATION,
                                    REQUEST_INITPERMISSION);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();

            permissionDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    private String getPermissionLocationTips(){
        return getResources().getString(R.string.permission_promptcontent_wifi_loc);
    }

    /**
     * Shown after a never-ask denial. It adds the go-to-settings text to the location explanation,
     * and its positive button opens this app's details page.
     */
    private void showSettingDialog(){

        try {
            permissionDialog = new AlertDialog.Builder(mContext)
                    .setTitle(getResources().getString(R.string.permission_prompt))
                    .setMessage(getPermissionLocationTips()+getResources().getString(R.string.permission_to_setting))
                    .setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //提示用户去应用设置界面手动开启权限
                            openAppSettings();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();

            permissionDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * A package: URI with this app's package name opens its details page, where permissions can be
     * granted by hand.
     */
    private void openAppSettings(){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        startActivity(intent);
    }
}
