/*
 * Counts contacts on the service's worker thread: first every non-deleted raw contact, then the
 * non-deleted raw contacts of each device account. Results go into a map held by the shared
 * AppManager singleton, under "All Contacts" for the total and name plus type for each account. A
 * local broadcast follows, so listeners read counts already written.
 */
package com.peldalix.picontacts.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.AccountDetails;

public class CalculateCountOfAllContactsAndAccountsService extends IntentService {

    private static final String TAG = CalculateCountOfAllContactsAndAccountsService.class.getSimpleName();
    private static final String[] RAW_CONTACT_PROJECTION = new String[] {
            "contact_id",
    };
    /**
     * The three placeholders are bound per account to name, type and "1", so deleted rows are
     * skipped without building SQL from account strings.
     */
    private static String RAW_CONTACT_SELECTION = "account_name = ?  AND account_type = ? AND deleted != ?";
    private AppManager myAppManager = AppManager.getInstance();

    public CalculateCountOfAllContactsAndAccountsService() {
        super("CalculateCountOfAllContactsAndAccountsService");
    }

    /**
     * IntentService calls this on its own worker thread, one intent at a time, so the queries stay
     * off the main thread and runs of this service never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        readContactIDsofAllAccountsAndAccounts();
        sendCalculateCountOfAllContactsBroadcast();
    }

    private void readContactIDsofAllAccountsAndAccounts() {

        AccountManager myAccountManager = AccountManager.get(this);
        Account[] allOnlineAccounts = myAccountManager.getAccounts();
        String[] mRawContactSelectionArgs;
        // Each row is one raw contact, so the total counts raw contacts, not merged contacts. A
        // person synced from two accounts counts twice.
        // Raw contacts flagged as deleted, still waiting for a sync, are not counted.
        Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, RAW_CONTACT_PROJECTION, "deleted != ?", new String[] { "1" }, null);
        AccountDetails myAccountDetails = new AccountDetails();
        myAccountDetails.accountName = "All Contacts";
        myAccountDetails.accountType = "";
        // Only the row count matters, which is why the projection asks for a single column; five
        // matching rows give a count of five.
        myAccountDetails.contactsCount = cursor.getCount();
        myAccountDetails.icon = null;
        cursor.close();
        myAppManager.contactsCountOfAllContactsAndAccountsHM.put("All Contacts", myAccountDetails);
        for (Account myAccount : allOnlineAccounts) {
            mRawContactSelectionArgs = new String[] {
                    myAccount.name, myAccount.type, "1"
            };
            cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, RAW_CONTACT_PROJECTION, RAW_CONTACT_SELECTION, mRawContactSelectionArgs, null);
            // Accounts with no raw contacts get no entry in the map, and lose one that an earlier
            // count gave them.
            if (cursor.getCount() > 0) {
                myAccountDetails = new AccountDetails();
                myAccountDetails.accountName = myAccount.name;
                myAccountDetails.accountType = myAccount.type;
                myAccountDetails.contactsCount = cursor.getCount();
                myAccountDetails.icon = myAppManager.getIconForAccount(myAccount);
                // The key joins name and type with no separator, so the same name under two
                // account types gives two separate entries.
                myAppManager.contactsCountOfAllContactsAndAccountsHM.put(myAccount.name + myAccount.type, myAccountDetails);
            } else {
                myAppManager.contactsCountOfAllContactsAndAccountsHM.remove(myAccount.name + myAccount.type);
            }
            cursor.close();
        }
    }

    private void sendCalculateCountOfAllContactsBroadcast() {
        Intent localIntent = new Intent("com.peldalix.picontacts.calallcontactsba");
        // The synchronous send runs registered receivers on this worker thread before returning.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
    }

}
