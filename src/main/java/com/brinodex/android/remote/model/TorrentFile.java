/*
 * Describes one file inside a torrent, linked back to its Torrent through tor, with size and
 * progress text and a check for whether it can be played. Equality and hashing use the owning
 * torrent's name plus the basename, which is how Torrent merges refreshed rows and finds files by
 * name.
 */
package com.brinodex.android.remote.model;

import com.brinodex.android.remote.common.AsyncTaskManager;
import com.brinodex.android.remote.common.Util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class TorrentFile implements Serializable {
	private static final long serialVersionUID = 8157730808788296569L;
	public static final List<String> PLAYABLE_EXTS = Arrays.asList(new String[] { ".mp3", ".mp4" });
	/**
	 * Must be set before equals, hashCode or isPlayable run, since they dereference it.
	 */
	public Torrent tor;
	public int index;
	public String name;
	public long size;
	public long downloaded;
	public int priority;
	public String filename;
	/**
	 * Set by the list adapter when a download starts; while non-null the row's action click is
	 * removed.
	 */
	public AsyncTaskManager.Task downloadTask = null;
	
	public String toString() { return name; }
	
	@Override public boolean equals(Object other) {
		TorrentFile tf = (TorrentFile)other;
		return (tor.name + ":" + filename).equals(tf.tor.name + ":" + tf.filename);
	}
	
	@Override public int hashCode() {
		return (tor.name + ":" + filename).hashCode();
	}
	
	public String getDescription() {
		// E.g. 512 of 1024 bytes gives "... of ... (50%)", while a finished file shows only its
		// size.
		return downloaded == size ? Util.ByteUnit.getVal(size, "") : String.format( "%s of %s (%.0f%%)" ,
				Util.ByteUnit.getVal( downloaded, "" ) , 
				Util.ByteUnit.getVal( size, "" ) , 
				(double)downloaded / size * 100 );
	}
	
	public void update(TorrentFile tf) {
		downloaded = tf.downloaded;
		priority = tf.priority;
	}
	
	public boolean isPlayable() {
		// The extension from getNameExt is lowercased and compared against the dotted entries, and
		// the whole torrent must be complete.
		return PLAYABLE_EXTS.indexOf(Util.getNameExt(filename)[1].toLowerCase()) > -1
				&& tor.isComplete();
	}
}
