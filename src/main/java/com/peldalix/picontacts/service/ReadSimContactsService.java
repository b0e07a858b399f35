/*
 * Loads the SIM's contacts in the background and publishes them as the app's contact list. For
 * each queued intent, onHandleIntent checks the SIM state and either toasts the reason it can't
 * read the SIM or calls readContactsFromSIM. That method turns the provider's rows into
 * ContactNameAndImage entries in retrieveContactsFromCursor, then
 * contactNameAndNumberFromCursorCompleted sorts them and hands them to the UI thread. On the UI
 * thread the AppManager list is replaced, and a local broadcast is sent, but only when the
 * intent's id is not older than AppManager.contactsLoadingIntentServiceId.
 */
package com.peldalix.picontacts.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactNameAndImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ReadSimContactsService extends IntentService {
	private AppManager myAppManager = AppManager.getInstance();
	/**
	 * Set from each intent's "intentServiceID" extra, defaulting to 0, and compared with
	 * AppManager.contactsLoadingIntentServiceId so that stale loads are dropped. For example, an
	 * intent with id 3 that finishes after the counter reached 4 neither replaces the list nor
	 * broadcasts.
	 */
	private int myIntentServiceId;
	
	/**
	 * Reused across intents, which IntentService handles one at a time on a single worker thread;
	 * it is cleared at the start of every read.
	 */
	private ArrayList<ContactNameAndImage> simContactsArr = new ArrayList<ContactNameAndImage>();
	
	public ReadSimContactsService() {
		super("ReadSimContactsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		myIntentServiceId = intent.getIntExtra("intentServiceID", 0);
		
		TelephonyManager telephonyManager = 
	            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		
		// An unknown state still attempts the read; if the query fails, the catch in
		// readContactsFromSIM publishes an empty list.
		if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
				|| telephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
			readContactsFromSIM();
		} else {
			String reason = "";
			if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				reason = getResources().getString(R.string.sim_state_absent);
			} else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_NETWORK_LOCKED) {
				reason = getResources().getString(R.string.sim_state_network_locked);
			}
			else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
				reason = getResources().getString(R.string.sim_state_pin_required);
			}
			else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
				reason = getResources().getString(R.string.sim_state_puk_required);
			}
			
			// Nothing is published or broadcast on this branch, so the shared list keeps its
			// previous contents.
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// IntentService stops itself once every queued intent is handled, so these flags are reset
		// only after the last pending load.
		AppManager.isDataLoadingInProgress = false;
		AppManager.lastLoadedDataOfAccount = null;
	}
	
	private void readContactsFromSIM() {
		try {
			Uri simUri = Uri.parse("content://icc/adn");
			// A null projection returns every column the provider offers; a null cursor is handled
			// in retrieveContactsFromCursor.
			Cursor cursorSim = getContentResolver().query(simUri, null, null, null, null);
			retrieveContactsFromCursor(cursorSim);
		} catch(Exception e) {
			// Any failure, including a non-numeric _id, publishes an empty list, on the UI thread and
			// only for the newest load as usual, and still broadcasts so the UI drops stale entries.
			simContactsArr.clear();
			contactNameAndNumberFromCursorCompleted();
		}
	}
	
	private void addContactInSIM() {
		try {
			Uri simUri = Uri.parse("content://icc/adn");
			ContentValues values = new ContentValues();  
			values.put("tag", "Test Contact A");
			values.put("number", "0000000001");
			getContentResolver().insert(simUri, values);
		} catch(Exception e) {

		}
	}
	
	private void deleteContactFromSIM() {
		try {
			Uri simUri = Uri.parse("content://icc/adn");
			String where = "tag='newc' AND number='121212'";
			getContentResolver().delete(simUri, where, null);
		} catch(Exception e) {

		}
	}
	
	private void updateContactInSIM() {
		Uri simUri = Uri.parse("content://icc/adn");
		ContentValues values = new ContentValues();  
		values.put("tag","Test Contact B");  // old tag
		values.put("number","0000000002");  // old number
		values.put("newTag","Fred");         // new tag  
		values.put("newNumber","10000");     // new number
		getContentResolver().update(simUri, values, null, null);
	}
	
	private void contactNameAndNumberFromCursorCompleted() {

		// Sorts case-insensitively by original name; if either name is null, the caught
		// NullPointerException leaves the result at 0, so the pair counts as equal.
		Collections.sort(simContactsArr, new Comparator<ContactNameAndImage>() {
			public int compare(ContactNameAndImage contact1, ContactNameAndImage contact2) {
				int result = 0;
				try {
					result = contact1.getOriginalName().toLowerCase().compareTo(contact2.getOriginalName().toLowerCase());
				}
				catch (NullPointerException e) {
		
				}
				return result;
			}
		});

		// The shared list is replaced on the UI thread, and the adapter is invalidated before the
		// clear. It gets a copy, since a queued intent refills simContactsArr meanwhile.
		final ArrayList<ContactNameAndImage> loadedSimContacts = new ArrayList<ContactNameAndImage>(simContactsArr);
		myAppManager.mainActivity.runOnUiThread(new Runnable () {
		    public void run(){
		    	// The same staleness check as in sendIntentToRefreshContactsData, repeated here
		    	// because it runs later on the UI thread.
		    	if (myIntentServiceId >= AppManager.contactsLoadingIntentServiceId) {
		    		if (myAppManager.mainActivity.myActionBarFragmentListener != null){
		    			myAppManager.mainActivity.myActionBarFragmentListener.notifyAdapterDataSetInvalidated();
		    		}
	    			myAppManager.mContactNameAndImageArray.clear();
					myAppManager.mContactNameAndImageArray.addAll(loadedSimContacts);
		    	}
		    }
		});

		sendIntentToRefreshContactsData();
	}
	
	private void retrieveContactsFromCursor(Cursor cursor) {
        simContactsArr.clear();
		// A null or empty cursor skips the loop but still publishes an empty list and broadcasts.
		if (cursor != null && cursor.moveToFirst()) {
			// Writes every row of the cursor to the log, and leaves the cursor back at its start
			// position.
			DatabaseUtils.dumpCursor(cursor);
			int nameIdx,phoneNumIdx,contactIdIdx;
			
			do{
				ContactNameAndImage myContactNameAndImage = new ContactNameAndImage();
				// A missing column leaves that field of the entry unset instead of failing.
				nameIdx = cursor.getColumnIndex("name");
				if (nameIdx != -1)
					myContactNameAndImage.setName(cursor.getString(nameIdx));
				
				phoneNumIdx = cursor.getColumnIndex("number");
				if (phoneNumIdx != -1) 
				{
					String phoneNum = cursor.getString(phoneNumIdx);
					myContactNameAndImage.phoneNumbersArr.add(phoneNum);
				}
				
				contactIdIdx = cursor.getColumnIndex("_id");
				if (contactIdIdx != -1)
				{
					String contactId = cursor.getString(contactIdIdx);
					// A null or non-numeric id makes Long.valueOf throw NumberFormatException,
					// which aborts the whole read.
					myContactNameAndImage.contactID = Long.valueOf(contactId);
				}
				
				myContactNameAndImage.isSIMContact = true;
				simContactsArr.add(myContactNameAndImage);

			} while(cursor.moveToNext());
	
		}
		
		contactNameAndNumberFromCursorCompleted();
	}
	
	private void sendIntentToRefreshContactsData(){
		if (myIntentServiceId >= AppManager.contactsLoadingIntentServiceId){
			AppManager.doWeNeedToNotifyDataSetChanged = true;
			Intent localIntent = new Intent("com.peldalix.picontacts.readnameimgocba");
			// sendBroadcastSync runs the matching receivers on this worker thread before it
			// returns.
			LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
		}
	}
}
