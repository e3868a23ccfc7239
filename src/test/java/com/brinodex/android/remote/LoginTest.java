package com.brinodex.android.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.CipherManager;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.ConnectionManager;
import com.brinodex.android.remote.web.Login;
import com.brinodex.android.remote.web.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends TestSupport {

	@Test
	public void firstStartOffersSignUpAndLearnMore() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		AlertDialog landing = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(landing.isShowing());
		landing.findViewById(R.id.sign_up).performClick();
		assertFalse(landing.isShowing());
		Intent signUp = next(login);
		assertEquals(Intent.ACTION_VIEW, signUp.getAction());
		assertEquals("http://127.0.0.1:8765/signup", signUp.getDataString());

		login.findViewById(R.id.learn_more_bar).performClick();
		assertEquals(signUp.getDataString(), next(login).getDataString());

		Robolectric.buildActivity(Login.class).setup();
		landing = ShadowAlertDialog.getLatestAlertDialog();
		landing.findViewById(R.id.have_an_account).performClick();
		assertFalse(landing.isShowing());
	}

	@Test
	public void loginWalksTheStepsAndOpensMainOverTheEncryptedChannel() {
		Login login = loginWith(null, USER, PASSWORD);
		waitFor(login::isFinishing);
		assertEquals("Logging in.", text(login, R.id.progress_txt));
		Intent main = next(login);
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertTrue(store().getString("AESKEY", "").length() > 0);
		assertEquals("4", text(load(Main.class, main), R.id.all_torrents_count));
	}

	@Test
	public void aResetTokenIsFetchedAgainFromTheClient() throws Exception {
		login();
		store().putString("token", "expired");
		ConnectionManager.getInstance().resetToken();
		assertEquals(200, ClientStateManager.getInstance().list().status);
	}

	/** Messages of any length, under counters that no earlier message used. */
	@Test
	public void theChannelEncryptsWholeMessagesUnderFreshCounters() throws Exception {
		store().putString("AESKEY", "1234567890123456789012345678901234567890");
		CipherManager cipher = CipherManager.getInstance();
		int nextFree = 0;
		for (int i = 0; i < 600; i++) {
			String msg = "message " + i + " on the channel";
			String hex = cipher.encrypt(msg);
			int offset = cipher.getInternalIVOffset();
			assertTrue("message " + i + " reuses a counter", offset >= nextFree);
			nextFree = offset + (msg.length() + 15) / 16;
			assertEquals(msg, cipher.decrypt(hex, offset));
		}
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldLeavesTheFormReady() {
		store().putBoolean("no_landing", true);
		Login login = loginWith(null, USER, "wrong");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Invalid user name or password.", dialogMessage());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_progress_bar).getVisibility());
		assertEquals("", store().getString("AESKEY", ""));
		assertFalse(login.isFinishing());

		login = loginWith(null, USER, "");
		assertEquals("Please enter your user name and password.", dialogMessage());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn).getVisibility());
	}

	@Test
	public void theNextStartLogsInByItself() throws Exception {
		login();
		restartApp();
		Login again = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals("4", text(load(Main.class, next(again)), R.id.all_torrents_count));
	}

	@Test
	public void logOutForgetsTheLoginAndRefillsTheStoredOne() {
		store().putBoolean("save_password", true);
		Main main = login();
		shadowOf(main).clickMenuItem(R.id.logout);
		assertTrue(main.isFinishing());
		assertEquals("", store().getString("AESKEY", ""));
		assertNull(store().getString("cookies", null));

		int dialogs = ShadowDialog.getShownDialogs().size();
		Login login = start(Login.class, next(main));
		assertEquals(USER, text(login, R.id.name_txt));
		assertEquals(PASSWORD, text(login, R.id.password_txt));
		assertEquals("no landing dialog after a login", dialogs, ShadowDialog.getShownDialogs().size());
	}
}
