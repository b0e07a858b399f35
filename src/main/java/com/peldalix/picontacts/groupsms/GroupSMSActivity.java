package com.peldalix.picontacts.groupsms;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

/**
 * Loads a group's members in two passes: the membership query gives raw contact ids and names,
 * then a phone query fetches the numbers for those ids. Send passes the chosen numbers and the
 * text to SMSStatusReport through AppManager.
 */
public class GroupSMSActivity extends ActionBarActivity implements
		LoaderCallbacks<Cursor> {
	private static final String TAG = "GroupSMSActivity";

	// loader manager-ids for membership (raw_contact_id) query and phone query
	private static final int GROUP_SMS_CONTACTS_MEMBERSHIP_LOADER_MANAGER_ID = 0;
	private static final int GROUP_SMS_CONTACTS_PHONE_LOADER_MANAGER_ID = 1;

	@SuppressLint("InlinedApi")
	private static final String[] MEMBERSHIP_PROJECTION = {
			GroupMembership.RAW_CONTACT_ID, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? GroupMembership.DISPLAY_NAME : GroupMembership.DISPLAY_NAME
	};
	/**
	 * Returns only members with at least one phone number; the single argument is the group row id
	 * from the intent.
	 */
	private String MEMBERSHIP_SELECTION = GroupMembership.GROUP_ROW_ID
			+ " = ? AND " + GroupMembership.HAS_PHONE_NUMBER + " = 1";
	private String[] mMembershipSelectionArgs = null;

	private static final String[] PHONENUMBER_PROJECTION = { Data.RAW_CONTACT_ID,
			Data.DATA1, Phone.IS_PRIMARY };
	/**
	 * Rebuilt by prepareParametersForPhoneNumberLoading before each phone load; null until the
	 * first membership load finishes.
	 */
	private String PHONENUMBER_SELECTION = null;
	private String[] mPhonenumberSelectionArgs = null;

	// The reference to AppManager
	private AppManager myAppManager;

	// My declarations and customizations for views
	private TextView toTV;
	private ArrayList<ContactDetail> contactDetailsArr = new ArrayList<ContactDetail>();
	private LinkedHashMap<Long, ContactDetail> contactDetailsHM = new LinkedHashMap<Long, ContactDetail>();
	private ListView groupSMSContactsListView = null;
	private GroupSMSContactsAdapter myGroupSMSContractsAdapter = null;
	private EditText etSMSBody = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_sms);

		// get the application manager instance
		myAppManager = AppManager.getInstance();

		Intent myIntent = getIntent();
		// Without the extra the id is -1, and that value is still bound as the group selection
		// argument.
		long selGroupId = myIntent.getLongExtra("selgrpid",
				-1);
		myIntent.getStringExtra("selgrpname");

		mMembershipSelectionArgs = new String[] { String.valueOf(selGroupId) };
		groupSMSContactsListView = (ListView) findViewById(R.id.ags_to_listview);
		myGroupSMSContractsAdapter = new GroupSMSContactsAdapter();
		groupSMSContactsListView.setAdapter(myGroupSMSContractsAdapter);

		etSMSBody = (EditText) findViewById(R.id.ags_text_body);
		
		toTV = (TextView) findViewById(R.id.ags_to_tv_id);
		// get the loader manager
		final LoaderManager mLoaderManager = getSupportLoaderManager();
		// Only the membership loader starts here; the phone loader starts once its raw contact ids
		// are known.
		mLoaderManager.initLoader(GROUP_SMS_CONTACTS_MEMBERSHIP_LOADER_MANAGER_ID,
				null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.group_sms_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean toReturning = true;

		switch (item.getItemId()) {
		case R.id.gsm_action_send_sms_id:
			sendSMSActionButtonTapped();
			break;
		default:
			toReturning = super.onOptionsItemSelected(item);
		}
		return toReturning;
	}

	/**
	 * Destinations come from contactDetailsArr, so contacts removed from the list are not sent to.
	 */
	private void sendSMSActionButtonTapped() {
		// First check whether any receiver contact is selected or not
		if(contactDetailsArr.size() == 0) {
			Toast toast = Toast.makeText(this,
					getString(R.string.warning_toast_no_receiver_contact),
					Toast.LENGTH_SHORT);
			toast.show();
		}
		else {
			if (etSMSBody.getText().toString().length() == 0) {
				Toast toast = Toast.makeText(this,
						getString(R.string.warning_toast_empty_sms_body),
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				myAppManager.myDesContsAndMsg = new DestinationContactsAndMessage();
				
				for (ContactDetail myContactDetail : contactDetailsArr) {
					SMSMessageSendingState mySMSMsgSendingState = new SMSMessageSendingState();
					mySMSMsgSendingState.personName = myContactDetail.name;
					// A contact whose row was never bound has no chosen number, so it falls back
					// to the first map value; HashMap order is unspecified.
					if(myContactDetail.defaultSelectedPhoneNumber == null) {
						ArrayList<String> allPhoneNumbers = new ArrayList<String>(myContactDetail.phoneNumbersHM.values());
						// A member whose own raw contact holds no number gets no message.
						if(allPhoneNumbers.size() == 0) {
							continue;
						}
						myContactDetail.defaultSelectedPhoneNumber = allPhoneNumbers.get(0);
					}
					// Keyed by number, so two contacts with the same chosen number leave one
					// entry, named after the later contact.
					myAppManager.myDesContsAndMsg.mDesContsHM.put(myContactDetail.defaultSelectedPhoneNumber, mySMSMsgSendingState);
				}

				myAppManager.myDesContsAndMsg.mMessage = etSMSBody.getText()
						.toString();
				// SMSStatusReport reads myDesContsAndMsg from AppManager, so it must be filled
				// before this start.
				Intent smsStatusReportIntent = new Intent(GroupSMSActivity.this, SMSStatusReport.class);
				startActivity(smsStatusReportIntent);
			}
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader myCursorLoader = null;
		if (id == GROUP_SMS_CONTACTS_MEMBERSHIP_LOADER_MANAGER_ID) {
			String sortOrder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? GroupMembership.DISPLAY_NAME
				    : GroupMembership.DISPLAY_NAME;
			String mySortOrder = sortOrder + " COLLATE NOCASE";
			myCursorLoader = new CursorLoader(this, Data.CONTENT_URI,
					MEMBERSHIP_PROJECTION, MEMBERSHIP_SELECTION,
					mMembershipSelectionArgs, mySortOrder);
		} else if (id == GROUP_SMS_CONTACTS_PHONE_LOADER_MANAGER_ID) {
			// Uses the selection and arguments set by prepareParametersForPhoneNumberLoading just
			// before it restarted this loader.
			myCursorLoader = new CursorLoader(this, Data.CONTENT_URI,
					PHONENUMBER_PROJECTION, PHONENUMBER_SELECTION,
					mPhonenumberSelectionArgs, null);
		}
		return myCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == GROUP_SMS_CONTACTS_MEMBERSHIP_LOADER_MANAGER_ID) {
			groupSMSContactsMembershipDataIs(cursor);
		} else if (loader.getId() == GROUP_SMS_CONTACTS_PHONE_LOADER_MANAGER_ID) {
			groupSMSContactsPhoneDataIs(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/*
	 * This method prepares the necessary parameters (SELECTION, SELECTION
	 * ARGUMENTS) required for loading the phone numbers of all the contacts
	 * contained in contactDetailsHM. Once, such parameters are prepared, it
	 * restarts the loader for loading phone numbers.
	 */
	private void prepareParametersForPhoneNumberLoading() {
		// The count comes from contactDetailsHM here; removing a row sets it again.
		toTV.setText(getString(R.string.to) + " " + contactDetailsHM.size() + " " + getString(R.string.contact_added));
		// The literal is the phone row MIME type, so only phone number rows of the listed raw
		// contacts match.
		PHONENUMBER_SELECTION = Data.MIMETYPE
				+ "='vnd.android.cursor.item/phone_v2'" + " AND "
				+ Data.RAW_CONTACT_ID + " IN (";
		StringBuilder selectionBuilder = new StringBuilder(
				PHONENUMBER_SELECTION);

		ArrayList<String> selectionArgBuilder = new ArrayList<String>();

		// With no members the phone loader is not restarted, and the list is emptied here.
		if (contactDetailsHM.size() != 0) {
			for (Entry<Long, ContactDetail> entry : contactDetailsHM.entrySet()) {
				ContactDetail myContactDetails = entry.getValue();
				if (null != myContactDetails.rawContactId) {
					// One placeholder per raw id, then the trailing ", " becomes ")". Ids 12 and
					// 34 give "... IN (? , ? )" with arguments {"12", "34"}.
					selectionBuilder.append("? , ");
					selectionArgBuilder.add(String
							.valueOf(myContactDetails.rawContactId));
				}
			}
			selectionBuilder.replace(selectionBuilder.length() - 2,
					selectionBuilder.length(), ")");
			PHONENUMBER_SELECTION = selectionBuilder.toString();
			mPhonenumberSelectionArgs = selectionArgBuilder
					.toArray(new String[selectionArgBuilder.size()]);
			// restartLoader rather than initLoader, so each new membership result reruns the query
			// with the new arguments.
			getSupportLoaderManager().restartLoader(
					GROUP_SMS_CONTACTS_PHONE_LOADER_MANAGER_ID, null, this);
		} else {
			contactDetailsArr.clear();
			myGroupSMSContractsAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * This method is called from onLoadFinished method when group SMS contacts
	 * 'membership' data has finished loading. It parses the cursor, extracts
	 * required information from it, prepares ContactDetail object for each
	 * contact and stores such ContactDetail objects in contactDetailsHM hash
	 * map. Finally, when everything is prepared for next potential step of
	 * querying phone numbers of contacts, it call preapreParametersForPhone
	 * NumberLoading method.
	 */
	@SuppressLint("InlinedApi")
	private void groupSMSContactsMembershipDataIs(Cursor cursor) {

		// Clear the contactDetailsHM. It will be filled by retrieved raw ids
		// and names.
		contactDetailsHM.clear();

		if (cursor.moveToFirst()) {
			do {
				ContactDetail myContactDetails = new ContactDetail();
				
				int columnIndex = cursor.getColumnIndex(
					    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					        ? GroupMembership.DISPLAY_NAME
					        : GroupMembership.DISPLAY_NAME);
				// An absent name column leaves name null, and the adapter then does not set the
				// name text.
				if (columnIndex != -1)
					myContactDetails.name = cursor.getString(columnIndex);
				columnIndex = cursor.getColumnIndex(GroupMembership.RAW_CONTACT_ID);
				if (columnIndex != -1) {
					// Only rows that have a raw id column are kept, keyed by that id; a repeated
					// id keeps the last row.
					myContactDetails.rawContactId = cursor.getLong(columnIndex);
					if (null != myContactDetails.rawContactId)
						contactDetailsHM.put(myContactDetails.rawContactId,
								myContactDetails);
				}
			} while (cursor.moveToNext());
		}
		prepareParametersForPhoneNumberLoading();
	}

	/*
	 * This method extracts the phone numbers, and other required information
	 * from the given cursor and stores all he phone numbers under a contact in
	 * mutiple "phone" parts of a ContactDetail object.
	 */
	private void groupSMSContactsPhoneDataIs(Cursor cursor) {
		if (cursor.moveToFirst()) {
			do {
				// Retrieve raw id and get the ContactDetail object associated
				// with it.
				int columnIndex = cursor.getColumnIndex(Data.RAW_CONTACT_ID);
				if (columnIndex != -1) {
					Long rawContactId = cursor.getLong(columnIndex);
					if (null != rawContactId) {
						// The IN clause limits rows to ids in contactDetailsHM, so this lookup
						// finds a contact as long as the map has not been rebuilt since the query
						// was built.
						ContactDetail myContactDetails = contactDetailsHM
								.get(rawContactId);

						// Retrieve phone number and all associated information
						// about the phone number
						columnIndex = cursor.getColumnIndex(Data.DATA1);
						if (columnIndex != -1) {
							String phoneNumber = cursor
									.getString(columnIndex);
							if (null != phoneNumber) {
								// The number is both key and value, so the same number twice under
								// one contact is kept once.
								myContactDetails.phoneNumbersHM.put(
										phoneNumber, phoneNumber);
								columnIndex = cursor
										.getColumnIndex(Phone.IS_PRIMARY);
								// A primary number becomes the default; if several rows are marked
								// primary, the last one read wins.
								if (columnIndex != -1 && (cursor.getInt(columnIndex) == 1)) {
									myContactDetails.defaultSelectedPhoneNumber = phoneNumber;
								}
							}
						}
					}
				}
			} while (cursor.moveToNext());
		}
		// Rebuilt from the map, which keeps the membership query's name order, and rows removed
		// from the list come back.
		contactDetailsArr = new ArrayList<ContactDetail>(
				contactDetailsHM.values());
		myGroupSMSContractsAdapter.notifyDataSetChanged();
	}

	/*
	 * This class acts as adapter class for group sms contacts listview.
	 */
	class GroupSMSContactsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contactDetailsArr.size();
		}

		@Override
		public Object getItem(int position) {
			return contactDetailsArr.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactDetail myContactDetail = (ContactDetail) getItem(position);

			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.groupsmscontactlistitem,
						parent, false);
			}

			// Set contact name to the first text view
			TextView nameTV = (TextView) convertView
					.findViewById(R.id.gscli_contact_name);
			if (myContactDetail.name != null) {
				nameTV.setText(myContactDetail.name);
			}

			// Shows all the phone numbers in spinner if there are more than one
			// phone numbers under this contact. If a
			// contact has only one number, just the number will be displayed
			// using a normal TextView.
			TextView phoneNumberTV = (TextView) convertView
					.findViewById(R.id.gscli_phonenumber);
			Spinner allPhoneNumberSpinner = (Spinner) convertView
					.findViewById(R.id.gscli_all_phonenumbers_spinner);
			// With no numbers neither branch runs, so a recycled row keeps the visibility and
			// number of its previous contact.
			if (myContactDetail.phoneNumbersHM.size() == 1) {
				allPhoneNumberSpinner.setVisibility(View.GONE);
				phoneNumberTV.setVisibility(View.VISIBLE);
				ArrayList<String> phoneNumberArr = new ArrayList<String>(
						myContactDetail.phoneNumbersHM.values());
				phoneNumberTV.setText(phoneNumberArr.get(0));
				myContactDetail.defaultSelectedPhoneNumber = phoneNumberArr.get(0);
			} else if (myContactDetail.phoneNumbersHM.size() > 1) {
				allPhoneNumberSpinner.setVisibility(View.VISIBLE);
				phoneNumberTV.setVisibility(View.GONE);
				ArrayList<String> allPhoneNumbers = null;
				// First check whether default selected phone number exists or
				// not. If exists put this phone number
				// at 0th index of allPhoneNumbers ArrayList. Hence, when users
				// open the list for selection the
				// default phone number will be at the top, not interfering with
				// other phone numbers.
				if (myContactDetail.defaultSelectedPhoneNumber != null) {
					allPhoneNumbers = new ArrayList<String>(
							myContactDetail.phoneNumbersHM.values());
					// Moving the default to index 0 makes it the spinner's initial selection,
					// since a newly set adapter starts at position 0.
					allPhoneNumbers
							.remove(myContactDetail.defaultSelectedPhoneNumber);
					allPhoneNumbers.add(0,
							myContactDetail.defaultSelectedPhoneNumber);
				} else {
					allPhoneNumbers = new ArrayList<String>(
							myContactDetail.phoneNumbersHM.values());
					// With no primary number the first map value becomes the default, which
					// matches the spinner's initial item.
					myContactDetail.defaultSelectedPhoneNumber = allPhoneNumbers.get(0);
				}
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
						GroupSMSActivity.this,
						android.R.layout.simple_spinner_item, allPhoneNumbers);
				spinnerAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				allPhoneNumberSpinner.setAdapter(spinnerAdapter);

				allPhoneNumberSpinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								// get position of the view in contactDetailsArr
								int posInDataArr = groupSMSContactsListView
										.getPositionForView(view);

								// on selecting a number from a spinner set
								// that phone number as default the
								// selected phone number
								ContactDetail myContactDetail = contactDetailsArr
										.get(posInDataArr);
								// Also fires for the initial selection, which is the default
								// itself.
								myContactDetail.defaultSelectedPhoneNumber = (String) parent
										.getAdapter().getItem(pos);

							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}

			// Set the onclick listener to the removeContactIB. On clicking this
			// button view will be removed.
			ImageButton removeContactIB = (ImageButton) convertView
					.findViewById(R.id.gscli_remove_contact_id);
			removeContactIB.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = groupSMSContactsListView
							.getPositionForView(v);
					// Removes the contact only from contactDetailsArr; contactDetailsHM keeps it,
					// so a later phone load restores it.
					contactDetailsArr.remove(position);
					myGroupSMSContractsAdapter.notifyDataSetChanged();
					toTV.setText(getString(R.string.to) + " " + contactDetailsArr.size() + " " + getString(R.string.contact_added));
				}
			});
			return convertView;
		}
	}

	/*
	 * A POJO class to store information about its name , rawContactId and all
	 * its associated phones as a hashmap phoneNumbersHM
	 */
	class ContactDetail {
		String name;
		Long rawContactId;
		String defaultSelectedPhoneNumber;
		/**
		 * Maps each number to itself and so works as a set of distinct numbers;
		 * defaultSelectedPhoneNumber is the one used when sending.
		 */
		HashMap<String, String> phoneNumbersHM;

		ContactDetail() {
			name = null;
			rawContactId = null;
			defaultSelectedPhoneNumber = null;
			phoneNumbersHM = new HashMap<String, String>();
		}
	}
}
