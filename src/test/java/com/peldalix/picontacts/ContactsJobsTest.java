package com.peldalix.picontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalix.picontacts.host.Host;
import com.peldalix.picontacts.localcontacts.LocalContactsDetailsActivity;
import com.peldalix.picontacts.main.AddNewSimContactsActivity;
import com.peldalix.picontacts.main.EditContactActivity;
import com.peldalix.picontacts.main.MainActivity;
import com.peldalix.picontacts.main.UpdateSimContactActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {


	private Host host;
	private Screens screens;

	@Before
	public void setUp() {
		host = new Host();
		screens = new Screens(host);
		host.addAccount("ann@gmail.com");
		host.addAccount("bob@gmail.com");
		host.addContact("ann@gmail.com", "Zoe Ward", "555-0101", null);
		host.addContact("bob@gmail.com", "Adam Brook", "555-0102", "adam@example.com");
		host.addContact(null, "Mia Lane", null, null);
	}

	private void selectAccount(MainActivity activity, int position) {
		activity.allAccountsSpinner.setSelection(position);
		host.settle();
	}

	@Test
	public void allContactsListsEveryContactOfEveryAccountByNameWithItsPhoto() {
		Cursor cursor = host.resolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "raw_contact_id" }, "display_name = ?",
				new String[] { "Mia Lane" }, null);
		cursor.moveToFirst();
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", cursor.getLong(0));
		values.put("mimetype", "vnd.android.cursor.item/photo");
		values.put("data15", photo.toByteArray());
		cursor.close();
		host.resolver().insert(ContactsContract.Data.CONTENT_URI, values);
		MainActivity activity = host.launchMainActivity().get();

		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.contacts_gridview);
		assertEquals(Arrays.asList("Adam Brook", "Mia Lane", "Zoe Ward"), Screens.items(activity, R.id.contacts_gridview));
		// the 300 px photo is decoded at half size, the largest power of two that stays above 140 px
		ImageView miaPhoto = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.lcli_profile_iv);
		assertEquals(150, ((BitmapDrawable) miaPhoto.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void accountSpinnerListsAccountsWithContactsAndFiltersByAccountAndSim() {
		host.addAccount("empty@gmail.com");
		host.addSimEntry("Sam Sim", "555-0199");
		MainActivity activity = host.launchMainActivity().get();

		assertEquals(Arrays.asList("All Contacts", "SIM Contacts", "ann@gmail.com", "bob@gmail.com"),
				Host.itemTexts(activity.allAccountsSpinner));
		selectAccount(activity, 3);
		assertEquals(Arrays.asList("Adam Brook"), Screens.items(activity, R.id.contacts_gridview));
		selectAccount(activity, 1);
		assertEquals(Arrays.asList("Sam Sim"), Screens.items(activity, R.id.contacts_gridview));
	}

	@Test
	public void contactsAddedOrRenamedOutsideTheAppShowInTheList() {
		MainActivity activity = host.launchMainActivity().get();
		selectAccount(activity, 2);
		long louId = host.addContact("ann@gmail.com", "Lou Park", null, null);
		host.settle();
		assertEquals(Arrays.asList("Lou Park", "Zoe Ward"), Screens.items(activity, R.id.contacts_gridview));

		// a rename inside the observer's ten-second window shows when the window ends
		ContentValues name = new ContentValues();
		name.put("data1", "Lou Parker");
		host.resolver().update(ContactsContract.Data.CONTENT_URI, name, "contact_id = ? AND mimetype = ?",
				new String[] { String.valueOf(louId), "vnd.android.cursor.item/name" });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		host.settle();
		assertEquals(Arrays.asList("Lou Parker", "Zoe Ward"), Screens.items(activity, R.id.contacts_gridview));
	}

	@Test
	public void searchNarrowsTheListAndCancelBringsItBack() {
		MainActivity activity = host.launchMainActivity().get();
		activity.findViewById(R.id.ccab_action_search).performClick();
		EditText searchBar = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.contactscreen_av_et_searchbar);

		searchBar.setText("an");
		host.settleUntil(() -> Screens.items(activity, R.id.contacts_gridview).equals(Arrays.asList("Mia Lane")));
		activity.getSupportActionBar().getCustomView().findViewById(R.id.contactscreen_av_ib_cancel).performClick();
		host.settle();

		assertEquals(3, Screens.items(activity, R.id.contacts_gridview).size());
	}

	@Test
	public void addsASimEntryAndRefusesAnEmptyField() {
		MainActivity activity = host.launchMainActivity().get();
		selectAccount(activity, 1);
		screens.clickMenuItem(activity, R.id.action_add_new_picontact);
		AddNewSimContactsActivity addScreen = screens.openStarted(activity);

		((EditText) addScreen.findViewById(R.id.aasc_name)).setText("Nina Sim");
		screens.click(addScreen, R.id.aasc_ok);
		assertEquals(addScreen.getString(R.string.warning_text_fill_add_sim_contacts_feild), ShadowToast.getTextOfLatestToast());
		((EditText) addScreen.findViewById(R.id.aasc_phone_number)).setText("555-0123");
		screens.click(addScreen, R.id.aasc_ok);
		screens.returnResult(activity, addScreen);

		assertEquals(Arrays.asList("Nina Sim"), Screens.items(activity, R.id.contacts_gridview));
	}

	@Test
	public void addingAPhoneContactAsksTheSystemEditorToInsertARawContact() {
		MainActivity activity = host.launchMainActivity().get();
		selectAccount(activity, 2);
		screens.clickMenuItem(activity, R.id.action_add_new_picontact);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, intent.getType());
	}

	@Test
	public void editsAContactFromItsDetails() {
		MainActivity activity = host.launchMainActivity().get();
		screens.tapItem((AdapterView<?>) activity.findViewById(R.id.contacts_gridview), 0);
		LocalContactsDetailsActivity details = screens.openStarted(activity);
		TextView shownDetails = (TextView) details.findViewById(R.id.lcd_details_tv);
		assertEquals("Adam Brook", ((TextView) details.findViewById(R.id.lcd_name_tv)).getText().toString());
		assertTrue(shownDetails.getText().toString().contains("555-0102"));
		assertTrue(shownDetails.getText().toString().contains("adam@example.com"));

		screens.clickMenuItem(details, R.id.lcd_action_edit);
		EditContactActivity edit = screens.openStarted(details);
		((EditText) edit.findViewById(R.id.editcon_name_et_id)).setText("Adam Brooks");
		android.view.ViewGroup phones = (android.view.ViewGroup) edit.findViewById(R.id.editcon_phone_section_rl);
		phones.getChildAt(phones.getChildCount() - 1).performClick();
		((EditText) phones.getChildAt(phones.getChildCount() - 1)).setText("555-0200");
		android.view.ViewGroup emails = (android.view.ViewGroup) edit.findViewById(R.id.editcon_email_section_rl);
		emails.getChildAt(0).performClick();
		screens.clickMenuItem(edit, R.id.editcon_action_save);
		screens.returnResult(details, edit);

		Cursor cursor = host.resolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "data1" },
				"display_name = ? AND mimetype IN (?, ?)", new String[] { "Adam Brooks",
						"vnd.android.cursor.item/phone_v2", "vnd.android.cursor.item/email_v2" }, "data1");
		assertEquals(2, cursor.getCount());
		cursor.close();
		assertEquals("Adam Brooks", ((TextView) details.findViewById(R.id.lcd_name_tv)).getText().toString());
		assertTrue(shownDetails.getText().toString().contains("555-0200"));
		assertTrue(!shownDetails.getText().toString().contains("adam@example.com"));
	}

	/** Edit on the details screen: checks the shown name, types the new name and number, saves. */
	private void editSimEntry(LocalContactsDetailsActivity details, String shownName, String name, String number) {
		screens.clickMenuItem(details, R.id.lcd_action_edit);
		UpdateSimContactActivity update = screens.openStarted(details);
		assertEquals(shownName, ((EditText) update.findViewById(R.id.ausc_name)).getText().toString());
		((EditText) update.findViewById(R.id.ausc_name)).setText(name);
		((EditText) update.findViewById(R.id.ausc_phone_number)).setText(number);
		screens.click(update, R.id.ausc_ok);
		assertTrue(update.isFinishing());
		screens.returnResult(details, update);
	}

	@Test
	public void changesASimEntryTwiceFromItsDetails() {
		host.addSimEntry("Sam Sim", "555-0199");
		MainActivity activity = host.launchMainActivity().get();
		selectAccount(activity, 1);
		screens.tapItem((AdapterView<?>) activity.findViewById(R.id.contacts_gridview), 0);
		LocalContactsDetailsActivity details = screens.openStarted(activity);

		editSimEntry(details, "Sam Sim", "Sam Card", "555-0177");
		editSimEntry(details, "Sam Card", "Sam Chip", "555-0166");
		details.finish();
		screens.returnResult(activity, details);

		assertEquals(Arrays.asList("Sam Chip"), Screens.items(activity, R.id.contacts_gridview));
		Cursor sim = host.resolver().query(Host.SIM, null, null, null, null);
		sim.moveToFirst();
		assertEquals("555-0166", sim.getString(sim.getColumnIndex("number")));
		sim.close();
	}

	@Test
	public void openingTheDrawerDuringASearchShowsTheWholeListAndTapsOpenTheRowShown() {
		MainActivity activity = host.launchMainActivity().get();
		activity.findViewById(R.id.ccab_action_search).performClick();
		((EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.contactscreen_av_et_searchbar)).setText("an");
		host.settleUntil(() -> Screens.items(activity, R.id.contacts_gridview).equals(Arrays.asList("Mia Lane")));
		screens.toggleDrawer(activity);
		screens.toggleDrawer(activity);

		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.contacts_gridview);
		assertEquals(3, grid.getChildCount());
		String shown = ((TextView) grid.getChildAt(0).findViewById(R.id.lcli_name_tv)).getText().toString();
		screens.tapItem(grid, 0);
		LocalContactsDetailsActivity details = screens.openStarted(activity);
		assertEquals(shown, ((TextView) details.findViewById(R.id.lcd_name_tv)).getText().toString());
	}
}
