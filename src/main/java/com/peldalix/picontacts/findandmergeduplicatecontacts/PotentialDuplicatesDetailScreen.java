/*
 * Shows one group of likely duplicate contacts as a checkable list and lets the user either delete
 * the checked contacts or merge them into one new contact. Each row is an IndexAndSelection that
 * points into the shared AppManager contact array, which a background service fills; a local
 * broadcast then refreshes the list. Merging gathers the checked contacts' details with per-kind
 * de-duplication and drops phone numbers whose digits appear inside a longer kept number. If more
 * than one name, photo or note remains, a selection dialog is shown; otherwise the platform
 * contacts editor opens with the merged rows. When the editor reports success, the checked
 * contacts are removed from the list and from the shared group set and sent to a delete service,
 * and the screen closes once the list is empty.
 */
package com.peldalix.picontacts.findandmergeduplicatecontacts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils.TruncateAt;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.helper.GenericDialogFragment;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactData;
import com.peldalix.picontacts.model.ContactEmail;
import com.peldalix.picontacts.model.ContactEvent;
import com.peldalix.picontacts.model.ContactGroupMembership;
import com.peldalix.picontacts.model.ContactNickName;
import com.peldalix.picontacts.model.ContactOrganization;
import com.peldalix.picontacts.model.ContactPhone;
import com.peldalix.picontacts.model.ContactPhoto;
import com.peldalix.picontacts.model.ContactRelation;
import com.peldalix.picontacts.model.ContactSipAddress;
import com.peldalix.picontacts.model.ContactStructuredPostal;
import com.peldalix.picontacts.model.ContactWebsite;
import com.peldalix.picontacts.model.InstantMessage;
import com.peldalix.picontacts.model.LStructuredName;
import com.peldalix.picontacts.service.DeleteContactsService;
import com.peldalix.picontacts.service.LoadCompleteContactDataOfSelContactsAlongWithAccountInfoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Besides being the screen, the activity receives confirmations from GenericDialogFragment, but it
 * acts only on the delete-confirmation dialog id.
 */
public class PotentialDuplicatesDetailScreen extends ActionBarActivity implements GenericDialogFragment.GenericDialogListener {
	
	private static final String TAG = "PotentialDuplicatesDetailScreen";
	/**
	 * The title and detail columns of each detail row split its width 4:6. The row's weightSum is
	 * their total of 10, so the title column always takes 40% of the width.
	 */
	private static final float DETAIL_TV_WEIGHT = 6;
	private static final float TITLE_TV_WEIGHT = 4;
	/**
	 * Request code passed to startActivityForResult. onActivityResult matches it to recognise the
	 * contacts editor returning after a merge.
	 */
	private static final int ADD_MERGED_CONTACT_USING_DEFAULT_CONTACTS_APPLICATION = 1;
	
	/**
	 * Key of this duplicate group in AppManager's duplicateContactsIndexes and
	 * isDupContsGroupCompleteDataLoaded maps. It is -1 when the launching intent lacks the extra.
	 */
	private int dupContsDicKey;
	/**
	 * Positions into AppManager.completeContactDataAlongWithAccountInfoArray, as passed in by the
	 * launching intent. They are also forwarded unchanged to the loading service.
	 */
	private int[] indexesArr;
	private Button selectContactsButton;
	private ListView dupContactsListView;
	private ArrayList<IndexAndSelection> potentialContactDuplicatesIndexes; //This is required to track selection of duplicate contacts which need to be merged
	private AppManager myAppManager;
	private PotentialDuplicateDetailsAdapter potentialDupAdapter;
	/**
	 * A new dialog is created on each delete. It stays up until the delete-finished broadcast
	 * calls dismissProgressDialog.
	 */
	private ProgressDialog deleteContactsProgressDailog;
	private PotentialDuplicatesDetailScreenBroadcastReceiver mPotentialDuplicatesDSBroadcastReceiver;
	/**
	 * Holds the candidates for fields the merged contact can keep only one of. It is cleared at
	 * the start of every merge.
	 */
	public UserChoiceContact userChoiceContactObj = new UserChoiceContact();
	/**
	 * Rebuilt from scratch by every merge. It is null until the first merge runs, and
	 * startIntentForAddingMergedContact reads it.
	 */
	public ContactData mergedContactData = null;
	
	/**
	 * The list and the AppManager singleton are set here, before onCreate, because the adapter and
	 * the click listeners read them from the first layout pass onward.
	 */
	public PotentialDuplicatesDetailScreen()
	{
		super();
		potentialContactDuplicatesIndexes = new ArrayList<IndexAndSelection>();
		myAppManager = AppManager.getInstance();
	}
	
	/**
	 * Names, photos and notes are the only fields gathered here rather than directly into
	 * mergedContactData. When more than one distinct value exists for any of them, the user is
	 * asked to choose.
	 */
	public class UserChoiceContact
	{
		public ArrayList<LStructuredName> names = new ArrayList<LStructuredName>();
		public ArrayList<ContactPhoto> photos = new ArrayList<ContactPhoto>();
		public ArrayList<String> notes = new ArrayList<String>();
		
		UserChoiceContact()
		{
			
		}
	}

	/**
	 * The holder is a field reused across merges. Without clearing it, candidates left over from
	 * an earlier merge would be counted again and could wrongly trigger the selection dialog.
	 */
	public void resetUserChoiceContact()
	{
		userChoiceContactObj.names.clear();
		userChoiceContactObj.photos.clear();
		userChoiceContactObj.notes.clear();
	}

	/**
	 * Deleting needs at least one checked row. With none, only a toast is shown; otherwise
	 * deletion waits for the user's OK in the confirmation dialog.
	 */
	View.OnClickListener deleteButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int checkedcount = 0;
			for(IndexAndSelection indexAndSel : potentialContactDuplicatesIndexes)
			{
				if(indexAndSel.isItemSelected)
					checkedcount++;
			}
			if(checkedcount == 0)
			{
				Toast.makeText(PotentialDuplicatesDetailScreen.this, getString(R.string.please_select_atleast_one_contact_to_delete), Toast.LENGTH_SHORT).show();
			}
			else
			{
				showConfirmationDialogBeforeDeletingContacts();
			}
		}
	};

	@Override
	public void onConfirmButtonClickDialog(int id)
	{
		// Any other dialog id is ignored, so a confirmation from some other dialog never deletes
		// anything.
		if(id == AppManager.DELETE_CONTACTS_CONFIRMATION_DIALOG_ID)
		{
			startDeletingSelectedContacts();
		}
	}
	
	/**
	 * Reached from two places: the delete confirmation, and a successful save of the merged
	 * contact in onActivityResult. In both cases it removes exactly the rows that are checked at
	 * that moment.
	 */
	private void startDeletingSelectedContacts()
	{
		// Shared set of this group's indexes held by AppManager. Removing the deleted indexes
		// keeps the group in step with what this screen shows; when no set exists for the key, the
		// removal is skipped and only logged.
		HashSet<Integer> dupContsHS = myAppManager.duplicateContactsIndexes.get(dupContsDicKey);
		ArrayList<Integer> deletedContactsIndexes = new ArrayList<Integer>();
		
		// An explicit Iterator is used so that rows can be removed while scanning. Removing
		// through the list itself inside a for-each loop would throw
		// ConcurrentModificationException.
		Iterator<IndexAndSelection> itr = potentialContactDuplicatesIndexes.iterator();
		while(itr.hasNext())
		{
			IndexAndSelection indexAndSel = itr.next();
			if(indexAndSel.isItemSelected)
			{
				deletedContactsIndexes.add(indexAndSel.index);
				itr.remove();
				if(dupContsHS != null)
				{
					dupContsHS.remove(indexAndSel.index);
				}
				else
				{
					Log.e(PotentialDuplicatesDetailScreen.class.getName(), "dupContsHS was null");
				}
			}
		}
			
		// The list is refreshed before the service starts, so the removed rows disappear at once
		// while the spinner is shown.
		potentialDupAdapter.notifyDataSetChanged();
		
		// The stored indexes still point at valid entries of the shared array, because only the
		// row wrappers were removed. Each entry yields its rawContactID, and an array of one slot
		// per deleted row is filled in order.
		long[] contactIDsArray = new long[deletedContactsIndexes.size()];
		
		int index = 0;
		for(Integer delIndex : deletedContactsIndexes) 
		{
			ContactData myContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(delIndex);
			contactIDsArray[index] = myContactData.rawContactID;
			index++;
		}
		
		// The raw contact IDs and a true flag are handed to DeleteContactsService. The spinner
		// shown next stays up until the receiver below handles the delete-finished broadcast.
		Intent mServiceIntent = new Intent(this, DeleteContactsService.class);
		mServiceIntent.putExtra("decocoidke", contactIDsArray);
		mServiceIntent.putExtra("decoviarawconidke", true);
		startService(mServiceIntent);
		showProgressDialog();
	}
	
	/**
	 * The spinner is indeterminate and not cancelable, so the user cannot touch the list while
	 * contacts are being deleted.
	 */
	private void showProgressDialog()
	{
		deleteContactsProgressDailog = new ProgressDialog(this);
		deleteContactsProgressDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		deleteContactsProgressDailog.setMessage(getString(R.string.please_wait));
		deleteContactsProgressDailog.setCancelable(false);
		deleteContactsProgressDailog.setIndeterminate(true);
		deleteContactsProgressDailog.show();
	}
	
	/**
	 * Called only from the receiver's delete-finished branch. The dialog exists by then because
	 * showProgressDialog runs right after the service starts.
	 */
	private void dismissProgressDialog()
	{
		deleteContactsProgressDailog.dismiss();
	}
	
	/**
	 * GenericDialogFragment is configured entirely through this bundle. The "dialogid" value comes
	 * back in onConfirmButtonClickDialog, which is how the confirmation is routed to
	 * startDeletingSelectedContacts; the title is left null.
	 */
	private void showConfirmationDialogBeforeDeletingContacts()
	{
		Bundle dialogArgs = new Bundle();
		String message = getString(R.string.please_confirm_that_you_want_to_delete_selected_contacts);
		dialogArgs.putInt("dialogid", AppManager.DELETE_CONTACTS_CONFIRMATION_DIALOG_ID);
		dialogArgs.putString("message", message);
		dialogArgs.putString("title", null);
		dialogArgs.putString("positiveButtonTitle", getString(R.string.ok));
		dialogArgs.putString("negativeButtonTitle", getString(R.string.cancel));
		
		GenericDialogFragment myConfirmationFragment = new GenericDialogFragment();
		myConfirmationFragment.setArguments(dialogArgs);
		FragmentManager fm = getSupportFragmentManager();
		myConfirmationFragment.show(fm, "fragment_delete_contacts_confirmation");
	}
	
	/**
	 * A merge needs at least two checked rows; with fewer, only a toast is shown.
	 */
	View.OnClickListener mergeButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int checkedcount = 0;
			for(IndexAndSelection indexAndSel : potentialContactDuplicatesIndexes)
			{
				if(indexAndSel.isItemSelected)
					checkedcount++;
			}
			if(checkedcount < 2)
			{
				Toast.makeText(PotentialDuplicatesDetailScreen.this, getString(R.string.please_select_atleast_two_contacts_to_merge), Toast.LENGTH_SHORT).show();
			}
			else
			{
				mergeSelectedDuplicateContacts();
			}
		}	
	};
	
	/**
	 * Walks the checked rows in list order and collects their details into a fresh
	 * mergedContactData. For each kind, the first occurrence of a value wins and later matches are
	 * skipped. Names, photos and notes go into userChoiceContactObj instead. Phones are gathered
	 * in full and trimmed at the end. The method then either shows the selection dialog or opens
	 * the contacts editor directly.
	 */
	public void mergeSelectedDuplicateContacts()
	{
		mergedContactData = new ContactData();
		resetUserChoiceContact();
		// Each map serves only as a set of keys already seen; the stored value always equals the
		// key, and only containsKey is ever consulted.
		HashMap<String, String> nameDuplicateDic = new HashMap <String, String>();
		HashMap<String, String> emailDuplicateDic = new HashMap<String, String>();
		HashMap<String, String> organizationDuplicateDic = new HashMap<String, String>();
		HashMap<String, String> imDuplicateDic = new HashMap<String, String>();
		HashMap<String, String> nickNameDuplicateDic = new HashMap<String, String>();
		HashMap<String, String> noteDuplicateDic = new HashMap<String, String>();
		HashMap<String, String> postalAddressDuplicateDic = new HashMap<String, String>();
		HashMap<String, String> groupMembershipDuplicateDic = new HashMap<String, String>();
		HashMap<String, String> websiteDuplicateDic = new HashMap<String, String>();
		HashMap<String, String> eventsDuplicateDic = new HashMap<String, String>();
		HashMap<String, String> relationsDuplicateDic = new HashMap<String, String>();
		HashMap<String, String> sipAddressDuplicateDic = new HashMap<String, String>();
		
		for(IndexAndSelection indexAndSel : potentialContactDuplicatesIndexes) 
		{
			if(indexAndSel.isItemSelected)
			{
				ContactData myContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(indexAndSel.index);
				
				// Names are compared case-insensitively. For example, "Ann Lee" and then "ann lee"
				// yield one candidate, the first contact's name object. Contacts with a null
				// display name add no candidate.
				if(myContactData.structuredNameObj.displayName != null)
				{
					String nameInLowerCase = myContactData.structuredNameObj.displayName.toLowerCase();
					if(!nameDuplicateDic.containsKey(nameInLowerCase))
					{
						nameDuplicateDic.put(nameInLowerCase, nameInLowerCase);
						userChoiceContactObj.names.add(myContactData.structuredNameObj);
					}
				}
				
				// Every phone is copied without comparison here. Formatting differences such as
				// "+1 555-1234" against "5551234" are handled later by
				// filterDuplicatePhoneNumbers.
				for(ContactPhone contactPhone : myContactData.phonesArray)
				{
					mergedContactData.phonesArray.add(contactPhone);
				}
				
				for(ContactEmail contactEmail : myContactData.emailsArray)
				{
					if(contactEmail.address != null)
					{
						String emailInLowerCase = contactEmail.address.toLowerCase();
						if(!emailDuplicateDic.containsKey(emailInLowerCase + contactEmail.getStringValueOfType()))
						{
							mergedContactData.emailsArray.add(contactEmail);
							emailDuplicateDic.put(emailInLowerCase + contactEmail.getStringValueOfType(), emailInLowerCase + contactEmail.getStringValueOfType());
						}
					}
				}
				
				// Photos are never compared with each other. Any two checked contacts that both
				// have a photo blob produce two candidates and so always lead to the selection
				// dialog.
				if(myContactData.contactPhoto.blob != null)
				{
					userChoiceContactObj.photos.add(myContactData.contactPhoto);
				}
				
				for(ContactOrganization contactOrganization : myContactData.organizationArray)
				{
					if(contactOrganization.company != null)
					{
						// Organizations are keyed on the lowercased company plus the type text.
						// Rows with no company are skipped entirely, even if they hold a title or
						// department.
						String companyInLowerCase = contactOrganization.company.toLowerCase();
						if(!organizationDuplicateDic.containsKey(companyInLowerCase + contactOrganization.getStringValueOfType()))
						{
							mergedContactData.organizationArray.add(contactOrganization);
							organizationDuplicateDic.put(companyInLowerCase + contactOrganization.getStringValueOfType(), companyInLowerCase + contactOrganization.getStringValueOfType());
						}
					}
				}
				
				for(InstantMessage instantMessage : myContactData.instantMessagesArray)
				{
					if(instantMessage.data != null)
					{
						String imInLowerCase = instantMessage.data.toLowerCase();
						// The IM key also includes the protocol text. The same handle under two
						// different protocols is kept twice.
						if(!imDuplicateDic.containsKey(imInLowerCase + instantMessage.getStringValueOfType() + instantMessage.getStringValueOfProtocol()))
						{
							mergedContactData.instantMessagesArray.add(instantMessage);
							imDuplicateDic.put(imInLowerCase + instantMessage.getStringValueOfType() + instantMessage.getStringValueOfProtocol(), imInLowerCase + instantMessage.getStringValueOfType() + instantMessage.getStringValueOfProtocol());
						}
					}
				}
				
				for(ContactNickName nickName : myContactData.nickNameArray)
				{
					if(nickName.name != null)
					{
						String nickInLowerCase = nickName.name.toLowerCase();
						if(!nickNameDuplicateDic.containsKey(nickInLowerCase + nickName.getStringValueOfType()))
						{
							mergedContactData.nickNameArray.add(nickName);
							nickNameDuplicateDic.put(nickInLowerCase + nickName.getStringValueOfType(), nickInLowerCase + nickName.getStringValueOfType());
						}
					}
				}
				
				// Empty notes are skipped, so they never count as a candidate. Notes that differ
				// only in letter case count as one, and the first note's original text is kept.
				if((myContactData.note != null) && (myContactData.note.length() != 0))
				{
					String noteInLowerCase = myContactData.note.toLowerCase();
					if(!noteDuplicateDic.containsKey(noteInLowerCase))
					{
						userChoiceContactObj.notes.add(myContactData.note);
						noteDuplicateDic.put(noteInLowerCase, noteInLowerCase);
					}
				}
				
				for(ContactStructuredPostal postalAddress : myContactData.structuredPostalArray)
				{
					if(postalAddress.formattedAddress != null)
					{
						String postalAddressInLowerCase = postalAddress.formattedAddress.toLowerCase();
						if(!postalAddressDuplicateDic.containsKey(postalAddressInLowerCase + postalAddress.getStringValueOfType()))
						{
							mergedContactData.structuredPostalArray.add(postalAddress);
							postalAddressDuplicateDic.put(postalAddressInLowerCase + postalAddress.getStringValueOfType(), postalAddressInLowerCase + postalAddress.getStringValueOfType());
						}
					}
				}
				
				for(ContactGroupMembership groupMembership : myContactData.groupMembershipArray)
				{
					// A membership with neither a row id nor a source id cannot identify a group
					// and is skipped. Otherwise the two values are joined into one string key, so
					// the same group reached by the same ids is added once.
					if((groupMembership.groupRowId == null) && (groupMembership.groupSourceId == null))
					{
						continue;
					}
					if(!groupMembershipDuplicateDic.containsKey(groupMembership.groupRowId + groupMembership.groupSourceId))
					{
						groupMembershipDuplicateDic.put(groupMembership.groupRowId + groupMembership.groupSourceId, groupMembership.groupRowId + groupMembership.groupSourceId);
						mergedContactData.groupMembershipArray.add(groupMembership);
					}
					
				}
				
				for(ContactWebsite website : myContactData.websiteArray)
				{
					// Websites, events, relations and SIP addresses are compared exactly as
					// stored, with no lowercasing. Values that differ only in case therefore
					// become separate rows in the merged contact.
					if((website.url != null) && !(websiteDuplicateDic.containsKey(website.url + website.getStringValueOfType())))
					{
						websiteDuplicateDic.put(website.url + website.getStringValueOfType(), website.url + website.getStringValueOfType());
						mergedContactData.websiteArray.add(website);
					}
				}
				
				for(ContactEvent event : myContactData.eventArray)
				{
					if((event.startDate != null) && !(eventsDuplicateDic.containsKey(event.startDate + event.getStringValueOfType())))
					{
						eventsDuplicateDic.put(event.startDate + event.getStringValueOfType(), event.startDate + event.getStringValueOfType());
						mergedContactData.eventArray.add(event);
					}
				}
				
				for(ContactRelation relation : myContactData.relationArray)
				{
					if((relation.name != null) && !(relationsDuplicateDic.containsKey(relation.name + relation.getStringValueOfType())))
					{
						relationsDuplicateDic.put(relation.name + relation.getStringValueOfType(), relation.name + relation.getStringValueOfType());
						mergedContactData.relationArray.add(relation);
					}
				}
				
				for(ContactSipAddress sipAddress : myContactData.sipAddressArray)
				{
					if((sipAddress.sipAddress != null) && !(sipAddressDuplicateDic.containsKey(sipAddress.sipAddress + sipAddress.getStringValueOfType())))
					{
						sipAddressDuplicateDic.put(sipAddress.sipAddress + sipAddress.getStringValueOfType(), sipAddress.sipAddress + sipAddress.getStringValueOfType());
						mergedContactData.sipAddressArray.add(sipAddress);
					}
				}
			}
		}
		
		// The phone filtering must run after every checked contact has been read, because it
		// compares each number against all longer ones in the whole set.
		filterDuplicatePhoneNumbers();
		
		// The dialog is shown when any of the three lists has more than one entry. Otherwise each
		// single entry is copied straight into the merged contact; an empty list leaves that field
		// as a fresh ContactData has it, and the editor opens at once.
		if((userChoiceContactObj.names.size() > 1) || (userChoiceContactObj.photos.size() > 1) || (userChoiceContactObj.notes.size() > 1))
		{
			showUserSelectionBeforeMergingDialog();
		}
		else
		{
			if(userChoiceContactObj.names.size() == 1)
			{
				mergedContactData.structuredNameObj = userChoiceContactObj.names.get(0);
			}
			if(userChoiceContactObj.photos.size() == 1)
			{
				mergedContactData.contactPhoto = userChoiceContactObj.photos.get(0);
			}
			if(userChoiceContactObj.notes.size() == 1)
			{
				mergedContactData.note = userChoiceContactObj.notes.get(0);
			}
			
			startIntentForAddingMergedContact();
		}
	}
	
	/**
	 * Nothing is written to the contacts provider here. Each merged detail becomes a ContentValues
	 * row tagged with its MIMETYPE, all rows travel in Insert.DATA on an ACTION_INSERT intent, and
	 * the user saves the new contact in the contacts editor.
	 */
	@SuppressLint("InlinedApi")
	public void startIntentForAddingMergedContact() 
	{
		Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
		// Asks the editor to finish after saving, so control returns to onActivityResult with the
		// outcome.
		intent.putExtra("finishActivityOnSaveCompleted", true);
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();
		
		if(mergedContactData.structuredNameObj.displayName != null)
			intent.putExtra(Insert.NAME, mergedContactData.structuredNameObj.displayName);
		
		for (ContactPhone contactPhone : mergedContactData.phonesArray)
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			row.put(Phone.NUMBER, contactPhone.number);
			
			// A type of -1 means the type is unknown, so the column is left out and the editor
			// uses its default. The label is sent only for a custom type, the one case where it
			// carries the name shown to the user.
			if(contactPhone.type != -1)
			{
				row.put(Phone.TYPE, contactPhone.type);
				if (contactPhone.type == Phone.TYPE_CUSTOM) 
				{
					row.put(Phone.LABEL, contactPhone.label);
				}
			}
			
			// The primary flags follow the same -1 rule: they are copied only when the source row
			// had them.
			if(contactPhone.is_Primary != -1) 
			{
				row.put(ContactsContract.Data.IS_PRIMARY, contactPhone.is_Primary);
			}
			if(contactPhone.is_Super_Primary != -1) 
			{
				row.put(ContactsContract.Data.IS_SUPER_PRIMARY, contactPhone.is_Super_Primary);
			}
			data.add(row);
		}
		
		for (ContactEmail contactEmail : mergedContactData.emailsArray) 
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			row.put(Email.DATA, contactEmail.address);
			
			if(contactEmail.type != -1)
			{
				row.put(Email.TYPE, contactEmail.type);
				if (contactEmail.type == Phone.TYPE_CUSTOM)
				{
					row.put(Email.LABEL, contactEmail.label);
				}
			}
		
			if(contactEmail.is_Primary != -1) 
			{
				row.put(ContactsContract.Data.IS_PRIMARY, contactEmail.is_Primary);
			}
			if(contactEmail.is_Super_Primary != -1) 
			{
				row.put(ContactsContract.Data.IS_SUPER_PRIMARY, contactEmail.is_Super_Primary);
			}
			data.add(row);
		}
		
		// A single photo row is added when either a photo file id or raw bytes exist, and each
		// part is put only when present.
		if (mergedContactData.contactPhoto.photoFileID != null || mergedContactData.contactPhoto.blob != null)
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			if (mergedContactData.contactPhoto.photoFileID != null)
			{
				row.put(ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID, mergedContactData.contactPhoto.photoFileID);
			}
	
			if (mergedContactData.contactPhoto.blob != null)
			{
				row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, mergedContactData.contactPhoto.blob);
			}
			data.add(row);
		}
		
		for (ContactOrganization contactOrg : mergedContactData.organizationArray) 
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			
			// Organization fields are each optional, so only non-null ones are put. A row for a
			// company-less organization cannot occur, because the merge already skipped those.
			if (contactOrg.company != null) 
			{
				row.put(Organization.COMPANY, contactOrg.company);
			}
			if(contactOrg.type != -1)
			{
				row.put(Organization.TYPE, contactOrg.type);
				if (contactOrg.type == Organization.TYPE_CUSTOM) 
				{
					row.put(Organization.LABEL, contactOrg.label);
				}
			}
		
			if (contactOrg.title != null)
			{
				row.put(ContactsContract.CommonDataKinds.Organization.TITLE, contactOrg.title);
			}
			if (contactOrg.department != null) 
			{
				row.put(Organization.DEPARTMENT, contactOrg.department);
			}
			if (contactOrg.jobDescription != null) 
			{
				row.put(Organization.JOB_DESCRIPTION, contactOrg.jobDescription);
			}
			if (contactOrg.symbol != null)
			{
				row.put(Organization.SYMBOL, contactOrg.symbol);
			}
			if (contactOrg.phonetic_name != null) 
			{
				row.put(Organization.PHONETIC_NAME, contactOrg.phonetic_name);
			}
			if (contactOrg.officeLocation != null) 
			{
				row.put(Organization.OFFICE_LOCATION, contactOrg.officeLocation);
			}
			if (contactOrg.phoneticNameStyle != null)
			{
				row.put(Organization.PHONETIC_NAME_STYLE, contactOrg.phoneticNameStyle);
			}
			
			data.add(row);
		}
		
		for (InstantMessage im : mergedContactData.instantMessagesArray) 
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
			row.put(Im.DATA, im.data);
			
			if(im.type != -1)
			{
				row.put(Im.TYPE, im.type);
				if (im.type == Im.TYPE_CUSTOM) 
				{
					row.put(Im.LABEL, im.label);
				}
			}
			
			// The protocol is held as text and compared with the text form of PROTOCOL_CUSTOM. The
			// custom protocol name is attached only in that case.
			if (im.protocol != null)
			{
				row.put(Im.PROTOCOL, im.protocol);
				if(im.protocol.equals(String.valueOf(Im.PROTOCOL_CUSTOM)))
				{
					row.put(Im.CUSTOM_PROTOCOL, im.customProtocol);
				}
			}
			data.add(row);
		}
		
		for (ContactNickName nickName : mergedContactData.nickNameArray)
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
			row.put(Nickname.NAME, nickName.name);
			if(nickName.type != -1)
			{
				row.put(Nickname.TYPE, nickName.type);
				if (nickName.type == Nickname.TYPE_CUSTOM)
				{
					row.put(Nickname.LABEL, nickName.label);
				}
			}
			data.add(row);
		}
		
		// At most one note row is sent, since the merged contact holds a single note chosen
		// directly or through the dialog.
		if(mergedContactData.note != null) 
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			row.put(Note.NOTE, mergedContactData.note);
			data.add(row);
		}
		
		for (ContactStructuredPostal structuredPostal : mergedContactData.structuredPostalArray) 
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			
			if (structuredPostal.formattedAddress != null) 
			{
				row.put(StructuredPostal.FORMATTED_ADDRESS, structuredPostal.formattedAddress);
			}
			if(structuredPostal.type != -1)
			{
				row.put(StructuredPostal.TYPE, structuredPostal.type);
				if (structuredPostal.type == StructuredPostal.TYPE_CUSTOM) 
				{ 
					row.put(StructuredPostal.LABEL, structuredPostal.label);
				}
			}
			
			if (structuredPostal.street != null) 
			{
				row.put(StructuredPostal.STREET, structuredPostal.street);
			}
			if (structuredPostal.poBox != null) 
			{
				row.put(StructuredPostal.POBOX, structuredPostal.poBox);
			}
			if (structuredPostal.neighbourhood != null) 
			{
				row.put(StructuredPostal.NEIGHBORHOOD, structuredPostal.neighbourhood);
			}
			if (structuredPostal.city != null) 
			{
				row.put(StructuredPostal.CITY, structuredPostal.city);
			}
			if (structuredPostal.region != null) 
			{
				row.put(StructuredPostal.REGION, structuredPostal.region);
			}
			if (structuredPostal.postcode != null) 
			{
				row.put(StructuredPostal.POSTCODE, structuredPostal.postcode);
			}
			if (structuredPostal.country != null) 
			{
				row.put(StructuredPostal.COUNTRY, structuredPostal.country);
			}
			data.add(row);
		}
		
		// Each membership row carries whichever of the row id and source id it has. The merge
		// guaranteed at least one is present.
		for (ContactGroupMembership groupMembership : mergedContactData.groupMembershipArray) 
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		
			if (groupMembership.groupRowId != null) 
			{
				row.put(GroupMembership.GROUP_ROW_ID, groupMembership.groupRowId);
			}
			if (groupMembership.groupSourceId != null) 
			{
				row.put(GroupMembership.GROUP_SOURCE_ID, groupMembership.groupSourceId);
			}
			
			data.add(row);
		}
		
		for (ContactWebsite website : mergedContactData.websiteArray)
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
			row.put(Website.URL, website.url);
			if(website.type != -1)
			{
				row.put(Website.TYPE, website.type);
				if (website.type == Website.TYPE_CUSTOM) 
				{
					row.put(Website.LABEL, website.label);
				}
			}
			data.add(row);
		}

		for (ContactRelation relation : mergedContactData.relationArray)
		{
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
			row.put(Relation.NAME, relation.name);
			
			if(relation.type != -1)
			{
				row.put(Relation.TYPE, relation.type);
				if (relation.type == Relation.TYPE_CUSTOM) 
				{
					row.put(Relation.LABEL, relation.label);
				}
			}
			data.add(row);
		}
		
		// SIP rows are sent only on API level 9 and above, where the SipAddress data kind exists
		// in ContactsContract.
		if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.GINGERBREAD)
		{
			for (ContactSipAddress sipAddressObj : mergedContactData.sipAddressArray) 
			{
				ContentValues row = new ContentValues();
				row.put(ContactsContract.Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE);
				row.put(SipAddress.SIP_ADDRESS, sipAddressObj.sipAddress);
				
				if(sipAddressObj.type != -1)
				{
					row.put(SipAddress.TYPE, sipAddressObj.type);
					if (sipAddressObj.type == SipAddress.TYPE_CUSTOM) 
					{
						row.put(SipAddress.LABEL, sipAddressObj.label);
					}
				}
				data.add(row);
			}
		}
		intent.putParcelableArrayListExtra(Insert.DATA, data);
		
		// If no app handles the insert intent, a toast is shown and nothing is deleted, since
		// deletion happens only on a RESULT_OK return.
		try {
			startActivityForResult(intent, ADD_MERGED_CONTACT_USING_DEFAULT_CONTACTS_APPLICATION);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.external_application_not_found, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shown when more than one name, photo or note was gathered, so the user can choose which one
	 * the merged contact keeps.
	 */
	void showUserSelectionBeforeMergingDialog()
	{
		UserSelectionBeforeMergingDialog userSelBMDialog = new UserSelectionBeforeMergingDialog();
	    userSelBMDialog.show(getSupportFragmentManager(), "UserSelectionBeforeMergingDialog");
	}
	
	/**
	 * Orders phones by digit count, longest first. For example, "15551234567" (11 digits) sorts
	 * before "5551234567" (10 digits).
	 */
	class DataLengthComparator implements Comparator<ContactPhone>
	{
		@Override
		public int compare(ContactPhone a, ContactPhone b)
		{
			return b.digitsOnly.length() - a.digitsOnly.length();
		}
	}
	
	// Keeps longest numbers first and drops any number whose digits are contained in an already kept number
	private void filterDuplicatePhoneNumbers()
	{
		// With no phones there is nothing to compare, and the list is left as it is.
		if(mergedContactData.phonesArray.size() != 0)
		{
			ArrayList<ContactPhone> uniquePhonesList = new ArrayList<ContactPhone>();
			HashMap <String, String> substringsDic = new HashMap <String, String>();
			// Matches any character that is not a digit, so spaces, dashes, brackets and "+" are
			// stripped.
			String REGEX = "[^\\d]";
			Iterator<ContactPhone> itr = mergedContactData.phonesArray.iterator();
			while(itr.hasNext())
			{
				ContactPhone contactPhone = itr.next();
				if((contactPhone.number != null) && (contactPhone.number.length() != 0))
				{
					// "+1 (555) 123-4567" becomes "15551234567". Leading zeros are then removed,
					// but the lookahead keeps a final zero, so "0555 1234567" becomes "5551234567"
					// and "000" becomes "0".
					contactPhone.digitsOnly = contactPhone.number.replaceAll(REGEX, "");
					contactPhone.digitsOnly = contactPhone.digitsOnly.replaceFirst("^0+(?!$)", "");
				}
				else
				{
					// Phones with a null or empty number are removed outright and never reach the
					// comparison.
					itr.remove();
				}
			}
			
			// Collections.sort is stable, so phones of equal length keep the order in which the
			// merge gathered them, and the earliest of them is the one kept.
			Collections.sort(mergedContactData.phonesArray, new DataLengthComparator());
			
			// The reversed comparator makes this set hold each distinct digit count once, from
			// longest to shortest.
			TreeSet<Integer> treeSetObj = new TreeSet <Integer>(
			new Comparator<Integer>()
			{
				@Override
				public int compare(Integer i1, Integer i2)
				{
					return i2.compareTo(i1);
				}
			});
			
			for(ContactPhone contactPhone : mergedContactData.phonesArray)
			{
				treeSetObj.add(contactPhone.digitsOnly.length());
			}
			
			// A phone is kept only when its digits were not already recorded as a substring of a
			// longer kept phone. For each kept phone, every substring of each length in the set is
			// recorded. For example, with "15551234567" kept and lengths {11, 10}, the recorded
			// keys include "5551234567", so a later "555-123-4567" is dropped.
			for(ContactPhone contactPhone : mergedContactData.phonesArray)
			{
				int subStringSize;
				
				if(!substringsDic.containsKey(contactPhone.digitsOnly))
				{
					uniquePhonesList.add(contactPhone);
					Iterator<Integer> iterator = treeSetObj.iterator();
					
					while(iterator.hasNext())
					{
						subStringSize = iterator.next();
						int i = 0;
						String mySubStr = "";
						// The window slides one position at a time while it still fits. Length 10
						// over an 11-digit phone yields 2 substrings, while a length longer than
						// the phone yields none.
						while((i < contactPhone.digitsOnly.length()) && ((i + subStringSize) <= contactPhone.digitsOnly.length()))
						{
							mySubStr = contactPhone.digitsOnly.substring(i, i + subStringSize);
							if(!substringsDic.containsKey(mySubStr))
							{
								substringsDic.put(mySubStr, mySubStr);
							}
							i++;
						}
					}
				}
			}
			// The list is refilled in place, so mergedContactData keeps the same list object, now
			// holding only the kept phones in longest-first order.
			mergedContactData.phonesArray.clear();
			mergedContactData.phonesArray.addAll(uniquePhonesList);
		}
	}
		   
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The screen stays on while this activity is visible, so a long load or delete is not
		// interrupted by the display sleeping.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_potential_duplicates_detail_screen);
		
		// One receiver handles both actions: the contact data finished loading, and the delete
		// finished. onReceive tells them apart by the action string.
		IntentFilter completeContactDataAlongWithAccountInfoIntentFilter = new IntentFilter("com.peldalix.picontacts.comcondataccinfo");
		IntentFilter dismissMoveContactsProgressDialogIntentFilter = new IntentFilter("com.peldalix.picontacts.dismissdeletectspd");
		
		mPotentialDuplicatesDSBroadcastReceiver = new PotentialDuplicatesDetailScreenBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mPotentialDuplicatesDSBroadcastReceiver, completeContactDataAlongWithAccountInfoIntentFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(mPotentialDuplicatesDSBroadcastReceiver, dismissMoveContactsProgressDialogIntentFilter);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		// The launching intent must supply the index array; every row of the list comes from it.
		dupContsDicKey = intent.getIntExtra("dupcondickey", -1);
		indexesArr = intent.getIntArrayExtra("pdcindexes");
		
		// Each passed index becomes one unchecked row, in the order given.
		for(int index : indexesArr) {
			IndexAndSelection indexAndSelection = new IndexAndSelection();
			indexAndSelection.index = index;
			potentialContactDuplicatesIndexes.add(indexAndSelection);
		}
		
		// The stored map value means a full load is still needed. On the first visit it is
		// recorded as true and a load starts;
		// completeContactDataAlongWithAccountInfoLoadingComplete sets it to false. A later visit
		// that finds false skips the reload.
		boolean doWeNeedToLoadCompleteContactsData = true;
		if(myAppManager.isDupContsGroupCompleteDataLoaded.containsKey(dupContsDicKey))
		{
			doWeNeedToLoadCompleteContactsData = (boolean) myAppManager.isDupContsGroupCompleteDataLoaded.get(dupContsDicKey);
		}
		else
		{
			myAppManager.isDupContsGroupCompleteDataLoaded.put(dupContsDicKey, true);
		}
		
		if(doWeNeedToLoadCompleteContactsData)
		{
			startCompleteContactDataAlongWithAccountInfoService();
		}
		
		// The adapter is attached right after any load starts. Until the load-finished broadcast
		// triggers a refresh, rows show whatever data the shared array already holds.
		dupContactsListView = (ListView) findViewById(R.id.apdds_listview);
		potentialDupAdapter = new PotentialDuplicateDetailsAdapter();
		dupContactsListView.setAdapter(potentialDupAdapter);
		
		Button mergeButton = (Button) findViewById(R.id.apdds_merge_btn);
		mergeButton.setOnClickListener(mergeButtonListener);
		
		Button deleteButton = (Button) findViewById(R.id.apdds_delete_btn);
		deleteButton.setOnClickListener(deleteButtonListener);
		
		// This button's own label also serves as the select-all or clear-all state, which
		// mSelectButtonListener reads.
		selectContactsButton = (Button) findViewById(R.id.apdds_select_all_button);
		selectContactsButton.setOnClickListener(mSelectButtonListener);
	}
	
	/**
	 * The service gets the same indexes this screen shows. Its finish is announced by the local
	 * broadcast registered in onCreate.
	 */
	private void startCompleteContactDataAlongWithAccountInfoService()
	{
		Intent mContactDataLoadingServiceIntent = new Intent(this, LoadCompleteContactDataOfSelContactsAlongWithAccountInfoService.class);
		mContactDataLoadingServiceIntent.putExtra("pdcindexes", indexesArr);
		startService(mContactDataLoadingServiceIntent);
	}
	
	/**
	 * A merge counts as done only when the editor returns RESULT_OK. The checked originals are
	 * then deleted, while a cancel just shows a toast and leaves every contact in place.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == ADD_MERGED_CONTACT_USING_DEFAULT_CONTACTS_APPLICATION)
		{
			if(resultCode == RESULT_OK)
			{
			    // The checked rows are still the ones that were merged, so the same selection is
			    // deleted with no second confirmation.
			    startDeletingSelectedContacts();
			}
			else if(resultCode == RESULT_CANCELED)
			{
				Toast.makeText(this, getString(R.string.contacts_merging_operation_cancelled), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Registered from onCreate to here, so a load or delete that ends while the screen is
		// away still reaches it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPotentialDuplicatesDSBroadcastReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.potential_duplicates_detail_screen, menu);
		return true;
	}
	
	/**
	 * Builds each row by hand from the shared contact data: account, name, phones, emails and
	 * addresses, each as a title/detail pair.
	 */
	private class PotentialDuplicateDetailsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return potentialContactDuplicatesIndexes.size();
		}

		@Override
		public Object getItem(int position)
		{
			return potentialContactDuplicatesIndexes.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Rows have no stable id of their own, so the position serves as the id.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			IndexAndSelection indexAndSel = (IndexAndSelection) getItem(position);
			// Recycled views are reused, so only new rows pay for inflation.
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.potential_duplicates_details_list_item, parent, false);
			}
			
			try {
				// Rows are built from the shared array by stored index, so they reflect the loaded
				// data as of the last refresh.
				ContactData contactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(indexAndSel.index);
				CheckBox selectCheckBox = (CheckBox) convertView.findViewById(R.id.pddli_checkbox);
				// The checkbox is reset from the stored flag on every bind. A recycled view would
				// otherwise show the previous row's state.
				selectCheckBox.setChecked(indexAndSel.isItemSelected);
				selectCheckBox.setOnClickListener(selectItemCheckBoxListener);
				
				LinearLayout contentContainerLL = (LinearLayout) convertView.findViewById(R.id.pddli_content_container);
				// Cleared first because a recycled view still holds the detail rows of the contact
				// it showed before.
				contentContainerLL.removeAllViews();
				
				// The account row appears only when the contact's account name is known.
				if(contactData.accountName != null)
				{
					LinearLayout contactInfoLL = new LinearLayout(PotentialDuplicatesDetailScreen.this);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					contactInfoLL.setLayoutParams(layoutParams);
					contactInfoLL.setOrientation(LinearLayout.HORIZONTAL);
					contactInfoLL.setWeightSum(TITLE_TV_WEIGHT + DETAIL_TV_WEIGHT);
					
					TextView titleTV = new TextView(PotentialDuplicatesDetailScreen.this);
					LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, TITLE_TV_WEIGHT);
					// The 2dp right margin is converted to pixels, so the gap between title and
					// detail looks the same across screen densities.
					layoutParams1.setMargins(0, 0, conversionDpToPixels(2), 0);
					titleTV.setLayoutParams(layoutParams1);
					titleTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
					titleTV.setMaxLines(1);
					titleTV.setEllipsize(TruncateAt.END);
					titleTV.setTextSize(14);
					titleTV.setText("Account");
					
					TextView detailTV = new TextView(PotentialDuplicatesDetailScreen.this);
					LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, DETAIL_TV_WEIGHT);
					detailTV.setLayoutParams(layoutParams2);
					detailTV.setMaxLines(1);
					detailTV.setEllipsize(TruncateAt.END);
					detailTV.setTextSize(14);
					detailTV.setText(contactData.accountName);
					
					contactInfoLL.addView(titleTV);
					contactInfoLL.addView(detailTV);
					
					contentContainerLL.addView(contactInfoLL);
				}
				
				if(contactData.structuredNameObj.displayName != null)
				{
					LinearLayout contactInfoLL = new LinearLayout(PotentialDuplicatesDetailScreen.this);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					contactInfoLL.setLayoutParams(layoutParams);
					contactInfoLL.setOrientation(LinearLayout.HORIZONTAL);
					contactInfoLL.setWeightSum(TITLE_TV_WEIGHT + DETAIL_TV_WEIGHT);
					
					TextView titleTV = new TextView(PotentialDuplicatesDetailScreen.this);
					LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, TITLE_TV_WEIGHT);
					layoutParams1.setMargins(0, 0, conversionDpToPixels(2), 0);
					titleTV.setLayoutParams(layoutParams1);
					titleTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
					titleTV.setMaxLines(1);
					titleTV.setEllipsize(TruncateAt.END);
					titleTV.setTextSize(14);
					titleTV.setText("Name");
					
					TextView detailTV = new TextView(PotentialDuplicatesDetailScreen.this);
					LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, DETAIL_TV_WEIGHT);
					detailTV.setLayoutParams(layoutParams2);
					detailTV.setMaxLines(1);
					detailTV.setEllipsize(TruncateAt.END);
					detailTV.setTextSize(14);
					
					// Names flagged as duplicates are shown in gray. Phones use red and emails use
					// blue, so the matching parts stand out.
					if(contactData.structuredNameObj.isNameDuplicate)
					{
						Spannable nameSpan = new SpannableString(contactData.structuredNameObj.displayName);
						nameSpan.setSpan(new ForegroundColorSpan(Color.GRAY), 0, nameSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						detailTV.setText(nameSpan);
					}
					else
					{
						detailTV.setText(contactData.structuredNameObj.displayName);
					}
					
					contactInfoLL.addView(titleTV);
					contactInfoLL.addView(detailTV);
					
					contentContainerLL.addView(contactInfoLL);
				}
				
				for(ContactPhone contactPhone : contactData.phonesArray)
				{
					if(contactPhone.number != null)
					{
						String phoneTitleStr;
						// An empty type text gives a plain "Phone" title; otherwise the type is
						// prefixed, for example "Home Phone". Emails and addresses follow the same
						// pattern.
						if(contactPhone.getStringValueOfType().equals(""))
						{
							phoneTitleStr = "Phone";
						}
						else
						{
							phoneTitleStr = contactPhone.getStringValueOfType() + " Phone";
						}
							
						LinearLayout contactInfoLL = new LinearLayout(PotentialDuplicatesDetailScreen.this);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						contactInfoLL.setLayoutParams(layoutParams);
						contactInfoLL.setOrientation(LinearLayout.HORIZONTAL);
						contactInfoLL.setWeightSum(TITLE_TV_WEIGHT + DETAIL_TV_WEIGHT);
						
						TextView titleTV = new TextView(PotentialDuplicatesDetailScreen.this);
						LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, TITLE_TV_WEIGHT);
						layoutParams1.setMargins(0, 0, conversionDpToPixels(2), 0);
						titleTV.setLayoutParams(layoutParams1);
						titleTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
						titleTV.setMaxLines(1);
						titleTV.setEllipsize(TruncateAt.END);
						titleTV.setTextSize(14);
						titleTV.setText(phoneTitleStr);
						
						TextView detailTV = new TextView(PotentialDuplicatesDetailScreen.this);
						LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, DETAIL_TV_WEIGHT);
						detailTV.setLayoutParams(layoutParams2);
						detailTV.setMaxLines(1);
						detailTV.setEllipsize(TruncateAt.END);
						detailTV.setTextSize(14);
						
						if(contactPhone.isPhoneDuplicate)
						{
							Spannable phoneSpan = new SpannableString(contactPhone.number);
							phoneSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, phoneSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							detailTV.setText(phoneSpan);
						}
						else
						{
							detailTV.setText(contactPhone.number);
						}
						
						contactInfoLL.addView(titleTV);
						contactInfoLL.addView(detailTV);
						
						contentContainerLL.addView(contactInfoLL);
					}
				}
				
				for(ContactEmail contactEmail : contactData.emailsArray)
				{
					if(contactEmail.address != null)
					{
						String emailTitleStr;
						if(contactEmail.getStringValueOfType().equals(""))
						{
							emailTitleStr = "Email";
						}
						else
						{
							emailTitleStr = contactEmail.getStringValueOfType() + " Email";
						}
						LinearLayout contactInfoLL = new LinearLayout(PotentialDuplicatesDetailScreen.this);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						contactInfoLL.setLayoutParams(layoutParams);
						contactInfoLL.setOrientation(LinearLayout.HORIZONTAL);
						contactInfoLL.setWeightSum(TITLE_TV_WEIGHT + DETAIL_TV_WEIGHT);
						
						TextView titleTV = new TextView(PotentialDuplicatesDetailScreen.this);
						LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, TITLE_TV_WEIGHT);
						layoutParams1.setMargins(0, 0, conversionDpToPixels(2), 0);
						titleTV.setLayoutParams(layoutParams1);
						titleTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
						titleTV.setMaxLines(1);
						titleTV.setEllipsize(TruncateAt.END);
						titleTV.setTextSize(14);
						titleTV.setText(emailTitleStr);
						
						TextView detailTV = new TextView(PotentialDuplicatesDetailScreen.this);
						LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, DETAIL_TV_WEIGHT);
						detailTV.setLayoutParams(layoutParams2);
						detailTV.setMaxLines(1);
						detailTV.setEllipsize(TruncateAt.END);
						detailTV.setTextSize(14);
						
						if(contactEmail.isEmailDuplicate)
						{
							Spannable emailSpan = new SpannableString(contactEmail.address);
							emailSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 0, emailSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							detailTV.setText(emailSpan);
						}
						else
						{
							detailTV.setText(contactEmail.address);
						}
						
						contactInfoLL.addView(titleTV);
						contactInfoLL.addView(detailTV);
						
						contentContainerLL.addView(contactInfoLL);
					}
				}
				
				for(ContactStructuredPostal address : contactData.structuredPostalArray)
				{
					// Addresses are shown without any duplicate highlighting, unlike names, phones
					// and emails.
					if(address.formattedAddress != null)
					{
						String addressTitleStr;
						if(address.getStringValueOfType().equals(""))
						{
							addressTitleStr = "Address";
						}
						else
						{
							addressTitleStr = address.getStringValueOfType() + " Address";
						}
						LinearLayout contactInfoLL = new LinearLayout(PotentialDuplicatesDetailScreen.this);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						contactInfoLL.setLayoutParams(layoutParams);
						contactInfoLL.setOrientation(LinearLayout.HORIZONTAL);
						contactInfoLL.setWeightSum(TITLE_TV_WEIGHT + DETAIL_TV_WEIGHT);
						
						TextView titleTV = new TextView(PotentialDuplicatesDetailScreen.this);
						LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, TITLE_TV_WEIGHT);
						layoutParams1.setMargins(0, 0, conversionDpToPixels(2), 0);
						titleTV.setLayoutParams(layoutParams1);
						titleTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
						titleTV.setMaxLines(1);
						titleTV.setEllipsize(TruncateAt.END);
						titleTV.setTextSize(14);
						titleTV.setText(addressTitleStr);
						
						TextView detailTV = new TextView(PotentialDuplicatesDetailScreen.this);
						LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, DETAIL_TV_WEIGHT);
						detailTV.setLayoutParams(layoutParams2);
						detailTV.setMaxLines(1);
						detailTV.setEllipsize(TruncateAt.END);
						detailTV.setTextSize(14);
						
						detailTV.setText(address.formattedAddress);
						
						contactInfoLL.addView(titleTV);
						contactInfoLL.addView(detailTV);
						
						contentContainerLL.addView(contactInfoLL);
					}
				}
			}
			catch(Exception e)
			{
				
			}
			
			// The row is returned even when building it stopped early, so the list always gets a
			// view for each position.
			return convertView;
		}
	}
	
	private View.OnClickListener selectItemCheckBoxListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Views are recycled, so the row is found from the clicked view's current place in the
			// list rather than from a stored position.
			int position = dupContactsListView.getPositionForView(v);
			IndexAndSelection indexAndSel = potentialContactDuplicatesIndexes.get(position);
			// Only the flag is flipped. The checkbox already shows its new state, so no refresh is
			// needed.
			indexAndSel.isItemSelected = !indexAndSel.isItemSelected;
		}
	};
	
	private View.OnClickListener mSelectButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// With no rows left, the button does nothing and its label stays unchanged.
			if(potentialContactDuplicatesIndexes.size() != 0)
			{
				// When the label reads "select all", every row is checked and the label switches
				// to "clear all"; otherwise every row is unchecked and the label switches back.
				if(selectContactsButton.getText().toString().equals(getString(R.string.select_all)))
				{
					selectContactsButton.setText(getString(R.string.clear_all));
					boolean selected = true;
					for(IndexAndSelection indexAndSel : potentialContactDuplicatesIndexes)
					{
						indexAndSel.isItemSelected = selected;
					}
				}
				else
				{
					selectContactsButton.setText(getString(R.string.select_all));
					boolean selected = false;
					for(IndexAndSelection indexAndSel : potentialContactDuplicatesIndexes)
					{
						indexAndSel.isItemSelected = selected;
					}
				}
				// The refresh redraws the visible checkboxes from the updated flags.
				potentialDupAdapter.notifyDataSetChanged();
			}
		}	
	};
	
	/**
	 * Pairs an index into the shared contact array with this screen's checkbox state. Rows start
	 * unchecked.
	 */
	class IndexAndSelection
	{
		int index;
		boolean isItemSelected;
		
		IndexAndSelection()
		{
			isItemSelected = false;
		}
	}
	
	/**
	 * Adds 0.5 before truncating, which rounds to the nearest pixel. For example, at density 1.5,
	 * 3dp gives 4.5 + 0.5 = 5.0, which becomes 5 pixels.
	 */
	int conversionDpToPixels(float sizeInDp)
	{
		float scale = getResources().getDisplayMetrics().density;
		int sizeInPixels = (int) (sizeInDp * scale + 0.5f);
		return sizeInPixels;
	}
	
	private class PotentialDuplicatesDetailScreenBroadcastReceiver extends BroadcastReceiver
	{
		public PotentialDuplicatesDetailScreenBroadcastReceiver()
		{
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			// Each action is run on the UI thread because both handlers touch views or dialogs.
			if(intent.getAction().equals("com.peldalix.picontacts.comcondataccinfo"))
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						completeContactDataAlongWithAccountInfoLoadingComplete();
					}
				});
			}
			else if(intent.getAction().equals("com.peldalix.picontacts.dismissdeletectspd"))
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						// The spinner is dismissed first. The screen closes only if every row has
						// been deleted; with rows left, the user can keep working.
						dismissProgressDialog();
						finishActivityIfAllContactsMergedSuccessfully();
					}
				});
			}
		}
	}
	
	/**
	 * Marks this group as loaded, so later visits skip the service. The list is then refreshed to
	 * rebuild the rows from the now-filled shared array.
	 */
	private void completeContactDataAlongWithAccountInfoLoadingComplete()
	{
		myAppManager.isDupContsGroupCompleteDataLoaded.put(dupContsDicKey, false);
		potentialDupAdapter.notifyDataSetChanged();
	}
	
	private void finishActivityIfAllContactsMergedSuccessfully()
	{
		// An empty list means every contact of the group was deleted, so there is nothing left to
		// show.
		if(potentialContactDuplicatesIndexes.size() == 0)
		{
			finish();
		}
	}
}
