package com.norrira.library.util;

public class IdleNotifier {

    private int count = 0;
    private IdleListener listener;

    public synchronized void increment() {
        count++;
    }

    public synchronized void decrement() {
        count--;
        notifyIfIdle();
    }

    public synchronized void setListener(IdleListener listener) {
        this.listener = listener;
        notifyIfIdle();
    }

    private synchronized void notifyIfIdle() {
        if (count == 0 && listener != null) {
            listener.onIdle();
        }
    }

    public interface IdleListener {
        public void onIdle();
    }

}
