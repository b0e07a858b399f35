package com.peldalix.picontacts.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactData;
import com.peldalix.picontacts.model.ContactEvent;
import com.peldalix.picontacts.model.ContactGroupMembership;
import com.peldalix.picontacts.model.ContactNickName;
import com.peldalix.picontacts.model.ContactOrganization;
import com.peldalix.picontacts.model.ContactRelation;
import com.peldalix.picontacts.model.ContactSipAddress;
import com.peldalix.picontacts.model.ContactStructuredPostal;
import com.peldalix.picontacts.model.ContactWebsite;
import com.peldalix.picontacts.model.InstantMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads the contact ID, account name and type, and the detail rows for the selected contacts. The
 * results are written into the matching entries of AppManager's shared array. Intents are handled
 * one at a time on a single worker thread.
 */
public class LoadCompleteContactDataOfSelContactsAlongWithAccountInfoService extends IntentService {
	private static final String[] RAW_CONTACTS_PROJECTION = {
		RawContacts._ID,
		RawContacts.CONTACT_ID,
		RawContacts.ACCOUNT_NAME,
		RawContacts.ACCOUNT_TYPE,
	};
	
	/**
	 * Column lookups in the data loop succeed only for columns named here. The typed
	 * CommonDataKinds constants resolve to generic DATA columns. A column left out of this list
	 * gives -1, and its field stays unset.
	 */
	private static final String[] DATA_PROJECTION = {
		Data._ID,
	    Data.RAW_CONTACT_ID,
	    Data.MIMETYPE,
	    Data.IS_PRIMARY,
	    Data.IS_SUPER_PRIMARY,
	    Data.DATA1,
	    Data.DATA2,
	    Data.DATA3,
	    Data.DATA4,
	    Data.DATA5,
	    Data.DATA6,
	    Data.DATA7,
	    Data.DATA8,
	    Data.DATA9,
	    Data.DATA10,
	    Data.DATA11,
	    Data.DATA12,
	    Data.DATA13,
	    Data.DATA14,
	    Data.DATA15
	};
	
	/**
	 * These are static but are rebuilt for each intent just before the query that uses them.
	 */
	private static String RAW_CONTACTS_SELECTION = null;
	private static String DATA_SELECTION = null;
	
	private int[] indexesArr;
	
	private String[] mRawContactSelectionArgs = null;
	private String[] mDataSelectionArgs = null;

	private AppManager myAppManager = AppManager.getInstance();

	private HashMap<Long, Integer> rawContactToIndexMapping = new HashMap<Long, Integer>();
	
	/**
	 * IntentService needs a public no-argument constructor. The name passed here names its worker
	 * thread.
	 */
	public LoadCompleteContactDataOfSelContactsAlongWithAccountInfoService() {
		super("LoadCompleteContactDataOfSelContactsAlongWithAccountInfoService");
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		// reading the indexes from the intent
		indexesArr = intent.getIntArrayExtra("pdcindexes");
		// A queued intent reaches this same instance, so the previous intent's contacts go.
		rawContactToIndexMapping.clear();
		
		// With no indexes there is nothing to query, so the completion broadcast goes out at once.
		if (indexesArr.length == 0) {
			// loading complete contact data along with account info is completed to be related with
			// no single contact aka load nothing
			sendCompleteContactDataAlongWithAccountInfoLoadingBroadcast();
		} else {
			for (int index : indexesArr) {
				// Indexes point into the shared AppManager array. An index outside its bounds is
				// logged and skipped rather than queried.
				if (index >=0 && index < myAppManager.completeContactDataAlongWithAccountInfoArray.size()) {
        			ContactData myContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(index);
        			
        			// The key is the raw contact ID, so a duplicate ID keeps only the last index
        			// given for it. Both queries later select exactly these keys.
        			rawContactToIndexMapping.put(myContactData.rawContactID, index);
        		} else {
        			Log.e("AppManager", "Contact list is not subset of completeContactDataAlongWithAccountInfoArray");
        		}
			}
			// With no index in bounds there is nothing to query either.
			if (rawContactToIndexMapping.size() == 0) {
				sendCompleteContactDataAlongWithAccountInfoLoadingBroadcast();
				return;
			}
			
			// The steps run in a fixed chain on the worker thread: raw contact rows, then data
			// rows, then the broadcast. Each step starts the next from the end of its cursor loop.
			initRawContactsSelectionAndSelectionArgs();

			readRawContactTableDataFromDatabase();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// This is called to generate the selection criteria of the RAW CONTACT rows and loads it into the selection and
	// selection arguments
	private void initRawContactsSelectionAndSelectionArgs() {
		ArrayList<String> selectionArgBuilder = new ArrayList<String>();
		StringBuilder selectionBuilder = new StringBuilder(
                RawContacts.DELETED + " != ? AND "
            	+ RawContacts._ID + " IN (");
		
		// Ignore deleted contacts
		selectionArgBuilder.add("1");
        
	    // Populate IN lists of raw contact IDs
        for (long contactID : rawContactToIndexMapping.keySet()) {
        	selectionBuilder.append("? , ");
        	selectionArgBuilder.add(String.valueOf(contactID));
        }
        
        // Each ID appended "? , ", so the character two from the end is the final comma, and this
        // turns it into the closing bracket. With IDs 5 and 9 the text ends "_id IN (? , ? ) ".
        // This assumes at least one ID was appended in the loop above.
        selectionBuilder.setCharAt(selectionBuilder.length() - 2, ')');
        RAW_CONTACTS_SELECTION = selectionBuilder.toString(); // the selection criteria of the RAW CONTACT rows, which have to be loaded
        mRawContactSelectionArgs = selectionArgBuilder.toArray(
                new String[selectionArgBuilder.size()]); // the selection arguments for the RAW_CONTACTS_SELECTION selection criteria
 	}

	// This is called to generate the selection criteria of the DATA rows and loads it into the selection and
	// selection arguments
	private void initContactsDataSelectionAndSelectionArgs() {
		// Unlike the raw contact selection, this one adds no deleted-row condition. It filters
		// only on the requested raw contact IDs.
		StringBuilder selectionBuilder = new StringBuilder(Data.RAW_CONTACT_ID + " IN (");
		
		ArrayList<String> selectionArgBuilder = new ArrayList<String>();

	    // Populate IN lists of raw contact IDs
        for (long contactID : rawContactToIndexMapping.keySet()) {
        	selectionBuilder.append("? , ");
        	selectionArgBuilder.add(String.valueOf(contactID));
        }
        
        // This closes the IN list the same way as the raw contact selection does. With one ID 7
        // the text is "raw_contact_id IN (? ) ".
        selectionBuilder.setCharAt(selectionBuilder.length() - 2, ')');
        DATA_SELECTION = selectionBuilder.toString(); // the selection criteria of the DATA rows, which have to be loaded
        mDataSelectionArgs = selectionArgBuilder.toArray(
                new String[selectionArgBuilder.size()]); // the selection arguments for the DATA_SELECTION selection criteria
 	}

	// A read query is executed here to load the complete raw contact table data from the database
	// appropriate selection criteria and selection arguments for the selection criteria are passed here
	private void readRawContactTableDataFromDatabase() {
		Cursor cursor = getContentResolver().query(
        	RawContacts.CONTENT_URI,
        	RAW_CONTACTS_PROJECTION,
        	RAW_CONTACTS_SELECTION,
        	mRawContactSelectionArgs,
        	null
        );
        
        if (cursor != null) {
        	// On a null cursor this step stops, so neither the data query nor the completion
        	// broadcast happens.
        	retreiveRawContactsDataFromCursor(cursor); 
        	cursor.close();
        } else {
        	Log.e("getContentResolver", "query() returned a null cursor");
        }
	}

	// A read query is executed here to load the complete data of contacts (except raw contact ID, contact ID, account names, and account types) from the database
	// appropriate selection criteria and selection arguments for the selection criteria are passed here
	private void readDataTableDataFromDatabase() {
		Cursor cursor = getContentResolver().query(
        	Data.CONTENT_URI,
        	DATA_PROJECTION,
        	DATA_SELECTION,
        	mDataSelectionArgs,
        	null
		);
        
        if (cursor != null) {
        	// On a null cursor the completion broadcast is not sent.
        	retrieveContactsDataFromCursor(cursor);
        	cursor.close();
        } else {
        	Log.e("getContentResolver", "query() returned a null cursor");
        }
	}
	
	// once complete contact ID and account information of all the contact have been read from the database
	// query for reading the information other than the ones read here are executed
	private void contactIDAndAccountInformationLoadCompleted() {
		// initialize the selection and selection arguments for reading actual contact data excluding already read account information
		initContactsDataSelectionAndSelectionArgs();
			
		// read the actual contact data excluding already read account information
		readDataTableDataFromDatabase();
	}
	 
	// till now, complete contact ID, account information and other information of all the contacts have been read from the database  
	private void readingOfDataOfAllContactsCompleted() {
		sendCompleteContactDataAlongWithAccountInfoLoadingBroadcast();
	}
	
	// This function is used to move along the cursor containing the data of the raw contact table of the selected contacts read from the database
	// this function populates the loaded cursor data into the appropriate variables.
	private void retreiveRawContactsDataFromCursor(Cursor cursor) {
		// An empty cursor skips the loop but still goes on to the data query.
		if (cursor.moveToFirst()) {
			do {
				// Retrieve various columns from the cursor
				int index = -1; 
				
				// Rows come from RAW_CONTACTS_PROJECTION. A lookup that returns -1 leaves that
				// field of the contact unchanged.
				index = cursor.getColumnIndex(RawContacts._ID);  // get contact's raw contact ID from cursor
				if (index != -1) {
					long contactRawContactID = cursor.getLong(index);
					
					// Only rows whose raw contact ID was requested update a contact. Any other row
					// is passed over.
					if (rawContactToIndexMapping.containsKey(contactRawContactID)) {
						int myContactArrayIndex = rawContactToIndexMapping.get(contactRawContactID);

						// Find the element in complete contact data fields specified by raw contact ID, which is the same raw contact ID obtained previously
						ContactData myContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(myContactArrayIndex);
						
						index = cursor.getColumnIndex(RawContacts.CONTACT_ID); // get contact's contact ID from cursor
						if (index != -1) myContactData.contactId = cursor.getLong(index);
						
						
						index = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME); // get contact's account name from cursor
						if (index != -1) myContactData.accountName = cursor.getString(index);
			    		
						index = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);  // get contact's account type from cursor
						if (index != -1) myContactData.accountType = cursor.getString(index);
					}
				}
			
				// Move to the next row
			} while (cursor.moveToNext());
		}
		
		// call this function once complete contact ID and account information of all the contact have been read from the database
		// query for reading the information other than the ones read here are executed
		contactIDAndAccountInformationLoadCompleted();
	}

	// This function is used to move along the cursor containing the data of the data table of the selected contacts read from the database
	// this function populates the loaded cursor data into the appropriate variables.
	private void retrieveContactsDataFromCursor(Cursor cursor) {
		// An empty cursor skips the loop but still sends the completion broadcast.
		if (cursor.moveToFirst()) {
			do {
				// Retrieve various columns from the cursor
				int index = -1; 
				
				String mimeType = null;
				
				// The data row's raw contact ID finds the array entry that was filled during the
				// raw contact pass.
				index = cursor.getColumnIndex(Data.RAW_CONTACT_ID);  // get contact's raw contact id from cursor
				if (index != -1) {
					long contactRawContactId = cursor.getLong(index);
					
					if (rawContactToIndexMapping.containsKey(contactRawContactId)) {
						int myContactArrayIndex = rawContactToIndexMapping.get(contactRawContactId);

						// Find the element in complete contact data fields specified by raw contact ID, which is the same raw contact ID obtained previously
						ContactData myContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(myContactArrayIndex);

			            
			            // Rows whose MIME type matches none of the branches below are read but
			            // ignored.
			            index = cursor.getColumnIndex(Data.MIMETYPE); // know the mime type
			            if (index != -1) {
			            	mimeType = cursor.getString(index);
			            	
			    			if (mimeType != null) {
			    				
			    				// Retrieve contact's photo or thumbnails, if any
			            		if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
			            			
				            		index = cursor.getColumnIndex(Photo.PHOTO_FILE_ID); // get the photo file ID
				            		// Photo data overwrites the contact's one photo object rather
				            		// than being appended. If there are several photo rows, the
				            		// last one read wins.
				            		if (index != -1) myContactData.contactPhoto.photoFileID = cursor.getString(index);
				            		

				            		index = cursor.getColumnIndex(Photo.PHOTO); // get the photo thumbnail of the contact as encoded blob
				            		if (index != -1) myContactData.contactPhoto.blob = cursor.getBlob(index);
				            		
			            		} else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
			            			ContactOrganization organizationObj = new ContactOrganization();
			            			
			            		    // Retrieve various columns from the cursor
			            			index = cursor.getColumnIndex(Organization.COMPANY);
			            			if (index != -1) organizationObj.company = cursor.getString(index);

			            		    index = cursor.getColumnIndex(Organization.TYPE);
			            			if (index != -1) {
			            				organizationObj.type = cursor.getInt(index);
			            				// The free-text label is read only when the type is
			            				// TYPE_CUSTOM. For built-in types it stays unset.
			            				if (organizationObj.type == Organization.TYPE_CUSTOM) {
			            					index = cursor.getColumnIndex(Organization.LABEL);
			                    			if (index != -1) organizationObj.label = cursor.getString(index);
			            				}
			            			}
			            			
			            			index = cursor.getColumnIndex(Organization.TITLE);
			            			if (index != -1) organizationObj.title = cursor.getString(index);

			            			index = cursor.getColumnIndex(Organization.DEPARTMENT);
			            			if (index != -1) organizationObj.department = cursor.getString(index);
			            			
			            			index = cursor.getColumnIndex(Organization.JOB_DESCRIPTION);
			            			if (index != -1) organizationObj.jobDescription = cursor.getString(index);

			            			index = cursor.getColumnIndex(Organization.SYMBOL);
			            			if (index != -1) organizationObj.symbol = cursor.getString(index);
			            			
			            			index = cursor.getColumnIndex(Organization.PHONETIC_NAME);
			            			if (index != -1) organizationObj.phonetic_name = cursor.getString(index);
			            			
			            			index = cursor.getColumnIndex(Organization.OFFICE_LOCATION);
			            			if (index != -1) organizationObj.officeLocation = cursor.getString(index);
			            			
			            			index = cursor.getColumnIndex(Organization.PHONETIC_NAME_STYLE);
			            			if (index != -1) organizationObj.phoneticNameStyle = cursor.getString(index);

			            			// An organization is kept only if at least one text field is
			            			// present. A row with only a type or label is dropped.
			            			if (
	        			            		organizationObj.company != null ||
	        			            		organizationObj.title != null ||
	        			            		organizationObj.department != null ||
	        			            		organizationObj.jobDescription != null ||
			            				    organizationObj.symbol != null ||
			            				    organizationObj.phonetic_name != null ||
			            				    organizationObj.officeLocation != null ||
			            				    organizationObj.phoneticNameStyle != null
			            				) {
			            				
			            				myContactData.organizationArray.add(organizationObj);
			            			}
			            			
			            		} else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
			            			InstantMessage imObj = new InstantMessage();
			            			
			            		    // Retrieve various columns from the cursor
			            			index = cursor.getColumnIndex(Im.DATA);
			            			if (index != -1) imObj.data = cursor.getString(index);
			            			
			            		    index = cursor.getColumnIndex(Im.TYPE);
			            			if (index != -1) {
			            				imObj.type = cursor.getInt(index);
			            				if (imObj.type == Im.TYPE_CUSTOM) {
			            					index = cursor.getColumnIndex(Im.LABEL);
			                    			if (index != -1) imObj.label = cursor.getString(index);
			                    		
			            				}
			            			}
			            			
			            			index = cursor.getColumnIndex(Im.PROTOCOL);
			            			// Protocol is read as a string, so the custom check compares
			            			// against the text form of PROTOCOL_CUSTOM, "-1".
			            			if (index != -1) { 
			            				imObj.protocol = cursor.getString(index);
			            				
				            			if (imObj.protocol != null && imObj.protocol.equals(String.valueOf(Im.PROTOCOL_CUSTOM))) {
					            			index = cursor.getColumnIndex(Im.CUSTOM_PROTOCOL);
					            			if (index != -1) imObj.customProtocol = cursor.getString(index);
			            					
				            			}

			            			}

			            			// An IM entry without its data value is dropped, whatever its
			            			// type or protocol.
			            			if (
	        			            		imObj.data != null
			            				) {
			            				
			            				myContactData.instantMessagesArray.add(imObj);
			            			}
			            			
			            		} else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
			            			ContactNickName nickNameObj = new ContactNickName();

			            		    // Retrieve various columns from the cursor
			            			index = cursor.getColumnIndex(Nickname.NAME);
			            			if (index != -1) nickNameObj.name = cursor.getString(index);
			            			
			            		    index = cursor.getColumnIndex(Nickname.TYPE);
			            			if (index != -1) {
			            				nickNameObj.type = cursor.getInt(index);
			            				if (nickNameObj.type == Nickname.TYPE_CUSTOM) {
			            					index = cursor.getColumnIndex(Nickname.LABEL);
			                    			if (index != -1) nickNameObj.label = cursor.getString(index);
			                    		
			            				}
			            			}
			            			
			            			// A nickname entry with no name is dropped.
			            			if (
	        			            		nickNameObj.name != null
			            				) {
			            				
			            				myContactData.nickNameArray.add(nickNameObj);
			            			}
			            			
			            		} else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {

			            		    index = cursor.getColumnIndex(Note.NOTE);
			            			// The note is a single field, so a later note row replaces an
			            			// earlier one.
			            			if (index != -1) myContactData.note = cursor.getString(index);
			            		
			            		} else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
			            			ContactStructuredPostal structuredPostalObj = new ContactStructuredPostal();
			            			
			            		    // Retrieve various columns from the cursor
			            			index = cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS);
			            			if (index != -1) structuredPostalObj.formattedAddress = cursor.getString(index);

			            		    index = cursor.getColumnIndex(StructuredPostal.TYPE);
			            			if (index != -1) {
			            				structuredPostalObj.type = cursor.getInt(index);
			            				if (structuredPostalObj.type == StructuredPostal.TYPE_CUSTOM) {
			            					index = cursor.getColumnIndex(StructuredPostal.LABEL);
			                    			if (index != -1) structuredPostalObj.label = cursor.getString(index);
			                    		
			            				}
			            			}
			            			
			            			index = cursor.getColumnIndex(StructuredPostal.STREET);
			            			if (index != -1) structuredPostalObj.street = cursor.getString(index);

			            			index = cursor.getColumnIndex(StructuredPostal.POBOX);
			            			if (index != -1) structuredPostalObj.poBox = cursor.getString(index);
			            			
			            			index = cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD);
			            			if (index != -1) structuredPostalObj.neighbourhood = cursor.getString(index);

			            			index = cursor.getColumnIndex(StructuredPostal.CITY);
			            			if (index != -1) structuredPostalObj.city = cursor.getString(index);
			            			
			            			index = cursor.getColumnIndex(StructuredPostal.REGION);
			            			if (index != -1) structuredPostalObj.region = cursor.getString(index);

			            			index = cursor.getColumnIndex(StructuredPostal.POSTCODE);
			            			if (index != -1) structuredPostalObj.postcode = cursor.getString(index);
			            			
			            			index = cursor.getColumnIndex(StructuredPostal.COUNTRY);
			            			if (index != -1) structuredPostalObj.country = cursor.getString(index);

			            			// An address is kept if any one of its text parts is present.
			            			// Type and label alone do not count.
			            			if (
	        			            		structuredPostalObj.formattedAddress != null ||
	        			            		structuredPostalObj.street != null ||
	        			            		structuredPostalObj.poBox != null ||
	        			            		structuredPostalObj.neighbourhood != null ||
			            				    structuredPostalObj.city != null ||
			            				    structuredPostalObj.region != null ||
			            				    structuredPostalObj.postcode != null ||
			            				    structuredPostalObj.country != null
			            				) {
			            				
			            				myContactData.structuredPostalArray.add(structuredPostalObj);
			            			}
			            			
			            		} else if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
			            			ContactGroupMembership groupMembershipObj = new ContactGroupMembership();
			            			
			            		    // Retrieve the group row ID
			            			index = cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID);
			            			if (index != -1) groupMembershipObj.groupRowId = cursor.getString(index);

			            		    // Retrieve the group source ID
			            			index = cursor.getColumnIndex(GroupMembership.GROUP_SOURCE_ID);
			            			if (index != -1) groupMembershipObj.groupSourceId = cursor.getString(index);

			            			// A membership is kept when either group identifier was read.
			            			if (
	        			            		groupMembershipObj.groupRowId != null ||
			            			        groupMembershipObj.groupSourceId != null
			            				) {
			            				
			            				myContactData.groupMembershipArray.add(groupMembershipObj);
			            			}
			            			
			            		} else if (mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
			            			ContactWebsite websiteObj = new ContactWebsite();

			            		    // Retrieve various columns from the cursor
			            			index = cursor.getColumnIndex(Website.DATA);
			            			if (index != -1) websiteObj.url = cursor.getString(index);
			            			
			            		    index = cursor.getColumnIndex(Website.TYPE);
			            			if (index != -1) {
			            				websiteObj.type = cursor.getInt(index);
			            				if (websiteObj.type == Website.TYPE_CUSTOM) {
			            					index = cursor.getColumnIndex(Website.LABEL);
			                    			if (index != -1) websiteObj.label = cursor.getString(index);
			                    		
			            				}
			            			}
			            			
			            			// A website entry with no URL is dropped.
			            			if (
	        			            		websiteObj.url != null
			            				) {
			            				
			            				myContactData.websiteArray.add(websiteObj);
			            			}
			            			
			            		} else if (mimeType.equals(Event.CONTENT_ITEM_TYPE)) {
			            			ContactEvent eventObj = new ContactEvent();

			            		    // Retrieve various columns from the cursor
			            			index = cursor.getColumnIndex(Event.START_DATE);
			            			if (index != -1) eventObj.startDate = cursor.getString(index);
			            			
			            		    index = cursor.getColumnIndex(Event.TYPE);
			            			if (index != -1) {
			            				eventObj.type = cursor.getInt(index);
			            				if (eventObj.type == Event.TYPE_CUSTOM) {
			            					index = cursor.getColumnIndex(Event.LABEL);
			                    			if (index != -1) eventObj.label = cursor.getString(index);
			            				}
			            			}
			            			
			            			// An event with no start date is dropped.
			            			if (
	        			            		eventObj.startDate != null
			            				) {
			            				
			            				myContactData.eventArray.add(eventObj);
			            			}
			            			
			            		} else if (mimeType.equals(Relation.CONTENT_ITEM_TYPE)) {
			            			ContactRelation relationObj = new ContactRelation();

			            		    // Retrieve various columns from the cursor
			            			index = cursor.getColumnIndex(Relation.NAME);
			            			if (index != -1) relationObj.name = cursor.getString(index);
			            			
			            		    index = cursor.getColumnIndex(Relation.TYPE);
			            			if (index != -1) {
			            				relationObj.type = cursor.getInt(index);
			            				if (relationObj.type == Relation.TYPE_CUSTOM) {
			            					index = cursor.getColumnIndex(Relation.LABEL);
			                    			if (index != -1) relationObj.label = cursor.getString(index);
			            				}
			            			}
			            			
			            			// A relation with no name is dropped.
			            			if (
	        			            		relationObj.name != null
			            				) {
			            				
			            				myContactData.relationArray.add(relationObj);
			            			}
			            			
			            		} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && mimeType.equals(SipAddress.CONTENT_ITEM_TYPE)) {
			            			ContactSipAddress sipAddressObj = new ContactSipAddress();
			            		    
			            			// Retrieve various columns from the cursor
			            			index = cursor.getColumnIndex(SipAddress.SIP_ADDRESS);
			            			if (index != -1) sipAddressObj.sipAddress = cursor.getString(index);
			            			
			            		    index = cursor.getColumnIndex(SipAddress.TYPE);
			            			if (index != -1) {
			            				sipAddressObj.type = cursor.getInt(index);
			            				if (sipAddressObj.type == SipAddress.TYPE_CUSTOM) {
			            					index = cursor.getColumnIndex(SipAddress.LABEL);
			                    			if (index != -1) sipAddressObj.label = cursor.getString(index);
			                    		
			            				}
			            			}

			            			// A SIP entry with no address is dropped.
			            			if (
	        			            		sipAddressObj.sipAddress != null
			            				) {
			            				
			            				myContactData.sipAddressArray.add(sipAddressObj);
			            			}
			            			
			            		}
			            		
			            	}
			            }
					}
				}
				
				// Move to the next row
			} while (cursor.moveToNext());
		}
		
		// call this function, once complete contact data of all the contacts have been read from the database
		// do whatever the next step is
		readingOfDataOfAllContactsCompleted();
	}

	// this function is used to call the broadcast to notify that complete contact data along with account information has been loaded 
	private void sendCompleteContactDataAlongWithAccountInfoLoadingBroadcast() {
		// Receivers must register for this exact action string to learn that loading has finished.
		Intent localIntent = new Intent("com.peldalix.picontacts.comcondataccinfo");
		
		// Broadcasts the Intent to receivers in this app.
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
	}

}
