/*
 * Shows the contacts from AppManager's shared array and lets the user narrow them with five
 * "missing field" check boxes, mark rows and send the marked contact IDs to DeleteContactsService.
 * Data goes from myAppManager.mContactNameAndImageArray through
 * filterContactsDataByVariousFilterOptions into filteredByDeleteOptionsDBDataArray, which the
 * adapter shows unless the activity's search mode makes it read the activity's own filtered list.
 * Selection is kept in two places: each item's selected flag, and selectedContactsContactIDsHM,
 * which the delete button reads. A delete runs in order: confirmation dialog,
 * onConfirmButtonClickDialog, service start with a spinner dialog, then a local broadcast that
 * clears the selection, closes the dialog and reloads the current account. The host MainActivity
 * drives reloads through the ActionBarFragmentListener callbacks.
 */
package com.peldalix.picontacts.deletecontacts;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.helper.GenericDialogFragment;
import com.peldalix.picontacts.localcontacts.LocalContactsDetailsActivity;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.main.MainActivity;
import com.peldalix.picontacts.model.ContactNameAndImage;
import com.peldalix.picontacts.service.DeleteContactsService;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteContactsFragment extends Fragment implements MainActivity.ActionBarFragmentListener {
	private ListView contactsListView;
	private ContactDataAdapter mContactDataAdapter;

	private ProgressDialog deleteContactsProgressDailog;

	//select contacts
	private Button selectContactsButton;
	/**
	 * Keyed and valued by contact ID, so marking the same contact twice stores it once; its size
	 * is the count shown in the confirmation and the length of the array sent to the service.
	 */
	private HashMap<Long, Long> selectedContactsContactIDsHM=new HashMap<Long, Long>();
	private CheckBox nameCB;
	private CheckBox emailAddressCB;
	private CheckBox phoneNumberCB;
	private CheckBox postalAddressCB;
	private CheckBox photoCB;
	private DeleteContactsProgressBroadcastReceiver mDeleteContactsProgressBroadcastReceiver;

	private TextView emptyTextView;
	private ProgressBar emptyProgressBar;

	private MainActivity myAttachedActivity;
	/**
	 * Holds the same item objects as the shared array, so setting selected on an item here also
	 * changes it in the shared array.
	 */
	private ArrayList<ContactNameAndImage> filteredByDeleteOptionsDBDataArray=new ArrayList<ContactNameAndImage>();
	private AppManager myAppManager=AppManager.getInstance();

	@Override
	public void onAttach (Activity activity){
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws ClassCastException.
		myAttachedActivity=(MainActivity) activity;	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*delete_contacts_fragment is wrapped in DeleteContactsKeyboardDetectorLayout
		 *so that we can get notified about when software keyboard is shown and 
		 *hide the bottom buttons(select all and delete) and the filter options
		 */
		DeleteContactsKeyboardDetectorLayout deleteContactsKeyboardDetectorLayout=new DeleteContactsKeyboardDetectorLayout(getActivity(), null);
		return deleteContactsKeyboardDetectorLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// Views are found through the activity rather than the returned layout; by
		// onActivityCreated the layout from onCreateView is attached, so these lookups succeed.
		contactsListView=(ListView)getActivity().findViewById(R.id.dcf_contacts_listview);
		contactsListView.setOnItemClickListener(myContactsListViewItemClickListerner);
		mContactDataAdapter=new ContactDataAdapter();
		contactsListView.setAdapter(mContactDataAdapter);

		selectContactsButton=(Button) getActivity().findViewById(R.id.dcf_select_all_button);
		selectContactsButton.setOnClickListener(mSelectButtonListener);

		nameCB = (CheckBox) getActivity()
				.findViewById(R.id.dcf_name_cb);
		
		nameCB.setOnCheckedChangeListener(filterDataOptionsCheckBoxListener);
    	
		emailAddressCB = (CheckBox) getActivity()
				.findViewById(R.id.dcf_email_address_cb);
		emailAddressCB.setOnCheckedChangeListener(filterDataOptionsCheckBoxListener);
    	
		phoneNumberCB = (CheckBox) getActivity()
				.findViewById(R.id.dcf_phone_number_cb);
		phoneNumberCB.setOnCheckedChangeListener(filterDataOptionsCheckBoxListener);
    	
		postalAddressCB = (CheckBox) getActivity()
				.findViewById(R.id.dcf_postal_address_cb);
		postalAddressCB.setOnCheckedChangeListener(filterDataOptionsCheckBoxListener);
		
		photoCB = (CheckBox) getActivity()
				.findViewById(R.id.dcf_photo_cb);
		photoCB.setOnCheckedChangeListener(filterDataOptionsCheckBoxListener);

		Button deleteContactsButton=(Button) getActivity().findViewById(R.id.dcf_delete_all_button);
		deleteContactsButton.setOnClickListener(deleteAllContactsButtonListener);

		
		emptyTextView=(TextView)getActivity().findViewById(R.id.dcf_empty_textview);
		emptyProgressBar=(ProgressBar)getActivity().findViewById(R.id.dcf_empty_progressbar);

		// Done last because the load reports back through the notify callbacks below, which need
		// the adapter, check boxes and empty views set up above.
		myAttachedActivity.loadDataAtAccountSpinnerPosition(myAttachedActivity.accountSpinnerPos);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The receiver stays registered until onDestroy, so a delete that ends while the screen
		// is away still closes its progress dialog.
		IntentFilter dismissMoveContactsProgressDialogIntentFilter = new IntentFilter(
				"com.peldalix.picontacts.dismissdeletectspd");
		mDeleteContactsProgressBroadcastReceiver = new DeleteContactsProgressBroadcastReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mDeleteContactsProgressBroadcastReceiver,
				dismissMoveContactsProgressDialogIntentFilter);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver lives exactly as long as the
		// fragment instance.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mDeleteContactsProgressBroadcastReceiver);
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		// requestCode and resultCode are not checked, so any result from the details screen
		// (started with code 7) reloads, but only while the SIM pseudo-account is selected.
		if(myAppManager.currentSelectedAccount!=null && myAppManager.currentSelectedAccount.accountName.equals("SIM Contacts") && myAppManager.currentSelectedAccount.accountType.equals("SIM Contacts")){
			myAttachedActivity.loadDataAtAccountSpinnerPosition(myAttachedActivity.allAccountsSpinner.getSelectedItemPosition());
		}
	}
	
	private AdapterView.OnItemClickListener myContactsListViewItemClickListerner=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ContactNameAndImage myContactNameAndImg;

			// Position indexes whichever list the adapter currently shows, so this must make the
			// same choice as getCount and getItem.
			if(myAttachedActivity.isSearchModeEnabled){

				myContactNameAndImg=myAttachedActivity.filteredContactNameAndImageArray.get(position);
			}else{

				myContactNameAndImg=filteredByDeleteOptionsDBDataArray.get(position);
			}

			Intent intent = new Intent(getActivity(),
					LocalContactsDetailsActivity.class);
			
			intent.putExtra("parentActivityId", AppManager.DeleteContactsActivity);

			// SIM contacts are passed by name and first number; other contacts by lookup key and
			// contact ID.
			if (myContactNameAndImg.isSIMContact) {
				intent.putExtra("isSimContact", true);
				intent.putExtra("sim_name",
						myContactNameAndImg.getOriginalName());
				// With no numbers the "sim_number" extra is left out rather than sent empty.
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
			startActivityForResult(intent, 7);
		}
	};

	/**
	 * Empties both the shared list and the filtered list before a load, so stale rows vanish and
	 * the list shows the progress bar as its empty view.
	 */
	private void setProgressBarAsListViewEmptyView(){
		emptyTextView.setVisibility(View.GONE);
		emptyProgressBar.setVisibility(View.VISIBLE);
		contactsListView.setEmptyView(emptyProgressBar);
		
		myAppManager.mContactNameAndImageArray.clear();
		filteredByDeleteOptionsDBDataArray.clear();
		mContactDataAdapter.notifyDataSetChanged();
	}

	private void setTextViewAsListViewEmptyView(){
		emptyProgressBar.setVisibility(View.GONE);
		emptyTextView.setVisibility(View.VISIBLE);
		contactsListView.setEmptyView(emptyTextView);
	}
	
	private View.OnClickListener mSelectButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// With an empty filtered list the press does nothing, and the button label stays as it
			// was.
			if (filteredByDeleteOptionsDBDataArray.size() != 0) {

				// The button label is the toggle state: while it reads "select all", the next
				// press selects.
				if (selectContactsButton.getText().toString()
						.equals(getString(R.string.select_all))) {
					selectContactsButton
							.setText(getString(R.string.clear_all));
					boolean selected = true;
					
					for (ContactNameAndImage myContactNameAndImg : filteredByDeleteOptionsDBDataArray) {

						myContactNameAndImg.selected = selected;
						// Only the rows passing the current filter are added; IDs already in the
						// map stay, and put on an existing ID just overwrites it.
						selectedContactsContactIDsHM.put(myContactNameAndImg.contactID, myContactNameAndImg.contactID);
					}
				} else {
					selectContactsButton.setText(getString(R.string.select_all));
					boolean selected = false;
					// Empties the whole map, while the loop below resets the flag only on rows
					// passing the current filter.
					selectedContactsContactIDsHM.clear();
					
					for (ContactNameAndImage myContactNameAndImg : filteredByDeleteOptionsDBDataArray) {

						myContactNameAndImg.selected = selected;
					}
				}

				mContactDataAdapter.notifyDataSetChanged();
			}
		}
	};

	View.OnClickListener deleteAllContactsButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An empty selection shows a toast instead of the confirmation dialog.
			if(selectedContactsContactIDsHM.size()==0){
				Toast.makeText(getActivity(), getString(R.string.please_select_atleast_one_contact), Toast.LENGTH_SHORT).show();
			}else{
				showConfirmationDialogBeforeDeletingContacts(selectedContactsContactIDsHM.size());
			}
			
		}
	};

	private void showConfirmationDialogBeforeDeletingContacts(int selectedContactsCount) {
		Bundle dialogArgs = new Bundle();

		// The count is placed between two string resources; for 3 selected contacts the text is
		// the confirm prompt, then "3", then the contacts word.
		String message=getString(R.string.please_confirm_that_you_want_to_delete_selected)+selectedContactsCount+getString(R.string.contacts);
		// This id comes back to onConfirmButtonClickDialog, which starts deletion only for this
		// value.
		dialogArgs.putInt("dialogid", AppManager.DELETE_CONTACTS_CONFIRMATION_DIALOG_ID);
		dialogArgs.putString("message", message);
		dialogArgs.putString("title", null);
		dialogArgs.putString("positiveButtonTitle", getString(R.string.ok));
		dialogArgs.putString("negativeButtonTitle", getString(R.string.cancel));

		GenericDialogFragment myConfirmationFragment = new GenericDialogFragment();
		myConfirmationFragment.setArguments(dialogArgs);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		myConfirmationFragment.show(fm, "fragment_delete_contacts_confirmation");
	}

	/**
	 * Any other dialog id is ignored, so only the delete confirmation starts a delete.
	 */
	public void onConfirmButtonClickDialog(int id){
		if(id==AppManager.DELETE_CONTACTS_CONFIRMATION_DIALOG_ID){
			startDeletingSelectedContacts();
		}
	}
	
	private void startDeletingSelectedContacts() {
		// Copies the map values into a primitive array for the intent; the order follows HashMap
		// iteration and is not defined.
		long[] contactIDsArray = new long[selectedContactsContactIDsHM.size()];

		int index=0;
		for (long contactId : selectedContactsContactIDsHM.values()) {
			contactIDsArray[index]=contactId;
			index++;
		}

		Intent mServiceIntent = new Intent(
				getActivity(), DeleteContactsService.class);
		// The contact IDs travel to the service under this extra key.
		mServiceIntent.putExtra("decocoidke", contactIDsArray);

		getActivity().startService(mServiceIntent);
		// The dialog stays up until DeleteContactsProgressBroadcastReceiver gets the end
		// broadcast.
		showProgressDialog();
	}
	
	private void showProgressDialog() {
		deleteContactsProgressDailog = new ProgressDialog(getActivity());
		deleteContactsProgressDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		deleteContactsProgressDailog.setMessage(getString(R.string.please_wait));
		// Not cancelable, so the broadcast handler is the only place that closes it.
		deleteContactsProgressDailog.setCancelable(false);
		deleteContactsProgressDailog.setIndeterminate(true);
		deleteContactsProgressDailog.show();
	}

	private void dismissProgressDialog() {
		// Needs showProgressDialog to have run first, or the field is null and this throws
		// NullPointerException.
		deleteContactsProgressDailog.dismiss();
	}

	private class DeleteContactsProgressBroadcastReceiver extends
	BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.peldalix.picontacts.dismissdeletectspd")) {

				// Posted to the UI thread because it touches the dialog, the views and the
				// activity's loading.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Cleared before the reload so IDs of deleted contacts do not stay in the
						// selection.
						selectedContactsContactIDsHM.clear();
						dismissProgressDialog();
						myAttachedActivity.loadDataAtAccountSpinnerPosition(myAttachedActivity.allAccountsSpinner.getSelectedItemPosition());
					}
				});
			}
		}
	}

	//contacts listview adapter, data holder class
	//---------------------------------------
	private class ContactDataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Search mode makes the adapter show the activity's search results instead of the
			// filter result.
			return (myAttachedActivity.isSearchModeEnabled ? myAttachedActivity.filteredContactNameAndImageArray
					.size()
							: filteredByDeleteOptionsDBDataArray.size());
		}

		@Override
		public Object getItem(int position) {
			return (myAttachedActivity.isSearchModeEnabled ? myAttachedActivity.filteredContactNameAndImageArray
					.get(position)
							: filteredByDeleteOptionsDBDataArray.get(position));
		}

		@Override
		public long getItemId(int position) {
			// The row position is the ID, so IDs change whenever the list is refiltered.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContactDataHolder holder;
			ContactNameAndImage myContNameAndImg=(ContactNameAndImage) getItem(position);

			if(convertView==null){
				// New rows get a holder caching their views; recycled rows reuse the holder stored
				// in their tag.
				convertView=getActivity().getLayoutInflater().inflate(R.layout.left_imageview_main_title_right_checkbox, parent, false);
				holder=new ContactDataHolder();
				holder.profileImage=(ImageView)convertView.findViewById(R.id.limtrc_image_iv);
				holder.contactName=(TextView)convertView.findViewById(R.id.limtrc_maintitle_tv);
				holder.selectCB=(CheckBox) convertView.findViewById(R.id.limtrc_checkbox_select);

				holder.selectCB.setContentDescription(getString(R.string.select_contact_to_delete));
				// A click listener rather than a checked-change listener, so the setChecked call
				// when binding a row does not toggle the selection.
				holder.selectCB.setOnClickListener(mContactCBClickListener);
				
				convertView.setTag(holder);
			}else{
				holder=(ContactDataHolder) convertView.getTag();
			}

			if(myContNameAndImg.thumbnail!=null){
				holder.profileImage.setImageBitmap(myContNameAndImg.thumbnail);
			}else{
				holder.profileImage.setImageResource(R.drawable.no_person);
			}

			if(myContNameAndImg.getName()!=null){
				if(myAttachedActivity.searchedText!=null){
					// Case-insensitive, highlighting only the first match: for name "Anna" and
					// search "nn", startIndex is 1 and characters 1 to 3 turn yellow.
					int startIndex=myContNameAndImg.getName().toLowerCase().indexOf(myAttachedActivity.searchedText.toLowerCase());

					if(startIndex!=-1){

						Spannable nameSpan=new SpannableString(myContNameAndImg.getName());
						nameSpan.setSpan(new ForegroundColorSpan(Color.YELLOW),startIndex,startIndex+myAttachedActivity.searchedText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.contactName.setText(nameSpan);
					}else{
						holder.contactName.setText(myContNameAndImg.getName());
					}
				}else{
					holder.contactName.setText(myContNameAndImg.getName());
				}
			}else if(myContNameAndImg.emailAddressArr.size()!=0){

				// With no name the row shows the first email, and with no email "(No name)".
				String emailAddress=myContNameAndImg.emailAddressArr.get(0);
				holder.contactName.setText(emailAddress);
			}else{
				holder.contactName.setText("(No name)");
			}

			// Recycled rows carry the old check state, so it is always reset from the item.
			holder.selectCB.setChecked(myContNameAndImg.selected);

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so getView does not look them up again for recycled rows.
	 */
	private static class ContactDataHolder{
		public ImageView profileImage;
		public TextView contactName;
		public CheckBox selectCB;
	}
	//---------------------------------------

	CompoundButton.OnCheckedChangeListener filterDataOptionsCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Any box change rebuilds the list from the shared array; the box state is read inside
			// the filter, not from isChecked here.
			filterContactsDataByVariousFilterOptions();
		}
	};

	private View.OnClickListener mContactCBClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves every row, so the position is worked out from the clicked view.
			int position=contactsListView.getPositionForView(v);

			ContactNameAndImage myContNameAndImg=(ContactNameAndImage)mContactDataAdapter.getItem(position);
			// The item flag is toggled and the map is kept in step, adding or removing the ID.
			myContNameAndImg.selected=!myContNameAndImg.selected;
			
			if(myContNameAndImg.selected){

				selectedContactsContactIDsHM.put(myContNameAndImg.contactID, myContNameAndImg.contactID);
			}else{

				selectedContactsContactIDsHM.remove(myContNameAndImg.contactID);
			}
		}
	};
	
	/**
	 * Each checked box keeps only contacts lacking that field; unchecked boxes pass everyone, and
	 * all checked tests must pass. With name and photo checked, a contact survives only if its
	 * name is null or empty and it has no thumbnail; with no boxes checked the whole shared list
	 * is copied.
	 */
	private void filterContactsDataByVariousFilterOptions() {
		filteredByDeleteOptionsDBDataArray.clear();

		for (ContactNameAndImage myContactNameAndImg : myAppManager.mContactNameAndImageArray) {
			boolean isNameFilterPassed = true;
			boolean isEmailAddressFilterPassed = true;
			boolean isPhoneNumberFilterPassed = true;
			boolean isPostalAddressFilterPassed = true;
			boolean isPhotoFilterPassed = true;

			if (nameCB.isChecked()) {

				if (myContactNameAndImg.getName() == null
						|| myContactNameAndImg.getName().length() == 0) {

					isNameFilterPassed = true;
				} else {
					isNameFilterPassed = false;
				}
			}

			if (emailAddressCB.isChecked()) {
				if (myContactNameAndImg.emailAddressArr.size() == 0) {
					isEmailAddressFilterPassed = true;
				} else {
					isEmailAddressFilterPassed = false;
				}
			}

			if (phoneNumberCB.isChecked()) {
				if (myContactNameAndImg.phoneNumbersArr.size() == 0) {
					isPhoneNumberFilterPassed = true;
				} else {
					isPhoneNumberFilterPassed = false;
				}
			}

			if (postalAddressCB.isChecked()) {
				if (myContactNameAndImg.postalAddressArr.size() == 0) {
					isPostalAddressFilterPassed = true;
				} else {
					isPostalAddressFilterPassed = false;
				}
			}

			if (photoCB.isChecked()) {
				if (myContactNameAndImg.thumbnail == null) {
					isPhotoFilterPassed = true;
				} else {
					isPhotoFilterPassed = false;
				}
			}

			if (isNameFilterPassed && isEmailAddressFilterPassed
					&& isPhoneNumberFilterPassed
					&& isPostalAddressFilterPassed && isPhotoFilterPassed) {
				filteredByDeleteOptionsDBDataArray.add(myContactNameAndImg);
			}
		}

		// An empty result makes the text view the list's empty view, replacing a progress bar left
		// from loading.
		if (filteredByDeleteOptionsDBDataArray.size() != 0) {
			mContactDataAdapter.notifyDataSetChanged();
		} else {
			setTextViewAsListViewEmptyView();
			mContactDataAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void notifyAdapterDataSetChanged(){
		// In search mode the filter list is not rebuilt, since the adapter reads the activity's
		// search list.
		if(!myAttachedActivity.isSearchModeEnabled){
			filterContactsDataByVariousFilterOptions();
		}else{
			mContactDataAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void notifyToSetTextViewAsListViewEmptyView(){
		setTextViewAsListViewEmptyView();
	}
	
	@Override
	public void notifyToSetProgressBarAsListViewEmptyView(){
		// Cleared before the reload so IDs from the previous list do not carry into the new one.
		selectedContactsContactIDsHM.clear();
		setProgressBarAsListViewEmptyView();
	}
	
	@Override
	public void notifyAdapterDataSetInvalidated(){
		mContactDataAdapter.notifyDataSetInvalidated();
	}
}
