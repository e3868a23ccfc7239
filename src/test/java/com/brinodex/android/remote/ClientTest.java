package com.brinodex.android.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.AsyncTaskManager;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.FileStoreManager;
import com.brinodex.android.remote.model.ClientData;
import com.brinodex.android.remote.model.Torrent;
import com.brinodex.android.remote.model.TorrentFile;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.web.FileBrowser;
import com.brinodex.android.remote.web.Login;
import com.brinodex.android.remote.web.Main;
import com.brinodex.android.remote.web.Settings;
import com.brinodex.android.remote.web.TorrentFiles;
import com.brinodex.android.remote.web.TorrentView;
import com.brinodex.android.remote.web.Torrents;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClientTest extends TestSupport {

	/** Opens the torrent's files from its details screen and waits for the list. */
	private static TorrentFiles files(Main main, String hash) {
		TorrentView view = load(TorrentView.class, new Intent(main, TorrentView.class).putExtra("hash", hash));
		view.findViewById(R.id.files_btn).performClick();
		TorrentFiles files = start(TorrentFiles.class, next(view));
		waitFor(() -> files.findViewById(R.id.torrent_files_list).getVisibility() == View.VISIBLE);
		return files;
	}

	private static View fileRow(TorrentFiles files, int position) {
		ListView lv = (ListView) files.findViewById(R.id.torrent_files_list);
		return lv.getAdapter().getView(position, null, lv);
	}

	private static TorrentFile bunnyFilm() {
		return ClientStateManager.getInstance().getData().getTorrent(BUNNY).files.get(0);
	}

	@Test
	public void torrentViewStartsStopsAndRemovesATorrent() throws Exception {
		Main main = login();
		main.findViewById(R.id.all_torrents_label).performClick();
		Torrents all = load(Torrents.class, next(main));
		ListView lv = (ListView) all.findViewById(R.id.torrent_list);
		lv.getAdapter().getView(1, null, lv).performClick();
		Intent intent = next(all);
		assertEquals(DISTRO, intent.getStringExtra("hash"));
		TorrentView view = load(TorrentView.class, intent);
		assertEquals("Distro Image", text(view, R.id.torrent_name));
		assertEquals("Stopped", text(view, R.id.tor_prop_status));
		assertEquals("117.19 KB", text(view, R.id.tor_prop_size));

		view.findViewById(R.id.quick_action_btn).performClick();
		assertEquals("Downloading", text(view, R.id.tor_prop_status));
		assertEquals(65, server.state().get(DISTRO).status);
		view.findViewById(R.id.quick_action_btn).performClick();
		assertEquals("Stopped", text(view, R.id.tor_prop_status));
		assertEquals(0, server.state().get(DISTRO).status);

		view.findViewById(R.id.tor_delete_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
		assertNull(ClientStateManager.getInstance().getData().getTorrent(DISTRO));
		assertEquals(3, server.state().list(0).optJSONArray("torrents").length());
	}

	@Test
	public void aClosedTorrentScreenNoLongerFollowsItsTorrent() throws Exception {
		Main main = login();
		ActivityController<TorrentView> closed = Robolectric.buildActivity(TorrentView.class,
				new Intent(main, TorrentView.class).putExtra("hash", DISTRO)).setup();
		closed.pause().stop().destroy();
		server.state().start(DISTRO);
		ClientStateManager mgr = ClientStateManager.getInstance();
		mgr.update(mgr.list());
		assertEquals("Downloading", mgr.getData().getTorrent(DISTRO).getQuickStatus().name);
		assertEquals("Stopped", text(closed.get(), R.id.tor_prop_status));
	}

	@Test
	public void aTaskThatFailsToStartDoesNotRun() {
		boolean[] ran = new boolean[3];
		new AsyncTaskManager.Task(new AsyncTaskManager.Taskable() {
			public Util.Result runTask(AsyncTaskManager.Task task) { ran[0] = true; return null; }
			public void onTaskStart() throws UTException { throw new UTException("No room for the record"); }
			public void onTaskDone(Util.Result result) { ran[1] = ran[2] = true; }
			public void onTaskError(UTException e) {}
			public void onTaskCancelled() { ran[2] = true; }
			public String getName() { return "failing"; }
		}).execute();
		waitFor(() -> ran[2]);
		assertFalse(ran[0] || ran[1]);
	}

	@Test
	public void aFileIsListedDownloadedWithProgressAndOpened() throws Exception {
		server.downloadDelayMs = 10;
		TorrentFiles files = files(login(), BUNNY);
		assertEquals("bunny.mp4", ((TextView) fileRow(files, 0).findViewById(R.id.torrent_file_item_name)).getText().toString());
		assertEquals("600 B", ((TextView) fileRow(files, 1).findViewById(R.id.torrent_file_item_desc)).getText().toString());

		View row = fileRow(files, 0);
		row.findViewById(R.id.torrent_file_item_action).performClick();
		ListView lv = (ListView) files.findViewById(R.id.torrent_files_list);
		lv.getAdapter().getView(0, row, lv);
		assertFalse("a running download's row keeps its old action", row.findViewById(R.id.torrent_file_item_action).hasOnClickListeners());
		LinearLayout downloads = (LinearLayout) files.findViewById(R.id.torrent_file_downloads);
		TextView percent = (TextView) downloads.getChildAt(0).findViewById(R.id.torrent_file_download_progress_name);
		waitFor(() -> percent.getText().toString().endsWith("%") && downloads.getChildCount() == 1);
		downloads.getChildAt(0).performClick();
		TorrentFile tf = bunnyFilm();
		waitFor(() -> tf.downloadTask == null);
		// the cancel dialog, confirmed after the download ended
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, downloads.getChildCount());

		FileStoreManager fileMgr = FileStoreManager.getInstance();
		assertTrue(fileMgr.hasBeenDownloaded(tf));
		File saved = new File(fileMgr.rootPath, "bunny.mp4");
		assertArrayEquals(server.state().content(BUNNY.toLowerCase(), 0), Files.readAllBytes(saved.toPath()));

		fileRow(files, 0).findViewById(R.id.torrent_file_item_action).performClick();
		Intent viewer = next(files);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(saved), viewer.getData());
		assertEquals("video/mp4", viewer.getType());
	}

	@Test
	public void aDownloadIsNamedAfterTheHighestNumberedCopy() throws Exception {
		FileStoreManager fileMgr = FileStoreManager.getInstance();
		for (String name : new String[] { "bunny.mp4", "bunny.1.mp4", "bunny.2.mp4" }) {
			Files.write(new File(fileMgr.rootPath, name).toPath(), new byte[1]);
		}
		assertEquals(new File(fileMgr.rootPath, "bunny.3.mp4").getPath(), fileMgr.getDownloadFileName("Bunny Film/bunny.mp4"));
	}

	@Test
	public void aCancelledDownloadLeavesNoFileAndNoRecord() {
		server.downloadDelayMs = 50;
		TorrentFiles files = files(login(), BUNNY);
		fileRow(files, 0).findViewById(R.id.torrent_file_item_action).performClick();
		LinearLayout downloads = (LinearLayout) files.findViewById(R.id.torrent_file_downloads);
		downloads.getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TorrentFile tf = bunnyFilm();
		waitFor(() -> tf.downloadTask == null);

		FileStoreManager fileMgr = FileStoreManager.getInstance();
		assertEquals(0, fileMgr.getFiles().length);
		assertFalse(new File(fileMgr.rootPath, "bunny.mp4.part").exists());
		assertFalse(fileMgr.hasBeenDownloaded(tf));
		assertTrue(fileMgr.getDownloadingTorrentFiles().isEmpty());
	}

	@Test
	public void aFailedDownloadIsReportedAndCleanedUp() {
		server.dropDownloadsAfter = 4096;
		TorrentFiles files = files(login(), BUNNY);
		fileRow(files, 0).findViewById(R.id.torrent_file_item_action).performClick();
		TorrentFile tf = bunnyFilm();
		waitFor(() -> tf.downloadTask == null);
		assertTrue(dialogMessage().startsWith("Failed to download"));
		FileStoreManager fileMgr = FileStoreManager.getInstance();
		assertEquals(0, fileMgr.getFiles().length);
		assertFalse(new File(fileMgr.rootPath, "bunny.mp4.part").exists());
		assertTrue(fileMgr.getDownloadingTorrentFiles().isEmpty());
	}

	@Test
	public void playHandsAPlayerTheStreamAddress() throws Exception {
		Main main = login();
		store().putBoolean("streaming", true);
		TorrentFiles files = files(main, BUNNY);
		assertEquals(View.GONE, fileRow(files, 1).findViewById(R.id.torrent_file_item_play).getVisibility());
		View play = fileRow(files, 0).findViewById(R.id.torrent_file_item_play);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		Intent player = next(files);
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/mp4", player.getType());
		assertTrue(player.getDataString().startsWith("http://127.0.0.1:8765/talon/proxystreamfile?"));
		try (InputStream in = new URL(player.getDataString()).openStream()) {
			assertArrayEquals(server.state().content(BUNNY.toLowerCase(), 0), in.readAllBytes());
		}
	}

	@Test
	public void callsNoScreenMakesReachTheClient() throws Exception {
		login();
		ClientStateManager mgr = ClientStateManager.getInstance();
		ClientData data = mgr.getData();

		String info = "d6:lengthi5000e4:name8:book.pdf12:piece lengthi16384e6:pieces20:aaaaaaaaaaaaaaaaaaaae";
		File torrent = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "book.torrent");
		Files.write(torrent.toPath(), ("d8:announce20:http://127.0.0.1/ann4:info" + info + "e").getBytes("ISO-8859-1"));
		mgr.update(mgr.addFile(Uri.fromFile(torrent)));
		StringBuilder hash = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(info.getBytes("ISO-8859-1"))) {
			hash.append(String.format("%02X", b));
		}
		Torrent book = data.getTorrent(hash.toString());
		assertEquals("book.pdf", book.name);
		assertEquals(5000, book.size);

		mgr.update(mgr.addRSS(Uri.parse("http://127.0.0.1:8765/feeds/more.xml")));
		assertEquals(2, data.getFeeds().size());

		mgr.setTorrentProp(book, "ulrate", "100");
		JSONObject props = new JSONObject(mgr.getTorrentProp(book).body).getJSONArray("props").getJSONObject(0);
		assertEquals("100", props.getString("ulrate"));
	}

	@Test
	public void fileBrowserListsDownloadedFilesAndOpensOne() throws Exception {
		Main main = login();
		File notes = new File(FileStoreManager.getInstance().rootPath, "notes.txt");
		Files.write(notes.toPath(), new byte[1536]);
		shadowOf(main).clickMenuItem(R.id.downloads);
		FileBrowser browser = start(FileBrowser.class, next(main));
		ListView lv = (ListView) browser.findViewById(R.id.downloads_list);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("notes.txt", ((TextView) row.findViewById(R.id.download_item_name)).getText().toString());
		assertEquals("1.50 KB", ((TextView) row.findViewById(R.id.download_item_desc)).getText().toString());
		row.findViewById(R.id.download_item_action).performClick();
		Intent viewer = next(browser);
		assertEquals(Uri.fromFile(notes), viewer.getData());
		assertEquals("text/plain", viewer.getType());
	}

	/** What the preference does with a value the user entered. */
	private static boolean change(Preference pref, Object value) {
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	@Test
	public void settingsValidateAndSendTheirChanges() {
		Settings loggedOut = start(Settings.class, null);
		assertFalse(loggedOut.findPreference("ut_torrent_settings").isEnabled());

		Main main = login();
		shadowOf(main).clickMenuItem(R.id.settings);
		Settings settings = start(Settings.class, next(main));
		assertTrue(settings.findPreference("ut_torrent_settings").isEnabled());
		Preference interval = settings.findPreference("update_interval");
		assertFalse(change(interval, "1"));
		assertTrue(change(interval, "10"));

		Preference upload = settings.findPreference("max_ul_rate");
		assertFalse(change(upload, "2000000"));
		assertEquals("Value cannot be more than 1000000", dialogMessage());
		assertNull(server.state().settings.get("max_ul_rate"));
		assertTrue(change(upload, "500"));
		assertEquals("500", server.state().settings.get("max_ul_rate"));

		store().putString("password", PASSWORD);
		assertTrue(change(settings.findPreference("save_password"), false));
		assertNull(store().getString("password", null));
	}

	@Test
	public void lanModeFindsTheClientPairsAndLoadsItsData() {
		Login login = start(Login.class, null);
		shadowOf(login).clickMenuItem(R.id.lan_mode);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(Util.isLANMode());
		assertEquals("127.0.0.1:8765", store().getString("server", ""));
		Main main = load(Main.class, next(login));
		assertEquals("4", text(main, R.id.all_torrents_count));
	}

	@Test
	public void aRefusedPairingIsShownAndLeavesNoKey() {
		server.allowPairing = false;
		store().putBoolean("no_landing", true);
		Login login = start(Login.class, null);
		shadowOf(login).clickMenuItem(R.id.lan_mode);
		waitFor(() -> dialogMessage().startsWith("Pairing"));
		assertEquals("Pairing is not allowed.", dialogMessage());
		assertFalse(Util.isLANMode());
	}
}
