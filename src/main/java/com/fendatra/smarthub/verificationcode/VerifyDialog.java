/*
 * A dialog built by create, which inflates the layout, looks up the views and wires the confirm
 * button. setVerifyCode shows the code and remembers it. The button then passes that remembered
 * code and the trimmed input to the listener. The dialog never compares the two strings and never
 * dismisses itself.
 */
package com.fendatra.smarthub.verificationcode;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.fendatra.smarthub.R;

/**
 * 安全码对话框：显示安全码，用户输入后点确认，把安全码和输入内容交给监听，由调用方判断并关闭
 */
public class VerifyDialog extends Dialog {

    /**
     * Holds what setVerifyCode last set. The listener receives this field, not the TextView's
     * text.
     */
    private String mVerifyCode = "";
    private TextView tvCode;
    private EditText etCode;
    private ConfirmClickListener mConfirmListener;

    private VerifyDialog(Activity activity) {
        super(activity, R.style.centeract_dialog);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verify_code);
        // The views are looked up right after setContentView, so they exist before any setter is
        // called.
        tvCode = findViewById(R.id.verify_code);
        etCode = findViewById(R.id.verify_input);
        findViewById(R.id.verify_confirm).setOnClickListener(v -> {
            // The listener is read at click time, so it may be set after creation. Without one,
            // the click does nothing.
            if (mConfirmListener != null) {
                // Surrounding spaces in the input are removed, so " 1234 " arrives as "1234".
                mConfirmListener.confirmClick(mVerifyCode, etCode.getText().toString().trim());
            }
        });
    }

    public static VerifyDialog create(Activity activity) {
        return new VerifyDialog(activity);
    }

    public void setVerifyCode(String code) {
        mVerifyCode = code;
        tvCode.setText(code);
    }

    public void setConfirmListener(ConfirmClickListener listener) {
        mConfirmListener = listener;
    }

    public interface ConfirmClickListener {
        void confirmClick(String vcCode, String vcEtCode);
    }
}
