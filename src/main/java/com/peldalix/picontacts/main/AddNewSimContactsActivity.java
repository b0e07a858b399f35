package com.peldalix.picontacts.main;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peldalix.picontacts.R;

public class AddNewSimContactsActivity extends ActionBarActivity {

	private EditText nameEditText;
	private EditText numberEditText;
	private Button okButton;
	private Button cancelButton;

	View.OnClickListener okButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Only empty fields are rejected; whitespace-only input counts as filled.
			if (nameEditText.getText().toString().length() != 0
					&& numberEditText.getText().toString().length() != 0) {
				
				addContactInSim ();
				
			} else {
				
				Toast.makeText(AddNewSimContactsActivity.this,
						getString(R.string.warning_text_fill_add_sim_contacts_feild),
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	View.OnClickListener cancelButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			finishActivity(false);
		}
	};
	
	/**
	 * Sets the Result code and finishes the activity.
	 * true result means the SIM data should reloaded again on LocalContactsFragment.
	 * */
	private void finishActivity (boolean reloadSIMContactsData) {
		
		// RESULT_OK is what makes the launching fragment reload its contacts, so it is set only
		// after a successful insert.
		if(reloadSIMContactsData) {
			
			setResult(Activity.RESULT_OK);
			
		}else {
			
			setResult(Activity.RESULT_CANCELED);
			
		}
		
		finish();
		
	}
	
	@Override
	public void onBackPressed() {
		
		// Back ends with RESULT_CANCELED, so the caller does not reload.
		super.onBackPressed();
		
		finishActivity(false);
		
	}
	
	/**
	 * Adds the name and number in the SIM contacts, if it is successfully added
	 * it will show a success Toast and finish the activity.
	 * */
	private void addContactInSim () {
		
		try {

			Uri uri = Uri.parse("content://icc/adn");
			ContentValues values = new ContentValues();
			// The values are stored under the provider's "tag" and "number" columns.
			values.put("tag", nameEditText.getText().toString());
			values.put("number", numberEditText.getText().toString());
			Uri newContactUri = getContentResolver().insert(uri, values);

			// A null URI means the provider did not add the row, so the form stays open.
			if (newContactUri != null) {
				
				Toast.makeText(AddNewSimContactsActivity.this,
						R.string.contact_added_successfully,
						Toast.LENGTH_SHORT).show();
				
				finishActivity(true);
				
			} else {
				
				Toast.makeText(AddNewSimContactsActivity.this,
						R.string.failed_to_add_new_contact,
						Toast.LENGTH_SHORT).show();
				
			}

		} 
		
		catch (Exception e) {
			
			// Any exception from the insert gets the same failure toast as a null result, and the
			// screen stays open.
			Toast.makeText(AddNewSimContactsActivity.this,
					R.string.failed_to_add_new_contact,
					Toast.LENGTH_SHORT).show();
			
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_new_sim_contact);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The listeners read the EditText fields assigned below, which is fine because clicks
		// cannot arrive until onCreate returns.
		okButton = (Button) findViewById(R.id.aasc_ok);
		okButton.setOnClickListener(okButtonListener);

		cancelButton = (Button) findViewById(R.id.aasc_cancel);
		cancelButton.setOnClickListener(cancelButtonListener);

		nameEditText = (EditText) findViewById(R.id.aasc_name);
		numberEditText = (EditText) findViewById(R.id.aasc_phone_number);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.update_sim_contacts, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_add_new_sim_contact, container, false);
			return rootView;
		}
	}
}
