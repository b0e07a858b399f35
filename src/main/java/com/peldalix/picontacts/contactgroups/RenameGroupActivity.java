/*
 * Lets the user edit the title of one contact group, given by the groupId and groupTitle extras,
 * and writes the new title to the Contacts Provider. Both the keyboard's Done action and the
 * action bar's done item call renameGroup. On success the activity returns RESULT_OK with an
 * isrenamegrp flag set to true and closes. Backing out returns the same result code with the flag
 * set to false.
 */
package com.peldalix.picontacts.contactgroups;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;

import java.util.ArrayList;

public class RenameGroupActivity extends ActionBarActivity {
	private static final String TAG = "RenameGroupActivity";
	EditText groupNameET;
	long groupId;
	String groupName;

	private TextView.OnEditorActionListener renameGroupETEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean returnValue = false;
			
			if(actionId == EditorInfo.IME_ACTION_DONE){
				renameGroup();
				returnValue = true;
			}
			return returnValue;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_rename_group);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent myIntent = getIntent();
		// -1 marks a missing id. renameGroup then writes nothing for a non-blank name and keeps
		// the screen open.
		groupId = myIntent.getLongExtra("groupId", -1);
		
		groupName = myIntent.getStringExtra("groupTitle");
		
		groupNameET = (EditText) findViewById(R.id.rga_newgroupname_et);
		groupNameET.setOnEditorActionListener(renameGroupETEditorActionListener);
		// Pre-fills the old title and places the cursor at its end so the user can edit right
		// away.
		if(groupName != null){
			groupNameET.setText(groupName);
			groupNameET.setSelection(groupName.length());
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rename_group, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		case R.id.rg_action_done:
			renameGroup();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives the false flag.
		setResultBeforeOnActivityResultCalled(false);
		super.onBackPressed();
	}
	
	private void renameGroup(){
		// A blank or whitespace-only name is rejected. Note that the title written below is the
		// untrimmed text.
		if(groupNameET.getText().toString().trim().length() == 0){
			//Need to notify user by Toast
			Toast.makeText(this, getString(R.string.please_enter_group_name), Toast.LENGTH_SHORT).show();
		}else if(groupId != -1){
			String[] args = new String[1];
			args[0] = String.valueOf(groupId);
			
			// Create a list of operations to send to the Contacts Provider
			ArrayList<ContentProviderOperation> ops =
					new ArrayList<ContentProviderOperation>();

			// Creates an update operation that sets the new title of the selected group
			ContentProviderOperation.Builder op =
					ContentProviderOperation.newUpdate(Groups.CONTENT_URI)
					.withSelection(Groups._ID + " = ?", args)
					.withValue(Groups.TITLE, groupNameET.getText().toString());
					
			
			// Adds the operation to the list
			ops.add(op.build());
			try{
				// Ask the Contacts Provider to rename the group
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				// The toast names the old title taken from the extras, not the new one.
				Toast.makeText(this, groupName + " " + getString(R.string.renamed_successfully), Toast.LENGTH_SHORT).show();
				setResultBeforeOnActivityResultCalled(true);
				finish();
			}catch(Exception e ){
				Toast.makeText(this, getString(R.string.an_error_occured_while_renaming_new_group), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Always sends RESULT_OK; the caller tells a rename from a cancel only by the isrenamegrp
	 * flag.
	 */
	private void setResultBeforeOnActivityResultCalled(boolean groupRenamed){
		Intent mIntent = new Intent();
		mIntent.putExtra("isrenamegrp", groupRenamed);
		setResult(RESULT_OK, mIntent);
	}
}
