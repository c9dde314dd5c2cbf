/*
 * Drives the audio cache end to end under Robolectric. Intents reach AudioCacheService and
 * FileDownloader through TestHost, downloads fetch from an HTTP server on the loopback address,
 * and a local-broadcast receiver records each cache broadcast and status. Worker tasks wait in a
 * paused executor and run only when settle runs them, so each test picks when background work
 * happens. Tests that use the screen open Audio73851 offline, so its list comes from the arrays,
 * and go online before acting through its context menu; others set up cached items in the
 * service's map directly.
 */
package com.garvevik.bird.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.garvevik.bird.sounds.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio cache's jobs through AudioCacheService, its helpers and Audio73851. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra name; send and the receiver both add it, e.g. EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.garvevik.bird.sounds.extra.";
    /**
     * Cache intents are this prefix plus "action." plus a name, and broadcasts are this prefix
     * plus "broadcast." plus a name.
     */
    private static final String AUDIO_CACHE = "com.garvevik.bird.sounds.AudioCache.";
    /**
     * The body served for every non-HTML path; downloaded files are compared with it.
     */
    private static final byte[] SOUND = {1, 2, 3, 4};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names in arrival order, with the prefix removed.
     */
    private final List<String> actions = new ArrayList<>();
    /**
     * The STATUS extra of each STATUS_CHANGE broadcast, in order.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Counts the requests the server answered; zero proves a test made no network request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * AsyncTasks wait here until settle runs them.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private ConnectivityManager cm;
    /**
     * The network present at setup, which start restores after opening the screen offline.
     */
    private NetworkInfo online;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        TestHost.reset();
        Audio73851_PlaylistManager.setCurrentPlaylist(null);
        // Each cache file name the tests use is registered with null before the test runs.
        for (String name : new String[] {"audio_cache.dat", "Audio73851_cache.dat", "old.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // AsyncTasks started from here on go to the paused executor instead of running by
        // themselves.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        online = cm.getActiveNetworkInfo();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // HTML paths get a page labelled text/html, and every other path gets the SOUND bytes
            // as audio/mpeg; htmlAnswerIsRefused depends on this split.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : SOUND;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The headers carry the exact body length, so the client sees where the body ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // One filter covers all seven broadcasts the tests look for.
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(AUDIO_CACHE + "broadcast." + a);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts carrying the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Drops the prefix and the 10 characters of "broadcast.", so a
                // ...broadcast.DOWNLOADED intent records "DOWNLOADED".
                String action = i.getAction().substring(AUDIO_CACHE.length() + 10);
                actions.add(action);
                if (action.equals("STATUS_CHANGE")) {
                    statuses.add(i.getStringExtra(EXTRA + "STATUS"));
                }
            }
        }, filter);
        // The service instance the host runs, kept for direct calls and for reading its map.
        service = TestHost.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stopping the server at once and dropping queued tasks keeps this test's work out of the
        // next test.
        server.stop(0);
        tasks.shutdownNow();
    }

    /** Opens the screen offline (the list comes from the arrays) with both services served, then goes online. */
    private ActivityController<Audio73851> start() {
        // Served before the activity is built, so the binds it makes during setup get a service.
        TestHost.serveBindings();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<Audio73851> controller = Robolectric.buildActivity(Audio73851.class).setup();
        // Running the startup intents here means runCache later sees only the test's own starts.
        TestHost.runStartedServices();
        shadowOf(cm).setActiveNetworkInfo(online);
        return controller;
    }

    private static RecyclerView.Adapter<?> adapter(ActivityController<Audio73851> c) {
        return ((RecyclerView) c.get().findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Row items come straight from the adapter, and tests change their uri to point at the local
     * server.
     */
    private static AudioItem item(ActivityController<Audio73851> c, int position) {
        return ((AudioItemAdapter) adapter(c)).getItem(position);
    }

    private static void select(ActivityController<Audio73851> c, int group, int position) {
        // The group id picks the menu action and the item id carries the row position; assertTrue
        // fails when the activity does not handle the selection.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(c.get().onContextItemSelected(item));
    }

    /** Runs what is posted, the worker-thread tasks (AsyncTasks) it starts, and what they post. */
    private void settle() {
        // Idling before and after runAll lets posted work start tasks, and then delivers what
        // those tasks post back to the main thread.
        TestHost.idle();
        tasks.runAll();
        TestHost.idle();
    }

    /** Runs the cache's started services as the host would; returns the actions of the others. */
    private List<String> runCache() {
        List<String> others = new ArrayList<>();
        // Started services run one at a time in start order until none is left; starts made while
        // they run are picked up by the same loop.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            // Only the cache's services and FileDownloader run here; the actions of other starts,
            // such as the player's PLAY, are returned instead.
            if (i.getComponent().getClassName().matches(".*(AudioCache|FileDownloader).*")) {
                TestHost.run(i);
            } else {
                others.add(i.getAction());
            }
            // Idling after each start handles what it posted before the next start is taken.
            TestHost.idle();
        }
        return others;
    }

    private void send(String action, String extra, Object value) {
        // The service is only started, not run: nothing happens until runCache.
        Intent intent = new Intent(AUDIO_CACHE + "action." + action, null, app, AudioCacheService.class);
        // Only Boolean and String values are supported; any other type fails the String cast.
        if (value instanceof Boolean) {
            intent.putExtra(EXTRA + extra, (Boolean) value);
        } else {
            intent.putExtra(EXTRA + extra, (String) value);
        }
        app.startService(intent);
    }

    /** Marks uri downloaded with a file in the cache folder, as a finished download leaves it. */
    private String cached(String uri) throws IOException {
        // Sets the item up the way a finished download leaves it: a path in the cache folder, a
        // file holding SOUND, the stored path, the downloaded flag, then status DOWNLOADED.
        String path = service.cache.createItemPath(uri);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), SOUND);
        service.cache.setItemPath(uri, path);
        service.setItemFlag(uri, true);
        service.setItemStatus(uri, CacheStatus.DOWNLOADED);
        return path;
    }

    private Object notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null once the download notification has been cancelled.
        return shadowOf(nm).getNotification(R.id.audio_download_notification);
    }

    private static String channel(Class<? extends android.app.Service> cls) {
        // Channel of the latest foreground notification that service showed.
        return shadowOf(TestHost.service(cls)).getLastForegroundNotification().getChannelId();
    }

    @Test
    public void downloadAndPlayFromTheListSavesTheCacheAndAutoplays() throws Exception {
        ActivityController<Audio73851> c = start();
        String uri = base + "wren.mp3";
        item(c, 0).uri = uri;
        select(c, 11, 0);
        assertNotNull(notification());
        List<String> others = runCache();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(actions.contains("DOWNLOADED"));
        String path = service.getItemPath(uri);
        assertTrue(path.startsWith(service.getCacheFolder()));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertNull(notification());
        // Read back from disk, so this proves the save happened and not only the change in memory.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat")).isItemDownloaded(uri));
        assertTrue(others.contains("com.garvevik.bird.sounds.audio.action.PLAY"));
    }

    @Test
    public void secondDownloadOfCachedItemIsAlreadyInCache() throws Exception {
        String uri = base + "wren.mp3";
        String path = cached(uri);
        send("DOWNLOAD", "FROM_URI", uri);
        runCache();
        assertTrue(actions.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheStatus.READY, service.cache.getStatus(uri));
        assertTrue(new File(path).exists());
        assertEquals(0, hits.get());
        assertNull(notification());
    }

    @Test
    public void cancelFromTheListCancelsTheQueuedDownload() {
        ActivityController<Audio73851> c = start();
        String uri = base + "wren.mp3";
        item(c, 0).uri = uri;
        // The two menu actions queue two FileDownloader starts, in this order.
        select(c, 12, 0);
        select(c, 13, 0);
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // The host hands each start to onStartCommand at once; the download runs later.
        TestHost.service(FileDownloader.class).onStartCommand(cancel, 0, 2);
        // The download runs only after its cancel was seen, so nothing is fetched and no file is
        // left.
        TestHost.run(download);
        TestHost.idle();
        assertEquals(CacheStatus.CANCELLED, service.cache.getStatus(uri));
        assertEquals(0, hits.get());
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertNull(notification());
    }

    @Test
    public void deleteFromEachMenuAndByIntentRemovesTheFile() throws Exception {
        ActivityController<Audio73851> c = start();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            item(c, i).uri = base + i + ".mp3";
            paths.add(cached(item(c, i).uri));
        }
        select(c, 19, 0);
        select(c, 18, 1);
        send("DELETE", "FROM_URI", item(c, 2).uri);
        runCache();
        // settle also runs worker tasks and posted work before the checks.
        settle();
        for (int i = 0; i < 3; i++) {
            assertFalse(new File(paths.get(i)).exists());
            assertEquals(CacheStatus.READY, service.cache.getStatus(item(c, i).uri));
            assertFalse(service.isItemDownloaded(item(c, i).uri));
        }
        // One DELETED broadcast for each of the three ways of deleting.
        assertEquals(3, actions.stream().filter("DELETED"::equals).count());
    }

    @Test
    public void bindingMergesTheScreensCacheOnceAndTheCacheRoundTrips() throws Exception {
        String uri = base + "wren.mp3";
        // A map with no listener, holding one downloaded item under a bare file name.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setItemPath(uri, "wren.mp3");
        old.setItemFlag(uri, true);
        old.write(app.getFileStreamPath("Audio73851_cache.dat"));
        start();
        settle();
        assertEquals("audio_cache.dat", service.currentKey);
        assertTrue(service.isItemDownloaded(uri));
        assertTrue(AudioCacheService.isNotFound(app, "Audio73851_cache.dat"));
        assertFalse(app.getFileStreamPath("Audio73851_cache.dat").exists());

        // The merge changed the cache, so the first save writes and broadcasts SAVED. remove takes
        // that SAVED out, so the second save, with nothing changed, can be checked for sending
        // none.
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        runCache();
        assertTrue(actions.remove("SAVED"));
        // The saver runs in the foreground on the audio_cache channel.
        assertEquals("audio_cache", channel(AudioCacheSaver.class));
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        runCache();
        assertFalse(actions.contains("SAVED"));

        // Loading the current file gives a new map with the same item and file name, so writing
        // and reading round-trip.
        AudioCacheMap before = service.cache;
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        runCache();
        assertTrue(actions.contains("LOADED"));
        assertNotSame(before, service.cache);
        assertTrue(service.isItemDownloaded(uri));
        assertEquals("wren.mp3", service.getItemFileName(uri));

        // A cache other than the current one loads again each time it is asked for.
        old.write(app.getFileStreamPath("old.dat"));
        // old.dat is registered with null before each load, and getCache is non-null after it, so
        // each load registers a map again.
        for (int i = 0; i < 2; i++) {
            AudioCacheService.registerCache("old.dat", null);
            send("LOAD_CACHE", "FILENAME", "old.dat");
            runCache();
            assertNotNull(AudioCacheService.getCache("old.dat"));
        }
    }

    @Test
    public void downloadForACacheNoLongerCurrentReachesItsFile() throws Exception {
        String uri = base + "wren.mp3";
        service.switchToCache("old.dat", false);
        assertTrue(service.downloadItem(uri));
        service.switchToCache("audio_cache.dat", false);
        runCache();
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("old.dat")).isItemDownloaded(uri));
        assertFalse(service.containsItem(uri));
        assertTrue(actions.contains("DOWNLOADED"));
        assertEquals("audio_cache", channel(AudioCacheUpdater.class));
        assertNull(notification());
    }

    @Test
    public void cacheSyncClearsTheFlagOfAMissingFileAndRedraws() {
        ActivityController<Audio73851> c = start();
        settle();
        String uri = item(c, 0).uri;
        service.cache.setItemPath(uri, "gone.mp3");
        service.setItemFlag(uri, true);
        boolean[] redrawn = {false};
        c.stop().start();
        // The observer is added after the restart but before settle, so the redraw it sees comes
        // from the work settle runs.
        adapter(c).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        settle();
        assertFalse(service.isItemDownloaded(uri));
        assertTrue(redrawn[0]);
    }

    @Test
    public void htmlAnswerIsRefused() {
        String uri = base + "page.html";
        send("DOWNLOAD", "FROM_URI", uri);
        runCache();
        assertEquals(1, hits.get());
        assertEquals(CacheStatus.ERROR, service.cache.getStatus(uri));
        assertTrue(actions.contains("ERROR"));
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertNull(notification());
    }

    @Test
    public void offlineNothingIsQueued() {
        ActivityController<Audio73851> c = start();
        String uri = base + "wren.mp3";
        item(c, 0).uri = uri;
        shadowOf(cm).setActiveNetworkInfo(null);
        select(c, 12, 0);
        assertFalse(service.containsItem(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(notification());
    }

    @Test
    public void pastMaxItemsTheOldestGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
        String first = base + "a.mp3";
        String path = map.createItemPath(first);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), SOUND);
        map.setItemPath(first, path);
        // Adding a second key pushes out the first, and settle runs the file deletion before the
        // checks.
        map.setItemStatus(base + "b.mp3", CacheStatus.QUEUED);
        settle();
        assertFalse(map.containsItem(first));
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList(first + " true"), deleted);
    }
}
