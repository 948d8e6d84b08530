package com.calvaro.exo.love.shot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records KEY as cached at PATH in the map of AUDIO_CACHE_FILENAME, which
 * is no longer the service's current one, and saves that map to its file.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calvaro.exo.love.shot.extra.KEY");
        String result = "SAVED";
        try
        {
            // The registered map, else the one stored in its file, else a new one
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.calvaro.exo.love.shot.extra.PATH"));
            map.setCached(key, true);
            AudioCacheSaver.save(this, filename, map);
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        stopForeground(true);
        // The reply carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as they were given
        Intent reply = new Intent("com.calvaro.exo.love.shot.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
