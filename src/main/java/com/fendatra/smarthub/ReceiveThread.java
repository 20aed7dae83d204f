/*
 * Reassembles the chunks passed to receiveMsg into \r\n-terminated frames, queues each frame in a
 * MyMessageQueue, and on its own thread hands queued frames to ProtMsgCMD.ProtSetRecvMsgs. Both
 * receiveMsg overloads are synchronized and keep a partial-frame buffer, the time of the last
 * chunk, and the chunk that began the current burst. A chunk equal to that one that arrives within
 * 50 ms is dropped as a duplicate. run creates the queue, so run must have started before a
 * completed frame is pushed, and when run ends it clears mInstance so that getInstance builds a
 * new thread.
 */
package com.fendatra.smarthub;

import android.util.Log;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.util.MyMessageQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceiveThread extends Thread{
    private final String TAG = ReceiveThread.class.getSimpleName();
    /**
     * Volatile so that shutdownThread, called from another thread, stops the run loop on its next
     * pass.
     */
    private volatile boolean isShutdown = false;

    private static ReceiveThread mInstance = null;
    private  volatile String mReceiveMsg = "";
    private long mBleLongTime = 0;
    private String mLastMsg = "";
    private MyMessageQueue myMessageQueue = null;

    private volatile List<Byte> mReceiveMsg_b = new ArrayList<>();
    private byte[] mLastMsg_b = new byte[0];



    /**
     * Lazily creates the shared instance; run sets mInstance back to null when it exits.
     */
    public static ReceiveThread getInstance(){
        if(mInstance == null){
            mInstance = new ReceiveThread();
        }
        return mInstance;
    }

    public ReceiveThread(){ }

    public void shutdownThread(){
        isShutdown = true;
    }

    public synchronized void receiveMsg( String msg ){
        int index1;
        do{
            // More than 50 ms since the previous chunk starts a new burst: this chunk becomes the
            // reference for duplicate checks, and any complete frame left in the buffer is pushed
            // first.
            if(System.currentTimeMillis() - mBleLongTime > 50){
                //如果50ms内接收到的是同一个命令，丢弃；
                mLastMsg = msg;
                index1 = mReceiveMsg.lastIndexOf("\r\n");
                if( index1 >= 0 ){
                    LogUtils.i(TAG,"old message has enter 1:"+mReceiveMsg);
                    pushMsg(mReceiveMsg.substring(0, index1 + 2) );  //index1 + 2包含\r\n
                    mReceiveMsg = mReceiveMsg.substring(index1 + 2);
                    mReceiveMsg += msg;
                    LogUtils.i(TAG,"old message has enter 2:"+mReceiveMsg);
                }else{
                    mReceiveMsg += msg;
                    LogUtils.i(TAG,"old message has no enter 3:"+mReceiveMsg);
                }
            }else{
                // Within 50 ms, a chunk identical to the burst's first chunk is discarded and a
                // different chunk is appended; mLastMsg is updated only on the branch above.
                if(mLastMsg.equals(msg)){
                    //  收到重复数据，丢弃；
                    LogUtils.i(TAG,"收到重复数据：" + msg);
                    return;
                }
                mReceiveMsg += msg;
                LogUtils.i(TAG,"now message:"+mReceiveMsg);
            }
            mBleLongTime = System.currentTimeMillis();

            index1 = mReceiveMsg.lastIndexOf("\r\n");
            // For example, buffer AB plus chunk CD\r\n pushes ABCD\r\n; chunk CD\r\nEF instead
            // pushes ABCD\r\n and keeps EF.
            if(mReceiveMsg.endsWith("\r\n")){
                //以\r\n 结尾，说明是完整的数据
                pushMsg( mReceiveMsg);
                mReceiveMsg = "";
            }else if(index1 >= 0 ){
                //说明正在接收数据，但是收到有\r\n,说明有两帧数据过来了，需要解析一下
                pushMsg(mReceiveMsg.substring(0, index1 + 2) );  //index1 + 2包含\r\n
                mReceiveMsg = mReceiveMsg.substring(index1 + 2);
            }
        }while(false);
    }

    private void pushMsg(String msg){
        myMessageQueue.push(msg);
    }


    /**
     * Byte version of the string receiver. It searches only for the \r byte and assumes one byte
     * follows it, so each cut is made at the \r index plus 2.
     */
    public synchronized void receiveMsg( byte[] msg ){
        int index1;
        String endStr = "\r";
        byte[] endStr_b = endStr.getBytes();
        do{
            if(System.currentTimeMillis() - mBleLongTime > 50){
                //如果50ms内接收到的是同一个命令，丢弃；
                mLastMsg_b = msg;
                index1 = mReceiveMsg_b.lastIndexOf(endStr_b[0]);
                // Cuts only when bytes follow the \r and the byte after it; otherwise the whole
                // chunk is appended.
                if( index1 >= 0 && index1 + 2 < mReceiveMsg_b.size() ){
                    LogUtils.i(TAG,"old message has enter 1:"+mReceiveMsg_b);
                    pushMsg(mReceiveMsg_b.subList(0, index1 + 2) );  //index1 + 2包含\r\n
                    // The tail is copied into a new list so the buffer no longer shares storage
                    // with the old list.
                    mReceiveMsg_b = new ArrayList<>(mReceiveMsg_b.subList(index1 + 2, mReceiveMsg_b.size()));
                    for ( byte temp : msg) {
                        mReceiveMsg_b.add(temp);
                    }
                    LogUtils.i(TAG,"old message has enter 2:"+mReceiveMsg_b);
                }else{
                    for ( byte temp : msg) {
                        mReceiveMsg_b.add(temp);
                    }
                    LogUtils.i(TAG,"old message has no enter 3:"+mReceiveMsg_b);
                }
            }else{
                if(Arrays.equals(mLastMsg_b, msg)){
                    //  收到重复数据，丢弃；
                    LogUtils.i(TAG,"收到重复数据：" + new String(msg));
                    return;
                }
                for (byte temp: msg ) {
                    mReceiveMsg_b.add(temp);
                }
                LogUtils.i(TAG,"now message: bytes " + mReceiveMsg_b);
            }
            mBleLongTime = System.currentTimeMillis();

            index1 = mReceiveMsg_b.lastIndexOf(endStr_b[0]);
            Log.i(TAG, "receiveMsg: lastEnter = " + index1);
            // The buffer is complete when \r is the second-to-last byte: OK\r\n (size 4, \r at 2)
            // is pushed whole and cleared, while OK\r\nA (size 5) pushes OK\r\n and keeps A. A
            // single-byte buffer is never treated as complete.
            if(mReceiveMsg_b.size() == 1 || mReceiveMsg_b.size() - 2 != index1){
                if( index1 >= 0 && index1 + 2 < mReceiveMsg_b.size()){
                    //说明正在接收数据，但是收到有\r\n,说明有两帧数据过来了，需要解析一下
                    pushMsg(mReceiveMsg_b.subList(0, index1 + 2) );  //index1 + 2包含\r\n
                    mReceiveMsg_b = new ArrayList<>(mReceiveMsg_b.subList(index1 + 2, mReceiveMsg_b.size()));
                }
            }else{
                // pushMsg copies the bytes before clear runs, so clearing does not affect the
                // queued frame.
                pushMsg(mReceiveMsg_b);
                mReceiveMsg_b.clear();
            }
        }while(false);
    }

    private void pushMsg(List<Byte> msg){
        // Unboxes the list into a byte array, then decodes it with the platform default charset.
        byte [] tempByte = new byte[msg.size()];
        for (int i = 0; i < msg.size(); i++) {
            tempByte[i] = msg.get(i);
        }
        Log.i(TAG, "pushMsg: " + new String(tempByte));
        myMessageQueue.push(new String(tempByte));
    }

    @Override
    public void run() {
        super.run();
        LogUtils.i(TAG,"this.isShutdown:" + isShutdown);
        // Clears any earlier stop request so the loop can start.
        if(isShutdown){
            isShutdown = false;
        }

        if(myMessageQueue == null){
            myMessageQueue = new MyMessageQueue();
        }
        do{
            if( isShutdown ){ break;}
            dealWithMessage();
            try {
                // Sleeps 1 ms between passes; each pass handles at most one queued frame.
                Thread.sleep(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }while( true );
        LogUtils.i(TAG,"out.....");
        mInstance = null;
        // Frames still queued when the loop ends are discarded.
        myMessageQueue.clear();
    }

    private void dealWithMessage(){
        if(myMessageQueue.isQueueEmpty()){
            return;
        }
        String msg = myMessageQueue.pop();
        do{
            // Only frames ending in \r\n reach ProtMsgCMD; any other frame is popped and dropped.
            if(msg.endsWith("\r\n")){
                LogUtils.e(TAG,"dealWithMessage:"+msg);
                ProtMsgCMD.ProtSetRecvMsgs(msg);
            }
        }while(false);
    }
}
