package com.peldalix.picontacts.mycontactsbackup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * The two pages of the contacts backup screen: the backup page, then the restore page.
 */
public class ContactsBackupPagerAdapter extends FragmentPagerAdapter {

	public RestoreContactsFragment restoreContactsFragment;

	public ContactsBackupPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new MyContactsBackupFragment();
		}
		return new RestoreContactsFragment();
	}

	// A page that the FragmentManager still holds is handed back without getItem, so the restore
	// page is kept here whether it is new or reused.
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object page = super.instantiateItem(container, position);
		if (position == 1) {
			restoreContactsFragment = (RestoreContactsFragment) page;
		}
		return page;
	}

	@Override
	public int getCount() {
		return 2;
	}
}
