/*
 * Binds AlrimDataModel rows to list rows in one of several modes chosen by a type string:
 * "talklist" shows chat rooms, "chat_userlist" shows room members, "search" shows users with
 * checkboxes, and "addr" or "campus" mixes user rows with department rows that drill down when
 * tapped. User selection is kept twice: in per-position arrays (checked, checked_id, checked_type)
 * and in cm.checkedMap keyed by user id, whose size is shown as "(n)" in the activity header. A
 * department tap or a chat option goes to the server through onAsyncPost. The reply comes back in
 * processFinish, which either reacts to the chat option or parses XML into listArray, rebuilds the
 * selection arrays and redraws. Profile pictures go through imageLoadingListener, which swaps each
 * one for a rounded copy.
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
import android.graphics.Typeface;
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
import com.ralbevia.tmu.activity.TalkRoom;
import com.ralbevia.tmu.activity.TalkUserList;
import com.ralbevia.tmu.fragment.TalkFragment;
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

@SuppressLint({"NewApi", "InflateParams"})
public class TalkListAdapter extends BaseAdapter implements Commons.AsyncResponse {

    private static final String TAG = "TalkListAdapter";
    public ArrayList<AlrimDataModel> listArray2;
    // Rows currently shown, indexed by list position. The constructor stores the caller's list
    // itself, not a copy. The clear and add calls in processFinish and the remove in getView
    // therefore change that caller's list too, until swapItems points this at another one.
    public ArrayList<AlrimDataModel> listArray;
    LayoutInflater inflater;
    Activity mActivity;
    Display display;
    View important_view = null;
    // Mode string fixed in the constructor. getView, both row listeners, onAsyncPost and
    // processFinish all branch on it. Values handled here are talklist, chat_userlist, search,
    // addr and campus; search and chat_userlist rows ignore plain clicks.
    String frag_type = "";
    // Starts as the stored invite_talk_id preference. The exit menu item overwrites it with the
    // chosen room id, and processFinish then deletes that room from the local database and resets
    // it to empty.
    String talk_id = "";
    // Last chat option posted: exit, alrim_on or alrim_off. In talklist mode processFinish chooses
    // its reaction from it, and any value other than exit or alrim_on, including the initial empty
    // string, shows the notifications-off alert.
    String option_flag = "";
    // Set when a PART_MY row is tapped in addr mode. The next BEFORE_PART tap then posts an empty
    // part code instead of the row's own id, and clears the flag again.
    public Boolean my_part_flag = false;
    // Local chat-room store; the only use shown is deleting a room after a successful exit reply.
    TalkDBHelper db = null;
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    // Progress dialog that onAsyncPost creates and shows before each post. processFinish dismisses
    // it when the reply arrives, so a post must come before any reply is handled.
    Commons.TransparentProgressDialog dialog = null;
    Commons.AsyncResponse asyncResponse = null;
    // Per-position selection state, sized to listArray by the constructor and by each parse.
    // checked_id and checked_type hold the row's id and type when selected, and empty strings
    // otherwise.
    private Boolean[] checked = null;
    private String[] checked_type = null;
    // Written by getView as rows are drawn: true for an installed user row, false for a user row
    // flagged no-install.
    private Boolean[] check_is_enabled = null;
    DisplayImageOptions options = null;
    ImageLoader imageLoader = null;
    String prev_id = "";


    // Each adapter's own array, like checked and checked_type; getCheckedId hands it out. It is
    // replaced when the adapter is built and after each successful reload.
    public String[] checked_id = null;

    // Scratch fields for parsing. processFinish overwrites them for each XML item before building
    // its AlrimDataModel, and addItems builds its placeholder from whatever values the last parse
    // left (empty strings before any parse). getView also overwrites name and part_type while
    // binding.
    String name = "";
    String term = "";
    String univ_type = "";
    String code = "";
    String id = "";
    String part_type = "";
    String count = "";
    String lect_class = "";
    // Number of item elements in the last parsed reply; it bounds the parse loop.
    int item_count = 0;
    String comment = "";
    String filename = "";
    String part_name = "";
    String grade = "";
    String install_fg = "";
    int checked_count = 0;
    String usr_id = "";
    String login_id = "";
    Boolean isChecked = false;


    // Reads usr_id, login_id and invite_talk_id from the default shared preferences. When
    // is_refresh is false, each row's profile picture is evicted from the loader's memory and disk
    // caches, so it is fetched from the server again; true keeps the cached copies. Outside
    // chat_userlist mode the activity must already contain tv_talklist_chat_count.
    public TalkListAdapter(Activity activity, ArrayList<AlrimDataModel> arrayList, String type, Boolean is_refresh) {
        // Resets the select-all toggle, so the first tap on ll_talklist_check selects rather than
        // clears.
        cm.isChecked = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        usr_id = prefs.getString("usr_id", "");
        login_id = prefs.getString("login_id", "");
        talk_id = prefs.getString("invite_talk_id", "");
        Log.d(TAG, "Construct TalkListAdapter");
        this.listArray = arrayList;
        this.mActivity = activity;
        this.asyncResponse = this;
        db = new TalkDBHelper(activity);
        imageLoader = ImageLoader.getInstance();
        options = cm.AIUConfig(activity.getApplicationContext());

        for(int i = 0; i < arrayList.size(); i++) {
            // Rows whose filename is "no-image" or empty have no server picture, so there is
            // nothing to evict.
            if(!arrayList.get(i).getFilename().equals("no-image") && !arrayList.get(i).getFilename().equals("")){
                // Built exactly as getView builds the picture URL, so the evicted cache keys are
                // the same ones the loader stores.
                String image_url = activity.getString(R.string.profile_url) + arrayList.get(i).getFilename();
                // Any exception from the cache calls is swallowed. A failed eviction only means
                // the cached picture is shown instead of a fresh one.
                try {
                    if (!is_refresh) {
                        MemoryCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getMemoryCache());
                        DiskCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getDiscCache());
                    }
                } catch(Exception e){

                }
            }
        }

        // A new adapter always starts with checked null, so this always runs: all four arrays are
        // built at arrayList.size() with every position unselected and disabled.
        if(checked == null) {
            checked = new Boolean[arrayList.size()];
            checked_id = new String[arrayList.size()];
            checked_type = new String[arrayList.size()];
            check_is_enabled = new Boolean[arrayList.size()];
            for (int i = 0; i < checked.length; i++) {
                check_is_enabled[i] = false;
                checked[i] = false;
                checked_id[i] = "";
                checked_type[i] = "";
            }
        }
        frag_type = type;

        // The header count shows the number of ids in cm.checkedMap, so three selected users read
        // "(3)".
        if(!frag_type.equals("chat_userlist")){
            TextView count = (TextView) activity.findViewById(R.id.tv_talklist_chat_count);
            count.setText("(" + cm.checkedMap.size() + ")");

        }

    }

    // Appends a placeholder row with id "tmp_talklist". In "talklist" mode, getView drops such a
    // row from the list when it is drawn, and notifies the list after that layout.
    public void addItems() {
        // Following the argument order processFinish uses, the id and type are both tmp_talklist
        // and the name slot receives frag_type. The remaining slots reuse the scratch fields left
        // by the last parse.
        listArray.add(new AlrimDataModel("tmp_talklist", "tmp_talklist", lect_class, frag_type,
                "1", count, "", install_fg, comment, "123", filename, grade, part_name));

        setDataChanged();
    }

    // Only the list reference changes. The selection arrays keep their old length; only the
    // constructor and processFinish resize them.
    public void swapItems(ArrayList<AlrimDataModel> changedItems) {
        this.listArray = changedItems;
        setDataChanged();
    }

    // Returns this adapter's live array; empty strings mark unselected positions.
    public String[] getCheckedId() {
        return checked_id;
    }
    // Returns this adapter's live array, like getCheckedId. Entries are a row type such as USER,
    // or empty where the row is unselected.
    public String[] getCheckedType() {
        return checked_type;
    }

    // Selects every row that is of type USER, whose install flag is not no-install and whose id is
    // not the signed-in user's. It fills the per-position arrays and cm.checkedMap for those rows,
    // leaves all other rows as they were, then updates the header count and redraws so the
    // checkboxes follow checked[].
    public void setCheckedAll() {
        for(int i = 0; i < this.listArray.size(); i++){
            if(!this.listArray.get(i).getInstallFlag().equals("no-install") && this.listArray.get(i).getType().equals("USER")
                    && !this.listArray.get(i).getId().equals(usr_id)) {
                this.checked[i] = true;
                this.checked_id[i] = this.listArray.get(i).getId();

                this.checked_type[i] = this.listArray.get(i).getType();
                // Keyed by id, so a user who appears in two rows is counted once in the header
                // total.
                cm.checkedMap.put(this.listArray.get(i).getId(), this.listArray.get(i).getId());
            }
        }
        TextView count = (TextView) mActivity.findViewById(R.id.tv_talklist_chat_count);
        count.setText("(" + cm.checkedMap.size() + ")");
        setDataChanged();
    }
    // Mirror of setCheckedAll over the same set of rows: clears their array slots and removes
    // their ids from cm.checkedMap. Ids selected in rows outside that set stay in the map and in
    // the count.
    public void setUnCheckedAll() {
        for(int i = 0; i < this.listArray.size(); i++){
            if(!this.listArray.get(i).getInstallFlag().equals("no-install") && this.listArray.get(i).getType().equals("USER")
                    && !this.listArray.get(i).getId().equals(usr_id)) {
                this.checked[i] = false;
                this.checked_id[i] =  "";
                this.checked_type[i] = "";
                try{
                    cm.checkedMap.remove(this.listArray.get(i).getId());
                } catch (Exception e) {

                }

            }
        }
        TextView count = (TextView) mActivity.findViewById(R.id.tv_talklist_chat_count);
        count.setText("(" + cm.checkedMap.size() + ")");
        setDataChanged();
    }

    @Override
    public int getCount() {
        return listArray.size();
    }

    @Override
    public Object getItem(int i) {
        return listArray.get(i);
    }

    // The row position itself serves as the item id.
    @Override
    public long getItemId(int id) {
        return id;
    }

    // talklist, chat_userlist and search reuse the recycled view through its ViewHolder tag. addr
    // and campus always inflate, because a position there may be a user row or a department row,
    // and the two use different layouts and holder fields. Every holder records its position,
    // which the listeners read back through getTag at event time.
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // The listener field is read into a local once per call and passed to every displayImage
        // call below.
        ImageLoadingListener imageloadingListener = this.imageLoadingListener;

        // Outside chat_userlist the activity must hold ll_talklist_check and ll_talklist_chat.
        // Their listeners are set again on every row draw, each time to the same listener objects.
        if(!frag_type.equals("chat_userlist")){
            LinearLayout ll_check = (LinearLayout) mActivity.findViewById(R.id.ll_talklist_check);
            ll_check.setOnClickListener(checkAllClickListener);

            LinearLayout ll_chat = (LinearLayout) mActivity.findViewById(R.id.ll_talklist_chat);
            ll_chat.setOnClickListener(chatClickListener);
        }

        ViewHolder holder = null;
        AlrimDataModel dataModel = listArray.get(position);

        // Chat-room rows: picture, name, last message, date, unread count and recipient count.
        if(frag_type.equals("talklist")){
            ViewHolder talkHolder;
            if (view == null) {
                inflater = LayoutInflater.from(parent.getContext());
                talkHolder = new ViewHolder();
                view = inflater.inflate(R.layout.talklist_item, parent, false);
                talkHolder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
                talkHolder.tv_name = (TextView) view.findViewById(R.id.tv_talklist_name);
                talkHolder.tv_date = (TextView) view.findViewById(R.id.tv_talklist_date);
                talkHolder.tv_message = (TextView) view.findViewById(R.id.tv_talklist_msg);
                talkHolder.tv_count = (TextView) view.findViewById(R.id.tv_talklist_count);
                talkHolder.tv_rcp_count = (TextView) view.findViewById(R.id.tv_talklist_rcp_count);

                talkHolder.iv_image.setTag(talkHolder);
                view.setTag(talkHolder);
            }
            else {
                talkHolder = (ViewHolder) view.getTag();
            }

            name = dataModel.getName();
            try{
                int name_length = 0;
                if(frag_type.equals("talklist")) {
                    name_length = 12;
                }else {
                    name_length = 18;
                }

                if(name.length() > name_length) {
                    name = name.substring(0, 16) + "..";
                }

            }catch(Exception e) {
                Log.e(TAG,"Exc : "+e);
            }
            talkHolder.tv_name.setText(name);

            // Set on every bind, so a recycled view always points its listeners at the row it
            // currently shows.
            talkHolder.position = position;

            if(dataModel.getId().equals("tmp_talklist")){
                listArray.remove(position);
                // The list is told once this layout is done, and lays its rows out again.
                parent.post(new Runnable() {
                    public void run() {
                        setDataChanged();
                    }
                });
            }


            String message = dataModel.getMessage();
            String date = dataModel.getDate();
            String count = dataModel.getCount();
            String rcp_count = dataModel.getRcpCount();

            // "no-message" and "no-date" are sentinels for absent values and are shown as blank
            // text.
            if(message.equals("no-message")) {
                message = "";
            }
            if(date.equals("no-date")) {
                date = "";
            }

            // Any talklist name over 10 characters ends as its first 10 characters plus "..". A
            // 20-character name, for example, is displayed as 12 characters.
            if(name.length() > 10) {
                name = name.substring(0, 10) + "..";
            }
            // A message of 25 characters shows its first 20 followed by "..".
            if(message.length() > 20) {
                message = message.substring(0, 20) + "..";
            }
            talkHolder.tv_message.setText(message);
            talkHolder.tv_date.setText(date);
            talkHolder.tv_name.setText(name);

            // Only the exact string "0" hides the unread badge; any other value is shown as it is.
            if(count.equals("0")) {
                talkHolder.tv_count.setVisibility(View.GONE);
            }else {
                talkHolder.tv_count.setVisibility(View.VISIBLE);
                talkHolder.tv_count.setText(count);
            }



            Log.d(TAG, "fileUrl ---------------------------------------------------------->" + dataModel.getName());
            Log.d(TAG, "fileUrl ---------------------------------------------------------->" + dataModel.getFilename());

            // A recipient count below 2 is treated as a one-to-one room showing the partner's
            // picture. A value of 2 or more shows the group icon with the number beside it, so "3"
            // gives people_icon and "3".
            if(Integer.parseInt(rcp_count) < 2) {
                talkHolder.tv_rcp_count.setVisibility(View.GONE);
                // "no-image" gets the bundled person icon; any other filename is appended to
                // profile_url and loaded.
                if(!dataModel.getFilename().equals("no-image")) {

                    String file_url = mActivity.getString(R.string.profile_url) + dataModel.getFilename();
                    // The false argument tells the image loader not to measure the view's actual
                    // size when decoding.
                    ImageAware imageAware = new ImageViewAware(talkHolder.iv_image, false);
                    imageLoader.displayImage(file_url, imageAware, options, imageloadingListener);
                }else {
                    talkHolder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.person_icon));
                }
            }else {
                talkHolder.tv_rcp_count.setText(rcp_count);
                talkHolder.tv_rcp_count.setVisibility(View.VISIBLE);
                talkHolder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.people_icon));
            }


        }
        else {
            // Binds only the name and position here; the USER block further down fills in the id,
            // grade, part name, comment and picture.
            if(frag_type.equals("chat_userlist")){
                if(view == null){

                    inflater = LayoutInflater.from(parent.getContext());
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.talk_item_userlist, parent, false);

                    holder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
                    holder.tv_id = (TextView) view.findViewById(R.id.tv_useritem_usr_id);
                    holder.tv_name = (TextView) view.findViewById(R.id.tv_useritem_name);
                    holder.tv_part_name = (TextView) view.findViewById(R.id.tv_useritem_part_name);
                    holder.tv_grade = (TextView) view.findViewById(R.id.tv_useritem_grade);
                    holder.tv_comment = (TextView) view.findViewById(R.id.tv_useritem_comment);

                    holder.iv_image.setTag(holder);
                    view.setTag(holder);

                }else {
                    holder = (ViewHolder) view.getTag();
                }

                name = dataModel.getName();

                int name_length = 0;
                if(frag_type.equals("talklist")) {
                    name_length = 12;
                }else {
                    name_length = 18;
                }

                if(name.length() > name_length) {
                    name = name.substring(0, 16) + "..";
                }

                holder.tv_name.setText(name);

                holder.position = position;

            }else if (frag_type.equals("search")) {
                if(view == null){

                    inflater = LayoutInflater.from(parent.getContext());
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.talk_item, parent, false);

                    holder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
                    holder.tv_id = (TextView) view.findViewById(R.id.tv_useritem_usr_id);
                    holder.tv_name = (TextView) view.findViewById(R.id.tv_useritem_name);
                    holder.tv_part_name = (TextView) view.findViewById(R.id.tv_useritem_part_name);
                    holder.tv_grade = (TextView) view.findViewById(R.id.tv_useritem_grade);
                    holder.tv_comment = (TextView) view.findViewById(R.id.tv_useritem_comment);
                    holder.cb_selector = (CheckBox) view.findViewById(R.id.cb_useritem_selector);


                    holder.iv_image.setTag(holder);
                    holder.cb_selector.setTag(holder);
                    view.setTag(holder);
                }
                else {
                    holder = (ViewHolder) view.getTag();
                }

                name = dataModel.getName();

                int name_length = 0;
                if(frag_type.equals("talklist")) {
                    name_length = 12;
                }else {
                    name_length = 18;
                }

                if(name.length() > name_length) {
                    name = name.substring(0, 16) + "..";
                }

                holder.tv_name.setText(name);
                holder.position = position;

            }

            else if(frag_type.equals("addr") || frag_type.equals("campus")){
                // A recycled view may come from either layout and carry a holder lacking the
                // fields needed here, so a fresh view is inflated every time for these two modes.
                inflater = LayoutInflater.from(parent.getContext());
                holder = new ViewHolder();
                part_type = dataModel.getType();


                // 사용자 이미지
                if(part_type.equals("USER")){
                    view = inflater.inflate(R.layout.talk_item, parent, false);

                    holder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
                    holder.tv_id = (TextView) view.findViewById(R.id.tv_useritem_usr_id);
                    holder.tv_name = (TextView) view.findViewById(R.id.tv_useritem_name);
                    holder.tv_part_name = (TextView) view.findViewById(R.id.tv_useritem_part_name);
                    holder.tv_grade = (TextView) view.findViewById(R.id.tv_useritem_grade);
                    holder.tv_comment = (TextView) view.findViewById(R.id.tv_useritem_comment);
                    holder.cb_selector = (CheckBox) view.findViewById(R.id.cb_useritem_selector);


                    holder.position = position;

                    name = dataModel.getName();

                    int name_length = 0;
                    if(frag_type.equals("talklist")) {
                        name_length = 12;
                    }else {
                        name_length = 18;
                    }

                    if(name.length() > name_length) {
                        name = name.substring(0, 16) + "..";
                    }

                    holder.tv_name.setText(name);

                    // The image listener and the checkbox listener find their row through these
                    // tags.
                    holder.cb_selector.setTag(holder);
                    holder.iv_image.setTag(holder);


                    // 앱 설치 여부에 따른 표시
                    if(dataModel.getInstallFlag().equals("no-install")){
                        holder.tv_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
                        holder.tv_part_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
                        if(!frag_type.equals("chat_userlist")) {
                            holder.cb_selector.setVisibility(View.GONE);
                            // In this branch frag_type is addr or campus, so the no-install check
                            // here always hides the checkbox.
                            check_is_enabled[position] = false;
                        }

                    }else {
                        check_is_enabled[position] = true;
                        if(!frag_type.equals("chat_userlist")) {
                            holder.cb_selector.setVisibility(View.VISIBLE);
                            holder.cb_selector.setChecked(this.checked[position]);
                        }
                    }
                }
                // 학과 이미지
                else{
                    // Department or part row; its holder has no checkbox, id, grade or comment
                    // fields.
                    view = inflater.inflate(R.layout.talk_pre_item, parent, false);

                    holder.ll_campus = (LinearLayout)view.findViewById(R.id.ll_campus);
                    holder.tv_univ = (TextView)view.findViewById(R.id.tv_pre_univ);
                    holder.tv_term = (TextView)view.findViewById(R.id.tv_pre_term);
                    holder.ll_name = (LinearLayout)view.findViewById(R.id.ll_item_name);
                    holder.tv_name = (TextView) view.findViewById(R.id.tv_pre_name);
                    holder.tv_class = (TextView) view.findViewById(R.id.tv_pre_class);
                    holder.tv_count = (TextView) view.findViewById(R.id.tv_pre_count);
                    holder.iv_image = (ImageView) view.findViewById(R.id.iv_pre_image);

                    holder.position = position;

                    name = dataModel.getName();

                    int name_length = 0;
                    if(frag_type.equals("talklist")) {
                        name_length = 12;
                    }else {
                        name_length = 18;
                    }

                    if(name.length() > name_length) {
                        name = name.substring(0, 16) + "..";
                    }

                    holder.tv_name.setText(name);

                    // The lecture class is shown in parentheses unless it is empty, "-" or "G". A
                    // class of "A" displays as "(A)".
                    if(!dataModel.getLectClass().equals("") && !dataModel.getLectClass().equals("-") && !dataModel.getLectClass().equals("G")){
                        holder.tv_class.setText("(" + dataModel.getLectClass() + ")");
                    }



                    // addr hides the campus block. campus shows a school label and a term, unless
                    // either value is "-" or empty, in which case the whole block is hidden.
                    if(frag_type.equals("addr")) {
                        holder.ll_campus.setVisibility(View.GONE);
                        holder.tv_univ.setVisibility(View.GONE);
                        holder.tv_term.setVisibility(View.GONE);
                    }else {
                        Log.d(TAG, "univ -->" + dataModel.getMessage());
                        Log.d(TAG, "univ -->" + dataModel.getMessage());
                        if(dataModel.getMessage().equals("-") || dataModel.getDate().equals("-")){
                            holder.ll_campus.setVisibility(View.GONE);
                            holder.tv_term.setVisibility(View.GONE);
                            holder.tv_univ.setVisibility(View.GONE);
                        }
                        else if(!dataModel.getMessage().equals("") && !dataModel.getDate().equals("")) {
                            // Only "S" and "G" map to labels. Any other code leaves tv_univ with
                            // the text the layout gives it, while the term is still filled in.
                            if (dataModel.getMessage().equals("S")) {
                                holder.tv_univ.setText(mActivity.getString(R.string.university));
                            } else if (dataModel.getMessage().equals("G")) {
                                holder.tv_univ.setText(mActivity.getString(R.string.graduate_school));
                            }
                            holder.tv_term.setText(dataModel.getDate() + mActivity.getString(R.string.campus_term));
                        }else {
                            holder.ll_campus.setVisibility(View.GONE);
                            holder.tv_univ.setVisibility(View.GONE);
                            holder.tv_term.setVisibility(View.GONE);
                        }
                    }
                }
            }

            if (dataModel.getType().equals("USER")) {
                // Copied into the holder so the checkbox listener can record the id and type
                // without looking the row up in listArray.
                holder.id = dataModel.getId();
                holder.type = dataModel.getType();

                // This runs for "search" and "chat_userlist" rows too, since those branches only
                // bind the name. A reused row starts again from the layout's colours and a shown id.
                holder.tv_name.setTextColor(mActivity.getResources().getColor(R.color.black));
                holder.tv_part_name.setTextColor(mActivity.getResources().getColor(R.color.tab_bg));
                holder.tv_id.setVisibility(View.VISIBLE);
                // Users who have not installed the app are greyed out and cannot be selected.
                // chat_userlist holders have no cb_selector, so every checkbox call here is behind
                // a mode check.
                if (dataModel.getInstallFlag().equals("no-install")) {
                    holder.tv_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
                    holder.tv_part_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
                    if(!frag_type.equals("chat_userlist")) {
                        holder.cb_selector.setVisibility(View.GONE);
                        check_is_enabled[position] = false;
                    }
                } else {
                    if(!frag_type.equals("chat_userlist")) {
                        check_is_enabled[position] = true;
                        holder.cb_selector.setVisibility(View.VISIBLE);
                        // Restores the box from checked[] for this position. On a reused search
                        // row the listener attached earlier may fire; it reads the holder, whose
                        // position and id were already updated above, so it records the same
                        // state.
                        holder.cb_selector.setChecked(this.checked[position]);
                    }
                }
                // With TALK_VIEW_USR_ID on, the id is shown in every mode unless it is "-". With
                // it off, the id is hidden in addr and shown elsewhere under the same "-" rule.
                if(cm.TALK_VIEW_USR_ID){
                    if(!dataModel.getId().equals("-")) {
                        holder.tv_id.setText(dataModel.getId());
                    }else {
                        holder.tv_id.setVisibility(View.GONE);
                    }
                }else {
                    if(frag_type.equals("addr")) {
                        holder.tv_id.setVisibility(View.GONE);
                    }else {
                        if(!dataModel.getId().equals("-")) {
                            holder.tv_id.setText(dataModel.getId());
                        }else {
                            holder.tv_id.setVisibility(View.GONE);
                        }
                    }

                }
                // A grade of "-" means none and is shown as blank; any other value is shown as it
                // is.
                if(!dataModel.getGrade().equals("-")) {
                    holder.tv_grade.setText(dataModel.getGrade());
                }else {
                    holder.tv_grade.setText("");
                }


                String part_name = dataModel.getPartName();

                // Part names and comments share a 16-character cut: 20 characters display as 16
                // plus "..".
                if(part_name.length() > 16) {
                    part_name = part_name.substring(0, 16) + "..";
                }

                holder.tv_part_name.setText(part_name);


                String comment = dataModel.getComment();
                // "no-comment" is the sentinel for an absent comment and is shown as blank.
                if(dataModel.getComment().equals("no-comment")) {
                    comment = "";
                }
                if(comment.length() > 16) {
                    comment = comment.substring(0, 16) + "..";
                }
                holder.tv_comment.setText(comment);




                // "no-image" shows the person icon, "-" leaves whatever image the view already
                // has, and any other value is loaded from profile_url plus the filename.
                if (dataModel.getFilename().equals("no-image")) {
                    holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.person_icon));
                }else if(!dataModel.getFilename().equals("-")) {

                    String file_url = mActivity.getString(R.string.profile_url) + dataModel.getFilename();
                    ImageAware imageAware = new ImageViewAware(holder.iv_image, false);
                    imageLoader.displayImage(file_url, imageAware, options, imageloadingListener);
                }

                // Looks the model up by the holder's position at click time and opens Profile with
                // that user's id and name.
                holder.iv_image.setOnClickListener(new View.OnClickListener(){
                    @Override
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
                if(!frag_type.equals("chat_userlist")) {
                    // A new listener is attached on each bind. It reads the holder from the
                    // button's tag, so it always acts on the row the view currently shows.
                    holder.cb_selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ViewHolder holder = (ViewHolder) buttonView.getTag();
                            // Keeps the per-position arrays and cm.checkedMap in step: a checked
                            // box writes the id to both, an unchecked box clears the array slots
                            // and removes the id from the map.
                            if (isChecked) {
                                checked[holder.position] = true;
                                checked_id[holder.position] = holder.id;
                                checked_type[holder.position] = holder.type;
                                cm.checkedMap.put(holder.id, holder.id);
                            } else {
                                checked[holder.position] = false;
                                checked_id[holder.position] = "";
                                checked_type[holder.position] = "";
                                try{
                                    cm.checkedMap.remove(holder.id);
                                } catch(Exception e) {

                                }

                            }
                            // Updates the header count in this activity and, when
                            // TalkFragment.talklist_chat_count is set, the count view inside it as
                            // well.
                            TextView count = (TextView) mActivity.findViewById(R.id.tv_talklist_chat_count);
                            count.setText("(" + cm.checkedMap.size() + ")");

                            // talklist_chat_count is a static field on TalkFragment; when it holds
                            // a view, that view's own tv_talklist_chat_count shows the same
                            // number.
                            if(TalkFragment.talklist_chat_count != null){
                                TextView activity_count = (TextView) TalkFragment.talklist_chat_count.findViewById(R.id.tv_talklist_chat_count);
                                activity_count.setText("(" + cm.checkedMap.size() + ")");
                            }

                            // The box already holds this value, so CompoundButton makes no change
                            // and no second callback fires.
                            holder.cb_selector.setChecked(checked[holder.position]);
                        }
                    });
                }

            }else {
                // BEFORE_PART rows act as a header: the campus block and the count are hidden, and
                // the name is aligned to the bottom at size 20.
                if(dataModel.getType().equals("BEFORE_PART")){
                    holder.ll_campus.setVisibility(View.GONE);
                    holder.tv_univ.setVisibility(View.GONE);
                    holder.tv_term.setVisibility(View.GONE);

                    holder.tv_count.setVisibility(View.GONE);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.BOTTOM;
                    holder.tv_name.setLayoutParams(params);
                    holder.tv_name.setTextSize(20);

                }


                // Rows of type PART_MY get the green folder icon in place of the layout's default
                // image.
                if(dataModel.getType().equals("PART_MY")){
                    holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.folder_green_icon));
                }


                // With TALK_VIEW_PART_COUNT on, a count of "no" or "0" is hidden and any other
                // value is displayed. With it off, the count is always hidden and the name block
                // gets a 5-pixel top margin.
                if(cm.TALK_VIEW_PART_COUNT){
                    if(dataModel.getCount().equals("no") || dataModel.getCount().equals("0")){
                        holder.tv_count.setVisibility(View.GONE);
                    }else {
                        holder.tv_count.setText(dataModel.getCount());
                    }
                }else {
                    try{
                        holder.tv_count.setVisibility(View.GONE);
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // setMargins takes pixels, so the gap does not scale with screen density.
                        lparams.setMargins(0, 5, 0, 0);
                        holder.ll_name.setLayoutParams(lparams);
                    } catch (Exception e) {
                        Log.d(TAG, "exception e ---> " + e);
                        if(holder.tv_count == null){
                            holder.tv_part_name.setTextSize(18);
                            holder.tv_part_name.setTypeface(null, Typeface.BOLD);
                            holder.tv_part_name.setText(R.string.delete_user );
                        }
                    }

                }
            }
            // addr and campus views were inflated without a tag, so this is what lets the click
            // and long-press listeners find the holder.
            view.setTag(holder);
        }
        // Every mode gets both listeners; each listener decides from frag_type whether to act.
        view.setOnClickListener(viewClickListener);
        view.setOnLongClickListener(viewLongClickListener);

        return view;
    }
    // Reads the model at the holder's position. In addr and campus, a non-user row reloads the
    // list from the server and a user row opens Profile. In talklist the room opens and this
    // activity finishes. search and chat_userlist clicks do nothing here.
    public View.OnClickListener viewClickListener = new View.OnClickListener() {
        public void onClick(View v) { // 클릭시
            ViewHolder holder = (ViewHolder) v.getTag();
            int position = holder.position;
            AlrimDataModel model = listArray.get(position);

                if(frag_type.equals("addr")) {
                    if(!model.getType().equals("USER")){

                        String part_code = model.getId();
                        // The endpoint is chosen by mode, e.g. base_url + "talk_part_list/addr".
                        // The row's id is sent as the part code and getQue as the lecture class.
                        String mUrl = mActivity.getString(R.string.base_url) + "talk_part_list/" + frag_type;

                        // Example sequence: tapping PART_MY sets the flag and posts its own id;
                        // tapping BEFORE_PART next posts an empty code and clears the flag. A
                        // BEFORE_PART tap without the flag posts its own id.
                        if (model.getType().equals("BEFORE_PART") && my_part_flag){
                            part_code = "";
                            my_part_flag = false;
                        }
                        if (model.getType().equals("PART_MY")){
                            my_part_flag = true;
                        }
                        onAsyncPost(mUrl, part_code, model.getQue());
                    }else {

                        Intent intent = new Intent(mActivity, Profile.class);
                        intent.putExtra("usr_id", model.getId());
                        intent.putExtra("name", model.getName());
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                    }
                }else if(frag_type.equals("campus")){
                    if(!model.getType().equals("USER")){
                        String mUrl = mActivity.getString(R.string.base_url) + "talk_part_list/" + frag_type;
                        onAsyncPost(mUrl, model.getId(), model.getQue());
                    }else {
                        Intent intent = new Intent(mActivity, Profile.class);
                        intent.putExtra("usr_id", model.getId());
                        intent.putExtra("name", model.getName());
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                    }

                }else if(frag_type.equals("talklist")){
                    Intent intent = new Intent(mActivity, TalkRoom.class);
                    Log.d(TAG, "model.getId() ----------------------------->" + model.getId());
                    intent.putExtra("talk_id", model.getId());
                    // Rooms with fewer than 2 recipients are titled with the partner's name;
                    // larger rooms get the group chat label.
                    if(Integer.parseInt(model.getRcpCount()) < 2){
                        intent.putExtra("name", model.getName());
                    }
                    else {
                        intent.putExtra("name", mActivity.getString(R.string.group_chat));
                    }
                    mActivity.startActivity(intent);
                    mActivity.finish();
                    // Below Jelly Bean the system fade is used; from Jelly Bean on, the app's own
                    // panel animation is used.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                    }else {
                        mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
                    }
                }
            return;
        }
    };

    // Only "talklist" rows have a long-press menu: open, recipients, notification setting, exit.
    // Showing it consumes the press, so the row's click does not follow when the finger lifts.
    public View.OnLongClickListener viewLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) { // 길게 눌렀을 때

            if(frag_type.equals("talklist")) {
                ViewHolder holder = (ViewHolder) v.getTag();
                int position = holder.position;
                final AlrimDataModel model = listArray.get(position);

                // Built once per long press and reused by the notification submenu below.
                final AlertDialog.Builder menuAlert = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
                final String[] menuList = new String[]{mActivity.getString(R.string.opt_open),
                        mActivity.getString(R.string.talk_receiverlist), mActivity.getString(R.string.talk_alrim_flag),
                        mActivity.getString(R.string.talk_exit)
                };

                final String[] alrimList = new String[]{mActivity.getString(R.string.talk_alrim_on), mActivity.getString(R.string.talk_alrim_off)};
                menuAlert.setTitle(model.getName());

                menuAlert.setItems(menuList, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Intent intent;
                        switch (item) {

                            case 0:
                                intent = new Intent(mActivity, TalkRoom.class);
                                Log.d(TAG, "model.getId() ----------------------------->" + model.getId());
                                intent.putExtra("talk_id", model.getId());
                                if (Integer.parseInt(model.getRcpCount()) < 2) {
                                    intent.putExtra("name", model.getName());
                                } else {
                                    intent.putExtra("name", mActivity.getString(R.string.group_chat));
                                }
                                mActivity.startActivity(intent);
                                mActivity.finish();
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                                } else {
                                    mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
                                }

                                break;

                            case 1:
                                intent = new Intent(mActivity, TalkUserList.class);
                                intent.putExtra("talk_id", model.getId());
                                intent.putExtra("frag_type", "chat_userlist");
                                mActivity.startActivityForResult(intent, 0);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                                }else {
                                    mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
                                }

                                break;

                            case 2:
                                // Reuses the same builder: setItems replaces the item list and its
                                // listener, and create produces a second dialog, since the first
                                // has already closed on selection.
                                menuAlert.setTitle(model.getName());
                                menuAlert.setItems(alrimList, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        String url;
                                        switch (item) {
                                            case 0:
                                                // The flag is set before posting so that
                                                // processFinish shows the alert matching the
                                                // request.
                                                option_flag = "alrim_on";
                                                url = mActivity.getString(R.string.base_url) + "talk_chat_options/alrim_on";
                                                onAsyncPost(url, model.getId(), "");
                                                break;
                                            case 1:
                                                option_flag = "alrim_off";
                                                url = mActivity.getString(R.string.base_url) + "talk_chat_options/alrim_off";
                                                onAsyncPost(url, model.getId(), "");
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                AlertDialog menuDrop = menuAlert.create();
                                menuDrop.show();
                                break;
                            case 3:
                                // Remembers the room id so that processFinish can delete it from
                                // the local database once the server confirms the exit.
                                option_flag = "exit";
                                String url = mActivity.getString(R.string.base_url) + "talk_chat_options/exit";
                                onAsyncPost(url, model.getId(), "");
                                talk_id = model.getId();
                                break;
                            default:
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
    // cm.isChecked is the select-all toggle: each tap flips between setUnCheckedAll and
    // setCheckedAll. The constructor resets it to false.
    public View.OnClickListener checkAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 전체선택 모두 체크
            if(cm.isChecked) {
                setUnCheckedAll();
                cm.isChecked = false;
            }else {
                setCheckedAll();
                cm.isChecked = true;
            }
        }
    };
    // Starts a new chat with every selected user. If none are selected, it shows an alert and
    // stays on the current screen.
    public View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 담은 채팅 클릭 이벤트
            String receive_ids = "";
            // Values are looked up as keys, which works because every put here stores an id under
            // itself. Ids "a" and "b" give "a,b,", each followed by a comma.
            for(String key : cm.checkedMap.values()){
                String id = "";
                try{
                    id = cm.checkedMap.get(key);
                }catch(Exception e){

                }
                if(!id.equals("")){
                    receive_ids += id + ",";
                }


            }
            if(receive_ids.equals("")) {

                AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(mActivity.getString(R.string.talk_receive_unchecked))
                        .setCancelable(false)
                        .setPositiveButton(mActivity.getString(R.string.confirm),
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int id){
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alert = alt_bld.create();
                alert.show();
            }else {
                // An empty talk_id together with receive_ids asks TalkRoom for a new room with
                // those users; this activity then finishes.
                Intent intent = new Intent(mActivity.getApplicationContext(), TalkRoom.class);
                intent.putExtra("talk_id", "");
                intent.putExtra("receive_ids", receive_ids);
                mActivity.startActivity(intent);
                mActivity.finish();

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                }else {
                    mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
                }

            }

        }
    };



    // Replaces any progress dialog still showing, then posts usr_id plus one of three parameter
    // sets. talklist sends talk_id; otherwise an empty lect_class sends part_code, and a non-empty
    // one sends lect_id and lect_class. The reply arrives in processFinish.
    public void onAsyncPost(String mUrl, String part_code, String lect_class){
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = cm.new TransparentProgressDialog(mActivity, R.drawable.progress);
        dialog.show();

        HashMap<String, String> mData = new HashMap<String, String>();
        mData.put("usr_id", usr_id);
        if(frag_type.equals("talklist")) {
            mData.put("talk_id", part_code);
        }else {
            if (lect_class.equals("")) {
                mData.put("part_code", part_code);
            } else {
                // A code of "-" means none: code "-" with class "A" sends lect_id "" and
                // lect_class "A".
                mData.put("lect_id", part_code.equals("-") ? "" : part_code);
                mData.put("lect_class", lect_class);
            }
        }
        asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
        asyncPost.delegate = this.asyncResponse;
        asyncPost.execute(mUrl);
    }
    // Single place that redraws the list; it is also what the posted runnable in getView calls.
    public void setDataChanged () {
        notifyDataSetChanged();
    }


    // Three outcomes. An empty reply shows an alert offering to quit or retry. In talklist mode
    // the reply answers a chat option. In every other mode the reply is an XML list that replaces
    // listArray, resets all selection arrays and redraws.
    @Override
    public void processFinish(String output) {
        Log.e(TAG, "Talklist Adapter --- output -------------------------------------------------->"+ output);
        if(!output.equals("")) {
            Commons parser = new Commons();

            if(frag_type.equals("talklist")) {
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                // After a successful exit, the room is removed from the local database, and
                // TalkFrame is reopened on its talklist slide in place of this activity.
                if(option_flag.equals("exit")) {
                    db.delete(talk_id);
                    talk_id = "";
                    Intent intent = new Intent(mActivity.getApplicationContext(), TalkFrame.class);
                    intent.putExtra("slide_toggle", "talklist");
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(0, 0);
                    mActivity.finish();
                }else if(option_flag.equals("alrim_on")){
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
                    alt_bld.setMessage(mActivity.getString(R.string.talk_alrim_on_alert))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int id){
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                } else {
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
                    alt_bld.setMessage(mActivity.getString(R.string.talk_alrim_off_alert))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int id){
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                }
            }
            else {

                try {
                    // The reply is turned into UTF-8 bytes for the DOM parser.
                    InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));

                    Document doc = parser.getDocument(stream);
                    // The list is emptied before parsing. If reading the reply fails, the screen
                    // is left with no rows and the error alert below.
                    this.listArray.clear();
                    if (this.listArray == null) {
                        listArray2 = new ArrayList<AlrimDataModel>();
                    }

                    // Tag lists span the whole document, and values are matched by index: the i-th
                    // ID, TYPE, CLASS and so on are taken as belonging to the i-th item.
                    NodeList node = doc.getElementsByTagName("neo");
                    NodeList node_item = doc.getElementsByTagName("item");
                    NodeList node_id = doc.getElementsByTagName("ID");
                    NodeList node_type = doc.getElementsByTagName("TYPE");
                    NodeList node_count = doc.getElementsByTagName("COUNT");

                    NodeList node_name = doc.getElementsByTagName("NAME");
                    NodeList node_filename = doc.getElementsByTagName("FILENAME");
                    NodeList node_comment = doc.getElementsByTagName("COMMENT");

                    NodeList node_lect_class = doc.getElementsByTagName("CLASS");
                    NodeList node_install = doc.getElementsByTagName("INSTALL_FG");
                    NodeList node_partname = doc.getElementsByTagName("PART_NAME");
                    NodeList node_grade = doc.getElementsByTagName("GRADE");
                    NodeList node_term = doc.getElementsByTagName("TERM");
                    NodeList node_univ = doc.getElementsByTagName("UNIV_TYPE");

                    NodeList node_alrim_count = doc.getElementsByTagName("ALRIM_COUNT");
                    NodeList node_talk_count = doc.getElementsByTagName("TALK_COUNT");


                    // The loop is bounded by the number of item elements, not by the length of any
                    // single tag list.
                    item_count = node_item.getLength();

                    Element root = (Element) node.item(0);
                    // Reads the "code" value from the first "neo" element, which the parse takes
                    // as the document root.
                    code = parser.getValue(root, "code");

                    for (int i = 0; i < item_count; i++) {
                        // ID, COUNT, TYPE and INSTALL_FG have no fallback, unlike the fields
                        // further down, which default when missing.
                        id = node_id.item(i).getFirstChild().getNodeValue();
                        count = node_count.item(i).getFirstChild().getNodeValue();
                        part_type = node_type.item(i).getFirstChild().getNodeValue();

                        try {
                            lect_class = node_lect_class.item(i).getFirstChild().getNodeValue();
                        }catch(Exception e){
                            lect_class = "";
                        }

                        install_fg = node_install.item(i).getFirstChild().getNodeValue();
                        // The signed-in user's own row is marked no-install, so getView greys it
                        // out without a checkbox and setCheckedAll skips it.
                        if(id.equals(usr_id)){
                            install_fg = "no-install";
                        }

                        Log.d(TAG, "install_fg --------------->" + install_fg);

                        try {
                            univ_type = node_univ.item(i).getFirstChild().getNodeValue();
                        }catch(Exception e){
                            univ_type = "";
                        }

                        try {
                            term = node_term.item(i).getFirstChild().getNodeValue();
                        }catch(Exception e){
                            term = "";
                        }
                        // Defaults when a field is missing or empty: name becomes "ERROR" and
                        // filename "no-image", which shows the person icon. The remaining optional
                        // fields default to "".
                        try {
                            name = node_name.item(i).getFirstChild().getNodeValue();
                        } catch(Exception e) {
                            name = "ERROR";
                        }
                        try {
                            filename = node_filename.item(i).getFirstChild().getNodeValue();
                        }catch(Exception e) {
                            filename = "no-image";

                        }
                        try {
                            comment = node_comment.item(i).getFirstChild().getNodeValue();
                        }catch(Exception e) {
                            comment = "";
                        }

                        try {
                            part_name = node_partname.item(i).getFirstChild().getNodeValue();
                        }catch(Exception e) {
                            part_name = "";
                        }

                        try {
                            grade = node_grade.item(i).getFirstChild().getNodeValue();
                        }catch(Exception e) {
                            grade = "";
                        }

                        // Argument order: id, type, lecture class, name, an empty slot, count,
                        // term, install flag, comment, school type, filename, grade, part name.
                        listArray.add(new AlrimDataModel(id, part_type, lect_class, name, "", count, term, install_fg, comment, univ_type, filename, grade, part_name));

                    }

                    // After each successful parse, the activity's search bar is wired to open the
                    // search dialog, and the dialog is kept in dlg so its close button can dismiss
                    // it.
                    LinearLayout layout = (LinearLayout) mActivity.findViewById(R.id.ll_talklist_all_search);
                    layout.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            dlg = createDialog();
                            dlg.show();

                        }
                    });

                } catch (IOException e1) {
                    // Raised when reading the reply fails. The list, already cleared, stays empty
                    // behind the alert.
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
                    alt_bld.setMessage(mActivity.getString(R.string.get_data_error))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int id){
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                }

                // Runs whether the parse succeeded or not, so the progress dialog never outlives
                // the reply.
                if(dialog.isShowing()){
                    dialog.dismiss();
                }

                // listArray was cleared and refilled above, so after every reply, also one with no
                // items or another code, the selection arrays are rebuilt to the new list size and
                // the list refreshed.
                checked = new Boolean[this.listArray.size()];
                checked_id = new String[this.listArray.size()];
                checked_type = new String[this.listArray.size()];
                check_is_enabled = new Boolean[this.listArray.size()];
                for (int i = 0; i < checked.length; i++) {
                    check_is_enabled[i] = false;
                    checked[i] = false;
                    checked_id[i] = "";
                    checked_type[i] = "";
                }
                setDataChanged();
            }
        }else {

            if(dialog.isShowing()){
                dialog.dismiss();
            }

            // End finishes every activity listed in cm.actList. Retry posts to talk_part_list/addr
            // with the part_type field as the code and "0" as the lecture class, so outside
            // talklist it is sent as lect_id and lect_class "0".
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(mActivity.getString(R.string.empty_output))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.end),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    for (int i = 0; i < cm.actList.size(); i++) {
                                        cm.actList.get(i).finish();
                                    }
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton(mActivity.getString(R.string.retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                    // The retry always targets the addr endpoint, whatever mode
                                    // this adapter is in.
                                    String mUrl = mActivity.getString(R.string.base_url) + "talk_part_list/addr";

                                    onAsyncPost(mUrl, part_type, "0");
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = alt_bld.create();
            alert.show();
        }
    }
    // Held in a field so the close button can dismiss the dialog; the search bar's listener
    // assigns it before calling show.
    private AlertDialog dlg;
    // Search dialog at least 80% as wide as the window's visible frame. The search button opens
    // TalkUserList in the "<mode>_search" mode with the typed text, and the dialog stays open
    // behind it.
    public AlertDialog createDialog(){
        Rect displayRectangle = new Rect();
        Window window = mActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        View innerView = mActivity.getLayoutInflater().inflate(R.layout.alert_search, null);
        // The width is truncated to whole pixels: a 1080-pixel frame gives a minimum width of 864.
        innerView.setMinimumWidth((int)(displayRectangle.width() * 0.8f));

        LinearLayout btn_search = (LinearLayout)innerView.findViewById(R.id.ll_talklist_search);
        LinearLayout btn_close = (LinearLayout)innerView.findViewById(R.id.ll_talklist_close);
        final EditText et_search = (EditText)innerView.findViewById(R.id.et_talklist_search);
        btn_search.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity.getApplicationContext(), TalkUserList.class);
                // For example, "addr" becomes "addr_search" and "campus" becomes "campus_search".
                intent.putExtra("frag_type", frag_type + "_search");
                intent.putExtra("search", et_search.getText().toString());
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
            }
        });
        btn_close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Closes the dialog held in dlg, so it only works after the caller has stored the
                // created dialog there.
                dlg.dismiss();
            }
        });
        AlertDialog.Builder ab = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
        ab.setView(innerView);



        return ab.create();
    }



    /*UNIVERSAL-IMAGE-LOADER*/
    HashSet<String> redrawn_images = new HashSet<String>();
    // redrawn_images keeps each picture URI that has already caused a list refresh, for as long as
    // the adapter lives. Only the completion callback does anything; the start, failure and cancel
    // callbacks are empty.
    public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        // Loaded pictures are replaced with a rounded-corner copy from cm.setRoundCorner, radius
        // 100, and the list is refreshed once per picture: a refresh shows it again from the
        // memory cache, which lands here again.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            // Every displayImage call here wraps an ImageView, so this cast holds.
            ImageView iv_load_image = (ImageView) view;

            iv_load_image.setImageBitmap(cm.setRoundCorner(loadedImage, 100));

            // HashSet.add returns false for a URI seen before, so a reload from the memory cache
            // rounds the picture again but does not trigger another refresh.
            if (redrawn_images.add(imageUri)) notifyDataSetChanged();

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
    /*UNIVERSAL-IMAGE-LOADER*/


    private class ViewHolder {
        /**
         * One holder type serves every layout. Only the fields found in the inflated layout are
         * set, and the rest stay null, so code must pick its fields by mode and row type.
         */
        TextView tv_name;
        TextView tv_date;
        TextView tv_message;
        TextView tv_comment;
        TextView tv_count;
        TextView tv_rcp_count;

        LinearLayout ll_campus;
        TextView tv_univ;
        TextView tv_term;
        LinearLayout ll_name;
        CheckBox cb_selector;
        TextView tv_talk_count;
        ImageView iv_image;
        /**
         * Adapter position from the most recent bind. Listeners read it at event time and look the
         * model up in listArray by it.
         */
        int position;
        String id;
        String type;

        TextView tv_part_name;
        TextView tv_grade;
        TextView tv_class;
        TextView tv_id;

    }
}
