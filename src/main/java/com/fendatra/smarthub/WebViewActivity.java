/*
 * Opens a page in a WebView, using the "url" and "title" extras of the launching Intent. It shows
 * the title, lets the back button finish the activity, enables DOM storage, zoom and a wide
 * viewport, and drives a progress bar from load progress. onDestroy destroys the WebView.
 */
package com.fendatra.smarthub;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendatra.common.utils.StatusBarUtil;

public class WebViewActivity extends BaseActivity {

    private String mUrl;
    private String webTitle;
    private ProgressBar progressBar;
    private WebView mWebView;
    private View iv_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        initData();
        initView();
        initStatusBar();
    }

    /**
     * initData must run before initView, which reads mUrl and webTitle.
     */
    private void initData(){
        Intent intent=getIntent();
        mUrl=intent.getStringExtra("url");
        webTitle=intent.getStringExtra("title");
    }

    private void initView(){
        ((TextView) findViewById(R.id.tv_title)).setText(webTitle);

        iv_back = findViewById(R.id.btn_back);
        iv_back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){finish();}
        });

        //进度条
        progressBar = (ProgressBar) findViewById(R.id.web_pb);

        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings ws = mWebView.getSettings();
        ws.setDomStorageEnabled(true);//启用DOM存储API
        // The zoom and viewport settings below are applied after loadUrl has been called.
        mWebView.loadUrl(mUrl);

        WebSettings webSettings = mWebView.getSettings();
        //支持缩放
        webSettings.setSupportZoom(true);
        //设置出现缩放工具
        webSettings.setBuiltInZoomControls(true);
        //使用宽视口
        webSettings.setUseWideViewPort(true);

        //监听网页加载进度
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress){
                try{
                    progressBar.setProgress(newProgress);
                    if(newProgress == 100){
                        // 网页加载完毕，关闭ProgressBar
                        progressBar.setVisibility(View.GONE);
                    }
                    super.onProgressChanged(view, newProgress);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a failure in onCreate before mWebView was assigned.
        if(mWebView != null){
            mWebView.destroy();
        }
    }

    /**
     * Same status bar setup as the other screens: translucent with offset 0, then the
     * view_statusbar placeholder is adjusted.
     */
    private void initStatusBar(){
        StatusBarUtil.setTranslucentForImageView1(this,0,null);
        StatusBarUtil.setCompeteLightStatus1(this,findViewById(R.id.view_statusbar));
    }
}
