package com.peldalix.picontacts.host;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity on the Host, with the contacts named in the system property
 * "contacts" (comma-separated, default "Ann Lee,Bob Stone") inserted into the Google account named
 * in "account" (default me@gmail.com), and prints what the screen shows. Run it as the README
 * says; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host host = new Host();
		String account = System.getProperty("account", "me@gmail.com");
		host.addAccount(account);
		for (String name : System.getProperty("contacts", "Ann Lee,Bob Stone").split(",")) {
			if (name.trim().length() != 0) {
				host.addContact(account, name.trim(), null, null);
			}
		}
		MainActivity activity = host.launchMainActivity().get();

		System.out.println("== PiContacts: " + activity.getSupportActionBar().getTitle());
		System.out.println("Drawer: " + Host.itemTexts((AdapterView<?>) activity.findViewById(R.id.left_drawer)));
		System.out.println("Account spinner: " + Host.itemTexts(activity.allAccountsSpinner));
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.contacts_gridview);
		if (grid.getAdapter().getCount() != 0) {
			System.out.println("Contacts: " + Host.itemTexts(grid));
		}
		else {
			TextView empty = (TextView) activity.findViewById(R.id.accba_empty_textview);
			System.out.println("Contacts: " + (empty.getVisibility() == View.VISIBLE ? empty.getText() : "(loading)"));
		}
	}
}
