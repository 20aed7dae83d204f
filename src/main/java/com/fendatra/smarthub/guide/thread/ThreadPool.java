/*
 * A process-wide cached pool created on first use. The holder class loads on the first getInstance
 * call, which yields one instance without locking.
 */
package com.fendatra.smarthub.guide.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局线程池单例，用于在后台线程执行阻塞的收发命令
 */
public class ThreadPool {

    /**
     * Idle threads are reused, and a new one is made whenever all are busy, so the thread count
     * has no bound.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private ThreadPool() {

    }

    public static ThreadPool getInstance() {
        return ThreadPoolHolder.mInstance;
    }

    /*
     * 函数描述：在线程池中执行任务
     * 参数：runnable：Runnable
     * 返回：无
     */
    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }

    private static class ThreadPoolHolder {
        private static ThreadPool mInstance = new ThreadPool();
    }
}
