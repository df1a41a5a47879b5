/*
 * Binds AlrimDataModel rows into alrim_item views, choosing the fields shown and the click action
 * from the type string given at construction. Taps start AlrimHistory or MboxView for a result,
 * using request codes 4 and 2. For the "delete" type a tap first asks for confirmation, then posts
 * the delete, remembering the row in deleting. The reply returns to this adapter's processFinish,
 * which drops that row. The adapter keeps the caller's own list, so the caller's appends and this
 * class's removals act on one shared list.
 */
package com.ralbevia.tmu.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevia.tmu.R;
import com.ralbevia.tmu.activity.AlrimHistory;
import com.ralbevia.tmu.activity.Commons;
import com.ralbevia.tmu.activity.MboxView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Rows of the notice boxes (AlrimFragment) and of AlrimHistory, picked by type: a "sender" row
 * opens that sender's history, a "delete" row deletes its notice, any other row opens it in
 * MboxView. It is the delegate of its own delete request, so the reply comes to processFinish.
 */
public class AlrimListAdapter extends BaseAdapter implements Commons.AsyncResponse {

	/**
	 * The caller's list object itself, not a copy, so a remove here also changes the caller's
	 * list.
	 */
	private ArrayList<AlrimDataModel> listArray;
	Activity mActivity;
	String frag_type = "";
	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	/**
	 * The row of the pending delete, set when the user confirms and read when the reply arrives. A
	 * second confirm before the first reply overwrites it.
	 */
	AlrimDataModel deleting = null;

	public AlrimListAdapter(Activity activity, ArrayList<AlrimDataModel> arrayList, String type) {
		mActivity = activity;
		listArray = arrayList;
		frag_type = type;
	}

	// The caller has appended the next page to the list this adapter holds.
	public void addItems() {
		notifyDataSetChanged();
	}

	/**
	 * Points the adapter at another list; later removals then go to that list.
	 */
	public void swapItems(ArrayList<AlrimDataModel> items) {
		listArray = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() { return listArray.size(); }

	@Override
	public Object getItem(int position) { return listArray.get(position); }

	/**
	 * Ids are positions, so they shift whenever a row above is removed.
	 */
	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view is reused as it is, so every field, the icon's visibility and the
		// listener are set again below to clear the previous row's values.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alrim_item, parent, false);
		}
		final AlrimDataModel dataModel = listArray.get(position);

		// A sender row names the sender, with the latest title below and the count beside.
		boolean sender = frag_type.equals("sender");
		((TextView) view.findViewById(R.id.tv_alrim_title)).setText(sender ? dataModel.getName() : dataModel.getTitle());
		((TextView) view.findViewById(R.id.tv_alrim_sender)).setText(sender ? dataModel.getTitle() : dataModel.getName());
		((TextView) view.findViewById(R.id.tv_alrim_date)).setText(dataModel.getDate());
		((TextView) view.findViewById(R.id.tv_alrim_count)).setText(sender ? dataModel.getCount() : "");
		view.findViewById(R.id.iv_alrim_delete).setVisibility(frag_type.equals("delete") ? View.VISIBLE : View.GONE);

		// The listener captures this position's dataModel and is replaced whenever the view is
		// bound again, so a tap always acts on the row currently shown.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (frag_type.equals("sender")) {
					Intent intent = new Intent(mActivity, AlrimHistory.class);
					intent.putExtra("name", dataModel.getName());
					intent.putExtra("mbox_type", "history");
					// Request code 4 here and 2 for MboxView below let the host tell the two
					// returns apart.
					mActivity.startActivityForResult(intent, 4);
					mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
				} else if (frag_type.equals("delete")) {
					confirmDelete(dataModel);
				} else {
					Intent intent = new Intent(mActivity, MboxView.class);
					intent.putExtra("message_id", dataModel.getId());
					intent.putExtra("name", dataModel.getName());
					intent.putExtra("datetime", dataModel.getDatetime());
					intent.putExtra("title", dataModel.getTitle());
					intent.putExtra("message", dataModel.getMessage());
					intent.putExtra("important", dataModel.getImportant());
					intent.putExtra("file_flag", dataModel.getFilename());
					intent.putExtra("seq_id", dataModel.getSeq());
					intent.putExtra("question", dataModel.getQue());
					intent.putExtra("sender_id", dataModel.getSenderId());
					intent.putExtra("mBox_type", frag_type);
					mActivity.startActivityForResult(intent, 2);
					mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
				}
			}
		});
		return view;
	}

	// Asks first, as MboxView does, then deletes the notice on the server.
	private void confirmDelete(final AlrimDataModel dataModel) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
		alt_bld.setMessage(mActivity.getString(R.string.alrim_delete_confirm)).setCancelable(false)
				.setPositiveButton(mActivity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// deleting is set only on confirm, so Cancel leaves the pending row
						// unchanged.
						deleting = dataModel;
						HashMap<String, String> mData = new HashMap<String, String>();
						mData.put("usr_id", PreferenceManager.getDefaultSharedPreferences(mActivity).getString("usr_id", ""));
						mData.put("message_id", dataModel.getId());
						mData.put("message_date", dataModel.getDatetime());
						asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
						// The adapter, not the activity, is the delegate, so the reply reaches
						// processFinish below.
						asyncPost.delegate = AlrimListAdapter.this;
						asyncPost.execute(mActivity.getString(R.string.base_url) + "alrim_mview/delete");
						dialog.cancel();
					}
				})
				.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alt_bld.create().show();
	}

	// A deleted row leaves the list, which is also the list the screen pages on, so the next
	// offset still matches the server's.
	@Override
	public void processFinish(String output) {
		String code = "";
		try {
			// If the reply cannot be parsed into a code, code stays empty and falls to the failure
			// toast.
			Document doc = cm.getDocument(new ByteArrayInputStream(output.getBytes("utf-8")));
			code = cm.getValue((Element) doc.getElementsByTagName("neo").item(0), "code");
		} catch (UnsupportedEncodingException e) {
		}
		// Only code 00 removes the row; any other code, or none, leaves the list as it was and
		// shows common_code_01.
		if (code.equals("00")) {
			// deleting is the very object taken from this list, so remove finds that row.
			listArray.remove(deleting);
			notifyDataSetChanged();
			Toast.makeText(mActivity, mActivity.getString(R.string.alrim_delete_code_00), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mActivity, mActivity.getString(R.string.common_code_01), Toast.LENGTH_SHORT).show();
		}
	}
}
