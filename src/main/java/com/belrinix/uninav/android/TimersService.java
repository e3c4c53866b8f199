/*
 * Repeatedly calls JavaNativeFunctionsClass.timerNotify for each period returned by
 * getSharedTimers, each on its own fixed-rate schedule in milliseconds. onCreate sizes a thread
 * pool to the number of periods, the first onStartCommand schedules every period, and onDestroy
 * shuts the pool down.
 */
package com.belrinix.uninav.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TimersService extends Service {

    private ScheduledThreadPoolExecutor executor;
    private int[] periods;
    /**
     * Set by the first start, so later starts add no duplicate schedules.
     */
    private boolean scheduled;

    @Override
    public void onCreate() {
        super.onCreate();
        periods = JavaNativeFunctionsClass.getSharedTimers();
        executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(periods.length);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later start of the running service schedules nothing more.
        if (scheduled)
            return START_REDELIVER_INTENT;
        scheduled = true;
        // Example: periods {1000, 5000} give two tasks that both run at once, then every 1 s and
        // every 5 s, each passing its own period to timerNotify.
        for (final int p : periods)
            executor.scheduleAtFixedRate(new Runnable() {
                public void run()
                { JavaNativeFunctionsClass.timerNotify(p); }
            }, 0, p, TimeUnit.MILLISECONDS);
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }


}
