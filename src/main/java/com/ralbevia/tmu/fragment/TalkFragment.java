/*
 * Shows one of several lists chosen by the "type" argument ("talklist", "addr", "campus" or
 * another value), loads it from the server through Commons.AsyncPost, and receives each response
 * in processFinish, which parses the XML into listArrays and binds a TalkListAdapter. Build it
 * with newInstance, because onCreate reads the "type" argument and starts the first request before
 * onCreateView creates the views that processFinish later fills. The talk list loads more pages as
 * it is scrolled, and the other lists are filtered locally by the search box. BadgeCountTask and
 * the "custom-event" receiver keep the host's badge counts current through TalkInterface.
 */
package com.ralbevia.tmu.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralbevia.tmu.R;
import com.ralbevia.tmu.activity.Commons;
import com.ralbevia.tmu.activity.TalkRoom;
import com.ralbevia.tmu.activity.TalkUserList;
import com.ralbevia.tmu.extend.AlrimDataModel;
import com.ralbevia.tmu.extend.TalkListAdapter;
import com.ralbevia.tmu.neoInterface.TalkInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * <li>관련 페이지 : 주소록 / 전공별 단체대화방 / 일대일 대화 페이지</li>
 */
@SuppressLint({"ValidFragment", "ResourceAsColor", "ShowToast", "NewApi"})
public class TalkFragment extends SherlockFragment implements Commons.AsyncResponse {

	private  final static String TAG = "TalkFragment";
	// Static, so every instance shares it and the last onCreateView to run owns it; the select-all
	// listener writes the checked count into it.
	public static TextView talklist_chat_count;
	// Static flag that is set on a back ACTION_DOWN and cleared after the matching ACTION_UP has
	// been handled, so a key-up without a prior key-down is ignored.
	public static boolean back_key_down = false;
	// Set during a back press when any adapter row has type "BEFORE_PART"; when it stays false,
	// the press goes to the exit logic.
	public static boolean beforepart = false;
	// Holds the search dialog so that its close button can dismiss it.
	private AlertDialog dlg;
	// Request parameters, rebuilt on every onAsyncTaskProcess call.
	private HashMap<String, String> mData = null;
	// Built in onCreate as base_url + "talk_part_list/" + frag_type; every onAsyncTaskProcess
	// request posts to it.
	private String mUrl = "";
	// Stays null until onCreateView runs; processFinish uses it to toggle the empty-state views.
	private View rootView = null;
	// 토크텍스트뷰
	TalkInterface talkInterface;
	// 리스트뷰
	ListView listView;
	// Rows parsed from the server; the talk list appends pages to it, and the other lists replace
	// it on each response.
	ArrayList<AlrimDataModel> listArrays;
	// Search results, cleared and refilled on each text change.
	ArrayList<AlrimDataModel> listArraysTemp;
	// 리스트뷰 어댑터
	TalkListAdapter listAdapter;
	//그리드 뷰
	GridView gridView;
	// 서버, 파싱 , 토스트 , 레이아웃 등등
	public Boolean is_refresh = false;
	// Supplies the shared checkedMap, isChecked and actList state plus the network and XML
	// helpers.
	Commons cm = new Commons();
	// The most recent request; both onAsyncTaskProcess and onAsyncPost replace it.
	Commons.AsyncPost asyncPost = null;
	// Progress dialog, dismissed before a new request and again in processFinish.
	Commons.TransparentProgressDialog dialog = null;
	
	// Set to true after a talk-list page is shown; onScroll consumes it, so each response allows
	// only one next-page request.
	private Boolean scroll_update_flag = false;
	private SwipeRefreshLayout swipeRefresh;
	EditText et_search;
	Boolean isChecked = false;

	// 쿼리 결과 변수
	private String id = "";
	// Scratch values for the item being parsed in processFinish; they are reused across rows and
	// responses, so a field that the current branch does not parse keeps the value it last held.
	private String count = "";
	private String rcp_count = "";
	private String name = "";
	private String type = "";
	private String lect_class = "";
	private String message = "";
	private String date = "";
	private String filename = "";
	private String comment = "";
	// Row count already loaded; onScroll sets it, processFinish scrolls back to it after
	// appending, and the server-error retry reuses it.
	private String offset = "0";
	private String install_fg = "";
	private String part_name = "";
	private String grade = "";
	private String code = "";
	private String usr_id = "";
	// Comes from the "type" argument and picks the URL, the request parameters, the parsing branch
	// and which views are shown.
	private String frag_type = "";
	// "refresh" while a broadcast-triggered reload is pending; scroll paging is blocked until
	// processFinish clears it.
	private String serviceFlag = "";
	
	public Boolean doubleBackToExitPressedOnce=false;
	// Number of item elements in the last parsed response; the list is rebound only when it is
	// nonzero.
	int item_count = 0;
	// Set to this in onCreate so that every AsyncPost reports back to processFinish.
	Commons.AsyncResponse asyncResponse = null;
	
	/*
	 * <pre>
	 * 브로드 케스트 리시버 
	 * </pre></br>
	 * <li>1) 브로드캐스트를 받았을때 토크텝의 상단의 페이지 새로고침(대화 건수), 현재 페이지가 토크탭의 맨 처음 페이지이면 톡 리스트 새로고침</li>
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Updates the badge counts; the talk list also starts again from offset 0 with the
				// refresh flag set, and any exception is swallowed.
				String message = intent.getStringExtra("message");
				Log.d(TAG, "Got message: " + message);
				try {
					getTalkCount();
					if (frag_type.equals("talklist")) {
						listArrays = new ArrayList<AlrimDataModel>();
						// Stops scroll paging from mixing an old page into the list while the
						// refresh is in flight.
						serviceFlag = "refresh";
						onAsyncTaskProcess("refresh", "0");
					}
				} catch (Exception e) {
				}
			}
	};
	
	/*
	 * <pre>
	 * 톡 버튼 클릭이벤트
	 * </pre></br>
	 * <li>1) 주소록 페이지에서 선택한 대화대상리스트를 전달하며 톡페이지 이동</li>
	 */
	public View.OnClickListener chatClickListener = new View.OnClickListener(){
	@Override
	public void onClick(View v) {
		// Each looked-up id is followed by a comma, so ids x and y give "x,y,"; an empty result
		// means nothing was picked.
		String receive_ids = "";
			for (String value : cm.checkedMap.values()) {
				String checked_id = "";
				try {
					checked_id = cm.checkedMap.get(value);
				} catch (Exception e) {

				}
				if(!checked_id.equals("")) {
					receive_ids = receive_ids + checked_id + ",";
				}
				
				
			}
			Log.d(TAG, "Fragment receive_id ------------------------------->" + receive_ids);
			
			// With no recipients, only an alert is shown and the screen stays open.
			if (receive_ids.equals("")) {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(
						new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(
								getSherlockActivity()
										.getString(R.string.talk_receive_unchecked))
						.setCancelable(false)
						.setPositiveButton(getSherlockActivity().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = alt_bld.create();
				alert.show();
			} else {
				// An empty talk_id together with the recipient list opens a new room; the host
				// activity is finished right after.
				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkRoom.class);
				intent.putExtra("talk_id", "");
				intent.putExtra("receive_ids", receive_ids);
				getSherlockActivity().startActivity(intent);
				getSherlockActivity().finish();
				// Devices before Jelly Bean get the platform fade-in; newer ones get the app's
				// panel animation.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					getSherlockActivity().overridePendingTransition(android.R.anim.fade_in, 0); // 진입
				} else {
					getSherlockActivity().overridePendingTransition( R.anim.mini_apps_edit_panel_show_anim, 0);
				}
			}
		}
	};
	
	/*
	 * <pre>
	 * 전체선택 버튼 클릭이벤트
	 * </pre></br>
	 * <li>1) 리스트 전체선택 기능 수행</li>
	 */
	public View.OnClickListener checkAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without an adapter there are no rows to toggle yet.
			if (listAdapter == null) return; // 목록이 아직 없다
			// cm.isChecked toggles between select-all and clear-all; the counter then shows the
			// map size, for example "(3)".
			if (cm.isChecked) {
				listAdapter.setUnCheckedAll();
				cm.isChecked = false;
			} else {
				listAdapter.setCheckedAll();
				cm.isChecked = true;
			}
			Log.d(TAG, "talkFragment checkAllClickListener checkmap count ---->" + cm.checkedMap.size());
			talklist_chat_count.setText("(" + cm.checkedMap.size() + ")");
		}
	};
	
	// The host must implement TalkInterface or attaching throws ClassCastException; BadgeCountTask
	// writes the badge views through it.
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof TalkInterface)) {
			throw new ClassCastException("Parent container must implement the Interface");
		}
		talkInterface = (TalkInterface) activity;
	}

	/*
	 * <pre>
	 * 온크리에이트
	 * </pre></br>
	 * <li>url설정 , 
	 * </li>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "On Create");
		super.onCreate(savedInstanceState);
	
		// Must be set before the first request below, or the response has no delegate.
		asyncResponse = this;
	
		// Throws if the fragment was not built through newInstance, because getArguments() is then
		// null.
		frag_type = getArguments().getString("type");
		Log.d(TAG, "frag_type --->" + frag_type);
		// custom-event 브로드케스트 리시버
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("custom-event"));

		//어댑터에서 사용되는 arraylist
		listArrays = new ArrayList<AlrimDataModel>();
		listArraysTemp = new ArrayList<AlrimDataModel>();

		mUrl = getString(R.string.base_url) + "talk_part_list/" + frag_type;
		usr_id = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext()).getString("usr_id",""); // 로그인 정보를 가져온다.

		// The first load sends an empty offset, which only the talk list includes in its
		// parameters.
		onAsyncTaskProcess("normal", "");

		getTalkCount();
	}

	// onCreate 에서 등록한 custom-event 리시버를 해제한다
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	// Posts a request to load a parent level for back navigation, and the response goes to
	// processFinish. The talk list sends talk_id; the other lists send part_code when lect_class
	// is empty, otherwise lect_id plus lect_class, with "-" turned into an empty lect_id. For
	// example, part_code "-" and lect_class "A" send lect_id "" and lect_class "A".
	public void onAsyncPost(String mUrl, String part_code, String lect_class) {

		// Keeps at most one progress dialog on screen.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		dialog = cm.new TransparentProgressDialog(
				getSherlockActivity(), R.drawable.progress);
		dialog.show();

		String usr_id = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext()).getString("usr_id","");

		HashMap<String, String> mData = new HashMap<String, String>();
		mData.put("usr_id", usr_id); // 
		
		if(frag_type.equals("talklist")){
			mData.put("talk_id", part_code);
		}else{
			if(lect_class.equals("")){
				mData.put("part_code", part_code);
			}else{
				mData.put("lect_id", part_code.equals("-") ? "" : part_code);
				mData.put("lect_class", lect_class);
			}
		}

		Log.d(TAG, "url -->"+mUrl);
		Log.d(TAG, "part_code -->"+part_code);

		asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
		asyncPost.delegate = asyncResponse;
		asyncPost.execute(new String[] { mUrl });

	}
	

	/*
	 * <pre>
	 * 온리즘
	 * </pre></br>
	 * <li>백키 클릭시 탭전으로 이동하는 핸들러
	 * </li>
	 */
	 @Override
	 public void onResume() {
	
		 super.onResume();
		 // Key events reach only focusable views, so the root view must accept focus to receive
		 // back presses.
		 this.getView().setFocusableInTouchMode(true);
		 // 백키는 포커스를 가진 뷰에만 오므로 보이는 페이지가 포커스를 가진다
		 if (getUserVisibleHint()) this.getView().requestFocus();
		 this.getView().setOnKeyListener(new View.OnKeyListener() {
			 
			 // This listener's own flag, separate from the public field of the same name; it arms
			 // the second back press and resets after 2500 ms.
			 private boolean doubleBackToExitPressedOnce;
			 
			 public boolean onKey(View v, int keyCode, KeyEvent event) {
				 	
				 if(keyCode == KeyEvent.KEYCODE_BACK) {
					// 누를 때 back_key_down 를 켜고(누르고 있으면 반복된다) 뗄 때 한 번만 처리한다
					if(back_key_down && event.getAction() == KeyEvent.ACTION_UP){
						// If listAdapter is null the loop throws, the exception is swallowed,
						// beforepart stays false, and the press falls through to the exit logic.
						try {
							beforepart = false;
							// Each row of type "BEFORE_PART" triggers a request for its id and its
							// getQue() value, which becomes lect_class, so the list moves up a
							// level instead of the app exiting.
							for(int i=0; i<listAdapter.listArray.size(); i++){
								if(listAdapter.listArray.get(i).getType().equals("BEFORE_PART")){
									beforepart = true;
			
									String part_code = listAdapter.listArray.get(i).getId();
	
									if(listAdapter.listArray.get(i).getType().equals("PART_MY")){
										listAdapter.my_part_flag = true;
									}
			
									// When my_part_flag is set, the request is sent with an empty
									// part code and the flag is cleared.
									if (listAdapter.my_part_flag) {
										part_code = "";
										listAdapter.my_part_flag = false;
									}
			
									String mUrl = getString(R.string.base_url) + "talk_part_list/"+ frag_type;
									onAsyncPost(mUrl, part_code, listAdapter.listArray.get(i).getQue());
								}
							}
						} catch (Exception e) {
						}
						
						Log.d(TAG, "beforepart -->"+beforepart);	
						// The first press shows a toast and arms the flag; a second press within
						// 2500 ms finishes every activity in cm.actList.
						if (!beforepart) {
							if (doubleBackToExitPressedOnce) {
								for (int i = 0; i < cm.actList.size(); i++) {
									// 백키를 체크하면 리스트를 돌면서 액티비티 종료
									cm.actList.get(i).finish();
								}
							}
	
							doubleBackToExitPressedOnce = true;
							Toast.makeText(getSherlockActivity(), getString(R.string.back_pressed), Toast.LENGTH_SHORT).show();
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									doubleBackToExitPressedOnce = false;
								}
							}, 2500);
						}
						
						back_key_down = false;
					}else{	
						back_key_down = event.getAction() == KeyEvent.ACTION_DOWN;
					}
			     }
				// Every back event is consumed here, including the down event and repeats, so the
				// activity never handles back for this view.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "On CreateView");
		rootView = inflater.inflate(R.layout.talklist_frame, container, false);
		// 토크 미확인 메세지 수 텍스트 뷰, 스와이프 , 리스트뷰
		
		//초기화
		talklist_chat_count = (TextView) rootView.findViewById(R.id.tv_talklist_chat_count);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
		listView = (ListView)rootView.findViewById(R.id.talk_list);
		// The talk list hides the bottom menu and pages by scrolling; the other lists get the
		// local search box instead.
		if(frag_type.equals("talklist")){
			((LinearLayout) rootView.findViewById(R.id.ll_talkframe_bottom_menu)).setVisibility(View.GONE);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
	
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// For example, with the first visible row 10, 5 rows visible and 15 in total,
					// lastItem is 15, so the bottom has been reached.
					int lastItem = firstVisibleItem + visibleItemCount;
					
					if (lastItem == totalItemCount) {
						// 이 분기점을 통해 다음 페이지가 호출 되는 것임
	
						if (scroll_update_flag == true) {
							// The loaded count becomes the next offset, so 20 rows request the
							// page that starts at "20".
							offset = Integer.toString(totalItemCount);
							scroll_update_flag = false;
							// The flag is already cleared, so a skip during a refresh waits for
							// the next response before paging resumes.
							if(!serviceFlag.equals("refresh")){
								onAsyncTaskProcess("normal", offset);
							}
						}

					}
	
				}
			});
		}else{
			// The campus list hides the search button; the other lists show it.
			if (frag_type.equals("campus")) {
				((LinearLayout) rootView.findViewById(R.id.ll_talklist_all_search)).setVisibility(View.GONE);
			} else {
				((LinearLayout) rootView.findViewById(R.id.ll_talklist_all_search)).setVisibility(View.VISIBLE);
			}
			et_search = (EditText) rootView.findViewById(R.id.et_talklist_search);
			et_search.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				
					// Each change rebuilds the filter from the full listArrays, so deleting
					// characters widens the results again.
					String search = et_search.getText().toString();
					int search_length = et_search.getText().length();  

					listArraysTemp.clear();

					for(int i=0; i<listArrays.size(); i++){
						// Rows whose name passes cm.matchString are copied into listArraysTemp as
						// new AlrimDataModel objects.
						Boolean bl_search = cm.matchString(listArrays.get(i).getName(), search);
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
									listArrays.get(i).getPartName()));
						}	
					}
					
					// A non-empty query binds a new adapter over the filtered copy; an empty query
					// binds one over the full list.
					if(search_length != 0){
						listAdapter = new TalkListAdapter(getSherlockActivity(), listArraysTemp, frag_type, is_refresh);
						listView.setAdapter(listAdapter);
					}else{
						listAdapter = new TalkListAdapter(getSherlockActivity(), listArrays, frag_type, is_refresh);
						listView.setAdapter(listAdapter);
					}
				}
				
			});
		}
		//refresher Listener 
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing the adapter makes processFinish build a new one; the new empty list
				// means the search box filters nothing until the response arrives.
				listAdapter = null;
				listArrays = new ArrayList<AlrimDataModel>(); // 응답 전에도 검색창이 빈 목록을 거른다
				// A "refresh" request sets is_refresh to true; the spinner is stopped at once
				// rather than when the response arrives.
				onAsyncTaskProcess("refresh", "0");
				getTalkCount();

				// Hide our progress indicator
				swipeRefresh.setRefreshing(false);

				swipeRefresh.setColorSchemeColors(R.color.tab_bg, R.color.tab_bg, R.color.tab_bg, R.color.tab_bg);
				swipeRefresh.setColorSchemeResources(R.color.tab_bg, R.color.tab_bg, R.color.tab_bg, R.color.tab_bg);
			}
	
		});
		((LinearLayout) rootView.findViewById(R.id.ll_talklist_check)).setOnClickListener(checkAllClickListener); // <-- 전체선택
		((LinearLayout) rootView.findViewById(R.id.ll_talklist_chat)).setOnClickListener(chatClickListener); // <-- 대화한다
	
		/**
		 * 검색
		 */
		((LinearLayout) rootView.findViewById(R.id.ll_talklist_all_search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
									// dlg must be assigned before show, because the dialog's close
									// button dismisses it through this field.
									dlg = createDialog();
									dlg.show();
								}
		 });
		 
	
		return rootView;
	}
	
	/*
	 * <pre>
	 * 톡카운트 업데이트
	 * </pre></br>
	 * <li>서버로부터 톡, 알림 대화 건수 업데이트
	 * </li>
	 */
	public void getTalkCount() {
			// Sends nothing while offline; otherwise it posts usr_id to slidemenu_info and
			// BadgeCountTask applies the result.
			Boolean isConn = cm.GetConnectStatus(getActivity());
	
			if (isConn) {
	
				HashMap<String, String> mData = new HashMap<String, String>();
				String mUrl = getString(R.string.base_url) + "slidemenu_info";
				mData.put("usr_id", usr_id);
				BadgeCountTask badgeCountTask = new BadgeCountTask(mData, getActivity());
				badgeCountTask.execute(new String[] { mUrl });
			}
	}
	
	/*
	 * <pre>
	 * 서버통신 
	 * </pre></br>
	 * <li>프로그레스바 설정 / 실질적으로 서버와 통신하는 부분(response 콜백 & 파싱)
	 * </li>
	 */
	public void onAsyncTaskProcess(String type, String offset) {
		// Dismisses any progress dialog that is showing; this path does not open a new one.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		 
		mData = new HashMap<String, String>();
		
		
		// usr_id is always sent, and offset is added only for the talk list.
		mData.put("usr_id", usr_id);
		
		if(frag_type.equals("talklist")){
			mData.put("offset", offset);
		}
		
		
		if (cm.GetConnectStatus(getSherlockActivity().getApplicationContext())) {
			// is_refresh is passed to each new TalkListAdapter that processFinish creates.
			if (type.equals("refresh")) {
				is_refresh = true;
			} else {
				is_refresh = false;
			}

			asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
			asyncPost.delegate = asyncResponse;
			asyncPost.execute(new String[] { mUrl });

		} else {
			// Final copy of the offset so that the retry handler can reuse it.
			final String f_offset = offset;

			AlertDialog.Builder alt_bld = new AlertDialog.Builder( new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				// Confirming while offline finishes every activity in cm.actList; retry calls this
				// method again as "normal" with the same offset.
				public void onClick(DialogInterface dialog, int id) {
					// 리스트를 돌면서 액티비티 종료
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
	
	// Stores the list type under "type", which onCreate requires.
	public static TalkFragment newInstance(String type) {
		TalkFragment f = new TalkFragment();
		Bundle b = new Bundle();
		b.putString("type", type);
		f.setArguments(b);
		return f;
	}
	
	/*
	 * <pre>
	 * 콜백 함수
	 * </pre></br>
	 * <li>서버에서 가져온 데이터 파싱하고 리스트뷰 설정(동적), 네트워크 연결에러 처리
	 * </li>
	 */
	@Override
	public void processFinish(String output) {
		Log.d(TAG, "frag_type -->"+frag_type);
		Log.d(TAG, "message type = " + frag_type + "      output : " + output);
	
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	
		// An empty response is treated as a network failure and shows the end/retry dialog below.
		if (!output.equals("")) { // 값 존재
			// <Parsing ..><Parsing ..><Parsing ..><Parsing ..><Parsing ..>
			Commons parser = new Commons();
			try {
				InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
				Document doc = parser.getDocument(stream);
	
				// 만약 토크 tab이면  listarray 초기화 하지 않는다.
				if (!frag_type.equals("talklist")) {
					listArrays = null;
				}
				
				//만약 ServiceFlag가 refresh에 의하여 들어온 경우라면 listarray 비워주고 다시 반복문해서 넣는다!
				if(serviceFlag.equals("refresh")){
					listArrays = new ArrayList<AlrimDataModel>();
					// 새로고침 응답이 왔으므로 스크롤로 다음 페이지를 다시 요청할 수 있다
					serviceFlag = "";
				}
				
				if (listArrays == null) {
					listArrays = new ArrayList<AlrimDataModel>();
				}
				// 가져올 xml 설정
				
				NodeList node = doc.getElementsByTagName("neo");
				NodeList node_item = doc.getElementsByTagName("item");
				NodeList node_id = doc.getElementsByTagName("ID");
				NodeList node_class = doc.getElementsByTagName("CLASS");
				NodeList node_type = doc.getElementsByTagName("TYPE");
				NodeList node_count = doc.getElementsByTagName("COUNT");
				NodeList node_rcp_count = doc.getElementsByTagName("RCP_COUNT");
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
	
				// The result code is read from the first "neo" element and gates the adapter
				// update below.
				Element e = (Element) node.item(0);
				code = parser.getValue(e, "code");
	
				for (int i = 0; i < item_count; i++) {
					// 필요한 변수 파싱
					try {
						id = node_id.item(i).getFirstChild().getNodeValue();
					} catch (Exception e1) {
						id = "";
					}
	
					try {
						name = node_name.item(i).getFirstChild().getNodeValue();
					} catch (Exception e1) {
						name = "";
					}
	
					try {
						count = node_count.item(i).getFirstChild().getNodeValue();
					} catch (Exception e1) {
						count = "";
					}
					
					// "addr" and "campus" read type, filename, comment and install flag; campus
					// also reads class, part name and grade, and stores UNIV_TYPE in message and
					// TERM in date.
					if(frag_type.equals("addr") || frag_type.equals("campus")) {
						try {
								type = node_type.item(i).getFirstChild().getNodeValue();
						} catch (Exception e1) {
								type = "";
						}
	
						try {
								filename = node_filename.item(i).getFirstChild().getNodeValue();
						} catch (Exception e1) {
								filename = "";
						}
	
						try {
								comment = node_comment.item(i).getFirstChild().getNodeValue();
						} catch (Exception e1) {
								comment = "";
						}
	
						try {
								install_fg = node_install.item(i).getFirstChild().getNodeValue();
						} catch (Exception e1) {
								install_fg = "";
						}
	
						if (frag_type.equals("campus")) {
	
							try {
									lect_class = node_class.item(i).getFirstChild().getNodeValue();
							} catch (Exception e1) {
									lect_class = "";
							}
							Log.d(TAG, "lect_class -->"+lect_class);
	
							try {
									part_name = node_partname.item(i).getFirstChild().getNodeValue();
							} catch (Exception e1) {
									part_name = "";
							}
	
							try {
									grade = node_grade.item(i).getFirstChild().getNodeValue();
							} catch (Exception e1) {
									grade = "";
							}
	
							try {
									message = node_univ.item(i).getFirstChild().getNodeValue();
							} catch (Exception e1) {
									message = "";
							}
	
							try {
									date = node_term.item(i).getFirstChild().getNodeValue();
							} catch (Exception e1) {
									date = "";
							}
						}
	
					}else if(frag_type.equals("talklist")){
						try {
								message = node_message.item(i).getFirstChild().getNodeValue();
						} catch (Exception e1) {
								message = "";
						}
	
						try {
								date = node_date.item(i).getFirstChild().getNodeValue();
						} catch (Exception e1) {
								date = "";
						}
	
						try {
								filename = node_filename.item(i).getFirstChild().getNodeValue();
						} catch (Exception e1) {
								filename = "";
						}
	
						try {
								rcp_count = node_rcp_count.item(i).getFirstChild().getNodeValue();
						} catch (Exception e1) {
								rcp_count = "";
						}
					}
	
					// 배열에 세팅
					if(!id.equals("")){
							listArrays.add(new AlrimDataModel(id, type, lect_class, name, rcp_count, count, date, install_fg, comment, message, filename, grade, part_name));
					}
				}//for문
				// With no rows, the bottom menu is hidden and a type-specific empty message is
				// shown.
				if ( listArrays.size() == 0 ) {
					((LinearLayout) rootView.findViewById(R.id.ll_talkframe_bottom_menu)).setVisibility(View.GONE);
					((LinearLayout) rootView.findViewById(R.id.ll_talkframe_empty)).setVisibility(View.VISIBLE);
					if (frag_type.equals("addr")) {
								((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_addr));
					}else if (frag_type.equals("campus")) {
								((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_campus));
					}else{
								((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_chat));
					}
				}
			} catch (IOException e1) {
				// On an IOException during parsing, an error dialog is shown and code keeps its
				// earlier value.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(false).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
					}
				});
	
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		
			// The list is rebound only when the code is "00" and the response had items; otherwise
			// the current adapter stays.
			if (code.equals("00") && item_count != 0) { // 성공시 리스트뷰 업데이트
				try {
					if(frag_type.equals("talklist")){
						if (listAdapter == null) {
							// talklist 인 경우 empty tv , linear layout을 감추다.
							if (frag_type.equals("talklist")) {
									((LinearLayout) rootView.findViewById(R.id.ll_talkframe_empty)).setVisibility(View.GONE);
									((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setVisibility(View.GONE);
							}
							// The first talk-list page creates the adapter; later pages call
							// addItems, swap in the grown list and scroll so the row at offset is
							// at the top.
							listAdapter = new TalkListAdapter(getSherlockActivity(), listArrays, frag_type, is_refresh);
							listView.setAdapter(listAdapter);
						} else {
							// talklist 인 경우 empty tv , linear layout을 감추다.
							if (frag_type.equals("talklist")) {
									((LinearLayout) rootView.findViewById(R.id.ll_talkframe_empty)).setVisibility(View.GONE);
									((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setVisibility(View.GONE);
							}
							listAdapter.addItems();
							listAdapter.swapItems(listArrays);
							listView.setSelectionFromTop(Integer.parseInt(offset), 0);
						}
						// Allows onScroll to request the next page.
						scroll_update_flag = true;
					}else{
						// The other lists always get a new adapter over the rebuilt list.
						listAdapter = new TalkListAdapter(getSherlockActivity(), listArrays, frag_type, is_refresh);
						listView.setAdapter(listAdapter);
					}
				} catch (Exception e1) {
				}
			}
		} else {// 서버 에러 (네트워크 장애)
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(	new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
			// "End" finishes every activity in cm.actList; retry repeats the request with the
			// current offset field.
			alt_bld.setMessage(getString(R.string.common_code_01)).setCancelable(false).setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// 리스트를 돌면서 액티비티 종료
					for (int i = 0; i < cm.actList.size(); i++) {
						cm.actList.get(i).finish();
					}
					dialog.cancel();
				}
			}).setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					onAsyncTaskProcess("normal", offset);
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
	}
	
	/*
	 * <pre>
	 * 대화상대 검색 컨텍스트 메뉴
	 * </pre></br>
	 * <li>대화상대 검색 팝업
	 * </li>
	 */
	public AlertDialog createDialog() {
		// The dialog is given 80% of the visible window width, so a 1080 px frame gives 864 px.
		Rect displayRectangle = new Rect();
		Window window = getSherlockActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	
		final View innerView = getSherlockActivity().getLayoutInflater().inflate(R.layout.alert_search, null);	
		innerView.setMinimumWidth((int)(displayRectangle.width() * 0.8f));
			
		LinearLayout btn_search = (LinearLayout) innerView.findViewById(R.id.ll_talklist_search);
		LinearLayout btn_close = (LinearLayout) innerView.findViewById(R.id.ll_talklist_close);
		// This local search box belongs to the dialog and is separate from the et_search field.
		final EditText et_search = (EditText) innerView.findViewById(R.id.et_talklist_search);
			
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens TalkUserList with frag_type plus "_search", for example "addr_search", and
				// the typed text.
				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkUserList.class);
				intent.putExtra("frag_type", frag_type + "_search");
				intent.putExtra("search", et_search.getText().toString());
				startActivity(intent);
				getSherlockActivity().overridePendingTransition(android.R.anim.fade_in, 0);// 애니메이션동작
			}
		});
	
		btn_close.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// dlg is the field that the search button's handler assigned before showing this
				// dialog.
				dlg.dismiss();
			}
		});
		
		AlertDialog.Builder ab = new AlertDialog.Builder( new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
		ab.setView(innerView);
		return ab.create();
	}
	
	
	/*
	 * <pre>
	 * 가져온데이터 프레그먼트에 업데이트
	 * </pre></br>
	 * <li>뱃지카운트 업데이트
	 * </li>
	 */
	private class BadgeCountTask extends AsyncTask<String, String, String> {
	
			// <Variable Declaration ..><Variable Declaration ..><Variable Declaration ..>
			private HashMap<String, String> mData = null;
			/**
			 * Context that is passed to cm.onDoInBackground.
			 */
			Context mContext;

			/**
			 * Receives the request parameters built by getTalkCount.
			 */
			public BadgeCountTask(HashMap<String, String> data, Context mContext) {
		        mData = data;
		        this.mContext = mContext;
			}

	
			// <pre>
			// Init process
			// </pre>
			// <li> init
			// </li>
			@Override
			protected void onPreExecute() {
		
				super.onPreExecute();
		
	        
			}

			// <pre>
			// post Request process
			// </pre>
			@Override
			protected String doInBackground(String... params) {
	
				// The post runs through cm.onDoInBackground off the main thread, and its result
				// goes to onPostExecute.
				return cm.onDoInBackground(params, mData, mContext);
			}

	   
			// <pre>
			// response process
			// </pre>
			@Override
			protected void onPostExecute(String result) {
		
				Log.e(TAG, "result --> " + result);
		
				// An empty result is ignored, so the badges keep their last values.
				if (!result.equals("")) {
					// <Parsing ..><Parsing ..><Parsing ..><Parsing ..><Parsing ..>
					Commons parser = new Commons();
			
					try {
							InputStream stream = new ByteArrayInputStream(result.getBytes("utf-8"));
							Document doc = parser.getDocument(stream);
				
							// item 내 요소 뽑기
							NodeList node = doc.getElementsByTagName("neo");
							NodeList node_alrim_count = doc.getElementsByTagName("ALRIM_COUNT");
							NodeList node_talk_count = doc.getElementsByTagName("TALK_COUNT");
				
							Element e1 = (Element) node.item(0);
							String code = parser.getValue(e1, "code");
				
							// Only the "00" code updates the badges. Each count is shown unless it
							// is "0", and the "new" badge is hidden only when both counts are "0";
							// for example, alrim "2" and talk "0" hide the talk badge and show the
							// alrim and new badges.
							if (code.equals("00")) {
									String alrim_count = node_alrim_count.item(0).getFirstChild().getNodeValue();
									String talk_count = node_talk_count.item(0).getFirstChild().getNodeValue();
				
									if (!talk_count.equals("0")) {
				
										talkInterface.getTalkTextView().setVisibility(View.VISIBLE);
									} else {
										talkInterface.getTalkTextView().setVisibility(View.GONE);
									}
				
									if (!alrim_count.equals("0")) {
											talkInterface.getAlrimCount().setVisibility(View.VISIBLE);
									} else {
											talkInterface.getAlrimCount().setVisibility(View.GONE);
									}
				
									talkInterface.getAlrimCount().setText(alrim_count);
									talkInterface.getTalkTextView().setText(talk_count);
				
									if (alrim_count.equals("0") && talk_count.equals("0")) {
											talkInterface.getNewBadge().setVisibility(View.GONE);
									} else {
											talkInterface.getNewBadge().setVisibility(View.VISIBLE);
									}
		
							}
					} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
					}
			
				}
		
			}
	}
	
}
