/*
 * Wraps a non-cancelable dialog that shows a loading animation and a message. show() displays the
 * dialog and starts the animation; close() stops the animation, dismisses the dialog and drops it.
 * A background thread started by the constructor waits five seconds and then calls close() on the
 * main thread, so the timeout counts from construction rather than from show().
 */
package com.fendatra.smarthub.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendatra.smarthub.R;

public class LoadingDialog {

    LoadingView mLoadingView;
    Dialog mLoadingDialog;

    public LoadingDialog(Context context, String msg){
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_loading, null);
        LinearLayout dialog_view = (LinearLayout) layout.findViewById(R.id.dialog_view);// 加载布局
        mLoadingView = layout.findViewById(R.id.loadview);
        TextView loadingText = (TextView) layout.findViewById(R.id.loading_text);
        loadingText.setText(msg);
        mLoadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        mLoadingDialog.setCancelable(false);// 不可以用“返回键”取消
        mLoadingDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));// 设置布局

        // The wait runs off the main thread, and the close is posted back through a main-looper
        // Handler because dialog dismissal has to run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
                    //After the timeout, switch to the main thread to close the dialog
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // An activity destroyed meanwhile took the dialog's window with it;
                            // dismissing it then would throw.
                            if (!(context instanceof Activity && ((Activity) context).isDestroyed())) {
                                close();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    public void show(){
        mLoadingDialog.show();
        mLoadingView.startAnim();
    }

    public void close(){
        // The null check makes close() idempotent: a manual close followed by the timer, or the
        // reverse, dismisses only once. After this the instance holds no dialog, so it is
        // single-use.
        if(mLoadingDialog != null) {
            mLoadingView.stopAnim();
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

}
