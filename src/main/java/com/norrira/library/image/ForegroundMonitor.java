/*
 * Polls the app's foreground state every 300 ms on a Timer thread and calls onEnterForeground or
 * onEnterBackground on each change; without the Internet permission, neither callback fires.
 * inBackground starts false, so the first poll in background fires onEnterBackground, while an app
 * that starts in the foreground fires nothing. Subclass callbacks run on the Timer thread.
 */
package com.norrira.library.image;

import android.content.Context;

import com.norrira.library.util.AppListProvider;
import com.norrira.library.util.Logger;
import com.norrira.library.util.Permissions;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ForegroundMonitor {
    private int counter = 0;

    private Timer timer = new Timer();

    private boolean inBackground = false;

    public void start(final Context context) {
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Each condition calls isForeground again, so the two checks in one run may see
                // different states.
                if (Permissions.hasInternetPermission(context)
                        && AppListProvider.isForeground(context)
                        && inBackground) {
                    inBackground = false;

                    Logger.info("Application enter foreground");

                    onEnterForeground();
                }

                if (Permissions.hasInternetPermission(context)
                        && !AppListProvider.isForeground(context)
                        && !inBackground) {
                    inBackground = true;

                    Logger.info("Application enter background");

                    onEnterBackground();
                }
            }

        }, 0, 300);
    }

    public void stop() {
        timer.cancel();
        // A cancelled timer takes no more tasks, so a later start gets a new one.
        timer = new Timer();
    }

    protected abstract void onEnterForeground();

    protected abstract void onEnterBackground();
}
