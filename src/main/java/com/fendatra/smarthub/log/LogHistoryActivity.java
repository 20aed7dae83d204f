/*
 * Lists the saved log file names from LogUtils.getFileNames, reversed, and opens LogDetailActivity
 * for the tapped name. Loading happens synchronously in onCreate, after the list, adapter and
 * status bar are set up. When names exist, a "no more" footer is appended after the spacer footer;
 * otherwise an empty view is shown.
 */
package com.fendatra.smarthub.log;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatra.common.utils.DensityUtil;
import com.fendatra.common.utils.LogUtils;
import com.fendatra.common.utils.StatusBarUtil;
import com.fendatra.smarthub.BaseActivity;
import com.fendatra.smarthub.R;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogHistoryActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LogHistoryAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Shared by the adapter and the click handler, which reads the tapped name from it.
     */
    private ArrayList<String> logList;

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.activity_loghistory);
        initView();
        initStatusBar();
        initData();
    }

    private void initView() {
        ImageView btnBack = findViewById(R.id.btn_back);
        recyclerView = findViewById(R.id.rv_loglist);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        logList = new ArrayList<>();
        adapter = new LogHistoryAdapter(R.layout.item_log, logList);
        linearLayoutManager = new LinearLayoutManager(this);
        // 添加padding
        View headerView = new View(this);
        View footerView = new View(this);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 15));
        headerView.setLayoutParams(params);
        footerView.setLayoutParams(params);
        adapter.addHeaderView(headerView);
        adapter.addFooterView(footerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
       // Opening a detail screen leaves this one underneath; the back button there calls finish
       // and returns here.
       adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                String fileName = logList.get(position);
                toLogDetail(fileName);
            }
        });
    }

    private void initStatusBar() {
        StatusBarUtil.setTranslucentForImageView1(this, 0, null);
        StatusBarUtil.setCompeteLightStatus1(this, findViewById(R.id.view_statusbar));
    }

    private void toLogDetail(String fileName) {
        Intent intent = new Intent(this, LogDetailActivity.class);
        // This key must match the one LogDetailActivity reads in onCreate.
        intent.putExtra("fileName", fileName);
        startActivity(intent);
    }

    private void initData() {
        // Read on the main thread, unlike the file contents in the detail screen.
        List<String> logFileList = LogUtils.getFileNames(getApplicationContext());
        if(logFileList != null && logFileList.size() > 0) {
            // Reverses the returned list in place before copying it, so names a, b, c are shown as
            // c, b, a.
            Collections.reverse(logFileList);// 倒序
            logList.addAll(logFileList);
            // Added only when there are names, and after the 15dp spacer footer, so it sits below
            // it.
            adapter.addFooterView(View.inflate(this, R.layout.view_loadnomore, null));
            adapter.notifyDataSetChanged();
        } else {
            // Reached for both a null and an empty result.
            adapter.setEmptyView(R.layout.view_loadempty, recyclerView);
        }
    }
}
