package com.welleBex;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, so the screen can keep it in its saved instance state and
 * pass it in Intents.
 */
public class AudioItem implements Parcelable {

	/**
	 * Track types as written in the track type arrays: "asset" is a file in assets/<folder>/,
	 * "url" a remote file that can be downloaded, "stream" a live stream.
	 */
	public enum Type {
		ASSET, URL, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Case-insensitive; null or any other text gives ASSET.
		 */
		public static Type fromString(String s) {
			if ("url".equalsIgnoreCase(s)) {
				return URL;
			}
			if ("stream".equalsIgnoreCase(s)) {
				return STREAM;
			}
			return ASSET;
		}
	}

	private static final AudioItem NONE = new AudioItem("", "", "", Type.ASSET);

	public String title;
	public String description;
	public String uri;
	public String album = "";
	public String artist = "";
	public String year = "";
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		type = Type.valueOf(in.readString());
	}

	/**
	 * A remote track: a file (url) or a live stream.
	 */
	public boolean isUrl() {
		return type == Type.URL || type == Type.STREAM;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Only remote files can be downloaded; a live stream has no end.
	 */
	public boolean isDownloadable() {
		return type == Type.URL;
	}

	/**
	 * Two items match when they have the same uri.
	 */
	public boolean matches(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri);
	}

	/**
	 * A shared empty item, for "nothing is playing". It matches no real track.
	 */
	public static AudioItem none() {
		return NONE;
	}

	/**
	 * True when both are null, or when a matches b.
	 */
	public static boolean areEqual(AudioItem a, AudioItem b) {
		if (a == null) {
			return b == null;
		}
		return a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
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
