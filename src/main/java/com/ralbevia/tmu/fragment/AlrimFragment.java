package com.ralbevia.tmu.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralbevia.tmu.R;
import com.ralbevia.tmu.activity.AlrimHistory;
import com.ralbevia.tmu.activity.Commons;
import com.ralbevia.tmu.extend.AlrimDataModel;
import com.ralbevia.tmu.extend.AlrimListAdapter;
import com.ralbevia.tmu.neoInterface.AlrimInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({"ValidFragment", "ResourceAsColor", "ShowToast"})
public class AlrimFragment extends SherlockFragment implements Commons.AsyncResponse {

    private static final String TAG = "AlrimMBox";
    // Container Activity must implement this interface
    private AlrimInterface alrimInterface;

    private HashMap<String, String> mData = null;
    private String mUrl = "";
    private View rootView = null;
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    // This is the number of rows already loaded, kept as a string; "0" means the first page.
    private String offset = "0";
    private String id = "";
    private String seq_id = "";
    private String title = "";
    private String count = "";
    private String message = "";
    private String date = "";
    private String datetime = "";
    private String sender_name = "";
    private String file_flag = "";
    private String question = "";
    private String phone_num = "";
    private String code = "";
    private String usr_id = "";
    private String sender_id = "";
    private String important = "";
    private String mbox_type = "";
    private String entry_flag = "";
    private String program_code = "";
    private String category_code = "";
    private String local_service = "";
    Boolean doubleBackToExitPressedOnce = false;
    int item_count = 0;
    // This gates scroll paging: it is true after a successful page and false while a page request
    // is pending.
    private Boolean scroll_update_flag = false;

    // alrim list array
    ArrayList<AlrimDataModel> listArrays;
    // list view
    ListView listView;
    // grid view
    GridView gridView;
    // adapter (for list view or grid view)
    AlrimListAdapter listAdapter;
    Commons.AsyncResponse asyncResponse = null;
    private SwipeRefreshLayout swipeRefresh;
    EditText et_search;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement AlrimInterface, because the badge updates call it;
        // otherwise attaching fails at once.
        if (!(activity instanceof AlrimInterface)) {
            throw new ClassCastException(
                    "Parent container must implement the Interface");
        }
        this.alrimInterface = (AlrimInterface) activity;
    }


    // onCreate
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The "type" argument comes from newInstance and picks the URL, the layout and the parsing
        // branch. The search type loads nothing here; its results open in AlrimHistory.
        Log.d(TAG,"On Create");
        super.onCreate(savedInstanceState);

        // async callback
        asyncResponse = this;
        // get alrim type
        mbox_type = getArguments().getString("type");
        // register the local broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("custom-event"));


        // array list ( Alrim list data )
        listArrays = new ArrayList<AlrimDataModel>();
        // connection url
        mUrl = getString(R.string.base_url) + "alrim_mbox/" + mbox_type;

        // user id
        usr_id = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext()).getString("usr_id", "");

        // first page loading
        if (!mbox_type.equals("search")) {

            // load data
            onAsyncTaskProcess("normal", offset);

            // get message badge count
            getTotalBadgeCount();
        }

    }

    //onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d(TAG,"On CreateView");

        // search type
        if (mbox_type.equals("search")) {
            rootView = inflater.inflate(R.layout.alrim_search, container, false);

            et_search = (EditText) rootView.findViewById(R.id.et_alrim_search);
            et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;

                    // && binds tighter than ||, so this reads as search, or done, or (key down and
                    // Enter). event is consulted only when neither IME action matched, and other
                    // IME actions come with no event.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                            || event != null && event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        Intent search_intent = new Intent(getSherlockActivity(), AlrimHistory.class);
                        search_intent.putExtra("search", et_search.getText().toString());
                        search_intent.putExtra("mbox_type", mbox_type);
                        // The search screen is started from the host activity with request code 4,
                        // so the result goes to the activity's onActivityResult, not this
                        // fragment's.
                        getSherlockActivity().startActivityForResult(search_intent, 4);
                        // The new screen fades in, and 0 means no exit animation for the current
                        // one.
                        getSherlockActivity().overridePendingTransition(android.R.anim.fade_in, 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            // click event for search button
            rootView.findViewById(R.id.iv_alrim_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent search_intent = new Intent(getSherlockActivity(), AlrimHistory.class);
                    search_intent.putExtra("search", et_search.getText().toString());
                    search_intent.putExtra("mbox_type", mbox_type);
                    getSherlockActivity().startActivityForResult(search_intent, 4);
                    getSherlockActivity().overridePendingTransition(android.R.anim.fade_in, 0);
                }

            });

        }

        // other type
        else {
            rootView = inflater.inflate(R.layout.alrim_frame, container, false);

            // swipe refresh layout
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);

            // background color for sender type
            if (mbox_type.equals("sender")) {
                RelativeLayout ll_frame = (RelativeLayout) rootView.findViewById(R.id.ll_frame);
                // The sender box alone gets a white background.
                ll_frame.setBackgroundColor(getResources().getColor(R.color.White));
            }

            // set list view
            listView = (ListView) rootView.findViewById(R.id.alrim_list);

            // set listview scroll event
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    int lastItem = firstVisibleItem + visibleItemCount;

                    // Paging fires when the last visible row is the last loaded row. For example,
                    // first visible 12 plus 8 visible gives 20, which equals a total of 20, so the
                    // next request asks from offset "20".
                    if (lastItem == totalItemCount && scroll_update_flag) {
                        offset = Integer.toString(totalItemCount);
                        // The flag is cleared before the request so further scroll callbacks
                        // cannot send the same page again. Only a successful response in
                        // processFinish sets it back to true.
                        scroll_update_flag = false;

                        // While local_service is "refresh", scrolling to the end never requests
                        // another page.
                        if (!local_service.equals("refresh")) {
                            onAsyncTaskProcess("normal", offset);
                        }
                    }
                }

            });

            // set list refresh event
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {

                    // refresh data
                    listAdapter = null;
                    // Nulling the adapter and the list makes processFinish build and bind a fresh
                    // adapter from offset "0".
                    listArrays = null;
                    onAsyncTaskProcess("normal", "0");
                    getTotalBadgeCount();
                    // The spinner stops as soon as the request is sent, not when the data arrives.
                    swipeRefresh.setRefreshing(false);
                    swipeRefresh
                            .setColorSchemeColors(R.color.tab_bg, R.color.tab_bg,
                                    R.color.tab_bg, R.color.tab_bg);
                    swipeRefresh.setColorSchemeResources(R.color.tab_bg, R.color.tab_bg, R.color.tab_bg, R.color.tab_bg);
                }
            });

        }

        return rootView;
    }


    // initialize broadcast message
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.d(TAG, "alrim message: " + message);

            try {

                // Only the "new" box reloads its list on a broadcast, but every type refreshes the
                // badge counts. Any exception here is ignored.
                if (mbox_type.equals("new")) {
                    // refresh data
                    listAdapter = null;
                    listArrays = null;
                    local_service = "refresh";
                    onAsyncTaskProcess("refresh", "0");
                }
                getTotalBadgeCount();
            } catch (Exception e) {

            }
        }
    };


    // get message badge count
    public void getTotalBadgeCount() {
        // With no connection no request is made and no dialog is shown, so the badges keep their
        // old values.
        Boolean isConn = cm.GetConnectStatus(getActivity());
        if (isConn) {
            // This local map shadows the field mData, so the list request data is left untouched.
            HashMap<String, String> mData = new HashMap<String, String>();
            String mUrl = getString(R.string.base_url) + "slidemenu_info";
            mData.put("usr_id", usr_id);

            BadgeCountTask badgeCountTask = new BadgeCountTask(mData, getActivity());
            badgeCountTask.execute(mUrl);

        }

    }

    //get message badge count (AsyncTask)
    private class BadgeCountTask extends AsyncTask<String, String, String> {
        private HashMap<String, String> mData = null;
        Context mContext;

        public BadgeCountTask(HashMap<String, String> data, Context mContext) {
            this.mData = data;
            this.mContext = mContext;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return cm.onDoInBackground(params, mData, mContext);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(TAG, "result --- > " + result);
            // An empty result leaves every badge as it was.
            if (!result.equals("")) {

                Commons parser = new Commons();
                try {
                    // init xml
                    InputStream stream = new ByteArrayInputStream(result.getBytes("utf-8"));
                    Document doc = parser.getDocument(stream);

                    NodeList node = doc.getElementsByTagName("neo");
                    NodeList node_alrim_count = doc.getElementsByTagName("ALRIM_COUNT");
                    NodeList node_talk_count = doc.getElementsByTagName("TALK_COUNT");

                    Element e1 = (Element) node.item(0);

                    // The badges change only when the first "neo" element carries code "00".
                    if (parser.getValue(e1, "code").equals("00")) {
                        String alrim_count = node_alrim_count.item(0).getFirstChild().getNodeValue();
                        String talk_count = node_talk_count.item(0).getFirstChild().getNodeValue();

                        // Counts are compared as strings, so only the exact text "0" hides the
                        // badge.
                        if (!alrim_count.equals("0")) {
                            alrimInterface.getAlrimTextView().setVisibility(View.VISIBLE);
                        } else {
                            alrimInterface.getAlrimTextView().setVisibility(View.GONE);
                        }

                        alrimInterface.getAlrimTextView().setText(alrim_count);

                        // The talk count and the combined new badge are updated only from the
                        // "new" box. The new badge hides only when both counts are "0".
                        if (mbox_type.equals("new")) {
                            if (!talk_count.equals("0")) {
                                alrimInterface.getTalkCount().setVisibility(View.VISIBLE);
                            } else {
                                alrimInterface.getTalkCount().setVisibility(View.GONE);
                            }

                            if (alrim_count.equals("0") && talk_count.equals("0")) {
                                alrimInterface.getNewBadge().setVisibility(View.GONE);
                            } else {
                                alrimInterface.getNewBadge().setVisibility(View.VISIBLE);
                            }

                            alrimInterface.getTalkCount().setText(talk_count);
                        }

                    }

                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

            }

        }

    }


    // get the list data ( AsyncTask )
    public void onAsyncTaskProcess(String type, String offset) {
        // The field mData is replaced for each request. The parameter offset shadows the field of
        // the same name, which keeps the offset of the request last sent.
        this.offset = offset;
        mData = new HashMap<String, String>();
        mData.put("usr_id", usr_id);
        mData.put("offset", offset);

        Boolean isConn = cm.GetConnectStatus(getSherlockActivity().getApplicationContext());
        if (isConn) {
            asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());

            asyncPost.delegate = asyncResponse;
            asyncPost.execute(mUrl);
        } else {
            // This is a final copy so the retry listener can resend the same offset.
            final String f_offset = offset;
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(
                    false).setPositiveButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Confirm closes every activity tracked in cm.actList, not just this
                            // screen.
                            for (int i = 0; i < cm.actList.size(); i++) {
                                cm.actList.get(i).finish();
                            }
                            dialog.cancel();
                        }
                    }).setNegativeButton(getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry calls the method again, which shows this dialog again if there
                            // is still no connection.
                            onAsyncTaskProcess("normal", f_offset);
                        }
                    });
            AlertDialog alert = alt_bld.create();
            alert.show();
        }

    }

    // instantiate AlrimFragment
    public static AlrimFragment newInstance(String type) {
        // Use this factory so getArguments() holds "type", since onCreate reads it
        // unconditionally.
        AlrimFragment f = new AlrimFragment();

        Bundle b = new Bundle();
        b.putString("type", type);

        f.setArguments(b);

        return f;
    }


    // onActivityCreated
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // onDestroy
    @Override
    public void onDestroy() {
        // unregister the local broadcast receiver registered in onCreate
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }




    // async callback
    @Override
    public void processFinish(String output) {
        Log.d(TAG, "output ------------------>" + output);

        if (!output.equals("")) {
            Commons parser = new Commons();
            try {
                // init xml
                InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
                Document doc = parser.getDocument(stream);
                // This reads the field offset, the offset onAsyncTaskProcess last sent, so a first
                // page (a load or a refresh) rebuilds the list.
                if (offset.equals("0")) {
                    listArrays = null;
                }
                // The response to a broadcast refresh replaces the list instead of appending to it,
                // and ends the refresh, so scroll paging goes on from the new list.
                if (local_service.equals("refresh")) {
                    listArrays = new ArrayList<AlrimDataModel>();
                    local_service = "";
                }
                // if no data
                if (listArrays == null) {
                    listArrays = new ArrayList<AlrimDataModel>();
                }

                NodeList node = doc.getElementsByTagName("neo");
                NodeList node_item = doc.getElementsByTagName("item");
                NodeList node_id = doc.getElementsByTagName("ID");
                NodeList node_seq_id = doc.getElementsByTagName("SEQ_ID");
                NodeList node_title = doc.getElementsByTagName("TITLE");
                NodeList node_count = doc.getElementsByTagName("COUNT");
                NodeList node_msg = doc.getElementsByTagName("MESSAGE");
                NodeList node_date = doc.getElementsByTagName("DATE");
                NodeList node_datetime = doc.getElementsByTagName("DATETIME");
                NodeList node_sender_name = doc.getElementsByTagName("SENDER_NAME");
                NodeList node_file_flag = doc.getElementsByTagName("FILE_FLAG");
                NodeList node_question = doc.getElementsByTagName("QUESTION");
                NodeList node_phone = doc.getElementsByTagName("PHONE");
                NodeList node_important = doc.getElementsByTagName("IMPORTANT");
                NodeList node_sender_id = doc.getElementsByTagName("SENDER_ID");
                NodeList node_entry_flag = doc.getElementsByTagName("ENTRY_FLAG");
                NodeList node_program_code = doc.getElementsByTagName("PROGRAM_CODE");
                NodeList node_category_code = doc.getElementsByTagName("CATEGORY_CODE");

                // Each field list is indexed by the same i as the item list. The nth TITLE, DATE
                // and so on are taken to belong to the nth item, so an item missing one tag shifts
                // every later value for that tag.
                item_count = node_item.getLength();

                Element e = (Element) node.item(0);
                code = parser.getValue(e, "code");

                // Every value falls back to "" if its element or its text child is absent. The
                // exception is QUESTION, which falls back to "0".
                for (int i = 0; i < item_count; i++) {
                    try {
                        title = node_title.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        title = "";
                    }

                    try {
                        date = node_date.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        date = "";
                    }

                    try {
                        // When there is no SENDER_NAME at index i, the row's sender name is "".
                        if (node_sender_name.item(i) != null) {
                            sender_name = node_sender_name.item(i).getFirstChild().getNodeValue();
                        } else {
                            sender_name = "";
                        }
                    } catch (Exception e2) {
                        sender_name = "";
                    }


                    // The sender type reads only COUNT here, and the other types never read COUNT.
                    // Values not read in a branch keep whatever they last held, because they are
                    // fields rather than locals.
                    if (mbox_type.equals("sender")) {
                        try {
                            count = node_count.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            count = "";
                        }

                    } else {
                        try {
                            entry_flag = node_entry_flag.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            entry_flag = "";
                        }

                        try {
                            id = node_id.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            id = "";
                        }
                        try {
                            program_code = node_program_code.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            program_code = "";
                        }

                        try {
                            category_code = node_category_code.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            category_code = "";
                        }

                        try {
                            seq_id = node_seq_id.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            seq_id = "";
                        }
                        try {
                            message = node_msg.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            message = "";
                        }
                        try {
                            datetime = node_datetime.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            datetime = "";
                        }
                        try {
                            file_flag = node_file_flag.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            file_flag = "";
                        }
                        try {
                            question = node_question.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            question = "0";
                        }
                        try {
                            phone_num = node_phone.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            phone_num = "";
                        }
                        try {
                            important = node_important.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            important = "";
                        }
                        try {
                            sender_id = node_sender_id.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e2) {
                            sender_id = "";
                        }
                    }

                    // add listview item
                    listArrays.add(new AlrimDataModel(id, seq_id, question, sender_name, sender_id, count, date, datetime, title, message, file_flag, phone_num, important, entry_flag, program_code, category_code));
                }

                // empty or not
                if (listArrays.size() == 0) {
                    ((LinearLayout)rootView.findViewById(R.id.ll_alrim_empty)).setVisibility(View.VISIBLE);

                    if (mbox_type.equals("sender")) {
                        ((TextView)rootView.findViewById(R.id.tv_alrim_empty)).setText(getString(R.string.empty_message));
                        ((TextView)rootView.findViewById(R.id.tv_alrim_empty)).setTextColor(rootView.getResources().getColor(R.color.DarkGray));
                        ((ImageView)rootView.findViewById(R.id.iv_alrim_empty)).setImageDrawable(getResources().getDrawable(R.drawable.empty_img2_b));
                    }
                    else {
                        // Any failure while setting the empty text is ignored.
                        try {
                            ((TextView)rootView.findViewById(R.id.tv_alrim_empty)).setText(getString(R.string.empty_message));
                        }
                        catch (Exception e9) {

                        }
                    }
                }
            } catch (IOException e1) {
                // The error dialog is built on the themed activity, which gives it a window.
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(
                        false).setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                alt_bld.create().show();
            }

            // success
            if (code.equals("00") && item_count != 0) {
                // A null adapter means a first load or a refresh. In that case a new adapter is
                // bound to the new list.
                if (listAdapter == null) {

                    // Only the "new" box hides the empty view again once items arrive.
                    if (mbox_type.equals("new")) {
                        ((LinearLayout)rootView.findViewById(R.id.ll_alrim_empty)).setVisibility(View.GONE);
                    }

                    listAdapter = new AlrimListAdapter(getSherlockActivity(), listArrays, mbox_type);
                    listView.setAdapter(listAdapter);

                }

                // list data is being updated
                else {

                    if (mbox_type.equals("new")) {
                        ((LinearLayout)rootView.findViewById(R.id.ll_alrim_empty)).setVisibility(View.GONE);
                    }

                    listAdapter.addItems();
                    listAdapter.swapItems(listArrays);
                    // This keeps the view at the first newly loaded row. For offset "20", row 20
                    // is placed at the top. The value always parses, since it came from
                    // Integer.toString.
                    listView.setSelectionFromTop(Integer.parseInt(offset), 0);
                }

                // This re-arms scroll paging for the next page.
                scroll_update_flag = true;

            }
        } else {
            // An empty response is treated as a failure. "End" finishes every activity in
            // cm.actList, and retry repeats the request with the current field offset.
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(getString(R.string.common_code_01)).setCancelable(
                    false).setPositiveButton(getString(R.string.end),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            for (int i = 0; i < cm.actList.size(); i++) {
                                cm.actList.get(i).finish();
                            }
                            dialog.cancel();
                        }
                    }).setNegativeButton(getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onAsyncTaskProcess("normal", offset);
                        }
                    });

            alt_bld.create().show();
        }

    }

}
