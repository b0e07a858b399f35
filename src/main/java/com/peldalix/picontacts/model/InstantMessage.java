/*
 * Holds one instant messaging address with its type, label, protocol and custom protocol name. Two
 * methods turn the type and the protocol into display text through shared maps on AppManager.
 */
package com.peldalix.picontacts.model;

import android.provider.ContactsContract.CommonDataKinds.Im;

import com.peldalix.picontacts.main.AppManager;

public class InstantMessage {

    private AppManager myAppManager = AppManager.getInstance();

    public String data = null;
    public int type = -1;
    public String label = null;
    public String protocol = null;
    public String customProtocol = null;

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
        else if (myAppManager.imTypes.containsKey(String.valueOf(type))){
            s = myAppManager.imTypes.get(String.valueOf(type));
        }
        return s;
    }

    /**
     * The protocol is kept as a string. If it equals the decimal form of Im.PROTOCOL_CUSTOM,
     * customProtocol is returned, or an empty string when it is null. Any other non-null protocol
     * is looked up directly in the shared protocol map, and a null or unknown protocol gives an
     * empty string.
     */
    public String getStringValueOfProtocol() {
        String s = "";
        if((protocol != null) && protocol.equals(String.valueOf(Im.PROTOCOL_CUSTOM))) {
            if (customProtocol == null) {
                s = "";
            } else {
                s = customProtocol;
            }
        }
        else if((protocol != null) && myAppManager.imProtocolTypes.containsKey(protocol)){
            s = myAppManager.imProtocolTypes.get(protocol);
        }
        return s;
    }
}
