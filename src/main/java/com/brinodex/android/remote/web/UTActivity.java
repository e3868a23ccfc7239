package com.brinodex.android.remote.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.ConfigManager;
import com.brinodex.android.remote.common.LANMode;
import com.brinodex.android.remote.common.StoreManager;
import com.brinodex.android.remote.common.Util;

/**
 * Base of every screen: the shared store and config, and the options menu entries that need no
 * login (Settings, LAN mode).
 */
public class UTActivity extends Activity {

	protected StoreManager storeMgr;
	protected ConfigManager configMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storeMgr = StoreManager.getInstance();
		configMgr = ConfigManager.getInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.lan_mode).setVisible(storeMgr.getBoolean("show_lan_mode", false));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, Settings.class));
		} else if (item.getItemId() == R.id.lan_mode) {
			new LANMode(this, new Util.Callback() {
				public boolean handle(Object o) {
					startActivity(new Intent(UTActivity.this, Main.class));
					return true;
				}
			}).findAndPairWithClient();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	protected void clearAuthData() {
		Util.L.d("Clearing auth data");
		storeMgr.delete("token");
		storeMgr.delete("cookies");
		storeMgr.delete("AESKEY");
		storeMgr.delete("pairing_key");
		UTApp.getInstance().resetManagers();
	}
}
