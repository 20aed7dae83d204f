/*
 * Polls on a background thread about once a second to decide which WiFi connection step the UI
 * should show, and to refresh the FTP details kept in static fields of FileTransferActivity. Each
 * pass first checks the local link through WifiProxyForClient. If that link is down, it asks the
 * box for its SSID over ProtMsgCMD and posts a Message to the supplied Handler naming the next
 * step. When the local link is up or the box answered, it then asks the box for FTP_INFO and
 * stores the host, port, user name and password. The loop ends when shutdownThread sets the
 * volatile flag or the sleep is interrupted.
 */
package com.fendatra.smarthub.filetransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.FileTransferActivity;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.wifitools.WifiProxyForClient;

import java.util.Arrays;

public class ExWiFiInfThread extends Thread {
    private static final String TAG = "ExWiFiInfThread";
    private Handler mHandler = null;
    private Context mContext = null;
    private WifiManager mWifiManager = null;
    /**
     * Set by shutdownThread from another thread and read at the top of each pass. Volatile makes
     * the change visible to this thread, so the loop stops after the pass that is already running
     * has finished.
     */
    private volatile boolean isShutdown = false;

    public ExWiFiInfThread(Context context, Handler handler, WifiManager wifiManager) {
        this.mHandler = handler;
        this.mContext = context;
        this.mWifiManager = wifiManager;
    }

    // 检测是否连接wifi
    private boolean isWifiLink() {
        return WifiProxyForClient.getInstance().isConnect();
    }

    public void shutdownThread() {
        this.isShutdown = true;
    }

    @Override
    public void run() {
        super.run();
        try {
            while (!isShutdown) {
                long t1 = System.currentTimeMillis();
                // The sleep comes before the queries, so the first pass starts one second after
                // start(). An interrupt here throws InterruptedException, which is caught outside
                // the loop and ends the thread.
                Thread.sleep(1000);
                boolean isSuccess = false;
                // When the local link is already up, the box is not asked for its SSID. isSuccess
                // is set true so the FTP query below still runs.
                if (isWifiLink()) {
                    sendMsg(FileTransferActivity.wifiStatus, "");
                    isSuccess = true;
                } else {
                    ProtMsgCMD prot = new ProtMsgCMD(mHandler);
                    // isSuccess only records whether the exchange itself succeeded; the reply
                    // content is checked separately. A false result skips the FTP query for this
                    // pass.
                    isSuccess = prot.ProtSendRecv("WIFI_INFO?,$");
                    if (isSuccess) {
                        String recv = prot.ProtGetStrData(prot.m_currSN);
                        if (recv.contains("WIFI_INFO=")) {
                            // Takes the text between the first '=' and the character before the
                            // last '$'. For "WIFI_INFO=Home,$" the end index lands on the trailing
                            // comma, so sub is "Home".
                            String sub = recv.substring(recv.indexOf("=") + 1, recv.lastIndexOf("$") - 1);
                            String[] wifiInfs = sub.split(",");
                            Log.i(TAG, "run: WIFI_INFO " + Arrays.toString(wifiInfs) + " " + FileTransferActivity.WiFiName);
                            if (wifiInfs.length >= 1) {
                                String wifiName = wifiInfs[0];
                                if(!wifiName.equals("<unknown ssid>")){
                                    FileTransferActivity.BoxWiFiName = wifiName;
                                    // Matching SSIDs get the same wifiStatus message as a live
                                    // local link. Otherwise the box's SSID travels in msg.obj with
                                    // TO_CONNECT_BOX_WIFI.
                                    if (wifiName.equals(FileTransferActivity.WiFiName)) {
                                        sendMsg(FileTransferActivity.wifiStatus, "");
                                    } else {
                                        sendMsg(FileTransferActivity.TO_CONNECT_BOX_WIFI, wifiName);
                                    }
                                }else{
                                    FileTransferActivity.BoxWiFiName = "<unknown ssid>";
                                    // If both names are unreadable, TO_CONNECT_WIFI is sent; otherwise the
                                    // box's own link status decides.
                                    if (FileTransferActivity.WiFiName.equals("<unknown ssid>")) {
                                        sendMsg(FileTransferActivity.TO_CONNECT_WIFI, "");
                                    } else {
                                        checkBoxConnectStatu();
                                    }
                                }
                            }

                        }
                    } else {
                        LogUtils.i(TAG, "发送WiFiID：错误！" + (System.currentTimeMillis() - t1) + "ms");
                    }
                }

                // Runs for a live local link or for any successful WIFI_INFO exchange, whatever
                // that reply held. Reusing isSuccess means a failed FTP exchange is only logged.
                if (isSuccess) {
                    ProtMsgCMD prot = new ProtMsgCMD(mHandler);
                    isSuccess = prot.ProtSendRecv("FTP_INFO?,$");
                    if (isSuccess) {
                        String recv = prot.ProtGetStrData(prot.m_currSN);
                        if (recv.contains("FTP_INFO=")) {
                            String sub = recv.substring(recv.indexOf("=") + 1, recv.lastIndexOf("$") - 1);
                            String[] ftpInfs = sub.split(",");
                            // the fourth field is the password and stays out of the log
                            Log.i(TAG, "run: FTP_INFO " + Arrays.toString(Arrays.copyOf(ftpInfs, Math.min(ftpInfs.length, 3))));
                            // Fields are read as host, port, user name and password. A reply with
                            // fewer than four fields leaves the previous static values in place.
                            if (ftpInfs.length >= 4) {
                                FileTransferActivity.ftpIp = ftpInfs[0];
                                Log.i(TAG, "run: " + ftpInfs[0]);
                                // A non-numeric port throws NumberFormatException. Only
                                // InterruptedException is caught below, so this exception ends the
                                // thread.
                                FileTransferActivity.ftpPort = Integer.parseInt(ftpInfs[1]);
                                Log.i(TAG, "run: " + ftpInfs[1]);
                                FileTransferActivity.ftpUserName = ftpInfs[2];
                                Log.i(TAG, "run: " + ftpInfs[2]);
                                FileTransferActivity.ftpPassword = ftpInfs[3];
                            }
                        }
                    } else {
                        LogUtils.i(TAG, "更新ftp：错误！" + (System.currentTimeMillis() - t1) + "ms");
                    }
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts the code in what and the text in obj, to be handled on the Handler's thread. Callers
     * pass "" when there is no SSID to report.
     */
    private void sendMsg(int messageWhat, String ssid) {
        Message msg = Message.obtain();
        msg.what = messageWhat;
        msg.obj = ssid;
        mHandler.sendMessage(msg);
    }

    /**
     * Asks the box for a numeric link status and sends BOX_NOT_CONNECT above 3, else BOX_CONNECTING.
     * For example, "WIFI_STATU=4,$" gives 4 and sends BOX_NOT_CONNECT.
     */
    private void checkBoxConnectStatu() throws InterruptedException {
        ProtMsgCMD prot = new ProtMsgCMD(mHandler);
        boolean isSuccess = prot.ProtSendRecv("WIFI_STATU?,$");
        if (isSuccess) {
            String recv = prot.ProtGetStrData(prot.m_currSN);
            if (recv.contains("WIFI_STATU=")) {
                String sub = recv.substring(recv.indexOf("=") + 1, recv.lastIndexOf("$") - 1);
                String[] statuInfs = sub.split(",");
                Log.i(TAG, "run: WIFI_STATU " + Arrays.toString(statuInfs));
                if (statuInfs.length >= 1) {
                    // The parsed value is kept in the static connectStatus before the message is
                    // chosen, so other readers see it whichever message is sent.
                    FileTransferActivity.connectStatus = Integer.parseInt(statuInfs[0]);
                    if(FileTransferActivity.connectStatus > 3){
                        sendMsg(FileTransferActivity.BOX_NOT_CONNECT, "");
                    }else{
                        sendMsg(FileTransferActivity.BOX_CONNECTING, "");
                    }

                }

            }
        }
    }
}
