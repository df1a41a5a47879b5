/*
 * Handles each incoming Firebase data message. It reads the stored user settings, then decides
 * whether to notify and whether to show a popup. It posts either a login or a device-info update
 * to the server, updates the launcher badge, and shows a notification, loading an image with
 * Universal Image Loader when a filename is given. It may also start a popup activity or show a
 * custom toast, acknowledges "common" messages to the server, and sends a local "custom-event"
 * broadcast. Per-message values live in instance fields that the anonymous image listeners read
 * when loading ends. Server replies arrive in processFinish.
 */
package com.ralbevia.tmu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralbevia.tmu.activity.Commons;
import com.ralbevia.tmu.activity.PopupView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements Commons.AsyncResponse{

    private static final String TAG = "MyFirebaseMsgService";
    private Context mContext = null;
    /**
     * Controls whether any notification is shown. It is read from preferences and then cleared for
     * a message whose id matches the stored talk_id.
     */
    private Boolean bl_alrim = false;
    private Boolean bl_popup = false;
    /**
     * Helper used for notifications, toasts, connectivity checks and the async POST tasks.
     */
    private Commons cm = new Commons();
    private ImageView image=null;
    private Commons.AsyncPost asyncPost = null;
    private Commons.AsyncResponse asyncResponse = null;
    private String talk_id="";

    private String from_name = "";
    private String title = "";
    private String message = "";
    private String message_id = "";
    private String message_flag = "";
    private String filename = "";
    private String mUrl = "";
    private String phone = "";
    private String usr_id = "";
    private String version_code = "";
    private String mac_address = "";
    private String device_id = "";
    private String login_id = "";
    private String login_pw = "";
    private String badge_count = "";


    /**
     * Body of the next POST. It is rebuilt before each request because one message can send two
     * requests.
     */
    private HashMap<String, String> mData = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mContext= this;
        Log.e(TAG,"notiData ---- > " +  remoteMessage.getData().keySet());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        talk_id = prefs.getString("talk_id", "");
        bl_alrim = prefs.getBoolean("alrim", false);
        bl_popup = prefs.getBoolean("popup", false);
        usr_id = prefs.getString("usr_id", "");
        login_id = prefs.getString("login_id", "");
        login_pw = prefs.getString("login_pw", "");

        asyncResponse= this;

        // message_flag, badge_count and filename are later compared with equals, so messages are
        // expected to carry all three keys.
        message_flag = remoteMessage.getData().get("message_flag");
        badge_count = remoteMessage.getData().get("badge_count");
        filename = remoteMessage.getData().get("filename");
        message_id = remoteMessage.getData().get("id");
        from_name = remoteMessage.getData().get("from_name");
        title = remoteMessage.getData().get("title");
        message = remoteMessage.getData().get("message");

        // The returned string is compared with this app's package name below.
        String fp= cm.getForegroundActivity(mContext,1);

        // For messages other than "talk", the popup is suppressed while this app is in the
        // foreground. Talk messages keep the stored popup setting.
        if(!message_flag.equals("talk")) {
        	if(fp.equals(this.mContext.getPackageName())){
        		bl_popup = false;
            }
       	}
        
        // Both ids are trimmed before comparing, so extra spaces do not stop the match that turns
        // the alert off.
        if(talk_id.trim().equals(message_id.trim())) bl_alrim= false;
        
        // Posts a notification whose title and text both come from the same duplication_device
        // string. Processing continues afterwards, so this flag also goes through the login branch
        // below.
        if(message_flag.equals("duplication_device")) {
            String from_name = this.mContext.getString(R.string.app_name);
            String dupTitle  = this.mContext.getString(R.string.duplication_device);
            String dupMessage = this.mContext.getString(R.string.duplication_device);

            cm.notification(this.mContext, message_id, message_flag, dupTitle, dupMessage, from_name, null);
        }
        // Every flag except update_device sends the stored login credentials again. One specific
        // stored password value selects the sso_login/decode endpoint instead of login.
        if(!message_flag.equals("update_device")){

        	if(login_pw.equals("neod@ys_sso")){
        		mUrl = this.mContext.getString(R.string.base_url) + "sso_login/decode";
        	}else{
        		mUrl = this.mContext.getString(R.string.base_url) + "login";
        	}
        	mData = new HashMap<String, String>();
            mData.put("usr_id", login_id);
            mData.put("usr_pw", login_pw);
            // mac_address is the field's current value, which is non-empty only after an
            // update_device message has been handled by this same instance.
            mData.put("mac_address", mac_address);
            
       }else if(message_flag.equals("update_device")){
    	   
            // Sends the app version code, Wi-Fi MAC address, phone number and FCM token to the
            // update_device_info endpoint.
            mUrl = this.mContext.getString(R.string.base_url) + "update_device_info";
            
            version_code = Integer.toString(cm.getVersionCode(this.mContext));
            
            WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mac_address = info.getMacAddress();
            
            TelephonyManager telManager = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
            
            phone = telManager.getLine1Number();
            if (phone == null) phone = "";
            
            // Numbers with the +82 prefix are rewritten to local form, so "+821012345678" splits
            // into "+82" and "1012345678" and becomes "01012345678". Other prefixes are left
            // unchanged.
            if(!phone.equals("")){
                String country_code= phone.substring(0, 3);
                String national_number= phone.substring(3);
                if(country_code.equals("+82")){
                    phone= "0"+national_number;
                }
            }
            
            // The token can be null before registration finishes. It is normalized to "" and then
            // left out of the request body.
            device_id= FirebaseInstanceId.getInstance().getToken();
            Log.e(TAG,"device_id -- > " +  (device_id == null ? "null" : "received"));

            if(device_id == null) device_id="";

            mData = new HashMap<String, String>();
            mData.put("usr_id", usr_id);
            mData.put("device_type", "android");
            mData.put("phone", phone);
            mData.put("version", version_code);
            mData.put("mac_address", mac_address);
            if(!device_id.equals("")) mData.put("device_id", device_id);
       }
       
       // The request is sent only while GetConnectStatus reports a connection. Its result goes to
       // processFinish through the delegate.
       if(cm.GetConnectStatus(this.mContext)){
        // 비동기 통신
    	   asyncPost = cm.new AsyncPost(mData, mContext);
           asyncPost.delegate = asyncResponse;
           asyncPost.execute(mUrl);
       }
       
       // badge_count is parsed as an integer for the launcher broadcast and stored as a string.
       // For example, "5" sends 5 and stores "5", while an empty value sends 0 and stores "0".
       if(!badge_count.equals("")){
           Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
           intent.putExtra("badge_count", Integer.parseInt(badge_count));
           intent.putExtra("badge_count_package_name", cm.getPackageName(getApplicationContext()));
           intent.putExtra("badge_count_class_name", cm.getLauncherClassName(getApplicationContext()));
           sendBroadcast(intent);

           SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
           SharedPreferences.Editor sEdit= sPref.edit();
           sEdit.putString("badge_count", badge_count);
           sEdit.commit();
       }else{
           Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
           intent.putExtra("badge_count", 0);
           intent.putExtra("badge_count_package_name", cm.getPackageName(getApplicationContext()));
           intent.putExtra("badge_count_class_name", cm.getLauncherClassName(getApplicationContext()));
           sendBroadcast(intent);

           SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
           SharedPreferences.Editor sEdit= sPref.edit();
           sEdit.putString("badge_count", "0");
           sEdit.commit();
       }
        
        if(bl_alrim){
        	
            // The ImageView is never shown. It only gives ImageViewAware a target, and the
            // listener raises the notification with the decoded bitmap.
            image=new ImageView(this.mContext);
            // If loading fails or is cancelled, the notification is posted without a picture; on
            // success it uses the bitmap. Talk messages pass the message text as both title and
            // body. Flags other than common and talk post nothing.
            ImageLoadingListener notificationLoadingListener= new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if(message_flag.equals("common")){
						cm.notification(mContext, message_id, message_flag, title, message, from_name, null);
					}else if (message_flag.equals("talk")){
						cm.notification(mContext, message_id, message_flag,  message, message, from_name, null);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if(message_flag.equals("common")){
						cm.notification(mContext, message_id, message_flag, title, message, from_name, loadedImage);
					}else if (message_flag.equals("talk")){
						cm.notification(mContext, message_id, message_flag, message, message, from_name, loadedImage);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					if(message_flag.equals("common")){
						cm.notification(mContext, message_id, message_flag, title, message, from_name, null);
					}else if (message_flag.equals("talk")){
						cm.notification(mContext, message_id, message_flag, message, message, from_name, null);
					}
				}
				
			};
			
	    	// A filename of "no-image" means there is no picture. Common messages load from
	    	// file_url and talk messages load from profile_url.
	    	if(!filename.equals("no-image")){
	    		
	    		String image_url= "";
	    		if(message_flag.equals("common")){
	    			image_url= this.mContext.getString(R.string.file_url) + filename;
	    		}else if(message_flag.equals("talk")){
	    			image_url= this.mContext.getString(R.string.profile_url) + filename;
	    		}
	    		
            	ImageLoader imageLoader = ImageLoader.getInstance();
		        DisplayImageOptions options = cm.AIUConfig(mContext);
		        ImageAware imageAware = new ImageViewAware(image, false);
		        // Removing the memory and disk cache entries forces a fresh download, so a changed
		        // image at the same URL is shown.
		        MemoryCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getMemoryCache());
		        DiskCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getDiscCache());
		        imageLoader.displayImage(image_url, imageAware, options, notificationLoadingListener);
            }else{
	        	// 이미지가 없는 경우 바로 보여주기
            	if(message_flag.equals("common")) {
                    cm.notification(mContext, message_id, message_flag, title, message, this.from_name, null);
                }else if (message_flag.equals("talk")){
                    cm.notification(mContext, message_id, message_flag, message, message, this.from_name, null);
                }
	        }
           
            
            // Popups depend on both alerting and the popup setting, which was already cleared for
            // non-talk messages while the app is in front.
            if(bl_popup){
            	if(message_flag.equals("common")){
	            	// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
	            	// context.
	            	Intent pushpopintent= new Intent(mContext, PopupView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	pushpopintent.putExtra("from", this.from_name);
		            pushpopintent.putExtra("title", title);
		            pushpopintent.putExtra("message_flag", message_flag);
		            mContext.startActivity(pushpopintent);
            	}else if(message_flag.trim().equals("talk")){
            		// For talk messages, a toast shows the sender and text. The profile image is
            		// loaded fresh and its corners are rounded with radius 200 before display.
            		// Without an image, the toast has no picture.
            		image=new ImageView(this.mContext);
            		ImageLoadingListener toastLoadingListener= new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							cm.customToast(mContext, from_name, message, null);
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							Bitmap roundBitmap= cm.setRoundCorner(loadedImage, 200);
							cm.customToast(mContext, from_name, message, roundBitmap);
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							cm.customToast(mContext, from_name, message, null);
						}
					};
					
					if(filename.equals("no-image")){
						cm.customToast(mContext, from_name, message, null);
					}else{
						String image_url= this.mContext.getString(R.string.profile_url) + filename;
						ImageLoader imageLoader = ImageLoader.getInstance();
				        DisplayImageOptions options = cm.AIUConfig(mContext);
				        ImageAware imageAware = new ImageViewAware(image, false);
				        MemoryCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getMemoryCache());
				        DiskCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getDiscCache());
				        imageLoader.displayImage(image_url, imageAware, options, toastLoadingListener);
					}
            	}
            }// popup 끝
        }// alrim 끝


        // Common messages are acknowledged to update_receive_gcm with the user, message id and
        // flag. This post skips the connection check and is wrapped in try/catch, so a failure
        // only gets logged.
        if(message_flag.trim().equals("common")){
            String url= this.getString(R.string.base_url)+"update_receive_gcm";
            mData = new HashMap<String, String>();
            mData.put("usr_id", usr_id);
            mData.put("id", message_id);
            mData.put("message_flag", message_flag);
            try{
            	asyncPost = cm.new AsyncPost(mData, getApplicationContext());
            	asyncPost.delegate = asyncResponse;
            	asyncPost.execute(url);

            }catch(Exception e){
            	Log.e(TAG,"Exception : " + e);
            }
        }
        
        if(message_flag.equals("talk") || message_flag.equals("common")) {
        	Log.d(TAG,"talk message");
        	// Tells in-app receivers registered with LocalBroadcastManager that a talk or common
        	// message arrived. The extra is a fixed string, not message content.
        	Intent busIntent= new Intent("custom-event");
        	busIntent.putExtra("message", "This is my message!");
        	LocalBroadcastManager.getInstance(this).sendBroadcast(busIntent);
        }
	}

	/**
	 * Receives the results of both POST requests and ignores them.
	 */
	@Override
	public void processFinish(String output) {
	}
}
