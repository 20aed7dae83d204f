/*
 * Confirmation dialog for switching a setting on or off, built on the dialog_enable_lct_debug
 * layout. The eldEnable flag passed in chooses the tip text: true shows the disable tip and false
 * shows the enable tip. Confirm dismisses the dialog and then calls the optional listener, while
 * cancel only dismisses it.
 */
package com.fendatra.smarthub.guide.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import com.fendatra.smarthub.R;

public class EldDialog extends Dialog implements DialogInterface.OnDismissListener {


    private Context mContext;
    private TextView eldCancel;
    private TextView eldDetermine;
    private Window window;
    private TextView eldTips;
    private TextView eldTitle;
    /**
     * Read only by initView during construction to pick the tip text.
     */
    private boolean eldEnable;

    private DialogClickListener listener;


    public EldDialog(Context context, boolean eldEnable) {
        super(context, R.style.centeract_dialog);
        try {
            mContext = context;
            // Must be assigned before initView runs below, since initView reads it.
            this.eldEnable = eldEnable;
            requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
            setContentView(R.layout.dialog_enable_lct_debug);//设置布局
            window = this.getWindow();
            setOnDismissListener(this);
            this.setCanceledOnTouchOutside(false);
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        eldTips = (TextView) window.findViewById(R.id.eld_tips);
        if (eldEnable) {
            eldTips.setText(mContext.getString(R.string.eld_disable_tips));
        } else {
            eldTips.setText(mContext.getString(R.string.eld_enable_tips));
        }
        eldDetermine = (TextView) window.findViewById(R.id.eld_determine);
        // dismiss runs before the listener, so the dialog is already closing when the listener is
        // called.
        eldDetermine.setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onDialogClick();
            }
        });

        eldCancel = (TextView) window.findViewById(R.id.eld_cancel);
        eldCancel.setOnClickListener(view -> dismiss());
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * With no listener set, confirm just closes the dialog, the same as cancel.
     */
    public void setOnDialogClickListener(DialogClickListener listener) {
        this.listener = listener;
    }

    public interface DialogClickListener {
        public void onDialogClick();
    }

}
