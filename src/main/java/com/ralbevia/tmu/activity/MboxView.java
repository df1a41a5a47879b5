/*
 * Shows one received notification message passed in through intent extras, lets the user delete
 * it, mark it important or close it, and lists its attachments. The header fields come from the
 * intent, and the user and login ids come from default shared preferences. The delete, reject and
 * important actions, and the read confirmation for a new message, all go through onAsyncTask,
 * which posts a form to a server endpoint. processFinish then reads the XML reply using
 * async_type, a shared field that records which action was last started. Attachments are fetched
 * by the inner AsyncPostGetData task, which adds image previews and download rows. Downloads go to
 * the system DownloadManager, and the id of the latest one is kept so that a completion receiver,
 * registered between onResume and onPause, can report its status.
 */
package com.ralbevia.tmu.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevia.tmu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 조회화면
 ************************************************************/
@SuppressLint({"ShowToast", "InlinedApi"})
public class MboxView extends Activity implements Commons.AsyncResponse{

    // activity and mContext both refer to this instance; activity is registered in cm.actList and
    // used for permission requests, while mContext is used for dialogs, toasts and the attachment
    // task.
    Activity activity = this;
    private static final String TAG = "MBOX_VIEW";

    // Action images wired in onCreate; the drawable of iv_important mirrors the important field
    // and is swapped after a successful toggle.
    ImageView iv_delete, iv_reject, iv_important, iv_close;            // 삭제, 무시, 중요, 닫기 버튼
    // ll_attach_frame and ll_attach hold the text list of attachment names and ll_image receives
    // the image previews; all three are hidden when file_flag is "N".
    LinearLayout ll_attach_frame, ll_attach, ll_image;    // 클릭 가능한 첨부파일 레이아웃, 클릭 가능한 첨부파일 목록

    // intent로 전달받는 알림정보
    private String message_id, name, datetime, title, message, important;
    // seq_id identifies the message for the attachment list and the survey link; sender_id is sent
    // as mem_id only for the reject request.
    private String file_flag = "", seq_id = "", sender_id;

    Activity mContext = this;
    // Both are read from default SharedPreferences with "" as fallback; usr_id goes into every
    // server request, login_id only into the survey link.
    private String usr_id, login_id = "";            // usr_id : 사용자 아이디 , login_id : 로그인 아이디

    // 파일다운로드를 위한 변수
    private DownloadManager downloadManager;
    // Id returned by the last DownloadManager.enqueue call, -1 until a download has been started;
    // checkDownloadStatus queries only this id, so a newer download replaces the one being
    // tracked.
    private long latestId = -1;
    // request and uri are reassigned each time an attachment name is tapped.
    private DownloadManager.Request request;
    private Uri uri;

    // cm supplies the shared activity list, the AsyncPost task, the image-loader options, the
    // image file check and the XML helpers used below.
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    Commons.AsyncResponse asyncResponse = null;
    // Form fields for the most recent onAsyncTask call, rebuilt on every call.
    private HashMap<String, String> mData = null;
    // Defaults to 0, which is also the value in effect for the automatic confirm request of a new
    // message, so a "00" reply to it matches no case in processFinish and shows nothing.
    private int async_type = 0;     // 삭제 : 1 , 무시 : 2, 중요 : 3
    private int async_flag = 0;     // 연속 통신을 막기 위한 플래그(0:가능 , 1:불가능)

    //question/investigation variable
    private String question = "";
    // Of these, only question is read from the intent; it is "-" when no survey is attached.
    private String entry_flag = "", program_code = "", category_code = "";
    // "new" triggers the confirm request in onCreate and suppresses the network-error dialog in
    // processFinish; a null extra is turned into "" so the later equals calls do not meet null.
    private String mBox_type = "";
    // Endpoint of the last action started; the retry button in processFinish posts to it again
    // with the current async_type.
    public String mUrl;
    Boolean doubleBackToExitPressedOnce = false;

    // Sets up the window and views, fills them from the intent and wires the buttons. It may also
    // start two requests: the confirm post for a new message and the attachment list fetch.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 다운로드 매니져 추가
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        Log.d(TAG, "OnCreate");
        // ActivityArray에 자신의 Activity 추가
        cm.actList.add(activity);

        // The activity adds itself to the shared list before super.onCreate so that the error
        // dialogs can later finish every listed activity, this one included.
        super.onCreate(savedInstanceState);
        // Kept as a field so onAsyncTask can hand this activity to each AsyncPost as its delegate.
        asyncResponse = this;

        // requestWindowFeature has to run before setContentView, otherwise Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mbox_view);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        usr_id 			= prefs.getString("usr_id", "");
        login_id		= prefs.getString("login_id", "");

        //question 의견조사 버튼을 만든다.
        Button btn_question = (Button) findViewById(R.id.iv_mv_question);
        // Hidden by default; it is shown further down only when the question extra is not "-".
        btn_question.setVisibility(View.GONE);

        // Intent 정보 처리
        Intent intent = getIntent();
        message_id = intent.getStringExtra("message_id");
        name = intent.getStringExtra("name");
        datetime = intent.getStringExtra("datetime");
        title = intent.getStringExtra("title");
        message = intent.getStringExtra("message");
        important = intent.getStringExtra("important");
        file_flag = intent.getStringExtra("file_flag");
        seq_id = intent.getStringExtra("seq_id");
        question = intent.getStringExtra("question");
        sender_id = intent.getStringExtra("sender_id");

        mBox_type = intent.getStringExtra("mBox_type");
        if (mBox_type == null) mBox_type = "";

        Context applicationContext = getApplicationContext();

        // 전화번호 가져오기
        TelephonyManager telManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null when no number is available, so null is turned into ""
        // before the checks below.
        String phone = telManager.getLine1Number();
        if (phone==null) phone="";
        // A number starting with the +82 country prefix is rewritten to the domestic form, e.g.
        // "+8210xxxx" becomes "010xxxx"; other numbers pass unchanged.
        if(!phone.equals("")){
            String country_code = phone.substring(0, 3);
            String national_number = phone.substring(3);
            if(country_code.equals("+82")){
                phone = "0" + national_number;
            }
        }

        if(!question.equals("-")){
            btn_question.setVisibility(View.VISIBLE);
        }

        // The key parameter packs sdm_seq, sdt_id and sdt_phone, joined with percent-encoded "="
        // (%3D) and ";" (%3B). For example, seq_id 7, login "abc" and phone "010" give
        // key=sdm_seq%3D7%3Bsdt_id%3Dabc%3Bsdt_phone%3D010. The variable is final because the
        // click listener captures it.
        final String qna_url = getString(R.string.qna_url)+"?que_seq="+question+"&tmp_seq=0&key=sdm_seq%3D"+seq_id+"%3Bsdt_id%3D"+login_id+"%3Bsdt_phone%3D"+phone;
        Log.d(TAG, "qna_url ---------------------------->"+qna_url);
        Log.d(TAG, "MView :: qna_url -------->"+qna_url);
        btn_question.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens the survey page in MboxWebView with the survey title and no transition
                // animation.
                Intent intent = new Intent(getApplicationContext(), MboxWebView.class);
                intent.putExtra("title", getString(R.string.question_investigation));
                intent.putExtra("url",  qna_url);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // 정보를 세팅
        ((TextView)findViewById(R.id.tv_mv_sender)).setText(name);
        ((TextView)findViewById(R.id.tv_mv_date)).setText(datetime);
        ((TextView)findViewById(R.id.tv_mv_title)).setText(title);
        ((TextView)findViewById(R.id.tv_mv_msg)).setText(message);

        ll_attach_frame = (LinearLayout)findViewById(R.id.ll_mv_attach);
        ll_attach = (LinearLayout)findViewById(R.id.ll_mv_attach_list);
        ll_image = (LinearLayout)findViewById(R.id.ll_mv_image);

        // 버튼 객체 초기화
        iv_delete = (ImageView)findViewById(R.id.iv_mv_delete);
        iv_reject = (ImageView)findViewById(R.id.iv_mv_reject);
        iv_important = (ImageView)findViewById(R.id.iv_mv_important);
        iv_close = (ImageView)findViewById(R.id.iv_mv_close);

        // 셋팅
        if(important.equals("Y")){
            // "Y" shows icon_star_o and any other value shows icon_star; processFinish uses the
            // same pairing when it toggles the flag.
            iv_important.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_o));
        }else{
            iv_important.setImageDrawable(getResources().getDrawable(R.drawable.icon_star));
        }

        // 삭제 버튼 리스너
        iv_delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // async_type and mUrl are set before the dialog appears, so both the confirm
                // callback and processFinish see the delete action.
                async_type = 1;
                mUrl = getString(R.string.base_url) + "alrim_mview/delete";
                if (async_flag == 0) {
                    // async 통신 여부 판단 부분
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                            new ContextThemeWrapper(mContext,
                                    R.style.Sherlock___Theme_Light));
                    // Only the confirm button starts the request; cancel just closes the dialog
                    // and sends nothing.
                    alt_bld.setMessage( getString(R.string.alrim_delete_confirm))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            async_flag = 1;
                                            onAsyncTask(async_type, mUrl);
                                            dialog.cancel();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                }

            }
        });
        // Reject 버튼은 항상 숨김
        iv_reject.setVisibility(View.GONE); //무시해버림
        // Hidden just above but still wired. It mirrors delete with the reject endpoint, and for
        // this type onAsyncTask also sends sender_id as mem_id.
        iv_reject.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                async_type = 2;
                mUrl = getString(R.string.base_url) + "alrim_mview/reject";
                if (async_flag == 0) {
                    // async 통신 여부 판단 부분
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                            new ContextThemeWrapper(mContext,
                                    R.style.Sherlock___Theme_Light));
                    alt_bld.setMessage(getString(R.string.alrim_reject_confirm))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            async_flag = 1;
                                            onAsyncTask(async_type, mUrl);
                                            dialog.cancel();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                }
            }
        });

        iv_important.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike delete and reject, toggling importance posts at once with no
                // confirmation; the current important value is sent and is flipped only after a
                // "00" reply.
                async_type = 3;
                mUrl = getString(R.string.base_url) + "alrim_mview/important";
                if (async_flag == 0) {
                    // async 통신 여부 판단 부분
                    async_flag = 1;
                    onAsyncTask(async_type, mUrl);
                }

            }
        });

        // 닫기 버튼 리스너
        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes with a fade-out and no enter animation, the same exit as
                // onBackPressed.
                finish();
                overridePendingTransition(0, android.R.anim.fade_out);
            }
        });

        // 새 메시지이면 확인 처리를 요청한다.
        if(mBox_type.equals("new")){
            // Viewing a new message tells the server it has been read. async_type is still 0 here,
            // so processFinish shows nothing on success and, because mBox_type is "new", shows no
            // error dialog on an empty reply.
            mUrl = getString(R.string.base_url) + "alrim_mview/confirm";
            if (async_flag == 0) {
                async_flag = 1;
                onAsyncTask(async_type, mUrl);
            }
        }
        Log.d(TAG, "file_flag ------------>"+file_flag);
        // 첨부파일 목록 표시
        if(file_flag.equals("N")){
            // file_flag "N" hides all three attachment containers; any other value shows them and
            // loads the list.
            ll_attach_frame.setVisibility(View.GONE);
            ll_attach.setVisibility(View.GONE);
            ll_image.setVisibility(View.GONE);
        }else{
            ll_attach_frame.setVisibility(View.VISIBLE);
            ll_attach.setVisibility(View.VISIBLE);
            ll_image.setVisibility(View.VISIBLE);

            // The list request sends only usr_id and seq_id; AsyncPostGetData fills ll_attach and
            // ll_image when it returns.
            String url = getString(R.string.base_url)+"alrim_get_filelist";
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("usr_id", usr_id);
            data.put("seq_id", seq_id);
            AsyncPostGetData asyncData = new AsyncPostGetData(data, mContext);
            asyncData.execute(url);

        }
    }

    // onResume registers the download-complete receiver and onPause removes it, so completion
    // broadcasts that arrive while the activity is paused are not reported.
    @Override
    public void onResume() {
        super.onResume();
        // register for download complete event
        IntentFilter completeFilter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(completeReceiver, completeFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister for download complete event
        unregisterReceiver(completeReceiver);
    }

    /**
     * Check the download status
     */
    @SuppressLint("NewApi")
    private void checkDownloadStatus() {
        // Looks up the latest enqueued download by latestId and shows a toast naming its status.
        // For paused or failed downloads the toast also names the DownloadManager reason constant,
        // and a reason not in the list leaves the text empty, e.g. "FAILED: ". A successful
        // download shows nothing, and if latestId matches no row, moveToFirst is false and nothing
        // is shown.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(latestId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnReason);

            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    break;
                case DownloadManager.STATUS_PAUSED:
                    String statusTextPaused = "";

                    switch (reason) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            statusTextPaused = "PAUSED_QUEUED_FOR_WIFI";
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            statusTextPaused = "PAUSED_WAITING_FOR_NETWORK";
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            statusTextPaused = "PAUSED_WAITING_TO_RETRY";
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                            statusTextPaused = "PAUSED_UNKNOWN";
                            break;
                    }
                    Toast.makeText(mContext, "PAUSED: " + statusTextPaused, Toast.LENGTH_LONG).show();
                    break;
                case DownloadManager.STATUS_PENDING:
                    Toast.makeText(mContext, "PENDING", Toast.LENGTH_LONG).show();
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Toast.makeText(mContext, "RUNNING", Toast.LENGTH_LONG).show();
                    break;
                case DownloadManager.STATUS_FAILED:
                    String statusTextFailed = "";
                    switch (reason) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            statusTextFailed = "ERROR_CANNOT_RESUME";
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            statusTextFailed = "ERROR_DEVICE_NOT_FOUND";
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            statusTextFailed = "ERROR_FILE_ALREADY_EXISTS";
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            statusTextFailed = "ERROR_FILE_ERROR";
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            statusTextFailed = "ERROR_HTTP_DATA_ERROR";
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            statusTextFailed = "ERROR_INSUFFICIENT_SPACE";
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            statusTextFailed = "ERROR_TOO_MANY_REDIRECTS";
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            statusTextFailed = "ERROR_UNHANDLED_HTTP_CODE";
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            statusTextFailed = "ERROR_UNKNOWN";
                            break;
                    }
                    Toast.makeText(mContext, "FAILED: " + statusTextFailed, Toast.LENGTH_LONG)
                            .show();
                    break;
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    /**
     * Broadcast receiver to receive the download complete event
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        // Runs for any completed download on the device, but checkDownloadStatus only inspects the
        // row for latestId.
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();
        }
    };

    // Resizes each attachment preview once its bitmap has loaded; the start, failure and cancel
    // callbacks do nothing.
    ImageLoadingListener imageloadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            int w = loadedImage.getWidth();
            int h = loadedImage.getHeight();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // 화면 너비의 85%에 맞추고 이미지 비율대로 높이를 정한다.
            int display_width = (int)(displaymetrics.widthPixels * 0.85);
            // For a 1080-pixel-wide screen the width is 918; a 600x400 bitmap then gets a height
            // of 918*400/600 = 612, with integer division dropping any fraction.
            int display_height = display_width * h / w;
            // The ImageView's existing layout params are changed in place, replacing the
            // WRAP_CONTENT size set when the view was created.
            view.getLayoutParams().width = display_width;
            view.getLayoutParams().height = display_height;

            Log.d(TAG, "width : "+display_width);
            Log.d(TAG, "height : "+display_height);
        }
        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * 삭제, 무시, 중요, 확인 처리를 서버에 요청한다.
     */
    private void onAsyncTask(final int type, final String url) {

        async_flag = 0;
        // Builds a new form map on each call. Reject (2) adds mem_id and important (3) adds
        // important_type with the value from before the toggle. Every type sends usr_id,
        // message_id and message_date, the last taken from the datetime extra.
        mData = new HashMap<String, String>();
        Log.e(TAG, "sender_id--------------->" + sender_id);
        if (type == 2)
            mData.put("mem_id", sender_id);
        if (type == 3)
            mData.put("important_type", important);
        mData.put("usr_id", usr_id);
        mData.put("message_id", message_id);
        mData.put("message_date", datetime);
        // AsyncPost is an inner class of Commons, so it is created through the cm instance; this
        // activity, an AsyncResponse, is set as its delegate.
        asyncPost = cm.new AsyncPost(mData, getApplicationContext());
        asyncPost.delegate = asyncResponse;
        asyncPost.execute(url);

    }
    // Handles each onAsyncTask reply. An empty string takes the no-response branch at the end;
    // otherwise the body is parsed as XML and the code inside the first "neo" element decides the
    // message.
    @Override
    public void processFinish(String output) {

        Log.e(TAG, "output : "+output);
        if(!output.equals("")){
            Commons parser = new Commons ();
            try {
                InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
                Document doc = parser.getDocument(stream);
                Element e = (Element) doc.getElementsByTagName("neo").item(0);
                String code = parser.getValue(e, "code");
                String result_msg = "";
                // On "00" the outcome depends on async_type. Delete and reject get a dialog text,
                // while important toggles the star icon and the important field and shows only a
                // toast, leaving result_msg empty so no dialog follows.
                if(code.equals("00")){
                    switch(async_type){

                        case 1:
                            result_msg = getString(R.string.alrim_delete_code_00);
                            break;
                        case 2:
                            result_msg = getString(R.string.alrim_reject_code_00);
                            break;
                        case 3:
                            if(important.equals("Y")){
                                Toast.makeText(getApplicationContext(), getString(R.string.alrim_unimportant2_code_00), Toast.LENGTH_SHORT).show();
                                iv_important.setImageDrawable(getResources().getDrawable(R.drawable.icon_star));
                                important = "N";
                            }else{
                                Toast.makeText(getApplicationContext(), getString(R.string.alrim_important2_code_00), Toast.LENGTH_SHORT).show();
                                iv_important.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_o));
                                important = "Y";
                            }
                            break;
                    }
                }else if(code.equals("01")){
                    // Codes 01, 02 and 03 map to fixed strings whatever the action was; any other
                    // code leaves result_msg empty and nothing is shown.
                    result_msg = getString(R.string.common_code_01);
                }else if(code.equals("02")){
                    result_msg = getString(R.string.common_code_02);
                }else if(code.equals("03")){
                    result_msg = getString(R.string.alrim_reject_code_03);
                }

                // 삭제, 무시 알림을 보여주는 messagebox
                if(!result_msg.equals("")){
                    // Pressing the dialog button also finishes this screen whenever the last
                    // action was delete, whatever code came back.
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                            new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                    alt_bld.setMessage(result_msg).setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // 삭제가 성공일 경우 화면을 종료한다.
                                    if(async_type==1){
                                        finish();
                                        overridePendingTransition(0, android.R.anim.fade_out);
                                    }

                                    dialog.cancel();

                                }
                            });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                }
            } catch (IOException e) {
                // An IOException while reading the reply shows an XML error whose button finishes
                // every activity in cm.actList.
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                        new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.async_xml_error)).setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (int i =0; i < cm.actList.size(); i++) {
                                    cm.actList.get(i).finish();
                                }
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = alt_bld.create();
                alert.show();
            }
        }else{
            // The dialog offers two buttons: end finishes every listed activity, and retry calls
            // onAsyncTask again with the current async_type and mUrl.
            if(!mBox_type.equals("new")){
                // 새 메시지 확인 요청일 때는 통신오류 메세지 표시 하지 않는다.
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                        new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.common_code_01)).setCancelable(false)
                        .setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (int i =0; i < cm.actList.size(); i++) {
                                    cm.actList.get(i).finish();
                                }
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // 통신 시 연결이 되지 않았을 때 선택에 따라 다시 재 접속 할 수 있게 한다.
                                onAsyncTask(async_type, mUrl);
                            }
                        });
                AlertDialog alert = alt_bld.create();
                alert.show();
            }
        }
    }

    // Request code 3 matches the storage permission request made when an attachment name is
    // tapped. Either way the download is not restarted here, so the user has to tap the name
    // again.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                // 저장소 권한 요청 결과
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mContext, "파일을 다시 다운받아 주세요", Toast.LENGTH_SHORT).show();
                    break;
                }
                Toast.makeText(mContext, "권한을 동의하여야 파일을 다운받을 수 있습니다", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same exit as the close button: a fade-out with no enter animation.
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * 클릭 가능한 첨부파일 리스트를 가져오는 task
     */
    @SuppressLint("NewApi")
    private class AsyncPostGetData extends AsyncTask<String, String, String>{

        /**
         * Posts mData as a UTF-8 form to the URL passed to execute, then on the UI thread builds
         * one text row per attachment plus a preview for image files. mData and mContext here
         * shadow the outer fields of the same names.
         */
        private HashMap<String, String> mData = null;
        Context mContext;
        public AsyncPostGetData(HashMap<String, String> data, Context mContext){
            mData = data;
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... url) {
            // Returns the response body only for status 200; any other status or any exception
            // yields "", which onPostExecute treats as nothing to show.
            Log.e(TAG, "Asynctask DoinBackground URL -----> "+url[0]);

            String responseText = "";
            HttpParams httpParams = new BasicHttpParams();

            // HttpParams 인터페이스를 사용해 http 버전을 HTTP 1.1로 명시
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "utf-8");
            // Turns off Expect: 100-continue so the form body is sent with the request instead of
            // waiting for an interim reply.
            httpParams.setBooleanParameter("http.protocol.expect-continue", false);
            // Plain http on port 80 and https on port 443 are registered so the URL may use either
            // scheme.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80   ));
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            registry.register(new Scheme("https", sslSocketFactory, 443));

            // 연결을 받아줄 스레드 매니저를 등록
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, registry);
            // 연결 클라이언트 생성
            HttpClient client = new DefaultHttpClient(manager, httpParams);
            HttpPost post = new HttpPost(url[0]);

            try{
                ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

                // Every map entry becomes one form pair; HashMap iteration order is not defined,
                // so field order in the body can vary.
                Iterator<String> iterator = mData.keySet().iterator();
                while(iterator.hasNext()) {

                    String key = iterator.next();
                    nameValuePair.add(new BasicNameValuePair(key, mData.get(key)));
                }

                // UrlEncodedFormEntity 를 사용해 기본 application/x-www-form-urlencoded 방식으로 post 부분을 세팅
                post.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
                // 문자열로 응답을 받는다.
                HttpResponse response = client.execute(post);
                StatusLine statusCheck = response.getStatusLine();
                Log.d(TAG, "response ---------------->"+response.getStatusLine().toString());

                // 응답이 200일 경우..(정상연결된 경우 200이 리턴됨)
                if(statusCheck.getStatusCode() == 200){

                    // The body is read as bytes and decoded as UTF-8 explicitly, not with any
                    // charset the response declares.
                    byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                    responseText = new String(bytes, "UTF-8");
                }

            }catch(UnsupportedEncodingException e1){
                e1.printStackTrace();
            }catch(Exception e1){
                e1.printStackTrace();
            }
            // A new client and connection manager are built per call, and the manager is shut down
            // after the request whether it succeeded or not.
            manager.shutdown();

            return responseText;
        }

        @Override
        protected void onPostExecute(String result) {

            Log.d(TAG, "result -- get attach list data ---------->"+result);
            // An empty result, from a non-200 status or a failure, leaves the attachment area
            // visible but empty.
            if(!result.equals("")){

                Commons parser = new Commons();
                ImageLoader imageLoader = ImageLoader.getInstance();
                DisplayImageOptions options = cm.AIUConfig(mContext);
                try {
                    InputStream stream;
                    stream = new ByteArrayInputStream(result.getBytes("utf-8"));
                    Document doc = parser.getDocument(stream);
                    // The ID, FILENAME, FILENAME_REAL and LINK lists are read by the same index as
                    // the item list, so the i-th entry of each is taken to belong to the i-th item
                    // in document order.
                    NodeList node = doc.getElementsByTagName("neo");

                    NodeList node_item = doc.getElementsByTagName("item");
                    NodeList node_id = doc.getElementsByTagName("ID");
                    NodeList node_name = doc.getElementsByTagName("FILENAME");
                    NodeList node_name_real = doc.getElementsByTagName("FILENAME_REAL");
                    NodeList node_link = doc.getElementsByTagName("LINK");
                    int item_count = node_item.getLength();

                    Element e = (Element) node.item(0);
                    parser.getValue(e, "code");

                    Log.d(TAG, "item_count ------------->"+item_count);

                    // 첨부파일 개수만큼 뷰 생성
                    TextView[] tv = new TextView[item_count];
                    final ImageView iv[] = new ImageView[item_count];

                    // Each item has its own try, so an item with a missing or empty field throws
                    // on getFirstChild, is logged and skipped before any of its views are added,
                    // while the remaining items are still shown.
                    for(int i = 0; i < item_count; i++){
                        try {
                            node_id.item(i).getFirstChild().getNodeValue();
                            final String file_name = node_name.item(i).getFirstChild().getNodeValue();
                            final String file_name_real = node_name_real.item(i).getFirstChild().getNodeValue();
                            final String link = node_link.item(i).getFirstChild().getNodeValue();
                            // Preview and download both use the file_url string plus
                            // FILENAME_REAL, while FILENAME is the name the user sees and the name
                            // of the saved file.
                            final String file_url = getString(R.string.file_url) + file_name_real;

                            //============================ 이미지 파일이면 캐쉬 삭제후 이미지 보여줌 ===============================================

                            if(cm.validateImage(file_name_real)){
                                try {
                                    MemoryCacheUtils.removeFromCache(file_url, ImageLoader.getInstance().getMemoryCache());
                                    DiskCacheUtils.removeFromCache(file_url, ImageLoader.getInstance().getDiscCache());
                                }catch (Exception e2){
                                }


                                // 이미지를 위한 레이아웃을 만든다.
                                iv[i] = new ImageView(mContext);
                                // Each preview gets a 10-pixel bottom margin and is sized later by
                                // imageloadingListener once its bitmap arrives.
                                LinearLayout.LayoutParams iv_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                iv_params.setMargins(0, 0, 0, 10);
                                iv[i].setLayoutParams(iv_params);
                                ll_image.addView(iv[i]);
                                ImageAware imageAware = new ImageViewAware(iv[i], false);
                                imageLoader.displayImage(file_url, imageAware, options, imageloadingListener);



                                // Tapping a preview opens the full image in MboxImageView when
                                // LINK is exactly "no-link", and otherwise opens LINK in
                                // MboxWebView.
                                iv[i].setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 링크가 없는 경우 이미지 보여줌
                                        if(link.equals("no-link")){
                                            Intent intent = new Intent(mContext, MboxImageView.class);
                                            intent.putExtra("image_url", file_url);
                                            startActivity(intent);

                                            // 링크가 있는 경우 웹뷰 실행
                                        }else{
                                            Intent intent = new Intent(mContext, MboxWebView.class);
                                            intent.putExtra("title", getString(R.string.app_name)); 			// title(링크된 화면에서 보여줄 title명)
                                            intent.putExtra("url",  link); 	// URL
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }


                            // ===============================================================================================

                            LayoutParams lparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            // Every item, image or not, gets a clickable " - name" text row with a
                            // 12-pixel bottom margin.
                            tv[i] = new TextView(mContext);
                            lparams.setMargins(0, 0, 0, 12);
                            tv[i].setLayoutParams(lparams);
                            tv[i].setText(" - " +file_name);
                            tv[i].setTextSize(13);
                            // setId(i) gives the rows ids 0, 1, 2 and so on, in item order.
                            tv[i].setId(i);
                            tv[i].setTextColor(mContext.getResources().getColor(R.color.black));
                            tv[i].setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    // 다운로드를 위한 권한설정
                                    if (Commons.checkPermissionStorage(mContext)) {

                                        // With storage permission the file is enqueued to
                                        // Downloads/neotmt/ under FILENAME; without it, permission
                                        // is requested with code 3 and the tap has to be repeated
                                        // after onRequestPermissionsResult.
                                        uri = Uri
                                                .parse(file_url);
                                        Log.d(TAG, "file download uri --->"+uri.toString());
                                        // Create request for android download manager
                                        request = new DownloadManager.Request(uri);
                                        //Setting title of request
                                        request.setTitle(file_name);
                                        //Setting description of request
                                        request.setDescription("");

                                        // 파일저장경로(sdcard/download/neotmt) 생성
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/neotmt").mkdirs();

                                        // 파일저장폴더지정 : 파일명까지 함꼐 정의해 주어야 한다.
                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "neotmt/" + file_name);

                                        // 다운로드 중과 완료 후에 노티피케이션 표시
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                                        // Makes sure the public Downloads directory itself exists
                                        // before the request is queued.
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

                                        // Storing the id lets the completion receiver look up this
                                        // download; starting another download replaces it.
                                        latestId = downloadManager.enqueue(request);

                                    } else {
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                3);
                                    }
                                }
                            });
                            // Name rows go to ll_attach and previews to ll_image, both added in
                            // item order.
                            ll_attach.addView(tv[i]);

                        } catch (Exception e2) {
                            Log.d(TAG, "exception ----->"+e2);
                        }
                    }



                } catch (IOException e) {
                    // A parse failure here shows one error dialog whose button only closes it,
                    // unlike the processFinish errors, which finish all listed activities.
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                            new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                    alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(false)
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
    }

}
