/*
 * Shows the phone's call logs in a list. Each key of the shared AppManager.callLogCollection
 * becomes a header row, followed by that key's CallLogModel rows. onCreate registers a local
 * broadcast receiver. onActivityCreated clears the shared collection, starts LoadCallLogsService
 * and shows a progress bar as the list's empty view. When the "com.peldalix.picontacts.calllogsba"
 * broadcast arrives, loadingofCallLogsComplete runs on the UI thread. It either swaps in the "no
 * logs" text view or rebuilds the flat objects list that CallLogsAdapter renders.
 */
package com.peldalix.picontacts.calllogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.CallLogModel;
import com.peldalix.picontacts.service.LoadCallLogsService;

import java.util.ArrayList;
import java.util.Iterator;

/**This class is used to read all call logs from mobile and present in listView.*/
public class CallLogsFragment extends Fragment{
		
	private ListView logsListView;
	/**
	 * Singleton shared with other code; this fragment only clears callLogCollection and reads it
	 * after the completion broadcast.
	 */
	private AppManager myAppManager = AppManager.getInstance();
	private CallLogsAdapter myCallLogsAdapter;
		
	private Intent callLogsServiceIntent;
		
	private CallLogsBroadcastReceiver mCallLogsBroadcastReceiver;
	
	/**
	 * Flat row list backing the adapter: a String header followed by that key's CallLogModel
	 * entries. The adapter tells the two apart by instanceof.
	 */
	private ArrayList<Object> objects = new ArrayList<Object>();
	private TextView emptyTextView;
	private ProgressBar emptyProgressBar;
	
	/**
	 * View type ids must lie in 0..ITEM_VIEW_TYPE_COUNT-1, because ListView keeps one recycle pool
	 * per type.
	 */
	private final static int ITEM_VIEW_TYPE_CALL_LOG = 0;
	private final static int ITEM_VIEW_TYPE_DATE_SEPERATOR = 1;
	private final static int ITEM_VIEW_TYPE_COUNT = 2;
	
	/**
	 * attachToRoot is false because the fragment manager attaches the returned view to the
	 * container itself.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call_log_layout, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.logs));
		
		((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		
		// Views are looked up through the activity because onActivityCreated runs after
		// onCreateView, so the fragment layout is already in the activity's hierarchy.
		logsListView = (ListView)getActivity().findViewById(R.id.call_log_listview);
		myCallLogsAdapter = new CallLogsAdapter();
		logsListView.setAdapter(myCallLogsAdapter);
		
		//for empty views
		emptyTextView = (TextView)getActivity().findViewById(R.id.cll_empty_textview);
		emptyProgressBar = (ProgressBar)getActivity().findViewById(R.id.cll_empty_progressbar);
		
		//to clear old collection of call logs
		myAppManager.callLogCollection.clear();
		
		//calling loadCallLogsService
		callLogsServiceIntent = new Intent(getActivity(),LoadCallLogsService.class);
		// Loading happens in the service; this fragment only learns it is done through the
		// broadcast registered in onCreate.
		getActivity().startService(callLogsServiceIntent);
		
		//setting progress bar
		setProgressBarAsListViewEmptyView();
		
	}
	
	//to register BroadcastReceiver
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This action string is checked again in onReceive, so both must stay identical.
		IntentFilter callLogsIntentFilter = new IntentFilter("com.peldalix.picontacts.calllogsba");
		mCallLogsBroadcastReceiver = new CallLogsBroadcastReceiver();
		// The receiver stays registered until onDestroy, so a completion broadcast sent while the
		// screen is away still reaches this fragment.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCallLogsBroadcastReceiver, callLogsIntentFilter);
	}
		
	//to unregister BroadcastReceiver
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the same instance registered in onCreate, so no receiver outlives the
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCallLogsBroadcastReceiver);
	}	
	
	//empty view will be progressbar
	private void setProgressBarAsListViewEmptyView() {
		emptyTextView.setVisibility(View.GONE);
		emptyProgressBar.setVisibility(View.VISIBLE);
		// ListView shows the empty view only while the adapter count is zero, so the spinner
		// disappears once rows exist.
		logsListView.setEmptyView(emptyProgressBar);
		myAppManager.callLogCollection.clear();
		myCallLogsAdapter.notifyDataSetChanged();
	}
	
	//empty view will be a textview
	private void setTextViewAsListViewEmptyView() {
		emptyProgressBar.setVisibility(View.GONE);
		emptyTextView.setVisibility(View.VISIBLE);
		// Replaces the progress bar once loading has finished with no results.
		logsListView.setEmptyView(emptyTextView);
	}
	
	public void notifyAdapterDataSetInvalidated() {
		// Tells the ListView its current data is no longer valid, unlike notifyDataSetChanged,
		// which only redraws.
		myCallLogsAdapter.notifyDataSetInvalidated();
	}
	
	//this method is used when loading of callLogs is done
	private void loadingofCallLogsComplete() {
		
		// With an empty collection, objects is not touched, so only the text empty view changes.
		if(myAppManager.callLogCollection.size()==0) {
			setTextViewAsListViewEmptyView();
		}
		else {
			//adding all call logs of a day to arraylist
			objects.clear();
			Iterator<String> keysItr = myAppManager.callLogCollection.keySet().iterator();
			
		    while(keysItr.hasNext()) {
		    	String keyIs = keysItr.next();
		    	objects.add(keyIs);
		        ArrayList<CallLogModel> callLogsArr = myAppManager.callLogCollection.get(keyIs);
		        Iterator<CallLogModel> valuesItr = callLogsArr.iterator();
		        
		        while (valuesItr.hasNext()) {
		        	CallLogModel myCallLogModel = valuesItr.next();
		        	objects.add(myCallLogModel);
		        }
		    }
	    
		    // Makes the ListView query getCount and getView again against the rebuilt objects
		    // list.
		    myCallLogsAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**To display call logs list in listview*/
	private class CallLogsAdapter extends BaseAdapter{

		@Override public int getCount() {
			return objects.size();
		}

		@Override public Object getItem(int position) {
			// Returns either a String header or a CallLogModel; getView casts according to
			// getItemViewType.
			return objects.get(position);
		}

		@Override public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever objects is rebuilt.
			return position;
		}
		
		// Return the number of view types in this adapter
		@Override public int getViewTypeCount() {
		    return ITEM_VIEW_TYPE_COUNT;
		}

		// Get the type of View specified by the passed in position
		@Override public int getItemViewType(int position) {
		    // Only a String counts as a header; every other element is treated as a call log and
		    // later cast to CallLogModel.
		    return objects.get(position) instanceof String ? ITEM_VIEW_TYPE_DATE_SEPERATOR : ITEM_VIEW_TYPE_CALL_LOG;
		}

		@Override public boolean isEnabled(int position) {
			// Header rows cannot be clicked or selected; call log rows can.
			return (getItemViewType(position) != ITEM_VIEW_TYPE_DATE_SEPERATOR);
			
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
	 
		    // ListView only passes back a recycled view of the same type, so a non-null
		    // convertView already has the matching layout.
		    if (convertView == null) {
		        convertView = getActivity().getLayoutInflater().inflate((type == ITEM_VIEW_TYPE_DATE_SEPERATOR ? R.layout.background_with_leftaligned_text_view : R.layout.call_log_list_item), parent, false);
		    }
	 
		 
		    if (type == ITEM_VIEW_TYPE_DATE_SEPERATOR) {
		    	TextView dateSeperatorTV = (TextView)convertView.findViewById(R.id.leftalignedtextview);
		    	dateSeperatorTV.setText((String)getItem(position));
		    }
		    else {
		    	CallLogModel callLogModel = (CallLogModel)getItem(position);
		    	
		    	TextView nameTV;
		    	TextView numberTV;
		    	TextView timeTV;
		    	TextView durationTV;
		    	ImageView view;
		    	
		    	nameTV = (TextView)convertView.findViewById(R.id.clli_name);
		    	numberTV =(TextView)convertView.findViewById(R.id.clli_number);
		    	
		    	// When the name is missing, or equals the number, the number goes in the name slot
		    	// and the number line is hidden. Example: name "555", number "555" shows "555"
		    	// once.
		    	if((callLogModel.name==null&&callLogModel.number!=null) || (callLogModel.name!=null&&callLogModel.number!=null&&callLogModel.name.equals(callLogModel.number))) {		    		
		    		nameTV.setText(callLogModel.number);
		    		numberTV.setVisibility(View.GONE);
		    	}
		    	else {
		    		// A recycled row shows nothing of the previous entry where this one has no value.
		    		if(callLogModel.name!=null) {
		    			nameTV.setText(callLogModel.name);
		    		} else {
		    			nameTV.setText("");
		    		}
		    		if(callLogModel.number!=null) {
		    			numberTV.setVisibility(View.VISIBLE);
		    			numberTV.setText(callLogModel.number);    			
		    		} else {
		    			numberTV.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	timeTV = (TextView)convertView.findViewById(R.id.clli_time);
		    	// A null time clears the text so a recycled row does not keep the previous entry's
		    	// value; duration below follows the same rule.
		    	if(callLogModel.time!=null) {
		    		timeTV.setText(callLogModel.time);
		    	} else {
		    		timeTV.setText("");
		    	}
		    	
		    	durationTV = (TextView)convertView.findViewById(R.id.clli_duration);
		    	if(callLogModel.duration!=null) {
		    		durationTV.setText(callLogModel.duration);
		    	} else {
		    		durationTV.setText("");
		    	}

		    	view = (ImageView)convertView.findViewById(R.id.clli_call_type_iv);
		    	// Any other type shows no icon, also on a recycled row.
		    	if ("incoming".equals(callLogModel.callType)) {
		    		view.setImageResource(android.R.drawable.sym_call_incoming);
		    	} else if ("outgoing".equals(callLogModel.callType)) {
		    		view.setImageResource(android.R.drawable.sym_call_outgoing);
		    	} else if ("missed".equals(callLogModel.callType)) {
		    		view.setImageResource(android.R.drawable.sym_call_missed);
		    	} else {
		    		view.setImageDrawable(null);
		    	}
		    }
	    	
	    	return convertView;
		}
		
	}
	
	private class CallLogsBroadcastReceiver extends BroadcastReceiver{		
		@Override public void onReceive(Context context, Intent intent) {
			// The action is rechecked before reacting. runOnUiThread runs the rebuild at once when
			// already on the UI thread, and otherwise posts it there, since it touches the adapter
			// and views.
			if(intent.getAction().equals("com.peldalix.picontacts.calllogsba"))
				getActivity().runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	loadingofCallLogsComplete();
			        }
				});
		}
	}
	
	
}
