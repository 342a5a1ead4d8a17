package com.miui.zeus.mimo.sdk.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's shared background executor.
 */
public class ExecutorHolder {
    /**
     * With an unbounded queue the pool never grows past its 4 core threads; a fifth task waits in
     * the queue.
     */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    static {
        // Idle threads end after 30 seconds, so an idle SDK holds no threads.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }
}
