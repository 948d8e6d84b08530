/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the ACTION_
 * constants and records each step as a PlaylistStatus, kept in memory and in SharedPreferences so
 * that readStatus and the isLoading/isSaving/isExpanding checks can poll it from elsewhere. A
 * loaded or expanded playlist is kept in a static field that callers share, and SAVE and EXPAND
 * both work on that field. CANCEL is acted on in onStartCommand on the main thread, setting flags
 * that the worker checks after its load or expansion returns.
 */
package com.calvaro.exo.love.shot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audioplayer_1587972998_e480ae3fd1_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix; the extras below use a different one.
	 */
	public static String getActionPrefix()
	{
		return "com.calvaro.exo.love.shot.Audioplayer_1587972998_e480ae3fd1.PlaylistManager.";
	}

	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.calvaro.exo.love.shot.PlaylistManager" + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvaro.exo.love.shot.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.calvaro.exo.love.shot.PlaylistManager" + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calvaro.exo.love.shot.PlaylistManager" + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvaro.exo.love.shot.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvaro.exo.love.shot.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvaro.exo.love.shot.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.calvaro.exo.love.shot.PlaylistManager" + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.calvaro.exo.love.shot.PlaylistManager" + ".extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * setStatus writes the status name under this key and readStatus reads it back.
	 */
	private static final String STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status, used for EXTRA_STATUS in broadcasts; readStatus sees only
	 * the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1587972998_e480ae3fd1_PlaylistManager()
	{
		super("Audioplayer_1587972998_e480ae3fd1_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (it requires maxAge > 0), so a
	 * saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587972998_e480ae3fd1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * EXPANDING counts as both saving and loading, because an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.calvaro.exo.love.shot.Audioplayer_1587972998_e480ae3fd1.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work that is already running instead of waiting behind it; the CANCEL intent is still
		// queued by super and ignored in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is running a save is not cancelled on destroy; only a pending or running
		// load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets it to
				// 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, so a cancelled load is
					// reported as an error with CANCELLED_LOADING rather than as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist means stale, not found, failed or an IO error; the
						// status set in loadPlaylist carries the reason in EXTRA_STATUS.
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot swap
				// it in the middle of expansion.
				final Playlist processedPlaylist = currentPlaylist;
				if (processedPlaylist != null) {
					final String currentPlaylistId = processedPlaylist.id;
					Playlist expandedPlaylist = null;
					Resources res;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if ((res = getResources()) != null) {
							// The expander takes its id, title and metadata from the current
							// playlist, and the four string arrays are passed to expand as
							// parallel lists.
							expander = new Playlist.PlaylistExpander(processedPlaylist.id, processedPlaylist.title);
							String[] files = res.getStringArray(filesResId);
							String[] fileTitles = res.getStringArray(titlesResId);
							String[] fileDescriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.artist = processedPlaylist.artist;
							expander.artwork = processedPlaylist.artwork;
							expander.album = processedPlaylist.album;
							expander.genre = processedPlaylist.genre;
							expandedPlaylist = expander.expand(files, fileTitles, fileDescriptions, trackTypes).getPlaylist();
						}
					}
					// Checked again after expansion, because a cancel can arrive while expand
					// runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before the broadcast replaces
							// currentPlaylist with it. The save then uses the expanded playlist
							// directly.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null one ends in ERROR_SAVING inside
				// savePlaylist.
				final Playlist processedPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(processedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends FRESH. Example: maxAge 86,400,000 (one day) and
	 * a timestamp two days old give lastTime ≈ 172,800,000 > maxAge, so the status becomes STALE
	 * and null is returned. A timestamp in the future (lastTime < 0) is also stale. A cancelled or
	 * FAILED load returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		long currentTime;
		long lastTime;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
				lastTime = currentTime - loader.timestamp;
				if (maxAge > 0 && (lastTime < 0 || lastTime > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(loader, this, (byte) 0);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Sets SAVING again because the EXPAND path calls this while the status is EXPANDED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees the save loader and, while the status
			// is SAVING, leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory copy used by broadcasts and the persisted copy read by readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current here, as the broadcast is sent, not when loading finishes.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
		// LOADING when the loader failed without an exception.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are added only when known, so receivers can tell a load or save failure
		// from an expansion failure.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.calvaro.exo.love.shot.Audioplayer_1587972998_e480ae3fd1.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}
}
