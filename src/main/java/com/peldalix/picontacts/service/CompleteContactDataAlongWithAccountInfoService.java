/*
 * Builds an in-memory snapshot of the device's contacts and publishes it through the AppManager
 * singleton. Each ContactData stands for one raw contact and carries its account name and type.
 * The work runs from onHandleIntent on the IntentService worker thread as a fixed chain of steps.
 * It queries the non-deleted raw contacts, fills contactDataHM, builds an IN selection over their
 * ids, queries the Data table, and attaches each data row to its raw contact by MIME type. When
 * there are no raw contacts, the shared list is emptied; otherwise the map's values are copied
 * into AppManager, and either outcome ends in a synchronous local broadcast. If either query
 * returns a null cursor, the chain stops after a log entry and no broadcast is sent.
 */
package com.peldalix.picontacts.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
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

import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactData;
import com.peldalix.picontacts.model.ContactEmail;
import com.peldalix.picontacts.model.ContactEvent;
import com.peldalix.picontacts.model.ContactGroupMembership;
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
 * IntentService hands each start intent to its worker thread and handles them one after another,
 * so one run's map and selection fields are not changed by another intent while that run is in
 * progress.
 */
public class CompleteContactDataAlongWithAccountInfoService extends IntentService
{
	/**
	 * These four raw-contact columns are copied into each ContactData;
	 * retreiveRawContactsDataFromCursor finds them again by these same names.
	 */
	private static final String[] RAW_CONTACTS_PROJECTION = {RawContacts._ID, 
		RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE};
	
	/**
	 * The query projects the generic DATA1 to DATA15 slots plus the primary flags. The per-kind
	 * constants read later, such as Phone.DATA1, StructuredName.GIVEN_NAME or Photo.PHOTO, are
	 * aliases of these slot names, which is how getColumnIndex finds them. Looking up a name the
	 * cursor does not carry returns -1, and that field is skipped.
	 */
	private static final String[] DATA_PROJECTION = {Data._ID, 
		Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY,
		Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
		Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10,
		Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15};
	
	/**
	 * Excludes raw contacts whose deleted flag equals the bound argument. With "1" bound, this
	 * drops rows that are marked for deletion but not yet removed.
	 */
	private static String RAW_CONTACTS_SELECTION = "deleted != ?";
	
	/**
	 * This field is static, so all instances share it. initContactsDataSelectionAndSelectionArgs
	 * rebuilds it on every non-empty run, before the Data query reads it.
	 */
	private static String DATA_SELECTION = null;
	
	private String[] mRawContactSelectionArgs = { "1" };
	/**
	 * Set together with DATA_SELECTION: one string per raw contact id, in the same order as the
	 * placeholders.
	 */
	private String[] mDataSelectionArgs = null;
	
	/**
	 * Receives the finished list in completeContactDataAlongWithAccountInfoArray; listeners learn
	 * of it only through the broadcast sent after the write.
	 */
	private AppManager myAppManager = AppManager.getInstance();
	
	// Keyed by raw contact id
	private HashMap<Long, ContactData> contactDataHM = new HashMap<Long, ContactData>();
	
	/**
	 * IntentService uses the name passed here to label its worker thread.
	 */
	public CompleteContactDataAlongWithAccountInfoService() 
	{
		super("CompleteContactDataAlongWithAccountInfoService");
	}

	/**
	 * Runs on the worker thread. The whole query chain, including the final broadcast, completes
	 * inside this call, and the intent's contents are not read.
	 */
	@Override protected void onHandleIntent(Intent intent) 
	{
		readRawContactTableDataFromDatabase();
	}
	
	@Override public void onDestroy() { super.onDestroy(); }
	
	/**
	 * Turns the map's keys into a parameterized IN clause, so the Data query returns rows only for
	 * the loaded raw contacts. Call it only with a non-empty map, as
	 * contactIDAndAccountInformationLoadCompleted ensures, because the closing step assumes at
	 * least one "? , " was appended. Example: ids 7 and 12 give "raw_contact_id IN (? , ? ) ",
	 * with both ids as args in the map's iteration order.
	 */
	private void initContactsDataSelectionAndSelectionArgs()
	{
		final StringBuilder selectionBuilder = new StringBuilder(Data.RAW_CONTACT_ID + " IN (");
		
		final ArrayList<String> selectionArgBuilder = new ArrayList<String>();
		
		for(ContactData contactData : contactDataHM.values())
		{
			// The argument list and the placeholder string grow in the same loop, so the nth "?"
			// is always bound to the nth id.
			selectionArgBuilder.add(String.valueOf(contactData.rawContactID));
			selectionBuilder.append("? , ");
		}
		
		// Replace the trailing comma with the closing parenthesis
		selectionBuilder.setCharAt((selectionBuilder.length() - 2), ')');
		
		DATA_SELECTION = selectionBuilder.toString();
		
		// toArray with a pre-sized array fills that array, so its length equals the placeholder
		// count.
		mDataSelectionArgs = selectionArgBuilder.toArray(new String[selectionArgBuilder.size()]);
	}
	
	/**
	 * First step of the chain, entered only from onHandleIntent. The cursor handler goes on
	 * through the Data query and the broadcast before this method's close() runs, so this
	 * raw-contacts cursor stays open for the whole run.
	 */
	private void readRawContactTableDataFromDatabase()
	{
		final ContentResolver contentResolver = getContentResolver();
		
		final Cursor cursor = contentResolver.query(RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION, 
				RAW_CONTACTS_SELECTION, mRawContactSelectionArgs, null);
		
		if (cursor != null) {
			retreiveRawContactsDataFromCursor(cursor);
			cursor.close();
		} else 
			Log.e("getContentResolver", "query() returned a null cursor");
	}
	
	/**
	 * Second query, reached only when at least one raw contact was loaded; it depends on
	 * DATA_SELECTION and mDataSelectionArgs having just been set.
	 */
	private void readDataTableDataFromDatabase()
	{
		final ContentResolver contentResolver = getContentResolver();
		
		// No sort order is given, so rows for different raw contacts can arrive interleaved; each
		// row is matched back to its contact through the map.
		final Cursor cursor = contentResolver.query(Data.CONTENT_URI, DATA_PROJECTION, 
				DATA_SELECTION, mDataSelectionArgs, null);
		
		if (cursor != null) {
			retrieveContactsDataFromCursor(cursor);
			cursor.close();
		} else
			Log.e("getContentResolver", "query() returned a null cursor");
	}
	
	private void contactIDAndAccountInformationLoadCompleted()
	{
		// Branch point after the raw-contacts pass.
		if(contactDataHM.size() == 0)
		{
			// Empty case: the existing shared list is cleared in place rather than replaced, so
			// anyone holding that list object sees it empty. The Data query is skipped entirely.
			myAppManager.completeContactDataAlongWithAccountInfoArray.clear();
			
			sendCompleteContactDataAlongWithAccountInfoLoadingBroadcast();
		}
		else
		{
			// The selection must be built first, because readDataTableDataFromDatabase reads the
			// two fields set here.
			initContactsDataSelectionAndSelectionArgs();
			
			readDataTableDataFromDatabase();
		}
	}
	
	private void readingOfDataOfAllContactsCompleted()
	{
		// A new ArrayList replaces the shared field, so a holder of the previous list keeps the
		// old snapshot. Element order follows HashMap iteration, not contact id order.
		myAppManager.completeContactDataAlongWithAccountInfoArray = new ArrayList<ContactData>(contactDataHM.values());
		
		sendCompleteContactDataAlongWithAccountInfoLoadingBroadcast();
	}
		
	/**
	 * Rebuilds contactDataHM from scratch for this run, then hands control onward whether or not
	 * the cursor had rows.
	 */
	private void retreiveRawContactsDataFromCursor(Cursor rawContactsCursor)
	{
		// Clearing first drops entries left from an earlier intent handled by this instance, so
		// stale raw contacts never reach the Data query.
		contactDataHM.clear();
		
		if(rawContactsCursor.moveToFirst())
		{
			ContactData myContactData;
			
			int rawContactIdColumnIndex = -1;
			
			int contactIdColumnIndex = -1;
			
			int accountNameColumnIndex = -1;
			
			int accountTypeColumnIndex = -1;
			
			do
			{
				// Column indexes are looked up again on every row. A column the cursor lacks gives
				// -1 and leaves that ContactData field at its default.
				myContactData = new ContactData();
				
				rawContactIdColumnIndex = rawContactsCursor.getColumnIndex(RawContacts._ID);
				
				if(rawContactIdColumnIndex != -1)
					myContactData.rawContactID = rawContactsCursor.getLong(rawContactIdColumnIndex);
				
				contactIdColumnIndex = rawContactsCursor.getColumnIndex(RawContacts.CONTACT_ID);
				
				if(contactIdColumnIndex != -1)
					myContactData.contactId = rawContactsCursor.getLong(contactIdColumnIndex);
					  
				accountNameColumnIndex = rawContactsCursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
				
				if(accountNameColumnIndex != -1)
					myContactData.accountName = rawContactsCursor.getString(accountNameColumnIndex);
				
				accountTypeColumnIndex = rawContactsCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
				
				if(accountTypeColumnIndex != -1)
					myContactData.accountType = rawContactsCursor.getString(accountTypeColumnIndex);
				
				// Stored under the raw id read above. A repeated id would replace the earlier
				// entry, and a row without that column would be stored under whatever default
				// rawContactID has.
				contactDataHM.put(myContactData.rawContactID, myContactData);
				
			} while(rawContactsCursor.moveToNext());
		}
		
		// Called after the loop even for an empty cursor, so the zero-contact path still clears
		// the list and broadcasts.
		contactIDAndAccountInformationLoadCompleted();
	}
	
	/**
	 * Fills the ContactData objects already in the map from Data rows, choosing a branch by MIME
	 * type. Single-valued kinds (structured name, photo, note) overwrite fields, so the last
	 * matching row wins. List kinds create one object per row and append it only when its key
	 * value is present. Custom labels are read only when the row's type equals that kind's
	 * TYPE_CUSTOM.
	 */
	private void retrieveContactsDataFromCursor(Cursor cursor)
	{
		// An empty cursor skips the loop but still reaches readingOfDataOfAllContactsCompleted,
		// which publishes contacts carrying only their account data.
		if (cursor.moveToFirst()) 
		{
			ContactData myContactData;
			
			long rawContactID = -1;
			
            String mimeType;
            
            ContactPhone phoneObj;
            
            ContactEmail emailObj;
            
            ContactOrganization organizationObj;
            
            InstantMessage imObj;
            
            ContactNickName nickNameObj;
            
            ContactStructuredPostal structuredPostalObj;
            
            ContactGroupMembership groupMembershipObj;
            
            ContactWebsite websiteObj;
            
            ContactEvent eventObj;
            
            ContactRelation relationObj;
            
            ContactSipAddress sipAddressObj;
            
            int rawContactIdColumnIndex = -1;
            
            int mimeTypeColumnIndex = -1;
            
            int nameDataColumnIndex = -1;
			
			int displayNameColumnIndex = -1;
			
			int givenNameColumnIndex = -1;
			
			int familyNameColumnIndex = -1;
			
			int prefixColumnIndex = -1;
			
			int middleNameColumnIndex = -1;
			
			int suffixColumnIndex = -1;
			
			int phoneticGivenNameColumnIndex = -1;
			
			int phoneticMiddleNameColumnIndex = -1;
			
			int phoneNumberColumnIndex = -1;
			
			int phoneTypeColumnIndex = -1;
			
			int phoneLabelColumnIndex = -1;
			
			int phoneIsPrimaryColumnIndex = -1;
			
			int phoneIsSuperPrimaryColumnIndex = -1;
			
			int emailDataColumnIndex = -1;
			
			int emailTypeColumnIndex = -1;
			
			int emailLabelColumnIndex = -1;
			
			int emailIsPrimaryColumnIndex = -1;
			
			int emailIsSuperPrimaryColumnIndex = -1;
			
			int photoColumnIndex = -1; 
			
			int photoFileColumnIndex = -1;
			
			int organizationCompanyColumnIndex = -1;
			
			int organizationTypeIndex = -1;
			
			int organizationLabelIndex = -1;
			
			int organizationJobTitleIndex = -1;
			
			int organizationDepartmentIndex = -1;
			
			int organizationJobDescriptionIndex = -1;
			
			int organizationSymbolIndex = -1;
			
			int organizationPhoneticNameIndex = -1;
			
			int organizationOfficeLocationIndex = -1; 
			
			int organizationPhoneticNameStyleIndex = -1;
			
			int imDataIndex = -1;
			
			int imTypeIndex = -1;
			
			int imLabelIndex = -1;
			
			int imProtocolIndex = -1;
			
			int imCustomProtocolValueIndex = -1;
			
			int nickNameDataIndex = -1;
			
			int nickNameTypeIndex = -1;
			
			int nickNameLabelIndex = -1;
			
			int noteIndex = -1;
			
			int postalFormattedAddressIndex = -1;
			
			int postalTypeIndex = -1;
			
			int postalLabelIndex = -1;
			
			int postalStreetIndex = -1;
			
			int postalPoBoxIndex = -1;
			
			int postalNeighborhoodIndex = -1;
			
			int postalCityIndex = -1;
			
			int postalRegionIndex = -1;
			
			int postalPostCodeIndex = -1;
			
			int postalCountryIndex = -1;
			
			int groupMembershipGroupRowIdIndex = -1;
			
			int groupMembershipGroupSourceIdIndex = -1;
			
			int websiteUrlIndex = -1;
			
			int websiteTypeIndex = -1;
			
			int websiteLabelIndex = -1;
			
			int eventStartDateIndex = -1;
			
			int eventTypeIndex = -1;
			
			int eventLabelIndex = -1;
			
			int relationNameIndex = -1;
			
			int relationTypeIndex = -1;
			
			int relationLabelIndex = -1;
			
			int sipAddressIndex = -1;
			
			int sipAddressTypeIndex = -1;
			
			int sipAddressLabelIndex = -1;
			
			do 
			{
				// A row without the raw contact id column is skipped as a whole.
				rawContactIdColumnIndex = cursor.getColumnIndex(Data.RAW_CONTACT_ID);
				
				if(rawContactIdColumnIndex != -1)
				{
					rawContactID = cursor.getLong(rawContactIdColumnIndex);
				
					// Only raw contacts loaded in the first pass are filled; any other row is
					// ignored.
					if(contactDataHM.containsKey(rawContactID))
					{
						myContactData = contactDataHM.get(rawContactID);
						
						mimeTypeColumnIndex = cursor.getColumnIndex(Data.MIMETYPE);
						
						if(mimeTypeColumnIndex != -1)
						{
							mimeType = cursor.getString(mimeTypeColumnIndex);
							
							// A null MIME type matches no kind, so the row is ignored.
							if(mimeType != null)
							{
								// The branches are tested in order and at most one applies to each
								// row.
								if(mimeType.equals(StructuredName.CONTENT_ITEM_TYPE))
								{
									// Each name field is taken from the column named in its
									// getColumnIndex call; the local index variables are only
									// reused scratch holders. A second name row for the same raw
									// contact overwrites every field it reads, nulls included.
									nameDataColumnIndex = cursor.getColumnIndex(StructuredName.DISPLAY_NAME);
									
									if(nameDataColumnIndex != -1)
										myContactData.structuredNameObj.displayName = cursor.getString(nameDataColumnIndex);
									
									displayNameColumnIndex = cursor.getColumnIndex(StructuredName.GIVEN_NAME);
									
									if(displayNameColumnIndex != -1)
										myContactData.structuredNameObj.givenName = cursor.getString(displayNameColumnIndex);
										
									givenNameColumnIndex = cursor.getColumnIndex(StructuredName.FAMILY_NAME);
										
									if(givenNameColumnIndex != -1)
									    myContactData.structuredNameObj.familyName = cursor.getString(givenNameColumnIndex);
									
									familyNameColumnIndex = cursor.getColumnIndex(StructuredName.PREFIX);
										
									 if(familyNameColumnIndex != -1)
										   myContactData.structuredNameObj.prefix = cursor.getString(familyNameColumnIndex);
									
									prefixColumnIndex = cursor.getColumnIndex(StructuredName.MIDDLE_NAME);
									
									if(prefixColumnIndex != -1)
										   myContactData.structuredNameObj.middleName = cursor.getString(prefixColumnIndex);
									
									middleNameColumnIndex = cursor.getColumnIndex(StructuredName.SUFFIX);
											
									if(middleNameColumnIndex != -1)
										 myContactData.structuredNameObj.suffix = cursor.getString(middleNameColumnIndex);
									
									suffixColumnIndex = cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME);
											
									if(suffixColumnIndex != -1)
										 myContactData.structuredNameObj.phoneticGivenName = cursor.getString(suffixColumnIndex);
									
									phoneticGivenNameColumnIndex = cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME);
										
									if(phoneticGivenNameColumnIndex != -1)
										myContactData.structuredNameObj.phoneticMiddleName = cursor.getString(phoneticGivenNameColumnIndex);
									
									phoneticMiddleNameColumnIndex = cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME);
										
									if(phoneticMiddleNameColumnIndex != -1)
										   myContactData.structuredNameObj.phoneticFamilyName = cursor.getString(phoneticMiddleNameColumnIndex);
								}
								else if(mimeType.equals(Phone.CONTENT_ITEM_TYPE))
								{
									// A new phone object is made per row, so several numbers for
									// one raw contact become separate entries in phonesArray.
									phoneObj = new ContactPhone();
									
									phoneNumberColumnIndex = cursor.getColumnIndex(Phone.DATA1);
									
									if(phoneNumberColumnIndex != -1)
										phoneObj.number = cursor.getString(phoneNumberColumnIndex);
									
									phoneTypeColumnIndex = cursor.getColumnIndex(Phone.DATA2);
										
									if(phoneTypeColumnIndex != -1)
									{
										 phoneObj.type = cursor.getInt(phoneTypeColumnIndex);
											
										 // The label column is read only for custom types.
										 // Example: type 0 (TYPE_CUSTOM) with label "Boat" stores
										 // both values; type 2 leaves the label at its default.
										 if(phoneObj.type == Phone.TYPE_CUSTOM)
										 {
											 phoneLabelColumnIndex = cursor.getColumnIndex(Phone.DATA3);		
											 	
											 if(phoneLabelColumnIndex != -1)
												  phoneObj.label = cursor.getString(phoneLabelColumnIndex);
										 }
									}
									
									// The primary and super-primary flags are stored as the raw
									// ints read from the row.
									phoneIsPrimaryColumnIndex = cursor.getColumnIndex(Phone.IS_PRIMARY);
									
									if(phoneIsPrimaryColumnIndex != -1)
									    phoneObj.is_Primary = cursor.getInt(phoneIsPrimaryColumnIndex);
									
									phoneIsSuperPrimaryColumnIndex = cursor.getColumnIndex(Phone.IS_SUPER_PRIMARY);
									
									if(phoneIsSuperPrimaryColumnIndex != -1)
										  phoneObj.is_Super_Primary = cursor.getInt(phoneIsSuperPrimaryColumnIndex);
									
									// Rows with a null number are dropped, so every stored phone
									// has a number.
									if(phoneObj.number != null)
										myContactData.phonesArray.add(phoneObj);
								}
								else if(mimeType.equals(Email.CONTENT_ITEM_TYPE))
								{
									// Follows the phone pattern: one object per row, a custom
									// label only for TYPE_CUSTOM, and the entry is kept only when
									// the address is non-null.
									emailObj = new ContactEmail();
									
									emailDataColumnIndex = cursor.getColumnIndex(Email.DATA1);
									
									if(emailDataColumnIndex != -1)
										emailObj.address = cursor.getString(emailDataColumnIndex);	
									
									emailTypeColumnIndex = cursor.getColumnIndex(Email.DATA2);
										
									 if(emailTypeColumnIndex != -1)
									 {
										 emailObj.type = cursor.getInt(emailTypeColumnIndex);
										 
										 if(emailObj.type == Email.TYPE_CUSTOM)
										   {
											 emailLabelColumnIndex = cursor.getColumnIndex(Email.DATA3);
											 
											 if(emailLabelColumnIndex != -1)
											     emailObj.label = cursor.getString(emailLabelColumnIndex);
								           }
				                    }
									 
									emailIsPrimaryColumnIndex = cursor.getColumnIndex(Email.IS_PRIMARY);
										
									if(emailIsPrimaryColumnIndex != -1)
										  emailObj.is_Primary = cursor.getInt(emailIsPrimaryColumnIndex);
									
									emailIsSuperPrimaryColumnIndex = cursor.getColumnIndex(Email.IS_SUPER_PRIMARY);
									
									if(emailIsSuperPrimaryColumnIndex != -1)
										  emailObj.is_Super_Primary = cursor.getInt(emailIsSuperPrimaryColumnIndex);
									
									if(emailObj.address != null)
										   myContactData.emailsArray.add(emailObj);
								}
								else if(mimeType.equals(Photo.CONTENT_ITEM_TYPE))
								{
									// The file id and the photo bytes both go onto the single
									// contactPhoto, so a later photo row for the same raw contact
									// replaces them.
									photoColumnIndex = cursor.getColumnIndex(Photo.DATA14);
									
									if(photoColumnIndex != -1)
									    myContactData.contactPhoto.photoFileID = cursor.getString(photoColumnIndex);
									
									photoFileColumnIndex = cursor.getColumnIndex(Photo.PHOTO);
									
									if(photoFileColumnIndex != -1)
									      myContactData.contactPhoto.blob = cursor.getBlob(photoFileColumnIndex);
								}
								else if(mimeType.equals(Organization.CONTENT_ITEM_TYPE))
								{
									// One organization object is made per row, and the type and
									// label are read as for phones.
									organizationObj = new ContactOrganization();
									
									organizationCompanyColumnIndex = cursor.getColumnIndex(Organization.DATA1);
									
									if(organizationCompanyColumnIndex != -1)
									      organizationObj.company = cursor.getString(organizationCompanyColumnIndex);
									
									organizationTypeIndex = cursor.getColumnIndex(Organization.DATA2);
									
									if(organizationTypeIndex != -1)
									{
										  organizationObj.type = cursor.getInt(organizationTypeIndex);
										  
										  if(organizationObj.type == Organization.TYPE_CUSTOM)
										  {
											  organizationLabelIndex = cursor.getColumnIndex(Organization.DATA3);
											  
											  if(organizationLabelIndex != -1)
											    organizationObj.label = cursor.getString(organizationLabelIndex);
										  }
									}
									
									organizationJobTitleIndex = cursor.getColumnIndex(Organization.TITLE);
									
									if(organizationJobTitleIndex != -1)
									    organizationObj.title = cursor.getString(organizationJobTitleIndex);
									
									organizationDepartmentIndex = cursor.getColumnIndex(Organization.DEPARTMENT);
									
									if(organizationDepartmentIndex != -1)
							            organizationObj.department = cursor.getString(organizationDepartmentIndex);
									
									organizationJobDescriptionIndex = cursor.getColumnIndex(Organization.JOB_DESCRIPTION);
									
									if(organizationJobDescriptionIndex != -1)
										organizationObj.jobDescription = cursor.getString(organizationJobDescriptionIndex);
									
									organizationSymbolIndex = cursor.getColumnIndex(Organization.SYMBOL);
									
									if(organizationSymbolIndex != -1)
										  organizationObj.symbol = cursor.getString(organizationSymbolIndex);
									
									organizationPhoneticNameIndex = cursor.getColumnIndex(Organization.PHONETIC_NAME);
									
									if(organizationPhoneticNameIndex != -1)
										  organizationObj.phonetic_name = cursor.getString(organizationPhoneticNameIndex);
									
									organizationOfficeLocationIndex = cursor.getColumnIndex(Organization.OFFICE_LOCATION);
									
									if(organizationOfficeLocationIndex != -1)
										  organizationObj.officeLocation = cursor.getString(organizationOfficeLocationIndex);	
									
									organizationPhoneticNameStyleIndex = cursor.getColumnIndex(Organization.PHONETIC_NAME_STYLE);
									
									if(organizationPhoneticNameStyleIndex != -1)
										   organizationObj.phoneticNameStyle = cursor.getString(organizationPhoneticNameStyleIndex);
									
									// The entry is kept when any of the eight text fields is
									// non-null; a row with only a type or label does not qualify.
									if((organizationObj.company != null)||(organizationObj.title != null)||(organizationObj.department != null)||(organizationObj.jobDescription != null)||(organizationObj.symbol != null)||(organizationObj.phonetic_name != null)||(organizationObj.officeLocation != null)||(organizationObj.phoneticNameStyle != null))
											myContactData.organizationArray.add(organizationObj);
								}
								else if(mimeType.equals(Im.CONTENT_ITEM_TYPE))
								{
									// One IM object per row; its type and label follow the same
									// custom-label rule as the other kinds.
									imObj = new InstantMessage();
									
									imDataIndex = cursor.getColumnIndex(Im.DATA1);
									
									if(imDataIndex != -1)
									    imObj.data = cursor.getString(imDataIndex);
									
									imTypeIndex = cursor.getColumnIndex(Im.DATA2);
									
									if(imTypeIndex != -1)
									{
										  imObj.type = cursor.getInt(imTypeIndex);
										  
										  if(imObj.type == Im.TYPE_CUSTOM)
										  {
											  imLabelIndex = cursor.getColumnIndex(Im.DATA3);
											  
											  if(imLabelIndex != -1)
										            imObj.label = cursor.getString(imLabelIndex);
										  }
									}
									
									imProtocolIndex = cursor.getColumnIndex(Im.PROTOCOL);
									
									if(imProtocolIndex != -1)
									{
										    imObj.protocol = cursor.getString(imProtocolIndex);
										    
										    // The protocol is stored as text, so the custom check
										    // compares it with the string form of
										    // Im.PROTOCOL_CUSTOM. Only a protocol read as "-1"
										    // causes the custom protocol name to be read.
										    if(String.valueOf(Im.PROTOCOL_CUSTOM).equals(imObj.protocol))
										    {
										    	imCustomProtocolValueIndex = cursor.getColumnIndex(Im.CUSTOM_PROTOCOL);
										    	
										    	if(imCustomProtocolValueIndex != -1)
										            imObj.customProtocol = cursor.getString(imCustomProtocolValueIndex);
										    }
									}
									
									// The entry is kept only when the IM data value is non-null.
									if(imObj.data != null)
										myContactData.instantMessagesArray.add(imObj);
								}
								else if(mimeType.equals(Nickname.CONTENT_ITEM_TYPE))
								{
									// One nickname object per row; it is kept only when the
									// nickname text is non-null, and its label is read only for
									// TYPE_CUSTOM.
									nickNameObj = new ContactNickName();
									
									nickNameDataIndex = cursor.getColumnIndex(Nickname.DATA1);
									
									if(nickNameDataIndex != -1)
									     nickNameObj.name = cursor.getString(nickNameDataIndex);
									
									nickNameTypeIndex = cursor.getColumnIndex(Nickname.DATA2);
									
									if(nickNameTypeIndex != -1)
									{
										    nickNameObj.type = cursor.getInt(nickNameTypeIndex);
										   
										    if(nickNameObj.type == Nickname.TYPE_CUSTOM)
										    {
										    	nickNameLabelIndex = cursor.getColumnIndex(Nickname.DATA3);
										    	
										    	 if(nickNameLabelIndex != -1)
										            nickNameObj.label = cursor.getString(nickNameLabelIndex);
										    }
									}
									
									if(nickNameObj.name != null)
										myContactData.nickNameArray.add(nickNameObj);
								}
								else if(mimeType.equals(Note.CONTENT_ITEM_TYPE))
								{
									// Note is a single field, so when there are several note rows
									// the last one read wins.
									noteIndex = cursor.getColumnIndex(Note.DATA1);
									
									if(noteIndex != -1)
									    myContactData.note = cursor.getString(noteIndex);
								}
								else if(mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE))
								{
									// One postal object per row; the type and label follow the
									// same custom rule as the other kinds.
									structuredPostalObj = new ContactStructuredPostal();
									
									postalFormattedAddressIndex = cursor.getColumnIndex(StructuredPostal.DATA1);
									
									if(postalFormattedAddressIndex != -1)
								         structuredPostalObj.formattedAddress = cursor.getString(postalFormattedAddressIndex);
									
									postalTypeIndex = cursor.getColumnIndex(StructuredPostal.DATA2);
									
									if(postalTypeIndex != -1)
									{
										    structuredPostalObj.type = cursor.getInt(postalTypeIndex);
										    
										    if(structuredPostalObj.type == StructuredPostal.TYPE_CUSTOM)
										    {
										    	postalLabelIndex = cursor.getColumnIndex(StructuredPostal.DATA3);
										    	
										    	if(postalLabelIndex != -1)
										             structuredPostalObj.label = cursor.getString(postalLabelIndex);
										    }
									}
									
									postalStreetIndex = cursor.getColumnIndex(StructuredPostal.STREET);
									
									if(postalStreetIndex != -1)
									      structuredPostalObj.street = cursor.getString(postalStreetIndex);
									
									postalPoBoxIndex = cursor.getColumnIndex(StructuredPostal.POBOX);
									
									if(postalPoBoxIndex != -1)
									      structuredPostalObj.poBox = cursor.getString(postalPoBoxIndex);
									
									postalNeighborhoodIndex = cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD);
									
									if(postalNeighborhoodIndex != -1)
										   structuredPostalObj.neighbourhood = cursor.getString(postalNeighborhoodIndex);
									
									postalCityIndex = cursor.getColumnIndex(StructuredPostal.CITY);
									
									if(postalCityIndex != -1)
									  structuredPostalObj.city = cursor.getString(postalCityIndex);
									
									postalRegionIndex = cursor.getColumnIndex(StructuredPostal.REGION); 
									
									if(postalRegionIndex != -1)
									     structuredPostalObj.region = cursor.getString(postalRegionIndex);
									
									postalPostCodeIndex = cursor.getColumnIndex(StructuredPostal.POSTCODE);
									
									if(postalPostCodeIndex != -1)
										structuredPostalObj.postcode = cursor.getString(postalPostCodeIndex);
									
									postalCountryIndex = cursor.getColumnIndex(StructuredPostal.COUNTRY);
									
									if(postalCountryIndex != -1)
									     structuredPostalObj.country = cursor.getString(postalCountryIndex);
									
									// The entry is kept when any of the eight address text fields
									// is non-null; a type or label alone does not qualify.
									if((structuredPostalObj.formattedAddress != null)||(structuredPostalObj.street != null)||(structuredPostalObj.poBox != null)||(structuredPostalObj.neighbourhood != null)||(structuredPostalObj.city != null)||(structuredPostalObj.region != null)||(structuredPostalObj.postcode != null)||(structuredPostalObj.country != null))
									    myContactData.structuredPostalArray.add(structuredPostalObj);
								}
								else if(mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE))
								{
									groupMembershipObj = new ContactGroupMembership();
									
									groupMembershipGroupRowIdIndex = cursor.getColumnIndex(GroupMembership.DATA1);
								    
									if(groupMembershipGroupRowIdIndex != -1)
									    groupMembershipObj.groupRowId = cursor.getString(groupMembershipGroupRowIdIndex);
									
									// GROUP_SOURCE_ID is looked up by name like every other
									// column. If the cursor does not carry it, groupSourceId stays
									// at its default and the row is kept on groupRowId alone.
									groupMembershipGroupSourceIdIndex = cursor.getColumnIndex(GroupMembership.GROUP_SOURCE_ID);
									
									if(groupMembershipGroupSourceIdIndex != -1)
								        groupMembershipObj.groupSourceId = cursor.getString(groupMembershipGroupSourceIdIndex);
									
									// The entry is kept when at least one of the two group
									// identifiers was read as non-null.
									if((groupMembershipObj.groupRowId != null)||(groupMembershipObj.groupSourceId != null))
										myContactData.groupMembershipArray.add(groupMembershipObj);
								}
								else if(mimeType.equals(Website.CONTENT_ITEM_TYPE))
								{
									// One website object per row; it is kept only with a non-null
									// URL.
									websiteObj = new ContactWebsite();
									
									websiteUrlIndex = cursor.getColumnIndex(Website.DATA1);
									
									if(websiteUrlIndex != -1)
									    websiteObj.url = cursor.getString(websiteUrlIndex);
									
									websiteTypeIndex = cursor.getColumnIndex(Website.DATA2);
									
									if(websiteTypeIndex != -1)
									{
										     websiteObj.type = cursor.getInt(websiteTypeIndex);
										     
										     if(websiteObj.type == Website.TYPE_CUSTOM)
										     {
										    	websiteLabelIndex = cursor.getColumnIndex(Website.DATA3);
										    	
										    	if(websiteLabelIndex != -1)
										           websiteObj.label = cursor.getString(websiteLabelIndex);
										     }
									}
									
									if(websiteObj.url != null)
										myContactData.websiteArray.add(websiteObj);
								}
								else if(mimeType.equals(Event.CONTENT_ITEM_TYPE))
								{
									eventObj = new ContactEvent();
									
									// START_DATE and TYPE are aliases of the DATA1 and DATA2
									// slots. The date is stored as the string read, without
									// parsing.
									eventStartDateIndex = cursor.getColumnIndex(Event.START_DATE);
									
									if(eventStartDateIndex != -1)
									      eventObj.startDate = cursor.getString(eventStartDateIndex);
									
									eventTypeIndex = cursor.getColumnIndex(Event.TYPE);
									
									if(eventTypeIndex != -1)
									{
										   eventObj.type = cursor.getInt(eventTypeIndex);
										   
										   if(eventObj.type == Event.TYPE_CUSTOM)
										   {
											  eventLabelIndex = cursor.getColumnIndex(Event.DATA3);
											  
											  if(eventLabelIndex != -1)
											     eventObj.label = cursor.getString(eventLabelIndex);
										   }
									}
									
									// Events without a start date are dropped.
									if(eventObj.startDate != null)
										  myContactData.eventArray.add(eventObj);
								}
								else if(mimeType.equals(Relation.CONTENT_ITEM_TYPE))
								{
									// One relation object per row; it is kept only when the
									// related name is non-null.
									relationObj = new ContactRelation();
									
									relationNameIndex = cursor.getColumnIndex(Relation.DATA1);
									
									if(relationNameIndex != -1)
									    relationObj.name = cursor.getString(relationNameIndex);
									
									relationTypeIndex = cursor.getColumnIndex(Relation.DATA2);
									
									if(relationTypeIndex != -1)
									{
										   relationObj.type = cursor.getInt(relationTypeIndex);
										   
										   if(relationObj.type == Relation.TYPE_CUSTOM)
										   {
										       relationLabelIndex = cursor.getColumnIndex(Relation.DATA3);
										       
										       if(relationLabelIndex != -1)
											      relationObj.label = cursor.getString(relationLabelIndex);
										   }
									}
									
									if(relationObj.name != null)
										myContactData.relationArray.add(relationObj);
								}
								else if(Build.VERSION.SDK_INT >= 9)
								{
									// SipAddress exists only from API level 9, so its MIME type is
									// compared only on such devices. Because it is the last
									// branch, it sees only rows that matched no earlier kind, and
									// any other MIME type is ignored.
									if (mimeType.equals(SipAddress.CONTENT_ITEM_TYPE))
									{
										// Built like the other list kinds: address from DATA1,
										// type from DATA2, and a label only for TYPE_CUSTOM.
										sipAddressObj = new ContactSipAddress();
										
										sipAddressIndex = cursor.getColumnIndex(SipAddress.DATA1);
										
										if(sipAddressIndex != -1)
										     sipAddressObj.sipAddress = cursor.getString(sipAddressIndex);
										
										sipAddressTypeIndex = cursor.getColumnIndex(SipAddress.DATA2);
										
										if(sipAddressTypeIndex != -1)
										{
											     sipAddressObj.type = cursor.getInt(sipAddressTypeIndex);
											    
											     if(sipAddressObj.type == SipAddress.TYPE_CUSTOM)
											     {
											    	sipAddressLabelIndex = cursor.getColumnIndex(SipAddress.DATA3);
											    	
											    	if(sipAddressLabelIndex != -1)
											           sipAddressObj.label = cursor.getString(sipAddressLabelIndex);
											     }
										}
										
										// The entry is kept only when the SIP address is non-null.
										if(sipAddressObj.sipAddress != null)
											myContactData.sipAddressArray.add(sipAddressObj);
									}
								} 
							} 
						} 
					} 
				}
			} while (cursor.moveToNext());
		} 
		
		// Reached after the loop whether or not there were rows; publication and the broadcast
		// both finish before the caller closes this cursor.
		readingOfDataOfAllContactsCompleted();
	}
	
	/**
	 * The single notification point for both the empty and the full outcome. The intent carries no
	 * extras, so receivers must read the list from AppManager.
	 */
	private void sendCompleteContactDataAlongWithAccountInfoLoadingBroadcast()
	{
		Intent localIntent = new Intent("com.peldalix.picontacts.comcondataccinfo");
  	
		// sendBroadcastSync runs the matching receivers before it returns, on this worker thread
		// rather than the main thread, and by then the list has already been written.
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);  
	}

}
