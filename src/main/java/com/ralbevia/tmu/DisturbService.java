/*
 * Unbound service that keeps the do-not-disturb flag current. Each start command schedules a
 * repeating AlarmManager broadcast to DisturbReceiver, which recomputes the flag on every tick.
 * onDestroy cancels that alarm, using the PendingIntent kept from the last start.
 */
package com.ralbevia.tmu;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class DisturbService extends Service{
	
	private static final String TAG = "DisturbService";
    
	Notification notification;
	
    AlarmManager am = null;
    PendingIntent pi = null;

    
    public DisturbService() {
    	Log.d(TAG, " -  Disturb Service START! -- "  );
	}
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
    
    public void onCreate() {
        super.onCreate();
    }
    
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		Log.d(TAG, " -  Disturb Service onStartCommand! -- "  );
		
		if (am == null) {
			am = (AlarmManager) getSystemService(ALARM_SERVICE);
		}
		
		Intent i = new Intent(DisturbService.this, DisturbReceiver.class);
		i.setAction(DisturbReceiver.ACTION_RESTART_SERVICE);

        // A repeated start builds an equal PendingIntent with the same request code, so
        // setRepeating replaces the existing alarm instead of adding another one.
        pi = PendingIntent.getBroadcast(getApplicationContext()
			, 0, i, 0);

        // first run after 1 second, then every 10 seconds
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+1000, 10000, pi);
        
		// If the system kills the service, it restarts it and delivers the last intent again,
		// which sets the alarm once more.
		return START_REDELIVER_INTENT;
	}
	
	
	public void onDestroy() {
		super.onDestroy();
   		// Cancels with the PendingIntent stored by the most recent onStartCommand.
   		am.cancel(pi);
	}
}
