package com.pelvodor.atha;

/**
 * A stream server's status, as its SHOUTcast v1 status page /7.html gives it. empty() is the one
 * "no data" instance, which the screens recognise by identity.
 */
final class AudioInfoResult {
	private static final AudioInfoResult EMPTY = new AudioInfoResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	// 1 while the stream's source is connected, 0 when it is not.
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	// In kbps.
	final int bitrate;
	private final String streamTitle;

	// The arguments are in the order of the status line.
	AudioInfoResult(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	static AudioInfoResult empty() {
		return EMPTY;
	}

	// The song now playing; "" when the server names none.
	String getStreamTitle() {
		return streamTitle;
	}
}
