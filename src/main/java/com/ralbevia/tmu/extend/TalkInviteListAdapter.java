/*
 * Shows one list of AlrimDataModel rows in a mode picked by frag_type. "talklist" rows are chat
 * rooms, "search" and "chat_userlist" rows are users, and "addr" and "campus" mix user rows with
 * folder rows that open deeper levels. getView builds each row and wires the row, picture and
 * checkbox listeners, keeping checkbox choices both in position-indexed arrays and in
 * cm.checkedMap, whose size feeds the activity's count label. Row clicks, menu choices and the
 * invite button post to the server with this adapter as delegate, and processFinish handles the
 * reply by branching on frag_type and on option_flag, which must be set before the post. For
 * folder levels the reply refills listArray from XML and the check arrays are rebuilt to match.
 */
package com.ralbevia.tmu.extend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.tmu.R;
import com.ralbevia.tmu.activity.Commons;
import com.ralbevia.tmu.activity.Profile;
import com.ralbevia.tmu.activity.TalkFrame;
import com.ralbevia.tmu.activity.TalkInviteUserList;
import com.ralbevia.tmu.activity.TalkRoom;
import com.ralbevia.tmu.activity.TalkUserList;
import com.ralbevia.tmu.fragment.TalkFragment;
import com.ralbevia.tmu.fragment.TalkInviteFragment;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements Commons.AsyncResponse so that the constructor can store itself in asyncResponse. Each
 * AsyncPost it starts gets that object as delegate, and the reply is handled in processFinish
 * below.
 */
@SuppressLint({ "NewApi", "InflateParams" })
public class TalkInviteListAdapter extends BaseAdapter implements Commons.AsyncResponse 
{
	private static final String TAG = "TalkInviteListAdapter";
    LayoutInflater inflater;
    // listArray is the very list passed to the constructor, not a copy. When processFinish clears
    // and refills it, the caller's list changes as well.
    public ArrayList<AlrimDataModel> listArray,listArray2;
    Activity mActivity;
    View important_view = null;
	// Mode string set once in the constructor. getView, the click listeners, onAsyncPost and
	// processFinish all branch on it, and a value outside the known modes gets no row layout.
	String frag_type = "";
	// Names the pending server action so processFinish knows how to treat the reply: "exit",
	// "alrim_on", "alrim_off" or "invite". It keeps its last value until the next action sets it.
	String option_flag = "";
	// Set when a PART_MY folder is opened in addr mode. The next BEFORE_PART click then posts an
	// empty part_code and clears the flag again.
	public Boolean my_part_flag = false;
    int checked_count = 0;
    int check_count   = 0;
    TalkDBHelper db = null;
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    Commons.TransparentProgressDialog dialog = null;
	Commons.AsyncResponse asyncResponse = null;
	// These four arrays run parallel to listArray and must have its length, because getView and
	// the checkbox listener index them by row position. For a row that is not selected, checked_id
	// and checked_type hold "".
	private Boolean[] checked = null;
	private String[] checked_id = null;
	private String[] checked_type = null;
	private Boolean[] check_is_enabled = null;
	Display display;
	private AlertDialog dlg;
	DisplayImageOptions options = null;
	ImageLoader imageLoader = null;
	
	// Scratch fields shared by getView and the processFinish parser. name in particular is
	// overwritten on every row bind, so none of these holds a value for long.
	String prev_id = "";
	String name = "";
	String term = "";
	String univ_type = "";
	String code = "";
	String id = "";
	String part_type = "";
	String count = "";
	String lect_class = "";
	int item_count = 0;
	String comment = "";
	String filename = "";
	String part_name = "";
	String grade = "";
	String install_fg = "";
	String usr_id = "";
	// Starts as the invite_talk_id preference. A long-press exit replaces it with that room's id,
	// the invite reply replaces it with the returned TALK_ID, and the exit branch of processFinish
	// resets it to "".
	String talk_id = "";
	String login_id = "";
	Boolean isChecked = false;
	
	// Reads the user ids and invite room from default preferences, then removes each row's profile
	// picture from the memory and disk caches so getView fetches it again. It sizes the check
	// arrays to the list, unchecked. Every mode except chat_userlist needs tv_talklist_chat_count
	// in the activity's layout, since the constructor writes the current count there.
	public TalkInviteListAdapter(Activity activity, ArrayList<AlrimDataModel> listarray, String type) {
	    // Clearing isChecked makes the first tap on check-all select rows rather than clear them.
	    cm.isChecked = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		usr_id    = prefs.getString("usr_id", "");
		login_id  = prefs.getString("login_id", "");
		talk_id   = prefs.getString("invite_talk_id", "");
		Log.d(TAG,"Construct TalkInviteListAdapter");
		
	        this.listArray = listarray;
		mActivity = activity;
		asyncResponse = this;
		db = new TalkDBHelper(activity);
		imageLoader = ImageLoader.getInstance();
		options     = cm.AIUConfig(activity.getApplicationContext());
		
		// Rows whose filename is "no-image" have no remote picture, so nothing is evicted for
		// them. Errors from either cache are swallowed so that one bad entry cannot stop
		// construction.
		for(int idx=0; idx<listarray.size(); idx++){
			if(!listarray.get(idx).getFilename().equals("no-image")){
				String image_url = activity.getString(R.string.profile_url) + listarray.get(idx).getFilename();
				try{
		            MemoryCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getMemoryCache());  
		            DiskCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getDiscCache());  
				}catch(Exception e){
				}
			}
		}
		if(checked == null){
    		checked = new Boolean[listarray.size()];
    		checked_id = new String[listarray.size()];
    		checked_type = new String[listarray.size()];
    		check_is_enabled = new Boolean[listarray.size()];
    		for(int idx=0; idx<checked.length; idx++){
    			check_is_enabled[idx] = false;
    			checked[idx] = false;
    			checked_id[idx] = "";
    			checked_type[idx] = "";
    		}
		}
		frag_type = type;
		// chat_userlist screens have no count label or check-all bar, so the label is only touched
		// in the other modes.
		if(!frag_type.equals("chat_userlist")){
			Log.d(TAG,"Invite checkmap count ---->"+cm.checkedMap.size());
			((TextView)activity.findViewById(R.id.tv_talklist_chat_count)).setText("("+cm.checkedMap.size()+")");
		}
	}
    
    // Returns the arrays themselves, not copies, with "" at unselected positions. The caller must
    // skip those entries and must read the arrays again after any reply that rebuilds them.
    public String[] getCheckedId(){
    	return checked_id;
    }
    public String[] getCheckedType(){
    	return checked_type;
    }
    
    // Selects only rows that are USER type, installed, and not the logged-in user. For example, of
    // five rows holding two folders, one "no-install" user, the user themself and one other user,
    // only the last is checked. The count label and the redraw follow.
    public void setCheckedAll(){
    	for(int idx=0; idx<listArray.size(); idx++){
    		if(!listArray.get(idx).getInstallFlag().equals("no-install") && listArray.get(idx).getType().equals("USER") 
    				&& !listArray.get(idx).getId().equals(usr_id)){
    			checked[idx] = true;
    			checked_id[idx] = listArray.get(idx).getId();
    			checked_type[idx] = listArray.get(idx).getType();
    			
    			// The id is stored as both key and value. Running check-all twice, or checking a
    			// row that is already in the map, therefore leaves its size unchanged.
    			cm.checkedMap.put(listArray.get(idx).getId(), listArray.get(idx).getId());
    		}
    	}
		((TextView)mActivity.findViewById(R.id.tv_talklist_chat_count)).setText("("+cm.checkedMap.size()+")");
    	setDataChanged();
    }
    // Clears the same set of rows that setCheckedAll selects. Ids in cm.checkedMap that match no
    // row of listArray stay in place, so the label shows however many remain.
    public void setUnCheckedAll(){
    	for(int idx=0; idx<listArray.size(); idx++){
    		if(!listArray.get(idx).getInstallFlag().equals("no-install") && listArray.get(idx).getType().equals("USER")
    				&& !listArray.get(idx).getId().equals(usr_id)){
    			checked[idx] = false;
    			checked_id[idx] = "";
    			checked_type[idx] = "";
    			
    			try{
        			cm.checkedMap.remove(listArray.get(idx).getId());
    			}catch(Exception e){
    			}
    		}
    	}  	
		((TextView)mActivity.findViewById(R.id.tv_talklist_chat_count)).setText("("+cm.checkedMap.size()+")");
    	setDataChanged();
    }
    // Row view cache, stored as the tag of the row, the picture and the checkbox. Listeners read
    // position, id and type back from it at event time, so a recycled view always acts on the row
    // it currently shows. id and type are filled only for USER rows.
    private class ViewHolder {
        int position;
    	ImageView iv_image;
    	TextView tv_id;
    	TextView tv_name;
    	TextView tv_class;
    	TextView tv_message;
    	TextView tv_date;
    	TextView tv_part_name;
    	TextView tv_grade;
    	TextView tv_comment;
    	TextView tv_univ;
    	TextView tv_term;
    	TextView tv_count;
    	TextView tv_rcp_count;
    	CheckBox cb_selector;
		LinearLayout ll_campus, ll_name;
		String id, type;
    }
    
    @Override
    public int getCount() {
        return listArray.size();
    }

    @Override
    public Object getItem(int position) {
        return listArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are not stable across a refill of listArray.
        return position;
    }
    // Each mode has its own branch. talklist, chat_userlist and search reuse convertView through
    // the holder. addr and campus inflate a fresh view on every call, because the layout depends
    // on whether the row is a USER or a folder. All non-talklist modes then share the USER and
    // folder styling block, and every row finally gets the click and long-click listeners.
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) 
    {
    	ViewHolder holder = null;
    	AlrimDataModel dataModel = listArray.get(position);
		ImageLoadingListener imageloadingListener =imageLoadingListener;
		
		// Rewires the activity's check-all and invite bars on every bind. The activity must
		// contain ll_talklist_check and ll_talklist_chat, or findViewById returns null here.
		if(!frag_type.equals("chat_userlist")){
			((LinearLayout)mActivity.findViewById(R.id.ll_talklist_check)).setOnClickListener(checkAllClickListener);
			((LinearLayout)mActivity.findViewById(R.id.ll_talklist_chat)).setOnClickListener(chatClickListener);
		}
		
		if(frag_type.equals("talklist")){
	    	// A null convertView means a new row, so the talklist_item layout is inflated and its
	    	// views cached in the holder. Otherwise the cached holder is taken from the tag.
	    	if ( convertView == null ){
		        inflater = LayoutInflater.from(viewGroup.getContext());
		        holder = new ViewHolder();
		        convertView = inflater.inflate(R.layout.talklist_item, viewGroup, false);
		        holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_talk_image);
			    holder.tv_name = (TextView) convertView.findViewById(R.id.tv_talklist_name);
			    holder.tv_date = (TextView) convertView.findViewById(R.id.tv_talklist_date);
			    holder.tv_message = (TextView) convertView.findViewById(R.id.tv_talklist_msg);
			    holder.tv_count = (TextView) convertView.findViewById(R.id.tv_talklist_count);
			    holder.tv_rcp_count = (TextView) convertView.findViewById(R.id.tv_talklist_rcp_count);
				holder.iv_image.setTag(holder);
				convertView.setTag(holder);
		    }else{
		    	 holder = (ViewHolder) convertView.getTag();
		    }
	    	//Set name 
	    	name = dataModel.getName();
		    // The first cut keeps 16 characters plus "..". The talklist rule at the next step then
		    // trims the name further.
		    try{
		    	int name_length = 18;
		    	if(frag_type.equals("talklist"))  name_length = 12;
		    	if(name.length() > name_length) name = name.substring(0,16) + "..";
		    }catch(Exception e){
		    	Log.e(TAG, "Exc : "+e);			        	
		    }
		    holder.tv_name.setText(name);
		    holder.position = position;
			String message  = dataModel.getMessage();
			String date     = dataModel.getDate();
			String count    = dataModel.getCount();
			String rcp_count= dataModel.getRcpCount();
			
			// "no-message" and "no-date" are placeholders for missing values, so they are shown as
			// blank.
			if(message.equals("no-message")) message = "";
			if(date.equals("no-date"))         date = "";
			
		    // For example, a 20-character name becomes 16 characters plus ".." above, and then 10
		    // characters plus "..", which is 12 characters in all. A 25-character message keeps
		    // its first 20 characters plus "..".
		    if(name.length() > 10)      name = name.substring(0,10) + "..";
		    if(message.length()>20 )    message = message.substring(0,20) + "..";
	    	holder.tv_message.setText(message);
	    	holder.tv_date.setText(date);
		    holder.tv_name.setText(name);    
		    
		    // The unread badge is hidden when the count is exactly "0". Any other string,
		    // including "00", is shown as it is.
		    if(count.equals("0")){
		    	holder.tv_count.setVisibility(View.GONE);
		    }else{
		    	holder.tv_count.setVisibility(View.VISIBLE);
		    	holder.tv_count.setText(count);
		    }
		    
		    Log.d(TAG, "fileUrl ---------------------------------------------------------->" + dataModel.getName());
		    Log.d(TAG, "fileUrl ---------------------------------------------------------->" + dataModel.getFilename());

    		// rcp_count must be a decimal integer string, or parseInt throws. With fewer than 2
    		// receivers the room is one-to-one and shows the partner's picture, or person_icon for
    		// "no-image". With "3", for example, it shows people_icon and the number 3.
    		if(Integer.parseInt(rcp_count) < 2){
    			holder.tv_rcp_count.setVisibility(View.GONE);
    			if(!dataModel.getFilename().equals("no-image")){
    				String file_url = mActivity.getString(R.string.profile_url) + dataModel.getFilename();
    				ImageAware imageAware = new ImageViewAware(holder.iv_image, false);
    				imageLoader.displayImage(file_url, imageAware, options, imageloadingListener);
    			}else{
    				holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.person_icon));
    			}		    			
    		}else{
    			holder.tv_rcp_count.setText(rcp_count);
    			holder.tv_rcp_count.setVisibility(View.VISIBLE);
    			holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.people_icon));
    		}
		    
		    
		}else{
		// chat_userlist rows have no checkbox in their layout, so cb_selector stays null for them.
		// Every later use of cb_selector is therefore guarded by a mode check.
		if(frag_type.equals("chat_userlist")){
	        	if ( convertView == null ){
			        inflater = LayoutInflater.from(viewGroup.getContext());
			        holder = new ViewHolder();
			        convertView     = inflater.inflate(R.layout.talk_item_userlist, viewGroup, false);
			        holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_talk_image);
				    holder.tv_id    = (TextView) convertView.findViewById(R.id.tv_useritem_usr_id);
				    holder.tv_name  = (TextView) convertView.findViewById(R.id.tv_useritem_name);
				    holder.tv_part_name 		= (TextView) convertView.findViewById(R.id.tv_useritem_part_name);
				    holder.tv_grade 	= (TextView) convertView.findViewById(R.id.tv_useritem_grade);
				    holder.tv_comment   = (TextView) convertView.findViewById(R.id.tv_useritem_comment);
					holder.iv_image.setTag(holder);
					convertView.setTag(holder);
			    }else{
			    	 holder = (ViewHolder) convertView.getTag();
			    }
			    
		    	//Set name 
		    	name = dataModel.getName();
		    	int name_length = 18;
		    	if(frag_type.equals("talklist"))  name_length = 12;
		    	if(name.length() > name_length) name = name.substring(0,16) + "..";
			    holder.tv_name.setText(name);
			    holder.position = position;
		}else if(frag_type.equals("search")){
	        	// search rows use the same talk_item layout as addr USER rows, but they are
	        	// recycled. The shared block below resets their colours and checkbox state on each
	        	// bind.
	        	if ( convertView == null ){
			        inflater = LayoutInflater.from(viewGroup.getContext());
			        holder   = new ViewHolder();
			        convertView = inflater.inflate(R.layout.talk_item, viewGroup, false);
			        holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_talk_image);
				    holder.tv_id    = (TextView) convertView.findViewById(R.id.tv_useritem_usr_id);
				    holder.tv_name  = (TextView) convertView.findViewById(R.id.tv_useritem_name);
				    holder.tv_part_name = (TextView) convertView.findViewById(R.id.tv_useritem_part_name);
				    holder.tv_grade = (TextView) convertView.findViewById(R.id.tv_useritem_grade);
				    holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_useritem_comment);
				    holder.cb_selector = (CheckBox) convertView.findViewById(R.id.cb_useritem_selector);				    
					holder.iv_image.setTag(holder);
					holder.cb_selector.setTag(holder);
					convertView.setTag(holder);
			    }else{
			    	 holder = (ViewHolder) convertView.getTag();
				}
		    	//Set name 
		    	name = dataModel.getName();
		    	int name_length = 18;
		    	if(frag_type.equals("talklist"))  name_length = 12;
		    	if(name.length() > name_length) name = name.substring(0,16) + "..";
				holder.tv_name.setText(name);
				holder.position = position;
		}else if(frag_type.equals("addr") || frag_type.equals("campus")){
	        inflater = LayoutInflater.from(viewGroup.getContext());
	        holder   = new ViewHolder();
			part_type = dataModel.getType();
			
			// USER rows in addr or campus: greying and checkbox visibility are set here and again
			// in the shared block below, with the same result both times.
			if(part_type.equals("USER")){
				convertView = inflater.inflate(R.layout.talk_item, viewGroup, false);
		        holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_talk_image);
			    holder.tv_id    = (TextView) convertView.findViewById(R.id.tv_useritem_usr_id);
			    holder.tv_name  = (TextView) convertView.findViewById(R.id.tv_useritem_name);
			    holder.tv_part_name = (TextView) convertView.findViewById(R.id.tv_useritem_part_name);
			    holder.tv_grade = (TextView) convertView.findViewById(R.id.tv_useritem_grade);
			    holder.tv_comment   = (TextView) convertView.findViewById(R.id.tv_useritem_comment);
			    holder.cb_selector = (CheckBox) convertView.findViewById(R.id.cb_useritem_selector);
			    holder.position = position;

		    	//Set name 
		    	name = dataModel.getName();
		    	int name_length = 18;
		    	if(frag_type.equals("talklist"))  name_length = 12;
		    	if(name.length() > name_length) name = name.substring(0,16) + "..";
			    holder.tv_name.setText(name);
			    holder.cb_selector.setTag(holder);
				holder.iv_image.setTag(holder);
				// A row marked "no-install" is greyed and loses its checkbox, and check_is_enabled
				// records that at its position.
				if(dataModel.getInstallFlag().equals("no-install")){
			        holder.tv_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
			        holder.tv_part_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
			        
			        if(!frag_type.equals("chat_userlist")){
			        	holder.cb_selector.setVisibility(View.GONE);
			        	check_is_enabled[position] = false;
			        }
		    	}else{
		    		check_is_enabled[position] = true;
		    		if(!frag_type.equals("chat_userlist")){
			    		holder.cb_selector.setVisibility(View.VISIBLE);
			    		holder.cb_selector.setChecked(checked[position]);
		    		}
		    	}
			}else{
				// Folder rows use talk_pre_item, which has the campus, university, term, class and
				// count views that the folder styling below expects.
				convertView = inflater.inflate(R.layout.talk_pre_item, viewGroup, false);
			    holder.ll_campus = (LinearLayout) convertView.findViewById(R.id.ll_campus);
			    holder.tv_univ   = (TextView) convertView.findViewById(R.id.tv_pre_univ);
			    holder.tv_term   = (TextView) convertView.findViewById(R.id.tv_pre_term);
			    holder.ll_name   = (LinearLayout) convertView.findViewById(R.id.ll_item_name);
			    holder.tv_name   = (TextView) convertView.findViewById(R.id.tv_pre_name);
			    holder.tv_class  = (TextView) convertView.findViewById(R.id.tv_pre_class);
			    holder.tv_count  = (TextView) convertView.findViewById(R.id.tv_pre_count);
			    holder.iv_image  = (ImageView) convertView.findViewById(R.id.iv_pre_image);
			    holder.position = position;
			    
		    	//Set name 
		    	name = dataModel.getName();
		    	int name_length = 18;
		    	if(frag_type.equals("talklist"))  name_length = 12;
		    	if(name.length() > name_length) name = name.substring(0,16) + "..";
				holder.tv_name.setText(name);
			    // The class is shown only when it is not "", "-" or "G". For example "A" shows as
			    // "(A)". In the other cases the layout's own text stays.
			    if(dataModel.getLectClass().equals("") || dataModel.getLectClass().equals("-") || dataModel.getLectClass().equals("G")){
			    }else{
			    	holder.tv_class.setText("("+dataModel.getLectClass()+")");
			    }
				
			    // addr folders never show campus details. campus folders show them only when both
			    // message and date hold real values.
			    if(frag_type.equals("addr")){
			    	holder.ll_campus.setVisibility(View.GONE);
			    	holder.tv_univ.setVisibility(View.GONE);
			    	holder.tv_term.setVisibility(View.GONE);
			    }else{
				    // "-" and "" both mean there is nothing to show. Message "S" and message "G"
				    // both show the same university string, and the date is followed by the
				    // campus_term string.
				    if(dataModel.getMessage().equals("-") || dataModel.getDate().equals("-")){
				    	holder.ll_campus.setVisibility(View.GONE);
				    	holder.tv_univ.setVisibility(View.GONE);
				    	holder.tv_term.setVisibility(View.GONE);
				    }else{
						if(dataModel.getMessage().equals("") || dataModel.getDate().equals("")){
						    	holder.ll_campus.setVisibility(View.GONE);
						    	holder.tv_univ.setVisibility(View.GONE);
						    	holder.tv_term.setVisibility(View.GONE);
						}else{
							if(dataModel.getMessage().equals("S")){
								holder.tv_univ.setText(mActivity.getString(R.string.university));
							}else if(dataModel.getMessage().equals("G")){
								holder.tv_univ.setText(mActivity.getString(R.string.university));
							}
							holder.tv_term.setText(dataModel.getDate()+mActivity.getString(R.string.campus_term));
						}
					}
			    }
			}
		}
			
			// Holder id and type are set here so the checkbox listener can add or remove this user
			// in cm.checkedMap when the box changes.
			if(dataModel.getType().equals("USER")){
		        holder.id   = dataModel.getId();
		        holder.type = dataModel.getType();
		        
		    	// Repeats the install styling for every USER row so search and chat_userlist rows
		    	// get it too; chat_userlist rows are greyed but have no checkbox to hide. A reused
		    	// row starts again from the layout's colours and a shown id.
		    	holder.tv_name.setTextColor(mActivity.getResources().getColor(R.color.black));
		    	holder.tv_part_name.setTextColor(mActivity.getResources().getColor(R.color.tab_bg));
		    	holder.tv_id.setVisibility(View.VISIBLE);
		    	if(dataModel.getInstallFlag().equals("no-install")){
			        holder.tv_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
			        holder.tv_part_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
			        if(!frag_type.equals("chat_userlist")){
			        	holder.cb_selector.setVisibility(View.GONE);
			        	check_is_enabled[position] = false;
			        }
		    	}else if(!frag_type.equals("chat_userlist")){
		    		check_is_enabled[position] = true;
		    		holder.cb_selector.setVisibility(View.VISIBLE);
		    		holder.cb_selector.setChecked(checked[position]);		    		
		    	}
	    		// When TALK_VIEW_USR_ID is on, the id is shown in every mode unless it is "-".
	    		// When it is off, addr mode always hides it and the other modes still show any id
	    		// that is not "-".
	    		if(cm.TALK_VIEW_USR_ID){
			    	if(!dataModel.getId().equals("-")){
				    	holder.tv_id.setText(dataModel.getId());
			    	}else{
		    			holder.tv_id.setVisibility(View.GONE);
			    	}
	    		}else{
	    			if(frag_type.equals("addr")){
		    			holder.tv_id.setVisibility(View.GONE);
	    			}else{
				    	if(!dataModel.getId().equals("-")){
					    	holder.tv_id.setText(dataModel.getId());
				    	}else{
			    			holder.tv_id.setVisibility(View.GONE);
				    	}
	    			}
	    		}
		    	// "-" means no grade, and the field is blanked so a recycled row does not keep an
		    	// old grade.
		    	if(!dataModel.getGrade().equals("-")){				    		
			    	holder.tv_grade.setText(dataModel.getGrade());
		    	}else{
			    	holder.tv_grade.setText("");
		    	}
		    	String part_name = dataModel.getPartName();
		    	// Part name and comment are cut the same way: a 20-character value keeps 16
		    	// characters plus "..". "no-comment" is first turned into "".
		    	if(part_name.length() > 16) part_name = part_name.substring(0,16) + "..";				    	
		    	holder.tv_part_name.setText(part_name);
		    	
		    	String comment = dataModel.getComment();
		    	if(dataModel.getComment().equals("no-comment")) comment = "";
		    	if(comment.length() > 16) comment = comment.substring(0,16) + "..";				    	
		    	holder.tv_comment.setText(comment);
		    	
		    	// "no-image" shows the default person icon. "-" leaves the view's current drawable
		    	// untouched, and any other name is loaded from profile_url plus that filename.
		    	if(dataModel.getFilename().equals("no-image")){
		    		holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.person_icon));
		    	}else if(!dataModel.getFilename().equals("-")){
		    		String file_url = mActivity.getString(R.string.profile_url) + dataModel.getFilename();
					ImageAware imageAware = new ImageViewAware(holder.iv_image, false);
					imageLoader.displayImage(file_url, imageAware, options, imageloadingListener);
		    	}
		    	
				// Reads the holder from the picture's tag at click time and opens Profile with
				// that row's id and name.
				holder.iv_image.setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		ViewHolder holder = (ViewHolder) v.getTag();
			        		int position = holder.position;
			        		AlrimDataModel model = listArray.get(position);
			                Intent intent = new Intent(mActivity, Profile.class);
			                intent.putExtra("usr_id", model.getId());
			                intent.putExtra("name", model.getName());
			                mActivity.startActivity(intent);
			                mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
			        	}
			     });
				
				// Because holder.position and holder.id are updated before setChecked, a listener
				// left from an earlier bind writes back this row's own state and id.
				// CompoundButton calls the listener only when the state actually changes.
				if(!frag_type.equals("chat_userlist")){
			        holder.cb_selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							ViewHolder holder = (ViewHolder) buttonView.getTag();
					        if(isChecked){
					        	checked[holder.position] = true;
					        	checked_id[holder.position] = holder.id;
					        	checked_type[holder.position] = holder.type;
					        	// Checking a box stores id and type at its position and adds the
					        	// id to cm.checkedMap. Unchecking blanks both and removes the id.
					        	// The label is then updated with the map's size.
					        	cm.checkedMap.put(holder.id, holder.id);					        	
					        }else{
					            checked[holder.position] = false;
					        	checked_id[holder.position] = "";
					        	checked_type[holder.position] = "";
					        	try{
						        	cm.checkedMap.remove(holder.id);
					        	}catch(Exception e){
					        	}
					        }
							((TextView)mActivity.findViewById(R.id.tv_talklist_chat_count)).setText("("+cm.checkedMap.size()+")");
				        	if(TalkFragment.talklist_chat_count != null){
								((TextView)TalkInviteFragment.talklist_chat_count.findViewById(R.id.tv_talklist_chat_count)).setText("("+cm.checkedMap.size()+")");
				        	}
					        // Reapplies the state that was just stored. It equals the box's
					        // current state, so the listener is not called again.
					        holder.cb_selector.setChecked(checked[holder.position]);
				        }
				    });
				}
			}else{

					// BEFORE_PART is drawn as a header: the campus views and count are hidden, and
					// the name is bottom-aligned at text size 20.
					if(dataModel.getType().equals("BEFORE_PART")){
				    	holder.ll_campus.setVisibility(View.GONE);
				    	holder.tv_univ.setVisibility(View.GONE);
				    	holder.tv_term.setVisibility(View.GONE);
				    	holder.tv_count.setVisibility(View.GONE);
				        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.gravity=Gravity.BOTTOM;
						holder.tv_name.setLayoutParams(params);
						holder.tv_name.setTextSize(20);
					}
					if(dataModel.getType().equals("PART_MY")){
						holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.folder_green_icon));
					}
					
					// With TALK_VIEW_PART_COUNT on, the count is hidden for "no" and "0". With it
					// off, the count is always hidden and the name block gets a 5-pixel top margin
					// in its place.
					if(cm.TALK_VIEW_PART_COUNT){
				    	if(dataModel.getCount().equals("no") || dataModel.getCount().equals("0")){
				    		holder.tv_count.setVisibility(View.GONE);
				    	}else{
				    		holder.tv_count.setText(dataModel.getCount());
				    	}
				    }else{
				    	holder.tv_count.setVisibility(View.GONE);
			        	 LinearLayout.LayoutParams lparams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			  		     lparams.setMargins(0,5,0,0);
			        	holder.ll_name.setLayoutParams(lparams);
				    }
			}		 
			// Needed for addr and campus, whose freshly inflated views had no tag until now.
			// viewClickListener and viewLongClickListener read the holder from this tag.
			convertView.setTag(holder);
		}
		// Attached on every bind, so a recycled view always carries both listeners, whatever its
		// mode.
		convertView.setOnClickListener(viewClickListener);
		convertView.setOnLongClickListener(viewLongClickListener);
	    return convertView;
    }
    // On load the bitmap is passed through cm.setRoundCorner with 100, shown, and the list is
    // asked to redraw once per picture: a redraw shows it again from the memory cache, which lands
    // here again.
    HashSet<String> redrawn_images = new HashSet<String>();
    public ImageLoadingListener imageLoadingListener = new ImageLoadingListener(){
    	
    	@Override
		public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    		// Every displayImage call in this adapter passes an ImageViewAware wrapping an
    		// ImageView, so the cast matches the view it gets.
    		ImageView img = (ImageView) view;
    		img.setImageBitmap(cm.setRoundCorner(loadedImage, 100));
    		if(redrawn_images.add(imageUri)) notifyDataSetChanged();
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
				
		}
    };
   public View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		 	// addr and campus folder rows post for the next level, and their USER rows open
		 	// Profile. talklist rows enter the room. Row clicks in search and chat_userlist do
		 	// nothing.
		 	Intent intent = null;
		 	ViewHolder holder = (ViewHolder) v.getTag();
    		int position      = holder.position;
    		
    		final AlrimDataModel model = listArray.get(position);
    		String url = "";
    		
    		if(frag_type.equals("addr")){
    			if(!model.getType().equals("USER")){
    				String part_code = model.getId();
    				url = mActivity.getString(R.string.base_url) + "talk_part_list/addr";
    				// The flag is tested before a PART_MY click sets it. So it is PART_MY followed
    				// later by BEFORE_PART that sends an empty part_code.
    				if(model.getType().equals("BEFORE_PART") && my_part_flag){
    					part_code = "";
    					my_part_flag = false;
    				}
    				if(model.getType().equals("PART_MY")){
    					my_part_flag = true;
    				}
    				// getQue is passed as lect_class. An empty value posts part_code; any other
    				// value posts lect_id and lect_class, as onAsyncPost shows.
    				onAsyncPost(url, part_code, model.getQue());
    			}else{
        			intent = new Intent(mActivity, Profile.class);
        			intent.putExtra("usr_id", model.getId());
        			intent.putExtra("name", model.getName());
        			mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
    			}
    		}else if(frag_type.equals("campus")){
    			if(!model.getType().equals("USER")){
		    		url = mActivity.getString(R.string.base_url) + "talk_part_list/campus";
		    		onAsyncPost(url, model.getId(), model.getQue());
    			}else{
        			intent = new Intent(mActivity, Profile.class);
        			intent.putExtra("usr_id", model.getId());
        			intent.putExtra("name", model.getName());
        			mActivity.startActivity(intent);       		
        			mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
    			}
    		}else if(frag_type.equals("talklist")){
				// Enters the room with its id, titled with the partner's name when there are fewer
				// than 2 receivers, and with the group_chat string otherwise. The current activity
				// is then finished.
				intent = new Intent(mActivity, TalkRoom.class);
				Log.d(TAG,"model.getId() ----------------------------->"+model.getId());
				intent.putExtra("talk_id", model.getId());
				if(Integer.parseInt(model.getRcpCount()) < 2){
					intent.putExtra("name", model.getName());
				}else{
					intent.putExtra("name", mActivity.getString(R.string.group_chat));
				}
                mActivity.startActivity(intent);
                
                mActivity.finish();
                // Devices below Jelly Bean get the platform fade-in, and newer ones get the app's
                // own panel animation.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                }else{
                    mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
                }
    		}
		}
	};
	
   // Only talklist rows get a menu. Its item order must match the switch cases: 0 open, 1 receiver
   // list, 2 alrim flag, 3 exit. Showing it consumes the press, so the row's click does not follow.
   public View.OnLongClickListener viewLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if(frag_type.equals("talklist")){
    			ViewHolder holder = (ViewHolder) v.getTag();
    			int position = holder.position;
    			final AlrimDataModel model = listArray.get(position);
			 
    			final AlertDialog.Builder menuAlert = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,R.style.Sherlock___Theme_Light));
			        	 
        		final String[] menuList = 
    	    		new String[]{mActivity.getString(R.string.opt_open), mActivity.getString(R.string.talk_receiverlist), 		        	
			        	     	 mActivity.getString(R.string.talk_alrim_flag),  mActivity.getString(R.string.talk_exit)};		
			        			        					        	
		        final String[] alrimList = new String[]{mActivity.getString(R.string.talk_alrim_on), mActivity.getString(R.string.talk_alrim_off)};
		 
			    menuAlert.setTitle(model.getName());
		        // The menu items are the four strings of menuList, in the order the switch cases
		        // expect.
		        menuAlert.setItems(menuList, new DialogInterface.OnClickListener()
		       {
		    	   @Override
		           public void onClick(DialogInterface dialog, int item) {
		    		   Intent intent = null;
		    		   String url = "";
		    		   
		               switch (item) 
		               {
		                   case 0:
		        			intent = new Intent(mActivity, TalkRoom.class);
		        			Log.d(TAG,"model.getId() ----------------------------->"+model.getId());
		        			intent.putExtra("talk_id", model.getId());
		        			if(Integer.parseInt(model.getRcpCount()) < 2){
		        				intent.putExtra("name", model.getName());
		        			}else{
		        				intent.putExtra("name", mActivity.getString(R.string.group_chat));
		        			}
		                    mActivity.startActivity(intent);
		                    mActivity.finish();
		                    
		                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
		                        mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
		                    }else{
		                        mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
		                    }

		        			break;
		                   case 1:
        		    		intent = new Intent(mActivity, TalkUserList.class);
							intent.putExtra("talk_id",   model.getId());
							intent.putExtra("frag_type", "chat_userlist");
							mActivity.startActivityForResult(intent, 0);
				            
		                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
		                        mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
		                    }else{
		                        mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
		                    }
				            
				            break;
		                   case 2:
		        			    // Reuses this long-press's builder with the on and off strings and
		        			    // shows a second dialog. Every long-press makes a new builder, so
		        			    // the next menu again lists the four actions.
		        			    menuAlert.setTitle(model.getName());
		                	    menuAlert.setItems(alrimList, new DialogInterface.OnClickListener()
			    		        {
			    		        	public void onClick(DialogInterface dialog, int item) {
			    		        		String url = "";
			    		        		
			    		                switch(item){
				                           case 0:
			    		                		// The flag is set before posting so that
			    		                		// processFinish shows the alert for the matching
			    		                		// choice.
			    		                		option_flag = "alrim_on";
                                        		url = mActivity.getString(R.string.base_url) + "talk_chat_options/alrim_on";
                                        		onAsyncPost(url, model.getId(), "");
					                            break;
				                           case 1:
			    		                		option_flag = "alrim_off";
			    		                		url = mActivity.getString(R.string.base_url) + "talk_chat_options/alrim_off";
			    		                		onAsyncPost(url, model.getId(), "");
					                            break;  
			    		                }
			    		             }
                                 });
			    		         AlertDialog menuDrop = menuAlert.create();
			    		         menuDrop.show();		                	   
		                	   break;
		                   case 3:
		        			    // Posting "exit" to talk_chat_options/exit makes processFinish
		        			    // pass talk_id to db.delete and then reopen TalkFrame on the
		        			    // talklist slide.
		        			    option_flag = "exit";
		        			    url = mActivity.getString(R.string.base_url) + "talk_chat_options/exit";

		        			    onAsyncPost(url, model.getId(), "");
		        			    
		        			    // talk_id is set to this room's id so that the exit branch of
		        			    // processFinish deletes the right room.
		        			    talk_id   = model.getId();
		        			    
		        			    break;
		               }
		           }
		       });
		
		         AlertDialog menuDrop = menuAlert.create();
		         menuDrop.show();
		         return true;
			
			}
			return false;
	 	}
	};	 	
	 	
 	
	public View.OnClickListener checkAllClickListener = new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
		      // isChecked records which action the next tap performs, so the bar toggles between
		      // check-all and uncheck-all.
		      if (cm.isChecked) {
		         setUnCheckedAll();
		         cm.isChecked = false;
		     } else {
		         setCheckedAll();
		         cm.isChecked = true;
		     }
		   }
	};
	
	public View.OnClickListener chatClickListener = new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   String receive_ids = "";
			   
			   // Joins every selected id with a trailing comma. For example, ids "a" and "b" give
			   // "a,b," in the map's iteration order.
			   for(String str : cm.checkedMap.values()){
				   String checked_id = "";
				   try{
				   	   // Keys and values in cm.checkedMap are the same id, so looking up a value
				   	   // returns that id again.
				   	   checked_id = cm.checkedMap.get(str);
				   }catch(Exception e){
				   }
				   
				   if(!checked_id.equals("")) receive_ids += checked_id+",";
			   }
			   Log.d(TAG,"invite receive_id ------------------------------->"+receive_ids);
		   	   // With nothing selected, only a notice is shown and nothing is posted.
		   	   if(receive_ids.equals("")){
		   		   AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,R.style.Sherlock___Theme_Light));
		   		   alt_bld.setMessage(mActivity.getString(R.string.talk_receive_unchecked))
	       				   .setCancelable(false)
	       				   .setPositiveButton(mActivity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
	       					   public void onClick(DialogInterface dialog, int id) {
					   					dialog.cancel();
	       					   }
	       				   });
		   		   AlertDialog alert = alt_bld.create();
	       			   alert.show();		   		   
		   	   }else{
		   		  Log.d(TAG,"talk_id --------------- invite ------------->"+talk_id);
		   		  // option_flag "invite", set as the invite is posted, routes the server reply to
		   		  // the invite branch of processFinish; frag_type keeps the list's mode for
		   		  // getView. talk_id here is the invite_talk_id preference read in the
		   		  // constructor.
		   		  HashMap<String, String> mData = new HashMap<String, String>();
					mData.put("usr_id", usr_id);
					mData.put("talk_id", talk_id);
					mData.put("receive_ids", receive_ids);
					
				   // Posts only when GetConnectStatus reports a connection. Otherwise the tap does
				   // nothing.
				   if(cm.GetConnectStatus(mActivity.getApplicationContext())){
					   option_flag = "invite";
					   asyncPost = cm.new AsyncPost(mData,mActivity.getApplicationContext());
					   asyncPost.delegate = asyncResponse;
					   asyncPost.execute(mActivity.getString(R.string.base_url)+"talk_invite");  
				   }
		   	   }
		   }
	};
	
    // Closes any progress dialog still showing and opens a new one, which processFinish closes. It
    // reads usr_id from preferences again and posts to mUrl with this adapter as delegate.
    public void onAsyncPost(String mUrl, String part_code, String lect_class){

    	if(dialog != null){
    		if(dialog.isShowing()){
    			dialog.dismiss();
    		}
    	}
    	dialog = cm.new TransparentProgressDialog(mActivity, R.drawable.progress);
    	dialog.show();
    	
		HashMap<String, String> mData  = new HashMap<String, String>();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
		String usr_id = prefs.getString("usr_id", "");

		mData.put("usr_id",usr_id);
		// For example, in talklist mode the value goes out as talk_id. Elsewhere, an empty
		// lect_class sends {usr_id, part_code}, while lect_class "A" with part_code "-" sends
		// lect_id "" and lect_class "A".
		if(frag_type.equals("talklist")){
			mData.put("talk_id",part_code);
		}else{
			if(lect_class.equals("")){
				mData.put("part_code",part_code);
			}else{
				if(part_code.equals("-")) part_code = "";
				mData.put("lect_id",  part_code);
				mData.put("lect_class",lect_class);
			}
		}
			
    	asyncPost = cm.new AsyncPost(mData,mActivity.getApplicationContext());
   		asyncPost.delegate = asyncResponse;
    	asyncPost.execute(mUrl);  	    
    }
	
    public void setDataChanged() {
        notifyDataSetChanged();
    }
	// An empty output gets an end-or-retry alert. In talklist mode the reply only confirms exit,
	// alrim_on or alrim_off. Other modes parse the XML into listArray, and for an invite they open
	// the new room instead.
	@Override
	public void processFinish(String output) 
	{
		if(dialog != null){
    		if(dialog.isShowing()){
    			dialog.dismiss();
    		}
    	}
		Log.e(TAG, "Talklist Adapter --- output -------------------------------------------------->"+output);
		if(!output.equals("")){
			Document doc = null;
			Commons parser = new Commons();
			if(frag_type.equals("talklist")){
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				// Exit deletes the room through db.delete, clears talk_id, and restarts TalkFrame
				// on its talklist slide without animation.
				if(option_flag.equals("exit")){
					db.delete(talk_id);
					talk_id = "";
                	Intent intent = new Intent(mActivity.getApplicationContext(), TalkFrame.class);
	                intent.putExtra("slide_toggle","talklist");
	                mActivity.startActivity(intent);
	                mActivity.overridePendingTransition(0, 0);
	                mActivity.finish();
				}else if(option_flag.equals("alrim_on")){
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,R.style.Sherlock___Theme_Light));
	    		    alt_bld.setMessage(mActivity.getString(R.string.talk_alrim_on_alert))
	       				   .setCancelable(false)
	       				   .setPositiveButton(mActivity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
	       					   public void onClick(DialogInterface dialog, int id) {
					   					dialog.cancel();
	       					   }
	       				   });
	       			AlertDialog alert = alt_bld.create();
	       			alert.show();
				}else{
					// Any option_flag other than "exit" or "alrim_on" ends here and shows the
					// alrim-off notice.
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,R.style.Sherlock___Theme_Light));
	    		    alt_bld.setMessage(mActivity.getString(R.string.talk_alrim_off_alert))
	       				   .setCancelable(false)
	       				   .setPositiveButton(mActivity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
	       					   public void onClick(DialogInterface dialog, int id) {
					   					dialog.cancel();
	       					   }
	       				   });
	       			AlertDialog alert = alt_bld.create();
	       			alert.show();
				}
			
			}else{
				try{
					// The reply is encoded as UTF-8 before Commons.getDocument parses it.
					InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
					doc = parser.getDocument(stream);
					
					// Clearing happens only after getDocument returns. An IOException during
					// parsing therefore leaves the rows and check arrays as they were, because doc
					// stays null and the rebuild below is skipped.
					listArray.clear();
					if(listArray == null){
						listArray2 = new ArrayList<AlrimDataModel>();
					}
				
					NodeList node= doc.getElementsByTagName("neo");
					NodeList node_item= doc.getElementsByTagName("item");
					NodeList node_id= doc.getElementsByTagName("ID");
					NodeList node_type = doc.getElementsByTagName("TYPE");
					NodeList node_count= doc.getElementsByTagName("COUNT");
					NodeList node_name = doc.getElementsByTagName("NAME");
					NodeList node_filename = doc.getElementsByTagName("FILENAME");
					NodeList node_comment = doc.getElementsByTagName("COMMENT");
					NodeList node_lect_class = doc.getElementsByTagName("CLASS");
					NodeList node_install = doc.getElementsByTagName("INSTALL_FG");					
					NodeList node_partname = doc.getElementsByTagName("PART_NAME");
					NodeList node_grade = doc.getElementsByTagName("GRADE");
					NodeList node_term = doc.getElementsByTagName("TERM");
					NodeList node_univ = doc.getElementsByTagName("UNIV_TYPE");

					// All the tag lists are read with the same index. Each item must carry ID,
					// COUNT, TYPE and INSTALL_FG, since those four have no fallback, and only
					// IOException is caught around this block.
					item_count = node_item.getLength();
					Element element = (Element)node.item(0);
					code = parser.getValue(element, "code");
					
					// An invite reply adds no rows. It opens TalkRoom for the returned TALK_ID,
					// keeping the earlier talk_id if the tag is missing, and finishes every
					// activity in cm.actList.
					if(option_flag.equals("invite")){
						NodeList node_talk_id   = doc.getElementsByTagName("TALK_ID");
						try{
							talk_id = node_talk_id.item(0).getFirstChild().getNodeValue();
						}catch(Exception e1){
						}
						Intent intent = new Intent(mActivity.getApplicationContext(), TalkRoom.class);
			            intent.putExtra("talk_id", talk_id);
			            intent.putExtra("receive_ids", "");
			            mActivity.startActivity(intent);
				   		   for(int idx=0; idx<cm.actList.size(); idx++ ){
				   			cm.actList.get(idx).finish();
				   		   }
	                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
	                        mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
	                    }else{
	                        mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
	                    }
					}else{
						for(int idx=0; idx<item_count; idx++){
							id    = node_id.item(idx).getFirstChild().getNodeValue();
							count = node_count.item(idx).getFirstChild().getNodeValue();
							part_type  = node_type.item(idx).getFirstChild().getNodeValue();
							install_fg = node_install.item(idx).getFirstChild().getNodeValue();
							
							// The user's own row is marked "no-install", so it is greyed and never
							// gets a checkbox.
							if(id.equals(usr_id)){
								install_fg = "no-install";
							}
							// Optional fields fall back when absent: university, term and class to
							// "", name to "ERROR", filename to "no-image", and comment, part name
							// and grade to "".
							try{
								univ_type  = node_univ.item(idx).getFirstChild().getNodeValue();
							}catch(Exception e1){
								univ_type = "";
							}
							try{
								term  = node_term.item(idx).getFirstChild().getNodeValue();
							}catch(Exception e1){
								term = "";
							}
							try{
								lect_class  = node_lect_class.item(idx).getFirstChild().getNodeValue();
							}catch(Exception e1){
								lect_class = "";
							}
							try{
								if(node_name.item(idx) != null) name = node_name.item(idx).getFirstChild().getNodeValue();
							}catch(Exception e){
								name = "ERROR";
							}
							try{
								if(node_filename.item(idx) != null) filename = node_filename.item(idx).getFirstChild().getNodeValue();
							}catch(Exception e){
								filename = "no-image";
							}
							try{
								if(node_comment.item(idx) != null) comment = node_comment.item(idx).getFirstChild().getNodeValue();
							}catch(Exception e){
								comment = "";
							}
							try{
								if(node_partname.item(idx) != null) part_name = node_partname.item(idx).getFirstChild().getNodeValue();
							}catch(Exception e){
								part_name="";
							}
							try{
								if(node_grade.item(idx) != null) grade = node_grade.item(idx).getFirstChild().getNodeValue();
							}catch(Exception e){
								grade="";
							}
							// The fifth constructor argument is always "" for rows built from a
							// reply.
							listArray.add(new AlrimDataModel(id, part_type, lect_class, name, "", count, term, install_fg, comment, univ_type, filename, grade, part_name));					
						}
					} 
					
					// The activity must contain ll_talklist_all_search. Its click builds a new
					// search dialog each time and keeps it in dlg before showing it.
					LinearLayout ll_search = (LinearLayout)mActivity.findViewById(R.id.ll_talklist_all_search);
					ll_search.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dlg = createDialog();
								dlg.show();
							}
					});
				}catch(IOException e){
					// A parse failure shows the get_data_error notice and leaves the list as it
					// was.
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,R.style.Sherlock___Theme_Light));
    		        alt_bld.setMessage(mActivity.getString(R.string.get_data_error))
       			       .setCancelable(false)
       			       .setPositiveButton(mActivity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
       					       public void onClick(DialogInterface dialog, int id) {
       						     dialog.cancel();
       					       }
       			       });
    		       AlertDialog alert = alt_bld.create();
	               alert.show();
				}
				
				// The check arrays are rebuilt and the list told after every parsed reply, also one
				// with no items or another code, because listArray was just cleared and refilled
				// and getView indexes them by position; they must stay as long as the list.
				// isChecked is cleared so the next check-all tap selects.
				if(doc != null){
		    		checked = new Boolean[listArray.size()];
		    		checked_id = new String[listArray.size()];
		    		checked_type = new String[listArray.size()];
		    		check_is_enabled = new Boolean[listArray.size()];
		    		for(int idx=0; idx<checked.length; idx++){
		    			check_is_enabled[idx] = false;
		    			checked[idx] = false;
		    			checked_id[idx] = "";
		    			checked_type[idx] = "";
		    		}
					cm.isChecked = false;
					setDataChanged();
				}
			}
		}else{
			// With an empty reply, End finishes every activity in cm.actList. Retry posts
			// talk_part_list/addr again with part_type and "0", so it is sent as lect_id and
			// lect_class "0".
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,R.style.Sherlock___Theme_Light));
	        alt_bld.setMessage(mActivity.getString(R.string.empty_output))
   		       .setCancelable(false)
   		       .setPositiveButton(mActivity.getString(R.string.end), new DialogInterface.OnClickListener() {
   					       public void onClick(DialogInterface dialog, int id) {
   				   		   for(int idx=0; idx<cm.actList.size(); idx++ ){
   				   			cm.actList.get(idx).finish();
   				   		   }
   					       dialog.cancel();
   					       }
   		    }).setNegativeButton(mActivity.getString(R.string.retry), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					       String mUrl = mActivity.getString(R.string.base_url)+"talk_part_list/addr";
						   onAsyncPost(mUrl, part_type, "0");
						   dialog.cancel();
					}
		   });
		   AlertDialog alert = alt_bld.create();
		   alert.show();
		}
	}
	
	// The dialog is at least 80% of the visible frame width, e.g. 864 px for a 1080 px frame.
	// Search opens TalkInviteUserList with frag_type plus "_search", e.g. "addr_search". Close dismisses
	// dlg, so the caller must store the dialog there before showing it.
	public AlertDialog createDialog(){
		// The visible display frame of the activity's window sets the width. The search text is
		// read when Search is tapped, and the dialog stays open after TalkInviteUserList starts.
		Rect displayRectangle = new Rect();
		Window window = mActivity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View innerView = inflater.inflate(R.layout.alert_search, null);
        
        innerView.setMinimumWidth((int)(displayRectangle.width() * 0.8f));    
        LinearLayout btn_search = (LinearLayout)innerView.findViewById(R.id.ll_talklist_search);
        LinearLayout btn_close  = (LinearLayout)innerView.findViewById(R.id.ll_talklist_close);
        
        final EditText et_search  = (EditText)innerView.findViewById(R.id.et_talklist_search);
        
        btn_search.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity.getApplicationContext(), TalkInviteUserList.class);
				intent.putExtra("frag_type", frag_type+"_search");
				intent.putExtra("search",et_search.getText().toString());
	            mActivity.startActivity(intent);
                mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
			}
		});	        
        btn_close.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});	                
        AlertDialog.Builder ab = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,R.style.Sherlock___Theme_Light));
	    ab.setView(innerView);

	   	return ab.create();
	}
}
