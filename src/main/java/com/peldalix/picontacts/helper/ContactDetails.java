/*
 * Holds one raw contact's account, id, name, title, company and photo, plus ValueAndType lists for
 * phones, emails, instant messages, addresses and websites. The flags record whether name,
 * organization and image rows exist and whether merging changed those fields. clearAllContent lets
 * one instance be reused.
 */
package com.peldalix.picontacts.helper;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
* Helper class for storing data from the Data table
*/
public class ContactDetails {
	public String accountName = null;
    public String accountType = null;
    /**
     * -1 marks that no raw contact id is set; clearAllContent restores it.
     */
    public long rawContactId = -1;
    public String name = null;
    public String title = null;
    public String company = null;
    public Bitmap image = null;
    public ArrayList<ValueAndType> phoneNumbers = new ArrayList<ValueAndType>();
    public ArrayList<ValueAndType> emailAddresses = new ArrayList<ValueAndType>();
    public ArrayList<ValueAndType> instantMessages = new ArrayList<ValueAndType>();
    public ArrayList<ValueAndType> addresses = new ArrayList<ValueAndType>();
    public ArrayList<ValueAndType> websites = new ArrayList<ValueAndType>();
    
    public boolean isNameColumnExistInDB = false;
    public boolean isOrganizationColumnExistInDB = false;
    public boolean isImageColumnExistInDB = false;
    
    public boolean isNameChangeByMergingContacts = false;
    public boolean isTitleChangeByMergingContacts = false;
    public boolean isCompanyChangeByMergingContacts = false;
    public boolean isImageChangeByMergingContacts = false;

    /**
     * Resets the data fields and empties the lists in place but leaves all boolean flags as they
     * were, so callers that reuse the object must reset those flags themselves.
     */
    public void clearAllContent() {
    	accountName = null;
        accountType = null;
    	rawContactId = -1;
    	name = null;
    	title = null;
    	company = null;
    	image = null;
    	phoneNumbers.clear();
    	emailAddresses.clear();
    	instantMessages.clear();
    	addresses.clear();
    	websites.clear();
    }
}
