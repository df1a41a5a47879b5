package com.ralbevia.tmu.extend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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

	/** Keeps a message of a room; one already kept stays as it is. */
	public void insert(String talk_id, String msg_id, String sender_id, String sender_name, String message, String datetime) {
		ContentValues values = new ContentValues();
		values.put("msg_id", msg_id);
		values.put("talk_id", talk_id);
		values.put("sender_id", sender_id);
		values.put("sender_name", sender_name);
		values.put("message", message);
		values.put("datetime", datetime);
		getWritableDatabase().insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** A room's kept messages, oldest first, with the _id a CursorAdapter needs. */
	public Cursor select(String talk_id) {
		return getReadableDatabase().rawQuery("SELECT rowid AS _id, sender_name, message, datetime FROM message"
				+ " WHERE talk_id = ? ORDER BY CAST(msg_id AS INTEGER)", new String[]{talk_id});
	}
}
