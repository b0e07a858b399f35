/*
 * Lets the user edit a SIM contact's name and first phone number, with both fields prefilled from
 * the shared contactDetails held by the AppManager singleton. onCreate fills the two fields. The
 * OK listener checks that both are non-empty and then calls updateContactInSim, which sends the
 * old and new values through the content resolver. When at least one row changes, contactDetails
 * is rebuilt from the fields and the activity ends with RESULT_OK so the caller reloads SIM
 * contacts. Cancel and back end it with RESULT_CANCELED.
 */
package com.peldalix.picontacts.main;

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
import com.peldalix.picontacts.helper.ValueAndType;

public class UpdateSimContactActivity extends ActionBarActivity {
	/**
	 * Shared singleton whose contactDetails is both the source of the prefilled values and the
	 * place the edited values are written back to.
	 */
	private AppManager myAppManager = AppManager.getInstance();

	private Button okButton;
	private Button cancelButton;
	private EditText nameEditText;
	private EditText numberEditText;

	View.OnClickListener okButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty name or number shows a warning and leaves the screen open, so nothing
			// reaches the provider.
			if (nameEditText.getText().toString().length() == 0 || numberEditText.getText().toString().length() == 0) {
				Toast.makeText(UpdateSimContactActivity.this, getString(R.string.warning_text_fill_add_sim_contacts_feild), Toast.LENGTH_SHORT).show();
			} else {
				updateContactInSim();
			}
		}
	};

	View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishActivity(false);
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishActivity(false);
	}

	/**
	 * Maps the flag to the activity result before finishing: true gives RESULT_OK, false gives
	 * RESULT_CANCELED.
	 */
	private void finishActivity(boolean reloadSIMContactsData){
		if(reloadSIMContactsData){
			setResult(RESULT_OK);
		} else{
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_sim_contact);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		okButton = (Button)findViewById(R.id.ausc_ok);
		okButton.setOnClickListener(okButtonListener);

		cancelButton = (Button)findViewById(R.id.ausc_cancel);
		cancelButton.setOnClickListener(cancelButtonListener);

		nameEditText = (EditText)findViewById(R.id.ausc_name);
		// The name is copied only when it is non-null; setSelection puts the cursor after the last
		// character, e.g. at position 5 for "Alice".
		if(myAppManager.contactDetails.name != null){
			nameEditText.setText(myAppManager.contactDetails.name);
			nameEditText.setSelection(nameEditText.getText().length());
		}

		numberEditText = (EditText)findViewById(R.id.ausc_phone_number);
		// Only the first phone number in the list is shown and edited; an empty list leaves the
		// field blank.
		if(myAppManager.contactDetails.phoneNumbers.size() != 0){
			ValueAndType myVaT = myAppManager.contactDetails.phoneNumbers.get(0);
			numberEditText.setText(myVaT.value);
			numberEditText.setSelection(numberEditText.getText().length());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.update_sim_contact, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_update_sim_contact, container, false);
			return rootView;
		}
	}

	/**
	 * The values pair the entry's current name and first number under tag and number with the
	 * field text under newTag and newNumber; either old key is left out when contactDetails has no
	 * such value.
	 */
	private void updateContactInSim() {
		Uri simUri = Uri.parse("content://icc/adn");
		ContentValues values = new ContentValues();

		if (myAppManager.contactDetails.name != null) {
			values.put("tag", myAppManager.contactDetails.name);
		}
		if (myAppManager.contactDetails.phoneNumbers.size() != 0) {
			values.put("number", myAppManager.contactDetails.phoneNumbers.get(0).value);
		}
		values.put("newTag", nameEditText.getText().toString());
		values.put("newNumber", numberEditText.getText().toString());

		try {
			// update returns how many rows changed; zero counts as failure, and any exception from
			// the resolver shows the same failure message.
			int result = getContentResolver().update(simUri, values, null, null);
			if (result != 0) {
				Toast.makeText(UpdateSimContactActivity.this, R.string.contact_updated_successfully, Toast.LENGTH_SHORT).show();
				// Clears the shared details and rebuilds them from the fields, so the caller sees
				// the edited contact with one phone entry typed "MOBILE".
				myAppManager.contactDetails.clearAllContent();
				myAppManager.contactDetails.name = nameEditText.getText().toString();
				ValueAndType valAndType = new ValueAndType();
				valAndType.value = numberEditText.getText().toString();
				valAndType.type = "MOBILE";
				myAppManager.contactDetails.phoneNumbers.add(valAndType);
				finishActivity(true);
			} else {
				Toast.makeText(UpdateSimContactActivity.this, R.string.failed_to_update_contact, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(UpdateSimContactActivity.this, R.string.failed_to_update_contact, Toast.LENGTH_SHORT).show();
		}
	}

}
