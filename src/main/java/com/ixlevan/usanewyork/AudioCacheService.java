/*
 * Keeps one in-memory audio cache map as the current cache, hands work to helper services (saver,
 * loader, updater, file downloader) through start intents, and reacts to their local broadcasts to
 * update item states and send its own AudioCache broadcasts. A request such as DOWNLOAD arrives
 * through onStartCommand or the CacheHandle methods, changes the current map, and starts a helper
 * service. The helper's result comes back through one of the four inner receivers, which update
 * the map, the pending-download set and the shared foreground notification. Status changes stamp
 * lastChangeTime, and a SAVED result stamps lastSaveTime; comparing the two decides whether a save
 * is needed. The static cacheMaps registry lets maps be found by cache file name across switches,
 * saves and merges. onCreate must run first, since it creates the map, the channel and every
 * receiver.
 */
package com.ixlevan.usanewyork;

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

/**
 * Keeps {@link AudioCacheMap}s per cache file name, has them loaded and saved,
 * and downloads audio files into the current cache.
 */
public class AudioCacheService extends Service
        implements CacheHandle {

    /**
     * SharedPreferences file in which markNotFound stores a "notfound_" plus file name key and
     * mergeAndDelete reads it back.
     */
    private static final String PREF_FILE_NAME = "AudioCacheService";

    /**
     * Size argument given to every AudioCacheMap built here, through getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static registry from cache file name to map, shared by all instances and created lazily in
     * registerCacheMap. startSaving puts a map here before passing only its name to the saver, and
     * setCurrentFile and the loader receiver look maps up here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Used both to register the four receivers and to send every AudioCache broadcast, so all
     * traffic stays inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null only while registered: onCreate creates and registers it, and
     * onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Used by the PROGRESS handler to update the download notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Created once by getDownloadNotificationBuilder and reused, so each progress update changes
     * the same builder and keeps its title, icon and flags.
     */
    private NotificationCompat.Builder downloadNotificationBuilder;

    // URIs handed to FileDownloader whose download has not finished yet.
    private Set<String> pendingDownloads;

    // The number of downloads for which we are running a foreground notification.
    private int activeDownloadCount;

    // Name of the current cache file and of the file to load after the running save.
    private String currentFileName;
    private String nextFileName;

    /**
     * Current cache. Every CacheHandle method delegates to it and returns an empty value when it
     * is null, as it is after onDestroy.
     */
    private AudioCacheMap cacheMap;
    // Time when the cache was last modified.
    private long lastChangeTime;
    // Time when the cache was last saved.
    private long lastSaveTime;

    /**
     * Name of the file the saver is writing, or "" when no save is running. startSaving refuses a
     * second save of this name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name passed to the last plain loadFile call, or "" when idle. loadFile uses it to skip a
     * duplicate load, and the CANCELLED, FILE_NOT_FOUND and ERROR results for plain loads only
     * count when they name it.
     */
    private String loadingFileName;

    /**
     * Extra listener that cacheStatusListener calls after its own work when this field is
     * non-null.
     */
    private CacheHandle.StatusListener statusListener;

    /**
     * Attached to every map that becomes current, so each deletion the map reports becomes a
     * DELETED broadcast or an ERROR broadcast with a message.
     */
    private AudioCacheMap.CacheMapListener fileDeletionListener;
    /**
     * Attached to every map that becomes current. Each status change stamps lastChangeTime, which
     * makes isCacheDirty true until the next SAVED result.
     */
    private CacheHandle.StatusListener cacheStatusListener;


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Empty names mean there is no current cache file yet. switchToFile then moves the
        // in-memory entries into the first file it is given, and saves with an empty name do
        // nothing.
        this.currentFileName = "";
        this.nextFileName = "";
        // Set up here because download and deleteFromCache both check
        // ConnectivityUtils.isAvailable before doing any work.
        ConnectivityUtils.init(this);
        // Creates the app's folder on external storage, where the cache map keeps its files.
        getExternalFilesDir(null);

        // Bridges the map's deletion results to broadcasts: DELETED carries the uri and path, and
        // a failure becomes an ERROR broadcast with a message naming the path.
        fileDeletionListener = new AudioCacheMap.CacheMapListener() {
            @Override
            public void onFileDeleted(String filename, String path, boolean success) {
                if (success) {
                    broadcastDeleted(filename, path);
                } else {
                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        // Any state change of an item, such as QUEUED to DOWNLOADING, makes the cache dirty, sends
        // STATUS_CHANGE, and then calls the optional outside listener.
        cacheStatusListener = new CacheHandle.StatusListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.CacheState state) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(filename, state);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(filename, state);
                }
            }
        };

        // The service starts with an unnamed empty map of the default size; a name is attached
        // later by switchToFile.
        this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeletionListener);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 on, notifications need a channel. The "audio_cache" channel is quiet: low
        // importance, hidden on the lock screen, with no badge, lights or vibration. The download
        // notification builder uses the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeletionListener);
        }
        // Without this listener, changes to the first map would not stamp lastChangeTime and would
        // never be saved.
        cacheMap.statusListener = cacheStatusListener;

        // Listens for the five FileDownloader results: DOWNLOADING, DOWNLOADED, PROGRESS,
        // CANCELLED and ERROR.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlevan.usanewyork.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlevan.usanewyork.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlevan.usanewyork.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.usanewyork.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Listens for the saver's SAVED, CANCELLED and ERROR results. savingFileName starts empty,
        // so no save counts as running.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlevan.usanewyork.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.usanewyork.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        // Listens for the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR results, both for
        // plain loads and for merge-and-delete loads.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlevan.usanewyork.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlevan.usanewyork.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.usanewyork.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Listens for the updater's SAVED, CANCELLED and ERROR results for downloads that belong
        // to a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlevan.usanewyork.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.usanewyork.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before anything else, so no result can reach the service while it
        // tears down its state.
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
        // Starts a last save if the cache is dirty. The saver receiver is already unregistered at
        // this point, so this service does not receive the SAVED result of this save.
        saveCacheIfChanged();

        // Detaches both listeners, because the map may still sit in the static cacheMaps registry
        // and must not call back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM only make sure the service is
        // running, and unknown actions do nothing. Every path returns START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.ixlevan.usanewyork.AudioCache.action.START")) {
            // Nothing to do here.
        } else if (action.equals("com.ixlevan.usanewyork.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to the current file name. If that is empty too,
            // startSaving returns without doing anything.
            String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (this.currentFileName != null && this.currentFileName.length() > 0)) {
                filename = this.currentFileName;
            }
            // If the onlyIfChanged flag is true, do not save unless there have been changes.
            // Otherwise, save as soon as the intent is processed.
            if (!intent.getBooleanExtra("com.ixlevan.usanewyork.extra.ONLY_IF_CHANGED", false)
                    || isCacheDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlevan.usanewyork.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to the current name as SAVE_CACHE. loadFile ignores an empty
            // name and a name that is already loading.
            String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (this.currentFileName != null && this.currentFileName.length() > 0)) {
                filename = this.currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.ixlevan.usanewyork.AudioCache.action.SET_ITEM")) {
            // Nothing to do here.
        } else if (action.equals("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing autoplay intent is null,
            // which download treats as "no autoplay callback".
            String fromUri = intent.getStringExtra("com.ixlevan.usanewyork.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlevan.usanewyork.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlevan.usanewyork.AudioCache.action.DELETE")) {
            // Result is discarded here; deleteFromCache reports its outcome through DELETED or
            // ERROR broadcasts.
            String fromUri = intent.getStringExtra("com.ixlevan.usanewyork.extra.FROM_URI");
            deleteFromCache(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it, unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

    /* * CacheHandle interface * */

    /**
     * Gets the directory where audio files are stored.
     */
    @Override
    public final String getCacheDirectory() {
        // Returns "" when there is no current map, as after onDestroy.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }


    /**
     * Gets the default cache size for new caches.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The state is sent as its enum name string under STATUS and the uri under FILE, so receivers
     * can rebuild it with CacheState.valueOf.
     */
    private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanewyork.extra.STATUS", status.name());
        intent.putExtra("com.ixlevan.usanewyork.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call adds one to the count that the result handlers take back down. All downloads use
     * the same notification id, so a second call replaces the notification instead of adding
     * another.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Associates a cache map with a cache file name, or removes the association if the map is null.
     */
    public static void registerCacheMap (String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the name, so registerCacheMap("a",
        // null) drops the map kept for "a".
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // A ConcurrentHashMap rejects null keys and values; the guards above and the put/remove
        // split keep both out.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Gets the cache map registered for a cache file name.
     */
    public static AudioCacheMap getCacheMap (String filename) {
        // Returns null for an empty name, when nothing was ever registered, or when the name has
        // no entry.
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Saves that a cache file was not found.
     */
    private static void markNotFound (Context context, String filename) {
        // For a name such as "old.cache" this stores notfound_old.cache = true; apply writes it to
        // disk in the background. Empty names are not recorded.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running.
     */
    private void startSaving (String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        // Don't start a second save of the file that is already being saved.
        if (filename.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering first makes the map findable by name in cacheMaps once the saver service
        // starts, since the intent carries only the file name.
        registerCacheMap(filename, map);
        intent.putExtra("com.ixlevan.usanewyork.extra.FILENAME", filename);
        this.savingFileName = filename;
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for the name unless it is empty or already loading; loadingFileName
     * records it until a result clears it.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Don't start a second load of the file that is already being loaded.
        if (filename.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlevan.usanewyork.extra.FILENAME", filename);
        this.loadingFileName = filename;
        startService(intent);
        // If the file was queued in nextFileName, it is cleared so a later saver result does not
        // load it a second time.
        if (filename.equals(this.nextFileName)) {
            this.nextFileName = "";
        }
    }

    // Makes the given file the current cache, loading it if no map is registered for it.
    private void setCurrentFile (String filename, boolean migrate) {
        // With no map registered, a new map becomes current and is registered at once, and
        // loadFile starts reading the file. With migrate true, the new map first takes in the
        // current map's entries. When LOADED arrives for the current name, this method runs again
        // with migrate true.
        AudioCacheMap savedMap = getCacheMap(filename);
        // On the first call for a new name the registry is empty, so this branch builds and
        // registers a map and starts the load. The LOADED rerun then takes the else branch.
        if (savedMap == null) {
            AudioCacheMap previousMap = this.cacheMap;
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeletionListener);
            if (migrate && previousMap != null) {
                this.cacheMap.mergeFrom(previousMap);
            }
            this.cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            savedMap.deletionListener = fileDeletionListener;
            savedMap.statusListener = cacheStatusListener;
            // When the registry still holds the current map itself, as right after the first
            // branch registered it, no merge runs, so a map never merges into itself.
            if (migrate && this.cacheMap != null && savedMap != this.cacheMap) {
                savedMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = savedMap;
        }
        // Set in both branches only after the map is chosen, so the LOADED handler's
        // currentFileName comparison matches the load it started.
        this.currentFileName = filename;
    }

    /**
     * Sent after a plain load is adopted and after a merge-and-delete load is merged; FILENAME
     * names the file that was loaded.
     */
    final void broadcastLoaded (String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanewyork.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the current map, whatever name is given; switchToFile relies on this to save
     * the old map under the old name before switching.
     */
    private void saveCache (String filename) {
        startSaving(filename, this.cacheMap);
    }

    /**
     * Saves only when dirty and only under currentFileName; with an empty current name,
     * startSaving returns without doing anything.
     */
    private void saveCacheIfChanged () {
        if (isCacheDirty()) {
            System.currentTimeMillis();
            startSaving(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Sent for cancelled saves and loads; FILENAME carries the cache file name.
     */
    final void broadcastCancelled (String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanewyork.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the uri or cache file name the message is about.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlevan.usanewyork.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, for failures that come back without
     * their own text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanewyork.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads of the current cache and of other cache files; TO_PATH is the
     * local file the uri was saved to.
     */
    final void broadcastDownloaded (String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", uri);
        intent.putExtra("com.ixlevan.usanewyork.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both deletion paths: the map's own listener and the callback in deleteFromCache.
     */
    final void broadcastDeleted (String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", uri);
        intent.putExtra("com.ixlevan.usanewyork.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when an entry and its file already exist.
     */
    private void broadcastAlreadyInCache (String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", uri);
        intent.putExtra("com.ixlevan.usanewyork.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so a new service is clean. For example, lastChangeTime 2000 and
     * lastSaveTime 1500 give true; a SAVED result then sets lastSaveTime to the current time,
     * which gives false until the next change.
     */
    private boolean isCacheDirty () {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Ongoing, alert-once notification with the system download icon and no timestamp; the
     * PROGRESS handler later adds the file name and the progress bar.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return downloadNotificationBuilder;
    }

    /* * CacheHandle interface (cont.) * */


    @Override
    public final CacheItem getItem (String fromUri) {
        // Returns CacheItem.empty() when there is no map, so callers never get null from this
        // path.
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean startDownload(String fromUri) {
        // Plain download with no overwrite and no autoplay callback.
        return download(fromUri, false, false, null);
    }


    @Override
    public final boolean download (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A uri already being downloaded returns true at once, without a second notification or a
        // second count increment.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // Each download handed to the downloader increments activeDownloadCount in
        // showForegroundNotification. The count goes down on DOWNLOADED, CANCELLED and ERROR
        // results, and the foreground state ends when it reaches 0.
        Notification notification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();

        // Returns false with no state change when there is no map or no uri.
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Skips the download only when the map has an entry and the file is still on disk. An
        // entry whose file is gone falls through and is downloaded again.
        if (!overwrite && this.cacheMap.hasFile(fromUri)) {
            String toPath = this.cacheMap.getFilePath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                // The file is already on disk, so no download is needed.
                this.cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Ignored.
                    }
                }
                return true;
            }
        }

        // Without connectivity the method returns false and leaves the item state unchanged.
        if (ConnectivityUtils.isAvailable()) {
            // Set to QUEUED before the downloader starts; cancelDownload only sends a cancel for
            // QUEUED or DOWNLOADING items.
            this.cacheMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

            // Create the directories that will be needed.
            File file = new File(this.cacheMap.getDirectory());
            file.mkdirs();

            // Stores a new path in the map before the intent is built, so TO_PATH is read back
            // from the map and matches what the map holds.
            String path = this.cacheMap.newFilePath(fromUri);
            this.cacheMap.setFilePath(fromUri, path);
            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlevan.usanewyork.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
            intent.putExtra("com.ixlevan.usanewyork.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", autoplay);
            // The current cache name goes with the request, and FileDownloaderReceiver compares it
            // with currentFileName to decide whether the result belongs to the current map or goes
            // to AudioCacheUpdater.
            intent.putExtra("com.ixlevan.usanewyork.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            intent.putExtra("com.ixlevan.usanewyork.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.ixlevan.usanewyork.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.ixlevan.usanewyork.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // The counter goes up and the notification shows before the downloader starts. The uri
            // is then added to pendingDownloads, which makes repeat calls return early.
            showForegroundNotification(notification);
            startService(intent);
            addPendingDownload(fromUri);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void cancelDownload (String fromUri) {
        // Only QUEUED and DOWNLOADING items get a cancel request; other states return at once. The
        // downloader's CANCELLED broadcast later sets the state and counts the download down.
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cacheMap.getState(fromUri);
        if (state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.ixlevan.usanewyork.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.usanewyork.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.ixlevan.usanewyork.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        startService(intent);
    }

    @Override
    public final boolean deleteFromCache (final String uri) {
        // Returns false for no map, no uri, no connectivity, or a uri with no entry. It returns
        // true for any existing entry, even one with an empty path, where nothing is changed.
        if (this.cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!ConnectivityUtils.isAvailable()) {
            return false;
        }
        final String filename = uri;
        if (this.cacheMap.hasFile(filename)) {
            final String filePath = this.cacheMap.getFilePath(filename);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // Deletes on a background task. On success the callback clears the item's
                    // flag, sets READY and broadcasts DELETED; on failure it broadcasts an error
                    // naming the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setItemFlag(filename, false);
                                cacheMap.setItemStatus(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, filePath);
                            } else {
                                broadcastErrorMessage(filename,
                                        getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    this.cacheMap.setItemFlag(filename, false);
                    this.cacheMap.setItemStatus(filename, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            // Not found. Do nothing.
            return false;
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean hasFile(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasFile(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final void switchToFile (String newFilename) {
        // Same name: nothing to do. No current name: the current entries move into the new file.
        // Otherwise the current map is kept and saved under its old name before the switch. With
        // no map at all, setCurrentFile runs directly.
        if (newFilename.length() <= 0) {
            return;
        }
        if (this.cacheMap != null) {
            // We don't have to do anything for the current filename.
            if (newFilename.equals(this.currentFileName)) {
                return;
            }
            // Without a current filename, the current entries move to the new file.
            if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                setCurrentFile(newFilename, true);
                return;
            }
            // There is an existing cache. Save it under that filename,
            // then switch to the new one.
            registerCacheMap(this.currentFileName, this.cacheMap);
            saveCache(this.currentFileName);
        }
        // Passing false means the new file does not take in the old file's entries.
        setCurrentFile(newFilename, false);
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileTempPath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileTempPath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemFlag(fromUri, flag);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemSize(fromUri, size);
        }
    }

    /* * End CacheHandle interface * */

    public final void mergeAndDelete(String filename) {
        // Loads the named file so the loader receiver can merge it into the current cache and
        // delete it. Files marked not found and the current file are skipped, so a missing file is
        // not requested again.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            // Do not load files known not to exist.
            if (!notFound && !filename.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlevan.usanewyork.extra.FILENAME", filename);
                // This flag makes the loader receiver take its merge path, and makes load errors
                // for this file silent.
                intent.putExtra("com.ixlevan.usanewyork.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Is this file in the process of being downloaded?
     */
    final boolean isPendingDownload(String uri) {
        // Null-safe check: the set is null when nothing is pending.
        return (pendingDownloads != null && uri != null
                && pendingDownloads.contains(uri));
    }

    /**
     * Created lazily as an ArraySet; adding a uri that is already present changes nothing, so
     * repeat adds from DOWNLOADING broadcasts are harmless.
     */
    private void addPendingDownload(String uri){
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Handles results only for the file in savingFileName. Each of the three outcomes clears
     * savingFileName and then starts the load queued in nextFileName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.ixlevan.usanewyork.AudioCacheSaver.broadcast.SAVED").equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Setting lastSaveTime to now makes isCacheDirty false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlevan.usanewyork.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // Load the file queued to be loaded next, if any.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if (("com.ixlevan.usanewyork.AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    // Load the file queued to be loaded next, if any.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if (("com.ixlevan.usanewyork.AudioCacheSaver.broadcast.ERROR").equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The outward error is generic, with an empty FILE extra, though the saver's
                    // result named the file.
                    broadcastError();
                    savingFileName = "";
                    // Load the file queued to be loaded next, if any.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Merge-and-delete loads fold another file into the current cache, and
     * plain loads are adopted only when they are for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (("com.ixlevan.usanewyork.AudioCacheLoader.broadcast.LOADED").equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.usanewyork.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // Merge the loaded map into the current one, then delete its file.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The map must already be registered under the loaded name; without it
                            // nothing is merged and no LOADED is sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deletionListener = fileDeletionListener;
                                map.statusListener = cacheStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // The current entries merge into the loaded map, which then
                                    // becomes the current map and is registered under the current
                                    // name, so both sets of entries end up in one map.
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFileName, cacheMap);

                                // The merged file sits in the app's private files directory, which
                                // getFileStreamPath resolves; only an existing file is deleted, in
                                // the background.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Nothing to do once the merged file is deleted.
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marking the name not found and dropping it from the registry
                                // makes later mergeAndDelete calls skip this file.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }

                        if (merged) {
                            // Marks the merged cache dirty, so the next saveCacheIfChanged writes
                            // it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Results for a name that is no longer current are ignored. For the
                        // current name, setCurrentFile adopts the map registered under it and
                        // merges in the entries added while it loaded.
                        if (filename.equals(currentFileName)) {
                            setCurrentFile(filename, true);

                            if (filename.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            // Marks the cache dirty so the merged result is saved later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if (("com.ixlevan.usanewyork.AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                // Only a cancel for the file in loadingFileName is reported, and it frees that
                // name for a new load.
                String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if (("com.ixlevan.usanewyork.AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                // A missing file that was to be merged is remembered so it is not loaded again.
                String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.usanewyork.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file on a plain load is reported only when it matches the load in
                    // progress, and it is not marked not found.
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if (("com.ixlevan.usanewyork.AudioCacheLoader.broadcast.ERROR").equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.usanewyork.extra.MERGE_AND_DELETE", false);
                // Errors on merge-and-delete loads are dropped, so a failed merge leaves the
                // current cache as it was and sends nothing.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. The uri comes in KEY and the local file in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.ixlevan.usanewyork.AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                String uri = intent.getStringExtra("com.ixlevan.usanewyork.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.ixlevan.usanewyork.extra.PATH");
                    // The autoplay intent goes out here, because FileDownloaderReceiver sends it
                    // only for the current cache.
                    if (intent.getBooleanExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored.
                            }
                        }
                    }
                    // Only pending downloads take a count off the foreground counter; others still
                    // get a DOWNLOADED broadcast.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            // An emptied set goes back to null; isPendingDownload and
                            // addPendingDownload both handle null.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // With two downloads running the count is 2: the first result takes it to
                        // 1 and the notification stays, and the second takes it to 0, saves the
                        // cache if dirty, and stopForeground(true) removes the notification.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if (("com.ixlevan.usanewyork.AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                String uri = intent.getStringExtra("com.ixlevan.usanewyork.extra.KEY");
                // A cancel counts down only for a uri still in pendingDownloads, so a result that
                // arrives twice cannot take the counter down twice.
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (("com.ixlevan.usanewyork.AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                String uri = intent.getStringExtra("com.ixlevan.usanewyork.extra.KEY");
                // Errors count down in the same way as cancels: the uri must still be pending, and
                // it leaves the set before the counter drops.
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader results. isCurrentFile compares the cache name sent with the request
     * to currentFileName, so a result for an older cache file does not change the current map's
     * entries.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null && filename.equals(currentFileName));
            if (("com.ixlevan.usanewyork.FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                String uri = intent.getStringExtra("com.ixlevan.usanewyork.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Status and pending tracking apply only to the current cache or to uris the
                    // current map already holds.
                    if ((isCurrentFile || cacheMap.isCached(uri))) {
                        String path = intent.getStringExtra("com.ixlevan.usanewyork.extra.TO_PATH");
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // A download started by another path is also tracked here; the set ignores
                        // a uri that is already present.
                        addPendingDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.ixlevan.usanewyork.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if (("com.ixlevan.usanewyork.FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                String uri = intent.getStringExtra("com.ixlevan.usanewyork.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Handled when the result belongs to the current cache, the current map holds
                    // the uri, or the uri is pending.
                    if ((isCurrentFile || cacheMap.isCached(uri) || isPendingDownload(uri))) {
                        String path = intent.getStringExtra("com.ixlevan.usanewyork.extra.TO_PATH");
                        // The flag and the DOWNLOADED state are set only for entries of the
                        // current map; a pending uri from another cache only leaves the set and
                        // counts down.
                        if (isCurrentFile || cacheMap.isCached(uri)) {
                            cacheMap.setItemFlag(uri, true);
                            cacheMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }

                        // For another cache file, AudioCacheUpdater's SAVED sends the autoplay intent.
                        if (isCurrentFile && intent.getBooleanExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored.
                                }
                            }
                        }
                        // Count down only for the current cache file or a pending download.
                        boolean decrementActiveDownloadCount = (isCurrentFile || isPendingDownload(uri));

                        // The count-down decision is made before this removal, because afterwards
                        // isPendingDownload(uri) would be false and the counter would not drop.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);
                        // Leave the foreground state once no downloads remain.
                        if (decrementActiveDownloadCount) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // The save comes before stopForeground, so the dirty state from
                                // the new download is written once the last download ends.
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For another cache file, let AudioCacheUpdater record the download.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.ixlevan.usanewyork.extra.TO_PATH");
                        // The updater is started only when the cache name, uri and path are all
                        // non-empty.
                        if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.ixlevan.usanewyork.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                // among them. KEY and PATH are the names AudioCacheUpdaterReceiver
                                // reads from the updater's SAVED result.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlevan.usanewyork.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ixlevan.usanewyork.extra.KEY", uri);
                            updaterIntent.putExtra("com.ixlevan.usanewyork.extra.PATH", path);
                            // Started as a foreground service on API 26 and later through
                            // ContextCompat, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Each branch from here on returns after handling its action, so no later action
                // test runs.
                return;
            }
            // Progress is shown only for the current cache or for uris in the current map; others
            // leave the notification as it is.
            if (("com.ixlevan.usanewyork.FileDownloader.broadcast.PROGRESS").equals(action)) {
                String uri = intent.getStringExtra("com.ixlevan.usanewyork.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if ((isCurrentFile || cacheMap.isCached(uri))) {
                        long currentBytes = intent.getLongExtra("com.ixlevan.usanewyork.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlevan.usanewyork.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ixlevan.usanewyork.extra.TO_PATH");
                        // Show only the file name part of the path.
                        String title = "";
                        // The title is the part after the last '/' or, failing that, '\'. For
                        // example "/data/audio/a1.mp3" gives "a1.mp3", and a path with neither
                        // separator is used whole.
                        if (path != null) {
                            title = path;
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                title = path.substring(index + 1);
                            }
                        }

                        // Missing byte extras default to 0, which gives setProgress(0, 0, false).
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) currentBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if (("com.ixlevan.usanewyork.FileDownloader.broadcast.CANCELLED").equals(action)) {
                String uri = intent.getStringExtra("com.ixlevan.usanewyork.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if ((isCurrentFile || cacheMap.isCached(uri) || isPendingDownload(uri))) {
                        if (isCurrentFile || cacheMap.isCached(uri)) {
                            // CANCELLED is set only on entries of the current map; a pending uri
                            // from another cache only counts down.
                            cacheMap.setItemStatus(uri, CacheItem.CacheState.CANCELLED);
                        }
                        // Count down only for the current cache file or a pending download.
                        boolean decrementActiveDownloadCount = (isCurrentFile || isPendingDownload(uri));

                        // Unlike DOWNLOADED, the uri leaves pendingDownloads only when the counter
                        // also drops, so each pending entry and each count step are freed
                        // together.
                        if (decrementActiveDownloadCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if (("com.ixlevan.usanewyork.FileDownloader.broadcast.ERROR").equals(action)) {
                String uri = intent.getStringExtra("com.ixlevan.usanewyork.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if ((isCurrentFile || cacheMap.isCached(uri) || isPendingDownload(uri))) {
                        if (isCurrentFile || cacheMap.isCached(uri)) {
                            cacheMap.setItemStatus(uri, CacheItem.CacheState.ERROR);
                        }
                        // The downloader's own message is forwarded when present, but without a
                        // FILE extra; with no message, the generic error with an empty FILE is
                        // sent.
                        String errorMessage = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlevan.usanewyork.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Count down only for the current cache file or a pending download.
                        boolean decrementActiveDownloadCount = (isCurrentFile || isPendingDownload(uri));

                        // Counts down only for the current cache or a pending uri, and then
                        // removes the uri, as in the CANCELLED branch.
                        if (decrementActiveDownloadCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
