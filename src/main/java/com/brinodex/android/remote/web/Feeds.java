package com.brinodex.android.remote.web;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.model.RSSFeed;
import com.brinodex.android.remote.svg.SVG;

/**
 * Screen listing the client's RSS feeds with their item counts.
 */
public class Feeds extends ClientDataView {

	private FeedListAdapter feedListAdapter;
	private TextView noFeeds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feeds);

		noFeeds = (TextView) findViewById(R.id.no_feeds_txt);
		feedListAdapter = new FeedListAdapter(this);
		((ListView) findViewById(R.id.feeds_list)).setAdapter(feedListAdapter);
	}

	@Override
	protected View getContentView() {
		return findViewById(R.id.feeds_page);
	}

	@Override
	protected void onMenuDisplay(Menu menu) {
	}

	@Override
	protected void onPostTaskDone() {
		noFeeds.setVisibility(feedListAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onUpdateModel() {
		feedListAdapter.notifyDataSetChanged();
	}

	static class FeedListAdapter extends ArrayAdapter<RSSFeed> {

		FeedListAdapter(Context context) {
			// The client data's own list, so each update shows without copying.
			super(context, R.layout.feeds_item, ClientStateManager.getInstance().getData().getFeeds());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.feeds_item, null);
				SVG.tintImage(getContext(), R.drawable.btinc_rss,
						(ImageView) v.findViewById(R.id.feeds_item_state), R.color.tintColor, R.color.white, .5f);
			}
			RSSFeed feed = getItem(position);
			((TextView) v.findViewById(R.id.feeds_item_name)).setText(feed.name);
			((TextView) v.findViewById(R.id.feeds_count)).setText(Integer.toString(feed.feedItems.size()));
			return v;
		}
	}
}
