/*
 * Shows the notice preferences defined in alrim_preferences and, when the user presses Back, posts
 * to the server whether notices are on before the screen closes. onBackPressed reads the alrim
 * switch and turns the popup preference off when notices are off. It then sends usr_id with flag Y
 * or N to the receive_flag options endpoint. processFinish dismisses the progress dialog and
 * finishes the screen, whatever the reply says.
 */
package com.ralbevia.tmu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.ralbevia.tmu.R;

import java.util.HashMap;

@SuppressLint("ShowToast")
public class AlrimPreference extends SherlockPreferenceActivity implements Commons.AsyncResponse {

	private static String TAG = "Preference";
	Activity activity = AlrimPreference.this;
	SherlockPreferenceActivity context = AlrimPreference.this;
	Context mContext = this;
	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	Commons.TransparentProgressDialog dialog = null;
	Commons.AsyncResponse asyncResponse = this;
	private HashMap<String, String> mData = null;
	/**
	 * async_flag is the last segment of the request URL; only receive_flag is used.
	 */
	String usr_id = "", async_flag = "";
	Boolean is_alrim = false;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"OnCreate");
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setTitle(getString(R.string.pref_alrim));
		addPreferencesFromResource(R.xml.alrim_preferences);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SharedPreferences userLoginInfo = PreferenceManager.getDefaultSharedPreferences(this);
		usr_id = userLoginInfo.getString("usr_id", "");
	}
	@Override
	public void onBackPressed() {
		// The screen closes only when the reply arrives, not at the moment Back is pressed.
		is_alrim =  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alrim", false);
		String alrim_flag = "Y";
		if(is_alrim == false){
			SharedPreferences in_pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = in_pref.edit();
			editor.putBoolean("popup", false);
			editor.commit();
			alrim_flag = "N";
		}
		async_flag = "receive_flag";
		String url = getString(R.string.base_url) + "preference_options" + "/" + async_flag;
		// Any dialog left from an earlier Back press is closed before a new one replaces it.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialog = cm.new TransparentProgressDialog(mContext, R.drawable.progress);
		dialog.show();
		mData = new HashMap<String, String>();
		mData.put("usr_id", usr_id);
		mData.put("flag", alrim_flag);
		asyncPost = cm.new AsyncPost(mData,getApplicationContext());
		asyncPost.delegate = asyncResponse;
		asyncPost.execute(new String[]{url});
	}
	@Override
	public void processFinish(String output) {
		// The reply content is not checked; any reply, an empty one included, closes the screen.
		dialog.dismiss();
		finish();
	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, "Preferences :: on Destroy");
		// A screen destroyed while the Back request is pending closes its progress dialog here.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		super.onDestroy();
	}
}
