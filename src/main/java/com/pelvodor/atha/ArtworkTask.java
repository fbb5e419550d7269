package com.pelvodor.atha;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast v1 status page, /7.html on the stream's
 * host and port (it fetches no artwork). The page holds one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
final class ArtworkTask extends TrackInfoTask<String, AudioInfoResult> {
	/**
	 * Gets the result on the main thread. On a failure onError comes first, with the stream URL and
	 * -1 (no page: not reachable or an I/O error) or -3 (not a status line), then onResult with
	 * AudioInfoResult.empty().
	 */
	interface AudioInfoListener {
		void onResult(AudioInfoResult result);

		void onError(String url, int code);
	}

	// A v1 server sends the page only to browsers; other clients get the audio stream.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	// The status line is short; reading stops here in case the server sends audio after all.
	private static final int MAX_PAGE_CHARS = 8192;
	private static final int TIMEOUT_MILLIS = 15000;

	private final AudioInfoListener listener;
	private String url;
	private int errorCode;

	ArtworkTask(AudioInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioInfoResult doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			URL streamUrl = new URL(url);
			page = readPage(new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html"));
		} catch (IOException e) {
			errorCode = -1;
			return null;
		}
		AudioInfoResult result = parse(page);
		if (result == null) {
			errorCode = -3;
		}
		return result;
	}

	@Override
	protected void onPostExecute(AudioInfoResult result) {
		if (result == null) {
			listener.onError(url, errorCode);
			result = AudioInfoResult.empty();
		}
		listener.onResult(result);
	}

	private static String readPage(URL pageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
			}
			StringBuilder page = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				char[] buffer = new char[1024];
				int count;
				while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
					page.append(buffer, 0, count);
				}
			} finally {
				reader.close();
			}
			return page.toString();
		} finally {
			connection.disconnect();
		}
	}

	// The line may be wrapped in <html><body>...</body></html>. The title may hold commas, so it
	// is everything after the sixth comma. Returns null when the page holds no such line.
	private static AudioInfoResult parse(String page) {
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			return new AudioInfoResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
