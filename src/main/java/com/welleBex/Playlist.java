package com.welleBex;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An ordered list of tracks with a current index (-1 when no track is current), the play modes
 * and the metadata that a PlaylistExpander or a PlaylistLoader gives it.
 */
public class Playlist {

	public enum ExpandMode { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum MoveReason { MANUAL, COMPLETION }

	public String id;
	public String name;
	public String title;
	public String description;
	public String creator;
	public String version;
	/**
	 * The asset folder of the asset tracks: the part of the id before its last "/", or "".
	 */
	public String folder;
	public AudioService.State playerState = AudioService.State.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	/**
	 * True when one of the tracks is remote (url or stream), so the playlist goes through a
	 * playlist manager instead of being built at once.
	 */
	public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
		Resources res = c.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		for (int i = 0; i < files.length && i < types.length; i++) {
			if (AudioItem.Type.fromString(types[i]) != AudioItem.Type.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * No item carries a rating anywhere in this app, so there is nothing to apply.
	 */
	public static void applyRatings() {
	}

	/**
	 * The same id and the same set of uris, in any order.
	 */
	public boolean matches(Playlist p) {
		return p != null && TextUtils.equals(id, p.id) && uriSet().equals(p.uriSet());
	}

	public boolean sameAs(Playlist p) {
		return this == p;
	}

	/**
	 * The same uris in the same order.
	 */
	public boolean hasSameOrder(Playlist p) {
		if (p == null || p.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!TextUtils.equals(getUri(i), p.getUri(i))) {
				return false;
			}
		}
		return true;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public String getUri(int i) {
		AudioItem item = getItem(i);
		return (item != null) ? item.uri : null;
	}

	public boolean isCurrentIndex(int i) {
		return isValidIndex(i) && i == currentIndex;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	/**
	 * Wraps from the first track (or from no current track) to the last one.
	 */
	public void movePrevious() {
		if (items.isEmpty()) {
			return;
		}
		currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
	}

	/**
	 * Wraps from the last track to the first for either reason; on completion the service decides
	 * by the repeat mode whether to play on.
	 */
	public void moveNext(MoveReason reason) {
		if (items.isEmpty()) {
			return;
		}
		currentIndex = (currentIndex + 1) % items.size();
	}

	/**
	 * Puts the tracks in random order. The current item stays current; its index follows it.
	 */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * The index of this very item (AudioItem does not override equals), or -1.
	 */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public int size() {
		return items.size();
	}

	private Set<String> uriSet() {
		Set<String> uris = new HashSet<>();
		for (AudioItem item : items) {
			uris.add(item.uri);
		}
		return uris;
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files folder. The state is
	 * written from other threads: a CANCELLED state set there is kept.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file was saved, from the file after load() and the clock after save().
		 */
		public long savedTimeMillis;
		/**
		 * The playlist to save, or the one load() read.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, an unreadable or malformed
		 * one IOException; both leave the state FAILED. A loader already cancelled reads nothing.
		 */
		public void load(Context context, String filename) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				FileInputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.creator = json.optString("creator", null);
				p.version = json.optString("version", null);
				p.folder = json.optString("folder", null);
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
							o.optString("uri", null), AudioItem.Type.fromString(o.optString("type", null)));
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					p.items.add(item);
				}
				p.currentIndex = json.getInt("currentIndex");
				savedTimeMillis = json.getLong("savedTimeMillis");
				playlist = p;
			} catch (IOException e) {
				fail();
				throw e;
			} catch (JSONException e) {
				fail();
				throw new IOException(e);
			}
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.DONE;
			}
		}

		/**
		 * The playlist that load() read, or null when none was read.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time. The file
		 * name may not contain a "/".
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				Playlist p = playlist;
				savedTimeMillis = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("savedTimeMillis", savedTimeMillis);
				json.put("id", p.id);
				json.put("name", p.name);
				json.put("title", p.title);
				json.put("description", p.description);
				json.put("creator", p.creator);
				json.put("version", p.version);
				json.put("folder", p.folder);
				json.put("repeatMode", p.repeatMode.name());
				json.put("shuffleMode", p.shuffleMode.name());
				json.put("currentIndex", p.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : p.items) {
					JSONObject o = new JSONObject();
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("uri", item.uri);
					o.put("album", item.album);
					o.put("artist", item.artist);
					o.put("year", item.year);
					o.put("type", item.type.name().toLowerCase(Locale.ROOT));
					array.put(o);
				}
				json.put("items", array);
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException e) {
				fail();
				throw e;
			} catch (JSONException e) {
				fail();
				throw new IOException(e);
			}
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.DONE;
			}
		}

		private void fail() {
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.FAILED;
			}
		}
	}

	/**
	 * Builds a Playlist from the parallel track arrays. It can be cancelled from another thread,
	 * and expand() then stops early.
	 */
	public static class PlaylistExpander {

		/**
		 * For an expander made from a Context, this is the playlist id.
		 */
		public String jsonFileName;
		public ExpandMode expandMode;
		public ShuffleMode defaultShuffleMode;
		public RepeatMode defaultRepeatMode;
		public String ownerClassName;
		public String title;
		public String description;
		public String creator;
		public String version;

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Reads the four string arrays and expands them.
		 */
		public PlaylistExpander addResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId),
					res.getStringArray(typesResId));
		}

		/**
		 * Adds one AudioItem for each file; a missing title or description is "", a missing type
		 * asset.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
			started = true;
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(at(titles, i), at(descs, i), files[i], AudioItem.Type.fromString(at(types, i))));
			}
			running = false;
			return this;
		}

		/**
		 * No track is current in the new playlist.
		 */
		public Playlist build() {
			Playlist p = new Playlist();
			p.id = (id != null) ? id : jsonFileName;
			p.name = name;
			p.title = title;
			p.description = description;
			p.creator = creator;
			p.version = version;
			int slash = (p.id != null) ? p.id.lastIndexOf('/') : -1;
			p.folder = (slash >= 0) ? p.id.substring(0, slash) : "";
			if (defaultShuffleMode != null) {
				p.shuffleMode = defaultShuffleMode;
			}
			if (defaultRepeatMode != null) {
				p.repeatMode = defaultRepeatMode;
			}
			p.items.addAll(items);
			return p;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}

		private static String at(String[] array, int i) {
			return (i < array.length) ? array[i] : "";
		}
	}
}
