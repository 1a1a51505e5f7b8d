/*
 * Delays runnables onto one shared daemon thread, so scheduled tasks run one at a time, in the
 * order their delays end, off the caller's thread.
 */
package com.norrira.library.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks after a delay on one background thread.
 */
public class Scheduler {

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "norrira-scheduler");
            // A daemon thread does not stop the process from exiting while tasks still wait.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void schedule(long delayMs, Runnable task) {
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
