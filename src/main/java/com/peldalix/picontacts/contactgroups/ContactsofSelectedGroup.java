/*
 * Shows the contacts that belong to one contact group in a grid, reading the group's id and name
 * from the launching intent or from saved state. A first loader queries the contacts Data table
 * for group-membership rows of that group. Its result rebuilds the shared list
 * contactsOfGroupDataArr and a photo-id map, then starts a second loader that fetches photo blobs
 * for those ids and fills in thumbnails. The adapter draws that list, and tapping an item opens
 * the contact's details. Selected positions feed a batch delete of the membership rows; they are
 * gathered through a multi-choice action mode on Honeycomb and later, or through a long-press
 * context menu on earlier versions.
 */
package com.peldalix.picontacts.contactgroups;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.localcontacts.LocalContactsDetailsActivity;
import com.peldalix.picontacts.main.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the callback for both of its cursor loaders, and tells them apart by loader id in each
 * callback.
 */
public class ContactsofSelectedGroup extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    
    //Begin: Member variables
    private static final String TAG = "ContactsofSelectedGroup";
    
    /**
     * Id of the loader for membership rows; onCreateLoader and onLoadFinished switch on it to tell
     * the two loaders apart.
     */
    private static final int GROUP_CONTACTS_LOADER_MANAGER_ID = 0;
    /**
     * Columns read from each membership row. _ID is the membership row's own id, which deletion
     * targets, while CONTACT_ID, LOOKUP_KEY, the display name and PHOTO_ID describe the contact it
     * belongs to. The name column is chosen once at class load by API level.
     */
    private static final String[] PROJECTION = new String[] {
        ContactsContract.Data._ID
        ,ContactsContract.Data.CONTACT_ID
        ,ContactsContract.Data.LOOKUP_KEY
        ,Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 
                ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME
        ,ContactsContract.Data.PHOTO_ID
    };
    
    /**
     * Placeholders are filled by mSelectionArgs in order: first the group-membership MIME type,
     * then the group's row id, so only membership rows of this group match.
     */
    private static String SELECTION = 
            ContactsContract.Data.MIMETYPE + " = ? AND " 
            + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?";
    
    /**
     * Comes from the intent extra or from saved state; it is -1 when the intent has no extra, and
     * the query then matches group row id -1.
     */
    private long selGroupId;
    
    private String groupName;
    
    /**
     * Built in onCreate after selGroupId is known and before initLoader, because onCreateLoader
     * reads it.
     */
    private String[] mSelectionArgs = null;
    
    /**
     * Holds one entry per membership row in the loader's sort order. The list index equals the
     * grid position, which the adapter, click listener, selection map and delete routine all rely
     * on.
     */
    private ArrayList<ContactsOfGroupData> contactsOfGroupDataArr = new ArrayList<ContactsOfGroupData>();
    
    /**
     * Holds what the grid needs for each row; -1 and null mark a column the cursor did not supply.
     */
    class ContactsOfGroupData{
        long contactID = -1;
        //Row id of the group membership entry in the data table.
        long groupRowInDataTableId = -1;
        boolean isSelected = false;
        String displayName = null;
        String lookupKey = null;
        String photoId = null;
        /**
         * Decoded from the photo loader's blob and null until that load finishes; the adapter
         * shows the default picture meanwhile.
         */
        Bitmap thumbnail = null;
    }
    
    /**
     * Id of the second loader, which is started only after the membership list is built and has at
     * least one photo id.
     */
    private static final int CONTACTS_PHOTO_LOADER_MANAGER_ID = 1;
    private static final String[] CONTACTS_PHOTO_PROJECTION = 
            new String[] {ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Photo.PHOTO};
    
    /**
     * Rebuilt by updateLayoutViewOfGroupContacts before each restart of the photo loader, and read
     * by onCreateLoader.
     */
    private String mContactsPhotoSelection = null;
    private String[] mContactsPhotoSelectionArgs = null;
    
    //Photo id -> contact having that photo.
    private HashMap<String, ContactsOfGroupData> contactsHavingPhotosHM = new HashMap<String, ContactsOfGroupData>();
    
    /**
     * Used as a set of selected grid positions, with key and value both the position, so each
     * position is counted once; deleteContactsFromGroup reads its values.
     */
    private HashMap<Integer, Integer> selectedGridItemsPositions = new HashMap<Integer, Integer>();
    /**
     * Count of checked items, shown in the action mode title.
     */
    private int selectionCounter = 0;
    
    private ContactsofSelectedGroupAdapter myContactsofSelGroupAdapter;
    
    private ActionBar actionBar;
    //End: Member variables
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        //Begin : Initial UI setup
        setContentView(R.layout.local_contacts_list_view);
        
        //Set actionbar title according to the selected group.
        if (savedInstanceState!=null) {
            // On recreation the group is restored from the keys written in onSaveInstanceState, so
            // the loader query stays the same.
            selGroupId = savedInstanceState.getLong("selgrpid");
            groupName = savedInstanceState.getString("selgrpname");
        } else {
            Intent myIntent = getIntent();
            selGroupId = myIntent.getLongExtra("selgrpid",-1);
            groupName = myIntent.getStringExtra("selgrpname");
        }
        
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(groupName);
        
        final GridView myGridView = (GridView)findViewById(R.id.contacts_gridview); 
        myContactsofSelGroupAdapter = new ContactsofSelectedGroupAdapter();
        myGridView.setAdapter(myContactsofSelGroupAdapter);
        myGridView.setOnItemClickListener(gridItemClickListener);
        
        // Multi-choice modal mode exists only from Honeycomb on; older devices fall back to a
        // long-press context menu registered below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            myGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
     
            myGridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Resets the selection map and counter; returning false tells the framework
                    // the menu was not changed.
                    selectedGridItemsPositions.clear();
                    selectionCounter=0;
                    return false;
                }
                
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Clears the check marks stored on the data objects, since the adapter draws
                    // them from isSelected rather than from the grid's checked state.
                    for (Integer position : selectedGridItemsPositions.values()) {
                        ContactsOfGroupData myContactData = contactsOfGroupDataArr.get(position);
                        myContactData.isSelected = false;
                    }
                    myContactsofSelGroupAdapter.notifyDataSetChanged();
                }
                
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.context_menu_of_contacts_of_group, menu);
                    return true;
                }
                
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean isHandled = false;
                    switch (item.getItemId()) {
                        case R.id.cmocog_delete:
                            
                            // Deletes every position in the selection map. Then finish ends the
                            // mode, which runs onDestroyActionMode and clears the marks.
                            deleteContactsFromGroup();
                            
                            mode.finish();
                            isHandled = true;
                            break;
                    }
                    return isHandled;
                }
                
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    
                    // The position indexes the shared list directly, which matches the adapter's
                    // getItemId returning the position.
                    ContactsOfGroupData myContactData = contactsOfGroupDataArr.get(position);
                    
                    if (checked) {
                        selectionCounter++;
                        myContactData.isSelected = true;
                        // Checking or unchecking updates both the counter and the position set;
                        // the containsKey guards keep the set free of duplicates.
                        if (!selectedGridItemsPositions.containsKey(position)) {
                            selectedGridItemsPositions.put(position, position);
                        }
                    } else {
                        selectionCounter--;
                        myContactData.isSelected = false;
                        
                        if (selectedGridItemsPositions.containsKey(position)) {
                            selectedGridItemsPositions.remove(position);
                        }
                    }
                    
                    // The title uses the plural resource with the count: two checked items pass 2
                    // as both the quantity and the format argument.
                    mode.setTitle(getResources().getQuantityString(R.plurals.contacts_selected, selectionCounter, selectionCounter));
                    myContactsofSelGroupAdapter.notifyDataSetChanged();
                }
            });
        } else {
            // On pre-Honeycomb devices a long-press opens the menu built in onCreateContextMenu.
            registerForContextMenu(myGridView);
        }
        //End : Initial UI setup
        
        //Begin: Loader related work.
        mSelectionArgs = new String[]{ ContactsContract.CommonDataKinds.GroupMembership.
                CONTENT_ITEM_TYPE, String.valueOf(selGroupId)};
        
        // initLoader reuses an existing loader with this id after a configuration change instead
        // of querying again; otherwise it calls onCreateLoader.
        getSupportLoaderManager().initLoader(GROUP_CONTACTS_LOADER_MANAGER_ID, null, this);
        //End: Loader related work.
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so onCreate can restore the group without the original intent extras.
        savedInstanceState.putLong("selgrpid", selGroupId);
        savedInstanceState.putString("selgrpname", groupName);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both loaders are torn down when the activity is destroyed.
        getSupportLoaderManager().destroyLoader(GROUP_CONTACTS_LOADER_MANAGER_ID);
        getSupportLoaderManager().destroyLoader(CONTACTS_PHOTO_LOADER_MANAGER_ID);
    }
    
    //Menus start
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contacts_of_selected_group_menu, menu);
        return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu_of_contacts_of_group, menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the long-pressed grid position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.cmocog_delete:
                // Replaces any earlier selection with only the long-pressed item, so the shared
                // delete routine removes just that one.
                selectedGridItemsPositions.clear();
                selectedGridItemsPositions.put(info.position, info.position);
                deleteContactsFromGroup();
                isHandled = true;
                break;
            default:
                isHandled = super.onContextItemSelected(item);
        }
        return isHandled;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.cosgm_action_add:
                
                // Opens a screen to pick contacts for this group.
                showContactsSelectionScreen();
                
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }
    //Menus end
    
    //We are invoking this method to open the new screen for selecting the contacts.
    private void showContactsSelectionScreen() {
        Intent myIntent = new Intent(ContactsofSelectedGroup.this, ContactsSelectionForGroup.class);
        
        // Passes the lookup key of every current member in list order, plus the group id; nulls
        // are included for rows without a key.
        ArrayList<String> lookUpKeyArrs = new ArrayList<String>();
        for (ContactsOfGroupData myConts : contactsOfGroupDataArr) {
            lookUpKeyArrs.add(myConts.lookupKey);
        }
        myIntent.putStringArrayListExtra("intentLookupKey", lookUpKeyArrs);
        myIntent.putExtra("selgrpid", selGroupId);
        // Started for a result with request code 5.
        startActivityForResult(myIntent, 5);
    }
    
    /**
     * Builds one delete for each selected position, removing the Data row whose _ID is that
     * member's membership row id. The contact stays, and only its membership in this group goes.
     * All deletes go in one applyBatch call, and any exception shows the error toast instead of
     * the success one. With nothing selected no batch is sent and no toast is shown.
     */
    private void deleteContactsFromGroup() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (int position : selectedGridItemsPositions.values()) {
            ContactsOfGroupData myContactData = contactsOfGroupDataArr.get(position);
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data._ID + "=?",new String[]{String.valueOf(myContactData.groupRowInDataTableId)}).build());
        }
        
        if (ops.size()>0) {
            try {
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                Toast.makeText(ContactsofSelectedGroup.this, 
                        getString(R.string.contact_deleted_successfully), 
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(ContactsofSelectedGroup.this, 
                        getString(R.string.an_error_occured_while_deleting_contact), 
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Refreshes the subtitle with the member count and redraws the grid. Then, if any member has a
     * photo id, it builds an IN clause with one placeholder per photo id and restarts the photo
     * loader.
     */
    private void updateLayoutViewOfGroupContacts() {
        actionBar.setSubtitle(contactsOfGroupDataArr.size() + " " + getString(R.string.people));
        
        myContactsofSelGroupAdapter.notifyDataSetChanged();
        
        // An empty group stops here, so no photo query runs.
        if (contactsOfGroupDataArr.size()==0) {
            return;
        }
        
        mContactsPhotoSelection = ContactsContract.Data._ID + " IN (";
        StringBuilder selectionBuilder = new StringBuilder(mContactsPhotoSelection);
        
        ArrayList<String> selectionArgBuilder = new ArrayList<String>();
        
        for (ContactsOfGroupData myContactsofGroupData : contactsOfGroupDataArr) {
            if (myContactsofGroupData.photoId != null) {
                selectionBuilder.append("? , ");
                selectionArgBuilder.add(myContactsofGroupData.photoId);
            }
        }
        if (selectionArgBuilder.size() != 0) {
            // Replaces the trailing ", " with a closing bracket: for two photo ids the text goes
            // from "_id IN (? , ? , " to "_id IN (? , ? )".
            selectionBuilder.replace(selectionBuilder.length() - 2, selectionBuilder.length(), ")");
            mContactsPhotoSelection = selectionBuilder.toString();
            mContactsPhotoSelectionArgs = 
                    selectionArgBuilder.toArray(new String[selectionArgBuilder.size()]);
            
            // Uses restartLoader rather than initLoader so that a new query with the current
            // clause replaces any earlier photo load.
            getSupportLoaderManager().restartLoader(CONTACTS_PHOTO_LOADER_MANAGER_ID, null, this);
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle arg1) {
        CursorLoader myCursorLoader = null;
        if (loaderID==GROUP_CONTACTS_LOADER_MANAGER_ID) {
            // Names sort case-insensitively through COLLATE NOCASE.
            String sortOrder = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 
                    ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME :
                    ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME)
                    + " COLLATE NOCASE";
            myCursorLoader = new CursorLoader(ContactsofSelectedGroup.this, 
                    ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, mSelectionArgs, 
                    sortOrder);
        } else if (loaderID==CONTACTS_PHOTO_LOADER_MANAGER_ID) {
            // Matches Data rows whose _ID is one of the collected photo ids and reads their PHOTO
            // blobs; no sort is needed because results are matched back by id.
            myCursorLoader = new CursorLoader(ContactsofSelectedGroup.this, 
                    ContactsContract.Data.CONTENT_URI, CONTACTS_PHOTO_PROJECTION, mContactsPhotoSelection, mContactsPhotoSelectionArgs, 
                    null);
        }
        // Null is returned for any other loader id.
        return myCursorLoader;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == GROUP_CONTACTS_LOADER_MANAGER_ID) {
            groupContactsDataIs(data);
        } else if (loader.getId() == CONTACTS_PHOTO_LOADER_MANAGER_ID) {
            groupContactsPhotosDataIs(data);
        }
    }
    
    private void groupContactsDataIs(Cursor cursor) {
        // The list and the photo map are rebuilt from scratch on each load, which drops old
        // thumbnails and selection marks.
        contactsOfGroupDataArr.clear();
        contactsHavingPhotosHM.clear();
        if (cursor.moveToFirst()) {
            do {
                ContactsOfGroupData myContactsOfGroupData = new ContactsOfGroupData();
                
                int columnIndex = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    columnIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY);
                } else {
                    columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME);
                }
                if (columnIndex!=-1) {
                    myContactsOfGroupData.displayName = cursor.getString(columnIndex);
                }
                
                columnIndex = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
                if (columnIndex!=-1) {
                    myContactsOfGroupData.lookupKey = cursor.getString(columnIndex);
                }
                
                columnIndex = cursor.getColumnIndex(ContactsContract.Data.PHOTO_ID);
                if (columnIndex!=-1) {
                    myContactsOfGroupData.photoId = cursor.getString(columnIndex);
                    if (myContactsOfGroupData.photoId != null) {
                        // Maps photo id to contact so photo rows can be matched back; if two rows
                        // share a photo id, only the last one stays in the map.
                        contactsHavingPhotosHM.put(myContactsOfGroupData.photoId, myContactsOfGroupData);
                    }
                }
                
                columnIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                if (columnIndex!=-1) {
                    myContactsOfGroupData.contactID = cursor.getLong(columnIndex);
                }
                
                // The membership row's own _ID, later used as the delete target.
                columnIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
                if (columnIndex!=-1) {
                    myContactsOfGroupData.groupRowInDataTableId = cursor.getLong(columnIndex);
                }
                
                contactsOfGroupDataArr.add(myContactsOfGroupData);
            } while(cursor.moveToNext());
        }
        
        // Starts the photo query for the fresh list.
        updateLayoutViewOfGroupContacts();
    }
    
    private void groupContactsPhotosDataIs(Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                
                ContactsOfGroupData myContactsOfGroupData = null;
                
                int columnIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
                if (columnIndex!=-1) {
                    // Photo rows come back with a numeric _ID, which is turned into a string
                    // because the map's keys were read as strings.
                    Long dataId = cursor.getLong(columnIndex);
                    myContactsOfGroupData = contactsHavingPhotosHM.get(String.valueOf(dataId));
                }
                
                columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                // Rows whose id is not in the map, or whose blob is null, are skipped, and those
                // contacts keep the default picture.
                if (columnIndex!=-1 && myContactsOfGroupData!=null) {
                    byte[] blobArray = cursor.getBlob(columnIndex);
                    if (blobArray != null) {
                        myContactsOfGroupData.thumbnail = BitmapFactory.decodeByteArray(blobArray, 0, blobArray.length);
                    }
                }
            } while(cursor.moveToNext());
        }
        
        // Redraws once, after all thumbnails are set.
        myContactsofSelGroupAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
    /**
     * Reads the shared list directly, so any change to the list must be followed by
     * notifyDataSetChanged.
     */
    class ContactsofSelectedGroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contactsOfGroupDataArr.size();
        }
        
        @Override
        public Object getItem(int position) {
            return contactsOfGroupDataArr.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactsofSelectedGroup.ContactsOfGroupData myContactsOfGroupData = 
                    (ContactsofSelectedGroup.ContactsOfGroupData) getItem(position);
            // Recycled views are reused; every field is set again below so that no value from an
            // earlier contact remains.
            if (convertView==null) {
                convertView = getLayoutInflater().inflate(R.layout.group_contacts_list_item, parent, false);
            }
            
            ImageView contactSelectionImgView = 
                    (ImageView)convertView.findViewById(R.id.lcli_contact_selection_iv);
            // Shows the check mark only for items marked selected by the action mode.
            if (myContactsOfGroupData.isSelected) {
                contactSelectionImgView.setVisibility(View.VISIBLE);
            } else {
                contactSelectionImgView.setVisibility(View.GONE);
            }
            
            TextView gridItemTextView = (TextView)convertView.findViewById(R.id.lcli_name_tv);
            // A null name shows a fixed no-name string.
            if (myContactsOfGroupData.displayName==null) {
                gridItemTextView.setText(getString(R.string.noname));
            } else {
                gridItemTextView.setText(myContactsOfGroupData.displayName);
            }
            
            ImageView profileImageView = (ImageView)convertView.findViewById(R.id.lcli_profile_iv);
            Bitmap thumbnail = myContactsOfGroupData.thumbnail;
            // Falls back to the default picture while a photo is missing or not yet loaded, which
            // also clears a recycled view's old image.
            if (thumbnail == null) {
                profileImageView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_contact_picture));
            } else {
                profileImageView.setImageBitmap(thumbnail);
            }
            
            return convertView;
        }
        
    }
    
    AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Opens the details screen with the contact's lookup key and id, plus a marker naming
            // this screen as the parent.
            ContactsOfGroupData myContactData = contactsOfGroupDataArr.get(position);
            Intent intent = new Intent(ContactsofSelectedGroup.this, LocalContactsDetailsActivity.class);
            intent.putExtra("parentActivityId", AppManager.ContactsofSelectedGroupActivity);
            intent.putExtra("lookupkey", myContactData.lookupKey);
            intent.putExtra("contactID", myContactData.contactID);
            startActivity(intent);
        }
    };

}
