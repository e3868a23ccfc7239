/*
 * Named group holding a duplicate-free list of torrents, equal and hashed by name alone. fromJSON
 * builds labels from the server's label array, and ClientData fills and empties each list through
 * addTorrent and removeTorrent.
 */
package com.brinodex.android.remote.model;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class Label {
	public String name;
	public ArrayList<Torrent> torrents;
	/**
	 * Set for labels that ClientData creates itself, keeping them out of getLabels.
	 */
	public boolean noList = false;
	
	public Label(String name) {
		this.name = name;
		this.torrents = new ArrayList<Torrent>();
	}
	
	public static ArrayList<Label> fromJSON(JSONArray la) throws JSONException {
		ArrayList<Label> ts;
		if(la == null) {
			ts = null;
		} else {
			ts = new ArrayList<Label> ();
			for (int i = 0; i < la.length(); i++) {
				// Only the first entry of each inner array, the name, is read.
				ts.add(new Label(la.getJSONArray(i).getString(0)));
			}
		}
		return ts;
	}
	public void addTorrent(Torrent t) {
		// Relies on Torrent equality, so an equal torrent already present is not added twice.
		if(!this.torrents.contains(t)) {
			this.torrents.add(t);
		}
	}
	public void removeTorrent(Torrent t) {
		if(this.torrents.contains(t)) {
			this.torrents.remove(t);
		}
	}
	@Override
	public boolean equals(Object o) {
		return this.name.equals(((Label)o).name);
	}
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}
	
	public static final Comparator<Label> DEFAULT_CMP = new Comparator<Label>() {
        @Override
        public int compare(Label a, Label b) { return a.name.compareTo(b.name); }
    };
	
	@Override
	public String toString() {
		return this.name;
	}
}
