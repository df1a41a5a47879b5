/*
 * Encrypts the typed id and password with Commons.aesEncrypt and posts them to the server's
 * "login" address through AsyncPost, and processFinish reads the first "neo" element of the XML
 * reply. On code "00" it stores the returned user key, the name, both encrypted values and four
 * flags set on in the default preferences, then opens Splash and closes this screen. Any other
 * code, an empty reply or no network shows a dialog and keeps the screen open. The fields login_id
 * and login_pw carry the encrypted values from the click to the request and to the stored
 * preferences.
 */
package com.ralbevia.tmu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralbevia.tmu.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Log in with id and password. The "login" request carries both encrypted, as Splash sends the
 * stored ones; on success the user is stored as Splash and UrlScheme read it and Splash goes on.
 */
@SuppressLint({ "ShowToast" })
public class Login extends SherlockActivity implements Commons.AsyncResponse {
	private static final String TAG = "LOGIN";

	Context mContext = null;
	Commons cm = new Commons();
	Commons.AsyncResponse asyncResponse = this;
	Commons.AsyncPost asyncPost = null;
	HashMap<String, String> mData = null;

	EditText et_login_id, et_login_pw;
	String login_id = "", login_pw = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		// actList is static, so this joins the one shared list of open screens.
		cm.actList.add(this);
		setContentView(R.layout.login);

		et_login_id = (EditText) findViewById(R.id.et_login_id);
		et_login_pw = (EditText) findViewById(R.id.et_login_pw);
		Button btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String id = et_login_id.getText().toString().trim();
				String pw = et_login_pw.getText().toString().trim();
				// The check runs after trimming, so input of spaces alone counts as empty.
				if (id.equals("") || pw.equals("")) {
					Toast.makeText(mContext, getString(R.string.login_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// The encrypted text, never the typed one, is what gets sent and what is
					// stored on success.
					login_id = cm.aesEncrypt(id).trim();
					login_pw = cm.aesEncrypt(pw).trim();
				} catch (Exception e) {
					Log.e(TAG, "encrypt failed: " + e);
					// A cipher failure only logs: no request is sent and no dialog shows.
					return;
				}
				onAsync();
			}
		});
	}

	public void onAsync() {
		if (cm.GetConnectStatus(getApplicationContext())) {
			mData = new HashMap<String, String>();
			mData.put("usr_id", login_id);
			mData.put("usr_pw", login_pw);
			mData.put("mac_address", "");
			// AsyncPost is an inner class of Commons, so it needs the instance cm. Each click
			// builds a new task, since an AsyncTask can run only once.
			asyncPost = cm.new AsyncPost(mData, getApplicationContext());
			asyncPost.delegate = asyncResponse;
			asyncPost.execute(getString(R.string.base_url) + "login");
		} else {
			showMessage(getString(R.string.is_conn));
		}
	}

	@Override
	public void processFinish(String output) {
		Log.d(TAG, "output ----->" + output);
		// AsyncPost yields "" on a status other than 200 or on any exception.
		if (output.equals("")) {
			showMessage(getString(R.string.empty_output));
			return;
		}
		try {
			InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
			Document doc = cm.getDocument(stream);
			NodeList node = doc.getElementsByTagName("neo");
			// With no "neo" element this is null, so getValue gives "" and the reply falls to the
			// last branch, common_code_01.
			Element e = (Element) node.item(0);
			String code = cm.getValue(e, "code");

			if (code.equals("00")) {
				SharedPreferences.Editor sEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				sEdit.putString("usr_id", cm.getValue(e, "return_key"));
				sEdit.putString("usr_name", cm.getValue(e, "usr_name"));
				sEdit.putString("login_id", login_id);
				sEdit.putString("login_pw", login_pw);
				sEdit.putBoolean("encrypted", true);
				sEdit.putBoolean("auto_login", true);
				sEdit.putBoolean("popup", true);
				sEdit.putBoolean("alrim", true);
				// commit writes synchronously, so Splash, which starts next, sees the new values.
				sEdit.commit();

				Intent intent = new Intent(getApplicationContext(), Splash.class);
				startActivityForResult(intent, 0);
				finish();
			} else if (code.equals("02")) {
				showMessage(getString(R.string.common_code_02));
			} else if (code.equals("03")) {
				showMessage(getString(R.string.login_code_03));
			} else {
				showMessage(getString(R.string.common_code_01));
			}
		} catch (IOException e) {
			showMessage(getString(R.string.async_xml_error));
		}
	}

	// The message stays on this screen, so the user can try again.
	private void showMessage(String message) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
		alt_bld.setMessage(message).setCancelable(false)
		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
		});
		alt_bld.create().show();
	}
}
