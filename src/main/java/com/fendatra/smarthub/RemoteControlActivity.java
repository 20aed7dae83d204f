/*
 * Turns presses on a grid of remote-control image buttons into KEY_EVENT commands, queued on a
 * SendThread that sends them from its own loop. onTouch sends a down or up message for each press.
 * onLongClick sets the shared volatile key and isLongPress, and a separate repeat thread resends
 * that key about every 10 ms while the flag holds. onCreate starts both threads before the views
 * are wired, and onDestroy shuts down the sender and interrupts the repeat thread.
 */
package com.fendatra.smarthub;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendatra.smarthub.util.SimpleProtocolCMDWithMulParams;
import com.fendatra.smarthub.util.VibrateHelp;

/**
 * Registered as both the touch and the long-click listener of every button, so one pair of
 * handlers serves all twelve controls.
 */
public class RemoteControlActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener {
    private static final String TAG = "RemoteControlActivity";
    /**
     * Vibration length passed to VibrateHelp.vSimple on each ACTION_DOWN of a mapped button.
     */
    private final int VIBRATE_TIME = 60;
    private ImageView ivUp, ivDown, ivLeft, ivRight, ivCenter, ivPower, ivVoice, ivHome, ivBack, ivMenu, ivVolumeUp, ivVolumeDown;
    private SendThread mSendThread = null;
    /**
     * Both flags are written on the UI thread and read by the repeat thread, hence volatile; key
     * holds the code last set by onLongClick and is only resent while isLongPress is true.
     */
    private volatile boolean isLongPress = false;
    private volatile int key = -1;
    private Thread longPressThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);
        // The sender and repeat threads exist before initView attaches any listener, so the first
        // touch already has a queue to push to.
        startSendThread();
        startLongPressThread();
        initView();
        test();
    }

    /**
     * Only logs DOWN, MOVE and UP coordinates on the status bar view; returning true consumes
     * every touch event on that view.
     */
    private void test() {
        View view = findViewById(R.id.view_statusbar);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.i(TAG, "onTouch: ACTION_DOWN (" + x + "," + y + ")");
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        Log.i(TAG, "onTouch: ACTION_MOVE (" + x + "," + y + ")");
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.i(TAG, "onTouch: ACTION_UP (" + x + "," + y + ")");
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Sets the title, makes the back arrow finish the activity, and binds each control image to
     * this activity's touch and long-click handlers.
     */
    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.remote_control);
        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoteControlActivity.this.finish();
            }
        });
        ivUp = findViewById(R.id.iv_up);
        ivDown = findViewById(R.id.iv_down);
        ivLeft = findViewById(R.id.iv_left);
        ivRight = findViewById(R.id.iv_right);
        ivCenter = findViewById(R.id.iv_center);
        ivPower = findViewById(R.id.iv_power);
        ivVoice = findViewById(R.id.iv_voice);
        ivHome = findViewById(R.id.iv_home);
        ivBack = findViewById(R.id.iv_back);
        ivMenu = findViewById(R.id.iv_menu);
        ivVolumeUp = findViewById(R.id.iv_volume_up);
        ivVolumeDown = findViewById(R.id.iv_volume_down);
        // INVISIBLE keeps the voice button's layout space; it is still in the array below, so it
        // keeps its listeners.
        ivVoice.setVisibility(View.INVISIBLE);
        ImageView[] views = {ivUp, ivDown, ivLeft, ivRight, ivCenter, ivPower, ivVoice, ivHome, ivBack, ivMenu, ivVolumeUp, ivVolumeDown};
        for (ImageView iv : views) {
            iv.setOnTouchListener(this);
            iv.setOnLongClickListener(this);
        }
    }

    private void startSendThread() {
        mSendThread = new SendThread();
        mSendThread.start();
    }

    /**
     * Setting the stop flag also clears the sender's queue, and the next pushSendMessage clears
     * the flag again.
     */
    private void stopSendThread() {
        if (mSendThread != null) {
            mSendThread.setStopSend(true);
        }
    }

    /**
     * Ends the sender loop and empties its queue; nulling the field means a later
     * sendProtocolCMDNew starts a fresh SendThread.
     */
    private void interruptSendThread() {
        if (mSendThread != null) {
            mSendThread.shutdownThread();
            mSendThread.interrupt();
            mSendThread = null;
        }
    }

    /**
     * Recreates the sender if it was torn down, then queues the pattern and params as one command;
     * it returns true whether or not the command is ever sent.
     */
    private boolean sendProtocolCMDNew(String pattern, int[] params) {
        if (mSendThread == null) {
            mSendThread = new SendThread();
            mSendThread.start();
        }
        if (mSendThread != null) {
            mSendThread.pushSendMessage(new SimpleProtocolCMDWithMulParams(pattern, params));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        interruptSendThread();
        // isLongPress is cleared before the interrupt so the repeat loop stops sending even if it
        // checks the flag before noticing the interrupt.
        if (longPressThread != null) {
            isLongPress = false;
            longPressThread.interrupt();
            longPressThread = null;
        }
    }

    /**
     * Returns false so the view still handles the event itself, which keeps its long-click
     * detection working. For example, pressing iv_up sends params {19, 0, 0} (KEYCODE_DPAD_UP,
     * ACTION_DOWN), and releasing it sends {19, 1, 0}.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int[] param = {0, 0, 0};
        if (view != null) {
            int keyCode = getKeyCode(view);
            Log.d(TAG, "onTouch: " + keyCode + " ,key:" + motionEvent.getAction());
            // Views with no mapped key are left to normal handling and send nothing.
            if (keyCode == -1) {
                return false;
            } else {
                // 长按时感觉得加上震动
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    VibrateHelp.vSimple(this, VIBRATE_TIME);
                }
                param[0] = keyCode;
                // UP, CANCEL and DOWN clear isLongPress, so release stops the repeat and a new
                // press never resumes an old one; a CANCEL sends a lift. Other actions, such as
                // MOVE, send nothing.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    isLongPress = false;
                    param[1] = MotionEvent.ACTION_UP;
                    sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", param);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    isLongPress = false;
                    param[1] = MotionEvent.ACTION_DOWN;
                    sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", param);
                }
            }
        }
        return false;
    }

    /**
     * Maps a button's view id to the Android key code placed first in KEY_EVENT. When
     * MainActivity.mIs4K is set, the volume buttons send F11 and F10 instead of the volume keys;
     * any other id gives -1.
     */
    private int getKeyCode(View view) {
        int id = view.getId();
        int keyCode;
        if (id == R.id.iv_center) {
            keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
        } else if (id == R.id.iv_up) {
            keyCode = KeyEvent.KEYCODE_DPAD_UP;
        } else if (id == R.id.iv_down) {
            keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
        } else if (id == R.id.iv_left) {
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        } else if (id == R.id.iv_right) {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (id == R.id.iv_power) {
            keyCode = KeyEvent.KEYCODE_POWER;
        } else if (id == R.id.iv_voice) {
            keyCode = KeyEvent.KEYCODE_F12;
        } else if (id == R.id.iv_home) {
            keyCode = KeyEvent.KEYCODE_HOME;
        } else if (id == R.id.iv_back) {
            keyCode = KeyEvent.KEYCODE_BACK;
        } else if (id == R.id.iv_menu) {
            keyCode = KeyEvent.KEYCODE_MENU;
        } else if (id == R.id.iv_volume_up) {
            if (MainActivity.mIs4K) {
                keyCode = KeyEvent.KEYCODE_F11;
            } else {
                keyCode = KeyEvent.KEYCODE_VOLUME_UP;
            }
        } else if (id == R.id.iv_volume_down) {
            if (MainActivity.mIs4K) {
                keyCode = KeyEvent.KEYCODE_F10;
            } else {
                keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
            }
        } else {
            keyCode = -1;
        }
        return keyCode;
    }

    /**
     * Runs once the view detects a hold. It records the key for the repeat thread and sends one
     * immediate KEY_EVENT with the other two params at 0, the same value as ACTION_DOWN.
     */
    @Override
    public boolean onLongClick(View v) {
        int keyCode = getKeyCode(v);
        int[] param = {0, 0, 0};
        if (keyCode == -1) {
            return false;
        } else {
            param[0] = keyCode;
            key = keyCode;
            isLongPress = true;
            sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", param);
        }
        return false;
    }

    /**
     * The null check makes this create and start at most one repeat thread.
     */
    private void startLongPressThread() {
        if (longPressThread == null) {
            longPressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // repeats the held key until released or the activity is destroyed
                    while (!Thread.currentThread().isInterrupted()) {
                        if (isLongPress) {
                            // Each repeat is encoded as {key, 0, 0}, the same shape as a fresh
                            // key-down.
                            int[] param = {key, 0, 0};
                            sendProtocolCMDNew("KEY_EVENT=%d,%d,%d", param);
                            try {
                                // The sleep is inside the isLongPress branch, so between holds the
                                // loop re-checks the flag and interrupt status without pausing. An
                                // interrupt during the sleep clears the interrupt status, so the
                                // return is what ends the thread.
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
