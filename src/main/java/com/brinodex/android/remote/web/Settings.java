/*
 * Shows the remote's settings screen, backed by the shared-preferences file named by
 * StoreManager.storeName, and fills in defaults from the settings XML before inflating it. After
 * loading, it removes or disables some entries based on a stored flag and the login state, and
 * shows the installed version name. It then registers value validators and post-change handlers
 * with the SettingsChangeManager singleton for specific keys.
 */
package com.brinodex.android.remote.web;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.SettingsChangeManager;
import com.brinodex.android.remote.common.StoreManager;
import com.brinodex.android.remote.common.Util;

public class Settings extends PreferenceActivity {

	private StoreManager store;

	public Settings(){
		store = StoreManager.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before addPreferencesFromResource so the inflated preferences read and write
		// the StoreManager file instead of the default shared preferences.
		getPreferenceManager().setSharedPreferencesName(StoreManager.storeName);
		PreferenceManager.setDefaultValues(getApplicationContext(), StoreManager.storeName, MODE_PRIVATE, R.xml.settings, true);
		this.addPreferencesFromResource(R.xml.settings);

		// These steps look preferences up by key, so they must follow the inflation above.
		showHideSettings();
		setVersionInfo();
		setupValidators();
		setupPostChangeHandlers();
	}

	private void setVersionInfo() {
		PreferenceScreen pref = (PreferenceScreen) getPreferenceScreen().findPreference("app_version");

		// Stays "development" if the package lookup throws.
		String ver = "development";
		try {
			ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
			ver = getPackageManager().getPackageInfo(appInfo.packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// nothing to do, no exception should be raised at this point
		}
		pref.setSummary(ver);
	}

	private void showHideSettings() {
		// Defaults to false, so the streaming section is removed unless the flag is stored as
		// true.
		boolean showSettings = store.getBoolean("show_streaming_opt", false);

		if (!showSettings) {
			getPreferenceScreen().
				removePreference(getPreferenceScreen().findPreference("streaming"));
		}

		getPreferenceScreen().
			findPreference("ut_torrent_settings").setEnabled(Util.checkIfLoggedIn(StoreManager.getInstance()));
	}

	private void setupValidators() {
		SettingsChangeManager changeMgr = SettingsChangeManager.getInstance();

		// Both bounds come from stored strings and fall back to 0 when absent.
		changeMgr.registerValidator(this, "update_interval",
				new SettingsChangeManager.IntValidator(
						store.getStringAsInt("min_update_interval", 0), 
						store.getStringAsInt("max_update_interval", 0), false
				)
			);

		// Upload and download rates accept 1 to 1000000.
		changeMgr.registerValidator(this, "max_ul_rate",
				new SettingsChangeManager.IntValidator(1, 1000000, true)
			);

		changeMgr.registerValidator(this, "max_dl_rate",
				new SettingsChangeManager.IntValidator(1, 1000000, true)
			);
	}

	private void setupPostChangeHandlers() {
		SettingsChangeManager changeMgr = SettingsChangeManager.getInstance();

		changeMgr.registerHandler(this, "save_password", 
				new SettingsChangeManager.SavePasswordPostChangeHandler());

		// These rate keys also have validators, so each has both a validator and a handler.
		changeMgr.registerHandler(this, "max_ul_rate", 
				new SettingsChangeManager.UTSettingsPostChangeHandler());

		changeMgr.registerHandler(this, "max_dl_rate", 
				new SettingsChangeManager.UTSettingsPostChangeHandler());
	}
}
