/*
 * Loads the name, thumbnail, phone numbers, email and postal addresses of contacts from the Data
 * table, merging each contact's many detail rows into one ContactNameAndImage.
 * initSelectionAndSelectionArgs must run first to build the selection and arguments, which
 * onCreateLoader passes along with a case-insensitive sort by display name. onLoadFinished walks
 * the cursor, groups rows by contact id in contactNameAndImageHM and hands the listener a fresh
 * list of the merged contacts.
 */
package com.peldalix.picontacts.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.peldalix.picontacts.model.ContactNameAndImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@SuppressLint("InlinedApi") 
public class LoaderToLoadDataofDeleteAllFragment implements LoaderCallbacks<Cursor> {
	/**
	 * Phone.NUMBER also serves the email and postal rows: Email.DATA and StructuredPostal.DATA
	 * name the same generic data1 column, so lookups by those names find it here.
	 */
	private static final String[] CONTACT_NAME_AND_IMAGE_PROJECTION = new String[] { 
        Data._ID,
		Data.CONTACT_ID,
		Data.LOOKUP_KEY,
		Phone.MIMETYPE,
		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
				Contacts.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME,
		Phone.NUMBER,
		Photo.DATA15
    };
	
	private Context mContext;
	
	private String CONTACT_NAME_AND_IMAGE_SELECTION = null;
	/**
	 * LinkedHashMap keeps contacts in the order their first row appears, which follows the query's
	 * sort order.
	 */
	private LinkedHashMap<Long, ContactNameAndImage> contactNameAndImageHM = new LinkedHashMap<Long, ContactNameAndImage>();
	private String[] mDataSelectionArgs;
    
	public DeleteAllContactsDataLoaderListener contactNameAndImageLoaderListener;
    
    /**
     * Kept as a field and cleared on each call, so arguments from an earlier selection never carry
     * over.
     */
    private ArrayList<String> selectionArgBuilder = new ArrayList<String>();
    
    public interface DeleteAllContactsDataLoaderListener{
    	public void contactDataLoadCompleted(ArrayList<ContactNameAndImage> dataArray);
    }
	
	public LoaderToLoadDataofDeleteAllFragment(Context context) {
		mContext = context;
	}
	
	/**
	 * The arguments must be appended in the same order as their placeholders. For example, ids [7,
	 * 9] with search "an" and loadAllContacts false give "mimetype IN (?, ?, ?, ?, ?) AND <name>
	 * LIKE ? AND contact_id IN (? , ?)", with five MIME types, then "%an%", "7" and "9". With
	 * loadAllContacts false and no id list, only the MIME filter applies.
	 */
	public void initSelectionAndSelectionArgs(ArrayList<Long> contactIDsArray, String searchText, boolean loadAllContacts, boolean filterByPhoneNumber, boolean filterByEmailAddress, boolean filterByPostalAddress){
		
		selectionArgBuilder.clear();
		
		StringBuilder selectionBuilder = new StringBuilder(Data.MIMETYPE + " IN (?, ?, ?, ?, ?)");
		selectionArgBuilder.add(StructuredName.CONTENT_ITEM_TYPE);
		selectionArgBuilder.add(Photo.CONTENT_ITEM_TYPE);
		selectionArgBuilder.add(Phone.CONTENT_ITEM_TYPE);
		selectionArgBuilder.add(Email.CONTENT_ITEM_TYPE);
		selectionArgBuilder.add(StructuredPostal.CONTENT_ITEM_TYPE);
		
		String contactsDisplayNameColumn = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
				Contacts.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME;
		
		//check for filter by text only
		if(loadAllContacts && searchText != null){ 
			selectionBuilder.append(" AND "+ contactsDisplayNameColumn + " LIKE ?");
			selectionArgBuilder.add("%" + searchText + "%");
		}
		//check for contact ids only
		else if(contactIDsArray != null){
			//check for filter by contact name also
			if(searchText != null){
				selectionBuilder.append(" AND " + contactsDisplayNameColumn + " LIKE ?");
				selectionBuilder.append(" AND " + Data.CONTACT_ID + " IN (");
				selectionArgBuilder.add("%" + searchText + "%");
			}
			//else only for contact ids
			else{
				selectionBuilder.append(" AND " + Data.CONTACT_ID + " IN (");
			}
			// Emits size-1 placeholders with separators, and the closing "?)" adds the last one,
			// so n ids give n placeholders.
			for(int i=0; i<(contactIDsArray.size() - 1); i++){
				selectionBuilder.append("? , ");
			}
			selectionBuilder.append("?)");
			
			for(Long id : contactIDsArray){
				selectionArgBuilder.add(id.toString());
			}
		}
		
		CONTACT_NAME_AND_IMAGE_SELECTION = selectionBuilder.toString();
		mDataSelectionArgs = selectionArgBuilder.toArray(new String[selectionArgBuilder.size()]);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		String contactsSortByName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
				Contacts.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME;
		// COLLATE NOCASE makes SQLite order the names without regard to case.
		String sortOrder = contactsSortByName +" COLLATE NOCASE";
		CursorLoader cursorLoader = new CursorLoader(mContext, 
				Data.CONTENT_URI, 
				CONTACT_NAME_AND_IMAGE_PROJECTION, 
				CONTACT_NAME_AND_IMAGE_SELECTION,
				mDataSelectionArgs, 
				sortOrder);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		retrieveContactNameAndImageFromCursor(cursor);	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}
	
	private void retrieveContactNameAndImageFromCursor(Cursor cursor) {
		 
		// Cleared so a reload rebuilds the merge from scratch instead of adding each detail a
		// second time.
		contactNameAndImageHM.clear();
		
		if (cursor.moveToFirst()) {
			do{
				//--- for contact id---
				int index= cursor.getColumnIndex(Data.CONTACT_ID);
				if(index != -1){
					long contactID = cursor.getLong(index);
					
					ContactNameAndImage myContNameAndImg;
					
					// A contact has one row per detail, so an existing entry is reused. For
					// example, a name row and two phone rows for contact 7 end up as one object
					// with a name and two numbers.
					if(contactNameAndImageHM.containsKey(contactID)){
						myContNameAndImg = contactNameAndImageHM.get(contactID);
					}else{
						myContNameAndImg = new ContactNameAndImage();
						myContNameAndImg.contactID = contactID;
						contactNameAndImageHM.put(contactID, myContNameAndImg);
					}
					
					//--- for contact lookup key---
					index = cursor.getColumnIndex(Data.LOOKUP_KEY);
					// Every row of a contact carries its lookup key, so each row rewrites the same
					// value.
					if(index != -1){
						myContNameAndImg.lookupKey = cursor.getString(index);
					}
					
					//---- reading name, photo, address, email, etc
					index = cursor.getColumnIndex(Data.MIMETYPE);
					if(index != -1){
						String mimeType = cursor.getString(index);
						
						//--- for person name---
						if(mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)){
							// The display name column is present on every row, but it is read only
							// from the structured-name row.
							index = cursor.getColumnIndex((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
									Contacts.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME);
							if(index != -1){
								myContNameAndImg.setName(cursor.getString(index));
							}
						}
						//--- for person thumbnail---
						else if(mimeType.equals(Photo.CONTENT_ITEM_TYPE)){
							index = cursor.getColumnIndex(Photo.DATA15);
							if(index != -1){
								byte[] blobArray = cursor.getBlob(index);
								if(blobArray != null)
									myContNameAndImg.thumbnail = BitmapFactory.decodeByteArray(blobArray, 0, blobArray.length);
							}
						}
						//--- for person phone/mobile number---
						else if(mimeType.equals(Phone.CONTENT_ITEM_TYPE)){
							String phoneNumber = null;
							index = cursor.getColumnIndex(Phone.NUMBER);
							if(index != -1){
								phoneNumber = cursor.getString(index);
							}
							
							if(phoneNumber != null){
								myContNameAndImg.phoneNumbersArr.add(phoneNumber);
							}
						}
						//--- for person email address---
						else if(mimeType.equals(Email.CONTENT_ITEM_TYPE)){
							String emailAddress = null;
							index = cursor.getColumnIndex(Email.DATA);
							if(index != -1){
								emailAddress = cursor.getString(index);
							}
							
							if(emailAddress != null){
								myContNameAndImg.emailAddressArr.add(emailAddress);
							}
						}
						//--- for person postal address---
						else if(mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)){
							String structuredPostal = null;
							index = cursor.getColumnIndex(StructuredPostal.DATA);
							if(index != -1){
								structuredPostal = cursor.getString(index);
							}
							
							if(structuredPostal != null){
								myContNameAndImg.postalAddressArr.add(structuredPostal);
							}
						}
					}				
				}
			}while(cursor.moveToNext());
		}	
		
		// The listener receives a new list of the map values in insertion order. The map itself
		// stays private and is cleared on the next load.
		contactNameAndImageLoaderListener.contactDataLoadCompleted(new ArrayList<ContactNameAndImage>(contactNameAndImageHM.values()));
	}
	
}
