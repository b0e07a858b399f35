package com.peldalix.picontacts.service;

import android.provider.ContactsContract.RawContacts;

/**
 * Loads the contacts of every account for "All Contacts": the same paging, data, publishing and
 * broadcast as LoadContactsNameAndImageofSelectedAccountService, with raw contacts selected by
 * not being deleted instead of by account.
 */
public class LoadAllContactsNameAndImageService extends LoadContactsNameAndImageofSelectedAccountService {

	public LoadAllContactsNameAndImageService() {
		super("LoadAllContactsNameAndImageService");
		RAW_CONTACT_SELECTION = RawContacts.DELETED + " != ?";
	}

	@Override
	protected String[] rawContactSelectionArgs(String accountName, String accountType) {
		return new String[] { "1" };
	}
}
