/*
 * Shows a paged list of notice messages fetched from the server, either for one sender, for a
 * search term, or as a delete view of a sender's history. onCreate reads the mode from the intent,
 * builds the request URL from it and sends the first page at offset 0. Each reply comes back
 * through processFinish, which parses the XML rows into listArrays and then creates or refreshes
 * the adapter. Scrolling to the end of the list asks for the next page, using the current row
 * count as the offset. scroll_update_flag gates this, so a new page is asked for only after the
 * previous reply has arrived with rows. The fields offset, mbox_type, sender_name and listArrays
 * are the state these steps share.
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
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.tmu.R;
import com.ralbevia.tmu.extend.AlrimDataModel;
import com.ralbevia.tmu.extend.AlrimListAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("ShowToast")
public class AlrimHistory extends Activity implements Commons.AsyncResponse{


    private static final String TAG = "AlrimHistory";
    /**
     * Stays null until the first reply with rows; onActivityResult clears it so that the next
     * reply builds a fresh one.
     */
    AlrimListAdapter listAdapter;
    /**
     * Holds the rows of every page received so far, in arrival order; a reply for offset 0 starts
     * it over.
     */
    ArrayList<AlrimDataModel> listArrays;
    ListView listView;
    private HashMap<String, String> mData = null;							// 보내질 데이터
    private String mUrl = "";		// 주소

    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    Commons.TransparentProgressDialog dialog = null;				// 전환 다이얼로그
    /**
     * Row index of the request last sent, kept as a string because it is posted as form data; the
     * value 0 makes processFinish start the list over.
     */
    private String offset = "0";
    /**
     * The fields from id to category_code are scratch values, overwritten for each parsed row
     * before being copied into an AlrimDataModel; count is never filled from the reply and stays
     * empty.
     */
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
    /**
     * Result code read from the reply's first neo element; rows are shown only when it is 00.
     */
    private String code = "";
    private String usr_id = "";
    private String sender_id = "";
    private String important = "";
    private String entry_flag = "";
    private String program_code = "";
    private String category_code = "";
    /**
     * Mode taken from the launching intent: search, delete, or another value used directly as the
     * last URL segment.
     */
    private String mbox_type = "";
    private String search = "";


    Boolean doubleBackToExitPressedOnce = false;
    /**
     * Number of item elements in the latest reply; zero leaves the adapter untouched and paging
     * off.
     */
    int item_count = 0;
    Activity mContext = this;
    /**
     * True only after a reply with code 00 and at least one row; onScroll clears it before asking
     * for the next page, so repeated scroll callbacks at the list end do not send duplicate
     * requests.
     */
    private Boolean scroll_update_flag = false;
    /**
     * Set to this in onCreate and handed to every AsyncPost as its delegate, so that replies
     * arrive in processFinish.
     */
    Commons.AsyncResponse asyncResponse = null;

    @Override
    public void onBackPressed() {
        // Back from the delete view relaunches this activity in history mode for the same sender
        // without animation, instead of just closing.
        if(mbox_type.equals("delete")){
            Intent intent = new Intent(mContext, AlrimHistory.class);
            Log.d(TAG, "delete click sender name ---------------------->"+sender_name);
            intent.putExtra("name", sender_name);
            intent.putExtra("mbox_type", "history");
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }else{
            // Other modes simply close, with a fade-out.
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "On Create");
        super.onCreate(savedInstanceState);
        asyncResponse = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alrim_history);

        Intent intent = getIntent();

        // name, mbox_type and search come from the intent; mbox_type is dereferenced below, so the
        // launching intent has to carry it.
        sender_name = intent.getStringExtra("name");
        mbox_type = intent.getStringExtra("mbox_type");
        search = intent.getStringExtra("search");

        ImageView iv_mv_close = (ImageView) findViewById(R.id.iv_mv_close);
        iv_mv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onBackPressed(); }
        });

        // The delete view hides its own delete button, so no second delete view can be opened on
        // top of it.
        if(mbox_type.equals("delete")){
            ImageView iv_mv_delete = (ImageView) findViewById(R.id.iv_mv_delete);
            iv_mv_delete.setVisibility(View.GONE);
        }

        // In the other modes this button reopens the activity in delete mode for the same sender
        // and closes the current one.
        ImageView iv_mv_delete = (ImageView) findViewById(R.id.iv_mv_delete);
        iv_mv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AlrimHistory.class);
                Log.d(TAG, "delete click sender name ---------------------->"+sender_name);
                intent.putExtra("name", sender_name);
                intent.putExtra("mbox_type", "delete");
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        // Search mode titles the screen with the search term; all other modes use the sender name.
        if(mbox_type.equals("search")){
            TextView textView = (TextView) findViewById(R.id.alrim_tv_title);
            textView.setText(search);
        }else{
            TextView textView = (TextView) findViewById(R.id.alrim_tv_title);
            textView.setText(sender_name);
        }

        listArrays = new ArrayList<AlrimDataModel>();
        // Example: mbox_type history gives base_url plus alrim_mbox/history. Delete is mapped to
        // that same history endpoint and differs only in the mode passed to the adapter and in how
        // Back behaves.
        mUrl = getString(R.string.base_url) + "alrim_mbox/" + mbox_type;
        if(mbox_type.equals("delete")){
            mUrl = getString(R.string.base_url) + "alrim_mbox/" + "history";
        }

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        SharedPreferences userLoginInfo = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to an empty user id when none is stored.
        usr_id = userLoginInfo.getString("usr_id","");

        listView = (ListView) findViewById(R.id.alrim_list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            /**
             * 리스트뷰 스크롤 했을 시
             * 아래로 내린 경우 추가 글들을 보여주고
             * @param firstVisibleItem
             * @param visibleItemCount
             * @param totalItemCount
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: ten rows visible starting at index 10, out of 20, give lastItem 20,
                // which equals totalItemCount, so the next page is requested with offset 20.
                int lastItem = firstVisibleItem + visibleItemCount;
                // 현재 보여지고 있는 리스트뷰의 마지막 리스트이면서 스크롤 상태가 scroll_update_flag 상태일 경우
                if (lastItem == totalItemCount && scroll_update_flag) {
                    offset = Integer.toString(totalItemCount);
                    scroll_update_flag = false;
                    // 네트워크 연결이 되었을 경우
                    if (cm.GetConnectStatus(getApplicationContext())) {
                        onAsyncTaskProcess("normal", offset);
                    }
                    // 네트워크 연결이 안된 경우
                    else{
                        // Without a connection, confirming this dialog finishes every activity in
                        // Commons.actList.
                        AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                        alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(
                                false).setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    // Action for 'Yes' Button
                                    public void onClick(DialogInterface dialog, int id) {
                                        for(int i=0; i<Commons.actList.size(); i++){
                                            Commons.actList.get(i).finish();
                                        }
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = alt_bld.create();
                        alert.show();
                    }
                }
            }
        });
        // The first page is loaded at offset 0 as soon as the screen is built, or the same
        // connection dialog is shown.
        if(cm.GetConnectStatus(getApplicationContext())){
            onAsyncTaskProcess("normal", offset);
        }else{
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(
                    false).setPositiveButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        // Action for 'Yes' Button
                        public void onClick(DialogInterface dialog, int id) {
                            for(int i=0; i<Commons.actList.size(); i++){
                                Commons.actList.get(i).finish();
                            }
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alt_bld.create();
            alert.show();
        }
    }

    /**
     * 스레드 생성 함수
     * @param type normal, refresh
     * @param offset  리스트 분할 offset
     */
    public void onAsyncTaskProcess(String type, String offset){
        // A new progress dialog is created for each request; processFinish dismisses it when the
        // reply arrives.
        dialog = cm.new TransparentProgressDialog(this, R.drawable.progress);
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            } else {
                dialog.show();
            }
        }
        Log.d(TAG, "async type : " + type);
        // The parameter offset shadows the field, which keeps the offset of the request last sent
        // for processFinish and its retry.
        this.offset = offset;
        // Posts usr_id and offset on every request, plus search in search mode or name in every
        // other mode.
        mData = new HashMap<String, String>();							// 보내질 데이터
        mData.put("usr_id", usr_id);
        mData.put("offset", offset);
        if(mbox_type.equals("search")){
            mData.put("search", search);
        }else{
            mData.put("name", sender_name);
        }

        asyncPost = cm.new AsyncPost(mData, getApplicationContext());
        asyncPost.delegate = asyncResponse;
        asyncPost.execute(new String[]{mUrl});
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 drops the adapter and the rows and reloads from offset 0; other request
        // codes are ignored.
        switch(requestCode){
            case 2:
                listAdapter = null;
                listArrays = null;
                onAsyncTaskProcess("refresh", "0");
                break;
        }
    }
    @Override
    public void processFinish(String output) {
        // An empty reply is treated as a connection failure. The user can end, which closes every
        // tracked activity, or retry the page that failed.
        if(!output.equals("")) {
            Log.d(TAG, "output : " + output);
            Commons parser = new Commons();

            InputStream is;
            try {
                is = new ByteArrayInputStream(output.getBytes("utf-8"));
                Document doc = parser.getDocument(is);
                if (offset.equals("0")) {
                    listArrays = null;
                }
                if (listArrays == null) {
                    listArrays = new ArrayList<AlrimDataModel>();
                }
                // Each tag list is collected across the whole document and read at the same index
                // i, so the k-th element of each list is taken as belonging to the k-th item.
                NodeList node = doc.getElementsByTagName("neo");
                NodeList node_item = doc.getElementsByTagName("item");
                NodeList node_id = doc.getElementsByTagName("ID");
                NodeList node_seq_id = doc.getElementsByTagName("SEQ_ID");
                NodeList node_title = doc.getElementsByTagName("TITLE");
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


                item_count = node_item.getLength();
                // The status code comes from the first neo element.
                Element e = (Element) node.item(0);
                code = parser.getValue(e, "code");
                Log.d(TAG, "item count : " + item_count);
                for (int i = 0; i < item_count; i++) {
                    // The row's own sender; the field sender_name stays the one this screen shows.
                    String sender_name;
                    // Each field falls back to an empty string when its element is absent or has
                    // no text child, because item or getFirstChild then returns null and the call
                    // throws.
                    try {
                        id = node_id.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        id = "";
                    }
                    try {
                        seq_id = node_seq_id.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        seq_id = "";
                    }
                    try {
                        title = node_title.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        title = "";
                    }
                    try {
                        message = node_msg.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        message = "";
                    }
                    try {
                        date = node_date.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        date = "";
                    }
                    try {
                        datetime = node_datetime.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        datetime = "";
                    }
                    try {
                        sender_name = node_sender_name.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        sender_name = "";
                    }
                    try {
                        file_flag = node_file_flag.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        file_flag = "";
                    }
                    try {
                        question = node_question.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        question = "";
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
                    try {
                        entry_flag = node_entry_flag.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e2) {
                        entry_flag = "";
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
                    // Arguments follow the AlrimDataModel constructor order, which differs from
                    // the parse order: question, sender and count come before date and title.
                    listArrays.add(new AlrimDataModel(id, seq_id, question, sender_name, sender_id, count, date, datetime, title, message, file_flag, phone_num, important, entry_flag,program_code,category_code));
                }
                // When a search finds nothing, a message tells the user so and closes the screen
                // on confirm; other modes show the empty list with no message.
                if (listArrays.size() == 0) {
                    if (mbox_type.equals("search")) {
                        AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                        alt_bld.setMessage(R.string.empty_search_message).setCancelable(
                                false).setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    // Action for 'Yes' Button
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                        AlertDialog alert = alt_bld.create();
                        alert.show();
                    }
                }
            } catch (IOException e1) {
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(
                        false).setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            // Action for 'Yes' Button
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
            // Only code 00 with rows updates the view. Example: a second page at offset 20
            // notifies the existing adapter and scrolls so that row 20, the first new row, sits at
            // the top.
            if ((code.equals("00")) && (item_count != 0)) {
                if (listAdapter == null) {
                    listAdapter = new AlrimListAdapter(this, listArrays, mbox_type);
                    listView.setAdapter(listAdapter);
                } else {
                    listAdapter.notifyDataSetChanged();
                    listView.setSelectionFromTop(Integer.parseInt(offset), 0);
                }
                // Re-enables paging; a reply with no rows leaves paging off, so scrolling stops
                // asking for pages once the server returns none.
                scroll_update_flag = true;
            }
        }else{
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(getString(R.string.common_code_01)).setCancelable(
                    false).setPositiveButton(getString(R.string.end),
                    new DialogInterface.OnClickListener() {
                        // Action for 'Yes' Button
                        public void onClick(DialogInterface dialog, int id) {
                            for(int i=0; i<Commons.actList.size(); i++){
                                Commons.actList.get(i).finish();
                            }
                            dialog.cancel();
                        }
                    }).setNegativeButton(getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        // Action for 'NO' Button
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry resends the page of the failed request, since the field offset
                            // still holds it.
                            onAsyncTaskProcess("normal", offset);
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alt_bld.create();
            alert.show();
        }
    }
}
