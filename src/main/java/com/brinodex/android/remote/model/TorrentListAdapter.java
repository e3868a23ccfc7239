package com.brinodex.android.remote.model;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.svg.SVG;
import com.brinodex.android.remote.web.TorrentView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of the torrents under a filter: all for null, else a quick status name, "Completed" or a
 * label. The rows are looked up in ClientData on every use, so a label that only appears in a
 * later update still fills the list.
 */
public class TorrentListAdapter extends ArrayAdapter<Torrent> {

	public static class TorrentViewHolder {
		public ImageView state = null;
		public TextView name = null;
		public TextView details = null;
		public TextView xfer = null;
		public ProgressBar progress = null;
		public TextView eta = null;
	}

	private int layout;
	private String filter;

	public TorrentListAdapter(Context context, int layout, String filter) {
		super(context, layout);
		this.layout = layout;
		this.filter = filter;
	}

	private List<Torrent> rows() {
		return ClientStateManager.getInstance().getData().getTorrentList(filter);
	}

	@Override
	public int getCount() {
		return rows().size();
	}

	@Override
	public Torrent getItem(int position) {
		return rows().get(position);
	}

	@Override
	public void sort(Comparator<? super Torrent> cmp) {
		Collections.sort(rows(), cmp);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		TorrentViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layout, null);
			holder = new TorrentViewHolder();
			holder.state = (ImageView) v.findViewById(R.id.torrent_item_state);
			holder.name = (TextView) v.findViewById(R.id.torrent_item_name);
			holder.details = (TextView) v.findViewById(R.id.torrent_item_details);
			holder.xfer = (TextView) v.findViewById(R.id.torrent_item_xfer_details);
			holder.progress = (ProgressBar) v.findViewById(R.id.torrent_item_progress);
			holder.eta = (TextView) v.findViewById(R.id.torrent_item_eta);
			v.setTag(holder);
		} else {
			holder = (TorrentViewHolder) v.getTag();
		}

		final Torrent tor = getItem(position);
		SVG.tintImage(getContext(), tor.getStatusMarker(), holder.state, R.color.tintColor, tor.getDisplayColor(), .5f);
		holder.name.setText(tor.name);
		holder.details.setText(tor.getShortDescription());
		holder.xfer.setText("\u2193" + tor.getDownloadSpeed() + " / \u2191" + tor.getUploadSpeed());
		holder.progress.setProgress(tor.progress);
		holder.eta.setText(tor.getETA());

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), TorrentView.class);
				intent.putExtra("hash", tor.hash);
				view.getContext().startActivity(intent);
			}
		});
		return v;
	}
}
