/*
 * Wraps a ConcurrentLinkedQueue of commands. Producers and the consumer can work on it at once
 * without locks, and the consumer can also walk it through iterable().
 */
package com.fendatra.smarthub.util;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * FIFO of commands waiting in SendThread. The UI thread pushes while the send thread pops and
 * walks the queue, so it is a concurrent queue; its iterator's remove() takes the item out.
 */
public class SimpleProtocolCmdQueue {
    private final ConcurrentLinkedQueue<SimpleProtocolCMD> mQueue = new ConcurrentLinkedQueue<>();

    public void push(SimpleProtocolCMD cmd) {
        mQueue.offer(cmd);
    }

    // 队列为空时返回 null
    public SimpleProtocolCMD pop() {
        return mQueue.poll();
    }

    public void clear() {
        mQueue.clear();
    }

    public boolean isQueueEmpty() {
        return mQueue.isEmpty();
    }

    /**
     * The iterator is weakly consistent: it never throws on concurrent pushes, and it may or may
     * not show items added after it was made.
     */
    public Iterator<SimpleProtocolCMD> iterable() {
        return mQueue.iterator();
    }

    public int queueLength() {
        // size() walks the whole queue, so its cost grows with the length and the count can be
        // stale under concurrent changes.
        return mQueue.size();
    }
}
