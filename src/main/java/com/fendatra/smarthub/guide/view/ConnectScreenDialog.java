/*
 * Modal dialog without a title, built on the dialog_reconnect_ble layout with a confirm and a
 * cancel button, that outside touches do not close. Confirm dismisses the dialog and then calls
 * the optional DialogClickListener. Cancel dismisses it and finishes the hosting activity.
 */
package com.fendatra.smarthub.guide.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendatra.smarthub.R;

public class ConnectScreenDialog extends Dialog implements DialogInterface.OnDismissListener {


    private Context mContext;
    private TextView eldCancel;
    private TextView eldDetermine;
    private Window window;

    private DialogClickListener listener;


    public ConnectScreenDialog(Context context) {
        super(context, R.style.centeract_dialog);
        // Exceptions from setup are printed and swallowed, so the constructor never throws.
        try {
            mContext = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
            setContentView(R.layout.dialog_reconnect_ble);//设置布局
            window = this.getWindow();
            setOnDismissListener(this);
            this.setCanceledOnTouchOutside(false);
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        eldDetermine = (TextView) window.findViewById(R.id.eld_determine);
        eldDetermine.setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onDialogClick();
            }
        });

        eldCancel = (TextView) window.findViewById(R.id.eld_cancel);
        // Casts mContext to AppCompatActivity, so the dialog must be created with such an activity
        // as its context. The click listener is not called on this path.
        eldCancel.setOnClickListener(view -> {
            dismiss();
            ((AppCompatActivity) mContext).finish();
        });
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Can be set at any time before a click, because the confirm handler reads the field when it
     * runs. With null, confirm only closes the dialog.
     */
    public void setOnDialogClickListener(DialogClickListener listener) {
        this.listener = listener;
    }


    public interface DialogClickListener {
        public void onDialogClick();
    }

}
