/*
 * Listens on TCP port 1989 and accepts clients in a loop, starting one reader thread per
 * connection. Each string a reader receives is echoed back to that client with a "收到:" prefix and
 * then passed to the callback. mSocket always holds the most recently accepted connection, so
 * sendMessage writes only to that client. initService must run first; it also logs the wlan IPv4
 * address and the SSID on a background thread. onDestroy closes the listening socket and the
 * latest client socket and drops the singleton.
 */
package com.fendatra.smarthub.wifitools;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class WifiProxyForService {
    private static final String TAG = "WifiProxyForService";

    /**
     * Created lazily by getInstance and cleared by onDestroy.
     */
    private static WifiProxyForService mInstance;

    private Handler mHandler;

    private ServerSocket mServerSocket;
    private Socket mSocket;

    private boolean isShutdown = false;

    public final int RECV_CMD = 1;

    private WifiProxyForService(){

    }

    public static WifiProxyForService getInstance(){
        if (mInstance == null){
            mInstance = new WifiProxyForService();
        }
        return mInstance;
    }

    //收到消息的回调
    private IRecvMsgCallback mIRecvMsgCallback;

    /**
     * The callback is stored before the accept thread starts, so readers always find it set; if
     * binding the port fails, the method returns without starting any thread.
     */
    public void initService(final Context context,IRecvMsgCallback callback){
        mIRecvMsgCallback = callback;
        try {
            mServerSocket = new ServerSocket(1989);
            Log.i(TAG, "onCreate: 创建mServerSocket");
        } catch (IOException e) {
            Log.i(TAG, "onCreate: 创建mServerSocket失败");
            e.printStackTrace();
            return;
        }

        new SocketAcceptThread().start();
        Log.i(TAG, "onCreate: 接收socket线程启动");

        // Runs off the calling thread; both values are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getWifiApIpAddress();
                getWifiname(context);
            }
        }).start();
    }


    public interface IRecvMsgCallback{
        void recvMsg(String msg);
    }

    /**
     * Closing the listening socket makes the blocked accept throw, which returns from the accept
     * thread; closing mSocket ends the reader of the latest client.
     */
    public void onDestroy(){

        if (mServerSocket != null){
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mSocket != null){
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mInstance != null){
            mInstance = null;
        }
    }

    /**
     * Writes on a new thread to mSocket only, i.e. the client accepted last.
     */
    public void sendMessage(final String msg){
        if(msg.length()==0){
            Log.i(TAG, "sendMessage: 空信息");
            return;
        }

        if(mSocket == null){
            Log.i(TAG, "sendMessage: 未连接mSocket");
            return;
        }

        new Thread(){
            @Override
            public void run() {
                try {
                    DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
                    out.writeUTF(msg);
                    Log.i(TAG, "sendMessage: msg "+msg);
                } catch (IOException e) {
                    Log.i(TAG, "run-sendMessage: 断开连接");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    class SocketAcceptThread extends Thread{
        @Override
        public void run() {
            while (!isShutdown){
                try {
                    Log.i(TAG, "run: 准备接收socket");
                    // Each new connection replaces mSocket; earlier connections keep their reader
                    // threads.
                    mSocket = mServerSocket.accept();
                    Log.i(TAG, "run: 收到socket");
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                startReader(mSocket);
            }
        }
    }

    private void startReader(final Socket socket){

        new Thread(){
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (!isShutdown){
                        String msg = in.readUTF();
                        Log.d(TAG, "客户端的信息:" +msg);
                            //回复客户端
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        out.writeUTF("收到:" + msg);

                            //回调收到的消息
                        mIRecvMsgCallback.recvMsg(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                     Log.i(TAG, "run: 客户端断开连接");
                }
            }
        }.start();
    }


    /**
     * Returns the first non-loopback IPv4 address on an interface whose name contains "wlan", or
     * null when there is none or listing the interfaces throws.
     */
    public String getWifiApIpAddress() {
        String ip = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                String intfName = intf.getName();
                if (intfName.contains("wlan")) {

                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()
                                && inetAddress.getAddress().length == 4) {
                            ip = inetAddress.getHostAddress();

                            Log.i(TAG, "getWifiApIpAddress: "+intf.getName() );
                            Log.d(TAG, "getWifiApIpAddress: "+inetAddress.getHostAddress());

                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    public String getWifiname(Context mContext){
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);


        // getSSID returns the name in double quotes when it decodes as UTF-8; removing every quote
        // turns "\"Home\"" into Home.
        String ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("\"","");

        Log.i(TAG, "getWifiname: "+ssid);

        return ssid;
    }

    /**
     * Finds getWifiApConfiguration among WifiManager's declared methods by name, makes it
     * accessible and returns the SSID of its result; gives the string "null" when no such method
     * exists or every invocation throws.
     */
    public String getWifiApName(Context mContext){
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        Method localMethod = null;
        for (Method method : wifiManager.getClass().getDeclaredMethods()) {
            if (method.getName().equals("getWifiApConfiguration")) {
                localMethod = method;
                localMethod.setAccessible(true);

                try {
                    WifiConfiguration config = (WifiConfiguration) localMethod.invoke(wifiManager);
                    return config.SSID;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "null";
    }



}
