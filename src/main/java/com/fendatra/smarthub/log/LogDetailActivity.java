/*
 * Shows the entries of one saved log file, named by the "fileName" intent extra, in a vertical
 * list. onCreate sets up the list and adapter and styles the status bar. It then calls initData,
 * which reads the file on a background thread through LogUtils.getLogContent. The result is posted
 * back to the UI thread, where it is appended to the list the adapter displays, or an empty view
 * is shown instead. onDestroy interrupts the reader thread.
 */
package com.fendatra.smarthub.log;

import android.os.Bundle;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

public class LogDetailActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LogHistoryAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Backing list handed to the adapter; it is filled in place, so the adapter only shows new
     * entries after notifyDataSetChanged.
     */
    private ArrayList<String> detailList;
    private String fileName;
    /**
     * Held so onDestroy can interrupt it; stays null when no file name was given.
     */
    private Thread readThread;


    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.activity_logdetail);
        fileName = getIntent().getStringExtra("fileName");
        // initView must run before initData, which uses adapter and recyclerView.
        initView();
        initStatusBar();
        initData();
    }

    private void initView() {
        ImageView btnBack = findViewById(R.id.btn_back);
        recyclerView = findViewById(R.id.rv_detailist);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        detailList = new ArrayList<>();
        adapter = new LogHistoryAdapter(R.layout.item_logcontent, detailList);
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
    }

    private void initStatusBar() {
        StatusBarUtil.setTranslucentForImageView1(this, 0, null);
        StatusBarUtil.setCompeteLightStatus1(this, findViewById(R.id.view_statusbar));
    }

    private void initData() {
        // A null or empty name skips reading and shows the empty view at once.
        if(!TextUtils.isEmpty(fileName)) {
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<String> data = LogUtils.getLogContent(getApplicationContext(), fileName);
                    // The list and adapter are touched only on the UI thread, so the result is
                    // handed back here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(data != null && data.size() > 0) {
                                detailList.addAll(data);
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.setEmptyView(R.layout.view_loadempty, recyclerView);
                            }
                        }
                    });
                }
            });
            readThread.start();
        } else {
            adapter.setEmptyView(R.layout.view_loadempty, recyclerView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeReadThread();
    }

    private void closeReadThread() {
        try {
            if(readThread != null) {
                // Interrupting sets the thread's interrupt status rather than stopping it; the
                // field is then cleared so a later call does nothing.
                readThread.interrupt();
                readThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
