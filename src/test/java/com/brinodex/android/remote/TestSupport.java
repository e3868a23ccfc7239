package com.brinodex.android.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import clientstub.ClientServer;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.AsyncTaskManager;
import com.brinodex.android.remote.common.CipherManager;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.ConfigManager;
import com.brinodex.android.remote.common.ConnectionManager;
import com.brinodex.android.remote.common.DBManager;
import com.brinodex.android.remote.common.FileStoreManager;
import com.brinodex.android.remote.common.SettingsChangeManager;
import com.brinodex.android.remote.common.StoreManager;
import com.brinodex.android.remote.web.Login;
import com.brinodex.android.remote.web.Main;
import com.brinodex.android.remote.web.UTApp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app in Robolectric against the stand-in client server on the address the app's config
 * names, and resets the app's singletons between tests as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
	protected static final String USER = "admin", PASSWORD = "secret";
	protected static final int SSDP_PORT = 1900;
	protected static ClientServer server;
	/** Hashes of torrents in stubs/state.json. */
	protected static final String BUNNY = "3F9A1C0E5B7D2A4C6E8F0B1D3A5C7E9F1B2D4A6C",
			ALBUM = "A7C3E9B1D5F2A8C4E6B0D2F4A6C8E0B2D4F6A8C0",
			DISTRO = "5D1F7B3E9A2C8E4B6D0F2A4C6E8B0D2F4A6C8E1B";

	/**
	 * Robolectric creates the application before each test and ends it after; the app's managers
	 * are process-wide singletons, so they are dropped and the application started again here.
	 */
	@Before
	public void startAppAndServer() throws Exception {
		restartApp();
		if (server == null) {
			server = new ClientServer(8765, SSDP_PORT, USER, PASSWORD, new File("stubs/state.json"));
		} else {
			server.reset();
		}
	}

	/** What a new process does: the managers are created again by the application. */
	protected static void restartApp() throws Exception {
		for (Class<?> c : new Class<?>[] { StoreManager.class, ConfigManager.class, CipherManager.class,
				ConnectionManager.class, DBManager.class, FileStoreManager.class, AsyncTaskManager.class,
				ClientStateManager.class, SettingsChangeManager.class, UTApp.class }) {
			Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		UTApp.resetPaths(false);
		RuntimeEnvironment.getApplication().onCreate();
	}

	protected static StoreManager store() {
		return StoreManager.getInstance();
	}

	/** Runs the main looper until cond holds, while background tasks go on. */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts a screen of client data and waits for its first load. */
	protected static <T extends Activity> T load(Class<T> cls, Intent intent) {
		T act = start(cls, intent);
		waitFor(() -> ((TextView) act.findViewById(R.id.speed)).getText().length() > 0);
		return act;
	}

	protected static Login loginWith(Intent intent, String name, String password) {
		Login login = Robolectric.buildActivity(Login.class, intent).setup().windowFocusChanged(true).get();
		((EditText) login.findViewById(R.id.name_txt)).setText(name);
		((EditText) login.findViewById(R.id.password_txt)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	/** Logs in through the Login screen and returns the Main screen it opens, loaded. */
	protected static Main login() {
		Login login = loginWith(null, USER, PASSWORD);
		waitFor(login::isFinishing);
		return load(Main.class, next(login));
	}

	protected static Intent next(Activity act) {
		return shadowOf(act).getNextStartedActivity();
	}

	protected static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}
}
