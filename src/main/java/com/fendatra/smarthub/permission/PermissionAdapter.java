/*
 * Binds each PermissionBean to an item showing its icon and description. It forces the item's
 * content container to a fixed pixel width, so every item in the horizontal list is equally wide.
 */
package com.fendatra.smarthub.permission;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendatra.smarthub.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class PermissionAdapter extends BaseQuickAdapter<PermissionBean, BaseViewHolder> {
    /**
     * Width in pixels; PermissionDialog passes 80dp converted to pixels.
     */
    private int itemSize;
    public PermissionAdapter(Context mContext, int layoutResId,  @Nullable List<PermissionBean> data, int itemSize) {
        super(layoutResId, data);
        // Sets the context field inherited from BaseQuickAdapter.
        this.mContext = mContext;
        this.itemSize = itemSize;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, PermissionBean item) {
        // Any failure while binding is printed, and the item is left partly bound.
        try {
            ImageView imageView = helper.getView(R.id.itemview_image);
            LinearLayout content = helper.getView(R.id.itemview_content);
            // The changed params are set back so the new width takes effect.
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.width = itemSize;
            content.setLayoutParams(params);
            helper.setText(R.id.itemview_title, item.getDes());
            imageView.setImageResource(item.getResId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
