/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file through a loader and may reject it as stale. EXPAND builds a larger playlist from
 * four string-array resources, and SAVE writes the current playlist out. Each step records a
 * PlaylistStatus in memory and in shared preferences, then reports its outcome as a local
 * broadcast. The result is kept in a static field that SAVE and the next EXPAND read, so both need
 * a prior LOAD or setCurrentPlaylist. A CANCEL intent sets a flag and marks the live loader and
 * expander, which the worker checks after each step.
 */
package com.ixlevan.usanewyork;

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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status is saved to shared preferences so other components can query it through getStatus.
 * CANCEL is handled in onStartCommand on the main thread before it is queued.
 */
public class Radio98284_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; the same field holds the loader for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after EXPAND finishes; LOAD's cancellation test also reads it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and never reset within this instance, so later LOAD intents
     * end as CANCELLED_LOADING and later EXPAND intents with a current playlist end as
     * CANCELLED_EXPANDING; SAVE ignores it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;


    public Radio98284_PlaylistManager() {
        super("Radio98284_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns the staleness check in
     * loadPlaylist off; an intent without that extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98284.PlaylistManager.action.LOAD", null, context,
                Radio98284_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, or when the
     * file is stale, missing or unreadable. Cancel and failure leave status untouched; the other
     * null cases set STALE, NOT_FOUND or ERROR_LOADING, which onHandleIntent forwards in its
     * not-loaded broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Assigned to the field before loading so a CANCEL arriving on the main thread can mark
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the file's age is measured against the moment loading
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // With maxAgeMilliSecs = 86400000 and timestamp 90000000 ms before now, fileAge
                // exceeds the limit and the file is STALE. A negative age, meaning timestamp lies
                // after now, also counts as stale.
                long fileAge = now - loader.timestamp;
                // Zero or negative maxAgeMilliSecs skips the test; a stale file is never turned
                // into a playlist.
                if (maxAgeMilliSecs > 0 && (fileAge < 0L || fileAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent checks for
                // cancellation and sets currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException so a missing file
                // gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }//loadPlaylist

    /**
     * Requires a non-null playlist and a non-empty file name; otherwise, or when save throws, it
     * ends in ERROR_SAVING with an error broadcast carrying the file name. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field; onDestroy leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps the success path away from the error status and broadcast
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }//savePlaylist

    /**
     * The status is kept in memory for this instance's broadcasts and under "STATUS" in prefs for
     * getStatus. commit writes synchronously, so a reader sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The STATUS extra is taken from the field, so callers set status first; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of the action strings used here; extras use a different prefix without
     * Radio98284.
     */
    public static String getActionPrefix(){
        return "com.ixlevan.usanewyork.Radio98284" + ".PlaylistManager" + ".";
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist){
        Radio98284_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the status persisted by saveStatus, so it reports the last step even after the service
     * instance is gone, and UNKNOWN when nothing was stored. valueOf needs the stored text to be a
     * constant name, which is what saveStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlevan.usanewyork.Radio98284.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }//getStatus

    private void saveStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanewyork.Radio98284.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }//saveStatus

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio98284_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }//isLoadingOrExpanding

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio98284_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }//isExpanding

    /**
     * These checks all go through getStatus, so they reflect the persisted value rather than this
     * instance's field.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio98284_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }//isSavingOrExpanding

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate so the broadcasts sent from onHandleIntent, which runs later, have
        // a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs the loader field holds the saver, so it is left alone; otherwise a
        // pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first so getStatus callers see work in progress during the read.
            if ("com.ixlevan.usanewyork.Radio98284.PlaylistManager.action.LOAD".equals(action)) {
                Playlist fromFile = null;
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit of 86400000 ms; createLoadIntent always
                // supplies 0.
                long maxMsecs = intent.getLongExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && ! "".equals(fileName)) {
                    fromFile = loadPlaylist(fileName, maxMsecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a cancel during loading discards even a
                // successfully read playlist.
                if (cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // On success the playlist becomes currentPlaylist before the PLAYLIST_LOADED
                // broadcast, so receivers can fetch it through getCurrentPlaylist.
                if (fromFile != null) {
                    if (fromFile != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = fromFile;
                        broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", fromFile.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader reported failure.
                    broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            }
            else if ("com.ixlevan.usanewyork.Radio98284.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist; with none, playlist stays null and the
                // intent ends in ERROR_EXPANDING with a null playlist id.
                Playlist inputPlaylist = currentPlaylist;
                String playlistId = null;
                String fileName = null;
                boolean saveWhenFinished = false;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // The caller must supply all four resource ids; getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    final int filesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
                    // Example: a null file name passes the empty-string test, so with the flag set
                    // a save is attempted and savePlaylist reports ERROR_SAVING.
                    saveWhenFinished = ! "".equals(fileName) && intent.getBooleanExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (this.expander != null) {
                                String[] pomFileNames = resources.getStringArray(filesResId);
                                String[] pomTitles = resources.getStringArray(titlesResId);
                                String[] pomDescriptions = resources.getStringArray(descsResId);
                                String[] pomTypes = resources.getStringArray(typesResId);

                                playlist = this.expander.expand(pomFileNames, pomTitles, pomDescriptions, pomTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion
                    // drops the result.
                    if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                    }
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the input playlist, and is called before currentPlaylist
                    // is replaced by the expanded one.
                    AudioService.onPlaylistExpanded(inputPlaylist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving follows the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED or the save error.
                    if (saveWhenFinished) {
                        savePlaylist(playlist, fileName);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.ixlevan.usanewyork.Radio98284.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or an empty name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME"));
            }
        }
    }//onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so the cancel reaches a job in
        // progress instead of waiting in the queue.
        if (intent != null && "com.ixlevan.usanewyork.Radio98284.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancellation of the loader and expander.
            stopSelf();
        }
        // The CANCEL intent is still queued by super; onHandleIntent matches none of its branches
        // for it, so it has no effect there.
        return super.onStartCommand(intent, flags, startId);
    }

}//Radio98284_PlaylistManager
