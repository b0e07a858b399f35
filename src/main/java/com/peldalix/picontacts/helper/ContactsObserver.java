package com.peldalix.picontacts.helper;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.peldalix.picontacts.main.AppManager;

/**
 * Reloads the current account's view when contacts change, at most once per threshold_time
 * milliseconds; a change inside that window is reloaded once when the window ends.
 */
public class ContactsObserver extends ContentObserver {
	
	private AppManager myAppManager = AppManager.getInstance();
	long lastTimeofCall = 0;
	long lastTimeofUpdate = 0;
	long threshold_time = 10000;
	private final Handler handler;
	private boolean isReloadPending = false;
	
	public ContactsObserver(Handler handler) {
		super(handler);
		this.handler = handler;
	}

   @Override
   public void onChange(boolean selfChange) {
	   // Goes through the two-argument form so both callbacks share one throttle.
	   onChange(selfChange, null);
   }

   @Override
   public void onChange(boolean selfChange, Uri uri) {
	   lastTimeofCall = System.currentTimeMillis();
	   // Changes inside the window are postponed to its end and reloaded once there. With 10000 ms,
	   // changes at 0 s and 12 s reload at once, ones at 4 s and 6 s reload together at 10 s. The
	   // first call always reloads, since lastTimeofUpdate starts at 0.
	   if ((lastTimeofCall - lastTimeofUpdate) >= threshold_time) {
		   reload();
	   } else if (!isReloadPending) {
		   isReloadPending = true;
		   handler.postDelayed(new Runnable() {
			   @Override
			   public void run() {
				   isReloadPending = false;
				   reload();
			   }
		   }, lastTimeofUpdate + threshold_time - lastTimeofCall);
	   }
   }

   private void reload() {
		   lastTimeofUpdate = System.currentTimeMillis();
		   // The reload touches the activity's views, so it has to run on the UI thread.
		   myAppManager.mainActivity.runOnUiThread(new Runnable(){ 
			   @Override
			   public void run() {
				   // If user is at 'SIM Contacts' account then don't update the view
				   if (myAppManager.currentSelectedAccount != null 
						   && !myAppManager.currentSelectedAccount.accountName.equals("SIM Contacts") &&
						   !myAppManager.currentSelectedAccount.accountType.equals("SIM Contacts")) {
					   int pos = myAppManager.mainActivity.accountSpinnerPos;
					   myAppManager.mainActivity.loadDataAtAccountSpinnerPosition(pos);
				   }
			   }
		   });
   }
}
