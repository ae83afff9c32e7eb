package com.syrizo.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池
 */
public class ThreadPool {
    private static final ExecutorService pool = Executors.newFixedThreadPool(4);

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
