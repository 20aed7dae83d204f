/*
 * Builds a dialog that asks the user to accept the service agreement and privacy policy before
 * going on. The constructor sets the layout, then initView wires the agreement text and the two
 * buttons; those lookups need the content view to be set first. The agreement line is one string
 * with two clickable ranges, and each range opens WebViewActivity on a bundled HTML page. Exit
 * dismisses the dialog and finishes the host activity, while next dismisses it and then notifies
 * the registered DialogClickListener.
 */
package com.fendatra.aibox;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendatra.smarthub.WebViewActivity;

public class PolicyDialog extends Dialog implements DialogInterface.OnDismissListener {

    /**
     * Both asset URLs are compile-time constants, so they can serve as switch labels in
     * MyClickableSpan.onClick.
     */
    private static final String ServicesProtocol = "file:///android_asset/aibox_service_agreement.html";
    private static final String PrivacyPolicy = "file:///android_asset/aibox_privacy_policy.html";

    private Window window;
    private TextView tv_exit;
    private TextView tv_next;
    private Context mContext;
    private DialogClickListener listener;
    private TextView txt_agreement;

    public PolicyDialog(Context context) {
        super(context, R.style.centeract_dialog);
        // Any exception while setting up the window or views is only printed, so construction
        // still returns even if a layout lookup fails.
        try {
            this.mContext = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE); //取消自带的标题框
            //填充对话框的布局
            setContentView(R.layout.dialog_policy);
            // 初始化窗口
            window = this.getWindow();
            // 监听消失事件
            setOnDismissListener(this);
            // 点击外部不消失
            setCanceledOnTouchOutside(false);
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        showAgreementView();
        tv_exit = (TextView) window.findViewById(R.id.tv_exit);
        tv_exit.setOnClickListener(
                v -> {
                    dismiss();
                    ((AppCompatActivity) mContext).finish();
                }
        );

        tv_next = (TextView) window.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(
                v -> {
                    // The dialog is dismissed before the callback runs; with no listener set, next
                    // only closes the dialog.
                    dismiss();
                    if (listener != null) {
                        listener.onDialogClick();
                    }
                }
        );
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    public interface DialogClickListener {
        void onDialogClick();
    }

    public void setOnDialogClickListener(DialogClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each span remembers the URL it opens and picks the page title from that URL when clicked.
     */
    private class MyClickableSpan extends ClickableSpan {
        private String title;
        private String url;

        MyClickableSpan(String url) {
            this.url = url;

        }

        @Override
        public void onClick(View widget) {
            // The title stays null for any URL that matches neither constant, and it is passed to
            // WebViewActivity as the "title" extra alongside "url".
            switch (url) {
                case ServicesProtocol:
                    title = "服务协议";
                    break;
                case PrivacyPolicy:
                    title = "隐私政策";
                    break;
            }
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            mContext.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Keeps the default link styling from super and only overrides the text color.
            super.updateDrawState(ds);
            ds.setColor(mContext.getResources().getColor(R.color.blue));
        }
    }

    /**
     * Joins services + and + privacyPolicy and places each span by cumulative length; for example,
     * lengths 6, 1 and 6 give spans over [0,6) and [7,13), which leaves the joining word plain.
     */
    private void showAgreementView() {
        txt_agreement = (TextView) findViewById(R.id.txt_agreement);
        String servicesProtocol = mContext.getResources().getString(R.string.services_protoco);
        String privacyPolicy = mContext.getResources().getString(R.string.privacy_polic);
        String and = mContext.getResources().getString(R.string.and);
        int servicesLength = servicesProtocol.length();
        int privacyLength = privacyPolicy.length();
        int andLength = and.length();

        SpannableString spanable = new SpannableString(servicesProtocol + and + privacyPolicy);
        MyClickableSpan clickableSpan1 = new MyClickableSpan(ServicesProtocol);
        MyClickableSpan clickableSpan2 = new MyClickableSpan(PrivacyPolicy);
        spanable.setSpan(clickableSpan1, 0, servicesLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanable.setSpan(clickableSpan2, servicesLength + andLength, servicesLength + andLength + privacyLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        //这行很重要，没有的话点击无反应。
        txt_agreement.setMovementMethod(LinkMovementMethod.getInstance());
        txt_agreement.setText(spanable);
    }
}
