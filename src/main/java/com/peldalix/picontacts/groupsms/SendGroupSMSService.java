/*
 * Sends one message from the app manager to every address in its destination map and turns the
 * platform's per-part sent and delivered broadcasts into one final status per address. onCreate
 * registers two receivers. onHandleIntent walks the map and calls sendTextSMS, which splits the
 * text and attaches PendingIntents that carry the address. The receivers look up that address's
 * SMSMessageSendingState, count its parts and set the status. updateSMSStatusListView reports each
 * address once and lowers the remaining count, which onHandleIntent polls before it returns;
 * onDestroy then unregisters the receivers.
 */
package com.peldalix.picontacts.groupsms;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.peldalix.picontacts.main.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SendGroupSMSService extends IntentService {
	
	// Initial value of maxSMSQueueSize for each run of onHandleIntent.
	private static final int INITIAL_MAXIMUM_SMS_QUEUE_SIZE = 100;
	
	/**
	 * Action strings that the IntentFilters in onCreate match, so each PendingIntent built in
	 * sendTextSMS reaches the right receiver.
	 */
	private static final String SENT_INTENT = "SMS_SENT";
	private static final String DELIVER_INTENT = "SMS_DELIVERED";
	private static final String SENT_INTENT_REQUEST_CODE = "sentinrc";
	private static final String DELIVER_INTENT_REQUEST_CODE = "deliverinrc";
	
	private static final String INTENT_EXTRA_DESTINATION_ADDRESS = "intextdesadd";
	/**
	 * Poll interval shared by both waiting loops in onHandleIntent.
	 */
	private static final int WAIT_THREAD_FOR_MILLISECONDS = 2000;
	
    private BroadcastReceiver sendBroadcastReceiver;
    private BroadcastReceiver deliveryBroadcastReceiver;
	
	/**
	 * Written by the receivers on the main thread and read in a loop by the IntentService worker
	 * thread, so volatile is needed for the worker to see each decrement.
	 */
	private volatile int counterToRemainingNoOfSMSStatuses;
	// Every part of every address gets its own request code, so no two PendingIntents coincide.
	private int pendingIntentRequestCode;
	/**
	 * Holds each address that has already been reported, so the remaining count drops once per
	 * address even if several branches set a final status for it.
	 */
	HashMap<String, Integer> smsStatusesTrackingHM = new HashMap<String, Integer>();
    SmsManager mySmsManager = SmsManager.getDefault();
    private int maxSMSQueueSize; // Number of SMS that may be queued before sending waits
	AppManager myAppManager = AppManager.getInstance();
	
	
	
	public SendGroupSMSService() {
		super("SendGroupSMSService");
	}
	
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        sendBroadcastReceiver = new BroadcastReceiver() {

        	@Override
            public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
        		// The receivers only know which recipient a broadcast belongs to through this
        		// extra; it is also the key of mDesContsHM.
        		String mIntentExtraDestinationAddress = paramAnonymousIntent.getStringExtra(
        				INTENT_EXTRA_DESTINATION_ADDRESS);
        		
        		SMSMessageSendingState mySMSMsgSendingState =
        				myAppManager.myDesContsAndMsg.mDesContsHM.get(mIntentExtraDestinationAddress);
        		
        		mySMSMsgSendingState.currSendMsgPart++;
        		// Each sent callback raises the limit by one, which lets onHandleIntent go on.
        		// With the limit at 100, the 101st address waits until the first sent callback
        		// raises it to 101.
        		maxSMSQueueSize++;
        		int sendStatusCode = getResultCode();
        		// A part that failed to go gets no delivery report, so it counts as a failed delivery,
        		// and the address gets its final status once every part is accounted for.
        		if (sendStatusCode != Activity.RESULT_OK) {
        			mySMSMsgSendingState.failedDeliverOnce = true;
        			// A failed part's delivery count is advanced here as if its report had come.
        			// With 3 parts, where part 2 fails and parts 1 and 3 are delivered, the count
        			// still reaches 3.
        			if (++mySMSMsgSendingState.currDeliverMsgPart == mySMSMsgSendingState.maxMsgParts) {
        				mySMSMsgSendingState.status = mySMSMsgSendingState.deliverOnce ? "incomplete" : "failed";
        				updateSMSStatusListView(mIntentExtraDestinationAddress);
        			}
        		}
        		// A failure reported for the final part sets a status here too; success is left
        		// to the delivery receiver.
        		switch (sendStatusCode) {
				case Activity.RESULT_OK:
					break;				
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					String errorCode = paramAnonymousIntent.getStringExtra("errorCode");
					// These branches test the sent count, not the delivery count. If the status
					// was already set above, updateSMSStatusListView ignores the second call for
					// this address.
					if (mySMSMsgSendingState.currSendMsgPart == mySMSMsgSendingState.maxMsgParts) {
						if (mySMSMsgSendingState.deliverOnce) {
							mySMSMsgSendingState.status = "incomplete"; // anything was sent successfully
						}
						else {
							mySMSMsgSendingState.status = "failed"; // nothing was sent
						}
						updateSMSStatusListView(mIntentExtraDestinationAddress);
					}
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					if (mySMSMsgSendingState.currSendMsgPart == mySMSMsgSendingState.maxMsgParts) {
						if (mySMSMsgSendingState.deliverOnce) {
							mySMSMsgSendingState.status = "incomplete";
						}
						else {
							mySMSMsgSendingState.status = "failed";
						}
						updateSMSStatusListView(mIntentExtraDestinationAddress);
					}
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					if (mySMSMsgSendingState.currSendMsgPart == mySMSMsgSendingState.maxMsgParts) {
						if (mySMSMsgSendingState.deliverOnce) {
							mySMSMsgSendingState.status = "incomplete";
						}
						else {
							mySMSMsgSendingState.status = "failed";
						}
						updateSMSStatusListView(mIntentExtraDestinationAddress);
					}
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					if (mySMSMsgSendingState.currSendMsgPart == mySMSMsgSendingState.maxMsgParts) {
						if (mySMSMsgSendingState.deliverOnce) {
							mySMSMsgSendingState.status = "incomplete";
						}
						else {
							mySMSMsgSendingState.status = "failed";
						}
						updateSMSStatusListView(mIntentExtraDestinationAddress);
					}
					break;
				default:
					if (mySMSMsgSendingState.currSendMsgPart == mySMSMsgSendingState.maxMsgParts) {
						if (mySMSMsgSendingState.deliverOnce) {
							mySMSMsgSendingState.status = "incomplete";
						}
						else {
							mySMSMsgSendingState.status = "failed";
						}
						updateSMSStatusListView(mIntentExtraDestinationAddress);
					}
					break;
				}       		
            }
        };

        deliveryBroadcastReceiver = new BroadcastReceiver() {

        	@Override
            public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
        		
        		int deliveryStatusCode = getResultCode();
        		
        		String mIntentExtraDestinationAddress =
        				paramAnonymousIntent.getStringExtra(INTENT_EXTRA_DESTINATION_ADDRESS);
        		
        		SMSMessageSendingState mySMSMsgSendingState =
        				myAppManager.myDesContsAndMsg.mDesContsHM.get(mIntentExtraDestinationAddress);
        		
        		// Every delivery report counts one part. For 2 parts both OK, the first sets
        		// deliverOnce and the second sets "sent", unless an earlier part set
        		// failedDeliverOnce.
        		mySMSMsgSendingState.currDeliverMsgPart++;
        		switch (deliveryStatusCode) {
				case Activity.RESULT_OK:
					if (mySMSMsgSendingState.currDeliverMsgPart == mySMSMsgSendingState.maxMsgParts) {
						if (mySMSMsgSendingState.failedDeliverOnce) {
							mySMSMsgSendingState.status = "incomplete";
							updateSMSStatusListView(mIntentExtraDestinationAddress);
						}
						else {
							mySMSMsgSendingState.status = "sent";
							updateSMSStatusListView(mIntentExtraDestinationAddress);
						}
					}
					else {	
						mySMSMsgSendingState.deliverOnce = true;
					}
					break;				
				case Activity.RESULT_CANCELED:
					if (mySMSMsgSendingState.currDeliverMsgPart == mySMSMsgSendingState.maxMsgParts) {
						// A cancelled final part falls back on deliverOnce: "incomplete" if any
						// earlier part arrived, otherwise "failed".
						if (mySMSMsgSendingState.deliverOnce) {
							mySMSMsgSendingState.status = "incomplete";
							updateSMSStatusListView(mIntentExtraDestinationAddress);
						}
						else {
							mySMSMsgSendingState.status = "failed";
							updateSMSStatusListView(mIntentExtraDestinationAddress);
						}
					}
					else {	
						mySMSMsgSendingState.failedDeliverOnce = true;
					}
					break;
				// Other result codes count the part but set neither flag nor status.
				default:
					break;
				}      		
            }
        };
        // Only this app's own sent and delivered PendingIntents may reach the receivers, where the
        // platform can keep other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT_INTENT), Context.RECEIVER_NOT_EXPORTED);
        	registerReceiver(deliveryBroadcastReceiver, new IntentFilter(DELIVER_INTENT), Context.RECEIVER_NOT_EXPORTED);
        } else {
        	registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT_INTENT));
        	registerReceiver(deliveryBroadcastReceiver, new IntentFilter(DELIVER_INTENT));
        }
	} 


	@Override
    public void onDestroy() {
    	// Once the receivers are unregistered, later sent or delivered broadcasts are not seen,
    	// which is why onHandleIntent waits before it returns.
    	unregisterReceiver(sendBroadcastReceiver);
    	unregisterReceiver(deliveryBroadcastReceiver);
    	super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent paramIntent) {
		// Reset for every intent, because the sent receiver keeps raising it during a run.
		maxSMSQueueSize = INITIAL_MAXIMUM_SMS_QUEUE_SIZE;
		
		int smsCounter = 0;
		// Starts at the number of addresses; each address lowers it once through
		// updateSMSStatusListView.
		counterToRemainingNoOfSMSStatuses = myAppManager.myDesContsAndMsg.mDesContsHM.size();
		for (String destinationAddress : myAppManager.myDesContsAndMsg.mDesContsHM.keySet()) {
			smsCounter++;
			// Blocks once more addresses have been handed to SmsManager than the limit allows.
			// Only the sent receiver raises the limit, so this loop depends on those broadcasts
			// arriving.
			while (smsCounter > maxSMSQueueSize) {
				try {
					Thread.sleep(WAIT_THREAD_FOR_MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			sendTextSMS(destinationAddress, myAppManager.myDesContsAndMsg.mMessage);
		}
		// The sent and delivered receivers are removed in onDestroy, so the service waits in the
		// same way until every address has its final status.
		while (counterToRemainingNoOfSMSStatuses > 0) {
			try {
				Thread.sleep(WAIT_THREAD_FOR_MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void sendTextSMS(String destinationAddress, String message) {

    	try {
			// divideMessage splits the text into parts that each fit one SMS; their count decides
			// between the single and multipart paths below.
			ArrayList<String> messagePartsArr = mySmsManager.divideMessage(message);

			SMSMessageSendingState mySMSMsgSendingState =
					myAppManager.myDesContsAndMsg.mDesContsHM.get(destinationAddress);
			// Set before sending, because both receivers compare their counters with it to find
			// the last part.
			mySMSMsgSendingState.maxMsgParts = messagePartsArr.size();
			
			if (messagePartsArr.size() == 1) {
				Intent sentIntent =  new Intent(SENT_INTENT);
				sentIntent.putExtra(INTENT_EXTRA_DESTINATION_ADDRESS, destinationAddress);
				Intent deliverIntent = new Intent(DELIVER_INTENT);
				deliverIntent.putExtra(INTENT_EXTRA_DESTINATION_ADDRESS, destinationAddress);
				
				// The sent and delivery PendingIntents share one request code and differ by
				// action. The post-increment on the delivery one moves the code on, so the next
				// message gets a new pair, e.g. 0 here and then 1.
				PendingIntent sentPI = PendingIntent.getBroadcast(this, pendingIntentRequestCode, sentIntent, 
						PendingIntent.FLAG_ONE_SHOT);
				PendingIntent deliverPI = PendingIntent.getBroadcast(this, pendingIntentRequestCode++, deliverIntent, 
						PendingIntent.FLAG_ONE_SHOT);
				
				mySmsManager.sendTextMessage(destinationAddress, null, message, sentPI, deliverPI);
			}
			else {
		        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messagePartsArr.size());
		        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messagePartsArr.size());
		        
		        // The loop index is only stored in the extras; the PendingIntent request code
		        // comes from pendingIntentRequestCode, so 3 parts starting at n use n, n+1 and
		        // n+2.
		        for (int requestCode = 0; requestCode < messagePartsArr.size(); requestCode++) {
		            Intent sentIntent =  new Intent(SENT_INTENT);
		            sentIntent.putExtra(SENT_INTENT_REQUEST_CODE, requestCode);
		            sentIntent.putExtra(INTENT_EXTRA_DESTINATION_ADDRESS, destinationAddress);
		            PendingIntent sentPI = PendingIntent.getBroadcast(this, pendingIntentRequestCode, sentIntent, 
		                    PendingIntent.FLAG_ONE_SHOT);
		            
		            Intent deliverIntent = new Intent(DELIVER_INTENT);
		            deliverIntent.putExtra(DELIVER_INTENT_REQUEST_CODE, requestCode);
		            deliverIntent.putExtra(INTENT_EXTRA_DESTINATION_ADDRESS, destinationAddress);
		            
		            PendingIntent deliverPI = PendingIntent.getBroadcast(this, pendingIntentRequestCode++, deliverIntent, 
		                    PendingIntent.FLAG_ONE_SHOT);
		         
		            sentIntents.add(sentPI);
		            deliveryIntents.add(deliverPI);
		        }
		        // One sent and one delivery PendingIntent per part, so the receivers get
		        // maxMsgParts callbacks of each kind for this address.
		        mySmsManager.sendMultipartTextMessage(destinationAddress, 
		        		null, messagePartsArr, sentIntents, deliveryIntents);
			}
		} catch (IllegalArgumentException e) {
			// SmsManager throws this for an empty address or text; it is printed and
			// onHandleIntent moves on to the next address.
			e.printStackTrace();
		}
    }
	
	private void updateSMSStatusListView(String destinationAddress) {
		// update the view only once for one destination address
		if (!smsStatusesTrackingHM.containsKey(destinationAddress)){ 
			smsStatusesTrackingHM.put(destinationAddress, 1);
			counterToRemainingNoOfSMSStatuses--;
    		// The local broadcast carries the remaining count under "ctrnoss", so a listener can
    		// refresh its list and tell when every address has a status.
    		Intent localIntent = new Intent("com.peldalix.pictact.groupsms.BROADCAST");
    		localIntent.putExtra("ctrnoss", counterToRemainingNoOfSMSStatuses);
    		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		}
	}
}
