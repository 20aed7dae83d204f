/*
 * Lets the user pick files through the system document picker, lists them, and uploads them one by
 * one to a fixed FTP server, while showing the phone's Wi-Fi state. onCreate builds the views,
 * then starts a 3-second SSID/RSSI polling thread and an ExWiFiInfThread when a BLE or
 * WifiProxyForClient link exists, and registers a network-state receiver. All background threads
 * post integer-coded Messages to the static main-looper mHandler, which alone touches the static
 * views and adapter. The send button runs uploadFile, whose thread connects and calls
 * sendListFile; a separate progress thread keeps posting the static ContinueFTP.Progress until
 * sendOK is set. onDestroy stops these threads, clears queued messages and unregisters the
 * receiver.
 */
package com.fendatra.smarthub;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.filetransfer.ExWiFiInfThread;
import com.fendatra.smarthub.ftpclient.ContinueFTP;
import com.fendatra.smarthub.ftpclient.UploadStatus;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.util.FileUtils;
import com.fendatra.smarthub.view.CircleProgressView;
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

public class FileTransferActivity extends AppCompatActivity {

    public final static String TAG = "FileTransferActivity";
    /**
     * Passed to the document picker in performFileSearch; onActivityResult accepts only results
     * carrying this code.
     */
    private static final int READ_REQUEST_CODE = 1337;

    /**
     * Codes 1 to 7 name the Wi-Fi connection stages that both the receiver and mHandler use; 8 to
     * 21 are message kinds posted to mHandler. All values must stay distinct because handleMessage
     * switches on them.
     */
    public static final int CONNECTING = 1;
    public static final int AUTHENTICATING = 2;
    public static final int OBTAINING_IPADDR = 3;
    public static final int CONNECTED = 4;
    public static final int DISCONNECTING = 5;
    public static final int DISCONNECTED = 6;
    public static final int FAILED = 7;
    public static final int UPDATE_PROGRESS = 8;
    public static final int WIFI_UPDATE = 9;
    public static final int WIFI_DOWN = 10;
    public static final int TO_CONNECT_BOX_WIFI = 11;
    public static final int TO_CONNECT_WIFI = 12;
    public static final int BOX_CONNECTING = 13;
    public static final int BOX_NOT_CONNECT = 14;
    public static final int CONNECT_BOX_WIFI = 15;
    public static final int SEND_FILE_OK = 16;
    public static final int START_SEND_FILE = 17;
    public static final int CONNECT_FTP_ERR = 18;
    public static final int FILE_LIST_IS_NULL = 19;
    public static final int WIFI_NOT_SAME = 20;
    public static final int SUB_FILE = 21;


    /**
     * Initial values use the codes above.
     */
    public static int connectStatus = CONNECTED;
    /**
     * Written by wifiStatusReceiver from the broadcast's detailed state; it stays DISCONNECTED
     * until the first NETWORK_STATE_CHANGED broadcast arrives.
     */
    public static int wifiStatus = DISCONNECTED;

    //保存WiFi名字
    public static String WiFiName = "<unknown ssid>";

    /**
     * Compared with WiFiName: the send button needs the two to match unless WifiProxyForClient
     * reports a connection, and the Wi-Fi button opens the password pop-up only while this is
     * still the unknown-SSID text.
     */
    public static String BoxWiFiName = "<unknown ssid>";

    /**
     * Replaced only by non-empty text from the pop-up, just before sendWifiInf sends it with the
     * current SSID.
     */
    public static String WifiPassword = "WIFI_PASSWORD";

    /**
     * Static so that the static mHandler can show toasts and read strings; it is set at the start
     * of onCreate, before any thread is started.
     */
    private static Context mContext;

    private WifiManager mWifiManager;
    private ExWiFiInfThread exWiFiInfThread;
    /**
     * Loop condition of updateWifiUIThread. An interrupt alone does not end that loop, so
     * onDestroy must clear this flag.
     */
    private boolean runFlag = false;

    private Thread updateWifiUIThread;

    private String baseAddress = "";
    private RelativeLayout btn_add_file;
    private RelativeLayout btn_open_wifi;

    // FTP服务器ip
    public static String ftpIp = "192.168.82.43";
    // 默认端口
    public static int ftpPort = 2121;
    // 用户名
    public static String ftpUserName = "ftpuser";
    // 密码
    public static String ftpPassword = "FTP_PASSWORD";

    /**
     * These views are static so the static mHandler can reach them; each onCreate call rebinds
     * them through initView.
     */
    private static ImageView connect_status_image;
    private static TextView wifi_tips;

    private ImageView send_file_image;

    /**
     * Static for the same reason: mHandler updates the adapter for UPDATE_PROGRESS and SUB_FILE
     * messages.
     */
    private static ListView listView;
    private static FileListAdapter fileListAdapter;
    private ContinueFTP ftpClient;
    private Thread sendFileThread = null;
    /**
     * Row index of the file being uploaded. The progress thread posts it with UPDATE_PROGRESS, and
     * sendListFile posts it with SUB_FILE once the file has been sent.
     */
    private static int sendId;
    /**
     * Guard of the progress thread's loop: set false before each upload starts and true after that
     * upload succeeds.
     */
    private static boolean sendOK;
    private Thread updateProgressThread = null;

    private SendWifiInfPopWindow sendWifiInfPopWindow = null;

    /**
     * True while sendListFile is walking the list; the send button reads it to choose between
     * stopping and starting.
     */
    private boolean sending = false;

    /**
     * Maps the broadcast's NetworkInfo.DetailedState onto the int codes above; onCreate registers
     * it only for NETWORK_STATE_CHANGED_ACTION.
     */
    private final BroadcastReceiver wifiStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: " + intent.getAction());
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                //获取联网状态的NetWorkInfo对象
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                //获取联网状态
                NetworkInfo.DetailedState state = networkInfo.getDetailedState();
                // These case labels are DetailedState enum constants, not the int fields with the
                // same names. Any other state, such as SCANNING or IDLE, leaves wifiStatus
                // unchanged.
                switch (state) {
                    case CONNECTING:
                        Log.i(TAG, "onReceive: CONNECTING 1");
                        wifiStatus = CONNECTING;
                        break;
                    case AUTHENTICATING:
                        Log.i(TAG, "onReceive: AUTHENTICATING 2");
                        wifiStatus = AUTHENTICATING;
                        break;
                    case OBTAINING_IPADDR:
                        Log.i(TAG, "onReceive: OBTAINING_IPADDR 3");
                        wifiStatus = OBTAINING_IPADDR;
                        break;
                    case CONNECTED:
                        Log.i(TAG, "onReceive: CONNECTED 4");
                        wifiStatus = CONNECTED;
                        break;
                    case DISCONNECTING:
                        Log.i(TAG, "onReceive: DISCONNECTING 5");
                        wifiStatus = DISCONNECTING;
                        break;
                    case DISCONNECTED:
                        Log.i(TAG, "onReceive: DISCONNECTED 6");
                        wifiStatus = DISCONNECTED;
                        break;
                    case FAILED:
                        Log.i(TAG, "onReceive: FAILED 7");
                        wifiStatus = FAILED;
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Given to SendWifiInfPopWindow as the click handler for its save button.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btn_save_pop:
                    TextView wifi_password = sendWifiInfPopWindow.wifi_password;
                    String WifiPass = wifi_password.getText().toString().trim();
                    // Trimmed input that is empty keeps the stored password and sends nothing; the
                    // pop-up is dismissed in both cases.
                    if (WifiPass.length() > 0) {
                        WifiPassword = WifiPass;
                        sendWifiInf(WiFiName, WifiPassword);
                    }
                    sendWifiInfPopWindow.dismiss();
                    break;
            }

        }
    };

    Uri filePathUri = null;
    private boolean stop = true;

    /**
     * mContext and mWifiManager must be set before initWifi and initThread, since the threads they
     * start use both. The handler is handed to ContinueFTP so that the client can post to the same
     * queue.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_transfer);
        mContext = this;

        // API level 30 is Android 11, where reading arbitrary files by path needs the
        // all-files-access permission.
        if (Build.VERSION.SDK_INT >= 30) {
            checkStorageManagerPermission();
        }

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        initView();
        initWifi();
        ftpClient = new ContinueFTP(mHandler);
        ftpClient.setControlEncoding("UTF-8");
        initThread();

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStatusReceiver, filter);

        showTips();

        Log.i(TAG, "onCreate: device_name " + Settings.Global.getString(mContext.getContentResolver(), "device_name"));
    }

    /**
     * If the active network reports the type name "MOBILE", a toast asks the user to turn off
     * mobile data. Nothing is shown when there is no active or available network.
     */
    private void showTips() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            // 网络连接可用
            Log.i(TAG, "onCreate: networkInfo.getTypeName()" + networkInfo.getTypeName());
            if (networkInfo.getTypeName().equals("MOBILE")) {
                ToastUtils.showLongOne(mContext, getString(R.string.file_transfer_close_mobile_tips));
            }
        }
    }

    /**
     * Starts the Wi-Fi exchange thread only when BLE is connected or WifiProxyForClient reports a
     * link. Any earlier thread is shut down and interrupted first, so at most one is referenced.
     */
    private void initThread() {
        if(MainActivity.gBleConnected || isWifiLink()){
            if (null != exWiFiInfThread) {
                exWiFiInfThread.shutdownThread();
                exWiFiInfThread.interrupt();
                exWiFiInfThread = null;
                LogUtils.i(TAG, "关闭wifi交互线程");
            }
            exWiFiInfThread = new ExWiFiInfThread(mContext, mHandler, mWifiManager);
            exWiFiInfThread.start();
            LogUtils.i(TAG, "启动wifi交互线程");
        }
    }


    private void initView() {
        //添加文件
        btn_add_file = (RelativeLayout) findViewById(R.id.btn_add_file);
        btn_add_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFileSearch();
            }
        });

        //打开wifi
        btn_open_wifi = (RelativeLayout) findViewById(R.id.btn_open_wifi);
        btn_open_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a BLE connection the button does nothing. When the phone's SSID is known
                // and the box's is not, it asks for the password to send; otherwise it opens the
                // system Wi-Fi settings.
                if (MainActivity.gBleConnected) {
                    if ((!WiFiName.equals("<unknown ssid>"))
                            && BoxWiFiName.equals("<unknown ssid>")) {

                        if (null == sendWifiInfPopWindow) {
                            // The pop-up is created once and reused, so the static setWifiName
                            // call below refreshes the name it shows each time.
                            sendWifiInfPopWindow = new SendWifiInfPopWindow(FileTransferActivity.this, onClickListener, WiFiName);
                        }
                        SendWifiInfPopWindow.setWifiName(WiFiName);
                        sendWifiInfPopWindow.showAtLocation((View) findViewById(R.id.file_transfer_title), Gravity.CENTER, 0, 0);
                    } else {
                        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(i);
                    }
                }
            }
        });

        connect_status_image = (ImageView) findViewById(R.id.connect_status_image);
        connect_status_image.setImageResource(R.drawable.icon_wifi_disconnect);

        wifi_tips = findViewById(R.id.wifi_tips);
        WifiProxyForClient mWifiProxyForClient = WifiProxyForClient.getInstance();
        // The BLE-not-connected tip appears only when neither BLE nor WifiProxyForClient is
        // connected.
        if(!MainActivity.gBleConnected && !mWifiProxyForClient.isConnect()){
            wifi_tips.setText(R.string.file_transfer_ble_not_connect);
        }else {
            wifi_tips.setText(R.string.file_transfer_wifi_not_connect);
        }

        // 文件列表
        listView = (ListView) findViewById(R.id.file_listview);
        fileListAdapter = new FileListAdapter();
        listView.setAdapter(fileListAdapter);

        // 发送文件

        send_file_image = (ImageView) findViewById(R.id.send_file_image);
        send_file_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending is allowed when the phone's known SSID equals the box's SSID, or when
                // WifiProxyForClient is connected. Any other case only shows the not-synchronized
                // toast.
                if (((!WiFiName.equals("<unknown ssid>"))
                        && BoxWiFiName.equals(WiFiName))
                        || isWifiLink()) {
                    // A tap during an upload stops it instead: it clears sending, ends the
                    // progress thread and interrupts the upload thread. The interrupt only sets a
                    // flag, which sendListFile notices at its next sleep.
                    if (sending) {
                        sending = false;
                        stopUpdateProgress();
                        if (null != sendFileThread) {
                            sendFileThread.interrupt();
                            sendFileThread = null;
                        }
                        ToastUtils.showShort(mContext, getString(R.string.file_transfer_stop_uploading));
                    } else {
                        showTips();
                        uploadFile();
                    }
                } else {
                    sendMsg(WIFI_NOT_SAME, "");
                }
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private String getWifiIpAddressString() {
        String ipString = "0.0.0.0"; /* Default to this value if we fail. */
        try {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int ipInt = wifiInfo.getIpAddress();
                ipString = intToIpString(ipInt);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "getWifiIpAddressString: " + ipString);
        return ipString;
    }

    private String intToIpString(int addr) {
        return (addr & 0xFF) + "." +
                ((addr >> 8) & 0xFF) + "." +
                ((addr >> 16) & 0xFF) + "." +
                ((addr >> 24) & 0xFF);
    }

    /**
     * Returns the first non-loopback IPv4 address found, in the order the interfaces and their
     * addresses are enumerated. It returns the fixed fallback string when there is none or the
     * enumeration throws.
     */
    private String getIpAddressString() {

        try {
            for (Enumeration<NetworkInterface> enNetI =
                 NetworkInterface.getNetworkInterfaces(); enNetI
                         .hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netI
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address
                            && !inetAddress.isLoopbackAddress()) {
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
     * 发送wifi 信息到服务端
     */
    private void sendWifiInf(final String WiFiName, final String WifiPassword) {
        // Runs off the UI thread because ProtSendRecv can block and throw InterruptedException.
        // For SSID "Home" and password "abc", the command string is "WIFI_INFO=Home,abc,$".
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    ProtMsgCMD mMsg = new ProtMsgCMD(mHandler);
                    String inputStr = ("WIFI_INFO=" +
                            WiFiName + "," +
                            WifiPassword + "," +
                            "$");
                    Log.i(TAG, "run: 下发wifi名称和密码 ");
                    mMsg.ProtSendRecv(inputStr);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only the proxy's own connection flag is checked here, not the system Wi-Fi state.
     */
    private boolean isWifiLink(){
        //判断是否已经连上Wi-Fi
        WifiProxyForClient mWifiProxyForClient = WifiProxyForClient.getInstance();

        return mWifiProxyForClient.isConnect();
    }

    /**
     * Returns early, with no polling thread, when neither link exists. This instance then never
     * refreshes the static WiFiName.
     */
    private void initWifi() {
        WifiProxyForClient mWifiProxyForClient = WifiProxyForClient.getInstance();
        if(!MainActivity.gBleConnected && !mWifiProxyForClient.isConnect()){
            return;
        }

        runFlag = true;
        if (null != updateWifiUIThread) {
            updateWifiUIThread.interrupt();
            updateWifiUIThread = null;
            LogUtils.i(TAG, "关闭wifi交互线程");
        }

        // Every 3 seconds, reads the connection info and posts WIFI_UPDATE with the quote-free
        // SSID in obj and the RSSI in arg1. An interrupted sleep is caught and the loop goes on,
        // so only runFlag ends it.
        updateWifiUIThread = new Thread() {
            @Override
            public void run() {

                while (runFlag){
                    try {
                        sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    // getSSID returns a UTF-8 name inside double quotes, for example "\"Home\"",
                    // which becomes Home. This lets it compare equal to BoxWiFiName. Without a
                    // connection, Android reports "<unknown ssid>", the text this class checks
                    // for.
                    String ssid = wifiInfo.getSSID().replaceAll("\"", "");
                    // 发送wifi名字
                    Message message = Message.obtain();
                    message.what = WIFI_UPDATE;
                    message.obj = ssid;
                    message.arg1 = wifiInfo.getRssi();
                    mHandler.sendMessage(message);
                    Log.i(TAG, "run: 发送WiFi名字和信号强度");
                    Log.i(TAG, "run: 进度条 " + ContinueFTP.Progress);
                }
            }
        };
        updateWifiUIThread.start();
    }

    /**
     * Chooses the status icon from the RSSI in dBm, and the ranges do not overlap. For example,
     * -45 is above -50 and gets icon_indicate_wifi_4, while -60, -80 and -95 each get
     * icon_indicate_wifi_3. The unknown-SSID text gets the disconnected icon whatever the level.
     */
    private static void wifiStatuUpdata(String ssid, int level) {
        if (ssid.equals("<unknown ssid>")) {
            connect_status_image.setImageResource(R.drawable.icon_wifi_disconnect);
        } else {
            if (level > -50) {
                connect_status_image.setImageResource(R.drawable.icon_indicate_wifi_4);
            }
            if (-50 >= level && level > -70) {
                connect_status_image.setImageResource(R.drawable.icon_indicate_wifi_3);
            }
            if (-70 >= level && level > -90) {
                connect_status_image.setImageResource(R.drawable.icon_indicate_wifi_3);
            }
            if (-90 >= level) {
                connect_status_image.setImageResource(R.drawable.icon_indicate_wifi_3);
            }
        }
    }

    /**
     * Bound to the main looper, so messages from the polling, upload, progress and protocol
     * threads all run on the UI thread. Being static, it updates the static views bound by the
     * most recent onCreate.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // The receiver only stores wifiStatus and posts nothing. These status cases run
                // only for messages that other holders of mHandler post with these codes.
                case CONNECTING: {

                    Log.i(TAG, "onReceive: CONNECTING 1");

                    wifi_tips.setText(R.string.file_transfer_wifi_connecting);

                    break;
                }
                case AUTHENTICATING: {

                    Log.i(TAG, "onReceive: AUTHENTICATING 2");

                    wifi_tips.setText(R.string.file_transfer_wifi_authenticating);

                }
                break;
                case OBTAINING_IPADDR: {

                    Log.i(TAG, "onReceive: OBTAINING_IPADDR 3");

                    wifi_tips.setText(R.string.file_transfer_wifi_obtaining_ipaddr);

                }
                break;
                case CONNECTED: {

                    Log.i(TAG, "onReceive: CONNECTED 4");

                    wifi_tips.setText(R.string.file_transfer_wifi_synchronized);

                }
                break;
                case DISCONNECTING: {

                    Log.i(TAG, "onReceive: DISCONNECTING 5");


                    wifi_tips.setText(R.string.file_transfer_wifi_disconnecting);

                }
                break;
                case DISCONNECTED: {

                    Log.i(TAG, "onReceive: DISCONNECTED 6");

                    wifi_tips.setText(R.string.file_transfer_wifi_disconnected);

                }
                break;
                case FAILED: {

                    Log.i(TAG, "onReceive: FAILED 7");

                    wifi_tips.setText(R.string.file_transfer_wifi_failed);

                }
                break;
                // obj is the boxed row index. The percentage is read from ContinueFTP.Progress
                // when the message is handled, not from the message; an index out of range is
                // ignored by the adapter.
                case UPDATE_PROGRESS: {
                    int pos = (int) msg.obj;
                    fileListAdapter.updateProgress(pos , ContinueFTP.Progress);
                }
                break;
                // WiFiName is written on the UI thread, so the send button's SSID check sees the
                // latest poll.
                case WIFI_UPDATE: {

                    String ssid = (String) msg.obj;
                    int level = msg.arg1;
                    Log.i(TAG, "handleMessage: 手机连接的wifi " + ssid + " " + level);
                    WiFiName = ssid;
                    wifiStatuUpdata(ssid, level);
                }
                break;
                case WIFI_DOWN:

                    connect_status_image.setImageResource(R.drawable.icon_wifi_disconnect);

                    break;

                // obj carries the network name, which is appended after the prompt text.
                case TO_CONNECT_BOX_WIFI: {

                    String name = (String) msg.obj;

                    wifi_tips.setText(mContext.getString(R.string.file_transfer_connect_box_wifi) + " " + name);

                    break;
                }
                case TO_CONNECT_WIFI: {

                    wifi_tips.setText(R.string.file_transfer_connect_wifi);

                    break;
                }
                case BOX_CONNECTING: {

                    wifi_tips.setText(R.string.file_transfer_box_connecting_wifi);

                    break;
                }
                case BOX_NOT_CONNECT: {

                    wifi_tips.setText(R.string.file_transfer_enter_wifi_password);

                    break;
                }
                case CONNECT_BOX_WIFI:

                    Log.i(TAG, "handleMessage: 连接盒子的WiFi " + WiFiName);
                    break;
                case SEND_FILE_OK:
                    ToastUtils.showShort(mContext, R.string.file_transfer_upload_completed);
                    break;
                case START_SEND_FILE:
                    ToastUtils.showShort(mContext, R.string.file_transfer_start_uploading);
                    break;
                case CONNECT_FTP_ERR:
                    ToastUtils.showShort(mContext, R.string.file_transfer_ftp_connection_failed);
                    break;
                case FILE_LIST_IS_NULL:
                    ToastUtils.showShort(mContext, R.string.file_transfer_file_list_is_null);
                    break;
                case WIFI_NOT_SAME:
                    ToastUtils.showShort(mContext, R.string.file_transfer_wifi_not_synchronized);
                    break;
                // obj is the boxed row index of the file just uploaded. The log runs only when
                // that index is in range, and the adapter's subFile checks the range again itself.
                case SUB_FILE:
                    if (fileListAdapter.getCount() > (int) msg.obj) Log.i(TAG, "handleMessage: path " + fileListAdapter.getItem( (int)msg.obj).filePath);
                    fileListAdapter.subFile((int)msg.obj);
                    break;
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        showTips();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        runFlag = false;

        if(null != exWiFiInfThread){
            exWiFiInfThread.shutdownThread();
            exWiFiInfThread.interrupt();
            exWiFiInfThread = null;
        }

        if(null != updateWifiUIThread){
            updateWifiUIThread.interrupt();
            updateWifiUIThread = null;
        }

        if (null != updateProgressThread) {
            updateProgressThread.interrupt();
            updateProgressThread = null;
        }
        if (null != sendFileThread) {
            Log.i(TAG, "onDestroy: 停止发送文件");
            sendFileThread.interrupt();
            Log.i(TAG, "onDestroy: 停止发送文件1");
            sendFileThread = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(wifiStatusReceiver);
    }

    /**
     * The choice comes back in onActivityResult under READ_REQUEST_CODE, either as one URI or,
     * with multiple selection, as ClipData.
     */
    public void performFileSearch() {

        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // multiple support
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // Show all documents available via installed storage providers.
        intent.setType("*/*");

        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * 上传文件.
     */
    public void uploadFile() {

        // The old thread is captured before the field is replaced, so the new thread can wait on
        // it.
        final Thread previous = sendFileThread;
        if (null != sendFileThread) {
            sendFileThread.interrupt();
            sendFileThread = null;
            LogUtils.i(TAG, "关闭wifi交互线程");
        }

        // Waits for the previous thread, connects with the static ftpIp, ftpPort and credential
        // fields, uploads the list if it has entries, then disconnects. An IOException resets
        // sending and the progress thread and shows the FTP error toast; an InterruptedException
        // from the join or from sendListFile only prints a stack trace.
        sendFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupted attempt may still be connecting or sending: it is waited for,
                    // so only one thread drives the FTP client.
                    if (null != previous) previous.join();
                    // 连接FTP服务器
                    Log.i(TAG, "sendFileThread: 连接FTP服务器");
                    boolean connectStatu = ftpClient.connect(ftpIp, ftpPort, ftpUserName, ftpPassword);
                    Log.i(TAG, "run: connectStatu " + connectStatu);
                    if (!connectStatu) {
                        Log.i(TAG, "sendFileThread: FTP服务器连接失败 ");
                        sendMsg(CONNECT_FTP_ERR, "");
                        return;
                    }

                    // 上传文件
                    if (fileListAdapter.getCount() > 0) {
                        sendMsg(START_SEND_FILE, "");
                        // Set just before the list is walked, so a tap from then on takes the stop
                        // branch.
                        sending = true;
                        sendListFile();
                    } else {
                        sendMsg(FILE_LIST_IS_NULL, "");
                    }

                    //断开连接
                    Log.i(TAG, "sendFileThread: 断开连接");
                    ftpClient.disconnect();

                    // Cleared only after a normal finish, so the next start has no thread to join.
                    sendFileThread = null;
                } catch (IOException e) {
                    System.out.println("连接FTP出错：" + e.getMessage());
                    sending = false;
                    stopUpdateProgress();
                    sendMsg(CONNECT_FTP_ERR, "");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        sendFileThread.start();

    }

    /**
     * 发送消息
     *
     * @param what 消息标识
     * @param obj  消息数据
     */
    private void sendMsg(int what, Object obj) {
        // Message.obtain takes a message from the pool. obj holds a boxed row index for the
        // progress and removal messages, and an empty string where it is unused.
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        mHandler.sendMessage(message);
    }

    /**
     * 上传文件列表
     *
     * @throws IOException
     */
    private void sendListFile() throws IOException, InterruptedException {

        Log.i(TAG, "run: 开始发送");

        // Copies the paths in reverse, so reading them with a falling count visits the list front
        // to back. For the list [a,b,c], uploadPaths is [c,b,a], and the loop takes index 2 (a),
        // then 1 (b), then 0 (c). Files added during the run are not part of this snapshot.
        int count = fileListAdapter.getCount();
        String uploadPaths[] = new String[count];
        for (int i = 0; i < count; i++) {
            uploadPaths[count - 1 - i] = fileListAdapter.getItem(i).filePath;
        }

        // The file being uploaded is always the first list entry; it is removed once uploaded.
        while (count > 0) {
            count--;
            String uploadPath = uploadPaths[count];
            String remotePath = getRemotePath(uploadPath);
            Log.i(TAG, "uploadFile: 上传文件 0 " + uploadPath + " " + remotePath);
            // Resets the shared state for each file, then starts a fresh progress thread that
            // posts row 0 until sendOK turns true.
            sendId = 0;
            ContinueFTP.Progress = 0;
            sendOK = false;
            updateProgress();
            Log.i(TAG, "sendListFile: 开始上传文件 0 " + ContinueFTP.Progress);

            UploadStatus uploadStatus = ftpClient.upload(uploadPath, remotePath);
            // The sleep throws InterruptedException if the stop button has interrupted this
            // thread, which ends the run before the next file.
            Thread.sleep(1);

            Log.i(TAG, "sendListFile: 结束上传文件 0 " + ContinueFTP.Progress);
            System.out.println(uploadStatus);
            // A refused or failed upload ends the run as a lost connection does; the file stays.
            if (uploadStatus != UploadStatus.Upload_New_File_Success && uploadStatus != UploadStatus.Upload_From_Break_Success
                    && uploadStatus != UploadStatus.File_Exits) throw new IOException("upload " + uploadStatus);
            // Lets the progress thread's loop end after its current post.
            sendOK = true;

            Log.i(TAG, "handleMessage: path0 " + uploadPath);
            // Handler messages run in the order they are posted. This removal of row 0 is
            // therefore handled before the next file's UPDATE_PROGRESS posts, which then also
            // refer to row 0.
            sendMsg(SUB_FILE, sendId);

            Log.i(TAG, "sendListFile: 结束上传文件 0 " + ContinueFTP.Progress);

            stopUpdateProgress();

        }
        // Reached only when every file in the snapshot returned one of the accepted statuses.
        sending = false;
        Log.i(TAG, "run: 结束发送");
        sendMsg(SEND_FILE_OK, "");
    }

    /**
     * 文件上传进度条,更新Ui
     */
    private void updateProgress() {
        // Any running progress thread is stopped first, so the null check always passes and only
        // one progress thread is referenced. The loop posts about once per millisecond, and each
        // post causes a list refresh.
        stopUpdateProgress();
        if (null == updateProgressThread) {
            Log.i(TAG, "run: 创建进度条更新线程");
            updateProgressThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Ends when sendOK becomes true or an interrupt wakes the sleep.
                        while (!sendOK) {
                            Thread.sleep(1);
                            sendMsg(UPDATE_PROGRESS, sendId);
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
     * Interrupting wakes the thread's sleep and ends its loop. Clearing the field lets
     * updateProgress create a new thread.
     */
    private void stopUpdateProgress() {
        if (null != updateProgressThread) {
            Log.i(TAG, "run: 销毁进度条更新线程");
            updateProgressThread.interrupt();
            updateProgressThread = null;
        }
    }

    /**
     * A path that is already listed is ignored. For "/storage/emulated/0/Download/a.pdf", the name
     * is "a.pdf" and the folder is "/storage/emulated/0/Download/". The shown address starts after
     * the first '0' character in the folder, giving "/Download/"; with no '0', the whole folder is
     * kept.
     */
    private void addFileToFileList(Uri uri) {
        String path = FileUtils.getRealPath(this, uri);
        Log.i(TAG, "handleSingleDocument: 添加文件 " + path);

        for (int i = 0; i < fileListAdapter.getCount(); i++) {
            if (fileListAdapter.getItem(i).filePath.equals(path)) {
                return;
            }
        }

        FileItem fileItem = new FileItem();
        fileItem.file_name = path.substring(path.lastIndexOf("/") + 1);
        String tempFile_address = path.substring(0, path.lastIndexOf("/") + 1);
        fileItem.file_address = tempFile_address.substring(tempFile_address.indexOf("0") + 1);
        fileItem.filePath = path;
        // File.length gives 0 for a path that cannot be read, so readableFileSize shows "0 B".
        fileItem.file_storage = new File(path).length();
        fileItem.progress = 0;
        // FileItem does not override equals, so addFile's contains check compares object identity;
        // the path loop above is what prevents duplicates.
        fileListAdapter.addFile(fileItem);
    }

    private void subFile(int index) {
        fileListAdapter.subFile(index);
    }

    /**
     * A single pick arrives in getData and a multiple pick in ClipData. A cancelled picker or any
     * other request code adds nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == READ_REQUEST_CODE && resultCode == RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            if (null != resultData) {
                if (null != resultData.getData()) {
                    Uri uri = resultData.getData();
                    addFileToFileList(uri);
                } else {
                    // 多选模式
                    ClipData clipData = resultData.getClipData();
                    if (null != clipData) {
                        Uri[] uris = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            uris[i] = item.getUri();
                            addFileToFileList(uris[i]);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断是否有android 11 所有文件访问权限
     */
    @TargetApi(Build.VERSION_CODES.R)
    private void checkStorageManagerPermission() {
        // If the permission is missing, the dialog's button only opens the settings page. The
        // activity carries on whether or not access is granted.
        if (!Environment.isExternalStorageManager()) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.file_transfer_access_all_file_permissions)
                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    /**
     * 获取文件大小的文本描述
     *
     * @param fileSize 文件大小
     * @return 文本
     */
    private String getSizeString(long fileSize) {
        String size = "0 B";
        Log.i(TAG, "getSizeString: fileItem.file_storage " + fileSize);
        if (fileSize >= 1024 * 1024 * 1024) {
            //G
            size = String.format("%.2f", (fileSize / (1024 * 1024 * 1024))) + " G";
        } else if (fileSize >= 1024 * 1024) {
            size = String.format("%.2f", (fileSize / (1024 * 1024))) + " MB";
        } else if (fileSize >= 1024) {
            size = String.format("%.2f", (fileSize / (1024))) + " KB";
        } else if (fileSize >= 0) {
            size = String.format("%.2f", (fileSize)) + " B";
        }
        Log.i(TAG, "getSizeString: size " + size);
        return size;
    }
    /**
     * The unit index is floor(log base 1024 of size). For 1536, log10(1536)/log10(1024) is about
     * 1.06, giving 1, so the result is 1536/1024 = "1.5 KB". For 1000 the index is 0, giving
     * "1,000 B". Sizes of zero or less return "0 B".
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0 B";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,###.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    /**
     * 根据文件类型决定上传到服务器的哪个目录
     *
     * @param filePath 手机文件路径
     * @return 服务器文件路径
     */
    private String getRemotePath(String filePath) {
        // 服务器目录
        String remotePath = "";
        // 获取文件名字
        String fileName = filePath;
        // Only the part after the last slash is kept. The folder is chosen by suffix, checking
        // pictures first, then video, then documents, else /Others/. For example, "report.PDF"
        // matches "pdf" in the fixed document list, ignoring case, and goes to
        // "/Documents/report.PDF".
        if (filePath.lastIndexOf("/") > -1) {
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        // 文件后缀
        String suffix = getSuffixName(fileName);

        if (isPictureFile(mContext, suffix)) {
            remotePath = "/Pictures/" + fileName;
        } else if (isVideoFile(mContext, suffix)) {
            remotePath = "/Movies/" + fileName;
        } else if (isOfficeFile(suffix)) {
            remotePath = "/Documents/" + fileName;
        } else {
            remotePath = "/Others/" + fileName;
        }
        return remotePath;
    }

    /**
     * 获取文件后缀
     * @param filePath 文件路径
     * @return 后缀
     */
    public static String getSuffixName(String filePath){
        // Returns the text after the last dot. For "a.tar.gz" this is "gz" and for "name." it is
        // "". With no dot the index is -1, so the whole name is returned and then matched as a
        // suffix.
        int position = filePath.lastIndexOf(".");
        try {
            return filePath.substring(position + 1);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * The suffix list is read from resources on every call; isPictureFile below works the same
     * way.
     */
    public static boolean isVideoFile(Context context, String _suffixName) {
        String[] _suffixs = context.getResources().getStringArray(R.array.video_suffix);
        return isAssignSuffix(_suffixs, _suffixName);
    }

    public static boolean isPictureFile(Context context, String _suffixName){
        String[] _suffixs = context.getResources().getStringArray(R.array.picture_suffix);
        return isAssignSuffix(_suffixs, _suffixName);
    }

    public static boolean isOfficeFile(String _suffixName) {
        String[] _suffixs = new String[]{"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt"};
        return isAssignSuffix(_suffixs, _suffixName);
    }

    /**
     * Matching ignores case, and a null suffix never matches.
     */
    private static boolean isAssignSuffix(String[] suffixs, String _suffixName){
        for (String _suffix : suffixs) {
            if (_suffixName != null && _suffixName.equalsIgnoreCase(_suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One list row. The defaults are replaced by addFileToFileList, and progress holds 0 to 100,
     * set from ContinueFTP.Progress.
     */
    public static class FileItem {
        String file_name = "文件名";
        String file_address = "文件地址";
        long file_storage = 0;
        int progress = 0;

        String filePath = "";
    }

    private static class ViewHolder {
        TextView fileName;//文件名
        TextView fileAddress;//文件地址
        TextView fileStorage; // 文件大小文本描述
        ImageView fileSub;   //  文件移除
        TextView filePogress; //  文件进度
        ProgressBar fileProgressBar;

        CircleProgressView circleProgressView;
    }

    /**
     * An inner class so that it can use the activity's inflater and strings. Its list is the
     * upload queue, and a row's position is the index that the SUB_FILE and UPDATE_PROGRESS
     * messages carry.
     */
    public class FileListAdapter extends BaseAdapter {

        private ArrayList<FileItem> mFileList = new ArrayList<FileItem>();

        void addFile(FileItem fileItem) {
            if (!mFileList.contains(fileItem)) {
                Log.i(TAG, "addDevice: " + fileItem.file_name);
                mFileList.add(fileItem);
            }
            notifyDataSetChanged();
        }

        /**
         * An index out of range removes nothing, but the view is still refreshed.
         */
        void subFile(int index) {
            if(mFileList.size() > index){
                Log.i(TAG, "subFile: 移除该文件 " + index);
                mFileList.remove(index);
            }
            notifyDataSetChanged();
        }

        /**
         * The view is refreshed only when the index is in range and a value has been set.
         */
        void updateProgress(int index, int progress) {
            if(mFileList.size() > index){
                FileItem fileItem = mFileList.get(index);
                fileItem.progress = progress;
                notifyDataSetChanged();
            }
        }

        /**
         * No refresh is requested here, so the list view updates only at the next notify.
         */
        void clear() {
            mFileList.clear();
        }

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public FileItem getItem(int i) {
            return mFileList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled row view and its ViewHolder tag, so the findViewById lookups run
         * only when a row is first inflated.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder viewHolder;

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_file_list, null);
                viewHolder = new ViewHolder();
                viewHolder.fileAddress = (TextView)view.findViewById(R.id.file_address);
                viewHolder.fileName = (TextView) view.findViewById(R.id.file_name);
                viewHolder.fileStorage = (TextView) view.findViewById(R.id.file_storage);
                viewHolder.fileSub = (ImageView) view.findViewById(R.id.file_sub);
                viewHolder.filePogress = (TextView) view.findViewById(R.id.file_progress);
                viewHolder.fileProgressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            FileItem fileItem = mFileList.get(i);
            final String fileName = fileItem.file_name;
            if (!TextUtils.isEmpty(fileName)) {
                viewHolder.fileName.setText(fileName);
            } else {
                viewHolder.fileName.setText(R.string.unknown_device);
            }
            String size = readableFileSize(fileItem.file_storage);
            viewHolder.fileStorage.setText(getString(R.string.file_transfer_file_size) + " " +size);

            viewHolder.fileAddress.setText(fileItem.file_address);
            // Each bind stores the row's current position in the remove icon's tag, and the click
            // handler reads that tag to choose the row to delete.
            viewHolder.fileSub.setTag(Integer.valueOf(i));
            viewHolder.fileSub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   Log.i(TAG, "onClick: 这是tag " + (v.getTag()));
                    fileListAdapter.subFile((int)v.getTag());
                }
            });
            // The bar and percentage show only for values from 1 to 100, so 37 is shown as "37%".
            // A value of 0, before upload or after a reset, hides both.
            if (fileItem.progress > 0 && fileItem.progress <= 100) {
                viewHolder.fileProgressBar.setProgress(fileItem.progress);
                viewHolder.filePogress.setText(fileItem.progress + "%");
                viewHolder.fileProgressBar.setVisibility(View.VISIBLE);
                viewHolder.filePogress.setVisibility(View.VISIBLE);
            } else {
                viewHolder.fileProgressBar.setVisibility(View.GONE);
                viewHolder.filePogress.setVisibility(View.GONE);
            }

            return view;
        }
    }



}
