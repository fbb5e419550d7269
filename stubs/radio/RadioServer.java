/*
 * Stand-in for the internet radio servers the track arrays point at (SHOUTcast v1 style): the remote
 * files, live streams and remote playlists of src/main/res/values/playlist.xml, all on
 * http://localhost:8765/. It is not part of the app.
 *
 * Run from the project root:  java stubs/radio/RadioServer.java [port]   (port 8765 by default)
 * Tests start it in-process:  try (RadioServer server = RadioServer.start(8765)) { ... }
 *
 * It serves:
 *   GET /7.html            the status line current,status,peak,max,unique,bitrate,song title
 *                          (current/unique = live clients connected now, peak = most at once, song
 *                          title = what the last started live stream plays)
 *   GET /live/<name>       an endless audio stream looping one bundled track of src/main/assets
 *   GET /remote/<name>     one bundled track's bytes, with Content-Length
 *   GET /playlists/<name>.m3u or .pls   two live streams on this host: for "atha_jazz" they are
 *                          /live/jazz_one and /live/jazz_two, titled "Atha Jazz One" and "Atha Jazz Two"
 * Any name maps to a bundled track: the one of that file name if there is one, else one picked by
 * the name. The track's title comes from its file name ("low_hum.ogg" plays as "Low Hum").
 */
package radio;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RadioServer implements Closeable {
	private static final int MAX_LISTENERS = 100;
	// A live stream sends one copy of its track per interval, a little faster than it plays.
	private static final long LIVE_INTERVAL_MILLIS = 1000;

	private final ServerSocket serverSocket;
	private final Thread acceptThread;
	private final List<File> tracks = new ArrayList<>();
	// Live connections open now, with the address each came from.
	private final Map<Socket, String> listeners = new HashMap<>();
	private int peakListeners;
	private File nowPlaying;

	private RadioServer(int port, File assets) throws IOException {
		collectTracks(assets);
		Collections.sort(tracks);
		if (!tracks.isEmpty()) {
			nowPlaying = tracks.get(0);
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		acceptThread = new Thread(this::acceptLoop, "RadioServer:" + port);
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Starts serving on localhost:port, with the tracks under src/main/assets of the current directory. */
	public static RadioServer start(int port) throws IOException {
		return new RadioServer(port, new File("src/main/assets"));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		RadioServer server = start(port);
		System.out.println("Radio server on http://localhost:" + port + "/ with " + server.tracks.size()
				+ " tracks; status page http://localhost:" + port + "/7.html");
		server.acceptThread.join();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		synchronized (listeners) {
			for (Socket socket : listeners.keySet()) {
				socket.close();
			}
		}
	}

	private void collectTracks(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (file.isDirectory()) {
				collectTracks(file);
			} else if (name.endsWith(".ogg") || name.endsWith(".mp3")) {
				tracks.add(file);
			}
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread thread = new Thread(() -> serve(socket), "RadioServer client");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			if (requestLine == null) {
				return;
			}
			String host = "localhost:" + serverSocket.getLocalPort();
			String header;
			while ((header = in.readLine()) != null && !header.isEmpty()) {
				if (header.toLowerCase(Locale.ROOT).startsWith("host:")) {
					host = header.substring(5).trim();
				}
			}
			String[] parts = requestLine.split(" ");
			String path = parts.length > 1 ? parts[1] : "/";
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			OutputStream out = s.getOutputStream();
			if (!"GET".equals(parts[0])) {
				respond(out, "405 Method Not Allowed", "text/plain", "GET only\n".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/7.html")) {
				respond(out, "200 OK", "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/playlists/") && (path.endsWith(".m3u") || path.endsWith(".pls"))) {
				respond(out, "200 OK", path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/x-scpls",
						playlist(path.substring(11), host).getBytes(StandardCharsets.UTF_8));
			} else if (tracks.isEmpty() || !(path.startsWith("/remote/") || path.startsWith("/live/"))) {
				respond(out, "404 Not Found", "text/plain", ("No such file: " + path + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/remote/")) {
				File track = trackFor(path.substring(8));
				respond(out, "200 OK", contentType(track), Files.readAllBytes(track.toPath()));
			} else {
				streamLive(s, out, trackFor(path.substring(6)), path.substring(6));
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private void streamLive(Socket socket, OutputStream out, File track, String name)
			throws IOException, InterruptedException {
		byte[] bytes = Files.readAllBytes(track.toPath());
		synchronized (listeners) {
			listeners.put(socket, socket.getInetAddress().getHostAddress());
			peakListeners = Math.max(peakListeners, listeners.size());
			nowPlaying = track;
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(track) + "\r\nicy-name: " + name
					+ "\r\nicy-br: " + bitrate(track) + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			while (!socket.isClosed()) {
				out.write(bytes);
				out.flush();
				Thread.sleep(LIVE_INTERVAL_MILLIS);
			}
		} finally {
			synchronized (listeners) {
				listeners.remove(socket);
			}
		}
	}

	private String statusPage() {
		synchronized (listeners) {
			int status = nowPlaying != null ? 1 : 0;
			int unique = new HashSet<>(listeners.values()).size();
			String title = nowPlaying != null ? titleOf(nowPlaying) : "";
			int bitrate = nowPlaying != null ? bitrate(nowPlaying) : 0;
			return "<html><body>" + listeners.size() + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
					+ unique + "," + bitrate + "," + title + "</body></html>";
		}
	}

	// "atha_jazz" lists jazz_one and jazz_two, titled "Atha Jazz One" and "Atha Jazz Two".
	private static String playlist(String fileName, String host) {
		String name = fileName.substring(0, fileName.length() - 4);
		String base = name.startsWith("atha_") ? name.substring(5) : name;
		String[] numbers = {"one", "two"};
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		StringBuilder pls = new StringBuilder("[playlist]\nNumberOfEntries=" + numbers.length + "\n");
		for (int i = 0; i < numbers.length; i++) {
			String url = "http://" + host + "/live/" + base + "_" + numbers[i];
			String title = "Atha " + words(base + "_" + numbers[i]);
			m3u.append("#EXTINF:-1,").append(title).append('\n').append(url).append('\n');
			pls.append("File").append(i + 1).append('=').append(url).append('\n')
					.append("Title").append(i + 1).append('=').append(title).append('\n');
		}
		return fileName.endsWith(".m3u") ? m3u.toString() : pls.append("Version=2\n").toString();
	}

	private File trackFor(String name) {
		for (File track : tracks) {
			if (track.getName().equals(name)) {
				return track;
			}
		}
		return tracks.get(Math.floorMod(name.hashCode(), tracks.size()));
	}

	private static String contentType(File track) {
		return track.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/ogg";
	}

	// kbps of a live stream, which sends the track once per interval.
	private static int bitrate(File track) {
		return (int) (track.length() * 8 * 1000 / LIVE_INTERVAL_MILLIS / 1000);
	}

	private static String titleOf(File track) {
		String name = track.getName();
		return words(name.substring(0, name.lastIndexOf('.')));
	}

	// "low_hum" -> "Low Hum"
	private static String words(String name) {
		StringBuilder words = new StringBuilder();
		for (String word : name.split("_")) {
			if (!word.isEmpty()) {
				words.append(words.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0)))
						.append(word.substring(1));
			}
		}
		return words.toString();
	}
}
