/*
 * Holds one phone number with its type, label, primary flags, a duplicate flag and a digits-only
 * form. getStringValueOfType turns the numeric type into display text.
 */
package com.peldalix.picontacts.model;

import com.peldalix.picontacts.main.AppManager;

public class ContactPhone {
    public String number = null;
    public String label = null;
    public int type = -1;
    public int is_Primary = -1;
    public int is_Super_Primary = -1;

    private AppManager myAppManager = AppManager.getInstance();
    public boolean isPhoneDuplicate = false;
    public String digitsOnly = null;

    /**
     * Type 0 returns the custom label, or an empty string when it is null; any other type is
     * looked up as String.valueOf(type) in the shared phone type map, and a missing key gives an
     * empty string.
     */
    public String getStringValueOfType() {

        String s = "";

        if(type == 0) { // custom
            if(label == null){
                s = "";
            }
            else {
                s = label;
            }
        }
        else if (myAppManager.phoneTypes.containsKey(String.valueOf(type))){
            s = myAppManager.phoneTypes.get(String.valueOf(type));
        }

        return s;
    }

}
