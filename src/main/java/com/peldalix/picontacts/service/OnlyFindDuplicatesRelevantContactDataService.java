/*
 * Loads the duplicate-relevant data of every contact on the device: one Data query returns the
 * structured name, phone and email rows of all accounts, and the rows are grouped by raw contact
 * ID into ContactData objects. onHandleIntent clears the map and runs the query, and the cursor
 * walk fills the map. Both the normal path and the null-cursor path then reach
 * readingOfDataOfAllContactsCompleted. That method publishes the map's values as a new list on
 * AppManager and sends a synchronous local broadcast, so the broadcast goes out either way.
 */
package com.peldalix.picontacts.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactData;
import com.peldalix.picontacts.model.ContactEmail;
import com.peldalix.picontacts.model.ContactPhone;

import java.util.ArrayList;
import java.util.HashMap;

public class OnlyFindDuplicatesRelevantContactDataService extends IntentService {
	/**
	 * Asks for all fifteen generic data columns because the typed names read below, such as
	 * Phone.NUMBER, Phone.TYPE and Email.DATA, are aliases of these DATAn columns; getColumnIndex
	 * finds them only if they are in the projection.
	 */
	private static final String[] DATA_PROJECTION = {
		Data._ID,
		Data.RAW_CONTACT_ID,
		Data.CONTACT_ID,
		Data.MIMETYPE,
		Data.DATA1,
		Data.DATA2,
		Data.DATA3,
		Data.DATA4,
		Data.DATA5,
		Data.DATA6,
		Data.DATA7,
		Data.DATA8,
		Data.DATA9,
		Data.DATA10,
		Data.DATA11,
		Data.DATA12,
		Data.DATA13,
		Data.DATA14,
		Data.DATA15
	};

	/**
	 * The three placeholders are bound in order to the three MIME types in mDataSelectionArgs, so
	 * adding a type means adding both a placeholder and an argument.
	 */
	private static String DATA_SELECTION = Data.MIMETYPE + " IN (?, ?, ?)";
	private String[] mDataSelectionArgs = {
			StructuredName.CONTENT_ITEM_TYPE, // "vnd.android.cursor.item/name"
			Phone.CONTENT_ITEM_TYPE, // "vnd.android.cursor.item/phone_v2"
			Email.CONTENT_ITEM_TYPE // "vnd.android.cursor.item/email_v2"
	};


	private AppManager myAppManager = AppManager.getInstance();
	/**
	 * Keyed by raw contact ID, so a contact with raw contacts in several accounts gives several
	 * entries that share contactId. Each intent starts with an empty map.
	 */
	private HashMap<Long, ContactData> contactDataHM = new HashMap<Long, ContactData>();
	
	public OnlyFindDuplicatesRelevantContactDataService() {
		super("OnlyFindDuplicatesRelevantContactDataService");
	}
	
	/**
	 * The intent's extras are never read; every request does the same full scan.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A queued intent reaches this same instance, so the previous run's contacts go.
		contactDataHM.clear();
		readDataTableDataFromDatabase();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void readDataTableDataFromDatabase() {
		// A null sort order leaves row order to the provider, and the order does not matter here
		// because rows are grouped by key in a HashMap.
		Cursor dataCursor = getContentResolver().query(Data.CONTENT_URI, // The content URI of the Data table
				DATA_PROJECTION, // The original names of the columns to return for each row
				DATA_SELECTION, // Selects records to return by mimetype
				mDataSelectionArgs, // Selection arguments
				null); // Sort order

		/*
		 * Checks the cursor and starts building the list if cursor is not null
		 */
		if (null != dataCursor) {
			retrieveContactsDataFromCursor(dataCursor);
			dataCursor.close();
		}
		else {
			// the cursor is null, something is wrong
			Log.e("getContentResolver", "query() returned a null cursor");
			// With no cursor the map stays empty after the clear, so an empty list is published
			// and the broadcast still goes out.
			readingOfDataOfAllContactsCompleted();
		}
	}

	
	private void readingOfDataOfAllContactsCompleted() {
		// Assigns a fresh list instead of changing the old one, so a holder of the previous
		// reference keeps the previous results; the order follows HashMap iteration, not the
		// query.
		myAppManager.completeContactDataAlongWithAccountInfoArray = new ArrayList<ContactData>(contactDataHM.values());
		this.sendCompleteContactDataAlongWithAccountInfoLoadingBroadcast();
	}
	
	
	private void retrieveContactsDataFromCursor(Cursor dataCursor) {

		/*
		 * Goes through the resulting cursor and extract necessary details
		 * do this until cursor.moveToNext() returns false
		 */
		if (dataCursor.moveToFirst()) {
			do {
				ContactData myContData;
				
				int rawContactIDtColumnIndex = dataCursor.getColumnIndex(Data.RAW_CONTACT_ID);
				if (rawContactIDtColumnIndex != -1) {
					long tempRawContactID = dataCursor.getLong(rawContactIDtColumnIndex);
					if (contactDataHM.containsKey(tempRawContactID)) {
						myContData = contactDataHM.get(tempRawContactID);
					}
					else {
						myContData = new ContactData();
						myContData.rawContactID = tempRawContactID;
						contactDataHM.put(tempRawContactID, myContData);
					}
					
				}
				else {
					// Inside do-while, continue jumps to the moveToNext() condition, so a missing
					// column skips the row without looping forever.
					continue;
				}
				
				int contactIDColumnIndex = dataCursor.getColumnIndex(Data.CONTACT_ID);
				if (contactIDColumnIndex != -1) {
					myContData.contactId = dataCursor.getLong(contactIDColumnIndex);
				}

				int mimeTypeColumnIndex = dataCursor.getColumnIndex(Data.MIMETYPE);
				if (mimeTypeColumnIndex != -1) {
					String MIME = dataCursor.getString(mimeTypeColumnIndex);

					// A row with a null MIME type still creates its ContactData entry above but
					// adds no data to it.
					if (MIME != null) {											
						if (MIME.equals(StructuredName.CONTENT_ITEM_TYPE)) {
							// getting displayname from retrived cursor
							String temp;
							int columnIndex = dataCursor.getColumnIndex(StructuredName.DISPLAY_NAME);
							if (columnIndex != -1) {
								temp = dataCursor.getString(columnIndex);
								// Assigned even when null, and a later name row for the same raw
								// contact overwrites it.
								myContData.structuredNameObj.displayName = temp;
							}								
						}
						
						// for contact_phone table
						else if (MIME.equals(Phone.CONTENT_ITEM_TYPE)) {
							ContactPhone obj = new ContactPhone();
							String temp;
							int columnIndex = dataCursor.getColumnIndex(Phone.NUMBER);
							if (columnIndex != -1) {
								temp = dataCursor.getString(columnIndex);
								obj.number = temp;
							}
							
							columnIndex = dataCursor.getColumnIndex(Phone.TYPE);
							if (columnIndex != -1) {
								int which = dataCursor.getInt(columnIndex);
								obj.type = which;
								// The label is read only for custom types; for any other type
								// obj.label keeps whatever ContactPhone starts with.
								if (which == Phone.TYPE_CUSTOM) {
									columnIndex = dataCursor.getColumnIndex(Phone.LABEL);
									if (columnIndex != -1) {
										temp = dataCursor.getString(columnIndex);
										obj.label = temp;
									}
								}
							}
							
							columnIndex = dataCursor.getColumnIndex(Phone.IS_PRIMARY);
							if (columnIndex != -1) {
								int isPrimary = dataCursor.getInt(columnIndex);
								obj.is_Primary = isPrimary;
							}
							
							columnIndex = dataCursor.getColumnIndex(Phone.IS_SUPER_PRIMARY);
							if (columnIndex != -1) {
								int is_SuperPrimary = dataCursor.getInt(columnIndex);
								obj.is_Super_Primary = is_SuperPrimary;							
							}
							
							// Rows without a number are dropped, but the raw contact's ContactData
							// was already created, so it can end up with an empty phonesArray.
							if (obj.number != null) {
								myContData.phonesArray.add(obj);
							}
						}
						
						// for contact_email table
						else if (MIME.equals(Email.CONTENT_ITEM_TYPE)) {
							ContactEmail obj = new ContactEmail();

							String temp;
							int columnIndex = dataCursor.getColumnIndex(Email.DATA);
							if (columnIndex != -1) {
								temp = dataCursor.getString(columnIndex);
								obj.address = temp;
							}
							
							columnIndex = dataCursor.getColumnIndex(Email.TYPE);
							if (columnIndex != -1) {
								int which = dataCursor.getInt(columnIndex);
								obj.type = which;
								if (which == Email.TYPE_CUSTOM) {
									columnIndex = dataCursor.getColumnIndex(Email.LABEL);
									if (columnIndex != -1) {
										temp = dataCursor.getString(columnIndex);
										obj.label = temp;
									}
								}
							}											
							
							columnIndex = dataCursor.getColumnIndex(Email.IS_PRIMARY);
							if (columnIndex != -1) {
								int isPrimary = dataCursor.getInt(columnIndex);
								obj.is_Primary = isPrimary;
							}
							
							columnIndex = dataCursor.getColumnIndex(Email.IS_SUPER_PRIMARY);
							if (columnIndex != -1) {
								int is_SuperPrimary = dataCursor.getInt(columnIndex);
								obj.is_Super_Primary = is_SuperPrimary;							
							}
							
							// Same rule as phones: only emails with an address are kept.
							if (obj.address != null) {
								myContData.emailsArray.add(obj);
							}
						}
					}
				}
				
			} while (dataCursor.moveToNext());
		}
		
		// Runs even when moveToFirst() fails on an empty cursor, which publishes an empty list.
		this.readingOfDataOfAllContactsCompleted();
	}

	
	/**
	 * sendBroadcastSync runs the matching receivers on this worker thread before it returns, so
	 * they finish before the service moves on.
	 */
	private void sendCompleteContactDataAlongWithAccountInfoLoadingBroadcast() {
		Intent localIntent = new Intent("com.peldalix.picontacts.comcondataccinfo");
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
	}

}
