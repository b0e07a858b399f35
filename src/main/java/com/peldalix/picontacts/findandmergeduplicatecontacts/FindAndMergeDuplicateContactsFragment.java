/*
 * Drives the duplicate-contact screen: it loads contact data, runs the duplicate search, then
 * lists each group of duplicates and opens a detail screen for the one tapped. The flow is a chain
 * of two services joined by local broadcasts: the data-loading service reports "comcondataccinfo",
 * which starts FindDuplicatesService, whose "finddupacbc" broadcast closes the progress dialog and
 * rebuilds the list. mProgressDialog doubles as the marker of a search in progress, so the
 * receiver ignores broadcasts while no dialog is showing. Results are read from the shared
 * AppManager: duplicateContactsIndexes gives the groups and
 * completeContactDataAlongWithAccountInfoArray gives the names used for sorting.
 */
package com.peldalix.picontacts.findandmergeduplicatecontacts;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.helper.ContactDetails;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactData;
import com.peldalix.picontacts.service.FindDuplicatesService;
import com.peldalix.picontacts.service.OnlyFindDuplicatesRelevantContactDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;

public class FindAndMergeDuplicateContactsFragment extends Fragment{

	private static final String TAG = "FindAndMergeDuplicateContactsActivity";

	private static final String FIND_DUP_PREF_DIALOG_TAG = "findDupPrefDiaTag";
	/**
	 * Looked up from the activity's view tree in onActivityCreated, after onCreateView has
	 * inflated the layout that holds it.
	 */
	private ListView dupContsListView;
	private static final int POTENTIAL_DUPLICATES_DETAIL_SCREEN_REQUEST_CODE = 1;
	private PotentialDuplicatesListViewAdapter potentialDupListViewAdapter;
	FindDuplicatesBroadcastReceiver findDuplicatesBroadcastReceiver;
	private AppManager myAppManager;
	
	/**
	 * Non-null and showing only between starting the data load and the end of the duplicate
	 * search; FindDuplicatesBroadcastReceiver reads this to decide whether a broadcast belongs to
	 * this screen.
	 */
	private ProgressDialog mProgressDialog;
	
	//this is the array from which listview will be updated
	private ArrayList<DCDicKeyAndItsArray> finalDuplicateContactsArray = new ArrayList<DCDicKeyAndItsArray>();;
	
	
	private static final String PREVIEW_MERGE_DIALOG_TAG = "previewMergeDialog";
	/**
	 * Handed by reference to each PreviewMergeDialog, so the dialog and this fragment work on the
	 * same list object.
	 */
	private ArrayList<PreviewMergeContactsData> previewMergeContactsDataArray = new ArrayList<PreviewMergeContactsData>();
	
	public FindAndMergeDuplicateContactsFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.activity_find_and_merge_duplicate_contacts, container, false);
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// One receiver instance is registered for both actions; onReceive tells them apart by the
		// intent's action string.
		IntentFilter completeContactDataAlongWithAccountInfoIntentFilter = new IntentFilter("com.peldalix.picontacts.comcondataccinfo");
		IntentFilter findDuplicatesActionCompleteIntentFilter = new IntentFilter("com.peldalix.picontacts.finddupacbc");
		
		findDuplicatesBroadcastReceiver = new FindDuplicatesBroadcastReceiver();
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(findDuplicatesBroadcastReceiver, completeContactDataAlongWithAccountInfoIntentFilter);
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(findDuplicatesBroadcastReceiver, findDuplicatesActionCompleteIntentFilter);
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with onCreate, which registers the receiver once, so a search that ends while
        // the screen is away still closes its progress dialog.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(findDuplicatesBroadcastReceiver);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.potential_duplicates));
		
		myAppManager = AppManager.getInstance();
		
		// Resets shared AppManager state before each new search, so values left over from an
		// earlier run on this screen are not reused.
		AppManager.FINDING_DUPLICATES_FIRST_TIME = true;
		myAppManager.isDupContsGroupCompleteDataLoaded.clear();
		//show preferences dialog if it is enabled
		SharedPreferences settings = getActivity().getSharedPreferences("findDupPref", Context.MODE_PRIVATE);
		boolean findDupPreDialogShow = settings.getBoolean("findDupPreDialogShow", true);
		// The "findDupPref" file and its findDupPreDialogShow key are the ones
		// FindDuplicatesPreferencesDialog writes; an unset key counts as true, so the dialog shows
		// on first use.
		if(findDupPreDialogShow){
			showFindDuplicatePreferenceScreen();
		}
		else{
			//otherwise start loading at once, with its progress dialog
			startCompleteContactDataAlongWithAccountInfoService();
		}
	    
	    dupContsListView = (ListView) getActivity().findViewById(R.id.afmdc_potential_duplicates_list_view);
	    
		//set-up adapter
		potentialDupListViewAdapter = new PotentialDuplicatesListViewAdapter(getActivity());
		dupContsListView.setAdapter(potentialDupListViewAdapter);
		
		// Set the item click listener
		dupContsListView.setOnItemClickListener(listItemListener);
		//set empty view
		TextView emptyTextView = (TextView) getActivity().findViewById(R.id.afmdc_empty_textview); 
		// The empty view appears whenever the adapter has no rows, including before the first
		// search finishes.
		dupContsListView.setEmptyView(emptyTextView);
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds the list from AppManager's current groups whenever the detail screen returns,
		// whatever its result code.
		if(requestCode == POTENTIAL_DUPLICATES_DETAIL_SCREEN_REQUEST_CODE){
			reloadListViewData();
		}
    }
	
	
	private class FindDuplicatesBroadcastReceiver extends BroadcastReceiver{
		 public FindDuplicatesBroadcastReceiver(){
			super();
		}
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 // Only the search that this screen started and still waits for is taken up: the detail
			 // screen's loads send the same action while it is away.
			 if(mProgressDialog == null || !mProgressDialog.isShowing()){
				 return;
			 }
			 // First stage done: the contact data is loaded, so the duplicate search can start.
			 if(intent.getAction().equals("com.peldalix.picontacts.comcondataccinfo")){
				 getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							completeContactDataAlongWithAccountInfoLoadingComplete();
						}
								
					});
			 }
			 else if(intent.getAction().equals("com.peldalix.picontacts.finddupacbc")){
				 getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findDuplicatesActionComplete();
						}
						
					});
			 }
	     }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.find_and_merge_duplicate_contacts, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()){
	        case R.id.famdc_action_find_duplicate_options:
	        	showFindDuplicatePreferenceScreen();
	        	break;
        	default:
        		returnVal = super.onOptionsItemSelected(item);
        		break;
        }
        return returnVal;
    }
	
	/**
	 * The progress dialog is shown before the service starts, so it is already showing when the
	 * completion broadcast arrives and the receiver accepts it.
	 */
	private void startCompleteContactDataAlongWithAccountInfoService(){
		showProgressDialog(getString(R.string.loading_data));

		Intent mContactDataLoadingServiceIntent = new Intent(getActivity(), OnlyFindDuplicatesRelevantContactDataService.class);
		getActivity().startService(mContactDataLoadingServiceIntent);
	}
	
	
	/**
	 * Keeps the same dialog open and only swaps its message, so the receiver still accepts the
	 * final broadcast from FindDuplicatesService.
	 */
	private void completeContactDataAlongWithAccountInfoLoadingComplete(){
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.setMessage(getString(R.string.finding_duplicates));
		}
		startFindingDuplicatesService();
	}
	
	private void showFindDuplicatePreferenceScreen(){	
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FindDuplicatesPreferencesDialog findDuplicatesPreferencesDialog = new FindDuplicatesPreferencesDialog();
		findDuplicatesPreferencesDialog.show(fm, FIND_DUP_PREF_DIALOG_TAG);
	}
	
	/**
	 * Same signature as FindDuplicatesPreferencesDialog's listener callback; it begins the
	 * two-stage load and search.
	 */
	public void onFinishFindDuplicatesPreferencesDialog(){
		startCompleteContactDataAlongWithAccountInfoService();
	}
	
	private void startFindingDuplicatesService(){
		Intent mFindDuplicatesServiceIntent = new Intent(getActivity(), FindDuplicatesService.class);
		getActivity().startService(mFindDuplicatesServiceIntent);
	}
	
	private void findDuplicatesActionComplete(){
		// Reached only through the receiver, which has already checked that mProgressDialog exists
		// and is showing.
		dismissProgressDialog();
		reloadListViewData();		
	}
	
	private AdapterView.OnItemClickListener listItemListener  = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// position is used directly as an index into finalDuplicateContactsArray, so the rows
			// must follow that list's order.
			DCDicKeyAndItsArray dcDicKeyAndItsArr = finalDuplicateContactsArray.get(position);

			ArrayList<Integer> indexesArray = dcDicKeyAndItsArr.dupContactsIndexesColl;
			// The Integer list is copied into an int[] because that is the form passed as the
			// "pdcindexes" extra; for example, [4, 9] becomes {4, 9}.
			int[] contactDuplicatesIndexes = new int[indexesArray.size()];
			for(int i = 0; i < indexesArray.size(); i++){
				int dupIndex = indexesArray.get(i);
				contactDuplicatesIndexes[i] = dupIndex;
			}
			
			Intent newIntent = new Intent(getActivity(), PotentialDuplicatesDetailScreen.class);
			newIntent.putExtra("dupcondickey", dcDicKeyAndItsArr.index.intValue());
			newIntent.putExtra("pdcindexes", contactDuplicatesIndexes);
			
			startActivityForResult(newIntent, POTENTIAL_DUPLICATES_DETAIL_SCREEN_REQUEST_CODE);
		}
	};

	private void showProgressDialog(String message){
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(0);//or ProgressDialog.STYLE_SPINNER;
		mProgressDialog.setMessage(message);
		// Not cancelable: if the user could dismiss it, the receiver would see no showing dialog
		// and drop the completion broadcasts.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
	}
	
	private void dismissProgressDialog(){
		mProgressDialog.dismiss();
	}
	
	
	void reloadListViewData(){
		// Cleared first so that repeated reloads rebuild the list from scratch instead of adding
		// rows twice.
		finalDuplicateContactsArray.clear();
		
		for (Map.Entry<Integer, HashSet<Integer>> myMapEntry :
			 myAppManager.duplicateContactsIndexes.entrySet()) {
			
			Integer index = myMapEntry.getKey();
			HashSet<Integer> indexSet = myMapEntry.getValue();
			//Dont get confused about this. i am checking for indexSet > 1, but the item added in it atleast one time and it should contain atleast two instances
			//then it is a duplicate. 
			if(indexSet.size() > 1){
				DCDicKeyAndItsArray dcDicKeyAndItsArr = new DCDicKeyAndItsArray();
				dcDicKeyAndItsArr.index = index;
				// Copies the set, so the row's index order is the HashSet's iteration order and
				// later changes to the set do not reach the row.
				dcDicKeyAndItsArr.dupContactsIndexesColl = new ArrayList<Integer>(indexSet);
				
				finalDuplicateContactsArray.add(dcDicKeyAndItsArr);
			}
		}
		//sort by display name, contacts without a display name go last
		Collections.sort(finalDuplicateContactsArray, new Comparator<DCDicKeyAndItsArray>() {
        	@Override
        	public int compare(DCDicKeyAndItsArray lhs, DCDicKeyAndItsArray rhs) {
        		int returnVal = 0;
        		// Each row's key is an index into completeContactDataAlongWithAccountInfoArray,
        		// which supplies the display name to sort on.
        		ContactData lhsContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(lhs.index);
        		ContactData rhsContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(rhs.index);
        		if(lhsContactData.structuredNameObj.displayName != null && rhsContactData.structuredNameObj.displayName != null){
        			// Case-insensitive, so "bob" sorts after "Alice"; two rows whose names are
        			// both null compare as equal.
        			returnVal = lhsContactData.structuredNameObj.displayName.compareToIgnoreCase(rhsContactData.structuredNameObj.displayName);
        		}
        		else if(lhsContactData.structuredNameObj.displayName != null || rhsContactData.structuredNameObj.displayName != null){
        			if(lhsContactData.structuredNameObj.displayName == null){
        				// A null name on the left returns 1, so for example (null, "Ann") places
        				// the unnamed row after "Ann".
        				returnVal = 1;
        			}else if(rhsContactData.structuredNameObj.displayName == null){
        				returnVal = -1;
        			}
        		}
        		return returnVal;
        	}
        });
		
		potentialDupListViewAdapter.updateAdapterData(finalDuplicateContactsArray);
	}
	
	void showPreviewMergeDialog(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		PreviewMergeDialog previewMergeDialog = new PreviewMergeDialog();
		// Assigned before show() so the dialog has its data when it builds its views.
		previewMergeDialog.previewMergeContactsDataArray = previewMergeContactsDataArray;
		previewMergeDialog.show(fm, PREVIEW_MERGE_DIALOG_TAG);
	}
	
	class PreviewMergeContactsData{
		/**
		 * Identifies which group this preview entry belongs to.
		 */
		Integer headerIndex;
		ContactDetails targetPersonContactObj = new ContactDetails();
		//as every target should be mapped with a source, so we will be having atleast one contact in it
		ArrayList<Long> srcRawContactIdsArr = new ArrayList<Long>();
	}
	
	//for each group of duplicate contacts - whether it will be merged and which contact is the target
	class InfoAboutMergingCandidates{
		/**
		 * Defaults mean a group is not merged unless set otherwise, and that its first contact
		 * (slot 0) is the target.
		 */
		boolean mergeTheseDuplicateContacts = false;
		//the item which will be target. we will be merging contacts to one of the contact and that contact will be called target.
		Integer targetContactIndex = 0;
	}
}
