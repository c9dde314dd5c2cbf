/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent actions that share one prefix. onHandleIntent sends each action to
 * loadPlaylist, a Playlist.PlaylistExpander or savePlaylist, records progress through updateStatus
 * and reports each result as a local broadcast. The status is kept both in a volatile field and in
 * private shared preferences, so other components can query it through readStatus and the is...
 * helpers. The static currentPlaylist carries a loaded or expanded playlist on to later expand and
 * save requests. A CANCEL intent is caught in onStartCommand, before it is queued, and marks any
 * running loader and expander as cancelled.
 */
package com.garvevik.bird.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73851_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to updateStatus; it is volatile because onDestroy reads it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent;
     * nothing in this class resets it, so one CANCEL affects every later request handled by this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader used by the latest load or save, kept in a field so onStartCommand and onDestroy
     * can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; only a successful load, an expand or
     * setCurrentPlaylist changes it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;


    public Audio73851_PlaylistManager() {
        super("Audio73851_PlaylistManager");
    }

    /**
     * Each action and broadcast name is this prefix plus a suffix, for example the prefix followed
     * by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.garvevik.bird.sounds.Audio73851.PlaylistManager.";
    }


    /**
     * Builds an explicit intent for this service; passing 0 as the maximum age turns off the age
     * check in loadPlaylist, so a cached playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        String action = getActionPrefix() + "action.LOAD";
        Intent intent = new Intent(action, null, ctx, Audio73851_PlaylistManager.class);
        intent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the load finished and its age is within the limit, leaving the
     * status at FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled or reports
     * FAILED it returns null and leaves the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return null;

        try {
            // The time is taken before load runs, and the age below is measured from it.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);

            if(loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)
                return playlist;// null

            long cacheAge = currentTimeMillis - loader.loadedTimeMillis; // "cache age"
            // A maxAgeMillis of zero or less skips the check; otherwise the age must fall between
            // 0 and the limit. Example: with a limit of 86400000 (one day) and loadedTimeMillis
            // 90000000 ms earlier, cacheAge is 90000000, which is over the limit, so the status
            // becomes STALE and null is returned.
            if(maxAgeMillis <= 0L || (cacheAge >= 0L && cacheAge <= maxAgeMillis)) {
                playlist = new Playlist(loader, this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent stores it in
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                updateStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException fileEx) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Null or empty input gives ERROR_SAVING and an error broadcast with no save attempt.
     * Otherwise the status is SAVING while the loader writes the file, which tells onDestroy to
     * leave this loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
       if(playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader == null)
            return;

        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch(IOException ioEx) {
            ioEx.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Every status change goes through here, so the field and the stored preference always get the
     * same value.
     */
    private void updateStatus(PlaylistStatus status){
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status){
        // commit writes synchronously, so the status is stored before updateStatus returns.
        SharedPreferences prefs = getSharedPreferences("com.garvevik.bird.sounds.Audio73851.PlaylistManager", MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null){
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status written by writeStatusPref from any context, giving UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences("com.garvevik.bird.sounds.Audio73851.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")){
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastSaved(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra carries the current status name, so receivers can tell which step failed;
     * the filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.STATUS", status.name());
        if(filename != null){
            broadcastIntent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null){
            broadcastIntent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * These helpers use the stored preference rather than the field, so callers outside the
     * service see the last status written.
     */
    static boolean isExpanding(ContextWrapper ctx){
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent reaches onHandleIntent, because every broadcast method
        // depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Stop a loader or expander that is still at work, unless a save is in progress.
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoaderState.IDLE ||
                 loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander that is IDLE or RUNNING is cancelled whatever the status, including while a
        // save is in progress.
        if(expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.IDLE ||
                 expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING )){
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if((getActionPrefix() + "action.LOAD").equals(action)){
            // LOADING is stored before the filename is checked, so a missing name moves the status
            // from LOADING to ERROR_LOADING.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 24 hours. createLoadIntent always sends 0 instead.
            final long maxAgeMillis = intent.getLongExtra("com.garvevik.bird.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if(filename == null || "".equals(filename)){
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after the load returns, so a CANCEL that arrived during it wins over any
            // result; an expander left from an earlier expand in this instance also counts.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null){
                if(playlist != null){
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING when the loader reported FAILED.
                broadcastIntent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
         }
        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // Expanding builds on the playlist from an earlier load or expand; without one the
            // request fails at once.
            Playlist oldPlaylist = currentPlaylist;
            if(oldPlaylist == null){
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String id = oldPlaylist.id;

            // Each extra is a resource id defaulting to 0; the four string arrays are read from
            // resources and handed to the expander together.
            int filesResId = intent.getIntExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.garvevik.bird.sounds.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descrsResId = intent.getIntExtra("com.garvevik.bird.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.garvevik.bird.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = intent.getBooleanExtra("com.garvevik.bird.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Only an empty name turns off saving; a missing name leaves it on, and savePlaylist
            // then reports ERROR_SAVING.
            if("".equals(filename))
                saveAfterExpanding = false; // No file name to save to.

            if(cancelled){
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            else if(oldPlaylist != null){
                Resources r = getResources();
                if(r != null){
                    // The new playlist keeps the old id and version and copies owner, folder,
                    // prefix and suffix from the old one before the entries are set.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.version);
                    if(expander != null){
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descrs = r.getStringArray(descrsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        expander.owner = oldPlaylist.owner;
                        expander.folder = oldPlaylist.folder;
                        expander.prefix = oldPlaylist.prefix;
                        expander.suffix = oldPlaylist.suffix;
                        playlist = expander.setEntries(files, titles, descrs, trackTypes).build();
                    }
                }
            }

            if((expander != null) && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if(playlist != null){
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before it becomes currentPlaylist and
                // the broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);

                if(playlist != null){
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }

            // The save runs on the same worker thread after the expanded broadcast, so the status
            // goes from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if(saveAfterExpanding){
                savePlaylist(playlist, filename);
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // SAVE always writes currentPlaylist; if none exists, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
        else if((getActionPrefix() + "action.CANCEL").equals(action)){
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while an earlier request is still being handled; the intent is still passed on to
        // super, and onHandleIntent ignores it.
        if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())){
            cancelled = true;
            // Signal a running loader and expander to stop.
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Asks the service to stop; onDestroy then cancels any loader or expander that is
            // still IDLE or RUNNING.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
