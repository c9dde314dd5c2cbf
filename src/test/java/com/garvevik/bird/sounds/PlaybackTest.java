/*
 * Drives the Audio73851 activity and SoundboardService together under Robolectric, with the shadow
 * media player standing in for playback. setUp clears the manager's static playlist and gives four
 * bundled assets one-second media info, so the shadow player can prepare them and finishes each
 * after 1000 ms. Every helper performs one user action, such as a row tap, a button, a context
 * item or an options item. It then runs the services that action started, so the next assertion
 * sees the service's settled state. Tests cover playback from rows and menus, the transport
 * buttons, repeat modes at a track's end, errors shown in the title, autoplay from the cache and
 * the activity lifecycle.
 */
package com.garvevik.bird.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playback through Audio73851 and the real services; ShadowMediaPlayer plays 1 s per track. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Kept so lifecycle tests can pause, resume, rotate and destroy the same activity that start()
     * built.
     */
    private ActivityController<Audio73851> controller;
    private Audio73851 activity;
    /**
     * Fetched in setUp before any activity exists; every assertion reads this one instance, so the
     * activity's later binding has to reach it.
     */
    private SoundboardService service;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        TestHost.serveBindings();
        // The manager's current playlist is static, so it is cleared here; a list left by an
        // earlier test would otherwise carry over.
        Audio73851_PlaylistManager.setCurrentPlaylist(null);
        // Passes null as the map for the cache file; the autoplay test replaces it with a
        // populated map.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // An asset's data source is named by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[] {"robin.wav", "blackbird.wav", "wren.wav", "cuckoo.wav"}) {
            // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay: a track prepares
            // at once and completes one second after it starts.
            ShadowMediaPlayer.addMediaInfo(asset(name), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        service = TestHost.service(SoundboardService.class);
    }

    /**
     * Builds the shadow player's key for a bundled asset from its descriptor, offset and length;
     * try-with-resources closes the descriptor, since only those values are kept.
     */
    private static DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(name)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** The activity, with its playlist loaded (expanded from the resources) and the service bound. */
    private void start() {
        // setup() takes the activity through create, start and resume; the services it started,
        // such as the playlist load, run only on the next line.
        controller = Robolectric.buildActivity(Audio73851.class).setup();
        activity = controller.get();
        TestHost.runStartedServices();
    }

    private void play(int position) {
        // The position is the adapter row; onItemClick alone starts service commands, and the next
        // line executes them.
        activity.onItemClick(position);
        TestHost.runStartedServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestHost.runStartedServices();
    }

    private void context(int group, int position) {
        // The menu item carries the group as its group id and the row as its item id, which is how
        // the activity reads a context choice here.
        MenuItem item = new RoboMenu(activity).add(group, position, 0, "");
        activity.onContextItemSelected(item);
        TestHost.runStartedServices();
    }

    private void option(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        TestHost.runStartedServices();
    }

    private String current() {
        return service.getCurrentItem().title;
    }

    private static void finishTrack() {
        // 1100 ms is 100 ms past the one-second duration, so the completion callback has fired and
        // the service has acted on the repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void rowTapAndPlayItemsPlayTheTrack() {
        start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        int[] redraws = {0};
        // Counts onChanged calls so the test can check that starting a track redraws the list.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });

        // Row -1 is no row: nothing is started and the service stays stopped.
        activity.onItemClick(-1);
        assertTrue(TestHost.runStartedServices().isEmpty());
        assertTrue(service.isStopped());

        play(1);
        assertTrue(service.isPlaying());
        assertEquals("Blackbird", current());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The adapter was notified at least once while the track started.
        assertTrue(redraws[0] > 0);

        // Group 14 with row 2 switches to Wren, then group 15 with row 0 plays Robin, so both
        // groups start the chosen row.
        context(14, 2);
        assertEquals("Wren", current());
        context(15, 0);
        assertTrue(service.isPlaying());
        assertEquals("Robin", current());
    }

    @Test
    public void buttonsAndStopItemControlTheService() {
        // Built without start(), so the playlist load has not run when next is clicked and the
        // activity toasts that it has no list.
        controller = Robolectric.buildActivity(Audio73851.class).setup();
        activity = controller.get();
        click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        // This click also runs the services still pending from setup; play with no chosen row
        // starts row 0, Robin.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Robin", current());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(service.getCurrentPosition() >= 0);
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Blackbird", current());
        click(R.id.prev);
        assertEquals("Robin", current());
        assertTrue(service.isPlaying());
        click(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping resets the reported position to -1, while pausing keeps a position of zero or
        // more.
        assertEquals(-1, service.getCurrentPosition());
        click(R.id.play);
        option(R.id.stop);
        assertTrue(service.isStopped());

        // The service holds another list: only the activity's list moves
        Playlist mine = service.getPlaylist();
        // A list under another key, so the service no longer holds the activity's list.
        Playlist.Builder other = new Playlist.Builder(activity);
        other.key = "Other/playlist_0";
        service.setPlaylist(other.build());
        // Clicked directly rather than through click(), so the check below sees that next started
        // no service.
        activity.findViewById(R.id.next).performClick();
        assertTrue(TestHost.runStartedServices().isEmpty());
        // Only the activity's own list moved, from Robin at 0 to 1.
        assertEquals(1, mine.getCurrentIndex());
        // The service's new list stays at -1, with no track chosen.
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pauseAndStopItemsActOnTheCurrentTrackOnly() {
        start();
        play(1);
        // Group 16 aimed at row 2 while row 1 plays changes nothing; aimed at row 1 it pauses.
        // Group 17 likewise stops only when aimed at the current row.
        context(16, 2);
        assertTrue(service.isPlaying());
        context(16, 1);
        assertTrue(service.isPaused());
        context(17, 2);
        assertTrue(service.isPaused());
        context(17, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void finishedTrackFollowsTheChosenRepeatMode() {
        start();
        // The options item sets ONE_TRACK, so when Wren ends it plays again.
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        play(2);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals("Wren", current());

        // The indicator moves ONE_TRACK on to ALL_TRACKS; Cuckoo is the last row (3), so its end
        // wraps to Robin at 0.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        play(3);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals("Robin", current());

        // OFF with continuous playback off (as the activity sets it): stop after the track
        option(R.id.repeat_mode_off);
        // Robin ends under OFF and nothing follows; the current item stays Robin.
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("Robin", current());
    }

    @Test
    public void unplayableItemShowsTheErrorInTheTitle() throws IOException {
        // Opening the cuckoo asset now throws an IOException in the shadow player, so row 3 cannot
        // be prepared.
        ShadowMediaPlayer.addException(asset("cuckoo.wav"), new IOException("unreadable"));
        start();
        play(3);
        assertTrue(service.isStopped());
        TextView title = activity.findViewById(R.id.track_title);
        assertEquals(activity.getString(R.string.unable_to_play_track, "Cuckoo"), title.getText().toString());
    }

    @Test
    public void playIntentLoadsTheMissingListThenPlaysFromTheCache() throws Exception {
        start();
        // A remote address the test never serves: only its cache entry and media info below make
        // it playable.
        String owl = "http://127.0.0.1:9/owl.mp3";
        // The item is added to the service's list, then the SAVE request writes that five-item
        // list to the file that LOAD reads later.
        service.getPlaylist().items.add(new AudioItem(owl, "Owl", "", AudioItem.Type.FILE));
        TestHost.run(new Intent("com.garvevik.bird.sounds.Audio73851.PlaylistManager.action.SAVE", null, activity,
            Audio73851_PlaylistManager.class).putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME",
            "Audio73851_playlist.json"));
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setItemFlag(owl, true);
        // Marks the URL as cached at a local path, so the player can use the file instead of
        // streaming.
        cache.setItemPath(owl, "owl.mp3");
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // Media info for the cached path, so preparing the local copy succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getItemPath(owl)),
            new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Download and play: the cache service sends the autoplay intent once the file is in
        activity.onContextItemSelected(new RoboMenu(activity).add(11, 4, 0, ""));
        // The context item started a download request; its autoplay PendingIntent is sent by hand
        // instead of by the cache service.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        PendingIntent autoplay = download.getParcelableExtra("com.garvevik.bird.sounds.extra.AUTOPLAY_INTENT");
        autoplay.send();
        // Sending it starts a LOAD request, which reads the list saved above.
        assertTrue(TestHost.runStartedServices()
            .contains("com.garvevik.bird.sounds.Audio73851.PlaylistManager.action.LOAD"));

        // A separate AudioService instance, not the SoundboardService the other tests use.
        AudioService player = TestHost.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Owl", player.getCurrentItem().title);
        // The loaded list carries the key it was saved under.
        assertEquals("Audio73851/playlist_0", player.getPlaylist().id);
        // Playing from the cached file, not streaming.
        assertFalse(player.isStreaming());
        // This service plays on (continuous playback); with repeat OFF it stops at the end of the list
        finishTrack();
        // Owl is the last row, so with repeat OFF playback stops there.
        assertTrue(player.isStopped());
    }

    @Test
    public void remoteItemStreamsUntilThePlayerFails() {
        start();
        String owl = "http://127.0.0.1:9/owl.mp3";
        service.getPlaylist().items.add(new AudioItem(owl, "Owl", "", AudioItem.Type.FILE));
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The shadow player reports an unknown error 500 ms into the track, before its 1000 ms
        // end.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(owl), info);
        // Row 4 is Owl, appended after the four bundled tracks.
        play(4);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        // 600 ms passes the 500 ms error but not the end, so the stop comes from the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.isStopped());
        TextView title = activity.findViewById(R.id.track_title);
        assertEquals(activity.getString(R.string.unable_to_play_track, "Owl"), title.getText().toString());
    }

    @Test
    public void leavingStopsPlaybackButRotationKeepsIt() {
        start();
        play(0);
        // Pausing the activity stops playback.
        controller.pause();
        TestHost.runStartedServices();
        assertTrue(service.isStopped());

        controller.resume();
        play(0);
        // A user-leaving signal stops playback as well.
        controller.userLeaving();
        TestHost.runStartedServices();
        assertTrue(service.isStopped());

        play(0);
        // The display is turned before the configuration change, so the recreated instance sees
        // ROTATION_90.
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller recreates the activity for the new configuration, and playback carries on
        // through it.
        controller.configurationChange(landscape);
        TestHost.runStartedServices();
        assertTrue(service.isPlaying());

        // The new instance saw the turned display; turning back, its pause keeps playing, its end stops
        display.setRotation(Surface.ROTATION_0);
        controller.pause();
        TestHost.runStartedServices();
        assertTrue(service.isPlaying());
        // Stopping and destroying the activity ends playback.
        controller.stop().destroy();
        TestHost.runStartedServices();
        assertTrue(service.isStopped());
    }
}
