package com.ralbevia.tmu.extend;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

// Placeholder so the app compiles; its issue gives it its behaviour.
public class AlrimListAdapter extends BaseAdapter {

	private ArrayList<AlrimDataModel> listArray;

	public AlrimListAdapter(Activity activity, ArrayList<AlrimDataModel> arrayList, String type) {
		listArray = arrayList;
	}

	public void addItems() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void swapItems(ArrayList<AlrimDataModel> items) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public int getCount() { return listArray.size(); }

	@Override
	public Object getItem(int position) { return listArray.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		throw new UnsupportedOperationException("not written yet");
	}
}
