/*
 * Shows whether the backup file exists, with its name and the stored backup date, and lets the
 * user email it. onActivityCreated binds the views through the activity and calls refreshContents.
 * The parent pager also calls refreshContents each time this page is selected. The date comes from
 * the preference that MyContactsBackupFragment writes after a successful backup.
 */
package com.peldalix.picontacts.mycontactsbackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peldalix.picontacts.R;

import java.io.File;

public class RestoreContactsFragment extends Fragment{
	
	private TextView fileNameTV;
	private TextView backupDateTV;
	private Button emailBtn;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View restoreContactsView = inflater.inflate(
				R.layout.restore_contacts, container, false);
		
		return restoreContactsView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The views are found among the activity's views, so this fragment's view must be
		// attached. refreshContents uses these fields and must not run before this point.
		fileNameTV = (TextView)getActivity().findViewById(R.id.rc_filename);
		backupDateTV = (TextView)getActivity().findViewById(R.id.rc_backupdate);
		emailBtn = (Button)getActivity().findViewById(R.id.rc_email);
		emailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emailContactsBackup();				
			}
		});
		
		refreshContents();
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Public so the parent pager can call it when this page is selected. A missing file disables
	 * the email button and blanks both labels; a present file enables the button and fills in its
	 * name and date.
	 */
	public void refreshContents(){
		
		String fileName = "picontactsbackup.vcf";
		File file = new File(getActivity().getExternalFilesDir(null),fileName);
		
		if(file.exists()){
			emailBtn.setEnabled(true);
			fileNameTV.setText(fileName);
			// Shows an empty date if no date was ever stored, even though the file exists.
			backupDateTV.setText(readBackupDateFromSharedPreferences());
		}else{
			emailBtn.setEnabled(false);
			fileNameTV.setText("");
			backupDateTV.setText("");
		}
	}
	
	private void emailContactsBackup(){
		String fileName = "picontactsbackup.vcf";
		File file = new File(getActivity().getExternalFilesDir(null),fileName);

		// Nothing happens without the file; the button is also disabled in that case by
		// refreshContents.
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
	
	private String readBackupDateFromSharedPreferences(){
		Context context = getActivity();
		SharedPreferences sharedPref =context.getSharedPreferences(
				context.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
		
		 // Returns an empty string when no backup date has been stored.
		 String backupDate = sharedPref.getString("backupdate", "");
		 
		 return backupDate;
	}	
}
