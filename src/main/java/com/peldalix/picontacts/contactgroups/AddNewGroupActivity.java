/*
 * Creates a new contact group from a typed name and an optional Google account. The name is
 * entered in an EditText, and the account is picked in a spinner filled from AccountManager. The
 * Done menu item and the keyboard's done action both call addNewGroup. It inserts one row into
 * ContactsContract.Groups through a batch on the "com.android.contacts" authority. The outcome
 * goes back to the caller as the boolean extra "isnewgroupa": true after a successful insert,
 * false on back.
 */
package com.peldalix.picontacts.contactgroups;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;

import java.util.ArrayList;

public class AddNewGroupActivity extends ActionBarActivity{
	private EditText addNewGroupET;
	private static final String TAG = "AddNewGroupActivity";
	/**
	 * Holds "com.google" accounts in the same order as the spinner entries, so a spinner position
	 * indexes this array directly.
	 */
	Account[] googleAccounts;
	private Spinner googleAccountsSpinner;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this screen is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_add_new_group);
				
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		addNewGroupET = (EditText)findViewById(R.id.aang_add_new_group_et);
		addNewGroupET.setOnEditorActionListener(addNewGroupETEditorActionListener);
		
		googleAccountsSpinner = (Spinner)findViewById(R.id.aang_google_accounts_spinner);
		loadDataInSpinner();
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_new_group, menu);
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    
	    switch (item.getItemId()) {
	        case R.id.ang_action_done:
	            // Called when the action bar "Done" button is clicked.
	        	addNewGroup();
	            return true;
	        default:
	        	return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive the false extra.
		setResultBeforeOnActivityResultCalled(false);
		super.onBackPressed();
	}
	
	private TextView.OnEditorActionListener addNewGroupETEditorActionListener = new TextView.OnEditorActionListener() {
		@Override public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
			// Returning false for other actions leaves them to the default editor handling.
			boolean handled = false;
		    if (actionId == EditorInfo.IME_ACTION_DONE) {
		    	addNewGroup();
		        handled = true;
		    }
			return handled;
		}
    };
	
    private void loadDataInSpinner() {
    	googleAccounts = AccountManager.get(this).getAccountsByType("com.google");
    	
    	ArrayList<String> accountNames = new ArrayList<String>();
    	for (Account myAccount : googleAccounts) {
    		accountNames.add(myAccount.name);
    	}
		// Names are added in array order, so spinner item i corresponds to googleAccounts[i].
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,accountNames);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		googleAccountsSpinner.setAdapter(spinnerAdapter);
		
	}

	//TODO check whether "com.android.contacts" is correct.
	private void addNewGroup() {
		// Whitespace-only input is rejected, but the stored title keeps the untrimmed text, so "
		// Work " is saved with its spaces.
		if(addNewGroupET.getText().toString().trim().length()!=0) {
			String groupName = addNewGroupET.getText().toString();
			
			//adding new group
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
			    .withValue(ContactsContract.Groups.TITLE, groupName)
			    .withValue(ContactsContract.Groups.SHOULD_SYNC, 1);
			
			// With no Google accounts the row gets no account name or type.
			if(googleAccounts.length!=0) {
				int position = googleAccountsSpinner.getSelectedItemPosition();
				Account selAccount = googleAccounts[position];
				
				op.withValue(ContactsContract.Groups.ACCOUNT_NAME, selAccount.name)
			    .withValue(ContactsContract.Groups.ACCOUNT_TYPE, selAccount.type);
			}
			ops.add(op.build());
			
			try {
				// Any exception from the batch shows an error toast and leaves the activity open,
				// so the user can try again.
				getContentResolver().applyBatch("com.android.contacts", ops);
				Toast.makeText(this, groupName+" "+getString(R.string.created_successfully), Toast.LENGTH_SHORT).show();
				// The result is set before finish() so the caller sees true.
				setResultBeforeOnActivityResultCalled(true);
				finish();
			}
			catch (Exception e) {
				Toast.makeText(this, getString(R.string.an_error_occured_while_creating_new_group), Toast.LENGTH_SHORT).show();
			}
	    }
		else {
			Toast.makeText(this, getString(R.string.please_enter_group_name), Toast.LENGTH_SHORT).show();
		}
		   
	}

	private void setResultBeforeOnActivityResultCalled(boolean newGroupAdded) {
		Intent mIntent = new Intent();
        mIntent.putExtra("isnewgroupa",newGroupAdded);
        // RESULT_OK is used for both outcomes, so the caller has to read the "isnewgroupa" extra
        // to know whether a group was added.
        setResult(RESULT_OK, mIntent);
	}
	
		
}
