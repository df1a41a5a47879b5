/*
 * Handles two kinds of broadcast. On boot, it starts DisturbService if the "is_disturb" preference
 * is on. Any other action, such as the repeating alarm from DisturbService, recomputes the
 * "donotdisturb" preference from the current clock time and the stored start_time/end_time window.
 * All times are compared as HHmm integers.
 */
package com.ralbevia.tmu;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint({ "SimpleDateFormat" })
public class DisturbReceiver extends BroadcastReceiver {
	// Action of the repeating alarm broadcast set up by DisturbService
	public static final String ACTION_RESTART_SERVICE = "RestartReceiver.restart";
	
	// Kept as a field but reloaded from preferences on every broadcast, so no state carries over
	// between calls.
	Boolean is_disturb = false;
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			is_disturb = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_disturb", false);
			if(is_disturb) {
				Intent i = new Intent(context, DisturbService.class) ;
				context.startService(i);
			}
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			is_disturb = prefs.getBoolean("is_disturb", false);
			// Both preferences must hold numeric HHmm strings, for example "2200" or "700", or
			// parseInt throws.
			int start_time = Integer.parseInt(prefs.getString("start_time", ""));
			int end_time = Integer.parseInt(prefs.getString("end_time", ""));

			SharedPreferences.Editor sEdit= prefs.edit();

            if(is_disturb) {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");
                // The clock is formatted as HHmm and parsed, so 07:05 becomes "0705" and then 705,
                // on the same scale as start_time and end_time.
                int now_time = Integer.parseInt(dateFormat.format(calendar.getTime()));

                // A window that runs past midnight has start > end and is handled by the second
                // branch. With start 2200, end 700 and now 2330, the test now<2200 && now>700 is
                // false, so donotdisturb becomes true. With start 900, end 1800 and now 2000,
                // now>1800 makes it false. Both endpoints count as inside the window.
                if(start_time < end_time ? (now_time < start_time || now_time > end_time) : (now_time < start_time && now_time > end_time)){
                    sEdit.putBoolean("donotdisturb", false);
                }else{
                    sEdit.putBoolean("donotdisturb", true);
                }
            }else{
                // When the feature is off, both flags are written false so that no stale
                // "donotdisturb" value stays set.
                sEdit.putBoolean("is_disturb", false);
                sEdit.putBoolean("donotdisturb", false);
            }
            sEdit.commit();
		}
	}
}
