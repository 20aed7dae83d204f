/*
 * A string FIFO over a LinkedList, guarded by the object's own monitor. Producers append at the
 * tail and the consumer takes from the head.
 */
package com.fendatra.smarthub.util;

import java.util.LinkedList;

/**
 * FIFO of received frames: ReceiveThread pushes from the Bluetooth/Wi-Fi callbacks and pops on its
 * own thread, so every method is synchronized.
 */
public class MyMessageQueue {
    private final LinkedList<String> mQueue = new LinkedList<>();

    public synchronized void push(String msg) {
        mQueue.addLast(msg);
    }

    // 队列为空时返回 null
    public synchronized String pop() {
        return mQueue.pollFirst();
    }

    public synchronized void clear() {
        mQueue.clear();
    }

    /**
     * Emptiness and pop each take the lock separately. A null from pop already means the queue was
     * empty at that moment.
     */
    public synchronized boolean isQueueEmpty() {
        return mQueue.isEmpty();
    }
}
