/*
 * Inflates the Wi-Fi popup, fills in the network name and attaches the caller's listener to the
 * save button. It then sizes the window to 80% of the display width with wrapped height, and makes
 * it focusable so the password field can take typing. The name TextView is a static field.
 * setWifiName therefore updates the popup created last, and does nothing before any popup exists.
 */
package com.fendatra.smarthub.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendatra.smarthub.R;

/**
 * Popup asking for the password of the phone's Wi-Fi network, to be sent to the box. It shows the
 * network name and a password field; the caller reads wifi_password in its click listener on
 * btn_save_pop.
 */
public class SendWifiInfPopWindow extends PopupWindow {

    private View view;
    /**
     * Static and shared by every instance. Each constructor overwrites it with its own view.
     */
    private static TextView wifi_name;
    public EditText wifi_password;
    public Button btn_save_pop;

    @SuppressLint("InflateParams")
    public SendWifiInfPopWindow(Activity context, View.OnClickListener itemsOnClick, String ssid) {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.popupwindow_send_wifi_inf, null);
        wifi_name = (TextView) view.findViewById(R.id.wifi_name);
        wifi_password = (EditText) view.findViewById(R.id.wifi_password);
        btn_save_pop = (Button) view.findViewById(R.id.btn_save_pop);
        // Runs after wifi_name has just been assigned, so the null check in the setter passes and
        // the name shows.
        setWifiName(ssid);
        // 设置按钮监听
        btn_save_pop.setOnClickListener(itemsOnClick);
        // Touches outside the window dismiss the popup.
        this.setOutsideTouchable(true);
        this.setContentView(view);
        Display d = context.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The width comes from the default display in pixels: a 1080 px wide display gives 864 px.
        this.setWidth((int) (d.getWidth() * 0.8));
        // 设置弹出窗体可获取焦点，以便输入密码
        this.setFocusable(true);
    }

    public static void setWifiName(String ssid) {
        if (wifi_name != null) {
            wifi_name.setText(ssid);
        }
    }
}
