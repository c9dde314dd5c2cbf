/*
 * Runs one MediaPlayer at a time, rebuilt for each track. State moves STOPPED, PREPARING, PLAYING
 * and PAUSED, and every change is broadcast as STATE_CHANGED; while playing, the position is
 * broadcast every second. A PLAY command either plays from the held playlist or, for another
 * playlist id, stores the wait in a static field and fires the load PendingIntent. The playlist
 * manager later calls onPlaylistLoaded or onPlaylistExpanded, and handOver moves the list to the
 * main thread, where a matching list is adopted and played. A finished track moves on through
 * Playlist.next, depending on repeat mode and continuousPlayback.
 */
package com.garvevik.bird.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer and reports its state, track and
 * position through LocalBroadcastManager. Commands arrive as start intents whose actions carry
 * this class's prefix; SoundboardService uses another prefix.
 */
public class AudioService extends Service {

    /**
     * These values index STATE_NAMES, so the two must stay in the same order.
     */
    static final int STATE_STOPPED = 0;
    static final int STATE_PREPARING = 1;
    static final int STATE_PLAYING = 2;
    static final int STATE_PAUSED = 3;
    private static final String[] STATE_NAMES = {"STOPPED", "PREPARING", "PLAYING", "PAUSED"};

    private static final String EXTRA = "com.garvevik.bird.sounds.extra.";
    private static final String BROADCAST = "com.garvevik.bird.sounds.broadcast.";
    /**
     * The name under which AudioCacheService holds the map checked for downloaded copies of remote
     * tracks.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The service that sent a playlist load intent and waits for onPlaylistLoaded; null when none.
     */
    private static volatile AudioService waitingService;
    /**
     * Created lazily inside synchronized handOver so that Runnables from any worker thread run on
     * the main looper.
     */
    private static Handler mainHandler;

    /**
     * Taken from the PLAY intent's PLAYER_TYPE, kept when that extra is absent, and echoed in
     * every STATE_CHANGED broadcast.
     */
    public int playerType;

    private Playlist playlist;
    /**
     * Used only when there is no playlist or the playlist's repeat mode is null.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean continuousPlayback = true;
    private MediaPlayer player;
    private int state = STATE_STOPPED;
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlayingText;
    private String waitingPlaylistId;
    /**
     * Identify the list and track that a pending PLAY waits for. An index of -1 later means the
     * current track or the first one.
     */
    private int waitingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, because the service object is created on the main thread.
     * positionUpdater runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while playing, so the loop ends by itself on pause or stop.
            if (state == STATE_PLAYING) {
                Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
                broadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * A subclass overrides this to rename all five actions at once while reusing the same
     * handling.
     */
    protected String getActionPrefix() {
        return "com.garvevik.bird.sounds.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load starts only when both the id and the PendingIntent are given and the id
            // differs from the held list. For example, a PLAY for the list already held goes
            // straight to play(index).
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list is asked for: load it and play once onPlaylistLoaded hands it over
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                waitingService = this;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    nowPlayingText = title;
                    // This broadcast has no extras; receivers read the text through
                    // getNowPlayingText.
                    broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clears the wait so a list that arrives later does not start playback.
                    waitingService = null;
                    sendError(getString(R.string.error_no_playlist));
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; a pause during PREPARING is ignored.
            if (state == STATE_PLAYING) {
                player.pause();
                setState(STATE_PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getPreviousAction().equals(action)) {
            // previous and next move the playlist's index first, and changeTrack then follows it.
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
        // The service is not restarted after being killed, and commands are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so handOver cannot post work to a destroyed
        // service.
        if (waitingService == this) {
            waitingService = null;
        }
        releasePlayer();
        state = STATE_STOPPED;
        super.onDestroy();
    }

    /**
     * Called by the playlist manager, on its worker thread, with a list it loaded.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist manager, on its worker thread, when a list was expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * waitingService is read again on the main thread because it may change before the Runnable
     * runs. A list is adopted only when its id matches and isValidIndex accepts the waited index.
     * For example, while waiting for "birds" at index 3, a loaded "frogs" list is ignored and the
     * wait goes on.
     */
    private static synchronized void handOver(final Playlist list) {
        if (list == null || waitingService == null) {
            return;
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = waitingService;
                if (service != null && list.id != null && list.id.equals(service.waitingPlaylistId)
                    && list.isValidIndex(service.waitingTrackIndex)) {
                    waitingService = null;
                    service.waitingPlaylistId = null;
                    service.setPlaylist(list);
                    service.play(service.waitingTrackIndex);
                }
            }
        });
    }

    /**
     * Plays the track at index. A paused player resumes when index is -1 or the current track;
     * -1 otherwise means the playlist's current track, or the first one.
     */
    private void play(int index) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Resuming keeps the paused position. Any other index builds a new player from the start
        // of that track.
        if (state == STATE_PAUSED && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(STATE_PLAYING);
            return;
        }
        if (index == -1) {
            // For example, index -1 with current index 4 plays track 4; with no current track it
            // plays track 0.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.no_track));
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : getString(R.string.track_has_no_title);
        Intent trackChanged = new Intent(BROADCAST + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcast(trackChanged);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Callbacks from a player already released by a later play compare unequal to
                // player and do nothing.
                if (mp == player) {
                    mp.start();
                    setState(STATE_PLAYING);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackCompleted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    failTrack();
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        try {
            streaming = false;
            // The cache is consulted only for remote items, and a downloaded copy plays from its
            // file instead of the network.
            AudioCacheMap cache = item.isRemote() ? AudioCacheService.getCache(CACHE_FILENAME) : null;
            if (cache != null && cache.isItemDownloaded(item.uri)) {
                player.setDataSource(cache.getItemPath(item.uri));
            } else if (item.isRemote()) {
                // streaming is set only on the network path, and isStreaming also requires an
                // active state.
                streaming = true;
                player.setDataSource(item.uri);
            } else if (item.isAsset()) {
                String name = item.uri;
                // For example, folder "sounds" and uri "owl.mp3" open the asset "sounds/owl.mp3".
                if (playlist.assetFolder != null && playlist.assetFolder.length() > 0) {
                    name = playlist.assetFolder + "/" + name;
                }
                AssetFileDescriptor afd = getAssets().openFd(name);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer holds its own reference to the descriptor, so it can be closed
                    // right after setDataSource.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // PREPARING is broadcast before prepareAsync. onPrepared then starts playback and sets
            // PLAYING.
            setState(STATE_PREPARING);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // Failures while setting the source end the same way as asynchronous player errors.
            failTrack();
        }
    }

    /**
     * Moves to the playlist's new current track: it plays when the player was playing, otherwise
     * the player stops there.
     */
    private void changeTrack() {
        // PREPARING counts as playing, so skipping while a track loads plays the new track.
        if (state == STATE_PLAYING || state == STATE_PREPARING) {
            play(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            currentItem = playlist.getCurrentItem();
            setState(STATE_STOPPED);
        }
    }

    private void onTrackCompleted() {
        Playlist.RepeatMode mode = getRepeatMode();
        // Short-circuit order matters: with repeat OFF and continuousPlayback false, next is never
        // called, the index does not advance and playback stops. next returning false stops it
        // too.
        boolean goOn = playlist != null
            && (continuousPlayback || mode == Playlist.RepeatMode.ONE_TRACK || mode == Playlist.RepeatMode.ALL_TRACKS)
            && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        if (goOn) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    private void failTrack() {
        // The title is computed before releasePlayer; a track with no title is named by its uri.
        String title = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        releasePlayer();
        setState(STATE_STOPPED);
        sendError(getString(R.string.unable_to_play_track, title));
    }

    public void stopPlayback() {
        releasePlayer();
        setState(STATE_STOPPED);
        // Ends the service after STOPPED has been broadcast.
        stopSelf();
    }

    private void releasePlayer() {
        // Removing the callback here stops position broadcasts for the player being released.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(int newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", STATE_NAMES[newState]);
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
        // Pending runs are removed first, so a repeated PLAYING state cannot start a second loop.
        // run() then broadcasts at once and again each second.
        handler.removeCallbacks(positionUpdater);
        if (newState == STATE_PLAYING) {
            positionUpdater.run();
        }
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuousPlayback(boolean continuousPlayback) {
        this.continuousPlayback = continuousPlayback;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isStopped() {
        return state == STATE_STOPPED;
    }

    public boolean isActive() {
        return state != STATE_STOPPED;
    }

    public boolean isStreaming() {
        return streaming && isActive();
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position in ms of the playing or paused track; -1 when there is none.
     */
    public int getCurrentPosition() {
        // Returns -1 while PREPARING or STOPPED.
        return state == STATE_PLAYING || state == STATE_PAUSED ? player.getCurrentPosition() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // The service field is kept as well, so it still serves as the fallback for a later
            // list whose repeat mode is null.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist or it has no shuffle mode.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getServiceState() {
        return state;
    }
}
