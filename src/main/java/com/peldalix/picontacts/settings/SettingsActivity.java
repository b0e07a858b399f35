/*
 * Shows the app's preferences and reacts to changes in them. Below API 11 the activity loads the
 * preference XML itself; from API 11 it hosts SettingsFragment. One listener registered on
 * AppManager.settingsSharedPref handles changes directly on old APIs and forwards them to the
 * fragment on newer ones. A sort-by change refreshes that preference's summary and reloads the
 * main activity's data for the selected account. A last-name-first change only sets
 * doWeNeedToNotifyDataSetChanged.
 */
package com.peldalix.picontacts.settings;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
	private static final String SETTINGS_FRAGMENT_TAG = "settfragtag";
	AppManager myAppManager = AppManager.getInstance();
	
	SettingsFragment mySettingsFragment;
	
	/**
	 * Held in a field because SharedPreferences keeps its listeners only weakly; an anonymous
	 * listener with no other reference could be collected.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener = 
			new SharedPreferences.OnSharedPreferenceChangeListener() {
	        @TargetApi(11)
	        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	        	if (Build.VERSION.SDK_INT < 11)
	        	{
	        		AppManager myAppManager = AppManager.getInstance();
	        		if (key.equals("pref_key_sortby")) {
	    	            Preference connectionPref = findPreference(key);
	    	            connectionPref.setSummary(prefs.getString(key, ""));
	    	            myAppManager.mainActivity.loadDataAtAccountSpinnerPosition(myAppManager.mainActivity.accountSpinnerPos);
	    	        } else if (key.equals(myAppManager.mainActivity.getString(R.string.pref_last_name_first_key))) {
	    	        	AppManager.doWeNeedToNotifyDataSetChanged = true;
	    	        }
	        	}else if (mySettingsFragment != null)
	        		mySettingsFragment.onSharedPreferenceChangedCalled(prefs, key);	        		
	        }
	    };
	
	@TargetApi(11)
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myAppManager.settingsSharedPref.registerOnSharedPreferenceChangeListener(listener);
		if (Build.VERSION.SDK_INT < 11) {
			addPreferencesFromResource(R.xml.preferences);
		} else {
			mySettingsFragment = new SettingsFragment();
			getFragmentManager().beginTransaction().replace(android.R.id.content, mySettingsFragment, SETTINGS_FRAGMENT_TAG).commit();
			// Commit is asynchronous; running the transaction now creates the fragment and adds
			// its preferences before onCreate returns.
			getFragmentManager().executePendingTransactions();
		}
	}
	
	@TargetApi(11)
	public static class SettingsFragment extends PreferenceFragment {
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.preferences);

	        AppManager myAppManager = AppManager.getInstance();
	        Preference connectionPref = findPreference("pref_key_sortby");
	        // Starts the summary from the stored value, or from an empty string when nothing has
	        // been saved.
	        connectionPref.setSummary(myAppManager.settingsSharedPref.getString("pref_key_sortby", ""));
	    }
	    
	    /**
	     * Called by the activity's listener from API 11 on; it repeats the old-API branch but
	     * looks up the preference in this fragment.
	     */
	    public void onSharedPreferenceChangedCalled(SharedPreferences prefs, String key) {
	    	AppManager myAppManager = AppManager.getInstance();
	        if(key.equals("pref_key_sortby"))
	        {
	            Preference connectionPref = findPreference(key);
	            connectionPref.setSummary(prefs.getString(key, ""));
	            myAppManager.mainActivity.loadDataAtAccountSpinnerPosition(myAppManager.mainActivity.accountSpinnerPos);
	        }else if (key.equals(myAppManager.mainActivity.getString(R.string.pref_last_name_first_key))) {
	        	AppManager.doWeNeedToNotifyDataSetChanged = true;
	        }
	        
	    }
	}
}
