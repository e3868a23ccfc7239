package com.brinodex.android.remote;

import static com.brinodex.android.remote.model.TorrentStructs.DRAWABLE_STATUS.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.HttpUtils;
import com.brinodex.android.remote.model.ClientData;
import com.brinodex.android.remote.model.Torrent;
import com.brinodex.android.remote.model.TorrentStructs.QUICK_STATUS;
import com.brinodex.android.remote.web.Main;
import com.brinodex.android.remote.web.Torrents;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TorrentListTest extends TestSupport {

	private static String[] names(ListView lv) {
		String[] names = new String[lv.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) names[i] = ((Torrent) lv.getAdapter().getItem(i)).name;
		return names;
	}

	@Test
	public void theListShowsFilteredRowsAndSortsByTheChosenOrder() {
		Main main = login();
		main.findViewById(R.id.downloading_label).performClick();
		Torrents downloading = load(Torrents.class, next(main));
		ListView lv = (ListView) downloading.findViewById(R.id.torrent_list);
		assertArrayEquals(new String[] { "Open Album" }, names(lv));
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Open Album", ((TextView) row.findViewById(R.id.torrent_item_name)).getText().toString());
		assertEquals("32.81 KB of 78.13 KB (42%) at 50.00 KB/s",
				((TextView) row.findViewById(R.id.torrent_item_details)).getText().toString());

		main.findViewById(R.id.all_torrents_label).performClick();
		Torrents all = load(Torrents.class, next(main));
		lv = (ListView) all.findViewById(R.id.torrent_list);
		assertArrayEquals(new String[] { "Bunny Film", "Distro Image", "Manuals", "Open Album" }, names(lv));
		shadowOf(all).clickMenuItem(R.id.torrent_sort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertArrayEquals(new String[] { "Distro Image", "Open Album", "Bunny Film", "Manuals" }, names(lv));

		shadowOf(all).clickMenuItem(R.id.torrent_sort);
		AlertDialog sortBy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, sortBy.getListView().getCheckedItemPosition());
	}

	@Test
	public void statusBitsGiveTheDisplayAndQuickStatus() {
		Object[][] cases = {
			{ 65, 1000, UP, QUICK_STATUS.SEED }, { 65, 420, DOWN, QUICK_STATUS.DOWN },
			{ 97, 420, PAUSED, QUICK_STATUS.DOWN }, { 64, 420, QUEUED_DOWN, QUICK_STATUS.DOWN },
			{ 64, 1000, QUEUED_UP, QUICK_STATUS.SEED }, { 2, 420, CHECKING, QUICK_STATUS.DOWN },
			{ 0, 420, STOPPED, QUICK_STATUS.STOPPED }, { 0, 1000, COMPLETE, QUICK_STATUS.STOPPED },
			{ 16, 1000, ERROR, QUICK_STATUS.STOPPED }, { 1, 420, DOWN, QUICK_STATUS.DOWN },
			{ 16, 420, ERROR, QUICK_STATUS.STOPPED } };
		for (Object[] c : cases) {
			Torrent t = new Torrent();
			t.status = (Integer) c[0];
			t.progress = (Integer) c[1];
			assertEquals("status " + c[0] + "/" + c[1], c[2], t.getDisplayStatus());
			assertEquals("status " + c[0] + "/" + c[1], c[3], t.getQuickStatus());
		}
		Torrent t = new Torrent();
		t.status = 65;
		assertArrayEquals(new String[] { "STARTED", "QUEUED" }, t.getStatuses());
		t.eta = 8 * 24 * 3600;
		assertEquals("1w 1d", t.getETA());
	}

	@Test
	public void clientDataFilesTorrentsUnderStatusCompletedAndLabel() throws Exception {
		ClientStateManager mgr = ClientStateManager.getInstance();
		ClientData data = mgr.getData();
		HttpUtils.Response res = new HttpUtils.Response();
		res.body = server.state().list(0).toString();
		mgr.update(res);
		assertEquals(1, data.getLabelCount("Downloading"));
		assertEquals(1, data.getLabelCount("Seeding"));
		assertEquals(2, data.getLabelCount("Stopped"));
		assertEquals(2, data.getLabelCount("Completed"));
		assertEquals(1, data.getLabelCount("Music"));
		assertEquals(2, data.getLabels().size());

		server.state().stop(ALBUM);
		server.state().put(server.state().get(BUNNY)).progress = 900;
		res.body = server.state().list(data.getCacheId()).toString();
		mgr.update(res);
		assertEquals(1, data.getLabelCount("Completed"));
		server.state().remove(BUNNY);
		res.body = server.state().list(data.getCacheId()).toString();
		mgr.update(res);
		assertEquals(0, data.getLabelCount("Movies"));
		assertEquals(3, data.getLabelCount(null));
		assertEquals(0, data.getLabelCount("Downloading"));
		assertEquals(0, data.getLabelCount("Seeding"));
		assertEquals(3, data.getLabelCount("Stopped"));
	}
}
