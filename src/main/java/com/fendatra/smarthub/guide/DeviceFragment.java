/*
 * Shows whether the SoC, send card and receive cards are online and keeps this current while the
 * fragment is resumed. onStart looks up the views and wires the Bluetooth icon and a LiveDatabus
 * "bleStatus" observer. onResume hands mHandler to ProtMsgCMD and starts a DeviceInfThread, and
 * onPause stops it. That thread and the command tasks post results to mHandler, which updates the
 * widgets and the eldEnable flag. Seven taps on a hidden area open a dialog that sends a toggle
 * command on a pool thread and then queries the new state.
 */
package com.fendatra.smarthub.guide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.SendSelfInfo;
import com.fendatra.smarthub.guide.device.DeviceInfThread;
import com.fendatra.smarthub.guide.thread.ThreadPool;
import com.fendatra.smarthub.guide.view.EldDialog;
import com.fendatra.smarthub.livedatabus.LiveDatabus;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.view.LoadingDialog;
import com.fendatra.smarthub.wifitools.WifiProxyForClient;

import java.util.Arrays;

/**
 * 对设备状态进行监测
 */
public class DeviceFragment extends Fragment {
    private static final String TAG = "DeviceFragment";
    private Context mContext;
    private ImageView SocStatusImg;
    private TextView SocStatusText;
    private TextView SocVer;
    private ImageView SendcardStatusImg;
    private TextView SendcardStatusText;
    private TextView SendcardVer;
    private TextView RecvcardNum;
    /**
     * Values 0 and 2 to 6 are msg.what codes handled by mHandler. RESULT_RESCAN is instead the
     * activity result code set when the icon is tapped with no stored Bluetooth address.
     */
    public static final int HANDLER_WHAT_CLOSELOADING = 0; //关闭Loading
    public static final int RESULT_RESCAN = 1; //点扫描跳转
    public static final int HANDLER_WHAT_HAR = 2; //硬件版本
    public static final int HANDLER_WHAT_REN = 3; //接收卡数量
    public static final int HANDLER_WHAT_CLOSE_THREAD = 4; //关闭线程
    public static final int HANDLER_WHAT_SENDCARD_OK = 5; //发送卡在线
    public static final int HANDLER_WHAT_ELD_STATUS = 6; //ELD 状态

    private LoadingDialog loadingDialog;
    private LinearLayout socVerInf;//soc及其版本信息
    private LinearLayout sendCardVerInf;//发送卡及其版本信息
    private ImageView Soc, Sendcard, Recvcard;//图标水波
    //触发ELD的按钮
    private RelativeLayout enableLctDebug;
    /**
     * The current status thread, or null when none is referenced. initDevInfThread replaces it;
     * stopDevInfThread clears it, and so does the thread's own HANDLER_WHAT_CLOSE_THREAD report.
     */
    private DeviceInfThread mDeviceInfThread;

    private SendSelfInfo sendSelfInfo;

    /**
     * sendSelfInfo is called when the Bluetooth icon is tapped while disconnected and an address
     * is stored.
     */
    public DeviceFragment(SendSelfInfo sendSelfInfo) {
        this.sendSelfInfo = sendSelfInfo;
    }

    //无参构造函数：GuideActivity 和系统重建 Fragment 时使用，重新发送信息交给实现了 SendSelfInfo 的宿主 Activity
    public DeviceFragment() {
        // getActivity() is read only when the lambda runs, so with a host that does not implement
        // SendSelfInfo the tap does nothing.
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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "-------onCreateView");
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "-------onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        // mContext is read again on each start; it is used for the EldDialog and for each new
        // DeviceInfThread.
        mContext = this.getContext();
        // This runs on every onStart, so the view lookups, click listeners and the bleStatus
        // observer (in place of the last one) are set up again each time the fragment becomes
        // visible.
        initView();
        Log.i(TAG, "-------onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        // mHandler is given to ProtMsgCMD before the thread starts, and again by the bleStatus
        // observer after each reconnection.
        ProtMsgCMD.initHandler(mHandler);
        initDevInfThread();
        Log.i(TAG, "-------onResume");
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the start in onResume, so the status thread is stopped whenever the fragment
        // leaves the foreground.
        stopDevInfThread();
        Log.i(TAG, "-------onPause");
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
        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.detach(this);
        Log.i(TAG, "onDestroyView: fragmentTransaction.detach(this);");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "-------onDetach");
    }

    private void initView() {
        initView_hardware();
        initView_Ble();
    }

    private void initView_hardware() {
        Log.i(TAG, "initView_hardware: ");
        SocStatusImg = requireView().findViewById(R.id.device_soc_status_img);
        SocStatusText = requireView().findViewById(R.id.device_soc_status_text);
        SocVer = requireView().findViewById(R.id.device_soc_ver);

        SendcardStatusImg = requireView().findViewById(R.id.device_send_card_status_img);
        SendcardStatusText = requireView().findViewById(R.id.device_send_card_status_text);
        SendcardVer = requireView().findViewById(R.id.device_send_card_ver);

        RecvcardNum = requireView().findViewById(R.id.device_recv_card_num);
        Soc = requireView().findViewById(R.id.soc);
        Sendcard = requireView().findViewById(R.id.send_card);
        Recvcard = requireView().findViewById(R.id.recv_card);
        // On non-4K devices only the version rows are hidden; the version TextViews are still
        // looked up, and setHardwareDatas still writes to them.
        if (!MainActivity.mIs4K) {
            socVerInf = requireView().findViewById(R.id.soc_ver_inf);
            socVerInf.setVisibility(View.GONE);
            sendCardVerInf = requireView().findViewById(R.id.send_card_ver_inf);
            sendCardVerInf.setVisibility(View.GONE);
        }

        enableLctDebug = requireView().findViewById(R.id.enable_lct_debug);
        // Each tap increments eldNum. The seventh tap resets it to 0 and opens the dialog with the
        // current eldEnable.
        enableLctDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eldNum++;
                if (eldNum == 7) {
                    eldNum = 0;
                    EldDialog eldDialog = new EldDialog(mContext, eldEnable);
                    eldDialog.setOnDialogClickListener(new EldDialog.DialogClickListener() {
                        @Override
                        public void onDialogClick() {
                            Log.i(TAG, "onDialogClick: 点击确定");
                            // Confirming sends 1 when eldEnable is false and 0 when it is true,
                            // which requests the opposite of the last known state.
                            String data = String.format("SHz01R0,ABS+GTELD=,%d,$", 1);
                            if (eldEnable) {
                                data = String.format("SHz01R0,ABS+GTELD=,%d,$", 0);
                            }
                            sendMsg(data);
                        }
                    });
                    eldDialog.show();
                }
            }
        });
    }

    /**
     * A field, so it is not reset when initView runs again; taps add up across visits until the
     * seventh.
     */
    private int eldNum = 0;

    /**
     * Runs on a ThreadPool thread, so the blocking ProtSendRecv calls and the 1500 ms wait stay
     * off the handler's thread. The set command goes first and its reply is only logged. The state
     * query then runs even if the set command failed.
     */
    private void sendMsg(String data) {
        Log.i(TAG, "sendMsg: 线程池发送命令 " + data);
        ThreadPool.getInstance().execute(() -> {
            try {
                LogUtils.i(TAG, "LCT网口调试命令 " + data);
                ProtMsgCMD mProtMsgCMD = new ProtMsgCMD(mHandler);
                if (mProtMsgCMD.ProtSendRecv(data)) {
                    String retdata = ProtMsgCMD.ProtGetStrData(mProtMsgCMD.m_currSN);
                    Log.i(TAG, "sendMsg: LCT网口调试 " + retdata);
                } else {
                    LogUtils.i(TAG, "查询LCT网口调试：错误！");
                }
                Thread.sleep(1500);
                boolean queryOk = mProtMsgCMD.ProtSendRecv("SHz01R0,ABS+GTELD?$");
                Log.i(TAG, "run: 延时查询");
                if (queryOk) {
                    String retdata = ProtMsgCMD.ProtGetStrData(mProtMsgCMD.m_currSN);
                    Log.i(TAG, "run: 回复的LCT网口调试命令 " + retdata);
                    if (retdata.contains("ELD=,") && retdata.contains(",$")) {
                        // Takes the text between "ELD=," and the last ",$". For example, a reply
                        // ending "ELD=,1,$" yields "1".
                        retdata = retdata.substring(retdata.indexOf("ELD=,") + 5, retdata.lastIndexOf(",$"));
                        Log.i(TAG, "setELD: data " + retdata);
                        // The parsed value goes to mHandler, so eldEnable is changed in
                        // handleMessage and not on the pool thread.
                        ScreenFragment.mySendMessage(mHandler, HANDLER_WHAT_ELD_STATUS, retdata);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }


    private ImageView iv_bluetooth = null;

    private void initView_Ble1() {
        iv_bluetooth = requireView().findViewById(R.id.iv_bluetooth);
        iv_bluetooth.setVisibility(View.VISIBLE);
        iv_bluetooth.setSelected(MainActivity.gBleConnected);
        iv_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWifiLink()) {
                    WifiProxyForClient.getInstance().onDestroy();
                } else if (MainActivity.gBleConnected) {
                    showHandleing(R.string.handling);
                    MainActivity.gLeProxy.disconnect(MainActivity.gBleAddress);
                } else {
                    if (!"".equals(MainActivity.gBleAddress)) {
                        showHandleing(R.string.handling);
                        MainActivity.gLeProxy.connect(MainActivity.gBleAddress, false);
                    } else {
                        getActivity().setResult(RESULT_RESCAN, null);
                        getActivity().finish();
                    }
                }
            }
        });
        updateSocStatus(MainActivity.gBleConnected);

        LiveDatabus.getInstance().with("bleStatus", Boolean.class).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                closeHandleing();
                iv_bluetooth.setSelected(aBoolean);
                updateSocStatus(aBoolean);
                if (aBoolean) {
                    ProtMsgCMD.initHandler(mHandler);
                    initDevInfThread();
                }
            }
        });
    }

    /**
     * Last ELD state the device reported. It starts as true until a query reply arrives, and it
     * decides which value the dialog's confirm sends.
     */
    private boolean eldEnable = true;//表示开启了

    /**
     * Tapping the icon does one of four things. With a Wi-Fi link it calls onDestroy on the Wi-Fi
     * proxy. With Bluetooth up it disconnects. Otherwise it calls sendSelfInfo if an address is
     * stored, or finishes the host activity with RESULT_RESCAN if none is.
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
                } else if (MainActivity.gBleConnected) {
                    //蓝牙已经连接状态
                    showHandleing(R.string.handling);
                    // The global flag and the icon are cleared before disconnect is called, so the
                    // icon shows offline even before bleStatus reports false.
                    MainActivity.gBleConnected = false;
                    iv_bluetooth.setSelected(MainActivity.gBleConnected);
                    MainActivity.gLeProxy.disconnect(MainActivity.gBleAddress);
                    GuideTwoActivity.BleDisconnectTips = 2;
                    Log.i(TAG, "onClick: 断开蓝牙");
                } else {
                    if (!"".equals(MainActivity.gBleAddress)) {
                        sendSelfInfo.sendInfo();
                    } else {
                        getActivity().setResult(RESULT_RESCAN, null);
                        getActivity().finish();
                    }
                }
            }
        });
        // Sets the SoC panel from the global flag, so it is right before any bleStatus event
        // arrives.
        updateSocStatus(MainActivity.gBleConnected);

        // Any status change closes the loading dialog and sets the icon and the SoC status, but
        // only true restarts the status thread. The last start's observer is removed first.
        LiveDatabus.getInstance().with("bleStatus", Boolean.class).removeObservers(this);
        LiveDatabus.getInstance().with("bleStatus", Boolean.class).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                closeHandleing();
                iv_bluetooth.setSelected(aBoolean);
                updateSocStatus(aBoolean);
                if (aBoolean) {
                    ProtMsgCMD.initHandler(mHandler);
                    initDevInfThread();
                }
            }
        });
    }

    /**
     * Switches the SoC dot, text and icon between online and offline drawables. It is called on
     * link changes and when a SoC version other than "Unknown" arrives.
     */
    private void updateSocStatus(boolean status) {
        if (status) {
            SocStatusImg.setBackgroundResource(R.drawable.bg_signal_state_online);
            SocStatusText.setText(R.string.device_online);
            Soc.setBackgroundResource(R.drawable.device_soc_online);
        } else {
            SocStatusImg.setBackgroundResource(R.drawable.bg_signal_state_offline);
            SocStatusText.setText(R.string.device_offline);
            Soc.setBackgroundResource(R.drawable.device_soc);
        }
    }

    /**
     * The same switch for the send card. Within this class it is only called with true, from a
     * version reply or HANDLER_WHAT_SENDCARD_OK.
     */
    private void updateSendCardStatus(boolean status) {
        if (status) {
            SendcardStatusImg.setBackgroundResource(R.drawable.bg_signal_state_online);
            SendcardStatusText.setText(R.string.device_online);
            Sendcard.setBackgroundResource(R.drawable.device_send_card_online);
        } else {
            SendcardStatusImg.setBackgroundResource(R.drawable.bg_signal_state_offline);
            SendcardStatusText.setText(R.string.device_offline);
            Sendcard.setBackgroundResource(R.drawable.device_send_card);
        }
    }


    /**
     * Created without an explicit Looper, so it uses the looper of the thread that constructs the
     * fragment. Every widget change from the background threads is routed through it.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_WHAT_CLOSELOADING:
                    closeHandleing();
                    break;
                case HANDLER_WHAT_REN:

                    // msg.obj must be an Integer for HANDLER_WHAT_REN and a String[] for
                    // HANDLER_WHAT_HAR; any other type throws ClassCastException here.
                    int data = (int) msg.obj;
                    setRecvcardNum(data);
                    break;
                case HANDLER_WHAT_HAR:

                    String[] datas = (String[]) msg.obj;
                    setHardwareDatas(datas);
                    break;
                case HANDLER_WHAT_CLOSE_THREAD:

                    // The thread reports that it has finished. Clearing the reference lets
                    // stopDevInfThread skip it and initDevInfThread start a new one; a replaced
                    // thread's report leaves its successor's reference.
                    if (msg.obj == mDeviceInfThread) mDeviceInfThread = null;
                    break;
                case HANDLER_WHAT_SENDCARD_OK:

                    updateSendCardStatus(true);
                    break;
                case HANDLER_WHAT_ELD_STATUS: {
                    // Only the exact string "1" counts as enabled. Anything else, including "0" or
                    // an empty string, sets eldEnable to false.
                    String mess = (String) msg.obj;
                    if (mess.equals("1")) {
                        eldEnable = true;
                    } else {
                        eldEnable = false;
                    }
                    Log.i(TAG, "handleMessage: ELC 状态 data " + mess);
                }
                break;
            }
        }
    };

    /**
     * Closes any open dialog first, so only the newest one is tracked. It then posts
     * HANDLER_WHAT_CLOSELOADING after 3000 ms, so the dialog closes even if no bleStatus event
     * follows.
     */
    private void showHandleing(int messid) {
        closeHandleing();
        loadingDialog = new LoadingDialog(getActivity(), getResources().getString(messid));
        loadingDialog.show();
        mHandler.sendEmptyMessageDelayed(HANDLER_WHAT_CLOSELOADING, 3000);
    }

    /**
     * Index 0 fills the SoC version and index 1 the send card version. A missing entry or
     * "Unknown" leaves that panel unchanged. For example, {"V1.2","Unknown"} marks the SoC online
     * with text V1.2 and leaves the send card as it was.
     */
    private void setHardwareDatas(String[] datas) {
        Log.i(TAG, "setHardwareDatas: " + Arrays.toString(datas));
        if (datas.length >= 1 && !datas[0].equals("Unknown")) {
            updateSocStatus(true);
            SocVer.setText(datas[0]);
        }

        if (datas.length >= 2 && !datas[1].equals("Unknown")) {
            updateSendCardStatus(true);
            SendcardVer.setText(datas[1]);
        }
    }

    /**
     * Shows the count. Any positive count switches the receive-card icon to online; zero or a
     * negative count restores the plain icon.
     */
    private void setRecvcardNum(int data) {
        RecvcardNum.setText(String.valueOf(data));
        if (data > 0) {
            Recvcard.setBackgroundResource(R.drawable.device_recv_card_online);
        } else {
            Recvcard.setBackgroundResource(R.drawable.device_recv_card);
        }
    }

    /**
     * The thread is told to shut down and is interrupted, and then the reference is dropped. A
     * later HANDLER_WHAT_CLOSE_THREAD from that thread no longer matches mDeviceInfThread.
     */
    private void stopDevInfThread() {
        if (mDeviceInfThread != null) {
            mDeviceInfThread.shutDown(true);
            mDeviceInfThread.interrupt();
            mDeviceInfThread = null;
        }
    }

    /**
     * Starts a thread only when Bluetooth or Wi-Fi is connected. An existing thread is interrupted
     * and replaced, so repeated calls from onResume, the observer and iv_bluetoothSetSelected keep
     * a single referenced thread.
     */
    private void initDevInfThread() {
        Log.i(TAG, "initDevInfThread: ");
        if (MainActivity.gBleConnected || isWifiLink()) {
            if (mDeviceInfThread != null) {
                mDeviceInfThread.interrupt();
                mDeviceInfThread = null;
            }
            mDeviceInfThread = new DeviceInfThread(mContext, mHandler);
            mDeviceInfThread.start();
            LogUtils.i(TAG, "启动连屏线程");
        }
    }


    private void closeHandleing() {
        if (loadingDialog != null) {
            loadingDialog.close();
        }
    }

    private boolean isWifiLink() {
        return WifiProxyForClient.getInstance().isConnect();
    }


    /**
     * Lets the host update the icon and try to start the status thread. It does nothing until
     * onStart has looked up the icon.
     */
    public void iv_bluetoothSetSelected(boolean connected) {
        if (iv_bluetooth != null) {
            iv_bluetooth.setSelected(connected);
            initDevInfThread();
        }
    }
}
