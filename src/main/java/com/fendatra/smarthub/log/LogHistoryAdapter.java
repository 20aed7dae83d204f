/*
 * Binds each string to the TextView tv_info of the item layout it is given. Both log screens use
 * it, one for file names and one for file entries, so every layout passed in must hold a TextView
 * with that id.
 */
package com.fendatra.smarthub.log;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendatra.smarthub.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class LogHistoryAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public LogHistoryAdapter(int layoutResId, @Nullable List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, String item) {
        TextView tv_log = helper.getView(R.id.tv_info);
        tv_log.setText(item);
    }
}
