/*
 * Polls the box about every three seconds for FTP_INFO over ProtMsgCMD and copies the host, port,
 * user name and password into static fields of FileTransferActivity. A failed exchange is only
 * logged, and the next pass tries again. The loop stops when shutdownThread sets the volatile
 * flag.
 */
package com.fendatra.smarthub.filetransfer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.FileTransferActivity;
import com.fendatra.smarthub.protocol.ProtMsgCMD;

public class FtpInfThread extends Thread {
    private static final String TAG = "ExchangeWiFiInformationThread";
    private Handler mHandler = null;
    private Context mContext = null;
    private volatile boolean isShutdown = false;

    public FtpInfThread(Context context, Handler handler) {
        this.mHandler = handler;
        this.mContext = context;
    }

    public void shutdownThread() {
        this.isShutdown = true;
    }

    @Override
    public void run() {
        super.run();
        while (!isShutdown) {
            try {
                long t1 = System.currentTimeMillis();
                Thread.sleep(3000);
                LogUtils.i(TAG, "1、发送WiFi 信息   【等待回复*N】" + (System.currentTimeMillis() - t1) + "ms");

                ProtMsgCMD prot = new ProtMsgCMD(mHandler);

                boolean isSuccess = prot.ProtSendRecv("FTP_INFO?,$");
                if (isSuccess) {
                    String recv = prot.ProtGetStrData(prot.m_currSN);
                    // the reply carries the FTP password, so its content is not logged
                    Log.i(TAG, "run: recv FTP_INFO");
                    // Reads from just after the nine-character "FTP_INFO=" marker without first
                    // checking that it is present. For example, "FTP_INFO=h,21,u,p,$" gives
                    // "h,21,u,p". Fewer than four fields, or a non-numeric port, throws a runtime
                    // exception that escapes the catch and ends the thread.
                    String sub = recv.substring(recv.indexOf("FTP_INFO=") + 9, recv.lastIndexOf("$") - 1);
                    String[] ftpInfs = sub.split(",");
                    FileTransferActivity.ftpIp = ftpInfs[0];
                    FileTransferActivity.ftpPort = Integer.parseInt(ftpInfs[1]);
                    FileTransferActivity.ftpUserName = ftpInfs[2];
                    FileTransferActivity.ftpPassword = ftpInfs[3];
                    LogUtils.i(TAG,"  更新ftp成功"  + (System.currentTimeMillis() - t1) + "ms");
                } else {
                    LogUtils.i(TAG,"更新ftp：错误！"  + (System.currentTimeMillis() - t1) + "ms");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

}
