/*
 * Loads default settings from a bundled properties asset once, when createInstance is first
 * called, and copies them into StoreManager. Keys in alwaysLoad always overwrite the stored value.
 * Every other key is written only when the store lacks it, so values already stored are kept. The
 * text true or false becomes a boolean unless the key must stay a string.
 */
package com.brinodex.android.remote.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigManager extends Properties {
	private static final long serialVersionUID = -8184417622173097792L;
	
	private static ConfigManager _instance = null;
	
	private static List<String> alwaysLoad = Arrays.asList("store_cookies", "signup_url", "connect_timeout", "read_timeout", "show_lan_mode");
	private static List<String> alwaysString = Arrays.asList("download_over_cellular");
	
	public static ConfigManager createInstance(Context ctx) throws UTException {
		if (_instance == null) {
			_instance = new ConfigManager(ctx);
		}
		
		return _instance;
	}
	
	/**
	 * Returns null until createInstance has run.
	 */
	public static ConfigManager getInstance() {
		return _instance;
	}
 
	private static InputStream getStream(Context ctx) throws UTException {
		Resources resources = ctx.getResources();
		AssetManager assetManager = resources.getAssets();
		try {
			return assetManager.open("utweb.cfg.properties");
		} catch (IOException e) {
			throw new UTException(e);
		}
	}
	
	private ConfigManager() {}
	
	private ConfigManager(Context ctx) throws UTException {
		InputStream inputStream = getStream(ctx);
		try {
			this.load(inputStream);
			inputStream.close();
			this.loadIntoStore();
		} catch (IOException e) {
			throw new UTException(e);
		}
	}
	
	/**
	 * defaultVal is text and also goes through parseInt; a missing or non-numeric value throws
	 * NumberFormatException.
	 */
	public int getInt(String name, String defaultVal) {
		return Integer.parseInt(this.getProperty(name, defaultVal));
	}
	
	private void loadIntoStore() {
		StoreManager store = StoreManager.getInstance();
		Map<String, ?> storeMap = store.all();
		
		// for each of the loaded properties, set the value in the store
		for (Object key : this.keySet()) {
			
			if ((alwaysLoad.indexOf(key) > -1 || !storeMap.containsKey(key))) {
				// Trimmed so that trailing spaces do not stop true or false from being recognised.
				String val = this.getProperty("" + key).trim();
				if (val.equals("true") || val.equals("false")) {
					// For example, download_over_cellular=true is stored as the string true, not
					// as a boolean.
					if (alwaysString.indexOf(key) > -1) {
						store.putString("" + key, val);
					} else {
						store.putBoolean("" + key, Boolean.parseBoolean(val));
					}
				} else {
					store.putString("" + key, val);
				}
			}
		}
		if (!Util.checkIfLoggedIn(store)) {
			// always store the configured server as a string when not logged in
			store.putString("server", this.getProperty("server"));
		}
		
	}
	
	
}
