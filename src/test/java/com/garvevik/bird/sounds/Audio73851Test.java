/*
 * Robolectric tests of the Audio73851 screen. Each test builds the activity, runs the services it
 * started through TestHost and keeps the playlist manager's actions in order. It then checks the
 * list's titles, the toolbar menu, the stored repeat mode or the latest toast. setUp clears host
 * state and the static current playlist, so tests do not see each other's playlist.
 */
package com.garvevik.bird.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio73851Test {
    /**
     * Titles in the order the list shows them.
     */
    private static final List<String> SHIPPED = Arrays.asList("Robin", "Blackbird", "Wren", "Cuckoo");
    /**
     * Playlist manager actions start with this prefix, and start keeps only those.
     */
    private static final String MANAGER = "com.garvevik.bird.sounds.Audio73851.PlaylistManager.action.";

    /**
     * Replaced on each start, so it holds only the latest start's actions.
     */
    private List<String> actions;

    @Before
    public void setUp() {
        TestHost.reset();
        // The current playlist is static, so it must be cleared or one test's list would reach the
        // next.
        Audio73851_PlaylistManager.setCurrentPlaylist(null);
        TestHost.serveBindings();
    }

    private ActivityController<Audio73851> start() {
        // setup runs create, start and resume and makes the activity visible.
        ActivityController<Audio73851> controller = Robolectric.buildActivity(Audio73851.class).setup();
        actions = new ArrayList<>();
        // Null actions are skipped before the prefix test.
        for (String action : TestHost.runStartedServices()) {
            if (action != null && action.startsWith(MANAGER)) {
                actions.add(action);
            }
        }
        return controller;
    }

    private static List<String> rows(Audio73851 activity) {
        // Titles come from the adapter, so rows that are not laid out still count.
        AudioItemAdapter adapter = (AudioItemAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static Menu menu(Audio73851 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String storedRepeatMode() {
        // The repeat mode is kept in a preferences file named after SoundBoardActivity, under
        // REPEAT_MODE; the result is null when no mode was ever stored.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.garvevik.bird.sounds.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
    }

    @Test
    public void opensWithTitleAndShippedTracks() {
        Audio73851 activity = start().get();
        assertEquals("Bird Sounds", activity.getSupportActionBar().getTitle().toString());
        assertEquals(SHIPPED, rows(activity));
    }

    @Test
    public void firstStartOnlineExpandsAndSavesThenSecondStartLoadsSavedList() {
        start();
        assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), actions.subList(0, 2));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Audio73851_playlist.json").exists());

        // start replaces actions, so the checks below apply to this start only.
        Audio73851 second = start().get();
        assertEquals(MANAGER + "LOAD", actions.get(0));
        assertFalse(actions.contains(MANAGER + "EXPAND"));
        assertEquals(SHIPPED, rows(second));
    }

    @Test
    public void offlineBuildsFromArraysWithoutRefresh() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline: no LOAD is sent, the arrays fill the list and the
        // refresh item is left out of the menu.
        shadowOf(cm).setActiveNetworkInfo(null);
        Audio73851 activity = start().get();
        assertFalse(actions.contains(MANAGER + "LOAD"));
        assertEquals(SHIPPED, rows(activity));
        assertNull(menu(activity).findItem(R.id.refresh));
    }

    @Test
    public void refreshExpandsAgainAndStopsItsAnimation() {
        Audio73851 activity = start().get();
        // The refresh item shows an action view while expanding, and running the started EXPAND
        // removes it, so these checks must come in this order.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.refresh));
        assertNotNull(menu(activity).findItem(R.id.refresh).getActionView());
        assertTrue(TestHost.runStartedServices().contains(MANAGER + "EXPAND"));
        assertNull(menu(activity).findItem(R.id.refresh).getActionView());
    }

    @Test
    public void repeatSubmenuChecksStoredModeAndStoresTheChosenOneThroughAReload() {
        ActivityController<Audio73851> controller = start();
        Audio73851 activity = controller.get();
        Menu menu = menu(activity);
        // onPrepareOptionsMenu checks the stored mode; with none stored, OFF is checked.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", storedRepeatMode());
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // Pausing and stopping starts SAVE, and the next start loads the saved list, whose repeat
        // mode reaches the player service.
        controller.pause().stop();
        assertTrue(TestHost.runStartedServices().contains(MANAGER + "SAVE"));
        start();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, TestHost.service(SoundboardService.class).getPlaylist().repeatMode);
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        Audio73851 activity = start().get();
        // With nothing playing, this action only shows a toast.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatIndicatorCyclesAndStoresTheMode() {
        Audio73851 activity = start().get();
        // Starting from OFF, each click moves on to ONE_TRACK, then ALL_TRACKS, then back to OFF,
        // storing each mode.
        String[] expected = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (String mode : expected) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, storedRepeatMode());
        }
        // Only the last toast is checked.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }
}
