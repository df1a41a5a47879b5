/*
 * Replaces the process-wide handler for uncaught exceptions with one that schedules the Splash
 * activity through AlarmManager and then ends the process with exit code 2. The constructor saves
 * the handler that was installed before. onCreate then installs the replacement, so it covers
 * every thread from application start onward.
 */
package com.ralbevia.tmu;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralbevia.tmu.activity.Splash;

public class BaseApplication extends Application {
    private final Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Intent restartIntent = new Intent(getApplicationContext(), Splash.class);
                    // FLAG_ONE_SHOT lets the system use this PendingIntent only once, so the
                    // restart fires a single time per crash.
                    PendingIntent intent = PendingIntent.getActivity(
                            getApplicationContext(), 192837, restartIntent, PendingIntent.FLAG_ONE_SHOT );
                    AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 15000, intent);
                    System.exit(2);

                    defaultUEH.uncaughtException(thread, ex);
                }
            };

    private final Thread.UncaughtExceptionHandler defaultUEH;
    public BaseApplication() {
        // This runs before onCreate installs the replacement, so it captures the handler that was
        // already in place.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
    }
}
