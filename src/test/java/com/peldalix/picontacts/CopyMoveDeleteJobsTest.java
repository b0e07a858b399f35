package com.peldalix.picontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Spinner;

import com.peldalix.picontacts.host.Host;
import com.peldalix.picontacts.main.MainActivity;

import org.robolectric.shadows.ShadowToast;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CopyMoveDeleteJobsTest {

	private static final int COPY_ITEM = Screens.COPY_ITEM, MOVE_ITEM = Screens.MOVE_ITEM, DELETE_ITEM = 5;

	private Host host;
	private Screens screens;

	@Before
	public void setUp() {
		host = new Host();
		screens = new Screens(host);
		host.addAccount("home@gmail.com");
		host.addAccount("work@gmail.com");
		host.addContact("home@gmail.com", "Ann Lee", "555-0001", "ann@example.com");
		host.addContact("home@gmail.com", "Bob Stone", "555-0002", null);
		host.addContact("work@gmail.com", "Cy Moss", null, "cy@example.com");
	}

	/** The names in the account, each with its phones and emails, sorted. */
	private ArrayList<String> contactsOf(String accountName) {
		ArrayList<String> rows = new ArrayList<String>();
		Cursor cursor = host.resolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "display_name", "data1" },
				"account_name = ? AND mimetype IN (?, ?)", new String[] { accountName, "vnd.android.cursor.item/phone_v2",
						"vnd.android.cursor.item/email_v2" }, null);
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0) + " " + cursor.getString(1));
		}
		cursor.close();
		Collections.sort(rows);
		return rows;
	}

	private ArrayList<String> simEntries() {
		ArrayList<String> entries = new ArrayList<String>();
		Cursor cursor = host.resolver().query(Host.SIM, null, null, null, null);
		while (cursor.moveToNext()) {
			entries.add(cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("number")));
		}
		cursor.close();
		return entries;
	}

	/** Starts the app, opens the drawer item and lets the source account's list load. */
	private MainActivity openWithSource(int item, String from) {
		MainActivity activity = host.launchMainActivity().get();
		screens.openWithSource(activity, item, from);
		return activity;
	}

	private void copyOrMove(int item, String from, String to) {
		screens.copyOrMove(host.launchMainActivity().get(), item, from, to);
	}

	private static ProgressDialog progressDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				return (ProgressDialog) dialog;
			}
		}
		throw new AssertionError("no progress dialog was shown");
	}

	@Test
	public void copiesContactsToAnotherGoogleAccountAndCountsThem() {
		ActivityController<MainActivity> main = host.launchMainActivity();
		screens.chooseCopyOrMove(main.get(), COPY_ITEM, "home@gmail.com", "Google: work@gmail.com");
		// the copy ends while the app is away; its dialogs tell of it on return
		screens.leaveWhileItRuns(main, screens::confirmDialog);

		assertEquals(Arrays.asList("Ann Lee 555-0001", "Ann Lee ann@example.com", "Bob Stone 555-0002", "Cy Moss cy@example.com"),
				contactsOf("work@gmail.com"));
		assertEquals(3, contactsOf("home@gmail.com").size());
		assertEquals("2 contacts copied", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(2, progressDialog().getProgress());
		assertTrue(!progressDialog().isShowing());
	}

	@Test
	public void aCopyGoesOnWhenThePhoneTurns() {
		ActivityController<MainActivity> main = host.launchMainActivity();
		screens.chooseCopyOrMove(main.get(), COPY_ITEM, "home@gmail.com", "Google: work@gmail.com");
		host.holdServices = true;
		screens.confirmDialog();
		RuntimeEnvironment.setQualifiers("+land");
		main.configurationChange();
		host.holdServices = false;
		host.settle();

		assertEquals("2 contacts copied", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(Arrays.asList("Ann Lee", "Bob Stone"), Screens.items(main.get(), R.id.accba_contacts_listview));
	}

	@Test
	public void copiesContactsToTheSimAndSaysWhyOnesWithoutNameOrNumberAreSkipped() {
		host.addContact("home@gmail.com", null, null, "nobody@example.com");
		copyOrMove(COPY_ITEM, "home@gmail.com", "SIM Contacts");

		assertEquals(Arrays.asList("Ann Lee 5550001", "Bob Stone 5550002"), simEntries());
		assertEquals("2 contacts copied. 1 contacts ignored (no name or number)",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void movesContactsToAnotherAccount() {
		ActivityController<MainActivity> main = host.launchMainActivity();
		screens.chooseCopyOrMove(main.get(), MOVE_ITEM, "home@gmail.com", "Google: work@gmail.com");
		screens.leaveWhileItRuns(main, screens::confirmDialog);

		assertEquals(4, contactsOf("work@gmail.com").size());
		assertEquals(Collections.emptyList(), contactsOf("home@gmail.com"));
		assertTrue(!progressDialog().isShowing());
	}

	@Test
	public void aMoveToAFullSimKeepsTheContacts() {
		for (int entry = 0; entry < 250; entry++) {
			host.addSimEntry("Sim " + entry, "555-" + entry);
		}
		copyOrMove(MOVE_ITEM, "home@gmail.com", "SIM Contacts");

		assertEquals(250, simEntries().size());
		assertEquals(3, contactsOf("home@gmail.com").size());
	}

	@Test
	public void movesContactsToTheSimUnderTheirNames() {
		copyOrMove(MOVE_ITEM, "home@gmail.com", "SIM Contacts");

		assertEquals(Arrays.asList("Ann Lee 5550001", "Bob Stone 5550002"), simEntries());
		assertEquals(Collections.emptyList(), contactsOf("home@gmail.com"));
	}

	@Test
	public void deletesTheContactsThatTheMissingDataFiltersLeave() {
		ActivityController<MainActivity> main = host.launchMainActivity();
		MainActivity activity = main.get();
		screens.openDrawerItem(activity, DELETE_ITEM);
		assertEquals(3, Screens.items(activity, R.id.dcf_contacts_listview).size());

		screens.click(activity, R.id.dcf_email_address_cb);
		assertEquals(Arrays.asList("Bob Stone"), Screens.items(activity, R.id.dcf_contacts_listview));
		screens.click(activity, R.id.dcf_phone_number_cb);
		assertEquals(Collections.emptyList(), Screens.items(activity, R.id.dcf_contacts_listview));
		screens.click(activity, R.id.dcf_phone_number_cb);
		screens.click(activity, R.id.dcf_select_all_button);
		screens.click(activity, R.id.dcf_delete_all_button);
		screens.leaveWhileItRuns(main, screens::confirmDialog);

		assertEquals(Arrays.asList("Ann Lee 555-0001", "Ann Lee ann@example.com"), contactsOf("home@gmail.com"));
		assertEquals(1, contactsOf("work@gmail.com").size());
		assertTrue(!progressDialog().isShowing());
	}

	@Test
	public void deletingSimEntriesLeavesThePhoneContacts() {
		host.addSimEntry("Sim Zero", "555-0100");
		host.addSimEntry("Sim One", "555-0100");
		MainActivity activity = host.launchMainActivity().get();
		screens.openDrawerItem(activity, DELETE_ITEM);
		Screens.select(activity.allAccountsSpinner, "SIM Contacts");
		host.settle();
		screens.click(activity, R.id.dcf_select_all_button);
		screens.click(activity, R.id.dcf_delete_all_button);
		screens.confirmDialog();

		assertEquals(Collections.emptyList(), simEntries());
		assertEquals(3, contactsOf("home@gmail.com").size());
		assertEquals(1, contactsOf("work@gmail.com").size());
	}

	@Test
	public void refusesACopyToTheSourceAccountOrWithoutTickedContactsAndADeleteWithoutTicks() {
		MainActivity activity = openWithSource(COPY_ITEM, "home@gmail.com");
		Screens.select((Spinner) activity.findViewById(R.id.copy_to_spinner), "Google: work@gmail.com");
		screens.click(activity, R.id.accba_copy_contacts_button);
		assertEquals(activity.getString(R.string.please_select_atleast_one_contact), ShadowToast.getTextOfLatestToast());
		screens.click(activity, R.id.accba_select_all_button);
		Screens.select((Spinner) activity.findViewById(R.id.copy_to_spinner), "Google: home@gmail.com");
		screens.click(activity, R.id.accba_copy_contacts_button);
		assertEquals(activity.getString(R.string.please_choose_diff_account_for_src_and_dest), ShadowToast.getTextOfLatestToast());

		screens.openDrawerItem(activity, DELETE_ITEM);
		screens.click(activity, R.id.dcf_delete_all_button);
		assertEquals(activity.getString(R.string.please_select_atleast_one_contact), ShadowToast.getTextOfLatestToast());
		assertEquals(3, contactsOf("home@gmail.com").size());
	}

	@Test
	public void searchOnTheCopyListNarrowsItAndHighlightsTheMatch() {
		MainActivity activity = openWithSource(COPY_ITEM, "home@gmail.com");
		activity.findViewById(R.id.ccab_action_search).performClick();
		((android.widget.EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.contactscreen_av_et_searchbar))
				.setText("sto");
		host.settleUntil(() -> Screens.items(activity, R.id.accba_contacts_listview).equals(Arrays.asList("Bob Stone")));

		android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.accba_contacts_listview);
		CharSequence name = ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.limtrc_maintitle_tv)).getText();
		android.text.style.ForegroundColorSpan[] spans = ((android.text.Spanned) name).getSpans(0, name.length(),
				android.text.style.ForegroundColorSpan.class);
		assertEquals(4, ((android.text.Spanned) name).getSpanStart(spans[0]));
		assertEquals(7, ((android.text.Spanned) name).getSpanEnd(spans[0]));
	}
}
