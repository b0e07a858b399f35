/*
 * Fetches thumbnail bytes for a set of photo data rows and decodes them into the caller's
 * ContactNameAndImage objects. loadPhotosOfTheseContacts must run before the loader is created: it
 * stores the map keyed by photo row id and builds the IN selection that onCreateLoader reads. When
 * the load finishes, each returned row is matched back to its map entry. The listener then gets a
 * bare completion signal, because the results are already in the objects the caller holds.
 */
package com.peldalix.picontacts.loader;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract.Data;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.peldalix.picontacts.model.ContactNameAndImage;

import java.util.ArrayList;
import java.util.HashMap;

public class LoaderToLoadContactPhotos implements LoaderCallbacks<Cursor>{

	private Context mContext;
	private static final String[] CONTACTS_PHOTO_PROJECTION = new String[] {
		Data._ID,
		Data.DATA15
	};
	
	private String mContactsPhotoSelection = null;
	private String[] mContactsPhotoSelectionArgs = null;
    
    private HashMap<String, ContactNameAndImage> mContactsHavingPhotosHM;
    public ContactPhotosLoaderListener mContactsPhotoListener;
    
    public interface ContactPhotosLoaderListener{
    	public void contactPhotosLoadCompleted();
    }

	public LoaderToLoadContactPhotos(Context context) {
		mContext = context;
	}
	
	/**
	 * Adds one placeholder per map value, with its argument taken from that value's photoId. For
	 * two entries the builder reaches "_id IN (? , ? , ", and the trailing replacement yields "_id
	 * IN (? , ? )".
	 */
	public void loadPhotosOfTheseContacts(HashMap<String, ContactNameAndImage> contactsHavingPhotosHM) {
		mContactsHavingPhotosHM = contactsHavingPhotosHM;
		
		mContactsPhotoSelection = Data._ID + " IN (";
		//--- creating selection as well as selection arguments
		StringBuilder selectionBuilder = new StringBuilder(mContactsPhotoSelection);
		ArrayList<String> selectionArgBuilder = new ArrayList<String>();
		
		for(ContactNameAndImage myContNameAndImg : mContactsHavingPhotosHM.values()){
			selectionBuilder.append("? , ");
			selectionArgBuilder.add(myContNameAndImg.photoId);
		}
		
		// replace the trailing ", " with the closing parenthesis; an empty map only closes the
		// list, "_id IN ()", which matches no row
		if(selectionArgBuilder.isEmpty())
			selectionBuilder.append(")");
		else
			selectionBuilder.replace(selectionBuilder.length()-2, selectionBuilder.length(), ")");
		
		mContactsPhotoSelection = selectionBuilder.toString();
		mContactsPhotoSelectionArgs = selectionArgBuilder.toArray(new String[selectionArgBuilder.size()]);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		CursorLoader cursorLoader = new CursorLoader(mContext, 
				Data.CONTENT_URI, 
				CONTACTS_PHOTO_PROJECTION, 
				mContactsPhotoSelection,
				mContactsPhotoSelectionArgs, 
				null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		retrieveContactsPhotosFromCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {}

	private void retrieveContactsPhotosFromCursor(Cursor cursor) {
		if (cursor.moveToFirst()) {
			do{
				Long dataId;
				// Reset to null on each row so that a row whose id is missing from the map never
				// writes into the previous row's object.
				ContactNameAndImage contactNameAndImg = null;
				int index=0;
				
				//--- for photo data row id---									
				index = cursor.getColumnIndex(Data._ID);
				if(index != -1){
					dataId = cursor.getLong(index);
					// The map is keyed by the id as a string, hence the conversion from the long
					// column value.
					contactNameAndImg = mContactsHavingPhotosHM.get(String.valueOf(dataId));
				}
				//--- for person thumbnail---									
				index = cursor.getColumnIndex(Data.DATA15);
				if(index != -1 && contactNameAndImg != null){
					byte[] blobArray = cursor.getBlob(index);
					// A null blob leaves the existing thumbnail untouched.
					if(blobArray != null)
						contactNameAndImg.thumbnail = BitmapFactory.decodeByteArray(blobArray, 0, blobArray.length);
				}
			
			}while(cursor.moveToNext());
		}	
		
		mContactsPhotoListener.contactPhotosLoadCompleted();
	}

}
