package com.miletec.cruzplus.serv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A persistent first-in-first-out queue of JSON records, safe to use from several threads.
 */
public class RecordQueue {

	private final DBHelperWraper _db;
	private final String _table;

	private RecordQueue(DBHelperWraper db, String table) {
		_db = db;
		_table = table;
	}

	public static RecordQueue newInstanceHSRecordQueue(DBHelperWraper db) {
		return new RecordQueue(db, DBHelper.TABLE_HS);
	}

	/**
	 * Appends each element of records as one record.
	 */
	public void put(JSONArray records) throws JSONException {
		synchronized (_db) {
			SQLiteDatabase db = _db.getDatabase();
			db.beginTransaction();
			try {
				for (int i = 0; i < records.length(); i++) {
					Object record = records.get(i);
					ContentValues values = new ContentValues();
					values.put("data", record instanceof String ? JSONObject.quote((String) record) : record.toString());
					db.insert(_table, null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public int count() {
		synchronized (_db) {
			return (int) DatabaseUtils.queryNumEntries(_db.getDatabase(), _table);
		}
	}

	/**
	 * Appends up to max of the oldest records to out, oldest first, and leaves them queued.
	 */
	public void headpop(int max, JSONArray out) throws JSONException {
		synchronized (_db) {
			try (Cursor c = _db.getDatabase().query(_table, new String[] { "data" }, null, null, null, null, "id", Integer.toString(max))) {
				while (c.moveToNext()) {
					out.put(new JSONTokener(c.getString(0)).nextValue());
				}
			}
		}
	}

	/**
	 * Drops the n oldest records.
	 */
	public void delete(int n) {
		synchronized (_db) {
			_db.getDatabase().execSQL("DELETE FROM " + _table + " WHERE id IN (SELECT id FROM " + _table + " ORDER BY id LIMIT ?)",
					new Object[] { n });
		}
	}

	public void deleteAll() {
		synchronized (_db) {
			_db.getDatabase().delete(_table, null, null);
		}
	}
}
