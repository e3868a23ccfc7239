package com.brinodex.android.remote;

import static org.junit.Assert.assertEquals;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.web.Main;

import org.junit.Test;

public class LoginTest extends TestSupport {

	@Test
	public void loginOpensMainWithTheClientsData() {
		Main main = login();
		assertEquals("4", text(main, R.id.all_torrents_count));
	}
}
