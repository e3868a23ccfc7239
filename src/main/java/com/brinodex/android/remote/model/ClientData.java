/*
 * Keeps the client's current view of torrents, labels and RSS feeds and rebuilds it from parsed
 * list responses. doInit clears everything and loads a full listing, while doUpdate merges changed
 * torrents and feeds and drops removed ones. Both refile torrents into label lists through
 * updateLabels and finish by sorting. Labels are keyed by name and each holds its own torrent
 * list, so one torrent object sits in the main list and in every label it belongs to. The sort
 * order index is read from StoreManager at construction and written back whenever it changes.
 */
package com.brinodex.android.remote.model;

import com.brinodex.android.remote.common.StoreManager;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ClientData {

	/**
	 * Holds the server labels plus the status and Completed labels that updateLabels creates on
	 * demand; when a name repeats, the first label seen for it is kept.
	 */
	private ConcurrentHashMap<String, Label> labels = new ConcurrentHashMap<String, Label>();
	private List<Torrent> torrents = Collections.synchronizedList(new ArrayList<Torrent>());
	private List<RSSFeed> feeds = Collections.synchronizedList(new ArrayList<RSSFeed>());	
	/**
	 * Copied from torrentc of the last response and reset to 0 by clear.
	 */
	private int cacheId = 0;
	/**
	 * Sum of per-torrent speeds from the last init or update, recomputed from 0 each time.
	 */
	private int upSpeed = 0;
	private int dnSpeed = 0;
	private int curTorrentSorterIdx;
	
	public List<RSSFeed> getFeeds() {
		return feeds;
	}
	public ClientData() {
		// Falls back to the default sorter index when nothing has been stored yet.
		setCurTorrentSorterIdx(StoreManager.getInstance().getInt("curTorrentSorterIdx",TorrentStructs.SORTERS.DEFAULT.index));
	}
	public void setCurTorrentSorterIdx(int idx) {
		this.curTorrentSorterIdx = idx;
		// Persists at once but does not reorder anything; the new comparator takes effect at the
		// next doInit or doUpdate.
		StoreManager.getInstance().putInt("curTorrentSorterIdx", this.curTorrentSorterIdx);
	}
	public int getCurTorrentSorterIdx() {
		return this.curTorrentSorterIdx;
	}
	public void doInit(ListResponse lr) {
		Util.L.d("Initializing data");
		// A full listing replaces all state, including feeds and the cached status labels.
		this.clear();
		upSpeed = 0; dnSpeed = 0;
		this.cacheId = lr.torrentc;
		if(lr.label != null) {
			for (Label lbl : lr.label) {
				if(this.labels.get(lbl.name) == null) {
					this.labels.put(lbl.name, lbl);
				}
			}
		}
		if(lr.torrents != null) {
			for (Torrent tor : lr.torrents) {
				if(!this.torrents.contains(tor)) {
					this.torrents.add(tor);
					this.updateLabels(tor, false);
				}
				// Speeds are added for every listed torrent, even a duplicate skipped above; two
				// torrents uploading 100 and 250 give upSpeed 350.
				upSpeed += tor.upSpeed; dnSpeed += tor.dnSpeed;
			}
		}
		if(lr.rssfeeds != null) {
			for (RSSFeed feed : lr.rssfeeds) {
				if(!this.feeds.contains(feed)) {
					this.feeds.add(feed);
				}
			}
		}
		this.sortItems();
	}

	public void doUpdate(ListResponse lr) throws UTException {
		Util.L.d("Updating data");
		int pos;
		upSpeed = 0; dnSpeed = 0;
		this.cacheId = lr.torrentc;
		
		if(lr.label != null) {
			for (Label lbl : lr.label) {
				if(this.labels.get(lbl.name) == null) {
					this.labels.put(lbl.name, lbl);
				}
			}
		}
		
		if(lr.torrentp != null) {
			for (Torrent tor : lr.torrentp) {
				// indexOf relies on Torrent equality to match the incoming copy to the held
				// object.
				pos = this.torrents.indexOf(tor);
				if(pos < 0) {
					this.torrents.add(tor);
					this.updateLabels(tor, false);
				} else {
					// Updating in place keeps the same object that label lists already hold; it is
					// then filed again under its new status.
					this.torrents.get(pos).update(tor);
					this.updateLabels(this.torrents.get(pos), false);
				}
				// Totals cover only the torrents in this update's changed list.
				upSpeed += tor.upSpeed;	dnSpeed += tor.dnSpeed;
			}
		}
		if(lr.torrentm != null) {
			for (Torrent tor : lr.torrentm) {
				// A removed torrent is also taken out of every quick-status label, Completed and
				// its own label.
				if(torrents.indexOf(tor) > -1) {
					torrents.remove(tor);
					this.updateLabels(tor, true);
				}
			}
		}
		
		if(lr.rssfeedp != null) {
			for (RSSFeed feed : lr.rssfeedp) {
				pos = this.feeds.indexOf(feed);
				if(pos < 0) {
					this.feeds.add(feed);
				} else {
					// Merging keeps the held feed object in place rather than swapping in the new
					// one.
					this.feeds.get(pos).update(feed);
				}
			}
		}
		if(lr.rssfeedm != null) {
			for (RSSFeed feed : lr.rssfeedm) {
				if(feeds.indexOf(feed) > -1) {
					feeds.remove(feed);
				}
			}
		}
		// Sorting after removals leaves the main list and every label list in the current sorter's
		// order.
		this.sortItems();
	}
	private void sortItems() {
		Collections.sort(torrents, TorrentStructs.SORTERS.getComparator(curTorrentSorterIdx).cmp);
		for(Label lbl : labels.values()) {
			Collections.sort(lbl.torrents, TorrentStructs.SORTERS.getComparator(curTorrentSorterIdx).cmp);
		}
	}

	public void clear() {
		this.labels.clear();
		this.torrents.clear();
		this.feeds.clear();
		this.cacheId = 0;
		upSpeed = 0; dnSpeed = 0;
	}
	
	public int getCacheId() {
		return this.cacheId;
	}
	
	public String getSpeedText() {
		return "\u2193" + Util.ByteUnit.getVal(dnSpeed,"/s") + " / \u2191" + Util.ByteUnit.getVal(upSpeed,"/s");
	}
	
	public RSSFeed getFeed(int feedId) {
		RSSFeed feed = new RSSFeed();
		feed.id = feedId;
		int idx = feeds.indexOf(feed);
		return (idx < 0) ? null : feeds.get(idx);
	}
	public void removeFeed(RSSFeed feed) {
		int idx = feeds.indexOf(feed);
		if(idx > -1) {
			feeds.remove(idx);
		}
	}
	public int getLabelCount (String lbl){
		// A null name counts all torrents; an unknown name counts 0.
		return (lbl == null) ? this.torrents.size() : ((this.labels.get(lbl) != null) ? this.labels.get(lbl).torrents.size() : 0);
	}
	public List<Torrent> getTorrentList (String lbl) {
		// An unknown name gets a fresh empty list that is not stored, so adding to it changes
		// nothing here.
		return (lbl == null) ? this.torrents : ((this.labels.get(lbl) != null) ? this.labels.get(lbl).torrents : new ArrayList<Torrent>());
	}
	
	public Torrent getLabelledTorrent(String lbl, int pos) {
		// Returns null for an unknown label; a position outside the list throws
		// IndexOutOfBoundsException.
		return (lbl == null) ? this.torrents.get(pos) : ((this.labels.get(lbl) != null) ? this.labels.get(lbl).torrents.get(pos) : null);
	}
	
	/**
	 * Leaves out the status and Completed labels that updateLabels marks noList; order follows map
	 * iteration, not name.
	 */
	public ArrayList<Label> getLabels() {
		ArrayList<Label> ret = new ArrayList<Label> ();
		for(Label lbl : this.labels.values()) {
			if(!lbl.noList) {
				ret.add(lbl);
			}
		}
		return ret;
	}

	public Torrent getTorrent(String torrentHash) {
		// Looks up by a probe carrying only the hash, so a match depends on Torrent equality, and
		// the returned object is the one the lists share.
		Torrent tor = new Torrent();
		tor.hash = torrentHash;
		int idx = this.torrents.indexOf(tor);
		return (idx < 0) ? null : this.torrents.get(idx);
	}
	private void updateLabels(Torrent tor, boolean removed) {
		Label lbl;
		//remove torrent from all Quick_Status labels, Completed and its own label and then put back under new status one 
		for(TorrentStructs.QUICK_STATUS st : TorrentStructs.QUICK_STATUS.values()) {
			if(this.labels.get(st.name) != null) {
				this.labels.get(st.name).removeTorrent(tor);
			}
		}
		// tor.label may be null, which the name check skips.
		for(String name : new String[] { "Completed", tor.label }) {
			if(name != null && this.labels.get(name) != null) {
				this.labels.get(name).removeTorrent(tor);
			}
		}
		// Removal stops here, after the torrent has left every list it could be in.
		if(!removed) {
			TorrentStructs.QUICK_STATUS stat = tor.getQuickStatus();
			lbl = this.labels.get(stat.name);
			if(lbl == null) {
				lbl = new Label(stat.name);
				// noList hides this status label from getLabels.
				lbl.noList = true;
				this.labels.put(stat.name, lbl);
			}
			lbl.addTorrent(tor);
			
			if(tor.isComplete()) { 
				//torrent is already in Quick_Status list but additionally in completed list
				lbl = this.labels.get("Completed");
				if(lbl == null) {
					Util.L.d("null");
					lbl = new Label("Completed");
					lbl.noList = true;
					this.labels.put("Completed", lbl);
				}
				lbl.addTorrent(tor);
			}
			
			// A torrent joins its own label only if a label of that name already exists.
			lbl = this.labels.get(tor.label);
			if(lbl != null) {
				lbl.addTorrent(tor);
			}
		}
	}
}
