/*
 * Keeps an in-memory AudioCacheMap of audio items for one named cache file and drives downloads,
 * deletions, loads and saves by starting separate services, then reacting to their local
 * broadcasts. Requests arrive through onStartCommand actions or the bound methods. Results come
 * back through four receivers, which update the map, send AudioCache broadcasts to the rest of the
 * app and release a foreground-download counter. Maps pass between this service and its loader and
 * saver through the static cacheMaps registry, keyed by file name. Time stamps decide whether a
 * save is needed, and a save runs when the last download ends and on destroy.
 */
package com.calvaro.exo.love.shot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The LocalBroadcastManager receivers and the lifecycle callbacks both run on the main thread, so
 * the instance fields below are read and written from that one thread.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose save is running, or "" when none is. startSaver refuses a
     * second save of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is running, or "" when idle. startLoad uses it to drop
     * duplicate starts, and the loader receiver uses it to ignore stale CANCELLED, FILE_NOT_FOUND
     * and ERROR results.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Capacity passed to every AudioCacheMap this service builds: in the field initializer, in
     * onCreate and in loadCache.
     */
    static int getMaxCacheSize()
    {
        return 1024;
    }
    /**
     * Set in onCreate. Every receiver registration and every outgoing broadcast in this class goes
     * through it, so the traffic stays within the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Stamped on every item status change and on every accepted load. Compared with
     * lastCompleteTime to detect unsaved changes.
     */
    private long lastRequestTime;
    /**
     * Set to saveStartTime, not to the finish time, when a save reports SAVED.
     */
    private long lastCompleteTime;
    /**
     * Stamped in startSaver just before the saver service starts.
     */
    private long saveStartTime;

    /**
     * Registers or drops a map under a cache file name. A null or empty name is ignored, and a
     * null map removes the entry. The registry is created on first use. startSaver calls this so
     * the saver can find the map by the name it receives.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            // ConcurrentHashMap lets lookups and updates from different threads proceed without
            // extra locking.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }
    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }
    /**
     * Static, so registered maps outlive any one service instance. The map handed to the saver by
     * onDestroy's final save stays reachable here after cacheMap is cleared.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is cacheMap. It stays "" until loadCache sets it, and while
     * it is empty saveCurrent starts no save because startSaver rejects empty names.
     */
    String currentFilename = "";
    /**
     * A load deferred until the running save ends. Each saver outcome starts it and clears it.
     * startLoad and a plain LOADED result also clear it when the name matches.
     */
    private String pendingLoad = "";
    /**
     * URIs of downloads this service tracks. It is created on the first add and set back to null
     * whenever removals leave it empty, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of outstanding foreground requests. Each showForeground adds one, and each completed,
     * cancelled, failed or short-circuited download takes one away, clamped at zero.
     */
    private int activeDownloads;
    /**
     * Every call must be balanced by exactly one decrement, or the notification stays up or goes
     * away early.
     */
    private void showForeground(Notification notification)
    {
        ++activeDownloads;
        // Uses the same id that the PROGRESS handler passes to notify, so progress updates replace
        // this notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Built once and reused, so each progress update only changes the text and the bar of the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Turns the map's delete outcomes into DELETED broadcasts, or into ERROR broadcasts that carry
     * a localized "unable to delete" message naming the file.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        public final void onDeleted(String key, String filename, boolean success)
        {
            if (success)
                broadcastDeleted(key, filename);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };
    /**
     * Built when the instance is constructed, before onCreate runs. onCreate replaces it only when
     * it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
    /**
     * Optional second listener. statusListener forwards each change to it after broadcasting, when
     * it is set.
     */
    private StatusListener listener;
    /**
     * Attached to cacheMap in onCreate and in loadCache, so every status change of the current map
     * passes through here.
     */
    private StatusListener statusListener = new StatusListener()
    {
        /**
         * Fires when the status changes
         *
         * @param file The item identifier
         * @param status The new status
         */
        public final void onStatusChanged(String file, CacheItem.ItemStatus status)
        {
            // This stamp is what makes hasPendingChanges true, so the next saveCurrent writes the
            // file.
            lastRequestTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, so receivers read a string, not the
            // enum.
            intent.putExtra("com.calvaro.exo.love.shot.extra.STATUS", status.name());
            intent.putExtra("com.calvaro.exo.love.shot.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(file, status);
        }
    };
    /**
     * Records "notfound_" plus the name as true in the private preferences file
     * "AudioCacheService"; for "a.cache" the key is "notfound_a.cache". apply writes in the
     * background. A null or empty name writes nothing. It is static and takes a Context because it
     * is called from the inner receiver.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            final String PREFERENCESNAME = "AudioCacheService";
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCESNAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Runs when the last foreground download is released and from onDestroy. It saves under
     * currentFilename only if something changed after the last completed save started.
     */
    private void saveCurrent()
    {
        if (hasPendingChanges())
        {
            startSaver(currentFilename, cacheMap);
        }
    }
    // True when the cache changed after the last completed save
    private boolean hasPendingChanges()
    {
        // Worked case: a save starts at 100, so saveStartTime is 100. A status change at 150
        // stamps lastRequestTime 150. SAVED sets lastCompleteTime to 100, and 150 > 100 keeps
        // changes pending. Had the last change been at 90, 90 > 100 is false and no save follows.
        return lastRequestTime > lastCompleteTime;
    }
    /**
     * The channel id "audio_cache" matches the channel onCreate creates on Android O and later.
     * Ongoing plus only-alert-once keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }
    /**
     * ArraySet holds no duplicates, so adding the same URI from both startDownload and the
     * DOWNLOADING broadcast leaves one entry.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }
    // Drops one foreground request and leaves the foreground state when none is left
    private void releaseForeground()
    {
        --activeDownloads;
        if (activeDownloads <= 0)
        {
            // Clamping keeps a surplus release from leaving a negative count that the next
            // showForeground would only raise back to zero.
            activeDownloads = 0;
            // Saving here, before leaving the foreground state, writes the map once per burst of
            // downloads rather than after each one.
            saveCurrent();
            stopForeground(true);
        }
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityCheck receives the application context here, before startDownload or
        // deleteCachedFile query it.
        ConnectivityCheck.setContext(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. Older versions take the builder's settings
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            // The channel is low importance, hidden on the lock screen, and has no badge, lights
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
        // Re-attached even to a map that already existed, so its changes update lastRequestTime
        // and are rebroadcast.
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // sets the field back to null, so a recreated service registers again.
        if (downloaderReceiver == null)
        {
            // Results of FileDownloader jobs, whether started by startDownload or by anything
            // else. FileDownloaderReceiver filters them with AUDIO_CACHE_FILENAME and cacheMap.
            IntentFilter filter = new IntentFilter("com.calvaro.exo.love.shot.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calvaro.exo.love.shot.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calvaro.exo.love.shot.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calvaro.exo.love.shot.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calvaro.exo.love.shot.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            // Results of the saves started by startSaver.
            IntentFilter filter = new IntentFilter("com.calvaro.exo.love.shot.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calvaro.exo.love.shot.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calvaro.exo.love.shot.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null)
        {
            // Results of the loads started by startLoad.
            IntentFilter filter = new IntentFilter("com.calvaro.exo.love.shot.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calvaro.exo.love.shot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calvaro.exo.love.shot.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calvaro.exo.love.shot.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null)
        {
            // Results of AudioCacheUpdater jobs, which FileDownloaderReceiver starts for downloads
            // that belong to a cache file other than the current one.
            IntentFilter filter = new IntentFilter("com.calvaro.exo.love.shot.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calvaro.exo.love.shot.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calvaro.exo.love.shot.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * Registers the map under the file name before starting the saver, so the saver can fetch it
     * with getCacheMap. It does nothing for a null or empty name, a null map, or a name that is
     * already being saved.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null)
            if (!filename.equals(savingFilename))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra("com.calvaro.exo.love.shot.extra.FILENAME", filename);
                savingFilename = filename;
                // Stamping before the start means any status change during the save is later than
                // saveStartTime and still counts as pending once SAVED arrives.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat.startForegroundService calls startForegroundService on Android O
                // and later and startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
    }
    /**
     * This and the accessors below forward to cacheMap. Each has a fallback because onDestroy sets
     * cacheMap to null.
     */
    public final void setState(String file, CacheItem.ItemStatus status)
    {
        if (cacheMap != null)
            cacheMap.setState(file, status);
    }
    public final void setProgressState(String file, int progress, CacheItem.ItemStatus status)
    {
        if (cacheMap != null)
            cacheMap.setProgressState(file, progress, status);
    }
    public final void setProgress2(String file, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress2(file, progress);
    }
    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String file)
    {
        if (cacheMap != null)
            return cacheMap.getItem(file);
        else
            return CacheItem.empty();
    }
    public final boolean hasItem(String file)
    {
        if (cacheMap != null)
            return cacheMap.hasItem(file);
        else
            return false;
    }
    public final boolean isCached(String file)
    {
        if (cacheMap != null)
            return cacheMap.isCached(file);
        else
            return false;
    }
    /**
     * Returns "" when there is no map; getAlternatePath and getCacheDirectory do the same.
     */
    public final String getFilePath(String file)
    {
        if (cacheMap != null)
            return cacheMap.getFilePath(file);
        else
            return "";
    }
    public final String getAlternatePath(String file)
    {
        if (cacheMap != null)
            return cacheMap.getAlternatePath(file);
        else
            return "";
    }
    public final void setCached(String file, boolean cached)
    {
        if (cacheMap != null)
            cacheMap.setCached(file, cached);
    }
    public final String getCacheDirectory()
    {
        if (cacheMap != null)
            return cacheMap.getCacheDirectory();
        return "";
    }
    /**
     * False for a null URI or when nothing is tracked, so callers need no null checks.
     */
    final boolean isDownloading(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
    /**
     * Applies loader results. A plain LOADED for the current file switches to the loaded map. A
     * MERGE_AND_DELETE result folds another file's map into the current cache and removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        // called when the broadcastManager sent a broadcast matching our filter
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvaro.exo.love.shot.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean loaded = false;
                    // With MERGE_AND_DELETE, not-found and error results are not reported as
                    // failures, and a successful load replaces the current map rather than being
                    // compared with loadingFilename.
                    boolean remove = intent.getBooleanExtra("com.calvaro.exo.love.shot.extra.MERGE_AND_DELETE", false);
                    if (remove)
                    {
                        AudioCacheMap map = null;
                        // A cache from another file has been loaded, take it over
                        if (!filename.equals(currentFilename))
                            map = getCacheMap(filename);
                        // No map is registered for that name, or the name is the current file:
                        // nothing is merged and loaded stays false.
                        if (map != null)
                        {
                            map.deleteListener = mapListener;
                            map.statusListener = statusListener;
                            // Skips the merge when the loaded map is already the current one, or
                            // when no current map exists.
                            if (map != cacheMap && cacheMap != null)
                                map.merge(cacheMap);
                            cacheMap = map;
                            // Re-registered under the current name, so the next save of
                            // currentFilename writes the merged map.
                            putCacheMap(currentFilename, cacheMap);
                            // Delete the file (if it exists)
                            File cacheFile = getFileStreamPath(filename);
                            String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists())
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                {
                                    public final void onResult(boolean success)
                                    {
                                    }
                                }).execute(path);
                            // Records the source file as not found once its content has been taken
                            // over.
                            markNotFound(AudioCacheService.this, filename);
                            // Removing the entry keeps the merged map from staying reachable under
                            // the old name.
                            if (cacheMaps != null)
                                cacheMaps.remove(filename);
                            loaded = true;
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // loadCache fetches the map registered under this name and, when it
                        // differs from cacheMap, calls merge on it with cacheMap before making it
                        // current.
                        loadCache(filename, true);
                        if (filename.equals(pendingLoad))
                            pendingLoad = "";
                        loaded = true;
                    }
                    if (loaded)
                    {
                        // The stamp marks the just-loaded or merged content as unsaved, so the
                        // next saveCurrent writes it.
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // A merge-and-delete result leaves loadingFilename unchanged, so startLoad
                        // still treats that name as in flight.
                        if (!remove)
                            loadingFilename = "";
                    }
                }
            }
            else if ("com.calvaro.exo.love.shot.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
                // Only the load being tracked is reported. Late results for an earlier name are
                // dropped.
                if (filename != null)
                    if (filename.equals(loadingFilename))
                    {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
            }
            else if ("com.calvaro.exo.love.shot.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
                boolean remove = intent.getBooleanExtra("com.calvaro.exo.love.shot.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file only gets recorded, and no error is broadcast.
                if (remove)
                    markNotFound(AudioCacheService.this, filename);
                else
                if (filename != null)
                    if (filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
            }
            else if ("com.calvaro.exo.love.shot.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
                boolean remove = intent.getBooleanExtra("com.calvaro.exo.love.shot.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped silently. Only a plain load of the tracked name
                // reports one.
                if (!remove)
                    if (filename != null)
                        if (filename.equals(loadingFilename))
                        {
                            broadcastError();
                            loadingFilename = "";
                        }
            }
        }
    }
    /**
     * Each outcome for the tracked name clears savingFilename and then starts any deferred load,
     * so a load waiting behind a save runs whether the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        // called when the broadcastManager sent a broadcast matching our filter
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvaro.exo.love.shot.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
                if (filename != null)
                    if (filename.equals(savingFilename))
                {
                    // The save holds what the map had when it started, so only changes made
                    // after that start keep hasPendingChanges true.
                    lastCompleteTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.calvaro.exo.love.shot.extra.FILENAME", filename);
                    // Tells the rest of the app that the cache file is written. Cancelled and
                    // failed saves send CANCELLED and ERROR instead.
                    broadcastManager.sendBroadcast(saved);
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0)
                    {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if ("com.calvaro.exo.love.shot.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
                if (filename != null)
                    if (filename.equals(savingFilename))
                    {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingLoad != null && pendingLoad.length() > 0)
                        {
                            startLoad(pendingLoad);
                            pendingLoad = "";
                        }
                    }
            }
            else if ("com.calvaro.exo.love.shot.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
                if (filename != null)
                    if (filename.equals(savingFilename))
                    {
                        broadcastError();
                        savingFilename = "";
                        if (pendingLoad != null && pendingLoad.length() > 0)
                        {
                            startLoad(pendingLoad);
                            pendingLoad = "";
                        }
                    }
            }
        }
    }
    /**
     * Completes downloads recorded by AudioCacheUpdater on behalf of another cache file. It
     * reports them as downloaded and releases the foreground count only for keys this service
     * still tracks.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        // called when the broadcastManager sent a broadcast matching our filter
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvaro.exo.love.shot.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.calvaro.exo.love.shot.extra.KEY");
                if (key != null)
                    if (key.length() > 0)
                {
                    String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.calvaro.exo.love.shot.extra.AUTOPLAY", false);
                    // Fires the caller's autoplay PendingIntent. If the intent was cancelled, the
                    // exception is dropped and nothing plays.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvaro.exo.love.shot.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // A tracked key is removed from the set and its foreground count released. An
                    // untracked key is still broadcast as downloaded but leaves the count alone.
                    if (isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filename);
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent(); // starts the saver if changes are pending
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, filename);
                }
            }
            else if ("com.calvaro.exo.love.shot.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.calvaro.exo.love.shot.extra.KEY");
                if (key != null)
                    if (key.length() > 0 && isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent(); // starts the saver if changes are pending
                            stopForeground(true);
                        }
                    }
            }
            else if ("com.calvaro.exo.love.shot.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.calvaro.exo.love.shot.extra.KEY");
                if (key != null)
                    if (key.length() > 0 && isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent(); // starts the saver if changes are pending
                            stopForeground(true);
                        }
                    }
            }
        }
    }
    /**
     * Applies FileDownloader results to cacheMap and forwards them as AudioCache broadcasts. A
     * result is accepted when it is tagged with the current cache file or when its URI is an item
     * of cacheMap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // called when the broadcastManager sent a broadcast matching our filter
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = false;
            // isCurrentCache is true only when the broadcast names the cache file currently loaded.
            // Such results are applied even if the URI is not an item of cacheMap.
            if (cacheFilename != null)
                if (cacheFilename.equals(currentFilename))
                    isCurrentCache = true;
            // DOWNLOADING also enters the URI in pendingDownloads, so a download not started here
            // but tagged with the current file gets tracked.
            if ("com.calvaro.exo.love.shot.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                  if (isCurrentCache || cacheMap.hasItem(fromUri))
                {
                    String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloading = new Intent();
                    downloading.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.calvaro.exo.love.shot.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.calvaro.exo.love.shot.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            // A plain if, not else if; the actions differ, so at most one of these two branches
            // runs.
            if ("com.calvaro.exo.love.shot.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FROM_URI");
                if (fromUri != null)
                    if (fromUri.length() > 0)
                        if (isCurrentCache || cacheMap.hasItem(fromUri))
                {
                    String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.TO_PATH");
                    // Sets the cached flag before the state change, so the listener fired by
                    // setState sees an item already marked cached.
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.calvaro.exo.love.shot.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvaro.exo.love.shot.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            // Execute the autoplay
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // Only downloads tracked by this service release the foreground notification
                    boolean hasPending = isCurrentCache || isDownloading(fromUri);
                    // hasPending was computed before this removal; after it, isDownloading would
                    // always be false for this URI.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, filename);
                    if (hasPending)
                    {
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent(); // starts the saver if changes are pending
                            stopForeground(true);
                        }
                    }
                }
                // Runs for every DOWNLOADED result not tagged with the current file, even when the
                // block above also updated an item of the same URI in cacheMap, so the tagged
                // cache file gets its record too.
                if (!isCurrentCache)
                {
                    // We might not be monitoring this file anymore
                    String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.TO_PATH");
                    if (cacheFilename != null && !cacheFilename.isEmpty())
                        if (fromUri != null && !fromUri.isEmpty())
                            if (filename != null && !filename.isEmpty())
                            {
                                // Let the updater mark the item as downloaded in that cache file
                                Intent updater = new Intent(
                                    "com.calvaro.exo.love.shot.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class
                                );
                                // Copies all downloader extras, AUTOPLAY and AUTOPLAY_INTENT
                                // included, then adds the keys that the updater receiver reads
                                // back on SAVED.
                                updater.putExtras(intent.getExtras());
                                updater.putExtra("com.calvaro.exo.love.shot.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                updater.putExtra("com.calvaro.exo.love.shot.extra.KEY", fromUri);
                                updater.putExtra("com.calvaro.exo.love.shot.extra.PATH", filename);
                                // The current map is not touched here; that result returns through
                                // AudioCacheUpdaterReceiver.
                                ContextCompat.startForegroundService(AudioCacheService.this, updater);
                            }
                }
            }
            else
            if ("com.calvaro.exo.love.shot.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FROM_URI");
                if (fromUri != null)
                    if (fromUri.length() > 0)
                        if (isCurrentCache || cacheMap.hasItem(fromUri))
                {
                    // Both counts default to 0 when the extra is missing.
                    long progress = intent.getLongExtra("com.calvaro.exo.love.shot.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.calvaro.exo.love.shot.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.TO_PATH");
                    if (filename != null)
                    {
                        // Keeps only the last path segment, by '/' or else by '\'. For
                        // "/data/cache/a1.mp3" the text becomes "a1.mp3", and a name with neither
                        // separator stays as it is.
                        int lastSlash = filename.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = filename.lastIndexOf('\\');
                        if (lastSlash >= 0)
                            filename = filename.substring(lastSlash + 1);
                    }
                    else
                        filename = "";
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Same id as the foreground notification, so the running notification shows
                    // the progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else
            if ("com.calvaro.exo.love.shot.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FROM_URI");
                if (fromUri != null)
                    if (fromUri.length() > 0)
                        if (isCurrentCache || cacheMap.hasItem(fromUri))
                {
                    // The state becomes CANCELLED for any accepted URI, tracked or not.
                    cacheMap.setState(fromUri, CacheItem.ItemStatus.CANCELLED);
                    // isCurrentCache also releases a count for downloads of the current cache file
                    // that were not recorded as pending. The clamp at zero absorbs any excess.
                    if (isCurrentCache || isDownloading(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent(); // starts the saver if changes are pending
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.calvaro.exo.love.shot.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FROM_URI");
                if (fromUri != null)
                    if (fromUri.length() > 0)
                        if (isCurrentCache || cacheMap.hasItem(fromUri))
                {
                    cacheMap.setState(fromUri, CacheItem.ItemStatus.ERROR);
                    // A non-empty message goes out under the FILE extra. Without one,
                    // broadcastError sends an ERROR with an empty FILE.
                    String errorString = intent.getStringExtra("com.calvaro.exo.love.shot.extra.ERROR_MESSAGE");
                    if (errorString == null || errorString.length() <= 0)
                        broadcastError();
                    else
                    {
                        Intent error = new Intent();
                        error.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.calvaro.exo.love.shot.extra.FILE", errorString);
                        broadcastManager.sendBroadcast(error);
                    }
                    if (isCurrentCache || isDownloading(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent(); // starts the saver if changes are pending
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START only gets the service running, so it stays alive apart from any binding.
        if (action.equals("com.calvaro.exo.love.shot.AudioCache.action.START"))
        {
            // The service is starting, due to a call to startService().
        }
        else
            if (action.equals("com.calvaro.exo.love.shot.AudioCache.action.SAVE_CACHE"))
            {
                // First, read the filename
                String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file. If both are empty,
                // startSaver rejects the empty name and nothing is saved.
                if ((filename == null || filename.length() == 0) && currentFilename != null)
                    if (currentFilename.length() > 0)
                        filename = currentFilename;
                boolean onlyIfChanged = intent.getBooleanExtra("com.calvaro.exo.love.shot.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED true, a save is started only while hasPendingChanges holds;
                // otherwise every SAVE_CACHE request starts one.
                if (!onlyIfChanged || hasPendingChanges())
                    save(filename);
            }
            else
            if (action.equals("com.calvaro.exo.love.shot.AudioCache.action.LOAD_CACHE"))
            {
                // First, read the filename
                String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
                // LOAD_CACHE uses the same fallback. Another file is made current through
                // loadCache, the current one is read again, and startLoad ignores an empty name.
                if ((filename == null || filename.length() == 0) && currentFilename != null)
                    if (currentFilename.length() > 0)
                        filename = currentFilename;
                if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                    loadCache(filename, false);
                else
                    startLoad(filename);
            }
            else
            if (action.equals("com.calvaro.exo.love.shot.AudioCache.action.SET_ITEM"))
            {
                // Nothing to do for this action
            }
            else
            if (action.equals("com.calvaro.exo.love.shot.AudioCache.action.DOWNLOAD"))
            {
                // First, read the source URI
                String fromUri = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FROM_URI");
                // OVERWRITE only decides whether an existing cached file is reused; the downloader
                // itself is always told not to overwrite.
                boolean overwrite = intent.getBooleanExtra("com.calvaro.exo.love.shot.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.calvaro.exo.love.shot.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvaro.exo.love.shot.extra.AUTOPLAY_INTENT"); // Get the pending intent to execute on completion
                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            }
            else
            if (action.equals("com.calvaro.exo.love.shot.AudioCache.action.DELETE"))
            {
                // First, read the source URI
                String fromUri = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FROM_URI");
                // The boolean result is dropped; outcomes reach listeners through DELETED or ERROR
                // broadcasts.
                deleteCachedFile(fromUri);
            }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy()
    {
        // The service is no longer used and is being destroyed
        if (downloaderReceiver != null)
        {
            // Receivers go first, so no result broadcast can change state while teardown runs.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save starts after the saver receiver is gone, so its SAVED result is not
        // handled here. The map stays reachable through the static registry.
        saveCurrent();
        if (cacheMap != null)
        {
            // Detaching the listeners keeps the map, which the static registry may still hold,
            // from calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
    /**
     * Returns true when the URI is already being downloaded, is served from an existing cached
     * file, or has a new download started. It returns false when there is no map, the URI is
     * empty, or the device is offline.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A tracked URI returns before showForeground, so it does not add a second foreground
        // count.
        if (isDownloading(fromUri))
            return true;
        // The foreground count is raised before any check. Every path below either releases it or
        // leaves a pending download whose result will release it.
        showForeground(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Reuse needs both the cached flag and an existing file; a flagged item whose file is
            // gone is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri))
            {
                String cacheFilename = cacheMap.getFilePath(fromUri);
                File file = new File(cacheFilename);
                if (file.exists())
                {
                    cacheMap.setState(fromUri, CacheItem.ItemStatus.READY);
                    broadcastAlreadyCached(fromUri, cacheFilename);
                    releaseForeground();
                    return true;
                }
            }
            // Offline, or no map, or an empty URI, falls through to the release and the false
            // result.
            if (ConnectivityCheck.isOnline())
            {
                cacheMap.setState(fromUri, CacheItem.ItemStatus.QUEUED);
                File dirFile = new File(cacheMap.getCacheDirectory());
                // mkdirs returns false when the directory already exists; the result is not
                // checked.
                dirFile.mkdirs();
                String cacheFilename = cacheMap.createFilename(fromUri);
                // The path is stored in the map first and read back for TO_PATH, so the map and
                // the downloader use the same file name.
                cacheMap.setFilePath(fromUri, cacheFilename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.calvaro.exo.love.shot.extra.FROM_URI", fromUri);
                intent.putExtra("com.calvaro.exo.love.shot.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.calvaro.exo.love.shot.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.calvaro.exo.love.shot.extra.AUTOPLAY", autoplay);
                // Tags the download with the file current now. If another file becomes current
                // before it finishes, DOWNLOADED goes to the updater for this file.
                intent.putExtra("com.calvaro.exo.love.shot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra(
                    "com.calvaro.exo.love.shot.extra.TIMESTAMP",
                    System.currentTimeMillis()
                );
                if (autoplayIntent != null)
                    intent.putExtra("com.calvaro.exo.love.shot.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.calvaro.exo.love.shot.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.calvaro.exo.love.shot.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Tracked only after the start, so its result finds the URI pending and releases
                // the count taken above.
                addPendingDownload(fromUri);
                return true;
            }
        }
        releaseForeground();
        return false;
    }
    /**
     * Makes filename the current cache. A registered map is reused, merged with the current one
     * when merge is true. Otherwise a fresh map is registered and a load is started to fill it.
     */
    final void loadCache(String filename, boolean merge)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            // Create a new cache map
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            // The fresh empty map replaces cacheMap at once, and the loader's LOADED result later
            // swaps in the loaded content through the merge path.
            startLoad(filename);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null)
                if (map != cacheMap)
                {
                    map.merge(cacheMap);
                }
            cacheMap = map;
        }
        // Set in both branches, so the later LOADED result for this name passes the current-file
        // check in the loader receiver.
        currentFilename = filename;
    }
    /**
     * Starts AudioCacheLoader unless the name is null, empty or already loading. A successful
     * start also clears a matching deferred load.
     */
    final void startLoad(String filename)
    {
        if (filename != null)
            if (filename.length() > 0)
                if (!filename.equals(loadingFilename))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.calvaro.exo.love.shot.extra.FILENAME", filename);
                    loadingFilename = filename;
                    startService(intent);
                    if (filename.equals(pendingLoad))
                        pendingLoad = "";
                }
    }
    /**
     * Saves the current map under any name. startSaver registers the map under that name as well.
     */
    final void save(String filename)
    {
        startSaver(filename, cacheMap);
    }
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvaro.exo.love.shot.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvaro.exo.love.shot.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyCached(String fromUri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvaro.exo.love.shot.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvaro.exo.love.shot.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String cacheFile)
    {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvaro.exo.love.shot.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvaro.exo.love.shot.extra.TO_PATH", cacheFile);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra, used when there is no message to send.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvaro.exo.love.shot.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries both the localized message and the item key, so receivers can tell which item
     * failed.
     */
    final void broadcastErrorMessage(String fromUri, String errorString)
    {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvaro.exo.love.shot.extra.ERROR_MESSAGE", errorString);
        intent.putExtra("com.calvaro.exo.love.shot.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.exo.love.shot.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvaro.exo.love.shot.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvaro.exo.love.shot.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Returns true whenever the item is cached while the device is online, even if the path is
     * empty or the file is already gone. It returns false for no map, an empty URI, offline, or an
     * uncached item. Success or failure of the actual deletion arrives later through broadcasts.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (ConnectivityCheck.isOnline())
            {
                if (cacheMap.isCached(fromUri))
                {
                    final String filename = cacheMap.getFilePath(fromUri);
                    if (filename != null && filename.length() > 0)
                    {
                        File file = new File(filename);
                        if (file.exists())
                        {
                            // The callback can run after onDestroy has cleared cacheMap
                            final AudioCacheMap map = cacheMap;
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onResult(boolean success)
                                {
                                    if (success)
                                    {
                                        // On success the item goes back to READY and uncached, so
                                        // a later startDownload fetches it again.
                                        map.setCached(fromUri, false);
                                        map.setState(fromUri, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(fromUri, filename);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(
                                            fromUri,
                                            getString(R.string.unable_to_delete_file, filename)
                                        );
                                    }
                                }
                            }).execute(filename);
                        }
                        else
                        {
                            // If the file doesn't exist set the cached flag to false
                            cacheMap.setCached(fromUri, false);
                            // A missing file is handled at once without a broadcast; only the
                            // map's flags and status change.
                            cacheMap.setState(fromUri, CacheItem.ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean download(String key)
    {
        // AudioCacheControl entry point: no overwrite, no autoplay and no completion intent.
        return startDownload(key, false, false, null);
    }
}
