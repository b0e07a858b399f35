/*
 * Holds one group send: the message text, plus a sending state keyed by each destination phone
 * number.
 */
package com.peldalix.picontacts.groupsms;

import java.util.HashMap;

public class DestinationContactsAndMessage 
{
	public HashMap<String, SMSMessageSendingState> mDesContsHM;
	public String mMessage;
	
	public DestinationContactsAndMessage()
	{
		mDesContsHM = new HashMap<String, SMSMessageSendingState>();
		mMessage = null;
	}
}
