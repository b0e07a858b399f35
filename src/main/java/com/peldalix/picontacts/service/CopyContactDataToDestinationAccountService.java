/*
 * Copies the contacts whose IDs arrive in the incoming intent into a destination account named by
 * the same intent, on the IntentService worker thread. The source is the app's in-memory SIM list
 * when the selected account is the "SIM Contacts" pseudo-account; otherwise it is the Contacts
 * provider's Data table. Either reader fills contactsDataHM with one ContactData per contact ID
 * and hands off to readingOfDataOfAllContactsCompleted. That method writes each contact either as
 * a SIM row or as one applyBatch per contact, and shared counters are reported through synchronous
 * local broadcasts.
 */
package com.peldalix.picontacts.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactData;
import com.peldalix.picontacts.model.ContactEmail;
import com.peldalix.picontacts.model.ContactEvent;
import com.peldalix.picontacts.model.ContactGroupMembership;
import com.peldalix.picontacts.model.ContactNameAndImage;
import com.peldalix.picontacts.model.ContactNickName;
import com.peldalix.picontacts.model.ContactOrganization;
import com.peldalix.picontacts.model.ContactPhone;
import com.peldalix.picontacts.model.ContactRelation;
import com.peldalix.picontacts.model.ContactSipAddress;
import com.peldalix.picontacts.model.ContactStructuredPostal;
import com.peldalix.picontacts.model.ContactWebsite;
import com.peldalix.picontacts.model.InstantMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the fields
 * below carry state from the read phase to the write phase of one request without locking.
 */
public class CopyContactDataToDestinationAccountService extends IntentService {
      	
	/**
	 * Log tag used for batch insert failures; the null-cursor message in the reader logs under a
	 * different tag.
	 */
	private static final String TAG = "CopyContactDataToDestinationAccountService";
	
	/**
	 * The typed column constants read below, such as Phone.NUMBER or StructuredName.GIVEN_NAME,
	 * are aliases of the generic DATA1 to DATA15 columns. That is why getColumnIndex finds them in
	 * this projection even though they are not listed by name.
	 */
	private static final String[] CONTACTS_PROJECTION = new String[] {
		ContactsContract.Data.CONTACT_ID,
		ContactsContract.Data.MIMETYPE,
		ContactsContract.Data.IS_PRIMARY,
		ContactsContract.Data.IS_SUPER_PRIMARY,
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
	 * Rebuilt by setContactId before each provider query as a contact_id IN clause with exactly
	 * one placeholder per requested ID.
	 */
	private String CONTACTS_SELECTION; //Note: the ? character is a placeholder for a value 
	/**
	 * Values for those placeholders as decimal strings, in the same order as the IDs arrived in
	 * the intent.
	 */
	private String[] mContactsSelectionArgs;
	
	/**
	 * Collected contacts keyed by contact ID, so the many Data rows of one contact merge into one
	 * ContactData. The write loops iterate the map's values, so contacts are written in hash order
	 * rather than in the order the IDs were requested.
	 */
	private HashMap<Long, ContactData> contactsDataHM = new HashMap<Long, ContactData>();
	
	/**
	 * Destination account taken from the intent. A name and type that both equal "SIM Contacts"
	 * send the write to the SIM card; any other pair becomes the account of the new raw contacts.
	 */
	private String mAccountName;
	private String mAccountType;
	
	/**
	 * Contacts whose insert returned without throwing; reset at the start of each write phase and
	 * sent with the completion broadcast.
	 */
	private int counterOfContactsCopied = 0;
	/**
	 * Contacts left out of the SIM write because they had neither a name nor a phone number; sent
	 * with both kinds of broadcast.
	 */
	private int counterOfContactsSkipped = 0;
	/**
	 * Contacts visited by either write loop, counted before the insert is attempted, so it
	 * includes skipped and failed contacts; sent with each progress broadcast.
	 */
	private int counterOfContactsProcessed = 0;
	
	/**
	 * App-wide singleton read for the currently selected account, the in-memory contact list and
	 * the SIM name length limit.
	 */
	private AppManager myAppManager = AppManager.getInstance();

	/**
	 * IntentService needs a no-argument constructor here; the string passed up names its worker
	 * thread.
	 */
	public CopyContactDataToDestinationAccountService() {
		super("CopyContactDataToDestinationAccountService");
	}

	/**
	 * Runs on the worker thread. Only when a selected account exists and both its name and type
	 * equal "SIM Contacts" are contacts taken from memory. A null selection or any other account
	 * falls back to the provider query. Every path ends in the write phase or, for a null cursor,
	 * directly in the completion broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		
		// These extra keys must match the ones the sender of this intent uses, or the ID array and
		// account strings come back null.
		long[] contactIDsArray = workIntent.getLongArrayExtra("ccrcik");
		mAccountName = workIntent.getStringExtra("cctan");
		mAccountType = workIntent.getStringExtra("cctat");
		
		if(myAppManager.currentSelectedAccount != null) {
			
			// Both fields must match the literal; a mismatch in either one means the contacts live
			// in the provider and are queried there.
			if(myAppManager.currentSelectedAccount.accountName.equals("SIM Contacts") && 
					myAppManager.currentSelectedAccount.accountType.equals("SIM Contacts")) {
				
				loadSIMContactsData(contactIDsArray);
			}
			else {
				setContactId(contactIDsArray);

				readCompleteContactDataFromDatabase();
			}
		}
		else {
			setContactId(contactIDsArray);

			readCompleteContactDataFromDatabase();
		}

    }
	
	/**
	 * Builds ContactData from the app's in-memory list instead of querying the provider, since SIM
	 * entries there carry only a name and phone numbers. An entry is copied only if it is flagged
	 * as a SIM contact and its ID is among the requested ones. The primitive ID array is boxed
	 * into a list first so contains can test membership.
	 */
	private void loadSIMContactsData(long[] contactIDsArray) {
		
		ArrayList<Long> contactIDsArrayList = new ArrayList<Long>();
		
		for(long contactID : contactIDsArray) {
			contactIDsArrayList.add(contactID);
		}
		
		// Cleared before filling so only this request's contacts reach the write phase.
		contactsDataHM.clear();
		
		for(ContactNameAndImage myContactNameAndImage : myAppManager.mContactNameAndImageArray) {
			
			if(myContactNameAndImage.isSIMContact) {
				
				if(contactIDsArrayList.contains(myContactNameAndImage.contactID)) {
					
					ContactData myContactData = new ContactData();
					
					// Only the display name is set from the SIM entry; the other name fields are
					// not assigned here.
					myContactData.structuredNameObj.displayName = myContactNameAndImage.getOriginalName();
					
					for(String phoneNo : myContactNameAndImage.phoneNumbersArr) {
						ContactPhone myContactPhone = new ContactPhone();
						myContactPhone.number = phoneNo;
						// The in-memory list stores no phone type, so every SIM number is recorded
						// as a mobile number.
						myContactPhone.type = Phone.TYPE_MOBILE;
						
						myContactData.phonesArray.add(myContactPhone);
					}
					
					// put replaces any earlier entry with the same ID, so a duplicate ID in the
					// in-memory list keeps only its last occurrence.
					contactsDataHM.put(myContactNameAndImage.contactID, myContactData);
				}
			}
		}
		
		// There is no cursor on this path, so control goes straight to the write phase.
		readingOfDataOfAllContactsCompleted();
	}
	
	/**
	 * Builds the selection and its arguments for readCompleteContactDataFromDatabase. For IDs {5,
	 * 8, 13} the loop runs length minus one, that is twice, adding "? , " each time. Appending the
	 * closing "?)" then gives "contact_id IN (? , ? , ?)" with arguments {"5", "8", "13"}, so
	 * placeholders and arguments always pair up one to one.
	 */
	private void setContactId(long[] contactIDsArray) {
		
		CONTACTS_SELECTION = 
                ContactsContract.Data.CONTACT_ID
                + " IN (";
        
        StringBuilder selectionBuilder = new StringBuilder(CONTACTS_SELECTION);
        
        for( int i= 0; i < contactIDsArray.length -1 ; i++ ) {
            selectionBuilder.append("? , ");
        }
        
        selectionBuilder.append("?)");
        CONTACTS_SELECTION = selectionBuilder.toString();
        
      //convert all contactIDs to string and add in arraylist
        ArrayList<String> selectionArgBuilder = new ArrayList<String>();
        
        for(long contactId : contactIDsArray) {
            selectionArgBuilder.add( Long.toString(contactId) );
        }
        
        // toArray with a presized array returns the strings in list order, matching the
        // placeholders from left to right.
        mContactsSelectionArgs = selectionArgBuilder.toArray(new String[selectionArgBuilder.size()]);
        
	}
	
	/**
	 * One query fetches the Data rows of all requested contacts with no sort order, so rows of
	 * different contacts may interleave; retrieveContactsDataFromCursor groups them by contact ID.
	 * The cursor is closed only after that call returns, and the call runs the whole write phase
	 * first, so the cursor stays open during the writes.
	 */
	private void readCompleteContactDataFromDatabase() {
		
		Cursor cursor = getContentResolver().query(Data.CONTENT_URI, CONTACTS_PROJECTION, CONTACTS_SELECTION, mContactsSelectionArgs, null);
		
		if (cursor != null) {
			
			retrieveContactsDataFromCursor(cursor);
			cursor.close();
		}
		else {
			// With a null cursor nothing is read or written. The completion broadcast still goes
			// out at once, carrying whatever the counter fields currently hold, so listeners are
			// notified either way.
			Log.e("getContentResolver", "query() returned a null cursor"); 
			writingOfContactsDataToDatabaseCompleted();
		}
	}
	
	/**
	 * Common hand-off from both readers to both writers. Only the copied counter is reset here;
	 * the processed and skipped counters are left as they are. The destination account then picks
	 * the SIM writer or the provider writer.
	 */
	private void readingOfDataOfAllContactsCompleted() {
		
		counterOfContactsCopied = 0;
		
		//write data to destination account
		if(mAccountName.equals("SIM Contacts") && 
				mAccountType.equals("SIM Contacts")) {
			
			insertContactsInSIMCard();
		}
		else {
			insertContactsInDatabaseOneByOne();
		}
	}
	
	/**
	 * Writes each collected contact as one SIM row with a tag column and a number column, using
	 * the content resolver's insert on the URI below. A progress broadcast goes out for every
	 * contact before the skip test, so the processed count includes skipped contacts.
	 */
	private void insertContactsInSIMCard() {
		
		final Uri simUri = Uri.parse("content://icc/adn");
		
		for(ContactData contactData : contactsDataHM.values()) {
			
			counterOfContactsProcessed++;
			sendProgressUpdateToCopyContactsActivity();
			
			// A contact with neither a name nor a phone number would produce an empty row, so it
			// is counted as skipped and no insert is made.
			if(contactData.structuredNameObj.displayName == null 
					&& contactData.phonesArray.size() == 0) {
				
				counterOfContactsSkipped++;
				continue;
			}
			
			ContentValues row = new ContentValues();
			
			if(contactData.structuredNameObj.displayName != null) {
				
				//Name in the tag field is cut to at most 10 characters
				if(contactData.structuredNameObj.displayName.length() <= AppManager.MAX_CHARS_STORE_IN_NAME_IN_SIM) {
					// Longer names are cut with substring(0, limit); with a limit of 10, for
					// example, "Conference Room" (15 characters) becomes "Conference".
					row.put("tag", contactData.structuredNameObj.displayName); 
				}
				else {
					row.put("tag", contactData.structuredNameObj.displayName.substring(0, AppManager.MAX_CHARS_STORE_IN_NAME_IN_SIM));
				}
			}
			
			// This row has a single number column, so only the contact's first phone number is
			// written and any further numbers are dropped.
			if(contactData.phonesArray.size() != 0) {
				
				final String REGEX = "[^\\d]"; //To eliminate the other characters
				ContactPhone myContactPhone = contactData.phonesArray.get(0);
				
				// Every non-digit is removed, so "+1 (555) 010-0199" becomes "15550100199", and a
				// leading plus sign is removed along with the spaces and punctuation.
				String digitsOnly = myContactPhone.number.replaceAll(REGEX, ""); 
				
				row.put("number", digitsOnly); 
			}
			
			// The copied counter rises only if insert returns without throwing. An exception shows
			// a short toast and the loop moves on to the next contact.
			try {
				getContentResolver().insert(simUri, row);

				counterOfContactsCopied++;
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.error_while_inserting_contact), Toast.LENGTH_SHORT).show();
			}
		}//for end
		
		// The completion broadcast is sent once, after every contact has been visited, however
		// many inserts failed.
		writingOfContactsDataToDatabaseCompleted();
	}
	
	/**
	 * Single completion point shared by both writers and by the null-cursor path.
	 */
	private void writingOfContactsDataToDatabaseCompleted() {
		
		//dismiss progress Dialog of copy contacts activity  
		sendIntentToDismissCopyContactsProgressDialog();
	}
	
	/**
	 * Turns the query's Data rows into ContactData objects, one per contact ID. Each row holds one
	 * item of one MIME type, so later rows for the same contact reuse its map entry and add
	 * another phone, email and so on. Multi-valued kinds are appended to lists, while the name,
	 * photo and note are overwritten, so the last such row read wins. The write phase always
	 * follows, even for an empty cursor.
	 */
	private void retrieveContactsDataFromCursor(Cursor cursor) {
		
		// Cleared here too, since one service instance may handle several intents and the map
		// would otherwise still hold contacts from an earlier request.
		contactsDataHM.clear();
		
		if (cursor.moveToFirst()) {
			
			int columnIndex;
			
			do {
				
				columnIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
				
				// getColumnIndex returns -1 for a column missing from the projection. Every read
				// below is guarded the same way, so a missing column leaves the field unchanged
				// instead of throwing.
				if(columnIndex != -1) {
					
					Long contactID = cursor.getLong(columnIndex);
					
					ContactData myContactData;

					//check existing record
					if(contactsDataHM.containsKey(contactID)) {
						myContactData = contactsDataHM.get(contactID);
					}
					else {
						myContactData = new ContactData();
						contactsDataHM.put(contactID, myContactData);
					}
					
					columnIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
					if(columnIndex != -1) {

						// The MIME type decides what the shared DATA columns mean for this row. A
						// null type, or any type not matched below, leaves the row unread apart
						// from creating its map entry.
						String mimeType = cursor.getString(columnIndex);
						
						if(mimeType != null) {
							
							if(mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
								
								// Each name column is copied exactly as read, nulls included, so a
								// second name row for the same contact replaces every part of the
								// first.
								columnIndex = cursor.getColumnIndex(StructuredName.DISPLAY_NAME);
								if(columnIndex != -1) {
									myContactData.structuredNameObj.displayName = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredName.GIVEN_NAME);
								if(columnIndex != -1) {
									myContactData.structuredNameObj.givenName = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredName.FAMILY_NAME);
								if(columnIndex != -1) {
									myContactData.structuredNameObj.familyName = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredName.PREFIX);
								if(columnIndex != -1) {
									myContactData.structuredNameObj.prefix = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredName.MIDDLE_NAME);
								if(columnIndex != -1) {
									myContactData.structuredNameObj.middleName = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredName.SUFFIX);
								if(columnIndex != -1) {
									myContactData.structuredNameObj.suffix = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME);
								if(columnIndex != -1) {
									myContactData.structuredNameObj.phoneticGivenName = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME);
								if(columnIndex != -1) {
									myContactData.structuredNameObj.phoneticMiddleName = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME);
								if(columnIndex != -1) {
									myContactData.structuredNameObj.phoneticFamilyName = cursor.getString(columnIndex);
								}
							}
							else if(mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
								
								ContactPhone phoneObj = new ContactPhone();
								
								columnIndex = cursor.getColumnIndex(Phone.NUMBER);
								if(columnIndex != -1) {
									phoneObj.number = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Phone.TYPE);
								if(columnIndex != -1) {
									phoneObj.type = cursor.getInt(columnIndex);

									// The label is read only for TYPE_CUSTOM. For built-in types
									// it stays unset, and the writer sends it back only for the
									// same custom type.
									if(phoneObj.type == Phone.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(Phone.LABEL);
										if(columnIndex != -1) {
											phoneObj.label = cursor.getString(columnIndex);
										}
									}
								}
								
								// The primary flags are kept as ints so the writer can restore
								// which of the contact's numbers was marked as default in the
								// source.
								columnIndex = cursor.getColumnIndex(Data.IS_PRIMARY);  
								if(columnIndex != -1) {
									phoneObj.is_Primary = cursor.getInt(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Data.IS_SUPER_PRIMARY);  
								if(columnIndex != -1) {
									phoneObj.is_Super_Primary = cursor.getInt(columnIndex);
								}
								
								// A row without a number is dropped rather than kept as an empty
								// phone entry.
								if(phoneObj.number != null) {
									myContactData.phonesArray.add(phoneObj);
								}
							}
							else if(mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
								
								ContactEmail emailObj = new ContactEmail();
								
								columnIndex = cursor.getColumnIndex(Email.ADDRESS);
								if(columnIndex != -1) {
									emailObj.address = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Email.TYPE);
								if(columnIndex != -1) {
									emailObj.type = cursor.getInt(columnIndex);

									if(emailObj.type == Email.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(Email.LABEL);
										if(columnIndex != -1) {
											emailObj.label = cursor.getString(columnIndex);
										}
									}
								}
								
								columnIndex = cursor.getColumnIndex(Data.IS_PRIMARY);  
								if(columnIndex != -1) {
									emailObj.is_Primary = cursor.getInt(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Data.IS_SUPER_PRIMARY);  
								if(columnIndex != -1) {
									emailObj.is_Super_Primary = cursor.getInt(columnIndex);
								}
								
								// Same rule as phones: an email row with a null address is not
								// kept.
								if(emailObj.address != null) {
									myContactData.emailsArray.add(emailObj);
								}
							}
							else if(mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
								
								// Only one photo is kept, taken from the last photo row read;
								// getBlob returns the raw image bytes stored in that row.
								columnIndex = cursor.getColumnIndex(Photo.PHOTO_FILE_ID);
								if(columnIndex != -1) {
									myContactData.contactPhoto.photoFileID = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Photo.PHOTO);
								if(columnIndex != -1) {
									myContactData.contactPhoto.blob = cursor.getBlob(columnIndex);
								}
							}
							else if(mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
								
								ContactOrganization organizationObj = new ContactOrganization();
								
								columnIndex = cursor.getColumnIndex(Organization.COMPANY);
								if(columnIndex != -1) {
									organizationObj.company = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Organization.TYPE);
								if(columnIndex != -1) {
									organizationObj.type = cursor.getInt(columnIndex);

									if(organizationObj.type == Organization.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(Organization.LABEL);
										if(columnIndex != -1) {
											organizationObj.label = cursor.getString(columnIndex);
										}
									}
								}
								
								columnIndex = cursor.getColumnIndex(Organization.TITLE);
								if(columnIndex != -1) {
									organizationObj.title = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Organization.DEPARTMENT);
								if(columnIndex != -1) {
									organizationObj.department = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Organization.JOB_DESCRIPTION);
								if(columnIndex != -1) {
									organizationObj.jobDescription = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Organization.SYMBOL);
								if(columnIndex != -1) {
									organizationObj.symbol = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Organization.PHONETIC_NAME);
								if(columnIndex != -1) {
									organizationObj.phonetic_name = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Organization.OFFICE_LOCATION);
								if(columnIndex != -1) {
									organizationObj.officeLocation = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Organization.PHONETIC_NAME_STYLE);
								if(columnIndex != -1) {
									organizationObj.phoneticNameStyle = cursor.getString(columnIndex);
								}
								
								//add organization to arraylist
								if(organizationObj.company != null ||
										organizationObj.title != null ||
										organizationObj.department != null ||
										organizationObj.jobDescription != null ||
										organizationObj.symbol != null ||
										organizationObj.phonetic_name != null ||
										organizationObj.officeLocation != null ||
										organizationObj.phoneticNameStyle != null) {
									
									// An organization is kept if any of its text fields is set; a
									// type or label on its own does not keep the row.
									myContactData.organizationArray.add(organizationObj);
								}
							}
							else if(mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
								
								InstantMessage imObj = new InstantMessage();
								
								columnIndex = cursor.getColumnIndex(Im.DATA);
								if(columnIndex != -1) {
									imObj.data = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Im.TYPE);
								if(columnIndex != -1) {
									imObj.type = cursor.getInt(columnIndex);

									if(imObj.type == Im.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(Im.LABEL);
										if(columnIndex != -1) {
											imObj.label = cursor.getString(columnIndex);
										}
									}
								}
								
								columnIndex = cursor.getColumnIndex(Im.PROTOCOL);
								if(columnIndex != -1) {
									imObj.protocol = cursor.getString(columnIndex);

									// The protocol is read as text, so the custom check compares
									// it with the constant rendered as a string. The custom
									// protocol name is read only when they match.
									if(String.valueOf(Im.PROTOCOL_CUSTOM).equals(imObj.protocol)) {
										columnIndex = cursor.getColumnIndex(Im.CUSTOM_PROTOCOL);
										if(columnIndex != -1) {
											imObj.customProtocol = cursor.getString(columnIndex);
										}
									}
								}
								
								//add im to arraylist
								if(imObj.data != null) {
									myContactData.instantMessagesArray.add(imObj);
								}
							}
							else if(mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
								
								ContactNickName nickNameObj = new ContactNickName();
								
								columnIndex = cursor.getColumnIndex(Nickname.NAME);
								if(columnIndex != -1) {
									nickNameObj.name = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Nickname.TYPE);
								if(columnIndex != -1) {
									nickNameObj.type = cursor.getInt(columnIndex);

									if(nickNameObj.type == Nickname.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(Nickname.LABEL);
										if(columnIndex != -1) {
											nickNameObj.label = cursor.getString(columnIndex);
										}
									}
								}
								
								//add nickName to arraylist
								if(nickNameObj.name != null) {
									myContactData.nickNameArray.add(nickNameObj);
								}
							}
							else if(mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
								
								columnIndex = cursor.getColumnIndex(Note.NOTE);
								if(columnIndex != -1) {
									// Only one note is kept per contact; a later note row replaces
									// an earlier one.
									myContactData.note = cursor.getString(columnIndex);
								}
							}
							else if(mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
								
								ContactStructuredPostal structuredPostalObj = new ContactStructuredPostal();
								
								columnIndex = cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS);
								if(columnIndex != -1) {
									structuredPostalObj.formattedAddress = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredPostal.TYPE);
								if(columnIndex != -1) {
									structuredPostalObj.type = cursor.getInt(columnIndex);

									if(structuredPostalObj.type == StructuredPostal.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(StructuredPostal.LABEL);
										if(columnIndex != -1) {
											structuredPostalObj.label = cursor.getString(columnIndex);
										}
									}
								}
								
								columnIndex = cursor.getColumnIndex(StructuredPostal.STREET);
								if(columnIndex != -1) {
									structuredPostalObj.street = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredPostal.POBOX);
								if(columnIndex != -1) {
									structuredPostalObj.poBox = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD);
								if(columnIndex != -1) {
									structuredPostalObj.neighbourhood = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredPostal.CITY);
								if(columnIndex != -1) {
									structuredPostalObj.city = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredPostal.REGION);
								if(columnIndex != -1) {
									structuredPostalObj.region = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredPostal.POSTCODE);
								if(columnIndex != -1) {
									structuredPostalObj.postcode = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(StructuredPostal.COUNTRY);
								if(columnIndex != -1) {
									structuredPostalObj.country = cursor.getString(columnIndex);
								}
								
								//add structured Postal to arrayList
								if(structuredPostalObj.formattedAddress != null ||
										structuredPostalObj.street != null ||
										structuredPostalObj.poBox != null ||
										structuredPostalObj.neighbourhood != null ||
										structuredPostalObj.city != null ||
										structuredPostalObj.region != null ||
										structuredPostalObj.postcode != null ||
										structuredPostalObj.country != null) {
									
									// The address is kept when any part is present, even if the
									// formatted address is null; the writer still puts that
									// formatted field.
									myContactData.structuredPostalArray.add(structuredPostalObj);
								}
							}
							else if(mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
								
								ContactGroupMembership groupMembershipObj = new ContactGroupMembership();
								
								columnIndex = cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID);
								if(columnIndex != -1) {
									// Both group IDs are read as strings; the writer parses the
									// row ID back into a long.
									groupMembershipObj.groupRowId = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(GroupMembership.GROUP_SOURCE_ID);
								if(columnIndex != -1) {
									groupMembershipObj.groupSourceId = cursor.getString(columnIndex);
								}
								
								//If groupRowId or groupSourceId is not null then add it to arrayList
								if(groupMembershipObj.groupRowId != null || 
										groupMembershipObj.groupSourceId != null) {
									
									// A membership that has either ID is kept, so a source-ID-only
									// membership is still written.
									myContactData.groupMembershipArray.add(groupMembershipObj);
								}
							}
							else if(mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
								
								ContactWebsite websiteObj = new ContactWebsite();
								
								columnIndex = cursor.getColumnIndex(Website.URL);
								if(columnIndex != -1) {
									websiteObj.url = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Website.TYPE);
								if(columnIndex != -1) {
									websiteObj.type = cursor.getInt(columnIndex);

									if(websiteObj.type == Website.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(Website.LABEL);
										if(columnIndex != -1) {
											websiteObj.label = cursor.getString(columnIndex);
										}
									}
								}
								
								//if url is not null add it to arrayList
								if(websiteObj.url != null) {
									myContactData.websiteArray.add(websiteObj);
								}
							}
							else if(mimeType.equals(Event.CONTENT_ITEM_TYPE)) {
								
								ContactEvent eventObj = new ContactEvent();
								
								columnIndex = cursor.getColumnIndex(Event.START_DATE);
								if(columnIndex != -1) {
									eventObj.startDate = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Event.TYPE);
								if(columnIndex != -1) {
									eventObj.type = cursor.getInt(columnIndex);

									if(eventObj.type == Event.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(Event.LABEL);
										if(columnIndex != -1) {
											eventObj.label = cursor.getString(columnIndex);
										}
									}
								}
								
								//if startDate is not null add it to arrayList
								if(eventObj.startDate != null) {
									myContactData.eventArray.add(eventObj);
								}
							}
							else if(mimeType.equals(Relation.CONTENT_ITEM_TYPE)) {
								
								ContactRelation relationObj = new ContactRelation();
								
								columnIndex = cursor.getColumnIndex(Relation.NAME);
								if(columnIndex != -1) {
									relationObj.name = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(Relation.TYPE);
								if(columnIndex != -1) {
									relationObj.type = cursor.getInt(columnIndex);

									if(relationObj.type == Relation.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(Relation.LABEL);
										if(columnIndex != -1) {
											relationObj.label = cursor.getString(columnIndex);
										}
									}
								}
								
								//if name is not null the add it to arrayList
								if(relationObj.name != null) {
									myContactData.relationArray.add(relationObj);
								}
							}
							else if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) &&
										mimeType.equals(SipAddress.CONTENT_ITEM_TYPE)) {
								
								// Reached only on API level 9 and later, where SipAddress exists.
								// On older releases such rows match no branch and are dropped.
								ContactSipAddress sipAddressObj = new ContactSipAddress();
								
								columnIndex = cursor.getColumnIndex(SipAddress.SIP_ADDRESS);
								if(columnIndex != -1) {
									sipAddressObj.sipAddress = cursor.getString(columnIndex);
								}
								
								columnIndex = cursor.getColumnIndex(SipAddress.TYPE);
								if(columnIndex != -1) {
									sipAddressObj.type = cursor.getInt(columnIndex);

									if(sipAddressObj.type == SipAddress.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(SipAddress.LABEL);
										if(columnIndex != -1) {
											sipAddressObj.label = cursor.getString(columnIndex);
										}
									}
								}
								
								//If sipAddress is not null then add it to arrayList
								if(sipAddressObj.sipAddress != null) {
									myContactData.sipAddressArray.add(sipAddressObj);
								}
							}
						}
					}
				}
			
			} while (cursor.moveToNext());
		}

		// The write phase starts from here while the caller still holds the cursor open.
		readingOfDataOfAllContactsCompleted();
	}
	
	/**
	 * Writes each collected contact as a new raw contact in the destination account, using one
	 * applyBatch per contact so that one failing contact does not stop the rest. Operation 0
	 * inserts the raw contact with the account type and name. Every later operation inserts a Data
	 * row whose RAW_CONTACT_ID is back-referenced to the ID that operation 0 produces. The
	 * annotation silences the lint check on newer-API constants used here.
	 */
	@SuppressLint("InlinedApi")
	private void insertContactsInDatabaseOneByOne() {
		
		for(ContactData contactData : contactsDataHM.values()) {
			
			// Counted before the batch runs, so a contact whose batch throws still counts as
			// processed.
			counterOfContactsProcessed++;
			ArrayList<ContentProviderOperation> ops 
			= new ArrayList<ContentProviderOperation>();
			
			Builder op = ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, mAccountType)
					.withValue(RawContacts.ACCOUNT_NAME, mAccountName);

			
			// This must stay the first entry in ops, because every withValueBackReference below
			// points to index 0.
			ops.add(op.build());

			//insert data of raw contact
			
			//display name etc
			if(contactData.structuredNameObj.displayName != null || 
					contactData.structuredNameObj.givenName != null || 
					contactData.structuredNameObj.familyName != null || 
					contactData.structuredNameObj.prefix != null || 
					contactData.structuredNameObj.middleName != null || 
					contactData.structuredNameObj.suffix != null || 
					contactData.structuredNameObj.phoneticGivenName != null || 
					contactData.structuredNameObj.phoneticMiddleName != null || 
					contactData.structuredNameObj.phoneticFamilyName != null) {
				
				// A single name row is written only if at least one name part is set, and only the
				// parts that are set are put into it.
				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

					if(contactData.structuredNameObj.displayName != null) {
						op.withValue(StructuredName.DISPLAY_NAME, contactData.structuredNameObj.displayName);
					}
					
					if(contactData.structuredNameObj.givenName != null) {
						op.withValue(StructuredName.GIVEN_NAME, contactData.structuredNameObj.givenName);
					}
					
					if(contactData.structuredNameObj.familyName != null) {
						op.withValue(StructuredName.FAMILY_NAME, contactData.structuredNameObj.familyName);
					}
					
					if(contactData.structuredNameObj.prefix != null) {
						op.withValue(StructuredName.PREFIX, contactData.structuredNameObj.prefix);
					}
					
					if(contactData.structuredNameObj.middleName != null) {
						op.withValue(StructuredName.MIDDLE_NAME, contactData.structuredNameObj.middleName);
					}
					
					if(contactData.structuredNameObj.suffix != null) {
						op.withValue(StructuredName.SUFFIX, contactData.structuredNameObj.suffix);
					}
					
					if(contactData.structuredNameObj.phoneticGivenName != null) {
						op.withValue(StructuredName.PHONETIC_GIVEN_NAME, contactData.structuredNameObj.phoneticGivenName);
					}
					
					if(contactData.structuredNameObj.phoneticMiddleName != null) {
						op.withValue(StructuredName.PHONETIC_MIDDLE_NAME, contactData.structuredNameObj.phoneticMiddleName);
					}
					
					if(contactData.structuredNameObj.phoneticFamilyName != null) {
						op.withValue(StructuredName.PHONETIC_FAMILY_NAME, contactData.structuredNameObj.phoneticFamilyName);
					}
					
					ops.add(op.build());
			} //display name etc end
			
			//numbers etc
			for(ContactPhone contactPhone : contactData.phonesArray) {
				
				// The number is always put. The type is put only when it is not -1, which the code
				// treats as unknown, and the label only alongside TYPE_CUSTOM.
				op = ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, contactPhone.number);
					
					if(contactPhone.type != -1) {
						op.withValue(Phone.TYPE, contactPhone.type);
						
						if(contactPhone.type == Phone.TYPE_CUSTOM) {
							op.withValue(Phone.LABEL, contactPhone.label);
						}
					}
					
					//is primary etc
					if(contactPhone.is_Primary != -1) {
						// The primary flags follow the same rule, with -1 meaning not read, so the
						// source's default marks carry over when they were present.
						op.withValue(Data.IS_PRIMARY, contactPhone.is_Primary);
					}
					
					if(contactPhone.is_Super_Primary != -1) {
						op.withValue(Data.IS_SUPER_PRIMARY, contactPhone.is_Super_Primary);
					}
					
					ops.add(op.build());
			}
			
			//emails etc
			for(ContactEmail contactEmail : contactData.emailsArray) {
				
				// Emails use the same pattern as phones: the address always, and the type, custom
				// label and primary flags only when they were read.
				op = ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.ADDRESS, contactEmail.address);
					
					if(contactEmail.type != -1) {
						op.withValue(Email.TYPE, contactEmail.type);
						
						if(contactEmail.type == Email.TYPE_CUSTOM) {
							op.withValue(Email.LABEL, contactEmail.label);
						}
					}
				
					//is primary etc
					if(contactEmail.is_Primary != -1) {
						op.withValue(Data.IS_PRIMARY, contactEmail.is_Primary);
					}
					
					if(contactEmail.is_Super_Primary != -1) {
						op.withValue(Data.IS_SUPER_PRIMARY, contactEmail.is_Super_Primary);
					}
					
					ops.add(op.build());
			}
			
			//photo etc
			if(contactData.contactPhoto.photoFileID != null || 
					contactData.contactPhoto.blob != null) {
				
				// The photo row carries whichever of the file ID and the blob were read. No row is
				// added when both are null.
				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

					if(contactData.contactPhoto.photoFileID != null) {
						op.withValue(Photo.PHOTO_FILE_ID, contactData.contactPhoto.photoFileID);
					}
					
					if(contactData.contactPhoto.blob != null) {
						op.withValue(Photo.PHOTO, contactData.contactPhoto.blob);
					}
					
					ops.add(op.build());
			} //photo etc end
			
			//organization etc
			for(ContactOrganization contactOrganization : contactData.organizationArray) {
				
				// Only non-null organization text fields are put, and the type uses the same -1
				// test as the other kinds.
				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);

					if(contactOrganization.company != null) {
						op.withValue(Organization.COMPANY, contactOrganization.company);
					}
					
					if(contactOrganization.type != -1) {
						op.withValue(Organization.TYPE, contactOrganization.type);
						
						if(contactOrganization.type == Organization.TYPE_CUSTOM) {
							op.withValue(Organization.LABEL, contactOrganization.label);
						}
					}
					
					if(contactOrganization.title != null) {
						op.withValue(Organization.TITLE, contactOrganization.title);
					}
					
					if(contactOrganization.department != null) {
						op.withValue(Organization.DEPARTMENT, contactOrganization.department);
					}
					
					if(contactOrganization.jobDescription != null) {
						op.withValue(Organization.JOB_DESCRIPTION, contactOrganization.jobDescription);
					}
					
					if(contactOrganization.phonetic_name != null) {
						op.withValue(Organization.PHONETIC_NAME, contactOrganization.phonetic_name);
					}
					
					if(contactOrganization.officeLocation != null) {
						op.withValue(Organization.OFFICE_LOCATION, contactOrganization.officeLocation);
					}
					
					if(contactOrganization.phoneticNameStyle != null) {
						op.withValue(Organization.PHONETIC_NAME_STYLE, contactOrganization.phoneticNameStyle);
					}
					
					ops.add(op.build());
			}//organization etc end
			
			//IM etc
			for(InstantMessage instantMessage : contactData.instantMessagesArray) {
				
				// The IM data is always put. The protocol string is copied as read, and the custom
				// protocol name is added only when that string equals the custom constant as text.
				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                    	.withValue(Im.DATA, instantMessage.data);

					if(instantMessage.type != -1) {
						op.withValue(Im.TYPE, instantMessage.type);
						
						if(instantMessage.type == Im.TYPE_CUSTOM) {
							op.withValue(Im.LABEL, instantMessage.label);
						}
					}
					
					if(instantMessage.protocol != null) { //-1 for PROTOCOL_CUSTOM
						op.withValue(Im.PROTOCOL, instantMessage.protocol);
						
						if(instantMessage.protocol.equals(String.valueOf(Im.PROTOCOL_CUSTOM))) {
							op.withValue(Im.CUSTOM_PROTOCOL, instantMessage.customProtocol);
						}
					}
					
					ops.add(op.build());
			} //IM end
			
			//NickName etc
			for(ContactNickName nickName : contactData.nickNameArray) {

				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                    	.withValue(Nickname.NAME, nickName.name);
					
					if(nickName.type != -1) {
						op.withValue(Nickname.TYPE, nickName.type);
						
						if(nickName.type == Nickname.TYPE_CUSTOM) {
							op.withValue(Nickname.LABEL, nickName.label);
						}
					}
					
					ops.add(op.build());
			} //NickName end
			
			//Note etc
			if(contactData.note != null) {
				
				// At most one note row is written, from the single note kept while reading.
				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    	.withValue(Note.NOTE, contactData.note);
					
					ops.add(op.build());
			} //Note etc end
			
			//structured postal etc
			for(ContactStructuredPostal structuredPostal : contactData.structuredPostalArray) {
				
				// The formatted address is always put, even when null, because a row is kept for
				// any address part; the remaining parts are put only when set.
				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                    	.withValue(StructuredPostal.FORMATTED_ADDRESS, structuredPostal.formattedAddress);
					
					if(structuredPostal.type != -1) {
						op.withValue(StructuredPostal.TYPE, structuredPostal.type);
						
						if(structuredPostal.type == StructuredPostal.TYPE_CUSTOM) {
							op.withValue(StructuredPostal.LABEL, structuredPostal.label);
						}
					}
					
					if(structuredPostal.street != null) {
						op.withValue(StructuredPostal.STREET, structuredPostal.street);
					}
					
					if(structuredPostal.poBox != null) {
						op.withValue(StructuredPostal.POBOX, structuredPostal.poBox);
					}
					
					if(structuredPostal.neighbourhood != null) {
						op.withValue(StructuredPostal.NEIGHBORHOOD, structuredPostal.neighbourhood);
					}
					
					if(structuredPostal.city != null) {
						op.withValue(StructuredPostal.CITY, structuredPostal.city);
					}
					
					if(structuredPostal.region != null) {
						op.withValue(StructuredPostal.REGION, structuredPostal.region);
					}
					
					if(structuredPostal.postcode != null) {
						op.withValue(StructuredPostal.POSTCODE, structuredPostal.postcode);
					}
					
					if(structuredPostal.country != null) {
						op.withValue(StructuredPostal.COUNTRY, structuredPostal.country);
					}
					
					ops.add(op.build());
			} //structured postal etc end
			
			//group membership etc
			for(ContactGroupMembership groupMembership : contactData.groupMembershipArray) {
				
				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
					
					if(groupMembership.groupRowId != null) {
						// Long.parseLong turns the stored string back into the numeric row ID that
						// GROUP_ROW_ID holds.
						op.withValue(GroupMembership.GROUP_ROW_ID, Long.parseLong(groupMembership.groupRowId) );
					}
					
					if(groupMembership.groupSourceId != null) {
						op.withValue(GroupMembership.GROUP_SOURCE_ID, groupMembership.groupSourceId);
					}
					
					ops.add(op.build());
			} //group membership end
			
			//website etc
			for(ContactWebsite website : contactData.websiteArray) {
				
				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                    	.withValue(Website.URL, website.url);
					
					if(website.type != -1) {
						op.withValue(Website.TYPE, website.type);
						
						if(website.type == Website.TYPE_CUSTOM) {
							op.withValue(Website.LABEL, website.label);
						}
					}
					
					ops.add(op.build());
			}//website etc
			
			//Event etc
			for(ContactEvent event : contactData.eventArray) {
				
				// The start date is copied as the exact string read from the source, without
				// reformatting.
				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    	.withValue(Event.START_DATE, event.startDate);
					
					if(event.type != -1) {
						op.withValue(Event.TYPE, event.type);
						
						if(event.type == Event.TYPE_CUSTOM) {
							op.withValue(Event.LABEL, event.label);
						}
					}
					
					ops.add(op.build());
			}//Event etc
			
			//relation etc
			for(ContactRelation relation : contactData.relationArray) {
				
				op = ContentProviderOperation
                    	.newInsert(Data.CONTENT_URI)
                    	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    	.withValue(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE)
                    	.withValue(Relation.NAME, relation.name);
					
					if(relation.type != -1) {
						op.withValue(Relation.TYPE, relation.type);
						
						if(relation.type == Relation.TYPE_CUSTOM) {
							op.withValue(Relation.LABEL, relation.label);
						}
					}
					
					ops.add(op.build());
			}//relation etc
			
			//SIP address etc
			if(Build.VERSION.SDK_INT >= 9) { //Lower not supported Build.VERSION_CODES.GINGERBREAD
				
				// While reading, this list is filled only on API level 9 and later, so on older
				// releases it would be empty even without this guard.
				for(ContactSipAddress sipAddress : contactData.sipAddressArray) {
					
					op = ContentProviderOperation
                        	.newInsert(Data.CONTENT_URI)
                        	.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        	.withValue(Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
                        	.withValue(SipAddress.SIP_ADDRESS, sipAddress.sipAddress);
						
						if(sipAddress.type != -1) {
							op.withValue(SipAddress.TYPE, sipAddress.type);
							
							if(sipAddress.type == SipAddress.TYPE_CUSTOM) {
								op.withValue(SipAddress.LABEL, sipAddress.label);
							}
						}
						
						ops.add(op.build());
				}
				
			} //SIP address etc end
			
			//Apply batch
			try {
				// Applies this contact's operations in order. If it throws, a toast and a log line
				// report it and the loop continues with the next contact. Unlike the SIM writer,
				// progress is broadcast only after a batch succeeds.
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

				counterOfContactsCopied++;
				sendProgressUpdateToCopyContactsActivity();
				
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.error_while_inserting_contact), Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Exception encountered while inserting contact: " + e);
			}
		}
		
		// Completion is broadcast after every collected contact has been tried.
		writingOfContactsDataToDatabaseCompleted();
	
	}
	
	/**
	 * Sends the processed and skipped counts under the progress action. sendBroadcastSync
	 * dispatches to the matching receivers registered in this process before returning, so each
	 * update is delivered before the next contact is written.
	 */
	private void sendProgressUpdateToCopyContactsActivity() {

		Intent localIntent = new Intent("com.peldalix.picontacts.copycontacts")
			.putExtra("progcpyconts", counterOfContactsProcessed)
			.putExtra("skippcopconts", counterOfContactsSkipped);
		
	    // Broadcasts the Intent to receivers in this app.
	    LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
	}
	
	/**
	 * Under the same extra key as the progress message, this one carries the copied count rather
	 * than the processed count, so a receiver has to tell the two apart by their action.
	 */
	private void sendIntentToDismissCopyContactsProgressDialog() {

		Intent localIntent = new Intent("com.peldalix.picontacts.dismisscpyctspd")
			.putExtra("progcpyconts", counterOfContactsCopied)
			.putExtra("skippcopconts", counterOfContactsSkipped);
		
	    // Broadcasts the Intent to receivers in this app.
	    LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
	}

}
