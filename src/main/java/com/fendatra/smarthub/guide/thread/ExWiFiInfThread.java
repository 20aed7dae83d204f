/*
 * Polls the box about once a second on a background thread through ProtMsgCMD request/reply
 * exchanges: it sends the phone's WiFi name, asks for the box's WiFi info and, after a successful
 * reply, asks for the FTP details. Results go into static FileFragment fields (BoxWiFiName,
 * WiFiName, ftpIp, ftpPort, ftpUserName, ftpPassword) that other code reads, and updateWiFiTip
 * turns the two SSIDs into a tip posted to the handler. Another thread ends the loop with
 * shutdownThread or an interrupt, and pauses it with ThreadSleep; both flags are volatile so the
 * loop sees changes.
 */
package com.fendatra.smarthub.guide.thread;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.FileTransService;
import com.fendatra.smarthub.MainActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.guide.FileFragment;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.wifitools.WifiProxyForClient;

import java.util.Arrays;

public class ExWiFiInfThread extends Thread {
    private static final String TAG = "ExWiFiInfThread";
    private Context mContext;
    private Handler mHandler;
    private WifiManager mWifiManager;
    /**
     * Checked only at the top of each cycle, so a cycle already running, including its one-second
     * sleep, finishes before the thread exits.
     */
    private volatile boolean isShutdown = false;
    private boolean DEBUG = true;
    /**
     * While this is true the loop waits in 100 ms steps at the end of a cycle without checking
     * isShutdown, so a shutdown then takes effect only after the pause is lifted or the thread is
     * interrupted.
     */
    private volatile boolean isSleeping = false;

    public ExWiFiInfThread(Context context, Handler handler, WifiManager wifiManager) {
        this.mHandler = handler;
        this.mContext = context;
        this.mWifiManager = wifiManager;
    }

    private boolean isWifiLink() {
        return WifiProxyForClient.getInstance().isConnect();
    }

    public void shutdownThread() {
        this.isShutdown = true;
    }

    @Override
    public void run() {
        String sendInfo;
        String[] InfoList;
        super.run();
        while (!this.isShutdown) {
            try {
                boolean RspOK = false;
                // Start of the cycle; the failure logs report the time elapsed since here, which
                // includes the WIFI_NAME exchange.
                long sendid = System.currentTimeMillis();
                // Pushes the phone SSID stored by the previous cycle, before this cycle refreshes
                // it further down; the result of this exchange is not checked.
                new ProtMsgCMD(this.mHandler).ProtSendRecv(String.format("WIFI_NAME=%s,$", FileFragment.WiFiName));
                ProtMsgCMD mtask = new ProtMsgCMD(this.mHandler);
                RspOK = mtask.ProtSendRecv("WIFI_INFO?,$");
                if (RspOK) {
                    // The reply text is fetched by the serial number this task used.
                    String reply = ProtMsgCMD.ProtGetStrData(mtask.m_currSN);
                    if (reply.contains("WIFI_INFO=")) {
                        // Keeps the text after the first '=' and drops the character before the
                        // last '$', so "WIFI_INFO=Home,1,$" gives "Home,1". The reply must have a
                        // '$' after the '=', or substring throws StringIndexOutOfBoundsException,
                        // which this loop does not catch.
                        sendInfo = reply.substring(reply.indexOf("=") + 1, reply.lastIndexOf("$") - 1);
                        InfoList = sendInfo.split(",");
                        if (this.DEBUG) {
                            Log.i(TAG, "run: WIFI_INFO 盒子wifi " + Arrays.toString(InfoList) + " 手机wifi " + FileFragment.WiFiName);
                        }
                        if (InfoList.length >= 1) {
                            String boxwifi = InfoList[0];
                            // The sentinel is not stored, so BoxWiFiName keeps its last known
                            // value when the box reports no SSID.
                            if (!boxwifi.equals("<unknown ssid>")) {
                                FileFragment.BoxWiFiName = boxwifi;
                            }
                            WifiInfo info = this.mWifiManager.getConnectionInfo();
                            if (info.getSSID() != null) {
                                // Android wraps a UTF-8 SSID in double quotes, so "\"Home\""
                                // becomes Home and can be compared with the box's unquoted name.
                                FileFragment.WiFiName = info.getSSID().replaceAll("\"", "");
                            } else {
                                FileFragment.WiFiName = "<unknown ssid>";
                            }
                        } else {
                            FileFragment.BoxWiFiName = "<unknown ssid>";
                        }
                        // Runs only when the reply carries WIFI_INFO=, after both names have been
                        // refreshed, so the tip compares current values.
                        updateWiFiTip();
                    }
                } else {
                    LogUtils.i(TAG, "发送WiFiID：错误！" + (System.currentTimeMillis() - sendid) + "ms");
                }
                // FTP details are requested only in cycles whose WIFI_INFO exchange succeeded.
                if (RspOK) {
                    ProtMsgCMD mtaskFTP = new ProtMsgCMD(this.mHandler);
                    if (mtaskFTP.ProtSendRecv("FTP_INFO?,$")) {
                        String ftpInfo = ProtMsgCMD.ProtGetStrData(mtaskFTP.m_currSN);
                        if (ftpInfo.contains("FTP_INFO=")) {
                            sendInfo = ftpInfo.substring(ftpInfo.indexOf("=") + 1, ftpInfo.lastIndexOf("$") - 1);
                            InfoList = sendInfo.split(",");
                            if (this.DEBUG) {
                                // the fourth field is the FTP password and is kept out of the log
                                Log.i(TAG, "run: FTP_INFO " + Arrays.toString(Arrays.copyOf(InfoList, Math.min(InfoList.length, 3))));
                            }
                            // The fields are IP, port, user name and password; a shorter list
                            // leaves all four FileFragment values as they were.
                            if (InfoList.length >= 4) {
                                FileFragment.ftpIp = InfoList[0];
                                if (this.DEBUG) {
                                    Log.i(TAG, "run: " + InfoList[0]);
                                }
                                // A non-numeric port makes parseInt throw NumberFormatException,
                                // which the loop does not catch.
                                FileFragment.ftpPort = Integer.parseInt(InfoList[1]);
                                if (this.DEBUG) {
                                    Log.i(TAG, "run: " + InfoList[1]);
                                }
                                FileFragment.ftpUserName = InfoList[2];
                                if (this.DEBUG) {
                                    Log.i(TAG, "run: " + InfoList[2]);
                                }
                                FileFragment.ftpPassword = InfoList[3];
                                if (this.DEBUG) {
                                    Log.i(TAG, "run: ftp password received");
                                }
                            }
                        }
                    } else if (this.DEBUG) {
                        LogUtils.i(TAG, "更新ftp：错误！" + (System.currentTimeMillis() - sendid) + "ms");
                    }
                }
                // One-second gap between cycles, followed by the pause that ThreadSleep controls.
                Thread.sleep(1000);
                while (this.isSleeping) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Sets the pause flag that is read at the end of each cycle; passing false resumes polling
     * within about 100 ms.
     */
    public void ThreadSleep(boolean isSleep) {
        this.isSleeping = isSleep;
    }

    /**
     * Both overloads take a pooled Message from Message.obtain, set what and obj, and send it to
     * the handler; the int overload boxes its value.
     */
    private void sendMsg(int what, String content) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = content;
        this.mHandler.sendMessage(message);
    }

    private void sendMsg(int what, int content) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = Integer.valueOf(content);
        this.mHandler.sendMessage(message);
    }

    /**
     * Asks the box for its connection status and posts a tip from it: a status above 3 gives the
     * enter-password tip, and any other gives the connecting tip. The whole text after '=' is
     * parsed, so "WIFI_STATU=4,$" yields 4, while a reply with several fields makes parseInt throw
     * NumberFormatException.
     */
    private void checkBoxConnectStatu() throws InterruptedException {
        ProtMsgCMD mtask = new ProtMsgCMD(this.mHandler);
        if (mtask.ProtSendRecv("WIFI_STATU?,$")) {
            String reply = ProtMsgCMD.ProtGetStrData(mtask.m_currSN);
            if (reply.contains("WIFI_STATU=")) {
                reply = reply.substring(reply.indexOf("=") + 1, reply.lastIndexOf("$") - 1);
                String[] InfoList = reply.split(",");
                if (this.DEBUG) {
                    Log.i(TAG, "run: WIFI_STATU " + Arrays.toString(InfoList));
                }
                if (InfoList.length >= 1) {
                    FileFragment.connectStatus = Integer.parseInt(reply);
                    if (FileFragment.connectStatus > 3) {
                        sendMsg(FileFragment.UPDATE_WIFI_TIPS, this.mContext.getString(R.string.file_transfer_enter_wifi_password));
                    } else {
                        sendMsg(FileFragment.UPDATE_WIFI_TIPS, this.mContext.getString(R.string.file_transfer_box_connecting_wifi));
                    }
                }
            }
        }
    }

    /**
     * UPDATE_WIFI_TIPS always carries the tip. Without a BLE or WiFi link the tip stays "not
     * connected". Otherwise the box's SSID is compared with the phone's.
     */
    private void updateWiFiTip() {
        String tip = this.mContext.getString(R.string.file_transfer_ble_not_connect);
        // Either a BLE link or a WiFi link is enough, and the SSID checks below run only then.
        if (MainActivity.gBleConnected || isWifiLink()) {
            // With a known box SSID, equal names give the synchronized tip; for box Home and phone
            // Office, the tip is the connect-box text followed by " Home".
            if (!FileFragment.BoxWiFiName.equals("<unknown ssid>")) {
                if (FileFragment.BoxWiFiName.equals(FileFragment.WiFiName)) {
                    tip = this.mContext.getString(R.string.file_transfer_wifi_synchronized);
                } else {
                    tip = this.mContext.getString(R.string.file_transfer_connect_box_wifi) + " " + FileFragment.BoxWiFiName;
                }
            } else if (FileFragment.WiFiName.equals("<unknown ssid>")) {
                tip = this.mContext.getString(R.string.file_transfer_connect_wifi);
            } else {
                tip = this.mContext.getString(R.string.file_transfer_enter_wifi_password);
            }
        }
        Log.i(TAG, "updateWiFiTip: FileTransService.getInstance().sending " + FileTransService.getInstance().sending + " tip.equals(mContext.getString(R.string.file_transfer_wifi_synchronized)) " + tip.equals(this.mContext.getString(R.string.file_transfer_wifi_synchronized)) + " " + tip);
        // During a transfer, any tip other than synchronized also posts SHOW_TOAST and
        // STOP_UPLOAD_FILE before the tip.
        if (FileTransService.getInstance().sending && !tip.equals(this.mContext.getString(R.string.file_transfer_wifi_synchronized))) {
            Log.i(TAG, "updateWiFiTip: 正在发送但wifi未同步");
            sendMsg(FileFragment.SHOW_TOAST, this.mContext.getString(R.string.file_transfer_ftp_disconnected));
            sendMsg(FileFragment.STOP_UPLOAD_FILE, "");
        }
        Log.i(TAG, "run: WIFI_INFO 盒子wifi " + FileFragment.BoxWiFiName + " 手机wifi " + FileFragment.WiFiName);
        // Posted after any toast and stop message, so the handler receives the stop before the new
        // tip.
        sendMsg(FileFragment.UPDATE_WIFI_TIPS, tip);
    }
}
