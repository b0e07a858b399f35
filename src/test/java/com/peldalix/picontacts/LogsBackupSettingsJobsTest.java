/*
 * Exercises the call log, backup and restore pages, the settings that change the contacts grid,
 * and About. setUp adds two Google accounts with one contact each and keeps Ann's raw contact id
 * to hang extra data rows on her. Calls and data rows go straight into the Host's resolver, and
 * the checks read list texts and icons, the vCard file in external storage, and the share intents.
 * The settings tests pause MainActivity while SettingsActivity changes a preference, so the grid
 * is checked after the resume and settle that follow.
 */
package com.peldalix.picontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peldalix.picontacts.host.Host;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.main.MainActivity;
import com.peldalix.picontacts.settings.AboutActivity;
import com.peldalix.picontacts.settings.SettingsActivity;

import org.robolectric.shadows.ShadowToast;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogsBackupSettingsJobsTest {

	/**
	 * Drawer positions of the call logs and backup entries.
	 */
	private static final int CALL_LOGS_ITEM = 6, BACKUP_ITEM = 7;
	/**
	 * One day in milliseconds: 24 times 3600 times 1000 gives 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private Host host;
	private Screens screens;
	private long annId;

	@Before
	public void setUp() {
		host = new Host();
		screens = new Screens(host);
		host.addAccount("home@gmail.com");
		host.addAccount("work@gmail.com");
		annId = host.addContact("home@gmail.com", "Ann Lee", "555-0001", "ann@example.com");
		host.addContact("work@gmail.com", "Cy Moss", "555-0003", null);
	}

	private void addCall(String number, String name, long date, long seconds, int type) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, seconds);
		values.put(CallLog.Calls.TYPE, type);
		host.resolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	// the platform icon that the call log row at the position shows for its call type
	private static int callTypeIcon(MainActivity activity, int position) {
		android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.call_log_listview);
		// Builds a fresh row view from the adapter, so rows off screen can be checked too.
		android.widget.ImageView icon = (android.widget.ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.clli_call_type_iv);
		// 0 when no icon is set; otherwise the resource id the drawable was loaded from,
		// comparable with android.R.drawable ids.
		return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void callLogsAreGroupedByDayNewestFirstWithTheirCallTypes() {
		long today = System.currentTimeMillis();
		// A 65-second incoming call a day ago, a 5-second missed call now from an unknown number,
		// and an hour-long outgoing call a minute ago.
		addCall("555-0001", "Ann Lee", today - DAY, 65, CallLog.Calls.INCOMING_TYPE);
		addCall("555-0009", null, today, 5, CallLog.Calls.MISSED_TYPE);
		addCall("555-0003", "Cy Moss", today - 60000, 3600, CallLog.Calls.OUTGOING_TYPE);
		ActivityController<MainActivity> main = host.launchMainActivity();
		MainActivity activity = main.get();
		// the logs load while the app is away and show on return
		screens.leaveWhileItRuns(main, () -> screens.openDrawerItem(activity, CALL_LOGS_ITEM));
		// Five rows: a header for today, the missed and outgoing calls, a header for yesterday and
		// the incoming call.
		host.settleUntil(() -> Screens.items(activity, R.id.call_log_listview).size() == 5);

		ArrayList<String> rows = Screens.items(activity, R.id.call_log_listview);
		// The header is the full date in the default locale.
		String todayHeader = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new java.util.Date(today));
		assertEquals(todayHeader, rows.get(0));
		// With no cached name the row starts with the number; 5 seconds shows as 00:05.
		assertTrue(rows.toString(), rows.get(1).startsWith("555-0009") && rows.get(1).endsWith("00:05"));
		// 3600 seconds shows as 1:00:00, while 65 below shows as 01:05 without an hour part.
		assertTrue(rows.toString(), rows.get(2).startsWith("Cy Moss 555-0003") && rows.get(2).endsWith("1:00:00"));
		assertTrue(rows.toString(), rows.get(4).startsWith("Ann Lee 555-0001") && rows.get(4).endsWith("01:05"));
		assertEquals(Arrays.asList(android.R.drawable.sym_call_missed, android.R.drawable.sym_call_outgoing, android.R.drawable.sym_call_incoming),
				Arrays.asList(callTypeIcon(activity, 1), callTypeIcon(activity, 2), callTypeIcon(activity, 4)));
	}

	/** The backup page's rows: each account's texts, with its checkbox. */
	private static View accountRow(MainActivity activity, String accountName) {
		// Searches the container's row groups for the first whose text mentions the account, and
		// throws if none does.
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.cb_container_ll);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof ViewGroup && rowText((ViewGroup) container.getChildAt(i)).contains(accountName)) {
				return container.getChildAt(i);
			}
		}
		throw new AssertionError(accountName + " is not listed");
	}

	private static String rowText(ViewGroup row) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			// CheckBox is a TextView subclass, so it is excluded to keep its label out of the row
			// text.
			if (row.getChildAt(i) instanceof TextView && !(row.getChildAt(i) instanceof CheckBox)) {
				text.append(((TextView) row.getChildAt(i)).getText()).append(' ');
			}
		}
		return text.toString();
	}

	private static View backupButton(MainActivity activity) {
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.cb_container_ll);
		// The backup button is the container's last child, after all account rows.
		return container.getChildAt(container.getChildCount() - 1);
	}

	// a data row of Ann's: its kind and its first and fourth values
	private void addAnnsRow(String mimetype, String data1, String data4) {
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", annId);
		values.put("mimetype", mimetype);
		values.put("data1", data1);
		values.put("data4", data4);
		host.resolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	@Test
	public void backsUpTheTickedAccountsToAVCardAndOffersToEmailIt() throws Exception {
		// For an organization row data1 is the company and data4 the title, expected in the vCard
		// as ORG and TITLE.
		addAnnsRow(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", "Engineer");
		addAnnsRow(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "Annie", null);
		// The IM row lacks a protocol value, and the backup must still finish.
		addAnnsRow(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, "ann.lee", null); // no protocol
		ActivityController<MainActivity> main = host.launchMainActivity();
		MainActivity activity = main.get();
		screens.openDrawerItem(activity, BACKUP_ITEM);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.cbpl_pager);
		// Two pages: backing up and, on page 1, the saved file with its email button.
		assertEquals(2, pager.getAdapter().getCount());
		// Counts in brackets: one contact in the home account, two under All Contacts.
		assertTrue(rowText((ViewGroup) accountRow(activity, "home@gmail.com")).startsWith("home@gmail.com (1)"));
		assertTrue(rowText((ViewGroup) accountRow(activity, "All Contacts")).startsWith("All Contacts (2)"));

		ViewGroup home = (ViewGroup) accountRow(activity, "home@gmail.com");
		// Child 0 of an account row is its checkbox.
		home.getChildAt(0).performClick();
		// the backup ends while the app is away
		screens.leaveWhileItRuns(main, () -> backupButton(activity).performClick());
		// The button's text becomes Email once the backup is written.
		host.settleUntil(() -> activity.getString(R.string.email_capitalize).equals(((TextView) backupButton(activity)).getText().toString()));

		String vcard = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "picontactsbackup.vcf").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(vcard, vcard.contains("Ann Lee") && vcard.contains("555-0001") && vcard.contains("ann@example.com"));
		// Only the ticked account is written, so the work account's contact is left out.
		assertTrue(vcard, !vcard.contains("Cy Moss"));
		assertTrue(vcard, vcard.contains("ORG:Acme") && vcard.contains("TITLE:Engineer") && vcard.contains("NICKNAME:Annie"));
		// The same button now shares the file instead of backing up again.
		backupButton(activity).performClick();
		assertSendsTheBackup(shadowOf(activity).getNextStartedActivity());

		// Page 1 must show the file name and a non-empty backup date.
		pager.setCurrentItem(1);
		host.settle();
		assertEquals("picontactsbackup.vcf", ((TextView) activity.findViewById(R.id.rc_filename)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.rc_backupdate)).getText().length() > 0);
		activity.findViewById(R.id.rc_email).performClick();
		assertSendsTheBackup(shadowOf(activity).getNextStartedActivity());
	}

	// a send that carries the file, readable by the mail app through this app's provider
	private static void assertSendsTheBackup(Intent chooser) {
		// The started intent is a chooser, and the send it offers is carried in EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The attachment has to be a content URI under the app's fileprovider authority, ending
		// with the file name.
		assertTrue(email.getParcelableExtra(Intent.EXTRA_STREAM).toString(),
				email.getParcelableExtra(Intent.EXTRA_STREAM).toString().matches("content://com\\.peldalix\\.picontacts\\.fileprovider/.*/picontactsbackup\\.vcf"));
	}

	private void contacted(String name, int times) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.TIMES_CONTACTED, times);
		// Sets the contacted count on the contacts with that display name; sort order 2 uses it.
		host.resolver().update(ContactsContract.Contacts.CONTENT_URI, values, "display_name = ?", new String[] { name });
	}

	/** Opens Settings from the overflow menu, picks the sort order's entry and comes back. */
	private void chooseSortOrder(ActivityController<MainActivity> main, int entry) {
		screens.clickMenuItem(main.get(), R.id.action_settings);
		// MainActivity is paused before settings open, so main.resume later lets it reload with
		// the new order.
		main.pause();
		SettingsActivity settings = screens.openStarted(main.get());
		// Row 0 of the preference list is the sort order; tapping it opens a list dialog of
		// entries.
		AdapterView<?> preferences = (AdapterView<?>) settings.getFragmentManager().findFragmentByTag("settfragtag").getView().findViewById(android.R.id.list);
		screens.tapItem(preferences, 0);
		screens.tapItem(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), entry);
		String chosen = settings.getResources().getStringArray(R.array.pref_sort_by_entries)[entry];
		// The chosen entry becomes the preference's summary, shown with the Sort by prefix.
		assertEquals("Sort by " + chosen, Host.itemTexts(preferences).get(0));
		settings.finish();
		main.resume();
		host.settle();
	}

	@Test
	public void aSortOrderChosenInSettingsShowsAsItsSummaryAndOrdersTheList() {
		host.addContact("home@gmail.com", "Bea Kim", null, null);
		host.addContact("work@gmail.com", "Dan Roe", null, null);
		// Counts Cy 9, Dan 5, Ann 1 and Bea 0, so by most contacted the order is Cy, Dan, Ann,
		// Bea.
		contacted("Cy Moss", 9);
		contacted("Dan Roe", 5);
		contacted("Ann Lee", 1);
		ActivityController<MainActivity> main = host.launchMainActivity();
		assertEquals(Arrays.asList("Ann Lee", "Bea Kim", "Cy Moss", "Dan Roe"), Screens.items(main.get(), R.id.contacts_gridview));

		// Entry 1 reverses the default A-to-Z order, giving Dan, Cy, Bea, Ann.
		chooseSortOrder(main, 1);
		assertEquals(Arrays.asList("Dan Roe", "Cy Moss", "Bea Kim", "Ann Lee"), Screens.items(main.get(), R.id.contacts_gridview));
		chooseSortOrder(main, 2);
		assertEquals(Arrays.asList("Cy Moss", "Dan Roe", "Ann Lee", "Bea Kim"), Screens.items(main.get(), R.id.contacts_gridview));
	}

	@Test
	public void lastNameFirstChangesHowNamesAreShown() throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
		// The back reference fills raw_contact_id with the id of op 0's insert; data2 and data3
		// are the given and family names.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
				.withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", "Jane Doe")
				.withValue("data2", "Jane").withValue("data3", "Doe").build());
		host.resolver().applyBatch(ContactsContract.AUTHORITY, ops);
		ActivityController<MainActivity> main = host.launchMainActivity();
		assertTrue(Screens.items(main.get(), R.id.contacts_gridview).contains("Jane Doe"));

		main.pause();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settfragtag");
		((CheckBoxPreference) fragment.findPreference(settings.getString(R.string.pref_last_name_first_key))).setChecked(true);
		host.settle();
		main.resume();
		host.settle();

		// With last name first, the raw contact shows as Doe, Jane.
		assertTrue(Screens.items(main.get(), R.id.contacts_gridview).toString(), Screens.items(main.get(), R.id.contacts_gridview).contains("Doe, Jane"));
	}

	@Test
	public void anAccountEmptiedByAMoveLeavesTheBackupList() {
		MainActivity activity = host.launchMainActivity().get();
		screens.openDrawerItem(activity, BACKUP_ITEM);
		// Before the move the work account holds one contact.
		assertTrue(rowText((ViewGroup) accountRow(activity, "work@gmail.com")).startsWith("work@gmail.com (1)"));

		// Moves the work account's contacts into the home account; reopening the backup page
		// rebuilds its rows.
		screens.copyOrMove(activity, Screens.MOVE_ITEM, "work@gmail.com", "Google: home@gmail.com");
		screens.openDrawerItem(activity, BACKUP_ITEM);

		// Home now counts both contacts, and no row may name the emptied work account.
		assertTrue(rowText((ViewGroup) accountRow(activity, "home@gmail.com")).startsWith("home@gmail.com (2)"));
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.cb_container_ll);
		for (int i = 0; i < container.getChildCount(); i++) {
			assertTrue(!(container.getChildAt(i) instanceof ViewGroup) || !rowText((ViewGroup) container.getChildAt(i)).contains("work@gmail.com"));
		}
	}

	@Test
	public void aboutOpensFromTheOverflowMenuWithNameAndVersion() {
		MainActivity activity = host.launchMainActivity().get();
		screens.clickMenuItem(activity, R.id.action_about);
		AboutActivity about = screens.openStarted(activity);

		// The app's name is child 0 of the version text's parent.
		assertEquals(Arrays.asList("PiContacts", "Version 1.0"), Arrays.asList(
				((TextView) ((ViewGroup) about.findViewById(R.id.about_version_tv).getParent()).getChildAt(0)).getText().toString(),
				((TextView) about.findViewById(R.id.about_version_tv)).getText().toString()));
	}

	@Test
	public void withoutCallsTheEmptyTextShowsAndWithoutATickedAccountNoBackupIsMade() {
		MainActivity activity = host.launchMainActivity().get();
		screens.openDrawerItem(activity, CALL_LOGS_ITEM);
		// With no calls inserted, the empty text is what the call log page shows.
		assertTrue(Screens.shown(activity, R.id.cll_empty_textview));

		screens.openDrawerItem(activity, BACKUP_ITEM);
		// No account is ticked, so the click only toasts and no file is written.
		backupButton(activity).performClick();
		host.settle();
		assertEquals(activity.getString(R.string.please_select_atleast_one_account_whose_contacts_you_want_to_backedup),
				ShadowToast.getTextOfLatestToast());
		assertTrue(!new File(activity.getExternalFilesDir(null), "picontactsbackup.vcf").exists());

		// storage that takes no file: the backup fails and says so
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED_READ_ONLY);
		((ViewGroup) accountRow(activity, "home@gmail.com")).getChildAt(0).performClick();
		backupButton(activity).performClick();
		host.settle();
		assertEquals(activity.getString(R.string.backup_contacts_error), ShadowToast.getTextOfLatestToast());
	}
}
