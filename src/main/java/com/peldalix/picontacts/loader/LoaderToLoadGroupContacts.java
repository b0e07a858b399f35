/*
 * Lists the contacts in one group, sorted by display name without regard to case, and collects
 * those that have a photo. setGroupId must run before the loader is created, because
 * onCreateLoader passes the arguments it sets. When the load finishes, every membership row
 * becomes a ContactNameAndImage in the list, and contacts with a photo id are also indexed by that
 * id. Both go to the listener, and the map has the same type that loadPhotosOfTheseContacts in
 * LoaderToLoadContactPhotos accepts.
 */
package com.peldalix.picontacts.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.peldalix.picontacts.model.ContactNameAndImage;

import java.util.ArrayList;
import java.util.HashMap;

public class LoaderToLoadGroupContacts implements LoaderCallbacks<Cursor>{
	private static final String[] GROUP_CONTACTS_PROJECTION = new String[] {
		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
				Contacts.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME,
		Contacts.PHOTO_ID
	};
	
	/**
	 * Each group membership is its own Data row, so matching the membership MIME type and the
	 * group row id yields one row per member contact.
	 */
	private static String GROUP_CONTACTS_SELECTION = Data.MIMETYPE + " = ? AND " + 
							GroupMembership.GROUP_ROW_ID + " = ?";
    private String[] mGroupContactsSelectionArgs = null;
    
    private Context mContext;
    /**
     * Both collections are reused across loads and passed to the listener as the same instances,
     * so they are cleared and refilled when the next load finishes.
     */
    private ArrayList<ContactNameAndImage> mContactNameAndImageArray = new ArrayList<ContactNameAndImage>();
    public GroupContactsLoaderListener mGroupContactsListener;
    private HashMap<String, ContactNameAndImage> mContactsHavingPhotosHM = new HashMap<String, ContactNameAndImage>();
    
    public interface GroupContactsLoaderListener{
    	public void groupContactsLoadCompleted(ArrayList<ContactNameAndImage> contactsDataArray,					
    			HashMap<String, ContactNameAndImage> contactsHavingPhotos);
    }

    
	public LoaderToLoadGroupContacts(Context context) {
		mContext = context;
	}
	
	
	public void setGroupId(long groupId) {
		mGroupContactsSelectionArgs = new String[] { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId) };
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		String contactsSortName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
				Contacts.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME;
		String sortOrder = contactsSortName + " COLLATE NOCASE";
		CursorLoader cursorLoader = new CursorLoader(mContext, 
				Data.CONTENT_URI, 
				GROUP_CONTACTS_PROJECTION, 
				GROUP_CONTACTS_SELECTION,
				mGroupContactsSelectionArgs, 
				sortOrder);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		retrieveContactsDataFromCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {}
	
	private void retrieveContactsDataFromCursor(Cursor cursor) {
		mContactNameAndImageArray.clear();
		mContactsHavingPhotosHM.clear();
		
		if (cursor.moveToFirst()) {
			do{
				ContactNameAndImage myConNameAndImg = new ContactNameAndImage();
				int index=0;
				
				//--- for contact name---	
				String contactsDisplayNameColumn = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
						Contacts.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME;
				index = cursor.getColumnIndex(contactsDisplayNameColumn);						
				if(index != -1){
					myConNameAndImg.setName(cursor.getString(index));
				}
				//--- for contact photo ---	
				String photoIdColumn = Contacts.PHOTO_ID;
				index = cursor.getColumnIndex(photoIdColumn);						
				if(index != -1){
					// Read as a string because the map key is a string; a contact with no photo
					// gives null and stays out of the map.
					String photoId = cursor.getString(index);
					if(photoId != null){
						myConNameAndImg.photoId = photoId;
						// If two contacts share a photo id, only the later one stays in the map,
						// while both stay in the list.
						mContactsHavingPhotosHM.put(photoId, myConNameAndImg);
					}
				}
				
				mContactNameAndImageArray.add(myConNameAndImg);
				
			}while(cursor.moveToNext());
		}	
		
		mGroupContactsListener.groupContactsLoadCompleted(mContactNameAndImageArray,mContactsHavingPhotosHM);
	}

}
