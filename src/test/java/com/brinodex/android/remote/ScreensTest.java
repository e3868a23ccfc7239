package com.brinodex.android.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import clientstub.ClientState;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.web.Feeds;
import com.brinodex.android.remote.web.FileBrowser;
import com.brinodex.android.remote.web.Labels;
import com.brinodex.android.remote.web.Login;
import com.brinodex.android.remote.web.Main;
import com.brinodex.android.remote.web.Settings;
import com.brinodex.android.remote.web.Torrents;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends TestSupport {

	private static String row(ListView lv, int position, int id) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void mainShowsTheCountsAndItsRowsOpenTheirScreens() {
		Main main = login();
		int[] counts = { R.id.all_torrents_count, R.id.downloading_count, R.id.seeding_count,
				R.id.completed_count, R.id.labels_count, R.id.feeds_count };
		String[] expected = { "4", "1", "1", "2", "2", "1" };
		for (int i = 0; i < counts.length; i++) assertEquals(expected[i], text(main, counts[i]));
		assertTrue(text(main, R.id.speed).startsWith("\u219350.00 KB/s"));

		int[] rows = { R.id.all_torrents_label, R.id.downloading_label, R.id.seeding_label,
				R.id.completed_label, R.id.labels_label, R.id.feeds_label };
		Class<?>[] screens = { Torrents.class, Torrents.class, Torrents.class, Torrents.class, Labels.class, Feeds.class };
		String[] filters = { null, "Downloading", "Seeding", "Completed", null, null };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			Intent intent = next(main);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(filters[i], intent.getStringExtra("filter"));
		}
	}

	@Test
	public void labelsListUserLabelsAndOpenTheirTorrents() {
		Main main = login();
		main.findViewById(R.id.labels_label).performClick();
		Labels labels = load(Labels.class, next(main));
		ListView lv = (ListView) labels.findViewById(R.id.label_list);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Movies", row(lv, 0, R.id.label_item_name));
		assertEquals("1", row(lv, 0, R.id.label_count));

		lv.getAdapter().getView(0, null, lv).performClick();
		Intent intent = next(labels);
		assertEquals("Movies", intent.getStringExtra("filter"));
		Torrents movies = load(Torrents.class, intent);
		assertEquals("Bunny Film", row((ListView) movies.findViewById(R.id.torrent_list), 0, R.id.torrent_item_name));
	}

	@Test
	public void feedsListTheClientsFeeds() {
		Main main = login();
		main.findViewById(R.id.feeds_label).performClick();
		Feeds feeds = load(Feeds.class, next(main));
		ListView lv = (ListView) feeds.findViewById(R.id.feeds_list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("News", row(lv, 0, R.id.feeds_item_name));
		assertEquals("1", row(lv, 0, R.id.feeds_count));
		assertEquals(View.GONE, feeds.findViewById(R.id.no_feeds_txt).getVisibility());
	}

	@Test
	public void theListFollowsTheClientAndALaterLabelFillsItsScreen() throws Exception {
		Main main = login();
		Torrents books = load(Torrents.class, new Intent(main, Torrents.class).putExtra("filter", "Books"));
		ListView lv = (ListView) books.findViewById(R.id.torrent_list);
		assertEquals(View.VISIBLE, books.findViewById(R.id.no_torrents_txt).getVisibility());
		assertEquals(View.GONE, lv.getVisibility());

		ClientState.Torrent novel = server.state().addUrl("magnet:?xt=urn:btih:00112233445566778899AABBCCDDEEFF00112233&dn=Novel");
		novel.label = "Books";
		server.state().put(novel);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Main's own loads go on too and may fill the shared data first; the list shows on this screen's.
		waitFor(() -> lv.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, books.findViewById(R.id.no_torrents_txt).getVisibility());
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Novel", row(lv, 0, R.id.torrent_item_name));
		assertEquals(5, ClientStateManager.getInstance().getData().getLabelCount(null));
	}

	@Test
	public void theMenuOpensSettingsAndDownloadsAndAddsATorrentUrl() {
		Main main = login();
		shadowOf(main).clickMenuItem(R.id.settings);
		assertEquals(Settings.class.getName(), next(main).getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.downloads);
		assertEquals(FileBrowser.class.getName(), next(main).getComponent().getClassName());

		shadowOf(main).clickMenuItem(R.id.add_torrent_url);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(android.R.id.edit))
				.setText("magnet:?xt=urn:btih:FFEEDDCCBBAA99887766554433221100FFEEDDCC&dn=Added+One");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ClientStateManager.getInstance().getData().getTorrent("FFEEDDCCBBAA99887766554433221100FFEEDDCC") != null);
		assertEquals("Added One", server.state().get("FFEEDDCCBBAA99887766554433221100FFEEDDCC").name);
	}

	@Test
	public void aScreenOpenedLoggedOutGoesThroughLoginAndBack() {
		store().putBoolean("no_landing", true);
		ActivityController<Torrents> controller = Robolectric.buildActivity(Torrents.class).setup();
		Torrents torrents = controller.get();
		ShadowActivity.IntentForResult request = shadowOf(torrents).getNextStartedActivityForResult();
		assertEquals(Login.class.getName(), request.intent.getComponent().getClassName());
		assertTrue(request.intent.getIntExtra("doReturn", 0) > 0);
		controller.pause();

		Login login = loginWith(request.intent, USER, PASSWORD);
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		shadowOf(torrents).receiveResult(request.intent, Activity.RESULT_OK, null);
		controller.resume();
		ListView lv = (ListView) torrents.findViewById(R.id.torrent_list);
		waitFor(() -> lv.getAdapter().getCount() == 4);

		store().delete("AESKEY");
		Torrents left = Robolectric.buildActivity(Torrents.class).setup().get();
		shadowOf(left).receiveResult(shadowOf(left).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(left.isFinishing());
	}

	@Test
	public void aRefusedLoginDuringALoadReturnsToLogin() {
		store().putBoolean("no_landing", true);
		Login login = loginWith(null, USER, PASSWORD);
		waitFor(login::isFinishing);
		server.expireSessions();
		Main main = start(Main.class, next(login));
		waitFor(main::isFinishing);
		assertEquals(Login.class.getName(), next(main).getComponent().getClassName());
		assertEquals("", store().getString("AESKEY", ""));
	}
}
