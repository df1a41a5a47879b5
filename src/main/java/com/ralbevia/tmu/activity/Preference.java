/*
 * Loads the do-not-disturb switch and its two times from the default preferences, shows them, and
 * stores them again on each change through saveDisturb. The times live in start_time and end_time
 * as four-digit "HHmm" strings, defaulting to 2200 and 0700, and are also stored as "HH:mm" for
 * display. Turning the switch on or off also starts or stops DisturbService.
 */
package com.ralbevia.tmu.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralbevia.tmu.DisturbService;
import com.ralbevia.tmu.R;

/**
 * Settings: opens the notice settings (AlrimPreference), and turns do-not-disturb on or off with its
 * start and end times, stored as DisturbService and DisturbReceiver read them ("HHmm" and "HH:mm").
 */
public class Preference extends SherlockActivity {

	Context mContext = null;
	SharedPreferences prefs;
	CheckBox cb_donotdisturb;
	Button btn_start_time, btn_end_time;
	String start_time = "", end_time = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.preference);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// These defaults apply until saveDisturb first stores the times.
		start_time = prefs.getString("start_time", "2200");
		end_time = prefs.getString("end_time", "0700");

		findViewById(R.id.btn_pref_alrim).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), AlrimPreference.class));
			}
		});

		cb_donotdisturb = (CheckBox) findViewById(R.id.cb_donotdisturb);
		cb_donotdisturb.setChecked(prefs.getBoolean("is_disturb", false));
		cb_donotdisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Saved before the service is started or stopped, so the stored switch already
				// matches.
				saveDisturb();
				Intent intent = new Intent(getApplicationContext(), DisturbService.class);
				if (isChecked) { startService(intent); } else { stopService(intent); }
			}
		});

		btn_start_time = (Button) findViewById(R.id.btn_start_time);
		btn_end_time = (Button) findViewById(R.id.btn_end_time);
		btn_start_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { pickTime(true); }
		});
		btn_end_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { pickTime(false); }
		});
		showTimes();
	}

	private void pickTime(final boolean start) {
		String time = start ? start_time : end_time;
		// The picker opens at the stored time, parsed from "HHmm": "2200" gives hour 22, minute 0.
		// The final true asks for a 24-hour clock.
		new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hour, int minute) {
				// Zero-padded so each time stays four digits: 7:05 becomes "0705".
				String picked = String.format("%02d%02d", hour, minute);
				if (start) { start_time = picked; } else { end_time = picked; }
				// Times are stored even while the switch is off.
				saveDisturb();
			}
		}, Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(2)), true).show();
	}

	// Stores the switch and both times (DisturbReceiver reads them at each alarm); off ends the silence.
	private void saveDisturb() {
		boolean on = cb_donotdisturb.isChecked();
		SharedPreferences.Editor sEdit = prefs.edit();
		sEdit.putBoolean("is_disturb", on);
		sEdit.putString("start_time", start_time);
		sEdit.putString("end_time", end_time);
		sEdit.putString("start_time_view", timeView(start_time));
		sEdit.putString("end_time_view", timeView(end_time));
		// Clears the "donotdisturb" flag that Commons.notification reads to post silently, so
		// turning the switch off ends any silence now in force.
		if (!on) { sEdit.putBoolean("donotdisturb", false); }
		sEdit.commit();
		showTimes();
	}

	private void showTimes() {
		btn_start_time.setText(getString(R.string.start_time) + "  " + timeView(start_time));
		btn_end_time.setText(getString(R.string.end_time) + "  " + timeView(end_time));
	}

	private static String timeView(String time) {
		// Expects four digits: "0705" becomes "07:05".
		return time.substring(0, 2) + ":" + time.substring(2);
	}
}
