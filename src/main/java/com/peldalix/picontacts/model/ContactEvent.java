/*
 * Holds one contact event with its start date, type and label; getStringValueOfType gives its
 * display text from the shared event type map.
 */
package com.peldalix.picontacts.model;

import com.peldalix.picontacts.main.AppManager;

public class ContactEvent {
    private AppManager myAppManager = AppManager.getInstance();

    public String startDate = null;
    public int type = -1;
    public String label = null;

    /**
     * Type 0 yields the label, or an empty string when it is null; other types use the key
     * String.valueOf(type) and give an empty string when the key is absent.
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
        else if (myAppManager.eventTypes.containsKey(String.valueOf(type))){
            s = myAppManager.eventTypes.get(String.valueOf(type));
        }

        return s;
    }

}
