/*
 * Shows the update log screen: it inflates activity_updatelog, makes the back button finish the
 * activity, then sets up the status bar.
 */
package com.fendatra.smarthub;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fendatra.common.utils.StatusBarUtil;

public class UpdateLogActivity extends BaseActivity{
    private ImageView iv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatelog);
        initView();
        initStatusBar();
    }

    private void initView(){
        iv_back = (ImageView) findViewById(R.id.btn_back);
        iv_back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });
    }

    /**
     * A translucent status bar with offset 0, then StatusBarUtil adjusts the view_statusbar
     * placeholder.
     */
    private void initStatusBar(){
        StatusBarUtil.setTranslucentForImageView1(this,0,null);
        StatusBarUtil.setCompeteLightStatus1(this,findViewById(R.id.view_statusbar));
    }
}
