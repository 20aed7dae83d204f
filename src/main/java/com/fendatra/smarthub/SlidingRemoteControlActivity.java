/*
 * Turns touches on a remote-control screen into "KEY_EVENT=key,type,0" commands handed to a
 * SendThread through pushSendMessage. On the sliding pad, the UI-thread listener only records the
 * down and move coordinates, toggles isDown and shows the matching arrow. A polling worker thread
 * then runs dealwithKeyEvent, which uses elapsed time and drag distance to send a center or
 * direction key, once for a tap or repeatedly for a hold. The power, home, back, menu and volume
 * buttons send press and lift from onTouch, while onLongClick raises isLongPress so a second
 * thread repeats the press. onDestroy stops the threads through isShutdown and interrupts.
 */
package com.fendatra.smarthub;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendatra.smarthub.util.SimpleProtocolCMDWithMulParams;
import com.fendatra.smarthub.util.VibrateHelp;

/**
 * The activity itself is the touch and long-click listener for power and the five LinearLayout
 * buttons; the sliding pad gets its own anonymous listener.
 */
public class SlidingRemoteControlActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener {

    private static final String TAG = "RemoteControlActivity";
    private ImageView ivUp,ivDown,ivLeft,ivRight,ivPower;
    private View ivStatus;
    private LinearLayout ivHome,ivBack,ivMenu,ivVolumeUp,ivVolumeDown;

    /**
     * Duration passed to VibrateHelp.vSimple on each button press, at the start of each pad
     * gesture and on every eleventh repeat of a pad hold.
     */
    private final int VIBRATE_TIME = 60;
    //是否按下
    private boolean isDown = false;

    /**
     * Pad coordinates in view pixels, written on the UI thread and read by the worker; ACTION_DOWN
     * resets moveX and moveY to -1, which dealwithKeyEvent reads as no move yet.
     */
    private int downX = -1;
    private int downY = -1;
    private int moveX = -1;
    private int moveY = -1;


    //是否退出
    private boolean isShutdown = false;

    private Thread touchListenerThread = null;

    /**
     * Each array is {key code, action, 0}, with action 0 for press and 1 for lift, matching
     * MotionEvent.ACTION_DOWN and ACTION_UP; 23 and 19 to 22 are the Android DPAD center, up,
     * down, left and right codes.
     */
    private final int[] CENTER_PRESS = {23, 0, 0};
    private final int[] CENTER_LIFT = {23, 1, 0};
    private final int[] UP_PRESS = {19, 0, 0};
    private final int[] UP_LIFT = {19, 1, 0};
    private final int[] DOWN_PRESS = {20, 0, 0};
    private final int[] DOWN_LIFT = {20, 1, 0};
    private final int[] LEFT_PRESS = {21, 0, 0};
    private final int[] LEFT_LIFT = {21, 1, 0};
    private final int[] RIGHT_PRESS = {22, 0, 0};
    private final int[] RIGHT_LIFT = {22, 1, 0};
    private int[][][] keyEventList = null;//存放上下左右四个方向的按下/抬起键值对

    private SendThread mSendThread = null; //发送数据线程
    //是否子线程长按
    private volatile boolean isLongPress = false;
    /**
     * Key code the long-press thread repeats; onLongClick sets it before it raises isLongPress.
     */
    private volatile int key = -1;
    private Thread longPressThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sliding_remote_control);
        startSendThread();
        startLongPressThread();
        initView();

    }



    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.remote_control);

        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        ivUp = (ImageView) findViewById(R.id.iv_up);
        ivDown = (ImageView) findViewById(R.id.iv_down);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);

        ivUp.setVisibility(View.INVISIBLE);
        ivDown.setVisibility(View.INVISIBLE);
        ivLeft.setVisibility(View.INVISIBLE);
        ivRight.setVisibility(View.INVISIBLE);


        ivPower = (ImageView) findViewById(R.id.iv_power);
        ivHome = (LinearLayout) findViewById(R.id.iv_home);
        ivBack = (LinearLayout) findViewById(R.id.iv_back);
        ivMenu = (LinearLayout) findViewById(R.id.iv_menu);
        ivVolumeUp = (LinearLayout) findViewById(R.id.iv_volume_up);
        ivVolumeDown = (LinearLayout) findViewById(R.id.iv_volume_down);

        ivPower.setOnTouchListener(this);
        ivPower.setOnLongClickListener(this);
        // Home, back, menu and both volume buttons share this activity's onTouch and onLongClick,
        // as power does.
        LinearLayout[] arr = new LinearLayout[]{ivHome, ivBack, ivMenu, ivVolumeUp, ivVolumeDown};
        for (int i = 0;i < arr.length;i++) {
            arr[i].setOnTouchListener(this);
            arr[i].setOnLongClickListener(this);
        }

        initTouchListener();
    }

    private void initTouchListener() {
        // Rows are {press, lift} pairs indexed by getKeyEvent's result: 0 up, 1 down, 2 left, 3
        // right. Reordering them would send the wrong arrow.
        keyEventList = new int[][][]{{UP_PRESS, UP_LIFT}, {DOWN_PRESS, DOWN_LIFT},
                {LEFT_PRESS, LEFT_LIFT}, {RIGHT_PRESS, RIGHT_LIFT}};
        ivStatus = findViewById(R.id.view_sliding_box_view);
        ivStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i(TAG, "onTouch: ACTION_DOWN (" + event.getX() + "," + event.getY() + ")");
                        downX = (int)event.getX();
                        downY = (int)event.getY();
                        moveX = -1;
                        moveY = -1;

                        // This flag wakes the worker thread below. The dealwithKeyEvent call it
                        // makes keeps running until ACTION_UP or ACTION_CANCEL clears the flag.
                        isDown = true;
                        Log.i(TAG, "onTouch: (" + event.getX() + "," + event.getY() + ") (" + v.getWidth() + "," + v.getHeight() + ")");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        Log.i(TAG, "onTouch: ACTION_UP (" + event.getX() + "," + event.getY() + ")");
                        isDown = false;
                        hideView();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.i(TAG, "onTouch: ACTION_MOVE (" + event.getX() + "," + event.getY() + ")");
                        moveX = (int)event.getX();
                        moveY = (int)event.getY();
                        // Uses the same 100-pixel box as dealwithKeyEvent, so the highlighted
                        // arrow follows the direction it would pick for this drag.
                        if (Math.abs(moveX - downX) < 100 && Math.abs(moveY - downY) < 100) {//移动距离太小，视为没有移动
                            hideView();
                        } else {
                            int nKeyEvent = getKeyEvent(downX, downY, moveX, moveY);
                            showView(nKeyEvent);
                        }
                        break;
                }
                // Returning true keeps the pad receiving the MOVE and UP events of the gesture.
                return true;
            }
        });

        //创建处理子线程
        if (touchListenerThread == null) {
            // Polls isDown about every millisecond. dealwithKeyEvent blocks until the finger
            // lifts, and isDown is false by then, so each gesture is handled once. An interrupt
            // during a sleep ends the loop.
            touchListenerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!isShutdown) {
                            Thread.sleep(1);
                            if (isDown) {
                                dealwithKeyEvent();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            touchListenerThread.start();
        }
    }

    /**
     * 显示对应方向的箭头，其余箭头隐藏
     * 方向：0上、1下、2左、3右
     */
    private void showView(int direction) {
        // Clears all four first so at most one arrow is visible; an index outside 0 to 3 leaves
        // all of them hidden.
        hideView();
        switch (direction) {
            // 上、下、左、右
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
        }
    }

    private void hideView() {
        ivUp.setVisibility(View.INVISIBLE);
        ivDown.setVisibility(View.INVISIBLE);
        ivLeft.setVisibility(View.INVISIBLE);
        ivRight.setVisibility(View.INVISIBLE);
    }

    /**
     * 子线程中处理滑动区域的按键：0.5秒内抬起视为短按，否则视为长按并间断性发送按下事件，
     * 手指抬起时发送对应的抬起事件。
     */
    private void dealwithKeyEvent() throws InterruptedException {
        Log.i(TAG, "dealwithKeyEvent: 进入函数");
        // beforeTime marks the start of the gesture; its first 500 ms decide between tap and hold.
        long beforeTime = System.currentTimeMillis();
        long middleTime = 500; //判断是否长按的中间值：0.5s
        int onceTag = 0;//0代表长按时还没有发送过滑动键
        int vibrateCount = 0;//长按时震动的间隔计数
        Log.i(TAG, "dealwithKeyEvent: 刷新时间");

        VibrateHelp.vSimple(SlidingRemoteControlActivity.this, VIBRATE_TIME);

        while (!isShutdown) {
            Thread.sleep(1);
            // Short phase: nothing is sent while the finger is down. On lift the drag picks center
            // or an arrow, sent as press, a 10 ms pause, then lift. Example: down at (200,300),
            // moved to (200,180) and lifted within 500 ms gives y=-120, so index 0 and UP_PRESS
            // then UP_LIFT.
            if ((System.currentTimeMillis() - beforeTime) < middleTime) {
                int curMoveX = moveX;
                if ((curMoveX == -1 && moveY == -1) || (Math.abs(curMoveX - downX) < 100 && Math.abs(moveY - downY) < 100)) {//没有发生移动
                    if (!isDown) {
                        Log.i(TAG, "dealwithKeyEvent: 确定键");
                        sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", CENTER_PRESS);
                        Thread.sleep(10);
                        Log.i(TAG, "dealwithKeyEvent: 松开确定键");
                        sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", CENTER_LIFT);
                        return;
                    }
                    continue;
                }
                if (!isDown) {//四箭头
                    int[][] keyEventPair = keyEventList[getKeyEvent(downX, downY, moveX, moveY)];
                    Log.i(TAG, "dealwithKeyEvent: 滑动键");
                    sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEventPair[0]);
                    Thread.sleep(10);
                    Log.i(TAG, "dealwithKeyEvent: 松开滑动键");
                    sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEventPair[1]);
                    return;
                }
                continue;
            }
            //长按
            int curMoveX = moveX;
            // onceTag lets a small drag count as center only until a direction has been sent;
            // after that the loop stays on the direction branch even if the finger comes back near
            // the start, and getKeyEvent picks from that small offset.
            if ((curMoveX == -1 && moveY == -1) || (Math.abs(curMoveX - downX) < 100 && Math.abs(moveY - downY) < 100 && onceTag == 0)) {//没有发生移动
                Log.i(TAG, "dealwithKeyEvent: 长按确定键");
                sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", CENTER_PRESS);
                // vibrateCount starts at 0, so the first repeat vibrates and the next ten pass
                // silently: vibration falls on repeats 1, 12, 23 and so on.
                if (vibrateCount == 0) {
                    VibrateHelp.vSimple(SlidingRemoteControlActivity.this, VIBRATE_TIME);
                    vibrateCount = 10;
                } else {
                    vibrateCount--;
                }
                Thread.sleep(10);
                if (!isDown) {
                    Log.i(TAG, "dealwithKeyEvent: 松开长按确定键");
                    sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", CENTER_LIFT);
                    return;
                }
                continue;
            }
            int[][] keyEventPair = keyEventList[getKeyEvent(downX, downY, moveX, moveY)];
            Log.i(TAG, "dealwithKeyEvent: 长按滑动键");
            sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEventPair[0]);
            // Same one-in-eleven vibration cadence as the center branch, but the new count is
            // stored only while the finger is still down.
            int nextCount = vibrateCount - 1;
            if (vibrateCount == 0) {
                VibrateHelp.vSimple(SlidingRemoteControlActivity.this, VIBRATE_TIME);
                nextCount = 10;
            }
            Thread.sleep(10);
            if (!isDown) {
                Log.i(TAG, "dealwithKeyEvent: 松开长按滑动键");
                sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyEventPair[1]);
                return;
            }
            vibrateCount = nextCount;
            onceTag = 1;
        }
    }

    /**
     * 用来判断是那个keyevent
     */
    private int getKeyEvent(int x1, int y1, int x2, int y2) {
        // Picks the dominant axis of the drag; screen y grows downward, so negative y is up. Ties
        // go to the vertical branch, so x=120, y=120 gives 1 (down). Example: (200,300) to
        // (350,250) gives x=150, y=-50, so 3 (right).
        int x = x2 - x1;
        int y = y2 - y1;
        if (Math.abs(x) > Math.abs(y)) {
            if (x > 0) {
                Log.i(TAG, "getKeyEvent: 右键");
                return 3;
            } else {
                Log.i(TAG, "getKeyEvent: 左键");
                return 2;
            }
        } else {
            if (y < 0) {
                Log.i(TAG, "getKeyEvent: 上键");
                return 0;
            } else {
                Log.i(TAG, "getKeyEvent: 下键");
                return 1;
            }
        }
    }

    private void startSendThread() {
        mSendThread = new SendThread();
        mSendThread.start();
    }

    private void stopSendThread() {
        if (mSendThread != null) {
            mSendThread.setStopSend(true);
        }
    }

    private void interruptSendThread() {
        if (mSendThread != null) {
            mSendThread.shutdownThread();
            mSendThread.interrupt();
            mSendThread = null;
        }
    }

    /**
     * Creates and starts a new SendThread whenever none exists, including after
     * interruptSendThread has cleared it. The result is always true.
     */
    private boolean sendProtocolCMDNew(String protocolString, int[] params) {
        if (mSendThread == null) {
            mSendThread = new SendThread();
            mSendThread.start();
        }
        if (mSendThread != null) {
            //添加数据至消息队列
            mSendThread.pushSendMessage(new SimpleProtocolCMDWithMulParams(protocolString,params));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The interrupt ends the touch worker at its next sleep, and isShutdown stops both of its
        // loops as well.
        super.onDestroy();
        interruptSendThread();
        if (longPressThread != null) {
            isLongPress = false;
            // The long-press loop checks the interrupt flag and also returns if it is interrupted
            // while sleeping.
            longPressThread.interrupt();
            longPressThread = null;
        }

        if(touchListenerThread != null){
            touchListenerThread.interrupt();
            touchListenerThread = null;
        }
        isShutdown = true;
    }


    /**
     *
     *KEY_EVENT=%d,%d,%d --> "KEY_EVENT=key,type,Longtype"
     *
     *KEY_EVENT=23,0,0 --> 表示点击了确定键
     *
     *KEY_EVENT=23,1,0 --> 表示抬起了确定键
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(view == null) {
            return false;
        }
        // Buttons send only press (0) and lift (1); a CANCEL ends the press as a lift. Other
        // actions, such as MOVE, are dropped. The third field stays 0.
        int keyevent[] = {0,0,0};
        //客户端按键启动发送消息模块
        int key = getKeyCode(view);
        Log.d(TAG, "onTouch: " + key+" ,key:"+motionEvent.getAction());
        // Views that getKeyCode does not map send nothing and return false.
        if (key == -1)
            return false;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            VibrateHelp.vSimple(this, VIBRATE_TIME);
        }
        keyevent[0] = key;
        keyevent[1] = motionEvent.getAction() == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_UP : motionEvent.getAction();
        // Any DOWN, UP or CANCEL clears isLongPress to stop the repeating thread before this press
        // or lift is sent.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
            isLongPress = false;
            sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyevent);
        }
        // Returning false lets the view's own touch handling run, and that handling detects the
        // long press that calls onLongClick.
        return false;
    }

    /**
     * Maps a view id to an Android key code, or -1 for any other view. The volume buttons send F11
     * and F10 instead when MainActivity.mIs4K is true.
     */
    private int getKeyCode(View view) {
        int id = view.getId();
        if (id == R.id.iv_center) {
            return KeyEvent.KEYCODE_DPAD_CENTER;
        } else if (id == R.id.iv_up) {
            return KeyEvent.KEYCODE_DPAD_UP;
        } else if (id == R.id.iv_down) {
            return KeyEvent.KEYCODE_DPAD_DOWN;
        } else if (id == R.id.iv_left) {
            return KeyEvent.KEYCODE_DPAD_LEFT;
        } else if (id == R.id.iv_right) {
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (id == R.id.iv_power) {
            return KeyEvent.KEYCODE_POWER;
        } else if (id == R.id.iv_voice) {
            return KeyEvent.KEYCODE_F12;
        } else if (id == R.id.iv_home) {
            return KeyEvent.KEYCODE_HOME;
        } else if (id == R.id.iv_back) {
            return KeyEvent.KEYCODE_BACK;
        } else if (id == R.id.iv_menu) {
            return KeyEvent.KEYCODE_MENU;
        } else if (id == R.id.iv_volume_up) {
            return MainActivity.mIs4K?KeyEvent.KEYCODE_F11:KeyEvent.KEYCODE_VOLUME_UP;
        } else if (id == R.id.iv_volume_down) {
            return MainActivity.mIs4K?KeyEvent.KEYCODE_F10:KeyEvent.KEYCODE_VOLUME_DOWN;
        } else {
            return -1;
        }
    }

    /**
     * 开始长按，由子线程重复发送按下事件
     */
    @Override
    public boolean onLongClick(View view) {
        int keyevent[] = {0,0,0};
        int key = getKeyCode(view);
        if (key == -1)
            return false;
        keyevent[0] = key;
        // key is written before isLongPress, so the repeat thread reads the right code once it
        // sees the flag.
        this.key = key;
        isLongPress = true;
        // Sends one press itself; the thread then repeats {key,0,0} until onTouch clears
        // isLongPress.
        sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyevent);
        return false;
    }
    private void startLongPressThread() {
        if (longPressThread == null) {
            longPressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Spins while isLongPress is false and sends a press about every 10 ms while
                    // it is true.
                    while (!Thread.currentThread().isInterrupted()) {
                        if (isLongPress) {
                            int[] keyevent = {key, 0, 0};
                            sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", keyevent);
                            try {
                                Thread.sleep(10);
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
}
