/*
 * Holds one group membership of a contact as a group row id and a source id.
 */
package com.peldalix.picontacts.model;

public class ContactGroupMembership {
    public String groupRowId = null;

    public String groupSourceId = null;
}
