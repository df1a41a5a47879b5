package com.ralbevia.tmu.extend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Placeholder so the app compiles; its issue gives it its behaviour.
public class TalkDBHelper extends SQLiteOpenHelper {

	public TalkDBHelper(Context context) {
		super(context, "talk.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void delete(String talk_id) {
		throw new UnsupportedOperationException("not written yet");
	}
}
