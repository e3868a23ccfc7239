/*
 * Sends commands to the remote client over HTTP and holds the latest client state built from its
 * replies. Each request method builds a POST to UTApp.PATH_INFO_BASE. An action or list value goes
 * in the URL parameters, the torrent, feed, file or setting goes in the post parameters, and
 * HttpUtils is asked to encrypt the request. Five of the nine requests also carry the cache id of
 * the shared ClientData. The torrent and feed actions feed their reply back through update so that
 * ClientData reflects the change.
 */
package com.brinodex.android.remote.common;

import android.net.Uri;

import com.brinodex.android.remote.model.ClientData;
import com.brinodex.android.remote.model.ListResponse;
import com.brinodex.android.remote.model.RSSFeed;
import com.brinodex.android.remote.model.Torrent;
import com.brinodex.android.remote.web.UTApp;

public class ClientStateManager {
	
	private static ClientStateManager _instance = null;
	
	private ClientData data = null;
	
	public static ClientStateManager getInstance() {
		if (_instance == null) {
			_instance = new ClientStateManager();
		}
		return _instance;
	}
	
	private ClientStateManager() {}

	/**
	 * Created on first use, so callers never get null; the cache id sent by several requests comes
	 * from here.
	 */
	public ClientData getData() {
		if (this.data == null) {
			this.data = new ClientData();
		}
		return this.data;
	}
	
	public HttpUtils.Response addFile(Uri uri)
			throws UTException {
		String[][] urlParams = { { "action", "add-file" } };
		// The URI is sent as its string form; unlike the other add calls, this one carries no
		// cache id.
		String[][] postParams = { { "file:torrent_file", uri.toString() }, { "list", "1" }, { "p", "1" }, { "uu", "1" }};
		HttpUtils.Request req = new HttpUtils.Request("POST", UTApp.PATH_INFO_BASE);
		req.urlParams = urlParams;
		req.postParams = postParams;
		req.encrypted = true;
		return req.connect();
	}

	public HttpUtils.Response addRSS(Uri uri)
			throws UTException {
		String[][] urlParams = { { "action", "rss-update" },
				{ "cid", getData().getCacheId() + "" } };
		String[][] postParams = { { "url", uri.toString() }, { "list", "1" } };
		HttpUtils.Request req = new HttpUtils.Request("POST", UTApp.PATH_INFO_BASE);
		req.urlParams = urlParams;
		req.postParams = postParams;
		req.encrypted = true;
		return req.connect();
	}
	
	public HttpUtils.Response addURL(Uri uri, boolean unknown)
			throws UTException {
		// The flag only chooses between the two action names; the rest of the request is the same.
		String[][] urlParams = { { "action", unknown ? "add-unknown-url": "add-url" },
				{ "cid", getData().getCacheId() + "" } };
		String[][] postParams = { { "s", uri.toString() }, { "list", "1" } };
		HttpUtils.Request req = new HttpUtils.Request("POST", UTApp.PATH_INFO_BASE);
		req.urlParams = urlParams;
		req.postParams = postParams;
		req.encrypted = true;
		return req.connect();
	}
	
	public void clear() {
		// The field is tested directly so that clearing never creates an empty ClientData.
		if (this.data != null) {
			this.getData().clear();
		}
	}

	/**
	 * No post parameters; everything, including the cache id, goes in the URL.
	 */
	public HttpUtils.Response list() throws UTException {
		String[][] urlParams = { { "list", "1" }, { "getmsg", "1" },
				{ "cid", getData().getCacheId() + "" } };
		
		HttpUtils.Request req = new HttpUtils.Request("POST", UTApp.PATH_INFO_BASE);
		req.urlParams = urlParams;
		req.encrypted = true;
		return req.connect();
	}

	public HttpUtils.Response performTorrentAction(Torrent tor, String action)
			throws UTException {
		String[][] urlParams = { { "action", action },
				{ "cid", getData().getCacheId() + "" } };
		String[][] postParams = { { "hash", tor.hash }, { "list", "1" } };
		HttpUtils.Request req = new HttpUtils.Request("POST", UTApp.PATH_INFO_BASE);
		req.urlParams = urlParams;
		req.postParams = postParams;
		req.encrypted = true;
		HttpUtils.Response res = req.connect();
		// Parsing the reply here keeps ClientData in step after the action; the raw response is
		// still returned to the caller.
		this.update(res);
		return res;
	}

	/**
	 * Unlike performTorrentAction, this returns the reply without applying it to ClientData.
	 */
	public HttpUtils.Response setTorrentProp(Torrent tor, String prop, String val)
			throws UTException {
		String[][] urlParams = { { "action", "setprops" } };
		String[][] postParams = { { "hash", tor.hash }, { "s", prop },
				{ "v", val } };
		HttpUtils.Request req = new HttpUtils.Request("POST", UTApp.PATH_INFO_BASE);
		req.urlParams = urlParams;
		req.postParams = postParams;
		req.encrypted = true;
		return req.connect();
	}

	public HttpUtils.Response getTorrentProp(Torrent tor) throws UTException {
		String[][] urlParams = { { "action", "getprops" } };
		String[][] postParams = { { "hash", tor.hash } };
		HttpUtils.Request req = new HttpUtils.Request("POST", UTApp.PATH_INFO_BASE);
		req.urlParams = urlParams;
		req.postParams = postParams;
		req.encrypted = true;
		return req.connect();
	}

	/**
	 * Changes a client setting, not a torrent's; prop and val are sent as given.
	 */
	public HttpUtils.Response setSettings(String prop, String val) throws UTException {
		String[][] urlParams = { { "action", "setsetting" } };
		String[][] postParams = { { "s", prop }, { "v", val } };
		HttpUtils.Request req = new HttpUtils.Request("POST", UTApp.PATH_INFO_BASE);
		req.urlParams = urlParams;
		req.postParams = postParams;
		req.encrypted = true;
		return req.connect();
	}

	public void update(HttpUtils.Response res) throws UTException {

		// When fromJSON yields null, the stored data is left as it is.
		ListResponse lr = ListResponse.fromJSON(res.body);

		if (lr != null) {
			// full init if the torrent list is present, partial update otherwise
			if (lr.torrents == null) {
				this.getData().doUpdate(lr);
			} else {
				this.getData().doInit(lr);
			}
		}
	}

	public  HttpUtils.Response performFeedAction(RSSFeed feed, String action)
			throws UTException {
		String[][] urlParams = { { "action", action },
				{ "cid", getData().getCacheId() + "" } };
		String[][] postParams = { { "feed-id", feed.id + "" },
				{ "list", "1" } };
		HttpUtils.Request req = new HttpUtils.Request("POST", UTApp.PATH_INFO_BASE);
		req.urlParams = urlParams;
		req.postParams = postParams;
		req.encrypted = true;
		HttpUtils.Response res = req.connect();
		this.update(res);
		return res;
	}
	
	
}
