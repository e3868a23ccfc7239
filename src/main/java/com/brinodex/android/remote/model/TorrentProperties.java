package com.brinodex.android.remote.model;

import java.io.Serializable;

/**
 * Properties of a torrent (Torrent.props); nothing reads one yet.
 */
public class TorrentProperties implements Serializable {
	private static final long serialVersionUID = 1L;
}
