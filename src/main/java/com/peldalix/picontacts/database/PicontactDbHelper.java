package com.peldalix.picontacts.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper class for the database.
 * 
 */
public class PicontactDbHelper extends SQLiteOpenHelper {

	/**
	 * Tag for identifying logs.
	 */
	private static final String TAG = "PicontactDbHelper";

	/**
	 * If you change the database schema, you must increment the database version.
	 */
	public static final int DATABASE_VERSION = 2;
	/**
	 * Changing DATABASE_VERSION runs onUpgrade, or onDowngrade when it is lowered, on existing
	 * installs, and both drop every table with its data.
	 */
	public static final String DATABASE_NAME = "Picontact.db";
	/**
	 * Database data types.
	 */
	private static final String INTEGER_TYPE = " INTEGER";
	/**
	 * Each type string starts with a space so it can follow a column name directly, e.g. "name" +
	 * " TEXT" gives "name TEXT".
	 */
	private static final String TEXT_TYPE = " TEXT";
	private static final String BLOB_TYPE = " BLOB";
	private static final String COMMA_SEP = ", ";

	/**
	 * SQL commands to create the person table.
	 */

	/*
	 * CREATE TABLE person (
	 * 
	 * _id INTEGER PRIMARY KEY,
	 * 
	 * name TEXT,
	 * 
	 * contacttype TEXT,
	 * 
	 * organization TEXT,
	 * 
	 * thumbnail BLOB,
	 * 
	 * largesizeimage BLOB,
	 * 
	 * groupsnames TEXT
	 * 
	 * )
	 */
	private static final String SQL_CREATE_TABLE_PERSON_TABLE = "CREATE TABLE " + PicontactContract.PersonTable.TABLE_NAME + " (" + PicontactContract.PersonTable._ID + INTEGER_TYPE
			+ " PRIMARY KEY" + COMMA_SEP + PicontactContract.PersonTable.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP + PicontactContract.PersonTable.COLUMN_NAME_CONTACT_TYPE + TEXT_TYPE + COMMA_SEP
			+ PicontactContract.PersonTable.COLUMN_NAME_ORGANIZATION + TEXT_TYPE + COMMA_SEP + PicontactContract.PersonTable.COLUMN_NAME_THUMBNAIL + BLOB_TYPE + COMMA_SEP
			+ PicontactContract.PersonTable.COLUMN_NAME_LARGE_SIZE_IMAGE + BLOB_TYPE + COMMA_SEP + PicontactContract.PersonTable.COLUMN_NAME_GROUPS_NAMES + TEXT_TYPE + ")";

	/**
	 * SQL command to delete the person table.
	 */
	private static final String SQL_DELETE_TABLE_PERSON_TABLE = "DROP TABLE IF EXISTS " + PicontactContract.PersonTable.TABLE_NAME;

	/**
	 * SQL commands to create the phone table.
	 */

	/*
	 * CREATE TABLE phone (
	 * 
	 * _id INTEGER PRIMARY KEY,
	 * 
	 * phonenumber TEXT,
	 * 
	 * type TEXT,
	 * 
	 * personid INTEGER,
	 * 
	 * FOREIGN KEY(personid) REFERENCES person (_id) ON DELETE CASCADE ON UPDATE CASCADE
	 * 
	 * )
	 */
	private static final String SQL_CREATE_TABLE_PHONE_TABLE = "CREATE TABLE " + PicontactContract.PhoneTable.TABLE_NAME + " (" + PicontactContract.PhoneTable._ID + INTEGER_TYPE
			+ " PRIMARY KEY" + COMMA_SEP + PicontactContract.PhoneTable.COLUMN_NAME_PHONE_NUMBER + TEXT_TYPE + COMMA_SEP + PicontactContract.PhoneTable.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP
			+ PicontactContract.PhoneTable.COLUMN_NAME_PERSON_ID + INTEGER_TYPE + COMMA_SEP + "FOREIGN KEY(" + PicontactContract.PhoneTable.COLUMN_NAME_PERSON_ID + ") REFERENCES " + PicontactContract.PersonTable.TABLE_NAME + " (" + PicontactContract.PersonTable._ID + ") "
			+ "ON DELETE CASCADE ON UPDATE CASCADE )";

	/**
	 * SQL command to delete the phone table.
	 */
	private static final String SQL_DELETE_TABLE_PHONE_TABLE = "DROP TABLE IF EXISTS " + PicontactContract.PhoneTable.TABLE_NAME;

	/**
	 * SQL commands to create the email table.
	 */

	/*
	 * CREATE TABLE email (
	 * 
	 * _id INTEGER PRIMARY KEY,
	 * 
	 * emailaddress TEXT,
	 * 
	 * type TEXT,
	 * 
	 * personid INTEGER,
	 * 
	 * FOREIGN KEY(personid) REFERENCES person (_id) ON DELETE CASCADE ON UPDATE CASCADE
	 * 
	 * )
	 */
	private static final String SQL_CREATE_TABLE_EMAIL_TABLE = "CREATE TABLE " + PicontactContract.EmailTable.TABLE_NAME + " (" + PicontactContract.EmailTable._ID + INTEGER_TYPE
			+ " PRIMARY KEY" + COMMA_SEP + PicontactContract.EmailTable.COLUMN_NAME_EMAIL_ADDRESS + TEXT_TYPE + COMMA_SEP + PicontactContract.EmailTable.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP
			+ PicontactContract.EmailTable.COLUMN_NAME_PERSON_ID + INTEGER_TYPE + COMMA_SEP + "FOREIGN KEY(" + PicontactContract.EmailTable.COLUMN_NAME_PERSON_ID + ") REFERENCES "
			+ PicontactContract.PersonTable.TABLE_NAME + " (" + PicontactContract.PersonTable._ID + ") " + "ON DELETE CASCADE ON UPDATE CASCADE )";

	/**
	 * SQL command to delete the email table.
	 */
	private static final String SQL_DELETE_TABLE_EMAIL_TABLE = "DROP TABLE IF EXISTS " + PicontactContract.EmailTable.TABLE_NAME;

	/**
	 * SQL commands to create the address table.
	 */

	/*
	 * CREATE TABLE address (
	 * 
	 * _id INTEGER PRIMARY KEY,
	 * 
	 * personaddress TEXT,
	 * 
	 * type TEXT,
	 * 
	 * personid INTEGER,
	 * 
	 * FOREIGN KEY(personid) REFERENCES person (_id) ON DELETE CASCADE ON UPDATE CASCADE
	 * 
	 * )
	 */
	private static final String SQL_CREATE_TABLE_ADDRESS_TABLE = "CREATE TABLE " + PicontactContract.AddressTable.TABLE_NAME + " (" + PicontactContract.AddressTable._ID + INTEGER_TYPE
			+ " PRIMARY KEY" + COMMA_SEP + PicontactContract.AddressTable.COLUMN_NAME_PERSON_ADDRESS + TEXT_TYPE + COMMA_SEP + PicontactContract.AddressTable.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP
			+ PicontactContract.AddressTable.COLUMN_NAME_PERSON_ID + INTEGER_TYPE + COMMA_SEP + "FOREIGN KEY(" + PicontactContract.AddressTable.COLUMN_NAME_PERSON_ID + ") REFERENCES "
			+ PicontactContract.PersonTable.TABLE_NAME + " (" + PicontactContract.PersonTable._ID + ") " + "ON DELETE CASCADE ON UPDATE CASCADE )";

	/**
	 * SQL command to delete the address table.
	 */
	private static final String SQL_DELETE_TABLE_ADDRESS_TABLE = "DROP TABLE IF EXISTS " + PicontactContract.AddressTable.TABLE_NAME;

	/**
	 * SQL commands to create the group table.
	 */

	/*
	 * CREATE TABLE "group" (
	 * 
	 * _id INTEGER PRIMARY KEY,
	 * 
	 * groupname TEXT
	 * 
	 * )
	 */
	// "group" is an SQL keyword, so the table name is quoted.
	private static final String SQL_CREATE_TABLE_GROUP_TABLE = "CREATE TABLE \"" + PicontactContract.GroupTable.TABLE_NAME + "\" (" + PicontactContract.GroupTable._ID + INTEGER_TYPE + " PRIMARY KEY"
			+ COMMA_SEP + PicontactContract.GroupTable.COLUMN_NAME_GROUP_NAME + TEXT_TYPE + ")";

	/**
	 * SQL command to delete the group table.
	 */
	private static final String SQL_DELETE_TABLE_GROUP_TABLE = "DROP TABLE IF EXISTS \"" + PicontactContract.GroupTable.TABLE_NAME + "\"";

	/**
	 * Constructor with parameters.
	 * 
	 * @param context
	 */
	public PicontactDbHelper(Context context) {
		// A null CursorFactory means the default cursor class is used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// person is created before the three tables whose personid references it.
		db.execSQL(SQL_CREATE_TABLE_PERSON_TABLE);
		db.execSQL(SQL_CREATE_TABLE_PHONE_TABLE);
		db.execSQL(SQL_CREATE_TABLE_EMAIL_TABLE);
		db.execSQL(SQL_CREATE_TABLE_ADDRESS_TABLE);
		db.execSQL(SQL_CREATE_TABLE_GROUP_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade policy is to discard the data and start over
		db.execSQL(SQL_DELETE_TABLE_PERSON_TABLE);
		// With foreign keys on, dropping person first deletes its rows, and that cascades to the
		// phone, email and address rows before those tables are dropped.
		db.execSQL(SQL_DELETE_TABLE_PHONE_TABLE);
		db.execSQL(SQL_DELETE_TABLE_EMAIL_TABLE);
		db.execSQL(SQL_DELETE_TABLE_ADDRESS_TABLE);
		db.execSQL(SQL_DELETE_TABLE_GROUP_TABLE);
		// Recreates every table empty, so an upgrade keeps no data.
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper throws on a downgrade by default; delegating to onUpgrade drops and
		// recreates the tables instead.
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfigure(SQLiteDatabase db) {
		// onConfigure runs before onCreate, onUpgrade and onOpen, so cascades are active during
		// the drops above. setForeignKeyConstraintsEnabled needs API 16, hence the lint
		// suppression.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// Foreign keys are switched on again only for writable connections; a read-only open keeps
		// whatever onConfigure set.
		if (!db.isReadOnly()) {
			// enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
}
