/*
 * Lets the user pick accounts, back up their contacts and then email the backup file. onCreate
 * registers one local receiver for three actions, and onActivityCreated starts the counting
 * service. The counting broadcast makes countOfAllContactsAndAccountsComplete build a checkbox row
 * for each account in AppManager's shared map, plus one button. Pressing that button while it
 * shows the backup label sums the checked counts, shows a progress dialog with that maximum and
 * starts the backup service. Progress broadcasts move the dialog, and the completion broadcast
 * reads AppManager's result map, switches the button to emailing and stores the backup date.
 */
package com.peldalix.picontacts.mycontactsbackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.AccountDetails;
import com.peldalix.picontacts.service.BackupAllContactsAlongWithAccountInfoToVCardsService;
import com.peldalix.picontacts.service.CalculateCountOfAllContactsAndAccountsService;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class MyContactsBackupFragment extends Fragment {

	private static final String TAG = "MyContactsBackupFragment";
	/**
	 * Singleton shared with the services. It holds the account map and the backup result map that
	 * this fragment reads and updates.
	 */
	private AppManager myAppManager = AppManager.getInstance();


	/**
	 * Created anew by each showProgressDialog; the progress and dismiss helpers assume one has
	 * been created.
	 */
	private ProgressDialog backupContactsProgressDailog;
	/**
	 * Null until the count broadcast builds it. Its label also acts as the state that decides what
	 * a click does.
	 */
	private Button backupContactsBtn;

	/**
	 * One instance is registered for all three filters, so onReceive tells the actions apart.
	 */
	private ContactsDataBroadcastReceiver myContactsDataBR;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myContactsBackupView = inflater.inflate(
				R.layout.contacts_backup, container, false);
		
		return myContactsBackupView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Only starts the count; the account rows appear when the calallcontactsba broadcast
        // arrives.
        calculateCountOfAllContactsAndAccounts();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter completeContactDataAlongWithAccountInfoIntentFilter = new IntentFilter(
				"com.peldalix.picontacts.comcondataccinfo");

		IntentFilter backupContactDataProgressIntentFilter = new IntentFilter(
				"com.peldalix.picontacts.backupprogressupdateba");

		IntentFilter calculateCountOfAllContactIntentFilter = new IntentFilter(
				"com.peldalix.picontacts.calallcontactsba");

		// A single receiver is registered three times, once per filter, so one unregister in
		// onDestroy covers them all.
		myContactsDataBR = new ContactsDataBroadcastReceiver();

		// Register the BroadcastReceiver with the intent values to be matched
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				myContactsDataBR, completeContactDataAlongWithAccountInfoIntentFilter);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				myContactsDataBR,backupContactDataProgressIntentFilter);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				myContactsDataBR,calculateCountOfAllContactIntentFilter);

	}

	
	@Override
    public void onDestroy() {
        // A single unregister removes the receiver from all three filters. Broadcasts sent while
        // the screen is away are still received.
        super.onDestroy();        

        // Unregister when the fragment goes.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                myContactsDataBR);
    }



	@Override
	public void onStop() {
		super.onStop();		
	}

	// Define the Broadcast receiver
	private class ContactsDataBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only these three actions are handled; any other action is ignored.
			if (intent.getAction().equals(
					"com.peldalix.picontacts.comcondataccinfo")) {
				// runOnUiThread keeps the dialog, toast and button updates on the main thread,
				// whatever thread delivered the broadcast.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The result is reported before the dialog is dismissed; the dialog cannot
						// be cancelled by the user, so this is what closes it.
						contactsBackupOperationComplete();
						dismissBackupContactsProgressDailog();
					}
				});
			}else if(intent.getAction().equals(
					"com.peldalix.picontacts.backupprogressupdateba")){
				
				// Used directly as the dialog's progress against the contact total set in
				// startDoingContactsBackup; it is 0 when the extra is absent.
				final int progress = intent.getIntExtra("backupconts", 0);

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setProgressofBackupContactsProgressDailog(progress);
					}
				});
			}else if(intent.getAction().equals(
					"com.peldalix.picontacts.calallcontactsba")){
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						countOfAllContactsAndAccountsComplete();
					}
				});
			}
		}

			
	}

	

	
	
	/**
	 * The horizontal style shows progress out of maxcount. Making it non-cancelable leaves the
	 * completion broadcast as the only thing that closes it.
	 */
	private void showProgressDialog(String title, int initialState, int maxcount) {

		backupContactsProgressDailog = new ProgressDialog(getActivity());
		backupContactsProgressDailog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		backupContactsProgressDailog.setMessage(title);
		backupContactsProgressDailog.setCancelable(false);
		backupContactsProgressDailog.setProgress(initialState);
		backupContactsProgressDailog.setMax(maxcount);
		backupContactsProgressDailog.show();
	}

	private void setProgressofBackupContactsProgressDailog(int progress) {
		backupContactsProgressDailog.setProgress(progress);
	}

	private void dismissBackupContactsProgressDailog() {
		backupContactsProgressDailog.dismiss();
	}
	
	/**
	 * Starts the backup with no extras; contactsBackupOperationComplete later reads the outcome
	 * from AppManager's result map.
	 */
	private void loadCompleteContactsDataAlongWithAccountInfo(){
		Intent completeContactDataAlongWithAccountInfoIntent = new Intent(
				getActivity(),
				BackupAllContactsAlongWithAccountInfoToVCardsService.class);
		getActivity().startService(completeContactDataAlongWithAccountInfoIntent);
	}
	
	private void calculateCountOfAllContactsAndAccounts() {
		Intent calCountOfAllContacts = new Intent(getActivity(),CalculateCountOfAllContactsAndAccountsService.class);
		getActivity().startService(calCountOfAllContacts);
	}
	
	/**
	 * The total becomes the dialog's maximum. If a checked "All Contacts" entry is met, its count
	 * replaces the running sum and the loop stops. Otherwise the checked counts are added. With
	 * A(40) and B(25) checked, the total is 65. If A(40) comes first and a checked All
	 * Contacts(65) follows, the total is 65, not 105.
	 */
	private void startDoingContactsBackup(){
		boolean atleastOneCheckBoxIsChecked = false;
		int totalNoOfContactsToBackedUp = 0;
		for (AccountDetails accountDetail : myAppManager.contactsCountOfAllContactsAndAccountsHM
				.values()) {
			if (accountDetail.isChecked
					&& accountDetail.accountName.equals("All Contacts")) {
				atleastOneCheckBoxIsChecked = true;
				totalNoOfContactsToBackedUp = accountDetail.contactsCount;
				break;
			} else if (accountDetail.isChecked) {
				atleastOneCheckBoxIsChecked = true;
				totalNoOfContactsToBackedUp = totalNoOfContactsToBackedUp
						+ accountDetail.contactsCount;
			}
		}

		// With nothing checked, only a toast is shown and no service starts.
		if (atleastOneCheckBoxIsChecked) {
			showProgressDialog(getString(R.string.backingup), 0, totalNoOfContactsToBackedUp);
			loadCompleteContactsDataAlongWithAccountInfo();
		} else {
			// Please select atleast one account whose contacts you want to
			// back-ed up
			Toast.makeText(
					getActivity(),
					getString(R.string.please_select_atleast_one_account_whose_contacts_you_want_to_backedup),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A "bacresult" value of "true" counts as success; any other value shows the "baldesc" text as
	 * the failure toast.
	 */
	void contactsBackupOperationComplete() {

		if (myAppManager.backupContactsViaVCardServiceResult.get(
				"bacresult").equals("true")) {
			Toast.makeText(getActivity(),
					getString(R.string.contacts_successfully_backed_up),
					Toast.LENGTH_SHORT).show();
			
			// The button exists only once the account rows were built. Changing its label makes
			// the next click email the file instead of backing up again.
			if(backupContactsBtn!=null){
				backupContactsBtn.setText(getActivity().getString(R.string.email_capitalize));
			}
			
			//to latch date when the contacts were last backed up
			storeDateOfContactsBackup();
			
			
			
		} else {
			String reasonOfFailure = myAppManager.backupContactsViaVCardServiceResult
					.get("baldesc");

			Toast.makeText(getActivity(), reasonOfFailure, Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Builds one row per account in the map's iteration order, then adds the backup button at the
	 * end. dynamicViewCnt hands out ids 1, 2, 3 and so on, so the RIGHT_OF and BELOW rules can
	 * name siblings. A normal account row takes four ids: checkbox 1, icon 2, name 3, type 4, and
	 * the next row starts at 5. An "All Contacts" row takes two ids: checkbox and name.
	 */
	void countOfAllContactsAndAccountsComplete (){
		int dynamicViewCnt = 0;
		
		// The container is found among the activity's views, so this fragment's view must already
		// be attached.
		LinearLayout containerll = (LinearLayout)getActivity().findViewById(R.id.cb_container_ll);
		
		for (AccountDetails accountDetail : myAppManager.contactsCountOfAllContactsAndAccountsHM
				.values()) {
			RelativeLayout relativeLayout = new RelativeLayout(getActivity());
			RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			relativeLayout.setLayoutParams(layoutparams);
			relativeLayout.setGravity(Gravity.CENTER_VERTICAL);
			
			//-------------------------------------------------------
			dynamicViewCnt++;
			CheckBox accountCheckBox = new CheckBox(getActivity());
			final int accountCheckBoxId = dynamicViewCnt;
			accountCheckBox.setId(accountCheckBoxId);

			RelativeLayout.LayoutParams cbparams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cbparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			accountCheckBox.setLayoutParams(cbparams);

			// The tag is accountName followed by accountType. The click handler uses it as the map
			// key, so it relies on the map being keyed the same way.
			accountCheckBox.setTag(accountDetail.accountName
					+ accountDetail.accountType);
			accountCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox myCheckBox = (CheckBox) v;
					String key = (String) myCheckBox.getTag();
					AccountDetails accountDetail = myAppManager.contactsCountOfAllContactsAndAccountsHM
							.get(key);
					// Writes the checked state back into the shared AccountDetails, which
					// startDoingContactsBackup reads later.
					accountDetail.isChecked = myCheckBox.isChecked();
				}
			});

			accountCheckBox.setContentDescription(getString(R.string.select_space)
					+ accountDetail.accountName + " account to backup all its contact");

			relativeLayout.addView(accountCheckBox);
			
			//------------------------------------------------------
			ImageView accountIconIV = null;
			// Stays 0 on an "All Contacts" row, which has no icon; that is why the name is
			// anchored to the checkbox there.
			int accountIconId = 0;

			if(!accountDetail.accountName.equals("All Contacts")){				
				accountIconIV = new ImageView(getActivity());
				dynamicViewCnt++;
				accountIconId = dynamicViewCnt;
				accountIconIV.setId(accountIconId);

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.RIGHT_OF, accountCheckBoxId);
				accountIconIV.setLayoutParams(layoutParams);
				accountIconIV.setImageDrawable(accountDetail.icon);
				accountIconIV.setContentDescription(accountDetail.accountName + getString(R.string.space_account_image));

				relativeLayout.addView(accountIconIV);
			}

			//-----------------------------------------------------------------------------------------------
			dynamicViewCnt++;
			TextView accountNameTV = new TextView(getActivity());
			final int accountNameId = dynamicViewCnt;
			accountNameTV.setId(accountNameId);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The name sits right of the checkbox when there is no icon, and right of the icon
			// otherwise.
			if(accountDetail.accountName.equals("All Contacts")){
				rlp.addRule(RelativeLayout.RIGHT_OF,accountCheckBoxId);
			}else{
				rlp.addRule(RelativeLayout.RIGHT_OF, accountIconId);				
			}
			rlp.setMargins(myAppManager.conversionDpToPixels(4),
					myAppManager.conversionDpToPixels(0),
					myAppManager.conversionDpToPixels(0),
					myAppManager.conversionDpToPixels(0));
			accountNameTV.setLayoutParams(rlp);
			accountNameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			accountNameTV.setMaxLines(1);
			accountNameTV.setEllipsize(TextUtils.TruncateAt.END);
			// Shows the name with its count, e.g. "Work (12)".
			accountNameTV.setText(accountDetail.accountName + " ("+accountDetail.contactsCount+")");
			relativeLayout.addView(accountNameTV);
			
			
			TextView accountTypeTV = null;
			final int accountTypeId;
			// Only normal accounts get a second line with the type, placed under the name and
			// right of the icon.
			if (!accountDetail.accountName.equals("All Contacts")) {
				accountTypeTV = new TextView(getActivity());
				dynamicViewCnt++;
				accountTypeId = dynamicViewCnt;
				accountTypeTV.setId(accountTypeId);

				RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlp2.addRule(RelativeLayout.RIGHT_OF, accountIconId);
				rlp2.addRule(RelativeLayout.BELOW, accountNameId);
				rlp2.setMargins(myAppManager.conversionDpToPixels(4),
						myAppManager.conversionDpToPixels(0),
						myAppManager.conversionDpToPixels(0),
						myAppManager.conversionDpToPixels(0));
				accountTypeTV.setLayoutParams(rlp2);
				accountTypeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				accountTypeTV.setMaxLines(1);
				accountTypeTV.setEllipsize(TextUtils.TruncateAt.END);
				accountTypeTV.setText(accountDetail.accountType);
				relativeLayout.addView(accountTypeTV);
			}


			
			containerll.addView(relativeLayout);
		
		}
		
		// Added below all the rows. Its label starts as the backup text, and the click handler
		// compares labels to choose an action. A label matching neither does nothing.
		backupContactsBtn = new Button(getActivity());
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutparams.setMargins(myAppManager.conversionDpToPixels(20), myAppManager.conversionDpToPixels(20), 
				myAppManager.conversionDpToPixels(20), myAppManager.conversionDpToPixels(20));
		layoutparams.gravity = Gravity.CENTER_HORIZONTAL;
		backupContactsBtn.setLayoutParams(layoutparams);
		backupContactsBtn.setText(getActivity().getString(R.string.backup_my_contacts));
		backupContactsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(backupContactsBtn.getText().equals(getActivity().getString(R.string.backup_my_contacts))){
					startDoingContactsBackup();
				}else if(backupContactsBtn.getText().equals(getActivity().getString(R.string.email_capitalize))){
					emailContactsBackup();
				}
			}
		});
		containerll.addView(backupContactsBtn);		

	}

	/**
	 * Saves the current date and time, in the locale's default format, under "backupdate".
	 * RestoreContactsFragment reads that same key, and commit() writes it before returning.
	 */
	private void storeDateOfContactsBackup(){
		Context context = getActivity();
		SharedPreferences sharedPref =context.getSharedPreferences(
				context.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		DateFormat df = DateFormat.getDateTimeInstance();      
		String currentDate = df.format(new Date());      

		editor.putString("backupdate", currentDate);
		editor.commit();
	}
	
	/**
	 * Uses the same file name and folder as RestoreContactsFragment. Nothing happens if the file
	 * is missing.
	 */
	private void emailContactsBackup(){
		String fileName = "picontactsbackup.vcf";
		File file = new File(getActivity().getExternalFilesDir(null),fileName);

		if(file.exists()){
			// A send of the email type, since a mailto SENDTO carries no attachment. The recipient is
			// left to the user, and the file goes through this app's FileProvider, as mail apps
			// cannot read the app's own folder.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contacts Backup");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "I am body");
			// getUriForFile throws IllegalArgumentException unless the file lies under a path
			// configured for this authority.
			emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.peldalix.picontacts.fileprovider", file));
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
		

	}
}
