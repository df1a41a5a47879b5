/*
 * Launch screen that decides where the app opens. onCreate loads stored settings and credentials,
 * encrypts the saved credentials once, and reads the push token. onResume sends the user to Login
 * when no usr_id is stored. Otherwise it posts a login request, either when cm.checkPermission
 * passes or once the READ_PHONE_STATE request is granted. processFinish receives each response as
 * XML: a successful login switches async_type to "splash" and calls onAsync again to report device
 * details, and that second response opens TalkRoom, AlrimFrame or Login. async_type, mUrl and
 * mData are shared between onAsync and processFinish, so async_type must be set before onAsync
 * runs.
 */
package com.ralbevia.tmu.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralbevia.tmu.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements Commons.AsyncResponse so that each AsyncPost started here delivers its response text
 * to processFinish.
 */
@SuppressLint({ "ShowToast", "HandlerLeak", "NewApi" })
public class Splash extends SherlockActivity implements Commons.AsyncResponse {
	private static final String TAG = "SPLASH";

    // Both refer to this activity; mContext is assigned in onCreate and used for dialogs, system
    // services and the permission check.
    private Activity activity = this;
    private Context mContext = null;

    // Set to this in onCreate and handed to every AsyncPost as its delegate.
    Commons.AsyncResponse asyncResponse = null;
	// cm.actList collects the activities that the exit buttons close together; this one adds
	// itself in onCreate.
	Commons cm =new Commons();	
	// Holds the most recent request; assigned in onAsync and again by the code-04 retry.
	Commons.AsyncPost asyncPost = null;
	
	Commons.TransparentProgressDialog dialog;

	// Stored credentials, sent as usr_id and usr_pw in the login request; they are held in
	// encrypted form once the migration in onCreate has run.
	private String login_id ="";
	private String login_pw ="";

    public String device_id = "";

	// Read once in onCreate; a non-empty value means an earlier login, and it is not refreshed
	// when a login stores a new return_key.
	String usr_id = "";
	public String version_name = "";
    public String package_name = "";
	
	// Taken from the launching intent; "talk" opens the TalkRoom for talk_id after the device
	// update succeeds, and any other value opens AlrimFrame.
	private String message_flag = "";
	private String talk_id = "";	
    // Either "login" or "splash"; onAsync picks the endpoint and fields by it, and processFinish
    // reads the response by it.
    String async_type = "";
	// Keeps the last endpoint, which the code-04 retry posts to again.
	String mUrl = "";
	String version_code = "";
    String mac_address = "";

	private String notice_flag = "";
	String phone = "";
	
	boolean bl_alrim;
	boolean bl_enc;
	boolean bl_popup;

	boolean bl_login;

	// When true, a successful login does not move on to the device-update request.
	Boolean check_update = false;
	HashMap<String, String> mData = null;
	
	/* Called when the activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"OnCreate");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContext = this;
        cm.actList.add(activity);

		setContentView(R.layout.splash);
		
		asyncResponse = this;

        checkGeneralNotiChannel();

		Intent intent = getIntent();
		message_flag = intent.getStringExtra("message_flag");
		talk_id = intent.getStringExtra("talk_id");

		if(message_flag == null) {
			message_flag = "common";
		}
		
		if(talk_id == null) {
			talk_id = "";
		}
		
		package_name = cm.getPackageName(getApplicationContext());
		version_name = cm.getVersionName(getApplicationContext());
		version_code = Integer.toString(cm.getVersionCode(getApplicationContext()));

        // These preferences are read only here; the writes made later in this class go straight to
        // preferences and are not copied back into these fields.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        bl_alrim = prefs.getBoolean("alrim", false);
        bl_popup = prefs.getBoolean("popup", false);

		bl_login = prefs.getBoolean("auto_login", false);
		bl_enc = prefs.getBoolean("encrypted", false);

		usr_id = prefs.getString("usr_id", "");
		device_id = prefs.getString("device_id", "");
		
		login_id = prefs.getString("login_id", "");
		login_pw = prefs.getString("login_pw", "");


        // One-time migration: plain stored credentials are replaced with encrypted ones and the
        // encrypted flag is set.
        if(!bl_enc){
        	try {
        		// Both values are encrypted only when both are non-empty; otherwise the existing
        		// values are written back trimmed.
        		if(!login_id.equals("") && !login_pw.equals("")) {
	        		login_id = cm.aesEncrypt(login_id).trim();
	        		login_pw = cm.aesEncrypt(login_pw).trim();
        		}
				SharedPreferences.Editor sEdit = prefs.edit();
				sEdit.putBoolean("encrypted",true);	
				sEdit.putString("login_id", login_id.trim());
				sEdit.putString("login_pw", login_pw.trim());
				sEdit.commit();
        	} catch(Exception e) {
				SharedPreferences.Editor sEdit = prefs.edit();
				sEdit.putBoolean("encrypted",true);	
				sEdit.commit();
        		e.printStackTrace();
        	}
        }

        // The push token can be null, so it is turned into an empty string; onAsync reads it again
        // before the device update.
        device_id = FirebaseInstanceId.getInstance().getToken();
		Log.e(TAG, "device_id -- > "+device_id);
        if(device_id == null) { device_id = ""; }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The screen resumes right after the permission result, which has sent the login itself:
		// once a request has gone out, resuming sends none again.
		if (asyncPost != null) { return; }
		// A stored usr_id means an earlier login, so the stored credentials are posted; without
		// one the user goes straight to Login and this screen closes.
		if (!usr_id.equals("")) {
			async_type = "login";
            // When the check fails, the login is sent from onRequestPermissionsResult instead of
            // here.
            if(cm.checkPermission(mContext)) { onAsync(); }
            else{ ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.READ_PHONE_STATE }, 0); }
		} else {
			Intent intent = new Intent(getApplicationContext(), Login.class);
			startActivityForResult(intent, 0);
			finish();
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 0 is the one used in onResume. On denial every activity in the task is
            // closed and a toast is shown, and no login is sent.
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { onAsync(); }
                else{ finishAffinity(); Toast.makeText(mContext, "권한을 동의하여야 앱을 사용할 수 있습니다", Toast.LENGTH_SHORT).show(); }
                return;
            }
        }
    }

    // Registers the "general" notification channel with high importance and a gray light.
    private void checkGeneralNotiChannel(){
        NotificationManager mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so older versions skip this.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence channelName = "일반메세지 알림 수신";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Runs on every onCreate; creating a channel whose id already exists does not add a
            // second one.
            NotificationChannel mChannel = new NotificationChannel("general", channelName, importance);
            mChannel.setLightColor(Color.GRAY);
            mChannel.enableLights(true);

            if (mNotificationManager != null) { mNotificationManager.createNotificationChannel(mChannel); }
        }
    }
	
	public void onAsync() {
		// The splash branch reports device details after a successful login. The other branch
		// builds the login request from the stored credentials.
		if(async_type.equals("splash")) {
			mUrl = getString(R.string.base_url) + "update_device_info";

			version_code = Integer.toString(cm.getVersionCode(getApplicationContext()));
			
			// The MAC address and phone number are kept in fields, so the code-04 retry and the
			// later preference write can reuse them.
			WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();	
			mac_address = info.getMacAddress();
			
			TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);			
			phone = telManager.getLine1Number();

			// A number starting with +82 becomes a local number: "+821012345678" splits into "+82"
			// and "1012345678", giving "01012345678". Other prefixes are kept unchanged.
			if(phone == null) { phone = ""; }
			if(! phone.equals("")) {
				String country_code = phone.substring(0, 3);
				String national_number = phone.substring(3);
				if(country_code.equals("+82")) {
					phone = "0" + national_number;
				}
			}

            device_id = FirebaseInstanceId.getInstance().getToken();
            Log.e(TAG, "device_id -- > "+device_id);
            if(device_id == null) { device_id = ""; }

			mData = new HashMap<String, String>();
            mData.put("usr_id", usr_id);
            mData.put("device_type", "android");
            // device_id is left out of the request when the token is empty.
            if (!device_id.equals("")) { mData.put("device_id", device_id); }
            mData.put("phone", phone);
            mData.put("version", version_code);
            mData.put("mac_address", mac_address);
        } else {
			// A fixed literal stored as the password routes the request to the sso_login/decode
			// endpoint instead of login.
			if(login_pw.equals("neod@ys_sso")) { mUrl = getString(R.string.base_url) + "sso_login/decode"; }
            else{ mUrl = getString(R.string.base_url) + "login"; }
			mData = new HashMap<String, String>();
            mData.put("usr_id", login_id);
            mData.put("usr_pw", login_pw);
            // mac_address is still empty on the first login, since only the splash branch fills
            // it.
            mData.put("mac_address", mac_address);
		}
		
		// Without a connection nothing is posted, and the dialog's only button closes every
		// tracked activity.
		if(cm.GetConnectStatus(getApplicationContext())) {
			asyncPost = cm.new AsyncPost(mData, getApplicationContext());
			asyncPost.delegate = asyncResponse;
			asyncPost.execute(mUrl);
		} else {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false)
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) {
					for(int i = 0; i < cm.actList.size(); i ++) {
						cm.actList.get(i).finish();
					}
					dialog.cancel();
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
	}

	@Override
	public void processFinish(String output) {
		Log.d(TAG,"output ----->"+output);
		// An empty response offers End, which closes all tracked activities, or Retry, which runs
		// onAsync again for the same async_type.
		if(!output.equals("")) {		
			Commons parser = new Commons();
			try{  	
		    	InputStream stream = new java.io.ByteArrayInputStream(output.getBytes("utf-8"));
		    	// The result code is the code value read from the first neo element.
		    	Document doc = parser.getDocument(stream);
				NodeList node = doc.getElementsByTagName("neo");
				Element e = (Element) node.item(0);			
				String code = parser.getValue(e, "code");
				String error_msg ="";	
				
			if(async_type.equals("splash")) {

				try{
			    	// A missing NOTICE_FG element leaves notice_flag as it was. If the element
			    	// exists but its text cannot be read, notice_flag becomes "N".
			    	NodeList node_notice = doc.getElementsByTagName("NOTICE_FG");
			    	if(node_notice.item(0) != null) {
						notice_flag = node_notice.item(0).getFirstChild().getNodeValue();
					}
				} catch(Exception e2) {
					notice_flag="N";
				}

			    SharedPreferences.Editor sEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();		
				sEdit.putString("notice_flag", notice_flag);	
				sEdit.putString("phone", phone);	
				sEdit.commit();
			    
				// Codes 00 and 02 both count as success. The destination depends on the usr_id
				// read in onCreate and on message_flag.
				if(code.equals("00") || code.equals("02")) {
					
					if (!usr_id.equals("")) {
						if(message_flag.equals("talk")) {
							Intent intent = new Intent(getApplicationContext(), TalkRoom.class);
							intent.putExtra("talk_id", talk_id);
							startActivityForResult(intent, 0);
							finish();
						} else {
							Intent intent = new Intent(getApplicationContext(), AlrimFrame.class);
							startActivityForResult(intent, 0);
							finish();
						}
					} else {
						Intent intent = new Intent(getApplicationContext(), Login.class);
						startActivityForResult(intent, 0);
						finish();
					}
					
				} else { 
					// Codes not listed here leave error_msg empty.
					if(code.equals("01")) { error_msg = getString(R.string.common_code_01); }
					else if(code.equals("03")) { error_msg = getString(R.string.splash_code_03); }
					else if(code.equals("05")) { error_msg = getString(R.string.splash_code_05); }
                    else if(code.equals("06")) { error_msg = getString(R.string.splash_no_mobile); }
					// Code 04 gets a two-button dialog. Every other code gets one button, which
					// opens the store page for 03 and goes to Login otherwise.
					if(! code.equals("04")) {
						final String error_code = code;
						AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
						alt_bld.setMessage(error_msg).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) {
								if(error_code.equals("03")) {
		                            // Opens the store listing for this app's package_name, then
		                            // closes this screen.
		                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
		                            startActivity(browserIntent);
		                            finish();
								} else {
									Intent intent = new Intent(getApplicationContext(), Login.class);
									startActivityForResult(intent, 0);
									finish();		
								}
							    dialog.cancel();
							}
						});
						AlertDialog alert = alt_bld.create();
						alert.show();
					} else {
						AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
						alt_bld.setMessage(getString(R.string.splash_code_04)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) {
								// Confirm repeats the device update to mUrl with mac_address_flag
								// set to Y, reusing the values gathered for the first splash
								// request.
								mData = new HashMap<String, String>();
								mData.put("usr_id", usr_id);
								mData.put("device_type", "android");
                                if(!device_id.equals("")) { mData.put("device_id", device_id); }
								mData.put("phone", phone);
								mData.put("version", version_code);
								mData.put("mac_address", mac_address);
								mData.put("mac_address_flag", "Y");
								
								asyncPost = cm.new AsyncPost(mData, getApplicationContext());
								asyncPost.delegate = asyncResponse;
								asyncPost.execute(mUrl);
							    dialog.cancel();
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) {
								// Cancel clears the stored usr_id, auto login, popup and alert
								// switches, so the next launch starts at Login.
								SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor sEdit = sPref.edit();
								sEdit.putString("usr_id", "");
								sEdit.putBoolean("auto_login", false);
								sEdit.putBoolean("popup", false);
								sEdit.putBoolean("alrim", false);
								sEdit.commit();
								
								Intent intent = new Intent(getApplicationContext(), Login.class);
								startActivityForResult(intent, 0);
								finish();
							}
						});
						AlertDialog alert = alt_bld.create();
						alert.show();
					}
				}
			} else {

					// On login success, return_key is stored as usr_id together with usr_name.
					if(code.equals("00")) { 
						NodeList node_name = doc.getElementsByTagName("usr_name");
						String usr_name = node_name.item(0).getFirstChild().getNodeValue();
						
						NodeList node_key = doc.getElementsByTagName("return_key");
						String return_key = node_key.item(0).getFirstChild().getNodeValue();
                        SharedPreferences.Editor sEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
						sEdit.putString("usr_id", return_key);			
						sEdit.putString("usr_name", usr_name);
						sEdit.commit();

						// Chains the device-update request; its response comes back here and is
						// handled by the splash branch.
						if(! check_update) {
							async_type = "splash";
							onAsync();
						}
					} else {
						
						if(code.equals("01")) { error_msg = getString(R.string.common_code_01); } 
						else if(code.equals("02")) { 
							
							SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			        		// For code 02, the flow continues only when a phone number was saved
			        		// by an earlier splash response; otherwise a dialog sends the user to
			        		// Login.
			        		phone = sPref.getString("phone", ""); 
			        		Log.d(TAG,"phone -- > "+phone);
			        		
			        		if(! phone.equals("")) {
								if(! check_update) {
									async_type = "splash";
									onAsync();
								}
			        		}else{
			        			error_msg = getString(R.string.common_code_02);
								AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
								alt_bld.setMessage(error_msg).setCancelable(false)
								.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id) {
										Intent intent = new Intent(getApplicationContext(), Login.class);
										startActivityForResult(intent, 0);
										finish();
									}
								});
								AlertDialog alert = alt_bld.create();
								alert.show();
			        		} 
						} else if(code.equals("03")) { error_msg = getString(R.string.login_code_03); }
						else { error_msg = getString(R.string.common_code_01); }
						
						// Code 02 has already continued or shown its own dialog. Code 03 uses
						// login_code_03, and all other codes use common_code_01.
						if(! code.equals("02")) {
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
							alt_bld.setMessage(error_msg).setCancelable(false)
							.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(getApplicationContext(), Login.class);
									startActivityForResult(intent, 0);
									finish();
								}
							});
							AlertDialog alert = alt_bld.create();
							alert.show();
						}
					}
				}
			}catch(IOException e){
				// An IOException while reading the response shows an error whose button closes
				// every tracked activity.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.async_xml_error)).setCancelable(false)
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						for(int i = 0; i < cm.actList.size(); i ++) { cm.actList.get(i).finish(); }
						dialog.cancel();
					}
				});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		} else {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.common_code_01)).setCancelable(false)
			.setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {
					for(int i = 0; i < cm.actList.size(); i ++) { cm.actList.get(i).finish(); }
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) { onAsync(); }
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
	}

	// Back does nothing on this screen; leaving happens only through the dialogs or navigation
	// above.
	@Override
	public void onBackPressed() {
		return;
	}
}
