/*
 * Shows a searchable, checkable list of users fetched from the server, and sends an invitation to
 * a talk for the users that are checked. onCreate sets up the header, a select-all toggle, the
 * invite button and a search filter, then loads the list by posting usr_id, search, talk_id and
 * name to the list URL through Commons.AsyncPost. Both the list reply and the invite reply come
 * back through processFinish, which parses XML and branches on frag_type, a field that the click
 * handlers also set. A list reply fills listArrays and the adapter. An invite reply with code "00"
 * opens TalkRoom with the returned TALK_ID and finishes every activity in Commons.actList.
 */
package com.ralbevia.tmu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.tmu.R;
import com.ralbevia.tmu.extend.AlrimDataModel;
import com.ralbevia.tmu.extend.TalkInviteListAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({"ShowToast", "NewApi"})
public class TalkInviteUserList extends Activity implements Commons.AsyncResponse {

	private final static String TAG = "TalkInviteUserList";
	// Null until a reply with code "00" and at least one item arrives, or until the search text
	// first changes; the select-all and invite handlers depend on it being set.
	TalkInviteListAdapter listAdapter;
	private HashMap<String, String> mData = null;
	private String mUrl = "";
	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	Commons.TransparentProgressDialog dialog = null;
	// Never reassigned in this class, so every list reply takes the reset branch in processFinish
	// and setSelectionFromTop scrolls to row 0.
	private String offset = "0";
	private String id = "";
	private String name = "";
	private String filename = "";
	private String comment = "";
	private String code = "";
	private String usr_id = "";
	private String frag_type = "";
	String search = "";
	String talk_id = "";
	private String install_fg = "";
	private String part_type = "";
	// Remembers whether the last select-all tap checked or unchecked every row, so the next tap
	// does the opposite.
	Boolean is_check = false;
	private String part_name = "";
	Boolean doubleBackToExitPressedOnce = false;
	// Number of "item" elements in the last parsed reply; processFinish uses it together with code
	// to decide whether to touch the adapter.
	int item_count = 0;
	EditText et_search;
	Activity mContext = this;
	Commons.AsyncResponse asyncResponse = null;
	// listArrays holds the full parsed list; listArraysTemp holds filtered copies and is rebuilt
	// on every search edit.
	ArrayList<AlrimDataModel> listArraysTemp, listArrays;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "On Create");
		super.onCreate(savedInstanceState);
		// The anonymous listeners below cannot use this as the response delegate, because inside
		// them this is the listener, so they read this field instead.
		asyncResponse = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.talk_userlist);
		ImageView iv_userlist_chat = (ImageView) findViewById(R.id.iv_userlist_chat);
		iv_userlist_chat.setImageDrawable(getResources().getDrawable(
				R.drawable.invite_icon_36px));
		TextView tv_userlist_chat = (TextView) findViewById(R.id.tv_userlist_chat);
		tv_userlist_chat.setText(getString(R.string.talk_invite));
		listArrays = new ArrayList<AlrimDataModel>();
		listArraysTemp = new ArrayList<AlrimDataModel>();
		LinearLayout ll_talklist_check = (LinearLayout) findViewById(R.id.ll_talklist_check);
		ll_talklist_check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// listAdapter stays null until the first successful load, so an early tap throws
				// here and is swallowed before is_check flips.
				try {
					if (!is_check) {
						listAdapter.setCheckedAll();
						is_check = true;
					} else {
						listAdapter.setUnCheckedAll();
						is_check = false;
					}
				} catch (Exception e) {
				}
			}
		});
		LinearLayout ll_talklist_chat = (LinearLayout) findViewById(R.id.ll_talklist_chat);
		ll_talklist_chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joins the non-empty checked IDs with a trailing comma; for example checked IDs
				// {"7", "", "12"} give "7,12,". If listAdapter is still null the exception is
				// swallowed, receive_ids stays "" and the unchecked warning is shown.
				String receive_ids = "";
				try {
					for (int i = 0; i < listAdapter.getCheckedId().length; i++) {
						if (!listAdapter.getCheckedId()[i].equals("")) {
							receive_ids = receive_ids
									+ listAdapter.getCheckedId()[i] + ",";
						}
					}
				} catch (Exception e) {
				}
				if (receive_ids.equals("")) {
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(
							new ContextThemeWrapper(mContext,
									R.style.Sherlock___Theme_Light));
					alt_bld.setMessage(getString(R.string.talk_receive_unchecked))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = alt_bld.create();
					alert.show();
				} else {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					// These locals shadow the fields of the same names; the talk comes from the
					// "invite_talk_id" preference, not from the intent extra.
					String usr_id = prefs.getString("usr_id", "");
					String talk_id = prefs.getString("invite_talk_id", "");
					Log.d(TAG, "talk_id --------------- invite ------------->" + talk_id);
					// Tells processFinish to treat the next reply as an invite result rather than
					// as list data.
					frag_type = "invite";
					HashMap<String, String> mData = new HashMap<String, String>();
					mData.put("usr_id", usr_id);
					mData.put("talk_id", talk_id);
					mData.put("receive_ids", receive_ids);
					// With no connection the invite is skipped silently, with no message.
					if (cm.GetConnectStatus(getApplicationContext())) {
						asyncPost = cm.new AsyncPost(mData,
								getApplicationContext());
						asyncPost.delegate = asyncResponse;
						asyncPost.execute(getString(R.string.base_url)
								+ "talk_invite");
					}
				}
			}
		});
		et_search = (EditText) findViewById(R.id.et_talk_search);
		et_search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// This local search shadows the field, which still holds the intent extra.
				String search = et_search.getText().toString();
				int search_length = et_search.getText().length();
				// Rebuilds the filtered list from scratch on each edit, copying every entry whose
				// name Commons.matchString accepts for the typed text.
				listArraysTemp.clear();
				for (int i = 0; i < listArrays.size(); i++) {
					Boolean bl_search = Commons.matchString(
							listArrays.get(i).getName(), search);
					if (bl_search) {
						listArraysTemp
								.add(new AlrimDataModel(listArrays.get(i)
										.getId(), listArrays.get(i)
										.getType(), listArrays.get(i)
										.getLectClass(),
										listArrays.get(i).getName(), listArrays
												.get(i).getRcpCount(),
										listArrays.get(i).getCount(),
										listArrays.get(i).getDate(),
										listArrays.get(i).getDatetime(),
										listArrays.get(i).getComment(),
										listArrays.get(i).getMessage(),
										listArrays.get(i).getFilename(),
										listArrays.get(i).getGrade(),
										listArrays.get(i).getPartName()));
					}
				}
				// An empty box shows the full listArrays again; a new adapter is created on each
				// edit in both cases.
				if (search_length != 0) {
					listAdapter = new TalkInviteListAdapter(mContext,
							listArraysTemp, "search");
					listView.setAdapter(listAdapter);
				} else {
					listAdapter = new TalkInviteListAdapter(mContext,
							listArrays, "search");
					listView.setAdapter(listAdapter);
				}
			}
		});
		Intent intent = getIntent();
		// The search extra becomes both the title text and a posted parameter; talk_id is posted
		// with the list request.
		search = intent.getStringExtra("search");
		talk_id = intent.getStringExtra("talk_id");
		// The request URL below is built from frag_type, so frag_type must be set here first; the
		// invite click handler changes it to "invite" only after the list URL has been fixed.
		frag_type = "addr_search";
		ImageView talk_iv_close = (ImageView) findViewById(R.id.talk_iv_close);
		talk_iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, android.R.anim.fade_out);
			}
		});
		// With frag_type "addr_search" this resolves to base_url followed by
		// "talk_part_list/addr_search".
		mUrl = getString(R.string.base_url) + "talk_part_list/" + frag_type;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		usr_id = prefs.getString("usr_id", "");
		listView = (ListView) findViewById(R.id.talk_list);
		// Chooses the title by mode: the receiver-list mode also hides the bottom menu, while
		// "addr_search" shows the search text as the title.
		if (frag_type.equals("chat_userlist")) {
			LinearLayout ll_talklist_bottom_menu = (LinearLayout) findViewById(R.id.ll_talklist_bottom_menu);
			ll_talklist_bottom_menu.setVisibility(View.GONE);
			TextView talk_tv_title = (TextView) findViewById(R.id.talk_tv_title);
			talk_tv_title.setText(getString(R.string.talk_receiverlist));
		}
		else if(frag_type.equals("addr_search")){
			TextView talk_tv_title = (TextView) findViewById(R.id.talk_tv_title);
			talk_tv_title.setText(search);
		}
		// The first load always uses the "normal" type and the offset field.
		if (cm.GetConnectStatus(getApplicationContext())) {
			onAsyncTaskProcess("normal", offset);
		} else {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(
					new ContextThemeWrapper(mContext,
							R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Without a connection, confirming the alert finishes every
									// activity registered in Commons.actList.
									for (int i = 0; i < Commons.actList.size(); i++) {
										Commons.actList.get(i).finish();
									}
									dialog.cancel();
								}
							});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
	}

	public void onAsyncTaskProcess(final String type, String offset) {
		// A new progress dialog is created on each call and assigned to the field, which
		// processFinish dismisses once a reply arrives.
		dialog = cm.new TransparentProgressDialog(this, R.drawable.progress);
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			} else {
				dialog.show();
			}
		}
		// Replaces the field map on each request; name is the field value, which processFinish
		// overwrites with each parsed item.
		mData = new HashMap<String, String>();
		mData.put("usr_id", usr_id);
		mData.put("search",search);
		mData.put("talk_id",talk_id);
		mData.put("name", name);
		asyncPost = cm.new AsyncPost(mData, getApplicationContext());
		asyncPost.delegate = asyncResponse;
		asyncPost.execute(mUrl);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent i = new Intent(getApplicationContext(), TalkFrame.class);
		i.putExtra("slide_toggle", "talklist");
		startActivityForResult(i, 0);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void processFinish(String output) {
		Log.d(TAG, "output ----->" + output);
		// An empty reply skips parsing and only shows the empty_output alert after dismissing the
		// progress dialog.
		if (!output.equals("")) {
			Commons parser = new Commons();
			try {
				// getBytes and getDocument may throw IOException, including an unsupported
				// encoding; the catch below turns it into the get_data_error alert.
				InputStream stream = new ByteArrayInputStream(
						output.getBytes("utf-8"));
				Document doc = parser.getDocument(stream);
				// Offset "0" means a fresh load, so the old list is discarded instead of being
				// appended to.
				if (offset.equals("0")) {
					listArrays = null;
				}
				if (listArrays == null) {
					listArrays = new ArrayList<AlrimDataModel>();
				}

				// Each getElementsByTagName call searches the whole document, so the i-th ID, NAME
				// and so on are paired with the i-th item only when each item has exactly one of
				// each tag.
				NodeList node = doc.getElementsByTagName("neo");
				NodeList node_item = doc.getElementsByTagName("item");
				NodeList node_id = doc.getElementsByTagName("ID");
				NodeList node_type = doc.getElementsByTagName("TYPE");
				NodeList node_name = doc.getElementsByTagName("NAME");
				NodeList node_filename = doc.getElementsByTagName("FILENAME");
				NodeList node_comment = doc.getElementsByTagName("COMMENT");
				NodeList node_install = doc.getElementsByTagName("INSTALL_FG");
				NodeList node_partname = doc.getElementsByTagName("PART_NAME");

				item_count = node_item.getLength();
				Element e = (Element) node.item(0);
				// The result code is read from the first "neo" element; only "00" together with at
				// least one item updates the adapter below.
				code = parser.getValue(e, "code");
				if(frag_type.equals("invite")){
					NodeList node_talk_id = doc.getElementsByTagName("TALK_ID");
					// A failed invite carries no TALK_ID; it is shown as a data error below.
					if (!code.equals("00")) throw new IOException("invite code " + code);
					// Takes the text of the first TALK_ID element as the room to open.
					talk_id = node_talk_id.item(0).getFirstChild().getNodeValue();
					Intent intent = new Intent(getApplicationContext(),TalkRoom.class);
					intent.putExtra("talk_id", talk_id);
					intent.putExtra("receive_ids", "");
					startActivity(intent);
					for (int i = 0; i < Commons.actList.size(); i++) {
						Commons.actList.get(i).finish();
					}
					// Picks the enter animation by API level: the platform fade before Jelly Bean,
					// the app's panel animation from Jelly Bean on.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						overridePendingTransition(android.R.anim.fade_in, 0);
					} else {
						overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
					}
				}
				else{
					// Each field is overwritten only when its element exists, so a missing tag
					// carries over the previous item's value.
					for (int i = 0; i < item_count; i++) {
						if (node_id.item(i) != null)
							id = node_id.item(i).getTextContent();
						if (node_name.item(i) != null)
							name = node_name.item(i).getTextContent();
						if (node_type.item(i) != null)
							part_type = node_type.item(i).getTextContent();
						if (node_filename.item(i) != null)
							filename = node_filename.item(i).getTextContent();
						if (node_comment.item(i) != null)
							comment = node_comment.item(i).getTextContent();
						if (node_install.item(i) != null)
							install_fg = node_install.item(i).getTextContent();
						if (node_partname.item(i) != null)
							part_name = node_partname.item(i).getTextContent();
						// Positional constructor: install_fg goes in the slot that the search
						// filter later copies through getDatetime, and part_type fills the type
						// slot.
						listArrays.add(new AlrimDataModel(id, part_type, "",
								name, "", "", "", install_fg, comment, "",
								filename, "", part_name));

					}
					// Shows the empty_search message only when no rows were parsed; a non-empty
					// list leaves the empty view as it was.
					if (listArrays.size()==0) {
						LinearLayout ll_talklist_empty = (LinearLayout) mContext.findViewById(R.id.ll_talklist_empty);
						ll_talklist_empty.setVisibility(View.VISIBLE);
						TextView tv_talklist_empty =(TextView) mContext.findViewById(R.id.tv_talklist_empty);
							tv_talklist_empty.setText(getString(R.string.empty_search));
					}
				}
			} catch (IOException e) {
				// Shows the error alert, then falls through to dismiss the progress dialog below.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(
						new ContextThemeWrapper(mContext,
								R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.get_data_error))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
			if (dialog.isShowing()) { dialog.dismiss(); }
			// The adapter is touched only for code "00" with at least one item, so a failed or
			// empty reply leaves the current list on screen.
			if (code.equals("00") && item_count != 0 ) {
				// The first successful reply creates the adapter; frag_type is "addr_search" here,
				// so the adapter mode is "search".
				if (listAdapter == null) {
					listAdapter = new TalkInviteListAdapter(this, listArrays,
							(frag_type.equals("chat_userlist")) ? frag_type
									: "search");
					listView.setAdapter(listAdapter);
				} else {
					listAdapter.notifyDataSetChanged();
					// Scrolls to the row number held in offset, which is row 0 here.
					listView.setSelectionFromTop(Integer.parseInt(offset), 0);
				}
			}
		} else {
			if (dialog.isShowing()) { dialog.dismiss(); }
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(
					new ContextThemeWrapper(mContext,
							R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.empty_output))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alt_bld.create().show();
		}
	}
}
