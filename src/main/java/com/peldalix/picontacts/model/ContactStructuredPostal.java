/*
 * Holds one postal address of a contact, both as a formatted string and as separate parts such as
 * street, city, region, postcode and country. getStringValueOfType turns the numeric type into
 * display text through the shared address type map.
 */
package com.peldalix.picontacts.model;

import com.peldalix.picontacts.main.AppManager;

public class ContactStructuredPostal {
    private AppManager myAppManager = AppManager.getInstance();

    public String formattedAddress = null;
    public int type = -1;
    public String label = null;
    public String street = null;
    public String poBox = null;
    public String neighbourhood = null;
    public String city = null;
    public String region = null;
    public String postcode = null;
    public String country = null;

    /**
     * Type 0 returns the custom label, or an empty string when it is null; any other type is
     * looked up as its decimal string, e.g. 3 as "3", and an unknown type gives an empty string.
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
        else if (myAppManager.addressTypes.containsKey(String.valueOf(type))){
            s = myAppManager.addressTypes.get(String.valueOf(type));
        }

        return s;
    }
}
