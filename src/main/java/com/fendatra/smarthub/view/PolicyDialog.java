/*
 * Dialog asking the user to accept the service agreement and privacy policy. Two clickable links
 * open bundled HTML pages in WebViewActivity; next dismisses and calls the accept listener, while
 * exit dismisses, calls the cancel listener and broadcasts a close-all request for BaseActivity.
 * setTextView relabels the texts and buttons after construction.
 */
package com.fendatra.smarthub.view;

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

import androidx.annotation.NonNull;

import com.fendatra.smarthub.BaseActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.WebViewActivity;

public class PolicyDialog extends Dialog implements DialogInterface.OnDismissListener {
    private Context mContext;
    private Window window;
    private TextView tv_policy_text1, tv_policy_text2, txt_agreement, tv_exit, tv_next;
    private DialogClickListener listener, cancelListener;
    
    
    public PolicyDialog(@NonNull Context context) {
        super(context, R.style.centeract_dialog);
        // Any failure while building the content is printed and swallowed, so the dialog can exist
        // with some views unset, which is why setTextView checks each view for null.
        try {
            mContext = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_policy);
            window = getWindow();
            setOnDismissListener(this);
            // Only outside taps are blocked; the back key still cancels the dialog, and that path
            // calls neither listener.
            setCanceledOnTouchOutside(false);
            initView();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView(){

        showAgreementView();

        tv_policy_text1 = window.findViewById(R.id.tv_policy_text1);
        tv_policy_text2 = window.findViewById(R.id.tv_policy_text2);
        tv_exit = window.findViewById(R.id.tv_exit);
        tv_exit.setOnClickListener(v->{
            dismiss();
            if(cancelListener != null){
                cancelListener.onDialogClick();
            }
            // Sent after the cancel listener, through the dialog's context, with the extra
            // closeAll = 1.
            Intent intent = new Intent(BaseActivity.ACTION_BASE_ACTIVITY);
            intent.putExtra("closeAll", 1);
            mContext.sendBroadcast(intent);
        });
        tv_next = window.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(v->{
            dismiss();
            if(listener!=null){
                listener.onDialogClick();
            }
        });
    }

    /**
     * Call after construction; each value goes to its view only if that view was found.
     */
    public void setTextView(String policy_text1, String policy_text2, String exit, String next){
        if(tv_policy_text1 != null){
            tv_policy_text1.setText(policy_text1);
        }
        if(tv_policy_text2 != null){
            tv_policy_text2.setText(policy_text2);
        }
        if(tv_exit != null){
            tv_exit.setText(exit);
        }
        if(tv_next != null){
            tv_next.setText(next);
        }
    }

    private void showAgreementView() {
        txt_agreement = findViewById(R.id.txt_agreement);
        String agreement = mContext.getResources().getString(R.string.services_protoco);
        String privacy_policy = mContext.getResources().getString(R.string.privacy_polic);
        String and = mContext.getResources().getString(R.string.and);

        int strLen = agreement.length();
        int privacyStrLen = privacy_policy.length();
        int andStrLen = and.length();
        String text = agreement + and + privacy_policy;
        SpannableString ss = new SpannableString(text);
        String serviceUrl = "file:///android_asset/aibox_service_agreement.html";
        MyClickableSpan myClickableSpan = new MyClickableSpan(serviceUrl);
        String privacyUrl = "file:///android_asset/aibox_privacy_policy.html";
        MyClickableSpan myClickableSpan1 = new MyClickableSpan(privacyUrl);

        ss.setSpan(myClickableSpan, 0, strLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Spans cover [0, a) and [a + n, a + n + p) for lengths a, n, p of agreement, joiner and
        // privacy text, leaving the joiner plain; e.g. lengths 4, 1, 4 give [0, 4) and [5, 9).
        ss.setSpan(myClickableSpan1, strLen + andStrLen, strLen + andStrLen + privacyStrLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes taps on the text to the ClickableSpan objects; without it the
        // links would not respond.
        txt_agreement.setMovementMethod(LinkMovementMethod.getInstance());
        txt_agreement.setText(ss);
    }

    /**
     * Link span tied to one asset URL; on tap it opens WebViewActivity with that URL and a title
     * picked from it.
     */
    private class MyClickableSpan extends ClickableSpan {

        private String url;
        private String title;

        MyClickableSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {

            // Only the two known URLs set a title; any other URL leaves title at its previous
            // value, null on the first tap.
            switch (url) {
                case "file:///android_asset/aibox_privacy_policy.html":
                    title = "隐私政策";
                    break;
                case "file:///android_asset/aibox_service_agreement.html":
                    title = "服务协议";
                    break;
            }
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            mContext.startActivity(intent);
        }


        // 定义超链接的颜色
        @Override
        public void updateDrawState(TextPaint ds) {   //重写更新绘制状态
            // super applies the default link styling such as the underline; the color is then
            // overridden with the app's blue.
            super.updateDrawState(ds);
            ds.setColor(mContext.getResources().getColor(R.color.blue));    //设置文字颜色
        }
    }

    public void setOnDialogClickListener(DialogClickListener listener){
        this.listener = listener;
    }

    public void setOnCancelClickListener(DialogClickListener listener){
        this.cancelListener = listener;
    }

    public interface DialogClickListener{
        public void onDialogClick();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
