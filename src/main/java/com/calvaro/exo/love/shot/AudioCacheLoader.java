/*
 * Loads a stored cache map on an IntentService worker thread and answers with a local broadcast.
 * onHandleIntent hands the FILENAME extra to load, which opens the app-private file, fills a map
 * sized by the service's maximum through AudioCacheMap.read, and closes the stream even when
 * reading fails. The filled map goes to AudioCacheService.putCacheMap. The outcome is LOADED,
 * FILE_NOT_FOUND or ERROR, and it becomes the last part of the reply's action.
 */
package com.calvaro.exo.love.shot;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Static so AudioCacheUpdater can read a file without a running loader. The map has no delete
     * listener, and a file holding more items than the maximum evicts the oldest as they are read,
     * deleting their cached files without notice.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        InputStream in = context.openFileInput(filename);
        try
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            map.read(in);
            return map;
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
        String result;
        try
        {
            AudioCacheService.putCacheMap(filename, load(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        // The reply carries FILENAME and MERGE_AND_DELETE as they were given
        Intent reply = new Intent("com.calvaro.exo.love.shot.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
