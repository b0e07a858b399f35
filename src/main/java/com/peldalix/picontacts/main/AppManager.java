/*
 * Process-wide singleton that holds the app's shared constants and mutable state: intent extra
 * keys, broadcast actions, request, dialog and loader ids, the loaded contact, duplicate and
 * call-log collections, and the selected account. The instance exists from class load, but its
 * activity-bound fields stay null until a caller assigns mainActivity and then calls
 * doInitialAppInitialization. That call reads the default preferences, fills the type lists and
 * type-name maps, and registers a contacts observer. releaseResources undoes that registration, so
 * it must come after it. conversionDpToPixels and getIconForAccount also read mainActivity and
 * share the same precondition.
 */
package com.peldalix.picontacts.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.peldalix.picontacts.database.PicontactDbHelper;
import com.peldalix.picontacts.groupsms.DestinationContactsAndMessage;
import com.peldalix.picontacts.helper.ContactDetails;
import com.peldalix.picontacts.helper.ContactsObserver;
import com.peldalix.picontacts.model.AccountDetails;
import com.peldalix.picontacts.model.AccountNameAndType;
import com.peldalix.picontacts.model.CallLogModel;
import com.peldalix.picontacts.model.ContactData;
import com.peldalix.picontacts.model.ContactNameAndImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppManager {

    /**
     * The request codes here, together with CONTACT_SELECTION_FOR_GROUP_REQUEST_CODE (5), are 2,
     * 3, 4, 5, 6 and 7, each used once, so a new code needs a value outside that set to stay
     * distinguishable from the others.
     */
    public static final int EDIT_CONTACT_REQUEST_CODE = 2;


    public static final int ADD_NEW_GROUP_REQUEST_CODE = 3;
    public static final int RENAME_GROUP_REQUEST_CODE = 4;

    public static final int EDIT_SIM_CONTACT_REQUEST_CODE = 6;
    public static final int MAIN_ACTIVITY_REQUEST_CODE = 7;

    public static final String SMS_SENT_STATUS_BROADCAST_ACTION = "com.peldalix.pictact.groupsms.BROADCAST";

    public static final String PARENT_ACTIVITY_ID = "parentActivityId";
    public static final String INTENT_SERVICE_ID = "intentServiceID";

    public static final String INTENT_SELECTED_GROUP_NAME_KEY = "selgrpname";
    public static final String INTENT_SELECTED_GROUP_ID_KEY = "selgrpid";
    public static final String INTENT_SELECTED_GROUP_PEOPLE_COUNT = "selgrppeoplecount";

    /**
     * Screen ids 1 to 5 are distinct among themselves but overlap the request codes:
     * MoveContactsActivity is 3, and so is ADD_NEW_GROUP_REQUEST_CODE, so values from the two sets
     * must not be compared with each other. Inside this class, a bare MainActivity used in an
     * expression means this int, because Java prefers a variable over a type with the same name;
     * in a declaration, as for the mainActivity field, it still names the class.
     */
    public static final int MoveContactsActivity = 3;
    public static final int CopyContactsActivity = 2;
    public static final int ContactsofSelectedGroupActivity = 5;
    public static final int DeleteContactsActivity = 4;
    public static final int MainActivity = 1;

    /**
     * Status strings for a message; compare them with equals, because strings built or read at run
     * time are not the same objects as these literals.
     */
    public static final String SMS_SENT = "sent";
    public static final String SMS_FAILED = "failed";
    public static final String SMS_IN_QUEUE = "inqueue";
    public static final String SMS_INCOMPLETE_SENT = "incomplete";

    public static final String LOCAL_CONTACT_LOOKUP_KEY = "lookupkey";
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String ALL_CONTACTS = "All Contacts";
    public static final String SIM_CONTACTS = "SIM Contacts";
    public static final String IS_SIM_CONTACT = "isSimContact";
    /**
     * Boxed, unlike INVALID_INTEGER_VALUE; unbox it or use equals, because == between two Integer
     * objects compares identity, not value.
     */
    public static final Integer INVALID_ARRAY_INDEX = -1;
    /**
     * Created eagerly during class initialization, so getInstance never returns null and needs no
     * lock. Static fields declared below with non-constant values are assigned after this instance
     * exists, which is harmless only because the constructor reads none of them.
     */
    private static AppManager appManager = new AppManager();

    public static final int INVALID_INTEGER_VALUE = -1;

    private static final String CUSTOM = "CUSTOM";
    public static final String EMPTY_STRING = "";
    public static final String NO_NAME = "(No name)";

    // constant for maximum chars store in sim flashcard
    public static final int MAX_CHARS_STORE_IN_NAME_IN_SIM = 10;

    // constant for sim columns
    public static final String SIM_ID_COLUMN = "_id";
    public static final String SIM_NAME_COLUMN = "name";
    public static final String SIM_NUMBER_COLUMN = "number";
    public static final String SIM_ADN_INDEX_COLUMN = "adn_index";
    public static final String SIM_TAG_COLUMN = "tag";

    public static final String SIM_CONTACT_NAME = "sim_name";
    public static final String SIM_CONTACT_NUMBER = "sim_number";

    /**
     * Loader ids 0 to 6, one per loader, each distinct. A LoaderManager keys loaders by id, so
     * reusing one of these ids for another loader in the same manager would hand back the existing
     * loader instead of starting a new one.
     */
    public static final int CONTACT_IDs_LOADER_MANAGER_ID = 1;
    public static final int CONTACT_NAME_AND_IMAGE_LOADER_MANAGER_ID = 2;
    public static final int GROUP_NAMES_LOADER_MANAGER_ID = 0;
    public static final int GROUP_CONTACTS_LOADER_MANAGER_ID = 3;
    public static final int CONTACT_PHOTOS_LOADER_MANAGER_ID = 4;
    public static final int READ_COMPLETE_CONTACT_DATA_LOADER_MANAGER_ID = 5;
    public static final int WRITE_COMPLETE_CONTACTS_DATA_LOADER_MANAGER_ID = 6;

    public static final String DISMISS_DELETE_CONTACTS_PROGRESS_DIALOG_BROADCAST_ACTION = "com.peldalix.picontacts.dismissdeletectspd";

    /**
     * Instance fields, unlike the static keys around them, so callers must read them through
     * getInstance().
     */
    public final String BACKUP_ALL_CONTACTS_RESULT = "bacresult";
    public final String BACKUP_ALL_CONTACTS_DESCRIPTION = "baldesc";
    public static final String BACKUP_CONTACTS_PROGRESS_UPDATE_BROADCAST_ACTION = "com.peldalix.picontacts.backupprogressupdateba";
    public static final String IS_ACCOUNT_CONTAINS_CONTACTS_ACTION = "com.peldalix.picontacts.isaccconcontact";
    public static final String CALCULATE_ALL_CONTACTS_COUNT_BROADCAST_ACTION = "com.peldalix.picontacts.calallcontactsba";
    public static final String INTENT_BACKUP_CONTACTS_PROGRESS = "backupconts";
    public static final String INCLUDE_EMAIL_DOMAIN = "includeEmailDomain";
    public static final String SUBSTRING_NAME_MATCHING = "substrNameMatching";
    public static final String MATCH_ON_NAME_CHECKED = "matchOnNameChecked";
    public static final String MATCH_ON_EMAIL_CHECKED = "matchOnEmailChecked";
    public static final String MATCH_ON_PHONE_CHECKED = "matchOnPhoneChecked";
    public static final String NAME_SPINNER_POSITION = "nameSpinnerPos";
    public static final String EMAIL_SPINNER_POSITION = "emailSpinnerPos";

    public static final String INTENT_LOOKUP_KEY = "intentLookupKey";
    public static final String INTENT_COPY_CONTACTS_PROGRESS = "progcpyconts";
    public static final String INTENT_COPY_CONTACTS_Skipped = "skippcopconts";
    public static final String INTENT_MOVE_CONTACTS_PROGRESS = "progmoveconts";
    public static final String COPY_CONTACTS_BROADCAST_ACTION = "com.peldalix.picontacts.copycontacts";
    public static final String MOVE_CONTACTS_BROADCAST_ACTION = "com.peldalix.picontacts.movecontacts";
    public static final String DISMISS_COPY_CONTACTS_PROGRESS_DIALOG_BROADCAST_ACTION = "com.peldalix.picontacts.dismisscpyctspd";
    public static final String DISMISS_MOVE_CONTACTS_PROGRESS_DIALOG_BROADCAST_ACTION = "com.peldalix.picontacts.dismissmovectspd";
    public static final String COPY_CONTACTS_TARGET_ACCOUNT_NAME = "cctan";
    public static final String COPY_CONTACTS_TARGET_ACCOUNT_TYPE = "cctat";
    public static final String COPY_CONTACTS_CONTACT_IDS_KEY = "ccrcik";
    public static final String MOVE_CONTACTS_TARGET_ACCOUNT_NAME = "mctan";
    public static final String MOVE_CONTACTS_TARGET_ACCOUNT_TYPE = "mctat";
    public static final String MOVE_CONTACTS_CONTACT_IDS_KEY = "mcrcik";
    public static final String DELETE_CONTACTS_CONTACT_IDS_KEY = "decocoidke";
    public static final String DELETE_CONTACTS_VIA_RAW_CONTACT_ID_KEY = "decoviarawconidke";

    public static final String NEWLY_CAPTURED_IMAGE_PATH = "new_cap_img";
    public static final String ACCOUNT_NAME_INTENT_KEY = "accountname";
    public static final String ACCOUNT_TYPE_INTENT_KEY = "accounttype";
    public static final String CONTACT_ID = "contactID";
    public static final String RELOAD_SIM_CONTACTS_DATA = "reloadsimcd";
    public static final String RAW_CONTACT_ID = "rawContactId";

    public static final String DIALOG_ID = "dialogid";
    public static final String DIALOG_MESSAGE = "message";
    public static final String DIALOG_TITLE = "title";
    public static final String DIALOG_POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    public static final String DIALOG_NEGATIVE_BUTTON_TITLE = "negativeButtonTitle";
    public static final int COPY_CONTACTS_NO_ACCOUNT_DIALOG_ID = 1;
    public static final int MOVE_CONTACTS_NO_ACCOUNT_DIALOG_ID = 3;
    public static final int COPY_CONTACTS_CONFIRMATION_DIALOG_ID  =2;
    public static final int MOVE_CONTACTS_CONFIRMATION_DIALOG_ID = 4;
    public static final int DELETE_CONTACTS_CONFIRMATION_DIALOG_ID = 5;
    public static final int DELETE_GROUP_CONFIRMATION_DIALOG_ID = 6;

    public static final String GROUP_ID = "groupId";
    public static final String GROUP_TITLE = "groupTitle";
    public static final String IS_GROUP_RENAMED = "isrenamegrp";
    public static final String IS_NEW_GROUP_ADDED = "isnewgroupa";

    /**
     * If this is ever passed to String.split, quote it with Pattern.quote or escape it, because a
     * bare "|" regex matches the empty string and would split between every character.
     */
    public static final String SEPERATOR = "|";

    public static final String PREF_KEY_SORT_BY = "pref_key_sortby";
    public static final String DONOT_SHOW_PREFERENCE_DIALOG = "donotshowprefdialog";

    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final int CONTACT_SELECTION_FOR_GROUP_REQUEST_CODE = 5;

    public static final String BACKUP_DATE = "backupdate";
    public static final String VCARD_FILE_NAME = "picontactsbackup.vcf";

    /**
     * Mutable static, unlike the constants around it; it keeps its last value for the life of the
     * process, not for the life of an activity.
     */
    public static String actionBarTitle = "";

    public static final String CONTACT_TYPE_PEOPLE = "people";
    public static final String CONTACT_TYPE_PEOPLEANDPLACES = "peopleandplaces";
    public static final String CONTACT_TYPE_PLACES = "places";

    public static final String REFRESH_CONTACT_DETAILS_DATA = "refreshContactData";

    public static final String POTENTIAL_DUPLICATE_CONTACTS_INDEXES = "pdcindexes";

    public static final String PEOPLE_DATA_EVENT = "peopledataevent";

    public static final String FIND_DUPLICATES_ACTION_COMPLETE_BROADCAST = "com.peldalix.picontacts.finddupacbc";

    public static final String FIND_DUP_PREFERENCE_DIALOG_SHOW = "findDupPreDialogShow";

    public static final String FIND_DUPLICATE_PREFS_NAME = "findDupPref";

    public static final String DUPLICATE_CONTACTS_DIC_KEY = "dupcondickey";

    public static final String COMPLETE_CONTACT_DATA_ALONG_WITH_ACCOUNT_INFO_BROADCAST_ACTION = "com.peldalix.picontacts.comcondataccinfo";

    public static final String ONLY_LOAD_NAME_AND_IMAGE_INTENT_KEY = "loadnameandimg";

    /**
     * Mutable despite its constant-style name: it starts true each time the process starts and
     * then keeps whatever value was last assigned to it until the process dies.
     */
    public static boolean FINDING_DUPLICATES_FIRST_TIME = true;

    public static  final  int  ROW_READ_LIMIT_CONSIDERING_SELECTION_ARGS = 500;
    public static final  int ROW_READ_LIMIT_WITHOUT_SELECTION_ARGS = 1500;

    public static final String COUNTER_TO_REMAINING_NUMBER_OF_SMS_STATUSES = "ctrnoss";
    public static final String CALL_LOGS_BROADCAST_ACTION = "com.peldalix.picontacts.calllogsba";
    public static final String READ_NAME_AND_IMAGE_OF_CONTACTS_BROADCAST_ACTION = "com.peldalix.picontacts.readnameimgocba";

    /**
     * These loading flags, the service id and the last loaded account are plain statics shared by
     * every caller in the process and changed only by explicit assignment. lastLoadedDataOfAccount
     * starts null, so readers must handle null before any load has finished.
     */
    public static boolean isDataLoadingInProgress = false;

    public static int contactsLoadingIntentServiceId = 0;

    public static boolean doWeNeedToNotifyDataSetChanged = false;

    public static AccountNameAndType lastLoadedDataOfAccount;



    /**
     * The database helper and handle are null until something outside this class assigns them;
     * nothing in this class opens or closes them.
     */
    public PicontactDbHelper mDbHelper;

    public SQLiteDatabase db;

    ContentResolver mResolver;

    public DestinationContactsAndMessage myDesContsAndMsg = null;

    public ContactDetails contactDetails;

    // number types. these integer numbers taken from ContactsContract.CommonDataKinds
    public ArrayList<Integer> mContactPhoneTypes;
    public ArrayList<Integer> mContactEmailTypes;
    public ArrayList<Integer> mContactPostalAddressTypes;


    /**
     * Each map goes from a type constant written as decimal text to its label. They are all null
     * until initStringNameOfContactIntTypes runs inside doInitialAppInitialization.
     */
    public HashMap<String,String> phoneTypes;
    public HashMap<String,String> emailTypes;
    public HashMap<String,String> emailTypesMapping;
    public HashMap<String,String> websiteTypes;
    public HashMap<String,String> addressTypes;
    public HashMap<String,String> imTypes;
    public HashMap<String,String> imProtocolTypes;
    public HashMap<String,String> organizationTypes;
    public HashMap<String,String> nickNameTypes;
    public HashMap<String,String> eventTypes;
    public HashMap<String,String> relationTypes;
    public HashMap<String,String> sipAddressTypes;
    public HashMap<String,String> postalTypesMapping;


    /**
     * The LinkedHashMap iterates in the order keys were first put, so its consumers see accounts
     * in insertion order. Putting an existing key again replaces the value without moving that
     * key.
     */
    public HashMap<String, Integer> isAccountContainsContactsHM = new HashMap<String, Integer>();
    public LinkedHashMap<String, AccountDetails> contactsCountOfAllContactsAndAccountsHM = new LinkedHashMap<String, AccountDetails>();

    // results of the vCard backup service
    public HashMap<String, String> backupContactsViaVCardServiceResult = new HashMap<String, String>();

    // fast array that actually contains user contacts data
    public ArrayList<ContactData> completeContactDataAlongWithAccountInfoArray = new ArrayList<ContactData>();

    public HashMap<Integer, Integer> mergingCandidatesHashMap = new HashMap<Integer, Integer>();

    /**
     * For each group key, the HashSet holds each contact index at most once, so adding the same
     * index twice leaves that group's size unchanged.
     */
    public HashMap<Integer, HashSet<Integer>> duplicateContactsIndexes = new HashMap<Integer, HashSet<Integer>>();

    ContactsObserver myContactsObserver;

    public AccountNameAndType currentSelectedAccount = null;

    public HashMap<Integer, Boolean> isDupContsGroupCompleteDataLoaded
            =new HashMap<Integer, Boolean>(); //for every group of duplicate contacts if entry is true then means
    //complete data for that duplicate contacts group has been
    //loaded in memory else not loaded
    public LinkedHashMap<String, ArrayList<CallLogModel>> callLogCollection
            = new LinkedHashMap<String, ArrayList<CallLogModel>>();

    public MainActivity mainActivity;

    /**
     * Iterators work on a snapshot of the array, so reading this list while another thread adds to
     * it never throws ConcurrentModificationException. Because every add copies the whole array,
     * bulk loads are cheaper through a single addAll.
     */
    public CopyOnWriteArrayList<ContactNameAndImage> mContactNameAndImageArray = new CopyOnWriteArrayList<ContactNameAndImage>();

    public SharedPreferences settingsSharedPref;



    /**
     * Private, so getInstance is the only way to get an instance. The field initializers above
     * still run here and create the empty collections, while the preference, observer and type
     * fields stay null.
     */
    private AppManager() {
        // do nothing
    }

    public static AppManager getInstance() {

        return appManager;
    }

    /**
     * mainActivity must be set before this runs, because it supplies both the preferences context
     * and the content resolver. Each call registers a new observer and overwrites
     * myContactsObserver, so a second call leaves the first observer registered, and
     * releaseResources only unregisters the latest one.
     */
    public void doInitialAppInitialization() {

        // The default preferences file is shared across the whole app, so values written through
        // any context are visible through this handle.
        settingsSharedPref = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        initStringNameOfContactIntTypes();

        // Replaces any earlier ContactDetails instance on every call.
        contactDetails = new ContactDetails();

        // init phone types
        mContactPhoneTypes = new ArrayList<Integer>();
        // The lists keep insertion order, so an index maps back to a platform constant. For
        // example, index 2 of the phone list is TYPE_MOBILE, and index 2 of the postal list is
        // TYPE_OTHER.
        mContactPhoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        mContactPhoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        mContactPhoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        mContactPhoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);

        // init email types
        mContactEmailTypes = new ArrayList<Integer>();
        mContactEmailTypes.add(ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        mContactEmailTypes.add(ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        mContactEmailTypes.add(ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
        mContactEmailTypes.add(ContactsContract.CommonDataKinds.Email.TYPE_OTHER);

        // init postal address types
        mContactPostalAddressTypes = new ArrayList<Integer>();
        mContactPostalAddressTypes.add(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
        mContactPostalAddressTypes.add(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        mContactPostalAddressTypes.add(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);

        // Contacts changed outside the app reload the shown list. The provider notifies its
        // authority root, so every contacts URI is observed through its descendants.
        myContactsObserver = new ContactsObserver(new Handler());
        // The Handler created just above takes the looper of the calling thread, so this method
        // must run on a thread that has a looper, such as the main thread. onChange callbacks are
        // then delivered on that thread.
        mainActivity.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, myContactsObserver);
    }


    /**
     * Removes the observer that doInitialAppInitialization registered, through the same activity's
     * resolver; call it only after that method has run.
     */
    public void releaseResources() {
        mainActivity.getContentResolver().unregisterContentObserver(myContactsObserver);
    }


    /**
     * The keys are the platform type constants as decimal text, so the same key means different
     * things per data kind. For example, "3" gives "WORK" in phoneTypes but "OTHER" in emailTypes
     * and addressTypes. A caller must therefore pick the map that matches the kind of row it is
     * reading, and a key that is absent from a map gives null from get.
     */
    private void initStringNameOfContactIntTypes()
    {
        phoneTypes=new HashMap<String, String>();
        phoneTypes.put("0","CUSTOM");
        phoneTypes.put("1", "HOME");
        phoneTypes.put("2", "MOBILE");
        phoneTypes.put("3", "WORK");
        phoneTypes.put("4", "FAX WORK");
        phoneTypes.put("5", "FAX HOME");
        phoneTypes.put("6", "PAGER");
        phoneTypes.put("7", "OTHER");
        phoneTypes.put("8", "CALLBACK");
        phoneTypes.put("9", "CAR");
        phoneTypes.put("10", "COMPANY MAIN");
        phoneTypes.put("11", "ISDN");
        phoneTypes.put("12", "MAIN");
        phoneTypes.put("13", "OTHER FAX");
        phoneTypes.put("14", "RADIO");
        phoneTypes.put("15", "TELEX");
        phoneTypes.put("16", "TTY TDD");
        phoneTypes.put("17", "WORK MOBILE");
        phoneTypes.put("18", "WORK PAGER");
        phoneTypes.put("19", "ASSISTANT");
        phoneTypes.put("20", "MMS");


        emailTypes=new HashMap<String, String>();
        emailTypes.put("0","CUSTOM");
        emailTypes.put("1","HOME");
        emailTypes.put("2","WORK");
        emailTypes.put("3","OTHER");
        emailTypes.put("4","MOBILE");

        websiteTypes = new HashMap<String, String>();
        websiteTypes.put("0", "CUSTOM");
        websiteTypes.put("1", "HOMEPAGE");
        websiteTypes.put("2", "BLOG");
        websiteTypes.put("3", "PROFILE");
        websiteTypes.put("4", "HOME");
        websiteTypes.put("5", "WORK");
        websiteTypes.put("6", "FTP");
        websiteTypes.put("7", "OTHER");

        addressTypes = new HashMap<String, String>();
        addressTypes.put("0", "CUSTOM");
        addressTypes.put("1", "HOME");
        addressTypes.put("2", "WORK");
        addressTypes.put("3", "OTHER");

        imTypes=new HashMap<String, String>();
        imTypes.put("-1","-1");
        imTypes.put("0","AIM");
        imTypes.put("2","YAHOO");
        imTypes.put("3","SKYPE");
        imTypes.put("4","QQ");
        imTypes.put("5","GOOGLE TALK");
        imTypes.put("6","ICQ");
        imTypes.put("7","JABBER");
        imTypes.put("8","NETMEETING");

        organizationTypes=new HashMap<String, String>();
        organizationTypes.put("0","CUSTOM");
        organizationTypes.put("1","WORK");
        organizationTypes.put("2","OTHER");

        // Protocol keys run from -1 to 8, matching the platform's Im protocol constants, where -1
        // stands for a custom protocol rather than 0.
        imProtocolTypes=new HashMap<String, String>();
        imProtocolTypes.put("-1","CUSTOM");
        imProtocolTypes.put("0","AIM");
        imProtocolTypes.put("1","MSN");
        imProtocolTypes.put("2","YAHOO");
        imProtocolTypes.put("3","SKYPE");
        imProtocolTypes.put("4","QQ");
        imProtocolTypes.put("5","GOOGLE_TALK");
        imProtocolTypes.put("6","ICQ");
        imProtocolTypes.put("7","JABBER");
        imProtocolTypes.put("8","NETMEETING");

        nickNameTypes=new HashMap<String, String>();
        nickNameTypes.put("0","CUSTOM");
        nickNameTypes.put("1","DEFAULT");
        nickNameTypes.put("2","OTHER_NAME");
        nickNameTypes.put("3","MAIDEN_NAME");
        nickNameTypes.put("4","SHORT_NAME");
        nickNameTypes.put("5","INITIALS");

        eventTypes=new HashMap<String, String>();
        eventTypes.put("0","CUSTOM");
        eventTypes.put("1","ANNIVERSARY");
        eventTypes.put("2","OTHER");
        eventTypes.put("3","BIRTHDAY");

        relationTypes = new HashMap<String, String>();
        relationTypes.put("0", "CUSTOM");
        relationTypes.put("1", "ASSISTANT");
        relationTypes.put("2", "BROTHER");
        relationTypes.put("3", "CHILD");
        relationTypes.put("4", "DOMESTIC_PARTNER");
        relationTypes.put("5", "FATHER");
        relationTypes.put("6", "FRIEND");
        relationTypes.put("7", "MANAGER");
        relationTypes.put("8", "MOTHER");
        relationTypes.put("9", "PARENT");
        relationTypes.put("10", "PARTNER");
        relationTypes.put("11", "REFERRED_BY");
        relationTypes.put("12", "RELATIVE");
        relationTypes.put("13", "SISTER");
        relationTypes.put("14", "SPOUSE");

        sipAddressTypes = new HashMap<String, String>();
        sipAddressTypes.put("0", "CUSTOM");
        sipAddressTypes.put("1", "HOME");
        sipAddressTypes.put("2", "WORK");
        sipAddressTypes.put("3", "OTHER");


    }

    /**
     * Multiplies by the screen density and adds 0.5 before the int cast truncates, which rounds
     * non-negative sizes to the nearest pixel. For example, 15dp at density 1.5 gives 22.5 + 0.5 =
     * 23, and 10dp at density 2.0 gives 20.5, which truncates to 20.
     */
    public int conversionDpToPixels(float sizeInDp)
    {
        final float scale=mainActivity.getResources().getDisplayMetrics().density;

        return (int) (sizeInDp*scale+0.5f);
    }


    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount (MEDIA_MOUNTED_READ_ONLY), a
        // removed card and every other state return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Looks through the authenticators installed on the device for the one whose type equals the
     * account's type, then loads that authenticator's icon resource from its package. Returns null
     * when no authenticator matches.
     */
    public Drawable getIconForAccount(Account account) {
        Drawable icon = null;
        AccountManager accountManager
                = AccountManager.get(mainActivity);
        AuthenticatorDescription[] accounts
                = accountManager.getAuthenticatorTypes();
        for (AuthenticatorDescription accountAuthenticatorResponse : accounts) {
            // The loop stops at the first matching authenticator, so if several share one type,
            // only the first one listed supplies the icon.
            if (accountAuthenticatorResponse.type.equals(account.type)) {
                PackageManager packageManager = mainActivity.getPackageManager();
                // Passing null as the ApplicationInfo makes the package manager look the package
                // up itself; the result is null if that package or icon resource cannot be found.
                icon = packageManager.getDrawable(accountAuthenticatorResponse.packageName,
                        accountAuthenticatorResponse.iconId,
                        null);
                break;
            }
        }
        return icon;
    }



}
