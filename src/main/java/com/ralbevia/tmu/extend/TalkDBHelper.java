package com.ralbevia.tmu.extend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local store of the talk rooms' messages. */
public class TalkDBHelper extends SQLiteOpenHelper {

	public TalkDBHelper(Context context) {
		super(context, "talk.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE message (msg_id TEXT PRIMARY KEY, talk_id TEXT NOT NULL, sender_id TEXT,"
				+ " sender_name TEXT, message TEXT, datetime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Drops a room's messages, as when the user leaves it. */
	public void delete(String talk_id) {
		getWritableDatabase().delete("message", "talk_id = ?", new String[]{talk_id});
	}
}
