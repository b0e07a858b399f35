/*
 * Keeps calls in one in-memory SQLite table that every URI reaches as a whole; only insert sends a
 * change notice.
 */
package com.peldalix.picontacts.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Stand-in for the phone's call log provider (authority call_log, table calls), which Robolectric
 * lacks: an in-memory SQLite table, queried newest first unless another order is given.
 */
public class CallLogProviderStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
						+ " duration INTEGER, type INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT,"
						+ " new INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0, presentation INTEGER DEFAULT 1, countryiso TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = db.query("calls", projection, selection, selectionArgs, null, null,
				sortOrder == null ? CallLog.Calls.DEFAULT_SORT_ORDER : sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CallLog.Calls.CONTENT_URI);
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = db.insertOrThrow("calls", null, values);
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("calls", values, selection, selectionArgs);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("calls", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, unlike the phone's provider, which names a call log MIME type.
		return null;
	}
}
