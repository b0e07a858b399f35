/*
 * Exercises the contact groups screens: the per-account list with member counts, creating,
 * renaming and deleting groups, editing members, and group SMS. setUp puts three contacts in one
 * Google account and keeps the ids addContact returns. Tests write Groups rows and GroupMembership
 * data rows straight into the Host's resolver, then drive the UI and read results from list texts
 * or the Groups table. Several tests change the provider while a menu, dialog or selection is
 * pending, to check that the action still hits the group or contacts the user chose after the list
 * reloads.
 */
package com.peldalix.picontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.peldalix.picontacts.contactgroups.AddNewGroupActivity;
import com.peldalix.picontacts.contactgroups.ContactsSelectionForGroup;
import com.peldalix.picontacts.contactgroups.ContactsofSelectedGroup;
import com.peldalix.picontacts.contactgroups.RenameGroupActivity;
import com.peldalix.picontacts.groupsms.GroupSMSActivity;
import com.peldalix.picontacts.groupsms.SMSStatusReport;
import com.peldalix.picontacts.host.Host;
import com.peldalix.picontacts.host.SmsManagerStandIn;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.main.MainActivity;

import org.robolectric.shadows.ShadowToast;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {

	/**
	 * Drawer position of the groups entry.
	 */
	private static final int GROUPS_ITEM = 1;

	private Host host;
	private Screens screens;
	/**
	 * Used as raw_contact_id in membership rows, and in the SMS test also as a contact_id to join
	 * a second raw contact to Ann.
	 */
	private long annId, bobId, cyId;

	@Before
	public void setUp() {
		host = new Host();
		screens = new Screens(host);
		host.addAccount("me@gmail.com");
		annId = host.addContact("me@gmail.com", "Ann Lee", "555-0001", null);
		bobId = host.addContact("me@gmail.com", "Bob Stone", "555-0002", null);
		cyId = host.addContact("me@gmail.com", "Cy Moss", "555-0003", null);
	}

	private long addGroup(String title, String accountName) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("account_name", accountName);
		// A null account leaves the type null too, which makes a group with no account; the list
		// shows those under Local groups.
		values.put("account_type", accountName == null ? null : Host.GOOGLE);
		// The insert returns the new row's URI, and its last path segment is the group's id.
		return Long.parseLong(host.resolver().insert(ContactsContract.Groups.CONTENT_URI, values).getLastPathSegment());
	}

	private void addMember(long groupId, long contactId) {
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", contactId);
		values.put("mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
		// For a membership row data1 holds the group's _id, linking the raw contact to the group.
		values.put("data1", groupId);
		host.resolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private ArrayList<String> groupTitles() {
		ArrayList<String> titles = new ArrayList<String>();
		// Sorted by title, so tests can compare against lists in alphabetical order.
		Cursor cursor = host.resolver().query(ContactsContract.Groups.CONTENT_URI, new String[] { "title" }, null, null, "title");
		while (cursor.moveToNext()) {
			titles.add(cursor.getString(0));
		}
		cursor.close();
		return titles;
	}

	private MainActivity openGroups() {
		MainActivity activity = host.launchMainActivity().get();
		screens.openDrawerItem(activity, GROUPS_ITEM);
		return activity;
	}

	/** Opens Add group from the menu, types the name and presses Done. */
	private AddNewGroupActivity addNewGroup(MainActivity activity, String name) {
		screens.clickMenuItem(activity, R.id.mgc_action_add_new_group);
		AddNewGroupActivity add = screens.openStarted(activity);
		((EditText) add.findViewById(R.id.aang_add_new_group_et)).setText(name);
		screens.clickMenuItem(add, R.id.ang_action_done);
		return add;
	}

	/** Long-presses the group row that shows the title and picks the action. */
	private void groupAction(MainActivity activity, String title, int action) {
		waitForGroup(activity, title);
		AdapterView<?> groups = (AdapterView<?>) activity.findViewById(R.id.amgc_listview);
		int position = positionOf(Screens.items(activity, R.id.amgc_listview), title);
		// The long press opens the row's context menu, and clickText picks its item by the label
		// of the given string resource.
		screens.longPressItem(groups, position);
		screens.clickText(activity, activity.getString(action));
	}

	// the groups list comes from a loader on a background thread
	private void waitForGroup(MainActivity activity, String title) {
		host.settleUntil(() -> Screens.items(activity, R.id.amgc_listview).toString().contains(title));
	}

	/**
	 * Returns the first item starting with the prefix, so a title that prefixes a longer one would
	 * match whichever comes first; no match throws an AssertionError that lists the items.
	 */
	private static int positionOf(ArrayList<String> items, String start) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).startsWith(start)) {
				return i;
			}
		}
		throw new AssertionError(start + " is not in " + items);
	}

	@Test
	public void listsEachAccountsGroupsWithTheirMemberCounts() {
		long friends = addGroup("Friends", "me@gmail.com");
		addGroup("Club", null);
		addMember(friends, annId);
		addMember(friends, bobId);
		MainActivity activity = openGroups();
		waitForGroup(activity, "Club");

		ArrayList<String> items = Screens.items(activity, R.id.amgc_listview);
		// Rows mix account headers with group rows of the form title, count, people; a group
		// without an account appears under the Local groups header.
		assertTrue(items.toString(), items.containsAll(Arrays.asList("me@gmail.com", "Friends 2 people", "Local groups", "Club 0 people")));
		// Friends must sit directly under its account's header row.
		assertEquals(positionOf(items, "me@gmail.com") + 1, positionOf(items, "Friends"));
	}

	private void deleteGroup(long id) {
		host.resolver().delete(ContactsContract.Groups.CONTENT_URI, "_id = ?", new String[] { String.valueOf(id) });
	}

	@Test
	public void createsAGroupForAGoogleAccountAndRenamesIt() {
		long art = addGroup("Art", "me@gmail.com");
		MainActivity activity = openGroups();
		addNewGroup(activity, "Work");
		// Only one Google account exists, so the new group has to belong to it, as the query below
		// checks.
		host.settleUntil(() -> Screens.items(activity, R.id.amgc_listview).contains("Work 0 people"));
		Cursor cursor = host.resolver().query(ContactsContract.Groups.CONTENT_URI, new String[] { "account_name" }, "title = ?",
				new String[] { "Work" }, null);
		cursor.moveToFirst();
		assertEquals("me@gmail.com", cursor.getString(0));
		cursor.close();

		AdapterView<?> groups = (AdapterView<?>) activity.findViewById(R.id.amgc_listview);
		screens.longPressItem(groups, positionOf(Screens.items(activity, R.id.amgc_listview), "Work"));
		// another app removes a group while Work is held, and the list reloads
		deleteGroup(art);
		host.settleUntil(() -> !Screens.items(activity, R.id.amgc_listview).toString().contains("Art"));
		screens.clickText(activity, activity.getString(R.string.rename));
		RenameGroupActivity rename = screens.openStarted(activity);
		((EditText) rename.findViewById(R.id.rga_newgroupname_et)).setText("Office");
		screens.clickMenuItem(rename, R.id.rg_action_done);

		host.settleUntil(() -> Screens.items(activity, R.id.amgc_listview).contains("Office 0 people"));
		// Art is gone and Work was renamed, so Office is the only title left.
		assertEquals(Arrays.asList("Office"), groupTitles());
	}

	@Test
	public void opensAGroupAddsTwoContactsAndRemovesOne() {
		long deeId = host.addContact("me@gmail.com", "Dee Park", "555-0004", null);
		long friends = addGroup("Friends", "me@gmail.com");
		addMember(friends, annId);
		MainActivity activity = openGroups();
		waitForGroup(activity, "Friends");
		screens.tapItem((AdapterView<?>) activity.findViewById(R.id.amgc_listview), positionOf(Screens.items(activity, R.id.amgc_listview), "Friends"));
		ContactsofSelectedGroup group = screens.openStarted(activity);
		// Before editing, Ann is the only member.
		host.settleUntil(() -> Screens.items(group, R.id.contacts_gridview).equals(Arrays.asList("Ann Lee")));

		screens.clickMenuItem(group, R.id.cosgm_action_add);
		ContactsSelectionForGroup selection = screens.openStarted(group);
		// More than one row means the candidate list has loaded beyond a lone entry.
		host.settleUntil(() -> Screens.items(selection, R.id.contacts_selection_listview).size() > 1);
		AdapterView<?> candidates = (AdapterView<?>) selection.findViewById(R.id.contacts_selection_listview);
		screens.tapItem(candidates, positionOf(Screens.items(selection, R.id.contacts_selection_listview), "Bob Stone"));
		screens.tapItem(candidates, positionOf(Screens.items(selection, R.id.contacts_selection_listview), "Cy Moss"));
		// another app removes Dee; the list reloads with the ticks kept
		host.resolver().delete(ContactsContract.RawContacts.CONTENT_URI, "_id = ?", new String[] { String.valueOf(deeId) });
		host.settleUntil(() -> !Screens.items(selection, R.id.contacts_selection_listview).toString().contains("Dee Park"));
		screens.clickMenuItem(selection, R.id.csfg_action_done);
		// Ann plus the two ticked contacts makes three.
		host.settleUntil(() -> Screens.items(group, R.id.contacts_gridview).size() == 3);

		GridView members = (GridView) group.findViewById(R.id.contacts_gridview);
		screens.longPressItem(members, positionOf(Screens.items(group, R.id.contacts_gridview), "Bob Stone"));
		// The delete item of Bob's menu takes him out of the grid, leaving Ann and Cy in order.
		screens.clickText(group, group.getString(R.string.delete));

		host.settleUntil(() -> Screens.items(group, R.id.contacts_gridview).equals(Arrays.asList("Ann Lee", "Cy Moss")));
	}

	@Test
	public void deletesAGroupAfterTheConfirmation() {
		long art = addGroup("Art", "me@gmail.com");
		addGroup("Friends", "me@gmail.com");
		addGroup("Club", "me@gmail.com");
		MainActivity activity = openGroups();

		groupAction(activity, "Friends", R.string.delete);
		// another app removes a group while the question shows, and the list reloads
		deleteGroup(art);
		host.settleUntil(() -> !Screens.items(activity, R.id.amgc_listview).toString().contains("Art"));
		screens.confirmDialog();

		// Friends was deleted by the dialog and Art by the provider change, leaving only Club.
		assertEquals(Arrays.asList("Club"), groupTitles());
		host.settleUntil(() -> !Screens.items(activity, R.id.amgc_listview).contains("Friends 0 people"));
	}

	@Test
	public void sendsAGroupSmsToTheMembersLeftAndReportsEachSentOnceAlsoWhenThePhoneTurns() {
		long friends = addGroup("Friends", "me@gmail.com");
		addMember(friends, annId);
		addMember(friends, bobId);
		addMember(friends, cyId);
		MainActivity activity = openGroups();

		groupAction(activity, "Friends", R.string.sms);
		GroupSMSActivity sms = screens.openStarted(activity);
		host.settleUntil(() -> Screens.items(sms, R.id.ags_to_listview).size() == 3);
		// Recipient rows end with the number, so the last 8 characters of this row, such as
		// 555-0001, identify who was removed.
		String removed = Screens.items(sms, R.id.ags_to_listview).get(0);
		// The first remove button found belongs to the first recipient, so two of three remain.
		screens.click(sms, R.id.gscli_remove_contact_id);
		assertEquals("To: 2 contact(s) added", ((TextView) sms.findViewById(R.id.ags_to_tv_id)).getText().toString());
		((EditText) sms.findViewById(R.id.ags_text_body)).setText("Meet at six");
		screens.clickMenuItem(sms, R.id.gsm_action_send_sms_id);
		// Builds the status screen from the intent the SMS screen started, so the test controls
		// its lifecycle.
		ActivityController<SMSStatusReport> report = Robolectric.buildActivity(SMSStatusReport.class,
				shadowOf(sms).getNextStartedActivity());
		// the messages go while the status screen is away
		screens.leaveWhileItRuns(report, report::setup);
		host.settleUntil(() -> "2/2 messages sent".equals(((TextView) report.get().findViewById(R.id.asmssr_tv_sent_value)).getText().toString()));
		// Turning to landscape recreates the status screen; the sent list must still hold two
		// messages afterwards, not four.
		RuntimeEnvironment.setQualifiers("+land");
		report.configurationChange();
		host.settle();

		ArrayList<String> sent = new ArrayList<String>(SmsManagerStandIn.sentMessages);
		assertEquals(sent.toString(), 2, sent.size());
		// The removed recipient's number must not appear in any sent message.
		assertTrue(sent.toString(), !sent.toString().contains(removed.substring(removed.length() - 8)));
	}

	@Test
	public void aMemberWhoseOwnEntryHasNoNumberGetsNoMessage() {
		long friends = addGroup("Friends", "me@gmail.com");
		// Ann's second entry, without a number, is joined to her contact, which has one
		long annWithoutNumber = host.addContact("me@gmail.com", "Ann Lee", null, null);
		ContentValues joined = new ContentValues();
		joined.put("contact_id", annId);
		host.resolver().update(ContactsContract.RawContacts.CONTENT_URI, joined, "_id = ?", new String[] { String.valueOf(annWithoutNumber) });
		// Membership is through the numberless raw contact, so that member has no number of its
		// own even though the contact it joins has one.
		addMember(friends, annWithoutNumber);
		addMember(friends, bobId);
		MainActivity activity = openGroups();

		groupAction(activity, "Friends", R.string.sms);
		GroupSMSActivity sms = screens.openStarted(activity);
		// Both members are listed as recipients, though only one can get a message.
		host.settleUntil(() -> Screens.items(sms, R.id.ags_to_listview).size() == 2);
		((EditText) sms.findViewById(R.id.ags_text_body)).setText("Hello");
		screens.clickMenuItem(sms, R.id.gsm_action_send_sms_id);

		assertEquals(SMSStatusReport.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
		// Destinations are keyed by number, and only Bob's number is kept, because Ann's member
		// entry lacks one.
		assertEquals(Arrays.asList("555-0002"), new ArrayList<String>(AppManager.getInstance().myDesContsAndMsg.mDesContsHM.keySet()));
	}

	@Test
	public void refusesAGroupWithoutAName() {
		MainActivity activity = openGroups();
		// A name of blanks only is refused with a toast and no group row is written.
		AddNewGroupActivity add = addNewGroup(activity, "  ");

		assertEquals(add.getString(R.string.please_enter_group_name), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(), groupTitles());
	}
}
