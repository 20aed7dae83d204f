/*
 * Runs FTP uploads in the background for the files in its own FileListAdapter and reports to
 * FileFragment.mHandler through Message codes. setData must come first, because it builds the
 * ContinueFTP client and copies the queued items. uploadFile starts a single worker thread that
 * waits for any earlier worker, connects, sends each file in list order and removes each file once
 * it is sent. stopUploadFile interrupts that worker, which stops at its next check between files.
 * The sending flag and sendStatu let other code, including the adapter, see whether an upload is
 * running.
 */
package com.fendatra.smarthub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.ftpclient.ContinueFTP;
import com.fendatra.smarthub.ftpclient.UploadStatus;
import com.fendatra.smarthub.guide.FileFragment;

import java.io.IOException;

public class FileTransService extends Service {

    public static final String TAG = "FileTransService";
    /**
     * Stays 0 because each sent file is removed from the front of the list.
     */
    private static int sendId;
    private static boolean sendOK;


    private FileListAdapter fileListAdapter;
    private ContinueFTP ftpClient;
    private Thread sendFileThread = null;
    // The upload thread stopUploadFile last stopped; it still finishes the file it is sending.
    private Thread stoppedThread = null;
    private Context mContext;

    /**
     * Set true by the worker once it has connected with files to send. Set false when the list
     * finishes or an IOException ends the run.
     */
    public boolean sending = false;

    private NotificationManager notificationManager;
    private String notificationId = "serviceid"; //channelId
    private String notificationName = "servicename"; // channelName
    private Notification notification;

    public static int ftpPort = 2121;
    public static String ftpIp = "192.168.43.1";
    public static String ftpUserName = "hubuser";
    public static String ftpPassword = "FTP_PASSWORD_PLACEHOLDER";

    public static String BoxWiFiName = "<unknown ssid>";

    /**
     * Moves to START_SEND when uploadFile is called, to SENDING once connected with files, and
     * back to NORMAL after finishing or failing.
     */
    public static int sendStatu = 0;
    public static final int STATU_NORMAL = 0;
    public static final int STATU_START_SEND = 1;
    public static final int STATU_SENDING = 2;
    public static final int STATU_STOP_SEND = 3;

    public static final int UPDATE_PROGRESS = 8;

    private static FileTransService mInstance;

    /**
     * Returns one shared instance, created on the first call under a class lock.
     */
    public static FileTransService getInstance(){
        if(mInstance == null){
            synchronized (FileTransService.class){
                if(mInstance == null){
                    mInstance = new FileTransService();
                }
            }
        }
        return mInstance;
    }

    public FileListAdapter getAdapter(){
        return fileListAdapter;
    }

    /**
     * The new adapter holds the caller's FileItem objects, not copies. uploadFile depends on the
     * ftpClient and mContext set here.
     */
    public void setData(Context mContext, FileListAdapter fileListAdapter){
        ftpClient = new ContinueFTP(FileFragment.mHandler);
        ftpClient.setControlEncoding("UTF-8");
        this.mContext = mContext;
        this.fileListAdapter = new FileListAdapter(this.mContext);

        //复制数据
        for(int i = 0;i < fileListAdapter.mFileList.size();i++){
            this.fileListAdapter.addFile(fileListAdapter.mFileList.get(i));
        }
    }

    /**
     * These fields are static, so the values apply to every instance and to the next connect.
     */
    public void setWifiData(String ip, int port, String username, String password){
        this.ftpIp = ip;
        this.ftpPort = port;
        this.ftpUserName = username;
        this.ftpPassword = password;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification();
    }

    public void uploadFile(){

        sendStatu = STATU_START_SEND;
        // 每次上传从0开始，连接失败或停止时保留的行不显示上一个文件的进度
        ContinueFTP.Progress = 0;

        // Only one upload thread is kept. A running one is interrupted before the new one starts,
        // and the new one waits for it, or for the one last stopped, to finish its current file.
        final Thread previous = sendFileThread != null ? sendFileThread : stoppedThread;
        // The old worker stays reachable through previous, so the new worker can still join it
        // after this interrupt.
        if(sendFileThread != null){
            sendFileThread.interrupt();
            sendFileThread = null;
            LogUtils.i(TAG,"关闭wifi交互线程");
        }
        sendFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connectStatu = true;
                try {
                    // Joining first keeps two workers from using the one ftpClient at the same
                    // time. Joining a thread that has already ended returns immediately.
                    if (previous != null) previous.join();
                    Log.i(TAG, "sendFileThread: 连接FTP服务器");
                    connectStatu = ftpClient.connect(ftpIp,ftpPort,ftpUserName,ftpPassword);
                    Log.i(TAG, "run: connectStatu " + connectStatu);
                    if(connectStatu){
                        if(fileListAdapter!= null && fileListAdapter.getCount() > 0){
                            sendMsg(FileFragment.SHOW_TOAST,mContext.getString(R.string.file_transfer_start_uploading));
                            sending = true;
                            sendStatu = STATU_SENDING;
                            sendListFile();
                        }
                    } else {
                        // A refused connection tells the fragment to show an error, pause and
                        // stop. sending is not set in this branch.
                        sendMsg(FileFragment.SHOW_TOAST,mContext.getString(R.string.file_transfer_ftp_connection_failed));
                        sendMsg(FileFragment.SEND_FILE_PAUSE,"");
                        sendMsg(FileFragment.STOP_UPLOAD_FILE,"");
                    }
                    Log.i(TAG, "sendFileThread: 断开连接");
                    ftpClient.disconnect();
                    sendFileThread = null;

                } catch (IOException e) {
                    // Resets the flags so a new upload can start. Files not yet sent stay in the
                    // list.
                    Log.v(TAG,"error="+e.getMessage());
                    System.out.println("连接FTP出错：" + e.getMessage());
                    sending = false;
                    sendStatu = STATU_NORMAL;
                    sendMsg(FileFragment.SHOW_TOAST,mContext.getString(R.string.file_transfer_ftp_connection_failed));
                    sendMsg(FileFragment.SEND_FILE_PAUSE,"");
                    sendMsg(FileFragment.STOP_UPLOAD_FILE,"");
                } catch (InterruptedException e) {//线程停止处理
                    e.printStackTrace();
                }
            }
        });
        sendFileThread.start();
    }

    private void sendListFile() throws IOException, InterruptedException {

        Log.i(TAG, "run: 开始发送");

        // The paths are taken up front, so files added during the run wait for the next upload.
        // Item i is stored at n-1-i and k walks downward, so files go in list order. For n = 3, k
        // = 2 gives item 0, then item 1, then item 2.
        int n = fileListAdapter.getCount();
        String localPathList[] = new String[n];
        for(int i = 0;i < n;i++){
            localPathList[n - 1 - i] = fileListAdapter.getItem(i).filePath;
        }
        int index = n;
        for(int k = index;k > 0;){
            k--;
            String localPathInfo = localPathList[k];
            String remotePathInfo = getRemotePath(localPathInfo);
            Log.i(TAG, "uploadFile: 上传文件 0 " + localPathInfo + " " + remotePathInfo);
            //已上传的文件会从列表中移除，当前文件始终位于第0项
            sendId = 0;
            ContinueFTP.Progress = 0;
            sendOK = false;
            Log.i(TAG, "sendListFile: 开始上传文件 0 " + ContinueFTP.Progress);
            UploadStatus status = ftpClient.upload(localPathInfo,remotePathInfo);
            // sleep throws InterruptedException if the thread was interrupted. This lets a stop
            // take effect after the current file and before the next one starts.
            Thread.sleep(1);
            System.out.println(status);
            // A refused or failed upload ends the run through the IOException path below, which
            // reports the failure; the file stays in the list. After any other upload this is set
            // and the file is removed from the list.
            if (status != UploadStatus.Upload_New_File_Success && status != UploadStatus.Upload_From_Break_Success
                    && status != UploadStatus.File_Exits) throw new IOException("upload " + status);
            sendOK = true;
            // The fragment drops row 0 from its list, then the service drops it from its own,
            // keeping both lists in step.
            sendMsg(FileFragment.SUB_FILE,sendId);
            fileListAdapter.subFile(sendId);
            Log.i(TAG, "sendListFile: 结束上传文件 0 " + ContinueFTP.Progress);
        }

        sending = false;
        sendStatu = STATU_NORMAL;
        Log.i(TAG, "run: 结束发送");
        sendMsg(FileFragment.SEND_FILE_OK,"");
    }


    private void sendMsg(int key,int i){
        Message message = Message.obtain();
        message.what = key;
        message.obj = i;
        FileFragment.mHandler.sendMessage(message);
    }

    private void sendMsg(int key,String s){
        Message message = Message.obtain();
        message.what = key;
        message.obj = s;
        FileFragment.mHandler.sendMessage(message);
    }

    /**
     * 获取远程上传路径
     */
    private String getRemotePath(String localPathInfo) {
        // Keeps only the part after the last slash, so "/sdcard/DCIM/a.jpg" becomes "a.jpg". A
        // path with no slash is used whole. The suffix then picks the folder, checked as picture,
        // then video, then office; anything else goes to /Others/.
        String remotePathInfo = localPathInfo;
        if(localPathInfo.lastIndexOf("/")>-1){
            remotePathInfo = localPathInfo.substring(localPathInfo.lastIndexOf("/")+1);
        }

        //按文件类型选择目录
        String suffixName = FileFragment.getSuffixName(remotePathInfo);
        if(FileFragment.isPictureFile(mContext,suffixName)){
            return "/Pictures/"+remotePathInfo;
        } else if(FileFragment.isVideoFile(mContext,suffixName)){
            return "/Movies/"+remotePathInfo;
        } else if(FileFragment.isOfficeFile(suffixName)){
            return "/Documents/"+remotePathInfo;
        }
        return "/Others/"+remotePathInfo;
    }


    /**
     * sending and sendStatu are not changed here.
     */
    public void stopUploadFile(){
        //停止上传线程
        if(sendFileThread != null){
            sendFileThread.interrupt();
            stoppedThread = sendFileThread;
            sendFileThread = null;
        }
    }

    private void showNotification(){
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel mChannel = new NotificationChannel(notificationId,
                notificationName,NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }
        startForeground(1068,getNotification());
    }

    private Notification getNotification()
    {
        Notification.Builder builder = new Notification.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher) //设置通知图标
            .setContentTitle("Hub助手")//设置通知标题
            .setContentText("文件传输中")//设置通知内容
            ;
        // On Android O and later a notification must name an existing channel; this one is created
        // in showNotification.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            builder.setChannelId(notificationId);//设置通知的渠道ID
        }
        notification = builder.build();//获取构建好的Notification
        return notification;
    }

}
