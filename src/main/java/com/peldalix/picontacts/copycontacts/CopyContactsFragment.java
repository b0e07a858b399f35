/*
 * Lets the user pick contacts from the account chosen in the host activity's account spinner and
 * copy them to another Google account or to the SIM, using a background service. onActivityCreated
 * wires the buttons, builds the destination spinner from device accounts plus a SIM entry, and
 * sets the list adapter. That adapter reads either the shared AppManager list or the activity's
 * filtered list. Selection is kept both in each ContactNameAndImage.selected flag and in a map of
 * contact IDs; the map's size feeds the confirmation dialog and its values become the ID array
 * sent to the service. Local broadcasts from the copy then move and close a progress dialog and
 * show a summary.
 */
package com.peldalix.picontacts.copycontacts;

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
import com.peldalix.picontacts.service.CopyContactDataToDestinationAccountService;

import java.util.ArrayList;
import java.util.HashMap;

public class CopyContactsFragment extends Fragment implements
		LoaderToLoadAllGroups.GroupsDataLoaderListener, MainActivity.ActionBarFragmentListener {

	private static final String TAG = "CopyContactsActivity";

	private MainActivity myAttachedActivity;
	/**
	 * Filled from AccountManager in onActivityCreated, before the destination spinner is built
	 * from it; an empty array leads to the no-account dialog instead of a data load.
	 */
	Account[] allOnlineAccounts;
	private ListView contactsListView;
	private Spinner copyToSpinner;
	private TextView emptyTextView;
	private ProgressBar emptyProgressBar;
	private Button selectContactsButton;
	private ContactDataAdapter mContactDataAdapter;
	private ProgressDialog copyContactsProgressDailog;
	private CustomSpinnerAdapter myCopyToSpinnerAdapter;
	/**
	 * Created in onCreate and unregistered in onDestroy, so it lives for the whole fragment rather
	 * than only while the view exists.
	 */
	private CopyContactsProgressBroadcastReceiver mCopyContactsProgressBroadcastReceiver;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes this fragment usable only inside MainActivity, whose spinner, search
		// state and filtered list are read throughout.
		myAttachedActivity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CopyContactsKeyboardDetectorLayout copyContactsKeyboardDetectorLayout = new CopyContactsKeyboardDetectorLayout(
				getActivity(), null);

		return copyContactsKeyboardDetectorLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are found through the activity rather than the returned layout, so they must
		// already be in the activity's view hierarchy by this callback.
		selectContactsButton = (Button) getActivity().findViewById(
				R.id.accba_select_all_button);
		selectContactsButton.setOnClickListener(mSelectButtonListener);
		Button copyContactsButton = (Button) getActivity().findViewById(
				R.id.accba_copy_contacts_button);
		copyContactsButton.setOnClickListener(copyContactsButtonListener);

		AccountManager myAccountManager = AccountManager.get(getActivity());
		// The accounts must be read before initAndLoadAccountsAndGroupsNames, which iterates this
		// array to build the destination choices.
		allOnlineAccounts = myAccountManager.getAccounts();

		initAndLoadAccountsAndGroupsNames();
		// The adapter and both empty views are set up before any load is requested, because the
		// notify callbacks below dereference them.
		initAndLoadAccountContacts();
		
		if (allOnlineAccounts.length == 0) {
			showNoAccountDialog(getString(R.string.no_account_is_added));
		} else {
			// Reloads the source list at the activity's remembered spinner position, which fills
			// the shared contact list this fragment displays.
			myAttachedActivity.loadDataAtAccountSpinnerPosition(myAttachedActivity.accountSpinnerPos);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter copyContactsProgressIntentFilter = new IntentFilter(
				"com.peldalix.picontacts.copycontacts");
		IntentFilter dismissCopyContactsProgressDialogIntentFilter = new IntentFilter(
				"com.peldalix.picontacts.dismisscpyctspd");
		// One receiver handles both actions. It stays registered until onDestroy, so a copy that
		// ends while the screen is away still closes its progress dialog.
		mCopyContactsProgressBroadcastReceiver = new CopyContactsProgressBroadcastReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mCopyContactsProgressBroadcastReceiver,
				copyContactsProgressIntentFilter);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mCopyContactsProgressBroadcastReceiver,
				dismissCopyContactsProgressDialogIntentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mCopyContactsProgressBroadcastReceiver);
	}

	private class ContactsDataBroadcastReceiver extends BroadcastReceiver {

		public ContactsDataBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.peldalix.picontacts.readnameimgocba")) {
			}
		}
	}

	private class CopyContactsProgressBroadcastReceiver extends
			BroadcastReceiver {

		public CopyContactsProgressBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.peldalix.picontacts.copycontacts")) {
				// A missing extra reads as 0, which leaves the bar at its start.
				final int progress = intent
						.getIntExtra("progcpyconts", 0);
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						setProgressofCopyingContactsProgressDailog(progress);
					}
				});
			} else if (intent.getAction().equals(
					"com.peldalix.picontacts.dismisscpyctspd")) {
				// The finishing broadcast reuses the progress key to carry the count of copied
				// contacts.
				final int copied = intent
						.getIntExtra("progcpyconts", 0);
				final int skipped = intent.getIntExtra("skippcopconts", 0);
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						dismissCopyContactsProgressDailog(copied, skipped);
						// Runs only after the summary dialog has been queued, so both happen in
						// one pass on the UI thread.
						myAttachedActivity.startServiceOfExcludingContactsThatHaveNoContacts();
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the details screen lands here; the request code is not checked. The
		// source list is reloaded only when the selected source is the SIM entry.
		if (myAppManager.currentSelectedAccount != null) {
			if (myAppManager.currentSelectedAccount.accountName.equals("SIM Contacts") &&
					myAppManager.currentSelectedAccount.accountType.equals("SIM Contacts")) {
				myAttachedActivity
						.loadDataAtAccountSpinnerPosition(myAttachedActivity.allAccountsSpinner
								.getSelectedItemPosition());
			}
		}
	}

	private AdapterView.OnItemClickListener myContactsListViewItemClickListerner = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ContactNameAndImage myContactNameAndImg;

			// Must choose the same list as ContactDataAdapter.getItem, otherwise the tapped
			// position would point at a different contact.
			if (myAttachedActivity.isSearchModeEnabled) {
				myContactNameAndImg = myAttachedActivity.filteredContactNameAndImageArray
						.get(position);
			} else {
				myContactNameAndImg = myAppManager.mContactNameAndImageArray
						.get(position);
			}
			Intent intent = new Intent(getActivity(),
					LocalContactsDetailsActivity.class);
			intent.putExtra("parentActivityId", AppManager.CopyContactsActivity);
			// SIM contacts are passed by their original name and first number, since they are
			// identified here by those fields rather than a lookup key; with no numbers the number
			// extra is left out.
			if (myContactNameAndImg.isSIMContact) {
				intent.putExtra("isSimContact", true);
				intent.putExtra("sim_name",
						myContactNameAndImg.getOriginalName()); // get original name
				if (myContactNameAndImg.phoneNumbersArr.size() != 0) {
					intent.putExtra("sim_number",
							myContactNameAndImg.phoneNumbersArr.get(0));
				}
			} else {
				intent.putExtra("isSimContact", false);
				String lookupKey = myContactNameAndImg.lookupKey;
				long contactId = myContactNameAndImg.contactID;
				intent.putExtra("lookupkey", lookupKey);
				intent.putExtra("contactID", contactId);
			}
			// Request code 7 is the one whose result comes back to onActivityResult above.
			startActivityForResult(intent, 7);
		}
	};

	/**
	 * Builds two parallel lists: objectsCopyToArr holds account objects and
	 * objectsCopyToAdapterArr holds the spinner labels at the same indexes. The SIM entry is added
	 * last to both, so index i in one always matches index i in the other.
	 */
	private void initAndLoadAccountsAndGroupsNames() {
		for (Account myAccount : allOnlineAccounts) {
			// Only Google accounts become copy destinations; other device accounts are left out of
			// the spinner.
			if (myAccount.type.equals("com.google")) {
				AccountNameAndType myAccountNameAndType = new AccountNameAndType();
				myAccountNameAndType.accountName = myAccount.name;
				myAccountNameAndType.accountType = myAccount.type;
				objectsCopyToArr.add(myAccountNameAndType);
				String[] accountTypeArr = myAccount.type.split("\\.");
				// For type "com.google" the split gives ["com", "google"], so the label becomes
				// "Google: " followed by the account name, which the copy button later splits
				// apart again on SEPERATOR.
				String strVal = toCapitalizeAndAppendColon(accountTypeArr[1])
						+ myAccount.name;
				objectsCopyToAdapterArr.add(strVal);
			}
		}
		objectsCopyToAdapterArr.add("SIM Contacts");
		AccountNameAndType myAccountNameAndType = new AccountNameAndType();
		myAccountNameAndType.accountName = "SIM Contacts";
		myAccountNameAndType.accountType = "SIM Contacts";
		objectsCopyToArr.add(myAccountNameAndType);

		copyToSpinner = (Spinner) getActivity().findViewById(
				R.id.copy_to_spinner);
		myCopyToSpinnerAdapter = new CustomSpinnerAdapter();
		copyToSpinner.setAdapter(myCopyToSpinnerAdapter);
	}

	private void initAndLoadAccountContacts() {
		contactsListView = (ListView) getActivity().findViewById(
				R.id.accba_contacts_listview);
		contactsListView.setOnItemClickListener(myContactsListViewItemClickListerner);
		emptyTextView = (TextView) getActivity().findViewById(
				R.id.accba_empty_textview);
		emptyProgressBar = (ProgressBar) getActivity().findViewById(
				R.id.accba_empty_progressbar);
		mContactDataAdapter = new ContactDataAdapter();
		contactsListView.setAdapter(mContactDataAdapter);
	}

	@Override
	public void notifyAdapterDataSetInvalidated() {
		mContactDataAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void notifyAdapterDataSetChanged() {
		mContactDataAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyToSetProgressBarAsListViewEmptyView() {
		// Starting a new load drops every selected ID, because the contacts they referred to are
		// about to be replaced.
		selectedContactsContactIDsHM.clear();
		setProgressBarAsListViewEmptyView();
	}

	@Override
	public void notifyToSetTextViewAsListViewEmptyView() {
		setTextViewAsListViewEmptyView();
	}

	private void setProgressBarAsListViewEmptyView() {
		emptyTextView.setVisibility(TextView.GONE);
		emptyProgressBar.setVisibility(ProgressBar.VISIBLE);
		contactsListView.setEmptyView(emptyProgressBar);
		// Clears the shared contact list so the progress bar shows as the empty view while the new
		// data loads.
		myAppManager.mContactNameAndImageArray.clear();
		mContactDataAdapter.notifyDataSetChanged();
	}

	private void setTextViewAsListViewEmptyView() {
		emptyProgressBar.setVisibility(ProgressBar.GONE);
		emptyTextView.setVisibility(TextView.VISIBLE);
		contactsListView.setEmptyView(emptyTextView);
	}

	View.OnClickListener copyContactsButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both lists must be non-empty before any spinner item is read; otherwise the click
			// does nothing.
			if (myAttachedActivity.onlyAccountsArr.size() != 0 &&
					objectsCopyToArr.size() != 0) {
				String copyToAccountName;
				String copyToAccountType;
				// The label is split back apart: "Google: name" gives ["Google", "name"], so the
				// name is "name" and the type is "google". "SIM Contacts" has no separator, so
				// both name and type become "SIM Contacts".
				String[] seperatedAccNameAndType = copyToSpinner
						.getSelectedItem().toString().split(SEPERATOR);
				if (seperatedAccNameAndType.length == 2) {
					copyToAccountName = seperatedAccNameAndType[1];
					copyToAccountType = seperatedAccNameAndType[0]
							.toLowerCase();
				} else {
					copyToAccountName = seperatedAccNameAndType[0];
					copyToAccountType = seperatedAccNameAndType[0];
				}

				AccountNameAndType accountNameAndType = (AccountNameAndType) myAttachedActivity.allAccountsSpinner
						.getSelectedItem();
				String copyFromAccountName = accountNameAndType.accountName;
				String copyFromAccountType;
				// The source type is reduced the same way so the two can be compared: "com.google"
				// gives "google", while "SIM Contacts" has no dot and stays whole.
				String[] accountTypeArr = accountNameAndType.accountType
						.split("\\.");
				if (accountTypeArr.length >= 2) {
					copyFromAccountType = accountTypeArr[1].toLowerCase();
				} else {
					copyFromAccountType = accountTypeArr[0];
				}

				// Copying an account onto itself is refused before the selection is checked, so
				// the user sees the account message first.
				if (copyToAccountName.equals(copyFromAccountName) &&
						copyToAccountType.equals(copyFromAccountType)) {
					Toast.makeText(
							getActivity(),
							getString(R.string.please_choose_diff_account_for_src_and_dest),
							Toast.LENGTH_SHORT).show();
				} else if (selectedContactsContactIDsHM.size() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.please_select_atleast_one_contact),
							Toast.LENGTH_SHORT).show();
				} else {
					int posCopyTo = copyToSpinner.getSelectedItemPosition();
					// The source position is used to index onlyAccountsArr, so this relies on the
					// activity keeping that list aligned with its account spinner.
					int posCopyFrom = myAttachedActivity.allAccountsSpinner
							.getSelectedItemPosition();
					if (posCopyTo != -1) {
						if (objectsCopyToArr.get(posCopyTo) instanceof AccountNameAndType &&
							posCopyFrom != -1) {
							if (myAttachedActivity.onlyAccountsArr.get(posCopyFrom) instanceof AccountNameAndType) {
								AccountNameAndType accountTo = objectsCopyToArr.get(posCopyTo);
								AccountNameAndType accountFrom = myAttachedActivity.onlyAccountsArr.get(posCopyFrom);
								// Only the confirmation is shown here; the copy starts later, from
								// onConfirmButtonClickDialog, once the dialog's confirm button is
								// pressed.
								showConfirmationDialogBeforeCopyingContacts(
										selectedContactsContactIDsHM.size(),
										accountFrom.accountName,
										accountTo.accountName);
							}
						}
					}
				}
			}
		}
	};

	private View.OnClickListener mSelectButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button's own text holds the mode. When it reads "select all", every contact in
			// the full list is selected and the text flips to "clear all"; otherwise all are
			// cleared and the text flips back.
			if (myAppManager.mContactNameAndImageArray.size() != 0) {
				if (selectContactsButton.getText().toString()
						.equals(getString(R.string.select_all))) {
					selectContactsButton.setText(getString(R.string.clear_all));

					for (ContactNameAndImage myContactNameAndImg : myAppManager.mContactNameAndImageArray) {
						myContactNameAndImg.selected = true;
						// IDs are both key and value, so the map works as a set: two rows with the
						// same contact ID count once in the confirmation total.
						selectedContactsContactIDsHM.put(
								myContactNameAndImg.contactID,
								myContactNameAndImg.contactID);
					}
				} else {
					selectContactsButton
							.setText(getString(R.string.select_all));
					selectedContactsContactIDsHM.clear();

					for (ContactNameAndImage myContactNameAndImg : myAppManager.mContactNameAndImageArray) {
						myContactNameAndImg.selected = false;
					}
				}
				// Redraws the rows so each checkbox picks up the new selected flag.
				mContactDataAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Destination accounts, index-aligned with the labels in objectsCopyToAdapterArr that the
	 * spinner shows.
	 */
	private ArrayList<AccountNameAndType> objectsCopyToArr = new ArrayList<AccountNameAndType>();
	private ArrayList<String> objectsCopyToAdapterArr = new ArrayList<String>();
	/**
	 * Used both to build spinner labels and to split them in the copy button listener, so the two
	 * always need the same value.
	 */
	private static final String SEPERATOR = ": ";

	/**
	 * Selected contact IDs; its size is the count in the confirmation dialog, and its values
	 * become the array handed to the copy service.
	 */
	private HashMap<Long, Long> selectedContactsContactIDsHM = new HashMap<Long, Long>();
	private String searchedText = null;
	/**
	 * Shared singleton whose contact list is read and cleared here and filled elsewhere.
	 */
	private AppManager myAppManager = AppManager.getInstance();

	private void showProgressDialog(String message, int startingProgressValue,
			int maxProgressValue) {
		// A new dialog is made for each copy. It cannot be cancelled, so it stays up until the
		// finishing broadcast dismisses it.
		copyContactsProgressDailog = new ProgressDialog(getActivity());
		copyContactsProgressDailog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		copyContactsProgressDailog.setMessage(message);
		copyContactsProgressDailog.setCancelable(false);
		copyContactsProgressDailog.setProgress(startingProgressValue);
		// The maximum equals the number of IDs sent, so progress counts from the service fill the
		// bar at one step per contact.
		copyContactsProgressDailog.setMax(maxProgressValue);
		copyContactsProgressDailog.show();
	}

	private void setProgressofCopyingContactsProgressDailog(int progress) {
		// Expects showProgressDialog to have run first, since the dialog field is only assigned
		// there.
		copyContactsProgressDailog.setProgress(progress);
	}

	private void dismissCopyContactsProgressDailog(int total, int skipped) {
		copyContactsProgressDailog.dismiss();
		String text;
		// For example, total 3 and skipped 1 give "3 " plus the plural text, then ". 1" plus the
		// ignored text. A total of 0 or 1 uses the singular text.
		if (total > 1)
			text = getString(R.string.CopyContactsMessageMultiple);
		else
			text = getString(R.string.CopyContactsMessageSingle);

		if (skipped > 0)
			ShowCopyCompletedDialoge(total + " " + text + ". " + skipped
					+ getString(R.string.CopyContactsMessageIgnored));
		else
			ShowCopyCompletedDialoge(total + " " + text);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.copy_contacts_between_accounts, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private static class ContactDataHolder {
		public ImageView profileImage;
		public TextView contactName;
		public CheckBox selectCB;
	}

	private class ContactDataAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// In search mode both the count and the items come from the activity's filtered list;
			// otherwise they come from the shared list, and the click handlers rely on the same
			// choice.
			return myAttachedActivity.isSearchModeEnabled ? myAttachedActivity.filteredContactNameAndImageArray
					.size() : myAppManager.mContactNameAndImageArray.size();
		}

		@Override
		public Object getItem(int position) {
			return myAttachedActivity.isSearchModeEnabled ? myAttachedActivity.filteredContactNameAndImageArray
					.get(position) : myAppManager.mContactNameAndImageArray
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as IDs, so IDs are not stable across data changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactNameAndImage myContNameAndImg = (ContactNameAndImage) getItem(position);
			ContactDataHolder holder;

			// Holder pattern: the child views are looked up and the checkbox listener is attached
			// only when a row is first inflated, and reused rows get them back from the tag.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.left_imageview_main_title_right_checkbox,
						parent, false);
				holder = new ContactDataHolder();

				holder.profileImage = (ImageView) convertView
						.findViewById(R.id.limtrc_image_iv);
				holder.contactName = (TextView) convertView
						.findViewById(R.id.limtrc_maintitle_tv);
				holder.selectCB = (CheckBox) convertView
						.findViewById(R.id.limtrc_checkbox_select);

				holder.selectCB
						.setContentDescription(getString(R.string.select_contact_to_copy_to_another_account));
				// One listener serves every row; it finds the row's contact at click time, so a
				// recycled row never acts on a stale position.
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
				if (myAttachedActivity.searchedText != null) {
					// The match is case-insensitive because both strings are lowercased. For a
					// name "Anna Bell" and search "bell", the index is 5 and the span covers
					// characters 5 to 9.
					int startIndex = myContNameAndImg.getName().toLowerCase()
							.indexOf(myAttachedActivity.searchedText.toLowerCase());
					if (startIndex != -1) {
						// Highlight the searched text in yellow
						Spannable nameSpan = new SpannableString(
								myContNameAndImg.getName());
						nameSpan.setSpan(new ForegroundColorSpan(Color.YELLOW),
								startIndex, myAttachedActivity.searchedText.length() + startIndex,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.contactName.setText(nameSpan);
					} else {
						holder.contactName.setText(myContNameAndImg.getName());
					}
				} else {
					holder.contactName.setText(myContNameAndImg.getName());
				}
			} else {
				// A contact with no name shows its first email address, and "(No name)" only when
				// it has none.
				if (myContNameAndImg.emailAddressArr.size() != 0) {
					String emailAddress = myContNameAndImg.emailAddressArr
							.get(0);
					holder.contactName.setText(emailAddress);
				} else {
					holder.contactName.setText("(No name)");
				}
			}

			// Applied on every bind so a recycled row never keeps the previous contact's checkbox
			// state.
			holder.selectCB.setChecked(myContNameAndImg.selected);
			return convertView;
		}

	}

	private View.OnClickListener mContactCBClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Works out the row from the checkbox view itself, which stays correct after rows are
			// recycled.
			int position = contactsListView.getPositionForView(v);
			ContactNameAndImage myContNameAndImg = (ContactNameAndImage) mContactDataAdapter
					.getItem(position);
			// No redraw is needed because the checkbox has already toggled itself on screen; only
			// the model flag and the ID map are brought in line.
			myContNameAndImg.selected = !myContNameAndImg.selected;
			if (myContNameAndImg.selected) {
				selectedContactsContactIDsHM.put(myContNameAndImg.contactID,
						myContNameAndImg.contactID);
			} else {
				selectedContactsContactIDsHM.remove(myContNameAndImg.contactID);
			}
		}
	};

	/**
	 * Displays the destination labels. Both layouts are cast straight to TextView, so each must
	 * have a TextView as its root.
	 */
	private class CustomSpinnerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return objectsCopyToAdapterArr.size();
		}

		@Override
		public Object getItem(int position) {
			return objectsCopyToAdapterArr.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.spinner_view_for_action_bar, parent, false);
			}
			String strVal = (String) getItem(position);
			((TextView) convertView).setText(strVal);
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.spinner_account_name_list_item, parent, false);
			}
			String strVal = (String) getItem(position);
			((TextView) convertView).setText(strVal);
			return convertView;
		}
	}
	
	private String toCapitalizeAndAppendColon(String str) {
		// "google" becomes "Google: " and "g" becomes "G: ". An empty string is returned
		// unchanged, with no separator added.
		if (str.length() > 1) {
			str = str.substring(0, 1).toUpperCase()
					+ str.substring(1).toLowerCase() + SEPERATOR;
		} else if (str.length() == 1) {
			str = str.substring(0, 1).toUpperCase() + SEPERATOR;
		}
		return str;
	}
	
	private void ShowCopyCompletedDialoge(String message) {

		Bundle dialogContent = new Bundle();
		// The summary reuses the no-account dialog ID, so pressing its button falls into the
		// branch of onConfirmButtonClickDialog that does nothing.
		dialogContent.putInt("dialogid", AppManager.COPY_CONTACTS_NO_ACCOUNT_DIALOG_ID);
		dialogContent.putString("message", message);
		dialogContent.putString("title", getString(R.string.CopyCompleted));
        dialogContent.putString("positiveButtonTitle", getString(R.string.ok));
        dialogContent.putString("negativeButtonTitle", null);

		GenericDialogFragment myCopyCompletedFragment = new GenericDialogFragment();
		myCopyCompletedFragment.setArguments(dialogContent);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// A copy may end while the app is away and its state saved; the dialog then shows on return.
		fm.beginTransaction().add(myCopyCompletedFragment, "fragment_no_account_added").commitAllowingStateLoss();
	}
	
	private void showNoAccountDialog(String message) {

		Bundle dialogContent = new Bundle();
		dialogContent.putInt("dialogid", AppManager.COPY_CONTACTS_NO_ACCOUNT_DIALOG_ID);
		dialogContent.putString("message", message);
		dialogContent.putString("title", getString(R.string.alert));
        dialogContent.putString("positiveButtonTitle", getString(R.string.ok));
        dialogContent.putString("negativeButtonTitle", null);

		GenericDialogFragment myNoAccountFragment = new GenericDialogFragment();
		myNoAccountFragment.setArguments(dialogContent);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Unlike the copy summary, this is shown with show(), which runs while the fragment is
		// being set up and its state has not been saved.
		myNoAccountFragment.show(fm, "fragment_no_account_added");
	}
	
	private void showConfirmationDialogBeforeCopyingContacts(int totalContacts, String accountFrom, String accountTo) {

		Bundle dialogContent = new Bundle();
		// The message is built by joining string resources with the count and both account names,
		// so each resource carries its own spacing.
		String message = getString(R.string.please_confirm_that_you_want_to_copy)+
				totalContacts+getString(R.string.contacts_from)+accountFrom+getString(R.string.to_account)+accountTo;
		dialogContent.putInt("dialogid", AppManager.COPY_CONTACTS_CONFIRMATION_DIALOG_ID);
		dialogContent.putString("message", message);
		dialogContent.putString("title", null);
        dialogContent.putString("positiveButtonTitle", getString(R.string.ok));
        dialogContent.putString("negativeButtonTitle", getString(R.string.cancel));

		GenericDialogFragment myConfirmationFragment = new GenericDialogFragment();
		myConfirmationFragment.setArguments(dialogContent);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		myConfirmationFragment.show(fm, "fragment_copy_contacts_confirmation");
	}

	/**
	 * Dispatches the confirm button by dialog ID; only the confirmation dialog leads to a copy.
	 */
	public void onConfirmButtonClickDialog(int id) {
		if (id == AppManager.COPY_CONTACTS_NO_ACCOUNT_DIALOG_ID) { // do nothing
		} else if (id == AppManager.COPY_CONTACTS_CONFIRMATION_DIALOG_ID) { // confirmed to copy contacts
			startCopyingContactFromSrcAccountToDestinationAccount();
		}
	}
	
	private void startCopyingContactFromSrcAccountToDestinationAccount() {

		// The destination is read again at confirmation time, so it reflects the spinner as it is
		// when the dialog is accepted.
		int pos = copyToSpinner.getSelectedItemPosition();
		if (pos != -1) {
			if (objectsCopyToArr.get(pos) instanceof AccountNameAndType) {
				AccountNameAndType myAccount = objectsCopyToArr.get(pos);

				long[] contactIDsArray = new long[selectedContactsContactIDsHM
						.size()];
				int i = 0;
				// Copies the map values into a primitive array for the intent extra; HashMap order
				// is unspecified, so the IDs are not sent in list order.
				for (long contactId : selectedContactsContactIDsHM.values()) {
					contactIDsArray[i] = contactId;
					i++;
				}

				Intent mServiceIntent = new Intent(getActivity(),
						CopyContactDataToDestinationAccountService.class);
				mServiceIntent.putExtra("cctan", myAccount.accountName);
				mServiceIntent.putExtra("cctat", myAccount.accountType);
				mServiceIntent.putExtra("ccrcik", contactIDsArray);
				// The copy runs in the service; its progress and its finish come back through the
				// broadcasts handled by CopyContactsProgressBroadcastReceiver.
				getActivity().startService(mServiceIntent);
				showProgressDialog(getString(R.string.copying_contacts), 0,
						contactIDsArray.length);

			}
		}
	}

	@Override
	public void groupsDataLoadCompleted(
			HashMap<String, ArrayList<ContactsGroupLoaderData>> groupsDataHM) {
	}

	@Override
	public void onLoaderReset() {
	}

}
