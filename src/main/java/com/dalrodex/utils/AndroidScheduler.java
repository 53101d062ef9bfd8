package com.dalrodex.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A task scheduler for Dalrodex, which backs Dalrodex internal background tasks
 * running on a background thread.
 */
public final class AndroidScheduler {

	/**
	 * At most four tasks run at once; others wait until a thread frees up.
	 */
	private static final int POOL_SIZE = 4;
	
	private static final ScheduledExecutorService sPool;
	
	static {
		sPool = Executors.newScheduledThreadPool(POOL_SIZE);
	}
	
	/**
	 * Runs the task once after the given delay in milliseconds; the scheduled handle is not
	 * returned, so it cannot be cancelled.
	 */
	public static void scheduleTask(Runnable runnable, long delay) {
		sPool.schedule(runnable, delay, TimeUnit.MILLISECONDS);
	}
}
