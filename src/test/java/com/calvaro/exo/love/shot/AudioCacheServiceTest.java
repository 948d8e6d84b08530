/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server. Each test
 * starts the service with action intents or calls it through its binder. runStartedServices then
 * stands in for the system: it drains the queue of started services, runs AudioCacheService
 * through its controller and each IntentService by calling onHandleIntent directly, and idles the
 * main looper so local broadcasts arrive. A receiver collects the cache broadcasts, and for each
 * PROGRESS it records the current download notification. The server and the maps registered with
 * AudioCacheService are static and shared across tests.
 */
package com.calvaro.exo.love.shot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String PREFIX = "com.calvaro.exo.love.shot.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * One server for the whole class, shared by every test.
     */
    private static HttpServer server;

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Notification> progressNotifications = new ArrayList<>();
    private final List<Class<?>> started = new ArrayList<>();
    private int startId;

    /** Serves /audio/NAME as audio/mpeg with the bytes of NAME, /page.html as text/html. */
    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.startsWith("/audio/");
            // The body of /audio/NAME is NAME itself, so /audio/one.mp3 returns the 7 bytes of
            // one.mp3; substring(7) strips /audio/.
            byte[] body = (audio ? path.substring(7) : "<html></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            // /page.html answers 200 as text/html, a non-audio type the download is expected to
            // refuse; every other non-audio path gets 404.
            exchange.sendResponseHeaders(audio || path.equals("/page.html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
    }

    static String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run on the calling thread, so any task the service starts finishes inside the
        // call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // PROGRESS is heard straight from FileDownloader; the other actions are the service's own
        // broadcasts.
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // create runs only onCreate; starts are delivered later by runStartedServices.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Registered after the service's receivers, so it sees the notification a PROGRESS left
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A PROGRESS records the notification posted by then, read from the shadow
                // NotificationManager; every other broadcast is kept for last.
                if (intent.getAction().endsWith("PROGRESS"))
                    progressNotifications.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification));
                else
                    broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // A test that replaces controller destroys the old one itself, so only the current service
        // is destroyed here.
        controller.destroy();
    }

    /** Plays Android's part: runs every service the code starts, and delivers the broadcasts. */
    private void runStartedServices() throws Exception
    {
        // Idling first delivers broadcasts already queued, which may start more services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue is empty, because each handled intent can start another service,
        // such as the saver or the updater.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            started.add(type);
            if (type == AudioCacheService.class) {
                // ++startId gives each start a new id, as the system would.
                controller.withIntent(intent).startCommand(0, ++startId);
            } else {
                // onHandleIntent is called directly, skipping onStartCommand and the worker
                // thread, so the saver's and updater's startForeground does not run here.
                Object started = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
                type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started, intent);
            }
            // Idling after each service lets its broadcasts reach the service's receivers before
            // the next queued start.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent action(String action, String extra, String value)
    {
        return new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action).putExtra(EXTRA + extra, value);
    }

    private void start(Intent intent) throws Exception
    {
        app.startService(intent);
        runStartedServices();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bound()
    {
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private Intent last(String name)
    {
        // Returns the latest broadcast with that action, or null. Earlier ones are kept, so a test
        // clears broadcasts when it needs a fresh view.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name))
                found = intent;
        return found;
    }

    private String download(String name) throws Exception
    {
        // Runs the whole chain and returns the source URI that keys the item.
        start(action("DOWNLOAD", "FROM_URI", url("/audio/" + name)));
        return url("/audio/" + name);
    }

    @Test
    public void downloadCachesTracksAndReportsEachStep() throws Exception
    {
        String first = download("one.mp3");
        String second = download("two.mp3");

        for (String uri : new String[] {first, second}) {
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(uri).status);
            // The server sends the name as the body, so the file for .../two.mp3 must hold the
            // bytes of two.mp3.
            assertArrayEquals(uri.substring(uri.lastIndexOf('/') + 1).getBytes(StandardCharsets.UTF_8),
                    Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        }
        // The extension of the URI's last segment is kept, and the file sits in the cache
        // directory.
        assertTrue(service.getFilePath(first).endsWith(".mp3"));
        assertTrue(service.getFilePath(first).startsWith(service.getCacheDirectory() + "/"));
        assertEquals(second, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getFilePath(second), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertNotNull(last("DOWNLOADING"));
        assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        // Each 7-byte body arrives in one read, and the first chunk always sends a PROGRESS, so
        // two downloads give exactly two.
        assertEquals(2, progressNotifications.size());
        assertEquals(new File(service.getFilePath(second)).getName(), progressNotifications.get(1).extras.getString(Notification.EXTRA_TEXT));

        // A second DOWNLOAD of a cached URI is expected to answer ALREADY_IN_CACHE and leave the
        // status READY.
        start(action("DOWNLOAD", "FROM_URI", first));
        assertEquals(first, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.ItemStatus.READY, service.getItem(first).status);
    }

    @Test
    public void offlineDownloadIsRefused() throws Exception
    {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what ConnectivityCheck.isOnline reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertFalse(service.download(url("/audio/offline.mp3")));
        // The refusal comes before any service is started or any item is created.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(url("/audio/offline.mp3")));
    }

    @Test
    public void failedFetchGivesError() throws Exception
    {
        // page.html is fetched but refused for its type, and missing.mp3 is a 404; neither may
        // leave a file or a DOWNLOADED.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            broadcasts.clear();
            start(action("DOWNLOAD", "FROM_URI", url(path)));
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url(path)).status);
            assertFalse(service.isCached(url(path)));
            assertFalse(new File(service.getFilePath(url(path))).exists());
            assertNotNull(last("ERROR").getStringExtra(EXTRA + "FILE"));
            assertNull(last("DOWNLOADED"));
        }
        // After the loop, the last ERROR belongs to the 404, and its FILE extra is expected to
        // mention the code.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        String uri = download("delete.mp3");
        String path = service.getFilePath(uri);

        // The item's path is read before the delete, so the test can check afterwards that the
        // file is gone.
        start(action("DELETE", "FROM_URI", uri));

        assertEquals(uri, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void boundServiceDownloadsAndAnswers() throws Exception
    {
        AudioCacheService bound = bound();
        String uri = url("/audio/bound.mp3");

        // download only queues the work; runStartedServices carries it out.
        assertTrue(bound.download(uri));
        runStartedServices();

        assertTrue(bound.hasItem(uri));
        assertTrue(bound.isCached(uri));
        // A download stores its file at getAlternatePath, the path createFilename derives from the
        // URI.
        assertEquals(bound.getAlternatePath(uri), bound.getFilePath(uri));
        assertTrue(new File(bound.getFilePath(uri)).exists());
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChanged() throws Exception
    {
        String uri = download("saved.mp3");

        start(action("SAVE_CACHE", "FILENAME", "saved.cache"));
        assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading the file back with the loader's static load checks the stored path without going
        // through the service.
        assertEquals(service.getFilePath(uri), AudioCacheLoader.load(app, "saved.cache").getFilePath(uri));

        started.clear();
        // Nothing changed since the save, so with ONLY_IF_CHANGED the service is expected to start
        // no AudioCacheSaver.
        start(action("SAVE_CACHE", "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(List.of(AudioCacheService.class), started);
    }

    @Test
    public void loadCacheMakesTheFileItemsCurrent() throws Exception
    {
        String uri = download("loaded.mp3");
        String path = service.getFilePath(uri);
        start(action("SAVE_CACHE", "FILENAME", "other.cache"));
        // A new process: no map registered, a new service
        controller.destroy();
        // Clearing the registered map makes the load read the file rather than reuse the map in
        // memory.
        AudioCacheService.putCacheMap("other.cache", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        assertFalse(service.isCached(uri));

        start(action("LOAD_CACHE", "FILENAME", "other.cache"));

        assertEquals("other.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));

        // A missing file is expected to end in an ERROR broadcast.
        bound().loadCache("missing.cache", false);
        runStartedServices();
        assertNotNull(last("ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
    {
        // The download is queued while first.cache is current, then second.cache is loaded before
        // the fetch runs, so the result belongs to a map that is no longer current.
        bound().loadCache("first.cache", false);
        runStartedServices();
        String uri = url("/audio/elsewhere.mp3");
        assertTrue(service.download(uri));
        // Taken off the queue so the fetch runs only after the switch.
        Intent fetch = shadowOf(app).getNextStartedService();
        bound().loadCache("second.cache", false);
        runStartedServices();

        // The held fetch runs now, and its extras still name first.cache.
        app.startService(fetch);
        runStartedServices();

        // The result reaches first.cache through AudioCacheUpdater, and the current map never
        // gains the item.
        assertTrue(started.contains(AudioCacheUpdater.class));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = AudioCacheLoader.load(app, "first.cache");
        assertTrue(first.isCached(uri));
        assertEquals(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"), first.getFilePath(uri));
        assertTrue(new File(first.getFilePath(uri)).exists());
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void cacheMapPastItsSizeDropsTheLeastRecentlyUsedItem() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // maxSize 2, so a third key evicts one item and reports it to the listener.
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, success) -> deleted.add(key + " " + filename + " " + success));
        File a = File.createTempFile("item-a", ".mp3");
        File b = File.createTempFile("item-b", ".mp3");
        map.setFilePath("a", a.getPath());
        map.setCached("a", true);
        map.setFilePath("b", b.getPath());
        map.setCached("b", true);
        // getItem counts as a use, so b becomes the least recently used item.
        map.getItem("a");

        // setState creates c, the size reaches 3, and b is evicted with its file.
        map.setState("c", CacheItem.ItemStatus.QUEUED);

        assertEquals(List.of("b " + b.getPath() + " true"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertTrue(map.hasItem("a") && map.hasItem("c"));
        assertFalse(map.hasItem("b"));
    }

    @Test
    public void cacheMapMergeLetsTheOtherMapsItemsWin()
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setFilePath("shared", "/mine");
        map.setFilePath("own", "/own");
        other.setFilePath("shared", "/theirs");
        other.setCached("added", true);

        // shared takes the other map's path, own stays, and added arrives as a copy.
        map.merge(other);

        assertEquals("/theirs", map.getFilePath("shared"));
        assertEquals("/own", map.getFilePath("own"));
        assertTrue(map.isCached("added"));
    }
}
