/*
 * Runs as an Android service that keeps an in-memory AudioCacheMap of audio items for one named
 * cache file at a time, starts downloads into it, and has that map saved and loaded by separate
 * services. Requests arrive as start intents or AudioCacheManager calls. Downloads go to
 * FileDownloader, saves to AudioCacheSaver, loads to AudioCacheLoader, and records for other cache
 * files to AudioCacheUpdater. Each of those answers with local broadcasts, which four inner
 * receivers turn into map updates and the service's own AudioCache broadcasts. A static registry
 * maps cache file names to maps, so a file switched away from and back to reuses its map, and
 * loadingFileName and savingFileName keep one load and one save of a name from running twice.
 */
package id.pritafen.koreansongoffline;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

	/**
	 * Size passed to every AudioCacheMap this service builds.
	 */
	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Registry shared by the whole process, keyed by cache file name. registerCache creates it on
	 * first use, so it stays null until a map is registered under a non-empty key.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty key is ignored, and a null map removes the name's entry. ConcurrentHashMap
	 * accepts neither null keys nor null values.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		if (key == null || key.length() <= 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps == null)
			return;

		if (cache != null)
			cacheMaps.put(key, cache);
		else
			cacheMaps.remove(key);
	}

	/**
	 * Returns null for an empty key, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String key) {
		if (key == null || key.length() <= 0)
			return null;

		if (cacheMaps == null)
			return null;

		return cacheMaps.get(key);
	}

	/**
	 * Stores a "notfound_" flag for the name in the private "AudioCacheService" preferences,
	 * written asynchronously by apply(). isNotFound reads the flag back, defaulting to false, and
	 * mergeAndDelete uses it to skip names already merged or reported missing.
	 */
	private static void markNotFound(Context context, String key) {
		if (key == null || key.length() <= 0)
			return;

		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (settings == null)
			return;

		SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putBoolean("notfound_" + key, true);
			editor.apply();
		}
	}

	private static boolean isNotFound(Context context, String key) {
		if (key == null || key.length() <= 0)
			return false;

		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (settings == null)
			return false;

		return settings.getBoolean("notfound_" + key, false);
	}

	/**
	 * Name of the cache file that currentCache belongs to, or empty until one is selected. Save
	 * and load requests without a name fall back to it, and each download request carries it so
	 * replies can be matched back.
	 */
	private String currentFileName = "";

	/**
	 * Name the loader is working on, or empty when idle. loadFile ignores a second request for it,
	 * and loader replies naming another file are dropped.
	 */
	private String loadingFileName;

	/**
	 * Name to load once the running save ends. Each terminal saver reply loads it when it is
	 * non-empty, and loadFile clears it when it loads that same name directly.
	 */
	private String queuedFileName = "";

	/**
	 * Name being written by the saver, or empty when idle. switchCache will not start a second
	 * save of this name, and saver replies naming another file are ignored.
	 */
	private String savingFileName;

	@SuppressWarnings("unused")
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Both managers are needed before the receivers below can be registered or any
		// notification can be posted.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From API 26 on, a notification must name an existing channel. This creates the
		// "audio_cache" channel that getNotificationBuilder posts to, with low importance, hidden
		// from the lock screen, and with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// The field initializer has already built a map. It is swapped for a fresh one only when
		// it is null or the shared global map, and the status listener is attached so that every
		// change stamps lastChangeTime.
		if (currentCache == null || currentCache == AudioCacheMap.globalCache)
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		currentCache.statusListener = cacheStatusListener;

		// Each receiver is created and registered only while its field is null, so a receiver is
		// never registered twice. onDestroy clears the fields after unregistering.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("id.pritafen.koreansongoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("id.pritafen.koreansongoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("id.pritafen.koreansongoffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("id.pritafen.koreansongoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("id.pritafen.koreansongoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Registering the saver receiver also resets savingFileName, so no save counts as running
		// at start.
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("id.pritafen.koreansongoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("id.pritafen.koreansongoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("id.pritafen.koreansongoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		// Registering the loader receiver likewise resets loadingFileName to empty.
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("id.pritafen.koreansongoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("id.pritafen.koreansongoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("id.pritafen.koreansongoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("id.pritafen.koreansongoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		// Replies from AudioCacheUpdater about downloads recorded into other cache files.
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("id.pritafen.koreansongoffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("id.pritafen.koreansongoffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("id.pritafen.koreansongoffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}

	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before anything else, so a late reply cannot change state
		// during teardown.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Writes the map again if a status changed after the last confirmed save started.
		saveIfChanged();

		// The map may stay in the static registry after this instance is gone. Clearing its
		// listeners stops it from calling back into the destroyed service, and selectFile attaches
		// fresh ones later.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START and SET_ITEM only create the service (running onCreate)
		// and then return. START_NOT_STICKY means the system does not recreate the service after
		// killing it unless new intents arrive.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// do nothing
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// A save request without a name saves under currentFileName.
			String key = intent.getStringExtra(EXTRA_FILENAME);
			if ((key == null || key.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0))
				key = currentFileName;
			// With ONLY_IF_CHANGED set, the save runs only when a status changed after the last
			// confirmed save started. Without it, the save always runs.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasChangedSinceSave())
				saveCache(key);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			// Load requests likewise fall back to currentFileName when they carry no name.
			String key = intent.getStringExtra(EXTRA_FILENAME);
			if ((key == null || key.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0))
				key = currentFileName;
			loadFile(key);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// do nothing
		} else if (action.equals(ACTION_DOWNLOAD)) {
			// For DOWNLOAD and DELETE, the item key is the source URI.
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(key);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Used through getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	private static final String ACTION_DOWNLOAD = "id.pritafen.koreansongoffline.AudioCache.action.DOWNLOAD";

	/**
	 * Actions of the broadcasts this service sends through LocalBroadcastManager, so only this
	 * process receives them.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "id.pritafen.koreansongoffline.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String BROADCAST_CANCELLED = "id.pritafen.koreansongoffline.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "id.pritafen.koreansongoffline.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_DOWNLOADED = "id.pritafen.koreansongoffline.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "id.pritafen.koreansongoffline.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "id.pritafen.koreansongoffline.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED = "id.pritafen.koreansongoffline.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "id.pritafen.koreansongoffline.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_STATUS_CHANGE = "id.pritafen.koreansongoffline.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Public extra keys carried by the requests this service sends and the broadcasts it emits.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "id.pritafen.koreansongoffline.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "id.pritafen.koreansongoffline.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "id.pritafen.koreansongoffline.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ERROR_MESSAGE = "id.pritafen.koreansongoffline.extra.ERROR_MESSAGE";
	public static final String EXTRA_MERGE_AND_DELETE = "id.pritafen.koreansongoffline.extra.MERGE_AND_DELETE";

	public static final String EXTRA_ONLY_IF_CHANGED = "id.pritafen.koreansongoffline.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_OVERWRITE = "id.pritafen.koreansongoffline.extra.OVERWRITE";
	public static final String EXTRA_STATUS = "id.pritafen.koreansongoffline.extra.STATUS";
	/**
	 * The private actions below are the only ones onStartCommand handles.
	 */
	private static final String ACTION_LOAD_CACHE = "id.pritafen.koreansongoffline.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SAVE_CACHE = "id.pritafen.koreansongoffline.AudioCache.action.SAVE_CACHE";

	private static final String ACTION_START = "id.pritafen.koreansongoffline.AudioCache.action.START";
	private static final String ACTION_SET_ITEM = "id.pritafen.koreansongoffline.AudioCache.action.SET_ITEM";
	private static final String ACTION_DELETE = "id.pritafen.koreansongoffline.AudioCache.action.DELETE";

	/**
	 * Set at each status change and at each completed load or merge.
	 */
	private long lastChangeTime;

	/**
	 * Set only when the saver confirms a save, and then to saveStartTime rather than to the
	 * confirmation time.
	 */
	private long lastSaveTime;

	/**
	 * Set by switchCache when a save is handed to the saver.
	 */
	private long saveStartTime;

	/**
	 * The set is created lazily and set back to null by the receivers once emptied, so null means
	 * nothing is pending.
	 */
	private void addPending(String key) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(key);
	}

	/**
	 * Tells listeners that a download was skipped because the file is already on disk, giving the
	 * source key and the local path.
	 */
	private void broadcastAlreadyCached(String key, String dstFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, dstFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String dstFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, dstFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast with an empty EXTRA_FILE and no message, for failures where no name
	 * or description is passed on.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Delete callback handed to every map this service builds or adopts. A success becomes a
	 * DELETED broadcast, and a failure becomes an ERROR broadcast whose message names the path.
	 */
	private final AudioCacheMap.DeleteListener deleteListener = (key, dstFilename, success) -> {
		if (success)
			broadcastDeleted(key, dstFilename);
		else
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, dstFilename));
	};

	/**
	 * Map that every AudioCacheManager call acts on. selectFile replaces it, and so does a
	 * merge-and-delete load.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Set in onCreate, so broadcasts sent before onCreate would hit a null reference.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Optional extra listener, called after each STATUS_CHANGE broadcast when it is set.
	 */
	private AudioCacheManager.StatusListener statusListener;

	/**
	 * Attached to the current map. Stamping lastChangeTime here is what makes hasChangedSinceSave
	 * true, and the status travels in the broadcast as its enum name.
	 */
	private final AudioCacheManager.StatusListener cacheStatusListener = (key, status) -> {
		lastChangeTime = System.currentTimeMillis();

		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);

		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	};

	/**
	 * False for a null key or when nothing is pending.
	 */
	final boolean isPending(String key) {
		return (pendingUrls != null && key != null && pendingUrls.contains(key));
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles AudioCacheLoader replies. Those with MERGE_AND_DELETE come from mergeAndDelete
	 * requests, and those without come from loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.pritafen.koreansongoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || fileName.length() <= 0)
					return;

				// Merging adopts the map the registry holds under the loaded name and merges the
				// current map into it through merge. The adopted map becomes current and is
				// registered under currentFileName. The old file is then deleted, flagged as not
				// found, and dropped from the registry.
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					boolean handled = false;
					// The loaded name must differ from currentFileName, or the current file would
					// merge into itself and delete its own saved file.
					if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
						AudioCacheMap cache = AudioCacheService.getCache(fileName);
						if (cache != null) {
							cache.deleteListener = deleteListener;
							cache.statusListener = cacheStatusListener;
							if (cache != currentCache && currentCache != null)
								cache.merge(currentCache);
							currentCache = cache;
							registerCache(currentFileName, currentCache);

							// getFileStreamPath resolves the name inside the app's private files
							// directory. The delete runs in a FileDeleteTask with a callback that
							// does nothing.
							File file = getFileStreamPath(fileName);
							final String absolutePath = file.getAbsolutePath();
							if (file.exists())
								new FileDeleteTask(success -> {

								}).execute(absolutePath);
							// The flag makes later mergeAndDelete calls for this name return at
							// once.
							markNotFound(AudioCacheService.this, fileName);

							// The map now lives under currentFileName, so the old name must no
							// longer resolve to it.
							if (fileName.length() > 0) {
								if (AudioCacheService.cacheMaps != null)
									AudioCacheService.cacheMaps.remove(fileName);
							}

							handled = true;
						}
					}
					// LOADED is broadcast only when a merge actually took place, and the time
					// stamp marks the merged map as unsaved.
					if (handled) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				} else {
					// Replies for a file that is no longer current are dropped. selectFile is
					// called with mergeCurrent true, so entries added to the placeholder map while
					// loading are merged into the loaded map. If the registry has no map under the
					// name, selectFile builds one, and its loadFile call returns at once because
					// loadingFileName, cleared only afterwards, still equals fileName when
					// loadFile started this load.
					if (fileName.equals(currentFileName)) {
						selectFile(fileName, true);
						if (fileName.equals(queuedFileName))
							queuedFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("id.pritafen.koreansongoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || !fileName.equals(loadingFileName))
					return;

				broadcastCancelled(fileName);
				loadingFileName = "";
			} else if ("id.pritafen.koreansongoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName == null || !fileName.equals(loadingFileName))
						return;

					broadcastError();
					loadingFileName = "";
				}
			} else if ("id.pritafen.koreansongoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Failures of merge requests are dropped without any broadcast.
				if (mergeAndDelete)
					return;

				if (fileName == null || !fileName.equals(loadingFileName))
					return;

				broadcastError();
				loadingFileName = "";
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * These setters do nothing once onDestroy has cleared currentCache.
	 */
	@Override
	public final void setItemProgress(String key, int progress) {
		if (currentCache != null)
			currentCache.setProgress(key, progress);
	}

	@Override
	public final void setItemProgressWithStatus(String key, int progress, CacheItem.CacheState status) {
		if (currentCache != null)
			currentCache.setProgressAndStatus(key, progress, status);
	}

	@Override
	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (currentCache != null)
			currentCache.setStatus(key, status);
	}

	/**
	 * Built once and reused, so each PROGRESS update only changes its text and progress. It posts
	 * to the "audio_cache" channel made in onCreate, and alerting only once keeps repeated updates
	 * silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * Returns true without a new request when the key is already pending. When overwrite is off
	 * and the item is flagged downloaded and its file exists, the item is set READY and
	 * ALREADY_IN_CACHE is sent. A downloaded flag whose file is missing falls through to a new
	 * download. Returns false with no map, an empty key, or no storage.
	 */
	@Override
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key))
			return true;

		if (currentCache == null || key == null || key.length() <= 0)
			return false;

		if (!overwrite &&
				currentCache.isDownloaded(key)) {
			String dstFilename = currentCache.getFilePath(key);
			File file = new File(dstFilename);
			if (file.exists()) {
				currentCache.setStatus(key, CacheItem.CacheState.READY);
				broadcastAlreadyCached(key, dstFilename);
				return true;
			}
		}

		if (!CacheSettings.isStorageAvailable())
			return false;

		// QUEUED is set before the file name is assigned, and cancelDownload accepts this state.
		currentCache.setStatus(key, CacheItem.CacheState.QUEUED);

		// The mkdirs result is ignored, because a directory that already exists is fine.
		File cacheDir = new File(currentCache.getCacheDirectory());
		//noinspection ResultOfMethodCallIgnored
		cacheDir.mkdirs();

		// Assigning the file name first lets getFilePath return the destination sent to the
		// downloader.
		String fileName = currentCache.createFileName(key);
		currentCache.setFileName(key, fileName);

		// Started only now that a download runs, since only its end takes the count away again.
		startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(key));
		intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		intent.putExtra(EXTRA_AUDIOCACHESERVICE_FILENAME, currentFileName);
		intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		intent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("id.pritafen.koreansongoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);

		// Added only after the downloader starts, so a second call for the key returns early
		// through isPending.
		addPending(key);
		return true;
	}

	/**
	 * Returns false with no map, an empty key, no storage, or an item not flagged downloaded.
	 * Otherwise it returns true before the delete finishes, and the map is updated in the task's
	 * callback.
	 */
	@Override
	public final boolean deleteItem(final String key) {
		if (currentCache == null || key == null || key.length() <= 0)
			return false;

		if (!CacheSettings.isStorageAvailable())
			return false;

		if (!currentCache.isDownloaded(key))
			return false;

		final String path = currentCache.getFilePath(key);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				new FileDeleteTask(success -> {
					if (success) {
						currentCache.setDownloaded(key, false);
						currentCache.setStatus(key, CacheItem.CacheState.READY);
						broadcastDeleted(key, path);
					} else {
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}).execute(path);
			} else {
				// When the file is already gone, the flags are cleared at once and no DELETED
				// broadcast is sent. An empty path changes nothing but still returns true.
				currentCache.setDownloaded(key, false);
				currentCache.setStatus(key, CacheItem.CacheState.READY);
			}
		}

		return true;
	}

	@Override
	public final boolean requestDownload(String key) {
		// Shorthand for a download without overwrite or autoplay.
		return download(key, false, false, null);
	}

	@Override
	public final void setItemPinned(String key, boolean pinned) {
		// Pinning is stored as the map's downloaded flag.
		if (currentCache != null)
			currentCache.setDownloaded(key, pinned);
	}

	@Override
	public final void cancelDownload(String key) {
		// Only QUEUED or DOWNLOADING items can be cancelled. The status changes only later, when
		// the downloader's CANCELLED broadcast arrives.
		if (currentCache == null || key == null || key.length() <= 0)
			return;

		CacheItem.CacheState cacheState = currentCache.getStatus(key);
		if (cacheState != CacheItem.CacheState.QUEUED &&
				cacheState != CacheItem.CacheState.DOWNLOADING)
			return;

		Intent intent = new Intent("id.pritafen.koreansongoffline.FileDownloader.action.CANCEL",
				null,
				getApplicationContext(),
				FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		intent.putExtra(EXTRA_AUDIOCACHESERVICE_FILENAME, currentFileName);
		startService(intent);
	}

	@Override
	public final boolean isInCache(String key) {
		if (currentCache == null)
			return false;

		return currentCache.contains(key);
	}

	@Override
	public final boolean isDownloaded(String key) {
		if (currentCache == null)
			return false;

		return currentCache.isDownloaded(key);
	}

	@Override
	public final CacheItem getItem(String key) {
		// With no map, an empty CacheItem is returned instead of null.
		return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
	}

	/**
	 * Saves the current map under the given name.
	 */
	private void saveCache(String fileName) {
		switchCache(fileName, currentCache);
	}

	@Override
	public final String getCacheDirectory() {
		return (currentCache != null) ? currentCache.getCacheDirectory() : "";
	}

	@Override
	public final String getFileName(String key) {
		return (currentCache != null) ? currentCache.getFileName(key) : "";
	}

	@Override
	public final String getFilePath(String key) {
		return (currentCache != null) ? currentCache.getFilePath(key) : "";
	}

	/**
	 * Example: a save starts at 100 and sets saveStartTime, a status changes at 150, and the saver
	 * confirms at 200, setting lastSaveTime to 100. Since 150 > 100, this still returns true.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * A request for the name already loading is ignored. loadingFileName is set before the loader
	 * starts, so the reply can be matched.
	 */
	final void loadFile(String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;

		if (fileName.equals(loadingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		loadingFileName = fileName;
		startService(intent);

		if (fileName.equals(queuedFileName))
			queuedFileName = "";
	}

	/**
	 * Does nothing for an empty name, a name flagged not found, or the current file. The loader's
	 * reply comes back flagged MERGE_AND_DELETE.
	 */
	@Override
	public final void mergeAndDelete(String fileName) {
		if (fileName.length() <= 0 || isNotFound(this, fileName) || fileName.equals(currentFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(intent);
	}

	@Override
	public final void setCurrentFile(String fileName) {
		// Example: with no current file, choosing "a" merges the current map into the map for "a",
		// keeping items added before any file was chosen. Switching from "a" to "b" first
		// registers and saves "a", then selects "b" without merging.
		if (fileName.length() <= 0)
			return;

		if (currentCache != null) {
			if (fileName.equals(currentFileName))
				return;
			else if (currentFileName == null || currentFileName.length() <= 0) {
				selectFile(fileName, true);
				return;
			}

			persistCurrent();
		}

		selectFile(fileName, false);
	}

	/**
	 * A registry hit adopts that map and reattaches this instance's listeners. A miss registers a
	 * fresh empty map right away, which collects changes until the loader's LOADED reply merges it
	 * into the loaded map.
	 */
	private void selectFile(String fileName, boolean mergeCurrent) {
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if (cache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			currentCache.statusListener = cacheStatusListener;

			registerCache(fileName, currentCache);
			loadFile(fileName);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheStatusListener;
			if (mergeCurrent && currentCache != null && cache != currentCache)
				cache.merge(currentCache);
			currentCache = cache;
		}
		currentFileName = fileName;
	}

	/**
	 * Keeping the outgoing map in the registry lets a later selectFile of the same name reuse it
	 * instead of loading again.
	 */
	private void persistCurrent() {
		registerCache(currentFileName, currentCache);
		saveCache(currentFileName);
	}

	/**
	 * Runs only when a status changed after the last confirmed save started.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			switchCache(currentFileName, currentCache);
		}
	}

	/**
	 * Every call adds one to foregroundCount, and every finished, cancelled or failed pending
	 * download takes one away. Example: two downloads give 2, the first DOWNLOADED leaves 1 and
	 * the notification stays, and the second reaches 0, which saves if changed and calls
	 * stopForeground(true). The same notification id is reused, so the notification is replaced
	 * rather than stacked.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	final void broadcastDownloaded(String url, String dstFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, dstFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Never below zero, because each decrement resets a non-positive value to 0.
	 */
	private int foregroundCount;

	/**
	 * All three terminal replies clear savingFileName and then load queuedFileName, if any.
	 * Replies for other names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.pritafen.koreansongoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savingFile = intent.getStringExtra(EXTRA_FILENAME);
				if (savingFile == null || !savingFile.equals(savingFileName))
					return;

				// Set on the saver's confirmation to the time the save started, so a change made
				// while it wrote still counts as unsaved.
				lastSaveTime = saveStartTime;

				Intent intentL = new Intent();
				intentL.setAction(BROADCAST_SAVED);
				intentL.addCategory(Intent.CATEGORY_DEFAULT);
				intentL.putExtra(EXTRA_FILENAME, savingFile);
				localBroadcastManager.sendBroadcast(intentL);

				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			} else if ("id.pritafen.koreansongoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String savingFile = intent.getStringExtra(EXTRA_FILENAME);
				if (savingFile == null || !savingFile.equals(savingFileName))
					return;

				broadcastCancelled(savingFile);
				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			} else if ("id.pritafen.koreansongoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String savingFile = intent.getStringExtra(EXTRA_FILENAME);
				if (savingFile == null || !savingFile.equals(savingFileName))
					return;

				broadcastError();
				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Skips an empty name, a null map, or a name already being saved. Changes made meanwhile stay
	 * unsaved, because lastSaveTime only reaches the save's start time.
	 */
	private void switchCache(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0 || cache == null)
			return;

		if (fileName.equals(savingFileName))
			return;

		// The saver gets only the name, and the map is registered under that name just before it
		// starts. ContextCompat.startForegroundService uses startForegroundService on API 26 and
		// later, where the started service must call startForeground promptly.
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(fileName, cache);
		intent.putExtra(EXTRA_FILENAME, fileName);
		savingFileName = fileName;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	private AudioCacheUpdaterReceiver updaterReceiver;


	/**
	 * Handles AudioCacheUpdater replies for downloads that were forwarded because they belonged to
	 * a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.pritafen.koreansongoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("id.pritafen.koreansongoffline.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				String dstFilename = intent.getStringExtra("id.pritafen.koreansongoffline.extra.PATH");

				// Autoplay fires here because forwarded downloads skip the autoplay in
				// FileDownloaderReceiver. A PendingIntent cancelled by its creator is ignored.
				boolean doAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (doAutoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// oh well...
						}
					}
				}

				// DOWNLOADED is broadcast either way, but only a key still pending takes one off
				// foregroundCount. At zero, the map is saved if changed and the notification is
				// removed.
				if (isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					broadcastDownloaded(key, dstFilename);

					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, dstFilename);
				}
			} else if ("id.pritafen.koreansongoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("id.pritafen.koreansongoffline.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("id.pritafen.koreansongoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("id.pritafen.koreansongoffline.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	private static final String EXTRA_AUDIOCACHESERVICE_FILENAME = "id.pritafen.koreansongoffline.extra.AUDIO_CACHE_FILENAME";

	private static final String EXTRA_FILENAME = "id.pritafen.koreansongoffline.extra.FILENAME";

	private static final String EXTRA_FILE = "id.pritafen.koreansongoffline.extra.FILE";

	private static final String EXTRA_FROM_URI = "id.pritafen.koreansongoffline.extra.FROM_URI";

	private static final String EXTRA_TO_PATH = "id.pritafen.koreansongoffline.extra.TO_PATH";

	private static final String EXTRA_TIMESTAMP = "id.pritafen.koreansongoffline.extra.TIMESTAMP";

	/**
	 * Keys requested by download or reported DOWNLOADING that have not finished yet. The set is
	 * null when empty.
	 */
	private Set<String> pendingUrls;

	/**
	 * currentFile is true when the downloader echoes the current cache file name. For other files,
	 * a reply still updates the current map when that map contains the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra(EXTRA_AUDIOCACHESERVICE_FILENAME);
			boolean currentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
			if ("id.pritafen.koreansongoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key == null || key.length() <= 0)
					return;

				if (!currentFile && !currentCache.contains(key))
					return;

				String dstFilename = intent.getStringExtra(EXTRA_TO_PATH);

				// Also marks the key pending, so a later download call for it returns early.
				currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);

				addPending(key);

				Intent intentL = new Intent();
				intentL.setAction(BROADCAST_DOWNLOADING);
				intentL.addCategory(Intent.CATEGORY_DEFAULT);
				intentL.putExtra(EXTRA_FROM_URI, key);
				intentL.putExtra(EXTRA_TO_PATH, dstFilename);
				localBroadcastManager.sendBroadcast(intentL);
			}
			if ("id.pritafen.koreansongoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key == null || key.length() <= 0)
					return;

				// The current map records the finished download when the reply is for the current
				// file or the map holds the key.
				if (currentFile || currentCache.contains(key)) {
					String dstFilename = intent.getStringExtra(EXTRA_TO_PATH);

					currentCache.setDownloaded(key, true);
					currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

					boolean doAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (doAutoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// oh well...
							}
						}
					}
					// Read before the key is removed from the set below, since isPending would be
					// false afterwards.
					boolean pending = (currentFile || isPending(key));

					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					broadcastDownloaded(key, dstFilename);

					if (pending) {
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;

							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// This can run as well as the block above, when another file's download also has a
				// key in the current map. It forwards every original extra, plus KEY and PATH, so
				// AudioCacheUpdater can record the download in that file's saved cache.
				if (!currentFile) {
					String dstFilename = intent.getStringExtra(EXTRA_TO_PATH);
					if (cacheFileName == null || cacheFileName.length() <= 0)
						return;

					if (key == null || key.length() <= 0)
						return;

					if (dstFilename == null || dstFilename.length() <= 0)
						return;

					// the download belongs to another cache file, so let the updater record it there
					Intent intentL = new Intent("id.pritafen.koreansongoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
							null,
							getApplicationContext(),
							AudioCacheUpdater.class);
					if (intent != null)
						intentL.putExtras(intent.getExtras());
					intentL.putExtra(EXTRA_AUDIOCACHESERVICE_FILENAME, cacheFileName);
					intentL.putExtra("id.pritafen.koreansongoffline.extra.KEY", key);
					intentL.putExtra("id.pritafen.koreansongoffline.extra.PATH", dstFilename);

					ContextCompat.startForegroundService(AudioCacheService.this, intentL);
				}
			} else if ("id.pritafen.koreansongoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key == null || key.length() <= 0)
					return;

				if (!currentFile && !currentCache.contains(key))
					return;

				// The byte counts are cast to int for the progress bar.
				long downloaded = intent.getLongExtra("id.pritafen.koreansongoffline.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("id.pritafen.koreansongoffline.extra.TOTAL_BYTES", 0);
				String fileName = intent.getStringExtra(EXTRA_TO_PATH);

				// Shows only the last path part. For example, "a/b/song.mp3" gives "song.mp3". The
				// code falls back to a backslash, and a name with neither separator is shown
				// whole.
				String baseFileName = "";
				if (fileName != null) {
					int lastSlash = fileName.lastIndexOf('/');
					if (lastSlash < 0)
						lastSlash = fileName.lastIndexOf('\\');
					if (lastSlash >= 0)
						baseFileName = fileName.substring(lastSlash + 1);
					else
						baseFileName = fileName;
				}

				Notification notification = getNotificationBuilder()
						.setContentText(baseFileName)
						.setProgress((int) total, (int) downloaded, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			if ("id.pritafen.koreansongoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key == null || key.length() <= 0)
					return;

				if (!currentFile && !currentCache.contains(key))
					return;

				// The status changes first, and the pending release follows the same counting rule
				// as DOWNLOADED.
				currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);

				if (currentFile || isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("id.pritafen.koreansongoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key == null || key.length() <= 0)
					return;

				if (!currentFile && !currentCache.contains(key))
					return;

				currentCache.setStatus(key, CacheItem.CacheState.ERROR);

				// A downloader description is passed on in the ERROR broadcast, and without one
				// the generic error broadcast is sent.
				String description = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (description != null && description.length() > 0) {
					Intent intentL = new Intent();
					intentL.setAction(BROADCAST_ERROR);
					intentL.addCategory(Intent.CATEGORY_DEFAULT);
					intentL.putExtra(EXTRA_ERROR_MESSAGE, description);
					localBroadcastManager.sendBroadcast(intentL);
				} else {
					broadcastError();
				}

				// The foreground count is released here too, so a failed download does not keep
				// the notification up.
				if (currentFile || isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

}
