/*
 * Lets the user pick contacts to add to one contacts group. A CursorLoader queries the contacts
 * Data table for phone and photo rows, leaving out the lookup keys passed in through the intent.
 * contactsDataIs folds those rows into one ContactsData per lookup key, and
 * rearrangeDataAndUpdateView flattens them into contactObjects with single-letter headings for
 * ContactsAdapter. Taps toggle isSelected and the title count. The done action inserts a group
 * membership row for each selected contact that has a raw contact id, then closes the screen.
 */
package com.peldalix.picontacts.contactgroups;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ContactsSelectionForGroup extends ActionBarActivity implements LoaderCallbacks<Cursor>{

	private static final String TAG = "ContactsSelectionForGroup";
	
	private static final int CONTACTS_SELECTION_FOR_GROUP_LOADER_MANAGER_ID = 0;

	private static final int ITEM_VIEW_TYPE_HEADING = 0;
	private static final int ITEM_VIEW_TYPE_CONTACT = 1;
	private static final int ITEM_VIEW_TYPE_COUNT = 2;

	/**
	 * The display name column is chosen by SDK level here, in onCreateLoader's sort order and in
	 * contactsDataIs; all three must pick the same column, or getColumnIndex returns -1 and every
	 * name stays null.
	 */
	@SuppressLint("InlinedApi")
	private static final String[] PROJECTION =
		{
			Data._ID,
			Data.LOOKUP_KEY,
		    Data.RAW_CONTACT_ID,
		    Data.MIMETYPE,
		    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
	                Contacts.DISPLAY_NAME_PRIMARY :
	                Contacts.DISPLAY_NAME,
	        Phone.NUMBER,
	        Photo.PHOTO
		};
	
	/**
	 * SELECTION and mSelectionArgs are filled by setValuesofSelection before initLoader, and
	 * onCreateLoader hands them to the query; the number of "?" placeholders must equal the
	 * argument count.
	 */
	private String SELECTION=null;

	private String[] mSelectionArgs = null; 

	/**
	 * Keyed by lookup key so the several Data rows of one contact merge into one entry;
	 * LinkedHashMap keeps the order in which keys first appear in the name-sorted cursor, and that
	 * becomes the list order.
	 */
	LinkedHashMap<String,ContactsData> contactsHashMap = new LinkedHashMap<String,ContactsData>();
	/**
	 * Holds String headings mixed with ContactsData rows; the adapter and the click listener tell
	 * them apart with instanceof.
	 */
	private ArrayList<Object> contactObjects = new ArrayList<Object>();
	
	private long groupId;
	
	/**
	 * First letter of the latest heading, compared case-insensitively, so "alan" and "Anna" share
	 * one "A" heading.
	 */
	private String lastCharacter = "";
	
	private ArrayList<String> intentLookupKeys = new ArrayList<String>();
	
	// UI
	private ActionBar actionBar;
	private ListView myListView;
	private ContactsAdapter myContactsAdapter;
	
	// OTHERS
	private int selectionCounter = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_contacts_selection_for_group);
		
		Intent intent = getIntent();
		
		// -1 marks a missing extra; updateGroupMembershipofSelectedContacts refuses to write when
		// it sees it.
		groupId = intent.getLongExtra("selgrpid", -1l);
		
		// The first two entries are the mimetype arguments of the selection
		intentLookupKeys.add(Phone.CONTENT_ITEM_TYPE);
		intentLookupKeys.add(Photo.CONTENT_ITEM_TYPE);
		// The keys come after the two mimetypes so their order matches the placeholders: two for
		// the mimetype IN clause, then one for each excluded key.
		intentLookupKeys.addAll(intent.getStringArrayListExtra("intentLookupKey"));
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Must run before initLoader, since onCreateLoader reads SELECTION and mSelectionArgs.
		setValuesofSelection();

		myListView = (ListView) findViewById(R.id.contacts_selection_listview);
		
		myContactsAdapter = new ContactsAdapter();
		myListView.setAdapter(myContactsAdapter);
		
		myListView.setOnItemClickListener(listViewItemListener);
		
		getSupportLoaderManager().initLoader(CONTACTS_SELECTION_FOR_GROUP_LOADER_MANAGER_ID, null, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		getSupportLoaderManager().destroyLoader(CONTACTS_SELECTION_FOR_GROUP_LOADER_MANAGER_ID);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contacts_selection_for_group, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.csfg_action_done:
			updateGroupMembershipofSelectedContacts();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	
	
	/**
	 * Headings are disabled in the adapter, and the instanceof check also ignores them;
	 * selectionCounter rises and falls with each toggle, and the title uses the plural resource
	 * with that count.
	 */
	private OnItemClickListener listViewItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (contactObjects.get(position) instanceof ContactsData) {
				ContactsData myContactData = (ContactsData) contactObjects
						.get(position);

				if (myContactData.isSelected) {
					
					selectionCounter--;
					myContactData.isSelected = false;
				}
				else {
					selectionCounter++;
					myContactData.isSelected = true;
				}

				actionBar.setTitle(getResources().getQuantityString(
						R.plurals.contacts_selected, 
						selectionCounter,
						selectionCounter));
				
				myContactsAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Builds one Data insert per selected contact, tying its raw contact to groupId through the
	 * GroupMembership mimetype, and applies them all as a single batch. Contacts whose
	 * rawContactId is still -1 are skipped. The screen closes after success, after a failed batch
	 * (with a toast) or when nothing is selected; only an invalid group id keeps it open.
	 */
	private void updateGroupMembershipofSelectedContacts() {

		if(groupId == -1l) {
			Toast.makeText(this, getString(R.string.invalid_group_id), Toast.LENGTH_LONG).show();
			return;
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for(Object myObject : contactObjects) {
			if(myObject instanceof ContactsData) {
				if(((ContactsData)myObject).isSelected && ((ContactsData)myObject).rawContactId != -1l) {

					ContactsData myContactsData = ((ContactsData)myObject);
					
					ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValue(Data.RAW_CONTACT_ID, myContactsData.rawContactId)
							.withValue(GroupMembership.GROUP_ROW_ID, groupId)
							.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
							.build());
				}
			}
		}
		
		if(ops.size()>0) {
			try {
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				finishActivity();
			}
			catch (Exception e) {
				Toast.makeText(this, getString(R.string.an_error_occured_while_adding_contact_in_group), Toast.LENGTH_LONG).show();
				finishActivity();
			}
		}
		else {
			finishActivity();
		}
	}
	
	private void finishActivity() {
		ContactsSelectionForGroup.this.finish();
	}
	
	private void setValuesofSelection() {
		
		// Size minus two is the number of excluded lookup keys, because the first two entries are
		// the mimetypes.
		if(intentLookupKeys.size() - 2 != 0) {
			SELECTION = Data.MIMETYPE+" IN (?, ?) AND "+Data.LOOKUP_KEY + " NOT IN (";
			
			StringBuilder selectionBuilder = new StringBuilder(SELECTION);
			
			for(int i = 0; i< intentLookupKeys.size()-2; i++) 
				selectionBuilder.append("? , ");

			// For two keys the builder ends in "(? , ? , "; replacing the last two characters ", "
			// with ")" gives "(? , ? )".
			selectionBuilder.replace(selectionBuilder.length()-2, selectionBuilder.length(), ")");
			
			SELECTION = selectionBuilder.toString();

			mSelectionArgs = intentLookupKeys.toArray(new String[intentLookupKeys.size()]);
		}
		else {

			// With no keys to exclude, only the two mimetype arguments are needed.
			SELECTION = Data.MIMETYPE+" IN (?, ?)";

			mSelectionArgs = new String[] { 
					Phone.CONTENT_ITEM_TYPE,
					Photo.CONTENT_ITEM_TYPE};
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Build final query statement
		String sortOrder =
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
                        Contacts.DISPLAY_NAME_PRIMARY :
                        Contacts.DISPLAY_NAME) + " COLLATE NOCASE";
		
		return new CursorLoader(this, Data.CONTENT_URI, PROJECTION, SELECTION, mSelectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		contactsDataIs(data);
	}

	/**
	 * Nothing to release: contactsDataIs copies every value out of the cursor and keeps no
	 * reference to it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	private void rearrangeDataAndUpdateView() {
		// Adds a heading before a contact only when its name starts with a letter that differs
		// from the last heading. Example: "anna", "Alan", "Bob" give "A", anna, Alan, "B", Bob.
		for(ContactsData myContactsData : contactsHashMap.values()) {

			if(myContactsData.displayName == null) {

				// Nameless contacts and names starting with a non-letter get no heading and leave
				// lastCharacter unchanged.
				myContactsData.displayName = "(No name)";
			}
			else if(Character.isLetter(myContactsData.displayName.charAt(0))){

				String firstChar = myContactsData.displayName.substring(0, 1);

				if(!lastCharacter.equalsIgnoreCase(firstChar)) {
					lastCharacter = firstChar;
					
					contactObjects.add(firstChar.toUpperCase());
				}
			}

			contactObjects.add(myContactsData);
		}

		myContactsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds all the list state from a freshly loaded cursor, then hands over to
	 * rearrangeDataAndUpdateView.
	 */
	private void contactsDataIs(Cursor cursor) {
		contactObjects.clear();
		lastCharacter = "";
		// Each load builds the map afresh, so numbers are not added twice and deleted contacts go;
		// a contact still listed keeps its tick.
		HashMap<String,ContactsData> previousContactsHashMap = new HashMap<String,ContactsData>(contactsHashMap);
		contactsHashMap.clear();
		selectionCounter = 0;
		
		if(cursor.moveToFirst()) {
			
			do {
				int columnIndex = cursor.getColumnIndex(Data.LOOKUP_KEY);

				if(columnIndex != -1 ) {

					String lookupKey = cursor.getString(columnIndex);

					if(lookupKey != null) {
						ContactsData myContactsData;

						// Further rows for a lookup key already seen add to the same entry instead
						// of creating a new one.
						if(contactsHashMap.containsKey(lookupKey)) {
							myContactsData = contactsHashMap.get(lookupKey);
						}
						else {
							myContactsData = new ContactsData();
							myContactsData.lookupKey = lookupKey;
							// A contact selected before the reload stays selected and is counted
							// again, since selectionCounter was reset above.
							if(previousContactsHashMap.containsKey(lookupKey) && previousContactsHashMap.get(lookupKey).isSelected) {
								myContactsData.isSelected = true;
								selectionCounter++;
							}

							contactsHashMap.put(lookupKey, myContactsData);
						}
						
						columnIndex = cursor.getColumnIndex(
								(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
				                        Contacts.DISPLAY_NAME_PRIMARY :
				                        Contacts.DISPLAY_NAME );
						
						if(columnIndex != -1) {
							myContactsData.displayName = cursor.getString(columnIndex);
						}

						columnIndex = cursor.getColumnIndex(Data.RAW_CONTACT_ID);
						if(columnIndex != -1) {
							// Each row overwrites this value, so a contact whose rows come from
							// several raw contacts keeps the id of the last row read.
							myContactsData.rawContactId = cursor.getLong(columnIndex);
						}

						columnIndex = cursor.getColumnIndex(Data.MIMETYPE);
						if(columnIndex != -1) {
							String mimeType = cursor.getString(columnIndex);

							// Phone rows append a number, so a contact can collect several; the
							// subtitle shows only the first.
							if(mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
								columnIndex = cursor.getColumnIndex(Phone.NUMBER);
								if(columnIndex!=-1) {
									String phoneNumber = cursor.getString(columnIndex);
									
									if(phoneNumber != null)
										myContactsData.phonenumbers.add(phoneNumber);
								}
							}
							else if(mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
								int columnIndex1 = cursor.getColumnIndex(Photo.PHOTO);
								if(columnIndex1!=-1) {
									byte[] blobArray = cursor.getBlob(columnIndex1);
									
									if(blobArray != null) {
										// Each photo row replaces the thumbnail, so the last one
										// read wins; if decodeByteArray returns null, the
										// placeholder image is shown instead.
										myContactsData.thumbnail = BitmapFactory.decodeByteArray(blobArray, 0, blobArray.length);
									}
								}
							}	
						}
					}
				}
			}
			while(cursor.moveToNext());
		}
		
		rearrangeDataAndUpdateView();
	}
	
	private class ContactsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return contactObjects.size();
		}

		@Override
		public Object getItem(int position) {
			return contactObjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Two view types make the ListView recycle a convertView only for items of the same type,
		 * so a reused view always has the layout that the code below expects.
		 */
		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			final Object item = contactObjects.get(position);

			if (item instanceof String) {
				return ITEM_VIEW_TYPE_HEADING;
			} else {
				return ITEM_VIEW_TYPE_CONTACT;
			}
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) != ITEM_VIEW_TYPE_HEADING;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final int type = getItemViewType(position);

			View myView = convertView;

			// A view is inflated only when there is none to reuse; a reused view already has the
			// right layout, because recycling follows getItemViewType.
			if (myView == null) {
				myView = getLayoutInflater()
						.inflate(
								(type == ITEM_VIEW_TYPE_HEADING) ? R.layout.background_with_leftaligned_text_view
										: R.layout.imageleft_titleandsubtitle_listitem,
								parent, false);
			}

			if (type == ITEM_VIEW_TYPE_HEADING) {
				TextView accountNameTV = (TextView) myView.findViewById(R.id.leftalignedtextview);
				accountNameTV.setText((String) getItem(position));
			}
			else {
				
				ContactsData myContactsData = (ContactsData) getItem(position);
				
				TextView titleTV = (TextView) myView.findViewById(R.id.maintitle_tv);
						if(myContactsData.displayName != null)
							titleTV.setText(myContactsData.displayName);
						else
							titleTV.setText("(No name)");
				
				TextView subTitleTV = (TextView) myView.findViewById(R.id.subtitle_tv);
						if(myContactsData.phonenumbers.size()>0)
							subTitleTV.setText(myContactsData.phonenumbers.get(0));
						else
							subTitleTV.setText("");
				
				ImageView contactImage = (ImageView) myView.findViewById(R.id.image_iv);

				// Selected rows get a blue background, white text and the dark no-person
				// placeholder; unselected rows are reset below, because recycled views keep their
				// old colours.
				if(myContactsData.isSelected) {
					
					myView.setBackgroundColor(getResources().getColor(R.color.blue_color_shade));
					
					titleTV.setTextColor(getResources().getColor(R.color.white_color));
					subTitleTV.setTextColor(getResources().getColor(R.color.white_color));
					
					if(myContactsData.thumbnail!=null)
						contactImage.setImageBitmap(myContactsData.thumbnail);
					else
						contactImage.setImageResource(R.drawable.holo_dark_no_person);
				}
				else {
					
					myView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					
					titleTV.setTextColor(getResources().getColor(R.color.black_color));
					subTitleTV.setTextColor(getResources().getColor(R.color.black_color));

					if(myContactsData.thumbnail!=null)
						contactImage.setImageBitmap(myContactsData.thumbnail);
					else
						contactImage.setImageResource(R.drawable.no_person);
				}
			}
				return myView;
		}
	}
	
	/**
	 * One entry per lookup key, merged from all of that contact's phone and photo rows.
	 */
	class ContactsData {
		String lookupKey;
		long id = -1l;
		/**
		 * -1 means no row supplied a raw contact id; such contacts are never written to the group.
		 */
		long rawContactId = -1l;
		String displayName = null;
		ArrayList<String> phonenumbers = new ArrayList<String>();
		Bitmap thumbnail = null;
		
		boolean isSelected = false;
	}
}
