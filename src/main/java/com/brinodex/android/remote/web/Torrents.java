/*
 * Lists torrents, all of them or those of the "filter" intent extra, which also sets the title and
 * is handed to the adapter. onStart finds the views once and reattaches the adapter on each start.
 * setupListView picks between the list and the empty text by adapter count, and runs again after
 * each base-class task. The sort menu item opens a dialog of sorter names with the current one
 * preselected. A choice saves its index in the shared client state and re-sorts the adapter.
 */
package com.brinodex.android.remote.web;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.model.TorrentListAdapter;
import com.brinodex.android.remote.model.TorrentStructs;

/**
 * Activity containing list of torrents (all, or filtered).
 */
public class Torrents extends ClientDataView {
	/**
	 * Built in onCreate with the filter; null filter means no filter and the title "All Torrents".
	 */
	TorrentListAdapter torrentListAdapter;
	private TextView noTorrents = null;
	private ListView lv = null;
	
	private String filter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.torrents);

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			filter = extras.getString("filter");
		    setTitle(filter + " Torrents");
		}else{
			setTitle("All Torrents");
		}
		
		torrentListAdapter = new TorrentListAdapter(this, R.layout.torrent_item, filter);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The views are null only on the first start; later starts reuse them.
		if (lv == null) {
			noTorrents = (TextView)findViewById(R.id.no_torrents_txt);
			lv = (ListView)findViewById(R.id.torrent_list);
		}
		
		setupListView();
		lv.setAdapter(torrentListAdapter);
	}
	
	@Override
	protected View getContentView() {
		return findViewById(R.id.torrents_page);
	}
	
	/**
	 * Shows the torrent list menu group on every preparation, then lets the subclass hook adjust
	 * it.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.setGroupVisible(R.id.torrent_list_menus, true);
		onMenuDisplay(menu);
		return true;
	}
	
	/**
	 * Returns true for every item, handled or not.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.torrent_sort) {
			final Torrents torrents = this;
			
			Util.showListSelectDialog(this, "Sort By",
					TorrentStructs.SORTERS.getNames(),
					ClientStateManager.getInstance().getData().getCurTorrentSorterIdx(),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The dialog position is mapped to a sorter, whose index is stored so
							// the next dialog opens with it selected.
							TorrentStructs.SORTERS sorter = TorrentStructs.SORTERS.getComparator(which);
							ClientStateManager.getInstance().getData().setCurTorrentSorterIdx(sorter.index);
							torrents.torrentListAdapter.sort(sorter.cmp);
							torrents.torrentListAdapter.notifyDataSetChanged();
						}
					});
		}
		
		return true;
	}
	
	@Override
	protected void onMenuDisplay(Menu menu) {
		
	}
	
	@Override
	protected void onPostTaskDone() {
		// After each task the count may have changed, so list and empty text are re-chosen.
		setupListView();
	}

	@Override
	protected void onUpdateModel() {
		// Only refreshes the rows; the switch between list and empty text happens in
		// setupListView.
		torrentListAdapter.notifyDataSetChanged();
	}

	private void setupListView() {
		lv.setItemsCanFocus(false);
		// Makes the list visible and hides the empty text when there are torrents, otherwise shows
		// the empty text.
		if (torrentListAdapter.getCount() > 0) {
			if (lv.getVisibility() != View.VISIBLE) lv.setVisibility(View.VISIBLE);
			noTorrents.setVisibility(View.GONE);
		} else {
			noTorrents.setVisibility(View.VISIBLE);
		}
	}
}
