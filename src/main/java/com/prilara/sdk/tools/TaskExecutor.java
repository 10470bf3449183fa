/*
 * Singleton over one scheduled executor: delayed and fixed-rate tasks share a single thread, so a
 * long task delays the others, while executeNewThread starts a separate thread on each call.
 */
package com.prilara.sdk.tools;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the delayed and periodic tasks one at a time on a single background thread.
 */
public class TaskExecutor {

    private static final TaskExecutor instance = new TaskExecutor();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void executeDelay(Runnable runnable, long delayMillis) {
        scheduler.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public void addScheduled(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        // At a fixed rate, a run that throws cancels that task's later runs, and a slow run makes
        // the next one start late instead of overlapping it.
        scheduler.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    public void executeNewThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
