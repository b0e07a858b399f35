package com.peldalix.picontacts.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the SIM card's phonebook (authority icc, path adn), which Robolectric lacks: a card
 * of fixed-size slots, each a name (tag) and a number, "" when empty. Inserts fill the lowest
 * empty slot; updates and deletes find the first slot whose tag and number match. A delete's
 * where string ("tag='..' AND number='..'") is parsed, as the phone's provider does, not run as
 * SQL.
 */
public class SimPhonebookStandIn extends ContentProvider {

	private static final int CAPACITY = 250;
	private final String[][] slots = new String[CAPACITY][];

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "name", "number", "emails", "_id" });
		for (int i = 0; i < CAPACITY; i++) {
			if (slots[i] != null) {
				cursor.addRow(new Object[] { slots[i][0], slots[i][1], null, i });
			}
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String tag = valueOf(values.getAsString("tag"));
		String number = valueOf(values.getAsString("number"));
		if (tag.length() == 0 && number.length() == 0) {
			return null;
		}
		for (int i = 0; i < CAPACITY; i++) {
			if (slots[i] == null) {
				slots[i] = new String[] { tag, number };
				return Uri.withAppendedPath(uri, String.valueOf(i));
			}
		}
		return null;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int slot = find(valueOf(values.getAsString("tag")), valueOf(values.getAsString("number")));
		if (slot == -1) {
			return 0;
		}
		slots[slot] = new String[] { valueOf(values.getAsString("newTag")), valueOf(values.getAsString("newNumber")) };
		return 1;
	}

	@Override
	public synchronized int delete(Uri uri, String where, String[] whereArgs) {
		if (where == null || where.trim().length() == 0) {
			return 0;
		}
		String tag = "";
		String number = "";
		for (String token : where.split(" AND ")) {
			int equals = token.indexOf('=');
			if (equals == -1) {
				continue;
			}
			String key = token.substring(0, equals).trim();
			String value = token.substring(equals + 1).trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			if (key.equals("tag")) {
				tag = value;
			}
			else if (key.equals("number")) {
				number = value;
			}
		}
		int slot = find(tag, number);
		if (slot == -1) {
			return 0;
		}
		slots[slot] = null;
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private int find(String tag, String number) {
		for (int i = 0; i < CAPACITY; i++) {
			if (slots[i] != null && slots[i][0].equals(tag) && slots[i][1].equals(number)) {
				return i;
			}
		}
		return -1;
	}

	private static String valueOf(String value) {
		return value == null ? "" : value;
	}
}
