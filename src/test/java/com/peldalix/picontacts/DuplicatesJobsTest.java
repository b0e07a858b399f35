/*
 * Exercises the find-duplicates screen of MainActivity against a Host holding two Google accounts
 * and six contacts that form three pairs: one pair shares a name, one an email and one a phone.
 * Each test opens the drawer item and presses Done in the options dialog. It then waits for the
 * groups list, and may open a group's detail screen to merge or delete. Results are checked by
 * counting name rows in the Host's resolver, or by the texts and toasts the screens show.
 */
package com.peldalix.picontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;

import com.peldalix.picontacts.findandmergeduplicatecontacts.PotentialDuplicatesDetailScreen;
import com.peldalix.picontacts.host.Host;
import com.peldalix.picontacts.main.MainActivity;

import org.robolectric.shadows.ShadowToast;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DuplicatesJobsTest {

	/**
	 * Drawer position of the find-duplicates entry, so it moves if the drawer's order changes.
	 */
	private static final int FIND_DUPLICATES_ITEM = 2;

	private Host host;
	private Screens screens;

	@Before
	public void setUp() {
		host = new Host();
		screens = new Screens(host);
		host.addAccount("me@gmail.com");
		host.addAccount("work@gmail.com");
		// Ann Lee appears under both accounts with different numbers, so only the same-name rule
		// pairs these two.
		host.addContact("me@gmail.com", "Ann Lee", "555-0001", null);
		host.addContact("work@gmail.com", "Ann Lee", "555-0002", "ann@example.com");
		// Bo Ray and Bob Ray differ in name but share an email, and the Moss pair below shares
		// only a phone, so each of the three rules yields exactly one group.
		host.addContact("me@gmail.com", "Bo Ray", null, "bo@example.com");
		host.addContact("me@gmail.com", "Bob Ray", null, "bo@example.com");
		host.addContact("me@gmail.com", "Cy Moss", "555-0100", null);
		host.addContact("me@gmail.com", "Cyrus Moss", "555-0100", null);
	}

	private DialogFragment optionsDialog(MainActivity activity) {
		// findFragmentByTag gives null when no dialog with this tag is showing, and callers would
		// then fail on getDialog.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("findDupPrefDiaTag");
	}

	private ArrayList<String> duplicateGroups(MainActivity activity) {
		// Group rows start with a contact name, which openGroup relies on, so sorting gives the
		// Ann, Bo and Cy groups at indexes 0, 1 and 2 whatever order the screen used.
		ArrayList<String> groups = Screens.items(activity, R.id.afmdc_potential_duplicates_list_view);
		Collections.sort(groups);
		return groups;
	}

	private MainActivity findDuplicates() {
		MainActivity activity = host.launchMainActivity().get();
		screens.openDrawerItem(activity, FIND_DUPLICATES_ITEM);
		return activity;
	}

	private void pressDone(MainActivity activity) {
		optionsDialog(activity).getDialog().findViewById(R.id.fdpd_done).performClick();
		// The list can be visible before the search fills it, so the wait also needs at least one
		// row.
		host.settleUntil(() -> Screens.shown(activity, R.id.afmdc_potential_duplicates_list_view)
				&& !Screens.items(activity, R.id.afmdc_potential_duplicates_list_view).isEmpty());
	}

	private PotentialDuplicatesDetailScreen openGroup(MainActivity activity, String start) {
		ArrayList<String> groups = Screens.items(activity, R.id.afmdc_potential_duplicates_list_view);
		int position = 0;
		// Takes the first row starting with the prefix; with no match, get runs past the end and
		// throws IndexOutOfBoundsException.
		while (!groups.get(position).startsWith(start)) {
			position++;
		}
		screens.tapItem((AdapterView<?>) activity.findViewById(R.id.afmdc_potential_duplicates_list_view), position);
		PotentialDuplicatesDetailScreen details = screens.openStarted(activity);
		// Every group here holds two contacts, and the rows can exist before their text is bound,
		// so the wait checks the first row has text too.
		host.settleUntil(() -> Screens.items(details, R.id.apdds_listview).size() == 2
				&& Screens.items(details, R.id.apdds_listview).get(0).length() > 0);
		return details;
	}

	private int contactsNamed(String name) {
		// One name row exists per raw contact with that display name, so the count is raw
		// contacts, not joined contacts.
		Cursor cursor = host.resolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" },
				"display_name = ? AND mimetype = ?", new String[] { name, "vnd.android.cursor.item/name" }, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void listsTheGroupsOfSameNameSameEmailAndSamePhone() {
		ActivityController<MainActivity> main = host.launchMainActivity();
		MainActivity activity = main.get();
		screens.openDrawerItem(activity, FIND_DUPLICATES_ITEM);
		// the search runs while the app is away
		screens.leaveWhileItRuns(main, () -> optionsDialog(activity).getDialog().findViewById(R.id.fdpd_done).performClick());
		// Nothing to check before the list fills, which happens only once the activity is back.
		host.settleUntil(() -> !Screens.items(activity, R.id.afmdc_potential_duplicates_list_view).isEmpty());

		ArrayList<String> groups = duplicateGroups(activity);
		assertEquals(groups.toString(), 3, groups.size());
		assertTrue(groups.toString(), groups.get(0).contains("Ann Lee") && groups.get(1).contains("bo@example.com")
				&& groups.get(2).contains("555-0100"));
	}

	@Test
	public void optionsDialogSwitchesEmailAndPhoneMatchingOff() {
		MainActivity activity = findDuplicates();
		AdapterView<?> options = (AdapterView<?>) optionsDialog(activity).getDialog().findViewById(R.id.fdpd_listview);
		// Positions 1 and 2 switch off email and phone matching, so the name rule alone finds just
		// the Ann Lee pair.
		screens.tapItem(options, 1);
		screens.tapItem(options, 2);
		pressDone(activity);

		ArrayList<String> groups = duplicateGroups(activity);
		assertEquals(groups.toString(), 1, groups.size());
		assertTrue(groups.get(0).contains("Ann Lee"));
	}

	@Test
	public void withDoNotShowAgainTickedTheSearchStartsAtOnce() {
		MainActivity activity = findDuplicates();
		optionsDialog(activity).getDialog().findViewById(R.id.fdpd_checkbox).performClick();
		pressDone(activity);
		// The default passed is true, so reading false proves the ticked box was stored.
		assertEquals(false, activity.getSharedPreferences("findDupPref", Context.MODE_PRIVATE).getBoolean("findDupPreDialogShow", true));

		// Leaving and re-entering must skip the dialog, so the wait expects all three groups with
		// no press of Done.
		screens.openDrawerItem(activity, 0);
		screens.openDrawerItem(activity, FIND_DUPLICATES_ITEM);

		host.settleUntil(() -> Screens.items(activity, R.id.afmdc_potential_duplicates_list_view).size() == 3);
	}

	@Test
	public void aGroupShowsItsContactsAccountsNamesPhonesAndEmails() {
		// Looks up the raw contact of the work account's Ann Lee, so a postal-address row can be
		// hung on it.
		Cursor ann = host.resolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "raw_contact_id" },
				"account_name = ? AND display_name = ?", new String[] { "work@gmail.com", "Ann Lee" }, null);
		ann.moveToFirst();
		android.content.ContentValues address = new android.content.ContentValues();
		address.put("raw_contact_id", ann.getLong(0));
		address.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
		address.put("data1", "1 Main St");
		ann.close();
		host.resolver().insert(ContactsContract.Data.CONTENT_URI, address);
		MainActivity activity = findDuplicates();
		pressDone(activity);
		PotentialDuplicatesDetailScreen details = openGroup(activity, "Ann Lee");

		// Each contact row on the detail screen carries a checkbox for ticking it.
		assertTrue(details.findViewById(R.id.pddli_checkbox) instanceof android.widget.CheckBox);
		String shown = Screens.items(details, R.id.apdds_listview).toString();
		assertTrue(shown, shown.contains("me@gmail.com") && shown.contains("work@gmail.com") && shown.contains("555-0001")
				&& shown.contains("555-0002") && shown.contains("ann@example.com") && shown.contains("1 Main St"));
	}

	@Test
	public void mergeAsksTheEditorForOneContactAndThenDeletesTheOriginals() {
		MainActivity activity = findDuplicates();
		pressDone(activity);
		PotentialDuplicatesDetailScreen details = openGroup(activity, "Ann Lee");
		screens.click(details, R.id.apdds_select_all_button);
		screens.click(details, R.id.apdds_merge_btn);

		// peek leaves the intent queued and returns the start made with startActivityForResult.
		Intent insert = shadowOf(details).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		ArrayList<android.content.ContentValues> data = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
		assertTrue(data.toString(), data.toString().contains("555-0001") && data.toString().contains("555-0002")
				&& data.toString().contains("ann@example.com"));
		// Returning RESULT_OK stands for the editor saving one contact. The editor never inserts
		// one here, so after the originals go, no Ann Lee remains, hence 0 below.
		shadowOf(details).receiveResult(insert, Activity.RESULT_OK, new Intent());
		host.settle();

		assertEquals(0, contactsNamed("Ann Lee"));
		assertTrue(details.isFinishing());
	}

	@Test
	public void deletesTheTickedDuplicatesAfterTheConfirmation() {
		MainActivity activity = findDuplicates();
		pressDone(activity);
		// The prefix Cy picks the group of Cy Moss and Cyrus Moss.
		PotentialDuplicatesDetailScreen details = openGroup(activity, "Cy");
		screens.click(details, R.id.apdds_select_all_button);
		screens.click(details, R.id.apdds_delete_btn);
		// the delete ends while the app is away; the emptied group's screen then closes
		screens.leaveWhileItRuns(screens.lastStarted, screens::confirmDialog);

		assertEquals(0, contactsNamed("Cy Moss") + contactsNamed("Cyrus Moss"));
		// Only the ticked group is touched: both Ann Lee contacts stay.
		assertEquals(2, contactsNamed("Ann Lee"));
		assertTrue(details.isFinishing());
	}

	@Test
	public void deletingATickedDuplicateAfterTheSimListWasShownLeavesTheSimEntries() {
		// The SIM entries share the Moss pair's phone number, so a careless delete could reach
		// them.
		for (String name : new String[] { "Sim Zero", "Sim One", "Sim Two" }) {
			host.addSimEntry(name, "555-0100");
		}
		MainActivity activity = host.launchMainActivity().get();
		// Selecting the spinner's second entry and settling loads the list the test name calls the
		// SIM list before the search starts.
		activity.allAccountsSpinner.setSelection(1);
		host.settle();
		screens.openDrawerItem(activity, FIND_DUPLICATES_ITEM);
		pressDone(activity);
		PotentialDuplicatesDetailScreen details = openGroup(activity, "Ann Lee");
		// Clicking by id hits the first checkbox found, so only one of the two Ann Lee contacts is
		// ticked and one remains.
		screens.click(details, R.id.pddli_checkbox);
		screens.click(details, R.id.apdds_delete_btn);
		screens.confirmDialog();

		assertEquals(1, contactsNamed("Ann Lee"));
		Cursor sim = host.resolver().query(Host.SIM, null, null, null, null);
		// All three SIM entries survive the delete.
		assertEquals(3, sim.getCount());
		sim.close();
	}

	@Test
	public void mergeAndDeleteNeedTickedContacts() {
		MainActivity activity = findDuplicates();
		pressDone(activity);
		PotentialDuplicatesDetailScreen details = openGroup(activity, "Ann Lee");
		// With nothing ticked, merge needs two and delete needs one, each refusing by toast and
		// deleting nothing.
		screens.click(details, R.id.apdds_merge_btn);
		assertEquals(details.getString(R.string.please_select_atleast_two_contacts_to_merge), ShadowToast.getTextOfLatestToast());
		screens.click(details, R.id.apdds_delete_btn);
		assertEquals(details.getString(R.string.please_select_atleast_one_contact_to_delete), ShadowToast.getTextOfLatestToast());

		assertEquals(2, contactsNamed("Ann Lee"));
	}
}
