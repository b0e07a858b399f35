/*
 * Lets the user choose which of three match criteria (name, email, phone) to use for the duplicate
 * search, and whether to skip this dialog next time, all stored in the "findDupPref" preferences.
 * A row can be toggled either by tapping it or by its own checkbox; both write the same key, and a
 * missing key counts as checked, so all three start on. The Done button refuses to close while all
 * three are off; otherwise it calls back the host activity through
 * FindDuplicatesPreferencesDialogListener and dismisses itself.
 */
package com.peldalix.picontacts.findandmergeduplicatecontacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;

public class FindDuplicatesPreferencesDialog extends DialogFragment{
	/**
	 * Shown as a toast when Done is pressed with all three criteria off.
	 */
	private static final String selectAtLeastOneCheckBox = "Please select at-least one option";
	private SharedPreferences settings;
	private FindDuplicatesSettingsAdapter myFDSAdapter;
	private View findDupPrefDialogView;
	
	
	/**
	 * The host activity must implement this, because Done casts getActivity() to it without a
	 * check.
	 */
	public interface FindDuplicatesPreferencesDialogListener {
        void onFinishFindDuplicatesPreferencesDialog();
    }
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
	        findDupPrefDialogView = inflater.inflate(R.layout.find_duplicates_preference_dialog, container, false); 
	        return findDupPrefDialogView;
	    }
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		getDialog().setTitle(getResources().getString(R.string.find_dup_contacts_dialog_title));
		// The same preferences file the duplicate screen reads to decide whether to show this
		// dialog.
		settings =  getActivity().getSharedPreferences("findDupPref", Context.MODE_PRIVATE);
		ListView prefListView = (ListView)findDupPrefDialogView.findViewById(R.id.fdpd_listview);
		
		myFDSAdapter = new FindDuplicatesSettingsAdapter();
		prefListView.setAdapter(myFDSAdapter);
		prefListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SharedPreferences.Editor editor = settings.edit();
				// Row positions map to keys in the adapter's order: 0 name, 1 email, 2 phone. A
				// tap flips the stored value, and since an unset key reads as true, the first tap
				// on it writes false.
				if(position == 0){
					editor.putBoolean("matchOnNameChecked", !settings.getBoolean("matchOnNameChecked", true));
				}else if(position == 1){
					editor.putBoolean("matchOnEmailChecked", !settings.getBoolean("matchOnEmailChecked", true));
				}else if(position == 2){
					editor.putBoolean("matchOnPhoneChecked", !settings.getBoolean("matchOnPhoneChecked", true));
				}
				editor.commit();			
				// Redraws the rows, so each checkbox is rebuilt from the value just committed.
				myFDSAdapter.notifyDataSetChanged();
			}
		});
		Button doneButton = (Button)findDupPrefDialogView.findViewById(R.id.fdpd_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three false means nothing to match on, so the dialog stays open and only the
				// toast appears.
				if(!settings.getBoolean("matchOnNameChecked", true) && !settings.getBoolean("matchOnEmailChecked", true) && !settings.getBoolean("matchOnPhoneChecked", true)){
					Toast.makeText(getActivity(), selectAtLeastOneCheckBox, Toast.LENGTH_SHORT).show();
				}else{
					FindDuplicatesPreferencesDialogListener activity = (FindDuplicatesPreferencesDialogListener) getActivity();
			        activity.onFinishFindDuplicatesPreferencesDialog();
			        FindDuplicatesPreferencesDialog.this.dismiss();
				}
			}
		});
		
		// The checkbox writes two keys, always as opposites: findDupPreDialogShow is read by the
		// duplicate screen, and donotshowprefdialog restores this checkbox the next time.
		final CheckBox myCheckBox = (CheckBox)findDupPrefDialogView.findViewById(R.id.fdpd_checkbox);
		myCheckBox.setChecked(settings.getBoolean("donotshowprefdialog", false));
		myCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				 if (isChecked) {
					editor.putBoolean("findDupPreDialogShow", false);
					editor.putBoolean("donotshowprefdialog", true);
					
				  } else {
					editor.putBoolean("findDupPreDialogShow", true);
					editor.putBoolean("donotshowprefdialog", false);
				  }
				editor.commit();
			} 
        });
	}
	
	private class FindDuplicatesSettingsAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// Must match the three positions handled in getView and in the row click listener.
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			if(position == 0){
				// A new row is inflated each time, so checkbox listeners from earlier rows are
				// never carried over to this one.
				view = getActivity().getLayoutInflater().inflate(R.layout.listitem_title_substringandcheckbox, parent, false);
				
				final CheckBox myCheckBox = (CheckBox)view.findViewById(R.id.litsc_checkbox);
				myCheckBox.setChecked(settings.getBoolean("matchOnNameChecked", true));
				myCheckBox.setContentDescription(getString(R.string.find_duplicates_contacts_based_on_name));
				// Writes the same key as tapping the row, so both ways of toggling stay in step.
				myCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		            public void onCheckedChanged(CompoundButton buttonView,
	                         boolean isChecked) {
		            	SharedPreferences.Editor editor = settings.edit();
						if (isChecked) {
		            		editor.putBoolean("matchOnNameChecked", true);
						} else {
							editor.putBoolean("matchOnNameChecked", false);
						}
		            	editor.commit();
		            }  
		        });
				TextView tileTV = (TextView)view.findViewById(R.id.litsc_main_title);
				tileTV.setText(getResources().getString(R.string.duplicate_contacts));
			}
			else if(position == 1){
				view = getActivity().getLayoutInflater().inflate(R.layout.listitem_title_substringandcheckbox, parent, false);
				
				final CheckBox myCheckBox = (CheckBox)view.findViewById(R.id.litsc_checkbox);
				myCheckBox.setChecked(settings.getBoolean("matchOnEmailChecked", true));
				myCheckBox.setContentDescription(getString(R.string.find_duplicates_contacts_based_on_email));
				// Same pattern as the name row, for the email key.
				myCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		            public void onCheckedChanged(CompoundButton buttonView,
	                         boolean isChecked) {
		            	SharedPreferences.Editor editor = settings.edit();
						if (isChecked) {
							editor.putBoolean("matchOnEmailChecked", true);
						} else {
							editor.putBoolean("matchOnEmailChecked", false);
						}
		            	editor.commit();
		            }  
		        });
				TextView tileTV = (TextView)view.findViewById(R.id.litsc_main_title);
				tileTV.setText(getResources().getString(R.string.duplicate_emails));
			}
			else if(position == 2){
				view = getActivity().getLayoutInflater().inflate(R.layout.listitem_title_substringandcheckbox, parent, false);
				TextView tileTV = (TextView)view.findViewById(R.id.litsc_main_title);
				tileTV.setText(getResources().getString(R.string.duplicate_phones));
				
				final CheckBox myCheckBox = (CheckBox)view.findViewById(R.id.litsc_checkbox);
				myCheckBox.setChecked(settings.getBoolean("matchOnPhoneChecked", true));
				myCheckBox.setContentDescription(getString(R.string.find_duplicates_contacts_based_on_phone));
				// Same pattern again, for the phone key; setting the title before the checkbox
				// changes nothing in the result.
				myCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		            public void onCheckedChanged(CompoundButton buttonView,
	                         boolean isChecked) {
		            	SharedPreferences.Editor editor = settings.edit();
						if (isChecked) {
						        	editor.putBoolean("matchOnPhoneChecked", true);
						} else {
							editor.putBoolean("matchOnPhoneChecked", false);
						}
		            	editor.commit();
		            }  
		        });
			}
			return view;
		}
		
	}
}
