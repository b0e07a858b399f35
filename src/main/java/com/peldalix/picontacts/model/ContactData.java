/*
 * Gathers all data of one contact: its ids, account, structured name, photo, note and one list for
 * each multi-valued kind such as phones, emails, addresses and events. The constructor replaces
 * the null field defaults with empty lists and fresh name and photo objects. Callers can therefore
 * add to any list or set name fields without null checks. Only the account fields and the note
 * start as null.
 */
package com.peldalix.picontacts.model;

import java.util.ArrayList;

public class ContactData {

    /**
     * Ids use -1 to mean not yet assigned.
     */
    public long contactId = -1;
    public long rawContactID = -1;

    public String accountName = null;
    public String accountType = null;

    public long dataID = -1;

    public LStructuredName structuredNameObj = null;
    public ArrayList<ContactPhone> phonesArray = null;
    public ArrayList<ContactEmail> emailsArray = null;
    public ContactPhoto contactPhoto = null;
    public ArrayList<ContactOrganization> organizationArray = null;
    public ArrayList<InstantMessage> instantMessagesArray = null;
    public ArrayList<ContactNickName> nickNameArray = null;
    public String note = null;
    public ArrayList<ContactStructuredPostal> structuredPostalArray = null;
    public ArrayList<ContactGroupMembership> groupMembershipArray = null;
    public ArrayList<ContactWebsite> websiteArray = null;
    public ArrayList<ContactEvent> eventArray = null;
    public ArrayList<ContactRelation> relationArray = null;
    public ArrayList<ContactSipAddress> sipAddressArray = null;

    /**
     * Resets values already given by the field initializers and then creates empty containers for
     * every name, photo and list field.
     */
    public ContactData() {
        this.contactId = -1;
        this.rawContactID = -1;
        this.accountName = null;
        this.accountType = null;
        this.dataID = -1;
        this.structuredNameObj = new LStructuredName();
        this.phonesArray = new ArrayList<>();
        this.emailsArray = new ArrayList<>();
        this.contactPhoto = new ContactPhoto();
        this.organizationArray = new ArrayList<>();
        this.instantMessagesArray = new ArrayList<>();
        this.nickNameArray = new ArrayList<>();
        this.note = null;
        this.structuredPostalArray = new ArrayList<>();
        this.groupMembershipArray = new ArrayList<>();
        this.websiteArray = new ArrayList<>();
        this.eventArray = new ArrayList<>();
        this.relationArray = new ArrayList<>();
        this.sipAddressArray = new ArrayList<>();
    }
}
