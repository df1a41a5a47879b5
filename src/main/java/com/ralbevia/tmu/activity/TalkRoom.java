/*
 * Shows one talk room's messages from the local TalkDBHelper store and sends new ones through
 * Commons.AsyncPost. onCreate builds a cursor-backed list and asks the server for the messages
 * past those already kept. Every reply reaches processFinish. It either adopts the room id that a
 * first send created and fetches again, or it stores the received messages, swaps in a fresh
 * cursor and asks again from the new count until a reply brings none. A local "custom-event"
 * broadcast starts the same fetch. The "talk_id" preference is set on resume and after a room is
 * created, and cleared on pause.
 */
package com.ralbevia.tmu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ralbevia.tmu.R;
import com.ralbevia.tmu.extend.TalkDBHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A talk room: its messages, oldest first, kept in TalkDBHelper, and a field to send new ones.
 * Opened for a room ("talk_id", "name") or for a new one ("talk_id" "" and "receive_ids"
 * "a,b,"): the first message sent makes the room, whose TALK_ID is kept for what follows.
 */
public class TalkRoom extends Activity implements Commons.AsyncResponse {

	private static final String TAG = "TalkRoom";
	/**
	 * Holds the Activity itself so anonymous listeners and alert can reach it; this same object is
	 * added to cm.actList.
	 */
	Activity activity = this;
	Commons cm = new Commons();
	/**
	 * Replaced on each onAsyncPost call, so only the latest request is held here.
	 */
	Commons.AsyncPost asyncPost = null;
	/**
	 * Set to this in onCreate and handed to every request as its delegate, which routes each reply
	 * to processFinish.
	 */
	Commons.AsyncResponse asyncResponse = null;
	TalkDBHelper db = null;
	SimpleCursorAdapter listAdapter = null;
	EditText et_message;
	SharedPreferences prefs;
	/**
	 * Start empty so the equals checks below never meet null; onCreate also turns missing extras
	 * into empty strings.
	 */
	private String usr_id = "", talk_id = "", receive_ids = "";

	// A talk push reloads the room.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onAsyncTaskProcess();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cm.actList.add(activity);
		asyncResponse = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.talk_room);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Falls back to an empty string when no id is stored; that value is then sent as-is with
		// every request.
		usr_id = prefs.getString("usr_id", "");
		Intent intent = getIntent();
		talk_id = intent.getStringExtra("talk_id");
		receive_ids = intent.getStringExtra("receive_ids");
		// An empty talk_id marks a room that does not exist yet. onAsyncTaskProcess will not fetch
		// for it, and the first send carries receive_ids instead.
		if (talk_id == null) talk_id = "";
		if (receive_ids == null) receive_ids = "";
		((TextView) findViewById(R.id.talk_room_tv_title)).setText(intent.getStringExtra("name"));

		db = new TalkDBHelper(this);
		// The cursor holds the room's rows in numeric msg_id order and is simply empty for an
		// empty talk_id. The adapter's count later serves as the fetch offset.
		listAdapter = new SimpleCursorAdapter(this, R.layout.talk_room_item, db.select(talk_id),
				new String[]{"sender_name", "message", "datetime"}, new int[]{R.id.tv_room_name, R.id.tv_room_msg, R.id.tv_room_date}, 0);
		((ListView) findViewById(R.id.talk_room_list)).setAdapter(listAdapter);

		et_message = (EditText) findViewById(R.id.talk_room_et_message);
		((Button) findViewById(R.id.talk_room_btn_send)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = et_message.getText().toString();
				// Blank or whitespace-only text sends nothing; any other text is sent untrimmed.
				if (message.trim().equals("")) return;
				HashMap<String, String> mData = new HashMap<String, String>();
				mData.put("usr_id", usr_id);
				mData.put("talk_id", talk_id);
				// receive_ids goes with every send, even once talk_id is set; for a room opened by
				// id it is empty.
				mData.put("receive_ids", receive_ids);
				mData.put("message", message);
				onAsyncPost("talk_message/send", mData);
			}
		});

		// The invite screens read the room from invite_talk_id and start with no one ticked.
		((ImageView) findViewById(R.id.talk_room_iv_invite)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putString("invite_talk_id", talk_id).commit();
				cm.checkedMap.clear();
				startActivity(new Intent(getApplicationContext(), TalkInvitation.class));
				overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
			}
		});

		// Registered before the first fetch and unregistered in onDestroy, so a push that arrives
		// at any point while the screen exists, paused or not, triggers a fetch.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("custom-event"));
		onAsyncTaskProcess();
	}

	// While the room is in front, MyFirebaseMessagingService skips its notifications.
	@Override
	protected void onResume() {
		super.onResume();
		prefs.edit().putString("talk_id", talk_id).commit();
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, so the room stops counting as in front as soon as it
		// starts leaving the screen.
		prefs.edit().putString("talk_id", "").commit();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		// changeCursor(null) closes the adapter's current cursor before the helper closes the
		// database beneath it.
		listAdapter.changeCursor(null);
		db.close();
		super.onDestroy();
	}

	// Back leads to the talk list.
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), TalkFrame.class);
		intent.putExtra("slide_toggle", "talklist");
		startActivity(intent);
		// finish right after startActivity takes this room off the back stack; the zero animations
		// make the switch instant.
		finish();
		overridePendingTransition(0, 0);
	}

	// Asks for the messages after those kept; a new room has none until its first send.
	public void onAsyncTaskProcess() {
		if (talk_id.equals("")) return;
		HashMap<String, String> mData = new HashMap<String, String>();
		mData.put("usr_id", usr_id);
		mData.put("talk_id", talk_id);
		// The offset is the number of rows already shown. With 20 messages kept, the request asks
		// for what follows those 20.
		mData.put("offset", String.valueOf(listAdapter.getCount()));
		onAsyncPost("talk_message/list", mData);
	}

	public void onAsyncPost(String path, HashMap<String, String> mData) {
		// With no connection nothing is sent and the is_conn alert shows, so no reply reaches
		// processFinish.
		if (cm.GetConnectStatus(getApplicationContext())) {
			asyncPost = cm.new AsyncPost(mData, getApplicationContext());
			asyncPost.delegate = asyncResponse;
			asyncPost.execute(getString(R.string.base_url) + path);
		} else {
			alert(getString(R.string.is_conn));
		}
	}

	// A send's reply carries TALK_ID and the list is then asked again; a list's reply carries
	// the messages, kept and shown, and while any came the list is asked again after them.
	@Override
	public void processFinish(String output) {
		Log.d(TAG, "output ----->" + output);
		// An empty reply stops here with an alert, which also ends any paging loop in progress.
		if (output.equals("")) {
			alert(getString(R.string.empty_output));
			return;
		}
		Document doc;
		try {
			doc = cm.getDocument(new ByteArrayInputStream(output.getBytes("utf-8")));
		} catch (IOException e) {
			alert(getString(R.string.get_data_error));
			return;
		}
		// Only the first neo element is read, and its code must be 00 for the reply to be used.
		Element neo = (Element) doc.getElementsByTagName("neo").item(0);
		if (!cm.getValue(neo, "code").equals("00")) {
			alert(getString(R.string.get_data_error));
			return;
		}
		String sent_talk_id = cm.getValue(neo, "TALK_ID");
		// A non-empty TALK_ID is handled as a send's reply. The room id moves from "" (or the old
		// id) to the server's, the room is marked as in front, the typed text is cleared and a
		// fetch follows.
		if (!sent_talk_id.equals("")) {
			talk_id = sent_talk_id;
			prefs.edit().putString("talk_id", talk_id).commit();
			et_message.setText("");
			onAsyncTaskProcess();
			return;
		}
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			// A msg_id that is already kept is ignored by the insert, so repeated items do not add
			// duplicate rows.
			db.insert(talk_id, cm.getValue(item, "MSG_ID"), cm.getValue(item, "SENDER_ID"), cm.getValue(item, "SENDER_NAME"),
					cm.getValue(item, "MESSAGE"), cm.getValue(item, "DATETIME"));
		}
		// The fresh cursor replaces the old one, which changeCursor closes.
		listAdapter.changeCursor(db.select(talk_id));
		// Paging loop: if a reply brings 20 items, the count grows by 20 and the next request asks
		// from there. A reply with no items ends the loop.
		if (items.getLength() > 0) onAsyncTaskProcess();
	}

	private void alert(String message) {
		// Not cancelable, so it can be dismissed only through its one confirm button, which just
		// closes it.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Sherlock___Theme_Light));
		alt_bld.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alt_bld.create().show();
	}
}
