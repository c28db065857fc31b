/*
 * Routes every request through one handler, which picks the station from the absolute URI a
 * proxied client sends, or else from the Host header. It then serves a status page, an endless
 * stream, a generated WAV or a file under root. Station counters are shared across the server's
 * daemon threads and guarded by each Station's lock.
 */
package stations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio stations' servers, which can't be had here: a small HTTP server on
 * loopback that answers for their placeholder hosts once the JVM's http.proxyHost and
 * http.proxyPort point at it (useAsProxy). It serves:
 * <ul>
 * <li>the files under its root folder (stubs/www), such as the playlist files, by path;</li>
 * <li>each station's stream: audio bytes for as long as the listener stays connected;</li>
 * <li>each station's SHOUTcast status page, /7.html, computed from the station's own state:
 * listeners connected now, the peak, its maximum, its bitrate and the song it plays;</li>
 * <li>audio files to download, /audio/NAME.wav: a WAV file of a tone, made on request.</li>
 * </ul>
 */
public final class StationServer {

	/** One station: the stream at http://HOST:PORT/stream and its status page. */
	public static final class Station {
		public final int maxListeners;
		public final int bitrate;
		public volatile String songTitle;
		private final Map<String, Integer> listenersByAddress = new HashMap<String, Integer>();
		private int listeners;
		private int peak;

		Station(int maxListeners, int bitrate, String songTitle) {
			this.maxListeners = maxListeners;
			this.bitrate = bitrate;
			this.songTitle = songTitle;
		}

		synchronized void connect(String address) {
			listeners++;
			peak = Math.max(peak, listeners);
			listenersByAddress.merge(address, 1, Integer::sum);
		}

		synchronized void disconnect(String address) {
			listeners--;
			listenersByAddress.computeIfPresent(address, (key, count) -> count == 1 ? null : count - 1);
		}

		/** The SHOUTcast 7.html fields: current, status, peak, max, unique, bitrate, song. */
		synchronized String status() {
			// Stream status is always 1 here, whereas a SHOUTcast server reports 0 while no source
			// is connected.
			return listeners + ",1," + peak + "," + maxListeners + "," + listenersByAddress.size() + ","
				+ bitrate + "," + songTitle;
		}
	}

	private final HttpServer server;
	private final File root;
	private final Map<String, Station> stations = new LinkedHashMap<String, Station>();

	private StationServer(File root) throws IOException {
		this.root = root;
		stations.put("radio1.example.com:8000", new Station(500, 128, "Morning News"));
		stations.put("radio2.example.com:8000", new Station(250, 64, "City Talk"));
		stations.put("radio3.example.com:8000", new Station(100, 96, "Weather Hour"));
		stations.put("radio4.example.com:8000", new Station(300, 128, "Sports Desk"));
		stations.put("radio5.example.com:8000", new Station(200, 128, "Evening Edition"));
		stations.put("radio6.example.com:8000", new Station(150, 64, "Business Report"));
		stations.put("radio7.example.com:8000", new Station(120, 96, "Night Shift"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "StationServer");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on a free loopback port, serving the files under root. */
	public static StationServer start(File root) throws IOException {
		return new StationServer(root);
	}

	/** Points the JVM's plain HTTP connections at this server. */
	public StationServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The station at "host:port", or null. */
	public Station station(String hostAndPort) {
		return stations.get(hostAndPort);
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() + ":" + (uri.getPort() == -1 ? 80 : uri.getPort())
			: exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		Station station = stations.get(host);
		try {
			if (station != null && path.equals("/7.html")) {
				send(exchange, HttpURLConnection.HTTP_OK, "text/html", ("<html><body>" + station.status() + "</body></html>")
					.getBytes(StandardCharsets.UTF_8));
			} else if (station != null && path.equals("/stream")) {
				stream(exchange, station);
			} else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
				send(exchange, HttpURLConnection.HTTP_OK, "audio/x-wav", tone(path.length() * 100));
			} else {
				File file = new File(root, path);
				boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
				if (inside && file.isFile()) {
					send(exchange, HttpURLConnection.HTTP_OK, contentType(path), Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	// Audio bytes until the listener hangs up; the listener counts while connected.
	private static void stream(HttpExchange exchange, Station station) {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		station.connect(address);
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(station.bitrate));
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			OutputStream body = exchange.getResponseBody();
			// The stream is all zero bytes rather than the MP3 frames a real station relays. It is
			// paced at bitrate*128/10 bytes every 100 ms, which is 1638 bytes for a bitrate of
			// 128.
			byte[] frame = new byte[station.bitrate * 128 / 10];
			while (true) {
				body.write(frame);
				body.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away.
		} finally {
			station.disconnect(address);
		}
	}

	private static String contentType(String path) {
		if (path.endsWith(".pls")) {
			return "audio/x-scpls";
		} else if (path.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		}
		return path.endsWith(".html") ? "text/html" : "application/octet-stream";
	}

	// A mono 8 kHz 8-bit WAV file holding a 440 Hz tone.
	static byte[] tone(int samples) {
		byte[] wav = new byte[44 + samples];
		java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
			.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
			.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
			.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
		for (int i = 0; i < samples; i++) {
			wav[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		}
		return wav;
	}
}
