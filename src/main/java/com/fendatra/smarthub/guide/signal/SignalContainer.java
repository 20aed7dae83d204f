/*
 * Inflates the view_signalsource layout into itself when created with an AttributeSet, as happens
 * when it is built from XML, and keeps the context. getSignalContainer returns the
 * signal_container field as it stands.
 */
package com.fendatra.smarthub.guide.signal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fendatra.smarthub.R;

public class SignalContainer extends LinearLayout {
    private Context mContext;
    private LinearLayout signal_container;
    private LinearLayout childBtn;
    private final String TAG = "SignalContainer";

    /**
     * This constructor inflates nothing, so a view made this way has no children from the layout.
     */
    public SignalContainer(Context context) {
        super(context);
    }

    public SignalContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.view_signalsource, this);
        this.mContext = context;
        initView();
    }

    public LinearLayout getSignalContainer() {
        return this.signal_container;
    }

    private void initView() {
    }
}
