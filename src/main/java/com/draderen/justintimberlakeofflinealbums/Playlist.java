/*
 * Holds an album's playlist in memory and moves it to and from a private JSON file. PlaylistLoader
 * reads a file in two steps, readHeader then readPlaylist, and writes one with writePlaylist;
 * PlaylistExpander builds a playlist from parallel arrays of files, titles, descriptions and
 * types. FIELDS, metadata() and setMetadata list the ten fields in the same order, because values
 * are matched by index. Both helpers use LoadState, and another thread can cancel them through a
 * volatile state that is checked per track.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its id, name, metadata and tracks. A playlist file is one JSON object with
 * the time it was written, the metadata fields and the tracks.
 */
public class Playlist {
	static final String[]	FIELDS	= {"description", "author", "genre", "artwork", "album", "artist",
			"category", "language", "version", "created"};

	public final String	id;
	public final String	name;
	public String	description, author, genre, artwork, album, artist, category, language, version, created;
	public final List<AudioItem>	items	= new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Reads a whole UTF-8 file, as the playlist and cache files are read. */
	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Stops when read returns -1 or 0. All bytes are collected before decoding, so a UTF-8
		// character split across two buffers still decodes whole.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	String[] metadata() {
		return new String[] {description, author, genre, artwork, album, artist, category, language, version, created};
	}

	void setMetadata(String[] values) {
		description = values[0];
		author = values[1];
		genre = values[2];
		artwork = values[3];
		album = values[4];
		artist = values[5];
		category = values[6];
		language = values[7];
		version = values[8];
		created = values[9];
	}

	/**
	 * Reads a playlist file (readHeader, then readPlaylist) or writes one (writePlaylist). Setting
	 * state to CANCELLED from another thread stops it between two tracks.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Volatile so a CANCELLED set by another thread is seen inside the track loops.
		 */
		public volatile LoadState	state	= LoadState.PENDING;
		public long	timestamp;
		private Playlist	playlist;
		private JSONArray	tracks;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void readHeader(Context context, String filename) throws IOException {
			// Only PENDING moves to RUNNING, so a state set to CANCELLED before the call stays
			// CANCELLED.
			if (isPending()) {
				state = LoadState.RUNNING;
			}
			try (InputStream in = context.openFileInput(filename)) {
				JSONObject json = new JSONObject(readText(in));
				timestamp = json.getLong("timestamp");
				playlist = new Playlist(json.getString("id"), json.getString("name"));
				String[] values = new String[FIELDS.length];
				for (int i = 0; i < FIELDS.length; i++) {
					// The null fallback keeps absent fields null rather than empty.
					values[i] = json.optString(FIELDS[i], null);
				}
				playlist.setMetadata(values);
				tracks = json.getJSONArray("items");
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Malformed playlist file " + filename, e);
			}
		}

		/**
		 * Needs readHeader to have run first, since it fills tracks and playlist. Cancellation
		 * returns null and leaves state CANCELLED, with the items added so far kept in the
		 * playlist object.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				for (int i = 0; i < tracks.length(); i++) {
					if (isCancelled()) {
						return null;
					}
					JSONObject track = tracks.getJSONObject(i);
					playlist.items.add(new AudioItem(track.getString("title"), track.getString("path"),
							track.optString("description", null), track.optString("type", null)));
				}
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Malformed playlist track", e);
			}
			state = LoadState.FINISHED;
			return playlist;
		}

		public void writePlaylist(Context context, String filename) throws IOException {
			if (isPending()) {
				state = LoadState.RUNNING;
			}
			try {
				JSONObject json = new JSONObject();
				// The write time becomes the timestamp that readHeader later loads into the
				// loader.
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				String[] values = playlist.metadata();
				for (int i = 0; i < FIELDS.length; i++) {
					// putOpt skips null values, so an unset field is absent from the file and
					// reads back as null.
					json.putOpt(FIELDS[i], values[i]);
				}
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					if (isCancelled()) {
						// Cancelling throws before the file is opened, so an existing file is left
						// untouched.
						throw new InterruptedIOException("Writing " + filename + " was cancelled");
					}
					array.put(new JSONObject().put("title", item.title).put("path", item.path)
							.putOpt("description", item.description).putOpt("type", item.type));
				}
				json.put("items", array);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoadState.FINISHED;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}
	}

	/**
	 * Builds a playlist with the given id, name and metadata from an album's track arrays.
	 */
	public static class PlaylistExpander {
		public String	description, author, genre, artwork, album, artist, category, language, version, created;
		private final Playlist	playlist;
		private volatile PlaylistLoader.LoadState	state	= PlaylistLoader.LoadState.PENDING;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/**
		 * Arrays are matched by index against files. A shorter titles array falls back to the file
		 * name, and shorter descriptions or types fall back to null: files {a,b} with titles {A}
		 * gives titles A and b. Each call appends.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == PlaylistLoader.LoadState.PENDING) {
				state = PlaylistLoader.LoadState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.items.add(new AudioItem(i < titles.length ? titles[i] : files[i], files[i],
						i < descriptions.length ? descriptions[i] : null, i < types.length ? types[i] : null));
			}
			return this;
		}

		/**
		 * Metadata is copied from the public fields here, so they must be set before build.
		 * Returns null once cancelled.
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			playlist.setMetadata(new String[] {description, author, genre, artwork, album, artist, category,
					language, version, created});
			state = PlaylistLoader.LoadState.FINISHED;
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}
	}
}
