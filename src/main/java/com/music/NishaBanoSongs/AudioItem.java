package com.music.NishaBanoSongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's folder;
 * otherwise it is the URL of the file or stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of track, named in the resources as "asset", "url" or "live_stream".
	 */
	public enum TrackType {
		ASSET,
		URL,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Reads a resource or saved name, ignoring case. Null or unknown names give ASSET.
		 */
		static TrackType parse(String name) {
			TrackType type = ASSET;
			if (name != null) {
				try {
					type = valueOf(name.trim().toUpperCase(Locale.US));
				} catch (IllegalArgumentException e) {
					// Unknown name: keep ASSET.
				}
			}
			return type;
		}
	}

	public String title;
	public String description;
	public String album;
	public String year;
	public String genre;
	public String uri;
	public TrackType trackType = TrackType.ASSET;


	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		if (trackType != null) {
			this.trackType = trackType;
		}
	}


	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		album = in.readString();
		year = in.readString();
		genre = in.readString();
		uri = in.readString();
		trackType = TrackType.parse(in.readString());
	}


	/**
	 * An item with no uri, which matches no track.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, TrackType.ASSET);
	}


	/**
	 * The part after the last '/', or "" for null. E.g. "http://host/a/b.mp3" gives "b.mp3".
	 */
	public static String getFileName(String uri) {
		if (uri == null) {
			return "";
		}
		return uri.substring(uri.lastIndexOf('/') + 1);
	}


	/**
	 * True when both are the same object or point at the same uri with the same type.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a == b || (a != null && b != null && a.uri != null && a.uri.equals(b.uri) && a.trackType == b.trackType);
	}


	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}


	/**
	 * An asset's path in the assets: its file name inside the playlist's folder, or the bare name
	 * when there is no folder.
	 */
	public String getAssetPath(String folder) {
		return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
	}


	/**
	 * Only plain URL tracks can be downloaded into the cache.
	 */
	public boolean isDownloadable() {
		return trackType == TrackType.URL;
	}


	/**
	 * Tracks from the network show their address beside the title.
	 */
	public boolean showsSource() {
		return !isAsset();
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return trackType == other.trackType
				&& ObjectUtils.equal(uri, other.uri)
				&& ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description)
				&& ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(year, other.year)
				&& ObjectUtils.equal(genre, other.genre);
	}


	@Override
	public int hashCode() {
		int hash = trackType.hashCode();
		String[] values = {uri, title, description, album, year, genre};
		for (String value : values) {
			hash = 31 * hash + (value != null ? value.hashCode() : 0);
		}
		return hash;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(genre);
		dest.writeString(uri);
		dest.writeString(trackType.name());
	}


	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
