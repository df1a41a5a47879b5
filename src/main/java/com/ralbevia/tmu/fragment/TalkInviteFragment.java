/*
 * Shows the invite candidates that the server returns for one page type, lets the user filter and
 * check rows, and posts an invite that opens a talk room. onCreate builds the list URL from the
 * type and starts a post. Every post reports back to processFinish, which parses the XML reply
 * into AlrimDataModel rows and sets an adapter on the list view. The invite reply comes through
 * the same callback and is told apart only by frag_type, which chatClickListener sets to "invite"
 * before posting. The back key either posts again for the list's BEFORE_PART row or clears
 * cm.checkedMap and finishes the activity.
 */
package com.ralbevia.tmu.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralbevia.tmu.R;
import com.ralbevia.tmu.activity.Commons;
import com.ralbevia.tmu.activity.TalkInviteUserList;
import com.ralbevia.tmu.activity.TalkRoom;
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

/**
 * Implements Commons.AsyncResponse so that every AsyncPost started here, whether a list load, a
 * part step or an invite, reports its reply to processFinish on this instance.
 */
@SuppressLint({ "ValidFragment", "ResourceAsColor", "ShowToast", "NewApi" })
public class TalkInviteFragment extends SherlockFragment implements Commons.AsyncResponse {

	private static final String TAG = "TalkInviteFragment";

	TalkInviteListAdapter listAdapter;
	// The full parsed rows. On talklist pages processFinish appends each reply to it; on other
	// pages it is replaced per reply.
	ArrayList<AlrimDataModel> listArrays;
	// The filtered copy, rebuilt from listArrays on every keystroke in the search box.
	ArrayList<AlrimDataModel> listArraysTemp;

	GridView gridView;

	ListView listView;
	EditText et_search;
	private SwipeRefreshLayout swipeRefresh;

	HashMap<String, String> checkedMap = new HashMap<String, String>();
	private HashMap<String, String> mData = null;
	private String mUrl = "";
	private View rootView = null;
	Commons cm = new Commons();

	Commons.AsyncPost asyncPost = null;
	Commons.TransparentProgressDialog dialog = null;
	
	Boolean isChecked = false;

	// Per-row scratch fields that processFinish fills from the XML before building each row. They
	// are not reset between items, so a tag absent for one item leaves the previous item's value
	// in that row. offset stays "0" here and is read only when a talklist adapter is refreshed.
	private String id = "", count = "", rcp_count = "", name = "", type = "", lect_class = "", message = "", date = "", filename = "",
			comment = "", offset = "0";
	private String install_fg = "", part_name = "", grade = "", code = "", usr_id = "", talk_id = "";
	// Static, so it holds the count label of whichever instance created its view last; the
	// check-all listener writes the checked count into it.
	public static TextView talklist_chat_count; 
	private String frag_type = "";
	public Boolean doubleBackToExitPressedOnce = false;
	int item_count = 0;
	// Static, so a down noted by one instance's key listener is seen by the listener of any other
	// instance.
	public static boolean back_key_down = false; 
	// Set by the back key listener when the current rows hold a BEFORE_PART entry; it decides
	// between stepping back a level and finishing the activity.
	public static boolean beforepart = false;
	Commons.AsyncResponse asyncResponse = null;
	private AlertDialog dlg;

	// The type stored under "type" is read back in onCreate as frag_type. It picks the path
	// segment of the list URL and which XML tags processFinish reads for each row.
	public static TalkInviteFragment newInstance(String type) {
		TalkInviteFragment f = new TalkInviteFragment();
		Bundle b = new Bundle();
		b.putString("type", type);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "On Create");
		super.onCreate(savedInstanceState);
		// Kept in a field because inside the anonymous listeners "this" is the listener, and they
		// still need this fragment as the post's delegate.
		asyncResponse = this;
		frag_type = getArguments().getString("type");
		
		Log.d(TAG, "frag_type --->" + frag_type);
		listArrays = new ArrayList<AlrimDataModel>();
		listArraysTemp = new ArrayList<AlrimDataModel>();
		// For example, type "addr" gives base_url followed by "talk_part_list/addr".
		mUrl = getString(R.string.base_url) + "talk_part_list/" + frag_type;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext());
		usr_id = prefs.getString("usr_id", "");
		talk_id = prefs.getString("invite_talk_id", "");
		// The first load starts here, before onCreateView. processFinish uses rootView and
		// listView, which exist only once onCreateView has run.
		onAsyncTaskProcess("normal", "");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "On CreateView");

		rootView = inflater.inflate(R.layout.talklist_frame, container, false);

		talklist_chat_count = (TextView) rootView.findViewById(R.id.tv_talklist_chat_count);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
		((ImageView) rootView.findViewById(R.id.iv_talklist_chat)).setImageDrawable(getSherlockActivity().getResources().getDrawable(
				R.drawable.invite_icon_36px));
		((TextView) rootView.findViewById(R.id.tv_talklist_chat)).setText(getString(R.string.talk_invite));

		listView = (ListView) rootView.findViewById(R.id.talk_list);
		// Campus pages hide the row whose click opens the search dialog from createDialog.
		if (frag_type.equals("campus")) {
			((LinearLayout) rootView.findViewById(R.id.ll_talklist_all_search)).setVisibility(View.GONE);
		} else {
			((LinearLayout) rootView.findViewById(R.id.ll_talklist_all_search)).setVisibility(View.VISIBLE);
		}

		et_search = (EditText) rootView.findViewById(R.id.et_talklist_search);
		et_search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {

				// Each name is tested with cm.matchString against the typed text, and every match
				// is copied into a new AlrimDataModel in listArraysTemp. Typing "ki" over rows
				// "kim" and "lee" leaves one row.
				String search = et_search.getText().toString();
				int search_length = et_search.getText().length();
				listArraysTemp.clear();
				for (int i = 0; i < listArrays.size(); i++) {
					Boolean bl_search = cm.matchString(listArrays.get(i).getName(), search);
					if (bl_search) {
						listArraysTemp.add(new AlrimDataModel(listArrays.get(i).getId(), listArrays.get(i).getType(), listArrays
								.get(i).getLectClass(), listArrays.get(i).getName(), listArrays.get(i).getRcpCount(), listArrays.get(
								i).getCount(), listArrays.get(i).getDate(), listArrays.get(i).getDatetime(), listArrays.get(i)
								.getComment(), listArrays.get(i).getMessage(), listArrays.get(i).getFilename(), listArrays.get(i)
								.getGrade(), listArrays.get(i).getPartName()));
					}
				}

				// A non-empty box shows the filtered rows, and an empty box shows the full list
				// again. Either way listAdapter is replaced, so check-all then acts on the rows
				// now shown.
				if (search_length != 0) {
					listAdapter = new TalkInviteListAdapter(getSherlockActivity(), listArraysTemp, frag_type);
					listView.setAdapter(listAdapter);
				} else {
					listAdapter = new TalkInviteListAdapter(getSherlockActivity(), listArrays, frag_type);
					listView.setAdapter(listAdapter);
				}

			}
		});

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The adapter is nulled and the list replaced by an empty one so that processFinish
				// builds a fresh list and adapter instead of appending to the old talklist data; the
				// search box filters that empty list until the reply comes.
				listAdapter = null;
				listArrays = new ArrayList<AlrimDataModel>();
				onAsyncTaskProcess("refresh", "0");

				// The spinner is stopped at once rather than when the reply arrives, since the
				// progress state is not tied to the post.
				swipeRefresh.setRefreshing(false);
				swipeRefresh.setColorSchemeColors(R.color.tab_bg, R.color.tab_bg, R.color.tab_bg, R.color.tab_bg);
				swipeRefresh.setColorSchemeResources(R.color.tab_bg, R.color.tab_bg, R.color.tab_bg, R.color.tab_bg);
			}
		});

		((LinearLayout) rootView.findViewById(R.id.ll_talklist_check)).setOnClickListener(checkAllClickListener);
		((LinearLayout) rootView.findViewById(R.id.ll_talklist_chat)).setOnClickListener(chatClickListener);
		((LinearLayout) rootView.findViewById(R.id.ll_talklist_all_search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept in a field because the close button built inside createDialog dismisses the
				// dialog through it.
				dlg = createDialog();
				dlg.show();
			}
		});
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The root view must be focusable in touch mode, or it never receives the key events
		// below; they go only to the focused view, so the shown page takes the focus.
		getView().setFocusableInTouchMode(true);
		if (getUserVisibleHint()) getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			private boolean doubleBackToExitPressedOnce;
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// onKey receives the down event of one press, repeated while the key is held, and
				// its up event. back_key_down notes the down, and the action below runs once, on the
				// up.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					
					if (back_key_down == true && event.getAction() == KeyEvent.ACTION_UP) {  // 백키를 떼면 이전 단계로 이동하거나 화면 종료
						

						// Every row of the shown adapter whose type is BEFORE_PART posts a part
						// request, using the row's id as the code and its getQue value as
						// lect_class. The reply then replaces the list through processFinish.
						if(listAdapter != null && listAdapter.listArray !=null){
								 beforepart= false; 
								for( int i = 0 ; i < listAdapter.listArray.size() ; i ++){
									  if(listAdapter.listArray.get(i).getType().equals("BEFORE_PART")){ 
										  beforepart = true;
										  String part_code = listAdapter.listArray.get(i).getId();
											if(listAdapter.listArray.get(i).getType().equals("PART_MY")){
												listAdapter.my_part_flag =true; 
										    }   
											if(listAdapter.my_part_flag){ 	
												// When the adapter's my_part_flag is set, an empty
												// code is sent instead, and the flag is cleared so
												// that it applies to this one step only.
												part_code ="";
												listAdapter.my_part_flag = false; 
											}
										  String mUrl = getString(R.string.base_url) + "talk_part_list/" + frag_type;
										  onAsyncPost(mUrl ,part_code, listAdapter.listArray.get(i).getQue());
											
									}
								}
							}
						
						
						Log.d(TAG,"beforepart -->" + beforepart); 
						// No BEFORE_PART row means the top level is shown, so the checked ids are
						// cleared before the activity closes.
						if(beforepart == false){
							cm.checkedMap.clear(); // 하나의 프래그먼트가 finish 되면 전체 초기화 되야 하므로 
							getSherlockActivity().finish();
						}
						
	               		 // Reset so that the next press must deliver its own down before its up
	               		 // acts.
	               		 back_key_down= false; 
					} else {
						 // An up that arrives with no down before it, such as from a press that
						 // began on another screen, only clears the flag and triggers nothing.
						 back_key_down = event.getAction() == KeyEvent.ACTION_DOWN;
					}
				}
				// Back is consumed here, so the activity's own back handling does not run as well.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});


	}
	
	// Toggles every row through the adapter, using cm.isChecked rather than this fragment's
	// isChecked, then shows the checked count, e.g. "(3)". Before a list has come, or after a
	// refresh dropped it, there is no adapter and the tap does nothing.
	public View.OnClickListener checkAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 전체 선택 클릭 처리
			if (listAdapter == null) return;
			if(cm.isChecked){
				listAdapter.setUnCheckedAll();
				cm.isChecked = false;
			} else {
				listAdapter.setCheckedAll();
				cm.isChecked = true;
			}
			Log.d(TAG, "talkinviteFragment checkAllClickListener checkmap count ---->" + cm.checkedMap.size());
			talklist_chat_count.setText("(" + cm.checkedMap.size() + ")");
		
		}
	};
	
	public View.OnClickListener chatClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String receive_ids ="";
			// Each kept id is followed by a comma, so ids 7 and 9 give "7,9,". The order follows
			// the HashMap's iteration, not the order in which rows were checked.
			for(String key : cm.checkedMap.values()) {
				String checked_id = "";
				try{ 
						checked_id = cm.checkedMap.get(key);
				} catch(Exception e){ 
				}  
				
				if(!checked_id.equals("")){
					receive_ids += checked_id + ",";
				}
			}
			
			Log.d(TAG, "invite receive_id ------------------------------->" + receive_ids);
			
			// With no id kept, the user is told to pick recipients and nothing is posted.
			if(receive_ids.equals("")){ 

				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(),
						R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getSherlockActivity().getString(R.string.talk_receive_unchecked)).setCancelable(false)
																	  .setPositiveButton(getSherlockActivity().getString(R.string.confirm),new DialogInterface.OnClickListener() { 
								 													public void onClick(DialogInterface dialog, int id) { 																			
							 															dialog.cancel();
																					 }
																				});	
				 AlertDialog alert = alt_bld.create();
				 alert.show();
					
			} else { 
					 // frag_type is switched to "invite" as the invite is posted, because
					 // processFinish picks its branch from frag_type and only the invite branch
					 // opens the talk room; a dropped invite leaves the page's own type.
					 mData = new HashMap<String, String>();
					 mData.put("usr_id", usr_id);
			    	 mData.put("talk_id", talk_id);
			    	 mData.put("receive_ids", receive_ids);  
			    	
			    	 if (cm.GetConnectStatus(getSherlockActivity().getApplicationContext())) { 
							frag_type = "invite"; 
							asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
							asyncPost.delegate = asyncResponse; 
							asyncPost.execute(getString(R.string.base_url) + "talk_invite" );   
					 } 			
				}

			}
	};
		

	// Posts one drill-down request and shows a progress dialog that processFinish dismisses when
	// the reply arrives. On talklist pages the code goes under talk_id. Elsewhere an empty
	// lect_class sends part_code, and otherwise lect_id and lect_class are sent. For example, code
	// "-" with class "3" sends lect_id "" and lect_class "3".
	public void onAsyncPost(String mUrl, String part_code, String lect_class) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Any earlier progress dialog was dismissed just above, so the field holds only the one
		// now on screen.
		dialog = cm.new TransparentProgressDialog(getSherlockActivity(), R.drawable.progress);
		dialog.show();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext());
		// Read fresh from preferences into a local, which shadows the usr_id field set in
		// onCreate.
		String usr_id = prefs.getString("usr_id", "");

		HashMap<String, String> mData = new HashMap<String, String>();
		mData.put("usr_id", usr_id);
		if (frag_type.equals("talklist")) {
			mData.put("talk_id", part_code);
		} else {
			if (lect_class.equals("")) {
				mData.put("part_code", part_code);
			} else {
				mData.put("lect_id", part_code.equals("-") ? "" : part_code);
				mData.put("lect_class", lect_class);
			}
		}

		asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
		asyncPost.delegate = asyncResponse;
		asyncPost.execute(mUrl);

	}

	// Reloads the list from mUrl. The offset is sent only on talklist pages, for example "0" after
	// a pull to refresh. Offline, a dialog offers either to finish every activity in cm.actList or
	// to retry with the same offset.
	public void onAsyncTaskProcess(String type, String offset) {
		// This dismisses a progress dialog left from onAsyncPost but shows none of its own, so a
		// plain list load runs without a spinner.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		mData = new HashMap<String, String>();
		mData.put("usr_id", usr_id);
		if (frag_type.equals("talklist")) {
			mData.put("offset", offset);
		}

		// 인터넷 연결 체크 
		if (cm.GetConnectStatus(getSherlockActivity().getApplicationContext())) {
			asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
			asyncPost.delegate = asyncResponse; 
			asyncPost.execute(mUrl);
		} else {
			// Copied to a final local so that the retry listener can capture it and call this
			// method again with it.
			final String f_offset = offset;
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(),
					R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false).setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							for (int i = 0; i < cm.actList.size(); i++) { 
								cm.actList.get(i).finish();
							}
							dialog.cancel();
						}
					}).setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) { 
							onAsyncTaskProcess("normal", f_offset);
						}
					});
			AlertDialog alert = alt_bld.create(); 

			alert.show();

		}

	}

	@Override
	public void processFinish(String output) {
		Log.d(TAG, "frag_type -->" +frag_type);
		Log.d(TAG, "message type = " + frag_type + "      output : " + output);

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (!output.equals("")) {
			Commons parser = new Commons();
			try {
				InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
				Document doc = parser.getDocument(stream);

				// Non-talklist pages replace their rows on each reply. Talklist pages keep
				// appending, unless a refresh has already swapped in an empty list.
				if (!frag_type.equals("talklist")) {
					listArrays = null;
				}
				if (listArrays == null) {
					listArrays = new ArrayList<AlrimDataModel>();
				}

				// Tags are collected across the whole document and paired by position, so row i
				// takes the i-th ID, the i-th NAME and so on. The number of item elements sets how
				// many rows are built.
				NodeList node = doc.getElementsByTagName("neo");
				NodeList node_item = doc.getElementsByTagName("item");
				NodeList node_id = doc.getElementsByTagName("ID");
				NodeList node_class = doc.getElementsByTagName("CLASS");
				NodeList node_type = doc.getElementsByTagName("TYPE");
				NodeList node_count = doc.getElementsByTagName("COUNT"); // talk, comment count
				NodeList node_rcp_count = doc.getElementsByTagName("RCP_COUNT"); // recipient count
				NodeList node_name = doc.getElementsByTagName("NAME");
				NodeList node_message = doc.getElementsByTagName("MESSAGE");
				NodeList node_date = doc.getElementsByTagName("DATE");
				NodeList node_filename = doc.getElementsByTagName("FILENAME");
				NodeList node_comment = doc.getElementsByTagName("COMMENT");
				NodeList node_install = doc.getElementsByTagName("INSTALL_FG");
				NodeList node_partname = doc.getElementsByTagName("PART_NAME");
				NodeList node_grade = doc.getElementsByTagName("GRADE");
				NodeList node_term = doc.getElementsByTagName("TERM");
				NodeList node_univ = doc.getElementsByTagName("UNIV_TYPE");

				item_count = node_item.getLength();
				// The status code comes from the first neo element. Only "00" together with at
				// least one item lets the adapter be set below.
				Element e = (Element) node.item(0);
				code = parser.getValue(e, "code");

				// If TALK_ID is missing or empty, the catch keeps talk_id as read from
				// preferences. The talk room is opened with that id, this activity is finished,
				// and the transition animation is chosen by API level.
				if (frag_type.equals("invite")) {
					NodeList node_talk_id = doc.getElementsByTagName("TALK_ID"); //talk_id
					try { 
						talk_id = node_talk_id.item(0).getFirstChild().getNodeValue();
					} catch (Exception e1) {	
					}

					Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkRoom.class);
					intent.putExtra("talk_id", talk_id);
					intent.putExtra("receive_ids", "");
					getSherlockActivity().startActivity(intent); 
					getSherlockActivity().finish(); 
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						getSherlockActivity().overridePendingTransition(android.R.anim.fade_in, 0);
					}else{ 
						getSherlockActivity().overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
					} 
				} else {
					for (int i = 0; i < item_count; i++) {

						try { 
							if (node_id.item(i) != null) {
								id = node_id.item(i).getFirstChild().getNodeValue();
							}
						} catch (Exception e1) {
							id = "";
						}
						try {
							if (node_name.item(i) != null) {
								name = node_name.item(i).getFirstChild().getNodeValue();
							}
						} catch (Exception e1) {
							name = "";
						}
						try {
							if (node_count.item(i) != null) {
								count = node_count.item(i).getFirstChild().getNodeValue(); // COUNT, talk, comment count
							}
						} catch (Exception e1) {
							count = "";
						}

						// 주소록
						if (frag_type.equals("addr") || frag_type.equals("campus")) {
							try {
								if (node_type.item(i) != null) {
									type = node_type.item(i).getFirstChild().getNodeValue();
								}
							} catch (Exception e1) {
								type = "";
							}
							try {
								if (node_filename.item(i) != null) {
									filename = node_filename.item(i).getFirstChild().getNodeValue();
								}
							} catch (Exception e1) {
								filename = "";
							}
							try {
								if (node_comment.item(i) != null) {
									comment = node_comment.item(i).getFirstChild().getNodeValue();
								}
							} catch (Exception e1) {
								comment = "";
							}
							try {
								if (node_install.item(i) != null) {
									install_fg = node_install.item(i).getFirstChild().getNodeValue();
								}
							} catch (Exception e1) {
								install_fg = "";
							}
							
							if (frag_type.equals("campus")) {
							
								try {
									if (node_class.item(i) != null) {
										lect_class = node_class.item(i).getFirstChild().getNodeValue();
									}
								} catch (Exception e1) {
									lect_class = "";
								}

								
								try {
									if (node_partname.item(i) != null) {
										part_name = node_partname.item(i).getFirstChild().getNodeValue();
									}
								} catch (Exception e1) {
									part_name = "";
								}

								try {
									if (node_grade.item(i) != null) {
										grade = node_grade.item(i).getFirstChild().getNodeValue();
									}
								} catch (Exception e1) {
									grade = "";
								}

								try {
									if (node_univ.item(i) != null) {
										message = node_univ.item(i).getFirstChild().getNodeValue(); //UNIV_TYPE --> message 에 담기게 된다.
									}
								} catch (Exception e1) {
									message = "";
								}
								try {
									if (node_term.item(i) != null) {
										date = node_term.item(i).getFirstChild().getNodeValue(); //TERM -> date 에 담기게 된다.
									}
								} catch (Exception e1) {
									date = "";
								}
							}
						} else if (frag_type.equals("talklist")) {
							try {
								if (node_message.item(i) != null) {
									message = node_message.item(i).getFirstChild().getNodeValue();
								}
							} catch (Exception e1) {
								message = "";
							}
							try {
								if (node_date.item(i) != null) {
									date = node_date.item(i).getFirstChild().getNodeValue();
								}
							} catch (Exception e1) {
								date = "";
							}
							try {
								if (node_filename.item(i) != null) {
									filename = node_filename.item(i).getFirstChild().getNodeValue();
								}
							} catch (Exception e1) {
								filename = "";
							}
							try {
								if (node_rcp_count.item(i) != null) {
									rcp_count = node_rcp_count.item(i).getFirstChild().getNodeValue(); // receive count
								}
							} catch (Exception e1) {
								rcp_count = "";
							}

						}
						
						Log.d(TAG, "name -->" + name);
						// install_fg goes into the slot that the search filter copies back through
						// getDatetime, so the two stay consistent.
						listArrays.add(new AlrimDataModel(id, type, lect_class, name, rcp_count, count, date, install_fg, comment,
								message, filename, grade, part_name));
					}

					// With no rows at all, the bottom menu is hidden and an empty notice is shown.
					// Address and campus pages share one text, and every other type uses the chat
					// text.
					if (listArrays.size() == 0) {

						((LinearLayout) rootView.findViewById(R.id.ll_talkframe_bottom_menu)).setVisibility(View.GONE);
						((LinearLayout) rootView.findViewById(R.id.ll_talkframe_empty)).setVisibility(View.VISIBLE);

							if (frag_type.equals("addr")) {
								((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(
									R.string.empty_addr));
						 
							} else if (frag_type.equals("campus")) {
								((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(
										R.string.empty_addr));
							} else {
								((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(
										R.string.empty_chat));
							}
					}
				} 

			} catch (IOException e) {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(),
						R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}

			if (code.equals("00") && item_count != 0) {
				if (frag_type.equals("talklist")) {
					// The first talklist page, or the first page after a refresh, creates the
					// adapter. Later replies only notify it and scroll to the offset field, which
					// is "0", the top row.
					if (listAdapter == null) {
						listAdapter = new TalkInviteListAdapter(getSherlockActivity(), listArrays, frag_type);
						listView.setAdapter(listAdapter);
					} else {
						listAdapter.notifyDataSetChanged();
						listView.setSelectionFromTop(Integer.parseInt(offset), 0);
					}
				} else {
					// Non-talklist pages always get a new adapter over the new rows.
					listAdapter = new TalkInviteListAdapter(getSherlockActivity(), listArrays, frag_type);
					listView.setAdapter(listAdapter);
				}
			}

		} else {

			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(),
					R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.empty_output)).setCancelable(false).setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = alt_bld.create();
			alert.show(); 
		}

	}

	// Builds the search dialog at a minimum of 80% of the visible window width; a 1080-pixel frame
	// gives 864. The search button opens TalkInviteUserList with frag_type "invite_search" and the
	// typed text. The close button dismisses the dialog through the dlg field, which onCreateView
	// sets.
	public AlertDialog createDialog() {

		Rect displayRectangle = new Rect();
		Window window = getSherlockActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		View innerView = getSherlockActivity().getLayoutInflater().inflate(R.layout.alert_search, null);
		innerView.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

		LinearLayout btn_search = (LinearLayout) innerView.findViewById(R.id.ll_talklist_search);
		LinearLayout btn_close = (LinearLayout) innerView.findViewById(R.id.ll_talklist_close);
		// This local reads the dialog's own search box, shadowing the field that filters the list,
		// so the two boxes hold separate text.
		final EditText et_search = (EditText) innerView.findViewById(R.id.et_talklist_search);

		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkInviteUserList.class);
				intent.putExtra("frag_type", "invite_search");
				intent.putExtra("search", et_search.getText().toString());
				startActivity(intent);
				getSherlockActivity().overridePendingTransition(android.R.anim.fade_in, 0);
			}
		});

		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		AlertDialog.Builder ab = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
		ab.setView(innerView);
		return ab.create();
	}

}
