/*
 * Stand-in for a torrent client's state, part of the stand-in client server (ClientServer). It
 * holds torrents with their files, labels and RSS feeds in memory, loaded from a JSON state file,
 * and answers with the rows the app reads. There is no engine: torrents change only by calls.
 */
package clientstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientState {
	public static final int STARTED = 1, QUEUED = 64;

	public static class TorrentFile {
		public final String name;
		public final long size;

		TorrentFile(String name, long size) {
			this.name = name;
			this.size = size;
		}
	}

	public static class Torrent {
		public String hash, name, label = "", url = "";
		public int status, progress, upSpeed, dnSpeed, addedOn, rev;
		public final List<TorrentFile> files = new ArrayList<TorrentFile>();
		public final Map<String, String> props = new TreeMap<String, String>();

		public long size() {
			long size = 0;
			for (TorrentFile f : files) size += f.size;
			return size;
		}

		/** The sid the proxy knows the torrent by. */
		public String sid() {
			return hash.toLowerCase();
		}

		/** A started torrent with a speed transfers, so a real client reports it changed each time. */
		boolean transferring() {
			return (status & STARTED) != 0 && (upSpeed != 0 || dnSpeed != 0);
		}

		JSONArray row() {
			long size = size(), done = size * progress / 1000;
			boolean started = (status & STARTED) != 0;
			String msg = !started ? (progress == 1000 ? "Finished" : "Stopped")
					: progress == 1000 ? "Seeding" : "Downloading";
			int up = started ? upSpeed : 0, dn = started ? dnSpeed : 0;
			// The eta comes from the fixed dnSpeed, but nothing in this class ever advances
			// progress. So a torrent's eta stays the same between lists, where a real client's
			// would fall as data arrives.
			int eta = dn > 0 ? (int) ((size - done + dn - 1) / dn) : 0;
			return new JSONArray().put(hash).put(status).put(name).put(size).put(progress).put(done)
					.put(0).put(0).put(up).put(dn).put(eta).put(label).put(0).put(0).put(0)
					.put(0).put(65535).put(-1).put(size - done).put(url).put("").put(msg).put(sid())
					.put(addedOn);
		}
	}

	public static class Feed {
		public int id, rev;
		public String name, url;
		public final List<String[]> items = new ArrayList<String[]>();

		JSONArray row() {
			JSONArray rows = new JSONArray();
			for (String[] item : items) {
				rows.put(new JSONArray().put(0).put(item[0]).put(item[1]).put(0).put(0).put(0).put(0)
						.put(0).put(0).put(id).put(false).put(false));
			}
			return new JSONArray().put(id).put(true).put(true).put(false).put(false).put(0)
					.put(name + "|" + url).put(0).put(rows);
		}
	}

	private final Set<String> labels = new LinkedHashSet<String>();
	private final Map<String, Torrent> torrents = new LinkedHashMap<String, Torrent>();
	private final Map<Integer, Feed> feeds = new LinkedHashMap<Integer, Feed>();
	private final Map<String, Integer> removedTorrents = new HashMap<String, Integer>();
	public final Map<String, String> settings = new TreeMap<String, String>();
	private int rev = 1;
	private int nextFeedId = 1;

	public static ClientState load(File stateFile) throws Exception {
		JSONObject jo = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
		ClientState state = new ClientState();
		JSONArray labels = jo.optJSONArray("labels");
		for (int i = 0; labels != null && i < labels.length(); i++) state.labels.add(labels.getString(i));
		JSONArray tors = jo.optJSONArray("torrents");
		for (int i = 0; tors != null && i < tors.length(); i++) {
			JSONObject t = tors.getJSONObject(i);
			Torrent tor = new Torrent();
			tor.hash = t.getString("hash").toUpperCase();
			tor.name = t.getString("name");
			tor.status = t.optInt("status", STARTED | QUEUED);
			tor.progress = t.optInt("progress", 0);
			tor.label = t.optString("label", "");
			tor.upSpeed = t.optInt("upSpeed", 0);
			tor.dnSpeed = t.optInt("dnSpeed", 0);
			tor.addedOn = t.optInt("addedOn", 0);
			JSONArray files = t.optJSONArray("files");
			for (int j = 0; files != null && j < files.length(); j++) {
				tor.files.add(new TorrentFile(files.getJSONObject(j).getString("name"), files.getJSONObject(j).getLong("size")));
			}
			state.put(tor);
		}
		JSONArray feeds = jo.optJSONArray("feeds");
		for (int i = 0; feeds != null && i < feeds.length(); i++) {
			JSONObject f = feeds.getJSONObject(i);
			Feed feed = state.addFeed(f.getString("url"));
			feed.name = f.optString("name", feed.url);
			JSONArray items = f.optJSONArray("items");
			for (int j = 0; items != null && j < items.length(); j++) {
				feed.items.add(new String[] { items.getJSONObject(j).getString("name"), items.getJSONObject(j).getString("url") });
			}
		}
		return state;
	}

	public synchronized Torrent get(String hash) {
		Torrent t = hash == null ? null : torrents.get(hash.toUpperCase());
		if (t == null) throw new IllegalArgumentException("No such torrent: " + hash);
		return t;
	}

	public synchronized Torrent bySid(String sid) {
		for (Torrent t : torrents.values()) {
			if (t.sid().equals(sid)) return t;
		}
		throw new IllegalArgumentException("No such torrent: " + sid);
	}

	/** Adds or replaces a torrent, marking it changed. */
	public synchronized Torrent put(Torrent t) {
		t.rev = ++rev;
		torrents.put(t.hash, t);
		removedTorrents.remove(t.hash);
		return t;
	}

	public synchronized void start(String hash) {
		put(get(hash)).status = STARTED | QUEUED;
	}

	public synchronized void stop(String hash) {
		put(get(hash)).status = 0;
	}

	public synchronized void remove(String hash) {
		torrents.remove(get(hash).hash);
		removedTorrents.put(hash.toUpperCase(), ++rev);
	}

	public synchronized Feed addFeed(String url) {
		Feed feed = new Feed();
		feed.id = nextFeedId++;
		feed.name = url;
		feed.url = url;
		feed.rev = ++rev;
		feeds.put(feed.id, feed);
		return feed;
	}

	/** A magnet link gives hash and name; an http or https URL is named by its last path part. */
	public synchronized Torrent addUrl(String url) throws Exception {
		if (url == null || !url.matches("(magnet:\\?|https?://).+")) {
			throw new IllegalArgumentException("Not a magnet link or an http(s) URL: " + url);
		}
		Torrent t = new Torrent();
		t.url = url;
		if (url.startsWith("magnet:?")) {
			for (String kv : url.substring(8).split("&")) {
				String[] p = kv.split("=", 2);
				if (p.length < 2) continue;
				if (p[0].equals("xt") && p[1].startsWith("urn:btih:")) t.hash = p[1].substring(9).toUpperCase();
				if (p[0].equals("dn")) t.name = URLDecoder.decode(p[1], "UTF-8");
			}
			if (t.hash == null) throw new IllegalArgumentException("Magnet link without a hash");
		} else {
			// An http(s) URL is never fetched here. Its hash is the SHA-1 of the URL text and the
			// torrent gets no files, so its size is 0. A real client would download the .torrent
			// and use its info hash.
			t.hash = hex(MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8)));
		}
		if (t.name == null) t.name = url.replaceAll(".*/", "");
		t.status = STARTED | QUEUED;
		t.addedOn = (int) (System.currentTimeMillis() / 1000);
		return put(t);
	}

	/** Reads name, size, files and info hash from a .torrent file's bencoded bytes. */
	@SuppressWarnings("unchecked")
	public synchronized Torrent addTorrentFile(byte[] data) throws Exception {
		Bencode b = new Bencode(data);
		Map<String, Object> meta = (Map<String, Object>) b.next();
		Map<String, Object> info = (Map<String, Object>) meta.get("info");
		if (info == null) throw new IllegalArgumentException("Not a torrent file");
		Torrent t = new Torrent();
		t.hash = hex(MessageDigest.getInstance("SHA-1").digest(java.util.Arrays.copyOfRange(data, b.infoStart, b.infoEnd)));
		t.name = new String((byte[]) info.get("name"), StandardCharsets.UTF_8);
		if (info.containsKey("files")) {
			for (Object o : (List<Object>) info.get("files")) {
				Map<String, Object> f = (Map<String, Object>) o;
				StringBuilder path = new StringBuilder(t.name);
				for (Object part : (List<Object>) f.get("path")) path.append('/').append(new String((byte[]) part, StandardCharsets.UTF_8));
				t.files.add(new TorrentFile(path.toString(), (Long) f.get("length")));
			}
		} else {
			t.files.add(new TorrentFile(t.name, (Long) info.get("length")));
		}
		t.status = STARTED | QUEUED;
		t.addedOn = (int) (System.currentTimeMillis() / 1000);
		return put(t);
	}

	/**
	 * The full list for cache id 0 (or one this state never gave), else what changed since it,
	 * transferring torrents always among it.
	 */
	public synchronized JSONObject list(int cid) throws JSONException {
		JSONObject jo = new JSONObject().put("build", 1).put("torrentc", rev);
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (String l : labels) counts.put(l, 0);
		for (Torrent t : torrents.values()) {
			if (t.label.length() > 0) counts.put(t.label, counts.containsKey(t.label) ? counts.get(t.label) + 1 : 1);
		}
		JSONArray lbls = new JSONArray();
		for (Map.Entry<String, Integer> e : counts.entrySet()) lbls.put(new JSONArray().put(e.getKey()).put(e.getValue()));
		jo.put("label", lbls);

		boolean full = cid <= 0 || cid > rev;
		JSONArray tors = new JSONArray(), feedRows = new JSONArray();
		for (Torrent t : torrents.values()) {
			if (full || t.rev > cid || t.transferring()) tors.put(t.row());
		}
		for (Feed f : feeds.values()) {
			if (full || f.rev > cid) feedRows.put(f.row());
		}
		jo.put(full ? "torrents" : "torrentp", tors).put(full ? "rssfeeds" : "rssfeedp", feedRows);
		if (!full) {
			JSONArray gone = new JSONArray();
			for (Map.Entry<String, Integer> e : removedTorrents.entrySet()) if (e.getValue() > cid) gone.put(e.getKey());
			jo.put("torrentm", gone);
		}
		return jo;
	}

	public synchronized JSONObject files(String hash) throws JSONException {
		Torrent t = get(hash);
		JSONArray rows = new JSONArray();
		for (TorrentFile f : t.files) rows.put(new JSONArray().put(f.name).put(f.size).put(f.size * t.progress / 1000).put(2));
		return new JSONObject().put("build", 1).put("files", new JSONArray().put(t.hash).put(rows));
	}

	/** A file's bytes: the same every time for that file. */
	public synchronized byte[] content(String sid, int index) {
		Torrent t = bySid(sid);
		byte[] data = new byte[(int) t.files.get(index).size];
		// The bytes come from a Random seeded by hash and index, not from any download, and each
		// call builds them afresh.
		new Random((t.hash + "/" + index).hashCode()).nextBytes(data);
		return data;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}

	/** Decodes bencoded data, noting where the "info" dictionary's bytes lie. */
	static class Bencode {
		final byte[] d;
		int p = 0, infoStart = -1, infoEnd = -1;

		Bencode(byte[] d) {
			this.d = d;
		}

		Object next() {
			byte c = d[p];
			if (c == 'i') {
				int e = indexOf('e');
				long v = Long.parseLong(new String(d, p + 1, e - p - 1, StandardCharsets.US_ASCII));
				p = e + 1;
				return v;
			}
			if (c == 'l' || c == 'd') {
				p++;
				List<Object> list = new ArrayList<Object>();
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				while (d[p] != 'e') {
					if (c == 'l') {
						list.add(next());
						continue;
					}
					String key = new String((byte[]) next(), StandardCharsets.UTF_8);
					int start = p;
					map.put(key, next());
					if (key.equals("info")) {
						infoStart = start;
						infoEnd = p;
					}
				}
				p++;
				return c == 'l' ? list : map;
			}
			int colon = indexOf(':');
			int len = Integer.parseInt(new String(d, p, colon - p, StandardCharsets.US_ASCII));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(d, colon + 1, len);
			p = colon + 1 + len;
			return out.toByteArray();
		}

		private int indexOf(char ch) {
			for (int i = p; i < d.length; i++) if (d[i] == ch) return i;
			throw new IllegalArgumentException("Bad bencoding");
		}
	}
}
