/*
 * Holds one contact group row: its id, contact count, title and account, with both numeric fields
 * defaulting to -1.
 */
package com.peldalix.picontacts.model;

public class ContactsGroupLoaderData {
    public long id = -1; // row id

    public int totalNumberOfContacts = -1;

    public String title = null;
    public String accountName = null;
    public String accountType = null;
}
