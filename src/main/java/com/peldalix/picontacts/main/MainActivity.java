/*
 * Hosts the app's main screen: a navigation drawer of features, a content area that holds one
 * fragment per feature, and an action bar that switches between an account spinner with a search
 * button and a search field. Picking a drawer row runs selectItem, which resets the spinner mode
 * and position, installs the fragment and closes the drawer; the drawer-closed callback then
 * shapes the action bar for that feature. A spinner pick calls loadDataAtAccountSpinnerPosition,
 * which starts one of three contact-loading services. Local broadcasts come back through
 * ContactsDataBroadcastReceiver and are passed on to the current fragment through
 * ActionBarFragmentListener. Loaded contacts, the selected account and shared flags live in the
 * AppManager singleton, which this activity registers itself with in onCreate.
 */
package com.peldalix.picontacts.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.calllogs.CallLogsFragment;
import com.peldalix.picontacts.contactgroups.MainGroupContactsFragment;
import com.peldalix.picontacts.copycontacts.CopyContactsFragment;
import com.peldalix.picontacts.deletecontacts.DeleteContactsFragment;
import com.peldalix.picontacts.findandmergeduplicatecontacts.FindAndMergeDuplicateContactsFragment;
import com.peldalix.picontacts.findandmergeduplicatecontacts.FindDuplicatesPreferencesDialog;
import com.peldalix.picontacts.helper.GenericDialogFragment;
import com.peldalix.picontacts.localcontacts.LocalContactsFragment;
import com.peldalix.picontacts.model.AccountNameAndType;
import com.peldalix.picontacts.model.ContactNameAndImage;
import com.peldalix.picontacts.movecontacts.MoveContactsFragment;
import com.peldalix.picontacts.mycontactsbackup.BackupContactsParentLayout;
import com.peldalix.picontacts.service.ExcludeAccountsContainNoContactsService;
import com.peldalix.picontacts.service.LoadAllContactsNameAndImageService;
import com.peldalix.picontacts.service.LoadContactsNameAndImageofSelectedAccountService;
import com.peldalix.picontacts.service.ReadSimContactsService;
import com.peldalix.picontacts.settings.AboutActivity;
import com.peldalix.picontacts.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Also receives confirm clicks from the shared dialogs and the find-duplicates preferences dialog,
 * and forwards each one to the fragment it belongs to, found again by its tag.
 */
public class MainActivity extends ActionBarActivity implements GenericDialogFragment.GenericDialogListener, FindDuplicatesPreferencesDialog.FindDuplicatesPreferencesDialogListener {

	/**
	 * selectItem receives the clicked drawer row index unchanged, so these values are the row
	 * positions of the feature string array and of its icon array, and both arrays must keep this
	 * order.
	 */
	private static final int CONTACTS_ITEM = 0;
	private static final int GROUPS_ITEM = 1;
	private static final int FIND_DUPLICATES_ITEM = 2;
	private static final int COPY_CONTACTS_ITEM = 3;
	private static final int MOVE_CONTACTS_ITEM = 4;
	private static final int DELETE_CONTACTS_ITEM = 5;
	private static final int CALL_LOGS_ITEM = 6;
	private static final int MY_CONTACTS_BACKUP_ITEM = 7;

	/**
	 * Tags used to find the installed fragment again when a dialog callback arrives; the contacts
	 * fragment is added without a tag, so it cannot be found this way.
	 */
	private static final String GROUPS_FRAGMENT_TAG = "groupft";
	private static final String FIND_DUPLICATES_FRAGMENT_TAG = "fdft";
	private static final String COPY_CONTACTS_FRAGMENT_TAG = "ccft";
	private static final String MOVE_CONTACTS_FRAGMENT_TAG = "mcft";
	private static final String DELETE_CONTACTS_FRAGMENT_TAG = "dcft";
	private static final String CALL_LOGS_FRAGMENT_TAG = "calllogsft";
	private static final String CONTACTS_BACKUP_FRAGMENT_TAG = "conbackupft";
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private String[] mPiContactsFeatures;
	private TypedArray mPiContactsFeaturesIcons;
	/**
	 * Index of the highlighted drawer row. It is -1 until onCreate sets it to 0, is updated in
	 * selectItem, and is read by the drawer adapter and by the drawer-closed handler.
	 */
	private int drawerSelectedItemPos = -1; 
	private DrawerListViewAdapter drawerAdapter;

	/**
	 * The fragment that receives list refresh and empty-view calls. selectItem sets it for
	 * contacts, copy, move and delete and sets it to null for every other feature, so each call on
	 * it is guarded by a null check.
	 */
	public ActionBarFragmentListener myActionBarFragmentListener;

	private ActionBar mySupportActionBar;
	private View actionBarDefaultView;
	private View actionBarSearchView;
	private EditText searchET;
	/**
	 * Set when the search button is tapped and cleared when the default bar is restored; the text
	 * watcher and the load-completion handler filter only while it is true.
	 */
	public boolean isSearchModeEnabled = false;
	/**
	 * Lower-cased search text, or null when no search is open; the background filter task reads it
	 * on each step.
	 */
	public String searchedText = null;

	public Spinner allAccountsSpinner;
	private CustomSpinnerAdapter accountsSpinnerAdapter;
	private TextView actionBarTextView;
	/**
	 * Spinner entries in all-accounts mode: All Contacts, SIM Contacts, then each account found to
	 * hold contacts.
	 */
	public ArrayList<AccountNameAndType> allAccountsAndAllContactsArr = new ArrayList<AccountNameAndType> ();
	/**
	 * Spinner entries in the other mode: SIM Contacts, then the same account objects, without All
	 * Contacts. So one position names different entries in the two lists: position 0 is All
	 * Contacts in the first and SIM Contacts here.
	 */
	public ArrayList<AccountNameAndType> onlyAccountsArr = new ArrayList<AccountNameAndType> ();
	public int accountSpinnerPos = 0; // for handling recreation of activity

	private ImageButton searchActionButton;

	/**
	 * Current search matches. It is filled with every loaded contact when search opens, emptied
	 * when a new filter starts, and refilled when that filter finishes.
	 */
	public ArrayList<ContactNameAndImage> filteredContactNameAndImageArray = new ArrayList<ContactNameAndImage> ();

	private Intent allContactsNameAndImgServiceIntent;
	private Intent nameAndImgofSelAccountServiceIntent;
	private Intent simContactsServiceIntent;

	private String ACCOUNT_SPINNER_POS_BUNDLE_CONST = "accspinposbc";
	/**
	 * Chooses which of the two lists backs the spinner. The setStateAcc methods set it to true for
	 * contacts and delete, and to false for copy and move.
	 */
	private boolean allAccountsAndAllContactsMode = true;
	/**
	 * Sent to the all-contacts and single-account services under the loadnameandimg extra; only
	 * the delete feature sets it to false.
	 */
	private boolean onlyLoadNameAndImage = true;
	/**
	 * Starts true, so the spinner's first onItemSelected callback is consumed without loading;
	 * every later selection loads data.
	 */
	private boolean ignoreAccountSpinnerAutomaticCall = true;

	private AppManager myAppManager = AppManager.getInstance();

	private FilterSearchResultsTask filterSearchResultsTaskObj;
	private ContactsDataBroadcastReceiver mContactsDataBroadcastReceiver;

	private BackupContactsParentLayout contactsBackupFragment;
	
	/**
	 * Calls this activity makes into the current fragment so it can refresh its list or swap the
	 * list's empty view between a progress bar and a text view. Fields declared in an interface
	 * are implicitly static and final, so isFragmentOnStopMethodCalled is a constant false shared
	 * by all implementers.
	 */
	public interface ActionBarFragmentListener {
		boolean isFragmentOnStopMethodCalled = false;
		public void notifyAdapterDataSetChanged (); 
		public void notifyAdapterDataSetInvalidated();
		public void notifyToSetProgressBarAsListViewEmptyView ();
		public void notifyToSetTextViewAsListViewEmptyView ();	
	}

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {			

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only typing in an open search filters. Each edit lower-cases the whole text with the
			// US locale and restarts the filter, which cancels any filter still running.
			if (isSearchModeEnabled) {
				searchedText = s.toString().toLowerCase(Locale.US);
				startFilterSearchResultsTask();
			}
		}			
	};

	/**
	 * Seeds the two lists with the fixed entries, attaches the adapter and the selection listener,
	 * then starts the service that checks accounts; excludeAccountsWhichContainsNoContacts later
	 * rebuilds the lists when the matching broadcast arrives.
	 */
	private void initAndLoadAccountsSpinner () {		
		addAllAndSIMContactsToSpinner ();
		accountsSpinnerAdapter = new CustomSpinnerAdapter ();
		allAccountsSpinner.setAdapter(accountsSpinnerAdapter);
		allAccountsSpinner.setOnItemSelectedListener(accountSpinnerItemSelectedListener);
		startServiceOfExcludingContactsThatHaveNoContacts (); 
	}

	/**
	 * Adds the two fixed entries. Name and type carry the same label, and
	 * loadDataAtAccountSpinnerPosition recognizes them by matching both. The SIM object is shared
	 * by both lists. Callers must clear both lists first, or the entries are added twice.
	 */
	private void addAllAndSIMContactsToSpinner() {
		AccountNameAndType myAccountNameAndType = new AccountNameAndType ();
		myAccountNameAndType.accountName = "All Contacts";
		myAccountNameAndType.accountType = "All Contacts";
		allAccountsAndAllContactsArr.add(myAccountNameAndType);

		AccountNameAndType simAccountNameAndType = new AccountNameAndType ();
		simAccountNameAndType.accountName = "SIM Contacts";
		simAccountNameAndType.accountType = "SIM Contacts";
		allAccountsAndAllContactsArr.add(simAccountNameAndType);
		onlyAccountsArr.add(simAccountNameAndType);
	}

	/**
	 * Serves whichever list allAccountsAndAllContactsMode selects, so after the mode changes
	 * notifyDataSetChanged must be called for the spinner to show the other list.
	 */
	private class CustomSpinnerAdapter extends BaseAdapter {

		public CustomSpinnerAdapter () {
			// nothing to do here
		}

		@Override
		public int getCount() {
			return (allAccountsAndAllContactsMode ? allAccountsAndAllContactsArr.size() : onlyAccountsArr.size ());
		}

		@Override
		public Object getItem(int position) {
			return (allAccountsAndAllContactsMode ? allAccountsAndAllContactsArr.get(position) : onlyAccountsArr.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled, so every field set below must be set on each call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.accounts_spinner_listitem, parent, false);
			}
			AccountNameAndType accountNameAndType = (AccountNameAndType) getItem(position);

			ImageView accountIconIV = (ImageView) convertView.findViewById(R.id.asli_account_icon);
			// The fixed entries have no icon; setting null clears an icon that a recycled row kept
			// from an earlier account.
			if (accountNameAndType.accountIcon != null) {
				accountIconIV.setImageDrawable(accountNameAndType.accountIcon);
			} else {
				accountIconIV.setImageDrawable(null);
			}

			TextView accountNameTV = (TextView) convertView.findViewById(R.id.asli_account_name);
			if (accountNameAndType.accountName != null) {
				accountNameTV.setText(accountNameAndType.accountName);
			}

			return convertView;
		}

		/**
		 * The open drop-down row also shows the account type under the name.
		 */
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.account_spinner_dropdown_list_item, parent, false);
			}

			AccountNameAndType accountNameAndType = (AccountNameAndType) getItem(position);

			ImageView accountIconIV = (ImageView) convertView.findViewById(R.id.asddli_account_icon);
			if (accountNameAndType.accountIcon != null) {
				accountIconIV.setImageDrawable(accountNameAndType.accountIcon);
			} else {
				accountIconIV.setImageDrawable(null);
			}

			TextView accountNameTV = (TextView) convertView.findViewById(R.id.asddli_account_name);
			if (accountNameAndType.accountName != null) {
				accountNameTV.setText(accountNameAndType.accountName);
			}

			TextView accountTypeTV = (TextView) convertView.findViewById(R.id.asddli_account_type);
			if (accountNameAndType.accountType != null) {
				// Splits the type on dots and shows its second segment capitalized, or the whole
				// type when it has no dot. For example, org.example.sync splits into three parts
				// and shows Example, while All Contacts has one part and is shown unchanged.
				String[] accountTypeArr = accountNameAndType.accountType.split("\\.");
				String strVal = null;
				if (accountTypeArr.length >= 2) {
					strVal = toCapitalize (accountTypeArr [1]);
				} else {
					strVal = accountTypeArr [0];
				}

				accountTypeTV.setText(strVal);
			}

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen from turning off while this window is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main);

		// With false, defaults from the preferences XML are written only if they were never
		// written before, so values the user chose are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);		

		// Only the spinner position is restored; the mode and the highlighted drawer row come from
		// the defaults set below.
		if (savedInstanceState != null) {
			accountSpinnerPos = savedInstanceState.getInt (ACCOUNT_SPINNER_POS_BUNDLE_CONST, 0);		
		}
		
		// Registers this activity in the shared AppManager before initializing it, so it is in
		// place before any service below starts.
		myAppManager.mainActivity = this;
		myAppManager.doInitialAppInitialization();
	
		mPiContactsFeatures = getResources().getStringArray(R.array.picontacts_features_array);
		mPiContactsFeaturesIcons = getResources().obtainTypedArray(R.array.drawer_list_icons_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				customizeActionBarOnDrawerClosed();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				customizeActionBarOnDrawerOpened();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		drawerAdapter = new DrawerListViewAdapter ();

		// Set before the adapter is attached, so the first draw already highlights the contacts
		// row.
		drawerSelectedItemPos = 0;
		mDrawerList.setAdapter(drawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Must come before initAndLoadAccountsSpinner, because it finds allAccountsSpinner inside
		// the inflated bar layout.
		setCustomActionBar();
		initAndLoadAccountsSpinner ();

		// On recreation the fragment manager restores the shown fragment, so a feature is selected
		// only on a fresh start.
		if (savedInstanceState == null) {
			selectItem(CONTACTS_ITEM);
		} 
	}

	/**
	 * The intent is not kept in a field, so stopServices does not stop this service.
	 */
	public void startServiceOfExcludingContactsThatHaveNoContacts() {
		Intent excludeAccountsContainNoContsIntent = new Intent (this, ExcludeAccountsContainNoContactsService.class);
		startService(excludeAccountsContainNoContsIntent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// when activity is recreated (turning the phone no longer does, see the manifest), the following is saved so that it can be restored quickly
		outState.putInt(ACCOUNT_SPINNER_POS_BUNDLE_CONST, accountSpinnerPos);		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();		

		// The receiver is registered in onResume and removed in onPause, so broadcasts sent while
		// paused are not delivered. A new receiver object is made on each resume, so the one
		// removed in onPause is always the one added here.
		final IntentFilter readingofContactsofSelAccountIntentFilter = new IntentFilter ("com.peldalix.picontacts.readnameimgocba");
		final IntentFilter isAccountContainsContactsIntentFilter = new IntentFilter ("com.peldalix.picontacts.isaccconcontact");
		mContactsDataBroadcastReceiver = new ContactsDataBroadcastReceiver ();
		LocalBroadcastManager.getInstance(this).registerReceiver(mContactsDataBroadcastReceiver, readingofContactsofSelAccountIntentFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(mContactsDataBroadcastReceiver, isAccountContainsContactsIntentFilter);

		// The receiver clears this shared flag when it handles a finished load. If the flag is set
		// on resume, the completion handling runs here instead.
		if (AppManager.doWeNeedToNotifyDataSetChanged) {
			contactNameAndImageLoadCompleted();
		}	
	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mContactsDataBroadcastReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Asks each loading service whose intent was kept to stop, then lets AppManager release
		// its resources.
		stopServices ();
		
		myAppManager.releaseResources ();
	}
	
	private void stopServices() {
		if (allContactsNameAndImgServiceIntent != null) {
			stopService(allContactsNameAndImgServiceIntent);
		}
		if (nameAndImgofSelAccountServiceIntent != null) {
			stopService(nameAndImgofSelAccountServiceIntent);					
		}
		if (simContactsServiceIntent != null) {
			stopService(simContactsServiceIntent);
		}
	}

	/**
	 * Inflates both bar layouts once and swaps between them with setCustomView. searchET, the
	 * spinner and the buttons are looked up here, so they exist only after this method runs.
	 */
	private void setCustomActionBar() {

		mySupportActionBar = getSupportActionBar();

		actionBarDefaultView = getLayoutInflater().inflate(R.layout.contacts_custom_action_bar, null);
		actionBarSearchView = getLayoutInflater().inflate(R.layout.action_bar_search_view, null);

		showActionBarDefaultViewAlongWithHomeButton ();

		allAccountsSpinner = (Spinner) actionBarDefaultView.findViewById(R.id.ccab_contacts_account_spinner);
		actionBarTextView = (TextView) actionBarDefaultView.findViewById(R.id.ccab_textview);
		searchActionButton = (ImageButton) actionBarDefaultView.findViewById(R.id.ccab_action_search);
		searchActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show search view
				mySupportActionBar.setCustomView(actionBarSearchView);
				// Only the custom view is shown, so the home button and title are hidden while
				// searching.
				mySupportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

				// Clearing focus and then requesting it gives the field focus again even if it
				// already held it, before the keyboard is forced open.
				searchET.clearFocus();
				searchET.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchET, InputMethodManager.SHOW_FORCED);

				// The matches start as a copy of every loaded contact, so the list shows all
				// contacts before anything is typed.
				filteredContactNameAndImageArray.clear();
				filteredContactNameAndImageArray.addAll(myAppManager.mContactNameAndImageArray);

				isSearchModeEnabled = true;

				if (myActionBarFragmentListener != null) {
					myActionBarFragmentListener.notifyAdapterDataSetChanged();
				}
			}
		});

		searchET = (EditText) actionBarSearchView.findViewById(R.id.contactscreen_av_et_searchbar);
		searchET.addTextChangedListener(mTextEditorWatcher);
		ImageButton cancelImgBtn = (ImageButton) actionBarSearchView.findViewById(R.id.contactscreen_av_ib_cancel);
		cancelImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A filter that is still running is cancelled, so its matches are dropped instead
				// of landing after the search closes.
				if (filterSearchResultsTaskObj != null) {
					filterSearchResultsTaskObj.cancel(true);
				}

				hideKeyboardAndRestoreDefaultActionView (true);
			}
		});

		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			@Override
			public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done key is consumed, and it only hides the keyboard; the search field
				// and its matches stay in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard();
					handled = true;
				}
				return handled;
			}
		});
		
	}

	/**
	 * Upper-cases the first character and lower-cases the rest, so eXAMPLE becomes Example. A
	 * one-character word is only upper-cased, and an empty string is returned unchanged. Both use
	 * the default locale.
	 */
	private String toCapitalize (String word) {
		if (word.length() > 1) {
			word = word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
		} else if (word.length() == 1) {
			word = word.substring(0, 1).toUpperCase();
		}
		return word;
	}

	/**
	 * Item callbacks pass false. The cancel button, and the drawer opening during a search, ask
	 * the current fragment to refresh its list.
	 */
	private void hideKeyboardAndRestoreDefaultActionView (boolean doWeNeedToNotifyDataSetChanged) {
		// restore default view associated to the actionbar
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		// The flag is cleared before setText below, so the text watcher ignores the emptying of
		// the field and starts no filter.
		isSearchModeEnabled = false;
		searchedText = null;
		if (doWeNeedToNotifyDataSetChanged && myActionBarFragmentListener != null) {
			myActionBarFragmentListener.notifyAdapterDataSetChanged();
		}
		searchET.setText("");

		showActionBarDefaultViewAlongWithHomeButton ();
	}

	private void hideKeyboard () {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
	}

	private void showActionBarDefaultViewAlongWithHomeButton () {
		mySupportActionBar.setCustomView(actionBarDefaultView);
		// Title and home-as-up are shown next to the custom view, so the drawer toggle icon and
		// the titles set for groups and duplicates are visible.
		mySupportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME |  ActionBar.DISPLAY_HOME_AS_UP);
	}

	private void startFilterSearchResultsTask() {
		// The list is emptied before the old task is cancelled and a new one started. The new task
		// gathers its matches in a list of its own and hands them over on the UI thread.
		filteredContactNameAndImageArray.clear();
		if (filterSearchResultsTaskObj != null) {
			filterSearchResultsTaskObj.cancel(true);
		}
		filterSearchResultsTaskObj = new FilterSearchResultsTask();
		filterSearchResultsTaskObj.execute();
	}

	private class FilterSearchResultsTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Belongs to this task alone, so a cancelled task's partial matches never reach the shared
		 * list.
		 */
		private final ArrayList<ContactNameAndImage> matchedContacts = new ArrayList<ContactNameAndImage>();

		@Override
		protected Integer doInBackground(Void... params) {

			// Runs on a background thread over the shared contact list. A cancel stops the loop at
			// the next contact.
			for (ContactNameAndImage myContact : myAppManager.mContactNameAndImageArray) {
				if (isCancelled()) {
					break;
				}

				// A null text, meaning search was closed in the meantime, matches nothing. An
				// empty text matches every contact. Otherwise a name matches when it contains the
				// text anywhere after lower-casing: for example, the text ff matches a contact
				// named Office.
				if (searchedText != null) {
					if (searchedText.length() == 0) {
						// Pick all contacts as search string empty
						matchedContacts.add(myContact);
					} else {
						if (myContact.getName() != null && myContact.getName().toLowerCase().indexOf(searchedText) != -1) {
							matchedContacts.add(myContact);
						} 
					}
				}
			}

			// onPostExecute does not use the returned value.
			return 1;
		}

		protected void onPostExecute(Integer result) {
			// Not called for a cancelled task, so a stale search never reaches the list.
			filteredContactNameAndImageArray.clear();
			filteredContactNameAndImageArray.addAll(matchedContacts);
			// With no matches the list switches to its text empty view; otherwise the fragment
			// refreshes from the new matches.
			if (filteredContactNameAndImageArray.size() == 0 && myActionBarFragmentListener != null) {
				myActionBarFragmentListener.notifyToSetTextViewAsListViewEmptyView();						
			}
			else if (myActionBarFragmentListener != null) {
				myActionBarFragmentListener.notifyAdapterDataSetChanged();
			}
		}
	}

	/**
	 * Asks the previous all-contacts service to stop, then starts a new one. Each load increments
	 * the shared contactsLoadingIntentServiceId and sends the new value, so every request started
	 * in this process carries a larger id than the ones before it.
	 */
	private void loadNameAndImageOfAllContacts() {
		if (allContactsNameAndImgServiceIntent != null) {
			stopService(allContactsNameAndImgServiceIntent);
		}
		allContactsNameAndImgServiceIntent = new Intent (this, LoadAllContactsNameAndImageService.class);

		allContactsNameAndImgServiceIntent.putExtra("loadnameandimg", onlyLoadNameAndImage);
		AppManager.contactsLoadingIntentServiceId ++;		
		allContactsNameAndImgServiceIntent.putExtra("intentServiceID", AppManager.contactsLoadingIntentServiceId);
		startService(allContactsNameAndImgServiceIntent);
	}

	/**
	 * Same stop-then-start pattern as the all-contacts load, but the SIM service gets no
	 * loadnameandimg extra.
	 */
	private void loadSIMContacts() {
		if (simContactsServiceIntent != null) {
			stopService(simContactsServiceIntent);
		}
		simContactsServiceIntent = new Intent (this, ReadSimContactsService.class);
		AppManager.contactsLoadingIntentServiceId ++;
		simContactsServiceIntent.putExtra("intentServiceID", AppManager.contactsLoadingIntentServiceId);
		startService(simContactsServiceIntent);
	}

	/**
	 * Sends the account's name and type, the load flag and a fresh request id.
	 */
	private void loadContactsOfAccount(AccountNameAndType myAccountNameAndType) {
		if (nameAndImgofSelAccountServiceIntent != null) {
			stopService(nameAndImgofSelAccountServiceIntent);
		}
		nameAndImgofSelAccountServiceIntent = new Intent (this, LoadContactsNameAndImageofSelectedAccountService.class);		

		nameAndImgofSelAccountServiceIntent.putExtra("accountname", myAccountNameAndType.accountName);
		nameAndImgofSelAccountServiceIntent.putExtra("accounttype", myAccountNameAndType.accountType);
		nameAndImgofSelAccountServiceIntent.putExtra ("loadnameandimg", onlyLoadNameAndImage);
		AppManager.contactsLoadingIntentServiceId ++;		
		nameAndImgofSelAccountServiceIntent.putExtra("intentServiceID", AppManager.contactsLoadingIntentServiceId);
		startService(nameAndImgofSelAccountServiceIntent);
	}

	// All Contacts position is 0 in all-accounts mode
	public void loadDataAtAccountSpinnerPosition (int pos) {
		// The progress-bar empty view is requested only when no load is already marked in
		// progress. The flag is set here, and nothing in this class clears it.
		if (!AppManager.isDataLoadingInProgress) {
			AppManager.isDataLoadingInProgress = true;
			if (myActionBarFragmentListener != null) {
				myActionBarFragmentListener.notifyToSetProgressBarAsListViewEmptyView(); 
			}		
		}
		
		// Example: in copy or move mode the list is SIM Contacts followed by the accounts, so pos
		// 0 starts the SIM service. In contacts or delete mode pos 0 is All Contacts and pos 1 is
		// SIM.
		if (allAccountsAndAllContactsMode) {
			myAppManager.currentSelectedAccount = allAccountsAndAllContactsArr.get (pos);
		} else {
			myAppManager.currentSelectedAccount = onlyAccountsArr.get (pos);
		}
		
		AppManager.lastLoadedDataOfAccount = myAppManager.currentSelectedAccount;

		// A fixed entry is recognized only when both name and type equal its label; any other
		// entry is loaded as a real account.
		if (myAppManager.currentSelectedAccount.accountName.equals("All Contacts") && myAppManager.currentSelectedAccount.accountType.equals("All Contacts")) {
			loadNameAndImageOfAllContacts (); 
		} else if (myAppManager.currentSelectedAccount.accountName.equals("SIM Contacts") && myAppManager.currentSelectedAccount.accountType.equals("SIM Contacts")) {
			loadSIMContacts();
		} else {
			loadContactsOfAccount (myAppManager.currentSelectedAccount);
		}
	}

	AdapterView.OnItemSelectedListener accountSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			if (ignoreAccountSpinnerAutomaticCall) {
				ignoreAccountSpinnerAutomaticCall = false;
			} else {
				// Each later selection is stored so onSaveInstanceState can keep it.
				accountSpinnerPos = pos; // for orientation change to retain this selection
				loadDataAtAccountSpinnerPosition (pos);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			return;
		}		
	};

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * While the drawer is open the bar shows no spinner, label, search button or title. Any open
	 * search is closed and the list refreshed, so it shows what its adapter now serves.
	 */
	private void customizeActionBarOnDrawerOpened() {
		// Passing isSearchModeEnabled makes the fragment refresh only when a search was open.
		hideKeyboardAndRestoreDefaultActionView (isSearchModeEnabled);
		if (allAccountsSpinner.getVisibility() != View.GONE) {
			allAccountsSpinner.setVisibility(View.GONE);
		}
		if (actionBarTextView.getVisibility() != View.GONE) {
			actionBarTextView.setVisibility(View.GONE);
		}
		if (searchActionButton.getVisibility() != View.GONE) {
			searchActionButton.setVisibility(View.GONE);
		}
		mySupportActionBar.setTitle("");
	}

	private void customizeActionBarOnDrawerClosed() {
		// Position 7 and unknown values fall to default and leave the bar as the drawer-open
		// handler set it: spinner, label and search hidden, with an empty title.
		switch (drawerSelectedItemPos) {
		case CONTACTS_ITEM:
			customizeActionBarAccToContactsItem();
			break;
		case GROUPS_ITEM:
			customizeActionBarAccToGroupsItem();
			break;
		case FIND_DUPLICATES_ITEM:
			customizeActionBarAccToFindDuplicatesItem();
			break;
		case COPY_CONTACTS_ITEM:
			customizeActionBarAccToCopyContactsItem();
			break;
		case MOVE_CONTACTS_ITEM:
			customizeActionBarAccToMoveContactsItem();
			break;
		case DELETE_CONTACTS_ITEM:
			customizeActionBarAccToDeleteContactsItem();
			break;
		case CALL_LOGS_ITEM:
			customizeActionBarAccToCallLogsItem();
			break;
		default:
			break;
		}
	}

	/**
	 * The contacts bar shows the spinner and search button and hides the label. No title is set
	 * here.
	 */
	private void customizeActionBarAccToContactsItem() {
		hideKeyboardAndRestoreDefaultActionView (false);
		if (allAccountsSpinner.getVisibility() != View.VISIBLE) {
			allAccountsSpinner.setVisibility(View.VISIBLE);
		}
		if (actionBarTextView.getVisibility() != View.GONE) {
			actionBarTextView.setVisibility(View.GONE);
		}
		if (searchActionButton.getVisibility() != View.VISIBLE) {
			searchActionButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Switches the spinner to the all-accounts list with All Contacts selected. The adapter is
	 * notified so the spinner redraws from the list that the new mode selects.
	 */
	private void setStateAccToContactsItem () {
		onlyLoadNameAndImage = true;
		allAccountsAndAllContactsMode = true;
		accountSpinnerPos = 0;
		allAccountsSpinner.setSelection(accountSpinnerPos);
		accountsSpinnerAdapter.notifyDataSetChanged();
	}

	/**
	 * Groups shows no custom controls and uses the title instead.
	 */
	private void customizeActionBarAccToGroupsItem() {
		hideKeyboardAndRestoreDefaultActionView (false);
		if (allAccountsSpinner.getVisibility() != View.GONE) {
			allAccountsSpinner.setVisibility(View.GONE);
		}
		if (actionBarTextView.getVisibility() != View.GONE) {
			actionBarTextView.setVisibility(View.GONE);
		}
		if (searchActionButton.getVisibility() != View.GONE) {
			searchActionButton.setVisibility(View.GONE);
		}
		mySupportActionBar.setTitle(getString(R.string.groups));
	}

	private void customizeActionBarAccToFindDuplicatesItem() {
		hideKeyboardAndRestoreDefaultActionView (false);
		if (allAccountsSpinner.getVisibility() != View.GONE) {
			allAccountsSpinner.setVisibility(View.GONE);
		}
		if (actionBarTextView.getVisibility() != View.GONE) {
			actionBarTextView.setVisibility(View.GONE);
		}
		if (searchActionButton.getVisibility() != View.GONE) {
			searchActionButton.setVisibility(View.GONE);
		}
		mySupportActionBar.setTitle(getString(R.string.potential_duplicates));
	}

	/**
	 * Copy shows the spinner with a copy-from label in front of it, over the accounts-only list.
	 */
	private void customizeActionBarAccToCopyContactsItem() {
		hideKeyboardAndRestoreDefaultActionView (false);
		if (allAccountsSpinner.getVisibility() != View.VISIBLE) {
			allAccountsSpinner.setVisibility(View.VISIBLE);
		}
		if (actionBarTextView.getVisibility() != View.VISIBLE) {
			actionBarTextView.setVisibility(View.VISIBLE);
		}
		actionBarTextView.setText(getString(R.string.copy_from));
		if (searchActionButton.getVisibility() != View.VISIBLE) {
			searchActionButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copy uses the accounts-only list, so position 0 here is SIM Contacts.
	 */
	private void setStateAccToCopyContactsItem () {
		onlyLoadNameAndImage = true;
		allAccountsAndAllContactsMode = false;
		accountSpinnerPos = 0;
		allAccountsSpinner.setSelection(accountSpinnerPos);
		accountsSpinnerAdapter.notifyDataSetChanged();
	}

	private void customizeActionBarAccToMoveContactsItem() {
		hideKeyboardAndRestoreDefaultActionView (false);
		if (allAccountsSpinner.getVisibility() != View.VISIBLE) {
			allAccountsSpinner.setVisibility(View.VISIBLE);
		}
		if (actionBarTextView.getVisibility() != View.VISIBLE) {
			actionBarTextView.setVisibility(View.VISIBLE);
		}
		actionBarTextView.setText(getString(R.string.move_from));
		if (searchActionButton.getVisibility() != View.VISIBLE) {
			searchActionButton.setVisibility(View.VISIBLE);
		}
	}

	private void setStateAccToMoveContactsItem () {
		onlyLoadNameAndImage = true;
		allAccountsAndAllContactsMode = false;
		accountSpinnerPos = 0;
		allAccountsSpinner.setSelection(accountSpinnerPos);
		accountsSpinnerAdapter.notifyDataSetChanged();
	}

	private void customizeActionBarAccToDeleteContactsItem() {
		hideKeyboardAndRestoreDefaultActionView (false);
		if (allAccountsSpinner.getVisibility() != View.VISIBLE) {
			allAccountsSpinner.setVisibility(View.VISIBLE);
		}
		if (actionBarTextView.getVisibility() != View.GONE) {
			actionBarTextView.setVisibility(View.GONE);
		}
		if (searchActionButton.getVisibility() != View.VISIBLE) {
			searchActionButton.setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Delete uses the all-accounts list and is the only feature that asks the services for more
	 * than name and image.
	 */
	private void setStateAccToDeleteContactsItem () {
		onlyLoadNameAndImage = false;
		allAccountsAndAllContactsMode = true;
		accountSpinnerPos = 0; // 0 position corresponds "All" 
		allAccountsSpinner.setSelection(accountSpinnerPos);
		accountsSpinnerAdapter.notifyDataSetChanged();
	}

	/**
	 * Call logs hide every custom control and set no title, so the empty title left by the
	 * drawer-open handler stays.
	 */
	private void customizeActionBarAccToCallLogsItem() {
		hideKeyboardAndRestoreDefaultActionView (false);
		if (allAccountsSpinner.getVisibility() != View.GONE) {
			allAccountsSpinner.setVisibility(View.GONE);
		}
		if (actionBarTextView.getVisibility() != View.GONE) {
			actionBarTextView.setVisibility(View.GONE);
		}
		if (searchActionButton.getVisibility() != View.GONE) {
			searchActionButton.setVisibility(View.GONE);
		}		
	}

	/**
	 * For features with a spinner, the mode and position are reset first; then the listener is
	 * pointed at the new fragment, which replaces whatever is in the container. Features without a
	 * spinner set the listener to null, so search and load calls do not reach them. If the drawer
	 * is open, closing it runs onDrawerClosed, which shapes the bar for the new
	 * drawerSelectedItemPos.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void selectItem(int position) {

		switch (position) {
		case CONTACTS_ITEM:
			setStateAccToContactsItem ();
			LocalContactsFragment localContactsFragment = new LocalContactsFragment ();
			myActionBarFragmentListener = localContactsFragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, localContactsFragment).commit();
			break;

		case GROUPS_ITEM:
			MainGroupContactsFragment mainGroupContactsFragment = new MainGroupContactsFragment ();
			myActionBarFragmentListener = null;
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mainGroupContactsFragment, GROUPS_FRAGMENT_TAG).commit();
			break;

		case FIND_DUPLICATES_ITEM:
			FindAndMergeDuplicateContactsFragment findAndMergeDupConFragment = new FindAndMergeDuplicateContactsFragment ();
			myActionBarFragmentListener = null;
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, findAndMergeDupConFragment, FIND_DUPLICATES_FRAGMENT_TAG).commit();
			break;

		case COPY_CONTACTS_ITEM:
			setStateAccToCopyContactsItem ();
			CopyContactsFragment copyContactsFragment = new CopyContactsFragment ();
			myActionBarFragmentListener = copyContactsFragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, copyContactsFragment, COPY_CONTACTS_FRAGMENT_TAG).commit();
			break;

		case MOVE_CONTACTS_ITEM:
			setStateAccToMoveContactsItem ();
			MoveContactsFragment moveContactsFragment = new MoveContactsFragment ();
			myActionBarFragmentListener = moveContactsFragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, moveContactsFragment, MOVE_CONTACTS_FRAGMENT_TAG).commit();
			break;

		case DELETE_CONTACTS_ITEM:
			setStateAccToDeleteContactsItem ();
			DeleteContactsFragment deleteContactsFragment = new DeleteContactsFragment ();
			myActionBarFragmentListener = deleteContactsFragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, deleteContactsFragment, DELETE_CONTACTS_FRAGMENT_TAG).commit();
			break;

		case CALL_LOGS_ITEM:
			CallLogsFragment callLogsFragment = new CallLogsFragment ();
			myActionBarFragmentListener = null;
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, callLogsFragment, CALL_LOGS_FRAGMENT_TAG).commit();
			break;
			
		case MY_CONTACTS_BACKUP_ITEM:
			// The backup fragment is created once and reused each time this row is picked again.
			if (contactsBackupFragment == null) {
				contactsBackupFragment = new BackupContactsParentLayout ();
			}
			myActionBarFragmentListener = null;
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, contactsBackupFragment, CONTACTS_BACKUP_FRAGMENT_TAG).commit();
			break;
			
		default:
			break;
		}

		// Recorded before the drawer closes, so the drawer-closed handler sees the new feature.
		drawerSelectedItemPos = position;
		drawerAdapter.notifyDataSetChanged(); // to show selected state in the look
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Rows come from the feature string array, with icons taken from the parallel typed array at
	 * the same index.
	 */
	private class DrawerListViewAdapter extends BaseAdapter {

		public DrawerListViewAdapter  () {
			// nothing here
		}

		@Override
		public int getCount() {
			return mPiContactsFeatures.length;
		}

		@Override
		public Object getItem(int position) {
			return mPiContactsFeatures[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String feature = (String) getItem (position);
			if (convertView == null) {			
				convertView = getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);		
			} 	

			ImageButton list_icon = (ImageButton) convertView.findViewById(R.id.dli_listicon);			
			// getResourceId returns -1 when the icon array has no resource at that position.
			list_icon.setImageResource(mPiContactsFeaturesIcons.getResourceId(position, -1));

			TextView itemTextView = (TextView) convertView.findViewById(R.id.dli_textview);
			itemTextView.setText(feature);

			LinearLayout itemLinearLayout = (LinearLayout) convertView.findViewById(R.id.dli_linearlayout);
			// The selected row is gray and the others are blue; selectItem notifies the adapter so
			// the highlight moves.
			if (position == drawerSelectedItemPos) {
				itemLinearLayout.setBackgroundColor(getResources().getColor(R.color.gray_color));
			} else {
				itemLinearLayout.setBackgroundColor(getResources().getColor(R.color.blue_color_shade));
			}

			return convertView;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action buttons
		switch (item.getItemId()) {
		// Settings and About each open their own activity; any other item goes to the superclass.
		case R.id.action_settings:				
			showSettingsScreen ();
			return true;
		case R.id.action_about:
			startActivity(new Intent (this, AboutActivity.class));
			return true; 
		default: 
			return super.onOptionsItemSelected(item);
		}
	}

	public void showSettingsScreen () {
		Intent intent = new Intent (this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onConfirmButtonClickDialog(int id) {
		// Routes each dialog id to the fragment that owns it, found by tag and cast to that
		// fragment's class. Ids not listed here are ignored.
		if(id == AppManager.COPY_CONTACTS_NO_ACCOUNT_DIALOG_ID) { 
			CopyContactsFragment copyContactsFragment = (CopyContactsFragment) this.getSupportFragmentManager().findFragmentByTag(COPY_CONTACTS_FRAGMENT_TAG);
			copyContactsFragment.onConfirmButtonClickDialog(AppManager.COPY_CONTACTS_NO_ACCOUNT_DIALOG_ID);
		}
		else if(id == AppManager.COPY_CONTACTS_CONFIRMATION_DIALOG_ID) {
			CopyContactsFragment copyContactsFragment = (CopyContactsFragment) this.getSupportFragmentManager().findFragmentByTag(COPY_CONTACTS_FRAGMENT_TAG);
			copyContactsFragment.onConfirmButtonClickDialog(AppManager.COPY_CONTACTS_CONFIRMATION_DIALOG_ID);
		} 
		else if(id == AppManager.MOVE_CONTACTS_NO_ACCOUNT_DIALOG_ID) {
			MoveContactsFragment moveContactsFragment = (MoveContactsFragment) this.getSupportFragmentManager().findFragmentByTag(MOVE_CONTACTS_FRAGMENT_TAG);
			moveContactsFragment.onConfirmButtonClickDialog(AppManager.MOVE_CONTACTS_NO_ACCOUNT_DIALOG_ID);
		}
		else if(id == AppManager.MOVE_CONTACTS_CONFIRMATION_DIALOG_ID) {
			MoveContactsFragment moveContactsFragment = (MoveContactsFragment) this.getSupportFragmentManager().findFragmentByTag(MOVE_CONTACTS_FRAGMENT_TAG);
			moveContactsFragment.onConfirmButtonClickDialog(AppManager.MOVE_CONTACTS_CONFIRMATION_DIALOG_ID);
		}
		else if (id == AppManager.DELETE_CONTACTS_CONFIRMATION_DIALOG_ID) {
			DeleteContactsFragment deleteContactsFragment = (DeleteContactsFragment) this.getSupportFragmentManager().findFragmentByTag(DELETE_CONTACTS_FRAGMENT_TAG);
			deleteContactsFragment.onConfirmButtonClickDialog(AppManager.DELETE_CONTACTS_CONFIRMATION_DIALOG_ID);
		}
		else if (id == AppManager.DELETE_GROUP_CONFIRMATION_DIALOG_ID) {
			MainGroupContactsFragment grpConFragment = (MainGroupContactsFragment) this.getSupportFragmentManager().findFragmentByTag(GROUPS_FRAGMENT_TAG);
			grpConFragment.onConfirmButtonClickDialog(AppManager.DELETE_GROUP_CONFIRMATION_DIALOG_ID);
		}
	}

	@Override
	public void onFinishFindDuplicatesPreferencesDialog() {
		// Forwards to the duplicates fragment, found by its tag.
		FindAndMergeDuplicateContactsFragment findAndMergeDupConFragment = (FindAndMergeDuplicateContactsFragment) this.getSupportFragmentManager().findFragmentByTag(FIND_DUPLICATES_FRAGMENT_TAG);
		findAndMergeDupConFragment.onFinishFindDuplicatesPreferencesDialog();
	}

	private class ContactsDataBroadcastReceiver extends BroadcastReceiver {
		public  ContactsDataBroadcastReceiver () {
			// nothing here	
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions do their work through runOnUiThread. A finished contact load clears the
			// catch-up flag and refreshes the list; an account report rebuilds the spinner lists.
			if (intent.getAction().equals("com.peldalix.picontacts.readnameimgocba")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppManager.doWeNeedToNotifyDataSetChanged = false;
						contactNameAndImageLoadCompleted ();
					}						
				});	
			} else if (intent.getAction().equals("com.peldalix.picontacts.isaccconcontact")) {
				runOnUiThread(new Runnable () {

					@Override
					public void run() {
						excludeAccountsWhichContainsNoContacts ();			
					}					
				});
			}
		}
	}

	/**
	 * With an empty result and a fragment listening, the list shows its text empty view. Otherwise
	 * the fragment refreshes and, if a search is open, the filter runs again so the matches come
	 * from the new data. An empty result with no listener also takes the else branch: nothing is
	 * refreshed, but the filter still runs.
	 */
	public void contactNameAndImageLoadCompleted() {
		if (myAppManager.mContactNameAndImageArray.size() == 0 && myActionBarFragmentListener != null) {
			myActionBarFragmentListener.notifyToSetTextViewAsListViewEmptyView();						
		} else {	
			if (myActionBarFragmentListener != null) {
			myActionBarFragmentListener.notifyAdapterDataSetChanged();	
			}
			if (isSearchModeEnabled) {
				startFilterSearchResultsTask();	
			}
		}
	}

	/**
	 * Rebuilds both spinner lists from scratch: it clears them, adds the fixed entries, then adds
	 * each device account whose entry in isAccountContainsContactsHM is non-zero. Entries are
	 * keyed by account name followed by type. Each kept account becomes one object, with its icon,
	 * appended to both lists in AccountManager order.
	 */
	private void excludeAccountsWhichContainsNoContacts () {
		allAccountsAndAllContactsArr.clear();
		onlyAccountsArr.clear();
		addAllAndSIMContactsToSpinner ();

		AccountManager myAccountManager = AccountManager.get(this);
		Account[] allOnlineAccounts = myAccountManager.getAccounts();

		boolean isAccountContainsContacts = false;

		for (Account myAccount : allOnlineAccounts) {
			isAccountContainsContacts = (myAppManager.isAccountContainsContactsHM.get(myAccount.name + myAccount.type).intValue() != 0);
			if (isAccountContainsContacts) {
				AccountNameAndType myAccountNameAndType = new AccountNameAndType ();
				myAccountNameAndType.accountName = myAccount.name;
				myAccountNameAndType.accountType = myAccount.type;
				myAccountNameAndType.accountIcon = myAppManager.getIconForAccount(myAccount);
				allAccountsAndAllContactsArr.add(myAccountNameAndType);
				onlyAccountsArr.add(myAccountNameAndType);
			}
		}
		// The spinner redraws from the rebuilt lists; accountSpinnerPos is not changed here.
		accountsSpinnerAdapter.notifyDataSetChanged();
	}	
}
