/*
 * Counts outstanding tasks and runs the registered callback, inside the lock, each time the count
 * returns to zero, or right away if the count is already zero when whenDone is called.
 */
package com.norrira.library.util;

public class Progress {

    private int count = 0;
    private Callback listener;

    public synchronized void start() {
        count++;
    }

    public synchronized void finish() {
        count--;
        notifyIfIdle();
    }

    public synchronized void whenDone(Callback listener) {
        this.listener = listener;
        notifyIfIdle();
    }

    private synchronized void notifyIfIdle() {
        if (count == 0 && listener != null) {
            listener.onAllDone();
        }
    }

    public interface Callback {
        public void onAllDone();
    }

}
