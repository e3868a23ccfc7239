/*
 * Application class that creates the shared managers at process start, keeps itself in a static
 * field and gathers device and app information. It also holds the relative server paths.
 * resetPaths switches between two sets of paths, and onCreate selects the LAN set when
 * Util.isLANMode is true. resetManagers clears the shared state and restores the remote paths, and
 * onTerminate calls it after terminating the database.
 */
package com.brinodex.android.remote.web;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brinodex.android.remote.common.AsyncTaskManager;
import com.brinodex.android.remote.common.CipherManager;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.ConfigManager;
import com.brinodex.android.remote.common.ConnectionManager;
import com.brinodex.android.remote.common.DBManager;
import com.brinodex.android.remote.common.FileStoreManager;
import com.brinodex.android.remote.common.StoreManager;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;

public class UTApp extends Application {
        /*
	 * Relative path to access Web UI
	 */
	public static String PATH_INFO_BASE = "/client/gui/";

	/*
	 * Relative path for SRP requests.
	 */
	public static String SRP_INFO_BASE = "/talon/gui/srp/";

	/*
	 * Relative path to the proxy.
	 */
	public static String PROXY_INFO_BASE = "/client/proxy";

	/*
	 * Relative path for streaming.
	 */
	public static String STREAM_INFO_BASE = "/talon/proxystreamfile";
	
	/**
	 * Set only after every manager was created in onCreate, so getInstance returns null before
	 * that or if startup failed.
	 */
	private static UTApp _instance = null;
	
	public static UTApp getInstance() {
		return _instance;
	}

	/**
	 * With lan true: gui "/gui/", proxy "/proxy", stream "/proxy". With false the values go back
	 * to the field initializers. The SRP path is never changed.
	 */
	public static void resetPaths(boolean lan) {
		if (lan) {
			PATH_INFO_BASE = "/gui/";
			PROXY_INFO_BASE = "/proxy";
			STREAM_INFO_BASE = "/proxy";
		} else {
			PATH_INFO_BASE = "/client/gui/";
			PROXY_INFO_BASE = "/client/proxy";
			STREAM_INFO_BASE = "/talon/proxystreamfile";
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Any UTException here becomes a RuntimeException, so startup aborts and neither _instance
		// nor phoneInfo is set.
		try {
			StoreManager.createInstance(getBaseContext());
			ConfigManager.createInstance(getBaseContext());
			CipherManager.createInstance();
			ConnectionManager.createInstance();
			DBManager.createInstance(getBaseContext());
			FileStoreManager.createInstance(getBaseContext());
			AsyncTaskManager.getInstance();
			
			Util.L.d("Initialized everything");
		} catch (UTException e) {
			throw new RuntimeException("Failed to initialize. WTF?", e);
		}
		
		_instance = this;
		// Built after the managers because its constructor reads the stored "name" from
		// StoreManager.
		phoneInfo = new PhoneInformation(getBaseContext());

		if (Util.isLANMode()) {
			UTApp.resetPaths(true);
		}
	}

	public void resetManagers() {
		// Clearing the store also removes "server", so it is copied back from the configuration
		// right away.
		StoreManager.getInstance().clear();
		StoreManager.getInstance().putString("server",
				ConfigManager.getInstance().getProperty("server"));
		resetPaths(false);
		CipherManager.getInstanceNoInit().reset();
		ConnectionManager.getInstance().clear();
		ClientStateManager.getInstance().clear();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		// The database is terminated before the other managers are reset.
		DBManager.getInstance().terminate();
		resetManagers();
	}
	
	public static class PhoneInformation {
		public String type;
		public String host;
		public String id;
		public String board;
		public String brand;
		public String device;
		public String display;
		public String fingerprint;
		public String manufacturer;
		public String model;
		public String product;
		public String tags;
		public String androidVersion;
		public long time;
		
		public String appVersion;
		public String pkgName;
		public String filesPath;
		public String smallString;

		/**
		 * All fields are filled inside one try that starts with the package lookup, so if the
		 * lookup fails every field stays null or zero and only the stack trace is printed.
		 */
		public PhoneInformation(Context ctx) {
			PackageManager pm = ctx.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
				appVersion = pi.versionName;
				pkgName = pi.packageName;
				filesPath = ctx.getFilesDir().getAbsolutePath();
				androidVersion = Build.VERSION.RELEASE;
				board = Build.BOARD;
				brand = Build.BRAND;
				device = Build.DEVICE;
				display = Build.DISPLAY;
				fingerprint = Build.FINGERPRINT;
				host = Build.HOST;
				id = Build.ID;
				manufacturer = Build.MANUFACTURER;
				model = Build.MODEL;
				product = Build.PRODUCT;
				tags = Build.TAGS;
				time = Build.TIME;
				type = Build.TYPE;

				// Joins stored name, brand, manufacturer, model, Android release and app version
				// with colons, using "-" when no name is stored.
				smallString = String.format("%s:%s:%s:%s:%s:%s",
						StoreManager.getInstance().getString("name", "-"),
						brand, manufacturer, model, androidVersion, appVersion);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null until onCreate has finished creating the managers.
	 */
	public PhoneInformation phoneInfo;
}
