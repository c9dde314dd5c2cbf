/*
 * Runs an Android service that owns the active audio cache map and keeps it current while
 * downloads, saves and loads are handed to other services and reported back through local
 * broadcasts. Cache maps are kept in a static registry by file name, and currentKey names the one
 * in use. Status changes on the active map are stamped and rebroadcast, so isModifiedSinceSave can
 * decide whether a save is needed. A save starts when the count of outstanding downloads falls to
 * zero, on request, or in onDestroy. One save and one load are tracked at a time through
 * savingFileName and loadingFileName, and four receivers registered in onCreate move these through
 * their states.
 */
package com.garvevik.bird.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garvevik.bird.sounds.AudioCacheMap.FileDeleteListener;
import com.garvevik.bird.sounds.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheController item methods near the end pass through to whichever map is current at the
 * moment of the call, and fall back to empty or false answers when there is none.
 */
public class AudioCacheService extends Service implements CacheController {
	/**
	 * Sets the capacity for every AudioCacheMap this class creates: in the field initializer, in
	 * onCreate and in switchToCache.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	LocalBroadcastManager localBroadcaster;
	/**
	 * Stays empty until switchToCache sets it. Each download is tagged with this value, so the
	 * downloader receiver can tell whether a result belongs to the map that is active now.
	 */
	String currentKey = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads queued by download() that have not yet ended. Every decrement is clamped at
	 * zero, so a stray extra result can never drive the count negative.
	 */
	private int activeDownloads;
	/**
	 * Set on every status change and after each load. Example: a save starts at 1000, a status
	 * changes at 1500 and SAVED arrives at 2000, so lastSavedTime becomes 1000 and 1500 > 1000
	 * still counts as modified.
	 */
	private long lastModifiedTime;
	private long lastSavedTime;
	private long saveStartedTime;
	/**
	 * Holds the name of the save in flight, or "" when none. startSaver will not restart a save
	 * under this same name, and the saver receiver drops any result for a different name.
	 */
	private String savingFileName;
	/**
	 * Holds the name of the load in flight, or "" when none. loadCache will not restart a load
	 * under this same name.
	 */
	private String loadingFileName;
	/**
	 * Names a load that waits for the current save to end. The saver receiver starts it after
	 * SAVED, CANCELLED or ERROR.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Handed to every cache map the service adopts. It turns a map's delete result into a DELETED
	 * broadcast, or into an ERROR broadcast that carries a localized message.
	 */
	private FileDeleteListener deleteListener = new FileDeleteListener() {
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializers run before onCreate, so a map exists from construction onward. onCreate
	 * replaces it only when it is null or the EMPTY sentinel.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * The stamp comes before the broadcast, so any listener that reacts to it already sees
	 * isModifiedSinceSave as true. The status travels as its enum name.
	 */
	private StatusListener itemListener = new StatusListener() {
		public final void onStatusChanged(String key, CacheStatus status) {
			lastModifiedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.garvevik.bird.sounds.extra.STATUS", status.name());
			intent.putExtra("com.garvevik.bird.sounds.extra.FILE", key);
			localBroadcaster.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	};
	private StatusListener statusListener;
	/**
	 * The map is static, so it outlives any one service instance and is created on first
	 * registration. ConcurrentHashMap rejects null keys and values, which is why registerCache
	 * filters out empty names and turns a null cache into a removal.
	 */
	private static Map<String, AudioCacheMap> audioCaches;
	/**
	 * Passing a null cache unregisters the name. A null or empty name is ignored, so calls made
	 * while currentKey is still "" leave the registry unchanged.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (audioCaches == null) {
				audioCaches = new ConcurrentHashMap<>();
			}
			if (audioCaches != null) {
				if (cache != null) {
					audioCaches.put(fileName, cache);
				}
				else {
					audioCaches.remove(fileName);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before the first registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap cache = null;
		if (fileName != null && fileName.length() > 0 && audioCaches != null) {
			cache = audioCaches.get(fileName);
		}
		return cache;
	}
	/**
	 * An empty name returns false without reading preferences. Otherwise it reads the flag stored
	 * under "notfound_" plus the name, in private preferences named after this class.
	 */
	static boolean isNotFound(Context context, String fileName) {
		boolean ret = false;
		if (fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
				ret = prefs.getBoolean("notfound_".concat(fileName), false);
		}
		return ret;
	}
	/**
	 * Once set, this flag is never cleared in this class. apply() writes the change to disk in the
	 * background, but later reads in this process already see it.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_".concat(fileName), true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Adopts the cache registered under fileName as the current map, after first merging the
	 * previous current map into it. It then deletes that name's backing file, marks the name not
	 * found and drops it from the registry. It refuses when fileName is currentKey, because the
	 * active cache's own file must not be deleted. It returns true only when a registered map was
	 * found.
	 */
	private boolean mergeAndDelete(String fileName) {
		boolean success = false;
		if (fileName != null && fileName.length() > 0 && (currentKey == null || !currentKey.equals(fileName))) {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache != null) {
				if (cache != null) {
					// The adopted map must report to this service, so that its status changes and
					// deletions are stamped and broadcast like those of the map it replaces.
					cache.deleteListener = AudioCacheService.this.deleteListener;
					cache.statusListener = AudioCacheService.this.itemListener;
					if (cache != this.cache && this.cache != null) {
						cache.merge(this.cache);
					}
					this.cache = cache;
					// Re-registering under currentKey makes the active name resolve to the adopted
					// map. While currentKey is still empty, this call does nothing.
					AudioCacheService.registerCache(currentKey, this.cache);
				}
				// getFileStreamPath resolves the name inside the app's private files directory,
				// the same place a later getFileStreamPath lookup will find it.
				File cacheFile = getFileStreamPath(fileName);
				String cachePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists()) {
					// The result of this background delete is ignored, so success is reported
					// whether or not the file went away.
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						public final void onComplete(boolean success) {
						}
					});
					deleter.execute(cachePath);
				}
				// From now on isNotFound reports true for this name.
				markNotFound(this, fileName);
				if (fileName != null && fileName.length() > 0 && audioCaches != null) {
					audioCaches.remove(fileName);
				}
				success = true;
			}
		}
		return success;
	}
	/**
	 * Saves under currentKey. startSaver ignores an empty name, so nothing is saved before the
	 * first switchToCache.
	 */
	private void saveCurrentIfChanged() {
		if (isModifiedSinceSave()) {
			startSaver(currentKey, cache);
		}
	}
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.garvevik.bird.sounds.extra.FROM_URI", key);
		intent.putExtra("com.garvevik.bird.sounds.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}
	/**
	 * Uses a strict comparison, so equal timestamps count as saved.
	 */
	private boolean isModifiedSinceSave() {
		return (lastModifiedTime > lastSavedTime);
	}
	/**
	 * The saver intent carries only the file name, and the map reaches the saver through the
	 * static registry, so it is registered first. A request with the name already saving is
	 * dropped. A request with a different name replaces savingFileName, so only the latest save's
	 * result is accepted. On Android O and later, startForegroundService requires the started
	 * service to call startForeground promptly.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCache(fileName, cache);
			saverIntent.putExtra("com.garvevik.bird.sounds.extra.FILENAME", fileName);
			savingFileName = fileName;
			saveStartedTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
		}
	}
	/**
	 * Built once and reused, so every notification with this id shares its title, icon and
	 * channel. Later calls only change the text and progress. The channel id must match the one
	 * created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}
	private void showForegroundNotification(Notification notification) {
		// download() calls this only for a download it queues, so each queued download is counted
		// here. The download and updater receivers lower the count and clamp it at
		// zero. Only at zero is the current cache saved and the notification removed.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Keeps the text after the last '/', or after the last '\' when there is no '/'. Example:
	 * "a/b/c.mp3" gives "c.mp3", "dir\x.ogg" gives "x.ogg", a name with no separator is returned
	 * whole, and null gives "".
	 */
	static String getFileName(String inPath) {
		String fileName = "";
		if (inPath != null) {
			int ix = inPath.lastIndexOf('/');
			if (ix < 0) {
				ix = inPath.lastIndexOf('\\');
			}
			fileName = (ix >= 0 ? inPath.substring(ix + 1) : inPath);
		}
		return fileName;
	}
	/**
	 * Holds keys that are queued or reported as downloading. The receivers set it back to null
	 * when it empties, so null and empty mean the same thing, and isPendingDownload handles both.
	 */
	private Set<String> pendingDownloads;
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.garvevik.bird.sounds.extra.FILENAME", fileName);
		localBroadcaster.sendBroadcast(intent);
	}
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.garvevik.bird.sounds.extra.FILENAME", fileName);
		localBroadcaster.sendBroadcast(intent);
	}
	/**
	 * Returns false for a null key or while the set is null.
	 */
	final boolean isPendingDownload(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}
	/**
	 * Registers the notification channel and the four receivers, each only if it is not already
	 * set. It also attaches the status listener to the current map. The channel API exists only
	 * from Android O onward, hence the version check. Clearing savingFileName and loadingFileName
	 * at registration means no name can block a new save or load from the start.
	 */
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String id = "audio_cache";
			// Low importance with no badge, lights or vibration, and hidden on the lock screen,
			// keeps the download notification quiet.
			NotificationChannel notificationChannel = new NotificationChannel(id, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cache.statusListener = itemListener;
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvevik.bird.sounds.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvevik.bird.sounds.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.garvevik.bird.sounds.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.garvevik.bird.sounds.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvevik.bird.sounds.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvevik.bird.sounds.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.garvevik.bird.sounds.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.garvevik.bird.sounds.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvevik.bird.sounds.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.garvevik.bird.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.garvevik.bird.sounds.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvevik.bird.sounds.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvevik.bird.sounds.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.garvevik.bird.sounds.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.garvevik.bird.sounds.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	/**
	 * Receivers come off first, so results from saves or loads still in flight are no longer
	 * handled by this instance. The final save is requested before the map is dropped. Detaching
	 * the listeners stops the map, which may remain in the static registry, from calling back into
	 * a destroyed service.
	 */
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	public void onLowMemory() {
		super.onLowMemory();
	}
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
	 * later.
	 */
	public boolean onUnbind(Intent intent) {
		return true;
	}
	/**
	 * Each bind returns a new binder that wraps this service.
	 */
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	/**
	 * Skips a null or empty name and a name that is already loading. The loader reports back
	 * through AudioCacheLoaderReceiver. Clearing pendingLoadFileName here stops the saver receiver
	 * from starting the same load a second time.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.garvevik.bird.sounds.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loaderIntent);
			if (fileName.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}
	/**
	 * When nothing is registered under fileName, it registers a fresh empty map and starts a load.
	 * Once that load reports LOADED for what is then currentKey, the loader receiver calls back
	 * here with merge true. The else branch then adopts whatever map is registered under the name,
	 * and when that map differs from the current one, merges in the entries gathered in the
	 * meantime.
	 */
	final void switchToCache(String fileName, boolean merge) {
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if (cache == null) {
			this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			this.cache.statusListener = itemListener;
			AudioCacheService.registerCache(fileName, this.cache);
			loadCache(fileName);
		}
		else {
			cache.deleteListener = AudioCacheService.this.deleteListener;
			cache.statusListener = AudioCacheService.this.itemListener;
			if (merge) {
				if (this.cache != null && cache != this.cache) {
					cache.merge(this.cache);
				}
			}
			this.cache = cache;
		}
		// Set last, so currentKey names the new cache only after the map has been swapped.
		currentKey = fileName;
	}
	/**
	 * Always saves the current map, even when fileName names a different cache.
	 */
	final void saveCache(String fileName) {
		startSaver(fileName, cache);
	}
	/**
	 * LOAD_CACHE and SAVE_CACHE fall back to currentKey when the intent names no file. SET_ITEM,
	 * START and any unknown action do nothing. START_NOT_STICKY keeps the system from recreating
	 * the service after it is killed, unless new start intents are waiting.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		switch (intent.getAction()) {
		case "com.garvevik.bird.sounds.AudioCache.action.LOAD_CACHE": {
			String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
				fileName = currentKey;
			}
			loadCache(fileName);
		}
		break;
		case "com.garvevik.bird.sounds.AudioCache.action.SAVE_CACHE": {
			String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
				fileName = currentKey;
			}
			// When ONLY_IF_CHANGED is true, a save runs only if some status changed after the last
			// save started. Otherwise it always runs.
			boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.bird.sounds.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isModifiedSinceSave())
				saveCache(fileName);
		}
		break;
		case "com.garvevik.bird.sounds.AudioCache.action.SET_ITEM":
			break;
		case "com.garvevik.bird.sounds.AudioCache.action.DOWNLOAD":
			String fromUri = intent.getStringExtra("com.garvevik.bird.sounds.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garvevik.bird.sounds.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garvevik.bird.sounds.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.bird.sounds.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
			break;
		case "com.garvevik.bird.sounds.AudioCache.action.DELETE":
			String key = intent.getStringExtra("com.garvevik.bird.sounds.extra.FROM_URI");
			deleteItem(key);
			break;
		case "com.garvevik.bird.sounds.AudioCache.action.START":
		default:
			break;
		}
		return START_NOT_STICKY;
	}
	/**
	 * Returns true at once for a key that is already pending, without queuing it again. If the
	 * item is downloaded and its file still exists, and overwrite is false, it marks the item
	 * READY and broadcasts ALREADY_IN_CACHE. Otherwise it queues a download, but only when
	 * connectivity is available. Example: the item is flagged downloaded but its file was removed,
	 * so it is queued again under a freshly created path. Returns false for a null cache, an empty
	 * key, or no connectivity.
	 */
	public final boolean download(String inKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(inKey))
			return true;
		boolean success = false;
		if (cache != null && inKey != null && inKey.length() > 0) {
			boolean addToCache = true;
			if (!overwrite && cache.isItemDownloaded(inKey)) {
				String path = cache.getItemPath(inKey);
				if (new File(path).exists()) {
					cache.setItemStatus(inKey, CacheStatus.READY);
					broadcastAlreadyInCache(inKey, path);
					addToCache = false;
					success = true;
				}
			}
			if (addToCache && ConnectivityChecker.isAvailable()) {
				// Setting QUEUED goes through the status listener, which stamps the map as
				// modified and broadcasts the new status before the downloader starts.
				cache.setItemStatus(inKey, CacheStatus.QUEUED);
				File file = new File(cache.getCacheFolder());
				// The result of mkdirs is ignored. It returns false when the folder already
				// exists, and the download proceeds either way.
				file.mkdirs();
				String inPath = cache.createItemPath(inKey);
				cache.setItemPath(inKey, inPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.garvevik.bird.sounds.extra.FROM_URI", inKey);
				intent.putExtra("com.garvevik.bird.sounds.extra.TO_PATH", cache.getItemPath(inKey));
				intent.putExtra("com.garvevik.bird.sounds.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.garvevik.bird.sounds.extra.AUTOPLAY", autoplay);
				// The downloader receiver compares this tag with currentKey. If the user switches
				// cache before the download finishes, the result is forwarded to the updater
				// instead.
				intent.putExtra("com.garvevik.bird.sounds.extra.AUDIO_CACHE_FILENAME", currentKey);
				intent.putExtra("com.garvevik.bird.sounds.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.garvevik.bird.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.garvevik.bird.sounds.extra.OVERWRITE", false);
				// Lists text/html for the downloader as a response type it should not accept.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.garvevik.bird.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// The key becomes pending only after the downloader has been started.
				// showForegroundNotification then raises activeDownloads, which each ending
				// broadcast lowers again.
				addPendingDownload(inKey);
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				success = true;
			}
		}
		return success;
	}
	/**
	 * Queues a download without overwrite or autoplay.
	 */
	public boolean downloadItem(String key) {
		return download(key, false, false, null);
	}
	/**
	 * Returns true whenever the key has a downloaded item in the current map, even though the file
	 * is deleted later in the background. The outcome of that delete comes as a DELETED or ERROR
	 * broadcast. If the file is already gone, the flag and status are reset at once and no
	 * broadcast is sent. If the path is empty, nothing changes, yet the method still returns true.
	 */
	public boolean deleteItem(final String key) {
		boolean success = false;
		if (cache != null && key != null && key.length() > 0 && cache.isItemDownloaded(key)) {
			final String path = cache.getItemPath(key);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						public final void onComplete(boolean success) {
							if (success) {
								cache.setItemFlag(key, false);
								cache.setItemStatus(key, CacheStatus.READY);
								broadcastDeleted(key, path);
							}
							else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleter.execute(path);
				}
				else {
					cache.setItemFlag(key, false);
					cache.setItemStatus(key, CacheStatus.READY);
				}
			}
			success = true;
		}
		return success;
	}
	final void broadcastDeleted(String inKey, String inPath) {
		Intent intent = new Intent();
		intent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.garvevik.bird.sounds.extra.FROM_URI", inKey);
		intent.putExtra("com.garvevik.bird.sounds.extra.TO_PATH", inPath);
		localBroadcaster.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String inKey, String inPath) {
		Intent intent = new Intent();
		intent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.garvevik.bird.sounds.extra.FROM_URI", inKey);
		intent.putExtra("com.garvevik.bird.sounds.extra.TO_PATH", inPath);
		localBroadcaster.sendBroadcast(intent);
	}
	/**
	 * Sends an ERROR broadcast with an empty FILE and no message. It is used when no key or text
	 * is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.garvevik.bird.sounds.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.garvevik.bird.sounds.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.garvevik.bird.sounds.extra.FILE", fileName);
		localBroadcaster.sendBroadcast(intent);
	}
	/**
	 * When there is no map, for example after onDestroy, this returns CacheItem.empty() rather
	 * than null.
	 */
	public CacheItem getItem(String key) {
		return (cache != null ? cache.getItem(key) : CacheItem.empty());
	}
	public void setItemSize(String key, int size) {
		if (cache != null) cache.setItemSize(key, size);
	}
	public void setItemFlag(String key, boolean flag) {
		if (cache != null) cache.setItemFlag(key, flag);
	}
	public void setItemStatus(String key, CacheStatus status) {
		if (cache != null) cache.setItemStatus(key, status);
	}
	public void setItemStatusAt(String key, int pos, CacheStatus status) {
		if (cache != null) cache.setItemStatusAt(key, pos, status);
	}
	public boolean containsItem(String key) {
		return (cache != null ? cache.containsItem(key) : false);
	}
	public boolean isItemDownloaded(String key) {
		return (cache != null ? cache.isItemDownloaded(key) : false);
	}
	public String getItemPath(String key) {
		return (cache != null ? cache.getItemPath(key) : "");
	}
	public String getItemFileName(String key) {
		return (cache != null ? cache.getItemFileName(key) : "");
	}
	public String getCacheFolder() {
		return (cache != null ? cache.getCacheFolder() : "");
	}
	/**
	 * Handles downloader events. Each event touches the current map only when it is tagged with
	 * currentKey or its key is already in that map. The first check is a plain if, separate from
	 * the else-if chain that follows, so it is tested on its own.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.AUDIO_CACHE_FILENAME");
			boolean addedToCurrentCache = (audioCacheFileName != null && audioCacheFileName.equals(currentKey) ? true : false);
			if ("com.garvevik.bird.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String inKey = intent.getStringExtra("com.garvevik.bird.sounds.extra.FROM_URI");
				if (inKey != null && inKey.length() > 0 && (addedToCurrentCache || cache.containsItem(inKey))) {
					String inPath = intent.getStringExtra("com.garvevik.bird.sounds.extra.TO_PATH");
					cache.setItemStatus(inKey, CacheStatus.DOWNLOADING);
					// Adding the key here makes a download that this instance did not queue count
					// as pending too, but it leaves activeDownloads unchanged.
					addPendingDownload(inKey);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory("android.intent.category.DEFAULT");
					downloadingIntent.putExtra("com.garvevik.bird.sounds.extra.FROM_URI", inKey);
					downloadingIntent.putExtra("com.garvevik.bird.sounds.extra.TO_PATH", inPath);
					localBroadcaster.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.garvevik.bird.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String inKey = intent.getStringExtra("com.garvevik.bird.sounds.extra.FROM_URI");
				if (inKey != null && inKey.length() > 0) {
					if (addedToCurrentCache || cache.containsItem(inKey)) {
						String inPath = intent.getStringExtra("com.garvevik.bird.sounds.extra.TO_PATH");
						// The flag is set before the status, so by the time the DOWNLOADED status
						// broadcast goes out, the item already counts as downloaded.
						cache.setItemFlag(inKey, true);
						cache.setItemStatus(inKey, CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.garvevik.bird.sounds.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.bird.sounds.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the key is removed, because isPendingDownload reads the
						// very set that is changed next.
						boolean pendingDownload = (addedToCurrentCache || isPendingDownload(inKey));
						if (pendingDownloads != null) {
							pendingDownloads.remove(inKey);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(inKey, inPath);
						if (pendingDownload) {
							// At zero, the active cache is saved if it changed, and
							// stopForeground(true) also removes the notification.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged for another cache is always forwarded to the updater, even
					// when its key also exists in the current map and was handled above.
					if (!addedToCurrentCache) {
						String inPath = intent.getStringExtra("com.garvevik.bird.sounds.extra.TO_PATH");
						broadcastCacheDownloaded(audioCacheFileName, inKey, inPath, intent);
					}
				}
			}
			else if ("com.garvevik.bird.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String inKey = intent.getStringExtra("com.garvevik.bird.sounds.extra.FROM_URI");
				if (inKey != null && inKey.length() > 0 && (addedToCurrentCache || cache.containsItem(inKey))) {
					// The casts to int truncate sizes above 2,147,483,647 bytes. Example:
					// 1,048,576 of 4,194,304 bytes shows the bar a quarter full.
					long progressBytes = intent.getLongExtra("com.garvevik.bird.sounds.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.garvevik.bird.sounds.extra.TOTAL_BYTES", 0);
					String inPath = intent.getStringExtra("com.garvevik.bird.sounds.extra.TO_PATH");
					String fileName = "";
					if (inPath != null) {
						fileName = getFileName(inPath);
					}
					Notification notification = getNotificationBuilder()
					.setContentText(fileName)
					.setProgress((int)totalBytes, (int)progressBytes, false)
					.build();
					// Reusing the foreground notification's id replaces it in place, so no second
					// notification appears.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.garvevik.bird.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String inKey = intent.getStringExtra("com.garvevik.bird.sounds.extra.FROM_URI");
				if (inKey != null && inKey.length() > 0) {
					if (addedToCurrentCache || cache.containsItem(inKey)) {
						// No broadcast of its own is sent here, because the status listener
						// already announces CANCELLED.
						cache.setItemStatus(inKey, CacheStatus.CANCELLED);
						boolean pendingDownload = (addedToCurrentCache || isPendingDownload(inKey));
						if (pendingDownload) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(inKey);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.garvevik.bird.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
				String inKey = intent.getStringExtra("com.garvevik.bird.sounds.extra.FROM_URI");
				if (inKey != null && inKey.length() > 0) {
					if (addedToCurrentCache || cache.containsItem(inKey)) {
						cache.setItemStatus(inKey, CacheStatus.ERROR);
						// The downloader's message is forwarded when it has one. Otherwise a
						// generic error is sent.
						String errorMessage = intent.getStringExtra("com.garvevik.bird.sounds.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.ERROR");
							errorIntent.addCategory("android.intent.category.DEFAULT");
							errorIntent.putExtra("com.garvevik.bird.sounds.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.garvevik.bird.sounds.extra.FILE", inKey);
							localBroadcaster.sendBroadcast(errorIntent);
						}
						else {
							broadcastError();
						}
						boolean pendingDownload = (addedToCurrentCache || isPendingDownload(inKey));
						if (pendingDownload) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(inKey);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Asks the cache updater to record a file that was downloaded into a cache other than the current one.
	 * @param cacheFileName Name of the cache file the download belongs to.
	 * @param uri URI of the file that was downloaded.
	 * @param path Path the file was downloaded to.
	 * @param extras Intent whose extras are passed on to the updater.
	 */
	private void broadcastCacheDownloaded(String cacheFileName, String uri, String path, Intent extras) {
		// Does nothing unless the cache name, the URI and the path are all non-empty. The
		// downloader's extras are copied first, so the three values set next override any extras
		// with the same names.
		if (cacheFileName != null && cacheFileName.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
			Intent updaterIntent = new Intent("com.garvevik.bird.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (extras != null) {
				updaterIntent.putExtras(extras.getExtras());
			}
			updaterIntent.putExtra("com.garvevik.bird.sounds.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			updaterIntent.putExtra("com.garvevik.bird.sounds.extra.KEY", uri);
			updaterIntent.putExtra("com.garvevik.bird.sounds.extra.PATH", path);
			// Started as a foreground service, so on Android O and later the updater must call
			// startForeground promptly.
			ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
		}
	}
	/**
	 * Ignores results whose name is not savingFileName. Any outcome clears savingFileName and then
	 * starts a deferred load. Only SAVED moves lastSavedTime, so after a cancel or error the
	 * changes stay unsaved and the next check will save them again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvevik.bird.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Stamping the time the save started makes isModifiedSinceSave false until the
					// next status change, counting those made while the save ran.
					lastSavedTime = saveStartedTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.garvevik.bird.sounds.AudioCache.broadcast.SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra("com.garvevik.bird.sounds.extra.FILENAME", fileName);
					localBroadcaster.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						// loadCache has already cleared this name when it started the load. This
						// line also clears it when loadCache skipped the name because that load
						// was already running.
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.garvevik.bird.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.garvevik.bird.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	/**
	 * A merge-and-delete load folds the loaded cache into the current one and discards its file. A
	 * plain load replaces the current map only when it is for currentKey.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvevik.bird.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.bird.sounds.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (mergeAndDelete(fileName)) {
							// The merged map is stamped as modified, so the next save check writes
							// it out.
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentKey)) {
						// A load for any name other than currentKey only ends that load. Here the
						// loaded cache replaces the one used so far and keeps that cache's entries
						// through the merge.
						switchToCache(fileName, true);
						if (fileName.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}
						lastModifiedTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
					else if (fileName.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
			}
			else if ("com.garvevik.bird.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.garvevik.bird.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// For a merge-and-delete load, a missing file is only recorded through
				// markNotFound. No broadcast is sent and loadingFileName is left untouched.
				String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.bird.sounds.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.garvevik.bird.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.bird.sounds.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored. Only the load in flight reports
				// an error, and only that load is cleared.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Handles results for downloads that were forwarded to another cache. Autoplay fires when the
	 * SAVED broadcast carries those extras.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvevik.bird.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String inKey = intent.getStringExtra("com.garvevik.bird.sounds.extra.KEY");
				if (inKey != null && inKey.length() > 0) {
					String inPath = intent.getStringExtra("com.garvevik.bird.sounds.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.garvevik.bird.sounds.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.bird.sounds.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// A download queued under an earlier currentKey, whose key is not in the
					// current map, is still pending at this point. This is where it is finally
					// counted off. A key already removed by the downloader receiver is only
					// broadcast, so it is never counted twice.
					if (isPendingDownload(inKey)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(inKey);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(inKey, inPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(inKey, inPath);
					}
				}
			}
			else if ("com.garvevik.bird.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String inKey = intent.getStringExtra("com.garvevik.bird.sounds.extra.KEY");
				if (inKey != null && inKey.length() > 0) {
					if (isPendingDownload(inKey)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(inKey);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.garvevik.bird.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String inKey = intent.getStringExtra("com.garvevik.bird.sounds.extra.KEY");
				if (inKey != null && inKey.length() > 0) {
					if (isPendingDownload(inKey)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(inKey);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
