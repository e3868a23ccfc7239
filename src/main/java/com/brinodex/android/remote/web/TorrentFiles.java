/*
 * Shows the file list of one torrent, looked up in the shared client state by the "hash" intent
 * extra. onCreate binds a list adapter to that torrent. onStart either refreshes from files the
 * torrent already holds or runs a background task. That task POSTs a getfiles request, and on HTTP
 * 200 adds the parsed files to the torrent before refreshing. onResume shows download entries for
 * the torrent's files and onPause cleans up their download listeners.
 */
package com.brinodex.android.remote.web;

import java.net.HttpURLConnection;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.AsyncTaskManager;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.FileDownloader;
import com.brinodex.android.remote.common.HttpUtils;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.model.Torrent;
import com.brinodex.android.remote.model.TorrentFileListAdapter;

public class TorrentFiles extends AuthActivity {

	/**
	 * Shared with the adapter, which reads this torrent's file list, so files added in onTaskDone
	 * appear once notifyDataSetChanged runs.
	 */
	private Torrent torrent = null;

	private ListView lv = null;

	private TorrentFileListAdapter fileListAdapter;

	private TextView loading = null;
	
	/**
	 * Fetch of the file list: runTask makes the network call, then onTaskDone or onTaskError
	 * handles the outcome.
	 */
	private AsyncTaskManager.Task task = new AsyncTaskManager.Task(new AsyncTaskManager.Taskable() {

		public String getName() {
			return TorrentFiles.class.getName();
		}

		public void onTaskStart() throws UTException {
			
		}

		public Util.Result runTask(AsyncTaskManager.Task task) throws UTException {
			return getFileData();
		}

		// A status other than 200 leaves the files untouched and shows a warning; showFiles runs
		// in both cases, so the loading text is replaced by the list even when it is empty.
		public void onTaskDone(Util.Result result) throws UTException {
			if (result.status == HttpURLConnection.HTTP_OK) torrent.addFilesFromJSON(result.body);
			else Util.showErrorDialog(TorrentFiles.this, 
					"Could not retrieve files list.", 
					Util.DLG_MODE.AD_WARN);
			showFiles();
		}

		public void onTaskCancelled() {
			
		}

		// Unlike a non-200 reply, an exception during the fetch closes the screen after the
		// warning.
		public void onTaskError(UTException err) {
			Util.showErrorDialog(TorrentFiles.this, 
                                 "Could not retrieve files list.", 
			                     Util.DLG_MODE.AD_WARN);
			finish();
		}
		
	});
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String hash = this.getIntent().getExtras().getString("hash");
		torrent = ClientStateManager.getInstance().getData().getTorrent(hash);
		if (torrent == null) {
			Util.popUp(this, "Could not load torrent.");
			finish();
		} else {
			setContentView(R.layout.torrent_files);
		
			loading = (TextView)findViewById(R.id.torrent_files_loading_txt);
			lv = (ListView)findViewById(R.id.torrent_files_list);
			lv.setItemsCanFocus(false);
			fileListAdapter = new TorrentFileListAdapter(this, R.id.torrent_file_item, torrent);
			lv.setAdapter(fileListAdapter);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		if (torrent.files.size() > 0) { // we have file info already
			showFiles();
		} else { // get file info from server
			task.execute();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		LinearLayout layout = (LinearLayout)findViewById(R.id.torrent_file_downloads);
		// Paired with cleanupDownloadListeners in onPause, over the same file list.
		FileDownloader.showDownloads(layout, torrent.files);
	}

	@Override
	public void onPause() {
		super.onPause();
		FileDownloader.cleanupDownloadListeners(torrent.files);
	}
	
	/**
	 * POSTs to the current web UI base path, which UTApp.resetPaths switches between LAN and
	 * remote, with action=getfiles and the torrent hash as URL parameters, and marks the request
	 * encrypted.
	 */
	private HttpUtils.Response getFileData() throws UTException {
		String[][] urlParams = new String[][] {
			{"action","getfiles"},
			{"hash",torrent.hash}
		};

		HttpUtils.Request req = new HttpUtils.Request("POST", UTApp.PATH_INFO_BASE);
		req.urlParams = urlParams;
		req.encrypted = true;
		return req.connect();
	}

	private void showFiles() {
		// The visibility check makes the swap from loading text to list happen once; later calls
		// only refresh the rows.
		if (lv.getVisibility() != View.VISIBLE) {
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}

		fileListAdapter.notifyDataSetChanged();
	}
}
