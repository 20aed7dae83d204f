/*
 * Shows the app's version and a column of rows that each open another screen. Two rows open
 * WebViewActivity with an address from ApiConfig and a title; the others open the privacy settings
 * and update-log screens. onCreate sets the layout before initView because every view is looked up
 * in it. It then lays out the status bar, so the placeholder view takes the bar's height.
 */
package com.fendatra.smarthub;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendatra.aibox.BuildConfig;
import com.fendatra.common.utils.StatusBarUtil;
import com.fendatra.smarthub.constant.ApiConfig;

/**
 * About us: the app's name and version, and the rows that open the service agreement, the privacy
 * policy, the privacy settings and the update log.
 */
public class AboutUsActivity extends BaseActivity {
    private ImageView iv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initView();
        // Runs after setContentView because the status-bar placeholder is found in that layout.
        initStatusBar();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.btn_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes only this screen.
                finish();
            }
        });

        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        // The version text is the about_version resource formatted with the build's version name.
        tv_version.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));

        findViewById(R.id.tv_service_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toWebView(ApiConfig.SERVICE_HTML_URL, getString(R.string.about_service_agreement));
            }
        });
        findViewById(R.id.tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toWebView(ApiConfig.PRIVACY_HTML_URL, getString(R.string.about_privacy_policy));
            }
        });
        findViewById(R.id.tv_privacy_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutUsActivity.this, PrivacySettingActivity.class));
            }
        });
        findViewById(R.id.tv_update_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutUsActivity.this, UpdateLogActivity.class));
            }
        });
    }

    private void toWebView(String url, String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The extras go under the keys "url" and "title", and the receiving screen must read them
        // under the same names.
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private void initStatusBar() {
        // Alpha 0 gives a clear bar. No view is offset because the layout's placeholder view takes
        // up the bar's height instead.
        StatusBarUtil.setTranslucentForImageView1(this, 0, null);
        StatusBarUtil.setCompeteLightStatus1(this, findViewById(R.id.view_statusbar));
    }
}
