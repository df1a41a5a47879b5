/*
 * Shows a searchable, checkable list of talk participants fetched from the server, and opens a
 * talk room with the checked ones. onCreate wires the buttons and search box, reads search,
 * talk_id and frag_type from the starting intent, builds the request URL from frag_type and, when
 * connected, calls onAsyncTaskProcess. That method posts the parameters through Commons.AsyncPost
 * with this activity as delegate, so processFinish parses the XML reply into listArrays and
 * attaches a TalkListAdapter. The search watcher filters listArrays into listArraysTemp on every
 * edit and sets a new adapter, so the check buttons always act on whichever adapter is current.
 */
package com.ralbevia.tmu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.ralbevia.tmu.extend.TalkListAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({ "ShowToast", "NewApi" })
public class TalkUserList extends Activity implements Commons.AsyncResponse{

	/********************************** 변수 선언 시작 **********************************/
	//로그 설정
	private static final String TAG = "TalkUserList";

	EditText et_search;
	//리스트형태 , 리스트배열(검색용 TEMP포함) 및 어댑터 선언
	ListView listView;
	TalkListAdapter listAdapter;
	// Full list built from the last server reply; the search filter reads it but never changes it.
	ArrayList<AlrimDataModel> listArrays;
	// Copies of the listArrays entries whose name matches the search text, cleared and refilled on
	// each edit.
	ArrayList<AlrimDataModel> listArraysTemp;

	//데이터 배열 선언
	private HashMap<String, String> mData = null;

	//URL 선언
	private String mUrl = "";

	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	// Created anew for each request in onAsyncTaskProcess and dismissed in processFinish.
	Commons.TransparentProgressDialog dialog = null;

    //params 선언
	private String offset = "0";
	// Scratch fields overwritten for each parsed item; code keeps the reply's status, and the list
	// is shown only when it is "00".
	private String id = "", name = "", filename = "", comment = "", code = "";
	private String usr_id = "";
	private String frag_type = "";
	String search = "";
	String talk_id = "";

	private String install_fg = "";
	private String part_type = "";
	// Remembers whether the select-all toggle last checked or unchecked every row; the search
	// filter does not reset it when it swaps adapters.
	Boolean is_check = false;
	private String part_name = "";
	Boolean doubleBackToExitPressedOnce = false;

	// Number of item elements in the last reply; when it is zero the adapter is neither created
	// nor refreshed.
	int item_count = 0;

	Activity mContext = this;
	// Set to this in onCreate and handed to each AsyncPost as its delegate, so replies reach
	// processFinish.
	Commons.AsyncResponse asyncResponse = null;
	/********************************** 변수 선언 끝 **********************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "On Create");
		super.onCreate(savedInstanceState);

		//인터페이스 설정
		asyncResponse = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//보여줄 레이아웃 XML 적용
		setContentView(R.layout.talk_userlist);

		listArrays = new ArrayList<AlrimDataModel>();
		listArraysTemp = new ArrayList<AlrimDataModel>();

		((LinearLayout)findViewById(R.id.ll_talklist_check)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					// Each tap flips between checking and unchecking all rows; any exception, such
					// as a tap before the first reply has created an adapter, is swallowed.
					if(!is_check){
						listAdapter.setCheckedAll();
						is_check = true;
					}else{
						listAdapter.setUnCheckedAll();
						is_check = false;
					}
				}catch(Exception ex){
				}
			}
		});

		((LinearLayout)findViewById(R.id.ll_talklist_chat)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String receive_ids = "";

				try{
					// Joins non-empty checked ids, each followed by a comma, so checked ids {"a",
					// "", "b"} give "a,b,".
					for(int i = 0;i < listAdapter.getCheckedId().length;i++){
						if(!listAdapter.getCheckedId()[i].equals("")){
							receive_ids += listAdapter.getCheckedId()[i] + ",";
						}
					}
				}catch(Exception ex){
				}
				// With nothing checked only an alert appears and no room is opened.
				if(receive_ids.equals("")){
					AlertDialog.Builder alt_bld;
					alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
					alt_bld.setMessage(getString(R.string.talk_receive_unchecked))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = alt_bld.create();
					alert.show();
				}else{
					// Passes an empty talk_id together with the chosen ids; whatever TalkRoom
					// returns is handled by onActivityResult.
					Intent intent = new Intent(getApplicationContext(), TalkRoom.class);
					intent.putExtra("talk_id", "");
					intent.putExtra("receive_ids", receive_ids);
					startActivityForResult(intent, 0);

					overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
				}
			}
		});



		et_search = (EditText)findViewById(R.id.et_talk_search);
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String search = et_search.getText().toString();
				Boolean bl_search;
				int search_length = et_search.getText().length();

				// The filtered list is rebuilt from scratch on every edit, copying each matching
				// entry field by field into a new AlrimDataModel.
				listArraysTemp.clear();

				for(int i=0;i < listArrays.size();i++){
					// Only the name is compared with the query, using Commons.matchString.
					bl_search = Commons.matchString(listArrays.get(i).getName(), search);

					if(bl_search){
						listArraysTemp.add(new AlrimDataModel(listArrays.get(i).getId(),
								listArrays.get(i).getType(),
								listArrays.get(i).getLectClass(),
								listArrays.get(i).getName(),
								listArrays.get(i).getRcpCount(),
								listArrays.get(i).getCount(),
								listArrays.get(i).getDate(),
								listArrays.get(i).getDatetime(),
								listArrays.get(i).getComment(),
								listArrays.get(i).getMessage(),
								listArrays.get(i).getFilename(),
								listArrays.get(i).getGrade(),
								listArrays.get(i).getPartName()
								));
					}

				}

				// A non-empty query shows the filtered copies and an empty one the full list;
				// either way a new adapter is built, in "chat_userlist" mode for that frag_type
				// and in "search" mode for any other.
				if(search_length != 0){
					listAdapter = new TalkListAdapter(mContext, listArraysTemp, frag_type.equals("chat_userlist") ? frag_type : "search", false);
					listView.setAdapter(listAdapter);
				}else{
					listAdapter = new TalkListAdapter(mContext, listArrays, frag_type.equals("chat_userlist") ? frag_type : "search", false);
					listView.setAdapter(listAdapter);
				}
			}
		});

		// These extras feed the request parameters and URL; frag_type is compared with equals
		// below, so it has to be present.
		Intent intent = getIntent();
		search = intent.getStringExtra("search");
		talk_id = intent.getStringExtra("talk_id");
		frag_type = intent.getStringExtra("frag_type");

		((ImageView)findViewById(R.id.talk_iv_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(0, android.R.anim.fade_out);
			}
		});

		// For example, frag_type "addr_search" gives base_url followed by
		// "talk_part_list/addr_search".
		mUrl = getString(R.string.base_url) + "talk_part_list/" + frag_type;

		//키보드 숨기기 및 창 플래그 설정
 		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
 	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		//프리퍼런스에서 나의 아이디정보 로드
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
 		// Own id saved at sign-in and sent as usr_id with every request; "" when nothing is
 		// stored.
 		usr_id = prefs.getString("usr_id", "");

 		listView = (ListView)findViewById(R.id.talk_list);

 		// The receiver-list mode hides the bottom menu holding the check and chat buttons; the
 		// address search titles the screen with the search text.
 		if(frag_type.equals("chat_userlist")){
 			((LinearLayout)findViewById(R.id.ll_talklist_bottom_menu)).setVisibility(View.GONE);
 			((TextView)findViewById(R.id.talk_tv_title)).setText(getString(R.string.talk_receiverlist));

 		}else if(frag_type.equals("addr_search")){
 			((TextView)findViewById(R.id.talk_tv_title)).setText(search);
 		}

 		// The first page is requested only when connected; otherwise confirming the alert finishes
 		// every activity held in Commons.actList.
 		if(cm.GetConnectStatus(getApplicationContext())){
 			onAsyncTaskProcess("normal", offset);
 		}else{
			AlertDialog.Builder alt_bld;
			alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.is_conn))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
                    for(int i = 0;i < Commons.actList.size();i++){
                        //액티비티 모두 종료
                        Commons.actList.get(i).finish();
                    }
					dialog.cancel();
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
 		}
	}

	//TRANSDATA 비동기 처리
	public void onAsyncTaskProcess(String type, String offset){
		// A fresh dialog for every call; it is shown unless it already reports itself as showing.
		dialog = cm.new TransparentProgressDialog(this, R.drawable.progress);
		if(dialog != null){
	    	if (dialog.isShowing()){
	    		dialog.dismiss();
	    	}else{
	    		dialog.show();
	    	}
		}

		// Request body; name is "" on the first call but afterwards holds the name of the last
		// item parsed.
		mData = new HashMap<String, String>();
		mData.put("usr_id", usr_id);
		mData.put("search", search);
		mData.put("talk_id", talk_id);
		mData.put("name", name);

		asyncPost = cm.new AsyncPost(mData, getApplicationContext());

		// The delegate has to be set before execute so the reply is routed to processFinish.
		asyncPost.delegate = asyncResponse;

		asyncPost.execute(mUrl);
	}

	//인텐트 처리 후 함수 콜백
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Any return from the opened room, whatever its result, opens TalkFrame with slide_toggle
	    // "talklist" and closes this list without animation.
	    Intent intent = new Intent(getApplicationContext(), TalkFrame.class);
	    intent.putExtra("slide_toggle", "talklist");
	    startActivityForResult(intent, 0);
	    finish();
	    overridePendingTransition(0, 0);

	}

	//XML 응답 해석
	@Override
	public void processFinish(String output) {
        Log.d(TAG, "output ----->" + output);

		if (!output.equals("")) {
			//파싱작업 시작
			Commons parser = new Commons();
			try {

				// The reply text is encoded as UTF-8 bytes and parsed into a DOM document.
				InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
				Document doc = parser.getDocument(stream);

				// offset stays "0" in this class, so each reply replaces the list instead of
				// appending to it.
				if(offset.equals("0")){
					listArrays = null;
				}

			    if(listArrays == null){
			        listArrays = new ArrayList<AlrimDataModel>();
			    }

			    // Values are collected per tag across the whole document and paired by position:
			    // the i-th ID goes with the i-th NAME, TYPE and so on, for as many entries as
			    // there are item elements.
			    NodeList node = doc.getElementsByTagName("neo");
			    NodeList node_item = doc.getElementsByTagName("item");

				//게시물 항목 추출
				NodeList node_id = doc.getElementsByTagName("ID");
				NodeList node_type = doc.getElementsByTagName("TYPE");
				NodeList node_name = doc.getElementsByTagName("NAME");
				NodeList node_filename = doc.getElementsByTagName("FILENAME");
				NodeList node_comment = doc.getElementsByTagName("COMMENT");
				NodeList node_install = doc.getElementsByTagName("INSTALL_FG");
				NodeList node_partname = doc.getElementsByTagName("PART_NAME");
				item_count = node_item.getLength();

				// The status code comes from the first neo element.
				Element e = (Element) node.item(0);
				code = parser.getValue(e, "code");

				for(int i = 0; i < item_count; i++) {

                    // A missing tag or an empty element makes item(i) or getFirstChild return
                    // null; the call then throws and the field falls back to "".
                    try {
                        id = node_id.item(i).getFirstChild().getNodeValue();
                    } catch (Exception ex) {
                        id = "";
                    }
                    try {
                        name = node_name.item(i).getFirstChild().getNodeValue();
                    } catch (Exception ex) {
                        name = "";
                    }
                    try {
                        part_type = node_type.item(i).getFirstChild().getNodeValue();
                    } catch (Exception ex) {
                        part_type = "";
                    }
                    try {
                        filename = node_filename.item(i).getFirstChild().getNodeValue();
                    } catch (Exception ex) {
                        filename = "";
                    }
                    try {
                        comment = node_comment.item(i).getFirstChild().getNodeValue();
                    } catch (Exception ex) {
                        comment = "";
                    }
                    try {
                        install_fg = node_install.item(i).getFirstChild().getNodeValue();
                    } catch (Exception ex) {
                        install_fg = "";
                    }
                    try {
                        part_name = node_partname.item(i).getFirstChild().getNodeValue();
                    } catch (Exception ex) {
                        part_name = "";
                    }

					// Slots follow the getter order used by the search copy: part_type fills the
					// type slot, install_fg the datetime slot, and unused slots get "".
					listArrays.add(new AlrimDataModel(id,
                            part_type,
                            "",
                            name,
                            "",
                            "",
                            "",
                            install_fg,
                            comment,
                            "",
                            filename,
                            "",
                            part_name
                            )
					);
				}

				// With no entries the empty-search panel is shown; item_count is then zero too, so
				// the adapter step below is skipped.
				if(listArrays.size()==0){
					((LinearLayout)mContext.findViewById(R.id.ll_talklist_empty)).setVisibility(View.VISIBLE);
					((TextView)mContext.findViewById(R.id.tv_talklist_empty)).setText(getString(R.string.empty_search));
				}
	        } catch (IOException e) {
	        	// Only an IOException shows this data-error alert; the progress dialog is still
	        	// dismissed below.
	        	AlertDialog.Builder alt_bld;
	        	alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
	        	alt_bld.setMessage(getString(R.string.get_data_error))
	    		.setCancelable(false)
	    		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
					   dialog.cancel();
	    			}
	    		});
	    		AlertDialog alert = alt_bld.create();
	        	alert.show();
			}

	        if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// The first successful reply attaches a new adapter; later ones notify the existing
			// adapter and scroll to the row given by offset.
			if (code.equals("00") && item_count != 0)
			{
				if (listAdapter == null)
				{
					listAdapter = new TalkListAdapter(this, listArrays, frag_type.equals("chat_userlist") ? frag_type : "search", false);
					listView.setAdapter(listAdapter);

				} else
				{
					listAdapter.notifyDataSetChanged();
					listView.setSelectionFromTop(Integer.parseInt(offset), 0);
				}
			}
		}else {
			// An empty reply dismisses the progress dialog and shows an alert, leaving the screen
			// open.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			AlertDialog.Builder alt_bld;
			alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.empty_output))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
	}

}
