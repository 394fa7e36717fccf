/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading from a file,
 * expanding from string-array resources and saving to a file. Each outcome is reported as a local
 * broadcast. Each job sets a PlaylistStatus, kept both in a volatile field and in private
 * SharedPreferences, so the static isXxx queries can read progress from any Context. The loaded or
 * expanded playlist is held in a static field that a later EXPAND or SAVE reads, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags and cancels the running loader or expander and stops the service.
 */
package com.ixlevan.usanewyork;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio98273_PlaylistManager extends IntentService {
    /**
     * CANCEL is not queued work: onStartCommand acts on it before the intent reaches the worker
     * thread, and onHandleIntent ignores it.
     */
    private static final String ACTION_CANCEL = "com.ixlevan.usanewyork.Radio98273.PlaylistManager.action.CANCEL";

    private static final String ACTION_LOAD = "com.ixlevan.usanewyork.Radio98273.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usanewyork.Radio98273.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usanewyork.Radio98273.PlaylistManager.action.SAVE";

    /**
     * Each broadcast action is sent with CATEGORY_DEFAULT through the local broadcast manager, so
     * only receivers in this app's process get it.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.ERROR";

    // parameters sent to this service
    public static final String EXTRA_FILENAME =
            "com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME";
    /**
     * Read by onHandleIntent for LOAD; a missing value means one day, while 0 or any negative
     * value disables the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // parameters broadcast from this service
    public static final String EXTRA_STATUS =
            "com.ixlevan.usanewyork.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so the playlist outlives one service instance; EXPAND and SAVE read it and
     * getCurrentPlaylist hands it to other classes. It is replaced after each successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL in onStartCommand; nothing here clears it, so every later LOAD or
     * EXPAND handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
     * name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio98273_PlaylistManager() {
        super("Radio98273_PlaylistManager");
    }

    /**
     * Builds an intent that starts this service to load the playlist stored
     * in the given file. If the service is already performing a task this
     * action will be queued.
     * <p/>
     * The service broadcasts a local intent stating whether the playlist has
     * been loaded
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio98273_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old; leaving the extra out would instead apply
        // the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh; otherwise null. Cancelled and failed
     * loads set no status here, so the LOADING set by onHandleIntent stays and the caller decides
     * what to report.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus playlistStatus = null;
            try {

                // Time is read before the load so that time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, playlistFilename);
                if (playlistLoader.isCancelled()) {
                    // cancelled: the status is left unchanged
                } else if (playlistLoader.hasFailed()) {
                    // failed: the status is left unchanged
                } else {
                    // Example: maxAge 86400000 and a timestamp saved two days ago give age
                    // 172800000, which exceeds maxAge, so STALE and no playlist. A timestamp later
                    // than now gives a negative age, also treated as stale.
                    long age = now - playlistLoader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        // STATUS: STALE
                        playlistStatus = PlaylistStatus.STALE;
                    } else {
                        // STATUS: FRESH
                        playlist = playlistLoader.createPlaylist(this);
                        playlistStatus = PlaylistStatus.FRESH;
                        // AudioService is told of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e2) {
                // STATUS: NOT_FOUND
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                // STATUS: ERROR_LOADING
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Null means the load was cancelled or failed without an exception; the status is then
            // left as it was.
            if (playlistStatus != null) {
                setStatus(playlistStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored, from the same preferences file (mode 0 is
     * MODE_PRIVATE), so any Context in the app can poll progress. Returns UNKNOWN before anything
     * was stored; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                "com.ixlevan.usanewyork.Radio98273.PlaylistManager", 0);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usanewyork.Radio98273.PlaylistManager.";
    }

    /**
     * Lets other classes supply the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio98273_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise SAVING is set before the write, which keeps onDestroy from cancelling
     * the loader mid-save; then SAVED and a saved broadcast follow, or ERROR_SAVING on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // STATUS: ERROR_SAVING
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saver is kept in playlistLoader so onDestroy and onStartCommand can see it while
            // it writes.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // STATUS: SAVED
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e2) {
                    e2.printStackTrace();
                    // STATUS: ERROR_SAVING
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the failure status before
     * calling; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio98273_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates both copies: the field for broadcasts and onDestroy, and the preferences for the
     * static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Radio98273_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The first parameter is the preference key, not a status. commit() writes before returning,
     * unlike apply().
     */
    private void putStatus(String status, PlaylistStatus playlistStatus) {
        SharedPreferences pref = getSharedPreferences("com.ixlevan.usanewyork.Radio98273.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(status, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Obtained in onCreate, so it is set before any onHandleIntent call sends a broadcast.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * May be null until a load, expansion or setCurrentPlaylist has stored one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These queries read the stored status, not the field, so they work from outside the service;
     * a load that failed without an exception leaves LOADING stored, keeping this true until the
     * next status change.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running loader unless a playlist is being saved
        if (this.status != PlaylistStatus.SAVING &&
                (this.playlistLoader != null
                        && (this.playlistLoader.isRunning()
                        || this.playlistLoader.isPending()
                ))) {
            // The loader's state is set directly to CANCELLED, and only while it is running or
            // pending; a save in progress is left to finish.
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning()
                || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * handle intent from each of the actions
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the default is 86400000 ms, one day.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    // STATUS: ERROR_LOADING
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(playlistFilename, maxAge);
                    // Any of three signals counts as cancelled: the service flag, a cancelled
                    // loader, or a cancelled expander left from an earlier EXPAND. All report
                    // CANCELLED_LOADING through the error broadcast rather than the not-loaded
                    // one.
                    if (cancelled || (this.playlistLoader != null
                            && this.playlistLoader.isCancelled())
                            || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                        // STATUS: CANCELLED_LOADING
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(
                                    Radio98273_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            // Broadcasts the Intent to receivers
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when the file was stale, missing or unreadable, or the load
                        // failed. EXTRA_STATUS tells receivers which, such as STALE or NOT_FOUND,
                        // and stays LOADING for a failure that threw nothing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Radio98273_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before checking for a playlist, so isExpanding is true for the
                // whole job.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist changes the static field meanwhile.
                final Playlist loadedPlaylist = currentPlaylist;
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                }
                if (loadedPlaylist == null) {
                    // STATUS: ERROR_EXPANDING
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Missing resource ids default to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must send
                    // all four.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one does not, and then
                    // savePlaylist ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            "".equals(playlistFilename)
                                    ? false
                                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    if (cancelled) {
                        // STATUS: CANCELLED_EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else {
                        if (loadedPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                playlistExpander =
                                        new Playlist.PlaylistExpander(loadedPlaylist.id,
                                                loadedPlaylist.name);
                                if (playlistExpander != null) {
                                    // The four arrays are passed to the expander in the order
                                    // files, titles, descriptions, track types; build() turns the
                                    // result into the expanded Playlist.
                                    final String[] filesArray =
                                            res.getStringArray(filesResId);
                                    final String[] titlesArray =
                                            res.getStringArray(titlesResId);
                                    final String[] descriptionsArray =
                                            res.getStringArray(descriptionsResId);
                                    final String[] trackTypesArray =
                                            res.getStringArray(trackTypesResId);
                                    playlist =
                                            playlistExpander.expand(filesArray, titlesArray,
                                                    descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // An expander cancelled by onStartCommand during expand() wins over any
                    // result. When the service flag was set before expansion, playlist stays null
                    // and the final branch is skipped, because CANCELLED_EXPANDING was already
                    // broadcast.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        // STATUS: CANCELLED_EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // STATUS: EXPANDED
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist below becomes the expanded one.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    Radio98273_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // save the expanded playlist when requested
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so SAVING, then SAVED or
                            // ERROR_SAVING, follow EXPANDED in the stored status.
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else if (!cancelled) {
                        // STATUS: ERROR_EXPANDING
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist checks its inputs, so a null currentPlaylist
                // shows briefly as SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String playlistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int startServiceFlags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can interrupt work the
        // worker thread is doing; other intents wait their turn in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even with intents still queued;
            // onDestroy then checks the loader and expander again.
            this.stopSelf();
        }
        // The CANCEL intent still goes to the superclass and is queued, where onHandleIntent does
        // nothing with it.
        int mode = super.onStartCommand(intent, startServiceFlags, startId);
        return mode;
    }
}
