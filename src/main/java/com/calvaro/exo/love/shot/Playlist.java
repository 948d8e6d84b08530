package com.calvaro.exo.love.shot;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is stored in a private file as one line of JSON that holds the
 * time of the save.
 */
public class Playlist
{
	public static class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		public Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public String id;
	public String title;
	public String artist;
	public String artwork;
	public String album;
	public String genre;
	public final List<Track> tracks = new ArrayList<Track>();

	private Playlist()
	{
	}

	/**
	 * The playlist that the loader has read. The context and the flags are not needed to build it.
	 */
	public Playlist(PlaylistLoader loader, Context context, byte flags)
	{
		JSONObject data = loader.data;
		id = data.optString("id", null);
		title = data.optString("title", null);
		artist = data.optString("artist", null);
		artwork = data.optString("artwork", null);
		album = data.optString("album", null);
		genre = data.optString("genre", null);
		JSONArray array = data.optJSONArray("tracks");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject track = array.optJSONObject(i);
			tracks.add(new Track(track.optString("file", null), track.optString("title", null), track.optString("description", null), track.optString("type", null)));
		}
	}

	/**
	 * Loads a playlist from a file, or saves one to a file. The state may be set to CANCELLED
	 * from another thread.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING, RUNNING, COMPLETED, CANCELLED, FAILED
		}

		public volatile LoadState state = LoadState.PENDING;
		public volatile long timestamp;
		private Playlist playlist;
		private JSONObject data;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException; content that is no stored playlist leaves
		 * the state FAILED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				data = new JSONObject(reader.readLine());
				timestamp = data.getLong("timestamp");
				if (!isCancelled()) {
					state = LoadState.COMPLETED;
				}
			} catch (JSONException e) {
				state = LoadState.FAILED;
			} finally {
				reader.close();
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			timestamp = System.currentTimeMillis();
			Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
			try {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
				}
				writer.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title).put("artist", playlist.artist).put("artwork", playlist.artwork).put("album", playlist.album).put("genre", playlist.genre).put("tracks", tracks).toString());
				state = LoadState.COMPLETED;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} finally {
				writer.close();
			}
		}
	}

	/**
	 * Builds a new playlist, with the given id and title, from arrays of track fields. A cancel
	 * stops it between two tracks.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState
		{
			PENDING, RUNNING, COMPLETED, CANCELLED
		}

		public volatile ExpandState state = ExpandState.PENDING;
		public String artist;
		public String artwork;
		public String album;
		public String genre;
		private final Playlist playlist = new Playlist();

		public PlaylistExpander(String id, String title)
		{
			playlist.id = id;
			playlist.title = title;
		}

		public void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (state == ExpandState.PENDING) {
				state = ExpandState.RUNNING;
			}
			playlist.artist = artist;
			playlist.artwork = artwork;
			playlist.album = album;
			playlist.genre = genre;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = ExpandState.COMPLETED;
			}
			return this;
		}

		public Playlist getPlaylist()
		{
			return playlist;
		}
	}
}
