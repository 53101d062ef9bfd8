/*
 * Forwards every task to one shared cached thread pool, which reuses idle threads and creates new
 * ones as needed.
 */
package com.dalrodex.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadPerTaskExecutor implements Executor {
    private static final Executor mThreadPool = Executors.newCachedThreadPool();

    @Override
    public void execute(Runnable command) {
        mThreadPool.execute(command);
    }
}
