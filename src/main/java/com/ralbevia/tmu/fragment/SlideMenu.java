package com.ralbevia.tmu.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralbevia.tmu.R;
import com.ralbevia.tmu.activity.AlrimFrame;
import com.ralbevia.tmu.activity.Commons;
import com.ralbevia.tmu.activity.Preference;
import com.ralbevia.tmu.activity.TalkFrame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Side menu fragment. It shows the user's name and counts, opens the notice and talk screens, and
 * sends the read-all, delete-all and count requests. All server replies come back through
 * processFinish.
 */
public class SlideMenu extends SherlockFragment implements Commons.AsyncResponse {

	Commons cm = new Commons();

	Commons.AsyncPost asyncPost = null;

	Commons.TransparentProgressDialog dialog = null;

	Commons.AsyncResponse asyncResponse = null;

	private static final String TAG = "SLIDE_MENU";

	String login_id, usr_id, usr_name;

	String async_type = "";

	View view;

	public SlideMenu(){

	 	// Retaining the instance keeps the fields and any running request across configuration
	 	// changes.
	 	setRetainInstance(true);

	}
	
	/**
	 * Builds the menu, wires each entry, and asks the server for counts when a connection is
	 * available.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d(TAG, "OnCreate");
		// Every AsyncPost started here uses this fragment as its delegate, so replies arrive in
		// processFinish.
		asyncResponse = this;

		view = inflater.inflate(R.layout.slide_menu, container, false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext());

		// Trimmed before decryption and again after it, so stray whitespace never reaches the
		// cipher or the label.
		login_id = prefs.getString("login_id", "").trim();
		usr_id = prefs.getString("usr_id", "");
		usr_name = prefs.getString("usr_name", "");

		try {
			// login_id is stored encrypted. If decryption throws, the stored text stays as is and
			// is shown in the name label.
			login_id = Commons.aesDecrypt(login_id).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}

		((TextView) view.findViewById(R.id.slidemenu_name)).setText(usr_name + " (" + login_id + ")");

		// 새로운 소식
		final LinearLayout ll_alrim = (LinearLayout) view.findViewById(R.id.slidemenu_alrim);
		final LinearLayout ll_alrim_new = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_newmsg);
		final LinearLayout ll_alrim_history = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_history);
		final LinearLayout ll_alrim_important = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_important);
		final LinearLayout ll_alrim_search = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_search);
		final LinearLayout ll_alrim_read_all = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_newmsg_read_all);
		final LinearLayout ll_alrim_delete_inbox = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_history_delete_all);

		// 대화방 list
		final LinearLayout ll_talk = (LinearLayout) view.findViewById(R.id.slidemenu_talk);

		final LinearLayout ll_addr = (LinearLayout) view.findViewById(R.id.slidemenu_addr_list);
		final LinearLayout ll_campus = (LinearLayout) view.findViewById(R.id.slidemenu_talk_list);
		final LinearLayout ll_talklist = (LinearLayout) view.findViewById(R.id.slidemenu_talk_msg);

		// 환경 설정
		final LinearLayout ll_pref = (LinearLayout) view.findViewById(R.id.slidemenu_setting);

		// 읽음처리
		ll_alrim_read_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any progress dialog still showing is closed before the confirmation opens, so
				// the two never overlap.
				if(dialog != null){
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}

				// The theme wrapper gives the dialog the light theme whatever the activity's theme
				// is.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.alrim_read_confirm)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog2, int id) {
										Boolean isConn = cm.GetConnectStatus(getSherlockActivity().getApplicationContext());
										// With no connection nothing is sent, and the confirmation
										// simply closes.
										if(isConn){

											dialog = cm.new TransparentProgressDialog(getSherlockActivity(), R.drawable.progress);
											dialog.show();

											HashMap<String, String> mData = new HashMap<String, String>();
											String mUrl = getString(R.string.base_url) + "alrim_mview/newmsg_read_all";

											mData.put("usr_id", usr_id);

											// Must be set before execute, because processFinish
											// picks its branch from this value.
											async_type = "read_all";
											asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
											asyncPost.delegate = asyncResponse;
											asyncPost.execute(mUrl);
										}
										dialog2.cancel();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = alt_bld.create();

				alert.show();
			}
		});

		// 전체 삭제
		ll_alrim_delete_inbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(dialog != null){
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}

				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.alrim_delete_all_confirm)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog2, int id) {
										Boolean isConn = cm.GetConnectStatus(getSherlockActivity().getApplicationContext());
										if(isConn){

											dialog = cm.new TransparentProgressDialog(getSherlockActivity(), R.drawable.progress);
											dialog.show();

											HashMap<String, String> mData = new HashMap<String, String>();
											String mUrl = getString(R.string.base_url) + "alrim_mview/inbox_delete_all";

											mData.put("usr_id", usr_id);

											// Must be set before execute, because processFinish
											// picks its branch from this value.
											async_type = "delete_all";
											asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
											asyncPost.delegate = asyncResponse;
											asyncPost.execute(mUrl);
										}
										dialog2.cancel();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = alt_bld.create();

				alert.show();
			}
		});

		// 새로운 메시지
		ll_alrim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Each menu entry opens its frame with a "slide_toggle" extra that selects the
				// section to show.
				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
				// This entry sends "new", the same value as the entry below.
				intent.putExtra("slide_toggle" , "new");
				startActivityForResult(intent, 0);
				// The current activity is finished and the transition zeroed, so the new frame
				// replaces it without animation.
				getSherlockActivity().finish();
				getSherlockActivity().overridePendingTransition(0,0);

			}
		});

		// 새로운 소식
		ll_alrim_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
				intent.putExtra("slide_toggle" , "new");
				startActivityForResult(intent, 0);
				getSherlockActivity().finish();
				getSherlockActivity().overridePendingTransition(0,0);

			}
		});

		// 본 소식
		ll_alrim_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
				intent.putExtra("slide_toggle" , "history");
				startActivityForResult(intent, 0);
				getSherlockActivity().finish();
				getSherlockActivity().overridePendingTransition(0,0);

			}
		});

		// 중요 소식
		ll_alrim_important.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
				intent.putExtra("slide_toggle" , "important");
				startActivityForResult(intent, 0);
				getSherlockActivity().finish();
				getSherlockActivity().overridePendingTransition(0,0);

			}
		});

		// 검색
		ll_alrim_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
				intent.putExtra("slide_toggle" , "search");
				startActivityForResult(intent, 0);
				getSherlockActivity().finish();
				getSherlockActivity().overridePendingTransition(0,0);

			}
		});

		// 대화 list
		ll_talk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkFrame.class);
				// This entry sends "addr", the same value as the address-book entry.
				intent.putExtra("slide_toggle" , "addr");
				startActivityForResult(intent, 0);
				getSherlockActivity().finish();
				getSherlockActivity().overridePendingTransition(0,0);

			}
		});

		// 주소록
		ll_addr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkFrame.class);
				intent.putExtra("slide_toggle" , "addr");
				startActivityForResult(intent, 0);
				getSherlockActivity().finish();
				getSherlockActivity().overridePendingTransition(0,0);

			}
		});

		// 캠퍼스 톡
		ll_campus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkFrame.class);
				intent.putExtra("slide_toggle" , "campus");
				startActivityForResult(intent, 0);
				getSherlockActivity().finish();
				getSherlockActivity().overridePendingTransition(0,0);

			}
		});

		// 메시지
		ll_talklist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkFrame.class);
				intent.putExtra("slide_toggle" , "talklist");
				startActivityForResult(intent, 0);
				getSherlockActivity().finish();
				getSherlockActivity().overridePendingTransition(0,0);

			}
		});

		// 환경 설정
		ll_pref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Preferences are opened without finishing the current activity, so going back
				// returns here.
				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), Preference.class);
				startActivityForResult(intent, 0);
				getSherlockActivity().overridePendingTransition(0,0);

			}
		});

		// 서버에 개수 요청
		Boolean isConn = cm.GetConnectStatus(getSherlockActivity().getApplicationContext());
		if(isConn){

			// A dialog left from an earlier request is closed first, so only one progress dialog
			// exists at a time.
			if(dialog != null){
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}

			dialog = cm.new TransparentProgressDialog(getSherlockActivity(), R.drawable.progress);
			dialog.show();

			HashMap<String, String> mData = new HashMap<String, String>();
			String mUrl = getString(R.string.base_url) + "slidemenu_info";

			mData.put("usr_id", usr_id);

			// Marks this as the count request, whose reply fills the menu counters and the
			// launcher badge.
			async_type = "count";
			asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
			asyncPost.delegate = asyncResponse;
			asyncPost.execute(mUrl);

		}
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

	/**
	 * Handles every AsyncPost started by this fragment. It branches on async_type, so the type
	 * must be set before each request is sent. Only the latest type is kept, so two overlapping
	 * requests would both be handled as the last one.
	 */
	@Override
	public void processFinish(String output){

		// An empty reply counts as a failed request. It opens the end-or-retry dialog instead of
		// being parsed.
		if(!output.equals("")){

			Commons parser = new Commons();

			try {

				// The reply is encoded as UTF-8 bytes before parsing.
				InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
				Document doc = parser.getDocument(stream);

				NodeList node = doc.getElementsByTagName("neo");
				NodeList node_alrim_count = doc.getElementsByTagName("ALRIM_COUNT");
				NodeList node_talk_count = doc.getElementsByTagName("TALK_COUNT");
				// The result code is read from the first <neo> element only.
				Element e = (Element)node.item(0);

				String code = parser.getValue(e , "code");

				// Only code "00" is acted on. Any other code just dismisses the progress dialog
				// below.
				if(code.equals("00")){

					if(async_type.equals("count")){

						// Each count is the text of the first element with that tag. The reply
						// must contain both tags on the count path.
						String alrim_count = node_alrim_count.item(0).getFirstChild().getNodeValue();
						String talk_count = node_talk_count.item(0).getFirstChild().getNodeValue();
						// If either count is not a number, parseInt throws here. The broadcast and
						// the saved badge are then skipped, but the labels below are still set
						// from the raw strings.
						try{

							// Launcher badge update. The package and launcher class tell the
							// receiver which icon to change.
							Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

							// The badge is the sum of both counts. For example, TALK_COUNT 3 and
							// ALRIM_COUNT 5 give 8. The same sum is also saved as a string under
							// "badge_count".
							intent.putExtra("badge_count", Integer.parseInt(talk_count) + Integer.parseInt(alrim_count));
							intent.putExtra("badge_count_package_name", Commons.getPackageName(getSherlockActivity()));
							intent.putExtra("badge_count_class_name", Commons.getLauncherClassName(getSherlockActivity()));

							getSherlockActivity().sendBroadcast(intent);

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
							SharedPreferences.Editor sEdit = prefs.edit();
							sEdit.putString("badge_count", String.valueOf(Integer.parseInt(talk_count) + Integer.parseInt(alrim_count)));
							sEdit.commit();

						}catch (Exception ex){

						}

						((TextView) view.findViewById(R.id.slidemenu_alrim_count)).setText("");
						((TextView) view.findViewById(R.id.slidemenu_alrim_new_count)).setText(alrim_count);
						((TextView) view.findViewById(R.id.slidemenu_alrim_talk_count)).setText(talk_count);
						((TextView) view.findViewById(R.id.slidemenu_alrim_history_count)).setText("");
						((TextView) view.findViewById(R.id.slidemenu_alrim_important_count)).setText("");

					}else if(async_type.equals("delete_all")){

						// After delete-all succeeds, the history screen is reopened in place of
						// the current activity.
						Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
						intent.putExtra("slide_toggle" , "history");
						startActivityForResult(intent, 0);
						getSherlockActivity().finish();
						getSherlockActivity().overridePendingTransition(0,0);

					}else if(async_type.equals("read_all")){

						// After read-all succeeds, the badge is set to 0 and stored as "0". The
						// new-notice screen is then reopened.
						Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

						intent.putExtra("badge_count", 0);
						intent.putExtra("badge_count_package_name", Commons.getPackageName(getSherlockActivity()));
						intent.putExtra("badge_count_class_name", Commons.getLauncherClassName(getSherlockActivity()));

						getSherlockActivity().sendBroadcast(intent);

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
						SharedPreferences.Editor sEdit = prefs.edit();
						sEdit.putString("badge_count", "0");
						sEdit.commit();

						Intent alrim_intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
						alrim_intent.putExtra("slide_toggle" , "new");
						startActivityForResult(alrim_intent, 0);
						getSherlockActivity().finish();
						getSherlockActivity().overridePendingTransition(0,0);

					}

				}

			}catch (IOException e) {

				// A parse IOException shows an error alert. Execution then continues to dismiss
				// the progress dialog.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));

				alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = alt_bld.create();

				alert.show();

			}

			if(dialog.isShowing()){
				dialog.dismiss();
			}

		}else{

			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.common_code_01)).setCancelable(false)
					.setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// "End" finishes every activity registered in Commons.actList.
							for(int i=0; i<Commons.actList.size(); i++){

								Commons.actList.get(i).finish();

							}

							dialog.cancel();

						}
					})
					.setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							Boolean isConn = cm.GetConnectStatus(getSherlockActivity().getApplicationContext());

							if(isConn){

								HashMap<String, String> mData = new HashMap<String, String>();
								String mUrl = getString(R.string.base_url) + "slidemenu_info";

								mData.put("usr_id", usr_id);

								// Retry always repeats the count request, whatever the failed
								// request was. No progress dialog is shown for it.
								async_type = "count";
								asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
								asyncPost.delegate = asyncResponse;
								asyncPost.execute(mUrl);

							}

						}
					});

			AlertDialog alert = alt_bld.create();

			alert.show();

		}

	}

}
