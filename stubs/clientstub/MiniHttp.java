/*
 * A small HTTP/1.1 server for the stand-in client server: one request per connection, and header
 * names sent as written (the JDK's com.sun.net.httpserver rewrites "Set-Cookie" as "Set-cookie",
 * which the app's cookie lookup does not find).
 */
package clientstub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class MiniHttp {
	interface Handler {
		void handle(Exchange ex) throws IOException;
	}

	static class Exchange {
		String method, path, rawQuery;
		byte[] body;
		final Map<String, String> headers = new HashMap<String, String>();
		final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
		OutputStream out;

		/** A request header, by its name in lower case. */
		String header(String name) {
			return headers.get(name);
		}

		void sendHeaders(int status, long length) throws IOException {
			StringBuilder h = new StringBuilder("HTTP/1.1 " + status + " " + reason(status) + "\r\n");
			for (Map.Entry<String, String> e : responseHeaders.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			h.append("Content-Length: ").append(length).append("\r\nConnection: close\r\n\r\n");
			out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		}

		private static String reason(int status) {
			switch (status) {
				case 200: return "OK";
				case 400: return "Bad Request";
				case 401: return "Unauthorized";
				case 404: return "Not Found";
				default: return "Internal Server Error";
			}
		}
	}

	private final ServerSocket socket = new ServerSocket();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "client-stand-in");
		t.setDaemon(true);
		return t;
	});

	MiniHttp(InetAddress addr, int port, Handler handler) throws IOException {
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(addr, port));
		pool.execute(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					pool.execute(() -> serve(s, handler));
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	int port() {
		return socket.getLocalPort();
	}

	void stop() throws IOException {
		socket.close();
	}

	private static void serve(Socket s, Handler handler) {
		try (Socket conn = s) {
			InputStream in = new BufferedInputStream(conn.getInputStream());
			Exchange ex = new Exchange();
			String[] line = readLine(in).split(" ");
			ex.method = line[0];
			String target = line[1];
			int q = target.indexOf('?');
			ex.path = q < 0 ? target : target.substring(0, q);
			ex.rawQuery = q < 0 ? null : target.substring(q + 1);
			for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
				int colon = h.indexOf(':');
				ex.headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			// Only Content-Length is read. A chunked request body, which an HTTP/1.1 server would
			// decode, is left unread here, and the body comes out empty.
			int length = Integer.parseInt(ex.headers.getOrDefault("content-length", "0"));
			ex.body = in.readNBytes(length);
			ex.out = new BufferedOutputStream(conn.getOutputStream());
			handler.handle(ex);
			ex.out.flush();
		} catch (IOException e) {
			// the peer went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) throw new IOException("Connection closed");
			if (c != '\r') line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
