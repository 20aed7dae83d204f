/*
 * Shows an advanced-settings screen that reads the connected device's screen configuration and
 * sends changes back to it as text commands. On creation it builds the views and, if Bluetooth or
 * a Wi-Fi link is up, schedules repeated queries for the settings and version on a one-thread
 * scheduled executor until a settings reply arrives. Replies reach mHandler, which fills the
 * fields and selection state on the UI thread. Option clicks and popups update the shared fields
 * and call a send method that runs one command on a fresh thread. A non-save send disables the
 * save button, and a polling thread turns it back on after two quiet seconds.
 */
package com.fendatra.smarthub;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.advancedsetting.ReadAdvancedSettingThread;
import com.fendatra.smarthub.guide.ScreenFragment;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.util.Utils;
import com.fendatra.smarthub.view.BoxNumberCustomPopWindow;
import com.fendatra.smarthub.view.MarqueTextView;
import com.fendatra.smarthub.view.ResolutionCustomPopWindow;
import com.fendatra.smarthub.wifitools.WifiProxyForClient;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 高级设置界面
 */
public class AdvancedSettingActivity extends BaseActivity {

    public static final String TAG = "AdvancedSettingActivity";

    /**
     * Compared with what the user types into the password popup before the box count or box
     * resolution popup may open.
     */
    private final String KEY = "12345678";

    /**
     * Set to this in onCreate and used as the Context for toasts and for the read thread.
     */
    public AdvancedSettingActivity mContext = null;

    private View bit_depth8;
    private View bit_depth10;

    private TextView box_num_custom;//箱体数量自定义
    private TextView box_resolution_custom;//单箱分辨率自定义
    private LinearLayout resolution_4k;
    private LinearLayout resolution_2k;

    private LinearLayout resolution_custom;
    private MarqueTextView resolution_custom_text;//自定义

    private RadioGroup resolution;
    private RadioGroup bit_depth;
    private TextView service_ver;
    /**
     * Static, so its value carries over between instances; initView shows whatever it holds at
     * creation, and requestVerData replaces it once a version reply is parsed.
     */
    public static String appVersionName = "null";


    private Button save_setting;


    //线程
    private Thread sendThread = null;
    /**
     * Cleared by closeReadBackThread or when the handler receives HANDLER_WHAT_RBTHRST, so a new
     * read thread can be started.
     */
    private ReadAdvancedSettingThread mReadAdvancedSettingThread = null;//读取发送卡数据线程

    private int resolution_4k_index = 0;
    private int resolution_2k_index = 1;
    private int resolution_custom_index = 2;


    //弹出框
    private ResolutionCustomPopWindow ResolutionCustomPopWindow = null;
    private ResolutionCustomPopWindow BoxResolutionCustomPopWindow= null;
    private BoxNumberCustomPopWindow BoxNumberCustomPopWindow= null;
    private BoxNumberCustomPopWindow EnterPasswordPopWindow= null;

    /**
     * Box count, clamped to 4..100 when entered by hand; a settings reply overwrites it without
     * clamping.
     */
    public int boxNum = 0;
    /**
     * Per-box resolution, clamped to 64..1024 on each axis when entered by hand.
     */
    public int boxHorizontalResolution = 0;
    public int boxVerticalResolution = 0;

    //大屏分辨率
    public int horizontalResolution = 0;
    public int verticalResolution = 0;
    /**
     * Sent unchanged in every sendSetting command, because nothing in this class assigns it again.
     */
    private int frameRate = 60;
    public int bits = 8;

    /**
     * Set on the UI thread at each non-save send; SettingEnabledThread waits until 2000 ms have
     * passed since this value before it turns the save button back on.
     */
    private long enabledTime = 0;//最后一次发送命令的时间，2秒后恢复按钮

    private ScheduledExecutorService executor;

    private ExecutorService singleThreadExecutor;

    private Thread settingEnabledThread;

    /**
     * What codes for messages posted to mHandler; the switch below handles RBTHRST, GAS, VER, BSNF
     * and BSNT.
     */
    public static final int HANDLER_WHAT_READNUM = 1;
    public static final int HANDLER_WHAT_RBTHRST = 2;
    public static final int HANDLER_WHAT_GAS = 3;
    public static final int HANDLER_WHAT_VER = 4;
    public static final int HANDLER_WHAT_BSNF = 5;
    public static final int HANDLER_WHAT_BSNT = 6;

    /**
     * Custom total resolution: empty fields only dismiss the popup. Otherwise the absolute values
     * are taken without clamping, only the custom option is marked, the command is sent and the
     * label shows "W*H".
     */
    private View.OnClickListener onClickListener_resolution_custom = new View.OnClickListener(){//处理完弹窗后 处理数据逻辑
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_save_pop) {
                String hor = ResolutionCustomPopWindow.horizontal_resolution.getText().toString().trim();
                String ver = ResolutionCustomPopWindow.vertical_resolution.getText().toString().trim();

                if (hor.length() > 0 && ver.length() > 0) {
                    int hor_value = Math.abs(Integer.parseInt(hor));
                    int ver_value = Math.abs(Integer.parseInt(ver));
                    // Clears all three resolution options first so that exactly one stays
                    // selected.
                    updateResolutionStatus();
                    resolution_custom.setSelected(true);
                    horizontalResolution = hor_value;
                    verticalResolution = ver_value;
                    sendSetting();
                    resolution_custom_text.setText(horizontalResolution + "*" + verticalResolution);
                    System.out.println(hor_value + "——" + ver_value);

                }
                ResolutionCustomPopWindow.dismiss();
            }
        }
    };
    /**
     * Box count entry: the absolute value is clamped to 4..100, for example 150 becomes 100, 3
     * becomes 4 and -7 becomes 7, before it is sent and shown.
     */
    private View.OnClickListener onClickListener_enter_box_num = new View.OnClickListener(){//处理完弹窗后 处理数据逻辑
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_save_pop) {
                String num = BoxNumberCustomPopWindow.box_number.getText().toString().trim();

                if (num.length() > 0 ) {
                    int num_value = Math.abs(Integer.parseInt(num));
                    if (num_value >= 100) {
                        boxNum = 100;
                    } else if (num_value <= 4) {
                        boxNum = 4;
                    } else {
                        boxNum = num_value;
                    }
                    // The count is also published to ScreenFragment, which marks it as
                    // user-defined there.
                    ScreenFragment.maxNum = boxNum;
                    ScreenFragment.BoxNumberCustom = true;
                    sendSetting_num();
                    box_num_custom.setText(getString(R.string.operate_other_box_num)+boxNum);
                    System.out.println(num);

                }
                BoxNumberCustomPopWindow.dismiss();
            }
        }
    };

    /**
     * Box resolution entry: each axis is clamped to 64..1024 on its own, for example 2000*32
     * becomes 1024*64. The clamped values are written back into the popup fields before sending.
     */
    private View.OnClickListener onClickListener_box_resolution = new View.OnClickListener(){//处理完弹窗后 处理数据逻辑
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_save_pop) {
                String hor = BoxResolutionCustomPopWindow.horizontal_resolution.getText().toString().trim();
                String ver = BoxResolutionCustomPopWindow.vertical_resolution.getText().toString().trim();

                if (hor.length() > 0 && ver.length() > 0) {
                    int hor_value = Math.abs(Integer.parseInt(hor));
                    int ver_value = Math.abs(Integer.parseInt(ver));
                    if (hor_value >= 1024) {
                        boxHorizontalResolution = 1024;
                    } else if (hor_value <= 64) {
                        boxHorizontalResolution = 64;
                    } else {
                        boxHorizontalResolution = hor_value;
                    }
                    if (ver_value >= 1024) {
                        boxVerticalResolution = 1024;
                    } else if (ver_value <= 64) {
                        boxVerticalResolution = 64;
                    } else {
                        boxVerticalResolution = ver_value;
                    }
                    BoxResolutionCustomPopWindow.horizontal_resolution.setText(String.valueOf(boxHorizontalResolution));
                    BoxResolutionCustomPopWindow.vertical_resolution.setText(String.valueOf(boxVerticalResolution));
                    sendSetting_box();
                    box_resolution_custom.setText(getString(R.string.operate_other_box_resolution)+boxHorizontalResolution+"*"+boxVerticalResolution);
                    System.out.println(hor_value + "——" + ver_value);

                }
                BoxResolutionCustomPopWindow.dismiss();
            }
        }
    };
    /**
     * Password step for box resolution: any non-empty input is compared with KEY. A match closes
     * this popup, clears the shared write lock so later long-presses skip the password, and opens
     * the box resolution popup prefilled. A mismatch shows a toast and leaves the popup open.
     */
    private View.OnClickListener onClickListener_enter_password_box_resolution = new View.OnClickListener(){//处理完弹窗后 处理数据逻辑
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_save_pop) {
                String inputPassword = EnterPasswordPopWindow.box_number.getText().toString().trim();
                if (inputPassword.length() > 0) {
                    if (inputPassword.equals(KEY)) {
                        EnterPasswordPopWindow.dismiss();
                        // MainActivity.writeLock is static, so clearing it here also unlocks the
                        // box count popup and any other screen that reads it.
                        MainActivity.writeLock = false;
                        if(BoxResolutionCustomPopWindow ==null) {
                            BoxResolutionCustomPopWindow = new ResolutionCustomPopWindow(AdvancedSettingActivity.this, onClickListener_box_resolution);
                        }
                        BoxResolutionCustomPopWindow.showAtLocation((View) findViewById(R.id.tv_title), Gravity.CENTER, 0, 0);
                        BoxResolutionCustomPopWindow.horizontal_resolution.setText(String.valueOf(boxHorizontalResolution));
                        BoxResolutionCustomPopWindow.vertical_resolution.setText(String.valueOf(boxVerticalResolution));
                    } else {
                        ToastUtils.showShortOne(AdvancedSettingActivity.this,getString(R.string.setting_box_password_err));
                    }
                }
            }
        }
    };
    /**
     * Password step for box count: unlike the resolution path, input that is not exactly 8
     * characters long is ignored with no toast. Only then is it compared with KEY.
     */
    private View.OnClickListener onClickListener_enter_password = new View.OnClickListener(){//处理完弹窗后 处理数据逻辑
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_save_pop) {
                String inputPassword = EnterPasswordPopWindow.box_number.getText().toString().trim();
                if (inputPassword.length() == 8) {
                    if (inputPassword.equals(KEY)) {
                        EnterPasswordPopWindow.dismiss();
                        MainActivity.writeLock = false;
                        if(BoxNumberCustomPopWindow ==null) {
                            BoxNumberCustomPopWindow = new BoxNumberCustomPopWindow(AdvancedSettingActivity.this, onClickListener_enter_box_num);
                        }
                        BoxNumberCustomPopWindow.showAtLocation((View) findViewById(R.id.tv_title), Gravity.CENTER, 0, 0);
                        BoxNumberCustomPopWindow.box_number.setText(String.valueOf(boxNum));
                    } else {
                        ToastUtils.showShortOne(AdvancedSettingActivity.this,getString(R.string.setting_box_password_err));
                    }
                }
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Log.i(TAG, "onCreate: ");
        mContext = this;
        // Views must exist before retryRequestData, because replies posted to mHandler write into
        // them.
        initView();
        retryRequestData();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // Stops the query schedule; by default a ScheduledThreadPoolExecutor also drops its
            // periodic tasks on shutdown.
            executor.shutdown();
        }
    }
    private void initView() {
        box_num_custom = findViewById(R.id.setting_box_num_custom);
        // Long-press rather than click opens this popup; returning true consumes the event, so no
        // click follows it.
        box_num_custom.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                Log.i(TAG, "onClick: 设置自定义箱体数量");
                if(MainActivity.writeLock) {
                    // The box count and the box resolution each need their own listener on the password popup
                    EnterPasswordPopWindow = new BoxNumberCustomPopWindow(AdvancedSettingActivity.this, onClickListener_enter_password);
                    EnterPasswordPopWindow.showAtLocation((View) findViewById(R.id.tv_title), Gravity.CENTER, 0, 0);
                    EnterPasswordPopWindow.box_number.setHint(R.string.setting_box_enter_password);
                    EnterPasswordPopWindow.btn_save_pop.setText(R.string.determine);
                } else {
                    // The box count popup is created once and then reused; each time it opens, it
                    // is refilled with the current boxNum.
                    if(BoxNumberCustomPopWindow ==null) {
                        BoxNumberCustomPopWindow = new BoxNumberCustomPopWindow(AdvancedSettingActivity.this, onClickListener_enter_box_num);
                    }
                    BoxNumberCustomPopWindow.showAtLocation((View) findViewById(R.id.tv_title), Gravity.CENTER, 0, 0);
                    BoxNumberCustomPopWindow.box_number.setText(String.valueOf(boxNum));
                }
                return true;
            }
        });
        box_resolution_custom = findViewById(R.id.setting_box_resolution_custom);
        box_resolution_custom.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                Log.i(TAG, "onClick: 设置自定义箱体分辨率");
                if(MainActivity.writeLock) {
                    EnterPasswordPopWindow = new BoxNumberCustomPopWindow(AdvancedSettingActivity.this, onClickListener_enter_password_box_resolution);
                    EnterPasswordPopWindow.showAtLocation((View) findViewById(R.id.tv_title), Gravity.CENTER, 0, 0);
                    EnterPasswordPopWindow.box_number.setHint(R.string.setting_box_enter_password);
                    EnterPasswordPopWindow.btn_save_pop.setText(R.string.determine);
                } else {
                    if(BoxResolutionCustomPopWindow ==null) {
                        BoxResolutionCustomPopWindow = new ResolutionCustomPopWindow(AdvancedSettingActivity.this, onClickListener_box_resolution);
                    }
                    BoxResolutionCustomPopWindow.showAtLocation((View) findViewById(R.id.tv_title), Gravity.CENTER, 0, 0);
                    BoxResolutionCustomPopWindow.horizontal_resolution.setText(String.valueOf(boxHorizontalResolution));
                    BoxResolutionCustomPopWindow.vertical_resolution.setText(String.valueOf(boxVerticalResolution));
                }
                return true;
            }
        });

        resolution_4k = findViewById(R.id.setting_resolution_4k);
        resolution_4k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: 设置4K");
                updateResolutionStatus();
                v.setSelected(true);
                // Preset 4K; this option is hidden on devices where MainActivity.mIs4K is false.
                horizontalResolution = 3840;
                verticalResolution = 2160;
                sendSetting();
            }
        });

        resolution_2k =  findViewById(R.id.setting_resolution_2k);
        resolution_2k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: 设置2K");
                updateResolutionStatus();
                v.setSelected(true);
                horizontalResolution = 1920;
                verticalResolution = 1080;
                sendSetting();
            }
        });

        resolution_custom =  findViewById(R.id.setting_resolution_custom);
        resolution_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: 设置自定义分辨率");

                // Created lazily and kept, so the fields keep the last values typed in; only the
                // save button in the popup applies them.
                if(ResolutionCustomPopWindow ==null) {
                    ResolutionCustomPopWindow = new ResolutionCustomPopWindow(AdvancedSettingActivity.this, onClickListener_resolution_custom);
                }
                    ResolutionCustomPopWindow.showAtLocation((View) findViewById(R.id.tv_title), Gravity.CENTER, 0, 0);
            }
        });
        resolution_custom_text = findViewById(R.id.setting_resolution_custom_text);

        // When the device is not 4K, the 4K option and the bit-depth group are both hidden, so
        // only 2K and custom remain.
        if(!MainActivity.mIs4K) {
            findViewById(R.id.resolution_4k_Layout).setVisibility(View.GONE);
        }


        bit_depth8 =  findViewById(R.id.setting_bit_depth8);
        bit_depth8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: 设置8bit");
                updateBitStatus();
                v.setSelected(true);
                bits = 8;
                sendSetting();
            }
        });

        bit_depth10 =  findViewById(R.id.setting_bit_depth10);
        bit_depth10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: 设置10bit");
                updateBitStatus();
                v.setSelected(true);
                bits = 10;
                sendSetting();
            }
        });
        if(!MainActivity.mIs4K) {
            findViewById(R.id.setting_bit_depth_for4k).setVisibility(View.GONE);
        } else {
            findViewById(R.id.setting_bit_depth_for4k).setVisibility(View.VISIBLE);
        }

        service_ver = findViewById(R.id.service_ver);
        service_ver.setText(getString(R.string.setting_resolutionsetting_ver) + appVersionName);


        save_setting = findViewById(R.id.setting_save_setting);
        save_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save runs only when Utils.isFastClick(300) returns true; otherwise a toast is
                // shown and nothing is sent.
                if (Utils.isFastClick(300)) {//防止多次点击或用户点击过快
                    saveSetting();
                } else {
                    ToastUtils.showShort(mContext, getResources().getString(R.string.curing));
                }
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Clears both bit-depth options so that the caller can select just one.
     */
    private void updateBitStatus() {
        bit_depth8.setSelected(false);
        bit_depth10.setSelected(false);
    }

    private void updateResolutionStatus() {
        resolution_4k.setSelected(false);
        resolution_2k.setSelected(false);
        resolution_custom.setSelected(false);
    }


    /**
     * 关闭线程
     */
    private void closeReadBackThread() {
        // Asks the thread to stop and interrupts it, then drops the reference so initReadThread
        // can start a fresh one.
        if (mReadAdvancedSettingThread != null) {
            mReadAdvancedSettingThread.shutdownThread();
            mReadAdvancedSettingThread.interrupt();
            mReadAdvancedSettingThread = null;
            LogUtils.i(TAG, "关闭线程");
        }
    }

    /**
     * 初始化读取线程
     */
    private void initReadThread() {
        // A read thread is started only while a Bluetooth or Wi-Fi link exists, and any previous
        // thread is closed first so two never run together.
        if (MainActivity.gBleConnected || isWifiLink()) {
            closeReadBackThread();
            mReadAdvancedSettingThread = new ReadAdvancedSettingThread(mContext, mHandler);
            mReadAdvancedSettingThread.start();
            LogUtils.i(TAG, "启动连屏线程");
        }
    }
    private boolean isWifiLink() {
        return WifiProxyForClient.getInstance().isConnect();
    }
    private void sendSetting() {
        Log.i(TAG, "onClick: 发送总分辨率，位深，帧率设置");
        // Sends total resolution, frame rate and bit depth in one command; for example, the 4K
        // preset at 8 bits fills the four fields with 3840, 2160, 60 and 8.
        String command = String.format("SHz01R0,ABS+GTADV=absen,%d,%d,%d,%d,$", horizontalResolution, verticalResolution, frameRate, bits);
        Log.i(TAG, "onClick: 发送的命令 " + command);
        sendCmd(command);
    }

    private void sendSetting_box() {
        Log.i(TAG, "onClick: 发送箱体分辨率，偏移设置");
        // The box width and height are followed by two fixed zeros.
        String command = String.format("SHz01R0,ABS+GTCSI=absen,5,%d,%d,%d,%d,$", boxHorizontalResolution,boxVerticalResolution,0,0);
        Log.i(TAG, "onClick: 发送的命令 " + command);
        sendCmd(command);
        // The toast appears as soon as the send thread starts, not when the device replies.
        ToastUtils.showShortOne(mContext, getString(R.string.operate_other_box_resolution_update));
    }
    private void sendSetting_num() {
        Log.i(TAG, "onClick: 发送箱体数量设置");
        String command = String.format("SHz01R0,ABS+GTINF=absen,SNU,%d,$", boxNum);
        Log.i(TAG, "onClick: 发送的命令 " + command);
        sendCmd(command);
    }

    private void saveSetting() {
        Log.i(TAG, "onClick: 保存设置");
        // Sent with keepButtonEnabled true, so saving neither disables the save button nor
        // restarts the two-second timer.
        String command = String.format("SHz01R0,ABS+GTCSI=absen,4,,$");
        Log.i(TAG, "onClick: 发送的命令 " + command);
        sendCmd(command, true);
        // Shown right after the send thread starts; the reply is not awaited.
        ToastUtils.showShort(mContext, getResources().getString(R.string.Curing_completed));
    }

    private void sendCmd(String data) {
        sendCmd(data, false);
    }

    /**
     * Each call interrupts the previous send thread before starting a new one, so only the latest
     * command is meant to be in flight. When keepButtonEnabled is true, as for the save command,
     * the save button is not disabled and no re-enable timer starts.
     */
    private void sendCmd(final String data, Boolean keepButtonEnabled) {
        // The old thread is interrupted and replaced; if ProtSendRecv ends with
        // InterruptedException, the wrapping RuntimeException ends that thread.
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }

        sendThread = new Thread(new Runnable() { //发送命令线程
            @Override
            public void run() {
                // Each command gets its own ProtMsgCMD bound to mHandler, so replies come back
                // through the same switch as the queries.
                ProtMsgCMD msgObj = new ProtMsgCMD(mHandler);
                try {
                    Log.i(TAG, "onClick: 发送的命令 " + data);
                    msgObj.ProtSendRecv(data);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // The thread clears the field itself when done, so the next call finds no thread
                // to interrupt.
                sendThread = null;
            }
        });
        sendThread.start();
        if (!keepButtonEnabled) {
            // Posted as a message so that the button change happens on the UI thread.
            mHandler.sendEmptyMessage(HANDLER_WHAT_BSNF);//发送命令，禁用按钮
        }
    }
    /**
     * Runs on the main thread, so every view update from the send, query and timer threads passes
     * through here.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_WHAT_RBTHRST://回读命令

                    mReadAdvancedSettingThread = null;
                    break;
                case HANDLER_WHAT_GAS://回读高级设置信息
                    // Layout of the settings reply as read here: index 0 box count, 1 and 2 box
                    // resolution, 3 and 4 total resolution, 5 bit depth.
                    int[] dataInt = (int[]) msg.obj;
                    Log.i(TAG, "handleMessage: 设置数量");
                    boxNum = dataInt[0];
                    box_num_custom.setText(getString(R.string.operate_other_box_num)+boxNum);

                    Log.i(TAG, "handleMessage: 设置单箱分辨率");
                    boxHorizontalResolution = dataInt[1];
                    boxVerticalResolution = dataInt[2];
                    box_resolution_custom.setText(getString(R.string.operate_other_box_resolution)+boxHorizontalResolution+"*"+boxVerticalResolution);
                    Log.i(TAG, "handleMessage: 设置屏体缩放分辨率");
                    horizontalResolution = dataInt[3];
                    verticalResolution = dataInt[4];
                    //设置左边分辨率按钮状态
                    resolution_4k.setSelected(false);
                    resolution_2k.setSelected(false);
                    resolution_custom.setSelected(false);
                    // 3840*2160 counts as 4K only on a 4K device; elsewhere it falls to the custom
                    // branch and is shown as "3840*2160".
                    if ((horizontalResolution == 3840 && verticalResolution == 2160)&& MainActivity.mIs4K) {
                        resolution_4k.setSelected(true);
                    } else if ((horizontalResolution == 1920 && verticalResolution == 1080)) {
                        resolution_2k.setSelected(true);
                    }else if ((horizontalResolution == 0 && verticalResolution == 0)) {
                        resolution_custom.setSelected(true);
                        resolution_custom_text.setText(R.string.setting_resolutionsetting_customresolution);
                    }  else {
                        resolution_custom.setSelected(true);
                        resolution_custom_text.setText(horizontalResolution + "*" + verticalResolution);
                    }


                    Log.i(TAG, "handleMessage: 设置位深");
                    bits= dataInt[5];
                    //设置位深按钮状态
                    bit_depth8.setSelected(false);
                    bit_depth10.setSelected(false);
                    // A depth other than 8 or 10 leaves both options unselected.
                    if (bits == 8) {
                        bit_depth8.setSelected(true);
                    }
                    if (bits == 10) {
                        bit_depth10.setSelected(true);
                    }

                    Log.i(TAG, "handleMessage: 设置完成");
                    // Set once a settings reply is handled, so the scheduled query stops on its
                    // next run.
                    isInitGas = true;
                    break;
                case HANDLER_WHAT_VER: // PROT_GTVER 版本信息
                    service_ver.setText(getString(R.string.setting_resolutionsetting_ver) + appVersionName);
                    isInitVer = true;
                    break;
                case HANDLER_WHAT_BSNF:// 发送命令，禁用按钮
                    // Each send pushes enabledTime forward, so rapid sends keep extending the
                    // wait.
                    save_setting.setEnabled(false);
                    Log.i(TAG, "handleMessage: 按钮失能");
                    enabledTime = System.currentTimeMillis();
                    Log.i(TAG, "handleMessage: 刷新时间");

                    // Only one timer thread runs at a time; later sends just move enabledTime, and
                    // the running thread reads the new value.
                    if (settingEnabledThread == null) {
                        settingEnabledThread = new SettingEnabledThread();
                        settingEnabledThread.start();
                    }
                    break;
                case HANDLER_WHAT_BSNT:// 发送命令，启用按钮
                    save_setting.setEnabled(true);
                    Log.i(TAG, "handleMessage: 按钮使能");
                    // Cleared here so that the next send starts a new timer thread.
                    settingEnabledThread = null;
                    break;
            }
        }
    };

    /**
     * Takes a Message from the shared pool and posts it; the return value is the one sendMessage
     * gives.
     */
    public static boolean mySendMessage(Handler mHandler, final int what, final int[] obj) {
        Message m = Message.obtain();
        m.obj = obj;
        m.what = what;

        return mHandler.sendMessage(m);
    }
    /**
     * The int is autoboxed to an Integer, so handlers must cast obj to Integer, not to int[].
     */
    public static boolean mySendMessage(Handler mHandler, final int what, final int obj) {
        Message m = Message.obtain();
        m.obj = obj;
        m.what = what;
        return mHandler.sendMessage(m);
    }

    private boolean isInitGas = false;
    private boolean isInitVer = false;


    int tryCount = 0;
    int requestDataCount = 0;
    /**
     * A new single-thread scheduler is built on every call; queries are scheduled only while a
     * link exists, and both done-flags are reset first.
     */
    private void retryRequestData() {
        executor = Executors.newScheduledThreadPool(1);

        if (MainActivity.gBleConnected || isWifiLink()) {
            isInitGas = false;
            isInitVer = false;
            initSourceStatus();
        }
    }
    private void initSourceStatus() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Once the counter goes past 5 the scheduler is shut down, which by default
                    // cancels later runs of this periodic task; the counter rises only on runs
                    // where no settings reply has been handled yet.
                    if(requestDataCount > 5) {
                        requestDataCount = 0;
                        executor.shutdown();
                    }
                    if (!isInitGas) {
                        requestDataCount++;
                        // The version query is nested inside the settings check, so the version is
                        // asked for only on runs where settings are still missing.
                        if (!isInitGas) {
                            requestGasData();
                        }
                        if (!isInitVer) {
                            requestVerData();
                        }
                    }else {
                        requestDataCount = 0;
                        executor.shutdown();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        // ScheduledThreadPoolExecutor extends ThreadPoolExecutor, so the cast works; on a fresh
        // executor the count is 0 and the task is scheduled, first after 1 s and then every 2 s.
        if (((ThreadPoolExecutor) executor).getActiveCount() < 2) {
            executor.scheduleAtFixedRate(runnable, 1000, 2000, TimeUnit.MILLISECONDS);
        }
    }

    private void requestGasData() throws InterruptedException {
        long startTime = System.currentTimeMillis();
        LogUtils.i(TAG, "2、查询高级设置信息" + (System.currentTimeMillis() - startTime) + "ms");
        ProtMsgCMD msgObj = new ProtMsgCMD(mHandler);
        // Blocks the scheduler thread until ProtSendRecv returns; the parsed values reach the UI
        // only through the HANDLER_WHAT_GAS message.
        boolean ok = msgObj.ProtSendRecv("SHz01R0,ABS+GTINF=absen,GAS,$");
        if (ok) {
            int[] gaxArr = ProtMsgCMD.ProtGetGAS(msgObj.m_currSN);
            LogUtils.i(TAG, "run: " + Arrays.toString(gaxArr));
            mySendMessage(mHandler, HANDLER_WHAT_GAS, gaxArr);
        }
        if (!ok) {
            LogUtils.i(TAG, "  查询高级设置信息：错误！" + (System.currentTimeMillis() - startTime) + "ms");
        }
    }

    private void requestVerData() throws InterruptedException {
        LogUtils.i(TAG, "2、查询版本信息【等待回复*1】");
        ProtMsgCMD msgObj = new ProtMsgCMD(mHandler);
        boolean ok = msgObj.ProtSendRecv("SHz01R0,ABS+GTVER?$");
        if (ok) {
            String data = ProtMsgCMD.ProtGetStrData(msgObj.m_currSN);
            Log.i(TAG, "PROT_GTVER: " + data);
            if (data.contains("=,") && data.contains(",$")) {
                // Keeps the text between the first "=," and the last ",$" and adds a "V" in front;
                // for example, a reply ending "=,1.2.3,$" gives "V1.2.3".
                data = data.substring(data.indexOf("=,") + 2, data.lastIndexOf(",$"));
                Log.i(TAG, "data: " + data);
                appVersionName = "V" + data;
                mySendMessage(mHandler, HANDLER_WHAT_VER, null);
            } else {
                // A reply without both markers sets the literal text "null" and posts no update,
                // so the label keeps its old value.
                appVersionName = "null";
            }
        }
        if (!ok) {
            LogUtils.i(TAG, "  查询版本信息：错误！");
        }
    }

    /**
     * Polls every 200 ms rather than sleeping once, so that a send during the wait, which moves
     * enabledTime, lengthens the delay. For example, sends at 0 ms and 1500 ms re-enable the
     * button at about 3500 ms.
     */
    private class SettingEnabledThread extends Thread {
        @Override
        public void run() {
            super.run();
            Log.i(TAG, "settingEnabledThread: 创建等待线程");
            do{
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }while ((System.currentTimeMillis() - enabledTime) <= 2000);
            // Re-enabling goes through the handler, because views may only be changed on the main
            // thread.
            mHandler.sendEmptyMessage(HANDLER_WHAT_BSNT);
        }
    }
}
