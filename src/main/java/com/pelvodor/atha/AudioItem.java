package com.pelvodor.atha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable only (not Serializable), so Intent.putExtra and
 * Bundle.putParcelable take it without ambiguity.
 */
public class AudioItem implements Parcelable {
	/**
	 * Kind of a track entry. The names are the spellings used in the R.array.*_track_types
	 * arrays. A REMOTE_PLAYLIST entry is expanded by Playlist.Builder into LIVE_STREAM items.
	 */
	public enum TrackType {
		/** A file bundled under the playlist's asset folder; uri is relative to that folder. */
		ASSET,
		/** An audio file on a web server; it can be downloaded to the cache. */
		REMOTE_FILE,
		/** A live radio stream; never cached. */
		LIVE_STREAM,
		/** An .m3u or .pls file listing live streams. */
		REMOTE_PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public TrackType type;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** The shared "nothing" item; its null uri matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isCacheable() {
		return type == TrackType.REMOTE_FILE;
	}

	public boolean isRemote() {
		return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
	}

	/** True if the other item has the same (non-null) location. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && (a == b || a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
