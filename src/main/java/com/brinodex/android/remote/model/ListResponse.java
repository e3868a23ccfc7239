/*
 * Parses one JSON list reply into public fields that ClientData reads: full lists, changed lists
 * ending in p and removed lists ending in m, for torrents and RSS feeds. Keys that are absent or
 * JSON null leave their field null, which ClientData treats as nothing to apply.
 */
package com.brinodex.android.remote.model;

import com.brinodex.android.remote.common.UTException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListResponse {

	public int build;
	public int torrentc;
	public ArrayList<Label> label = null;
	public ArrayList<Torrent> torrents = null;
	public ArrayList<Torrent> torrentm = null;
	public ArrayList<Torrent> torrentp = null;
	public ArrayList<RSSFeed> rssfeeds = null;
	public ArrayList<RSSFeed> rssfeedp = null;
	public ArrayList<RSSFeed> rssfeedm = null;
	
	public static ListResponse fromJSON(String d) throws UTException {
		ListResponse lr;
		// A null reply yields null rather than an empty response.
		if(d == null) {
			lr = null;
		} else {
			try {
				lr = new ListResponse();
				JSONObject jo = new JSONObject(d);
				lr.build = jo.getInt("build");
				lr.torrentc = jo.getInt("torrentc");
				// build, torrentc and label have no null check, so a reply lacking any of them
				// fails with JSONException.
				lr.label = Label.fromJSON(jo.getJSONArray("label"));
				if(!jo.isNull("torrents")) {
					lr.torrents = Torrent.fromJSON(jo.getJSONArray("torrents"));
				}
				if(!jo.isNull("torrentm")) {
					// Removed torrents arrive as hashes only.
					lr.torrentm = Torrent.fromJSONHashes(jo.getJSONArray("torrentm"));
				}
				if(!jo.isNull("torrentp")) {
					lr.torrentp = Torrent.fromJSON(jo.getJSONArray("torrentp"));
				}
				if(!jo.isNull("rssfeeds")) {
					lr.rssfeeds = RSSFeed.fromJSON(jo.getJSONArray("rssfeeds"));
				}
				if(!jo.isNull("rssfeedm")) {
					// Removed feeds arrive as ids and are resolved against the feeds already held.
					lr.rssfeedm = RSSFeed.fromJSONIds(jo.getJSONArray("rssfeedm"));
				}
				if(!jo.isNull("rssfeedp")) {
					lr.rssfeedp = RSSFeed.fromJSON(jo.getJSONArray("rssfeedp"));
				}
				
				
			} catch (JSONException e) {
				// Every JSON parsing failure reaches the caller as a UTException carrying the
				// cause.
				throw new UTException("Decryption error. Please logout and log back in.", e);
			}
		}
		return lr;
	}
}
