package com.peldalix.picontacts.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactNameAndImage;

import java.util.ArrayList;

/**
 * An {@link IntentService} subclass for delete contacts asynchronously.
 */
public class DeleteContactsService extends IntentService {
    private static final String TAG = "DeleteContactsService";
    private long[] contactIDsArray;
    private AppManager myAppManager = AppManager.getInstance();
    /**
     * Chooses the column the batch deletes by: RawContacts._ID when true, RawContacts.CONTACT_ID
     * otherwise.
     */
    private boolean deleteContactUsingRawContactId = false;

    public DeleteContactsService() {
        super("DeleteContactsService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        contactIDsArray = workIntent.getLongArrayExtra("decocoidke");
        // When RawContact IDs are passed for deletion.
        deleteContactUsingRawContactId = workIntent.getBooleanExtra("decoviarawconidke", false);
        // The service object, and so this list, can outlive one intent, so SIM ids left from an
        // earlier request would otherwise wrongly skip contacts in this one.
        simContactIDs.clear();
        // Only the Delete contacts screen passes contact ids, which may be SIM entries of the
        // list shown; raw contact ids (from the duplicates screen) are never SIM slots.
        if (!deleteContactUsingRawContactId) {
            deleteSIMContactsFromSIMCard();
        }
        deleteSelectedContactsFromDB();
    }

    // The ids of the SIM entries being deleted: slots on the card, not phone contacts.
    private ArrayList<Long> simContactIDs = new ArrayList<>();

    private void deleteSIMContactsFromSIMCard() {
        // Boxed copy so the selected ids can be looked up with contains().
        ArrayList<Long> contactIDsArrayList = new ArrayList<>();
        for (long contactID : contactIDsArray) {
            contactIDsArrayList.add(contactID);
        }

        // Deleting selected SIM contacts from the SIM card.
        for (ContactNameAndImage contactNameAndImage : myAppManager.mContactNameAndImageArray) {
            // An entry is removed from the card only if it is both flagged as SIM and among the
            // selected ids.
            if (contactNameAndImage.isSIMContact && contactIDsArrayList.contains(contactNameAndImage.contactID)) {
                simContactIDs.add(contactNameAndImage.contactID);
                Uri simUri = Uri.parse("content://icc/adn");
                String whereClause = "";
                //Contact name & number.
                if (contactNameAndImage.getOriginalName() != null && contactNameAndImage.phoneNumbersArr.size() != 0) {
                    whereClause = "tag='" + contactNameAndImage.getOriginalName() +
                            "' AND number='" + contactNameAndImage.phoneNumbersArr.get(0) + "'";
                } else if (contactNameAndImage.getOriginalName() != null) {     // only Contact name
                    whereClause = "tag='" + contactNameAndImage.getOriginalName() + "'";
                } else if (contactNameAndImage.phoneNumbersArr.size() != 0) {     // only Contact number
                    whereClause = "number='" + contactNameAndImage.phoneNumbersArr.get(0) + "'";
                }

                // A failed SIM delete is only printed, and the loop goes on with the next entry.
                try {
                    ContentResolver contentResolver = getContentResolver();

                    contentResolver.delete(simUri, whereClause, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void deleteSelectedContactsFromDB() {
        // With no ids, no batch runs and no dismiss broadcast is sent.
        if (contactIDsArray.length != 0) {
            // Batch delete the list of checked contacts.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            String selection;
            String[] selectionArgs;
            for (long contactId : contactIDsArray) {
                // SIM entries were handled on the card, so they get no RawContacts delete.
                if (simContactIDs.contains(contactId)) {
                    continue;
                }
                if (deleteContactUsingRawContactId) {
                    selection = RawContacts._ID + " = ?";
                    selectionArgs = new String[]{String.valueOf(contactId)};
                } else {
                    // Deleting by CONTACT_ID removes every raw contact joined into that contact,
                    // e.g. contact 7 backed by two raw contacts loses both rows.
                    selection = RawContacts.CONTACT_ID + " = ?";
                    selectionArgs = new String[]{String.valueOf(contactId)};
                }

                ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                        .withSelection(selection, selectionArgs);
                ops.add(op.build());
            }

            try {
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                // The dismiss broadcast below is still sent after this error toast.
                Toast.makeText(this, getString(R.string.error_while_deleting_contacts), Toast.LENGTH_SHORT).show();
            }

            sendIntentToDismissDeleteContactsProgressDialog();
        }
    }

    private void sendIntentToDismissDeleteContactsProgressDialog() {
        // Broadcast back to the activity.
        Intent localIntent = new Intent("com.peldalix.picontacts.dismissdeletectspd");
        // sendBroadcastSync runs the registered receivers on this thread before returning.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
    }
}
