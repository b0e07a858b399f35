package com.peldalix.picontacts.groupsms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;

import java.util.ArrayList;

/**
 * Shows per-number send progress for the destinations held in AppManager, and starts
 * SendGroupSMSService to send them.
 */
public class SMSStatusReport extends Activity {

	//Declaration of AppManager
	AppManager myAppManager;
	
	//Declaration of SMSStatusListView and its adapter
	ListView smsStatusListView;
	SMSStatusAdapter mySMSStatusAdapter;
	
	//Declaration of SMS status report broadcast receiver
    SMSStatusResponseReceiver mySMSStatusResponseReceiver;
    
    //Declaration of SMS Sending Service
    Intent mSMSServiceIntent;
    
    //Declaration of contact numbers of all persons to whom sms is being sent
    ArrayList<String> contactNumbers;
    
    //Declaration of some TextViews
    TextView sentStatusTV, partiallySentStatusTV, failedStatusTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smsstatus_report);
		
		//Get the instance of AppManager
		myAppManager = AppManager.getInstance();
		
		//Fetch contact numbers
		contactNumbers = new ArrayList<String>(myAppManager.myDesContsAndMsg.mDesContsHM.keySet());
		
		//Get the reference to different TextViews related to Statistics
		sentStatusTV = (TextView) findViewById(R.id.asmssr_tv_sent_value);
		partiallySentStatusTV = (TextView) findViewById(R.id.asmssr_tv_partially_sent_value);
		failedStatusTV = (TextView) findViewById(R.id.asmssr_tv_failed_value);
		
		// Get reference to smsStatusListView
		smsStatusListView = (ListView) findViewById(R.id.asmssr_listview);
		
        //Initialize the receiver and register it
        IntentFilter mStatusIntentFilter = new IntentFilter(
        		"com.peldalix.pictact.groupsms.BROADCAST");
        mySMSStatusResponseReceiver = new SMSStatusResponseReceiver();
        // Registered before the service starts, so the first status broadcasts already find a
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mySMSStatusResponseReceiver, mStatusIntentFilter);
				
        //Start the SMS Sending Service
        mSMSServiceIntent = new Intent(this, SendGroupSMSService.class);
		startService(mSMSServiceIntent);
		
		mySMSStatusAdapter = new SMSStatusAdapter();
		smsStatusListView.setAdapter(mySMSStatusAdapter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered only here, so statuses that come while the screen is away still count.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mySMSStatusResponseReceiver);
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.smsstatus_report, menu);
		return true;
	}
	
	
	//this methods reloads SMS Status ListView Adapter
	private void reloadSMSStatusAdapter() {
		mySMSStatusAdapter.notifyDataSetChanged();
	}
	
	//This method computes the statistics and update the stat-textviews
	private void computeAndUpdateStatistics() {
		int sentCounter = 0;
		int failedCounter = 0;
		int incompleteCounter = 0;
		// "inqueue" states are counted nowhere, and each line uses the total destination count as
		// its denominator. For example, 5 numbers with 3 sent and 1 failed give "3/5 messages
		// sent", "0/5 messages sent partially" and "1/5 messages failed".
		for(String number:contactNumbers)
		{
			SMSMessageSendingState mySMSMsgSendingState = myAppManager.myDesContsAndMsg.mDesContsHM.get(number);
			if(mySMSMsgSendingState.status.equals("sent"))	++sentCounter;
			else if(mySMSMsgSendingState.status.equals("failed")) ++failedCounter;
			else if(mySMSMsgSendingState.status.equals("incomplete")) ++incompleteCounter;
		}
		sentStatusTV.setText(sentCounter + "/" + contactNumbers.size() + " messages sent");
		partiallySentStatusTV.setText(incompleteCounter + "/" + contactNumbers.size() + " messages sent partially");
		failedStatusTV.setText(failedCounter + "/" + contactNumbers.size() + " messages failed");
	}
	
	private class SMSStatusResponseReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// A missing extra reads as 0, so the statistics are recomputed; any other value only
        	// redraws the list.
        	int counterToRemainingNoOfSMSStatuses = intent.getIntExtra("ctrnoss", 0);
        	if(counterToRemainingNoOfSMSStatuses == 0)
        	{
        		computeAndUpdateStatistics();
        	}
        	reloadSMSStatusAdapter();
        }
    }
	
	/*
	 * This class acts as adapter class for SMS status listview
	 */
	class SMSStatusAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return contactNumbers.size();
		}

		@Override
		public Object getItem(int position) {
			return contactNumbers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String contactNumber = (String) getItem(position);
			// Every list key came from mDesContsHM, so a state is found as long as that map is not
			// replaced.
			SMSMessageSendingState mySMSMsgSendingState = myAppManager.myDesContsAndMsg.mDesContsHM.get(contactNumber);
			
			if(convertView == null){
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.sms_status_list_item, parent, false);
			}
			
			//Set contact name to its corresponding TextView
			TextView nameTV = (TextView) convertView.findViewById(R.id.smssli_contact_name);
			nameTV.setText(mySMSMsgSendingState.personName);
			
			//Set contact number to its corresponding TextView
			TextView numberTV = (TextView) convertView.findViewById(R.id.smssli_contact_number);
			numberTV.setText(contactNumber);
			
			//get corresponding linear layout
			LinearLayout contactDetailsLL = (LinearLayout) convertView.findViewById(R.id.smssli_ll_contact_details);
			//represent 0dp in integer equivalent
			int zeroLLWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
			
			// Get references to the progressbar and imageview
			ProgressBar myProgressBar = (ProgressBar) convertView.findViewById(R.id.smssli_progressbar);
			ImageView smsStatusImgView = (ImageView) convertView.findViewById(R.id.smssli_iv_sent_status);
			
			//Check whether its "inqueue" , "sent", "failed" or "incomplete"
			if(mySMSMsgSendingState.status.equals("inqueue"))
			{
				// The details take weight 8 while queued and 6 once the status icon is shown.
				LayoutParams params = new LinearLayout.LayoutParams (zeroLLWidth,
					    LayoutParams.WRAP_CONTENT, 8);
				contactDetailsLL.setLayoutParams(params);
				
				myProgressBar.setVisibility(View.VISIBLE);
				smsStatusImgView.setVisibility(View.GONE);
			}
			else if(mySMSMsgSendingState.status.equals("sent"))
			{
				LayoutParams params = new LinearLayout.LayoutParams (zeroLLWidth,
					    LayoutParams.WRAP_CONTENT, 6);
				contactDetailsLL.setLayoutParams(params);
					
				myProgressBar.setVisibility(View.GONE);
				smsStatusImgView.setVisibility(View.VISIBLE);
				smsStatusImgView.setImageResource(R.drawable.tick);
			}
			else if(mySMSMsgSendingState.status.equals("failed"))
			{
				LayoutParams params = new LinearLayout.LayoutParams (zeroLLWidth,
					    LayoutParams.WRAP_CONTENT, 6);
				contactDetailsLL.setLayoutParams(params);
				
				myProgressBar.setVisibility(View.GONE);
				smsStatusImgView.setVisibility(View.VISIBLE);
				smsStatusImgView.setImageResource(R.drawable.ic_cross);
			}
			else if(mySMSMsgSendingState.status.equals("incomplete"))
			{
				LayoutParams params = new LinearLayout.LayoutParams (zeroLLWidth,
					    LayoutParams.WRAP_CONTENT, 6);
				contactDetailsLL.setLayoutParams(params);
					
				myProgressBar.setVisibility(View.GONE);
				smsStatusImgView.setVisibility(View.VISIBLE);
				smsStatusImgView.setImageResource(R.drawable.partiallysent);
			}
			
			return convertView;
		}
		
	}
}
