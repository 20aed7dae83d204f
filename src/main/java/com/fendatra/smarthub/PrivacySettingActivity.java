/*
 * Shows the privacy settings screen. Tapping the policy text opens a PolicyDialog with the
 * setting, disagree and cancel strings, and the listener registered as its cancel handler stores
 * "false" under AGREE_POLICY in MMKV through setUserAgreePolicy. The back button finishes the
 * activity.
 */
package com.fendatra.smarthub;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fendatra.common.utils.MmkvHelper;
import com.fendatra.smarthub.view.PolicyDialog;

public class PrivacySettingActivity extends BaseActivity {

    private Context mContext;
    private TextView tv_privacy_polic_set;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext keeps the activity for the dialog built inside the click listener, where this
        // would refer to the listener.
        mContext = this;
        setContentView(R.layout.activity_privacy);
        initView();
    }



    private void initView(){
        tv_privacy_polic_set=(TextView)findViewById(R.id.tv_privacy_polic_set);
        tv_privacy_polic_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PolicyDialog policyDialog=new PolicyDialog(mContext);
                policyDialog.setTextView(getString(R.string.policy_setting_introduce1),getString(R.string.policy_setting_introduce2),getString(R.string.policy_setting_disagree),getString(R.string.cancel));
                policyDialog.setOnCancelClickListener(new PolicyDialog.DialogClickListener(){
                                                          @Override
                                                          public void onDialogClick() {
                                                              setUserAgreePolicy(false);
                                                          }
                                                      }
                );
                policyDialog.show();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Stores the choice as the string "true" or "false", not as a boolean, so readers of
     * AGREE_POLICY must compare strings; this class only ever passes false.
     */
    private void setUserAgreePolicy(boolean agreePolicy){
        if(agreePolicy){
            MmkvHelper.getInstance().putString("AGREE_POLICY","true");
        }else{
            MmkvHelper.getInstance().putString("AGREE_POLICY","false");
        }
    }






}
