/*
 * Shows a screen with two parts: the files from the inherited fileMgr, listed through
 * FileListAdapter, and a layout of ongoing downloads. The adapter and the downloading list are
 * fetched once in onCreate. The list view is bound in onStart. The downloads are drawn into the
 * layout on every resume, and cleanupDownloadListeners runs on every pause, so the two calls work
 * as a pair.
 */
package com.brinodex.android.remote.web;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.FileDownloader;
import com.brinodex.android.remote.model.TorrentFile;

import java.util.ArrayList;

public class FileBrowser extends AuthActivity {

    /**
     * Fetched once in onCreate; the same list is handed to both showDownloads and
     * cleanupDownloadListeners, so both act on the same entries.
     */
    private ArrayList<TorrentFile> ongoingDownloads;

    private FileListAdapter fileListAdapter;
    private ListView lv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads);

        fileListAdapter = new FileListAdapter(this, R.layout.downloads_item, fileMgr.getFiles());

        ongoingDownloads = fileMgr.getDownloadingTorrentFiles();
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListView();
    }

    @Override
    public void onResume() {
        super.onResume();

        LinearLayout layout = (LinearLayout) findViewById(R.id.ongoing_downloads);
        FileDownloader.showDownloads(layout, ongoingDownloads);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, mirroring the showDownloads call made on each resume.
        FileDownloader.cleanupDownloadListeners(ongoingDownloads);
    }

    private void setupListView() {
        lv = (ListView) findViewById(R.id.downloads_list);
        // With false, the rows themselves take focus and clicks rather than their child views.
        lv.setItemsCanFocus(false);

        lv.setAdapter(fileListAdapter);
    }
}
