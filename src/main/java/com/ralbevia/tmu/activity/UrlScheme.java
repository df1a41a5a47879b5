/*
 * Signs the user in from a link that opened the app. onCreate takes the user_id query parameter of
 * the incoming URI and posts it as encode_str to the sso_login/encode endpoint through
 * Commons.AsyncPost, and processFinish handles the XML reply. On status "00" the returned identity
 * is written to the default SharedPreferences with auto-login switched on and Splash is started;
 * any other status shows a message and then opens Login. A lost connection, an unreadable reply or
 * an empty reply shows an alert whose confirmation finishes every activity held in
 * Commons.actList.
 */
package com.ralbevia.tmu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralbevia.tmu.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({"NewApi"})
public class UrlScheme extends SherlockActivity implements Commons.AsyncResponse
{
    private static final String TAG = "Scheme";
    Context mContext;
    String usr_id = "";
    Boolean async_flag = false;
    // Value of the link's user_id parameter, sent to the server unchanged; when it is empty the
    // activity finishes without a request.
    String encode_data = "";

    Commons cm = new Commons();
    // Handed to AsyncPost as delegate so the reply arrives in processFinish.
    Commons.AsyncResponse async_response = this;
    Commons.AsyncPost asyncPost = null;
    HashMap<String, String> mData = null;

    // Set by the first back press and cleared 2500 ms later; while it is true the next press
    // closes the app's activities.
    Boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mContext = this;

        // The splash layout stays on screen while the request runs.
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        if (getIntent() != null)
        {
            Uri uri = getIntent().getData();

            // Without a URI the activity finishes at once; super.onCreate still runs before
            // returning, because Android throws when onCreate returns without calling it.
            if (uri == null)
            {
                finish();
                super.onCreate(savedInstanceState);
                return;
            }

            // A missing parameter is treated the same as an empty one.
            String user_id = uri.getQueryParameter("user_id");
            encode_data = user_id == null ? "" : user_id;

            if (encode_data.equals(""))
            {
                finish();
                super.onCreate(savedInstanceState);
                return;
            }

            String url = getString(R.string.base_url) + "sso_login/encode";

            mData = new HashMap<String, String>();
            mData.put("encode_str", encode_data);

            // The request is sent only when connected; otherwise confirming the alert finishes
            // every tracked activity.
            if (cm.GetConnectStatus(mContext))
            {
                asyncPost = cm.new AsyncPost(mData, getApplicationContext());
                asyncPost.delegate = async_response;
                asyncPost.execute(url);
            } else
            {
                AlertDialog.Builder alt_bld;
                alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.is_conn))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                for (int i = 0; i < Commons.actList.size(); i++)
                                {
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

        super.onCreate(savedInstanceState);
    }

    @Override
    public void processFinish(String output)
    {
        Log.d(TAG, "Scheme output ------------------------->" + output);

        if (!output.equals(""))
        {
            //파싱작업 시작
            Commons parser = new Commons();
            try
            {
                InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
                Document doc = parser.getDocument(stream);

                //결과값 저장 변수
                String code = "";

                //최상위 태그 설정
                NodeList node = doc.getElementsByTagName("neo");
                // The status code comes from the first neo element.
                Element e = (Element) node.item(0);
                code = parser.getValue(e, "code");

                // On success usr_id, usr_name and return_key are each read from the first element
                // with that tag; if one is missing or empty the read throws.
                if (code.equals("00"))
                {
                    NodeList node_id = doc.getElementsByTagName("usr_id");
                    usr_id = node_id.item(0).getFirstChild().getNodeValue();
                    NodeList node_name = doc.getElementsByTagName("usr_name");
                    String usr_name = node_name.item(0).getFirstChild().getNodeValue();
                    NodeList node_key = doc.getElementsByTagName("return_key");
                    String return_key = node_key.item(0).getFirstChild().getNodeValue();

                    Log.d(TAG, "login_id ----------->" + usr_id);
                    Log.d(TAG, "login_name ----------->" + usr_name);

                    //프리퍼런스 설정 시작
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor sEdit = prefs.edit();
                    // The stored "usr_id" is the return_key, which screens such as TalkUserList
                    // send as usr_id, while the server's usr_id is kept under login_id.
                    sEdit.putString("usr_id", return_key);
                    sEdit.putString("login_id", usr_id);
                    // A fixed password value is stored with encrypted set to true, and auto_login,
                    // popup and alrim are switched on.
                    sEdit.putString("login_pw", "neod@ys_sso");
                    sEdit.putBoolean("encrypted", true);
                    sEdit.putString("usr_name", usr_name);
                    sEdit.putBoolean("auto_login", true);
                    sEdit.putBoolean("popup", true);
                    sEdit.putBoolean("alrim", true);

                    // commit writes synchronously, so all values are saved before Splash is
                    // started.
                    sEdit.commit();

                    //로그인 중 토스트 표시
                    Toast.makeText(getApplicationContext(), getString(R.string.logining), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(getApplicationContext(), Splash.class);
                    startActivityForResult(intent, 0);
                    finish();
                } else
                {
                    String error_msg = "";
                    // Codes 01 and 02 map to common messages and 03 to a login message; any other
                    // code falls back to the 01 message.
                    if (code.equals("01"))
                    {
                        error_msg = getString(R.string.common_code_01);
                    } else if (code.equals("02"))
                    {
                        error_msg = getString(R.string.common_code_02);
                    } else if (code.equals("03"))
                    {
                        error_msg = getString(R.string.login_code_03);
                    } else
                    {
                        error_msg = getString(R.string.common_code_01);
                    }

                    AlertDialog.Builder alt_bld;
                    alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                    alt_bld.setMessage(error_msg)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Confirming the error opens Login and closes this activity.
                                    dialog.cancel();

                                    Intent intent = new Intent(getApplicationContext(), Login.class);
                                    startActivityForResult(intent, 0);

                                    finish();
                                }
                            });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                }
            } catch (IOException e)
            {
                // An unreadable reply shows an XML-error alert whose confirmation finishes every
                // tracked activity.
                AlertDialog.Builder alt_bld;
                alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.async_xml_error))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                for (int i = 0; i < Commons.actList.size(); i++)
                                {
                                    //액티비티 모두 종료
                                    Commons.actList.get(i).finish();
                                }
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = alt_bld.create();
                alert.show();
            }
        } else
        {
            // An empty reply also ends the app; here the dialog is cancelled before the tracked
            // activities are finished.
            AlertDialog.Builder alt_bld;
            alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(getString(R.string.empty_output))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            for (int i = 0; i < Commons.actList.size(); i++)
                            {
                                Commons.actList.get(i).finish();
                            }
                        }
                    });
            AlertDialog alert = alt_bld.create();
            alert.show();
        }
    }

    //백버튼을 처리하기 위한 함수
    @Override
    public void onBackPressed()
    {
        //앱 종료 처리
        if (doubleBackToExitPressedOnce)
        {
            // A second press within 2500 ms finishes every tracked activity; super.onBackPressed
            // is never called, so a single press never leaves this screen.
            for (int i = 0; i < Commons.actList.size(); i++)
            {
                //액티비티 모두 종료
                Commons.actList.get(i).finish();
            }
        } else
        {
            // The first press sets the flag, shows a hint toast and posts a reset on a Handler for
            // 2500 ms later.
            doubleBackToExitPressedOnce = true;
            Toast.makeText(getApplicationContext(), getString(R.string.back_pressed),
                    Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    doubleBackToExitPressedOnce = false;

                }
            }, 2500);
        }
    }

    // The body is empty, so permission results delivered here have no effect.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }
}
