/*
 * Writes the device's contacts, each tagged with the account that owns it, into one vCard 3.0 file
 * in the app's external files directory, on the IntentService worker thread. A run opens the file
 * and builds a raw-contacts filter from the accounts checked in AppManager. It then pages through
 * raw contacts 500 at a time. For each page, the ids and account details fill contactDataHM, a
 * second query loads every data row for those ids, and the rows become VCard objects. The cards
 * are appended through one VCardWriter that stays open for the whole run. The next page is
 * requested from inside the previous page's completion step, so paging runs as a chain of calls
 * rather than a loop, and progress and the outcome go out as local broadcasts.
 */
package com.peldalix.picontacts.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.AccountDetails;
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

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Anniversary;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Impp;
import ezvcard.property.Kind;
import ezvcard.property.Member;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackupAllContactsAlongWithAccountInfoToVCardsService extends IntentService {

	/**
	 * Raw-contacts WHERE clause, rebuilt by prepareQueryParameters at the start of each run; being
	 * static, it is shared by every instance of the service.
	 */
	private static String RAW_CONTACTS_SELECTION;
	/**
	 * Set after each raw-contacts page: true when the page came back full (ROW_LIMIT rows), which
	 * makes readingOfDataOfAllContactsCompleted request another page.
	 */
	private boolean dataTableHasMoreRows;
	/**
	 * Number of raw-contact rows already paged past; it grows by ROW_LIMIT after each page that is
	 * written successfully, e.g. 0, 500, 1000.
	 */
	private int ROW_OFFSET;
	/**
	 * Page size for the raw-contacts query, set to 500 at the start of each run.
	 */
	private int ROW_LIMIT;
	private static final String TAG = "BackupAllContactsAlongWithAccountInfoToVCardsService";
	/**
	 * Columns read from the raw-contacts table: the raw contact id, which serves as the map key
	 * and as the data-query argument, the aggregate contact id, and the owning account's name and
	 * type.
	 */
	private static final String[] RAW_CONTACTS_PROJECTION= {ContactsContract.RawContacts._ID,
		ContactsContract.RawContacts.CONTACT_ID,
		ContactsContract.RawContacts.ACCOUNT_NAME,
		ContactsContract.RawContacts.ACCOUNT_TYPE
		};
	/**
	 * Per-kind column names read later in retrieveContactsDataFromCursor resolve through
	 * getColumnIndex only when they are among these columns; a name outside this list yields -1
	 * and its field is left unset.
	 */
	private static final String[] DATA_PROJECTION=
		{ Data._ID,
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
	 * WHERE clause of the data query: RAW_CONTACT_ID IN (...) with one placeholder per raw contact
	 * in the current page, rebuilt for each page.
	 */
	private static String DATA_SELECTION= null;
	/**
	 * Bind values for RAW_CONTACTS_SELECTION in placeholder order: the DELETED value first, then
	 * account names, then account types.
	 */
	private String[] mRawContactSelectionArgs;
	/**
	 * One raw contact id per DATA_SELECTION placeholder, in the map's iteration order.
	 */
	private String[] mDataSelectionArgs= null;
	/**
	 * Source of the account selection read by prepareQueryParameters and holder of the result map
	 * that the completion broadcast's receiver reads.
	 */
	private AppManager myAppManager;
	/**
	 * Raw contacts of the current page only, keyed by raw contact id; cleared when the next page
	 * is read, after the previous page's cards have been written.
	 */
	private HashMap<Long,ContactData> contactDataHM;

	/**
	 * Lookup tables from the contacts provider's integer type codes to ez-vcard type values,
	 * filled by loadTypes.
	 */
	private HashMap<Integer,TelephoneType> phoneTypesHM;
	private HashMap<Integer,EmailType> emailTypesHM;
	private HashMap<Integer,AddressType> addressTypesHM;

	/**
	 * Cards written so far across all pages of the run; drives the progress broadcast.
	 */
	private int counterOfContactsBackedUp;
	/**
	 * Running sum of raw contacts in the pages read so far, not a grand total; doBackupOfContacts
	 * adds each page's size to it.
	 */
	private int totalNumberOfContacts;
	/**
	 * Kept open across every page of a run and closed only in
	 * sendBackupCompleteOfAllContactDataAlongWithAccountInfoBroadcast, so all pages land in one
	 * file.
	 */
	private VCardWriter writer;
 
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */

    public BackupAllContactsAlongWithAccountInfoToVCardsService() {
        // The string names the IntentService worker thread.
        super("BackupAllContactsAlongWithAccountInfoToVCardsService");
      myAppManager=AppManager.getInstance();
      // The maps are made once per instance. contactDataHM is cleared for each page, and loadTypes
      // refills the type maps with the same keys, so repeated runs do not grow them.
      contactDataHM=new HashMap<Long,ContactData>();

      phoneTypesHM= new HashMap<Integer,TelephoneType>();
      emailTypesHM= new HashMap<Integer,EmailType>();
      addressTypesHM= new HashMap<Integer,AddressType>();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
  	  // Paging state and counters are reset here because one IntentService instance can handle
  	  // several queued intents with the same fields; each run starts at offset 0.
  	  this.ROW_LIMIT=500;
  	  this.ROW_OFFSET=0;
  	  counterOfContactsBackedUp=0;
  	  totalNumberOfContacts=0;
  	  // The type tables are filled before any card is built.
  	  loadTypes();
  	  // Nothing is queried when the file cannot be opened; the failure is reported straight away
  	  // instead.
  	  if(openFileToWriteVCards()){
				// The selection must exist before the first page query, because
				// readRawContactTableDataFromDatabase uses it for every page.
				prepareQueryParameters();
				// Starts the chain that reads, converts and writes every page; it returns only
				// after the last page is written and the completion broadcast has been sent.
				readRawContactTableDataFromDatabase();
  	  }
  	  else{
    		// bacresult carries "false" and baldesc the localized error text; the receiver of the
    		// completion broadcast reads them from AppManager.
    		myAppManager.backupContactsViaVCardServiceResult.put("bacresult", "false");
    		myAppManager.backupContactsViaVCardServiceResult.put("baldesc", getString(R.string.backup_contacts_error));
    		// The completion broadcast goes out here even though no writer was created; the null
    		// check in that method covers this case.
    		sendBackupCompleteOfAllContactDataAlongWithAccountInfoBroadcast();
    	}
    }

    /**
     * Returns true only when external storage is writable and a vCard 3.0 VCardWriter was created
     * over picontactsbackup.vcf in the app's external files directory. Any exception while
     * preparing the file gives false and is only logged.
     */
    boolean openFileToWriteVCards(){
    	boolean successfullyCreatedFile=false;
    	if(myAppManager.isExternalStorageWritable()){
			File file;
			String filename="picontactsbackup.vcf";
			file=new File(getExternalFilesDir(null),filename);			
			try 
			{
				// A non-empty file left by an earlier run is deleted and recreated empty before
				// the writer opens it; an empty or absent file is handed to the writer as is.
				if(file.length()!=0) {
					file.delete();
					file.createNewFile();
				}
				 // The writer stays in the field for all later pages of the run.
				 writer =new VCardWriter(file, VCardVersion.V3_0);				
				 successfullyCreatedFile=true;
			} catch (Exception exception) {
				Log.i(TAG, "Exception in creating VCard file");
			}
    	}
    	return(successfullyCreatedFile);
    }

    /**
     * Fills RAW_CONTACTS_SELECTION and mRawContactSelectionArgs from AppManager's account map,
     * which it expects to hold an "All Contacts" entry. When that entry is checked, every
     * non-deleted raw contact is selected. Otherwise only raw contacts whose account name and type
     * appear among the checked accounts are selected.
     */
    void prepareQueryParameters(){
    	StringBuilder accountNameSelBuilder = new StringBuilder(ContactsContract.RawContacts.ACCOUNT_NAME + " IN (");
    	StringBuilder accountTypeSelBuilder = new StringBuilder(ContactsContract.RawContacts.ACCOUNT_TYPE + " IN (");
    	ArrayList<String> accountNameSelArgBuilder = new ArrayList<String>();
   	 	// The first bind value, "1", answers the DELETED != ? placeholder, so raw contacts flagged
   	 	// as deleted are excluded in both branches.
   	 	accountNameSelArgBuilder.add("1");
    	ArrayList<String> accountTypeSelArgBuilder = new ArrayList<String>();
	   	AccountDetails myAccountDetails;
    	boolean isContactLoadedBitSet=false; 	
 	    // The "All Contacts" entry acts as a select-all switch; when it is unchecked, the other
 	    // entries decide.
 	    myAccountDetails=myAppManager.contactsCountOfAllContactsAndAccountsHM.get("All Contacts"); 	
    	isContactLoadedBitSet=myAccountDetails.isChecked;
    	if(isContactLoadedBitSet==false){
		    // Each checked account other than "All Contacts" adds a placeholder and its name to
		    // the name list, and a placeholder and its type to the type list, in the same order.
		    for(AccountDetails accountDetail : myAppManager.contactsCountOfAllContactsAndAccountsHM.values()) {
			   	 if(!(accountDetail.accountName.equals("All Contacts"))) {
			   		 isContactLoadedBitSet=accountDetail.isChecked;
			   		 if(isContactLoadedBitSet==true){
			 	        	accountNameSelBuilder.append("? , ");
			 	        	accountTypeSelBuilder.append("? , ");		            
					        accountNameSelArgBuilder.add(String.valueOf(accountDetail.accountName));	
					        accountTypeSelArgBuilder.add(String.valueOf(accountDetail.accountType));		            			   		 						   		 						   	
			   		 }
			   	 }
			   	 else 
			   		 continue;
		    }
	        
			// Each placeholder was written as "? , ", so the character two from the end is the
			// trailing comma, and replacing it closes the list. With two checked accounts the name
			// part reads "account_name IN (? , ? ) ".
			accountNameSelBuilder.setCharAt(accountNameSelBuilder.length() - 2, ')');
			accountTypeSelBuilder.setCharAt(accountTypeSelBuilder.length() - 2, ')');
			// The result has the shape "deleted != ? AND account_name IN (...) AND account_type IN
			// (...)", so names and types are matched as two separate lists.
			accountNameSelBuilder.append(" AND " + accountTypeSelBuilder );
	        RAW_CONTACTS_SELECTION = ContactsContract.RawContacts.DELETED + " != ?" + " AND " + accountNameSelBuilder.toString();					    	    	 		   		      
	        // Type values go after the names so the bind order matches the placeholder order: "1",
	        // name1, name2, type1, type2.
	        accountNameSelArgBuilder.addAll(accountTypeSelArgBuilder);	
			mRawContactSelectionArgs = accountNameSelArgBuilder.toArray(new String[accountNameSelArgBuilder.size()]); 		
	 }
     else{
         // Only the deleted filter remains, and the argument array holds just "1".
         RAW_CONTACTS_SELECTION = ContactsContract.RawContacts.DELETED + " != ?";  
         mRawContactSelectionArgs = accountNameSelArgBuilder.toArray(new String[accountNameSelArgBuilder.size()]);        
     }

    }
    /**
     * Builds "raw_contact_id IN (? , ? , ... ) " with one placeholder and one bind value for each
     * raw contact in contactDataHM, so a page of 500 raw contacts gives 500 placeholders. It is
     * called only when the map is non-empty, which the closing-parenthesis step relies on.
     */
    private void initContactsDataSelectionAndSelectionArgs()
    {

   		StringBuilder selectionBuilder = new StringBuilder(ContactsContract.Data.RAW_CONTACT_ID + " IN (");
   		ArrayList<String> selectionArgBuilder = new ArrayList<String>();

	        for(ContactData contactData : contactDataHM.values()) 
	        {	        	
		        	selectionBuilder.append("? , ");
		        	selectionArgBuilder.add(String.valueOf(contactData.rawContactID));	
	        }

	        // Same closing step as in prepareQueryParameters: the comma of the last "? , " becomes
	        // ')'.
	        selectionBuilder.setCharAt(selectionBuilder.length() - 2, ')');
	        DATA_SELECTION =selectionBuilder.toString();
	        mDataSelectionArgs = selectionArgBuilder.toArray(new String[selectionArgBuilder.size()]);
    }
    
    /**
     * Reads one page of raw contacts and hands the cursor on. onHandleIntent calls it for the
     * first page, and readingOfDataOfAllContactsCompleted calls it for each later page.
     */
    private void readRawContactTableDataFromDatabase(){
        Cursor cursorRaw;
        ContentResolver cr;
        // LIMIT and OFFSET ride in the sort-order argument, which the provider places after ORDER
        // BY; with ROW_OFFSET 500 the string is "_id LIMIT 500 OFFSET 500". Ordering by _id keeps
        // the pages in a fixed order as the offset steps forward.
        String sortOrder="_id LIMIT "+this.ROW_LIMIT+" OFFSET "+this.ROW_OFFSET;
        cr=getContentResolver();
        // The same selection and arguments serve every page; only LIMIT and OFFSET in the sort
        // order change.
        cursorRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION, RAW_CONTACTS_SELECTION, mRawContactSelectionArgs, sortOrder);
	    retreiveRawContactsDataFromCursor(cursorRaw);
    }
    /**
     * Fetches the data rows of every kind for the raw contacts of the current page in one query,
     * then hands the cursor on.
     */
    private void readDataTableDataFromDatabase(){
        Cursor cursorData;
        ContentResolver cr;
        cr=getContentResolver();
        // No sort order is given, so rows of different raw contacts may arrive interleaved; they
        // are routed by raw contact id, not by position.
        cursorData = cr.query(ContactsContract.Data.CONTENT_URI, DATA_PROJECTION, DATA_SELECTION, mDataSelectionArgs, null);
	    retrieveContactsDataFromCursor(cursorData);
    }
        /**
         * Decides after each raw-contacts page: an empty page ends the run as a success, otherwise
         * the page's data rows are loaded.
         */
        private void contactIDAndAccountInformationLoadCompleted(){
		   	 // A page is empty when no raw contacts match, or when the count is an exact multiple
		   	 // of ROW_LIMIT. With 1000 rows, pages of 500 and 500 are both full, so a third page
		   	 // is read, comes back empty and ends the run here.
		   	 if(contactDataHM.size()==0){
		    		myAppManager.backupContactsViaVCardServiceResult.put("bacresult", "true");
		    		sendBackupCompleteOfAllContactDataAlongWithAccountInfoBroadcast();
		    }
		    else{
		    	initContactsDataSelectionAndSelectionArgs();
			    readDataTableDataFromDatabase();
		    }    	
    }
    
    /**
     * Runs after a page's data rows are collected: converts and writes the page, then either reads
     * the next page or sends the completion broadcast. A write failure stops paging and reports
     * "false" with the error text.
     */
    private void readingOfDataOfAllContactsCompleted(){
    	boolean backupOfContactsSuccessful = false;
    	backupOfContactsSuccessful = doBackupOfContacts();
    	if(backupOfContactsSuccessful == true){
			if (dataTableHasMoreRows) {
				// Advances the window by one page, e.g. from OFFSET 500 to OFFSET 1000. The next
				// read happens inside this call, so each page adds frames to the call stack below
				// this one.
				ROW_OFFSET += ROW_LIMIT;
				readRawContactTableDataFromDatabase();
			} else {
				myAppManager.backupContactsViaVCardServiceResult
						.put("bacresult", "true");
				sendBackupCompleteOfAllContactDataAlongWithAccountInfoBroadcast();
			}
		} else {
			myAppManager.backupContactsViaVCardServiceResult.put("bacresult",
					"false");
			myAppManager.backupContactsViaVCardServiceResult.put("baldesc",
					getString(R.string.backup_contacts_error));
			sendBackupCompleteOfAllContactDataAlongWithAccountInfoBroadcast();
		}
	}
  
   /**
    * Turns one raw-contacts page into ContactData entries keyed by raw contact id, records whether
    * the page was full, closes the cursor and moves on to the decision step.
    */
   private void retreiveRawContactsDataFromCursor(Cursor cursor) {
	   
       ContactData myContactData;
       String columnName;
       int columnIndex;
       // The previous page's contacts were already written, so the map is emptied to hold only
       // this page; the data query is built from exactly these keys.
       contactDataHM.clear();
	   if(cursor.moveToFirst())
       {
		    do
		    {
		           myContactData=new ContactData();		   	      		   	    
		   	       // IF 'NULL' RESULTS CAN TO BE OBTAINED  IN A COLUMN FOR A CONTACT; IT IS BETTER TO USE 'getColumnIndex' FUNCTION FOR EACH COLUMN AND THEN GET RESULTS
		    	   columnName=ContactsContract.RawContacts._ID;
		           // getColumnIndex yields -1 for a column absent from the result, and the
		           // matching field is then left as created.
		           columnIndex=cursor.getColumnIndex(columnName);		   	  
		           if(columnIndex!=-1) 
		           		myContactData.rawContactID=cursor.getLong(columnIndex);	   	  
	
		    	   columnName=ContactsContract.RawContacts.CONTACT_ID;
		           columnIndex=cursor.getColumnIndex(columnName);		   	  
		           if(columnIndex!=-1) 
		           		myContactData.contactId=cursor.getLong(columnIndex);
		    	   		    	
		   	       columnName=ContactsContract.RawContacts.ACCOUNT_NAME;
		           columnIndex=cursor.getColumnIndex(columnName);		   	  
		           if(columnIndex!=-1) 
		           		myContactData.accountName=cursor.getString(columnIndex);
			    	   
			    	columnName=ContactsContract.RawContacts.ACCOUNT_TYPE;
			        columnIndex=cursor.getColumnIndex(columnName);		   	  
			        if(columnIndex!=-1)
			           		myContactData.accountType=cursor.getString(columnIndex);		    	   
		           
		           // Keyed by raw contact id, so each data row can find its contact through the
		           // Data.RAW_CONTACT_ID column.
		           contactDataHM.put(myContactData.rawContactID, myContactData);
		    } while(cursor.moveToNext());
       }
       
       // A page shorter than ROW_LIMIT is the last one. With 1200 raw contacts the pages hold 500,
       // 500 and 200 rows, and only the third clears the flag.
       dataTableHasMoreRows=true;
       if(cursor.getCount()<this.ROW_LIMIT)
    	   dataTableHasMoreRows=false;
       // The cursor is closed before the next step, since that step may go on to read further
       // pages.
       cursor.close();
  	   contactIDAndAccountInformationLoadCompleted ();
  	}

   /**
    * Walks the data rows of the current page and files each one under its ContactData by MIME
    * type. The name row fills the contact's name object and the note replaces the contact's note.
    * Each other kind builds one item, which is added to the matching list only when its key value
    * is present. Rows without a raw contact id or a MIME type, or whose id is not in this page,
    * are skipped.
    */
   private void retrieveContactsDataFromCursor(Cursor cursor) {
       ContactData myContactData;
       int columnIndex;
       long rawContactID ;
       String columnName;
       String mimeTypeOfTheRow;
       
	   if(cursor.moveToFirst())
       {
		    do
		    {
		   	       columnName=ContactsContract.Data.RAW_CONTACT_ID;
		           columnIndex=cursor.getColumnIndex(columnName);		   	  
		           // In a do-while, continue jumps to the moveToNext() condition, so a skipped row
		           // still advances the cursor.
		           if(columnIndex==-1) 
		        	   continue;
		           // The id is looked up in contactDataHM just below, and a row whose raw contact
		           // is not in the current page is skipped.
		           rawContactID=cursor.getLong(columnIndex);	   	  

		           //GET EXISTING CONTACTDATA OBJECT
		           
				   if(contactDataHM.containsKey(rawContactID))
		           		myContactData=contactDataHM.get(rawContactID);
		           else
		        	   continue;
		           
		           columnName=ContactsContract.Data.MIMETYPE;
		           columnIndex=cursor.getColumnIndex(columnName);		   	  
		           if(columnIndex==-1) 
		        	   continue;
		
		           mimeTypeOfTheRow=cursor.getString(columnIndex);// GET MIMETYPE VALUE FROM THE CURRENT ROW		           

		           
		           if(mimeTypeOfTheRow==null)// IF MIMETYPE VALUE IS NULL; SKIP PROCESSING CURRENT ROW AND PROCESS NEXT ROW IN THE TABLE
		        	   continue;

		           // Each name field found in the row overwrites the earlier value, so with
		           // several name rows the last one read wins. The continue then skips the
		           // remaining MIME type comparisons for this row.
		           if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {		
   			    	   //GET DISPLAY_NAME
		
			    	   columnName=ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME;
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)
   			    	   		myContactData.structuredNameObj.displayName=cursor.getString(columnIndex);
			    	   		    	   
		    	   //GET GIVEN_NAME
				   
			    	   columnName=ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)
			    	   		myContactData.structuredNameObj.givenName=cursor.getString(columnIndex);
			    	   		    	   

		    	   //GET FAMILY_NAME
			    	   columnName=ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
			    	   columnIndex=cursor.getColumnIndex(columnName);
			    	   if(columnIndex!=-1)
			    	   		myContactData.structuredNameObj.familyName=cursor.getString(columnIndex);
			    	   		    	   
		    	   //GET PREFIX
			    	   columnName=ContactsContract.CommonDataKinds.StructuredName.PREFIX;
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)
			    	   		myContactData.structuredNameObj.prefix=cursor.getString(columnIndex);
			    	   		    	   
		    	   //GET MIDDLE_NAME
			    	   columnName=ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME;
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)
			    	   		myContactData.structuredNameObj.middleName=cursor.getString(columnIndex);
			    	   		    	   
			    	   //GET SUFFIX
			    	   columnName=ContactsContract.CommonDataKinds.StructuredName.SUFFIX;
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)
			    	   		myContactData.structuredNameObj.suffix=cursor.getString(columnIndex);
			    	   		    	   
			    	   //GET PHONETIC_GIVEN_NAME
			    	   columnName=ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME;
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)
			    	   		myContactData.structuredNameObj.phoneticGivenName=cursor.getString(columnIndex);
			    	   		    	   
		    	   //GET PHONETIC_MIDDLE_NAME
			    	   columnName=ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME;
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)
			    	   		myContactData.structuredNameObj.phoneticMiddleName=cursor.getString(columnIndex);
			    	   		    	   
		    	   //GET PHONETIC_FAMILY_NAME
			    	   columnName=ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME;
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)
			    	   		myContactData.structuredNameObj.phoneticFamilyName=cursor.getString(columnIndex);
			    	   		    	   
		    	   continue;
		           }
		       
		           
		           // A phone is kept only when it has a number; its type is recorded with both
		           // primary flags, and the label is recorded for type 0.
		           if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {	  
		        	   
		        	   //GET NUMBER, TYPE, LABEL, IS_PRIMARY, IS_SUPER_PRIMARY FOR CONTACT
		        	   
		        	   ContactPhone myContactPhone = new ContactPhone();
		 	    	   columnName=ContactsContract.CommonDataKinds.Phone.NUMBER;			      
		    	       columnIndex=cursor.getColumnIndex(columnName); 		   	  
		    	       if(columnIndex!=-1)
		        	   		myContactPhone.number=cursor.getString(columnIndex);		        	   
   			    	   
		    	       columnName=ContactsContract.CommonDataKinds.Phone.TYPE;			      
		    	       columnIndex=cursor.getColumnIndex(columnName); 		   	  
		    	       if(columnIndex!=-1){
		        	   		myContactPhone.type=cursor.getInt(columnIndex);		        	   
		        	   		// Type 0 is the contacts provider's custom type, the only case in
		        	   		// which the free-text LABEL column is read.
		        	   		if(myContactPhone.type==0){
	    	    	    		 columnName=ContactsContract.CommonDataKinds.Phone.LABEL;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
	    	 	        	   			myContactPhone.label=cursor.getString(columnIndex);		        	    	    		
		        	   		}

		    	       }

		 	    	
		        	   columnName=ContactsContract.Data.IS_PRIMARY;
		        	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
		        	   if(columnIndex!=-1)
		        	   		myContactPhone.is_Primary=cursor.getInt(columnIndex);				        	   
		        	   
		        	   columnName=ContactsContract.Data.IS_SUPER_PRIMARY;
		        	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
		        	   if(columnIndex!=-1)
		        	   		myContactPhone.is_Super_Primary=cursor.getInt(columnIndex);				        	   
		        	   
		        	   if(myContactPhone.number != null){
	        		   		 myContactData.phonesArray.add(myContactPhone);
		        	   }
		           }
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {	        	   
		    	   
		        	   //GET ADDRESS, TYPE, LABEL, IS_PRIMARY, IS_SUPER_PRIMARY FOR CONTACT
		        	   
		        	   ContactEmail myContactEmail = new ContactEmail();
		 	    	   // Emails follow the phone pattern: the address is required, and the label
		 	    	   // is read only for type 0.
		 	    	   columnName=ContactsContract.CommonDataKinds.Email.ADDRESS;			      
		    	       columnIndex=cursor.getColumnIndex(columnName); 		   	  
		    	       if(columnIndex!=-1)
		        	   myContactEmail.address=cursor.getString(columnIndex);		        	   
   			    	   
		    	       columnName=ContactsContract.CommonDataKinds.Email.TYPE;			      
		    	       columnIndex=cursor.getColumnIndex(columnName); 		   	  
		    	       if(columnIndex!=-1){
		        	   		myContactEmail.type=cursor.getInt(columnIndex);		        	   
		        	   		if(myContactEmail.type==0){
	    	    	    		 columnName=ContactsContract.CommonDataKinds.Email.LABEL;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
	    	 	        	   			myContactEmail.label=cursor.getString(columnIndex);		        	    	    		
		        	   		}

		    	       }

		 	    	
		        	   columnName=ContactsContract.Data.IS_PRIMARY;
		        	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
		        	   if(columnIndex!=-1)
		        	   		myContactEmail.is_Primary=cursor.getInt(columnIndex);				        	   
		        	   
		        	   columnName=ContactsContract.Data.IS_SUPER_PRIMARY;
		        	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
		        	   if(columnIndex!=-1)
		        	   		myContactEmail.is_Super_Primary=cursor.getInt(columnIndex);				        	   
		        	   
		        	   if(myContactEmail.address != null){
	        		   		 myContactData.emailsArray.add(myContactEmail);
		        	   }
		           }
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {	
		    	      	// The photo's file id and raw bytes are stored on the contact's photo
		    	      	// object with no presence check, so a later photo row overwrites an
		    	      	// earlier one.
		    	      	columnName=ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID;
		    	      	columnIndex=cursor.getColumnIndex(columnName);
		    	      	if(columnIndex!=-1)
		    	         	myContactData.contactPhoto.photoFileID=cursor.getString(columnIndex);
		    	      	
		    	      	columnName=ContactsContract.CommonDataKinds.Photo.PHOTO;
		    	      	columnIndex=cursor.getColumnIndex(columnName);
		    	 		if(columnIndex!=-1)
		    	 				myContactData.contactPhoto.blob = cursor.getBlob(columnIndex);

		           }		           
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {	 	    
		        	   
		        	   // Kept when any of its text fields is present; a type and label alone do
		        	   // not keep an entry.
		        	   ContactOrganization myContactOrgnanization = new ContactOrganization();
			    	   
		         	   columnName=ContactsContract.CommonDataKinds.Organization.COMPANY;
		         	   columnIndex=cursor.getColumnIndex(columnName);
		         	   if(columnIndex!=-1)
		         		   myContactOrgnanization.company=cursor.getString(columnIndex);

		         	   columnName=ContactsContract.CommonDataKinds.Organization.TYPE;
		         	   columnIndex=cursor.getColumnIndex(columnName);
		         	   if(columnIndex!=-1){
		         		  	myContactOrgnanization.type=cursor.getInt(columnIndex);

		         		  	if(myContactOrgnanization.type == 0){
			      	   		      	 columnName=ContactsContract.CommonDataKinds.Organization.LABEL;
			      	   		      	 columnIndex=cursor.getColumnIndex(columnName);
			      	   		      	 if(columnIndex!=-1)
			      	   		      		myContactOrgnanization.label=cursor.getString(columnIndex);
		         		  	}
		         	   }
		      	   
		      	   	   columnName=ContactsContract.CommonDataKinds.Organization.TITLE;
		      	   	   columnIndex=cursor.getColumnIndex(columnName);
		      	   	   if(columnIndex!=-1)
		      	   		   myContactOrgnanization.title=cursor.getString(columnIndex);
		      	   
		      	   	   columnName=ContactsContract.CommonDataKinds.Organization.DEPARTMENT;
		      	   	   columnIndex=cursor.getColumnIndex(columnName);
		      	   	   if(columnIndex!=-1)
		      	   		   myContactOrgnanization.department=cursor.getString(columnIndex);
		      	   
		      	   	   columnName=ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION;
		      	   	   columnIndex=cursor.getColumnIndex(columnName);
		      	   	   if(columnIndex!=-1)
		      	   		   myContactOrgnanization.jobDescription=cursor.getString(columnIndex);
		      	   
		      	   	   columnName=ContactsContract.CommonDataKinds.Organization.SYMBOL;
		      	   	   columnIndex=cursor.getColumnIndex(columnName);
		      	   	   if(columnIndex!=-1)
		      	   		   myContactOrgnanization.symbol=cursor.getString(columnIndex);
		      	   
		      	   	   columnName=ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME;
		      	   	   columnIndex=cursor.getColumnIndex(columnName);
		      	   	   if(columnIndex!=-1)
		      	   		   myContactOrgnanization.phonetic_name=cursor.getString(columnIndex);
		      	   
		      	   	   columnName=ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION;
		      	   	   columnIndex=cursor.getColumnIndex(columnName);
		      	   	   if(columnIndex!=-1)
		      	   		   myContactOrgnanization.officeLocation=cursor.getString(columnIndex);
		      	   
		      	   	   columnName=ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE;
		      	   	   columnIndex=cursor.getColumnIndex(columnName);
		      	   	   if(columnIndex!=-1)
		      	   		   myContactOrgnanization.phoneticNameStyle=cursor.getString(columnIndex);
		      	   
		      	   	   if((myContactOrgnanization.company!=null) || 
		      	   			(myContactOrgnanization.title!=null) || 
		      	   			(myContactOrgnanization.department!=null) ||
		      	   			(myContactOrgnanization.jobDescription!=null) || 
		      	   			(myContactOrgnanization.symbol!=null) ||
		      	   			(myContactOrgnanization.phonetic_name!=null) || 
		      	   			(myContactOrgnanization.officeLocation!=null) || 
		      	   			(myContactOrgnanization.phoneticNameStyle!=null) ){
		      	   		myContactData.organizationArray.add(myContactOrgnanization);
		      	   	   }  
		        	   
		        	  	          	    
		           }
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
		        	   
		        	   // DATA1 holds the instant-message handle, and the entry is kept only when
		        	   // that handle is present.
		        	   InstantMessage myInstantMessage= new InstantMessage();

							columnName=ContactsContract.Data.DATA1;
							columnIndex=cursor.getColumnIndex(columnName);
							if(columnIndex!=-1)
								myInstantMessage.data=cursor.getString(columnIndex);

							columnName=ContactsContract.CommonDataKinds.Im.TYPE;
							columnIndex=cursor.getColumnIndex(columnName);
							if(columnIndex!=-1){
					   			myInstantMessage.type=cursor.getInt(columnIndex);
								if(myInstantMessage.type==0){
				    	   		   	columnName=ContactsContract.CommonDataKinds.Im.LABEL;
				    	   		   	columnIndex=cursor.getColumnIndex(columnName);
				    	   			if(columnIndex!=-1)
				    	   		   		myInstantMessage.label=cursor.getString(columnIndex);
				    	   	    	}							
							}

			    	  	 columnName=ContactsContract.CommonDataKinds.Im.PROTOCOL;
			    	  	 columnIndex=cursor.getColumnIndex(columnName);
			    	  	 if(columnIndex!=-1){
			    	   		myInstantMessage.protocol=cursor.getString(columnIndex);
			    	   		// PROTOCOL is read as text, so the custom constant is compared in its
			    	   		// string form; only then is CUSTOM_PROTOCOL, the free-text protocol
			    	   		// name, read.
			    	   		if(String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM).equals(myInstantMessage.protocol)){
								columnName=ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL;
								columnIndex=cursor.getColumnIndex(columnName);
								if(columnIndex!=-1)
					       			myInstantMessage.customProtocol=cursor.getString(columnIndex);
			    	   		 }			    	  		 
			    	   	}
				    	  
			    	  	 
			    	  	 if(myInstantMessage.data != null){
		 	        		   myContactData.instantMessagesArray.add(myInstantMessage);
			    	  	 }
		           }
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
	
		        	   // A nickname is kept only when it has a name, with the label read for type
		        	   // 0.
		        	   ContactNickName myContactNickName= new ContactNickName();
		        	   columnName=ContactsContract.CommonDataKinds.Nickname.NAME;
		        	   columnIndex=cursor.getColumnIndex(columnName);
		        	   if(columnIndex!=-1)
		        	   		myContactNickName.name=cursor.getString(columnIndex);	        		        		        	   
		    		    		       
		        	   columnName=ContactsContract.CommonDataKinds.Nickname.TYPE;
		        	   columnIndex=cursor.getColumnIndex(columnName);
		        	   if(columnIndex!=-1){
		        	   		myContactNickName.type=cursor.getInt(columnIndex);
		        	   		if(myContactNickName.type==0){
	    	    	    		 columnName=ContactsContract.CommonDataKinds.Nickname.LABEL;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
	 	        	   			myContactNickName.label=cursor.getString(columnIndex);	        		        		        		
	    	    	   		}
		        	   }
	    	    	    		
	        	   		if(myContactNickName.name != null){
		  	               myContactData.nickNameArray.add(myContactNickName);
		        	   }		        		        	   
	
		           }
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
		        	   
		        	   // There is one note per contact: each note row replaces the value set by an
		        	   // earlier one.
		        	   columnName=ContactsContract.CommonDataKinds.Note.NOTE;
		        	   columnIndex=cursor.getColumnIndex(columnName);
		        	   if(columnIndex!=-1)
		        	   		myContactData.note=cursor.getString(columnIndex);
		        	   
		           }
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
		        	   
		        	   // An address is kept when any of its text fields is present, including a
		        	   // pre-formatted address alone; its type and label do not count.
		        	   ContactStructuredPostal myContactStructuredPostal= new ContactStructuredPostal();
			          
	    	    	    		 columnName=ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
		 	        	   			myContactStructuredPostal.formattedAddress=cursor.getString(columnIndex);
		    	    	    	 
	    	    	    		 
	    	    	    		 columnName=ContactsContract.CommonDataKinds.StructuredPostal.TYPE;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1){
		 	        	   			myContactStructuredPostal.type=cursor.getInt(columnIndex);
				        	   		if(myContactStructuredPostal.type==0){
			    	    	    		 columnName=ContactsContract.CommonDataKinds.StructuredPostal.LABEL;			      
			    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	    	    		 if(columnIndex!=-1)		    	    	    
			 	        	   				myContactStructuredPostal.label=cursor.getString(columnIndex);
	    	    	    		 		} 
	    	    	    		 }
		    	    	    	 
	    	    	    		 
	    	    	    		 columnName=ContactsContract.CommonDataKinds.StructuredPostal.STREET;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
		 	        	   			myContactStructuredPostal.street=cursor.getString(columnIndex);
		    	    	    	 
	    	    	    		 
	    	    	    		 columnName=ContactsContract.CommonDataKinds.StructuredPostal.POBOX;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
		 	        	   			myContactStructuredPostal.poBox=cursor.getString(columnIndex);
		    	    	    	 
	    	    	    		 
	    	    	    		 columnName=ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
		 	        	   			myContactStructuredPostal.neighbourhood=cursor.getString(columnIndex);
		    	    	    	 
	    	    	    		 columnName=ContactsContract.CommonDataKinds.StructuredPostal.CITY;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
		 	        	   			myContactStructuredPostal.city=cursor.getString(columnIndex);
		    	    	    	 
	    	    	    		 columnName=ContactsContract.CommonDataKinds.StructuredPostal.REGION;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
		 	        	   			myContactStructuredPostal.region=cursor.getString(columnIndex);
	    	    	    		 
	    	    	    		 columnName=ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
		 	        	   			myContactStructuredPostal.postcode=cursor.getString(columnIndex);
	    	    	    		 
	    	    	    		 columnName=ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY;			      
	    	    	    		 columnIndex=cursor.getColumnIndex(columnName); 		   	  
	    	    	    		 if(columnIndex!=-1)		    	    	    
		 	        	   			myContactStructuredPostal.country=cursor.getString(columnIndex);
		    	    	    	 
						
						
			      	   		 if((myContactStructuredPostal.formattedAddress!=null) || 
			      			(myContactStructuredPostal.street!=null) || 
			      			(myContactStructuredPostal.poBox!=null) ||
			      			(myContactStructuredPostal.neighbourhood!=null) || 
			      			(myContactStructuredPostal.city!=null) ||
			      			(myContactStructuredPostal.region!=null) || 
			      			(myContactStructuredPostal.postcode!=null) || 
			      			(myContactStructuredPostal.country!=null) ){
								myContactData.structuredPostalArray.add(myContactStructuredPostal);
					   }   			       			       			       			       			       			       			       						
		           }
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
		        	   
			    	   
			    	   // A membership is kept when either the group row id or the group source id
			    	   // is found; both are read as strings.
			    	   ContactGroupMembership myContactGroupMembership= new ContactGroupMembership();
			    	   
			    	   columnName=ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID;			      
			    	   columnIndex=cursor.getColumnIndex(columnName);		   	  
			    	   if(columnIndex!=-1)		    	    	    
			    		   myContactGroupMembership.groupRowId=cursor. getString(columnIndex);
			    	   
			    	   columnName=ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID;			      
			    	   columnIndex=cursor.getColumnIndex(columnName); 		 
			    	   if(columnIndex!=-1)		    	    	    
			    		   myContactGroupMembership.groupSourceId=cursor. getString(columnIndex);
			    	   
			      	   if((myContactGroupMembership.groupRowId!=null) || (myContactGroupMembership.groupSourceId!=null) ) {			      		
			      		myContactData.groupMembershipArray.add(myContactGroupMembership);
			      	   }  	
		        	   
		        	   
		           }
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
		        	   
		        	   // A website needs a URL, and the label is read for type 0 only.
		        	   ContactWebsite myContactWebsite= new ContactWebsite();
		        	   
		        	   columnName=ContactsContract.CommonDataKinds.Website.URL;			      
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)		    	    	    
			    		   myContactWebsite.url=cursor.getString(columnIndex);
			    	       		
					   columnName=ContactsContract.CommonDataKinds.Website.TYPE;
					   columnIndex=cursor.getColumnIndex(columnName);
					   if(columnIndex!=-1){
						   myContactWebsite.type=cursor.getInt(columnIndex);
						   if(myContactWebsite.type==0){
							   columnName=ContactsContract.CommonDataKinds.Website.LABEL;			      
				    	       columnIndex=cursor.getColumnIndex(columnName); 		   	  
				    	       if(columnIndex!=-1)		    	    	    
				    	    	   myContactWebsite.label=cursor.getString(columnIndex);
						   }

					   }
			    	   if(myContactWebsite.url != null){
			    		   myContactData.websiteArray.add(myContactWebsite);
			    	   }		        	   
		        	   
		           }
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
	        	
			    	   // An event needs a start date; the date string later goes into the vCard
			    	   // unchanged.
			    	   ContactEvent myContactEvent= new ContactEvent();
				        	   columnName=ContactsContract.CommonDataKinds.Event.START_DATE;			      
				    	   columnIndex=cursor.getColumnIndex(columnName);		   	  
				       	   if(columnIndex!=-1)		    	    	    
				       		myContactEvent.startDate=cursor.getString(columnIndex);
				       		
					   	   columnName=ContactsContract.CommonDataKinds.Event.TYPE;
					   	   columnIndex=cursor.getColumnIndex(columnName);
			       		   if(columnIndex!=-1){
			       			myContactEvent.type=cursor.getInt(columnIndex);
			       			if(myContactEvent.type==0){
				        	   		columnName=ContactsContract.CommonDataKinds.Event.LABEL;
				        	   		columnIndex=cursor.getColumnIndex(columnName);
				        	   		if(columnIndex!=-1)
				        	   			myContactEvent.label=cursor.getString(columnIndex);
			       			}

			        	   }
			        	   if(myContactEvent.startDate != null){
		        		       myContactData.eventArray.add(myContactEvent);
			        	   }		        	   
	        	
		           }
		           else if(mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
		        	   
		        	   // A relation needs a name, with its type and, for type 0, its label
		        	   // recorded alongside.
		        	   ContactRelation myContactRelation= new ContactRelation();
			       	   columnName=ContactsContract.CommonDataKinds.Relation.NAME;			      
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)		    	    

			    		   myContactRelation.name=cursor.getString(columnIndex);
						    	   columnName=ContactsContract.CommonDataKinds.Relation.TYPE;			      
						    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
						    	   if(columnIndex!=-1){
						    		   myContactRelation.type=cursor.getInt(columnIndex);
						    		   if(myContactRelation.type==0){
						    		   		columnName=ContactsContract.CommonDataKinds.Relation.LABEL;
							    	   		columnIndex=cursor.getColumnIndex(columnName);
							    	   		if(columnIndex!=-1)
							    	   			myContactRelation.label=cursor.getString(columnIndex);
						    		   }

						    	   }
			        	   if(myContactRelation.name != null){
			        		   myContactData.relationArray.add(myContactRelation);
			        	   }		        	   
		           }
		           else if((Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) && (mimeTypeOfTheRow.equals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE))) {		
			        	   
		        	   // SIP rows are matched only on Gingerbread or later, where the SipAddress
		        	   // kind exists; on older systems such a row falls through every branch and
		        	   // is ignored.
		        	   ContactSipAddress myContactSipAddress= new ContactSipAddress();
			        	   
			    	   columnName=ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS;			      
			    	   columnIndex=cursor.getColumnIndex(columnName); 		   	  
			    	   if(columnIndex!=-1)		    	    	    
			    		   myContactSipAddress.sipAddress=cursor.getString(columnIndex);
			    	       		
					   columnName=ContactsContract.CommonDataKinds.SipAddress.TYPE;
					   columnIndex=cursor.getColumnIndex(columnName);
					   if(columnIndex!=-1){
						   myContactSipAddress.type=cursor.getInt(columnIndex);
						   if(myContactSipAddress.type==0){
							   columnName=ContactsContract.CommonDataKinds.Website.LABEL;			      
				    	       columnIndex=cursor.getColumnIndex(columnName); 		   	  
				    	       if(columnIndex!=-1)		    	    	    
				    	    	   myContactSipAddress.label=cursor.getString(columnIndex);
						   }

					   }
			    	   if(myContactSipAddress.sipAddress != null){
			    		   myContactData.sipAddressArray.add(myContactSipAddress);
			    	   }		        	   



		           }
		    } while(cursor.moveToNext());
       }
       // Closed before the next page is read, so no page's cursor stays open.
       cursor.close();
    
	   // Triggers conversion and writing of this page; the next page, if any, is read from inside
	   // this call.
	   readingOfDataOfAllContactsCompleted();	   

    }
    
    /**
     * Builds one VCard for each ContactData of the current page, then writes them all and returns
     * the write result. Each card gets a group KIND and a MEMBER built from the owning account's
     * name and type, followed by the contact's fields.
     */
    private boolean doBackupOfContacts(){
    	boolean writingOfDataToFileSuccessful = false;
     	ArrayList<VCard> vcardsArray = new ArrayList<VCard>();
    	Kind kind ;
    	Anniversary anniversary;
    	Birthday bday;
    	Email email;
   	    Impp impp;
   	    FormattedName fn;
   	    Address adr;
    	Member member;
    	Nickname nickname;
		Note note;
    	Organization org;
    	Telephone tel;
		Url url;
		StructuredName myStructuredName= null;
		// After adding this page's size, the total equals the number of cards the run should have
		// written by the end of this page. For pages of 500 and 205 it reads 500, then 705, which
		// lets the progress broadcast fire at each page's end.
		totalNumberOfContacts+=contactDataHM.size();
		boolean processedContactsHasAnyDataInStructuredName;
		Log.i(TAG,"contactDataHM size: "+ contactDataHM.size());
	   	 for(ContactData myContactData : contactDataHM.values()) {
	   		 	VCard vcard = new VCard();	
            	// The card is listed before it is filled; the list holds the same object, so later
            	// additions still reach the file.
            	vcardsArray.add(vcard);	   		

           	 	kind =  Kind.group();	
            	vcard.setKind(kind);

            	// The owning account travels with each card through this MEMBER, built from the
            	// account name and the account type.
            	member = Member.im(myContactData.accountName, myContactData.accountType);
	        	vcard.addMember(member);

            	
            	if(myContactData.structuredNameObj.displayName!=null){
            		 fn = new FormattedName(myContactData.structuredNameObj.displayName);
            		 vcard.addFormattedName(fn);

            	}

	   	   		// The flag starts true and turns false once any of given name, family name, prefix
	   	   		// or suffix is present; only then is N attached, carrying the given and family
	   	   		// names. A contact with just a display name therefore gets FN and no N.
	   	   		processedContactsHasAnyDataInStructuredName = true;
	   			myStructuredName = new StructuredName();

	   			if(myContactData.structuredNameObj.givenName != null){
		   			processedContactsHasAnyDataInStructuredName = false;
	   				myStructuredName.setGiven(myContactData.structuredNameObj.givenName);
	   			}
	   			
	   			if(myContactData.structuredNameObj.familyName != null){
		   			processedContactsHasAnyDataInStructuredName = false;
	   				myStructuredName.setFamily(myContactData.structuredNameObj.familyName);
	   			}
	   			if(myContactData.structuredNameObj.prefix != null){
		   			processedContactsHasAnyDataInStructuredName = false;
	   			}
	   			if(myContactData.structuredNameObj.suffix != null){
		   			processedContactsHasAnyDataInStructuredName = false;
	   			}
	   			if(processedContactsHasAnyDataInStructuredName == false){
		            vcard.setStructuredName(myStructuredName);
		   			
	   			}
            	
	   			
				// Each stored phone becomes a TEL carrying its number.
				for(ContactPhone myContactPhone : myContactData.phonesArray){
					tel = new Telephone(myContactPhone.number);
					if(phoneTypesHM.containsKey(myContactPhone.type)){
					}
					
					vcard.addTelephoneNumber(tel);
				}
					       
				// Each stored email becomes an EMAIL carrying its address.
				for(ContactEmail myContactEmail : myContactData.emailsArray){						
					
				    email = new Email(myContactEmail.address);
				    
				    if(emailTypesHM.containsKey(myContactEmail.type)){
				    }
				    vcard.addEmail(email);
				}

				// Company and department are added only when present, so an entry with just a
				// title gives an empty ORG plus a TITLE.
				for(ContactOrganization organization : myContactData.organizationArray){
					org = new Organization();
					// ORG holds the company and then the department; the job title is its own TITLE.
					if (organization.company != null)
						org.getValues().add(organization.company);
					if (organization.department != null)
						org.getValues().add(organization.department);
					vcard.addOrganization(org);
					if (organization.title != null)
						vcard.addTitle(organization.title);
				}
				
				// Only the AIM, ICQ, MSN, Skype and Yahoo protocols map to IMPP. Any other
				// protocol, custom ones included, leaves impp null, and that entry is not added.
				for(InstantMessage im : myContactData.instantMessagesArray){							
 					impp = null;
					if(String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM).equals(im.protocol))
							impp=Impp.aim(im.data);
					else if(String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ).equals(im.protocol))
						impp=Impp.icq(im.data);
					else if(String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN).equals(im.protocol))
						impp=Impp.msn(im.data);
					else if(String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE).equals(im.protocol))
						impp=Impp.skype(im.data);
					else if(String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO).equals(im.protocol))
						impp=Impp.yahoo(im.data);
					
					if(impp!=null)
						vcard.addImpp(impp);
				}
				
				// Each nickname row becomes its own NICKNAME property with a single value.
				for(ContactNickName name : myContactData.nickNameArray) {
					nickname=new Nickname();
					nickname.getValues().add(name.name);
					vcard.addNickname(nickname);
				}
				if(myContactData.note!=null){
	        		note = new Note(myContactData.note);
	        		vcard.addNote(note);
	        	}
				// The structured-name flag is reused for each address. It starts true and turns
				// false once the address has a formatted label, a type found in addressTypesHM
				// (home or work), or any part, and only then is ADR added. The formatted address
				// becomes the ADR label.
				for(ContactStructuredPostal structuredPostal : myContactData.structuredPostalArray) {		          
		        	
	      	  		adr = new Address();
	      	  		processedContactsHasAnyDataInStructuredName = true;
	         	   	if(structuredPostal.formattedAddress!=null){
	         	   		processedContactsHasAnyDataInStructuredName = false;
	         	   		adr.setLabel(structuredPostal.formattedAddress);
	         	   		}
	         	   	  
	         	   		if(addressTypesHM.containsKey(structuredPostal.type)){
	         	   			processedContactsHasAnyDataInStructuredName = false;
	         	   		}
	        	   
	         	  		if(structuredPostal.street != null){
       	  					processedContactsHasAnyDataInStructuredName = false;
	         	   		 	adr.setStreetAddress(structuredPostal.street);
	         	   		}
	         	   		if(structuredPostal.poBox != null){
	   	  					processedContactsHasAnyDataInStructuredName = false;
	         	   			adr.setPoBox(structuredPostal.poBox);
	         	   		}	        	   	  
	         	   		if(structuredPostal.city != null){
	       	  				processedContactsHasAnyDataInStructuredName = false;
	         	   		 	adr.setLocality(structuredPostal.city);
	         	   		}
	         	   		if(structuredPostal.region != null){
	   	  					processedContactsHasAnyDataInStructuredName = false;
	         	   		 	adr.setRegion(structuredPostal.region);
	         	   		}
	         	   		if(structuredPostal.postcode != null){
	   	  					processedContactsHasAnyDataInStructuredName = false;
	         	   		 	adr.setPostalCode(structuredPostal.postcode);
	         	   		}
	         	   		if(structuredPostal.country != null){
	   	  					processedContactsHasAnyDataInStructuredName = false;
	         	   		 	adr.setCountry(structuredPostal.country);
	         	   		}	      	   
	         	   		if(processedContactsHasAnyDataInStructuredName == false){
	         	   			vcard.addAddress(adr); 
		         	   		}
	      	   
				   }
		          // Each stored website becomes a URL property.
		          for(ContactWebsite myContactWebsite : myContactData.websiteArray){	      		  
		                url = new Url(myContactWebsite.url); 
			         	vcard.addUrl(url);
		          }
		          // Only anniversary and birthday events are written, and other event types are
		          // left out. Since these are set rather than added, a later event of the same
		          // type replaces an earlier one.
		          for(ContactEvent myContactEvent : myContactData.eventArray){
		        	  if(myContactEvent.type==ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY){
		        		  anniversary = new Anniversary(myContactEvent.startDate);
		        		  vcard.setAnniversary(anniversary);
		        	  }
		        	  else if(myContactEvent.type==ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY){
		        		  bday = new Birthday(myContactEvent.startDate);
		        		  vcard.setBirthday(bday);
			          }
		          }

	   	 }
	   	 
	   	 // Cards reach the file only after the whole page is built.
	   	 writingOfDataToFileSuccessful=writeVCardsToFile(vcardsArray);
    	return(writingOfDataToFileSuccessful);
    }
    
    /**
     * Writes the page's cards in order through the run-wide writer, counting each card and sending
     * progress. The first IOException ends the loop and returns false, so cards after the failing
     * one are not written and the counter covers only the cards written before it.
     */
    private boolean writeVCardsToFile(ArrayList<VCard> vcardsArray) {
    	boolean cardsWrittenSuccessfully=false;
    	try {
			for ( VCard vcard : vcardsArray )
			{
				 writer.write(vcard);
				 counterOfContactsBackedUp++;
				 sendProgressUpdateToBackupContactsActivity();
			}					
		}
		catch ( IOException ioException )
		{
			cardsWrittenSuccessfully=false;
			return(cardsWrittenSuccessfully);
		}

		cardsWrittenSuccessfully=true;
		return(cardsWrittenSuccessfully);
	}
    
    private  void sendProgressUpdateToBackupContactsActivity() {
    	// Broadcasts on every tenth card and when the count reaches the running total, which is
    	// the last card of each page. A first page of 500 reports at 10, 20, ..., 500, and a
    	// second page of 205 at 510, ..., 700 and then 705.
    	if( (this.counterOfContactsBackedUp%10==0) || 
    		(this.counterOfContactsBackedUp==this.totalNumberOfContacts)){
	    		Intent localIntent=new Intent("com.peldalix.picontacts.backupprogressupdateba");
	    		localIntent.putExtra("backupconts",this.counterOfContactsBackedUp);
				// sendBroadcastSync runs the receivers on this worker thread before returning, so
				// each progress update is delivered before the next card is written.
				LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);		
    			
      	}    }
    /**
     * Ends every run: closes the writer, which flushes the file, then sends the completion
     * broadcast, whose receiver reads the outcome from AppManager. A failed close turns the stored
     * result into "false" with the error text, even after an otherwise successful backup.
     */
    private void sendBackupCompleteOfAllContactDataAlongWithAccountInfoBroadcast(){
    	try {
    		// No writer was made when the file could not be opened.
    		if (writer != null) {
    			writer.close();
    		}
		} catch (IOException e) {
    		myAppManager.backupContactsViaVCardServiceResult.put("bacresult", "false");
    		myAppManager.backupContactsViaVCardServiceResult.put("baldesc", getString(R.string.backup_contacts_error));
		}
    	Intent localIntent=new Intent("com.peldalix.picontacts.comcondataccinfo");
    	LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
    }
    
    /**
     * Fills the type tables keyed by the provider's type codes; refilling on every run writes the
     * same keys, so the tables keep their size. Several phone types share one vCard type: home
     * fax, work fax and other fax all map to FAX.
     */
    private void loadTypes(){
 	    // PHONE TYPES
 	    	      
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, TelephoneType.HOME);
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, TelephoneType.CELL);
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, TelephoneType.WORK);
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, TelephoneType.FAX);
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, TelephoneType.FAX);
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, TelephoneType.PAGER);
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_CAR, TelephoneType.CAR);
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_ISDN, TelephoneType.ISDN);
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX, TelephoneType.FAX);
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE, TelephoneType.WORK);
	     phoneTypesHM.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER, TelephoneType.WORK);
	      
	      // EMAIL TYPES
	      
	     emailTypesHM.put(ContactsContract.CommonDataKinds.Email.TYPE_HOME, EmailType.HOME);
	     emailTypesHM.put(ContactsContract.CommonDataKinds.Email.TYPE_WORK, EmailType.WORK);
	      
	       // ADDRESS TYPES
	      
	     addressTypesHM.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, AddressType.HOME);
	     addressTypesHM.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK, AddressType.WORK);
	        
    }
  
}
