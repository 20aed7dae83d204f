/*
 * Drives a screen-control page that sends brightness, color-temperature, test-pattern,
 * signal-source and mode commands to a connected device over BLE or the Wi-Fi client link, and
 * reads the current values back so its controls match the device. User actions are turned into
 * protocol strings. These are either queued on a SendThread or sent through ProtMsgCMD on
 * short-lived worker threads. Replies and worker results come back as Message objects to the
 * single mHandler, which is where views change. Raw BLE notifications arrive through a local
 * broadcast receiver that joins fragments into CRLF-terminated lines for the on-screen log and
 * SaveLogService, while a camera or QR-scanner flow feeds pictures to the static ConnectScreen
 * decoder next to a LinkLedThread. Call order matters: onStart builds everything once, onResume
 * hooks mHandler into ProtMsgCMD and starts read-back polling, onPause stops polling, and
 * onDestroy stops the threads and unregisters the receiver.
 */
package com.fendatra.smarthub.guide;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendatra.common.utils.DensityUtil;
import com.fendatra.common.utils.LogUtils;
import com.fendatra.common.utils.PublishConfig;
import com.fendatra.common.utils.ScreenUtils;
import com.fendatra.common.utils.StatusBarUtil;
import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.AdvancedSettingActivity;
import com.fendatra.smarthub.FileTransferActivity;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.ReadBackThread;
import com.fendatra.smarthub.SendSelfInfo;
import com.fendatra.smarthub.SendThread;
import com.fendatra.smarthub.SlidingRemoteControlActivity;
import com.fendatra.smarthub.algorithm.InformationDecode;
import com.fendatra.smarthub.bluetooth.ble.LeProxy;
import com.fendatra.smarthub.guide.model.ModelEntity;
import com.fendatra.smarthub.guide.model.ModelItem;
import com.fendatra.smarthub.guide.scanner.ScannerActivity;
import com.fendatra.smarthub.guide.thread.LinkLedThread;
import com.fendatra.smarthub.guide.tool.ModeProvisionTool;
import com.fendatra.smarthub.guide.view.FragmentScreenOtherSettingView;
import com.fendatra.smarthub.guide.view.HorizontalListView;
import com.fendatra.smarthub.guide.view.HorizontalListViewAdapter;
import com.fendatra.smarthub.livedatabus.LiveDatabus;
import com.fendatra.smarthub.log.SaveLogService;
import com.fendatra.smarthub.permission.PermissionBean;
import com.fendatra.smarthub.permission.PermissionDialog;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.util.MPermissionUtils;
import com.fendatra.smarthub.util.SimpleProtocolCMD;
import com.fendatra.smarthub.util.Utils;
import com.fendatra.smarthub.verificationcode.VerifyDialog;
import com.fendatra.smarthub.view.LoadingDialog;
import com.fendatra.smarthub.view.MarqueTextView;
import com.fendatra.smarthub.view.SwitchView;
import com.fendatra.smarthub.wifitools.WifiProxyForClient;
import com.imgpicker.imagepicker.ImagePicker;
import com.imgpicker.imagepicker.bean.ImageItem;
import com.imgpicker.imagepicker.loader.GlideImageLoader;
import com.imgpicker.imagepicker.ui.ImageGridActivity;
import com.imgpicker.imagepicker.view.CropImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Annotated so PermissionsDispatcher generates ScreenFragmentPermissionsDispatcher, which routes
 * the camera check to initPermission, multiDenied, multiNeverAsk or showRationale. Many fields
 * below are static, so thread handles, the decoder, the log switch state and the color range are
 * shared by every instance and outlive a recreated fragment.
 */
@RuntimePermissions
public class ScreenFragment extends Fragment {
    //构造函数
    public ScreenFragment(SendSelfInfo sendSelfInfo) {
        // Keeps the caller's callback; the Bluetooth icon's click handler calls it to resend the
        // phone's info when a device address is stored but the link is down.
        this.sendSelfInfo = sendSelfInfo;
    }

    //无参构造函数：GuideActivity 和系统重建 Fragment 时使用，重新发送信息交给实现了 SendSelfInfo 的宿主 Activity
    public ScreenFragment() {
        // The callback looks up getActivity() when it runs rather than capturing it now, so it
        // reaches whichever Activity hosts the fragment at tap time and does nothing if that host
        // does not implement SendSelfInfo.
        this.sendSelfInfo = () -> {
            if (getActivity() instanceof SendSelfInfo) {
                ((SendSelfInfo) getActivity()).sendInfo();
            }
        };
    }
    /**
     * Bundle keys shared by mySendMessage and myGetMessage; the sender and mHandler must agree on
     * the key for each what code, e.g. HANDLER_WHAT_BLESEND and HANDLER_WHAT_BLESEND_2SAVE
     * payloads are both stored and read under HANDLER_KEY_BLESEND.
     */
    public final static String HANDLER_KEY_MSG = "msg";
    public final static String HANDLER_KEY_BLELOG = "log";
    public final static String HANDLER_KEY_BLESEND = "bsd";
    public final static String HANDLER_KEY_BLERECV = "brv";
    public final static String HANDLER_KEY_VIEWIMG = "img";
    public final static String TITLE = "TITLE";
    public final static String HANDLER_KEY_IRRESULT = "rst";
    public final static String HANDLER_KEY_READGAM = "gam";
    public final static String HANDLER_KEY_READGAMS = "sel";
    /**
     * What codes switched on in mHandler.handleMessage; a code it does not list is ignored.
     * Several carry an Integer, int[] or ModelEntity in msg.obj, and others a Bundle, matching the
     * mySendMessage overload the sender used.
     */
    public final static int HANDLER_WHAT_PROSAVE = 10;
    public final static int HANDLER_WHAT_LLTHRST = 11;
    public final static int HANDLER_WHAT_RBTHRST = 12;
    public final static int HANDLER_WHAT_BLELOG = 121;
    public final static int HANDLER_WHAT_BLESEND = 122;
    public final static int HANDLER_WHAT_BLESEND_2SAVE = 127;
    public final static int HANDLER_WHAT_BLERECV = 123;
    public final static int HANDLER_WHAT_VIEWIMG = 124;
    public final static int HANDLER_WHAT_IRRESULT = 125;
    public final static int HANDLER_WHAT_VCRESULT = 126;
    public final static int HANDLER_WHAT_READBRI = 201;
    public final static int HANDLER_WHAT_READCOL = 202;
    public final static int HANDLER_WHAT_READCFG = 203;
    public final static int HANDLER_WHAT_READGAM = 204;
    public final static int HANDLER_WHAT_GAS = 205;
    public final static int HANDLER_WHAT_BOX = 301;
    public final static int HANDLER_WHAT_SIG = 302;
    public final static int HANDLER_WHAT_MOD = 303;
    public final static int HANDLER_WHAT_DEV = 304;
    public final static int HANDLER_WHAT_BRI = 305;
    public final static int HANDLER_WHAT_COL = 306;
    public final static int HANDLER_WHAT_CLOSELOADING = 300;
    public final static int IR_RESULT_OK = 100;
    /**
     * Decode result shared across threads: autoLinkLed resets it to 0 at the start of a run and
     * infoDecode sets it to IR_RESULT_OK when the decoder returns 100.
     */
    public static volatile int gIrRst = 0;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult. RESULT_RESCAN
     * is instead set as the host Activity's result just before it finishes, when the Bluetooth
     * icon is tapped with no stored device address.
     */
    public final static int REQUEST_CODE_SELECTIMAGE = 156;
    public final static int REQUEST_CODE_SCANNER = 157;
    public final static int RESULT_RESCAN = 158;

    public static String[] commandList = null;
    /**
     * Checked in autoLinkLed: while true and a link is up, a new linking run is refused.
     */
    public static boolean mSendingData = false;
    /**
     * When true, onStart sends the phone info as though a link were up.
     */
    public static boolean testSigFlag = false;

    public static boolean BoxNumberCustom;
    /**
     * Filled from the HANDLER_WHAT_GAS parameter array: index 0 gives boxNum, 1 and 2 the per-box
     * resolution, 3 and 4 the scaled screen resolution, and 5 the bit depth.
     */
    public static int bits = 8;
    public static int boxNum;
    public static int boxHorizontalResolution;
    public static int boxVerticalResolution;
    public static int horizontalResolution;
    public static int verticalResolution;
    public static int maxNum;
    public static int[][] gBoxID;
    public static int[][] gBoxPos;
    /**
     * Size bound for decoded pictures; onStart raises it to 2560x1440 above SDK 21, and
     * getSmallBitmap and onActivityResult scale pictures against it.
     */
    public static int gImgWidth = 1920;
    public static int gImgHeight = 1080;
    /**
     * Last picture loaded for decoding; infoDecode hands it to mConnectScreen.startDecode.
     */
    public static Bitmap mBitmap;
    /**
     * Once initConnectScreen has set it, later onResume calls re-initialise it directly and skip
     * the OpenCV loading step, for this and any later instance.
     */
    public static ConnectScreen mConnectScreen;
    private static InformationDecode mInformationDecode;
    /**
     * Static so a running linking or read-back thread stays reachable after the fragment is
     * recreated; mHandler clears them on HANDLER_WHAT_LLTHRST and HANDLER_WHAT_RBTHRST, and
     * showGetInfTips waits for mReadBackThread to become null.
     */
    private static LinkLedThread mLinkLedThread;
    private static ReadBackThread mReadBackThread;

    private static final String TAG = "ScreenFragment";
    /**
     * One cached Intent to SaveLogService, reused and re-filled by every sendMsg2SaveService call.
     */
    private Intent intent;
    /**
     * Current progress dialog; showHandleing replaces it and closeHandleing closes it.
     */
    private LoadingDialog loadingDialog;
    private AlertDialog permissionDialog;

    /**
     * Each becomes true when mHandler gets the matching read-back message; initSourceStatus keeps
     * polling until all four are true, and sendCmd clears isInitCol and isInitBri after a
     * successful source or mode change.
     */
    boolean isInitSig = false;
    boolean isInitMod = false;
    boolean isInitCol = false;
    boolean isInitBri = false;
    /**
     * Counts sendSelfBLEInfo attempts over the fragment's life; it is never reset.
     */
    int tryCount = 0;
    /**
     * Polling rounds made by initSourceStatus; reset to 0 when polling stops and in onPause.
     */
    int requestDataCount = 0;
    /**
     * Scheduler for read-back polling; retryRequestData makes a new one each time, and it is shut
     * down in onPause or when polling ends.
     */
    private ScheduledExecutorService executor;
    private boolean isShutDown = false;

    /**
     * Loop condition for updateWifiUIThread. onDestroy clears it before interrupting because the
     * thread's catch block swallows the interrupt, so only this flag ends the loop.
     */
    private boolean updateWifiUIThreadRunning = false;
    private Thread updateWifiUIThread;
    /**
     * 更新WIFI UI图标
     */
    public static final int MSG_UPDATE_WIFI_LINK = 8;
    /**
     * Each holds its tip thread while it runs; a non-null value makes a second request return
     * early, so at most one waiting thread of each kind exists.
     */
    private Thread saveTips = null;
    private Thread getInfTips = null;

    //source 源布局
    private LinearLayout signalLayout;
    private String signalData;
    //source 一到五的布局相关初始化
    private SignalViewHolder signal_android;
    private SignalViewHolder signal_hdmi1;
    private SignalViewHolder signal_hdmi2;
    private SignalViewHolder signal_hdmi3;
    private SignalViewHolder signal_hdmi4;
    private SignalViewHolder signal_hdmi5;
    HorizontalListViewAdapter signal_listAdapter;
    HorizontalListView signal_listView;
    //mode 情景布局
    private LinearLayout modeLayout;

    private LinearLayout lin_hdmi3;
    private LinearLayout lin_hdmi4;
    private LinearLayout lin_hdmi5;
    ///mode 一到六的布局相关初始化
    private SignalViewHolder mode_background1;
    private SignalViewHolder mode_background2;
    private SignalViewHolder mode_background3;
    private SignalViewHolder mode_background4;
    private SignalViewHolder mode_background5;
    private SignalViewHolder mode_background6;
    HorizontalListViewAdapter model_listAdapter;
    HorizontalListView model_listView;

    /**
     * Groups the three views of one source or mode tile; mode tiles leave onlineStatus null.
     */
    private static class SignalViewHolder {
        LinearLayout selectStatus;
        ImageView onlineStatus;
        MarqueTextView signalName;
    }

    private TextView mTvBleLog;
    /**
     * Copy of all text appended by addBleLog, used by onResume to refill mTvBleLog; a long press
     * on the view clears both.
     */
    private String mBleLog = "";
    /**
     * Received text not yet ended by CRLF, carried from one ACTION_DATA_AVAILABLE broadcast to the
     * next.
     */
    private String mBleLongRecvMsg = "";
    /**
     * First fragment received after a quiet gap; a later fragment equal to it within 50 ms counts
     * as a repeat and is dropped.
     */
    private String mLastMsg = "";
    /**
     * Time in ms of the last received fragment; onResume sets it to 0 so the next fragment counts
     * as arriving after a gap.
     */
    private long mBleLongTime = 0;
    /***********************************
     * gBleConnected：BLE连接状态。
     * gLeProxy：BLE 发送数据
     * gBleAddress：BLE设备地址。
     ************************************/
    private LeProxy mLeProxy = LeProxy.getInstance();
    /**
     * Chunk size in characters for outgoing text. It starts at BLE_MAX_MTU, drops to
     * BLE_MAX_MTU_4_0 in initBLE and on service discovery, and takes the reported value after a
     * successful MTU change.
     */
    private int mBleMtu = BLE_MAX_MTU; // 当前BLE分包大小
    public static final int BLE_MAX_MTU = 248; // BLE分包的MAX空间
    public static final int BLE_MAX_MTU_4_0 = 20; // BLE分包的MAX空间。Andriod4.0的MAX只能做20包

    private ImageView mIvMainView = null; // 预览背景视频图像控件
    /**
     * Queue-based sender used by sendProtocolCMDNew, which recreates it when null.
     */
    private SendThread mSendThread = null;
    /**
     * Code shown by the verification dialog and the code the user typed; compared when
     * HANDLER_WHAT_VCRESULT arrives.
     */
    private String mVcCode = null;
    private String mVcEtCode = null;

    /**
     * Seek-bar geometry in pixels set by calculateBar; dragRange is barWidth minus one full thumb
     * width.
     */
    private int barWidth;       // 总长度
    private int halfthumbWidth; // 滑块宽度
    private int dragRange;      // 拖动的范围
    /**
     * bri is the 0..100 value sent to the device; the other three are seek-bar progress units,
     * where bri_startProcress..bri_endProcress is the usable band inside 0..bri_real_max.
     */
    private int bri, bri_startProcress, bri_endProcress, bri_real_max;
    private static int BRI_MAX = 100;
    /**
     * Left at the int default 0, so the lowest brightness the bar produces is 0.
     */
    private static int BRI_MIN;
    private SeekBar sb_bri = null;
    private TextView tv_bri = null;

    /**
     * Static, so a range chosen by calculateBar or setSeekBar for one device type stays in effect
     * for later instances; the defaults give 4000..9500.
     */
    private static int COL_MAX = 9500;
    private static int COL_MIN = 4000;
    /**
     * Step in progress units for the color add and subtract buttons; inside the usable band one
     * progress unit is one color-temperature unit, so a step moves the value by 100.
     */
    private static int COL_SCALE = 100;
    /**
     * colorTemp is the value sent, always a multiple of 100; the rest mirror the brightness fields
     * for the color bar.
     */
    private int colorTemp, clo_startProcress, clo_endProcress, col_real_max;
    private SeekBar sb_color = null;
    private TextView tv_color = null;

    /**
     * Six gamma buttons addressed by index; HANDLER_WHAT_READGAM replies relabel, enable and
     * highlight them.
     */
    private TextView[] rb_gamma = new TextView[6];

    private ImageView iv_currentstatus = null;
    private TextView tv_currentstatus = null;
    private LinearLayout cb_bri = null;
    private LinearLayout cb_bricolor = null;
    private LinearLayout btn_readback = null;
    private LinearLayout btn_save = null;
    private LinearLayout btn_remote_controller = null;
    private LinearLayout btn_setting = null;
    private LinearLayout btn_file_transfer = null;
    //视觉定位
    private LinearLayout btn_linkled=null;
    private BaseLoaderCallback mLoaderCallback = null;

    /**
     * Host Activity, captured in onStart before any view setup reads resources.
     */
    public Context mContext = null;
    private boolean isDebug = false;
    /**
     * While true, bleSend refuses to send and shows a toast; HANDLER_WHAT_PROSAVE clears it.
     */
    private boolean mBleLock = false;
    /**
     * Set in onCreate and cleared at the end of the first onStart, so view setup and thread start
     * run once per instance although onStart repeats.
     */
    private boolean updateUIDataFlag = false;
    private ImageView iv_bluetooth = null;
    private Thread sendThread = null;
    /**
     * Makes sure the local receiver is registered at most once and that onDestroy unregisters it
     * only if it was registered.
     */
    private boolean isInitLocalBroadcastManager = false;
    private int mIDFlag = 0; //标识符，1代表视觉定位，2代表二维码
    private SendSelfInfo sendSelfInfo;
    private SwitchView switch_tog;
    /**
     * Static switch state: when true, sent and received protocol lines are echoed to the on-screen
     * log and the log service; it survives recreation and is restored into switch_tog.
     */
    private static boolean mIsShowBleLog = false;

    @Override
    public void onAttach(@NonNull Activity context) {
        super.onAttach(context);
        Log.i(TAG, "-------onAttach");
    }

    ;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arms the one-time setup in the next onStart.
        updateUIDataFlag = true;
        Log.i(TAG, "-------onCreate");
    }

    ;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "-------onCreateView");
        return inflater.inflate(R.layout.fragment_screen, container, false);
    }

    ;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "-------onActivityCreated");
    }

    /**
     * All setup is gated by updateUIDataFlag, so coming back from another screen only logs. Order
     * matters: mContext must be set before the views read resources, initOpenCV must create
     * mLoaderCallback before onResume uses it, and startSendThread must run before any control
     * queues a command.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (updateUIDataFlag) {
            mContext = getActivity();
            isDebug = PublishConfig.isApkInDebug(mContext);
            initView();
            initImagePicker();
            initBLE();
            startSendThread();
            initOpenCV();
            // Sent with isTitle false, so only logflag 0 is put in the intent and this text itself
            // is not attached.
            sendMsg2SaveService("clear log file", false);
            // Newer devices bound decoded pictures at 2560x1440; on SDK 21 and below the 1920x1080
            // default stays.
            if (Build.VERSION.SDK_INT > 21){
                gImgWidth = 2560;
                gImgHeight = 1440;
            } //高分辨率拍摄，
            // The phone info goes out on a worker thread because ProtSendRecv can block while it
            // waits for a reply.
            if (MainActivity.gBleConnected || isWifiLink() || testSigFlag){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendSelfBLEInfo();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            updateUIDataFlag = false;
        }
        Log.i(TAG, "-------onStart");
    }

    //发送已登录的手机蓝牙信息
    private void sendSelfBLEInfo() throws InterruptedException {
        // Sends the phone's Bluetooth adapter name while MainActivity.isSendInfo is set; the flag
        // is cleared only when ProtSendRecv reports success, so a failure leaves it set for a
        // later attempt. It returns quietly when BLUETOOTH_CONNECT is missing on Android 12 and
        // later, which getName needs, or when the device has no adapter.
        if (MainActivity.isSendInfo) {
            tryCount++;
            ProtMsgCMD protocol = new ProtMsgCMD(mHandler);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return;
            }

            String name = adapter.getName();
            String duanName;
            // Names over 20 characters keep their first and last 10 with an ellipsis between, so a
            // 25-character name keeps characters 0 to 9 and 15 to 24 and becomes 23 long.
            if (name.length() > 20) {
                duanName = name.substring(0, 10)+"..." + name.substring(name.length()-10, name.length());
            } else {
                duanName = name;
            }
            boolean isBtConect = protocol.ProtSendRecv(String.format("SHz01R0,ABS+GTSTA=absen,STA,%s,$", duanName));
            if (isBtConect) {
                MainActivity.isSendInfo = false;
            } else {
                if (tryCount < 1){
                    try {
                        sendSelfBLEInfo();  //重试获取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Rebinds protocol replies to this fragment, resets BLE reassembly, restores the saved log
     * scrolled to the end, restarts state polling and prepares the image decoder.
     */
    public void onResume() {
        super.onResume();
        // Repeated on every resume so ProtMsgCMD reports through this fragment's mHandler once the
        // page is back in front; the bleStatus observer does the same after a reconnect.
        ProtMsgCMD.initHandler(mHandler);
        // Clearing the reassembly state drops any partial line from before the pause, and a zero
        // time makes the next fragment count as arriving after a gap.
        mBleLongTime = 0;
        mBleLongRecvMsg = "";

        mTvBleLog.setText(mBleLog);
        // Scrolls to the last line: with 30 lines of 40 px in an 800 px view, the offset 1200
        // exceeds the height and the view scrolls to 400.
        int offset = mTvBleLog.getLineCount() * mTvBleLog.getLineHeight();
        if (offset > mTvBleLog.getHeight()) {
            mTvBleLog.scrollTo(0, offset - mTvBleLog.getHeight());
        }

        //页面恢复后，同步源状态
        retryRequestData();

        // With a decoder already built, only initConnectScreen runs and the method returns before
        // the log line below.
        if (mConnectScreen != null) {
            Log.i(TAG, "onResume: 刷新拍照连屏");
            initConnectScreen();
            return;
        } else if (!OpenCVLoader.initDebug()) {
            // initDebug returned false, so the bundled library is not loaded; loading is requested
            // asynchronously and mLoaderCallback gets the status later.
            LogUtils.e(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("3.4.10", getActivity(), mLoaderCallback);
        } else {
            // The bundled library is loaded, so the callback is called directly with SUCCESS; both
            // paths end in initConnectScreen.
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

        Log.i(TAG, "-------onResume");
    }

    public void onPause() {
        super.onPause();
        // Zeroing the count and calling shutdownNow stop read-back polling while the page is
        // hidden; onResume starts a new scheduler.
        requestDataCount = 0;
        if (executor != null) {
            executor.shutdownNow();
        }
        Log.i(TAG, "-------onPause");
    }

    public void onStop() {
        super.onStop();
        Log.i(TAG, "-------onStop");
    }

    public void onDestroy() {
        super.onDestroy();

        // Threads and the receiver are stopped here rather than in onPause, so they keep running
        // while the page is merely hidden.
        if (mLinkLedThread != null) {
            mLinkLedThread.interrupt();
            mLinkLedThread = null;
            LogUtils.i(TAG, "关闭线程");
        }

        // Drops queued messages, including delayed BLE chunks and the loading-dialog timeout, so
        // none reach the views after destruction.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        closeReadBackThread();
        interruptSendThread();

        if (isInitLocalBroadcastManager) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
            isInitLocalBroadcastManager = false;
        }

        if (updateWifiUIThread != null) {
            updateWifiUIThreadRunning = false;
            updateWifiUIThread.interrupt();
            updateWifiUIThread = null;
            LogUtils.i(TAG, "关闭wifi交互线程");
        }

        MainActivity.isStartSmartLedActivity = false;
        Log.i(TAG, "-------onDestroy");
    }

    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "-------onDestroyView");
    }

    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "-------onDetach");
    }

    private String intToIpString(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * 状态栏设为透明
     */

    private void initStatusBar() {
        StatusBarUtil.setTranslucentForImageView1(getActivity(), 0, null);
        View view = requireView().findViewById(R.id.view_statusbar);
        StatusBarUtil.setCompeteLightStatus1(getActivity(), view);
    }

    private void readBackData() {
        if (MainActivity.gBleConnected || isWifiLink() || testSigFlag) {
            closeReadBackThread();
            mReadBackThread = new ReadBackThread(mContext, mHandler);
            mReadBackThread.start();
            LogUtils.i(TAG, "启动连屏线程");
        }
    }

    /**
     * Always starts a fresh SendThread, interrupting any existing one first.
     */
    private void startSendThread() {
        if (mSendThread != null) {
            mSendThread.interrupt();
            mSendThread = null;
        }
        if (mSendThread == null) {
            mSendThread = new SendThread();
            mSendThread.start();
        }
    }

    private void stopSendThread() {
        if (mSendThread != null) {
            mSendThread.setStopSend(true);
        }
    }

    /**
     * Asks the sender to finish through shutdownThread, interrupts any wait, and drops the
     * reference so sendProtocolCMDNew would build a new one.
     */
    private void interruptSendThread() {
        if (mSendThread != null) {
            mSendThread.shutdownThread();
            mSendThread.interrupt();
            mSendThread = null;
        }
    }

    /**
     * Same shutdown pattern for the read-back thread; clearing the static reference also lets a
     * waiting showGetInfTips thread finish.
     */
    private void closeReadBackThread() {
        if (mReadBackThread != null) {
            mReadBackThread.shutdownThread();
            mReadBackThread.interrupt();
            mReadBackThread = null;
            LogUtils.i(TAG, "关闭线程 closeReadBackThread");
        }
    }

    /**
     * Only creates the loader callback; onResume triggers the loading itself. A SUCCESS status
     * builds the ConnectScreen decoder, and any other status goes to BaseLoaderCallback's default
     * handling.
     */
    private void initOpenCV() {
        /**
         * Initialize OpenCV
         * */
        Log.i(TAG, "initOpenCV: 初始化OpenCV");
        mLoaderCallback = new BaseLoaderCallback(getActivity()) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS:
                        LogUtils.i(TAG, "OpenCV loaded successfully");
                        Log.i(TAG, "onManagerConnected: 初始化拍照连屏");
                        initConnectScreen();
                        break;
                    default:
                        super.onManagerConnected(status);
                        break;
                }
            }
        };
    }

    /**
     * Builds the controls in a fixed order; calculateBar must run before initView_Bri and
     * initView_Color because both read the ranges it computes.
     */
    private void initView() {
        initView_BleLog();

        calculateBar();
        initView_Bri();
        initView_Color();
        initView_Test();
        initView_Other();
        initView_Ble();

        if (iv_bluetooth != null) {
            // Started once per instance; each one-second tick posts MSG_UPDATE_WIFI_LINK, so the
            // icon switches between its Bluetooth and Wi-Fi states on the handler's thread.
            if (updateWifiUIThread == null) {
                updateWifiUIThreadRunning = true;
                updateWifiUIThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (updateWifiUIThreadRunning) {
                            try {
                                Thread.sleep(1000);
                                Message message = Message.obtain();
                                message.what = MSG_UPDATE_WIFI_LINK;
                                mHandler.sendMessage(message);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                updateWifiUIThread.start();
            }
        }
        initModel();
        initSignal();
    }

    /**
     * The icon shows the link and acts as a toggle: on Wi-Fi it tears down the client, on BLE it
     * disconnects, and with no link it either resends the phone info or finishes the host with
     * RESULT_RESCAN.
     */
    private void initView_Ble() {
        iv_bluetooth = requireView().findViewById(R.id.iv_bluetooth);
        iv_bluetooth.setVisibility(View.VISIBLE);
        iv_bluetooth.setSelected(MainActivity.gBleConnected);
        iv_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isWifiLink()) {
                    WifiProxyForClient.getInstance().onDestroy();
                } else {
                    if (MainActivity.gBleConnected) {
                        // The dialog closes when the bleStatus LiveData fires or after the
                        // 3-second timeout that showHandleing queues.
                        showHandleing(R.string.handling);
                        MainActivity.gBleConnected = false;
                        iv_bluetooth.setSelected(MainActivity.gBleConnected);
                        MainActivity.gLeProxy.disconnect(MainActivity.gBleAddress);
                        GuideTwoActivity.BleDisconnectTips = 2;
                        Log.i(TAG, "onClick: 断开蓝牙");
                    } else {
                        // A non-empty stored address leads to the info callback; with no address
                        // the host Activity finishes with RESULT_RESCAN as its result.
                        if (!"".equals(MainActivity.gBleAddress)) {
                            sendSelfInfo.sendInfo();  //重新发送信息
                        } else {
                            getActivity().setResult(RESULT_RESCAN, null);
                            getActivity().finish();
                        }
                    }
                }

            }
        });
        // The observer follows this fragment's lifecycle. Any bleStatus value closes the dialog,
        // but only true selects the icon and rebinds ProtMsgCMD to mHandler; a lost link is shown
        // by the receiver and the Wi-Fi tick instead.
        LiveDatabus.getInstance().with("bleStatus", Boolean.class).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                closeHandleing();
                if (aBoolean) {
                    iv_bluetooth.setSelected(aBoolean);
                    ProtMsgCMD.initHandler(mHandler);
                }
            }
        });
    }

    /**
     * Makes the log scrollable inside a scrolling parent and lets a long press clear it.
     */
    private void initView_BleLog() {
        mTvBleLog = requireView().findViewById(R.id.tv_blelog);
        mTvBleLog.setMovementMethod(ScrollingMovementMethod.getInstance());
        mTvBleLog.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Only when the text overflows does the view stop the parent from taking over the
                // gesture, and it gives the gesture back on ACTION_UP; returning false lets the
                // TextView still scroll itself.
                if (mTvBleLog.getLineCount() * mTvBleLog.getLineHeight() > mTvBleLog.getHeight()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                return false;
            }
        });
        mTvBleLog.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mBleLog = "";
                mTvBleLog.setText(mBleLog);
                mTvBleLog.scrollTo(0, 0);
                return true;
            }
        });
    }

    private static CopyStreamListener createListener() {
        return new org.apache.commons.net.io.CopyStreamListener() {
            private long megsTotal;

            @Override
            public void bytesTransferred(CopyStreamEvent event) {
                bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(),
                        event.getStreamSize());
            }

            @Override
            public void bytesTransferred(long totalBytesTransferred, int bytesTransferred,
                                         long streamSize) {
                long megs = totalBytesTransferred / 1000000;
                for (long l = megsTotal; l < megs; l++) {
                    System.err.print("#");
                }
                megsTotal = megs;
            }
        };
    }

    /**
     * Maps seek-bar progress to brightness 0..100 and sends it. clickAddorSub decides when a
     * change is sent: a button tap sets it, so each step goes out at once, and a drag clears it,
     * so only the final value goes out from onStopTrackingTouch.
     */
    private void initView_Bri() {
        Log.i(TAG, "initView_Bri: ");
        sb_bri = (SeekBar) requireView().findViewById(R.id.sb_bri);
        // With the calculateBar example the max is 116 and the start is 58, which the listener
        // turns into brightness 50.
        sb_bri.setMax(bri_real_max);
        sb_bri.setProgress(bri_real_max / 2);
        sb_bri.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Calling setProgress inside the listener re-enters it with the clamped value,
                // which lands in this same branch, so the thumb never rests in the dead zones at
                // either end.
                if (progress <= bri_startProcress) {
                    sb_bri.setProgress(bri_startProcress);
                    bri = BRI_MIN;
                } else if (progress >= bri_endProcress) {
                    sb_bri.setProgress(bri_endProcress);
                    bri = BRI_MAX;
                } else {
                    // Inside the band the value is the offset from the start, e.g. progress 58
                    // with start 8 gives 50.
                    bri = (progress - bri_startProcress);
                }
                tv_bri.setText(mContext.getResources().getString(R.string.operate_base_light) + bri);

                // clickAddorSub is only cleared when a drag starts, so after a button tap any
                // later programmatic progress change, such as a read-back, also sends the command.
                if (clickAddorSub) {
                    sendProtocolCMD("SFZFFR0,ABS+GTBRI=absen,%02d,,,$\r\n", bri);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                clickAddorSub = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Setting progress 0 re-enters onProgressChanged, which moves the thumb back to
                // bri_startProcress and keeps bri at BRI_MIN.
                if (bri == 0) {
                    sb_bri.setProgress(bri);
                }

                sendProtocolCMD("SFZFFR0,ABS+GTBRI=absen,%02d,,,$\r\n", bri);
            }
        });

        tv_bri = (TextView) requireView().findViewById(R.id.tv_bri);
        // Initial label until the first progress change or read-back replaces it.
        tv_bri.setText(mContext.getResources().getString(R.string.operate_base_light) + "50");
        requireView().findViewById(R.id.btn_sub_bri).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sb_bri.getProgress();
                // A step is 10 progress units, 10 brightness points inside the band; an overshoot
                // past either end is clamped by the listener.
                if (progress > bri_startProcress) {
                    clickAddorSub = true;
                    sb_bri.setProgress(progress - 10);
                }
            }
        });
        requireView().findViewById(R.id.btn_add_bri).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sb_bri.getProgress();
                if (progress < bri_real_max) {
                    clickAddorSub = true;
                    sb_bri.setProgress(progress + 10);
                }
            }
        });
    }

    /**
     * Sizes both bars so half a thumb at each end is a dead zone and one progress unit equals one
     * value step in between. Example with a 1080 px screen where 150 dp is 450 px and 30 dp is 90
     * px: barWidth 630, halfthumbWidth 45, dragRange 540, bri_real_max 116, bri_startProcress 8,
     * bri_endProcress 108; for the default 4000..9500 color range, col_real_max 6416,
     * clo_startProcress 458, clo_endProcress 5958.
     */
    private void calculateBar() {
        // 控件所占宽度 = 屏幕的宽度 - (控件左侧的宽度 + 控件右侧的宽度 + 滑道左侧的宽度 + 滑道右侧的宽度)
        barWidth = ScreenUtils.getScreenWidth(mContext) - DensityUtil.dip2px(mContext, 150);
        halfthumbWidth = DensityUtil.dip2px(mContext, 30) / 2;
        dragRange = barWidth - halfthumbWidth * 2;
        // Device types 1 and 2 widen the color range down to 2000; any other value keeps the
        // current static range.
        if (MainActivity.deviceID == 1){
            COL_MAX = 9999;
            COL_MIN = 2000;
        }else if(MainActivity.deviceID == 2){
            COL_MAX = 10000;
            COL_MIN = 2000;
        }

        // Scaling by barWidth/dragRange makes the band between the two dead zones about BRI_MAX
        // units wide after integer truncation: 116 minus twice 8 leaves 100.
        bri_real_max = (barWidth * BRI_MAX / dragRange);
        col_real_max = (barWidth * (COL_MAX - COL_MIN) / dragRange);

        bri_startProcress = (halfthumbWidth * bri_real_max / barWidth);
        bri_endProcress = bri_real_max - bri_startProcress;
        clo_startProcress = (halfthumbWidth * col_real_max / barWidth);
        clo_endProcress = col_real_max - clo_startProcress;
    }

    //按设备类型重设色温范围
    private void setSeekBar(int BoxNumberCustom) {
        // Picks the color range from the device reply (1 gives 2000..9999, 0 gives 2000..10000,
        // other values keep the current one), recomputes the color geometry and rebuilds the color
        // controls, which also moves the bar back to the 7000 position.
        if (BoxNumberCustom == 1) {
            COL_MAX = 9999;
            COL_MIN = 2000;
        } else if (BoxNumberCustom == 0) {
            COL_MAX = 10000;
            COL_MIN = 2000;
        }

        bri_real_max = (barWidth * BRI_MAX / dragRange);
        col_real_max = (barWidth * (COL_MAX - COL_MIN) / dragRange);

        clo_startProcress = (halfthumbWidth * col_real_max / barWidth);
        clo_endProcress = col_real_max - clo_startProcress;
        initView_Color();
    }

    /**
     * Same dead-zone scheme as the brightness bar, but the value is offset by COL_MIN and rounded
     * down to a multiple of 100 before it is shown and sent.
     */
    private void initView_Color() {

        sb_color = (SeekBar) requireView().findViewById(R.id.sb_color);
        sb_color.setMax(col_real_max);
        // Starts at the 7000 position: with the default range (7000-4000)*630/540 = 3500, which
        // the listener maps to 3500-458+4000 = 7042 and rounds to 7000.
        sb_color.setProgress((7000 - COL_MIN) * barWidth / dragRange);
        sb_color.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (progress <= clo_startProcress) {
                    sb_color.setProgress(clo_startProcress);
                    colorTemp = COL_MIN;
                } else if (progress >= clo_endProcress) {
                    sb_color.setProgress(clo_endProcress);
                    colorTemp = COL_MAX;
                } else {
                    // e.g. progress 5957 gives 5499+4000 = 9499, rounded down to 9400; only the
                    // end clamp yields COL_MAX itself.
                    int _prog = progress - clo_startProcress;
                    colorTemp = _prog + COL_MIN;
                }
                // Integer divide then multiply truncates to the lower hundred, so COL_MAX 9999 at
                // the right end is sent as 9900.
                colorTemp = colorTemp / 100;
                colorTemp = colorTemp * 100;
                tv_color.setText(mContext.getResources().getString(R.string.operate_base_colortemperature) + colorTemp);

                // As with brightness, only button-driven changes are sent from here; drags are
                // sent from onStopTrackingTouch.
                if (clickAddorSub) {
                    sendProtocolCMD("SFZFFR0,ABS+GTCOL=absen,0,%04d,,,,,,$\r\n", colorTemp);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                clickAddorSub = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendProtocolCMD("SFZFFR0,ABS+GTCOL=absen,0,%04d,,,,,,$\r\n", colorTemp);
            }
        });

        tv_color = (TextView) requireView().findViewById(R.id.tv_color);
        tv_color.setText(mContext.getResources().getString(R.string.operate_base_colortemperature) + "7000");
        requireView().findViewById(R.id.btn_sub_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAddorSub = true;
                int progress = sb_color.getProgress();
                Log.i(TAG, "onClick: color 色温减少 " + COL_SCALE + " " + clo_startProcress + " " + progress);

                // Subtract stops at the band start; add stops at col_real_max, which the listener
                // then pulls back to clo_endProcress.
                if ((progress - COL_SCALE) > clo_startProcress) {
                    sb_color.setProgress(progress - COL_SCALE);
                } else {
                    sb_color.setProgress(clo_startProcress);
                }
            }
        });
        requireView().findViewById(R.id.btn_add_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAddorSub = true;
                int progress = sb_color.getProgress();
                Log.i(TAG, "onClick: color 色温增加 " + COL_SCALE + " " + col_real_max + " " + progress);
                if ((progress + COL_SCALE) < col_real_max) {
                    sb_color.setProgress(progress + COL_SCALE);
                } else {
                    sb_color.setProgress(col_real_max);
                }
            }
        });
    }

    private void initView_Gamma() {

        rb_gamma[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBtnStatus(0);
                sendProtocolCMD("SFZFFR0,ABS+GTGAM=absen,0,%d,,,,,,,,,$\r\n", 0);
            }
        });
        rb_gamma[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBtnStatus(1);
                sendProtocolCMD("SFZFFR0,ABS+GTGAM=absen,0,%d,,,,,,,,,$\r\n", 1);
            }
        });
        rb_gamma[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBtnStatus(2);
                sendProtocolCMD("SFZFFR0,ABS+GTGAM=absen,0,%d,,,,,,,,,$\r\n", 2);
            }
        });
        rb_gamma[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBtnStatus(3);
                sendProtocolCMD("SFZFFR0,ABS+GTGAM=absen,0,%d,,,,,,,,,$\r\n", 3);
            }
        });
        rb_gamma[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBtnStatus(4);
                sendProtocolCMD("SFZFFR0,ABS+GTGAM=absen,0,%d,,,,,,,,,$\r\n", 4);
            }
        });
        rb_gamma[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBtnStatus(5);
                sendProtocolCMD("SFZFFR0,ABS+GTGAM=absen,0,%d,,,,,,,,,$\r\n", 5);
            }
        });
    }

    /**
     * Highlights the button at selectPos and greys the others; an index outside 0..5 greys all
     * six.
     */
    private void updateBtnStatus(int selectPos) {
        if (rb_gamma != null && rb_gamma.length == 6) {
            for (int i = 0; i < rb_gamma.length; i++) {
                if (i == selectPos) {
                    rb_gamma[i].setBackgroundResource(R.drawable.shape_btn_orange);
                } else {
                    rb_gamma[i].setBackgroundResource(R.drawable.shape_btn_gray);
                }
            }
        }
    }

    /**
     * Relabels the buttons from a reply list: a null entry disables its button with grey text, a
     * value enables it with white text, and every button loses its highlight so the caller can
     * mark the current one.
     */
    private void resetBtnStatus(List<String> gammas) {
        if (rb_gamma != null && rb_gamma.length == 6) {
            for (int i = 0; i < rb_gamma.length; i++) {
                if(gammas.get(i) == null){
                    rb_gamma[i].setEnabled(false);
                    rb_gamma[i].setTextColor(getResources().getColor(R.color.text_gray2));
                }else {
                    rb_gamma[i].setText(gammas.get(i));
                    rb_gamma[i].setEnabled(true);
                    rb_gamma[i].setTextColor(getResources().getColor(R.color.white));
                }
                rb_gamma[i].setBackgroundResource(R.drawable.shape_btn_gray);
            }
        }
    }

    /**
     * Each pattern tile updates the preview image and label and sends the LED command with that
     * tile's fixed pattern number; the numbers are not in tile order, e.g. the oblique tile sends
     * 7 and the black tile 10.
     */
    private void initView_Test() {
        iv_currentstatus = (ImageView) requireView().findViewById(R.id.iv_currentstatus);
        tv_currentstatus = (TextView) requireView().findViewById(R.id.tv_currentstatus);
        requireView().findViewById(R.id.iv_normal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_currentstatus.setText(mContext.getResources().getString(R.string.operate_test_normal));
                iv_currentstatus.setImageResource(R.drawable.img_test_normal);
                tv_currentstatus.setTextColor(getResources().getColor(R.color.white));
                sendProtocolCMD("SFZFFR0,ABS+LED=%d\r\n", 0);
            }
        });
        requireView().findViewById(R.id.iv_red).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_currentstatus.setText(mContext.getResources().getString(R.string.operate_test_red));
                iv_currentstatus.setImageResource(R.drawable.img_test_red);
                tv_currentstatus.setTextColor(getResources().getColor(R.color.white));
                sendProtocolCMD("SFZFFR0,ABS+LED=%d\r\n", 1);
            }
        });
        requireView().findViewById(R.id.iv_green).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_currentstatus.setText(mContext.getResources().getString(R.string.operate_test_green));
                iv_currentstatus.setImageResource(R.drawable.img_test_green);
                tv_currentstatus.setTextColor(getResources().getColor(R.color.white));
                sendProtocolCMD("SFZFFR0,ABS+LED=%d\r\n", 2);
            }
        });
        requireView().findViewById(R.id.iv_blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_currentstatus.setText(mContext.getResources().getString(R.string.operate_test_blue));
                iv_currentstatus.setImageResource(R.drawable.img_test_blue);
                tv_currentstatus.setTextColor(getResources().getColor(R.color.white));
                sendProtocolCMD("SFZFFR0,ABS+LED=%d\r\n", 3);
            }
        });
        requireView().findViewById(R.id.iv_white).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_currentstatus.setText(mContext.getResources().getString(R.string.operate_test_white));
                iv_currentstatus.setImageResource(R.drawable.img_test_white);
                // The white, vertical-line and oblique-line tiles use the dark grey label color;
                // the others use white.
                tv_currentstatus.setTextColor(getResources().getColor(R.color.text_gray33));
                sendProtocolCMD("SFZFFR0,ABS+LED=%d\r\n", 4);
            }
        });
        requireView().findViewById(R.id.iv_vertical).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_currentstatus.setText(mContext.getResources().getString(R.string.operate_test_verticalline));
                iv_currentstatus.setImageResource(R.drawable.img_test_vertical);
                tv_currentstatus.setTextColor(getResources().getColor(R.color.text_gray33));
                sendProtocolCMD("SFZFFR0,ABS+LED=%d\r\n", 5);
            }
        });
        requireView().findViewById(R.id.iv_oblique).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_currentstatus.setText(mContext.getResources().getString(R.string.operate_test_obliqueline));
                iv_currentstatus.setImageResource(R.drawable.img_test_oblique);
                tv_currentstatus.setTextColor(getResources().getColor(R.color.text_gray33));
                sendProtocolCMD("SFZFFR0,ABS+LED=%d\r\n", 7);
            }
        });
        requireView().findViewById(R.id.iv_black).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_currentstatus.setText(mContext.getResources().getString(R.string.operate_test_black));
                iv_currentstatus.setImageResource(R.drawable.img_test_black);
                tv_currentstatus.setTextColor(getResources().getColor(R.color.white));
                sendProtocolCMD("SFZFFR0,ABS+LED=%d\r\n", 10);
            }
        });
        requireView().findViewById(R.id.iv_colorbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_currentstatus.setText(mContext.getResources().getString(R.string.operate_test_gray_scalse));
                iv_currentstatus.setImageResource(R.drawable.img_test_gray_scale);
                tv_currentstatus.setTextColor(getResources().getColor(R.color.white));
                sendProtocolCMD("SFZFFR0,ABS+LED=%d\r\n", 8);
            }
        });
    }

    /**
     * Shared by both seek bars: true after an add or subtract tap, false once a drag starts;
     * onProgressChanged reads it to decide whether to send at once.
     */
    private boolean clickAddorSub = false;

    /**
     * Binds the settings panel: child 4 starts screen linking, child 5 opens advanced settings,
     * and the switch sets the static log-echo flag.
     */
    private void initView_Other() {

        FragmentScreenOtherSettingView con_OtherSet = (FragmentScreenOtherSettingView) requireView().findViewById(R.id.con_OtherSet);

        switch_tog = (SwitchView) requireView().findViewById(R.id.switch_tog);
        // Restores the static flag so the switch looks the same across fragment instances.
        switch_tog.setOpened(mIsShowBleLog);
        switch_tog.setVisibility(View.VISIBLE);

        // A tap chooses the QR scanner (mIDFlag 2) and a long press the camera picker (mIDFlag 1);
        // both pass through the camera permission check before autoLinkLed runs.
        btn_linkled= con_OtherSet.getChildItem(4);
        btn_linkled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIDFlag = 2;
                showPermissionDesDialog();
            }
        });
        btn_linkled.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mIDFlag = 1;
                showPermissionDesDialog();
                return true;
            }
        });
        // Hidden by default and shown only for device type 2; HANDLER_WHAT_DEV and a long press on
        // the panel can change this later.
        btn_linkled.setVisibility(View.GONE);
        if(MainActivity.deviceID == 2)
        btn_linkled.setVisibility(View.VISIBLE);

        con_OtherSet.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                Log.i(TAG, "onLongClick: 基本配置 长按");
                if(btn_linkled.getVisibility()==View.GONE){
                btn_linkled.setVisibility(View.VISIBLE);}else{
                    btn_linkled.setVisibility(View.GONE);
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        btn_setting = con_OtherSet.getChildItem(5);
        btn_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toAdvancedSetting();
            }
        });

        switch_tog.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onCheckedChanged(SwitchView view, boolean isChecked) {
                mIsShowBleLog = isChecked;
            }
        });
    }

    private void toRemoteControl() {
        Intent intent = new Intent(getActivity(), SlidingRemoteControlActivity.class);
        startActivity(intent);
    }

    private void toAdvancedSetting() {
        Intent intent = new Intent(getActivity(), AdvancedSettingActivity.class);
        startActivity(intent);
    }

    private void toFileTransfer() {
        Intent intent = new Intent(getActivity(), FileTransferActivity.class);
        startActivity(intent);
    }

    /**
     * Sets up the shared ImagePicker singleton for picking one uncropped image, with a camera
     * entry in the grid.
     */
    private void initImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(false);
        imagePicker.setMultiMode(false);
        imagePicker.setSaveRectangle(false);
        imagePicker.setSelectLimit(1);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        imagePicker.setFocusWidth(800);
        imagePicker.setFocusHeight(800);
        imagePicker.setOutPutX(1000);
        imagePicker.setOutPutY(1000);
    }

    /**
     * The picked or captured picture comes back to onActivityResult under REQUEST_CODE_SELECTIMAGE
     * with result code 1004.
     */
    private void cameraLinkLED() {
        ImagePicker.getInstance().setSelectLimit(1);
        Intent intent = new Intent(getActivity(), ImageGridActivity.class);
        intent.putExtra("TAKE", true); // 是否是直接打开相机
        startActivityForResult(intent, REQUEST_CODE_SELECTIMAGE);
    }

    private void selectImage() {
        ImagePicker.getInstance().setSelectLimit(1);
        Intent intent = new Intent(getActivity(), ImageGridActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECTIMAGE);
    }

    /**
     * Logs the formatted command and queues it. The result is always true because sending happens
     * later on SendThread, so it says nothing about delivery. fmtCmd must take exactly one
     * integer, e.g. a %02d field with 5 becomes 05.
     */
    private boolean sendProtocolCMD(String fmtCmd, int val) {

        Log.i(TAG, "sendProtocolCMD: " + String.format(fmtCmd, val));
        return sendProtocolCMDNew(fmtCmd, val);
    }

    private boolean sendProtocolCMDNew(String fmtCmd, int val) {
        // Builds a sender when interruptSendThread has left none, so commands can still be queued.
        if (mSendThread == null) {
            mSendThread = new SendThread();
            mSendThread.start();
        }
        if (mSendThread != null) {
            mSendThread.pushSendMessage(new SimpleProtocolCMD(fmtCmd, val));
        }
        return true;
    }

    /**
     * Replaced by a new executor on each sendCmd call; each one runs a single task and then ends.
     */
    private ExecutorService singleThreadExecutor;

    /**
     * Sends a source or mode selection on its own single-use thread because ProtSendRecv blocks
     * for the reply. On success the color and brightness flags are cleared and both values are
     * requested again, so the bars follow what the device reports after the switch.
     */
    private void sendCmd(String cmd, boolean isBrightnessCmd) {
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ProtMsgCMD protocol = new ProtMsgCMD(mHandler);
                try {
                    Log.i(TAG, "onClick: 发送的命令 " + cmd);
                    if (protocol.ProtSendRecv(cmd)) {
                        isInitCol = false;
                        isInitBri = false;
                        requestCol();
                        requestBri();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the task with a RuntimeException on the worker thread,
                    // skipping the steps after it.
                    throw new RuntimeException(e);
                }

                sendThread = null;
            }
        };

        singleThreadExecutor.execute(runnable);
        // The executor's thread ends once this command has run.
        singleThreadExecutor.shutdown();

    }


    /**
     * With a BLE link, registers the receiver once per instance, turns LeProxy encryption off and
     * starts from the 20-character chunk size. With neither BLE nor Wi-Fi it only shows a toast
     * and registers nothing.
     */
    private void initBLE() {
        if (MainActivity.gBleConnected) {
            if (!isInitLocalBroadcastManager) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                localBroadcastManager.registerReceiver(mLocalReceiver, makeFilter());
                mLeProxy.setEncrypt(false);
                mBleMtu = BLE_MAX_MTU_4_0;
                isInitLocalBroadcastManager = true;
            }
        } else {
            if (!isWifiLink())
                ToastUtils.showShort(mContext, R.string.ble_not_connected);
        }
    }

    private boolean isWifiLink() {
        return WifiProxyForClient.getInstance().isConnect();
    }

    /**
     * These action strings must match the case labels in mLocalReceiver exactly.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_RSSI_AVAILABLE");
        filter.addAction(".LeProxy.ACTION_MTU_CHANGED");
        filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return filter;
    }

    /**
     * Logs bytes as two-digit uppercase hex separated by spaces and ending in CRLF; masking with
     * 0xff keeps negative bytes positive, so bytes 0x0D and 0xA0 print as 0D A0.
     */
    private void printByteArray2Hex(byte[] bytes) {
        if (bytes != null) {
            int len = bytes.length;
            String hex = "";
            for (int i = 0; i < len; i++) {
                if (i == len - 1) {
                    hex = hex + String.format("%02X\r\n", bytes[i] & 0xff);
                } else {
                    hex = hex + String.format("%02X ", bytes[i] & 0xff);
                }
            }
            LogUtils.i(TAG, "received message:" + hex);
        }
    }

    /**
     * Handles LeProxy broadcasts: disconnection clears the icon and stops read-back, service
     * discovery marks the link and resets the chunk size, and data from the stored device is
     * joined into CRLF-terminated lines for logging. Fragments less than 50 ms apart are treated
     * as parts of one message.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String remoteAddress = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            switch (intent.getAction()) {
                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                    iv_bluetooth.setSelected(false);
                    closeReadBackThread();
                    break;
                case ".LeProxy.ACTION_RSSI_AVAILABLE":
                    break;
                case ".LeProxy.ACTION_MTU_CHANGED":
                    // Only a GATT_SUCCESS status replaces the chunk size, falling back to
                    // BLE_MAX_MTU if the extra is absent.
                    if (intent.getIntExtra(".LeProxy.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE) == BluetoothGatt.GATT_SUCCESS) {
                        mBleMtu = intent.getIntExtra(".LeProxy.EXTRA_MTU", BLE_MAX_MTU);
                    }
                case ".LeProxy.ACTION_DATA_AVAILABLE":
                    // Notifications from any other address are ignored.
                    if (remoteAddress.equals(MainActivity.gBleAddress)) {
                        byte[] value = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");
                        if (value != null) {
                            printByteArray2Hex(value);

                            // Bytes are turned into text with the platform default charset.
                            String msg = new String(value);
                            boolean isCompleteMsg = true;
                            // Within 50 ms of the previous fragment: an exact repeat of the
                            // burst's first fragment is dropped, and anything else is appended.
                            if ((System.currentTimeMillis() - mBleLongTime) <= 50) {
                                if (mLastMsg.equals(msg)) {
                                    LogUtils.i(TAG, "收到重复数据：" + msg);
                                    break;
                                }
                                mBleLongRecvMsg += msg;
                                LogUtils.i(TAG, "now message:" + mBleLongRecvMsg);
                            } else {
                                // After a gap the fragment starts a new burst. Complete lines
                                // still in the buffer are logged first and the unfinished tail is
                                // kept; if the buffer holds no CRLF at all, isCompleteMsg turns
                                // false and any line this fragment completes is cleared below
                                // without being logged.
                                mLastMsg = msg;

                                int enterIndex = mBleLongRecvMsg.lastIndexOf("\r\n");
                                if (enterIndex >= 0) {
                                    LogUtils.i(TAG, "old message has enter 1:" + mBleLongRecvMsg);
                                    String notifyMsg = mBleLongRecvMsg.substring(0, enterIndex + 2);
                                    notifyReceivedMessage(notifyMsg);
                                    mBleLongRecvMsg = mBleLongRecvMsg.substring(enterIndex + 2);
                                    mBleLongRecvMsg += msg;
                                    LogUtils.i(TAG, "old message has enter 2:" + mBleLongRecvMsg);
                                } else {
                                    isCompleteMsg = false;
                                    mBleLongRecvMsg += msg;
                                    LogUtils.i(TAG, "old message has no enter 3:" + mBleLongRecvMsg);
                                }
                            }
                            mBleLongTime = System.currentTimeMillis();

                            // Example: OK, then 20 ms later CRLF, gives OK plus CRLF, which ends
                            // the buffer, is logged if isCompleteMsg is true and empties it; A
                            // plus CRLF plus B would log A with its CRLF and keep B.
                            int enterIndex = mBleLongRecvMsg.lastIndexOf("\r\n");
                            if (mBleLongRecvMsg.endsWith("\r\n")) {
                                if (isCompleteMsg) {
                                    notifyReceivedMessage(mBleLongRecvMsg);
                                }
                                mBleLongRecvMsg = "";
                            } else if (enterIndex >= 0) {
                                if (isCompleteMsg) {
                                    String notifyMsg = mBleLongRecvMsg.substring(0, enterIndex + 2);
                                    notifyReceivedMessage(notifyMsg);
                                }
                                mBleLongRecvMsg = mBleLongRecvMsg.substring(enterIndex + 2);
                            }

                        }
                    }
                    break;
                // Discovery is taken as a live link: the icon is selected and the chunk size
                // returns to 20 until an MTU change reports a larger one.
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    iv_bluetooth.setSelected(true);
                    mBleMtu = BLE_MAX_MTU_4_0;
                    break;
            }
        }

        // Only CRLF-terminated text is used, marked with the received-data prefix; it goes on
        // screen only when the log switch is on, but always to SaveLogService with a time stamp.
        private void notifyReceivedMessage(String msg) {
            if (msg.endsWith("\r\n")) {
                msg = ">> " + msg;
                if (mIsShowBleLog) {
                    addBleLog(msg);
        }
                sendMsg2SaveService(msg,true);
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. Worker threads, ProtMsgCMD and the read-back code post here, which
     * keeps view changes on that thread.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted every second by updateWifiUIThread: a live Wi-Fi client link shows the
                // Wi-Fi icon, otherwise the Bluetooth icon follows MainActivity.gBleConnected.
                case MSG_UPDATE_WIFI_LINK:
                    if (!isWifiLink()) {
                        iv_bluetooth.setImageResource(R.drawable.ic_bluetooth);
                        iv_bluetooth.setSelected(MainActivity.gBleConnected);
                    } else {
                        iv_bluetooth.setImageResource(R.drawable.icon_indicate_wifi_4);
                    }
                    break;
                case HANDLER_WHAT_PROSAVE:
                    mBleLock = false;
                    btn_save.setSelected(false);
                    closeHandleing();
                    break;
                // Worker threads report their own end so the static references can be cleared; for
                // read-back this also lets showGetInfTips finish.
                case HANDLER_WHAT_LLTHRST:
                     mLinkLedThread = null;
                    break;
                case HANDLER_WHAT_RBTHRST:
                   mReadBackThread = null;
                    Log.i(TAG, "handleMessage: 关闭线程 HANDLER_WHAT_RBTHRST");
                    break;
                // Echoes an outgoing line to the log without sending it, only when the log switch
                // is on; lines starting with SH get the sent-data marker.
                case HANDLER_WHAT_BLESEND_2SAVE:
                    String bleNSMsg = myGetMessage(msg, HANDLER_KEY_BLESEND);
                    if (mIsShowBleLog) {
                        if (bleNSMsg.startsWith("SH")) {
                            addBleLog("<< " + bleNSMsg);
                            sendMsg2SaveService("<< " + bleNSMsg, true);
                        } else {
                            addBleLog(bleNSMsg);
                            sendMsg2SaveService(bleNSMsg, true);
                        }

                    }
                    break;
                // Sends text in chunks of mBleMtu: the first chunk goes now and the rest is
                // reposted after mBleMtu/10 ms, or /5 in debug builds. With a chunk size of 20, a
                // 50-character line goes out as 20, 20 and 10 characters, 2 ms apart.
                case HANDLER_WHAT_BLESEND:
                    String bleSMsg = myGetMessage(msg, HANDLER_KEY_BLESEND);
                    LogUtils.i(TAG, "mBleMtu:" + mBleMtu);
                    if (bleSMsg.length() > mBleMtu) {
                        String curMtu = bleSMsg.substring(0, mBleMtu);
                        bleSend(curMtu);
                        String nextMtu = bleSMsg.substring(mBleMtu);
                        mySendMessage(mHandler, HANDLER_WHAT_BLESEND, HANDLER_KEY_BLESEND, nextMtu, mBleMtu / (!isDebug ? 10 : 5));
                    } else {
                        bleSend(bleSMsg);
                    }
                    break;
                case HANDLER_WHAT_BLELOG:
                    String bleMsg = myGetMessage(msg, HANDLER_KEY_BLELOG);
                    addBleLog(bleMsg);
                    break;
                // Only complete lines go to ProtMsgCMD as replies and to the log; text without a
                // trailing CRLF is dropped here.
                case HANDLER_WHAT_BLERECV:
                    Bundle recvBundle = msg.getData();
                    String recvMsg = recvBundle.getString(HANDLER_KEY_MSG);
                    LogUtils.i(TAG, "HANDLER_WHAT_BLERECV:" + recvMsg);
                    if (recvMsg.endsWith("\r\n")) {
                        ProtMsgCMD.ProtSetRecvMsgs(recvMsg);

                        recvMsg = ">> " + recvMsg;
                        if (mIsShowBleLog){
                            addBleLog(recvMsg);
                        }
                        sendMsg2SaveService(recvMsg,true);
                    }
                    break;
                case HANDLER_WHAT_CLOSELOADING:
                    closeHandleing();
                    break;
                case HANDLER_WHAT_VIEWIMG:
                    Bitmap bitmap = (Bitmap) msg.getData().get(HANDLER_KEY_VIEWIMG);
                    Log.i(TAG, "handleMessage: 收到图片并展示图片 "+bitmap.getHeight());
                    viewImage(bitmap);
                    break;

                // msg.obj is an Integer from the int overload of mySendMessage and is unboxed for
                // the toast.
                case HANDLER_WHAT_BOX:
                    int boxNumber = (int) msg.obj;
                    ToastUtils.showShort(mContext, mContext.getResources().getString(R.string.query_boxesnum) + boxNumber);
                    break;

                // Setting the flag stops initSourceStatus from asking for this list again.
                case HANDLER_WHAT_MOD:
                    Log.i(TAG, "handleMessage: 收到情景模式数据体");
                    isInitMod = true;
                    setModeData((ModelEntity) msg.obj);
                    break;
                case HANDLER_WHAT_SIG:
                    Log.i(TAG, "handleMessage: 收到信号源数据体");
                    isInitSig = true;
                    setSignalData((ModelEntity) msg.obj);
                    break;

                // Linking starts only when the typed code is non-empty and equals the generated
                // one.
                case HANDLER_WHAT_VCRESULT:
                    if (TextUtils.isEmpty(mVcEtCode)) {
                        ToastUtils.showShort(mContext, R.string.enter_security_code);
                    } else if (mVcCode.equals(mVcEtCode)) {
                        autoLinkLed();
                    } else {
                        ToastUtils.showShort(mContext, R.string.security_code_error);
                    }
                    break;

                // 0 shows the linking entry and any other value hides it; the same value then
                // picks the color range in setSeekBar, whose exceptions are only printed.
                case HANDLER_WHAT_DEV:
                    int boxCustom = (int) msg.obj;
                    setLinklVisible(boxCustom);
                    try {
                        setSeekBar(boxCustom);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Turns a device value back into progress by adding the dead-zone start, e.g. 50
                // becomes 58, which the listener maps back to 50.
                case HANDLER_WHAT_READBRI:
                    Log.i(TAG, "handleMessage: 更新亮度");
                    int bri = (int) msg.obj;
                    sb_bri.setProgress(bri + bri_startProcress);
                    break;
                // e.g. 7000 with the default range becomes 3000+458 = 3458 and shows as 7000
                // again.
                case HANDLER_WHAT_READCOL:
                    int col = (int) msg.obj;
                    sb_color.setProgress((col - COL_MIN) + clo_startProcress);
                    break;
                case HANDLER_WHAT_READCFG:
                    int val = (int) msg.obj;
                    cb_bri.setSelected(false);
                    cb_bricolor.setSelected(false);
                    if (val == 1) {
                        cb_bri.setSelected(true);
                    } else if (val == 2) {
                        cb_bricolor.setSelected(true);
                    }
                    break;

                // The selection index is highlighted only when it falls within the first six
                // entries of the reply.
                case HANDLER_WHAT_READGAM:
                    Bundle gammaBundle = msg.getData();
                    List<String> gammas = gammaBundle.getStringArrayList(HANDLER_KEY_READGAM);
                    int len = gammas.size() > 6 ? 6 : gammas.size();
                    resetBtnStatus(gammas);
                    int sel = gammaBundle.getInt(HANDLER_KEY_READGAMS);
                    if (sel >= 0 && sel < len) {
                        rb_gamma[sel].setBackgroundResource(R.drawable.shape_btn_orange);
                    }
                    break;
                // These what codes carry no data; they only mark the value as read for
                // initSourceStatus.
                case HANDLER_WHAT_BRI:
                    isInitBri = true;
                    break;
                case HANDLER_WHAT_COL:
                    isInitCol = true;
                    break;
                // params must hold at least six values in the order count, box width, box height,
                // scaled width, scaled height, bits.
                case HANDLER_WHAT_GAS:
                    int[] params = (int[]) msg.obj;
                    Log.i(TAG,"handleMessage: 设置数量");
                    boxNum = params[0];
                    Log.i(TAG,"handleMessage: 设置单箱分辨率");
                    boxHorizontalResolution = params[1];
                    boxVerticalResolution = params[2];
                    Log.i(TAG,"handleMessage: 设置屏体缩放分辨率");
                    horizontalResolution = params[3];
                    verticalResolution = params[4];
                    Log.i(TAG,"handleMessage: 设置位深");
                    bits = params[5];
                    Log.i(TAG,"handleMessage: 设置完成");
                    break;
            }

        }
    };

    /**
     * Appends to the view and to mBleLog, then scrolls so the newest line shows; since it changes
     * a view it has to run on the main thread.
     */
    public void addBleLog(String log) {
        mTvBleLog.append(log);
        mBleLog += log;
        int offset = mTvBleLog.getLineCount() * mTvBleLog.getLineHeight();
        if (offset > mTvBleLog.getHeight()) {
            mTvBleLog.scrollTo(0, offset - mTvBleLog.getHeight());
        }
    }

    /**
     * Sends one chunk over BLE when connected and unlocked. Longer text goes to
     * HANDLER_WHAT_BLESEND, which splits it and calls back here for each piece, so true for long
     * text only means the split was queued. When sending is blocked it returns false and shows a
     * toast for each reason.
     */
    public boolean bleSend(String msg) {
        if (MainActivity.gBleConnected && !mBleLock) {
            if (msg.length() <= mBleMtu) {
                if (mIsShowBleLog) {
                    if (msg.startsWith("SH")) {
                        addBleLog("<< " + msg);
                        sendMsg2SaveService("<< " + msg,true);
                    } else {
                        addBleLog(msg);
                        sendMsg2SaveService(msg,true);

                    }
                }
                // Keeps the switch in step with the static flag on every send.
                switch_tog.setOpened(mIsShowBleLog);
                // The text's default-charset bytes are sent, while the chunk limit above is
                // counted in characters.
                return mLeProxy.send(MainActivity.gBleAddress, msg.getBytes());
            } else {
                // 超过分包大小，交给Handler分段发送
                mySendMessage(mHandler, HANDLER_WHAT_BLESEND, HANDLER_KEY_BLESEND, msg);
                return true;
            }
        } else {
            if (!MainActivity.gBleConnected) {
                ToastUtils.showShort(mContext, R.string.ble_not_connected);
            }
            if (mBleLock) {
                ToastUtils.showShort(mContext, R.string.ble_locked);
            }
        }


        return false;
    }


    /**
     * 字符串转16进制
     *
     * @param s 需要转换的字符串
     * @return 转换后的16进制数
     **/
    public static String strTo16(String s) {
        // Joins each character's hex code without padding or separators, so A followed by a
        // newline gives 41 then a, i.e. 41a; codes below 0x10 give a single digit.
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            int ch = s.charAt(i);
            String hex = Integer.toHexString(ch);
            str = str + hex;
        }
        return str;
    }

    /**
     * 0 shows the linking entry; any other value hides it.
     */
    private void setLinklVisible(int isVisible) {
        if (isVisible == 0) {
            btn_linkled.setVisibility(View.VISIBLE);
        } else {
            btn_linkled.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the string in a Bundle under the given key; a zero delay sends at once and logs, any
     * other delay uses sendMessageDelayed. The other overloads put an Integer, array or
     * ModelEntity in msg.obj, which mHandler casts back for that what code.
     */
    public static boolean mySendMessage(@NonNull Handler handler, int what, String key, String msg, int delayMs) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString(key, msg);
        Message message = Message.obtain();
        message.setData(dataBundle);
        message.what = what;
        if (0 == delayMs) {
            Log.i(TAG, "mySendMessage: " + key + " " + msg + " " + what);
            return handler.sendMessage(message);
        } else {
            return handler.sendMessageDelayed(message, delayMs);
        }
    }

    public static boolean mySendMessage(@NonNull Handler handler, int what, String key, String msg) {
        return mySendMessage(handler, what, key, msg, 0);
    }

    /**
     * val is autoboxed, so mHandler reads it with an (int) cast; passing null cast to int[] picks
     * the array overload and sends a what code with no payload.
     */
    public static boolean mySendMessage(@NonNull Handler handler, int what, int val) {
        Message message = Message.obtain();
        message.obj = val;
        message.what = what;
        return handler.sendMessage(message);
    }

    public static boolean mySendMessage(@NonNull Handler handler, int what, int[] params) {
        Message message = Message.obtain();
        message.obj = params;
        message.what = what;
        return handler.sendMessage(message);
    }

    public static boolean mySendMessage(@NonNull Handler handler, int what, ModelEntity modelEntity) {
        Message message = Message.obtain();
        message.obj = modelEntity;
        message.what = what;
        return handler.sendMessage(message);
    }

    public static boolean mySendMessage(@NonNull Handler handler, int what, String msg) {
        Message message = Message.obtain();
        message.obj = msg;
        message.what = what;
        return handler.sendMessage(message);
    }

    public static boolean mySendMessage(@NonNull Handler handler, int what, String[] params) {
        Message message = Message.obtain();
        message.obj = params;
        message.what = what;
        return handler.sendMessage(message);
    }

    /**
     * Starts SaveLogService with the cached intent. A titled message gets the time as [HH:mm:ss]
     * and two spaces in front and logflag 1; an untitled call only sets logflag 0, so the msg
     * extra from an earlier titled call stays in the intent.
     */
    public void sendMsg2SaveService(String msg, boolean isTitle) {
        if (intent == null) {
            intent = new Intent(getActivity(), SaveLogService.class);
        }
        if (isTitle) {
            msg = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "]" + "  " + msg;
            intent.putExtra("msg", msg);
            intent.putExtra("logflag", 1);
        } else {
            intent.putExtra("logflag", 0);
        }
        // startService throws IllegalStateException when the app is not allowed to start a service
        // in its current state; the line is then not logged.
        try {
            mContext.startService(intent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the string that the Bundle overload of mySendMessage stored under the same key.
     */
    private String myGetMessage(@NonNull Message message, String key) {
        Bundle dataBundle = message.getData();
        return dataBundle.getString(key);
    }

    public void viewImage(Bitmap bm) {
        if (bm == null) {
            LogUtils.i(TAG, "bitmap == null");
            return;
        }
        if (bm.getWidth() > gImgWidth) {
            bm = Bitmap.createScaledBitmap(bm, gImgWidth, gImgWidth * bm.getHeight() / bm.getWidth(), false);
        } else if (bm.getHeight() > gImgHeight) {
            bm = Bitmap.createScaledBitmap(bm, gImgHeight * bm.getWidth() / bm.getHeight(), gImgHeight, false);
        }
    }

    /**
     * Public time stamp in ms of the most recent save; this class only reads it.
     */
    public static long saveFlag;
    private static long saveWaitTime = 10 * 1000;

    /**
     * True while no more than 10 000 ms have passed since saveFlag, e.g. 4 s after a save it is
     * true and 11 s after it false.
     */
    private boolean saveFlag() {
        return System.currentTimeMillis() - saveFlag <= saveWaitTime;
    }

    /**
     * Starts one background thread that checks every millisecond until the save window has passed,
     * then shows a completion toast. A Looper is prepared because a Toast needs one on a non-main
     * thread; Looper.loop does not return, so saveTips is cleared before it to let a later call
     * start a new thread.
     */
    private void showSaveTips() {
        Log.i(TAG, "showSaveTips: 准备显示固化");
        if (saveTips != null) {
            return;
        }
        saveTips = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    if (System.currentTimeMillis() - saveFlag > saveWaitTime) {
                        break;
                    }
                }
                Log.i(TAG, "run: 固化完成");
                Looper.prepare();
                ToastUtils.showShort(mContext, mContext.getResources().getString(R.string.Curing_completed));
                saveTips = null;
                Looper.loop();
            }
        });
        saveTips.start();
    }

    /**
     * Same pattern as showSaveTips, but waits until mReadBackThread is null, which happens once
     * the read-back thread reports its end or is closed.
     */
    private void showGetInfTips() {
        Log.i(TAG, "showGetInfTips: 准备显示数据回读");
        if (getInfTips != null) {
            return;
        }
        getInfTips = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    if (mReadBackThread == null) {
                        break;
                    }
                }
                Log.i(TAG, "run: 数据回读完成");
                Looper.prepare();
                ToastUtils.showShort(mContext, mContext.getResources().getString(R.string.readbacking_completed));
                getInfTips = null;
                Looper.loop();
            }
        });
        getInfTips.start();
    }


    /**
     * Auto LInkLED
     */
    private static int mStep;

    /**
     * Starts one screen-linking run after three guards: no position data being sent on a live
     * link, no save in the last 10 s, and no read-back running; a failed guard shows a toast
     * instead. It then opens the camera picker when mIDFlag is 1 or the QR scanner otherwise, sets
     * mStep to 100, clears gIrRst and restarts LinkLedThread if a link is up. mStep is 100 during
     * this run and 0 after a failed decode; infoDecode and onActivityResult pick their log text by
     * it.
     */
    private void autoLinkLed() {
        if (mSendingData && (MainActivity.gBleConnected || isWifiLink())) {
            Log.i(TAG, "autoLinkLed: 正在发送位置表数据,不允许继续点击拍照");
            return;
        }
        if (saveFlag()) {
            Log.i(TAG, "autoLinkLed: 固化中");
            showSaveTips();
            ToastUtils.showShort(mContext, mContext.getResources().getString(R.string.curing));
            return;
        } else {
            Log.i(TAG, "autoLinkLed: 不需要固化");
        }
        if (mReadBackThread != null) {
            Log.i(TAG, "autoLinkLed: 获取数据中");
            showGetInfTips();
            ToastUtils.showShort(mContext, mContext.getResources().getString(R.string.readbacking));
            return;
        } else {
            Log.i(TAG, "autoLinkLed: 获取完成");
        }
        if (mIDFlag ==1){
            cameraLinkLED();
        }else  {
            launchScanner();
        }

        mStep = 100;
        gIrRst = 0;

        // The link thread starts right after the picker or scanner is launched, so it runs while
        // the user is still taking the picture; any previous thread is shut down first.
        if (MainActivity.gBleConnected || isWifiLink()) {
            if (mLinkLedThread != null) {
                mLinkLedThread.shutdownThread();
                mLinkLedThread.interrupt();
                mLinkLedThread = null;
                LogUtils.i(TAG, "关闭线程");
            }
            mLinkLedThread = new LinkLedThread(mContext, mHandler);
            mLinkLedThread.start();
            LogUtils.i(TAG, "启动连屏线程");
        }
    }

    /**
     * Runs the decoder on mBitmap and logs the outcome with the elapsed time: 100 sets gIrRst to
     * IR_RESULT_OK and logs OK, another positive value is logged as is, and zero or below is
     * logged as an error with the negated code and resets mStep to 0. Without a decoder it logs
     * and toasts a failure and returns 0.
     */
    private int infoDecode() {
        if (mConnectScreen != null) {
            long startTime = System.currentTimeMillis();
            int ret = mConnectScreen.startDecode(mBitmap);
            long costTime = System.currentTimeMillis() - startTime;
            if (ret > 0) {
                if (ret == 100) {
                    gIrRst = IR_RESULT_OK;
                    addBleLog(mContext.getResources().getString(R.string.identify) + "OK" + "  " + costTime + "ms\n");
                } else
                    addBleLog(mContext.getResources().getString(R.string.identify) + ret + "  " + costTime + "ms\n");
            } else {
                addBleLog(mContext.getResources().getString(R.string.identify_error) + mContext.getResources().getString(R.string.target) + mStep + mContext.getResources().getString(R.string.perform) + (-ret) + "  " + costTime + "ms\n");
                mStep = 0;
            }
            return ret;
        } else {
            addBleLog(mContext.getResources().getString(R.string.image_processing_failure) + "\n");
            ToastUtils.showShort(mContext, R.string.image_processing_failure);
            LogUtils.e(TAG, "mInformationDecode为空！");
        }
        return 0;
    }


    /**
     * Opens the scanner only if the device reports any camera; the result comes back under
     * REQUEST_CODE_SCANNER.
     */
    public void launchScanner() {
        boolean isCameraAvailable = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        if (isCameraAvailable) {
            Intent intent = new Intent(getActivity(), ScannerActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SCANNER);
        } else {
            ToastUtils.showShort(getActivity(), "Camera Unavailable");
        }
    }

    /**
     * For a picked image, loads it within the gImgWidth by gImgHeight bound, decodes it and
     * returns; any path that does not reach a decode falls through to stopping LinkLedThread with
     * a cancel toast. For the scanner, only a cancel that carries data is handled, by stopping the
     * link thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECTIMAGE) {
            // 1004 and extra_result_items are the picker's result code and extra key.
            if (data != null && resultCode == 1004) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (!images.isEmpty()) {
                    LogUtils.i(TAG, images.get(0).path);
                    // mStep 100 marks the automatic run and logs the auto-connect text; any other
                    // value logs the step number with the file path.
                    if (mStep != 100) {
                        addBleLog(mContext.getResources().getString(R.string.identify) + mStep + mContext.getResources().getString(R.string.path) + images.get(0).path + "\n");
                    } else {
                        addBleLog(mContext.getResources().getString(R.string.identify) + mContext.getResources().getString(R.string.auto_connect_screen));
                    }
                    mBitmap = getSmallBitmap(images.get(0).path);

                    if (mBitmap != null) {
                        infoDecode();
                        // mIDFlag 10 records that a picture was decoded; the next tap or long
                        // press sets it again.
                        mIDFlag = 10;
                        return;
                    } else {
                        if (Build.VERSION.SDK_INT <= 21) {
                            mBitmap = getSmallBitmap(images.get(0).path);
                            if (mBitmap != null) {
                                infoDecode();
                                mIDFlag = 10;
                                return;
                            }
                        } else if ((mBitmap = BitmapFactory.decodeFile(images.get(0).path)) != null) {
                            // Only one bound applies: a wide picture is scaled to gImgWidth,
                            // otherwise a tall one to gImgHeight. With a 2560x1440 bound,
                            // 4000x3000 becomes 2560x1920, still taller than the bound.
                            int width = mBitmap.getWidth();
                            if (width > gImgWidth) {
                                int height = mBitmap.getHeight() * gImgWidth / mBitmap.getWidth();
                                mBitmap = Bitmap.createScaledBitmap(mBitmap, gImgWidth, height, false);
                            } else {
                                int height = mBitmap.getHeight();
                                if (height > gImgHeight) {
                                    width = mBitmap.getWidth() * gImgHeight / mBitmap.getHeight();
                                    mBitmap = Bitmap.createScaledBitmap(mBitmap, width, gImgHeight, false);
                                }
                            }
                            infoDecode();
                            mIDFlag = 10;
                            return;
                        }
                    }
                }
            }

            if (mLinkLedThread != null) {
                mLinkLedThread.shutdownThread();
                mLinkLedThread.interrupt();
                mLinkLedThread = null;
                LogUtils.i(TAG, "关闭线程-选图片取消");
            }
            ToastUtils.showShort(mContext, R.string.cancel_the_screen);
        }else if(requestCode == REQUEST_CODE_SCANNER){
            if (resultCode != Activity.RESULT_OK) {
                // A result that is not OK is only acted on when it is RESULT_CANCELED with data
                // attached.
                if (resultCode == Activity.RESULT_CANCELED && data != null) {
                    if (mBitmap != null) {
                        mBitmap.isRecycled();
                    }
                    if (mLinkLedThread != null) {
                        mLinkLedThread.shutdownThread();
                        mLinkLedThread.interrupt();
                        mLinkLedThread = null;
                        LogUtils.i(TAG, "关闭线程-扫码取消");
                    }
                    ToastUtils.showShort(mContext, R.string.cancel_the_screen);
                }
            }
        }
    }

    private void startTestThread() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                testInfoDecode();
            }
        };
        new Thread(runnable).start();
    }

    private static String imagesPath = "test";
    private static String currentImagePath = "";

    private void testInfoDecode() {
        List<String> ALLimages = getFilesAllName(imagesPath);

        if (ALLimages != null) {
            int len = ALLimages.size();
            LogUtils.e("testInfoDecode", "image size:" + len);
            for (int i = 0; i < len; i++) {
                if (i != 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                String img = ALLimages.get(i);
                String tempSD = imagesPath + File.separator + img;
                addBleLog("图片路径：" + tempSD + "\r\n");
                currentImagePath = tempSD;
                LogUtils.i(TAG, "testInfoDecode image:" + currentImagePath);
                mStep = 100;
                if (Build.VERSION.SDK_INT <= 21) {
                    mBitmap = getSmallBitmap(tempSD);

                    if (mBitmap != null) {
                        infoDecode();
                        mIDFlag = 10;

                    }
                } else {
                    AssetManager am = this.getActivity().getAssets();
                    try {
                        mBitmap = BitmapFactory.decodeStream(am.open(tempSD));
                        if (mBitmap != null) {
                            int width = mBitmap.getWidth();
                            if (width > gImgWidth) {
                                int height = mBitmap.getHeight() * gImgWidth / mBitmap.getWidth();
                                mBitmap = Bitmap.createScaledBitmap(mBitmap, gImgWidth, height, false);
                            } else {
                                int height = mBitmap.getHeight();
                                if (height > gImgHeight) {
                                    width = mBitmap.getWidth() * gImgHeight / mBitmap.getHeight();
                                    mBitmap = Bitmap.createScaledBitmap(mBitmap, width, gImgHeight, false);
                                }
                            }
                            if (mHandler != null) {
                                Bundle dataBundle = new Bundle();
                                dataBundle.putParcelable(HANDLER_KEY_VIEWIMG, mBitmap);
                                Message message = Message.obtain();
                                message.setData(dataBundle);
                                message.what = HANDLER_WHAT_VIEWIMG;
                                mHandler.sendMessage(message);
                            }

                            infoDecode();
                            mIDFlag = 10;
                        } else {
                            LogUtils.e(TAG, "bitmap is null");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Lists the names directly inside an asset folder, not full paths; any exception is printed
     * and the names collected so far are returned, usually none.
     */
    public List<String> getFilesAllName(String fileName) {
        AssetManager assetManager = getActivity().getAssets();
        String[] files = null;
        List<String> fileNames = new ArrayList<>();
        try {
            files = assetManager.list(fileName);
            for (int i = 0; i < files.length; i++) {
                fileNames.add(files[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileNames;
    }

    /**
     * 按目标尺寸采样解码本地图片文件为Bitmap
     */
    public static Bitmap getSmallBitmap(String filePath) {
        // Decodes a file in two passes: the first reads only its size, the second decodes with a
        // sample size from calculateInSampleSize and 16-bit RGB_565 pixels to save memory. If the
        // second decode throws an Exception it retries against a 500x500 target. Returns null when
        // the file cannot be decoded.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;//不去真的解析图片，只是获取图片的头部信息，包含宽高等；
        BitmapFactory.decodeFile(filePath, options);
        // 使用获取到的inSampleSize再次解析图片
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Example with a 4000x3000 photo and a 2560x1440 bound: 3000/1440 and 4000/2560 both round
        // to 2, so every second pixel is kept.
        options.inSampleSize = calculateInSampleSize(options, gImgWidth, gImgHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            options.inSampleSize = calculateInSampleSize(options, 500, 500);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        return bitmap;

    }

    /**
     * 1、先设置 BitmapFactory.Options 的 inJustDecodeBounds 为 true，解析一次图片。
     * 2、然后将 BitmapFactory.Options 连同期望的宽度、高度一起传递到到具体的解析方法中，计算压缩比例
     * 3、再将 inSampleSize 与 inJustDecodeBounds 都设置完成之后，再一次性的将图片全部加载到内存
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // Takes the larger of the rounded height and width ratios, and 1 when the image already
        // fits both bounds. With a 1920x1080 bound, 4000x3000 gives max(round(2.78), round(2.08))
        // = 3; because of rounding, a ratio of 1.4 still gives 1.
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            inSampleSize = Math.max(Math.round((float) height / (float) reqHeight), Math.round((float) width / (float) reqWidth));
        }

        return inSampleSize;
    }

    /**
     * Verification code
     */
    private void verifyCode(int n) {
        VerifyDialog mVerifyDialog = VerifyDialog.create(getActivity());
        String s = "";
        for (int i = 0; i < n; i++) {
            s += String.valueOf(Math.round(Math.random() * 9));
        }
        mVerifyDialog.setVerifyCode(s);
        mVerifyDialog.setConfirmListener(new VerifyDialog.ConfirmClickListener() {

            @Override
            public void confirmClick(String vcCode, String vcEtCode) {
                mVcCode = vcCode;
                mVcEtCode = vcEtCode;
                mHandler.sendEmptyMessage(HANDLER_WHAT_VCRESULT);
                if (vcCode.equals(vcEtCode)) mVerifyDialog.dismiss();
            }
        });
        mVerifyDialog.show();
    }

    /**
     * Replaces any open loading dialog and queues HANDLER_WHAT_CLOSELOADING after 3 s, so the
     * dialog closes even if no bleStatus update arrives; onDestroy removes that pending message.
     */
    private void showHandleing(int resId) {
        closeHandleing();
        loadingDialog = new LoadingDialog(getActivity(), mContext.getResources().getString(resId));
        loadingDialog.show();
        mHandler.sendEmptyMessageDelayed(HANDLER_WHAT_CLOSELOADING, 3000);
    }

    private void closeHandleing() {
        if (loadingDialog != null) {
            loadingDialog.close();
        }
    }

    /**
     * Only binds views; mode data arrives later through HANDLER_WHAT_MOD.
     */
    private void initModel() {
        initModeView();

    }

    private void initSigCallback() {
        new ProtMsgCMD(mHandler);
    }


    /**
     * Matches an optional + or - followed by any number of digits; because the digit part may be
     * empty, an empty string or a lone sign also matches.
     */
    public static boolean isInteger(String str) {
        //数字的字符串：+或者-以及数字
        String regexIntegerString = "^[-\\+]?[\\d]*$";
        Pattern pattern = Pattern.compile(regexIntegerString);
        return pattern.matcher(str).matches();
    }

    private void initSignal() {
        Log.i(TAG, "initSignal: ");
        initSignalView();
    }

    /**
     * Maps tile index 0..5 to its holder, 0 being the android tile and 1..5 the HDMI tiles; any
     * other index gives null.
     */
    public SignalViewHolder getSignalChildItem(int position) {
        switch (position) {
            case 0:
                return signal_android;
            case 1:
                return signal_hdmi1;
            case 2:
                return signal_hdmi2;
            case 3:
                return signal_hdmi3;
            case 4:
                return signal_hdmi4;
            case 5:
                return signal_hdmi5;
            default:
                return null;
        }
    }

    /**
     * Binds the six source tiles; it also stores the container found by R.id.mode_layout in
     * modeLayout, which setModeData later shows.
     */
    private void initSignalView() {
        Log.i(TAG, "initSignalView: ");
        modeLayout = (LinearLayout) requireView().findViewById(R.id.mode_layout);
        signal_android = new SignalViewHolder();
        signal_hdmi1 = new SignalViewHolder();
        signal_hdmi2 = new SignalViewHolder();
        signal_hdmi3 = new SignalViewHolder();
        signal_hdmi4 = new SignalViewHolder();
        signal_hdmi5 = new SignalViewHolder();
        signal_android.selectStatus = (LinearLayout) requireView().findViewById(R.id.signal_android_background);
        signal_hdmi1.selectStatus = (LinearLayout) requireView().findViewById(R.id.signal_hdmi1_background);
        signal_hdmi2.selectStatus = (LinearLayout) requireView().findViewById(R.id.signal_hdmi2_background);
        signal_hdmi3.selectStatus = (LinearLayout) requireView().findViewById(R.id.signal_hdmi3_background);
        signal_hdmi4.selectStatus = (LinearLayout) requireView().findViewById(R.id.signal_hdmi4_background);
        signal_hdmi5.selectStatus = (LinearLayout) requireView().findViewById(R.id.signal_hdmi5_background);
        // The fifth HDMI tile starts hidden; setSignalData shows tiles according to the reply.
        signal_hdmi5.selectStatus.setVisibility(View.GONE);
        signal_android.onlineStatus = (ImageView) requireView().findViewById(R.id.signal_android_state);
        signal_hdmi1.onlineStatus = (ImageView) requireView().findViewById(R.id.signal_hdmi1_state);
        signal_hdmi2.onlineStatus = (ImageView) requireView().findViewById(R.id.signal_hdmi2_state);
        signal_hdmi3.onlineStatus = (ImageView) requireView().findViewById(R.id.signal_hdmi3_state);
        signal_hdmi4.onlineStatus = (ImageView) requireView().findViewById(R.id.signal_hdmi4_state);
        signal_hdmi5.onlineStatus = (ImageView) requireView().findViewById(R.id.signal_hdmi5_state);
        signal_android.signalName = (MarqueTextView) requireView().findViewById(R.id.signal_android);
        signal_hdmi1.signalName = (MarqueTextView) requireView().findViewById(R.id.signal_hdmi1);
        signal_hdmi2.signalName = (MarqueTextView) requireView().findViewById(R.id.signal_hdmi2);
        signal_hdmi3.signalName = (MarqueTextView) requireView().findViewById(R.id.signal_hdmi3);
        signal_hdmi4.signalName = (MarqueTextView) requireView().findViewById(R.id.signal_hdmi4);
        signal_hdmi5.signalName = (MarqueTextView) requireView().findViewById(R.id.signal_hdmi5);

        // All six tiles share one listener, which tells them apart by comparing the tapped view.
        for (int i = 0; i < 6; i++) {
            getSignalChildItem(i).selectStatus.setOnClickListener(mSignalOnClickListener);
        }
    }

    /**
     * Rebuilds the source tiles from a reply: all six are hidden, then the first entity.len are
     * shown with their names. An item whose flag is set gets the online dot and white text and
     * stays clickable; the others are dimmed and not clickable. The tile whose name equals curName
     * is marked selected. modelItemList must hold at least len items, and len must not exceed six.
     */
    public void setSignalData(ModelEntity entity) {
        if (entity != null) {
            // signalLayout is the container found by R.id.signal_layout in initModeView.
            signalLayout.setVisibility(View.VISIBLE);

            clearSignalAllView();
            for (int i = 0; i < entity.len; i++) {
                SignalViewHolder viewHolder = getSignalChildItem(i);
                ModelItem item = entity.modelItemList.get(i);
                //获取信号
                viewHolder.onlineStatus.setBackgroundResource(R.drawable.bg_signal_state_offline);
                viewHolder.signalName.setText(item.getName());
                viewHolder.selectStatus.setSelected(false);
                if (item.getIsSelected() && viewHolder.onlineStatus != null) {
                    viewHolder.onlineStatus.setBackgroundResource(R.drawable.bg_signal_state_online);
                    viewHolder.signalName.setTextColor(mContext.getResources().getColor(R.color.white));
                    viewHolder.selectStatus.setClickable(true);
                    viewHolder.selectStatus.setBackgroundResource(R.drawable.item_background);
                } else {
                    viewHolder.selectStatus.setBackgroundResource(R.drawable.item_background_noclick);
                    viewHolder.signalName.setTextColor(mContext.getResources().getColor(R.color.white_transparent_10));
                    viewHolder.selectStatus.setClickable(false);
                }
                if (item.getName().equals(entity.curName)) {

                    viewHolder.selectStatus.setSelected(true);
                }
                viewHolder.selectStatus.setVisibility(View.VISIBLE);

            }
        }
    }

    public void clearSignalAllView() {
        for (int i = 0; i < 6; i++) {
            SignalViewHolder viewHolder = getSignalChildItem(i);
            viewHolder.selectStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the visible tile that was tapped, sends a GTSET SIG command with its shown name and
     * index on a sendCmd thread, and moves the selection to it; tapping tile 2 showing the name X
     * puts the fields X,2 in the command.
     */
    private View.OnClickListener mSignalOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            for (int i = 0; i < 6; i++) {
                SignalViewHolder h = getSignalChildItem(i);
                LinearLayout ll = h.selectStatus;
                if (ll.getVisibility() == View.VISIBLE && ll.equals(view)) {
                        Log.i(TAG, "onItemClick: " + h.signalName.getText() + " " + getSignalChildItem(i) + " " + i);

                        String cmd = String.format("SHz01R0,ABS+GTSET=absen,SIG,%s,%d,$", h.signalName.getText(), i);
                        sendCmd(cmd, true);
                }
                h.selectStatus.setSelected(false);
            }
            view.setSelected(true);
        }
    };

    //mode
    public SignalViewHolder getModeChildItem(int position) {
        // Same index mapping for the six mode tiles; null outside 0..5.
        switch (position) {
            case 0:
                return mode_background1;
            case 1:
                return mode_background2;
            case 2:
                return mode_background3;
            case 3:
                return mode_background4;
            case 4:
                return mode_background5;
            case 5:
                return mode_background6;
            default:
                return null;
        }
    }

    /**
     * Binds the six mode tiles and the signal container. When MainActivity.mIs4K is false it hides
     * HDMI tiles 3 to 5 and mode tiles 5 and 6 and gives the first four mode tiles default names;
     * the reply handlers can still show hidden tiles again.
     */
    private void initModeView() {
        Log.i(TAG, "initModeView: ");
        signalLayout = (LinearLayout) requireView().findViewById(R.id.signal_layout);


        // These are the same views that initSignalView binds as HDMI tiles 3 to 5, held here for
        // the visibility change below.
        lin_hdmi3 = (LinearLayout) requireView().findViewById(R.id.signal_hdmi3_background);
        lin_hdmi4 = (LinearLayout) requireView().findViewById(R.id.signal_hdmi4_background);
        lin_hdmi5 = (LinearLayout) requireView().findViewById(R.id.signal_hdmi5_background);

        mode_background1 = new SignalViewHolder();
        mode_background2 = new SignalViewHolder();
        mode_background3 = new SignalViewHolder();
        mode_background4 = new SignalViewHolder();
        mode_background5 = new SignalViewHolder();
        mode_background6 = new SignalViewHolder();
        mode_background1.selectStatus = (LinearLayout) requireView().findViewById(R.id.mode_background1);
        mode_background2.selectStatus = (LinearLayout) requireView().findViewById(R.id.mode_background2);
        mode_background3.selectStatus = (LinearLayout) requireView().findViewById(R.id.mode_background3);
        mode_background4.selectStatus = (LinearLayout) requireView().findViewById(R.id.mode_background4);
        mode_background5.selectStatus = (LinearLayout) requireView().findViewById(R.id.mode_background5);
        mode_background6.selectStatus = (LinearLayout) requireView().findViewById(R.id.mode_background6);
        mode_background1.signalName = (MarqueTextView) requireView().findViewById(R.id.mode_name1);
        mode_background2.signalName = (MarqueTextView) requireView().findViewById(R.id.mode_name2);
        mode_background3.signalName = (MarqueTextView) requireView().findViewById(R.id.mode_name3);
        mode_background4.signalName = (MarqueTextView) requireView().findViewById(R.id.mode_name4);
        mode_background5.signalName = (MarqueTextView) requireView().findViewById(R.id.mode_name5);
        mode_background6.signalName = (MarqueTextView) requireView().findViewById(R.id.mode_name6);

        if (!MainActivity.mIs4K) {
            lin_hdmi3.setVisibility(View.GONE);
            lin_hdmi4.setVisibility(View.GONE);
            lin_hdmi5.setVisibility(View.GONE);
            mode_background5.selectStatus.setVisibility(View.GONE);
            mode_background6.selectStatus.setVisibility(View.GONE);
            mode_background1.signalName.setText(R.string.mode_standard);
            mode_background2.signalName.setText(R.string.mode_soft_producer);
            mode_background3.signalName.setText(R.string.mode_cinema_producer);
            mode_background4.signalName.setText(R.string.mode_meeting_producer);
        }
        for (int i = 0; i < 6; i++) {
            getModeChildItem(i).selectStatus.setOnClickListener(mModeOnClickListener);
        }
    }

    /**
     * Mode counterpart of setSignalData without the online state: hides all six tiles, shows the
     * first entity.len with their names and selects the one equal to curName.
     */
    public void setModeData(ModelEntity entity) {
        Log.i(TAG, "setSignalData: 加载情景模式数据");
        if (entity != null) {
            modeLayout.setVisibility(View.VISIBLE);
            clearModeAllView();
            for (int i = 0; i < entity.len; i++) {

                SignalViewHolder viewHolder = getModeChildItem(i);
                ModelItem item = entity.modelItemList.get(i);

                //获取信号
                viewHolder.signalName.setText(item.getName());
                viewHolder.selectStatus.setSelected(false);
                if (item.getName().equals(entity.curName)) {
                    viewHolder.selectStatus.setSelected(true);
                }
                viewHolder.selectStatus.setVisibility(View.VISIBLE);
            }

        }
    }

    public void clearModeAllView() {
        for (int i = 0; i < 6; i++) {
            SignalViewHolder viewHolder = getModeChildItem(i);
            viewHolder.selectStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Works like the source listener but sends a MOD selection, and only when
     * Utils.isFastClick(300) returns true; otherwise a short toast shows and the selection stays.
     */
    private View.OnClickListener mModeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (Utils.isFastClick(300)) {
                for (int i = 0; i < 6; i++) {
                    SignalViewHolder h = getModeChildItem(i);

                    LinearLayout ll = h.selectStatus;

                    if (ll.getVisibility() == View.VISIBLE && ll.equals(view)) {
                        Log.i(TAG, "onItemClick: " + h.signalName.getText() + " " + getModeChildItem(i) + " " + i);

                        String cmd = String.format("SHz01R0,ABS+GTSET=absen,MOD,%s,%d,$", h.signalName.getText(), i);
                        sendCmd(cmd, false);

                    }

                    h.selectStatus.setSelected(false);
                }
                view.setSelected(true);
            } else {
                Toast.makeText(mContext, "请稍后点击", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener_Model = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ModelItem item = model_listAdapter.getItem(position);
            Log.i(TAG, "onItemClick: " + item.getName() + " " + item.getIsSelected() + " " + position);
            String cmd = String.format("SHz01R0,ABS+GTSET=absen,MOD,%s,%d,$", item.getName(), position);
            sendCmd(cmd, false);
            model_listAdapter.setSelectNum(position);
        }
    };


    //------------------------- 6.0开始动态权限申请 ---------------------------
    private String PERMISSION_INITPERMISSION[] = {Manifest.permission.CAMERA,};
    /**
     * Request code for the permission request made from showPermissionDialog.
     */
    private int REQUEST_INITPERMISSION = 0;
    /**
     * List from MPermissionUtils for the camera permission; null or empty lets linking start
     * without a dialog.
     */
    private ArrayList<PermissionBean> permissions;

    /**
     * Common end point of every permission path that allows linking.
     */
    private void callAction() {
        autoLinkLed();
    }

    /**
     * Called by the dispatcher before asking again and by multiDenied with a null request, so the
     * request argument is not read.
     */
    @OnShowRationale({Manifest.permission.CAMERA})
    public void showRationale(PermissionRequest request) {
        LogUtils.w("Permissions", "解释权限");
        showPermissionDialog();
    }

    /**
     * When MPermissionUtils returns nothing for the camera permission, linking starts at once.
     * Otherwise an explanation dialog opens and its button starts the dispatcher check, which ends
     * in initPermission, multiDenied or multiNeverAsk.
     */
    private void showPermissionDesDialog() {
        permissions = MPermissionUtils.getPermissionData(mContext, PERMISSION_INITPERMISSION);
        if (permissions == null || permissions.size() == 0) {
            callAction();
        } else {
            PermissionDialog mPermissionDialog = new PermissionDialog(mContext, permissions, false);
            mPermissionDialog.show();
            mPermissionDialog.setOnDialogClickListener(new PermissionDialog.DialogClickListener() {
                @Override
                public void onDialogClick() {
                    ScreenFragmentPermissionsDispatcher.initPermissionWithPermissionCheck(ScreenFragment.this);
                }
            });
        }
    }

    private void showPermissionDialog() {
        try {
            permissionDialog = new AlertDialog.Builder(mContext)
                    .setTitle(getResources().getString(R.string.permission_prompt))
                    .setMessage(getResources().getString(R.string.permission_promptcontent_camera))
                    .setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The request is made on the host Activity, so its result goes to the
                            // Activity's onRequestPermissionsResult rather than to this
                            // fragment's.
                            ActivityCompat.requestPermissions(getActivity(), PERMISSION_INITPERMISSION, REQUEST_INITPERMISSION);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
            permissionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the camera permission is held.
     */
    @NeedsPermission({Manifest.permission.CAMERA})
    public void initPermission() {
        LogUtils.w("Permissions", "已获取权限2");
        callAction();
    }

    @OnPermissionDenied({Manifest.permission.CAMERA})
    public void multiDenied() {
        LogUtils.w("Permissions", "已拒绝一个或以上权限");
        showRationale(null);
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA})
    public void multiNeverAsk() {
        LogUtils.w("Permissions", "已拒绝一个或以上权限,并不再询问");
        showSettingDialog();
    }

    /**
     * Hands results to the generated dispatcher, which calls the matching annotated method.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScreenFragmentPermissionsDispatcher.onRequestPermissionsResult(ScreenFragment.this, requestCode, grantResults);
    }

    /**
     * Shown when the user chose not to be asked again; the only way forward it offers is the app
     * settings screen.
     */
    private void showSettingDialog() {
        try {
            permissionDialog = new AlertDialog.Builder(mContext)
                    .setTitle(getResources().getString(R.string.permission_prompt))
                    .setMessage(getResources().getString(R.string.permission_promptcontent_camera) + " " + getResources().getString(R.string.permission_to_setting))
                    .setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openAppSettings();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
            permissionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //启动系统设置界面
    private void openAppSettings() {
        // Opens the system details page for this package, where permissions can be granted by
        // hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * With a BLE or Wi-Fi link, marks all four values as unread and starts polling; without a link
     * nothing is requested.
     */
    private void retryRequestData() {
        if (MainActivity.gBleConnected || isWifiLink()) {
            isInitBri = false;
            isInitCol = false;
            isInitMod = false;
            isInitSig = false;
            initSourceStatus();
        }
    }

    /**
     * Polls every 2 s after a 1 s delay, asking only for values whose flags are still false.
     * Polling ends when all four flags are set or once requestDataCount passes 5: rounds 1 to 6
     * count up to 6, and round 7 resets the count and shuts the scheduler down but still sends its
     * requests, so at most seven rounds run. The requests block, so they run on the scheduler
     * thread.
     */
    private void initSourceStatus() {
        executor = Executors.newScheduledThreadPool(1);
        Runnable showStatusTask = new Runnable() {
            @Override
            public void run() {
                if (requestDataCount > 5) {
                    requestDataCount = 0;
                    executor.shutdown();
                }
                // The flags are set on the handler thread from the reply messages; a round that
                // sees all four true stops polling.
                if (isInitBri && isInitCol && isInitMod && isInitSig) {
                    requestDataCount = 0;
                    executor.shutdown();
                } else {
                    requestDataCount++;
                    if (!isInitBri) {
                        requestBri();
                    }
                    if (!isInitCol) {
                        requestCol();
                    }
                    if (!isInitMod) {
                        requestMod();
                    }
                    if (!isInitSig) {
                        requestSignal();
                    }
                }
            }
        };

        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executor;
        int activeCount = threadPoolExecutor.getActiveCount();
        if (activeCount < 2) {
            executor.scheduleAtFixedRate(showStatusTask, 1000, 2000, TimeUnit.MILLISECONDS);
        }


    }

    /**
     * Asks for the source list and parses the text between =, and the last ,$ as current name,
     * current state flag, item count, then name and flag pairs. For example A,1,2,A,1,B,0 gives
     * curName A, count 2, item A online and item B offline. The entity is posted only when the
     * count is above zero, and its HANDLER_WHAT_SIG message marks the list as read.
     */
    private void requestSignal() {
        boolean isCmdOk = false;
        ProtMsgCMD protocol = new ProtMsgCMD(mHandler);
        try {
            isCmdOk = protocol.ProtSendRecv("SHz01R0,ABS+GTINF=absen,SIG,$");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (isCmdOk) {
            String pData = ProtMsgCMD.ProtGetStrData(protocol.m_currSN);
            if (pData != null && pData.contains("=,") && pData.contains(",$")) {
                pData = pData.substring(pData.indexOf("=,") + 2, pData.lastIndexOf(",$"));
                //数据打印
                Log.v("mazt", "data: " + pData);

                String[] res = pData.split(",");

                ModelEntity modelEntity = new ModelEntity();
                // A third field that is not a number discards the reply.
                if (ScreenFragment.isInteger(res[2])) {
                    Log.i(TAG, "命令内的长度: ");
                    Log.i(TAG, "run: " + Arrays.toString(res));
                    modelEntity.curName = res[0];
                    modelEntity.curState = res[1].equals("1");
                    modelEntity.len = Integer.parseInt(res[2]);
                    for (int i = 3; i < res.length; i++) {
                        // i moves forward twice per pass, taking a name and then its flag; only
                        // the text 1 counts as true.
                        modelEntity.modelItemList.add(new ModelItem(res[i], res[++i].equals("1")));

                    }
                    modelEntity.logi();
                    if (modelEntity.len > 0)
                        mySendMessage(mHandler, HANDLER_WHAT_SIG, modelEntity);

                }

            }
        }
    }
    /**
     * Same request and parsing as requestSignal, for modes, except that curName and every item
     * name are passed through ModeProvisionTool.getModeWithString before they are stored.
     */
    private void requestMod() {
        ModeProvisionTool modeProvisionTool =
                ModeProvisionTool.getInstance();
        boolean isCmdOk = false;
        ProtMsgCMD protocol = new ProtMsgCMD(mHandler);
        try {
            isCmdOk = protocol.ProtSendRecv("SHz01R0,ABS+GTINF=absen,MOD,$");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (isCmdOk) {
            String pData = ProtMsgCMD.ProtGetStrData(protocol.m_currSN);
            if (testSigFlag) {
                pData = "+ACKZ:01R01.11,00+GTSIG=,d,1,4,a,0,b,0,c,0,d,1,$,0003,49#";
            }

            if (pData != null && pData.contains("=,") && pData.contains(",$")) {
                pData = pData.substring(pData.indexOf("=,") + 2, pData.lastIndexOf(",$"));
                //数据打印
                Log.i(TAG, "data: " + pData);

                String[] res = pData.split(",");

                ModelEntity modelEntity = new ModelEntity();
                if (ScreenFragment.isInteger(res[2])) {
                    Log.i(TAG, "命令内的长度: ");
                    Log.i(TAG, "run: " + Arrays.toString(res));
                    modelEntity.curName = modeProvisionTool.getModeWithString(res[0]);
                    modelEntity.curState = res[1].equals("1");
                    modelEntity.len = Integer.parseInt(res[2]);
                    for (int i = 3; i < res.length; i++) {
                        modelEntity.modelItemList.add(new ModelItem(modeProvisionTool.getModeWithString(res[i]), res[++i].equals("1")));

                    }
                    modelEntity.logi();
                    if (modelEntity.len > 0)
                        mySendMessage(mHandler, HANDLER_WHAT_MOD, modelEntity);

                }

            }
        }
    }

    /**
     * Reads the color value and accepts it only within the current device type's range: 4000..9500
     * by default, 2000..9999 for type 1, 2000..10000 for type 2. Values above 9950 are reported as
     * 10000, so 9960 becomes 10000 while 9950 stays. An accepted value posts READCOL to move the
     * bar and COL to mark it read; anything else leaves the flag false for the next round.
     */
    private void requestCol() {
        int minCol = 4000;
        int maxCol = 9500;
        if (MainActivity.deviceID == 1) {
            maxCol = 9999;
            minCol = 2000;
        } else if (MainActivity.deviceID == 2) {
            maxCol = 10000;
            minCol = 2000;
        }
        boolean isCmdOk = false;
        ProtMsgCMD protocol = new ProtMsgCMD(mHandler);
        try {
            isCmdOk = protocol.ProtSendRecv("SHz01R0,ABS+GTCOL?$");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (isCmdOk) {
            int col = ProtMsgCMD.ProtGetSysCol(protocol.m_currSN);
            if (col >= minCol && col <= maxCol) {
                col = col <= 9950 ? col : 10000;
                mySendMessage(mHandler, HANDLER_WHAT_READCOL, col);
                mySendMessage(mHandler, HANDLER_WHAT_COL, (int[]) null);
            }
        }
    }

    /**
     * Accepts only 0..100, then posts READBRI with the value and BRI with no payload to mark
     * brightness as read.
     */
    private void requestBri() {
        boolean isCmdOk = false;
        ProtMsgCMD protocol = new ProtMsgCMD(mHandler);
        try {
            isCmdOk = protocol.ProtSendRecv("SHz01R0,ABS+GTBRI?$");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (isCmdOk) {
            int bri = ProtMsgCMD.ProtGetSysBri(protocol.m_currSN);
            if (bri >= 0 && bri <= 100) {
                mySendMessage(mHandler, HANDLER_WHAT_READBRI, bri);
                LogUtils.i(TAG, "  屏幕亮度为：" + bri);
                mySendMessage(mHandler, HANDLER_WHAT_BRI, (int[]) null);
            }
        }
    }
    /**
     * Gets the shared decoder bound to this fragment's handler and loads its OCR data; called from
     * the OpenCV success callback or directly on later resumes.
     */
    private void initConnectScreen() {
        mConnectScreen = ConnectScreen.getInstance(mContext, mHandler);
        mConnectScreen.initOCR();
    }
}
