/*
 * List adapter that shows ModelItem entries as rows, each with a name and an online/offline
 * indicator, and colors one chosen row's name orange. setSignalList replaces the contents from a
 * ModelEntity and highlights the row whose name equals entity.curName, and setSelectNum moves that
 * highlight. addModelItems skips items already present, so no two entries are equal. getView
 * reuses recycled rows through ViewHolder tags.
 */
package com.fendatra.smarthub.guide.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.guide.model.ModelEntity;
import com.fendatra.smarthub.guide.model.ModelItem;
import com.fendatra.smarthub.view.MarqueTextView;

import java.util.ArrayList;
import java.util.Map;

public class HorizontalListViewAdapter extends BaseAdapter {
    /**
     * 管理被加载的列表项
     */
    private ArrayList<ModelItem> mModels;
    private ArrayList<Map<String, Integer>> mImageList;
    private ArrayList<Map<String, Integer>> mTextList;
    public static String[] SIGITEMS = new String[]{"HDMI1", "HDMI2", "HDMI3", "投屏"};
    private static String IMAGE = "ic_";
    private Context mContext;
    private Map<String, Integer> mMap = null;
    private final String TAG = "HoriListViewAdapter";

    private View.OnClickListener mOnClickListener = null;
    /**
     * Index of the highlighted row; -1 means no row is highlighted.
     */
    private int isSelectItem = -1;

    public HorizontalListViewAdapter(Context context) {
        mModels = new ArrayList<ModelItem>();
        mContext = context;
    }

    /*
     * 函数描述：添加列表项的内容
     * 参数：item
     * 返回：无
     */
    public void addModelItems(ModelItem item) {
        // contains relies on ModelItem.equals, so an item equal to one already listed is skipped
        // without logging or a refresh.
        if (!mModels.contains(item)) {
            Log.i(TAG, "name:新增选项 " + item.getName());
            mModels.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * 函数描述：清空列表项内容
     */
    public void clear() {
        Log.i(TAG, "clear: 清空列表");
        mModels.clear();
        notifyDataSetChanged();
    }

    /**
     * 函数描述：获取该适配器加载项的总数
     *
     * @return int 项的总数
     */
    @Override
    public int getCount() {
        return  mModels.size();
    }

    /**
     * 函数描述：获取某一位置条目的内容
     *
     * @param position
     */
    @Override
    public ModelItem getItem(int position) {
        return mModels.get(position);
    }

    /**
     * 函数描述：获取某一条目的 ID
     *
     * @param position
     * @return position
     */
    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so IDs are not stable when items move.
        return position;
    }

    /**
     * 函数描述：绘制列表的每一项的信号实体
     *
     * @return View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A null convertView means there is no recycled row: inflate one and cache its child views
        // in a ViewHolder tag so later rebinds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_model_list, null);
            holder = new ViewHolder();
            holder.modelName = convertView.findViewById(R.id.model_name);
            holder.modelState = convertView.findViewById(R.id.model_state);

            //设置标签，以便getView方法中获取
            convertView.setTag(holder);

            //绑定点击事件
            if (mOnClickListener != null) {
                // Attached only when a row is first inflated, so a listener present at that moment
                // is the one a row keeps.
                convertView.setOnClickListener(mOnClickListener);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ModelItem sig = mModels.get(position);
        String modelName = sig.getName();
        LogUtils.i(TAG, "modelName: " + modelName);
        holder.modelName.setText(modelName);
        // The indicator background follows the item's own selected flag, which is separate from
        // the text highlight chosen by isSelectItem.
        boolean isSelected = sig.getIsSelected();
        if (isSelected)
            holder.modelState.setBackgroundResource(R.drawable.bg_signal_state_online);
        else
            holder.modelState.setBackgroundResource(R.drawable.bg_signal_state_offline);

        // Rows other than the highlighted one are set back to white, because a recycled view keeps
        // the previous row's text color.
        if (isSelectItem >= 0 && position == isSelectItem)
            holder.modelName.setTextColor(0xFFFF8F2C);
        else
            holder.modelName.setTextColor(0xFFFFFFFF);
        return convertView;
    }

    /**
     * 函数描述：设置列表项的点击事件监听
     *
     * @param listener
     */
    private void initOnClickListener(View.OnClickListener listener) {
        this.mOnClickListener = listener;
    }


    private static class ViewHolder {
        MarqueTextView modelName;
        ImageView modelState;
    }

    public void setSelectNum(int num) {
        // Out-of-range values keep the old selection, but the list is refreshed either way.
        // Example: with 3 items, setSelectNum(3) leaves isSelectItem unchanged.
        if (num >= 0 && num < mModels.size()) {
            this.isSelectItem = num;
        }
        notifyDataSetChanged();
    }

    /**
     * 函数描述：加载信号源的数据
     *
     * @param entity
     */
    public void setSignalList(ModelEntity entity) {
        Log.i(TAG, "setSignalList: 加载信号源数据");
        // A length of zero or less returns early, leaving the current rows and highlight as they
        // were.
        if (entity.len <= 0) {
            return;
        }
        clear();
        // Reads entity.len items from modelItemList, so len must not exceed that list's size. If
        // several names equal curName, the last one becomes the highlight.
        for (int i = 0; i < entity.len; i++) {
            addModelItems(entity.modelItemList.get(i));
            // equals is called on curName, so curName must not be null.
            if (entity.curName.equals(entity.modelItemList.get(i).getName())) {
                isSelectItem = i;
            }
        }
        notifyDataSetChanged();
    }
}
