package com.ralbevia.tmu.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralbevia.tmu.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers shared by every screen: the server request (AsyncPost), the reply's XML, the stored
 * credentials' cipher, notifications and toasts, and the device checks.
 */
public class Commons {
	private static final String TAG = "COMMONS";

	// The credentials' cipher. The app's server decrypts login requests with the same key.
	private static final String AES_KEY = "tmu-ralbevia-key";
	private static final String AES_IV = "tmu-ralbevia-iv!";

	// Every open screen, so that "end" can close them all.
	public static ArrayList<Activity> actList = new ArrayList<Activity>();
	// Users ticked in the talk lists, id to id.
	public static HashMap<String, String> checkedMap = new HashMap<String, String>();
	// Whether the talk lists' check-all has ticked everything.
	public static boolean isChecked = false;

	// Whether user ids show in the address book, and member counts beside departments.
	public final boolean TALK_VIEW_USR_ID = false;
	public final boolean TALK_VIEW_PART_COUNT = true;

	public interface AsyncResponse {
		void processFinish(String output);
	}

	/** Posts the form to the url given to execute and hands the reply, or "", to delegate. */
	public class AsyncPost extends AsyncTask<String, Void, String> {
		public AsyncResponse delegate = null;
		private HashMap<String, String> mData;
		private Context mContext;

		public AsyncPost(HashMap<String, String> data, Context context) {
			mData = data;
			mContext = context;
		}

		@Override
		protected String doInBackground(String... params) {
			return onDoInBackground(params, mData, mContext);
		}

		@Override
		protected void onPostExecute(String result) {
			if (delegate != null) { delegate.processFinish(result); }
		}
	}

	/** A UTF-8 form POST to params[0]; the reply's text, or "" on any failure. */
	public String onDoInBackground(String[] params, HashMap<String, String> data, Context context) {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : data.entrySet()) {
				if (form.length() > 0) { form.append('&'); }
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != 200) { return ""; }
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) { bytes.write(buffer, 0, n); }
			in.close();
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "post " + params[0] + " failed: " + e);
			return "";
		}
	}

	/** A spinning image on a see-through dialog, shown while a request runs. */
	public class TransparentProgressDialog extends Dialog {
		private ImageView image;

		public TransparentProgressDialog(Context context, int drawable) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setCancelable(false);
			image = new ImageView(context);
			image.setImageResource(drawable);
			setContentView(image);
		}

		@Override
		public void show() {
			super.show();
			RotateAnimation spin = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			spin.setInterpolator(new LinearInterpolator());
			spin.setRepeatCount(Animation.INFINITE);
			spin.setDuration(1000);
			image.startAnimation(spin);
		}
	}

	public Boolean GetConnectStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The parsed reply; an empty document when it isn't XML. */
	public Document getDocument(InputStream stream) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				return factory.newDocumentBuilder().parse(stream);
			} catch (org.xml.sax.SAXException e) {
				Log.e(TAG, "reply is no XML: " + e);
				return factory.newDocumentBuilder().newDocument();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text of the first tag under e, or "". */
	public String getValue(Element e, String tag) {
		if (e == null) { return ""; }
		NodeList nodes = e.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	public String aesEncrypt(String text) throws Exception {
		return Base64.encodeToString(aes(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String aesDecrypt(String text) throws Exception {
		return new String(aes(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}

	private static Cipher aes(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(AES_IV.getBytes("UTF-8")));
		return cipher;
	}

	/**
	 * Posts a notification on the "general" channel; tapping it opens Splash with the message's
	 * flag and, for talk, its room. Silent while do-not-disturb hours are on.
	 */
	public void notification(Context context, String id, String flag, String title, String message, String from, Bitmap image) {
		Intent intent = new Intent(context, Splash.class);
		intent.putExtra("message_flag", flag);
		intent.putExtra("talk_id", flag.equals("talk") ? id : "");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent tap = PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		boolean silent = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("donotdisturb", false);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(from)
				.setContentText(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.setContentIntent(tap);
		if (image != null) { builder.setLargeIcon(image); }
		// A grouped notification that alerts only through a summary never alerts, whatever its
		// channel's sound: that keeps do-not-disturb hours silent.
		if (silent) { builder.setGroup("donotdisturb").setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY); }
		else { builder.setDefaults(NotificationCompat.DEFAULT_ALL); }

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id.hashCode(), builder.build());
	}

	/** A toast with the sender's picture, name and message. */
	public void customToast(final Context context, final String from, final String message, final Bitmap image) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				LinearLayout layout = new LinearLayout(context);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.setBackgroundColor(Color.argb(230, 31, 78, 121));
				layout.setPadding(16, 16, 16, 16);
				ImageView picture = new ImageView(context);
				if (image != null) { picture.setImageBitmap(image); }
				else { picture.setImageResource(R.drawable.person_icon); }
				layout.addView(picture, new LinearLayout.LayoutParams(96, 96));
				TextView text = new TextView(context);
				text.setTextColor(Color.WHITE);
				text.setPadding(16, 0, 0, 0);
				text.setText(from + "\n" + message);
				layout.addView(text);

				Toast toast = new Toast(context);
				toast.setView(layout);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	public Bitmap setRoundCorner(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/** Display options for the image loader, which is set up here on first use. */
	public DisplayImageOptions AIUConfig(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** The package of the activity on top of the first of the count newest tasks, or "". */
	@SuppressWarnings("deprecation")
	public String getForegroundActivity(Context context, int count) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(count);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) { return ""; }
		return tasks.get(0).topActivity.getPackageName();
	}

	public int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/** The launcher activity's class, which the launcher badge names. */
	public static String getLauncherClassName(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
		return found.isEmpty() ? "" : found.get(0).activityInfo.name;
	}

	public boolean checkPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean checkPermissionStorage(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean validateImage(String filename) {
		return filename.toLowerCase().matches(".+\\.(jpg|jpeg|png|gif|bmp)$");
	}

	/**
	 * Whether text holds search, ignoring case. A lone Korean consonant in search matches any
	 * syllable that starts with it, so "ㄱㅁ" finds "김민".
	 */
	public static boolean matchString(String text, String search) {
		String value = text.toLowerCase();
		String key = search.toLowerCase();
		for (int start = 0; start + key.length() <= value.length(); start++) {
			int i = 0;
			while (i < key.length() && charMatches(value.charAt(start + i), key.charAt(i))) { i++; }
			if (i == key.length()) { return true; }
		}
		return false;
	}

	private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

	private static boolean charMatches(char c, char key) {
		if (c == key) { return true; }
		if (INITIALS.indexOf(key) < 0 || c < '가' || c > '힣') { return false; }
		return INITIALS.charAt((c - '가') / (21 * 28)) == key;
	}
}
