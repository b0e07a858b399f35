/*
 * Holds one email address with its type, label and primary flags, and turns the numeric type into
 * display text.
 */
package com.peldalix.picontacts.model;

import com.peldalix.picontacts.main.AppManager;

public class ContactEmail {
    public String address = null;
    public int type = -1;
    public String label = null;
    public int is_Primary = -1;
    public int is_Super_Primary = -1;

    private AppManager myAppManager = AppManager.getInstance();
    public boolean isEmailDuplicate = false;

    /**
     * Type 0 returns the custom label, or an empty string if there is none; any other type is
     * looked up by its decimal string, e.g. 2 as "2", in the shared email type map, and an unknown
     * type gives an empty string.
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
        else if (myAppManager.emailTypes.containsKey(String.valueOf(type))){
            s = myAppManager.emailTypes.get(String.valueOf(type));
        }

        return s;
    }

}
