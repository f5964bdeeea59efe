package com.miletec.cruzplus.serv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The service's database. Each record queue is a table of JSON texts in arrival order.
 */
public class DBHelper extends SQLiteOpenHelper {

	static final String TABLE_HS = "hs";

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_HS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HS);
		onCreate(db);
	}
}
