/*
 * Robolectric tests that drive the playlist service by calling onHandleIntent directly with load,
 * expand, save and cancel intents. A local broadcast receiver records every intent the service
 * sends. handle() runs the main looper after each call so those broadcasts arrive before the test
 * reads the last one. The tests check the broadcast action, the status extra, the status kept in
 * shared preferences and the current playlist. That playlist is static and is also handed to
 * AudioService, so setUp clears it and no test starts from another test's playlist.
 */
package com.calvaro.exo.love.shot;

import static com.calvaro.exo.love.shot.Audioplayer_1587972998_e480ae3fd1_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private Application app;
	private Audioplayer_1587972998_e480ae3fd1_PlaylistManager service;
	/**
	 * Filled in arrival order by the receiver. JUnit makes a fresh instance for each test, so
	 * index 0 is the first broadcast of the running test.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(BROADCAST_PLAYLIST_SAVED);
		filter.addAction(BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Local broadcasts are delivered through the main looper, so nothing reaches this list
		// until the looper is idled.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// Only create() is run, so the service processes no intents on its own here; each test
		// calls onHandleIntent itself.
		service = Robolectric.buildService(Audioplayer_1587972998_e480ae3fd1_PlaylistManager.class).create().get();
		setCurrentPlaylist(null);
	}

	/** Runs the intent as the service's worker thread does, then delivers the broadcasts. */
	private Intent handle(Intent intent)
	{
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Throws if the call sent no broadcast, so every intent handled in these tests must end
		// with at least one broadcast.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static Playlist playlist(String id)
	{
		// Builds a one-track playlist with id as given and title "Mix"; its only track is file
		// "a.mp3", title "A", type "audio".
		return new Playlist.PlaylistExpander(id, "Mix").expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).getPlaylist();
	}

	private Intent expand(String filename)
	{
		// Points the service at the four resource arrays and asks it to save to the given file
		// once the tracks are built.
		return new Intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.audioplayer_1587972998_e480ae3fd1_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.audioplayer_1587972998_e480ae3fd1_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1587972998_e480ae3fd1_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1587972998_e480ae3fd1_track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, filename);
	}

	@Test
	public void storedPlaylistLoadsFresh() throws Exception
	{
		new Playlist.PlaylistLoader(playlist("stored")).save(app, "stored.json");

		Intent loaded = handle(createLoadIntent(app, "stored.json"));

		assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
		assertEquals("stored", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		assertEquals("a.mp3", getCurrentPlaylist().tracks.get(0).file);
		assertEquals("Mix", getCurrentPlaylist().title);
		// The loaded playlist must be the very object passed to AudioService.
		assertSame(getCurrentPlaylist(), AudioService.playlist);
	}

	@Test
	public void loadFailuresNameTheirStatus() throws Exception
	{
		assertEquals(PlaylistStatus.NOT_FOUND.name(), handle(createLoadIntent(app, "absent.json")).getStringExtra(EXTRA_STATUS));

		new Playlist.PlaylistLoader(playlist("old")).save(app, "old.json");
		// Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load is refused as
		// STALE instead of FRESH.
		Thread.sleep(5);
		Intent stale = handle(createLoadIntent(app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
		assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA_STATUS));

		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist\n".getBytes());
		}
		// A file that exists but does not parse reports LOADING in its status extra rather than an
		// error status.
		assertEquals(PlaylistStatus.LOADING.name(), handle(createLoadIntent(app, "broken.json")).getStringExtra(EXTRA_STATUS));

		// An empty filename yields an error broadcast with ERROR_LOADING and leaves no current
		// playlist.
		Intent error = handle(createLoadIntent(app, ""));
		assertEquals(BROADCAST_ERROR, error.getAction());
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), error.getStringExtra(EXTRA_STATUS));
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void expandBuildsTracksFromTheArraysAndSaves() throws Exception
	{
		Playlist original = playlist("album");
		setCurrentPlaylist(original);
		AudioService.onPlaylistLoaded(original);

		// Expanding with save sends EXPANDED first and SAVED last. handle() therefore returns
		// SAVED, while the head of the list holds EXPANDED.
		assertEquals(BROADCAST_PLAYLIST_SAVED, handle(expand("album.json")).getAction());

		assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
		assertEquals("album", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		// After expanding, the playlist holds two tracks, and the second takes its title from the
		// resource arrays.
		assertEquals(2, getCurrentPlaylist().tracks.size());
		assertEquals("Love Shot (Acoustic)", getCurrentPlaylist().tracks.get(1).title);
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		setCurrentPlaylist(null);
		// Clearing the current playlist and reloading from album.json shows that the expanded
		// tracks, with their types, were what got written.
		handle(createLoadIntent(app, "album.json"));
		assertEquals("audio", getCurrentPlaylist().tracks.get(1).type);
	}

	@Test
	public void expandWithoutAPlaylistFails()
	{
		Intent error = handle(expand("none.json"));

		assertEquals(BROADCAST_ERROR, error.getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception
	{
		// With no current playlist, a save reports ERROR_SAVING.
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), handle(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "saved.json")).getStringExtra(EXTRA_STATUS));

		setCurrentPlaylist(playlist("saved"));
		Intent saved = handle(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "saved.json"));

		assertEquals(BROADCAST_PLAYLIST_SAVED, saved.getAction());
		assertEquals("saved.json", saved.getStringExtra(EXTRA_FILENAME));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "saved.json");
		// Reading the file back through a fresh loader shows the saved id survives the round trip.
		assertEquals("saved", new Playlist(loader, app, (byte) 0).id);
	}

	@Test
	public void cancelStopsLoadAndExpand()
	{
		setCurrentPlaylist(playlist("cancelled"));
		// The cancel arrives through onStartCommand before the expand intent is handled.
		service.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), handle(expand("cancelled.json")).getStringExtra(EXTRA_STATUS));
		// A single broadcast means the cancelled expand sent neither EXPANDED nor SAVED. The next
		// load is also cancelled, so one cancel is not used up by the first intent.
		assertEquals(1, broadcasts.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
		assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), handle(createLoadIntent(app, "cancelled.json")).getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void statusQueriesAnswerTheStoredStatus()
	{
		// Each test starts with no stored status, which reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
		handle(createLoadIntent(app, ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
		assertFalse(isLoading(app) || isSaving(app) || isExpanding(app));

		for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING}) {
			// Writes the status straight into the service's preferences file under key STATUS, so
			// the three queries can be tested without running a job.
			app.getSharedPreferences("com.calvaro.exo.love.shot.Audioplayer_1587972998_e480ae3fd1.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", status.name()).commit();
			// Worked through: LOADING gives loading true, saving false, expanding false; SAVING
			// gives false, true, false; EXPANDING answers true to all three.
			assertEquals(status != PlaylistStatus.SAVING, isLoading(app));
			assertEquals(status != PlaylistStatus.LOADING, isSaving(app));
			assertEquals(status == PlaylistStatus.EXPANDING, isExpanding(app));
		}
	}
}
