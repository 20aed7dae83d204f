/*
 * Shows up to six signal-input rows from one inflated layout: an Android row and HDMI rows 1 to 5,
 * each row's three views kept in a holder. When it is built from XML, the constructor inflates the
 * layout, binds every holder's views in initView and then fills them in setData, which depends on
 * that binding. setData reads a comma-separated string, hides all selection backgrounds, then
 * shows, names and marks the listed rows in position order through getChildItem. The one-argument
 * constructor does none of this, so its holders keep null views.
 */
package com.fendatra.smarthub.guide.signal;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fendatra.smarthub.R;
import com.fendatra.smarthub.view.MarqueTextView;

import java.util.regex.Pattern;

public class SignalSourceView extends LinearLayout {
    private Context mContext;
    private SignalViewHolder childBtn;
    private LinearLayout signal_container;
    /**
     * Holders for positions 0 to 5 in the order getChildItem maps them; each starts empty and is
     * filled by initView.
     */
    private SignalViewHolder signal_android = new SignalViewHolder();
    private SignalViewHolder signal_hdmi1 = new SignalViewHolder();
    private SignalViewHolder signal_hdmi2 = new SignalViewHolder();
    private SignalViewHolder signal_hdmi3 = new SignalViewHolder();
    private SignalViewHolder signal_hdmi4 = new SignalViewHolder();
    private SignalViewHolder signal_hdmi5 = new SignalViewHolder();
    private final String TAG = "SignalSourceView";
    private final int maxItem = 3;
    private final int currentItemNum = 0;

    public SignalSourceView(Context context) {
        super(context);
    }

    public SignalSourceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.view_signalsource, this);
        this.mContext = context;
        initView();
        setData();
    }

    /**
     * Holds one row's online indicator, selection background and name label; initView sets these
     * fields directly.
     */
    private static class SignalViewHolder {
        ImageView onlineStatus;
        LinearLayout selectStatus;
        MarqueTextView signalName;

        private SignalViewHolder() {
        }
    }

    /**
     * Maps positions 0 to 5 to the Android row and then HDMI rows 1 to 5, storing the holder in
     * childBtn and returning it. Any other position leaves childBtn unchanged, so the holder from
     * the previous call comes back, or null if there was no earlier call.
     */
    public SignalViewHolder getChildItem(int position) {
        switch (position) {
            case 0:
                this.childBtn = this.signal_android;
                break;
            case 1:
                this.childBtn = this.signal_hdmi1;
                break;
            case 2:
                this.childBtn = this.signal_hdmi2;
                break;
            case 3:
                this.childBtn = this.signal_hdmi3;
                break;
            case 4:
                this.childBtn = this.signal_hdmi4;
                break;
            case 5:
                this.childBtn = this.signal_hdmi5;
                break;
        }
        return this.childBtn;
    }

    /**
     * Every selection background is hidden and takes no space; setData shows again those of the
     * inputs it lists.
     */
    public void clearAllView() {
        // The bound of 6 matches the six holders, and initView must have run first because each
        // holder's selectStatus is dereferenced.
        for (int i = 0; i < 6; i++) {
            getChildItem(i).selectStatus.setVisibility(View.GONE);
        }
    }

    public void setData() {
        // Field 0 is the selected input's name, field 2 is the row count, and one name/state pair
        // per row follows from index 3; field 1 is not read. Here the count is 4, so rows 0 to 3
        // get n1, n2, n3 and n4, each with state 1, and row 0 is selected because its name equals
        // field 0.
        String[] dataArr = "n1,1,4,n1,1,n2,1,n3,1,n4,1".split(",");
        // With fewer than three fields, or a count that fails isInteger, nothing changes, not even
        // the clear.
        if (dataArr.length > 2 && isInteger(dataArr[2])) {
            int signalNum = Integer.parseInt(dataArr[2]);
            clearAllView();
            // Row i reads indices 2i+3 and 2i+4, so the count must not exceed the pairs present,
            // or indexing runs past the array.
            for (int i = 0; i < signalNum; i++) {
                SignalViewHolder childView = getChildItem(i);
                String signalName = dataArr[(i * 2) + 3];
                String signalState = dataArr[(i * 2) + 4];
                childView.selectStatus.setVisibility(View.VISIBLE);
                childView.signalName.setText(signalName);
                // Only state "1" sets the online drawable; any other state leaves the indicator's
                // background as it was, since neither clearAllView nor this loop resets it.
                if (signalState.equals("1")) {
                    childView.onlineStatus.setBackgroundResource(R.drawable.bg_signal_state_online);
                }
                // Selection is only ever switched on here, so a row selected by an earlier call
                // stays selected.
                if (signalName.equals(dataArr[0])) {
                    childView.selectStatus.setSelected(true);
                }
            }
        }
    }

    /**
     * Only while signal_container and the item group are both empty does it label the layout's
     * single item, mark it online for state "1", put it in the group and add the group to the
     * container.
     */
    private void addItem(String inputName, String state) {
        if (this.signal_container.getChildCount() == 0) {
            LinearLayout itemGroup = (LinearLayout) findViewById(R.id.signal_item_group);
            if (itemGroup.getChildCount() == 0) {
                LinearLayout item = (LinearLayout) findViewById(R.id.signal_item);
                ImageView signal_state = (ImageView) item.findViewById(R.id.signal_state);
                if (state.equals("1")) {
                    signal_state.setBackgroundResource(R.drawable.bg_signal_state_online);
                }
                ((MarqueTextView) item.findViewById(R.id.signal_name)).setText(inputName);
                itemGroup.addView(item);
            }
            this.signal_container.addView(itemGroup);
        }
    }

    /**
     * Accepts an optional + or - followed by any number of digits, so an empty string or a lone
     * sign also matches, and Integer.parseInt throws NumberFormatException on those.
     */
    public static boolean isInteger(String content) {
        return Pattern.compile("^[-\\+]?[\\d]*$").matcher(content).matches();
    }

    public LinearLayout getSignalContainer() {
        return this.signal_container;
    }

    /**
     * Binds each holder to its views by id in the inflated layout, so this must come after
     * inflate.
     */
    private void initView() {
        this.signal_android.selectStatus = (LinearLayout) findViewById(R.id.signal_android_background);
        this.signal_hdmi1.selectStatus = (LinearLayout) findViewById(R.id.signal_hdmi1_background);
        this.signal_hdmi2.selectStatus = (LinearLayout) findViewById(R.id.signal_hdmi2_background);
        this.signal_hdmi3.selectStatus = (LinearLayout) findViewById(R.id.signal_hdmi3_background);
        this.signal_hdmi4.selectStatus = (LinearLayout) findViewById(R.id.signal_hdmi4_background);
        this.signal_hdmi5.selectStatus = (LinearLayout) findViewById(R.id.signal_hdmi5_background);
        this.signal_android.onlineStatus = (ImageView) findViewById(R.id.signal_android_state);
        this.signal_hdmi1.onlineStatus = (ImageView) findViewById(R.id.signal_hdmi1_state);
        this.signal_hdmi2.onlineStatus = (ImageView) findViewById(R.id.signal_hdmi2_state);
        this.signal_hdmi3.onlineStatus = (ImageView) findViewById(R.id.signal_hdmi3_state);
        this.signal_hdmi4.onlineStatus = (ImageView) findViewById(R.id.signal_hdmi4_state);
        this.signal_hdmi5.onlineStatus = (ImageView) findViewById(R.id.signal_hdmi5_state);
        this.signal_android.signalName = (MarqueTextView) findViewById(R.id.signal_android);
        this.signal_hdmi1.signalName = (MarqueTextView) findViewById(R.id.signal_hdmi1);
        this.signal_hdmi2.signalName = (MarqueTextView) findViewById(R.id.signal_hdmi2);
        this.signal_hdmi3.signalName = (MarqueTextView) findViewById(R.id.signal_hdmi3);
        this.signal_hdmi4.signalName = (MarqueTextView) findViewById(R.id.signal_hdmi4);
        this.signal_hdmi5.signalName = (MarqueTextView) findViewById(R.id.signal_hdmi5);
    }

    private void resetItemLayoutParams(View view) {
        Log.i(this.TAG, "resetItemLayoutParams: ");
    }

    private void resetAllLayoutParams() {
    }
}
