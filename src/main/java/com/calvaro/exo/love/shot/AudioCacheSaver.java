/*
 * Persists a registered cache map on a worker thread while the service runs in the foreground.
 * onStartCommand enters the foreground before handing the intent to IntentService. onHandleIntent
 * then looks up the map for FILENAME in AudioCacheService, writes it through save, leaves the
 * foreground and broadcasts SAVED or ERROR with the filename. save and startForeground are static
 * so AudioCacheUpdater can reuse them.
 */
package com.calvaro.exo.love.shot;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that private file.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the saver and the updater each enter the foreground
     * under a notification on the "audio_cache" channel.
     */
    static void startForeground(Service service)
    {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            map.write(out);
        }
        finally
        {
            // Closed even when write throws, so the file handle is not leaked.
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs at once on every start, because a service started with startForegroundService must
        // call startForeground promptly.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.calvaro.exo.love.shot.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays when no map is registered under the name and when writing fails.
        String result = "ERROR";
        try
        {
            if (map != null)
            {
                save(this, filename, map);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
        }
        // true also removes the notification.
        stopForeground(true);
        Intent reply = new Intent("com.calvaro.exo.love.shot.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's reply, this one carries only FILENAME, not the request's other
        // extras.
        reply.putExtra("com.calvaro.exo.love.shot.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
