/*
 * Runs a soundboard screen that lists a playlist of audio tracks in a RecyclerView and plays them
 * through a bound audio service. At creation the playlist is either built directly from resource
 * arrays or, when expandable, loaded or expanded by a separate playlist-manager service. That
 * service's results come back as local broadcasts to PlaylistManagerReceiver, which passes them to
 * the audio service through setServicePlaylist. onStart binds the audio and cache services and
 * registers three local receivers; onStop may save the playlist, then unbinds, unregisters and
 * drops cached views, so the broadcast handlers only run between those two calls. Context-menu
 * entries set a track as ringtone, notification or alarm sound after a chain of write-settings and
 * storage permission steps. They also fetch track metadata through a progress dialog and a details
 * dialog, and manage downloads in the cache service, whose entries CacheSyncTask reconciles with
 * files on disk after each cache connection.
 */
package com.garvevik.bird.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio73851 extends AndromoActivity
      implements View.OnClickListener, AudioItemAdapter.OnItemClickListener, AudioItemAdapter.OnItemContextMenuListener {
   private static boolean sFirstLaunch = true;
   /**
    * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
    * registered under the "material" key can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Passed as the max cache age to LOAD, except after recreation with track info state, when 0
    * is passed.
    */
   private static final long PLAYLIST_MAX_CACHE_AGE = DateUtils.DAY_IN_MILLIS;

   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate; together the track-info
    * keys let an open details dialog be redrawn with the same text and scroll offset after the
    * activity is recreated.
    */
   private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
   private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
   private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
   private static final String TRACK_INFO_META_KEY = "TrackInfoShoutcast";

   /**
    * Holds the parcelable item whose metadata was being fetched when state was saved; its presence
    * in the bundle counts as track-info state in onCreate, which switches the playlist load to a
    * cache age of 0.
    */
   private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

   private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

   /**
    * Stores showRefreshActionAnimation, so a refresh spinner requested before the options menu
    * existed is started once the menu is created again after recreation.
    */
   private static final String PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";

   /**
    * Stores needRefreshAction so a recreated activity keeps or removes the refresh menu item as
    * before, without recomputing it when the playlist manager is busy.
    */
   private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

   private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

   private static final String STATUS_TEXT_KEY = "StatusText";

   /**
    * Ids for the managed dialogs; onCreateDialog builds each one once and onPrepareDialog fills it
    * in before every showDialog.
    */
   private static final int DLG_ID_TRACK_INFO         = 2;
   private static final int DLG_ID_GETTING_TRACK_INFO = 3;

   /**
    * Request code for the write-settings screen, matched in onActivityResult; runtime permission
    * requests use the menu group ids 1 to 3 as codes, so this value must stay outside that range.
    */
   private static final int REQUEST_WRITE_SETTINGS     = 50;

   /**
    * Item whose metadata the progress dialog is fetching; set by the track-info menu entry,
    * cleared when a fetch finishes, fails or is cancelled, and saved across recreation so the
    * dialog can resume.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
    * cancel it; set to null once its results have been handed over.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Uri of the last live stream whose info request failed; isNewBadHtml compares against it so
    * the same stream is not queried again. Declared volatile so a write from another thread
    * becomes visible to the main thread.
    */
   volatile String lastBadHtml;

   /**
    * The list shown by the adapter; it may be replaced by the playlist manager's result, or by the
    * service's own object when both describe the same playlist.
    */
   private Playlist playlist;
   /**
    * True when Playlist.isExpandable reports that the list has to be produced by the playlist
    * manager; it gates saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item, which re-runs expansion, stays in
    * the menu.
    */
   private boolean needRefreshAction;
   /**
    * When true, track 0 starts once the service connects or the list is refreshed; onCreate resets
    * it to false, and each autoplay path clears it after use.
    */
   private boolean playFirstOnConnect;

   /**
    * Background reconciliation of cache entries; started on each cache-service connection and
    * cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   private MenuItem refreshMenuItem;
   /**
    * Set when a spinner was asked for before refreshMenuItem existed, so onCreateOptionsMenu
    * starts it later.
    */
   private boolean showRefreshActionAnimation;

   /**
    * Position of this class in activity_000_classes, or -1 when no entry matches; used to pick the
    * navigation title for the share text fallback.
    */
   int activityIndex = -1;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Track index from the "AutoPlayTrack" intent extra, -1 when absent; consumed once by the
    * service connection or by refreshPlaylistView.
    */
   private int autoPlayTrackIndex = -1;

   private String statusText;
   private TextView trackTitleView;
   /**
    * Records the text in statusText so it survives recreation through STATUS_TEXT_KEY, and looks
    * the view up lazily because onStop and playTrack drop the cached reference.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private SeekBar seekBar;
   private TextView currentTimeView;

   /**
    * Looks the time view up on first use; when the layout has no such view the text is silently
    * not shown.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Converts a playback position from the service into display text for the time view.
    */
   private static String formatTime(int position) {
      return TimeFormatter.format(position);
   }

   /**
    * Refreshed from the podcast preferences on every onStart.
    */
   private PlaybackSource playbackSource = PlaybackSource.STREAM;
   /**
    * One Toast is reused so quick repeated mode changes replace the message instead of queueing
    * several.
    */
   private Toast toast = null;
   private int titleTextColor = -536870913;
   private int subtitleTextColor = -536870913;

   /**
    * Feature switches read by onCreateItemContextMenu and onContextItemSelected; with these values
    * the context menu offers ringtone, notification and alarm entries but no share entry, and
    * onCreateOptionsMenu removes the toolbar share item.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = false;
   private boolean shareActionEnabled = false;

   /**
    * Applies results from the playlist manager: a loaded or expanded list replaces playlist, keeps
    * the current repeat and shuffle modes and is handed to the service; a missing saved list
    * starts an expansion; the end or failure of an expansion stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service keeps using this activity's playlist if it has none or the same one
            boolean useWithService = audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Get the playlist that the PlaylistManager loaded and use it
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            Playlist loadedPlaylist = Audio73851_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Gives the list to the service, carrying over the service's current track when it
               // holds another copy of the same playlist.
               setServicePlaylist(playlist);

               refreshPlaylistView();

               // Writes the loaded list back through the manager, which also makes it the
               // manager's current playlist.
               savePlaylist();

               // When the service was on this screen's list, or had none, it is pointed at the new
               // object; player type 1 is the value this screen sets wherever it hands the service
               // a playlist.
               if (useWithService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }
         }
         else if ("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // There is no saved playlist, so expand it
            expandPlaylist();
         }
         else if ("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as a loaded list, except no save is sent here, because expandPlaylist
            // asks the manager to save right after expanding, and the spinner is stopped.
            boolean useWithService = audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Get the playlist that the PlaylistManager expanded and use it
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            Playlist loadedPlaylist = Audio73851_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               setServicePlaylist(playlist);

               refreshPlaylistView();

               if (useWithService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }

            stopRefreshAnimation();

         }
         else if ("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra carries an enum constant name; PlaylistStatus.valueOf throws
            // IllegalArgumentException for any other string. Only ERROR_EXPANDING needs handling
            // here, to stop the spinner.
            String statusCode = intent.getStringExtra("com.garvevik.bird.sounds.PlaylistManager.extra.STATUS");
            if (statusCode != null) {
               PlaylistStatus ps = PlaylistStatus.valueOf(statusCode);
               switch (ps) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }

         }
      }
   }

   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(pendingTrackInfoItem != null) {
         // Put only when a fetch is pending, since onCreate treats a non-null parcelable as
         // track-info state.
         outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
      }
      outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);

      outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
      if(showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {

            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
      outState.putString(TRACK_INFO_META_KEY, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);

      outState.putBoolean(PROGRESS_WHEN_READY_KEY, showRefreshActionAnimation);
      outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

      outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
      outState.putString(STATUS_TEXT_KEY, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Created while the activity is constructed on the main thread, so runnables posted from task
    * callbacks touch dialogs and fields on that thread.
    */
   private final Handler handler = new Handler();
   /**
    * True while the details dialog is open; the OK button and cancel reset it, and onPrepareDialog
    * only fills the view while it is set.
    */
   private boolean showingTrackInfo;
   private int toolbarSwatchColor;
   /**
    * Vertical offset of the details dialog's scroll view; reset to 0 for new results and restored
    * after recreation.
    */
   int trackInfoScrollY;
   private String trackInfoTitle;
   private View trackInfoView;
   private String trackInfoAlbum;
   private String trackInfoArtist;
   private String trackInfoYear;
   private String trackInfoDescription;
   private String trackInfoShoutcast;

   /**
    * Menu group (1 ringtone, 2 notification, 3 alarm) and track position of a sound-setting
    * request that is waiting on a permission screen; -1 in both means nothing is pending.
    */
   private int pendingGroupId = -1;
   private int pendingItemId = -1;

   /**
    * Display rotation at creation; onPause compares it with the current rotation to tell a
    * rotation apart from leaving the screen.
    */
   private int displayRotation = -1;

   // AudioService instance
   private AudioService audioService;

   private boolean serviceBound = false;
   /**
    * Keeps onStart from binding a second time while a bind is in progress; onStop clears it
    * together with serviceBound so the next start binds again.
    */
   private boolean serviceStartRequested = false;
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // Both services hand back a ServiceBinder whose serviceRef supplies the service instance.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Initialize the audio service with the playlist
         if (playlist != null && audioService != null) {
            // If the service already holds a non-empty list for the same playlist, this screen
            // adopts the service's object so the current index and play state are shared; a
            // non-empty list for a different playlist is left in the service untouched.
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean serviceEmpty = (servicePlaylist == null || servicePlaylist.size() == 0);
            if (!serviceEmpty) {
               boolean samePlaylist = playlist.isSameAs(servicePlaylist);
               if (samePlaylist) {
                  playlist = servicePlaylist;
                  audioService.playerType = 1;
                  audioService.setContinuousPlayback(false);

                  AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }

               }
            } else {

               // Set the playlist with the service
               audioService.setPlaylist(playlist);
               audioService.playerType = 1;
               audioService.setContinuousPlayback(false);
            }

            // An explicit AutoPlayTrack index wins over playFirstOnConnect and clears both, so
            // neither fires again later from refreshPlaylistView.
            if (autoPlayTrackIndex >= 0) {
               playTrack(autoPlayTrackIndex);
               autoPlayTrackIndex = -1;
               playFirstOnConnect = false;
               return;
            }
            if(playFirstOnConnect) {
               playTrack(0);
               playFirstOnConnect = false;
            }

         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   // Builds the "listening to" text for the given item
   private String buildTrackLabel(AudioItem it) {
      String title = "";
      if(it != null && it.title != null && it.title.length() > 0) {
         title = it.title;
         boolean hasFolder = it.folder != null && it.folder.length() > 0;
         boolean hasGenre = it.genre != null && it.genre.length() > 0;
         boolean hasYear = it.year != null && it.year.length() > 0;
         if(hasFolder || hasGenre || hasYear) {
            title += " (";
            if(hasFolder) {
               title += it.folder;
               if(hasGenre) {
                  title += ", " + it.genre;
               }
               if(hasYear) {
                  title += ", " + it.year;
               }
            } else if(hasGenre) {
               title += it.genre;
               if(hasYear) {
                  title += ", " + it.year;
               }
            }
            else if(hasYear) {
               title += it.year;
            }
            title += ")";
         }
         if(it.isRemote()) {
            if(title.length() > 0) {
               title += " ";
            }
            title += it.uri;
         }
      }
      else if (it != null && it.uri != null && it.uri.length() > 0) {
         title = it.uri;
      }
      return getString(R.string.listening_to, title);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio73851_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Soundboard";
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio73851_activity_title);

      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // activityIndex is computed once per instance by comparing the full class name with the
      // package name plus "." plus each array entry; the first match gives the index, and no match
      // leaves -1.
      if (activityIndex == -1) {
         // Find this activity's position in the activity_000 class list
         String[] theClasses = getResources().getStringArray(R.array.activity_000_classes);

         int index = -1;
         String className = getClass().getName();
         String compareFull = getPackageName() + ".";
         for (int i = 0; i < theClasses.length; i++) {
            String compareShort = compareFull + theClasses[i];
            if (className.equals(compareShort)) {
               index = i;
               break;
            }
         }
         activityIndex = index;
      }

      boolean hadState = false;

      if(savedInstanceState != null) {
         // hadState ends up true if the details dialog was showing or a metadata fetch was pending
         // when state was saved.
         hadState = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         showingTrackInfo = hadState;

         lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
         pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
         hadState = pendingTrackInfoItem != null || hadState;
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_META_KEY);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

         statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         // The saved status text is shown again only if one was saved.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         showRefreshActionAnimation = savedInstanceState.getBoolean(PROGRESS_WHEN_READY_KEY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
      }

      Intent intent = getIntent();
      if (intent != null) {

         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // By default, no playlist item will be playing when the activity binds to the service
      playFirstOnConnect = false;

      // If the PlaylistManager is not currently doing anything, show or load the playlist
      if (!Audio73851_PlaylistManager.isLoadingOrExpanding(this)) {

         playlistExpandable = Playlist.isExpandable(this);

         if (playlistExpandable) {

            // Enable refresh to allow regenerating the playlist
            needRefreshAction = true;

            // Load the playlist asynchronously
            boolean hadTrackInfo = showingTrackInfo || hadState;
            long cacheAge = hadTrackInfo ? 0 : PLAYLIST_MAX_CACHE_AGE;
            loadPlaylist(cacheAge);
         } else {
            // A non-expandable list is built synchronously from four resource arrays passed
            // together to setTracks, and shown at once.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.key = "Audio73851/playlist_0";
            builder.source = Playlist.Builder.Source.RESOURCE_ARRAYS;

            Resources r = getResources();

            String[] trackFiles = r.getStringArray(R.array.Audio73851_track_files);
            String[] titles = r.getStringArray(R.array.Audio73851_track_titles);
            String[] descriptions = r.getStringArray(R.array.Audio73851_track_descriptions);
            String[] trackTypes = r.getStringArray(R.array.Audio73851_track_types);
            builder.setTracks(trackFiles, titles, descriptions, trackTypes);
            builder.type = Playlist.Type.MANUAL;
            builder.shuffleMode = currentShuffleMode();
            builder.repeatMode = currentRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();

            refreshPlaylistView();
         }
      } else {
         // On a fresh start the flags are computed here; after recreation the values restored from
         // the bundle stand.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this);
            needRefreshAction = playlistExpandable;
         }

         // If an expansion is still running, its spinner is shown, or deferred until the menu
         // exists.
         if (Audio73851_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Default is the media stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));

      // Remember the rotation so a pause caused by rotating doesn't stop playback
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

   }

   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.onActivityRestarted();
         PlaylistStatus ps = Audio73851_PlaylistManager.readStatus(this);
         if (ps == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (ps == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_MAX_CACHE_AGE);
         }
      }
   }

   /**
    * Sends a LOAD request for the playlist JSON file with maxAge in milliseconds;
    * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED outcomes.
    */
   private void loadPlaylist(long maxAge) {
      Intent svc = new Intent("com.garvevik.bird.sounds.Audio73851.PlaylistManager.action.LOAD", null, this, Audio73851_PlaylistManager.class);
      svc.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME", "Audio73851_playlist.json");
      // Set the maximum cache age in milliseconds
      svc.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(svc);
   }

   @Override
   public void onStart() {
      super.onStart();

      playbackSource = PodcastPreferences.getPlaybackSource(this);

      // Set up the underlying audio player service
      if (!serviceBound && !serviceStartRequested) {
         serviceStartRequested = true;
         Intent svc = new Intent("com.garvevik.bird.sounds.soundboard.action.START", null, this, SoundboardService.class);
         svc.putExtra("com.garvevik.bird.sounds.extra.PLAYER_TYPE", 1);
         // BIND_AUTO_CREATE creates the service if needed; setup continues in
         // serviceConnection.onServiceConnected.
         bindService(svc, serviceConnection, BIND_AUTO_CREATE);
      }
      // The cache service is bound separately; its connection switches caches and starts
      // CacheSyncTask.
      if (!audioCacheBound) {
         bindService(new Intent("com.garvevik.bird.sounds.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
      }

      // Register to receive actions from the AudioService
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.garvevik.bird.sounds.broadcast.STATE_CHANGED");
         filter.addAction("com.garvevik.bird.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.garvevik.bird.sounds.broadcast.POSITION_CHANGED");
         filter.addAction("com.garvevik.bird.sounds.broadcast.TRACK_CHANGED");
         filter.addAction("com.garvevik.bird.sounds.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.garvevik.bird.sounds.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.garvevik.bird.sounds.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   // If this is set to true, it indicates that the activity should not stop playback if
   // it is destroyed
   private boolean retainingInstance;

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onPause() {
      super.onPause();
      if (audioService != null && audioService.isPlaying()) {

         // Stop the player unless the pause comes from a rotation
         Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         if (display != null) {
            int systemRotation = display.getRotation();
            if (displayRotation == systemRotation) {
               // Stopping goes through an intent with the service's stop action rather than a
               // direct method call.
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
      }

      // Save the current view position
      saveListScrollPosition();

      // Cleared on every pause so a retain request from an earlier configuration change does not
      // keep suppressing the stop.
      retainingInstance = false;
   }

   @Override
   protected void onUserLeaveHint() {
      // If the user is switching away from the activity, stop the audio player
      if (audioService != null && !retainingInstance && audioService.isPlaying()) {
         startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
      if (toolbarColor != -1) {
         this.toolbarSwatchColor = toolbarColor;
      }
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {

      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }



   @Override
   public void onStop() {
      super.onStop();

      // If the current playlist is saveable, save it
      if (playlistExpandable && !Audio73851_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // The sync task reads this activity's fields, so it is cancelled before the services it uses
      // are unbound.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         // Do NOT do anything of a permanent nature to the player state when this happens
         // because it sometimes happens when the user rotates the device

         unbindService(serviceConnection);
         serviceBound = false;

         // Cleared so the next onStart binds again.
         serviceStartRequested = false;
      }
      if (audioCacheBound) {
         unbindService(cacheServiceConnection);
         audioCacheBound = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached views are dropped; setTrackTitle looks the title view up again, and users of
      // seekBar skip their work while it is null.
      trackTitleView = null;
      seekBar = null;

      // Make sure the refresh animation is stopped
      stopRefreshAnimation();
   }

   @Override
   public void onDestroy() {

      // Stop the player if the activity is destroyed while playing and not being retained
      if (audioService != null && !retainingInstance && audioService.isPlaying()) {
         startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }

      // Cancel any pending asynchronous tasks
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;

      // Dropped so callbacks arriving after destruction find no service.
      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.soundboard_list_options_menu, menu);

      if (shareActionEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            // The share item is pinned to the toolbar with a share icon.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (showRefreshActionAnimation) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null) {
         SubMenu subMenu = repeatMenuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem item = subMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean passToSuper = true;

      switch (item.getItemId()) {
         case R.id.goto_current_track: {

            // This screen has no current-track view, so the item only shows a message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            passToSuper = false;
            break;
         }

         case R.id.stop: {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            passToSuper = false;
            break;
         }

         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               passToSuper = false;
            }
            break;
         }

         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               passToSuper = false;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               passToSuper = false;
            }
            break;
         }

         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
         }

         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
         }

         case R.id.refresh: {
            // Get the current scroll position
            saveListScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            passToSuper = false;
            break;
         }

         case R.id.share: {
            // With the service idle the text comes from the playlist's current item; with it
            // active, from the now-playing text, ignoring the no_track placeholder, plus the uri
            // of a remote item. An empty result falls back to the screen's navigation title.
            String trackName = "";
            if (audioService == null || !audioService.isActive()) {
               // Use the current track of the playlist
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  trackName = buildTrackLabel(currentItem);
               }
            } else {
               // Use the currently playing track
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  trackName = getString(R.string.listening_to, trackTitle);
               }
               AudioItem ai = audioService.getCurrentItem();
               if (ai != null && ai.isRemote()) {
                  if (trackName.length() > 0) {
                     trackName += " ";
                  }
                  trackName += ai.uri;
               }
            }
            trackName = trackName.length() == 0 ? getString(R.string.listening_to, NavigationTitles.getTitle(this, activityIndex)) : trackName;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(shareIntent);
            passToSuper = false;
            break;
         }

         default:
            break;
      }

      return passToSuper ? super.onOptionsItemSelected(item) : true;
   }

   /**
    * Applies the mode to the service, the local list and preferences; currentRepeatMode reads
    * preferences first, so it returns this mode from now on. commit writes synchronously. A null
    * or empty toastText shows no message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      // Set the repeat mode for the local playlist
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      // Save the new repeat mode to shared preferences
      SharedPreferences prefs = getSharedPreferences("com.garvevik.bird.sounds.SoundBoardActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString("REPEAT_MODE", repeatMode.name());
            edit.commit();
         }
      }
      // Display the Toast
      if (toastText != null && toastText.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(toastText);
            toast.show();
         }
      }
   }

   @Override
   public void onClick(View view) {

      if (view != null) {

         if (view.getId() == R.id.play) {

            if (audioService != null) {
               // The service gets this list before the play intent, so TRACK_INDEX refers to this
               // list; without a playlist index 0 is sent.
               audioService.setPlaylist(playlist);
               audioService.playerType = 1;

               Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               svc.putExtra("com.garvevik.bird.sounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               svc.putExtra("com.garvevik.bird.sounds.extra.PLAYER_TYPE", 1);
               startService(svc);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         } else if (view.getId() == R.id.pause) {

            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         } else if (view.getId() == R.id.stop) {

            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         } else if (view.getId() == R.id.prev) {

            // When the service is playing this list it steps the track itself; otherwise only the
            // local index moves and the list is redrawn.
            if (hasActivePlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {

               // Change the playlist only
               playlist.previous();

               // Update the list view
               RecyclerView.Adapter a = recyclerView.getAdapter();
               if (a != null)
                  a.notifyDataSetChanged();
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

         } else if (view.getId() == R.id.next) {

            if (hasActivePlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {

               // Change the playlist only
               playlist.next(Playlist.AdvanceReason.MANUAL);

               // Update the list view
               RecyclerView.Adapter a = recyclerView.getAdapter();
               if (a != null)
                  a.notifyDataSetChanged();

            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

         } else if (view.getId() == R.id.indicator_shuffle) {

            String toastText;

            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               toastText = getString(R.string.audio_shuffle_is_on);
            } else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               toastText = getString(R.string.audio_shuffle_is_off);
            }

         } else if (view.getId() == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a tap in
            // ONE_TRACK switches to repeating all songs and shows that message.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            String toastText;

            switch (repeatMode) {
               case ALL_TRACKS:
                  repeatMode = Playlist.RepeatMode.OFF;
                  toastText = getString(R.string.repeat_is_off);
                  break;
               case ONE_TRACK:
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  toastText = getString(R.string.repeating_all_songs);
                  break;
               case OFF:
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  toastText = getString(R.string.repeating_current_song);
                  break;
               default:
                  return;
            }

            setRepeatMode(repeatMode, toastText);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      boolean handled = false;

      // The item ID holds the position of the selected track
      int position = item.getItemId();

      if (position == -1) {
         // The item position wasn't set, so we don't know which item
         // to process
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();

      if (groupId == 1) {
         // Ringtone
         if (ringtoneMenuEnabled) {
            // On Android 6.0 and later the app must be allowed to write system settings; without
            // it the user is first sent to that settings screen, and the storage step follows in
            // onActivityResult.
            boolean changeSystem = canWriteSettings();
            if (changeSystem) {
               ensureStoragePermissionThenSet(groupId, position);
            } else {
               requestWriteSettingsThenSet(groupId, position);
            }
         }
         handled = true;

      } else if (groupId == 2) {
         // Notification sound
         if (notificationMenuEnabled) {
            boolean changeSystem = canWriteSettings();
            if (changeSystem) {
               ensureStoragePermissionThenSet(groupId, position);
            } else {
               requestWriteSettingsThenSet(groupId, position);
            }
         }
         handled = true;

      } else if (groupId == 3) {
         // Alarm sound
         if (alarmMenuEnabled) {
            boolean changeSystem = canWriteSettings();
            if (changeSystem) {
               ensureStoragePermissionThenSet(groupId, position);
            } else {
               requestWriteSettingsThenSet(groupId, position);
            }
         }
         handled = true;

      } else if (groupId == 4) {
         // Share
         if (shareMenuEnabled) {

            // The share text is built from the selected row; a missing item or playlist shows an
            // error and no chooser is started.
            Intent intent = null;

            // Build the intent based on the item selected
            if (playlist != null) {
               AudioItem a = playlist.getItem(position);
               if (a != null) {
                  String trackTitle = buildTrackLabel(a);
                  String s = trackTitle.length() == 0 ? getString(R.string.listening_to, NavigationTitles.getTitle(this, activityIndex)) : trackTitle;
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, s);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
               startActivity(intent);
            }
         }
         handled = true;

      } else if (groupId == 6) {
         // Track info
         if (playlist != null) {
            AudioItem a = playlist.getItem(position);
            if (a != null) {
               pendingTrackInfoItem = a;
               showDialog(DLG_ID_GETTING_TRACK_INFO);
            }
         }
         handled = true;

      } else if (groupId == 11 || groupId == 12) {

         // Download item or download and play it
         if (playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {

               if (groupId == 11) {
                  // Create the pending intent that the AudioService gets to start playback
                  int requestCode = RequestCodes.next();
                  String title = ai.title;
                  Intent playIntent = new Intent("com.garvevik.bird.sounds.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.garvevik.bird.sounds.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.garvevik.bird.sounds.extra.PLAYER_TYPE", 1);
                  if (playlist != null) {
                     playIntent.putExtra("com.garvevik.bird.sounds.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.garvevik.bird.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio73851_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.garvevik.bird.sounds.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio73851_PlaylistManager.createLoadIntent(this, "Audio73851_playlist.json");
                  playIntent.putExtra("com.garvevik.bird.sounds.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (autoplayIntent != null) {
                     // The bound cache service is used directly when available; otherwise a
                     // DOWNLOAD intent starts it with the same autoplay data.
                     if (audioCacheService != null) {

                        // Queue the download with the autoplay intent
                        audioCacheService.download(ai.uri, false, true, autoplayIntent);

                     } else {
                        // Starts the service to start the download
                        Intent svc = new Intent("com.garvevik.bird.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.garvevik.bird.sounds.extra.FROM_URI", ai.uri);

                        // Set up the autoplay action
                        svc.putExtra("com.garvevik.bird.sounds.extra.AUTOPLAY", true);
                        svc.putExtra("com.garvevik.bird.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(svc);
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               } else {
                  if (audioCacheService != null) {
                     audioCacheService.downloadItem(ai.uri);
                  } else {
                     // Starts the service to start the download
                     Intent svc = new Intent("com.garvevik.bird.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     svc.putExtra("com.garvevik.bird.sounds.extra.FROM_URI", ai.uri);

                     // Do NOT set up the autoplay action
                     svc.putExtra("com.garvevik.bird.sounds.extra.AUTOPLAY", false);
                     startService(svc);
                  }

               }
            }
         }
         handled = true;

      } else if (groupId == 13) {
         // cancel download

         if (playlist != null && audioCacheService != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
               AudioCacheService cacheService = audioCacheService;
               String itemUri = ai.uri;
               if (cacheService.cache != null && itemUri != null && itemUri.length() > 0) {
                  CacheItem.CacheStatus status = cacheService.cache.getStatus(itemUri);
                  if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                     Intent cancelIntent = new Intent("com.garvevik.bird.sounds.FileDownloader.action.CANCEL", null,
                        cacheService.getApplicationContext(), FileDownloader.class);
                     cancelIntent.putExtra("com.garvevik.bird.sounds.extra.FROM_URI", itemUri);
                     cancelIntent.putExtra("com.garvevik.bird.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                     cancelIntent.putExtra("com.garvevik.bird.sounds.extra.AUDIO_CACHE_FILENAME", cacheService.currentKey);
                     cacheService.startService(cancelIntent);
                  }
               }
            }
         }

         handled = true;

      } else if (groupId == 14 || groupId == 15) {
         // play only

         playTrack(position);

         getAnalyticsEventName();
         getActivityTitleForAnalytics();

         handled = true;

      } else if (groupId == 16) {
         // pause

         if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {

            audioService.playerType = 1;
            audioService.setContinuousPlayback(false);

            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }

         handled = true;

      } else if (groupId == 17) {
         // stop

         if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {

            audioService.playerType = 1;
            audioService.setContinuousPlayback(false);

            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }

         handled = true;

      } else if (groupId == 18) {
         // delete

         if (audioService != null && playlist != null) {
            boolean deleted = false;

            boolean itemIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (itemIsPlaying) {
               audioService.playerType = 1;
               audioService.setContinuousPlayback(false);

               audioService.stopPlayback();

               if (audioCacheService != null) {
                  audioCacheService.deleteItem(playlist.getItem(position).uri);
               }

               deleted = true;
            } else {
               if (audioCacheService != null) {
                  audioCacheService.deleteItem(playlist.getItem(position).uri);
                  deleted = true;
               }
            }
            if (deleted) {
               RecyclerView.Adapter a = recyclerView.getAdapter();
               if (a != null) {
                  a.notifyDataSetChanged();
               }
            }
         }

         handled = true;

      } else if (groupId == 19) {
         // delete cache

         // Delete the cached item
         if (playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
               if (audioCacheService != null) {
                  audioCacheService.deleteItem(ai.uri);
               } else {
                  Intent svc = new Intent("com.garvevik.bird.sounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  svc.putExtra("com.garvevik.bird.sounds.extra.FROM_URI", ai.uri);
                  startService(svc);
               }
            }
         }

         handled = true;

      }

      return handled ? true : super.onContextItemSelected(item);
   }

   /**
    * Indeterminate progress dialog; cancelling it cancels the running task and discards the dialog
    * so the next showDialog builds a new one. With no task running, cancel only dismisses it.
    */
   private Dialog getGettingTrackInfoDialog() {

      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {

            if (trackInfoTask != null) {
               trackInfoTask.cancel(true);
               trackInfoTask = null;
               pendingTrackInfoItem = null;
               removeDialog(DLG_ID_GETTING_TRACK_INFO);
            }
         }
      });

      return dialog;
   }

   /**
    * Inflates a fresh view and keeps it in trackInfoView so onPrepareDialog and
    * onSaveInstanceState can reach its fields; the OK button and cancel both clear
    * showingTrackInfo.
    */
   private Dialog getTrackInfoDialog() {
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
         .setTitle(R.string.track_info_dialog_title)
         .setView(trackInfoView)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
               showingTrackInfo = false;
            }
         })
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               showingTrackInfo = false;
            }
         })
         .create();
      return dialog;
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {

         case DLG_ID_GETTING_TRACK_INFO: {
            dialog = getGettingTrackInfoDialog();
            break;
         }
         case DLG_ID_TRACK_INFO: {
            dialog = getTrackInfoDialog();
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DLG_ID_TRACK_INFO) {
         // Each optional section's heading, divider and text are shown together when its value is
         // non-empty and hidden together otherwise; an empty title shows track_has_no_title
         // instead.
         if (showingTrackInfo && trackInfoView != null) {
            TextView t;
            View headingView;
            View divider;

            // Set title
            t = trackInfoView.findViewById(R.id.title_text);
            if (t != null) {
               t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                  getString(R.string.track_has_no_title));
            }

            // Set artist
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            divider = trackInfoView.findViewById(R.id.artist_line);
            t = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(trackInfoArtist);
               }
               if (t != null) {
                  t.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }

            // Set album
            headingView = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            t = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(trackInfoAlbum);
               }
               if (t != null) {
                  t.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }

            // Set year
            headingView = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            t = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(trackInfoYear);
               }
               if (t != null) {
                  t.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }

            // Set shoutcast section
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            t = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(trackInfoShoutcast);
               }
               if (t != null) {
                  t.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }

            // Set description
            headingView = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            t = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(trackInfoDescription);
                  t.setVisibility(View.VISIBLE);
                  ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the new text has been laid out,
                     // restoring the offset saved before recreation or 0 for new results.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DLG_ID_GETTING_TRACK_INFO) {
         if (pendingTrackInfoItem != null) {
            final AudioItem item = pendingTrackInfoItem;
            // For live streams the info request runs only when this uri is not the last one that
            // failed; a known failure shows the dialog at once with empty stream info.
            if (item.type.isLiveStream()) {
               boolean isNew = isNewBadHtml(item.uri);
               if (isNew) {
                  pendingTrackInfoItem = item;
                  StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                     @Override
                     public void onStreamInfoLoaded(StreamInfo info) {
                        showTrackInfo(item, info);
                     }

                     @Override
                     public void onStreamInfoFailed() {
                        // Remember the failing stream so its metadata is not requested again
                        lastBadHtml = item.uri;
                        showTrackInfo(item, StreamInfo.empty());
                     }
                  };
                  // The task is stored before it starts so the progress dialog's cancel can reach
                  // it.
                  StreamInfoTask task = new StreamInfoTask(callback);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});


               } else {
                  showTrackInfo(item, StreamInfo.empty());
                  return;
               }
            } else {
               pendingTrackInfoItem = item;
               // Used by both the asset and the url metadata tasks; results are posted to the
               // main-thread handler because they touch dialogs and fields.
               TrackMetadataListener callback = new TrackMetadataListener() {
                  @Override
                  public void onMetadataLoaded(final AudioMetadata metadata) {

                     // Set the pending item to null because it is now being processed
                     pendingTrackInfoItem = null;

                     // The task is finished, so it can no longer be cancelled
                     trackInfoTask = null;

                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(DLG_ID_GETTING_TRACK_INFO);

                              // A null result only closes the progress dialog; no details dialog
                              // follows.
                              if (metadata != null) {
                                 trackInfoTitle = metadata.title;
                                 if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                    trackInfoTitle = item.title;
                                 }
                                 trackInfoAlbum = metadata.album;
                                 trackInfoArtist = metadata.artist;
                                 trackInfoYear = metadata.year;
                                 trackInfoDescription = metadata.description;

                                 // Files have no stream section, and a new result always starts
                                 // scrolled to the top.
                                 trackInfoShoutcast = "";
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DLG_ID_TRACK_INFO);
                              }
                           }
                        });
                     }
                  }
               };
               if (item.isAsset()) {
                  // Read the asset
                  AssetMetadataTask task = new AssetMetadataTask(callback);
                  trackInfoTask = task;

                  try {
                     // Asset paths get the playlist's asset folder as prefix when it is set; for
                     // example folder "sounds" and uri "owl.mp3" open "sounds/owl.mp3".
                     String fullPathName = item.uri;
                     String folder = playlist.assetFolder;
                     if (folder != null && !"".equals(folder)) {
                        fullPathName = folder + "/" + fullPathName;
                     }
                     AssetFileDescriptor afd = getAssets().openFd(fullPathName);
                     task.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     // An unreadable asset gets the same cleanup as a finished task, then a
                     // message naming the track.
                     e.printStackTrace();
                     // Set the pending item to null because it is now being processed
                     pendingTrackInfoItem = null;

                     trackInfoTask = null;

                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(DLG_ID_GETTING_TRACK_INFO);
                              Toast.makeText(Audio73851.this,
                                 getString(R.string.unable_to_get_track_information, item.title),
                                 Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               } else {
                  // Read the external entity
                  UrlMetadataTask task = new UrlMetadataTask(callback);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});

               }
            }
         } else {
            // With no pending item the progress dialog is closed and no_track is shown.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(DLG_ID_GETTING_TRACK_INFO);
                     Toast.makeText(Audio73851.this, R.string.no_track, Toast.LENGTH_LONG).show();
                  }
               });
            }
         }
      }
   }

   /**
    * Shared end of both live-stream outcomes: clears the pending fetch and shows the details
    * dialog from the main-thread handler.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info) {

      // Set the pending item to null because it is now being processed
      pendingTrackInfoItem = null;

      // The task is finished, so it can no longer be cancelled
      trackInfoTask = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DLG_ID_GETTING_TRACK_INFO);

               String lineSeparator = System.getProperty("line.separator");
               String desc = "";
               // The != compares references, so only the exact object returned by
               // StreamInfo.empty() counts as no info. A stream title is appended to the item
               // title after a blank line.
               if (info != null && info != StreamInfo.empty()) {
                  if (info.getStreamTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // A serverStatus of 0 gives the offline text and any other value the online
                  // text; listener counts and bitrate follow, one per line, separated by the
                  // system line separator.
                  desc = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                  desc += lineSeparator +
                     getString(R.string.metadata_current_listeners, info.currentListeners, info.currentListenersLimit) +
                     lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                     lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                     lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = item.title;
               }
               trackInfoShoutcast = desc;
               // Streams have no artist, album or year here, so those sections are hidden; the
               // description comes from the playlist item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               // Show or update the track info dialog
               showingTrackInfo = true;
               showDialog(DLG_ID_TRACK_INFO);

               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * True for a non-null uri that differs from the last failed one; a null uri counts as not new.
    */
   private boolean isNewBadHtml(String uri) {
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Lower-cases the type name and appends "_event", giving "soundboard_event".
    */
   private static String getAnalyticsEventName() {

      String eventName = "Soundboard".toLowerCase();
      eventName += "_event";

      return eventName;
   }

   /**
    * False without a bound cache service or with a null or empty name; otherwise checks for the
    * file in the cache folder. CacheSyncTask calls it from its background thread.
    */
   private boolean cacheFileExists(String filename) {
      return audioCacheService != null && filename != null && filename.length() > 0
         && new File(audioCacheService.getCacheFolder(), filename).exists();
   }

   private CacheController pendingTask;

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every service broadcast unless the service is playing this screen's list.
    * STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar when one exists, and
    * ERROR shows the message in the title view.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!hasActivePlaylist()) {
            return;
         }

         // Check action for all broadcast actions
         if ("com.garvevik.bird.sounds.broadcast.STATE_CHANGED".equals(action)) {
            String extraState = intent.getStringExtra("com.garvevik.bird.sounds.extra.STATE");
            int playerType = intent.getIntExtra("com.garvevik.bird.sounds.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null)
               a.notifyDataSetChanged();
         }
         else if ("com.garvevik.bird.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         }
         else if ("com.garvevik.bird.sounds.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.garvevik.bird.sounds.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.garvevik.bird.sounds.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(formatTime(position));
            }
         }
         else if ("com.garvevik.bird.sounds.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.garvevik.bird.sounds.extra.ERROR_MESSAGE");
            if (error != null)
               setTrackTitle(error);
         }
      }
   }

   private AudioServiceReceiver audioServiceReceiver;

   private AudioCacheService audioCacheService;
   private boolean audioCacheBound;
   /**
    * On connection the service is switched to the shared cache file, this screen's own cache file
    * is merged into it, and a sync task starts.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         audioCacheBound = true;

         // Switch the service to the shared cache file, saving any other open cache first
         AudioCacheService cacheService = audioCacheService;
         String cacheFile = "audio_cache.dat";
         if (cacheFile.length() > 0) {
            if (cacheService.cache != null) {
               // Nothing changes when the shared file is already loaded. A cache loaded under no
               // filename is replaced with switchToCache(cacheFile, true). A cache under another name
               // is saved first, so its entries are kept.
               if (!cacheFile.equals(cacheService.currentKey)) {
                  if (cacheService.currentKey == null || cacheService.currentKey.length() <= 0) {
                     cacheService.switchToCache(cacheFile, true);
                  } else {
                     cacheService.saveCache(cacheService.currentKey);
                     cacheService.switchToCache(cacheFile, false);
                  }
               }
            } else {
               cacheService.switchToCache(cacheFile, false);
            }
         }

         // Merge this activity's own cache file into the shared cache
         String mergedFile = "Audio73851_cache.dat";
         // The merge runs unless isNotFound reports the file absent or it is already the loaded
         // cache; MERGE_AND_DELETE is passed to the loader with it.
         if (mergedFile.length() > 0 && !AudioCacheService.isNotFound(cacheService, mergedFile)
            && !mergedFile.equals(cacheService.currentKey)) {
            Intent intent = new Intent(cacheService, AudioCacheLoader.class);
            intent.putExtra("com.garvevik.bird.sounds.extra.FILENAME", mergedFile);
            intent.putExtra("com.garvevik.bird.sounds.extra.MERGE_AND_DELETE", true);
            cacheService.startService(intent);
         }

         // A new sync task starts on every cache connection; onStop cancels it.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio73851.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         audioCacheBound = false;
         pendingTask = null;
      }
   };

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.garvevik.bird.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.garvevik.bird.sounds.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   private SetRingtoneReceiver setRingtoneReceiver;

   private boolean titleBlinkVisible = false;

   /**
    * Each run flips currentTimeView between visible and invisible; nothing happens while that view
    * has not been looked up.
    */
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

   ///////////////////////////////////////////////////////////////////////////////////
   // Playlist management
   ///////////////////////////////////////////////////////////////////////////////////

   /**
    * Returns the shuffle mode; playback is always sequential
    */

   private Playlist.ShuffleMode currentShuffleMode() {

      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Returns the repeat mode from the shared preferences, falling back to the local
    * playlist or the audio service
    */

   private Playlist.RepeatMode currentRepeatMode() {

      Playlist.RepeatMode repeatMode = loadRepeatMode();
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Returns the repeat mode from the preferences, or the default OFF.
    */

   private Playlist.RepeatMode loadRepeatMode() {

      Playlist.RepeatMode ret = null;
      SharedPreferences prefs = getSharedPreferences("com.garvevik.bird.sounds.SoundBoardActivity", MODE_PRIVATE);
      if (prefs != null) {
         // Preferences that hold no value yield OFF, so the fallbacks in currentRepeatMode apply
         // only when getSharedPreferences returns null; a stored name that is not a RepeatMode
         // constant makes valueOf throw.
         ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      return ret;
   }

   private void startRefreshAnimation() {

      // Without the menu item yet, start the animation once the menu is created
      if (refreshMenuItem != null) {
         // A ProgressBar action view replaces the refresh icon while the manager works.
         refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
         showRefreshActionAnimation = false;
      } else {
         showRefreshActionAnimation = true;
      }
   }

   private void stopRefreshAnimation() {

      // Restores the icon and clears any deferred request, so a spinner cannot appear after the
      // work has ended.
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(null);
      }
      showRefreshActionAnimation = false;
   }

   /**
    * Asks the PlaylistManager to expand the playlist from the track resource arrays
    */

   private void expandPlaylist() {

      Intent svc = new Intent("com.garvevik.bird.sounds.Audio73851.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73851_PlaylistManager.class);

      Playlist.Builder builder = new Playlist.Builder(this);
      builder.key = "Audio73851/playlist_0";
      builder.type = Playlist.Type.MANUAL;
      builder.shuffleMode = currentShuffleMode();
      builder.repeatMode = currentRepeatMode();
      builder.ownerClassName = getClass().getName();

      // A playlist with this key, type, modes and owner is set as the manager's current playlist
      // before the EXPAND request is sent with the resource array ids.
      Audio73851_PlaylistManager.setCurrentPlaylist(builder.build());

      // Provide the arrays containing the audio item information
      svc.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73851_track_files);
      svc.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73851_track_titles);
      svc.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73851_track_descriptions);
      svc.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73851_track_types);

      // Provide the filename we want the expanded playlist to be saved as
      svc.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME", "Audio73851_playlist.json");

      // Save the expanded playlist immediately
      svc.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(svc);

      startRefreshAnimation();
   }

   /**
    * Creates the adapter on first use, otherwise swaps the list in, then restores the saved scroll
    * index. With the service bound it may start playback: an AutoPlayTrack index plays when the
    * service is stopped, or paused on another list, and is then cleared; without one, track 0
    * plays under the same test only if playFirstOnConnect is set.
    */
   private void refreshPlaylistView() {

      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         AudioItemAdapter adapter = new AudioItemAdapter(this, this, this, playlist);
         recyclerView.setAdapter(adapter);
      } else {
         // Put the new playlist into the adapter
         AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListScrollPosition();

      // Start a requested track if the service is stopped, or paused on another playlist
      if(playlist != null && audioService != null) {
         if (autoPlayTrackIndex >= 0) {
            boolean isStopped = false;
            boolean isPaused = false;
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            isStopped = audioService.isStopped();
            // A service paused on this same list is not counted, so a paused track here is not
            // replaced by the autoplay track.
            isPaused = (audioService.isPaused() && !samePlaylist);
            if (isStopped || isPaused) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
         } else {
            if (!playFirstOnConnect) {
               return;
            }
            boolean isStopped = false;
            boolean isPaused = false;
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            isStopped = audioService.isStopped();
            isPaused = (audioService.isPaused() && !samePlaylist);
            if (isStopped || isPaused) {
               playTrack(0);
            }
         }
         playFirstOnConnect = false;
      }
   }

   /**
    * Nothing is saved without a layout manager; -1, meaning no fully visible row, is stored as 0.
    * The index goes to this activity's private preferences, so it also survives process death.
    */
   private void saveListScrollPosition() {

      // Save the first completely visible item as the scroll position
      int listIndex = 0;
      if (layoutManager != null) {
         int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         listIndex = firstVisibleIndex != -1 ? firstVisibleIndex : 0;

         // Save the listIndex
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               editor.commit();
            }
         }
      }
   }

   /**
    * Scrolls to the stored index, or to 0 when none has been saved.
    */
   private void restoreListScrollPosition() {

      // Restore the position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Walks the playlist in the background and brings each cache entry in line with files on disk
    * and the player's state, returning whether anything changed so onPostExecute redraws the list.
    * It reads the activity's fields directly, so activity must be set before execute; the loops
    * check isCancelled between items.
    */
   final class CacheSyncTask extends AsyncTask {

      Audio73851 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean dataChanged = false;

         if (currentPlaylist != null && activity.audioCacheService != null) {

            boolean isStorageAvailable = false;
            String state = Environment.getExternalStorageState();
            // Read-only storage still counts, since the files only need to exist.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
               isStorageAvailable = true;
            }

            // Queued downloads are started only when ConnectivityChecker allows downloads.
            boolean isDownloadAllowed = ConnectivityChecker.isDownloadAllowed();

            if (activity.audioService != null) {

               boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int length = activity.playlist.size();
               for (int i = 0; i < length && !isCancelled(); i++) {
                  final AudioItem ai = activity.playlist.getItem(i);
                  if (ai == null) {
                     continue;
                  }

                  final String itemUri = ai.uri;
                  // Uris are compared after normalizeUri and ignoring case, so two spellings that
                  // differ only in letter case match.
                  boolean itemIsPlaying = playingItem != null && ai.uri != null && playingItem.uri != null
                     && AudioItem.normalizeUri(ai.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));

                  if (activity.audioCacheService.containsItem(itemUri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                     // A stream-cache entry whose file is gone, or whose storage is unavailable,
                     // has its flag turned off.
                     if (cacheItem.isStreamCache) {
                        boolean hasStreamCache = isStorageAvailable && activity.cacheFileExists(cacheItem.filename);
                        if (!hasStreamCache) {

                           // Turn off the streaming cache
                           activity.audioCacheService.setItemFlag(itemUri, false);

                           dataChanged = true;
                        }

                     } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                        boolean hasDownloadCache = isStorageAvailable && activity.cacheFileExists(cacheItem.filename);

                        // Keep the downloaded file as cache, or reset the status if the file is gone
                        if (hasDownloadCache) {
                           activity.audioCacheService.setItemFlag(itemUri, true);
                        } else {
                           activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.NONE);
                        }

                        dataChanged = true;
                     }

                     // Handle queued downloads if online
                     CacheItem.CacheStatus newStatus = cacheItem.status;
                     if (isDownloadAllowed && newStatus == CacheItem.CacheStatus.QUEUED) {

                        if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                           activity.audioCacheService.downloadItem(ai.uri);
                        }

                        // Turn off the playing and streaming state of items that are not playing
                     } else if ((newStatus == CacheItem.CacheStatus.PLAYING ||
                        newStatus == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !itemIsPlaying)) {
                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                        dataChanged = true;
                     }
                  }

                  // If this is the currently playing item, set the state to match the player
                  if (samePlaylist && itemIsPlaying) {
                     if (activity.audioService.isPlaying()) {
                        boolean streaming = activity.audioService.isStreaming();
                        CacheItem.CacheStatus playState = streaming ? CacheItem.CacheStatus.STREAMING :
                           CacheItem.CacheStatus.PLAYING;
                        activity.audioCacheService.setItemStatus(itemUri, playState);
                        dataChanged = true;
                     } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                        dataChanged = true;
                     }
                  }
               }
            } else {
               // Without the service only the file checks run; queued, playing and streaming
               // states are left as they are.
               int length = activity.playlist.size();
               for (int i = 0; i < length && !isCancelled(); i++) {
                  final AudioItem ai = activity.playlist.getItem(i);
                  if (ai == null) {
                     continue;
                  }
                  final String itemUri = ai.uri;
                  if (activity.audioCacheService.containsItem(itemUri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                     if (cacheItem.isStreamCache) {
                        boolean hasStreamCache = isStorageAvailable && activity.cacheFileExists(cacheItem.filename);

                        // If there is no stream cache file, turn off the stream cache
                        if (!hasStreamCache) {
                           activity.audioCacheService.setItemFlag(itemUri, false);
                           dataChanged = true;
                        }

                     } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                        boolean hasDownloadCache = isStorageAvailable && activity.cacheFileExists(cacheItem.filename);

                        // Keep the downloaded file as cache, or reset the status if the file is gone
                        if (hasDownloadCache) {
                           activity.audioCacheService.setItemFlag(itemUri, true);
                        } else {
                           activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.NONE);
                        }

                        dataChanged = true;
                     }
                  }
               }
            }
         }

         return dataChanged;
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean dataChanged = (Boolean) result;

         if (!isCancelled() && dataChanged && activity.recyclerView != null) {

            // Redraw the playlist
            RecyclerView.Adapter a = activity.recyclerView.getAdapter();
            if (a != null)
               a.notifyDataSetChanged();
         }
      }

      @Override
      protected final void onCancelled() {
      }

   }

   /**
    * Called when a track in the list is selected; starts playing it
    */

   @Override
   public final void onItemClick(int position) {

      if (position < 0) {
         return;
      }

      playTrack(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {

      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem ai = playlist.getItem(position);

         if (ai != null) {
            menu.setHeaderTitle(ai.title);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }

      }
   }

   /**
    * Sets the local index first, then plays only if the adapter has an item at that position and
    * the service is bound; the service gets this list before the PLAY intent with TRACK_INDEX, so
    * the index refers to it.
    */
   private void playTrack(int position) {

      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      AudioItem item = null;

      AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         item = adapter.getItem(position);
      }

      // If the item exists and the audio service is bound, play it
      if (item != null && audioService != null) {

         // Set the playlist with the audio service
         audioService.setPlaylist(playlist);
         audioService.playerType = 1;
         audioService.setContinuousPlayback(false);

         Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         svc.putExtra("com.garvevik.bird.sounds.extra.TRACK_INDEX", position);
         startService(svc);
         // Dropped so the next setTrackTitle looks the title view up again.
         trackTitleView = null;

         // If the audio service is not bound, bind to it
         if (!serviceBound) {
            // If the binding was lost, the same play intent is used to bind again.
            serviceStartRequested = true;
            bindService(svc, serviceConnection, BIND_AUTO_CREATE);
         }
      }
   }

   private boolean hasActivePlaylist() {
      // True only when the service holds a list that isSameAs reports as this screen's playlist.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Makes this list the manager's current playlist, then sends SAVE for the JSON file; the
    * PLAYLIST_SAVED broadcast reports completion.
    */
   private void savePlaylist() {

      // Save the playlist
      Intent svc = new Intent("com.garvevik.bird.sounds.Audio73851.PlaylistManager.action.SAVE", null, this, Audio73851_PlaylistManager.class);
      svc.putExtra("com.garvevik.bird.sounds.PlaylistManager.extra.FILENAME", "Audio73851_playlist.json");

      Audio73851_PlaylistManager.setCurrentPlaylist(playlist);

      startService(svc);
   }

   /**
    * Before giving p to the service, carries over the track the service is on. If the service
    * holds another object for the same playlist, its index is kept when it still points at the
    * service's current item; otherwise p's items are searched by equals, then by uri ignoring
    * case. Example: service index 3 no longer matches, current item found at 5 in p, so p gets
    * index 5.
    */
   private void setServicePlaylist(Playlist p) {

      if (audioService != null && p != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.ensureDefaults();

            // When the service holds a different copy of this playlist, keep its current track
            if (!servicePlaylist.equals(playlist)) {
               if (!servicePlaylist.isSameAs(p)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  index = -1;
                  if (currentItem != null) {
                     if (p.items != null) {
                        int size = p.items.size();
                        for (int i = 0; i < size; i++) {
                           if (currentItem.equals(p.items.get(i))) {
                              index = i;
                              break;
                           }
                        }
                     }
                     if (index == -1) {
                        // Fall back to matching the uri
                        String currentUri = currentItem.uri;
                        if (p.items != null && currentUri != null) {
                           int size = p.items.size();
                           for (int i = 0; i < size; i++) {
                              if (currentUri.equalsIgnoreCase(p.items.get(i).uri)) {
                                 index = i;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
               // An index left at -1 fails isValidIndex, so p keeps its own current index.
               if (p.isValidIndex(index)) {
                  p.setCurrentIndex(index);
               }
            }
            // The service's state is copied into p before p becomes the service's list.
            p.serviceState = audioService.getServiceState();
         }

         audioService.setPlaylist(p);
         audioService.playerType = 1;
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////
   // Code to set the ringtone, notification sound, or alarm sound
   ///////////////////////////////////////////////////////////////////////////////////

   private void requestWriteSettingsThenSet(final int groupId, final int position) {
      // The menu group id 1 to 3 and the position are kept until the settings screen returns.
      pendingGroupId = groupId;
      pendingItemId = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent writePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package uri opens the app's own write-settings page; its result returns
                     // to onActivityResult with REQUEST_WRITE_SETTINGS.
                     writePermissionIntent.setData(Uri.parse("package:com.garvevik.bird.sounds"));
                     startActivityForResult(writePermissionIntent, REQUEST_WRITE_SETTINGS);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  // Declining clears the pending request so a later settings return does not act
                  // on it.
                  default:
                     pendingGroupId = -1;
                     pendingItemId = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingGroupId = -1;
               pendingItemId = -1;
            }
         });
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingGroupId != -1 && pendingItemId != -1) {
               ensureStoragePermissionThenSet(pendingGroupId, pendingItemId);
            }
         } else {
            pendingGroupId = -1;
            pendingItemId = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Second step of setting a sound. The group id 1 to 3 doubles as the permission request code,
    * so onRequestPermissionsResult knows the sound type, while the row position waits in
    * pendingItemId. With the permission already granted the sound is set at once and the pending
    * pair cleared.
    */
   private void ensureStoragePermissionThenSet(final int groupId, final int position) {
      pendingGroupId = groupId;
      pendingItemId = position;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {

         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio73851.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingGroupId);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingGroupId = -1;
                           pendingItemId = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingGroupId = -1;
                     pendingItemId = -1;
                  }
               });

         } else {

            // No explanation needed, we can request the permission
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               groupId);
         }
      } else {
         switch (groupId) {
            case 1:
               setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setItemAsSound(position, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         pendingGroupId = -1;
         pendingItemId = -1;
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
      switch (requestCode) {
         case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingGroupId = -1;
      pendingItemId = -1;
   }

   /**
    * Before Android 6.0 there is no runtime check for writing system settings, so true is
    * returned.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
         return true;
      } else {
         return Settings.System.canWrite(this);
      }
   }

   /**
    * Defaults to true when no TelephonyManager is available; a device reporting PHONE_TYPE_NONE
    * gets false.
    */
   private boolean hasTelephony() {
      boolean hasTelephony = true;
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
         int phoneType = tm.getPhoneType();
         hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
      }
      return hasTelephony;
   }

   /**
    * Only writable storage counts here, unlike CacheSyncTask, which also accepts read-only media.
    */
   private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Checks in order: writable storage, a playlist, a valid row, not a live stream, and a phone
    * radio for ringtones. Then SetRingtoneService gets the item, the asset folder and the type,
    * and reports back through RINGTONE_SET or ERROR broadcasts.
    */
   private void setItemAsSound(int itemId, int type) {

      if (!isExternalStorageMounted()) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null) {
         final AudioItem ai = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
         if (ai != null) {

            if (ai.type.isLiveStream()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
               // Start the ringtone service

               Intent svc = new Intent(this, SetRingtoneService.class);
               svc.putExtra("com.garvevik.bird.sounds.SetRingtoneService.AUDIO_ITEM", ai);
               svc.putExtra("com.garvevik.bird.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
               svc.putExtra("com.garvevik.bird.sounds.SetRingtoneService.RINGTONE_TYPE", type);
               startService(svc);
            }

         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; back or an
    * outside tap calls cancelListener instead.
    */
   private void showConfirmDialog(String title, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(title)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Throws for any type other than the three RingtoneManager constants; setItemAsSound passes
    * only those three.
    */
   private String soundTypeName(int type) {

      int id;
      switch (type) {
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(id);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Load the delayed ad
      AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));
   }

   /**
    * Each run copies the service position into the seek bar and time text, shows "0:00" when the
    * position is -1, and runs again one second later while the service is playing; it stops when
    * seekBar is null.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar == null)
               return;

            int position = audioService.getCurrentPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTimeText(formatTime(position));
            } else {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

}
