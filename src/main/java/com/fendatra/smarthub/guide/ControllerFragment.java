/*
 * Turns this remote-control screen into key commands for a connected device. The power button, the
 * five layout buttons and a slide pad each produce "KEY_EVENT=%d,%d,%d" commands, which are queued
 * on a SendThread. The slide pad's touch listener writes shared fields such as isDown and the
 * touch coordinates. A polling thread reads those fields and decides between a tap, a swipe and a
 * hold. A second thread repeats the key of a long-clicked button. The lifecycle order matters:
 * onStart creates the threads and views, onResume wires the handler and the pad, onPause stops the
 * send and repeat threads, and onDestroyView stops the pad thread.
 */
package com.fendatra.smarthub.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.SendSelfInfo;
import com.fendatra.smarthub.SendThread;
import com.fendatra.smarthub.livedatabus.LiveDatabus;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.util.SimpleProtocolCMDWithMulParams;
import com.fendatra.smarthub.util.VibrateHelp;
import com.fendatra.smarthub.view.LoadingDialog;
import com.fendatra.smarthub.wifitools.WifiProxyForClient;

/**
 * The two listener interfaces serve the power button and the five LinearLayout buttons; the slide
 * pad uses its own anonymous listener instead.
 */
public class ControllerFragment extends Fragment implements View.OnTouchListener, View.OnLongClickListener {
    private static final String TAG = "ControllerFragment";
    private ImageView ivUp, ivDown, ivLeft, ivRight, ivEnter, tipClick, tipSlide;
    private ImageView ivPower;
    private LinearLayout ivHome, ivBack, ivMenu, ivVolumeUp, ivVolumeDown;
    /**
     * Called when the Bluetooth icon is tapped while Bluetooth is disconnected and a saved address
     * exists.
     */
    private SendSelfInfo sendSelfInfo;
    private DetachCallback mDetachCallback;
    /**
     * Duration value passed to VibrateHelp.vSimple on each button press, at the start of each pad
     * touch, and periodically during pad holds.
     */
    private final int VIBRATE_TIME = 60;

    /**
     * The given SendSelfInfo is used as is; the no-argument constructor builds one that forwards
     * to the host activity instead.
     */
    public ControllerFragment(SendSelfInfo sendSelfInfo) {
        this.sendSelfInfo = sendSelfInfo;
    }

    //无参构造函数：GuideActivity 和系统重建 Fragment 时使用，重新发送信息交给实现了 SendSelfInfo 的宿主 Activity
    public ControllerFragment() {
        // getActivity() is looked up at each call, not at construction. If the fragment is
        // detached (null) or the host does not implement SendSelfInfo, the instanceof test fails
        // and nothing is sent.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "-------onCreateView");
        return inflater.inflate(R.layout.fragment_controller, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "-------onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "-------onStart");
        // Both starters create a thread only when the field is null. onPause nulls both fields, so
        // each onStart after a pause brings up fresh threads.
        startSendThread();
        startLongPressThread();
        // initView returns at once while isInitView is set, so views and listeners are bound once
        // per view hierarchy.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handing mHandler to ProtMsgCMD again on each resume; the only message this fragment acts
        // on is the 300 dialog timeout.
        ProtMsgCMD.initHandler(mHandler);
        // initTouchListener also runs inside initView on the first start. Each call rebinds the
        // pad listener, but the polling thread is started only if none exists.
        initTouchListener();
        Log.i(TAG, "-------onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG, "onPause: ");
        // After this, the next sendProtocolCMDNew call or onStart creates a new send thread.
        interruptSendThread();
        if(longPressThread != null){
            // isLongPress is cleared as well as the thread being interrupted, so a repeat thread
            // started in the next onStart does not resume repeating a key held before the pause.
            isLongPress = false;
            longPressThread.interrupt();
            longPressThread = null;
        }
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
        // Cleared so the next onStart looks up the views again in the new hierarchy instead of
        // keeping references to the destroyed one.
        isInitView = false;
        Log.i(TAG, "-------onDestroyView");
        if (touchListenerThread != null) {
            touchListenerThread.interrupt();
            touchListenerThread = null;
        }
        // Setting isShutdown also ends the polling loop and any wait inside dealwithKeyEvent, both
        // of which check it on every pass.
        isShutdown = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "-------onDetach");
    }

    /**
     * Guards initView; set at its end and cleared in onDestroyView.
     */
    private boolean isInitView = false;

    private void initView() {
        if (isInitView) {
            return;
        }

        ivUp = requireView().findViewById(R.id.iv_up);
        ivDown = requireView().findViewById(R.id.iv_down);
        ivLeft = requireView().findViewById(R.id.iv_left);
        ivRight = requireView().findViewById(R.id.iv_right);
        ivEnter = requireView().findViewById(R.id.iv_enter);
        tipClick = requireView().findViewById(R.id.tip_click);
        tipSlide = requireView().findViewById(R.id.tip_slide);
        // All five pad indicators start hidden; showView reveals at most one at a time during a
        // touch.
        ivUp.setVisibility(View.INVISIBLE);
        ivDown.setVisibility(View.INVISIBLE);
        ivLeft.setVisibility(View.INVISIBLE);
        ivRight.setVisibility(View.INVISIBLE);
        ivEnter.setVisibility(View.INVISIBLE);

        ivPower = requireView().findViewById(R.id.iv_power);
        ivHome = requireView().findViewById(R.id.iv_home);
        ivBack = requireView().findViewById(R.id.iv_back);
        ivMenu = requireView().findViewById(R.id.iv_menu);
        ivVolumeUp = requireView().findViewById(R.id.iv_volume_up);
        ivVolumeDown = requireView().findViewById(R.id.iv_volume_down);

        // Only the power button and the LinearLayout buttons are bound to this fragment's
        // onTouch/onLongClick; getKeyCode turns their ids into key codes.
        ivPower.setOnTouchListener(this);
        ivPower.setOnLongClickListener(this);
        LinearLayout[] linearLayouts = new LinearLayout[]{ivHome, ivBack, ivMenu, ivVolumeUp, ivVolumeDown};
        for (int i = 0; i < linearLayouts.length; i++) {
            linearLayouts[i].setOnTouchListener(this);
            linearLayouts[i].setOnLongClickListener(this);
        }

        initTouchListener();
        initView_Ble();
        isInitView = true;
    }

    /**
     * Stays null until initView_Ble runs, which is why iv_bluetoothSetSelected checks for null.
     */
    private ImageView iv_bluetooth = null;

    private void initView_Ble1() {
        iv_bluetooth = requireView().findViewById(R.id.iv_bluetooth);
        iv_bluetooth.setVisibility(View.VISIBLE);
        iv_bluetooth.setSelected(MainActivity.gBleConnected);
        iv_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWifiLink()) {//当前是wifi传输，停止wifi传输
                    WifiProxyForClient.getInstance().onDestroy();
                } else {

                    if (MainActivity.gBleConnected) {//开启处理动画，并开始处理，断开蓝牙
                        showHandleing(R.string.handling);
                        MainActivity.gLeProxy.disconnect(MainActivity.gBleAddress);
                    } else {//开启处理动画，并开始处理，连接蓝牙
                        if (!"".equals(MainActivity.gBleAddress)) {
                            showHandleing(R.string.handling);
                            MainActivity.gLeProxy.connect(MainActivity.gBleAddress, false);
                        } else {
                            getActivity().setResult(ScreenFragment.RESULT_RESCAN, null);
                            getActivity().finish();
                        }
                    }
                }
            }
        });

        LiveDatabus.getInstance().with("bleStatus", Boolean.class).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                closeHandleing();//关闭等待动画
                iv_bluetooth.setSelected(aBoolean);//根据当前蓝牙是否连接来设置蓝牙图标的选中情况
                if (aBoolean) {//蓝牙已连接，请求握手动作
                    ProtMsgCMD.initHandler(mHandler);
                }
            }
        });
    }

    /**
     * Lets a caller update the icon state; before the view is set up this does nothing.
     */
    public void iv_bluetoothSetSelected(boolean connected) {
        if (iv_bluetooth != null) {
            iv_bluetooth.setSelected(connected);
        }
    }

    private void initView_Ble() {
        iv_bluetooth = requireView().findViewById(R.id.iv_bluetooth);
        iv_bluetooth.setVisibility(View.VISIBLE);
        iv_bluetooth.setSelected(MainActivity.gBleConnected);
        iv_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wi-Fi takes priority: if the Wi-Fi link is up, a tap only tears down the Wi-Fi
                // proxy and leaves Bluetooth alone.
                if (isWifiLink()) {//当前是wifi传输，停止wifi传输
                    WifiProxyForClient.getInstance().onDestroy();
                } else {
                    if (MainActivity.gBleConnected) {//当前蓝牙已连接，断开蓝牙
                        //开启处理动画，并开始处理，断开蓝牙
                        showHandleing(R.string.handling);
                        // Cleared before disconnecting so the icon deselects at once, before
                        // the bleStatus observer below hears of it.
                        MainActivity.gBleConnected = false;
                        iv_bluetooth.setSelected(MainActivity.gBleConnected);
                        MainActivity.gLeProxy.disconnect(MainActivity.gBleAddress);
                        GuideTwoActivity.BleDisconnectTips = 2;
                        Log.i(TAG, "onClick: 断开蓝牙");
                    } else {
                        if (!"".equals(MainActivity.gBleAddress)) {//已存在蓝牙设备
                            // No connection is opened here; the request goes to sendSelfInfo,
                            // which for the no-argument constructor is the host activity.
                            sendSelfInfo.sendInfo();
                        } else {
                            // No saved address: the activity finishes with RESULT_RESCAN.
                            getActivity().setResult(ScreenFragment.RESULT_RESCAN, null);
                            getActivity().finish();
                        }
                    }
                }
            }
        });

        // Bound to this fragment's lifecycle. Any status change closes the loading dialog and
        // sets the icon; only true passes mHandler to ProtMsgCMD again.
        LiveDatabus.getInstance().with("bleStatus", Boolean.class).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                closeHandleing();//关闭等待动画
                iv_bluetooth.setSelected(aBoolean);
                if (aBoolean) {//蓝牙已连接，请求握手动作
                    ProtMsgCMD.initHandler(mHandler);
                }
            }
        });
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the fragment. What 300 is sent for here is the timeout that showHandleing posts.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 300://超时关闭
                    closeHandleing();
                    break;
            }
        }
    };

    /**
     * At most one dialog is referenced at a time; showHandleing closes the previous one before
     * replacing it.
     */
    private LoadingDialog loadingDialog;

    /**
     * show动画
     */
    private void showHandleing(int rid) {
        //清除上次的动画
        closeHandleing();
        //开启处理动画
        loadingDialog = new LoadingDialog(getActivity(), getResources().getString(rid));
        // Example: a tap at t=0 shows the dialog. A bleStatus change at 1.2 s closes it then;
        // otherwise message 300 closes it at 3 s.
        loadingDialog.show();
        //设置动画超时
        mHandler.sendEmptyMessageDelayed(300, 3000);
    }

    /**
     * close
     */
    private void closeHandleing() {
        // The null check covers a bleStatus change or a timeout that arrives before any dialog was
        // ever shown.
        if (loadingDialog != null) {
            loadingDialog.close();
        }
    }

    /**
     * 判断wifi连接不
     *
     * @return true wifi连接 false wifi断开
     */
    private boolean isWifiLink() {
        // Consulted on every Bluetooth icon tap, before any Bluetooth state.
        return WifiProxyForClient.getInstance().isConnect();
    }

    /**
     * Single polling thread for the slide pad; started in initTouchListener and stopped in
     * onDestroyView or onDestroyFragment.
     */
    private Thread touchListenerThread = null;

    /**
     * A value of -1 means no value yet. moveX and moveY are reset to -1 on each ACTION_DOWN, so a
     * touch with no MOVE event reads as a center tap in dealwithKeyEvent.
     */
    private int downX = -1, downY = -1, moveX = -1, moveY = -1;//起点坐标，移动坐标
    /**
     * Each entry is {key code, action, 0}, the same values onTouch sends for the buttons.
     */
    private final int[] CENTER_PRESS = new int[]{KeyEvent.KEYCODE_DPAD_CENTER, MotionEvent.ACTION_DOWN, 0};//确定键
    private final int[] CENTER_LIFT = new int[]{KeyEvent.KEYCODE_DPAD_CENTER, MotionEvent.ACTION_UP, 0};
    private final int[] UP_PRESS = new int[]{KeyEvent.KEYCODE_DPAD_UP, MotionEvent.ACTION_DOWN, 0};//上
    private final int[] UP_LIFT = new int[]{KeyEvent.KEYCODE_DPAD_UP, MotionEvent.ACTION_UP, 0};
    private final int[] DOWN_PRESS = new int[]{KeyEvent.KEYCODE_DPAD_DOWN, MotionEvent.ACTION_DOWN, 0};//下
    private final int[] DOWN_LIFT = new int[]{KeyEvent.KEYCODE_DPAD_DOWN, MotionEvent.ACTION_UP, 0};
    private final int[] LEFT_PRESS = new int[]{KeyEvent.KEYCODE_DPAD_LEFT, MotionEvent.ACTION_DOWN, 0};//左
    private final int[] LEFT_LIFT = new int[]{KeyEvent.KEYCODE_DPAD_LEFT, MotionEvent.ACTION_UP, 0};
    private final int[] RIGHT_PRESS = new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, MotionEvent.ACTION_DOWN, 0};//右
    private final int[] RIGHT_LIFT = new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, MotionEvent.ACTION_UP, 0};
    /**
     * Indexed by getKeyEvent's result 0..3 (up, down, left, right); showView uses the same
     * numbering for its arrows.
     */
    private int[][][] keyEventList = null;//上下左右触发
    private View ivStatus;
    /**
     * Written by the UI thread in the pad listener and read by the polling thread, which uses it
     * both to start and to end dealwithKeyEvent.
     */
    private boolean isDown = false;
    /**
     * Once a hold past 500 ms has moved at least 100 px, this stays true for the rest of the
     * gesture. From then on, direction keys continue even if the finger comes back within 100 px
     * of the start. It is cleared on lift.
     */
    private boolean isSliding = false;

    private void initTouchListener() {
        // Rebuilt on each call from the final arrays above; the contents are the same every time.
        keyEventList = new int[][][]{{UP_PRESS, UP_LIFT}, {DOWN_PRESS, DOWN_LIFT}, {LEFT_PRESS, LEFT_LIFT}, {RIGHT_PRESS, RIGHT_LIFT}};
        ivStatus = requireView().findViewById(R.id.view_sliding_box_view);
        ivStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i(TAG, "onTouch: ACTION_DOWN (" + event.getX() + "," + event.getY() + ")");
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        moveX = -1;
                        moveY = -1;
                        isDown = true;
                        // The center indicator (4) shows on every touch down until a move crosses
                        // the 100 px threshold.
                        showView(4);
                        Log.i(TAG, "onTouch: (" + event.getX() + "," + event.getY() + ") (" + v.getWidth() + "," + v.getHeight() + ")");
                        // The hint images stay hidden while the finger is down and reappear on
                        // lift or cancel.
                        tipClick.setVisibility(View.GONE);
                        tipSlide.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.i(TAG, "onTouch: ACTION_MOVE (" + event.getX() + "," + event.getY() + ")");
                        moveX = (int) event.getX();
                        moveY = (int) event.getY();
                        // Example: a down at (200,300) and a move to (350,320) gives |150| ≥ 100.
                        // getKeyEvent returns 3, and the right arrow shows. Smaller moves keep the
                        // center indicator unless isSliding is already set.
                        if (Math.abs(moveX - downX) >= 100 || Math.abs(moveY - downY) >= 100 || isSliding) {
                            showView(getKeyEvent(downX, downY, moveX, moveY));
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        Log.i(TAG, "onTouch: ACTION_UP (" + event.getX() + "," + event.getY() + ")");
                        isDown = false;
                        // Clearing isDown is the signal that dealwithKeyEvent waits for before it
                        // sends the lift or the final tap or swipe keys.
                        hideView();
                        isSliding = false;
                        tipClick.setVisibility(View.VISIBLE);
                        tipSlide.setVisibility(View.VISIBLE);
                        break;
                }
                // Returning true consumes ACTION_DOWN, so this listener keeps receiving the MOVE
                // and UP events of the same gesture.
                return true;
            }
        });

        // Later calls only rebind the listener; the existing polling thread keeps running.
        if (touchListenerThread == null) {
            // onDestroyView set isShutdown; a new view needs the loop running again.
            isShutdown = false;
            touchListenerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!isShutdown) {//需要异常退出
                            // The loop polls isDown about every millisecond. dealwithKeyEvent
                            // returns only after isDown clears or isShutdown is set, so a held
                            // touch is handled by a single call.
                            Thread.sleep(1);
                            if (isDown){
                                dealwithKeyEvent();
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt, from onDestroyView or onDestroyFragment, lands here and
                        // ends the thread.
                        e.printStackTrace();
                    }
                }
            });
            touchListenerThread.start();
        }
    }

    /**
     * Shared stop flag for the polling loop and for dealwithKeyEvent; onDestroyView sets it and
     * initTouchListener clears it before starting a new thread.
     */
    private boolean isShutdown = false;//关闭按键监听

    /**
     * Hides all five indicators first, so exactly one shows for 0..4; any other value leaves all
     * of them hidden.
     */
    private void showView(int key) {
        hideView();
        switch (key) {
            case 0:
                ivUp.setVisibility(View.VISIBLE);
                break;
            case 1:
                ivDown.setVisibility(View.VISIBLE);
                break;
            case 2:
                ivLeft.setVisibility(View.VISIBLE);
                break;
            case 3:
                ivRight.setVisibility(View.VISIBLE);
                break;
            case 4:
                ivEnter.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void hideView() {
        ivUp.setVisibility(View.INVISIBLE);
        ivDown.setVisibility(View.INVISIBLE);
        ivLeft.setVisibility(View.INVISIBLE);
        ivRight.setVisibility(View.INVISIBLE);
        ivEnter.setVisibility(View.INVISIBLE);
    }
    /**
     * Runs on the polling thread for one pad gesture. It first waits, then branches on how long
     * the finger has been down. Within 500 ms, nothing is sent until release, then a single tap or
     * swipe goes out as a press and a lift. After 500 ms, presses repeat on every pass until
     * release, which sends the lift.
     */
    private void dealwithKeyEvent() throws InterruptedException {
        Log.i(TAG, "dealwithKeyEvent: 进入函数");
        long startTime = System.currentTimeMillis();
        long nowTime;
        Log.i(TAG, "dealwithKeyEvent: 刷新时间");
        // One vibration marks the start of each gesture, whatever it turns out to be.
        VibrateHelp.vSimple(getActivity(), VIBRATE_TIME);
        // When the counter is 0, a vibration fires and the counter resets to 10. So after the
        // first repeat, 10 quiet repeats pass before the next vibration, which is one every 11th
        // repeat.
        int vibrateCountLong = 0;//长按震动间隔计数
        while (!isShutdown) {
            Thread.sleep(1);
            nowTime = System.currentTimeMillis();
            // 500 ms is the boundary between a tap or swipe (decided on release) and a hold (sent
            // while held).
            if (nowTime - startTime < 500) {//短按动作
                // A swipe needs at least one MOVE and a 100 px change on either axis. While the
                // finger is still down, this branch sends nothing and the loop keeps waiting.
                if((moveX != -1 || moveY != -1) && (Math.abs(moveX - downX) >= 100 || Math.abs(moveY - downY) >= 100)){//滑动触发键值
                    if (!isDown){
                        int[][] keyEvent = keyEventList[getKeyEvent(downX, downY, moveX, moveY)];
                        Log.i(TAG, "dealwithKeyEvent: 滑动键");
                        // The press and lift are queued about 10 ms apart, and the direction comes
                        // from the last recorded move position.
                        sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEvent[0]);
                        Thread.sleep(10);
                        Log.i(TAG, "dealwithKeyEvent: 松开滑动键");
                        sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEvent[1]);
                        return;
                    }
                }else {//点击触发确定键
                    if (!isDown){//确定键
                        sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", CENTER_PRESS);
                        Log.i(TAG, "dealwithKeyEvent: 确定键");
                        Thread.sleep(10);
                        Log.i(TAG, "dealwithKeyEvent: 松开确定键");
                        sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", CENTER_LIFT);
                        return;
                    }
                }
            } else {//长按动作
                // The direction is recomputed on every pass from the current moveX and moveY, so
                // the finger can change direction mid-hold. Each pass queues one press and then
                // sleeps 10 ms.
                if((moveX != -1 || moveY != -1) && (Math.abs(moveX - downX) >= 100 || Math.abs(moveY - downY) >= 100 || isSliding)){
                    isSliding = true;
                    int[][] keyEvent = keyEventList[getKeyEvent(downX, downY, moveX, moveY)];
                    Log.i(TAG, "dealwithKeyEvent: 长按滑动键");
                    sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEvent[0]);
                    if (vibrateCountLong == 0) {
                        VibrateHelp.vSimple(getActivity(), VIBRATE_TIME);
                        vibrateCountLong = 10;
                    } else {
                        vibrateCountLong--;
                    }
                    Thread.sleep(10);
                    if (!isDown){
                        Log.i(TAG, "dealwithKeyEvent: 松开长按滑动键");
                        // The lift uses the direction of the last pass, which can differ from the
                        // first direction repeated.
                        sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEvent[1]);
                        return;
                    }
                }
                else {
                    Log.i(TAG, "dealwithKeyEvent: 长按确定键");
                    sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", CENTER_PRESS);
                    if (vibrateCountLong == 0) {
                        VibrateHelp.vSimple(getActivity(), VIBRATE_TIME);
                        vibrateCountLong = 10;
                    } else {
                        vibrateCountLong--;
                    }
                    Thread.sleep(10);
                    if (!isDown){
                        Log.i(TAG, "dealwithKeyEvent: 松开长按确定键");
                        sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", CENTER_LIFT);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 获取滑动方向
     *
     * @return 0 1 2 3 依次表示up down left right
     */
    private int getKeyEvent(int downX, int downY, int moveX, int moveY) {
        // Screen y grows downward, so a negative difY means up. Ties go to the vertical branch.
        // Example: difX=50 and difY=-50 give |50|>|50|, which is false, so up (0) is returned;
        // zero movement on both axes returns down (1).
        int difX = moveX - downX;
        int difY = moveY - downY;

        if (Math.abs(difX) > Math.abs(difY)) {
            if (difX > 0) {
                Log.i(TAG, "getKeyEvent: 右键");
                return 3;
            } else {
                Log.i(TAG, "getKeyEvent: 左键");
                return 2;
            }
        } else {
            if (difY < 0) {
                Log.i(TAG, "getKeyEvent: 上键");
                return 0;
            } else {
                Log.i(TAG, "getKeyEvent: 下键");
                return 1;
            }
        }
    }

    /**
     * Created in onStart or lazily by sendProtocolCMDNew; shut down and nulled in onPause and
     * onDestroyFragment.
     */
    private SendThread mSendThread = null;

    private void startSendThread() {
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
     * The thread is shut down, interrupted and dropped, so the next send creates a fresh one.
     */
    private void interruptSendThread() {
        if (mSendThread != null) {
            mSendThread.shutdownThread();
            mSendThread.interrupt();
            mSendThread = null;
        }
    }

    /**
     * Called from the UI thread, the polling thread and the long-press thread. Each call queues
     * one SimpleProtocolCMDWithMulParams built from the format and the three ints, creating a send
     * thread first if none exists. Example: a home press queues the format with {KEYCODE_HOME, 0,
     * 0}. The result is true in every case.
     */
    private boolean sendProtocolCMDNew(String format, int[] args) {
        if (mSendThread == null){
            mSendThread = new SendThread();
            mSendThread.start();
        }
        if (mSendThread != null) {
            mSendThread.pushSendMessage(new SimpleProtocolCMDWithMulParams(format, args));
        }
        return true;
    }

    /**
     * Stops all three worker threads in one call, the same work that onPause and onDestroyView do
     * together.
     */
    public void onDestroyFragment() {
        Log.i(TAG, "onDestroyFragment: ");
        interruptSendThread();
        if(longPressThread != null){
            isLongPress = false;
            longPressThread.interrupt();
            longPressThread = null;
        }
        if (touchListenerThread != null) {
            touchListenerThread.interrupt();
            touchListenerThread = null;
        }
        isShutdown = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The third element stays 0, matching the pad arrays.
        int[] keyEvent = new int[3];
        if (v == null) {
            return false;
        }
        int key = getKeyCode(v);
        Log.d(TAG, "onTouch: " + key + " ,key:" + event.getAction());
        // -1 means the view's id is not one getKeyCode knows, so the event is left entirely to the
        // view.
        if (key == -1)
            return false;

        // A vibration fires only on ACTION_DOWN, not on the matching lift.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            VibrateHelp.vSimple(getActivity(), VIBRATE_TIME);

        keyEvent[0] = key;

        // Only ACTION_DOWN (0) and ACTION_UP (1) are sent as the action, a CANCEL as a lift; MOVE
        // sends nothing. All clear isLongPress, so lifting a finger after a long click ends the
        // repeats.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isLongPress = false;
            // Example: touching the power button queues {KEYCODE_POWER, 0, 0}; lifting or
            // cancelling queues {KEYCODE_POWER, 1, 0}.
            keyEvent[1] = event.getAction() == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_UP : event.getAction();
            sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEvent);
        }
        // Returning false leaves the touch to the view's own handling, which is what lets the
        // long-click listener fire during a hold.
        return false;
    }

    /**
     * Each recognised view id maps to one key code, and any other id gives -1. The voice key and
     * the volume keys use the raw numbers 142, 141 and 140 as they stand. The volume keys use
     * their raw numbers only when MainActivity.mIs4K is set; otherwise they use the standard
     * volume codes.
     */
    private int getKeyCode(View v) {

        int key = -1;
        if (v.getId() == R.id.iv_center) {
            key = KeyEvent.KEYCODE_DPAD_CENTER;//确定键

        } else if (v.getId() == R.id.iv_up) {
            key = KeyEvent.KEYCODE_DPAD_UP;//上

        } else if (v.getId() == R.id.iv_down) {
            key = KeyEvent.KEYCODE_DPAD_DOWN;//下

        } else if (v.getId() == R.id.iv_left) {
            key = KeyEvent.KEYCODE_DPAD_LEFT;//左

        } else if (v.getId() == R.id.iv_right) {
            key = KeyEvent.KEYCODE_DPAD_RIGHT;//右

        } else if (v.getId() == R.id.iv_power) {
            key = KeyEvent.KEYCODE_POWER;//电源

        } else if (v.getId() == R.id.iv_voice) {
            key = 142;//语音

        } else if (v.getId() == R.id.iv_home) {
            key = KeyEvent.KEYCODE_HOME;//主页

        } else if (v.getId() == R.id.iv_back) {
            key = KeyEvent.KEYCODE_BACK;//返回

        } else if (v.getId() == R.id.iv_menu) {
            key = KeyEvent.KEYCODE_MENU;//菜单

        } else if (v.getId() == R.id.iv_volume_up) {
            key = MainActivity.mIs4K ? 141 : KeyEvent.KEYCODE_VOLUME_UP;//音量加

        } else if (v.getId() == R.id.iv_volume_down) {
            key = MainActivity.mIs4K ? 140 : KeyEvent.KEYCODE_VOLUME_DOWN;//音量减

        }
        return key;
    }

    @Override
    public boolean onLongClick(View v) {
        // The press {key, 0, 0} is queued once here, straight away. The long-press thread then
        // repeats it until onTouch clears isLongPress on lift or cancel.
        int[] keyEvent = new int[3];
        int key = getKeyCode(v);
        if(key == -1){
            return  false;
        }

        keyEvent[0] = key;
        // key is written before isLongPress. Because both fields are volatile, the repeat thread
        // that sees the flag set also sees this key.
        this.key = key;
        isLongPress = true;
        sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEvent);
        return false;
    }

    /**
     * Both fields are volatile because the UI thread writes them and the long-press thread reads
     * them.
     */
    private volatile int key = -1;
    private volatile boolean isLongPress = false;
    private Thread longPressThread = null;
    /**
     * While isLongPress is set, queues a press of key every 200 ms; only presses are sent, and the
     * lift comes from onTouch on ACTION_UP or ACTION_CANCEL. Created only while longPressThread is null; onPause and
     * onDestroyFragment interrupt and drop it.
     */
    private void startLongPressThread(){
        if(longPressThread == null){
            longPressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // An interrupt that arrives outside sleep ends the loop here; one that arrives
                    // during sleep ends it through the catch below.
                    while (!Thread.currentThread().isInterrupted()) {
                        if (isLongPress) {
                            // Each repeat is a press only. Example: holding home queues
                            // {KEYCODE_HOME, 0, 0} roughly every 200 ms.
                            int[] keyEvent = new int[3];
                            keyEvent[0] = key;
                            sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEvent);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            });
            longPressThread.start();
        }
    }

    public interface SetIsCanScrollCallback {
        void setIsCanScroll(boolean isCanScroll);
    }

    public interface DetachCallback {
        void Detach();
    }
}
