/*
 * Lets the user pick contacts from the source account shown by the host MainActivity and move them
 * to another account chosen in a spinner. Contacts come from the shared AppManager list, or from
 * the activity's filtered list while search mode is on. Checkbox clicks and the select-all button
 * keep each contact's selected flag and selectedContactsContactIDsHM in step. The move button
 * checks the choice and opens a confirmation dialog, and confirming starts
 * MoveContactDataToDestinationAccountService with the selected IDs. Local broadcasts from that
 * work then advance and finally dismiss a progress dialog and reload the source account.
 */
package com.peldalix.picontacts.movecontacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.helper.GenericDialogFragment;
import com.peldalix.picontacts.loader.LoaderToLoadAllGroups;
import com.peldalix.picontacts.localcontacts.LocalContactsDetailsActivity;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.main.MainActivity;
import com.peldalix.picontacts.model.AccountNameAndType;
import com.peldalix.picontacts.model.ContactNameAndImage;
import com.peldalix.picontacts.model.ContactsGroupLoaderData;
import com.peldalix.picontacts.service.MoveContactDataToDestinationAccountService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the groups loader listener and as MainActivity's action-bar listener; the activity
 * drives list reloads through the four notify callbacks, and the two groups callbacks are left
 * empty.
 */
public class MoveContactsFragment extends Fragment implements LoaderToLoadAllGroups.GroupsDataLoaderListener,
		MainActivity.ActionBarFragmentListener {

	private final static String TAG = "MoveContactsActivity";
	/**
	 * Joins a type label to an account name in the destination spinner, and the move button splits
	 * on it again; "Google: " + name splits back into two parts.
	 */
	private final static String SEPERATOR = ": ";

	/**
	 * Set in onAttach; read for search state, the source-account spinner and reloads, so the host
	 * must be a MainActivity.
	 */
	private MainActivity myAttachedActivity;
	
	/**
	 * Filled from AccountManager in onActivityCreated; it must be set before
	 * initAndLoadAccountsAndGroupsNames reads it.
	 */
	Account[] allOnlineAccounts;

	// Views.
	private ListView contactsListView;
	private Button selectContactsButton;
	private TextView emptyTextView;
	private ProgressBar emptyProgressBar;
	private Spinner moveToSpinner;
	private ProgressDialog moveContactsProgressDailog;

	// Adapters.
	private ContactDataAdapter mContactDataAdapter;
	/**
	 * Reads labels from objectsMoveToAdapterArr, so the spinner position also indexes
	 * objectsMoveToArr.
	 */
	private CustomSpinnerAdapter myMoveToSpinnerAdapter;

	// Broadcast receiver.
	private MoveContactsProgressBroadcastReceiver mMoveContactsProgressBroadcastReceiver;

	// Listeners.

	// OnItemClick
	private AdapterView.OnItemClickListener myContactsListViewItemClickListerner = new AdapterView.OnItemClickListener() {

		// Resolves the tapped row against the same list the adapter shows, so the position is
		// valid for the filtered list in search mode and for the full list otherwise.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			ContactNameAndImage myContactNameAndImg;

			if (myAttachedActivity.isSearchModeEnabled) {
				myContactNameAndImg = myAttachedActivity.filteredContactNameAndImageArray.get(position);

			} else {
				myContactNameAndImg = myAppManager.mContactNameAndImageArray.get(position);

			}
            
			Intent intent = new Intent(getActivity(), LocalContactsDetailsActivity.class);
			intent.putExtra("parentActivityId", AppManager.MoveContactsActivity);

			// A SIM contact has no lookup key or contact ID, so it is passed by name and first
			// phone number; other contacts are passed by lookup key and ID.
			if (myContactNameAndImg.isSIMContact) {
				intent.putExtra("isSimContact", true);
				intent.putExtra("sim_name", myContactNameAndImg.getOriginalName());

				// Only sends a number when one exists, avoiding get(0) on an empty list.
				if (myContactNameAndImg.phoneNumbersArr.size() != 0) {
					intent.putExtra("sim_number", myContactNameAndImg.phoneNumbersArr.get(0));
				}
			} else {
				intent.putExtra("isSimContact", false);

				String lookupKey = myContactNameAndImg.lookupKey;
				long contactId = myContactNameAndImg.contactID;
				intent.putExtra("lookupkey", lookupKey);
				intent.putExtra("contactID", contactId);
			}

			// Request code 7 is never checked; onActivityResult reloads on any return while the
			// SIM account is selected.
			startActivityForResult(intent, 7);
		}
	};

	/**
	 * Select-all toggles by comparing the button's own label, so the label is the only state for
	 * which action comes next.
	 */
	private View.OnClickListener mSelectButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Does nothing while no contacts are loaded, so the label does not flip on an empty
			// list.
			if(myAppManager.mContactNameAndImageArray.size()!=0){
				
			if (selectContactsButton.getText().toString().equals(getString(R.string.select_all))) {

				// Select all contacts.

				selectContactsButton.setText(getString(R.string.clear_all));

				boolean selected = true;
				// Walks the full list, not the filtered one, so select-all covers every loaded
				// contact even during a search; the map is keyed by ID, so repeats collapse into
				// one entry.
				for (ContactNameAndImage myContactNameAndImg : myAppManager.mContactNameAndImageArray) {
					myContactNameAndImg.selected = selected;
					
					// Put the selected contactID in the HashMap selectedContactsContactIDsHM.
                    selectedContactsContactIDsHM.put(myContactNameAndImg.contactID, myContactNameAndImg.contactID);
				}
				
			} else {

				// Clear all selections.
				selectContactsButton.setText(getString(R.string.select_all));

				boolean selected = false;
				
				// Emptying the map keeps it matched to the cleared flags; without this, a later
				// move would still carry the old IDs.
				selectedContactsContactIDsHM.clear(); // We have to clear all the contactIDs present here.

				for (ContactNameAndImage myContactNameAndImg : myAppManager.mContactNameAndImageArray) {
					myContactNameAndImg.selected = selected;
				}
			}
			
			// The flags changed outside any row view, so rows must rebind to redraw their
			// checkboxes.
			mContactDataAdapter.notifyDataSetChanged();
		}
		}
	};

	/**
	 * Blocks a move whose source and destination are the same account, and a move with nothing
	 * selected, before asking for confirmation.
	 */
	View.OnClickListener moveContactsButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(myAttachedActivity.onlyAccountsArr.size()!= 0 && objectsMoveToArr.size()!= 0){
			// Getting the to and from account name and types.

			String[] seperatedAccNameAndType = moveToSpinner.getSelectedItem().toString().split(SEPERATOR);

			String moveToAccountName, moveToAccountType;
			if (seperatedAccNameAndType.length == 2) {
				moveToAccountName = seperatedAccNameAndType[1];
				moveToAccountType = seperatedAccNameAndType[0].toLowerCase();
			} else {
				moveToAccountName = seperatedAccNameAndType[0];
				moveToAccountType = seperatedAccNameAndType[0];
			}

			AccountNameAndType accountNameAndType = (AccountNameAndType) myAttachedActivity.allAccountsSpinner
					.getSelectedItem();

			String moveFromAccountName = accountNameAndType.accountName;
			String moveFromAccountType;

			// Cuts the source type to the same short form as the destination label, so
			// "com.google" becomes "google" and "SIM Contacts" stays as it is.
			String[] accountTypeArr = accountNameAndType.accountType.split("\\.");
			if (accountTypeArr.length >= 2) {
				moveFromAccountType = accountTypeArr[1].toLowerCase();
			} else {
				moveFromAccountType = accountTypeArr[0];
			}

			// Check whether moveFromAccount different from moveToAccount and then move contacts.

			if (moveToAccountName.equals(moveFromAccountName) && moveToAccountType.equals(moveFromAccountType)) {

				// Show a toast.
				Toast.makeText(getActivity(),
						getString(R.string.please_choose_diff_account_for_src_and_dest), Toast.LENGTH_SHORT).show();

			} else {

				// The map's size is the selection count shown in the confirmation message.
				if (selectedContactsContactIDsHM.size() == 0) {
					
					// Show a Toast.
					Toast.makeText(getActivity(), getString(R.string.please_select_atleast_one_contact),
							Toast.LENGTH_SHORT).show();
					
				} else {
					
					int posMoveTo = moveToSpinner.getSelectedItemPosition();
					int posMoveFrom = myAttachedActivity.allAccountsSpinner.getSelectedItemPosition();
					
					// instanceof on these typed lists passes for any non-null element. The source
					// position indexes onlyAccountsArr, so that list must keep
					// allAccountsSpinner's order.
					if(posMoveTo != -1 && objectsMoveToArr.get(posMoveTo) instanceof AccountNameAndType){
						if(posMoveFrom != -1 && myAttachedActivity.onlyAccountsArr.get(posMoveFrom) instanceof AccountNameAndType){
							AccountNameAndType accountTo = objectsMoveToArr.get(posMoveTo);
							AccountNameAndType accountFrom = myAttachedActivity.onlyAccountsArr.get(posMoveFrom);
							
							// Nothing is moved here; the move starts only when
							// onConfirmButtonClickDialog gets the confirmation dialog's ID.
							showConfirmationDialogBeforeMovingContacts(selectedContactsContactIDsHM.size(), 
									accountFrom.accountName, accountTo.accountName);
						}
					}
					
				}
				
			}
		 }	
		}
	};

	// ArrayLists.
	private ArrayList<AccountNameAndType> objectsMoveToArr = new ArrayList<AccountNameAndType>();
	/**
	 * Spinner labels, appended in step with objectsMoveToArr so one index refers to the same
	 * account in both. selectedContactsContactIDsHM below uses each ID as both key and value, so
	 * it works as a set.
	 */
	private ArrayList<String> objectsMoveToAdapterArr = new ArrayList<String>();
	// Contact IDs of the selected contacts.
	private HashMap<Long, Long> selectedContactsContactIDsHM = new HashMap<Long, Long>();

	// Manager.     
	private AppManager myAppManager = AppManager.getInstance();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails with a ClassCastException if the host is not a MainActivity.
		myAttachedActivity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			// Built in code with no attributes; the child views are looked up later in
			// onActivityCreated.
			MoveContactsKeyboardDetectorLayout moveContactsKeyboardDetectorLayout = new MoveContactsKeyboardDetectorLayout(getActivity(), null);
			
            return moveContactsKeyboardDetectorLayout;
		}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views are found through the activity, which works only once this fragment's view is in
		// the activity's hierarchy.
		selectContactsButton = (Button)getActivity().findViewById(R.id.amcba_select_all_button);
		selectContactsButton.setOnClickListener(mSelectButtonListener);
		
		Button moveContactsButton = (Button)getActivity().findViewById(R.id.amcba_move_contacts_button);
		moveContactsButton.setOnClickListener(moveContactsButtonListener);
		
		AccountManager myAccountManager = AccountManager.get(getActivity());

		// Returns accounts of every type; only "com.google" ones are kept as destinations.
		allOnlineAccounts =	myAccountManager.getAccounts();
		
		// Initializing and populating objectsMoveToArr, myMoveToSpinnerAdapter and moveToSpinner with accounts and groups names.
		initAndLoadAccountsAndGroupsNames();
		
		// Initializing contactsListView, the empty views and mContactDataAdapter, and setting it as adapter of contactsListView.
		initAndLoadAccountContacts();
		
				// Example: no accounts shows "no account"; one Google account shows the
				// single-account message; a lone non-Google account finds no Google account in the
				// loop; two or more with any Google account load the activity's saved source
				// spinner position.
				if (allOnlineAccounts.length == 0) {
					// Show a dialog about "No accounts are added".
							showNoAccountDialog(getString(R.string.no_account_is_added));
				} else {
					if (allOnlineAccounts.length == 1) {
						if (allOnlineAccounts[0].type.equals("com.google")) {
							showNoAccountDialog(getString(R.string.single_google_account));
						} else {
							boolean anyGoogleAccountPresent = false;
							for (Account myAccount : allOnlineAccounts) {
								if (myAccount.type.equals("com.google")) {
									anyGoogleAccountPresent = true;
									break;
								}
							}

							if (anyGoogleAccountPresent) {							
								
								// Loads the contacts of the source account at the activity's saved
								// spinner position into the shared list this adapter shows.
								myAttachedActivity.loadDataAtAccountSpinnerPosition(myAttachedActivity.accountSpinnerPos);
								
							} else {
								showNoAccountDialog(getString(R.string.no_google_account));
							}
						}
					} else {
						boolean anyGoogleAccountPresent = false;

						for (Account myAccount : allOnlineAccounts) {
							if (myAccount.type.equals("com.google")) {
								anyGoogleAccountPresent = true;
								break;
							}
						}
						if (anyGoogleAccountPresent) {
							
							myAttachedActivity.loadDataAtAccountSpinnerPosition(myAttachedActivity.accountSpinnerPos);
							
						} else {
							showNoAccountDialog(getString(R.string.no_google_account));
						}
					}
				}
	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// One receiver instance handles both actions. It is registered here and unregistered in
		// onDestroy, so broadcasts sent while the screen is away still reach it.
		IntentFilter moveContactsProgressIntentFilter = new IntentFilter(
				"com.peldalix.picontacts.movecontacts");
		IntentFilter dismissMoveContactsProgressDialogIntentFilter = new IntentFilter(
				"com.peldalix.picontacts.dismissmovectspd");

		mMoveContactsProgressBroadcastReceiver = new MoveContactsProgressBroadcastReceiver();

		// The one receiver is registered for both filters, so the single unregister in onDestroy
		// removes it from both.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMoveContactsProgressBroadcastReceiver,
				moveContactsProgressIntentFilter);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMoveContactsProgressBroadcastReceiver,
				dismissMoveContactsProgressDialogIntentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMoveContactsProgressBroadcastReceiver);
	}
	
	/**
	 * Only calls super; receivers stay registered until onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Reloads only when the current account is the SIM one by both name and type; the request and
	 * result codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		
		if (myAppManager.currentSelectedAccount != null) {
			if (myAppManager.currentSelectedAccount.accountName.equals("SIM Contacts")) {
				if (myAppManager.currentSelectedAccount.accountType
						.equals("SIM Contacts")) {
					
					myAttachedActivity.loadDataAtAccountSpinnerPosition(myAttachedActivity.allAccountsSpinner.getSelectedItemPosition());
					
				}
			}
		}
	}

	/**
	 * Only Google accounts become destinations, labelled like "Google: " + name, and "SIM
	 * Contacts" is appended last to both lists, so the spinner has at least one entry.
	 */
	private void initAndLoadAccountsAndGroupsNames() {

		for (Account myAccount : allOnlineAccounts) {
			
			if (myAccount.type.equals("com.google")) {

				AccountNameAndType myAccountNameAndType = new AccountNameAndType();

				myAccountNameAndType.accountName = myAccount.name;
				myAccountNameAndType.accountType = myAccount.type;

				objectsMoveToArr.add(myAccountNameAndType);

				String strVal = null;
				String[] accountTypeArr = myAccount.type.split("\\.");

				if (accountTypeArr.length >= 2) {
					// Takes the part after the first dot, so "com.google" gives the label prefix
					// "Google: ".
					strVal = toCapitalizeAndAppendColon(accountTypeArr[1]) + myAccount.name;
				} else {
					strVal = toCapitalizeAndAppendColon(accountTypeArr[0]) + myAccount.name;
				}

				objectsMoveToAdapterArr.add(strVal);
			}
		}

		objectsMoveToAdapterArr.add("SIM Contacts");

		AccountNameAndType myAccountNameAndType = new AccountNameAndType();
		myAccountNameAndType.accountName = "SIM Contacts";
		myAccountNameAndType.accountType = "SIM Contacts";
		objectsMoveToArr.add(myAccountNameAndType);

		moveToSpinner = (Spinner)getActivity().findViewById(R.id.move_to_spinner);
		
		// Calling the custom adapter for Spinner.
	    myMoveToSpinnerAdapter = new CustomSpinnerAdapter();
		moveToSpinner.setAdapter(myMoveToSpinnerAdapter);
		
		
	}

	private void initAndLoadAccountContacts() {

		contactsListView = (ListView)getActivity().findViewById(R.id.amcba_contacts_listview);
		contactsListView.setOnItemClickListener(myContactsListViewItemClickListerner);
		
		emptyTextView = (TextView)getActivity().findViewById(R.id.amcba_empty_textview);
		emptyProgressBar = (ProgressBar)getActivity().findViewById(R.id.amcba_empty_progressbar);

		mContactDataAdapter = new ContactDataAdapter();
		
		contactsListView.setAdapter(mContactDataAdapter);

	}

	/**
	 * Clears the shared contact list so the progress bar shows as the empty view while new data
	 * loads; the activity and any other reader of AppManager see the list empty too.
	 */
	private void setProgressBarAsListViewEmptyView() {

		emptyTextView.setVisibility(View.GONE);
	   emptyProgressBar.setVisibility(View.VISIBLE);
	   
	   contactsListView.setEmptyView(emptyProgressBar);
	   
	   myAppManager.mContactNameAndImageArray.clear();
	   
	   mContactDataAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Switches the empty view to the text once loading has finished, so an empty account shows a
	 * message instead of a spinner.
	 */
	private void setTextViewAsListViewEmptyView() {

		emptyProgressBar.setVisibility(View.GONE);
		emptyTextView.setVisibility(View.VISIBLE);
		
		contactsListView.setEmptyView(emptyTextView);
	}

	/**
	 * Not cancelable, and its maximum is the number of contact IDs sent to the service; the field
	 * is what the progress and dismiss helpers act on.
	 */
	private void showProgressDialog(String message, int startingProgressValue, int maxProgressValue) {

		moveContactsProgressDailog = new ProgressDialog(getActivity());
		moveContactsProgressDailog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		moveContactsProgressDailog.setMessage(message);
		moveContactsProgressDailog.setCancelable(false);
		moveContactsProgressDailog.setProgress(startingProgressValue);
		moveContactsProgressDailog.setMax(maxProgressValue);
		moveContactsProgressDailog.show();

	}

	/**
	 * Needs showProgressDialog to have run first, since it writes to that stored dialog.
	 */
	private void setProgressofMovingContactsProgressDailog(int progress) {

		moveContactsProgressDailog.setProgress(progress);
	}

	/**
	 * Needs showProgressDialog to have run first; it dismisses the dialog stored there.
	 */
	private void dismissMoveContactsProgressDailog() {

		moveContactsProgressDailog.dismiss();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.move_contacts_between_accounts, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Required by GroupsDataLoaderListener; this screen uses no group data.
	 */
	@Override
	public void groupsDataLoadCompleted(HashMap<String, ArrayList<ContactsGroupLoaderData>> groupsDataHM) {
		
	}

	@Override
	public void onLoaderReset() {
		
	}

	/**
	 * Example: "google" gives "Google: ", "x" gives "X: ", and an empty string is returned with no
	 * separator.
	 */
	private String toCapitalizeAndAppendColon(String str) {

		if (str.length() > 1) {
			str = str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase() + SEPERATOR;
		} else if (str.length() == 1) {
			str = str.substring(0, 1).toUpperCase() + SEPERATOR;
		}

		return str;
	}

	/**
	 * The bundle keys are read by GenericDialogFragment; the negative title is null and the dialog
	 * ID tells the confirm callback which dialog this was.
	 */
	private void showNoAccountDialog(String message) {

		Bundle dialogArgs = new Bundle();
		dialogArgs.putInt("dialogid", AppManager.MOVE_CONTACTS_NO_ACCOUNT_DIALOG_ID);
		dialogArgs.putString("message", message);
		dialogArgs.putString("title", getString(R.string.alert));
		dialogArgs.putString("positiveButtonTitle",getString(R.string.ok));
		dialogArgs.putString("negativeButtonTitle", null);

		GenericDialogFragment myNoAccountFragment = new GenericDialogFragment();
		myNoAccountFragment.setArguments(dialogArgs);

		final FragmentManager fm = getActivity().getSupportFragmentManager();
		myNoAccountFragment.show(fm, "fragment_no_account_added");
	}

	/**
	 * Joins the text pieces directly, such as the prompt, then 3, then the "from" text and the
	 * account name, so any spacing must come from the string resources.
	 */
	private void showConfirmationDialogBeforeMovingContacts(int totalContacts, String accountFrom, String accountTo) {

		Bundle dialogArgs = new Bundle();

		String message = getString(R.string.please_confirm_that_you_want_to_move) +totalContacts+ getString(R.string.contacts_from)
				+accountFrom+ getString(R.string.to_account) +accountTo;

		dialogArgs.putInt("dialogid", AppManager.MOVE_CONTACTS_CONFIRMATION_DIALOG_ID);
		dialogArgs.putString("message", message);
		dialogArgs.putString("title", null);
		dialogArgs.putString("positiveButtonTitle", getString(R.string.ok));
		dialogArgs.putString("negativeButtonTitle", getString(R.string.cancel));

		GenericDialogFragment myConfirmationFragment = new GenericDialogFragment();
		myConfirmationFragment.setArguments(dialogArgs);

		final FragmentManager fm = getActivity().getSupportFragmentManager();
		myConfirmationFragment.show(fm, "fragment_move_contacts_confirmation");

	}
	
	/**
	 * Acts only on the confirmation dialog's ID; the no-account dialog's OK button reaches here
	 * and does nothing.
	 */
	public void onConfirmButtonClickDialog(int id) {
		
		if(id == AppManager.MOVE_CONTACTS_CONFIRMATION_DIALOG_ID){
			
			startMovingContactFromSrcAccountToDestinationAccount();
			
		}
	}
	
	private void startMovingContactFromSrcAccountToDestinationAccount() {
		
		// Reads the destination spinner again at confirm time, so a change made while the dialog
		// was open is what gets used.
		int posMoveTo = moveToSpinner.getSelectedItemPosition();
		
		if(posMoveTo != -1 && objectsMoveToArr.get(posMoveTo) instanceof AccountNameAndType){
			
			AccountNameAndType myAccount = objectsMoveToArr.get(posMoveTo);
			
			// Converting HashMap of contactIDs to long[] array.
            long[] contactIDsArray = new long[selectedContactsContactIDsHM.size()];
            // Copies the IDs into a long[] in HashMap order, not list order; its length is the
            // progress maximum.
            int index=0;
            for(long contactID : selectedContactsContactIDsHM.values()){
            	contactIDsArray[index] = contactID;
            	index++;
            }
            
            // Starting MoveContactDataToDestinationAccountService to move all the contacts with 
            // these contact IDs to the other account. 
            
            Intent mServiceIntent = new Intent(getActivity(), MoveContactDataToDestinationAccountService.class);
            // The service gets the full account type ("com.google" or "SIM Contacts"), not the
            // short form used in the same-account check; the extra keys must match what the
            // service reads.
            mServiceIntent.putExtra("mctan", myAccount.accountName);
            mServiceIntent.putExtra("mctat", myAccount.accountType);
            mServiceIntent.putExtra("mcrcik", contactIDsArray);
            getActivity().startService(mServiceIntent);
            
            showProgressDialog(getString(R.string.moving_contacts), 0, contactIDsArray.length);
			
		}

	}
	
	@Override
	public void notifyAdapterDataSetChanged() {
		mContactDataAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyToSetTextViewAsListViewEmptyView() {
		setTextViewAsListViewEmptyView();
	}

	@Override
	public void notifyToSetProgressBarAsListViewEmptyView() {
		
		// Clears the selection before a reload, since the shared list, and each contact's selected
		// flag with it, is about to be emptied.
		selectedContactsContactIDsHM.clear(); // Clearing the selected contact IDs.
		setProgressBarAsListViewEmptyView();
	}

	@Override
	public void notifyAdapterDataSetInvalidated() {
		mContactDataAdapter.notifyDataSetInvalidated();
	}
	
	// Inner Class.
	private class ContactDataAdapter extends BaseAdapter {
		/**
		 * Counts the filtered list in search mode and the full list otherwise, matching getItem
		 * and the click handlers.
		 */
		@Override
		public int getCount() {
			return myAttachedActivity.isSearchModeEnabled ? myAttachedActivity.filteredContactNameAndImageArray.size()
					: myAppManager.mContactNameAndImageArray.size();
		}

		@Override
		public Object getItem(int position) {
			return myAttachedActivity.isSearchModeEnabled ? myAttachedActivity.filteredContactNameAndImageArray
					.get(position) : myAppManager.mContactNameAndImageArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the ID, so IDs follow the current list and are not contact
			// IDs.
			return position;
		}

		/**
		 * Uses the holder pattern: a row is inflated and its checkbox listener attached once, then
		 * reused rows only rebind their data.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ContactNameAndImage myContNameAndImg = (ContactNameAndImage) getItem(position);
			ContactDataHolder holder;

			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.left_imageview_main_title_right_checkbox, parent, false);
				holder = new ContactDataHolder();
				holder.profileImage = (ImageView) convertView.findViewById(R.id.limtrc_image_iv);
				holder.contactName = (TextView) convertView.findViewById(R.id.limtrc_maintitle_tv);
				holder.selectCB = (CheckBox) convertView.findViewById(R.id.limtrc_checkbox_select);
				holder.selectCB.setContentDescription(getString(R.string.select_contact_to_move_to_another_account));

				holder.selectCB.setOnClickListener(mContactCBClickListener);
				convertView.setTag(holder);
			} else {
				holder = (ContactDataHolder) convertView.getTag();
			}

			if (myContNameAndImg.thumbnail != null) {
				holder.profileImage.setImageBitmap(myContNameAndImg.thumbnail);
			} else {
				holder.profileImage.setImageResource(R.drawable.no_person);
			}

			if (myContNameAndImg.getName() != null) {
				// Highlights the first case-insensitive match; for name "Anna" and search "nn",
				// spanStart is 1 and the span covers 1 to 3 in yellow.
				if (myAttachedActivity.searchedText != null) {
					int spanStart = myContNameAndImg.getName().toLowerCase()
							.indexOf(myAttachedActivity.searchedText.toLowerCase());
					if (spanStart != -1) {
						Spannable nameSpan = new SpannableString(myContNameAndImg.getName());
						nameSpan.setSpan(new ForegroundColorSpan(Color.YELLOW), spanStart,
								spanStart + myAttachedActivity.searchedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						holder.contactName.setText(nameSpan);
					} else {
						holder.contactName.setText(myContNameAndImg.getName());
					}
				} else {
					holder.contactName.setText(myContNameAndImg.getName());
				}

			} else {
				// With no name, shows the first email address, or "(No name)" when there is none.
				if (myContNameAndImg.emailAddressArr.size() != 0) {
					String emailAddress = myContNameAndImg.emailAddressArr.get(0);
					holder.contactName.setText(emailAddress);
				} else {
					holder.contactName.setText("(No name)");
				}
			}

			// Set on every bind because recycled rows would otherwise show another contact's check
			// state.
			holder.selectCB.setChecked(myContNameAndImg.selected);

			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views in its tag so getView skips findViewById on reused rows.
	 */
	private static class ContactDataHolder {
		public ImageView profileImage;
		public TextView contactName;
		public CheckBox selectCB;
	}
	
	// Inner class.
	private class CustomSpinnerAdapter extends BaseAdapter {

		/**
		 * Destination labels in the order added by initAndLoadAccountsAndGroupsNames, with "SIM
		 * Contacts" last.
		 */
		@Override
		public int getCount() {
			return objectsMoveToAdapterArr.size();
		}

		@Override
		public Object getItem(int position) {
			return objectsMoveToAdapterArr.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			
				
				if(convertView == null){
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.spinner_view_for_action_bar, parent, false);
				}
		        
				String strVal = (String) getItem(position);
				
				// Casts the inflated view, so the root of spinner_view_for_action_bar must be a
				// TextView.
				TextView t = (TextView)convertView;
				t.setText(strVal);
				return convertView;
		}

		@Override
		public View getDropDownView(int position,
				View convertView, ViewGroup parent) {

			
				
				if(convertView == null){
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.spinner_account_name_list_item, parent, false);
				}
		        
				String strVal = (String) getItem(position);
				
				// As in getView, the root of spinner_account_name_list_item must be a TextView.
				TextView t = (TextView)convertView;
				t.setText(strVal);
				return convertView;
		}
	}
	
	/**
	 * Finds the row from the checkbox's place in the list, so in search mode the item comes from
	 * the filtered list; the checkbox has already toggled itself, so only the model and the map
	 * are updated.
	 */
	private View.OnClickListener mContactCBClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			int position = contactsListView.getPositionForView(v);

			ContactNameAndImage myContNameAndImg = (ContactNameAndImage) mContactDataAdapter.getItem(position);

			myContNameAndImg.selected = !myContNameAndImg.selected;

			if (myContNameAndImg.selected) {
				
				selectedContactsContactIDsHM.put(myContNameAndImg.contactID, myContNameAndImg.contactID);

			} else {
				// Removes by the boxed ID key, undoing the put above for the same contact.
				selectedContactsContactIDsHM.remove(myContNameAndImg.contactID);

			}

		}
	};
	
	/**
	 * Handles both move actions: progress updates carry "progmoveconts", defaulting to 0, and the
	 * dismiss action ends the move.
	 */
	private class MoveContactsProgressBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.peldalix.picontacts.movecontacts")) {

				final int progress = intent.getIntExtra("progmoveconts", 0);

				// LocalBroadcastManager delivers on the main thread, so runOnUiThread runs the
				// update at once.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						setProgressofMovingContactsProgressDailog(progress);
					}
				});
			} else if (intent.getAction().equals(
					"com.peldalix.picontacts.dismissmovectspd")) {

				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						// Resets the selection and the select-all label before reloading, since
						// the reload replaces the contacts whose flags were set.
						selectedContactsContactIDsHM.clear();           // Clear the selected contact IDs.
						selectContactsButton.setText(getString(R.string.select_all));

						dismissMoveContactsProgressDailog();
						
						// Reloading the selected account
						myAttachedActivity.loadDataAtAccountSpinnerPosition(myAttachedActivity.allAccountsSpinner.getSelectedItemPosition());
						
						// Runs after the reload request, on the source account now loaded.
						myAttachedActivity.startServiceOfExcludingContactsThatHaveNoContacts();
					}
				});
			}

		}

	}

}
