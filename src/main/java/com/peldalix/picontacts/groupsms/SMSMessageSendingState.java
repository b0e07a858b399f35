/*
 * Tracks one recipient's sending progress: the contact name shown in the status list, and a status
 * string that starts as "inqueue", which the status screen tallies as sent, failed or incomplete.
 */
package com.peldalix.picontacts.groupsms;

public class SMSMessageSendingState 
{
	public String personName ;
	public String status; // possible values - "inqueue,sent,failed,incomplete"
	public int maxMsgParts;
	public int currSendMsgPart;
	public boolean sendOnce;
	public boolean failedSendOnce;
	public int currDeliverMsgPart;
	public boolean deliverOnce;
	public boolean failedDeliverOnce;
	
	public SMSMessageSendingState()
	{
		super();
		this.personName = null;
		this.status = "inqueue";
		this.maxMsgParts = -1;
		this.currSendMsgPart = 0;
		this.sendOnce = false;
		this.failedSendOnce = false;
		this.currDeliverMsgPart = 0;
		this.deliverOnce = false;
		this.failedDeliverOnce = false;
	}
}
