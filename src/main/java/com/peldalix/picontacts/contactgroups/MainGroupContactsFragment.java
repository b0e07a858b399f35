/*
 * Shows the device's contact groups in a list, with the groups of each account under a header row
 * for that account, and lets the user open, rename, delete or text a group. A CursorLoader queries
 * the groups summary for rows not flagged deleted. groupContactsDataIs sorts each row into
 * contactsGroupDataHM by account. updateListViewOfContactsGroupAfterDataLoading then flattens the
 * map into groupsObjects, a mixed list of header Strings and ContactsGroupData that
 * GroupContactsAdapter draws. A long press highlights one group and opens a contextual action bar
 * whose items act on that highlighted position; a delete goes through a confirmation dialog before
 * it is sent to the Contacts Provider.
 */
package com.peldalix.picontacts.contactgroups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.groupsms.GroupSMSActivity;
import com.peldalix.picontacts.helper.GenericDialogFragment;
import com.peldalix.picontacts.main.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MainGroupContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, GenericDialogFragment.GenericDialogListener{

	private static final String TAG = "MainGroupContactsActivity";
	private static final int GROUP_CONTACTS_LOADER_MANAGER_ID = 0;
	/**
	 * groupContactsDataIs reads columns through these indices (0 id, 1 title, 2 member count, 3
	 * account name), so reordering this array changes which field each column fills.
	 */
	private static final String[] GROUP_CONTACTS_PROJECTION= {
		Groups._ID,
		Groups.TITLE,
		Groups.SUMMARY_COUNT,
		Groups.ACCOUNT_NAME};

	/**
	 * Map key for groups whose account name is null; it is swapped for the localized local-groups
	 * header when the list is built.
	 */
	private static final String LOCAL_GROUPS = "lclgrps";
	/**
	 * Excludes rows whose DELETED flag equals the bound argument "1", so only live groups are
	 * loaded.
	 */
	private static String GROUP_CONTACTS_SELECTION = Groups.DELETED + " != ?";
	private String[] mGroupContactsSelectionArgs = {String.valueOf(1)};

	private ListView contactsGroupLV;
	private GroupContactsAdapter groupContactsAdapter;
	/**
	 * Buckets the loaded groups by account name, or by LOCAL_GROUPS. It is a HashMap, so the order
	 * of account sections in the list follows hash order, not cursor order.
	 */
	private HashMap<String, ArrayList<ContactsGroupData>> contactsGroupDataHM = new HashMap<String, ArrayList<ContactsGroupData>>();
	/**
	 * Rows the adapter shows, where a list position is an index here. Each account gives a String
	 * header followed by its ContactsGroupData entries.
	 */
	private ArrayList<Object> groupsObjects = new ArrayList<Object>();
	/**
	 * Index in groupsObjects of the highlighted group, or -1 for none. Other code casts the entry
	 * at this index to ContactsGroupData, so it may only point at a group row.
	 */
	private int groupsListViewItemSelectedIndex = -1;

	private ActionMode mGroupActionMode;
	private ActionMode.Callback mGroupActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu did not change.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the reference lets the next long press start a new action bar, because
			// onItemLongClick only starts one when this is null.
			mGroupActionMode = null;
			//We need to make the highlighted item to unhighlight(un-select) now
			if(groupsListViewItemSelectedIndex != -1){
				ContactsGroupData myContactsGroupData = (ContactsGroupData) groupsObjects.get(groupsListViewItemSelectedIndex);
				myContactsGroupData.itemSelected = false;
				groupContactsAdapter.notifyDataSetChanged();
			}
			groupsListViewItemSelectedIndex = -1;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.group_context_menu, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean returnValue = false;

			// Items act only while a group is highlighted; otherwise the click is reported as
			// unhandled.
			if(groupsListViewItemSelectedIndex != -1){
				switch (item.getItemId()) {
				case R.id.mgca_delete_group:
					deleteGroupTapped(groupsListViewItemSelectedIndex);
					// finish() runs onDestroyActionMode, which resets
					// groupsListViewItemSelectedIndex to -1. This is why deleteGroupTapped keeps
					// the group itself in groupToDelete.
					mode.finish();
					returnValue = true;
					break;
				case R.id.mgca_rename_group:
					// Like delete, the action bar is finished afterwards, which clears the
					// highlight once the rename screen has been launched.
					renameGroupTapped(groupsListViewItemSelectedIndex);
					mode.finish();
					returnValue = true;
					break;
				case R.id.mgca_group_sms:
					groupSMSTapped(groupsListViewItemSelectedIndex);
					mode.finish();
					returnValue = true;
					break;
				default:
					break;
				}
			}
			return returnValue;
		}

	};

	/**
	 * One dialog instance, created in onActivityCreated and reused for every delete;
	 * showDeleteDialog sets new arguments each time.
	 */
	private GenericDialogFragment myDeleteFragment;
	
	private AdapterView.OnItemLongClickListener mGroupOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean returnValue = false;

			// Header rows are Strings; a long press on one is ignored and reported as unhandled.
			if(groupsObjects.get(position) instanceof ContactsGroupData){
				// The previous row is cleared first so that only one group is highlighted, and a
				// single notifyDataSetChanged redraws both rows.
				if(groupsListViewItemSelectedIndex != -1){
					ContactsGroupData myContactsGroupData = (ContactsGroupData) groupsObjects.get(groupsListViewItemSelectedIndex);
					myContactsGroupData.itemSelected = false;
				}
				ContactsGroupData myContactsGroupData = (ContactsGroupData) groupsObjects.get(position);
				myContactsGroupData.itemSelected = true;
				groupContactsAdapter.notifyDataSetChanged();
				groupsListViewItemSelectedIndex = position;
 
				// If the bar is already open, a second long press only moves the highlight; the
				// callback reads the index when an item is clicked.
				if(mGroupActionMode == null){
					// Start the CAB using the ActionMode.Callback defined above
					mGroupActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mGroupActionModeCallback);
				}
				returnValue = true;
			}
			return returnValue;
		}

	};

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//destroy existing loader at the end
		getActivity().getSupportLoaderManager().destroyLoader(GROUP_CONTACTS_LOADER_MANAGER_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_main_group_contacts, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.groups));
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// Looked up through the activity, which finds the view only after onCreateView's layout is
		// attached; that is why this runs in onActivityCreated.
		contactsGroupLV = (ListView) getActivity().findViewById(R.id.amgc_listview);

		groupContactsAdapter = new GroupContactsAdapter();
		contactsGroupLV.setAdapter(groupContactsAdapter);

		contactsGroupLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a header row opens nothing.
				if(groupsObjects.get(position) instanceof ContactsGroupData){
					ContactsGroupData myContactsGroupData = (ContactsGroupData) groupsObjects.get(position);
					Intent myIntent = new Intent(getActivity(), ContactsofSelectedGroup.class);
					// Passes the loaded row's id, title and member count to the screen that lists
					// the group's contacts.
					myIntent.putExtra("selgrpid", myContactsGroupData.id);
					myIntent.putExtra("selgrpname", myContactsGroupData.title);
					myIntent.putExtra("selgrppeoplecount", myContactsGroupData.totalNumberOfContacts);
					startActivity(myIntent);
				}
			}			
		});

		contactsGroupLV.setOnItemLongClickListener(mGroupOnItemLongClickListener);

		// The loader is started only after this, once the list, adapter and dialog exist, since
		// onLoadFinished fills groupsObjects and notifies the adapter.
		myDeleteFragment = new GenericDialogFragment();
		// load groups information from the device
		//initialize loader if we have any existing loader or create a new one
		getActivity().getSupportLoaderManager().initLoader(GROUP_CONTACTS_LOADER_MANAGER_ID, null, this);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_group_contacts, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		case R.id.mgc_action_add_new_group:
			// The add-group screen is opened for a result under ADD_NEW_GROUP_REQUEST_CODE.
			showAddNewContactsGroupScreen();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == AppManager.ADD_NEW_GROUP_REQUEST_CODE){
				if(data.getBooleanExtra("isnewgroupa", true)){
				}
			}
		}
	}
	
	/**
	 * Builds the arguments GenericDialogFragment reads: dialog id, title, button labels and a
	 * message made of the delete prompt, the group name and a quotation string. For a group named
	 * Family, the message is the prompt string + "Family" + the quotation string.
	 */
	private void showDeleteDialog(String groupName){
		Bundle myDeleteBundle = new Bundle();
		myDeleteBundle.putInt("dialogid", AppManager.DELETE_GROUP_CONFIRMATION_DIALOG_ID);
		myDeleteBundle.putString("message", getString(R.string.are_you_sure_you_want_to_delete) + groupName + getString(R.string.quotation) );
		myDeleteBundle.putString("title", getString(R.string.dialog_delete_group));
		myDeleteBundle.putString("positiveButtonTitle", getString(R.string.delete_group));
		myDeleteBundle.putString("negativeButtonTitle", getString(R.string.cancel));

		myDeleteFragment.setArguments(myDeleteBundle);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		myDeleteFragment.show(fm, "fragment_delete_group");
	}

	@Override
	public void onConfirmButtonClickDialog(int id) {
		// Acts on the group stored by deleteGroupTapped, which a reload of the list does not move.
		// The dialog id is not consulted, since showDeleteDialog is the only dialog this fragment
		// shows.
		ContactsGroupData myContactsGroupData = groupToDelete;
		// The group id is bound to the "?" in the selection. For id 7 this gives "_id = ?" with
		// args ["7"], which matches one row.
		String[] args = new String[1];
		args[0] = String.valueOf(myContactsGroupData.id);

		// Create a list of operations to send to the Contacts Provider
		ArrayList<ContentProviderOperation> ops =
				new ArrayList<ContentProviderOperation>();

		// Creates a delete operation targeted at the selected group
		ContentProviderOperation.Builder op =
				ContentProviderOperation.newDelete(Groups.CONTENT_URI)
				.withSelection(Groups._ID + " = ?", args);
		// Adds the operation to the list
		ops.add(op.build());
		// The list is not edited here: when the provider changes, the CursorLoader reloads and
		// onLoadFinished rebuilds the rows. Any exception from applyBatch only shows the failure
		// toast.
		try{
			// Ask the Contacts Provider to delete the group
			getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			Toast.makeText(getActivity(), myContactsGroupData.title + " " + getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
		}catch(Exception e ){
			Toast.makeText(getActivity(), getString(R.string.an_error_occured_while_deleting_new_group), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The group chosen for deletion, kept by reference because finishing the action mode resets
	 * the index. It is not cleared after the dialog closes.
	 */
	ContactsGroupData groupToDelete;
	private void deleteGroupTapped(int position){
		if(groupsObjects.get(position) instanceof ContactsGroupData){
			ContactsGroupData myContactsGroupData = (ContactsGroupData) groupsObjects.get(position);
			showDeleteDialog(myContactsGroupData.title);
			// show() commits a fragment transaction, so the dialog cannot be confirmed before this
			// field is set.
			groupToDelete = myContactsGroupData;
		}
	}

	/**
	 * Opens the rename screen with the group's id and title. The list itself refreshes through the
	 * loader once the provider row changes.
	 */
	private void renameGroupTapped(int position){
		if(groupsObjects.get(position) instanceof ContactsGroupData){
			ContactsGroupData myContactsGroupData = (ContactsGroupData) groupsObjects.get(position);
			Intent myIntent = new Intent(getActivity() , RenameGroupActivity.class);
			myIntent.putExtra("groupId", myContactsGroupData.id);
			myIntent.putExtra("groupTitle", myContactsGroupData.title);
			startActivityForResult(myIntent, AppManager.RENAME_GROUP_REQUEST_CODE);
		}
	}

	/**
	 * Opens the group SMS screen with the group's id and title. Header rows are skipped by the
	 * type check.
	 */
	private void groupSMSTapped(int position){
		if(groupsObjects.get(position) instanceof ContactsGroupData){
			ContactsGroupData myContactsGroupData = (ContactsGroupData) groupsObjects.get(position);
			Intent myIntent = new Intent(getActivity() , GroupSMSActivity.class);
			myIntent.putExtra("selgrpid", myContactsGroupData.id);
			myIntent.putExtra("selgrpname", myContactsGroupData.title);
			startActivity(myIntent);
		}
	}

	private void groupEmailTapped(int position){

	}

	/**
	 * The request code lets onActivityResult tell this result apart from the rename result.
	 */
	private void showAddNewContactsGroupScreen(){
		Intent myIntent = new Intent(getActivity(), AddNewGroupActivity.class);
		startActivityForResult(myIntent, AppManager.ADD_NEW_GROUP_REQUEST_CODE);
	}

	/**
	 * One loaded group row. If a column is absent, id stays -1 and the count stays 0. itemSelected
	 * drives the highlight colours in getView.
	 */
	private class ContactsGroupData{
		String title = null;
		String accountName = null;
		long id = -1;
		int totalNumberOfContacts = 0;
		boolean itemSelected = false;
	}

	/**
	 * Reads groupsObjects directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private class GroupContactsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return groupsObjects.size();
		}

		@Override
		public Object getItem(int position) {
			return groupsObjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are list positions, not group ids; the group id is kept on
			// ContactsGroupData.
			return position;
		}
		
		private static final int ITEM_VIEW_TYPE_ACCOUNT_NAME = 0;
		private static final int ITEM_VIEW_TYPE_GROUP_NAME = 1;
		/**
		 * Two view types let ListView recycle header rows and group rows separately, so a
		 * convertView passed to getView already has the layout for its type.
		 */
		private static final int ITEM_VIEW_TYPE_COUNT = 2;
		
		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position) {
			int returnValue = ITEM_VIEW_TYPE_GROUP_NAME;
			if(groupsObjects.get(position) instanceof String){
				returnValue = ITEM_VIEW_TYPE_ACCOUNT_NAME;
			}
			return returnValue;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so item clicks are not delivered for them.
			return (getItemViewType(position) != ITEM_VIEW_TYPE_ACCOUNT_NAME);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// Inflates only when there is no recycled view; the layout is picked by row type.
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(type == ITEM_VIEW_TYPE_ACCOUNT_NAME ? R.layout.background_with_leftaligned_text_view : R.layout.maingroupcontactsactivity_listitem, parent, false);
			}
			if(type == ITEM_VIEW_TYPE_ACCOUNT_NAME){
				//Its account name view
				//Left aligned text view
				TextView accountNameTV =  (TextView) convertView.findViewById(R.id.leftalignedtextview);
				accountNameTV.setText(((String) getItem(position)));
			}else{
				// Its group view
				//get data based on the position
				ContactsGroupData myContactsGroupData = (ContactsGroupData) getItem(position);
				TextView groupNameTV = (TextView) convertView.findViewById(R.id.mgca_groupname);
				groupNameTV.setText(myContactsGroupData.title);
				TextView numberOfPeopleTV = (TextView) convertView.findViewById(R.id.mgca_numberofpeople);
				// A count of 5 is shown as "5 " followed by the localized people string.
				numberOfPeopleTV.setText(String.valueOf(myContactsGroupData.totalNumberOfContacts) + " " + getString(R.string.people));
				ImageButton navigationNextIB = (ImageButton) convertView.findViewById(R.id.mgca_navigation_next);
				// Both branches set every colour and icon, because a recycled view keeps whatever
				// the last row it showed set on it.
				if(myContactsGroupData.itemSelected){
					//Its selected item
					convertView.setBackgroundColor(getResources().getColor(R.color.blue_color_shade));
					groupNameTV.setTextColor(getResources().getColor(R.color.white_color));
					numberOfPeopleTV.setTextColor(getResources().getColor(R.color.white_color));
					navigationNextIB.setImageResource(R.drawable.holo_dark_navigation_next_item);
				}else{
					convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					groupNameTV.setTextColor(getResources().getColor(R.color.black_color));
					numberOfPeopleTV.setTextColor(getResources().getColor(R.color.black_color));
					navigationNextIB.setImageResource(R.drawable.navigation_next_item);
				}

			}

			return convertView;
		}


	}

	// Creates a new loader after the initLoader() call
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// The summary URI supplies SUMMARY_COUNT for each group. A null sort order leaves the row
		// order to the provider.
		return new CursorLoader(
				getActivity(),
				Groups.CONTENT_SUMMARY_URI,
						GROUP_CONTACTS_PROJECTION,
						GROUP_CONTACTS_SELECTION,
						mGroupContactsSelectionArgs,
						null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Values are copied into ContactsGroupData objects, so nothing keeps the loader-owned
		// cursor after this call.
		groupContactsDataIs(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * For each non-empty bucket it adds a header and then the bucket's groups, so an empty local
	 * bucket adds no header. The highlighted index is taken as the list size just before the group
	 * is added. With a header at 0 and groups at 1 and 2, a highlighted second group gives index
	 * 2.
	 */
	private void updateListViewOfContactsGroupAfterDataLoading(){
		groupsObjects.clear();
		for(String key: contactsGroupDataHM.keySet()){
			ArrayList<ContactsGroupData> myContactsGroupDataArr = contactsGroupDataHM.get(key);
			if(myContactsGroupDataArr.size() > 0){
				if(key.equals(LOCAL_GROUPS)){
					groupsObjects.add(getString(R.string.local_groups));
				}else{
					groupsObjects.add(key);
				}
				for(ContactsGroupData myContactsGrpData: myContactsGroupDataArr){
					if(myContactsGrpData.itemSelected){
						groupsListViewItemSelectedIndex = groupsObjects.size();
					}
					groupsObjects.add(myContactsGrpData);
				}
			}
		}
		groupContactsAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the buckets from the cursor and then rebuilds the shown list. The highlight is kept
	 * across a reload by matching the group id.
	 */
	private void groupContactsDataIs(Cursor cursor){
		// A reload moves positions, so the highlighted group is found again by its id.
		long highlightedGroupId = (groupsListViewItemSelectedIndex != -1) ? ((ContactsGroupData) groupsObjects.get(groupsListViewItemSelectedIndex)).id : -1;
		groupsListViewItemSelectedIndex = -1;
		// The local bucket is created first on every load, so that key always exists when a row
		// with a null account name arrives.
		contactsGroupDataHM.clear();
		//for local groups which doesnot have account name
		ArrayList<ContactsGroupData> myContactsGroupDataArr = new ArrayList<MainGroupContactsFragment.ContactsGroupData>();
		contactsGroupDataHM.put(LOCAL_GROUPS, myContactsGroupDataArr);
		int columnIndex = -1;
		// An empty cursor leaves only the empty local bucket, so the list ends up with no rows.
		if(cursor.moveToFirst()){
			do{
				ContactsGroupData myContactsGroupData = new ContactsGroupData();
				columnIndex = cursor.getColumnIndex(GROUP_CONTACTS_PROJECTION[0]);
				if( columnIndex != -1){
					myContactsGroupData.id = cursor.getLong(columnIndex);
					myContactsGroupData.itemSelected = (myContactsGroupData.id == highlightedGroupId);
				}

				columnIndex = cursor.getColumnIndex(GROUP_CONTACTS_PROJECTION[1]);
				if( columnIndex != -1){
					myContactsGroupData.title = cursor.getString(columnIndex);
				}

				columnIndex = cursor.getColumnIndex(GROUP_CONTACTS_PROJECTION[2]);
				if( columnIndex != -1){
					myContactsGroupData.totalNumberOfContacts = cursor.getInt(columnIndex);
				}

				// A row goes into a bucket only if the account-name column is present; otherwise
				// it is built but never shown.
				columnIndex = cursor.getColumnIndex(GROUP_CONTACTS_PROJECTION[3]);
				if( columnIndex != -1){
					myContactsGroupData.accountName = cursor.getString(columnIndex);
					if(myContactsGroupData.accountName == null){
						//For local groups as account name is not defined
						ArrayList<ContactsGroupData> myContactsGroupDataArr1 = contactsGroupDataHM.get(LOCAL_GROUPS);
						myContactsGroupDataArr1.add(myContactsGroupData);
					}else{
						//check the account name already exist
						if(contactsGroupDataHM.containsKey(myContactsGroupData.accountName)){
							ArrayList<ContactsGroupData> myContactsGroupDataArr1 = contactsGroupDataHM.get(myContactsGroupData.accountName);
							myContactsGroupDataArr1.add(myContactsGroupData);
						}else{
							//We need to create a new array list and need to add element to it
							ArrayList<ContactsGroupData> myContactsGroupDataArr1 = new  ArrayList<MainGroupContactsFragment.ContactsGroupData>();
							myContactsGroupDataArr1.add(myContactsGroupData);
							contactsGroupDataHM.put(myContactsGroupData.accountName, myContactsGroupDataArr1);
						}
					}
				}
			}while(cursor.moveToNext());
		}

		// Runs after every row is bucketed, so the highlighted index is computed against the final
		// list.
		updateListViewOfContactsGroupAfterDataLoading();
	}

}
