/*
 * Holds a contact photo as a file id and raw image bytes, both null until set.
 */
package com.peldalix.picontacts.model;

public class ContactPhoto {
    public String photoFileID = null;
    public byte[] blob = null;

}
