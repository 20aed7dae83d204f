/*
 * Dialog on the dialog_reconnect_ble layout with confirm and cancel buttons and a tip text the
 * caller can set. Each button dismisses the dialog and then calls its own optional listener:
 * setOnDialogClickListener registers the confirm listener and setOnDialogClickCancelListener the
 * cancel one. Outside touches do not close it.
 */
package com.fendatra.smarthub.guide.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import com.fendatra.smarthub.R;

public class reConnectBleDialog extends Dialog implements DialogInterface.OnDismissListener {


    private Context mContext;
    private TextView eldCancel;
    private TextView eldDetermine;
    private Window window;
    private TextView eldTips;

    /**
     * Both listeners share the DialogClickListener type; which one runs depends only on the button
     * pressed.
     */
    private DialogClickListener listener;
    private DialogClickListener cancelListener;


    public reConnectBleDialog(Context context) {
        super(context, R.style.centeract_dialog);
        // Setup failures are printed and not rethrown, so the constructor always returns.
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
        eldCancel.setOnClickListener(view -> {
            // The dialog is dismissed before the cancel listener runs. With no cancel listener,
            // cancel only closes the dialog.
            dismiss();
            if (cancelListener != null)
                cancelListener.onDialogClick();
        });

        // Kept in a field so that setTextViewTips can change the text after construction.
        eldTips = (TextView) window.findViewById(R.id.eld_tips);

    }


    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    public void setOnDialogClickListener(DialogClickListener listener) {
        this.listener = listener;
    }

    public void setOnDialogClickCancelListener(DialogClickListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Relies on initView having found eldTips. If setup failed in the constructor, eldTips is null
     * and this call throws NullPointerException.
     */
    public void setTextViewTips(String tips) {
        this.eldTips.setText(tips);
    }

    public interface DialogClickListener {
        public void onDialogClick();
    }

}
