/*
 * Holds one torrent's state as reported by the remote client and turns it into display text,
 * status icons and colors. fromJSON builds new instances from list rows, one JSON array per
 * torrent with fixed column positions. update later copies the changing stats of a fresh row onto
 * an existing instance with the same hash, then notifies registered TorrentChangeListeners. The
 * display methods derive from status bit flags and per-mil progress, where 1000 means complete.
 * The files list is filled and merged by addFilesFromJSON and searched by getTorrentFile.
 */
package com.brinodex.android.remote.model;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.model.TorrentStructs.DRAWABLE_STATUS;
import com.brinodex.android.remote.model.TorrentStructs.QUICK_STATUS;
import com.brinodex.android.remote.model.TorrentStructs.STATUS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of a torrent.
 */
public class Torrent implements Serializable {
    private static final long serialVersionUID = 1908008328839798832L;
    /**
     * Identity of the torrent: equals and hashCode compare it ignoring case, so it must be
     * non-null before either is used.
     */
    public String hash;
	public String sid;
	public String name;
	public long size;
	/**
	 * Per-mil completion; every check in this class treats exactly 1000 as complete.
	 */
	public int progress;
	public long downloaded;
	public long uploaded;
	/**
	 * Share ratio times 1000, turned back into a decimal by getRatio.
	 */
	public int ratio;
	public int upSpeed;
	public int dnSpeed;
	public int eta;
	public String label;
	public int connectedPeers;
	public int peersInSwarm;
	public int connectedSeeds;
	public int seedsInSwarm;
	/**
	 * Scaled by 65535; getAvailability divides the scale back out.
	 */
	public int availability;
	public int qOrder;
	/**
	 * Bit flags tested against STATUS masks; several can be set at once, such as started and
	 * paused.
	 */
	public int status;
	public long remaining;
	public String url;
	public String rssUrl;
	public String statMsg;
    public int streamProgress;
    public int addedOn;
    public TorrentProperties props = null;
    /**
     * Filled and merged by addFilesFromJSON; TorrentFileListAdapter uses this same list object as
     * its backing data.
     */
    public ArrayList<TorrentFile> files = new ArrayList<TorrentFile>();
    /**
     * Notified in the order added, each time update runs.
     */
    private ArrayList<TorrentChangeListener> listeners = new ArrayList<TorrentChangeListener>();
    
    public void addChangeListener(TorrentChangeListener tcl) { listeners.add(tcl); }
    public void removeChangeListener(TorrentChangeListener tcl) { listeners.remove(tcl); }
    protected void fireTorrentChange() {
        for (TorrentChangeListener tcl: listeners) {
            tcl.changed(this);
        }
    }

	public Torrent() {
	    Util.L.i("new torrent");
	}
	
	/**
	 * Casts without a type check, so other must be a Torrent; hashes match ignoring case, e.g.
	 * "ABC1" equals "abc1".
	 */
	@Override public boolean equals(Object other) {
	    return hash.toLowerCase().equals(((Torrent)other).hash.toLowerCase());
	}
	/**
	 * Lowercases the hash like equals does, so equal torrents hash alike in sets, maps and
	 * indexOf.
	 */
	@Override public int hashCode() { return hash.toLowerCase().hashCode(); }
	@Override public String toString() { return name; }
	
	/**
	 * build torrent list from JSON data
	 */
	public static ArrayList<Torrent> fromJSON(JSONArray arr) throws JSONException {
		ArrayList<Torrent> tors = null;
		// A null array yields null rather than an empty list; each row needs entries at columns 0
		// to 23, or the getters throw JSONException.
		if (arr == null) tors = null;
		else {
			tors = new ArrayList<Torrent>();
			for (int i = 0; i < arr.length(); i++) {
				JSONArray torArray = arr.getJSONArray(i);
				Torrent tor = new Torrent();
				tor.hash = torArray.getString(0);
				tor.status = torArray.getInt(1);
				tor.name = torArray.getString(2);
				tor.size = torArray.getLong(3);
				tor.progress = torArray.getInt(4);
				tor.downloaded = torArray.getLong(5);
				tor.uploaded = torArray.getLong(6);
				tor.ratio = torArray.getInt(7);
				tor.upSpeed = torArray.getInt(8);
				tor.dnSpeed = torArray.getInt(9);
				tor.eta = torArray.getInt(10);
				tor.label = torArray.getString(11);
				tor.connectedPeers = torArray.getInt(12);
				tor.peersInSwarm = torArray.getInt(13);
				tor.connectedSeeds = torArray.getInt(14);
				tor.seedsInSwarm = torArray.getInt(15);
				tor.availability = torArray.getInt(16);
				tor.qOrder = torArray.getInt(17);
				// Remaining is read from column 18, since downloaded can count discarded data and
				// skipped files are not remaining.
				tor.remaining = torArray.getLong(18);
				tor.url = torArray.getString(19);
				tor.rssUrl = torArray.getString(20);
				tor.statMsg = torArray.getString(21);
                tor.sid = torArray.getString(22);
                tor.addedOn = torArray.getInt(23);
				tors.add(tor);
			}
		}
		return tors;
	}
	
	/**
	 * returns the TorrentFile from the files attribute matching the given filename, or null if not found
	 */
	public TorrentFile getTorrentFile(String tfname) {
		// Builds a probe file on this torrent; TorrentFile.equals compares torrent name and
		// filename, so indexOf finds the stored entry with the same basename.
		TorrentFile tf = new TorrentFile();
		tf.tor = this;
		tf.filename = tfname;
		int idx = files.indexOf(tf);
		return idx > -1 ? files.get(idx): null;
	}
	
	/**
	 * Resolves each hash string through the client state's data instead of parsing rows, so the
	 * list holds whatever getTorrent returns; null input gives null.
	 */
	public static ArrayList<Torrent> fromJSONHashes(JSONArray arr) throws JSONException {
		ArrayList<Torrent> tors = null;
		if (arr == null) tors = null;
		else {
			tors = new ArrayList<Torrent>();
			for (int i = 0; i < arr.length(); i++) {
				tors.add(ClientStateManager.getInstance().getData().getTorrent(arr.getString(i)));
			}
		}
		return tors;
	}

	
	public String getAvailability() {
		// For example 98303 / 65535.0 is about 1.50002, formatted as "1.5".
		return String.format("%.1f", availability / 65535.0);
	}
	
	/**
	 * Precedence is STARTED, then CHECKING, ERROR, QUEUED; PAUSED only counts alongside STARTED or
	 * CHECKING. Example: STARTED plus PAUSED gives PAUSED, STARTED alone with progress 1000 gives
	 * UP, QUEUED with progress 400 gives QUEUED_DOWN.
	 */
	public DRAWABLE_STATUS getDisplayStatus() {
		DRAWABLE_STATUS res = DRAWABLE_STATUS.NONE;

		// process state
		if ((status & STATUS.STARTED.mask) > 0) {
			if ((status & STATUS.PAUSED.mask) > 0) res = DRAWABLE_STATUS.PAUSED;
			else if (progress == 1000) res = DRAWABLE_STATUS.UP; 
			else res = DRAWABLE_STATUS.DOWN;
		} else if ((status & STATUS.CHECKING.mask) > 0) {
			if ((status & STATUS.PAUSED.mask) > 0) res = DRAWABLE_STATUS.PAUSED;
			else res = DRAWABLE_STATUS.CHECKING;
		} else if ((status & STATUS.ERROR.mask) > 0) {
			res = DRAWABLE_STATUS.ERROR;
		} else if ((status & STATUS.QUEUED.mask) > 0) {
			if (progress == 1000) res = DRAWABLE_STATUS.QUEUED_UP; 
			else res = DRAWABLE_STATUS.QUEUED_DOWN;
		}
		
		// show stopped for incomplete torrents that are neither started, queued, checking nor in error
		if ((status & STATUS.QUEUED.mask) <= 0
				&& (status & STATUS.CHECKING.mask) <= 0
				&& (status & (STATUS.STARTED.mask | STATUS.ERROR.mask)) <= 0
				&& progress < 1000) res = DRAWABLE_STATUS.STOPPED;
		
		// show complete/incomplete when no other status known
		if (progress == 1000 && res == DRAWABLE_STATUS.NONE)
			res = DRAWABLE_STATUS.COMPLETE;
		else if (progress < 1000 && res == DRAWABLE_STATUS.NONE)
			res = DRAWABLE_STATUS.INCOMPLETE;
		
		// With none of the four flags set the first block leaves NONE, and the stopped rule turns
		// an incomplete torrent into STOPPED while a complete one becomes COMPLETE.
		return res;
	}
	
	/**
	 * Recomputes getDisplayStatus for each comparison; states not listed, such as CHECKING, NONE
	 * or INCOMPLETE, fall through to darkred.
	 */
	public int getDisplayColor() {
		return getDisplayStatus() == DRAWABLE_STATUS.UP ? R.color.lightBlue :
			getDisplayStatus() == DRAWABLE_STATUS.DOWN ? R.color.lightGreen :
			getDisplayStatus() == DRAWABLE_STATUS.PAUSED || getDisplayStatus() == DRAWABLE_STATUS.STOPPED ||
				getDisplayStatus() == DRAWABLE_STATUS.QUEUED_UP || getDisplayStatus() == DRAWABLE_STATUS.QUEUED_DOWN 
				? R.color.gray :
			getDisplayStatus() == DRAWABLE_STATUS.ERROR || getDisplayStatus() == DRAWABLE_STATUS.UNKNOWN 
				? R.color.darkred : 
			getDisplayStatus() == DRAWABLE_STATUS.COMPLETE ? R.color.brand : R.color.darkred;
	}
	
	public String getDownloaded() { return Util.ByteUnit.getVal(downloaded, ""); }
	public String getDownloadSpeed() { return Util.ByteUnit.getVal(dnSpeed, "/s"); }
	public String getProgress() {
		return Util.getMils(progress);
	}
	
	/**
	 * Only a STOPPED quick status offers "start"; downloading and seeding both offer "stop".
	 */
	public String getQuickAction() {
		QUICK_STATUS res = getQuickStatus();
		return res == QUICK_STATUS.STOPPED ? "start" : "stop";
	}
	
	/**
	 * Checking, paused, downloading and queued-for-download count as DOWN, uploading and
	 * queued-for-upload as SEED, and every other state, including ERROR, COMPLETE and STOPPED, as
	 * STOPPED.
	 */
	public QUICK_STATUS getQuickStatus() {
		DRAWABLE_STATUS res = getDisplayStatus();
		
		List<DRAWABLE_STATUS> down = Arrays.asList(DRAWABLE_STATUS.CHECKING, DRAWABLE_STATUS.PAUSED, 
		        DRAWABLE_STATUS.DOWN, DRAWABLE_STATUS.CHECKING, DRAWABLE_STATUS.QUEUED_DOWN);
		List<DRAWABLE_STATUS> seed = Arrays.asList(DRAWABLE_STATUS.UP, DRAWABLE_STATUS.QUEUED_UP);
		
		return down.contains(res) ? QUICK_STATUS.DOWN : seed.contains(res) ? QUICK_STATUS.SEED : QUICK_STATUS.STOPPED;
	}
	
	public String getRatio() {
		// For example ratio 1500 becomes "1.500".
		return String.format("%.3f", ratio / 1000.0);
	}
	public String getRemaining() { return Util.ByteUnit.getVal(remaining, ""); }

	
	public boolean isDownloading() { return getDisplayStatus() == DRAWABLE_STATUS.DOWN; }
	/**
	 * Incomplete torrents show downloaded of size with progress, adding the speed only in the DOWN
	 * display state; complete ones show just the size.
	 */
	public String getShortDescription() {
		String s;
		if (progress < 1000) {
			s = String.format("%s of %s (%s)", getDownloaded(), getSize(), getProgress()); 
			if (isDownloading()) s += String.format(" at %s", getDownloadSpeed());
		} else s = getSize();	
		return s;
	}
	public String getSize() { return Util.ByteUnit.getVal(size, ""); }
	public String[] getStatuses() { return STATUS.getStatus(status); }
	public int getStatusMarker() { return getDisplayStatus().res; }
	public String getUploaded() { return Util.ByteUnit.getVal(uploaded, ""); }
	public String getUploadSpeed() { return Util.ByteUnit.getVal(upSpeed, "/s"); }
	
	/**
	 * updates this torrent from another one with the same hash
	 * and notifies the change listeners.
	 */
	public void update(Torrent tor) throws UTException {
		// The hash must match exactly, case included, or nothing is copied.
		if (!hash.equals(tor.hash)) throw new UTException("Illegal torrent update.");
		// Only changing stats are copied; name, size, sid, URLs, addedOn, props and files keep
		// their current values.
		status = tor.status;
		progress = tor.progress;
		downloaded = tor.downloaded;
		uploaded = tor.uploaded;
		ratio = tor.ratio;
		upSpeed = tor.upSpeed;
		dnSpeed = tor.dnSpeed;
		eta = tor.eta;
		label = tor.label;
		connectedPeers = tor.connectedPeers;
		peersInSwarm = tor.peersInSwarm;
		connectedSeeds = tor.connectedSeeds;
		seedsInSwarm = tor.seedsInSwarm;
		availability = tor.availability;
		qOrder = tor.qOrder;
		remaining = tor.remaining;
		statMsg = tor.statMsg;
		streamProgress = tor.streamProgress;
		// Listeners run after every field is set, so they see the whole new state.
		fireTorrentChange();
	}
	
	/**
	 * adds a file list to the torrents which is available as a JSON string
	 */
	public void addFilesFromJSON(String json) throws UTException {
		// A null string, or a null or missing "files" key, leaves files unchanged.
		if (json == null) return;
		
		try {
			JSONObject jo = new JSONObject(json);
			if (jo.isNull("files")) return;
			JSONArray arr = jo.getJSONArray("files");
			if (arr == null) return;
			// File rows sit at index 1 of the "files" array; each row is read as path, size,
			// downloaded, priority.
			JSONArray filesList = arr.getJSONArray(1);
			
			for (int i = 0; i < filesList.length(); i++) {
				JSONArray filesArray = filesList.getJSONArray(i);
				
				TorrentFile file = new TorrentFile();
				file.tor = this;
				file.name = filesArray.getString(0);
				file.size = filesArray.getLong(1);
				file.downloaded = filesArray.getLong(2);
				file.priority = filesArray.getInt(3);
				file.filename = Util.basename(file.name);
				// The row position becomes the index that setupStreaming sends as the file
				// parameter.
				file.index = i;
				
				// A file already present, matched by torrent name and basename, gets only
				// downloaded and priority refreshed, so repeated calls merge instead of
				// duplicating.
				int idx = files.indexOf(file);
				if (idx > -1) files.get(idx).update(file);
				else files.add(file);
			}
		} catch (JSONException e) {
			// Malformed JSON surfaces as UTException; files handled before the failing row stay in
			// the list.
			throw new UTException(e);
		}
	}
	
	public boolean isComplete() {
		return progress == 1000;
	}
	
	/**
	 * Complete torrents show "done"; otherwise seconds become text, with 0 or less shown as
	 * "unknown".
	 */
	public String getETA() {
		String s;
		
		// complete?
		if (isComplete()) s = "done";
		
		// seconds to the two largest units, e.g. "2h 5m"
		else if (eta > 60) {
			Stack<String> vals = new Stack<String>();
			// the last size takes all remaining weeks
			int[] sizes = { 60, 60, 24, 7, Integer.MAX_VALUE };
			String[] letters = { "s", "m", "h", "d", "w" };
			// Each pass pushes the remainder for one unit, then divides by that unit. For 7500:
			// push "0s", left 125; push "5m", left 2; push "2h", left 0, loop ends.
			for (int i = 0, left = eta; left > 0 && i < sizes.length; left /= sizes[i], i++) {
				vals.push(left % sizes[i] + letters[i]);
			}
			
			// Because eta > 60 leaves at least 1 after the first division, two values are always
			// pushed; the pops return the largest units first, here "2h 5m".
			s = String.format("%s %s", vals.pop(), vals.pop());
		}
		
		else {
			// For example 45 gives "45s" and exactly 60 gives "1m".
			s = eta == 60 ? "1m" : eta > 0 ? String.format("%ds", eta) : "unknown";
		}

		return s;
	}
	
	/**
	 * Receives the torrent after update has copied new stats into it.
	 */
	public static interface TorrentChangeListener {
	    void changed(Torrent tor);
	}

}
