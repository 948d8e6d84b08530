/*
 * Tracks, per source URI, a download status, two progress values, whether the file is cached and
 * where it lies, and stores them all as a JSON array. Every setter goes through item, which
 * creates an entry on first touch, so any setter can grow the map and trigger eviction. The
 * access-ordered LinkedHashMap makes each get or put count as a use, so eviction picks the item
 * left untouched longest. Methods that reach items are synchronized on the map, and merge also
 * locks the other map. statusListener hears real status changes, and deleteListener hears evicted
 * files.
 */
package com.calvaro.exo.love.shot;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items keyed by source URI, holding at most maxSize of them: one past that drops the
 * least recently used item and deletes its cached file. A map is stored as one line of JSON.
 */
public class AudioCacheMap
{
    /**
     * Called for an evicted item that was cached with a non-empty path; success is the result of
     * File.delete on that path.
     */
    public interface DeleteListener
    {
        void onDeleted(String key, String filename, boolean success);
    }

    /**
     * With maxSize 0, any key put into it is evicted right after insertion, so it stays empty; a
     * setter on it changes only a detached item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Iteration runs from the least to the most recently used item, and write stores that order.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The third argument true selects access order; 16 and 0.75 are the usual initial capacity
        // and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after each insertion of a new key. With maxSize 2, adding a third key makes
                // size 3, so the eldest entry is removed.
                if (size() <= maxSize)
                    return false;
                CacheItem item = eldest.getValue();
                // A queued, failed or uncached item is dropped without touching the disk.
                if (item.cached && item.filePath.length() > 0)
                {
                    boolean success = new File(item.filePath).delete();
                    // The outer field is read at each eviction, so a listener assigned after
                    // construction is still told.
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.filePath, success);
                }
                // The entry is removed even when its file could not be deleted.
                return true;
            }
        };
    }

    // The item for key, created when it is missing
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            // Putting a new key can evict the eldest entry, so even a setter on an unrelated key
            // may delete another item's file.
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setState(String key, CacheItem.ItemStatus status)
    {
        CacheItem item = item(key);
        // Setting the same status again does nothing, so the listener hears only changes.
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.ItemStatus status)
    {
        // Progress is stored before the status changes, so a listener reacting to the change
        // already finds the new progress in the item.
        item(key).progress = progress;
        setState(key, status);
    }

    public synchronized void setProgress2(String key, int progress)
    {
        item(key).progress2 = progress;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    public synchronized void setFilePath(String key, String filePath)
    {
        item(key).filePath = filePath;
    }

    public synchronized CacheItem getItem(String key)
    {
        // A missing key yields a fresh default item and adds nothing, unlike the setters. Finding
        // a key still counts as a use and moves the item to the most recent end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key)
    {
        // containsKey is not a use, so checking does not change which item is evicted next.
        return items.containsKey(key);
    }

    public boolean isCached(String key)
    {
        return getItem(key).cached;
    }

    public String getFilePath(String key)
    {
        return getItem(key).filePath;
    }

    public String getAlternatePath(String key)
    {
        // The path a download of key would get, whether or not key is in the map.
        return createFilename(key);
    }

    /**
     * The app's own folder on external storage, which it may write without a Context.
     */
    public String getCacheDirectory()
    {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.calvaro.exo.love.shot/files/audio_cache";
    }

    /**
     * A file in the cache directory named for the URI, keeping the extension of its last segment.
     */
    public String createFilename(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot);
        // nameUUIDFromBytes is name-based, so the same URI always gives the same file name.
        return getCacheDirectory() + "/" + UUID.nameUUIDFromBytes(uri.getBytes(UTF_8)) + extension;
    }

    /**
     * Adds copies of the other map's items; where both hold a key, the other's item wins.
     */
    public synchronized void merge(AudioCacheMap other)
    {
        // Holding other's lock keeps its items from changing while they are copied.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                CacheItem from = entry.getValue();
                // Each item is copied, so after a merge the maps do not share CacheItem objects.
                // New keys can push this map past its size and evict its own eldest items.
                CacheItem item = new CacheItem();
                item.status = from.status;
                item.progress = from.progress;
                item.progress2 = from.progress2;
                item.cached = from.cached;
                item.filePath = from.filePath;
                // For a key already present, put replaces the item and counts as a use.
                items.put(entry.getKey(), item);
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            // Written least recent first, so read puts the items back in the same use order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("progress2", item.progress2)
                    .put("cached", item.cached)
                    .put("path", item.filePath));
            }
        }
        catch (JSONException e)
        {
            // JSON errors are rethrown as IOException so callers handle a single failure type.
            throw new IOException(e);
        }
        Writer writer = new OutputStreamWriter(out, UTF_8);
        writer.write(array.toString());
        // The writer is flushed but not closed, so the stream stays open for the caller, who
        // closes it.
        writer.flush();
    }

    /**
     * Adds the items that write stored in the stream.
     */
    public synchronized void read(InputStream in) throws IOException
    {
        try
        {
            // Only the first line is parsed, matching the single line that write produces.
            JSONArray array = new JSONArray(new BufferedReader(new InputStreamReader(in, UTF_8)).readLine());
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // not wrapped in IOException here.
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.progress2 = object.getInt("progress2");
                item.cached = object.getBoolean("cached");
                item.filePath = object.getString("path");
                // Items are added to the ones already held: a repeated key is overwritten, and
                // past maxSize the eldest are evicted with their files.
                items.put(object.getString("key"), item);
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }
}
