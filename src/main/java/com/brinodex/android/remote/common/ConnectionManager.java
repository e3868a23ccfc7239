/*
 * Holds the process-wide HTTP state for the remote client: the stored cookies, the access token
 * and the connect and read timeouts loaded from StoreManager. createInstance must run before
 * getInstance returns anything but null. pairWithClient gets a pairing key and fetchToken gets a
 * token, each from the store or from the server. setupConnection builds the URL and getConnection
 * opens and configures it. GET and POST then pass the prepared Request, with this manager, to
 * HttpUtils.handleResponse.
 */
package com.brinodex.android.remote.common;

import com.brinodex.android.remote.common.HttpUtils.Request;
import com.brinodex.android.remote.common.HttpUtils.Response;
import com.brinodex.android.remote.web.UTApp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ConnectionManager
{
	/**
	 * Null until the first createInstance call; there is no way to reset it.
	 */
	private static ConnectionManager _instance = null;
	public static final String CRLF = "\r\n";
	public static final String PREFIX = "--";
	public static final String BOUNDARY = "AaB03x";

	/**
	 * Only cookies whose names are listed in the "store_cookies" setting reach this set (see
	 * addCookie).
	 */
	private Set<HttpCookie> cookieStore;
	/**
	 * Null until fetchToken or pairWithClient sets it. It is appended to GET query strings and put
	 * into POST bodies.
	 */
	private String token;
	private int connectTimeout;
	private int readTimeout;

	public static ConnectionManager createInstance()
	{
		if(_instance == null)
		{
			_instance = new ConnectionManager();
		}

		return _instance;
	}

	/**
	 * Returns null if createInstance has not been called yet.
	 */
	public static ConnectionManager getInstance()
	{
		return _instance;
	}

	private ConnectionManager()
	{
		this.cookieStore = Collections.synchronizedSet(new HashSet<HttpCookie>());

		// This system property affects every HttpURLConnection in the process, not just the ones
		// opened here.
		System.setProperty("http.keepAlive", "false");

		StoreManager store = StoreManager.getInstance();

		// Values are stored as strings in milliseconds. A missing setting gives 0, which
		// HttpURLConnection treats as no timeout, and a non-numeric value throws
		// NumberFormatException.
		this.connectTimeout = Integer.parseInt(store.getString("connect_timeout", "0"));
		this.readTimeout = Integer.parseInt(store.getString("read_timeout", "0"));
	}

	public void addCookie(HttpCookie cookie)
	{
		StoreManager store = StoreManager.getInstance();

		// "store_cookies" is a comma-separated list of names, and a cookie with any other name is
		// dropped. HashSet uses HttpCookie.equals, so a cookie equal to one already held is not
		// added again.
		if(store.getList("store_cookies", ",").contains(cookie.getName()))
		{
			Util.L.d("Storing cookie: " + cookie.toString());
			this.cookieStore.add(cookie);
		}
	}

	/**
	 * Only the in-memory state is cleared; the stored token and pairing key stay, so the next
	 * fetchToken reloads the token from the store.
	 */
	public void clear()
	{
		this.cookieStore.clear();
		this.token = null;
	}

	/**
	 * Contacts the server only when no "pairing_key" is stored. It either returns true or throws;
	 * it never returns false.
	 */
	public boolean pairWithClient() throws UTException
	{
		StoreManager store = StoreManager.getInstance();
		String pairingKey = store.getString("pairing_key", null);

		if(pairingKey == null)
		{
			Util.L.d("Pairing with client");

			Request req = new Request("GET", UTApp.PATH_INFO_BASE + "pair?name=" + UTApp.getInstance().phoneInfo.device);
			req.encrypted = false;
			Response res = req.connect(false);

			if(res.status != 200)
			{
				if(res.status == 401)
				{
					throw new ConnectionException(res.status, res.msg, "Pairing is not allowed.");
				}

				throw new ConnectionException(res.status, res.msg);
			}

			// A body that is empty or only whitespace is treated as a refusal.
			pairingKey = res.body.trim();

			if(pairingKey.length() == 0)
			{
				throw new ConnectionException("Pairing request was denied");
			}

			Util.L.d("PAIRING KEY received");

			// Persists the key, then stores the token held before this call (possibly null) under
			// "token", and only after that makes the pairing key the in-memory token.
			store.putString("pairing_key", pairingKey);
			store.putString("token", this.token);
			this.token = pairingKey;
		}

		return true;
	}

	/**
	 * Looks for a token in memory, then in the store, then on the server, and stops at the first
	 * found. It either returns true or throws.
	 */
	public boolean fetchToken() throws UTException
	{
		StoreManager store = StoreManager.getInstance();

		if(this.token == null)
		{
			this.token = store.getString("token", null);

			if(this.token == null)
			{
				Util.L.d("Fetching remote token");

				Request req = new Request("GET", UTApp.PATH_INFO_BASE + "token.html");
				req.encrypted = true;
				Response res = req.connect(false);

				if(res.status != 200)
				{
					if(res.status == 401)
					{
						throw new ConnectionException(res.status, res.msg, "Invalid authentication information.");
					}

					if(res.status == 403)
					{
						throw new ConnectionException("Your credentials expired. Please login again.");
					}
					throw new ConnectionException(res.status, res.msg);
				}

				// The non-greedy pattern strips each tag separately, so "<b>abc</b>" becomes
				// "abc".
				this.token = res.body.replaceAll("\\<.*?>","");
				Util.L.d("TOKEN received");

				StoreManager.getInstance().putString("token", this.token);
			}
		}
		return true;
	}

	public HttpCookie getCookie(String name)
	{
		for (HttpCookie cookie : this.cookieStore)
		{
			if (cookie.getName().equals(name))
			{
				return cookie;
			}
		}

		return null;
	}

	/**
	 * Unlike getCookie, a missing cookie gives "" rather than null.
	 */
	public String getCookieValue(String name)
	{
		for (HttpCookie cookie : this.cookieStore)
		{
			if (cookie.getName().equals(name))
			{
				return cookie.getValue();
			}
		}

		return "";
	}

	public String getCookieHeader()
	{
		StringBuffer buf = new StringBuffer();

		// Copies the set into an array so the index check below can tell when the last cookie is
		// reached.
		HttpCookie[] cookies = this.cookieStore.toArray(new HttpCookie[0]);

		for(int i=0; i < cookies.length; i++)
		{
			buf.append(cookies[i].toString());

			// Two cookies whose toString gives A and B produce "A; B"; an empty set produces "".
			if(i < cookies.length - 1)
			{
				buf.append("; ");
			}
		}

		return buf.toString();
	}

	/**
	 * Drops the token in memory and in the store, so fetchToken gets a fresh one from the network.
	 */
	public void resetToken() throws UTException
	{
		this.token = null;
		StoreManager.getInstance().delete("token");
		// Because both copies are gone, this always goes to the network; if the request fails, the
		// exception propagates and the token stays null.
		this.fetchToken();
	}

	public boolean isTokenSet()
	{
		return (this.token != null);
	}

	public Response GET(Request req) throws UTException
	{
		// LAN mode overrides whatever encryption flag the caller set.
		if (Util.isLANMode())
		{
			req.encrypted = false;
		}

		return HttpUtils.handleResponse(this, req);
	}

	/**
	 * req.conn must already come from setupConnection. Writing the body happens before
	 * handleResponse reads the reply.
	 */
	public Response POST(Request req) throws UTException
	{
		try
		{
			StoreManager store = StoreManager.getInstance();
			String postBody = "";

			if (Util.isLANMode())
			{
				req.encrypted = false;
				postBody = HttpUtils.arrayToPostBody(store.getString("pairing_key", ""), req.postParams);
			}
			else
			{
				postBody = HttpUtils.arrayToPostBody(this.token, req.postParams);
			}

			// The sequence header is read after encrypt, so it reflects the offset that call
			// produced.
			if (req.encrypted)
			{
				postBody = CipherManager.getInstance().encrypt(postBody);
				req.conn.setRequestProperty("X-BT-Seq", ""+CipherManager.getInstance().getInternalIVOffset());
			}

			req.conn.setRequestProperty("Content-Type", "application/octet-stream; charset=UTF-8; boundary=" + BOUNDARY);
			req.conn.setRequestProperty("Content-Length", "" + postBody.length());
			req.conn.setDoOutput(true);

			OutputStreamWriter wr = new OutputStreamWriter(req.conn.getOutputStream());
			wr.write(postBody);
			wr.flush();
			wr.close();

			return HttpUtils.handleResponse(this, req);

		}
		catch(ConnectException e)
		{
			throw new ConnectionException("Could not connect to server", e);
		}
		catch(UnknownHostException e)
		{
			throw new ConnectionException("Could not connect to host", e);
		}
		catch(InterruptedIOException e)
		{
			throw new ConnectionException("Server is not responding.", e);
		}
		catch(IOException e)
		{
			throw new UTException(e);
		}
	}

	public HttpURLConnection setupConnection(String method, Request req) throws UTException
	{
		URL url = null;
		String qs = HttpUtils.arrayToQueryString(req.urlParams);

		// Only GET requests carry the token in the URL; POST puts it in the body instead. The t
		// value is the current time in milliseconds, so repeated requests get distinct URLs.
		if(method.equals("GET") && this.token != null)
		{
			qs += ((qs.length() > 0) ? "&" : "") + "token=" + this.token + "&t=" + new Date().getTime();
		}

		if (Util.isLANMode())
		{
			qs += ((qs.length() > 0) ? "&" : "") + "pairing=" + StoreManager.getInstance().getString("pairing_key", "") + "&t=" + new Date().getTime();
		}

		try
		{
			String host = StoreManager.getInstance().getString("server", ConfigManager.getInstance().getProperty("server"));

			if(!host.startsWith("http://") && !host.startsWith("https://"))
			{
				host = "http://" + host;
			}

			url = new URL(host + req.pathInfo + (qs.length() > 0 ? ("?" + qs) : ""));
			// the query string carries the token and pairing key, so it is left out of the log
			Util.L.d(host + req.pathInfo);
		}
		catch(MalformedURLException e)
		{
			throw new UTException(e);
		}

		try
		{
			return this.getConnection(url, method, req);
		}
		catch(IOException e)
		{
			throw new ConnectionException("Failed to connect to server.", e);
		}
	}

	/**
	 * openConnection does not contact the server yet; the request goes out when the caller writes
	 * to or reads from conn.
	 */
	public HttpURLConnection getConnection(URL url, String method, Request req) throws UTException, IOException
	{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setConnectTimeout(this.connectTimeout);

		// A per-request readTimeout is given in seconds, so 15 becomes 15000 ms; 0 falls back to
		// the manager-wide value, which is already in ms.
		if(req.readTimeout == 0)
		{
			conn.setReadTimeout(this.readTimeout);
		}
		else
		{
			conn.setReadTimeout(req.readTimeout * 1000);
		}

		conn.setDefaultUseCaches(false);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setInstanceFollowRedirects(req.followRedirects);

		try
		{
			conn.setRequestMethod(method);
		}
		catch(ProtocolException e)
		{

		}

		HttpUtils.setupHeaders(this, conn);

		return conn;
	}
}
