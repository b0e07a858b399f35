package com.peldalix.picontacts.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactNameAndImage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * IntentService that loads the contacts of one account in pages of contact IDs. For each page it
 * reads the matching Data rows into contactNameAndImageHM, publishes a copy in the chosen sort order to
 * AppManager and broadcasts. The map is never cleared in this class, so every publish holds all
 * pages read so far.
 */
public class LoadContactsNameAndImageofSelectedAccountService extends IntentService {
	private static final String TAG = "LoadContactsNameAndImageofSelectedAccountService";

	// for Raw_Contacts table
	private static final String[] RAW_CONTACT_PROJECTION = {
		RawContacts.CONTACT_ID,
	};
	
	// for Data table
	@SuppressLint("InlinedApi")
	private static final String[] CONTACT_NAME_AND_IMAGE_PROJECTION = {
		Data._ID,
		Data.CONTACT_ID,
		Data.LOOKUP_KEY,
		Data.MIMETYPE,
		StructuredName.GIVEN_NAME,
		StructuredName.FAMILY_NAME,
		StructuredName.MIDDLE_NAME,
		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Data.DISPLAY_NAME : Contacts.DISPLAY_NAME,
		StructuredName.DISPLAY_NAME,
		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Contacts.PHOTO_URI : Photo.PHOTO
	};
	
	// for Data table
	@SuppressLint("InlinedApi")
	private static final String[] CONTACT_ALL_MAIN_DATA_PROJECTION = {
		Data._ID,
		Data.CONTACT_ID,
		Data.LOOKUP_KEY,
		Data.MIMETYPE,
		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Data.DISPLAY_NAME : Contacts.DISPLAY_NAME,
		Phone.NUMBER,
		StructuredName.GIVEN_NAME,
		StructuredName.FAMILY_NAME,
		StructuredName.MIDDLE_NAME,
		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Contacts.PHOTO_URI : Photo.PHOTO
	};
	
	/**
	 * Rebuilt for every page by initSelectionAndSelectionArgs, because the number of ?
	 * placeholders follows the page's ID count.
	 */
	private String CONTACT_NAME_AND_IMAGE_SELECTION = null;
	private String CONTACT_ALL_MAIN_DATA_SELECTION = null;
	protected String RAW_CONTACT_SELECTION = RawContacts.ACCOUNT_NAME + " = ?  AND " + RawContacts.ACCOUNT_TYPE + " = ?";
	
	private ArrayList<Long> rawContactIDsArray = new ArrayList<Long>();
	private String[] mRawContactSelectionArgs;
	private String[] mDataSelectionArgs;
	/**
	 * Page size for the raw contacts query. It is reset to 500 on each intent, and the offset is
	 * reset to 0.
	 */
	private int CONTACT_IDs_ROW_LIMIT;
	private int CONTACT_IDs_ROW_OFFSET;
	private boolean contactIDsTableHasMoreRows;
	/**
	 * Compared with AppManager.contactsLoadingIntentServiceId. Only a service whose ID is not
	 * lower than that value publishes results or broadcasts.
	 */
	private int myIntentServiceId;
	
	private boolean onlyLoadNameAndImage;
	private AppManager myAppManager = AppManager.getInstance();
	private LinkedHashMap<Long, ContactNameAndImage> contactNameAndImageHM = new LinkedHashMap<Long, ContactNameAndImage>();

	public LoadContactsNameAndImageofSelectedAccountService() {
		super("LoadContactsNameAndImageofSelectedAccountService");
	}

	protected LoadContactsNameAndImageofSelectedAccountService(String name) {
		super(name);
	}

	// the arguments of RAW_CONTACT_SELECTION
	protected String[] rawContactSelectionArgs(String accountName, String accountType) {
		return new String[] { accountName, accountType };
	}

	@Override
	protected void onHandleIntent(Intent incomngIntent) {
		// retrieving the account from the incoming intent
		myIntentServiceId = incomngIntent.getIntExtra("intentServiceID", 0);
		String theGmailAccountName = incomngIntent.getStringExtra("accountname");
		String theGmailAccountType = incomngIntent.getStringExtra("accounttype");
		// Defaults to true, so an intent without this extra loads only names, photos and emails.
		onlyLoadNameAndImage = incomngIntent.getBooleanExtra("loadnameandimg", true);
		
		mRawContactSelectionArgs = rawContactSelectionArgs(theGmailAccountName, theGmailAccountType);
		// This also caps the contact ID IN list at 500 bound arguments, plus the 3 or 5 MIME type
		// arguments.
		CONTACT_IDs_ROW_LIMIT = 500;
		CONTACT_IDs_ROW_OFFSET = 0;
		rawContactIDsArray.clear();
		// A queued intent reaches this same instance, so the previous run's contacts go too.
		contactNameAndImageHM.clear();

		// Starts a synchronous chain on the worker thread: IDs, then data, then the next page of
		// IDs. The chain stops when a page comes back short or empty.
		readContactIDsofSelectedAccount();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs once the service stops after its queue is empty, clearing the shared loading state.
		AppManager.isDataLoadingInProgress = false;
		AppManager.lastLoadedDataOfAccount = null;
	}
	
	
	/**
	 * Precondition: rawContactIDsArray is not empty. With no IDs, setCharAt would overwrite part
	 * of " IN (" and break the SQL. Placeholders bind by position, so the MIME type arguments must
	 * be added before the ID arguments. Example in name-only mode with IDs 7 and 9: "... IN (? , ?
	 * ) " with args name, photo, email, "7", "9".
	 */
	public void initSelectionAndSelectionArgs () {
		ArrayList<String> selectionArgBuilder = new ArrayList<String>();
		StringBuilder selectionBuilder;
		if (onlyLoadNameAndImage) {
			CONTACT_NAME_AND_IMAGE_SELECTION = Data.MIMETYPE + " IN (?, ?, ?)" + " AND " + Data.CONTACT_ID + " IN (";
			selectionBuilder = new StringBuilder(CONTACT_NAME_AND_IMAGE_SELECTION);
		}
		else {
			CONTACT_ALL_MAIN_DATA_SELECTION =  Data.MIMETYPE + " IN (?, ?, ?, ?, ?)" + " AND " + Data.CONTACT_ID + " IN (";
			selectionBuilder = new StringBuilder(CONTACT_ALL_MAIN_DATA_SELECTION);
			selectionArgBuilder.add(Phone.CONTENT_ITEM_TYPE);
			selectionArgBuilder.add(StructuredPostal.CONTENT_ITEM_TYPE);
		}
		// These literals equal the StructuredName, Photo and Email CONTENT_ITEM_TYPE constants. In
		// full mode they follow the phone and postal types, which makes five arguments for the
		// five placeholders.
		selectionArgBuilder.add("vnd.android.cursor.item/name");
		selectionArgBuilder.add("vnd.android.cursor.item/photo");
		selectionArgBuilder.add("vnd.android.cursor.item/email_v2");
		for (Long temp: rawContactIDsArray) {
			selectionBuilder.append("? , ");
			selectionArgBuilder.add(temp.toString());
		}
		// replaces the trailing comma with the closing bracket
		selectionBuilder.setCharAt(selectionBuilder.length()-2, ')');

		if (onlyLoadNameAndImage) {
			CONTACT_NAME_AND_IMAGE_SELECTION = selectionBuilder.toString();
		}
		else {
			CONTACT_ALL_MAIN_DATA_SELECTION = selectionBuilder.toString();
		}
		mDataSelectionArgs = selectionArgBuilder.toArray(new String[selectionArgBuilder.size()]);
	}
	

	private void rawContactIDsRetrievalFromCursorCompleted() {
		// An empty page ends paging here. getCount() was 0, below the limit, so
		// contactIDsTableHasMoreRows is already false.
		if (rawContactIDsArray.size() != 0) {
			// now we are ready with all contact IDs
			// do selection and selectionArgs initialization here
			initSelectionAndSelectionArgs();
			
			readDataofRetrievedContactIDs();
		}
		else {
			sendIntentToRefreshContactsData();
		}
	}
	
	private void contactNameAndImageRetrivalFromCursorCompleted() {
		// The broadcast goes out before the next page is read, so receivers see partial results
		// after every page.
		sendIntentToRefreshContactsData();
		if (contactIDsTableHasMoreRows) {
			// Example offsets: 0, 500, 1000, and so on.
			CONTACT_IDs_ROW_OFFSET += CONTACT_IDs_ROW_LIMIT;
			readContactIDsofSelectedAccount();
		}
	}
	
	private void readContactIDsofSelectedAccount() {
		// LIMIT and OFFSET ride on the sort order string because query() has no separate limit
		// argument. Example: "contact_id ASC LIMIT 500 OFFSET 1000". These are raw contact rows,
		// so one contact ID can appear more than once.
		String myRawContactOrderString = RawContacts.CONTACT_ID + " ASC LIMIT " + CONTACT_IDs_ROW_LIMIT + " OFFSET " + CONTACT_IDs_ROW_OFFSET;

		Cursor rawContactCursor = getContentResolver().query(
				RawContacts.CONTENT_URI, // The content URI of the raw contacts table
				RAW_CONTACT_PROJECTION, // The columns to return for each row
				RAW_CONTACT_SELECTION, // Selects records to return by account
				mRawContactSelectionArgs, // Selection arguments
				myRawContactOrderString); // Sort order

		/*
		 * Checks the cursor and starts building the list if cursor is not null
		 */
		if (null != rawContactCursor) {
			retrieveRawContactIDsFromCursor(rawContactCursor);
			rawContactCursor.close();
		}
		else {
			// the cursor is null, something is wrong
			Log.e("getContentResolver", "query() returned a null cursor");
		}
	}
	
	@SuppressLint("InlinedApi")
	private void readDataofRetrievedContactIDs() {		
		// getting the preferred way to sort by from SharedPreferences
		String sortOrderString = "";
		// An empty or unrecognised preference falls through to a plain display name order.
		String sharedPrefSortOrder = myAppManager.settingsSharedPref.getString("pref_key_sortby", "");
		if (sharedPrefSortOrder.equals(getString(R.string.pref_sort_by_alpha_asc))) {
			sortOrderString = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Data.DISPLAY_NAME : Contacts.DISPLAY_NAME;
			sortOrderString = sortOrderString + " COLLATE NOCASE";
		}
		else if (sharedPrefSortOrder.equals(getString(R.string.pref_sort_by_alpha_desc))) {
			sortOrderString = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Data.DISPLAY_NAME : Contacts.DISPLAY_NAME;
			sortOrderString = sortOrderString + " COLLATE NOCASE DESC";
		}
		else if (sharedPrefSortOrder.equals(getString(R.string.pref_sort_by_frequency))){
			sortOrderString = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Data.DISPLAY_NAME : Contacts.DISPLAY_NAME;
			// Most contacted first, with case-insensitive name order among equal counts.
			sortOrderString = Contacts.TIMES_CONTACTED + " DESC, " + sortOrderString + " COLLATE NOCASE";
		}
		else if (sharedPrefSortOrder.equals(getString(R.string.pref_sort_by_recency))) {
			sortOrderString = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Data.DISPLAY_NAME : Contacts.DISPLAY_NAME;
			sortOrderString = Contacts.LAST_TIME_CONTACTED + " DESC, " + sortOrderString + " COLLATE NOCASE";
		}
		else {
			sortOrderString = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Data.DISPLAY_NAME : Contacts.DISPLAY_NAME;
		}
		
		// Submits a query and stores the resulting cursor
		Cursor myDataCursor = null;
		if (onlyLoadNameAndImage) {
			// The selection filters only by MIME type and contact ID. Data rows of those contacts
			// that come from other accounts are returned too.
			myDataCursor = getContentResolver().query(Data.CONTENT_URI, // The content URI of the Data table
					CONTACT_NAME_AND_IMAGE_PROJECTION, // The original names of the columns to return for each row
					CONTACT_NAME_AND_IMAGE_SELECTION, // Selects records by mimetype and contact ID
					mDataSelectionArgs, // Selection arguments
					sortOrderString); // Sort order

		}
		else {
			myDataCursor = getContentResolver().query(Data.CONTENT_URI, // The content URI of the Data table
					CONTACT_ALL_MAIN_DATA_PROJECTION, // The original names of the columns to return for each row
					CONTACT_ALL_MAIN_DATA_SELECTION, // Selects records by mimetype and contact ID
					mDataSelectionArgs, // Selection arguments
					sortOrderString); // Sort order
		}

		/*
		 * Checks the cursor and starts building the list if cursor is not null
		 */
		if (null != myDataCursor) {
			retrieveContactNameAndImageFromCursor(myDataCursor);
			myDataCursor.close();
		}
		else {
			// the cursor is null, something is wrong
			Log.e("getContentResolver", "query() returned a null cursor");
		}
	}
	
	private void retrieveRawContactIDsFromCursor (Cursor rawContactCursor) {
		// Holds only the current page's IDs. The data query for the page is built from exactly
		// this list.
		rawContactIDsArray.clear();
		/*
		 *  Goes through the resulting cursor and extract necessary details
		 *  do this until cursor.moveToNext() returns false
		 */
		if (rawContactCursor.moveToFirst()) {
			do {
				int contactIDColumnIndex = rawContactCursor.getColumnIndex(RawContacts.CONTACT_ID);
				if (contactIDColumnIndex != -1) {
					Long tempRawContactID = rawContactCursor.getLong(contactIDColumnIndex);
					rawContactIDsArray.add(tempRawContactID);		
				}	

			} while (rawContactCursor.moveToNext());
		}
		
		contactIDsTableHasMoreRows = true;
		// A page shorter than the limit is taken as the last one. A full final page costs one
		// more, empty, query.
		if (rawContactCursor.getCount() < CONTACT_IDs_ROW_LIMIT) {
			contactIDsTableHasMoreRows = false;
		}

		this.rawContactIDsRetrievalFromCursorCompleted();
	}
	
	
	@SuppressLint("InlinedApi")
	private void retrieveContactNameAndImageFromCursor (Cursor myDataCursor) {
		Cursor contactNameAndImageCursor = myDataCursor;
		
		/*
		 *  Goes through the resulting cursor and extract necessary details
		 *  do this until cursor.moveToNext() returns false
		 */
		if (contactNameAndImageCursor.moveToFirst()) {
			do {
				int contactIDColumnIndex = contactNameAndImageCursor.getColumnIndex(Data.CONTACT_ID);
				if (contactIDColumnIndex != -1) {
					long tempContactID = contactNameAndImageCursor.getLong(contactIDColumnIndex);
					ContactNameAndImage myContNameAndImg;
					// One contact's rows are spread across the cursor, so they are merged into the
					// same object by contact ID.
					if (contactNameAndImageHM.containsKey(tempContactID)) {
						myContNameAndImg = contactNameAndImageHM.get(tempContactID);
					}
					else {
						myContNameAndImg = new ContactNameAndImage();
						myContNameAndImg.contactID = tempContactID;
						contactNameAndImageHM.put(tempContactID, myContNameAndImg);
					} 

					
					// getting lookupKey from retrieved cursor
					int lookupKeyColumnIndex = contactNameAndImageCursor.getColumnIndex(Data.LOOKUP_KEY);
					if (lookupKeyColumnIndex != -1) {
						myContNameAndImg.lookupKey = contactNameAndImageCursor.getString(lookupKeyColumnIndex);
					}

					// getting name from retrieved cursor
					if (onlyLoadNameAndImage) {
						int nameColumnIndex;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							nameColumnIndex = contactNameAndImageCursor.getColumnIndex(Data.DISPLAY_NAME);
						}
						else {
							nameColumnIndex = contactNameAndImageCursor.getColumnIndex(Contacts.DISPLAY_NAME);
						}
						
						if (nameColumnIndex != -1) {
							myContNameAndImg.setName(contactNameAndImageCursor.getString(nameColumnIndex));
						}
					}
					
					// PHOTO_URI is a contact-level column repeated on every Data row. The photo is
					// opened and decoded for each row of a contact that has one, and the last
					// decode is kept.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// getting contact image URI from retrieved cursor
						int contactImageColumnIndex = contactNameAndImageCursor.getColumnIndex(Contacts.PHOTO_URI);
						if (contactImageColumnIndex != -1) {
							String contactImageUrl = contactNameAndImageCursor.getString(contactImageColumnIndex);
							if (contactImageUrl != null) {
								try {
									// Two streams are opened because the first is consumed while
									// reading the bounds, and the second decodes the pixels.
									InputStream is = new BufferedInputStream(getContentResolver().openInputStream(Uri.parse(contactImageUrl)));
									InputStream is2 = new BufferedInputStream(getContentResolver().openInputStream(Uri.parse(contactImageUrl)));
									// Full size Image is of HUGE size sometimes. So, scaling it down
									Options bmOptions = scaleDownFullSizeImage(is);
									myContNameAndImg.thumbnail = BitmapFactory.decodeStream(is2, null, bmOptions);
									is.close();
									is2.close();
								} 
								catch (IOException e) {
									// Also reached when the URI cannot be opened, since
									// FileNotFoundException is an IOException.
									myContNameAndImg.thumbnail = null;
								}
							}
						}
					}
					
					// getting MIME Type from retrieved cursor
					int mimeTypeColumnIndex = contactNameAndImageCursor.getColumnIndex(Data.MIMETYPE);
					if (mimeTypeColumnIndex != -1) {
						String MIME = contactNameAndImageCursor.getString(mimeTypeColumnIndex);
						
						// checking MIME type and putting in the appropriate slot of my ContactNameImage obj
						// Blob data type
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && MIME.equals("vnd.android.cursor.item/photo")) {
							// data15 is the column that Photo.PHOTO names in the pre-Honeycomb
							// projection. This blob is decoded without scaling.
							int contactImageIndex = contactNameAndImageCursor.getColumnIndex("data15");
							if (contactImageIndex != -1) {
								byte[] b = contactNameAndImageCursor.getBlob(contactImageIndex);
								if (b != null) {
									myContNameAndImg.thumbnail = BitmapFactory.decodeByteArray(b, 0, b.length);
								}
							}
						}
						
						else if (MIME.equals("vnd.android.cursor.item/email_v2")) {
							String temp = null;
							// For email rows data1 holds the address.
							int columnIndex = contactNameAndImageCursor.getColumnIndex("data1");
							if (columnIndex != -1) {
								temp = contactNameAndImageCursor.getString(columnIndex);
								if (temp != null) {
									myContNameAndImg.emailAddressArr.add(temp);
								}
							}
						}
						else if (MIME.equals("vnd.android.cursor.item/name")) {
							// For name rows data2, data3 and data5 are the given, family and
							// middle names.
							int columnIndex = contactNameAndImageCursor.getColumnIndex("data2");
							if (columnIndex != -1) {
								myContNameAndImg.given_name = contactNameAndImageCursor.getString(columnIndex);
							}
							
							columnIndex = contactNameAndImageCursor.getColumnIndex("data3");
							if (columnIndex != -1) {
								myContNameAndImg.family_name = contactNameAndImageCursor.getString(columnIndex);
							}
							
							columnIndex = contactNameAndImageCursor.getColumnIndex("data5");
							if (columnIndex != -1) {
								myContNameAndImg.middle_name = contactNameAndImageCursor.getString(columnIndex);
							}
						}
						
						if (!onlyLoadNameAndImage) {
							// getting displayname from retrived cursor
							if (MIME.equals("vnd.android.cursor.item/name")) {
								// For name rows data1 is StructuredName.DISPLAY_NAME.
								int nameColumnIndex = contactNameAndImageCursor.getColumnIndex("data1");
								if (nameColumnIndex != -1) {
									myContNameAndImg.setName(contactNameAndImageCursor.getString(nameColumnIndex));
								}
							}
							
							// for contact_data table
							else if (MIME.equals("vnd.android.cursor.item/phone_v2")) {
								String temp = null;
								// data1 holds Phone.NUMBER for phone rows and the formatted
								// address for postal rows.
								int columnIndex = contactNameAndImageCursor.getColumnIndex("data1");
								if (columnIndex != -1) {
									temp = contactNameAndImageCursor.getString(columnIndex);
									if (temp != null) {
										myContNameAndImg.phoneNumbersArr.add(temp);
									}
								}
							}
							
							// for contact_data table
							else if (MIME.equals("vnd.android.cursor.item/postal-address_v2")) {
								String temp = null;
								int columnIndex = contactNameAndImageCursor.getColumnIndex("data1");
								if (columnIndex != -1) {
									temp = contactNameAndImageCursor.getString(columnIndex);
									if (temp != null) {
										myContNameAndImg.postalAddressArr.add(temp);
									}
								}
							}
						}
					}
				}

			} while (contactNameAndImageCursor.moveToNext());
		}
		
		// The map keeps the order of the preference query.
		final ArrayList<ContactNameAndImage> contactsInQueryOrder = new ArrayList<ContactNameAndImage>(contactNameAndImageHM.values());

		// The shared list is replaced on the UI thread, after the listener is told the old data is
		// invalid, all within one posted step.
		myAppManager.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (myIntentServiceId >= AppManager.contactsLoadingIntentServiceId) {
					// Most recently created Intent Service has finished job! 
					// Notify the attached listener
					if (myAppManager.mainActivity.myActionBarFragmentListener != null) {
						myAppManager.mainActivity.myActionBarFragmentListener.notifyAdapterDataSetInvalidated();
					}
					myAppManager.mContactNameAndImageArray.clear();
					myAppManager.mContactNameAndImageArray.addAll(contactsInQueryOrder);
				}
			}
		});
		
		// This can run before the posted UI step, so the broadcast may reach receivers before the
		// list is swapped.
		this.contactNameAndImageRetrivalFromCursorCompleted();
	}
	
	// this is for those images of full size
	public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int minScale = 1;
		// Example: 1000x800 with a 140x140 request. Halves are 500x400, scale 1 becomes 2, then 4,
		// and stops when 125 is not above 140. The result is 4, which decodes to 250x200. An image
		// not larger than the request in either dimension returns 1.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / minScale) > reqHeight && (halfWidth / minScale) > reqWidth) {
				minScale *= 2;
			}
		}

		return minScale;
	}
	
	// reads only the image bounds and returns options that decode it scaled down to about 140x140
	private Options scaleDownFullSizeImage (InputStream is) {
		Options bmOptions = new Options();
		bmOptions.inJustDecodeBounds = true;
		
		// With inJustDecodeBounds set, this fills only outWidth and outHeight and returns no
		// bitmap.
		BitmapFactory.decodeStream(is, null, bmOptions);
		
		int minScale = calculateInSampleSize(bmOptions, 140, 140);
		bmOptions.inSampleSize = minScale;
		bmOptions.inJustDecodeBounds = false;
		
		return bmOptions;		
	}
	
	
	// only the most recently started service broadcasts the refresh of the contacts data
	private void sendIntentToRefreshContactsData() {
		if (myIntentServiceId >= AppManager.contactsLoadingIntentServiceId) {
			// The flag is set before the broadcast because sendBroadcastSync runs receivers on
			// this worker thread before returning.
			AppManager.doWeNeedToNotifyDataSetChanged = true;
			Intent localIntent = new Intent("com.peldalix.picontacts.readnameimgocba");
			LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
		}
	}
}
