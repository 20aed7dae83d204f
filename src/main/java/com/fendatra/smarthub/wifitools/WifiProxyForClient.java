/*
 * Opens a TCP connection to a peer (by default the Wi-Fi DHCP gateway on port 1989, the port
 * WifiProxyForService listens on) and exchanges strings framed by writeUTF/readUTF. connect starts
 * a thread that opens the socket, starts a reader thread, then sends "DEV_NAME?" and polls the
 * volatile isConnect flag for up to 100 ms. The reader sets that flag on any incoming frame,
 * answers "hello" with "hi", stores "DEV_NAME=" replies and hands every other message to the
 * static callback. initClient must run before autoConnect, which needs the context, and before
 * ordinary messages arrive, since the reader calls the callback directly.
 */
package com.fendatra.smarthub.wifitools;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

public class WifiProxyForClient {
    private static final String TAG = "WifiProxyForClient";

    /**
     * Created lazily by getInstance and cleared by onDestroy, so the next getInstance builds a new
     * object; mContext and mIRecvMsgCallback are static and keep their values across that.
     */
    private static WifiProxyForClient mInstance;
    private static Context mContext;

    private Socket mSocket;
    private String mAddress;
    private int mPort;

    private static Handler mHandler;

    private SocketConnectThread mSocketConnectThread;

    /**
     * Volatile because the reader and sender threads write it while the connect thread polls it.
     */
    private volatile boolean isConnect = false;

    private WifiProxyForClient(){

    }

    public static WifiProxyForClient getInstance(){
        if (mInstance == null){
            mInstance = new WifiProxyForClient();
        }
        return mInstance;
    }

    /**
     * Clearing the flag and closing the socket make a blocked readUTF in the reader thread throw,
     * which ends that thread; the connect thread is only interrupted.
     */
    public void onDestroy(){
        isConnect = false;

        if (mSocket != null){
            try {
                mSocket.close();
                mSocket = null;
                Log.i(TAG, "onDestroy: 关闭wifi通信客户端");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mSocketConnectThread != null){
            mSocketConnectThread.interrupt();
            mSocketConnectThread = null;
            Log.i(TAG, "onDestroy: 关闭wifi通信客户端");
        }

        if (mInstance != null){
            mInstance = null;
        }
    }
    /**
     * 初始化wifi客户端
     */
    public void initClient(Context context, IRecvMsgCallback callback){
        mContext = context;
        mIRecvMsgCallback = callback;

    }

    public void initClient(IRecvMsgCallback callback){
        mIRecvMsgCallback = callback;
    }

    private static IRecvMsgCallback mIRecvMsgCallback;
    public interface IRecvMsgCallback{
        void recvMsg(String msg);
    }
    //自动连接
    public void autoConnect(){
        if (mContext != null){
           String ipAddress = getWifiApIpAddress(mContext);
           connect(ipAddress,1989);
        }
    }

    //连接指定地址
    public void connect(String address,int port){
        mAddress = address;
        mPort = port;

        mSocketConnectThread = new SocketConnectThread();
        mSocketConnectThread.start();
    }


    private class SocketConnectThread extends Thread{
        @Override
        public void run() {
            try {
                Log.i(TAG, "run: 连接ip "+mAddress+" port "+ mPort);
                //连接
                mSocket = new Socket(mAddress,mPort);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "run: 连接ip "+mAddress+" port "+ mPort + " 失败");
                return;
            }

            //开启socket消息读取线程
            startReader(mSocket);
            if (checkConnect())
                Log.i(TAG, "run: 连接ip "+mAddress+" port "+ mPort + " 成功");
            else
                Log.i(TAG, "run: 连接ip "+mAddress+" port "+ mPort + " 失败");

        }
    }

    public boolean isConnect(){
        return isConnect;
    }

    /**
     * Resets the flag, sends the probe, then spins for up to 100 ms; any frame received in that
     * window, not only the DEV_NAME reply, makes it return true.
     */
    private boolean checkConnect(){
        isConnect = false;

        //发送心跳包
        sendMessage("DEV_NAME?");


        //接收心跳包
        long sTime = System.currentTimeMillis();
        while (sTime + 100 > System.currentTimeMillis()){
            if (isConnect)
            {
                Log.i(TAG, "checkConnect: 收到回复");

                return true;
            }
        }

        return false;
    }

    public void sendMessage(final String msg){
        // Each message is written on its own short-lived thread, so the caller never blocks on the
        // socket.
        if(msg.length()!=0 && mSocket != null){
            new Thread(){
                @Override
                public void run() {
                    try {
                        writeMessage(msg);
                        Log.i(TAG, "sendMessage: msg "+msg);
                    } catch (IOException e) {
                        Log.i(TAG, "run-sendMessage: 断开连接");
                        isConnect = false;
                        e.printStackTrace();
                    }
                }
            }.start();
        }else {
            Log.i(TAG, "sendMessage: 空信息或未连接");
        }

    }

    /**
     * Written by the reader thread; stays "" until a "DEV_NAME=" message is received.
     */
    public String DEV_NAME = "";

    /**
     * DataOutputStream adds no buffering here, so each frame (a two-byte length followed by
     * modified UTF-8 bytes) goes straight to the socket stream.
     */
    private void writeMessage(String msg) throws IOException {
            if (mSocket != null){
                DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
                out.writeUTF(msg);
            }

    }

    private void startReader(final Socket socket){
        if (mSocket == null){
            Log.i(TAG, "startReader: 未连接");
            return;
        }

        new Thread(){
            @Override
            public void run() {
             try {

                 DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // Blocks until a whole frame arrives; end of stream or a closed socket
                        // throws IOException, which leaves the loop and clears isConnect.
                        String msg = in.readUTF();
                        isConnect = true;
                        if (msg.equals("hello")) {
                            writeMessage("hi");
                        } else if (msg.equals("hello cilent")) {
                            //忽略服务端问候
                        } else {
                            if (msg.contains("DEV_NAME=")){
                                // Keeps the text after the first '=', e.g. "DEV_NAME=TV1" gives
                                // "TV1".
                                DEV_NAME = msg.substring(msg.indexOf("=") + 1);
                                Log.i(TAG, "dealwithReceivedCmd: devName = " + DEV_NAME);
                            }
                            else {
                                Log.i(TAG, "startReader: msg "+msg);
                                mIRecvMsgCallback.recvMsg(msg);
                            }

                        }
                    }
                } catch (IOException e) {
                 Log.i(TAG, "run-startReader: 断开连接");
                 isConnect = false;
                 e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * DhcpInfo.gateway holds the IPv4 address as an int, which intToIpString turns into dotted
     * form.
     */
    public String getWifiApIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        String ip = intToIpString(dhcpInfo.gateway);
        Log.i(TAG, "getWifiApIpAddress: ip "+ip);
        return ip;
    }

    public String getWifiApIpAddress() {
        String ip = "0.0.0.0";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                Log.i(TAG, "getWifiApIpAddress: wifi可用ip intf.getName() "+intf.getName() );
                String intfName = intf.getName();
                boolean wlan = intfName.contains("wlan");
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.i(TAG, "getWifiApIpAddress: wifi可用ip inetAddress.getAddress() "+ Arrays.toString(inetAddress.getAddress()) );
                    Log.i(TAG, "getWifiApIpAddress: wifi可用ip inetAddress.getHostAddress() "+  inetAddress.getHostAddress());
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress.getAddress().length == 4) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        Log.d(TAG, "for4K getWifiApIpAddress: "+ip);
        return ip;
    }

    /**
     * Takes the lowest byte first, e.g. 0x0101A8C0 gives 192.168.1.1.
     */
    private String intToIpString(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
                + "." + ((i >> 24) & 0xFF);
    }


}
