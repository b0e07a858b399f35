/*
 * Holds one organization entry of a contact: company, title, department, job description, symbol,
 * phonetic name, office location and type. getStringValueOfType turns the numeric type into
 * display text through the shared organization type map.
 */
package com.peldalix.picontacts.model;

import com.peldalix.picontacts.main.AppManager;

public class ContactOrganization {

    private AppManager myAppManager = AppManager.getInstance();

    public String company = null;
    public int type = -1;
    public String label = null;
    public String title = null;
    public String department = null;
    public String jobDescription = null;
    public String symbol = null;
    public String phonetic_name = null;
    public String officeLocation = null;
    public String phoneticNameStyle = null;

    /**
     * Type 0 returns the custom label, or an empty string when it is null; any other type is
     * looked up as its decimal string, e.g. 1 as "1", and an unknown type gives an empty string.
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
        else if (myAppManager.organizationTypes.containsKey(String.valueOf(type))){
            s = myAppManager.organizationTypes.get(String.valueOf(type));
        }

        return s;
    }
}
