/*
 * Loads, expands and saves a single playlist on an IntentService worker thread and reports each
 * outcome as a local broadcast. Every status change is written to the instance field and to shared
 * preferences, so other components can query progress through the static helpers without binding
 * to the service. The loaded or expanded playlist lives in a static field: expansion reads it as
 * its source and replaces it with the result, and save writes whatever it holds. A cancel request
 * is acted on in onStartCommand on the main thread, flagging the running loader or expander and
 * stopping the service.
 */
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

public class Radio98282_PlaylistManager extends IntentService {
    /**
     * Shared by the action names and the broadcast names, and returned by getActionPrefix so
     * receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.ixlevan.usanewyork.Radio98282.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.ixlevan.usanewyork.PlaylistManager.extra.";
    /**
     * Name of the preferences file whose PREF_STATUS key holds the name of a PlaylistStatus
     * constant.
     */
    private static final String SHARED_PREFS = "com.ixlevan.usanewyork.Radio98282.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Ids of string-array resources read by the expand action; each defaults to 0 when the extra
     * is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only for load intents that lack the max-age extra,
     * since createLoadIntent always sets 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; expand and save both read it from here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile for the same reason: onStartCommand and onDestroy on the main thread cancel
     * whichever loader or expander the worker thread last created.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true, in onStartCommand, so once a cancel arrives every later load or
     * expand on this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Radio98282_PlaylistManager() {
        super("Radio98282_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none is stored. valueOf throws on a
     * string that is not a constant name; setStatus stores only name() values, so those
     * round-trip.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
                contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status =
                        PlaylistStatus.valueOf(
                                pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio98282_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio98282_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading neither failed nor was cancelled and the age check
     * passes; otherwise it returns null and leaves a status explaining why. The time is taken
     * before load, so time spent reading does not count toward the age. Example: maxAgeMillis
     * 86,400,000 and a timestamp 90,000,000 ms old gives STALE. A future timestamp gives a
     * negative age, which is also STALE unless maxAgeMillis is 0 or less. A loader that fails
     * without throwing leaves the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageInMillis = now - playlistLoader.timestamp;
                    if ((maxAgeMillis <= 0) || ((ageInMillis >= 0) && (ageInMillis <= maxAgeMillis))) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; success returns early so that error path runs only on failure. The new loader
     * replaces playlistLoader, which is why onDestroy checks for SAVING before cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists it, so broadcasts built afterwards and the static
     * status queries both see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        SharedPreferences pref =
                getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes in EXTRA_STATUS, so callers set the failure status first and
     * the receiver can tell which operation failed and why.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they reflect the last value stored even across
     * process restarts.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // Created here so it exists before onHandleIntent or any broadcast helper runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader only if it is not currently being used to save a playlist.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is still pending or running, with no exception for
        // saving.
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent at a time, branching on the
        // action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading returns, whether it came from the
                    // flag, the loader or a leftover expander, and it wins over any playlist that
                    // was built.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader failed without throwing.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already loaded by this service or set through
                // setCurrentPlaylist; without one it reports ERROR_EXPANDING with no id.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                // All four resource ids must be supplied, since a missing extra gives 0 and
                // getStringArray has no resource with that id.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test, so a true flag with no
                // filename reaches savePlaylist, which rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander copies id, name, description, author and category from
                        // the source, then expand and build produce the new playlist.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] items = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.category = sourcePlaylist.category;
                            playlist = playlistExpander.expand(
                                    items, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The final else-if is guarded by !cancelled so an early cancellation does not
                // also report ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, while the stored current playlist
                    // becomes the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // Saving runs on the same worker thread after the expanded broadcast, so the
                    // status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this moment; savePlaylist sets SAVING
                // again before the write.
                savePlaylist(
                        getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches a load or expand
		// already running on the worker thread instead of waiting in the queue; the cancel intent
		// is still passed to super and queued, where onHandleIntent does nothing with it.
		final String action = intent != null ? intent.getAction() : null;
		if (action != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
			// stopSelf leads to onDestroy, which cancels the loader and the expander again if they
			// are still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
