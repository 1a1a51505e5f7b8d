/*
 * A blocking FIFO of Runnables that can be paused. take waits while the queue is empty or not
 * ready, add and markReady wake the waiters, and scheduleResume pauses the queue until markReady
 * runs later. init must be called first, because it creates the list.
 */
package com.norrira.library.util;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class TaskQueue {

    private ArrayList<Runnable> queue;
    private boolean ready = false;

    private ReentrantLock lock;

    public void init() {
        this.queue = new ArrayList<Runnable>();
        this.ready = true;
        this.lock = new ReentrantLock();
    }

    // Unready the queue and reset it back to ready
    // after the specified delay (in ms)
    public void scheduleResume(int delay) {
        synchronized (this) {
            ready = false;
        }
        Scheduler.schedule(delay, new Runnable() {
            @Override
            public void run() {
                markReady();
            }
        });
    }

    public void markReady() {
        synchronized (this) {
            this.ready = true;
        }
        add(null); // force a wake-up to try again
    }

    public void add(Runnable task) {
        synchronized (this) {
            if (task != null)
                queue.add(task);
            notifyAll();
        }
    }

    public Runnable take() {
        synchronized (this) {
            // The loop rechecks both conditions after every wake-up, and an interrupted wait is
            // logged and resumed rather than ending the wait.
            while (!ready || queue.size() == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Runnable task = queue.get(0);
            queue.remove(0);
            return task;
        }

    }

}
