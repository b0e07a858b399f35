/*
 * Queries the contacts provider for every group not marked deleted and buckets the rows by the
 * account they belong to. A LoaderManager drives the calls: onCreateLoader builds the query, and
 * onLoadFinished hands the cursor to retrieveGroupsDataFromCursor, which rebuilds groupsDataHM and
 * then pushes it to groupsDatalistener. The listener receives the same map instance on every load,
 * so its contents are cleared and refilled in place when the next load finishes.
 */
package com.peldalix.picontacts.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Groups;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.model.ContactsGroupLoaderData;

import java.util.ArrayList;
import java.util.HashMap;

public class LoaderToLoadAllGroups implements LoaderCallbacks<Cursor>{

	private Context mContext;
	/**
	 * Columns read back for each group row; SUMMARY_COUNT is served by the summary URI that
	 * onCreateLoader queries.
	 */
	private static final String[] GROUP_CONTACTS_PROJECTION = new String[] {
		Groups._ID,
		Groups.TITLE,
		Groups.SUMMARY_COUNT,
        Groups.ACCOUNT_NAME,
        Groups.ACCOUNT_TYPE
	};
	
	/**
	 * Paired with the single argument "1", this keeps rows whose DELETED flag is anything but 1,
	 * dropping groups flagged as deleted.
	 */
	private static String GROUP_CONTACTS_SELECTION = Groups.DELETED + " != ?";
    private String[] mGroupContactsSelectionArgs = { String.valueOf(1) };
    
    /**
     * Maps an account key to that account's groups, each list in cursor order;
     * retrieveGroupsDataFromCursor forms the key.
     */
    private HashMap<String, ArrayList<ContactsGroupLoaderData>> groupsDataHM;
    
    public GroupsDataLoaderListener groupsDatalistener;
    
    public interface GroupsDataLoaderListener{
    	public void groupsDataLoadCompleted(HashMap<String, ArrayList<ContactsGroupLoaderData>> groupsData);
    	public void onLoaderReset();
    }

	public LoaderToLoadAllGroups(Context context) {
		mContext = context;
		groupsDataHM = new HashMap<String, ArrayList<ContactsGroupLoaderData>>();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		CursorLoader cursorLoader = new CursorLoader(mContext, 
				Groups.CONTENT_SUMMARY_URI, 
				GROUP_CONTACTS_PROJECTION,
				GROUP_CONTACTS_SELECTION,
				mGroupContactsSelectionArgs,
				null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		retrieveGroupsDataFromCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Forwarded only when a listener is set; with no listener the reset does nothing here.
		if(groupsDatalistener != null)
			groupsDatalistener.onLoaderReset();
	}
	
	private void sendGroupContactsDataToListener() {
		if(groupsDatalistener != null)
			groupsDatalistener.groupsDataLoadCompleted(groupsDataHM);
	}
	
	private void retrieveGroupsDataFromCursor(Cursor cursor) {
		
		// Cleared first so a reload does not append to the previous result.
		groupsDataHM.clear();
		
		// An empty cursor skips the loop, and the listener still receives the now empty map.
		if (cursor.moveToFirst()) {
			do{
				ContactsGroupLoaderData myContactsGroupData = new ContactsGroupLoaderData();
				int index=0;
				
				//--- for group id---									
				index = cursor.getColumnIndex(Groups._ID);
				// A column missing from the cursor gives -1, and the field then keeps its default
				// value.
				if(index != -1){
					myContactsGroupData.id = cursor.getLong(index);
				}
				//--- for group title---									
				index = cursor.getColumnIndex(Groups.TITLE);
				if(index != -1){
					myContactsGroupData.title = cursor.getString(index);
				}
				//--- for number of contacts in that group---									
				index = cursor.getColumnIndex(Groups.SUMMARY_COUNT);
				if(index != -1){
					myContactsGroupData.totalNumberOfContacts = cursor.getInt(index);
				}
				
				//--- for account name---									
				index = cursor.getColumnIndex(Groups.ACCOUNT_NAME);
				if(index != -1){
					myContactsGroupData.accountName = cursor.getString(index);
				}
				
				//--- for account type---									
				index = cursor.getColumnIndex(Groups.ACCOUNT_TYPE);
				if(index != -1){
					myContactsGroupData.accountType = cursor.getString(index);
				}
				
				String key=null;
				// Both account fields must be present to form a key; for example name "a" and type
				// "t" give "a|t", so all groups of one account share a list.
				if(myContactsGroupData.accountName != null && myContactsGroupData.accountType != null){
					key = myContactsGroupData.accountName + "|" + myContactsGroupData.accountType;
				}else{
					// Groups lacking either account field all fall under one localized
					// local_groups key.
					key = mContext.getString(R.string.local_groups);
				}			
				
				// The first group seen for a key creates its list, and later groups with that key
				// are appended to it.
				if(groupsDataHM.containsKey(key)){
					ArrayList<ContactsGroupLoaderData> contactsGroupDataArray = groupsDataHM.get(key);
					contactsGroupDataArray.add(myContactsGroupData);								
				}else{
					ArrayList<ContactsGroupLoaderData> contactsGroupDataArray = new ArrayList<ContactsGroupLoaderData>();
					contactsGroupDataArray.add(myContactsGroupData);
					
					groupsDataHM.put(key, contactsGroupDataArray);
				}
			
			}while(cursor.moveToNext());
		}	
		
		sendGroupContactsDataToListener();	
	}

}
