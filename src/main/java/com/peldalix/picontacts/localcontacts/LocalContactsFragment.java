/*
 * Shows contacts in a grid, reading the shared AppManager list normally or the attached
 * MainActivity's filtered list while search mode is on, and opens a details screen for the tapped
 * entry. The fragment must be attached to a MainActivity, whose fields it reads for search state,
 * filtered results, spinner position and the text to highlight. MainActivity drives refreshes and
 * empty-view changes through the ActionBarFragmentListener callbacks. The add item opens either
 * the SIM form or the system insert screen, and an OK result from that or from the details screen
 * reloads data for the selected account.
 */
package com.peldalix.picontacts.localcontacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AddNewSimContactsActivity;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.main.MainActivity;
import com.peldalix.picontacts.model.ContactNameAndImage;

import java.util.Locale;

public class LocalContactsFragment extends Fragment implements MainActivity.ActionBarFragmentListener{

	private GridView mContactsGridList;
	private ContactDataAdapter myContactsAdapter;
	/**
	 * Shared singleton whose contact list the adapter reads live and which
	 * setProgressBarAsListViewEmptyView clears.
	 */
	private AppManager myAppManager = AppManager.getInstance();
	private MainActivity myAttachedActivity;
	private TextView emptyTextView;
	private ProgressBar emptyProgressBar;
	/**
	 * Both request codes are accepted in onActivityResult, so either screen returning RESULT_OK
	 * triggers a reload.
	 */
	private static final int LOCAL_CONTACTS_FRAGMENT_REQUEST_CODE = 2;
	private static final int DETAILS_ACTIVITY_REQUEST_CODE = 7;
	private static final String TAG = "LocalContactsFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this, onCreateOptionsMenu is never called and the add-contact item does not
		// appear.
		setHasOptionsMenu(true);
		
		return inflater.inflate(R.layout.local_contacts_list_view, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		// Looked up through the activity's view hierarchy rather than the fragment's own view, so
		// these ids must be unique within the activity.
		mContactsGridList = (GridView) getActivity()
				.findViewById(R.id.contacts_gridview);
		// The notify callbacks and the empty-view helpers dereference the adapter and views set
		// here, so they rely on this method having already run.
		myContactsAdapter = new ContactDataAdapter();
		mContactsGridList.setAdapter(myContactsAdapter);
		
		emptyTextView = (TextView) getActivity().findViewById(R.id.accba_empty_textview);
		emptyProgressBar = (ProgressBar) getActivity().findViewById(R.id.accba_empty_progressbar);

		mContactsGridList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				ContactNameAndImage myContactNameAndImg;
				// Chooses the same list that getCount uses, so the tapped position indexes exactly
				// what the grid is showing.
				if (myAttachedActivity.isSearchModeEnabled) {
					
					myContactNameAndImg = myAttachedActivity.filteredContactNameAndImageArray
							.get(position);
					
				} else {
					myContactNameAndImg = myAppManager.mContactNameAndImageArray
							.get(position);
				}

				Intent intent = new Intent(getActivity(),
						LocalContactsDetailsActivity.class);
				
				// Tells the details screen which screen launched it.
				intent.putExtra("parentActivityId", AppManager.MainActivity);
				
				// SIM entries are passed by name and first number, while other entries are passed
				// by lookup key and contact id.
				if (myContactNameAndImg.isSIMContact) {

					intent.putExtra("isSimContact", true);
					intent.putExtra("sim_name",
							myContactNameAndImg.getOriginalName());
					// With no numbers, the sim_number extra is left out rather than set to an
					// empty value.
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
				// Uses DETAILS_ACTIVITY_REQUEST_CODE so that an OK result from the details screen
				// reloads the list.
				startActivityForResult(intent, DETAILS_ACTIVITY_REQUEST_CODE);
			}

		});
		
		/*
		 * Loading LocalContacts data according to the position
		 * in accountSpinner.
		 * */
		myAttachedActivity.loadDataAtAccountSpinnerPosition(myAttachedActivity.accountSpinnerPos);
		
	}
	
	/*
	 * Interface callbacks
	 * Listening from MainActivity through ActionBarFragmentListener interface
	 * to update the adapter with the current 
	 * changes in mContactNameAndImageArray.
	 * */
	
	@Override
	public void notifyAdapterDataSetChanged () {
		
		myContactsAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void notifyToSetTextViewAsListViewEmptyView () {
		
		setTextViewAsListViewEmptyView ();
	}
	
	@Override
	public void notifyToSetProgressBarAsListViewEmptyView () {
		
		setProgressBarAsListViewEmptyView ();
	}
	
	@Override
	public void notifyAdapterDataSetInvalidated () {
		
		myContactsAdapter.notifyDataSetInvalidated();
	}
	

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		
		// The cast fails with ClassCastException for any other host activity; the click handler,
		// adapter and result handler all read this field.
		myAttachedActivity = (MainActivity) activity;
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onResume() {
		super.onResume();
				
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.localcontacts_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the add item is handled here, and every other item goes to the superclass.
		switch (item.getItemId()) {

		case R.id.action_add_new_picontact:
			addNewContact();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Canceled results and other request codes are ignored. The reload reads the spinner's
		// current selection rather than accountSpinnerPos.
		if ((requestCode == LOCAL_CONTACTS_FRAGMENT_REQUEST_CODE
				|| requestCode == DETAILS_ACTIVITY_REQUEST_CODE)
				&& resultCode == Activity.RESULT_OK) {

			/*
			 * Reloading the local contacts data after add or update of a
			 * contact.
			 * */
			myAttachedActivity.loadDataAtAccountSpinnerPosition(myAttachedActivity.allAccountsSpinner.getSelectedItemPosition());
			
		}

		return;
	}
	
	int conversionDpToPixels(float sizeInDp) {

		float scale = getActivity().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 1.33 gives
		// 13.3 + 0.5 = 13.8, which becomes 13.
		int sizeInPixels = (int) (sizeInDp * scale + 0.5f);

		return sizeInPixels;
		
	}
	
	/**
	 * Reads the lists directly without copying them, so whoever changes a list must call one of
	 * the notify callbacks afterwards.
	 */
	private class ContactDataAdapter extends BaseAdapter {

		public ContactDataAdapter () {

		}

		@Override
		public int getCount() {

			if (myAttachedActivity.isSearchModeEnabled) {
				return myAttachedActivity.filteredContactNameAndImageArray.size();
			}
			else {
				return myAppManager.mContactNameAndImageArray.size();
			}
		}

		@Override
		public Object getItem(int position) {

			// An out-of-range position is logged and yields null instead of throwing.
			if (myAttachedActivity.isSearchModeEnabled) {
				if (position >= 0
						&& position < myAttachedActivity.filteredContactNameAndImageArray
								.size()) {
					
					return myAttachedActivity.filteredContactNameAndImageArray.get(position);
				} else {
					Log.e("MainActivity",
							"Requested position is not within filteredContactNameAndImageArray bounds");
					return null;
				}
			}

			else {
				if (position >= 0
						&& position < myAppManager.mContactNameAndImageArray.size()) {
					
					return myAppManager.mContactNameAndImageArray.get(position);
				} else {
					Log.e("AppManager",
							"Requested position is not within mContactNameAndImageArray bounds");
					return null;
				}
			}
		}

		@Override
		public long getItemId(int position) {

			// The id is just the position, so it does not stay tied to a contact when the list
			// changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ContactDataHolder holder;
			ContactNameAndImage myContNameAndImg = (ContactNameAndImage) getItem(position);

			// A new row is inflated only when there is no recycled view; the holder saves repeated
			// findViewById calls on reuse.
			if (convertView == null) {
				
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.local_contacts_list_item, parent, false);

				holder = new ContactDataHolder();

				holder.profileImage = (ImageView) convertView
						.findViewById(R.id.lcli_profile_iv);
				holder.contactName = (TextView) convertView
						.findViewById(R.id.lcli_name_tv);

				convertView.setTag(holder);
				
			} else {
				
				holder = (ContactDataHolder) convertView.getTag();
				
			}

			// The default picture is set explicitly because a recycled row would otherwise keep
			// the previous contact's image.
			if (myContNameAndImg.thumbnail != null) {
				holder.profileImage.setImageBitmap(myContNameAndImg.thumbnail);
			} else {
				holder.profileImage.setImageResource(R.drawable.ic_contact_picture);
			}

			if (myContNameAndImg.getName() != null) {

				if (myAttachedActivity.searchedText != null) {

					// The name is lowercased but searchedText is used as given, so a match needs
					// searchedText to already be lowercase. For example, "Anna Berg" with "ber"
					// gives index 5 and colours characters 5 to 8 ("Ber").
					int searchedTextIndex = myContNameAndImg.getName()
							.toLowerCase(Locale.US)
							.indexOf(myAttachedActivity.searchedText);

					if (searchedTextIndex != -1) {

						Spannable spannableFullName = new SpannableString(
								myContNameAndImg.getName());

						spannableFullName
								.setSpan(
										new ForegroundColorSpan(Color.YELLOW),
										searchedTextIndex,
										searchedTextIndex
												+ myAttachedActivity.searchedText.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						holder.contactName.setText(spannableFullName);

					} else {

						holder.contactName.setText(myContNameAndImg.getName());
					}
				} else {

					holder.contactName.setText(myContNameAndImg.getName());
				}
			} else {

				// The text is cleared so that a recycled row never shows the previous contact's
				// name.
				holder.contactName.setText("");
			}

			return convertView;
		}
	}
	
	/**
	 * Caches a row's views in its tag for reuse in getView.
	 */
	private static class ContactDataHolder {

		public ImageView profileImage;
		public TextView contactName;
	}

	/**
	 * On click add icon, will add the new contact according to the 
	 * currentSelectedAccount in myAppManager.
	 * 
	 * If currentAccount is SimContacts it will open the screen for adding a SIM contact.
	 * 
	 * If currentAccount is not SimContacts it will start a implicit Intent.
	 * */
	private void addNewContact () {

		// The SIM form is used only when both the account name and the type equal "SIM Contacts";
		// a null account falls through to the system insert screen.
		if (myAppManager.currentSelectedAccount != null
				&& myAppManager.currentSelectedAccount.accountName.equals("SIM Contacts")
				&& myAppManager.currentSelectedAccount.accountType.equals("SIM Contacts")) {

			Intent addNewSimContactIntent = new Intent (getActivity(), AddNewSimContactsActivity.class);
			startActivityForResult(addNewSimContactIntent, LOCAL_CONTACTS_FRAGMENT_REQUEST_CODE);
			
		} else {
			
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			// Asks the contacts editor to close after saving, so control returns here with a
			// result.
			intent.putExtra("finishActivityOnSaveCompleted", true);
			startActivityForResult(intent, LOCAL_CONTACTS_FRAGMENT_REQUEST_CODE);
			
		}
	}
	
	/**
	 * Shows the progress bar as the grid's empty view and clears the shared list, so the grid
	 * shows only the spinner while data loads.
	 */
	private void setProgressBarAsListViewEmptyView () {
		
		emptyTextView.setVisibility(View.GONE);
		emptyProgressBar.setVisibility(View.VISIBLE);
		mContactsGridList.setEmptyView(emptyProgressBar);
		myAppManager.mContactNameAndImageArray.clear();
		myContactsAdapter.notifyDataSetChanged();
		

	}
	
	/**
	 * Switches the empty view to the text view but leaves the list untouched.
	 */
	private void setTextViewAsListViewEmptyView () {
		
		emptyProgressBar.setVisibility(View.GONE);
		emptyTextView.setVisibility(View.VISIBLE);
		mContactsGridList.setEmptyView(emptyTextView);
		
		
	}
	
	
	class AccountNameAndType {

		String accountName;
		String accountType;
	}

}
