/*
 * Modal dialog that shows a horizontal list of permission items and, when asked to, an agreement
 * row whose text links to the bundled service agreement and privacy policy pages in
 * WebViewActivity. If the agreement is shown but unchecked, the first tap on next shows a warning
 * toast. A later unchecked tap dismisses the dialog and finishes the host activity. Otherwise next
 * dismisses the dialog and then calls the DialogClickListener. Every dismissal clears the caller's
 * permission list, which the adapter also holds.
 */
package com.fendatra.smarthub.permission;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatra.common.utils.DensityUtil;
import com.fendatra.common.utils.ToastUtils;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.WebViewActivity;

import java.util.ArrayList;

public class PermissionDialog extends Dialog implements DialogInterface.OnDismissListener {

    private RecyclerView recyclerView;
    private TextView tv_next;
    private Window window;
    private Context mContext;
    /**
     * The caller's list, shared with the adapter and cleared in onDismiss.
     */
    private ArrayList<PermissionBean> datas;
    private DialogClickListener listener;
    //用户协议
    private LinearLayout ll_agreement;
    private TextView txt_agreement;
    private CheckBox chk_agreement;
    /**
     * When false, the agreement views are never looked up and chk_agreement stays null.
     */
    private boolean isShowAgreemewnt;
    /**
     * Goes from 0 to 1 on the first unchecked tap and never back.
     */
    public int clickCount = 0;

    public PermissionDialog(Context mContext, ArrayList<PermissionBean> datas, boolean isShowAgreemewnt) {
        super(mContext, R.style.centeract_dialog);
        // A failure anywhere in setup is printed and leaves a partly built dialog.
        try {
            this.mContext = mContext;
            this.datas = datas;
            this.isShowAgreemewnt = isShowAgreemewnt;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_permission);
            window = getWindow();
            setOnDismissListener(this);
            // Only outside touches are blocked; the back key can still cancel, which also clears
            // the list through onDismiss.
            setCanceledOnTouchOutside(false);
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        // Runs first and needs the content view to be set already.
        showAgreementView();
        recyclerView = window.findViewById(R.id.rv_permission);
        tv_next = window.findViewById(R.id.tv_next);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // 80dp converted to pixels, the width of each item.
        int itemSize = DensityUtil.dip2px(mContext, 80);
        PermissionAdapter adapter = new PermissionAdapter(mContext, R.layout.item_permission, datas, itemSize);
        recyclerView.setAdapter(adapter);
        // 点击继续
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is tested first, so the null checkbox is never read when the agreement
                // is hidden.
                if (isShowAgreemewnt && (!chk_agreement.isChecked())) {
                    if (clickCount == 0) {
                        clickCount += 1;
                        String str_tip = mContext.getResources().getString(R.string.agreement_tips);
                        ToastUtils.showShort(mContext, str_tip);
                    } else {
                        // The context must be an AppCompatActivity here, or the cast throws.
                        dismiss();
                        ((AppCompatActivity) mContext).finish();
                    }
                } else {
                    // Because dismiss runs first, onDismiss has already cleared datas when the
                    // listener runs.
                    dismiss();
                    if (listener != null) {
                        listener.onDialogClick();
                    }
                }
            }
        });
    }

    private void showAgreementView() {
        if (isShowAgreemewnt) {
            ll_agreement = (LinearLayout) findViewById(R.id.ll_agreement);
            chk_agreement = (CheckBox) findViewById(R.id.chk_agreement);
            txt_agreement = (TextView) findViewById(R.id.txt_agreement);
            ll_agreement.setVisibility(View.VISIBLE);
            String strServices = mContext.getResources().getString(R.string.services_protoco);
            String strPrivacy = mContext.getResources().getString(R.string.privacy_polic);
            String strAnd = mContext.getResources().getString(R.string.and);
            int strServicesCount = strServices.length();
            int strPrivacyCount = strPrivacy.length();
            int strAndCount = strAnd.length();
            // The link text is services + and + privacy. With lengths 4, 1 and 4, the first span
            // covers 0 to 4 and the second 5 to 9, while the joining word stays plain.
            SpannableString spannableString = new SpannableString(strServices + strAnd + strPrivacy);
            MyClickableSpan myClickableSpan1 = new MyClickableSpan("file:///android_asset/aibox_service_agreement.html");
            MyClickableSpan myClickableSpan2 = new MyClickableSpan("file:///android_asset/aibox_privacy_policy.html");
            spannableString.setSpan(myClickableSpan1, 0, strServicesCount, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(myClickableSpan2, strServicesCount + strAndCount, strServicesCount + strAndCount + strPrivacyCount, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod, the TextView would not forward taps to the clickable
            // spans.
            txt_agreement.setMovementMethod(LinkMovementMethod.getInstance());
            txt_agreement.setText(spannableString);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            if (datas != null) {
                datas.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnDialogClickListener(DialogClickListener listener) {
        this.listener = listener;
    }

    /**
     * Opens its asset page in WebViewActivity with a title chosen by matching the URL against the
     * two known paths.
     */
    private class MyClickableSpan extends ClickableSpan {
        private String url;
        private String title;

        MyClickableSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            // Any other URL leaves title as it was, which is null on the first click.
            switch (url) {
                case "file:///android_asset/aibox_service_agreement.html":
                    title = "服务协议";
                    break;
                case "file:///android_asset/aibox_privacy_policy.html":
                    title = "隐私政策";
                    break;
            }
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            mContext.startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // Recolors the link text after the default styling, which also underlines it.
            ds.setColor(mContext.getResources().getColor(R.color.blue));
        }
    }

    /**
     * Called after the dialog is dismissed when the user continues.
     */
    public interface DialogClickListener {
        void onDialogClick();
    }

}
