/*
 * Holds one entry of a contact list: name parts, thumbnail, selection flag, ids, lookup key and
 * lists of phones, postal addresses and emails. getName builds the display name. If the
 * last-name-first setting is on and any name part is present, it joins the family, given and
 * middle names. Otherwise it returns the name stored through setName.
 */
package com.peldalix.picontacts.model;

import android.graphics.Bitmap;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;

import java.util.ArrayList;

public class ContactNameAndImage {

    public AppManager myAppManager = AppManager.getInstance();

    private String name = null;

    public String given_name = null;

    public String middle_name = null;

    public String family_name = null;

    public Bitmap thumbnail = null;

    public boolean selected = false;

    public long contactID = -1;

    public String lookupKey = null;

    public ArrayList<String> phoneNumbersArr = new ArrayList<>();

    public ArrayList<String> postalAddressArr = new ArrayList<>();

    public ArrayList<String> emailAddressArr = new ArrayList<>();

    public String photoId;

    public boolean isSIMContact = false;

    /**
     * With the setting on, family "Doe", given "Jane" and middle "Q" give "Doe, Jane Q"; a null
     * family name gives "Jane Q", since a separator is added only after existing text. Reading the
     * setting needs AppManager's mainActivity and settingsSharedPref to be set.
     */
    public String getName() {
        String displayName;
        if (given_name == null && middle_name == null && family_name == null){
            displayName = getOriginalName();
        }
        else{
            String last_name_key = myAppManager.mainActivity.getString(R.string.pref_last_name_first_key);
            boolean isLastNameFirstMode = myAppManager.settingsSharedPref.getBoolean(last_name_key, false);
            StringBuilder sb = new StringBuilder("");
            if (isLastNameFirstMode){
                if(family_name != null){
                    sb.append(family_name);
                }
                if(given_name != null){
                    if(sb.length() != 0){
                        sb.append(", ");
                    }
                    sb.append(given_name);
                }
                if(middle_name != null){
                    if(sb.length() != 0){
                        sb.append(" ");
                    }
                    sb.append(middle_name);
                }
                displayName = sb.toString();
            } else{
                displayName = getOriginalName();
            }
        }
        return displayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored name as set, without last-name-first formatting.
     */
    public String getOriginalName() {
        return name;
    }
}
