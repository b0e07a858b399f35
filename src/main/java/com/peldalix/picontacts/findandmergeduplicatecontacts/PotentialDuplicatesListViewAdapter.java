/*
 * Feeds a ListView with groups of potential duplicate contacts. Each row shows the main contact's
 * display name, a colored summary of the names, emails and phone numbers flagged as duplicate
 * within the group, and the group size. Each group holds the main contact's index plus a list of
 * indexes, all looked up in the contact list kept by the AppManager singleton, so that list must
 * still match those indexes whenever rows are drawn. updateAdapterData swaps in a new group list
 * and triggers a redraw, and getView recycles row views through a holder stored in the view's tag.
 */
package com.peldalix.picontacts.findandmergeduplicatecontacts;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactData;
import com.peldalix.picontacts.model.ContactEmail;
import com.peldalix.picontacts.model.ContactPhone;

import java.util.ArrayList;

public class PotentialDuplicatesListViewAdapter extends BaseAdapter {
	
	/**
	 * One group per row position; it starts empty, so getCount returns 0 until updateAdapterData
	 * supplies data.
	 */
	private ArrayList<DCDicKeyAndItsArray> mFinalDuplicateContactsArray;
	 
     private AppManager myAppManager;
	
	private Context mContext;
	
	/**
	 * Constructor.
	 */
	public PotentialDuplicatesListViewAdapter(Context context) {
		
		myAppManager=AppManager.getInstance();
		
		mFinalDuplicateContactsArray = new ArrayList<DCDicKeyAndItsArray>();
				
		mContext = context;		
	}
		
	/**
	 * Re-initializes the adapter array.
	 *	
	 * @param finalDuplicateContactsArray The new data for the adapter.
	 */
	public void updateAdapterData(ArrayList<DCDicKeyAndItsArray> finalDuplicateContactsArray) {
		
		// Only the reference is stored, so the adapter and the caller share the same list object.
		mFinalDuplicateContactsArray = finalDuplicateContactsArray;
		
		// Tells the attached ListView to call getCount and getView again with the new data.
		notifyDataSetChanged();
	}
	 
	@Override
	public int getCount() { return mFinalDuplicateContactsArray.size(); }

	@Override
	public Object getItem(int position) { return mFinalDuplicateContactsArray.get(position); }

	@Override
	public long getItemId(int position) { return position; }
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DuplicateContactsHolder duplicateContactsHolder;
		
		DCDicKeyAndItsArray dcDicKeyAndItsArr=(DCDicKeyAndItsArray)getItem(position);
		ArrayList<Integer> dupContactsIndexes=dcDicKeyAndItsArr.dupContactsIndexesColl;

		StringBuilder nameStringBuilder=new StringBuilder("");
		StringBuilder emailStringBuilder=new StringBuilder("");
		StringBuilder phoneStringBuilder=new StringBuilder("");
		
		// Inflates and looks up the child views only when the ListView offers no recycled row;
		// recycled rows reuse the holder saved in their tag and skip the findViewById calls.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.potential_duplicates_list_item, parent, false);
			
			// Creates a ViewHolder and store references to the three children
			// views
			duplicateContactsHolder = new DuplicateContactsHolder();
			duplicateContactsHolder.contactNameTV = 
					(TextView)convertView.findViewById(R.id.pdli_name_tv);
			duplicateContactsHolder.dupContactsDetailsTV = 
					(TextView)convertView.findViewById(R.id.pdli_duplicate_content_tv);
			duplicateContactsHolder.dupContsCounter = 
					(TextView)convertView.findViewById(R.id.pdli_duplicate_counter_tv);
			
			convertView.setTag(duplicateContactsHolder);
			
		} else {
			
			duplicateContactsHolder= (DuplicateContactsHolder)convertView.getTag();
			
		}
		
		// The main contact and the duplicate contacts are all addressed by index into the same
		// shared list on the AppManager.
		ContactData mainContactData=myAppManager.
				completeContactDataAlongWithAccountInfoArray.get(dcDicKeyAndItsArr.index);

		if(mainContactData.structuredNameObj.displayName!=null)
			duplicateContactsHolder.contactNameTV.setText(mainContactData.structuredNameObj.displayName);
		else
			duplicateContactsHolder.contactNameTV.setText("");
		
		// Names, emails and phones are collected in three separate passes so each kind stays
		// contiguous in the summary text and can get its own color span. Only entries whose
		// duplicate flag is set are appended.
		for(Integer dupContactIndex:dupContactsIndexes){
			ContactData myContactData=myAppManager.
					completeContactDataAlongWithAccountInfoArray.get(dupContactIndex);
			
			if(myContactData.structuredNameObj.isNameDuplicate){
				nameStringBuilder.append(myContactData.structuredNameObj.displayName+", ");
			}
		}
		
		for(Integer dupContactIndex:dupContactsIndexes){
			ContactData myContactData=myAppManager.
					completeContactDataAlongWithAccountInfoArray.get(dupContactIndex);
			
			for(ContactEmail contactEmail:myContactData.emailsArray){
				if(contactEmail.isEmailDuplicate){
					emailStringBuilder.append(contactEmail.address+", ");
				}
			}
		}
		
		for(Integer dupContactIndex:dupContactsIndexes){
			ContactData myContactData=myAppManager.
					completeContactDataAlongWithAccountInfoArray.get(dupContactIndex);
			
			for(ContactPhone contactPhone:myContactData.phonesArray){
				if(contactPhone.isPhoneDuplicate){
					phoneStringBuilder.append(contactPhone.number+", ");
				}
			}
		}
		
		//--------------------Truncate last commas------------------------
		if(phoneStringBuilder.length()!=0){
			phoneStringBuilder.delete(phoneStringBuilder.length() - 2,
			        phoneStringBuilder.length()-1);
		}
		
		// Names are trimmed only when they form the last non-empty segment. If emails or phones
		// follow, the name segment keeps its ", " as the separator before them.
		if(nameStringBuilder.length()!=0
				&&emailStringBuilder.length()==0
				&&phoneStringBuilder.length()==0){
			nameStringBuilder.delete(nameStringBuilder.length() - 2,
					nameStringBuilder.length()-1);
		}
		
		// Emails are trimmed only when no phone segment follows. Otherwise their trailing ", "
		// separates them from the phone numbers.
		if(emailStringBuilder.length()!=0
				&&phoneStringBuilder.length()==0){
			emailStringBuilder.delete(emailStringBuilder.length() - 2,
					emailStringBuilder.length()-1);
		}
		
		// Each segment gets one color over its whole length: names gray, emails blue, phones red.
		// An empty segment yields a zero-length span.
		Spannable nameSpan = new SpannableString(nameStringBuilder.toString());
		nameSpan.setSpan(new ForegroundColorSpan(Color.GRAY), 
				0, nameSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// setText followed by two append calls concatenates the three colored spans in a single
		// TextView. On a recycled row, setText also replaces the previous row's text.
		duplicateContactsHolder.dupContactsDetailsTV.setText(nameSpan);
		
		Spannable emailSpan = new SpannableString(emailStringBuilder.toString());
		emailSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 
				0, emailSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		duplicateContactsHolder.dupContactsDetailsTV.append(emailSpan);
		
		Spannable phoneSpan = new SpannableString(phoneStringBuilder.toString());
		phoneSpan.setSpan(new ForegroundColorSpan(Color.RED), 
				0, phoneSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		duplicateContactsHolder.dupContactsDetailsTV.append(phoneSpan);
		
		// Shows how many indexes are in the group's duplicate list.
		duplicateContactsHolder.dupContsCounter.setText(String.valueOf(dupContactsIndexes.size()));
		
		return convertView;
	}
		
	/**
	 * Caches the three TextViews of a row so a recycled row can be refilled without searching its
	 * view tree again.
	 */
	private static class DuplicateContactsHolder {
		public TextView contactNameTV;
		public TextView dupContactsDetailsTV;
		public TextView dupContsCounter;
	}
}
