/*
 * One entry in a feed's item list, decoded from a positional JSON array by fromJSON and held as
 * plain public fields inside RSSFeed.feedItems.
 */
package com.brinodex.android.remote.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RSSFeedItem implements Serializable {

	private static final long serialVersionUID = -2328801318761738741L;
	// Item array layout:
	//1          String     name
	//2          String     url
	//3          int        quality
	//4          int        codec
	//5          int        timestamp
	//6          int        season
	//7          int        episode
	//8          int        episodeTo
	//9          int        feedId
	//10         boolean    repack
	//11         boolean    inHistory
	public String name;
	public String url;
	public int quality;
	public int codec;
	public int timestamp;
	public int season;
	public int episode;
	public int episodeTo;
	/**
	 * Id of the feed the item belongs to, as given in the item array.
	 */
	public int feedId;
	public boolean repack;
	public boolean inHistory;
	
	public static ArrayList<RSSFeedItem> fromJSON(JSONArray ma) throws JSONException {
		ArrayList<RSSFeedItem> fsi;
		if(ma == null) {
			// A null array yields null rather than an empty list.
			fsi = null;
		} else {
			fsi = new ArrayList<RSSFeedItem>();
			for (int i = 0; i < ma.length(); i++) {
				JSONArray j = ma.getJSONArray(i);
				RSSFeedItem feedi = new RSSFeedItem();
				// Reads positions 1 through 11 in the order of the layout above; position 0 is not
				// read.
				feedi.name = j.getString(1);
				feedi.url = j.getString(2);
				feedi.quality = j.getInt(3);
				feedi.codec = j.getInt(4);
				feedi.timestamp = j.getInt(5);
				feedi.season = j.getInt(6);
				feedi.episode = j.getInt(7);
				feedi.episodeTo = j.getInt(8);
				feedi.feedId = j.getInt(9);
				feedi.repack = j.getBoolean(10);
				feedi.inHistory = j.getBoolean(11);
				fsi.add(feedi);
			}
		}
		return fsi;
	}
}
