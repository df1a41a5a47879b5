/*
 * Shows the "from" and "title" extras of its intent. Open starts Splash with this intent's
 * "message_flag" and closes the popup, and close only finishes it.
 */
package com.ralbevia.tmu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralbevia.tmu.R;

/** A pushed notice shown over whatever is open: its sender and title; open goes to the app through Splash. */
public class PopupView extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_view);

		((TextView) findViewById(R.id.tv_popup_from)).setText(getIntent().getStringExtra("from"));
		((TextView) findViewById(R.id.tv_popup_title)).setText(getIntent().getStringExtra("title"));

		findViewById(R.id.btn_popup_open).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Splash.class);
				// Only the flag is passed on; no "talk_id" extra is set here, unlike the
				// notification's intent in Commons.
				intent.putExtra("message_flag", getIntent().getStringExtra("message_flag"));
				// With CLEAR_TOP, a Splash already in the task is brought forward and the screens
				// above it are closed.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.btn_popup_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
	}
}
