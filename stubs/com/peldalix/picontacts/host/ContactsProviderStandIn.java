/*
 * Serves contacts reads and writes from one in-memory database. Insert, update and delete call
 * refreshContact after each write, so the derived contact columns follow the data rows.
 * notifyChange stays silent while a batch runs, so a batch sends its single notice when its
 * transaction ends.
 */
package com.peldalix.picontacts.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. An in-memory SQLite database holds raw_contacts, data, groups and one contacts row per
 * raw contact. Queries run against views with the provider's column names, so the app's
 * selections and sort orders (with their LIMIT/OFFSET) pass through as they are. Writes keep the
 * contact's display_name, photo_id and has_phone_number up to date, cascade deletes, and notify
 * ContactsContract.AUTHORITY_URI; applyBatch runs in one transaction.
 */
public class ContactsProviderStandIn extends ContentProvider {

	private static final int RAW_CONTACTS = 1, DATA = 2, GROUPS = 3, GROUPS_SUMMARY = 4, CONTACT_PHOTO = 5, CONTACTS = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "groups_summary", GROUPS_SUMMARY);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
	}
	private static final String MEMBER = "vnd.android.cursor.item/group_membership";

	private SQLiteDatabase db;
	private boolean inBatch;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder dataColumns = new StringBuilder();
				StringBuilder dataViewColumns = new StringBuilder();
				for (int i = 1; i <= 15; i++) {
					dataColumns.append(", data").append(i).append(" TEXT");
					dataViewColumns.append(", data.data").append(i).append(" AS data").append(i);
				}
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
						+ " photo_id INTEGER, has_phone_number INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
						+ " last_time_contacted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
						+ " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + dataColumns + ")");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, account_name TEXT,"
						+ " account_type TEXT, sourceid TEXT, should_sync INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE VIEW view_raw_contacts AS SELECT * FROM raw_contacts");
				db.execSQL("CREATE VIEW view_contacts AS SELECT * FROM contacts");
				db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, data.raw_contact_id AS raw_contact_id,"
						+ " raw_contacts.contact_id AS contact_id, data.mimetype AS mimetype, data.is_primary AS is_primary,"
						+ " data.is_super_primary AS is_super_primary" + dataViewColumns + ", contacts.lookup AS lookup,"
						+ " contacts.display_name AS display_name, contacts.photo_id AS photo_id,"
						+ " CASE WHEN contacts.photo_id IS NULL THEN NULL ELSE 'content://" + ContactsContract.AUTHORITY
						+ "/contacts/' || contacts._id || '/photo' END AS photo_uri,"
						+ " contacts.has_phone_number AS has_phone_number, contacts.times_contacted AS times_contacted,"
						+ " contacts.last_time_contacted AS last_time_contacted, raw_contacts.account_name AS account_name,"
						+ " raw_contacts.account_type AS account_type, NULL AS group_sourceid"
						+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
						+ " JOIN contacts ON raw_contacts.contact_id = contacts._id");
				db.execSQL("CREATE VIEW view_groups AS SELECT * FROM groups");
				db.execSQL("CREATE VIEW view_groups_summary AS SELECT groups._id AS _id, title, notes, account_name, account_type,"
						+ " deleted, (SELECT COUNT(*) FROM data WHERE data.mimetype = '" + MEMBER + "'"
						+ " AND data.data1 = groups._id) AS summ_count FROM groups");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	/**
	 * Only bare table URIs match. A URI with a row id, such as raw_contacts/5, throws here,
	 * whereas the phone's provider accepts it.
	 */
	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: return "raw_contacts";
		case DATA: return "data";
		case GROUPS: return "groups";
		case GROUPS_SUMMARY: return "groups_summary";
		case CONTACTS: return "contacts";
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = db.query("view_" + table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		values = (values == null) ? new ContentValues() : values;
		long id;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			if ((values.getAsString("account_name") == null) != (values.getAsString("account_type") == null)) {
				throw new IllegalArgumentException("account_name and account_type must be given together");
			}
			id = db.insertOrThrow("raw_contacts", "account_name", values);
			ContentValues contact = new ContentValues();
			contact.put("lookup", "0r" + id);
			long contactId = db.insertOrThrow("contacts", null, contact);
			db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[] { contactId, id });
			break;
		case DATA:
			Long rawContactId = values.getAsLong("raw_contact_id");
			if (rawContactId == null || values.getAsString("mimetype") == null || contactOf(rawContactId) == null) {
				throw new IllegalArgumentException("raw_contact_id and mimetype are required");
			}
			if (Integer.valueOf(1).equals(values.getAsInteger("is_super_primary"))) {
				values.put("is_primary", 1);
			}
			values.remove("group_sourceid");
			id = db.insertOrThrow("data", null, values);
			refreshContact(contactOf(rawContactId));
			break;
		case GROUPS:
			id = db.insertOrThrow("groups", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		ArrayList<Long> contacts = contactsOf(table, selection, selectionArgs);
		String where = "_id IN (SELECT _id FROM view_" + table + (selection == null ? "" : " WHERE " + selection) + ")";
		int count = db.update(table, values, where, selectionArgs);
		for (Long contactId : contacts) {
			refreshContact(contactId);
		}
		notifyChange();
		return count;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		ArrayList<Long> contacts = contactsOf(table, selection, selectionArgs);
		String ids = "SELECT _id FROM view_" + table + (selection == null ? "" : " WHERE " + selection);
		// Raw contacts are removed at once, together with their data rows. The phone's provider
		// only sets their deleted flag unless the caller is a sync adapter.
		if (table.equals("raw_contacts")) {
			db.delete("data", "raw_contact_id IN (" + ids + ")", selectionArgs);
		}
		else if (table.equals("groups")) {
			db.delete("data", "mimetype = '" + MEMBER + "' AND data1 IN (" + ids + ")", selectionArgs);
		}
		int count = db.delete(table, "_id IN (" + ids + ")", selectionArgs);
		db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
		for (Long contactId : contacts) {
			refreshContact(contactId);
		}
		notifyChange();
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		return applyBatch(operations);
	}

	@Override
	public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		db.beginTransaction();
		inBatch = true;
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			inBatch = false;
			db.endTransaction();
			notifyChange();
		}
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) != CONTACT_PHOTO) {
			throw new FileNotFoundException(uri.toString());
		}
		Cursor cursor = db.rawQuery("SELECT data15 FROM data WHERE _id = (SELECT photo_id FROM contacts WHERE _id = ?)",
				new String[] { uri.getPathSegments().get(1) });
		byte[] photo = cursor.moveToFirst() ? cursor.getBlob(0) : null;
		cursor.close();
		if (photo == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// each opening reads its own file, so a loader that opens the photo twice while another
		// thread opens it too never reads a half-written one
		try {
			File file = File.createTempFile("contact_photo_", null, getContext().getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			out.write(photo);
			out.close();
			ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			file.delete();
			return descriptor;
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, unlike the phone's provider, which returns the contacts MIME types.
		return null;
	}

	private void notifyChange() {
		if (!inBatch) {
			getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		}
	}

	private Long contactOf(long rawContactId) {
		Cursor cursor = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?", new String[] { String.valueOf(rawContactId) });
		Long contactId = cursor.moveToFirst() ? cursor.getLong(0) : null;
		cursor.close();
		return contactId;
	}

	// the contacts whose derived columns a write through this selection may change
	private ArrayList<Long> contactsOf(String table, String selection, String[] selectionArgs) {
		ArrayList<Long> contacts = new ArrayList<Long>();
		if (table.equals("data") || table.equals("raw_contacts")) {
			Cursor cursor = db.query(true, "view_" + table, new String[] { "contact_id" }, selection, selectionArgs, null, null, null, null);
			while (cursor.moveToNext()) {
				contacts.add(cursor.getLong(0));
			}
			cursor.close();
		}
		return contacts;
	}

	// display name from the name row (or its parts), else nickname, organization, phone, email
	private void refreshContact(Long contactId) {
		if (contactId == null) {
			return;
		}
		String[] contact = { String.valueOf(contactId) };
		String displayName = null;
		Cursor cursor = db.rawQuery("SELECT data1, TRIM(COALESCE(data4 || ' ', '') || COALESCE(data2 || ' ', '')"
				+ " || COALESCE(data5 || ' ', '') || COALESCE(data3 || ' ', '') || COALESCE(data6, ''))"
				+ " FROM view_data WHERE contact_id = ? AND mimetype = 'vnd.android.cursor.item/name' ORDER BY _id", contact);
		if (cursor.moveToFirst()) {
			displayName = (cursor.getString(0) != null && cursor.getString(0).length() != 0) ? cursor.getString(0) : cursor.getString(1);
		}
		cursor.close();
		String[] fallbacks = { "nickname", "organization", "phone_v2", "email_v2" };
		for (int i = 0; i < fallbacks.length && (displayName == null || displayName.length() == 0); i++) {
			cursor = db.rawQuery("SELECT data1 FROM view_data WHERE contact_id = ? AND mimetype = ? AND data1 IS NOT NULL ORDER BY _id",
					new String[] { contact[0], "vnd.android.cursor.item/" + fallbacks[i] });
			displayName = cursor.moveToFirst() ? cursor.getString(0) : null;
			cursor.close();
		}
		db.execSQL("UPDATE contacts SET display_name = ?,"
				+ " photo_id = (SELECT _id FROM view_data WHERE contact_id = contacts._id AND mimetype = 'vnd.android.cursor.item/photo'"
				+ " AND data15 IS NOT NULL ORDER BY is_super_primary DESC, _id LIMIT 1),"
				+ " has_phone_number = EXISTS (SELECT 1 FROM view_data WHERE contact_id = contacts._id"
				+ " AND mimetype = 'vnd.android.cursor.item/phone_v2') WHERE _id = ?",
				new Object[] { (displayName == null || displayName.length() == 0) ? null : displayName, contactId });
	}
}
