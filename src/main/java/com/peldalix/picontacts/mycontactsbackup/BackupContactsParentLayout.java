/*
 * Hosts a two-page pager for backing up and restoring contacts. onActivityCreated sets the action
 * bar, attaches a pager adapter built on the activity's fragment manager, and refreshes the
 * restore page whenever page 1 is selected. The page fragments belong to the activity, not to this
 * fragment, so onStop looks them up by tag and removes them.
 */
package com.peldalix.picontacts.mycontactsbackup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldalix.picontacts.R;

public class BackupContactsParentLayout extends Fragment {

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments representing each object in a collection.
	 */
	ContactsBackupPagerAdapter mContactsBackupPagerAdapter;

	/**
	 * The {@link android.support.v4.view.ViewPager} that will display the
	 * object collection.
	 */
	ViewPager mViewPager;
	private ActionBar mySupportActionBar;

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View backupContactsParentLayoutview = inflater.inflate(
				R.layout.backupcontactsparentlayout, container, false);

		return backupContactsParentLayoutview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host must be an ActionBarActivity, or this cast throws.
		mySupportActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		mySupportActionBar.setTitle(getString(R.string.contacts_backup));
		// setDisplayOptions replaces every display option, so only home, home-as-up and title stay
		// on.
		mySupportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

		// Built on the activity's fragment manager, so the pages are added to the activity; this
		// is why onStop removes them by hand.
		mContactsBackupPagerAdapter = new ContactsBackupPagerAdapter(
				getActivity().getSupportFragmentManager());

		// Set up the ViewPager, attaching the adapter.
		mViewPager = (ViewPager) getActivity().findViewById(R.id.cbpl_pager);
		mViewPager.setAdapter(mContactsBackupPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int index) {
				// Page 1 is the restore page. Refreshing it lets it show a backup file and date
				// written while page 0 was open. The null check skips the refresh while the
				// adapter holds no restore fragment.
				if (index == 1) {
					RestoreContactsFragment rcf = mContactsBackupPagerAdapter.restoreContactsFragment;
					if (rcf != null) {
						rcf.refreshContents();
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}
	
	
	

	@Override
	public void onStop() {
		super.onStop();

		// Remove the fragments that the pager adapter added
		
		try{
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();

		// The tag is "android:switcher:", then the pager's id, then the page position. That is the
		// form the support library's FragmentPagerAdapter uses; position 0 is the backup page.
		String tag = "android:switcher:" + mViewPager.getId() + ":" + 0;
		MyContactsBackupFragment fragment1 = (MyContactsBackupFragment) fragmentManager
				.findFragmentByTag(tag);
		if (fragment1 != null) {
			// Each removal is its own committed transaction. Any exception on the way, such as
			// from a missing activity, ends the removal with no further effect.
			fragmentManager.beginTransaction().remove(fragment1).commit();
		}

		tag = "android:switcher:" + mViewPager.getId() + ":" + 1;
		RestoreContactsFragment fragment2 = (RestoreContactsFragment) fragmentManager
				.findFragmentByTag(tag);
		if (fragment2 != null) {
			fragmentManager.beginTransaction().remove(fragment2).commit();
		}
		}catch(Exception e){
			
		}

	}

	
}
