package com.peldalix.picontacts.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactNameAndImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ExcludeAccountsContainNoContactsService extends IntentService {
    private static final String[] RAW_CONTACT_PROJECTION = new String[]{
            RawContacts.CONTACT_ID
    };
    // The columns to return for each row
    private static final String[] CONTACT_NAME_AND_IMAGE_PROJECTION = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.CONTACT_ID,
    };
    private static String RAW_CONTACT_SELECTION = RawContacts.ACCOUNT_NAME + " = ?  AND " +
            RawContacts.ACCOUNT_TYPE + " = ?";
    private String[] mRawContactSelectionArgs = null;

    /**
     * This list contains the contact IDs of the raw contacts of the current account.
     */
    private ArrayList<Long> rawContactIDsArray = new ArrayList<>();
    /**
     * This is a local reference to {@link AppManager}
     */
    private AppManager myAppManager = AppManager.getInstance();

    private String CONTACT_NAME_AND_IMAGE_SELECTION = null;
    /**
     * This HashMap contains the {@link ContactNameAndImage} objects found for the current account.
     */
    private LinkedHashMap<Long, ContactNameAndImage> contactNameAndImageHM = new LinkedHashMap<>();
    /**
     * Row limit and offset used for reading the raw contacts of an account in segments.
     */
    private int CONTACT_IDs_ROW_LIMIT, CONTACT_IDs_ROW_OFFSET;
    /**
     * This indicates whether any remaining rows of Contact IDs is present in database.
     */
    private boolean contactIDsTableHasMoreRows;
    private String[] mDataSelectionArgs;

    int accountIndex;
    Account[] allOnlineAccounts;
    String cl_accountName;
    String cl_accountType;

    public ExcludeAccountsContainNoContactsService() {
        super("ExcludeAccountsContainNoContactsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        accountIndex = 0;
        AccountManager myAccountManager = AccountManager.get(this);
        allOnlineAccounts = myAccountManager.getAccounts();

        readContactIDsofAccount();
    }

    private void readContactIDsofAccount() {
        if (accountIndex < allOnlineAccounts.length) {
            contactNameAndImageHM.clear();
            CONTACT_IDs_ROW_LIMIT = 500;
            CONTACT_IDs_ROW_OFFSET = 0;
            // Record all IDs of contacts present in this DB.
            rawContactIDsArray.clear();
            Account myAccount = allOnlineAccounts[accountIndex];
            cl_accountName = myAccount.name;
            cl_accountType = myAccount.type;
            accountIndex++;

            /*
             * Sorts the retrieved data in ascending order by contact_id
             * and limits the rows returned to the segmentation index
             * given by CONTACT_IDs_ROW_LIMIT
             * and begins from index given by CONTACT_IDs_ROW_OFFSET.
             */
            String sortOrder = RawContacts.CONTACT_ID + " ASC LIMIT " + CONTACT_IDs_ROW_LIMIT + " OFFSET " + CONTACT_IDs_ROW_OFFSET;
            mRawContactSelectionArgs = new String[]{ cl_accountName,cl_accountType };


            Cursor cursor = getContentResolver().query(
                    RawContacts.CONTENT_URI,     // The content URI of the raw contacts table
                    RAW_CONTACT_PROJECTION,      // The columns to return for each row
                    RAW_CONTACT_SELECTION,       // Filter by account name and type
                    mRawContactSelectionArgs,    // The account name and type
                    sortOrder);                   // The sort order for the returned rows

            // Some providers return null if an error occurs, others throw an exception
            if (cursor != null) {
                retrieveRawContactIDsFromCursor(cursor);
                cursor.close();
            } else {
                Log.e("getContentResolver", "query() returned a null cursor");
            }

        } else {
            sendIntentIsAccountContainsContactsCompleted();
        }
    }
    private void readMoreContactIDsofSelectedAccount() {
        /*
         * Sorts the retrieved data in ascending order by contact_id
         * and limits the rows returned to the segmentation index
         * given by CONTACT_IDs_ROW_LIMIT
         * and begins from index given by CONTACT_IDs_ROW_OFFSET.
         */
        String sortOrder = RawContacts.CONTACT_ID + " ASC LIMIT " + CONTACT_IDs_ROW_LIMIT + " OFFSET " + CONTACT_IDs_ROW_OFFSET;

        Cursor cursor = getContentResolver().query(
                RawContacts.CONTENT_URI,     // The content URI of the raw contacts table
                RAW_CONTACT_PROJECTION,      // The columns to return for each row
                RAW_CONTACT_SELECTION,       // Filter by account name and type
                mRawContactSelectionArgs,    // The account name and type
                sortOrder);                   // The sort order for the returned rows

        // Some providers return null if an error occurs, others throw an exception
        if (cursor != null) {
            retrieveRawContactIDsFromCursor(cursor);
        } else {
            Log.e("getContentResolver", "query() returned a null cursor");
        }
    }
    private void rawContactIDsRetrievalFromCursorCompleted() {
        if (rawContactIDsArray.size() != 0) {
            initSelectionAndSelectionArgs();
            readDataofRetrievedContactIDs();
        } else {
            // No raw contacts found, so move on to the next account.
            myAppManager.isAccountContainsContactsHM.put(cl_accountName+cl_accountType,0);
            readContactIDsofAccount();
        }
    }

    private void readDataofRetrievedContactIDs() {
        // Query the data rows of the retrieved contact IDs
        Cursor cursor = getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,              // The content URI of the data table
                CONTACT_NAME_AND_IMAGE_PROJECTION,              // The columns to return for each row
                CONTACT_NAME_AND_IMAGE_SELECTION,               // Selection criteria
                mDataSelectionArgs,                             // Selection criteria
                null);                                  // The sort order for the returned rows

        // Some providers return null if an error occurs, others throw an exception
        if (cursor != null) {
            retrieveContactNameAndImageFromCursor(cursor);
        } else {
            Log.e("getContentResolver", "query() returned a null cursor");
        }
    }
    public void initSelectionAndSelectionArgs() {
        ArrayList<String> selectionArgBuilder = new ArrayList<>();
        CONTACT_NAME_AND_IMAGE_SELECTION = ContactsContract.Data.CONTACT_ID + " IN (";
        String questionMark = "? ";

        // Append question marks as many as the array length.
        StringBuilder selectionBuilder = new StringBuilder(CONTACT_NAME_AND_IMAGE_SELECTION);
        for (Long contactId : rawContactIDsArray) { // Add contact IDs from available IDArray objects.
            selectionBuilder.append(questionMark + ", ");
            selectionArgBuilder.add(contactId.toString());
        }
        selectionBuilder.setCharAt(selectionBuilder.length() - 2, ')');
        CONTACT_NAME_AND_IMAGE_SELECTION = selectionBuilder.toString();
        mDataSelectionArgs = selectionArgBuilder.toArray(new String[selectionArgBuilder.size()]);
    }

    private void retrieveRawContactIDsFromCursor(Cursor cursor) {
        // Clear all the previously read contact IDs.
        rawContactIDsArray.clear();
        // Iterate through the cursor and populate arrays of contact ids.
        if (cursor.moveToFirst()){
            do {
                int columnIndex = cursor.getColumnIndex(RawContacts.CONTACT_ID);
                if (columnIndex != -1) {
                    long contactId = cursor.getLong(columnIndex);
                    rawContactIDsArray.add(contactId);
                }
            } while (cursor.moveToNext());
        }

        // If last row of CONTACT_IDS_TABLE is reached, stop fetching more rows.
        contactIDsTableHasMoreRows = true;
        if (cursor.getCount() < CONTACT_IDs_ROW_LIMIT) {
            contactIDsTableHasMoreRows = false;
        }

        rawContactIDsRetrievalFromCursorCompleted();
    }

    /**
     * This is called when the data rows of the current set of contact IDs contained no contacts.
     */
    private void contactNameAndImageRetrivalFromCursorCompleted() {
        // Read next set of rows from database for record of contact IDs.
        if (contactIDsTableHasMoreRows) {
            /* Increasing the offset value by the number of rows that can be fetched at a time.
             * This will enable this method to fetch the next set of rows when called.
             */
            CONTACT_IDs_ROW_OFFSET += CONTACT_IDs_ROW_LIMIT;
            readMoreContactIDsofSelectedAccount();
        } else {
            myAppManager.isAccountContainsContactsHM.put(cl_accountName+cl_accountType,0);
            readContactIDsofAccount();
        }
    }

    private void retrieveContactNameAndImageFromCursor(Cursor cursor) {

        // Record the contact IDs that have data rows in this DB.
        if (cursor.moveToFirst()) {
            do {
                // Obtain contact ID
                int contactIdColumnIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                if (contactIdColumnIndex != -1) {
                    long contactID = cursor.getLong(contactIdColumnIndex);

                    // If the contactIDs already exist in the contactNameAndImageHM then do nothing.
                    if (contactNameAndImageHM.containsKey(contactID)) {
                        ContactNameAndImage contactNameAndImage = contactNameAndImageHM.get(contactID);
                    } else {
                        // If the contactIDs doesn't already exist in the contactNameAndImageHM then create
                        // a new ContactNameAndImage object.
                        ContactNameAndImage myContNameAndImg = new ContactNameAndImage();
                        myContNameAndImg.contactID = contactID;
                        // Add entry to the contactNameAndImageHM.
                        contactNameAndImageHM.put(contactID, myContNameAndImg);
                    }
                }
            } while (cursor.moveToNext());
        }

        if (contactNameAndImageHM.size()!=0) {
            myAppManager.isAccountContainsContactsHM.put(cl_accountName+cl_accountType,1);
            readContactIDsofAccount();
        } else {
            contactNameAndImageRetrivalFromCursorCompleted();
        }
    }

    private void sendIntentIsAccountContainsContactsCompleted() {
        // Broadcast back to the activity.
        Intent localIntent = new Intent("com.peldalix.picontacts.isaccconcontact");
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
    }
}
