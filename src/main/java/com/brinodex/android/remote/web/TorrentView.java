/*
 * Detail screen for one torrent, found by the "hash" intent extra. updateView redraws everything:
 * the text holder, progress bar, status marker and three tinted buttons. It runs from the
 * torrent's change listener and from the base class's model updates. One click listener serves all
 * buttons. The title and files button open TorrentFiles with the same hash. The quick action
 * button starts a stopped torrent and stops any other. Delete asks for confirmation, sends
 * removetorrent and closes the screen. The change listener added in onCreate is removed in
 * onDestroy.
 */
package com.brinodex.android.remote.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.model.Torrent;
import com.brinodex.android.remote.model.TorrentStructs;
import com.brinodex.android.remote.svg.SVG;

public class TorrentView extends ClientDataView {
	/**
	 * Caches the detail text views; it is built only after setContentView, since findViewById
	 * returns null before the layout is set.
	 */
	public static class TorrentViewHolder {
		TextView name;
		TextView eta;
		TextView status;
		TextView dls;
		TextView uls;
		TextView peers;
		TextView seeds;
		TextView size;
		TextView dl;
		TextView ul;
		TextView rem;
		TextView ratio;

		public TorrentViewHolder(TorrentView act) {
			name = (TextView)act.findViewById(R.id.torrent_name);
			eta = (TextView)act.findViewById(R.id.tor_prop_eta);
			status = (TextView)act.findViewById(R.id.tor_prop_status);
			dls = (TextView)act.findViewById(R.id.tor_prop_dls);
			uls = (TextView)act.findViewById(R.id.tor_prop_uls);
			peers = (TextView)act.findViewById(R.id.tor_prop_peers);
			seeds = (TextView)act.findViewById(R.id.tor_prop_seeds);
			size = (TextView)act.findViewById(R.id.tor_prop_size);
			dl = (TextView)act.findViewById(R.id.tor_prop_dl);
			ul = (TextView)act.findViewById(R.id.tor_prop_ul);
			rem = (TextView)act.findViewById(R.id.tor_prop_rem);
			ratio = (TextView)act.findViewById(R.id.tor_prop_ratio);
		}
	}

	private TorrentViewHolder holder;

	private Torrent tor;

	private ProgressBar progress;

	private Torrent.TorrentChangeListener changeListener;

	/**
	 * Single handler for the title and the three buttons, dispatched by view id.
	 */
	private View.OnClickListener ocl = new View.OnClickListener() {
		public void onClick(View v) {
			final TorrentView act = TorrentView.this;

			if (v.getId() == R.id.torrent_title
					|| v.getId() == R.id.files_btn) {
				Intent intent = new Intent(TorrentView.this, TorrentFiles.class);
				intent.putExtra("hash", tor.hash);
				act.startActivity(intent);
			} else if (v.getId() == R.id.quick_action_btn) {
				// Decided at click time from the quick status: STOPPED gives "start", anything
				// else gives "stop".
				String action = isStartable(tor) ? "start"
						: "stop";

				try {
					ClientStateManager.getInstance().performTorrentAction(tor,
																			  action);
					// Redraws the marker and buttons at once, so the start/pause icon matches the
					// action just sent.
					act.updateTorrentState();
					act.updateButtons();
				} catch (UTException e) {
					Util.showErrorDialog(act, "Failed to "
							+ action + " torrent", Util.DLG_MODE.AD_WARN);
				}
			} else if (v.getId() == R.id.tor_delete_btn) {
				// The removal runs inside the confirm dialog's listener; on success the screen
				// closes, on failure it stays open with a warning.
				Util.showConfirmDialog(act, "", 
						"Remove torrent", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
									ClientStateManager.getInstance()
									.performTorrentAction(act.tor, 
											              "removetorrent");
									Util.popUp(act, "Deleted torrent");
									act.finish();
								} catch (UTException e) {
									Util.showErrorDialog(act, 
											"Failed to remove torrent", 
											Util.DLG_MODE.AD_WARN);
								}
								
							}
						});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.torrent);

		String hash = this.getIntent().getExtras().getString("hash");
		tor = ClientStateManager.getInstance().getData().getTorrent(hash);
		// On a missing torrent no holder or listener is set up, so later redraws depend on the
		// screen closing.
		if (tor == null) {
			Util.popUp(this, "Could not load torrent.");
			finish();
		} else {
		    setTitle(tor.name);
			holder = new TorrentViewHolder(this);
			updateView();
			// The listener redraws the whole view whenever the torrent changes; onDestroy removes
			// it.
			tor.addChangeListener(changeListener = new Torrent.TorrentChangeListener() {
				public void changed(Torrent torrent) {
					updateView();
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check matches onCreate, which adds a listener only when the torrent was found.
		if (tor != null) tor.removeChangeListener(changeListener);
	}

	/**
	 * Only STOPPED counts as startable; paused or other states get the stop action.
	 */
	private static final boolean isStartable(Torrent tor) {
		return tor.getQuickStatus() == TorrentStructs.QUICK_STATUS.STOPPED;
	}
	
	/**
	 * Redraws marker, progress, buttons and texts, then invalidates the details container returned
	 * by getContentView.
	 */
	private void updateView() {
		updateTorrentState();
		updateTorrentProgress();
		updateButtons();
		updateDetails();
		getContentView().invalidate();
	}

	private void updateDetails() {
		holder.name.setText(tor.name);
		holder.status.setText(tor.getQuickStatus().name);
		holder.ratio.setText(tor.getRatio());
		holder.eta.setText(tor.getETA());
		holder.dls.setText(tor.getDownloadSpeed());
		holder.uls.setText(tor.getUploadSpeed());
		// Shown as connected out of swarm, for example 3 connected of 40 gives "3 of 40".
		holder.peers.setText(String.format("%d of %d", tor.connectedPeers,
				tor.peersInSwarm));
		holder.seeds.setText(String.format("%d of %d", tor.connectedSeeds,
				tor.seedsInSwarm));
		holder.size.setText(tor.getSize());
		holder.dl.setText(tor.getDownloaded());
		holder.ul.setText(tor.getUploaded());
		holder.rem.setText(tor.getRemaining());
	}

	private void updateTorrentProgress() {
		progress = (ProgressBar) findViewById(R.id.torrent_progress);
		// Progress is on a 0 to 1000 scale, so 1000 means complete; the bar is hidden then and
		// shown again if progress drops.
		if (tor.progress >= 1000) {
			progress.setVisibility(View.GONE);
		} else progress.setVisibility(View.VISIBLE);
		progress.setProgress(tor.progress);
	}

	private void updateTorrentState() {
		ImageView state = (ImageView) findViewById(R.id.torrent_state);
		int marker = tor.getStatusMarker();

		// The status marker is drawn as the torrent list draws it, and kept as the view's tag.
		SVG.tintImage(this, marker, state, R.color.tintColor, tor.getDisplayColor(), .5f);
		state.setTag(marker);
	}

	private void updateButtons() {
		// Listeners and icons are rebound on every redraw; only the quick action icon depends on
		// state.
		findViewById(R.id.torrent_title).setOnClickListener(ocl);

		ImageButton files_btn = (ImageButton) findViewById(R.id.files_btn);
		SVG.tintImage(this, R.drawable.btinc_files,
										 files_btn, R.color.tintColor,
				                         R.color.white);
		files_btn.setOnClickListener(ocl);

		ImageButton act_btn = (ImageButton) findViewById(R.id.quick_action_btn);
		boolean startable = isStartable(tor);

		// Start icon when the torrent is stopped, paused icon otherwise, matching the action the
		// click will send.
		SVG.tintImage(this, startable ? R.drawable.btinc_start
												: R.drawable.btinc_paused,
												act_btn, R.color.tintColor,
												R.color.white);
		act_btn.setOnClickListener(ocl);

		ImageButton del_btn = (ImageButton) findViewById(R.id.tor_delete_btn);
		SVG.tintImage(this, R.drawable.btinc_error, del_btn,
				      R.color.tintColor, R.color.white);
		del_btn.setOnClickListener(ocl);
	}

	@Override
	protected View getContentView() {
		// The details container, invalidated at the end of updateView.
		return findViewById(R.id.torrent_details);
	}

	@Override
	protected void onMenuDisplay(Menu menu) {		
	}

	@Override
	protected void onPostTaskDone() {		
	}

	/**
	 * Model updates from the base class redraw the whole view, the same as a torrent change.
	 */
	@Override
	protected void onUpdateModel() {
		updateView();
	}
}
