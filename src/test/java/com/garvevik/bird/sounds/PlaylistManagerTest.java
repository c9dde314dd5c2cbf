/*
 * Calls Audio73851_PlaylistManager's request handler directly and checks two results of each
 * request: the one local broadcast it sends and the status it records, read back with readStatus.
 * The service is created in setUp but never started. So onHandleIntent runs on the test thread,
 * and idling the main looper delivers the broadcast to a receiver that collects it. Tests cover
 * LOAD with missing, fresh, stale, unnamed and malformed files, EXPAND from the track resource
 * arrays with and without saving, SAVE, and CANCEL during a load or an expansion. The last two
 * tests check Playlist navigation under each repeat mode and AudioItem parceling and comparison.
 */
package com.garvevik.bird.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix; extras use a different one, MANAGER_EXTRA.
     */
    private static final String MANAGER = "com.garvevik.bird.sounds.Audio73851.PlaylistManager.";
    private static final String MANAGER_EXTRA = "com.garvevik.bird.sounds.PlaylistManager.extra.";
    private static final String EXTRA = "com.garvevik.bird.sounds.extra.";
    private static final String FILE = "Audio73851_playlist.json";
    private static final String KEY = "Audio73851/playlist_0";

    /**
     * Every broadcast the receiver sees, in order; run() clears it before each request.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private Application app;
    private Audio73851_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.reset();
        Audio73851_PlaylistManager.setCurrentPlaylist(null);
        // Created but not started, so no worker thread runs requests and each test drives
        // onHandleIntent itself.
        manager = Robolectric.buildService(Audio73851_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // The filter lists the five broadcasts the manager sends in these tests.
            filter.addAction(MANAGER + "broadcast." + b);
        }
        // The filter has the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistered so this receiver does not collect broadcasts in the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * The same list EXPAND builds from the four track arrays, under KEY with ALL_TRACKS, used to
     * compare items and to save test files.
     */
    private Playlist built() {
        Playlist.Builder b = new Playlist.Builder(app);
        b.key = KEY;
        b.source = Playlist.Builder.Source.RESOURCE_ARRAYS;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        b.setTracks(app.getResources().getStringArray(R.array.Audio73851_track_files),
                app.getResources().getStringArray(R.array.Audio73851_track_titles),
                app.getResources().getStringArray(R.array.Audio73851_track_descriptions),
                app.getResources().getStringArray(R.array.Audio73851_track_types));
        return b.build();
    }

    private static Intent request(String action, String filename) {
        return new Intent(MANAGER + "action." + action).putExtra(MANAGER_EXTRA + "FILENAME", filename);
    }

    /**
     * The save flag decides whether a SAVED broadcast and a file follow the EXPANDED one.
     */
    private static Intent expand(boolean save) {
        return request("EXPAND", FILE)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio73851_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio73851_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio73851_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio73851_track_types)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** Runs the request as the service's worker would, and returns the one broadcast it sent. */
    private Intent run(Intent request) {
        got.clear();
        manager.onHandleIntent(request);
        // Local broadcasts are delivered on the main looper, so it must idle before got is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Every request here must send exactly one broadcast; the saving expansion sends two and
        // so bypasses this helper.
        assertEquals(1, got.size());
        return got.get(0);
    }

    private PlaylistStatus status() {
        return Audio73851_PlaylistManager.readStatus(app);
    }

    private static void assertBroadcast(String name, Intent broadcast) {
        assertEquals(MANAGER + "broadcast." + name, broadcast.getAction());
    }

    @Test
    public void loadReportsFreshStaleMissingAndNameless() throws Exception {
        // No file yet: the status is NOT_FOUND and the broadcast is NOT_LOADED, not ERROR.
        Intent b = run(request("LOAD", FILE));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertBroadcast("PLAYLIST_NOT_LOADED", b);

        Playlist saved = built();
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        b = run(request("LOAD", FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        assertBroadcast("PLAYLIST_LOADED", b);
        assertEquals(KEY, b.getStringExtra(MANAGER_EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio73851_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The loaded list passes isSameAs against the saved one yet does not compare equal to it.
        assertTrue(loaded.isSameAs(saved));
        assertNotEquals(saved, loaded);

        // Sleeping 20 ms makes the file older than the 5 ms maximum age, so the load reports STALE
        // and names it in the STATUS extra.
        Thread.sleep(20);
        b = run(request("LOAD", FILE).putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(PlaylistStatus.STALE, status());
        assertBroadcast("PLAYLIST_NOT_LOADED", b);
        assertEquals("STALE", b.getStringExtra(MANAGER_EXTRA + "STATUS"));

        // An empty file name is a load error and sends ERROR.
        b = run(request("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertBroadcast("ERROR", b);
    }

    @Test
    public void malformedFileIsALoadError() throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Truncated JSON gives ERROR_LOADING, but unlike the empty name it sends NOT_LOADED.
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        Intent b = run(request("LOAD", FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertBroadcast("PLAYLIST_NOT_LOADED", b);
    }

    @Test
    public void expandBuildsFromTheArraysUnderTheOldIdAndSaves() {
        Playlist.Builder b = new Playlist.Builder(app);
        b.key = KEY;
        // The current list is empty but carries KEY, the id the expansion keeps.
        Audio73851_PlaylistManager.setCurrentPlaylist(b.build());
        // A player waiting for track 2 of this list gets the expanded list, which has that track.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The player asks for track 2 of KEY and gets a pending LOAD intent for when the list is
        // missing.
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(EXTRA + "PLAYLIST_ID", KEY).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                        Audio73851_PlaylistManager.createLoadIntent(app, FILE), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Intent broadcast = run(expand(false));
        assertEquals(PlaylistStatus.EXPANDED, status());
        // After the expansion the waiting player holds the expanded list at index 2.
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertBroadcast("PLAYLIST_EXPANDED", broadcast);
        assertEquals(KEY, broadcast.getStringExtra(MANAGER_EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio73851_PlaylistManager.getCurrentPlaylist();
        assertEquals(built().items, expanded.items);
        assertEquals("", expanded.assetFolder);
        // With save off, no file is written.
        assertFalse(app.getFileStreamPath(FILE).exists());

        got.clear();
        // Called directly because this request sends two broadcasts, EXPANDED and then SAVED.
        manager.onHandleIntent(expand(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.SAVED, status());
        assertBroadcast("PLAYLIST_EXPANDED", got.get(0));
        assertBroadcast("PLAYLIST_SAVED", got.get(1));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // With no current list there is nothing to expand under, so the request fails with
        // ERROR_EXPANDING.
        Audio73851_PlaylistManager.setCurrentPlaylist(null);
        broadcast = run(expand(true));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", broadcast.getStringExtra(MANAGER_EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = built();
        Audio73851_PlaylistManager.setCurrentPlaylist(playlist);
        Intent b = run(request("SAVE", FILE));
        assertEquals(PlaylistStatus.SAVED, status());
        assertBroadcast("PLAYLIST_SAVED", b);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reading the file back and building a Playlist from it yields the same items that were
        // saved.
        loader.load(app, FILE);
        assertEquals(playlist.items, new Playlist(loader, app).items);

        // An empty file name fails with ERROR_SAVING and sends ERROR; with no current list, saving
        // fails the same way.
        b = run(request("SAVE", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertBroadcast("ERROR", b);
        Audio73851_PlaylistManager.setCurrentPlaylist(null);
        run(request("SAVE", FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // A named pipe holds the load at its open until the test writes, after the CANCEL.
        File pipe = app.getFileStreamPath(FILE);
        pipe.getParentFile().mkdirs();
        // Opening a FIFO for reading blocks until a writer opens it; this needs mkfifo on the host
        // and checks it exits with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        got.clear();
        Thread worker = new Thread(() -> manager.onHandleIntent(request("LOAD", FILE)));
        worker.start();
        // Polls up to 500 times, 10 ms apart, until the worker's stack shows PlaylistLoader.load,
        // so CANCEL arrives while the load is blocked.
        for (int i = 0; i < 500 && !Arrays.toString(worker.getStackTrace()).contains("PlaylistLoader.load"); i++) {
            Thread.sleep(10);
        }
        // Sent through onStartCommand on the test thread, so it acts while the worker is busy in
        // onHandleIntent.
        manager.onStartCommand(request("CANCEL", null), 0, 2);
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write("{}".getBytes("UTF-8"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A daemon thread, so a writer stuck on open cannot keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        // Waits at most 5 s; the worker must have finished once the pipe was written.
        worker.join(5000);
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(MANAGER_EXTRA + "STATUS"));
        // A cancelled load installs no playlist.
        assertNull(Audio73851_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsAnExpansion() {
        Audio73851_PlaylistManager.setCurrentPlaylist(built());
        // CANCEL before the request: the expansion that follows reports CANCELLED_EXPANDING, and
        // its broadcast still carries KEY.
        manager.onStartCommand(request("CANCEL", null), 0, 2);
        Intent b = run(expand(true));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(KEY, b.getStringExtra(MANAGER_EXTRA + "PLAYLIST_ID"));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(KEY, 0);
        // Cancelled before any entries are set, so build() returns null.
        expander.cancel();
        assertNull(expander.setEntries(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""},
                new String[] {"file"}).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = built();
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Index 3 is the last of the four tracks.
        p.setCurrentIndex(3);
        // Under OFF a completed last track does not advance, and previous at the first track does
        // not move.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(3, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS both ends wrap: previous from 0 goes to 3, and next from 3 goes to 0.
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completed track stays at 0, while a manual next still moves to 1.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcelAndComparesByValue() {
        // A live-stream item with a null description, to check that null survives the parcel.
        AudioItem item = new AudioItem("https://example.org/live", "Dawn", null,
                AudioItem.Type.fromString("stream"));
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
        assertTrue(copy.type.isLiveStream());
        // The round trip keeps the item equal, and a live stream is not downloadable.
        assertFalse(copy.isDownloadable());

        copy.title = "Dusk";
        // Changing the title and the scheme's case breaks equality, but isSameItem still matches
        // the two items.
        copy.uri = "HTTPS://example.org/live";
        assertNotEquals(item, copy);
        assertTrue(AudioItem.isSameItem(item, copy));
    }
}
