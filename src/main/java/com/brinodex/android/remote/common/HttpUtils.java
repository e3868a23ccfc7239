/*
 * Builds and sends the pieces of HTTP traffic for ConnectionManager. Request holds one call's
 * settings and its open connection; its connect method fetches a token when needed, has the
 * manager set up the connection, then hands off to the manager's GET or POST. Static helpers turn
 * parameter arrays into a query string or a multipart-style POST body, set request headers, and
 * turn a reply into a Response by reading the status, saving cookies, reading or downloading the
 * body and decrypting it when asked. Cookies go to and from StoreManager through storeCookies and
 * loadCookies, and trustAllHosts replaces the default HTTPS socket factory.
 */
package com.brinodex.android.remote.common;

import com.brinodex.android.remote.web.UTApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpUtils {

    /**
     * The line before and after each part of a POST body; the body ends with it and an empty line.
     */
    private final static String BOUNDARY_LINE = ConnectionManager.PREFIX + ConnectionManager.BOUNDARY + ConnectionManager.CRLF;

    /**
     * Captured once at class load, so the verifier below keeps delegating to this one even if the
     * default verifier is changed later.
     */
    private final static HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Passes each hostname check to the platform default captured above and adds no rule of its
     * own, so a host is accepted only when that verifier accepts it.
     */
    public final static HostnameVerifier NO_CHECK_VERIFIER = new HostnameVerifier() {

        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_VERIFIER.verify(hostname, session);
        }
    };

    /**
     * Adds no members; handleResponse fills the inherited status, msg and body.
     */
    public static class Response extends Util.Result {

    }

    /**
     * Settings for one HTTP call plus the connection it opens; connect stores that connection in
     * conn, and cancel and the response helpers then work on it.
     */
    public static class Request {

        public String method;
        public String pathInfo = "";
        /**
         * Each inner array is a name/value pair; a pair with fewer than two entries is rejected,
         * and entries beyond two are ignored.
         */
        public String[][] urlParams;
        /**
         * Same pair shape; a name starting with file: sends the file at the value's path as that
         * part.
         */
        public String[][] postParams;
        /**
         * When set, a 200 body is decrypted with the offset taken from the x-bt-seq header.
         */
        public boolean encrypted = false;
        /**
         * When false, a 301 or 302 reply yields its Location header as the body instead of being
         * read.
         */
        public boolean followRedirects = true;
        /**
         * When set, the body is written to the file named by data's filename entry, and the
         * Response body becomes the word Downloaded.
         */
        public boolean saveFile = false;
        public AsyncTaskManager.Task asyncTask = null;
        /**
         * Holds extra per-request values; readResponse reads the filename key from here when
         * saveFile is set, so that key must be present then.
         */
        public HashMap<String, Object> data = new HashMap<String, Object>();
        public int readTimeout = 0;

        public ConnectionManager connMgr = ConnectionManager.getInstance();
        public HttpURLConnection conn = null;

        public Request(String pathInfo) {
            method = "GET";
            this.pathInfo = pathInfo;
        }

        public Request(String method, String pathInfo) {
            this.method = method;
            this.pathInfo = pathInfo;
        }

        public Response connect() throws UTException {
            return connect(true);
        }

        /**
         * Fetches a token first unless checkToken is false or one is already set. Any method other
         * than GET or POST still opens the connection but returns null.
         */
        public Response connect(boolean checkToken) throws UTException {
            if (checkToken && !connMgr.isTokenSet()) connMgr.fetchToken();
            conn = connMgr.setupConnection(method, this);
            if (method.equals("GET")) return connMgr.GET(this);
            else if (method.equals("POST")) return connMgr.POST(this);

            return null;
        }

        /**
         * Does nothing until connect has stored a connection.
         */
        public void cancel() {
            if (conn!= null) {
                Util.L.d("DISCONNECTING STUFF");
                conn.disconnect();
            }
        }

        /**
         * Forwards a percentage to the owning task; readResponse reports 0 first and then each
         * step up to 100 while reading.
         */
        public void setProgress(Integer value) {
            if (asyncTask != null) asyncTask.setProgress(value);
        }
    }

    /**
     * The body opens with a boundary line, and every part except the last is followed by one. User
     * pairs come first, then token, then a t part holding the current time in milliseconds, closed
     * by a boundary line and a blank line. For one pair a=1 the order is BOUNDARY, a part,
     * BOUNDARY, token part, BOUNDARY, t part, BOUNDARY, CRLF.
     */
    public static String arrayToPostBody(String token, String[][] postParams) throws UTException {
        StringBuffer buf = new StringBuffer();
        buf.append(BOUNDARY_LINE);
        if (postParams != null) {
            for (int i = 0; i < postParams.length; i++) {
                String[] pair = postParams[i];
                if (pair.length < 2) throw new UTException("Invalid parameters for URL construction.");
                if (pair[0].startsWith("file:")) {
                    // The part name is the text after file:, so a name of file:doc gives a part
                    // named doc.
                    encodeFile(buf, pair[0].substring(5), pair[1], true);
                } else {
                    encodeParam(buf, pair[0], pair[1], true);
                }
            }
        }
        encodeParam(buf, "token", token, true);
        // No trailer here, because the closing boundary line below follows this part.
        encodeParam(buf, "t", String.valueOf(new Date().getTime()), false);
        buf.append(BOUNDARY_LINE + ConnectionManager.CRLF);
        return buf.toString();
    }

    /**
     * Returns an empty string for null input. Otherwise each pair is URL-encoded as UTF-8 and the
     * pairs are joined with &, so {{"a","b c"},{"x","1"}} gives a=b+c&x=1.
     */
    public static String arrayToQueryString(String[][] urlParams) throws UTException {
        if (urlParams != null) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < urlParams.length; i++) {
                String[] pair = urlParams[i];
                if (pair.length < 2) throw new UTException("Invalid parameters for URL construction.");
                try {
                    buf.append(URLEncoder.encode(pair[0], "UTF-8"));
                    buf.append("=");
                    buf.append(URLEncoder.encode(pair[1], "UTF-8"));
                    if (i < (urlParams.length-1)) buf.append("&");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this is not expected
                    // in practice.
                    throw new UTException(e);
                }
            }
            return buf.toString();
        }
        return "";
    }

    public static void encodeFile(StringBuffer buf, String name, String filePath, boolean addTrailer) throws UTException {
        String s = filePath.substring(7);
        Util.L.d("FILE: " + s);
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(s))) {
            byte[] contents = new byte[bis.available()];
            bis.read(contents, 0, contents.length);
            buf.append("Content-Disposition: multipart/formdata; name=\"");
            buf.append(name);
            buf.append("\"");
            buf.append("\r\n\r\n");
            urlEncodeBytes(contents, buf);
            buf.append("\r\n");
            if (addTrailer) buf.append(BOUNDARY_LINE);
        } catch (FileNotFoundException e) {
            throw new UTException(e);
        } catch (IOException e) {
            throw new UTException(e);
        }
    }

    /**
     * Writes one part: its header, a blank line, the value as given with no escaping, and a CRLF;
     * the boundary line is added only when addTrailer is set.
     */
    public static void encodeParam(StringBuffer buf, String name, String value, boolean addTrailer) {
        buf.append("Content-Disposition: multipart/formdata; name=\"");
        buf.append(name);
        buf.append("\"");
        buf.append("\r\n\r\n");
        buf.append(value);
        buf.append("\r\n");
        if (addTrailer) buf.append(BOUNDARY_LINE);
    }


    /**
     * Creates the file or truncates an existing one; a relative name resolves against the process
     * working directory. The caller owns the stream and must close it.
     */
    public static FileOutputStream getDownloadWriter(String name) throws UTException {
        try {
            return new FileOutputStream(new File(name));
        } catch (IOException e) {
            throw new UTException(e);
        }
    }

    /**
     * Tries the Set-Cookie key, then the lowercase spelling when the first yields nothing, and
     * returns with no change if neither is present. One header line can hold several cookies, and
     * all of them are passed to the manager.
     */
    public static void handleCookies(ConnectionManager connMgr, HttpURLConnection conn) {
        List<String> headers = conn.getHeaderFields().get("Set-Cookie");
        if (headers == null || headers.size() == 0) headers = conn.getHeaderFields().get("set-cookie");
        if (headers == null || headers.size() == 0) return;
        ArrayList<HttpCookie> cookies = new ArrayList<HttpCookie>();

        for (String val : headers) {
            cookies.addAll(HttpCookie.parse(val));
        }

        for (HttpCookie c : cookies) {
            connMgr.addCookie(c);
        }
    }

    /**
     * Statuses other than 200 and an unfollowed redirect leave body unset, so callers must check
     * status. Network errors become ConnectionException, except an IOException raised after a
     * status was read, which returns the Response as it stands.
     */
    public static Response handleResponse(ConnectionManager connMgr, Request req) throws UTException {
        Response res = new Response();

        try {
            try {
                res.status = req.conn.getResponseCode();
                res.msg = req.conn.getResponseMessage();
            } catch (IOException e) {
                res.status = req.conn.getResponseCode();
                res.msg = req.conn.getResponseMessage();
            }

            Util.L.d("Response: " + res.status + " " + res.msg);

            // store cookies if any set
            handleCookies(connMgr, req.conn);

            // With redirects not followed, the target URL becomes the body; a missing Location
            // header gives an empty string rather than null.
            if (!req.followRedirects && (res.status == 302 || res.status == 301)) {
                res.body = req.conn.getHeaderField("location");
                if (res.body == null) res.body = "";
            } else if (res.status == 200) {
                readResponse(req.conn, req, res);

                if (req.encrypted) {
                    try {
                        // A missing or non-numeric x-bt-seq header makes parseInt throw, which is
                        // reported as an invalid sequence number.
                        int ivOffset = Integer.parseInt(req.conn.getHeaderField("x-bt-seq"));
                        res.body = CipherManager.getInstance().decrypt(res.body, ivOffset);
                    } catch (NumberFormatException nfe) {
                        throw new UTException("Invalid decryption sequence number.");
                    }
                }
            }

        } catch (ConnectException e) {
            throw new ConnectionException("Could not connect to server.", e);
        } catch (UnknownHostException e) {
            throw new ConnectionException("Could not connect to host.", e);
        } catch (InterruptedIOException e) {
            throw new ConnectionException("Server is not responding.", e);
        } catch (SocketException e) {
            throw new ConnectionException("Server is unavailable.", e);
        } catch (IOException e) {
            if (res.status > 0) {
                // atleast we would've connected to server and got a response, let whatever logic exist
                // in app take care of this.
            } else {
                throw new ConnectionException(e);
            }
        }
        return res;
    }

    /**
     * Reads the string written by storeCookies, splits it on semicolons and adds the first cookie
     * parsed from each piece; an empty stored value adds nothing.
     */
    public static void loadCookies() {
        String cookies = StoreManager.getInstance().getString("cookies", "");
        ConnectionManager connMgr = ConnectionManager.getInstance();

        if (cookies.length() > 0) {
            for (String c : cookies.split(";")) {
                connMgr.addCookie(HttpCookie.parse(c).get(0));
            }
        }
    }

    /**
     * Requires a known length: getContentLength returns a negative value when the length is absent
     * or unknown, and that is treated as a lost connection. The read buffer size comes from the
     * read_buf_size setting, 2048 by default.
     */
    public static void readResponse(HttpURLConnection conn, Request req, Response res) throws UTException {
        try {
            int contentLength = conn.getContentLength();
            if (contentLength < 0) throw new ConnectionException("Lost connection to server.");
            OutputStream os;
            if (req.saveFile) {
                String fn = req.data.get("filename").toString();
                if (fn.length() == 0) fn = UUID.randomUUID().toString();
                os = getDownloadWriter(fn);
            } else {
                os = new ByteArrayOutputStream(contentLength);
            }
            int bufLen = StoreManager.getInstance().getStringAsInt("read_buf_size", 2048);
            byte[] buf = new byte[bufLen];
            int read = 0;
            req.setProgress(0);
            // Reads until exactly contentLength bytes have arrived, never asking for more than
            // remain. If the stream ends early, read returns -1, write then throws
            // IndexOutOfBoundsException, and that is caught below. With 5000 bytes and full
            // 2048-byte reads, progress goes 40, 81, 100.
            while (read != contentLength) {
                int len = contentLength - read;
                if (len > bufLen) len = bufLen;
                int out = conn.getInputStream().read(buf, 0, len);
                os.write(buf, 0, out);
                os.flush();
                read += out;
                req.setProgress((int)(read*100.0/contentLength));
            }
            os.close();
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            res.body = req.saveFile ? "Downloaded" : os.toString();
        } catch (IndexOutOfBoundsException e) {
            throw new ConnectionException("Whoops! Something moved under me.");
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Sends the cookies the manager currently holds, so cookies saved by handleCookies from
     * earlier replies go out with later requests.
     */
    public static void setupHeaders(ConnectionManager connMgr, HttpURLConnection conn) {
        conn.setRequestProperty("User-Agent", "uTWeb:Android " + UTApp.getInstance().phoneInfo.smallString);
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        conn.setRequestProperty("Accept-Charset", "UTF-8, *");
        conn.setRequestProperty("Cookie", connMgr.getCookieHeader());
    }

    /**
     * Saves only the cookies named in the comma-separated store_cookies setting, joined by "; ",
     * under the cookies key that loadCookies reads; names with no matching cookie are skipped.
     */
    public static void storeCookies() {
        StoreManager store = StoreManager.getInstance();

        StringBuffer buf = new StringBuffer();
        List<String> cookieNames = StoreManager.getInstance().getList("store_cookies", ",");
        for (int i=0; i< cookieNames.size(); i++) {
            HttpCookie cookie = ConnectionManager.getInstance().getCookie(cookieNames.get(i));
            if (cookie != null) {
                buf.append(cookie.toString());
                if (i < cookieNames.size() - 1) buf.append("; ");
            }
        }

        store.putString("cookies", buf.toString());
    }

    /**
     * Keeps letters, digits and - _ . ~, and writes every other byte as % followed by two
     * characters of Util.HEXES, picked by its high and low four bits; byte 0xC3 uses indexes 12
     * and 3. The masks work on the widened int, so negative bytes still give indexes from 0 to 15.
     */
    public static void urlEncodeBytes(byte[] bytes, StringBuffer buf) {
        for (int i=0; i<bytes.length; i++) {
            byte c = bytes[i];
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
              || (c >= '0' && c <= '9')
              || (c == '-' || c == '_' || c == '.' || c == '~')) {
                buf.append((char)bytes[i]);
            } else {
                buf.append("%").append(Util.HEXES.charAt((c & 0xF0) >> 4)).append(Util.HEXES.charAt(c & 0x0F));
            }
        }
    }

    public static void trustAllHosts() throws UTException {
        try {
            // Install a TLS context using the platform's default trust managers
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make init use the defaults, so certificate checks stay
            // with the platform; the new socket factory then applies to HttpsURLConnections
            // created afterwards.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            throw new UTException(e);
        }
    }
}
