/*
 * Moves a set of contacts into a destination account given by the starting intent, then removes
 * each one from where it came from. onHandleIntent picks the source: entries already loaded into
 * AppManager when the selected account is the SIM, otherwise the Contacts provider's Data rows,
 * which are queried with a selection built by setContactId. Either loader fills contactsDataHM,
 * keyed by contact id, and then calls readingOfDataOfAllContactsCompleted. That method writes each
 * contact either as a SIM row or as a new raw contact with its data rows, deleting the source copy
 * after the write. A local broadcast reports the running count after each moved contact, and a
 * final broadcast follows the whole loop.
 */
package com.peldalix.picontacts.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
 * Runs on the IntentService worker thread, so the field state below belongs to one request at a
 * time and is rebuilt at the start of each one.
 */
public class MoveContactDataToDestinationAccountService extends IntentService {

	final private static String TAG = "MoveContactDataToDestinationAccountService";
	/**
	 * One projection serves every data kind, because the kind-specific column constants used when
	 * reading, such as Phone.NUMBER or Email.TYPE, name the same generic DATA1 to DATA15 columns
	 * listed here; the reader looks columns up by name, not by these positions.
	 */
	final private static String[] CONTACTS_PROJECTION = new String[] { Data.CONTACT_ID, // 0
			Data.MIMETYPE, // 1
			Data.IS_PRIMARY, // 2
			Data.IS_SUPER_PRIMARY, // 3
			Data.DATA1, Data.DATA2, // 5
			Data.DATA3, // 6
			Data.DATA4, // 7
			Data.DATA5, // 8
			Data.DATA6, // 9
			Data.DATA7, // 10
			Data.DATA8, // 11
			Data.DATA9, // 12
			Data.DATA10, // 13
			Data.DATA11, // 14
			Data.DATA12, // 15
			Data.DATA13, // 16
			Data.DATA14, // 17
			Data.DATA15 // 18
	};

	/**
	 * Built afresh for each request by setContactId; it holds one placeholder per requested
	 * contact id.
	 */
	private String CONTACTS_SELECTION;

	/**
	 * Holds the requested contact ids as strings, in the same order and count as the placeholders
	 * in CONTACTS_SELECTION.
	 */
	private String[] mContactsSelectionArgs;

	/**
	 * Destination account name and type, taken from the intent; the pair "SIM Contacts" for both
	 * sends the write to the SIM instead of the provider.
	 */
	private String mAccountName;
	private String mAccountType;

	/**
	 * Gathers everything read for one request, one entry per source contact; being a HashMap, its
	 * write order is not the order of the requested ids.
	 */
	private HashMap<Long, ContactData> contactsDataHM = new HashMap<Long, ContactData>();
	/**
	 * Reset to zero before writing starts and raised only after a contact's write returns without
	 * an exception, so it counts successes, not attempts.
	 */
	private int counterOfContactsMoved = 0;
	/**
	 * Shared singleton; its currentSelectedAccount decides the source both when reading and again
	 * when choosing how to delete the source during a provider write.
	 */
	private AppManager myAppManager;

	public MoveContactDataToDestinationAccountService() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("MoveContactDataToDestinationAccountService");
		myAppManager = AppManager.getInstance();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		// The three extras carry the contact ids to move and the destination account's name and
		// type.
		long[] contactIDsArray = workIntent.getLongArrayExtra("mcrcik");
		mAccountName = workIntent.getStringExtra("mctan");
		mAccountType = workIntent.getStringExtra("mctat");

		// The source counts as the SIM only when the currently selected account has both name and
		// type equal to "SIM Contacts"; any other account, or none, reads from the provider.
		if ((myAppManager.currentSelectedAccount != null) && (myAppManager.currentSelectedAccount.accountName.equals("SIM Contacts") == true)
				&& (myAppManager.currentSelectedAccount.accountType.equals("SIM Contacts") == true)) {
			loadSIMContactsData(contactIDsArray);
		} else {
			setContactId(contactIDsArray);
			readCompleteContactDataFromDatabase();
		}

	}

	/**
	 * Builds ContactData objects from the in-memory entries flagged as SIM contacts, without
	 * querying the provider. Only the name and phone numbers are carried, since those are all
	 * these entries hold here.
	 */
	private void loadSIMContactsData(long[] contactIDsArray) {

		// Copied into a list so contains can test membership while scanning the in-memory entries.
		ArrayList<Long> contactIDsArrayList = new ArrayList<Long>();

		for (long contactID : contactIDsArray) {
			contactIDsArrayList.add(contactID);
		}

		// Cleared so entries from an earlier request on this service instance are not written
		// again.
		contactsDataHM.clear();

		for (ContactNameAndImage contactNameAndImage : myAppManager.mContactNameAndImageArray) {

			// Entries must be both flagged as SIM contacts and requested; a requested id that
			// matches no SIM entry is silently skipped.
			if ((contactNameAndImage.isSIMContact) && (contactIDsArrayList.contains(contactNameAndImage.contactID) == true)) {

				ContactData myContactData = new ContactData();

				// The original name is used, as opposed to any display form the entry may hold.
				myContactData.structuredNameObj.displayName = contactNameAndImage.getOriginalName();

				for (String phoneNo : contactNameAndImage.phoneNumbersArr) {
					ContactPhone myContactPhone = new ContactPhone();
					myContactPhone.number = phoneNo;
					// Every SIM number is stored as a mobile number, since the entry carries no
					// type; an entry with two numbers yields two mobile phone items.
					myContactPhone.type = Phone.TYPE_MOBILE;
					myContactData.phonesArray.add(myContactPhone);
				}

				// Keyed by the entry's own id; the ContactData's contactId is not set here, so it
				// keeps whatever default ContactData gives it.
				contactsDataHM.put(contactNameAndImage.contactID, myContactData);

			}

		}

		// The SIM source needs no query, so writing starts straight away.
		readingOfDataOfAllContactsCompleted();

	}

	/**
	 * Produces a parameterised IN clause with one placeholder per id. For ids {5, 9, 12} the loop
	 * runs twice, giving "contact_id IN (? , ? , ?)" and the arguments {"5", "9", "12"}.
	 */
	private void setContactId(long[] contactIDsArray) {

		// Creates the selection clause
		CONTACTS_SELECTION = ContactsContract.Data.CONTACT_ID + " IN (";

		StringBuilder selectionBuilder = new StringBuilder(CONTACTS_SELECTION);

		// Runs length minus one times because the final placeholder is appended with the closing
		// bracket below.
		for (int i = 0; i < (contactIDsArray.length - 1); i++) {
			selectionBuilder.append("? , ");
		}

		selectionBuilder.append("?)");

		CONTACTS_SELECTION = selectionBuilder.toString();

		ArrayList<String> selectionArgBuilder = new ArrayList<String>();

		// Each long is boxed to Long so toString can turn it into a selection argument.
		for (Long contactId : contactIDsArray) {
			selectionArgBuilder.add(contactId.toString());
		}

		mContactsSelectionArgs = selectionArgBuilder.toArray(new String[selectionArgBuilder.size()]);

	}

	/**
	 * Fetches every Data row of the requested contacts, of all kinds mixed together, with no sort
	 * order; the reader groups rows by contact id, so their order does not matter.
	 */
	private void readCompleteContactDataFromDatabase() {

		// Perform a query
		Cursor cursor = getContentResolver().query(Data.CONTENT_URI, CONTACTS_PROJECTION, CONTACTS_SELECTION, mContactsSelectionArgs, null);

		// If no errors occurred...
		if (cursor != null) {

			// Reading also starts the write phase, so a null cursor means nothing is written and
			// neither broadcast is sent.
			retrieveContactsDataFromCursor(cursor);
		}

		else {
			// The query didn't return a Cursor object.
			Log.e("getContentResolver", "query() returned a null cursor");
		}
	}

	/**
	 * Shared hand-off point for both loaders; it chooses where the collected contacts are written.
	 */
	private void readingOfDataOfAllContactsCompleted() {

		// Progress for this request counts from zero.
		counterOfContactsMoved = 0;

		if ((mAccountName.equals("SIM Contacts") == true) && (mAccountType.equals("SIM Contacts") == true)) {
			insertContactsInSIMCard();
		} else {
			// start inserting contacts in database
			insertContactsInDatabaseOneByOne();
		}
	}

	/**
	 * Writes each collected contact as one row of the SIM's ADN table, with only a "tag" (name)
	 * and a "number" column. Any other data a contact holds is not carried to the SIM.
	 */
	private void insertContactsInSIMCard() {

		// Content URI of the SIM's ADN table; the same URI is used when deleting SIM entries
		// during a provider write.
		Uri simUri = Uri.parse("content://icc/adn");

		for (ContactData contactData : contactsDataHM.values()) {

			// A contact with no name, no phone and no email would give an empty SIM row, so it is
			// skipped and not counted.
			if ((contactData.structuredNameObj.displayName == null) && (contactData.phonesArray.size() == 0) && (contactData.emailsArray.size() == 0)) {
				continue;
			}

			ContentValues row = new ContentValues();

			if (contactData.structuredNameObj.displayName != null) {
				// Names longer than the SIM limit keep only their first
				// MAX_CHARS_STORE_IN_NAME_IN_SIM characters; shorter names are stored whole.
				if (contactData.structuredNameObj.displayName.length() <= AppManager.MAX_CHARS_STORE_IN_NAME_IN_SIM) {
					row.put("tag", contactData.structuredNameObj.displayName);
				} else {
					row.put("tag", contactData.structuredNameObj.displayName.substring(0, AppManager.MAX_CHARS_STORE_IN_NAME_IN_SIM));
				}
			}

			if (contactData.phonesArray.size() != 0) {
				// Only the first phone is kept, with every non-digit removed: "+1 (555) 010-2000"
				// becomes "15550102000", so a leading plus sign is lost.
				String REGEX = "[^\\d]";
				ContactPhone myContactPhone = contactData.phonesArray.get(0);
				String digitsOnly = myContactPhone.number.replaceAll(REGEX, "");
				row.put("number", digitsOnly);
			}

			// The email address names the entry only when the contact has no name.
			if (contactData.structuredNameObj.displayName == null && contactData.emailsArray.size() != 0) {
				// Email addresses are cut to the same character limit as names before being stored
				// as the tag.
				if (contactData.emailsArray.get(0).address.length() <= AppManager.MAX_CHARS_STORE_IN_NAME_IN_SIM) {
					row.put("tag", contactData.emailsArray.get(0).address);
				} else {
					row.put("tag", contactData.emailsArray.get(0).address.substring(0, AppManager.MAX_CHARS_STORE_IN_NAME_IN_SIM));
				}
			}

			// Holds at most one operation: the delete of the source contact.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			// delete the contact from its source account
			if (contactData.contactId != -1) {

				String selection = RawContacts.CONTACT_ID + " = ?";
				String[] selectionArgs = { String.valueOf(contactData.contactId) };

				// Matches on CONTACT_ID, so all raw contacts joined into that contact are removed
				// together.
				ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI).withSelection(selection,
						selectionArgs);
				ops.add(op.build());
			}

			try {
				// The source is deleted only once the SIM has taken the entry; a full SIM takes none.
				if (getContentResolver().insert(simUri, row) == null) {
					throw new IllegalStateException("the SIM did not take " + row);
				}
				// Runs only after the SIM insert succeeded, so a failed insert leaves the source
				// contact where it was.
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

				counterOfContactsMoved++;
				sendProgressUpdateToMoveContactsActivity();
			} catch (Exception e) {
				// Failure for one contact shows a short message and the loop continues with the
				// next contact.
				Toast.makeText(this, getString(R.string.error_while_inserting_contact), Toast.LENGTH_SHORT).show();
			}

		} // for loop

		// Reached whatever the number of failures, so the completion broadcast is always sent once
		// the loop ends.
		writingOfContactsDataToDatabaseCompleted();

	}

	/**
	 * Single completion hook shared by the SIM and provider write paths.
	 */
	private void writingOfContactsDataToDatabaseCompleted() {
		sendIntentToDismissMoveContactsProgressDialog();
	}

	/**
	 * Turns the mixed Data rows into one ContactData per contact id, dispatching on each row's
	 * MIMETYPE. Kinds that can repeat, such as phones, emails or addresses, are appended to lists;
	 * the name, photo and note are single fields, so a later row of that kind overwrites an
	 * earlier one. Rows of any other MIME type only create or reuse the contact's entry.
	 */
	private void retrieveContactsDataFromCursor(Cursor cursor) {

		// Cleared so a reused service instance starts each request with no leftover contacts.
		contactsDataHM.clear();

		// Iterates over the cursor
		if (cursor.moveToFirst()) {

			// The entire cursor is traversed here
			do {
				int columnIndex = cursor.getColumnIndex(Data.CONTACT_ID);
				if (columnIndex != -1) {
					long contactId = cursor.getLong(columnIndex);

					ContactData myContactData;

					// Rows of one contact can arrive in any order among other contacts' rows, so
					// the entry is looked up first and created only on its first row.
					if (contactsDataHM.containsKey(contactId) == true) {
						myContactData = contactsDataHM.get(contactId);
					} else {
						myContactData = new ContactData();
						// Keeps the provider id so the write phase can delete the source contact
						// after copying it.
						myContactData.contactId = contactId;
						contactsDataHM.put(contactId, myContactData);
					}

					columnIndex = cursor.getColumnIndex(Data.MIMETYPE);

					if (columnIndex != -1) {

						String mimetype = cursor.getString(columnIndex);

						if (mimetype != null) {

							// All nine name parts are read from this one row; any the row leaves
							// null stay null and are later left out of the insert.
							if (mimetype.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) == true) {

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME);
								if (columnIndex != -1) {
									myContactData.structuredNameObj.displayName = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME);
								if (columnIndex != -1) {
									myContactData.structuredNameObj.givenName = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME);
								if (columnIndex != -1) {
									myContactData.structuredNameObj.familyName = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.PREFIX);
								if (columnIndex != -1) {
									myContactData.structuredNameObj.prefix = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME);
								if (columnIndex != -1) {
									myContactData.structuredNameObj.middleName = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.SUFFIX);
								if (columnIndex != -1) {
									myContactData.structuredNameObj.suffix = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
								if (columnIndex != -1) {
									myContactData.structuredNameObj.phoneticGivenName = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
								if (columnIndex != -1) {
									myContactData.structuredNameObj.phoneticMiddleName = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
								if (columnIndex != -1) {
									myContactData.structuredNameObj.phoneticFamilyName = cursor.getString(columnIndex);
								}

							}

							else if (mimetype.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE) == true) {

								ContactPhone phoneObj = new ContactPhone();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
								if (columnIndex != -1) {
									phoneObj.number = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
								if (columnIndex != -1) {
									phoneObj.type = cursor.getInt(columnIndex);
									// The free-text label is read only for a custom type; for
									// built-in types the type code alone describes the number.
									if (phoneObj.type == Phone.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.Phone.LABEL);
										if (columnIndex != -1) {
											phoneObj.label = cursor.getString(columnIndex);
										}
									}
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Phone.IS_PRIMARY);
								if (columnIndex != -1) {
									// Read as ints so the writer can copy the primary flags as
									// they stand; the writer leaves a flag out only when it holds
									// -1.
									phoneObj.is_Primary = cursor.getInt(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Phone.IS_SUPER_PRIMARY);
								if (columnIndex != -1) {
									phoneObj.is_Super_Primary = cursor.getInt(columnIndex);
								}

								// A phone row without a number is dropped, and the same rule
								// applies to each kind's key field below, such as an email's
								// address or a website's URL.
								if (phoneObj.number != null) {
									myContactData.phonesArray.add(phoneObj);
								}

							}

							else if (mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE) == true) {

								ContactEmail emailObj = new ContactEmail();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Email.ADDRESS);
								if (columnIndex != -1) {
									emailObj.address = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Email.TYPE);
								if (columnIndex != -1) {
									emailObj.type = cursor.getInt(columnIndex);
									if (emailObj.type == CommonDataKinds.Email.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.Email.LABEL);
										if (columnIndex != -1) {
											emailObj.label = cursor.getString(columnIndex);
										}
									}
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Email.IS_PRIMARY);
								if (columnIndex != -1) {
									emailObj.is_Primary = cursor.getInt(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Email.IS_SUPER_PRIMARY);
								if (columnIndex != -1) {
									emailObj.is_Super_Primary = cursor.getInt(columnIndex);
								}

								if (emailObj.address != null) {
									myContactData.emailsArray.add(emailObj);
								}

							}

							else if (mimetype.equals(android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) == true) {

								// Both the photo file id and the inline image bytes are kept when
								// present; the writer inserts a photo row if either one is set.
								columnIndex = cursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID);
								if (columnIndex != -1) {
									myContactData.contactPhoto.photoFileID = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO);
								if (columnIndex != -1) {
									myContactData.contactPhoto.blob = cursor.getBlob(columnIndex);
								}

							}

							else if (mimetype.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE) == true) {

								ContactOrganization organizationObj = new ContactOrganization();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Organization.COMPANY);
								if (columnIndex != -1) {
									organizationObj.company = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Organization.TYPE);
								if (columnIndex != -1) {
									organizationObj.type = cursor.getInt(columnIndex);
									if (organizationObj.type == CommonDataKinds.Organization.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.Organization.LABEL);
										if (columnIndex != -1) {
											organizationObj.label = cursor.getString(columnIndex);
										}
									}
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Organization.TITLE);
								if (columnIndex != -1) {
									organizationObj.title = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Organization.DEPARTMENT);
								if (columnIndex != -1) {
									organizationObj.department = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Organization.JOB_DESCRIPTION);
								if (columnIndex != -1) {
									organizationObj.jobDescription = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Organization.SYMBOL);
								if (columnIndex != -1) {
									organizationObj.symbol = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Organization.PHONETIC_NAME);
								if (columnIndex != -1) {
									organizationObj.phonetic_name = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Organization.OFFICE_LOCATION);
								if (columnIndex != -1) {
									organizationObj.officeLocation = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Organization.PHONETIC_NAME_STYLE);
								if (columnIndex != -1) {
									organizationObj.phoneticNameStyle = cursor.getString(columnIndex);
								}

								// An organisation row is kept if any one of its text fields is
								// set, because none of them is required on its own.
								if ((organizationObj.company != null) || (organizationObj.title != null) || (organizationObj.department != null)
										|| (organizationObj.jobDescription != null) || (organizationObj.symbol != null) || (organizationObj.phonetic_name != null)
										|| (organizationObj.officeLocation != null) || (organizationObj.phoneticNameStyle != null)) {

									myContactData.organizationArray.add(organizationObj);
								}

							}

							else if (mimetype.equals(CommonDataKinds.Im.CONTENT_ITEM_TYPE) == true) {

								InstantMessage imObj = new InstantMessage();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Im.DATA);
								if (columnIndex != -1) {
									imObj.data = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Im.TYPE);
								if (columnIndex != -1) {
									imObj.type = cursor.getInt(columnIndex);

									if (imObj.type == CommonDataKinds.Im.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.Im.LABEL);
										if (columnIndex != -1) {
											imObj.label = cursor.getString(columnIndex);
										}
									}
								}

								// The protocol is kept as a string, so the custom check compares
								// it with the string form of Im.PROTOCOL_CUSTOM instead of a
								// number.
								columnIndex = cursor.getColumnIndex(CommonDataKinds.Im.PROTOCOL);
								if (columnIndex != -1) {
									imObj.protocol = cursor.getString(columnIndex);

									// check for custom protocol
									if (imObj.protocol.equals(String.valueOf(Im.PROTOCOL_CUSTOM)) == true) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.Im.CUSTOM_PROTOCOL);
										if (columnIndex != -1) {
											imObj.customProtocol = cursor.getString(columnIndex);
										}
									}
								}

								if (imObj.data != null) {
									myContactData.instantMessagesArray.add(imObj);
								}

							} // instant message ends here

							else if (mimetype.equals(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE) == true) {
								ContactNickName nickNameObj = new ContactNickName();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Nickname.NAME);
								if (columnIndex != -1) {
									nickNameObj.name = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Nickname.TYPE);

								if (columnIndex != -1) {
									nickNameObj.type = cursor.getInt(columnIndex);

									if (nickNameObj.type == CommonDataKinds.Nickname.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.Nickname.LABEL);
										if (columnIndex != -1) {
											nickNameObj.label = cursor.getString(columnIndex);
										}
									}
								}

								if (nickNameObj.name != null) {
									myContactData.nickNameArray.add(nickNameObj);
								}

							}

							else if (mimetype.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE) == true) {

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Note.NOTE);
								if (columnIndex != -1) {
									// A contact holds one note; with several note rows the last
									// one read wins.
									myContactData.note = cursor.getString(columnIndex);
								}

							}

							else if (mimetype.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) == true) {

								ContactStructuredPostal structuredPostalObj = new ContactStructuredPostal();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
								if (columnIndex != -1) {
									structuredPostalObj.formattedAddress = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE);
								if (columnIndex != -1) {
									structuredPostalObj.type = cursor.getInt(columnIndex);

									if (structuredPostalObj.type == CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.LABEL);
										if (columnIndex != -1) {
											structuredPostalObj.label = cursor.getString(columnIndex);
										}
									}
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.STREET);
								if (columnIndex != -1) {
									structuredPostalObj.street = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.POBOX);
								if (columnIndex != -1) {
									structuredPostalObj.poBox = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
								if (columnIndex != -1) {
									structuredPostalObj.neighbourhood = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.CITY);
								if (columnIndex != -1) {
									structuredPostalObj.city = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.REGION);
								if (columnIndex != -1) {
									structuredPostalObj.region = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE);
								if (columnIndex != -1) {
									structuredPostalObj.postcode = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY);
								if (columnIndex != -1) {
									structuredPostalObj.country = cursor.getString(columnIndex);
								}

								// As with organisations, an address is kept when any of its parts
								// is set, since a row may hold only the formatted address or only
								// the separate fields.
								if ((structuredPostalObj.formattedAddress != null) || (structuredPostalObj.street != null) || (structuredPostalObj.poBox != null)
										|| (structuredPostalObj.neighbourhood != null) || (structuredPostalObj.city != null) || (structuredPostalObj.region != null)
										|| (structuredPostalObj.postcode != null) || (structuredPostalObj.country != null)) {

									myContactData.structuredPostalArray.add(structuredPostalObj);
								}

							}

							else if (mimetype.equals(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE) == true) {

								ContactGroupMembership groupMembershipObj = new ContactGroupMembership();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.GroupMembership.GROUP_ROW_ID);
								if (columnIndex != -1) {
									// The group row id is read as text and parsed back to a long
									// when written.
									groupMembershipObj.groupRowId = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.GroupMembership.GROUP_SOURCE_ID);
								if (columnIndex != -1) {
									groupMembershipObj.groupSourceId = cursor.getString(columnIndex);
								}

								// Either the row id or the source id is enough to identify the
								// group, so a membership is kept if one of them is present.
								if ((groupMembershipObj.groupRowId != null) || (groupMembershipObj.groupSourceId != null)) {
									myContactData.groupMembershipArray.add(groupMembershipObj);
								}

							}

							else if (mimetype.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE) == true) {

								ContactWebsite websiteObj = new ContactWebsite();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Website.URL);
								if (columnIndex != -1) {
									websiteObj.url = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Website.TYPE);
								if (columnIndex != -1) {
									websiteObj.type = cursor.getInt(columnIndex);

									if (websiteObj.type == CommonDataKinds.Website.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.Website.LABEL);
										if (columnIndex != -1) {
											websiteObj.label = cursor.getString(columnIndex);
										}
									}
								}

								if (websiteObj.url != null) {
									myContactData.websiteArray.add(websiteObj);
								}

							}

							else if (mimetype.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE) == true) {

								ContactEvent eventObj = new ContactEvent();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Event.START_DATE);
								if (columnIndex != -1) {
									eventObj.startDate = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Event.TYPE);
								if (columnIndex != -1) {
									eventObj.type = cursor.getInt(columnIndex);

									if (eventObj.type == CommonDataKinds.Event.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.Event.LABEL);
										if (columnIndex != -1) {
											eventObj.label = cursor.getString(columnIndex);
										}
									}
								}

								if (eventObj.startDate != null) {
									myContactData.eventArray.add(eventObj);
								}

							}

							else if (mimetype.equals(CommonDataKinds.Relation.CONTENT_ITEM_TYPE) == true) {

								ContactRelation relationObj = new ContactRelation();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Relation.NAME);
								if (columnIndex != -1) {
									relationObj.name = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.Relation.TYPE);
								if (columnIndex != -1) {
									relationObj.type = cursor.getInt(columnIndex);

									if (relationObj.type == CommonDataKinds.Relation.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.Relation.LABEL);
										if (columnIndex != -1) {
											relationObj.label = cursor.getString(columnIndex);
										}
									}
								}

								if (relationObj.name != null) {
									myContactData.relationArray.add(relationObj);
								}

							}

							else if ((Build.VERSION.SDK_INT >= 9) && (mimetype.equals(CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE) == true)) {

								ContactSipAddress sipAddressObj = new ContactSipAddress();

								columnIndex = cursor.getColumnIndex(CommonDataKinds.SipAddress.SIP_ADDRESS);
								if (columnIndex != -1) {
									sipAddressObj.sipAddress = cursor.getString(columnIndex);
								}

								columnIndex = cursor.getColumnIndex(CommonDataKinds.SipAddress.TYPE);
								if (columnIndex != -1) {
									sipAddressObj.type = cursor.getInt(columnIndex);

									if (sipAddressObj.type == CommonDataKinds.SipAddress.TYPE_CUSTOM) {
										columnIndex = cursor.getColumnIndex(CommonDataKinds.SipAddress.LABEL);
										if (columnIndex != -1) {
											sipAddressObj.label = cursor.getString(columnIndex);
										}
									}
								}

								if (sipAddressObj.sipAddress != null) {
									myContactData.sipAddressArray.add(sipAddressObj);
								}

							}

						}

					}
				}
			} while (cursor.moveToNext());
		}

		// Called once the whole cursor has been read, so every contact's data is complete before
		// any write begins.
		readingOfDataOfAllContactsCompleted();

	}

	/**
	 * Writes each collected contact as a new raw contact in the destination account, one batch per
	 * contact, so one contact's failure does not stop the others. Operation 0 inserts the raw
	 * contact, and each data insert takes its RAW_CONTACT_ID from that result through a back
	 * reference to index 0, so the raw contact insert must stay first in the list. The lint
	 * suppression covers constants from newer API levels used behind the runtime version checks.
	 */
	@SuppressLint("InlinedApi")
	private void insertContactsInDatabaseOneByOne() {

		for (ContactData contactData : contactsDataHM.values()) {

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			// The new raw contact is tied to the destination account through ACCOUNT_TYPE and
			// ACCOUNT_NAME; all other data is added by the later operations.
			ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, mAccountType)
					.withValue(RawContacts.ACCOUNT_NAME, mAccountName);

			ops.add(op.build());

			// name

			if ((contactData.structuredNameObj.displayName != null) || (contactData.structuredNameObj.givenName != null)
					|| (contactData.structuredNameObj.familyName != null) || (contactData.structuredNameObj.prefix != null)
					|| (contactData.structuredNameObj.middleName != null) || (contactData.structuredNameObj.suffix != null)
					|| (contactData.structuredNameObj.phoneticGivenName != null) || (contactData.structuredNameObj.phoneticMiddleName != null)
					|| (contactData.structuredNameObj.phoneticFamilyName != null)) {

				{

					// The withValue calls below change this builder in place, so the returned
					// value need not be reassigned before build.
					op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

					if (contactData.structuredNameObj.displayName != null) {
						op.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, contactData.structuredNameObj.displayName);
					}

					if (contactData.structuredNameObj.givenName != null) {
						op.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, contactData.structuredNameObj.givenName);
					}

					if (contactData.structuredNameObj.familyName != null) {
						op.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, contactData.structuredNameObj.familyName);
					}

					if (contactData.structuredNameObj.prefix != null) {
						op.withValue(CommonDataKinds.StructuredName.PREFIX, contactData.structuredNameObj.prefix);
					}

					if (contactData.structuredNameObj.middleName != null) {
						op.withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, contactData.structuredNameObj.middleName);
					}

					if (contactData.structuredNameObj.suffix != null) {
						op.withValue(CommonDataKinds.StructuredName.SUFFIX, contactData.structuredNameObj.suffix);
					}

					if (contactData.structuredNameObj.phoneticGivenName != null) {
						op.withValue(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contactData.structuredNameObj.phoneticGivenName);
					}

					if (contactData.structuredNameObj.phoneticMiddleName != null) {
						op.withValue(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, contactData.structuredNameObj.phoneticMiddleName);
					}

					if (contactData.structuredNameObj.phoneticFamilyName != null) {
						op.withValue(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contactData.structuredNameObj.phoneticFamilyName);
					}

					ops.add(op.build());
				}
			}

			// phones

			for (ContactPhone contactPhone : contactData.phonesArray) {

				op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Phone.NUMBER, contactPhone.number);

				// A type of -1 means none was read, so TYPE and LABEL are left for the provider to
				// default; a custom type also carries its label.
				if (contactPhone.type != -1) {
					op.withValue(CommonDataKinds.Phone.TYPE, contactPhone.type);

					if (contactPhone.type == CommonDataKinds.Phone.TYPE_CUSTOM) {
						op.withValue(CommonDataKinds.Phone.LABEL, contactPhone.label);
					}
				}

				if (contactPhone.is_Primary != -1) {
					op.withValue(CommonDataKinds.Phone.IS_PRIMARY, contactPhone.is_Primary);
				}

				if (contactPhone.is_Super_Primary != -1) {
					op.withValue(CommonDataKinds.Phone.IS_SUPER_PRIMARY, contactPhone.is_Super_Primary);
				}

				ops.add(op.build());
			}

			// email
			for (ContactEmail contactEmail : contactData.emailsArray) {

				op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Email.ADDRESS, contactEmail.address);

				if (contactEmail.type != -1) {
					op.withValue(CommonDataKinds.Email.TYPE, contactEmail.type);

					if (contactEmail.type == CommonDataKinds.Email.TYPE_CUSTOM) {
						op.withValue(CommonDataKinds.Email.LABEL, contactEmail.label);
					}
				}

				if (contactEmail.is_Primary != -1) {
					op.withValue(CommonDataKinds.Email.IS_PRIMARY, contactEmail.is_Primary);
				}

				if (contactEmail.is_Super_Primary != -1) {
					op.withValue(CommonDataKinds.Email.IS_SUPER_PRIMARY, contactEmail.is_Super_Primary);
				}

				ops.add(op.build());
			}

			// photo
			{
				// A photo row is added if either the file id or the inline bytes are known.
				if ((contactData.contactPhoto.photoFileID != null) || (contactData.contactPhoto.blob != null)) {

					op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

					if (contactData.contactPhoto.photoFileID != null) {
						op.withValue(CommonDataKinds.Photo.PHOTO_FILE_ID, contactData.contactPhoto.photoFileID);
					}

					if (contactData.contactPhoto.blob != null) {
						op.withValue(CommonDataKinds.Photo.PHOTO, contactData.contactPhoto.blob);
					}

					ops.add(op.build());
				}
			}

			// organization
			for (ContactOrganization contactOrganization : contactData.organizationArray) {

				op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

				if (contactOrganization.company != null) {
					op.withValue(CommonDataKinds.Organization.COMPANY, contactOrganization.company);
				}

				if (contactOrganization.type != -1) {
					op.withValue(CommonDataKinds.Organization.TYPE, contactOrganization.type);

					if (contactOrganization.type == CommonDataKinds.Organization.TYPE_CUSTOM) {
						op.withValue(CommonDataKinds.Organization.LABEL, contactOrganization.label);
					}
				}

				if (contactOrganization.title != null) {
					op.withValue(CommonDataKinds.Organization.TITLE, contactOrganization.title);
				}

				if (contactOrganization.department != null) {
					op.withValue(CommonDataKinds.Organization.DEPARTMENT, contactOrganization.department);
				}

				if (contactOrganization.jobDescription != null) {
					op.withValue(CommonDataKinds.Organization.JOB_DESCRIPTION, contactOrganization.jobDescription);
				}

				if (contactOrganization.phonetic_name != null) {
					op.withValue(CommonDataKinds.Organization.PHONETIC_NAME, contactOrganization.phonetic_name);
				}

				if (contactOrganization.officeLocation != null) {
					op.withValue(CommonDataKinds.Organization.OFFICE_LOCATION, contactOrganization.officeLocation);
				}

				if (contactOrganization.phoneticNameStyle != null) {
					op.withValue(CommonDataKinds.Organization.PHONETIC_NAME_STYLE, contactOrganization.phoneticNameStyle);
				}

				ops.add(op.build());
			}

			// instant message

			for (InstantMessage instantMessage : contactData.instantMessagesArray) {

				op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Im.DATA, instantMessage.data);

				if (instantMessage.type != -1) {
					op.withValue(CommonDataKinds.Im.TYPE, instantMessage.type);

					if (instantMessage.type == CommonDataKinds.Im.TYPE_CUSTOM) {
						op.withValue(CommonDataKinds.Im.LABEL, instantMessage.label);
					}
				}

				if (instantMessage.protocol != null) {
					op.withValue(CommonDataKinds.Im.PROTOCOL, instantMessage.protocol);

					if (instantMessage.protocol.equals(String.valueOf(Im.PROTOCOL_CUSTOM)) == true) {
						op.withValue(CommonDataKinds.Im.CUSTOM_PROTOCOL, instantMessage.customProtocol);
					}
				}

				ops.add(op.build());
			}

			// nick name

			for (ContactNickName nickName : contactData.nickNameArray) {
				op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Nickname.NAME, nickName.name);

				if (nickName.type != -1) {
					op.withValue(CommonDataKinds.Nickname.TYPE, nickName.type);

					if (nickName.type == CommonDataKinds.Nickname.TYPE_CUSTOM) {
						op.withValue(CommonDataKinds.Nickname.LABEL, nickName.label);
					}
				}
				ops.add(op.build());
			}

			// note
			if (contactData.note != null) {
				// At most one note row is written, matching the single note field filled by the
				// reader.
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.Note.NOTE, contactData.note).build());
			}

			// structured postal

			for (ContactStructuredPostal structuredPostal : contactData.structuredPostalArray) {
				// The formatted address is always set, even when null, while the separate parts
				// are added only when present.
				op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, structuredPostal.formattedAddress);

				if (structuredPostal.type != -1) {
					op.withValue(CommonDataKinds.StructuredPostal.TYPE, structuredPostal.type);

					if (structuredPostal.type == CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
						op.withValue(CommonDataKinds.StructuredPostal.LABEL, structuredPostal.label);
					}
				}

				if (structuredPostal.street != null) {
					op.withValue(CommonDataKinds.StructuredPostal.STREET, structuredPostal.street);
				}

				if (structuredPostal.poBox != null) {
					op.withValue(CommonDataKinds.StructuredPostal.POBOX, structuredPostal.poBox);
				}

				if (structuredPostal.neighbourhood != null) {
					op.withValue(CommonDataKinds.StructuredPostal.NEIGHBORHOOD, structuredPostal.neighbourhood);
				}

				if (structuredPostal.city != null) {
					op.withValue(CommonDataKinds.StructuredPostal.CITY, structuredPostal.city);
				}

				if (structuredPostal.region != null) {
					op.withValue(CommonDataKinds.StructuredPostal.REGION, structuredPostal.region);
				}

				if (structuredPostal.postcode != null) {
					op.withValue(CommonDataKinds.StructuredPostal.POSTCODE, structuredPostal.postcode);
				}

				if (structuredPostal.country != null) {
					op.withValue(CommonDataKinds.StructuredPostal.COUNTRY, structuredPostal.country);
				}

				ops.add(op.build());
			}

			// group membership

			for (ContactGroupMembership groupMembership : contactData.groupMembershipArray) {
				op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

				if (groupMembership.groupRowId != null) {
					// Stored as text by the reader, so it is parsed back to the numeric row id
					// that GROUP_ROW_ID holds.
					op.withValue(CommonDataKinds.GroupMembership.GROUP_ROW_ID, Long.parseLong(groupMembership.groupRowId));
				}

				if (groupMembership.groupSourceId != null) {
					op.withValue(CommonDataKinds.GroupMembership.GROUP_SOURCE_ID, groupMembership.groupSourceId);
				}

				ops.add(op.build());
			}

			// website

			for (ContactWebsite website : contactData.websiteArray) {
				op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Website.URL, website.url);

				if (website.type != -1) {
					op.withValue(CommonDataKinds.Website.TYPE, website.type);

					if (website.type == CommonDataKinds.Website.TYPE_CUSTOM) {
						op.withValue(CommonDataKinds.Website.LABEL, website.label);
					}
				}

				ops.add(op.build());
			}

			// event

			for (ContactEvent event : contactData.eventArray) {
				op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Event.START_DATE, event.startDate);

				if (event.type != -1) {
					op.withValue(CommonDataKinds.Event.TYPE, event.type);

					if (event.type == CommonDataKinds.Event.TYPE_CUSTOM) {
						op.withValue(CommonDataKinds.Event.LABEL, event.label);
					}
				}

				ops.add(op.build());
			}

			// relation

			for (ContactRelation relation : contactData.relationArray) {
				op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.Relation.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Relation.NAME, relation.name);

				if (relation.type != -1) {
					op.withValue(CommonDataKinds.Relation.TYPE, relation.type);

					if (relation.type == CommonDataKinds.Relation.TYPE_CUSTOM) {
						op.withValue(CommonDataKinds.Relation.LABEL, relation.label);
					}
				}
				ops.add(op.build());
			}

			// sip address
			if (Build.VERSION.SDK_INT >= 9) {
				for (ContactSipAddress sipAddress : contactData.sipAddressArray) {
					op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.SipAddress.SIP_ADDRESS, sipAddress.sipAddress);

					if (sipAddress.type != -1) {
						op.withValue(CommonDataKinds.SipAddress.TYPE, sipAddress.type);

						if (sipAddress.type == CommonDataKinds.SipAddress.TYPE_CUSTOM) {
							op.withValue(CommonDataKinds.SipAddress.LABEL, sipAddress.label);
						}
					}

					ops.add(op.build());
				}

			}

			// delete the contact from its source account
			String simWhereClause = null;
			// Used only when the source was the SIM; the matching entry is deleted there after the
			// batch.
			Uri simUri = Uri.parse("content://icc/adn");

			// The source account is read again from AppManager here, at write time, to decide how
			// the source copy is removed.
			if ((myAppManager.currentSelectedAccount != null) && (myAppManager.currentSelectedAccount.accountName.equals("SIM Contacts") == true)
					&& (myAppManager.currentSelectedAccount.accountType.equals("SIM Contacts") == true)) {

				String whereClause = "";

				// SIM entries have no id here, so they are matched by content: the name and first
				// phone give "tag='Ann' AND number='123'" when both are present, otherwise
				// whichever one exists.
				if ((contactData.structuredNameObj.displayName != null) && (contactData.phonesArray.size() != 0)) {

					ContactPhone myContactPhone = contactData.phonesArray.get(0);
					whereClause = "tag='" + contactData.structuredNameObj.displayName + "'" + " AND number='" + myContactPhone.number + "'";

				} else if (contactData.structuredNameObj.displayName != null) {

					whereClause = "tag='" + contactData.structuredNameObj.displayName + "'";

				} else if (contactData.phonesArray.size() != 0) {
					ContactPhone myContactPhone = contactData.phonesArray.get(0);
					whereClause = "number='" + myContactPhone.number + "'";
				}

				// Deleted below, once the new contact stands.
				simWhereClause = whereClause;

			} else if (contactData.contactId != -1) {

				String selection = RawContacts.CONTACT_ID + " = ?";
				String[] selectionArgs = { String.valueOf(contactData.contactId) };

				// Added last, after all inserts, so the source is removed in the same batch that
				// creates its copy.
				op = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI).withSelection(selection, selectionArgs);
				ops.add(op.build());
			}

			try {
				// An exception from the batch or the SIM delete skips the count and the progress
				// broadcast for this contact.
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				// Runs only after the new contact has been written, so a failed batch leaves the
				// SIM entry in place.
				if (simWhereClause != null) {
					getContentResolver().delete(simUri, simWhereClause, null);
				}
				counterOfContactsMoved++;
				sendProgressUpdateToMoveContactsActivity();
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.error_while_inserting_contact), Toast.LENGTH_SHORT).show();
			}

		} // for loop

		// Sent after the loop whether or not any contact failed.
		writingOfContactsDataToDatabaseCompleted();
	}

	/**
	 * Sends the number of contacts moved so far under the "progmoveconts" extra; sendBroadcastSync
	 * delivers to all registered local receivers before returning, on this worker thread.
	 */
	private void sendProgressUpdateToMoveContactsActivity() {
		Intent localIntent = new Intent("com.peldalix.picontacts.movecontacts");
		// Puts the status into the Intent
		localIntent.putExtra("progmoveconts", counterOfContactsMoved);
		// Broadcasts the Intent
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);

	}

	/**
	 * Tells the listening screen that the whole request is finished; it carries no extras, so a
	 * receiver can learn the final count only from the last progress broadcast.
	 */
	private void sendIntentToDismissMoveContactsProgressDialog() {
		Intent localIntent = new Intent("com.peldalix.picontacts.dismissmovectspd");
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
	}

}
