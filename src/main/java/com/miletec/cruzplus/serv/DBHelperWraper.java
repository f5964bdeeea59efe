package com.miletec.cruzplus.serv;

import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one database among the record queues; they lock on this object around each use.
 */
public class DBHelperWraper {

	private final DBHelper _helper;

	public DBHelperWraper(DBHelper helper) {
		_helper = helper;
	}

	SQLiteDatabase getDatabase() {
		return _helper.getWritableDatabase();
	}
}
