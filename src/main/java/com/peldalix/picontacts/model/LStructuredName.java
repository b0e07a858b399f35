/*
 * Holds the parts of a contact's structured name, including the phonetic forms, plus a flag
 * marking a duplicate name; all fields start as null or false.
 */
package com.peldalix.picontacts.model;

public class LStructuredName {

    public String displayName = null;

    public String givenName = null;

    public String familyName = null;

    public String prefix = null;

    public String middleName = null;

    public String suffix = null;

    public String phoneticGivenName = null;

    public String phoneticMiddleName = null;

    public String phoneticFamilyName = null;

    public boolean isNameDuplicate = false;

}
