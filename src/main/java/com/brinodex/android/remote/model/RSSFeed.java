/*
 * RSS feed as reported by the server, matched across replies by its numeric id alone. fromJSON
 * decodes full feed arrays, and fromJSONIds maps removed ids to the feed objects ClientData
 * already holds. update merges a newer copy into an existing instance, so references held
 * elsewhere stay valid.
 */
package com.brinodex.android.remote.model;

import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.UTException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class RSSFeed implements Serializable {
	private static final long serialVersionUID = -5862879622741006353L;
	public int id;
	public int downloadState;
	public boolean enabled;
	public boolean useFeedTitle;
	public boolean userSelected;
	public boolean programmed;
	public String url;
	public String name;
	public long nextUpdate;
	public ArrayList<RSSFeedItem> feedItems;
	
	public RSSFeed () {
		this.feedItems = new ArrayList<RSSFeedItem>();
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use only id, so a probe carrying just the id finds the held feed.
		return this.id == ((RSSFeed)o).id;
	}
	@Override
	public int hashCode() {
		return this.id;
	}
	
	// Value is either "url" or "name|url"
	private void parseURL(String j) {
		// Limit 2 splits only at the first bar, so "a|b|c" gives name "a" and url "b|c"; with no
		// bar, name and url are the same string.
		String [] feed = j.split("\\|", 2);
		if(feed.length == 1) {
			this.name = feed[0];
			this.url = this.name;
		} else {
			this.name = feed[0];
			this.url = feed[1];
		}
	}
	
	@Override
	public String toString() {
		return this.name;
	}

	 
	public static ArrayList<RSSFeed> fromJSON(JSONArray ma) throws JSONException {
		ArrayList<RSSFeed> fs;
		
		if(ma == null) {
			fs = null;
		} else {
			fs = new ArrayList<RSSFeed> ();
			for (int i = 0; i < ma.length(); i++) {
				JSONArray j = ma.getJSONArray(i);
				RSSFeed feed = new RSSFeed();
				// Positions 0 to 8 of each feed array hold the id, four flags, the download state,
				// the name and url, the next update time and the item arrays.
				feed.id = j.getInt(0);
				feed.enabled = j.getBoolean(1);
				feed.useFeedTitle = j.getBoolean(2);
				feed.userSelected = j.getBoolean(3);
				feed.programmed = j.getBoolean(4);
				feed.downloadState = j.getInt(5);
				feed.parseURL(j.getString(6));
				feed.nextUpdate = j.getLong(7);
				feed.feedItems.addAll(RSSFeedItem.fromJSON(j.getJSONArray(8)));
				fs.add(feed);
			}
		}
		return fs;
	}
	
	public static ArrayList<RSSFeed> fromJSONIds(JSONArray ma) throws JSONException {
		ArrayList<RSSFeed> fs;
		
		if(ma == null) {
			fs = null;
		} else {
			fs = new ArrayList<RSSFeed> ();
			for (int i = 0; i < ma.length(); i++) {
				// An id not found in the current client data adds a null entry.
				fs.add(ClientStateManager.getInstance().getData().getFeed(ma.getInt(i)));
			}
		}
		return fs;
	}
	
	
	/**
	 * Takes all state from a feed with the same id except url, which keeps its current value;
	 * feedItems is cleared and refilled in place, so its list reference stays the same.
	 */
	public void update(RSSFeed rss) throws UTException {
		// A different id raises UTException before any field changes.
		if(this.id != rss.id)
			throw new UTException("Illegal torrent update.");
		this.enabled = rss.enabled;
		this.useFeedTitle = rss.useFeedTitle;
		this.userSelected = rss.userSelected;
		this.programmed = rss.programmed;
		this.downloadState = rss.downloadState;
		this.nextUpdate = rss.nextUpdate;
		this.name = rss.name;
		this.feedItems.clear();
		this.feedItems.addAll(rss.feedItems);
	}
	
	public static final Comparator<RSSFeed> DEFAULT_CMP = new Comparator<RSSFeed>() {
        @Override
        public int compare(RSSFeed a, RSSFeed b) { return a.name.compareTo(b.name); }
    };
}
