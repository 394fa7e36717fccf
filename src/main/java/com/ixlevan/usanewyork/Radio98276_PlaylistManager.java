package com.ixlevan.usanewyork;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//@formatter:off
/**
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * worker thread. Requests are queued and processed one at a time; results are
 * reported through local broadcasts.
 * <p/>
 * PlaylistManager states: UNKNOWN, LOADING, NOT_FOUND, ERROR_LOADING, FRESH,
 * STALE, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
 * CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING.
 * <p/>
 * Operations: LOAD a saved playlist, EXPAND the loaded playlist from
 * string-array resources (files, titles, descriptions, track types), SAVE the
 * loaded playlist, CANCEL the running task.
 */
//@formatter:on
public class Radio98276_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share the prefix returned by getActionPrefix().
     */
    public static final String ACTION_LOAD = "com.ixlevan.usanewyork.Radio98276.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlevan.usanewyork.Radio98276.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlevan.usanewyork.Radio98276.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlevan.usanewyork.Radio98276.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED = "com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ERROR = "com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, without "Radio98276", so
     * getActionPrefix() does not match them.
     */
    public static final String EXTRA_FILENAME = "com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixlevan.usanewyork.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID";

    // One day.
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    // Set when a CANCEL request arrives; checked while loading and expanding.
    private volatile boolean cancelled;

    // Preferences file in which the current status is kept for other
    // components to query.
    private static final String SHARED_PREFERENCES_LOCATION = "com.ixlevan.usanewyork.Radio98276.PlaylistManager";
    static final private String STATUS_KEY = "STATUS";
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile, like loader and expander.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist outlives this service instance, which IntentService destroys once its
	 * queue is empty; other components read it through getCurrentPlaylist().
	 */
	private static Playlist loadedPlaylist;


    private LocalBroadcastManager broadcastManager;


    /**
     * Creates the service; the name is used for its worker thread.
     */
    public Radio98276_PlaylistManager() {
        super(Radio98276_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the saved file is read however
     * old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Radio98276_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Reads the status persisted by setStatus, so callers need no running service; returns UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_LOCATION, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Prefix shared by the ACTION_ and broadcast constants; the EXTRA_ keys do not start with it.
     */
    public static String getActionPrefix() {
        String result = "com.ixlevan.usanewyork.Radio98276.PlaylistManager.";
        return result;
    }

    static void setCurrentPlaylist(final Playlist v) {
        loadedPlaylist = v;
    }

    // ====================================================================================
    // ===PRIVATE METHODS -- MEMBERS

    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null with status still LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long storageTime = loader.timestamp;
                    long age = now - storageTime;
                    // A maxAgeMillisecs of 0 or less disables the check. An age below 0 means a
                    // storage time in the future and counts as stale. Example: max age 86400000
                    // and stored 90000000 ms ago gives STALE and no read.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService sees the playlist before any PLAYLIST_LOADED broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Keeps the field and the preferences in step; the field feeds EXTRA_STATUS in broadcasts, and
     * the preferences feed getStatus().
     */
    private void setStatus(final PlaylistStatus v) {
        status = v;
        putStatus(STATUS_KEY, v);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    //@formatter:off
    private void broadcastError(final String filename, final String playlistId) {
        //@formatter:on
        Intent intent = new Intent();

        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancel from a failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus v) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_LOCATION,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, v.name());
                // commit() writes synchronously, so the new status is visible to getStatus() once
                // this returns.
                editor.commit();
            }
        }
    }

    //@formatter:off
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding().
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    //@formatter:on

    // ====================================================================================
    // ===OVERRIDES

    @Override
    public void onCreate() {
        super.onCreate();

        // Results and errors are reported through local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while SAVING, so a write in progress can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only
     * one Intent is processed at a time, but the processing happens on a worker
     * thread that runs independently from other application logic. So, if this
     * code takes a long time, it will hold up other requests to the same
     * IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call
     * {@link #stopSelf}.
     * 
     * @param intent
     *            The value passed to
     *            {@link android.content.Context#startService(Intent)}. This may
     *            be null if the service is being restarted after its process has
     *            gone away; see
     *            {@link android.app.Service#onStartCommand} for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved file older than one day counts as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS_DEFAULT);

                // A null or empty filename goes straight to ERROR_LOADING without touching the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // cancelled is never cleared in this class, so after a CANCEL every later LOAD
                    // on this instance ends in CANCELLED_LOADING.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Finished loading/updating playlist

                            // Notify the world we are finished loading the
                            // playlist

                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(Radio98276_PlaylistManager.PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist() get this playlist.
                                Radio98276_PlaylistManager.setCurrentPlaylist(playlist);

                                newIntent.putExtra(Radio98276_PlaylistManager.EXTRA_FILENAME,
                                        filename);
                                newIntent.putExtra(Radio98276_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        playlist.id);

                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            // Playlist not loaded
                            Intent newIntent = new Intent();
                            newIntent.setAction(Radio98276_PlaylistManager.PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            newIntent.putExtra(EXTRA_STATUS, status.name());

                            newIntent.putExtra(Radio98276_PlaylistManager.EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        // Loading was cancelled, tell the listeners
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist during
                // expansion.
                final Playlist currentPlaylist = loadedPlaylist;

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // All four resource ids must be supplied; the default 0 is not a valid
                    // resource id for getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                    } else {
                        // Build the expanded playlist from the string-array
                        // resources named in the intent.
                        if (currentPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.name);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = currentPlaylist.description;
                                    expander.author = currentPlaylist.author;
                                    expander.version = currentPlaylist.version;

                                    newPlaylist = expander.expand(filenames, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion wins over a built playlist, which is then
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (newPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent
                                    .setAction(Radio98276_PlaylistManager.PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist before broadcasting, so receivers read
                            // the expanded one.
                            Radio98276_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            newIntent
                                    .putExtra(Radio98276_PlaylistManager.EXTRA_PLAYLIST_ID,
                                            newPlaylist.id);

                            broadcastManager.sendBroadcast(newIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A missing playlist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a CANCEL reaches the running task at once instead of waiting in
     * the queue behind it. This is why onHandleIntent ignores CANCEL.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING
     * with an ERROR broadcast naming the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from loading, so onStartCommand and onDestroy act on this
            // write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            // Unable to save the current playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
