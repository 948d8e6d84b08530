/*
 * Each request runs on the IntentService worker thread, one at a time, and reports its stages as
 * local broadcasts: DOWNLOADING as the fetch begins, PROGRESS while bytes arrive, then DOWNLOADED
 * or ERROR. result builds each broadcast from the request, and send posts it through
 * LocalBroadcastManager. A file already present without OVERWRITE skips the network and goes
 * straight to DOWNLOADED.
 */
package com.calvaro.exo.love.shot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Its broadcasts carry the request's extras, so the
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of the request come back with the result.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // TO_PATH must be present, because the File constructor throws on a null path.
        File file = new File(intent.getStringExtra("com.calvaro.exo.love.shot.extra.TO_PATH"));
        // Without OVERWRITE a file already at the path counts as downloaded
        if (file.exists() && !intent.getBooleanExtra("com.calvaro.exo.love.shot.extra.OVERWRITE", false))
        {
            send(result(intent, "DOWNLOADED"));
            return;
        }
        // Sent before connecting, so listeners can show the item as downloading while the request
        // waits.
        send(result(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.calvaro.exo.love.shot.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.calvaro.exo.love.shot.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Only 200 counts. A 404 becomes an IOException whose message starts with HTTP 404,
            // and it takes the ERROR path below.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.calvaro.exo.love.shot.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before matching, so text/html; charset=utf-8 is compared as
            // text/html. A missing Content-Type, or no UNACCEPTABLE_MIME_TYPES list, lets any type
            // through.
            if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType.split(";")[0].trim()))
                throw new IOException("Unacceptable MIME type " + mimeType);
            // getContentLength returns -1 when the server sends no length, and PROGRESS then
            // carries -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[16384];
                long progress = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Each PROGRESS updates the notification: at most two a second
                    if (System.currentTimeMillis() - lastProgressTime < 500)
                        continue;
                    // lastProgressTime starts at 0, so the first chunk always sends a PROGRESS,
                    // and a file read in one chunk gets exactly one.
                    lastProgressTime = System.currentTimeMillis();
                    Intent progressIntent = result(intent, "PROGRESS");
                    progressIntent.putExtra("com.calvaro.exo.love.shot.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.calvaro.exo.love.shot.extra.TOTAL_BYTES", total);
                    send(progressIntent);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // Sent after both streams are closed, so the whole file is on disk when listeners hear
            // of it.
            send(result(intent, "DOWNLOADED"));
        }
        catch (IOException e)
        {
            // A partial file would later pass for a downloaded one
            file.delete();
            Intent error = result(intent, "ERROR");
            // ERROR_MESSAGE holds the exception's text, such as the HTTP status line or the
            // unacceptable type, and may be null.
            error.putExtra("com.calvaro.exo.love.shot.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        }
        finally
        {
            // connection is null only if building the URL or opening the connection failed.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Intent result(Intent request, String name)
    {
        // The action is the class prefix plus the stage name, in the default category. putExtras
        // copies every request extra, so a receiver can match each broadcast to its request.
        Intent intent = new Intent("com.calvaro.exo.love.shot.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
