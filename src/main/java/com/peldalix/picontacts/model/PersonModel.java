/*
 * Holds a person's name, email, lookup key, raw contact id and thumbnail, and normalises the name
 * and the thumbnail as they are set.
 */
package com.peldalix.picontacts.model;

import android.graphics.Bitmap;

import org.apache.commons.lang3.text.WordUtils;

public class PersonModel {

	public String personName = "";
	public String emailAddress = "";
	private String lookupKey = "";
	private long raw_contact_id;
	private Bitmap thumbnail = null;

	public void setPersonName(String name) {
		// capitalizeFully lowercases the rest of each word, so "jOHN smith" becomes "John Smith".
		name = WordUtils.capitalizeFully(name);
		this.personName = name;
	}

	public String getPersonName() {
		return personName;
	}

	public void setThumbnail(Bitmap scaled_thumbnail) {
		// Each thumbnail is resized to 100 by 100 pixels without filtering, whatever its original
		// aspect ratio.
		scaled_thumbnail = Bitmap.createScaledBitmap(scaled_thumbnail, 100, 100, false);
		this.thumbnail = scaled_thumbnail;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setEmailAddress(String email_address) {
		this.emailAddress = email_address;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lKey) {
		this.lookupKey = lKey;
	}

	public void setRawContactId(long rawID) {
		this.raw_contact_id = rawID;
	}

	public long getRawContactId() {
		return raw_contact_id;
	}

}
