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

/**
 * Loads, expands and saves playlists.
 */
public class Radio98279_PlaylistManager extends IntentService {

    /**
     * Mirrored into SharedPreferences by setStatus, so the static
     * isLoadingOrExpanding/isExpanding/isSavingOrExpanding checks can read it from any thread without a
     * service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Shared by all instances. LOAD and EXPAND replace it on success, and EXPAND and SAVE read it,
     * so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;
    
    /**
     * Sets the playlist that is used for expanding and saving.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * Returns true if the playlist manager is in the
     * expanding state.
     * This method may be called in the context of any thread.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted status rather than the field, so this works when the service is not
        // running.
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the playlist manager is in the
     * loading or expanding state.
     * This method may be called in the context of any thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is in the
     * saving or expanding state.
     * This method may be called in the context of any thread.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an Intent that makes this service load the
     * playlist with the given file name, whatever its age.
     * 
     * @param ctx Android context.
     * @param filename the playlist file name.
     * 
     * @return an Intent with action PlaylistManager.action.LOAD and
     *         with filename passed in the PlaylistManager.extra.FILENAME
     *         extra.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Radio98279_PlaylistManager.class);
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
        // Zero turns the age check off. Without this extra, onHandleIntent falls back to a one-day
        // limit.
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }
    
    /**
     * Returns the prefix for actions in Intents that should be handled
     * by this service.
     */
    public static String getActionPrefix() {
        // Prefix plus "action.LOAD" must equal the action string that onHandleIntent compares
        // against. The extras use a different prefix, "com.ixlevan.usanewyork.PlaylistManager.extra.".
        return "com.ixlevan.usanewyork.Radio98279.PlaylistManager.";
    }

    public Radio98279_PlaylistManager() {
       super("Radio98279_PlaylistManager");
    }

    /**
     * Attempts to load a playlist file if it exists, setting the
     * status according to the outcome.
     * @param fileName file name of playlist to load.
     * @param maxAgeMillis the maximum age (millisecs old) a playlist can
     *        be. If the playlist is older, this method will abort. To declare
     *        playlists of any age as being usable, pass zero (0) for this
     *        parameter.
     * @return the loaded playlist.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();  
        if (loader != null) {  
            try {  
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long loadStarted = System.currentTimeMillis();  
      
                // Attempt to load the playlist file  
                loader.load(this, fileName);  
                  
                boolean playlistIsLoadable = (!loader.isCancelled() && !loader.hasFailed());  
                boolean tooOld = false;  
                if (maxAgeMillis > 0) {  
                    // A file modified in the future (negative age) also counts as too old.
                    // Example: with 86,400,000 ms allowed, a file last modified 90,000,000 ms
                    // before loading started is stale.
                    long age = loadStarted - loader.timestamp;  
                    tooOld = (age < 0) || (age > maxAgeMillis);  
                }  
  
                // The status is left as the caller set it, so a later NOT_LOADED broadcast carries
                // LOADING.
                if (!playlistIsLoadable) {  
                    // Not loadable; nothing to return  
                }  
                else if (tooOld) {  
                    // A stale playlist is not built, and null is returned.
                    setStatus(PlaylistStatus.STALE);  
                }  
                else {  
                    playlist = loader.createPlaylist(this);  
      
                    setStatus(PlaylistStatus.FRESH);   
  
                    // Set the playlist as the one most recently loaded
                    AudioService.onPlaylistLoaded(playlist);  
                }  
            }  
            catch (FileNotFoundException ex) {  
                // This catch must stay ahead of the IOException one; FileNotFoundException is a
                // subclass, and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);  
            }  
            catch (IOException ex) {  
                ex.printStackTrace();  
                setStatus(PlaylistStatus.ERROR_LOADING);  
            }  
        }  
  
        return playlist;  
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress can finish while the
        // service is torn down.
        if (status != PlaylistStatus.SAVING
            && (loader != null)) {
            if (loader.isPending()
                || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning()
                || expander.isPending()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    /**
     * Handles the LOAD, EXPAND and SAVE actions and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
           if ("com.ixlevan.usanewyork.Radio98279.PlaylistManager.action.LOAD".equals(action)) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic.
                long staleCheckMillis = 1000 * 60 * 60 * 24;    // one day
                
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
                
                // Maximum age of the playlist in milliseconds; defaults to one day
                long age = intent.getLongExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", staleCheckMillis);
                
                // A null or empty name skips loading and reports ERROR_LOADING through an ERROR
                // broadcast.
                if ((fileName != null) && !"".equals(fileName)) {
                    
                    Playlist playlist = loadPlaylistFile(fileName, age);
                    
                    // Loading or expanding was cancelled
                    if ((cancelled)
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Updated before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            lastPlaylist = playlist;
                            
                            msg.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
                            msg.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    }
                    else {
                        Intent msg = new Intent();
                        msg.setAction("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell NOT_FOUND, STALE, ERROR_LOADING and others apart only
                        // through this status name.
                        msg.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", status.name());
                        msg.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
    
                        broadcastManager.sendBroadcast(msg);
                    }
                }
                else {  // fileName is blank
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.ixlevan.usanewyork.Radio98279.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expands whatever LOAD or setCurrentPlaylist stored last. If nothing is stored, the
                // result is ERROR_EXPANDING with neither file name nor ID.
                final Playlist expandingOriginalPlaylist = Radio98279_PlaylistManager.lastPlaylist;
                
                if (expandingOriginalPlaylist != null) {
                    String playlistId = expandingOriginalPlaylist.id;

                    boolean savePlaylistAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    
                    // All four IDs must be supplied. 0 is never a valid resource ID, and
                    // Resources.getStringArray throws Resources.NotFoundException for an ID that
                    // does not exist.
                    int fileNamesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    // Get the name of the file to which the playlist is saved for future use
                    String playlistFileName = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
                    
                    // A null name still reads the flag; savePlaylist then reports ERROR_SAVING for
                    // it.
                    if (!"".equals(playlistFileName)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    // Only onStartCommand sets this flag and it is never cleared, so once set,
                    // every later LOAD or EXPAND on this instance reports cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // Expand the playlist
                        if (expandingOriginalPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(expandingOriginalPlaylist.id, expandingOriginalPlaylist.name);
                                
                                if (expander != null) {
                                    // Retrieve all resources used to expand a playlist
                                    String[] trackFileNames = r.getStringArray(fileNamesResId);
                                    String[] tracklistTrackTitles = r.getStringArray(titlesResId);
                                    String[] tracklistTracksDescriptions = r.getStringArray(descriptionsResId);
                                    String[] tracklistTrackTypes = r.getStringArray(trackTypesResId);
                
                                    // Copy the original playlist's details to the expander
                                    expander.author = expandingOriginalPlaylist.author;
                                    expander.artwork = expandingOriginalPlaylist.artwork;
                          
                                    // Expand this playlist into an array of tracks
                                    expandedPlaylist = expander.expand(trackFileNames,
                                        tracklistTrackTitles, tracklistTracksDescriptions, tracklistTrackTypes).build();
                                }
                            }
                        }
                    }
                    
                    // Expanding was cancelled
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Set the playlist as the one most recently expanded
                        AudioService.onPlaylistExpanded(expandingOriginalPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent msg = new Intent();
        
                            msg.setAction("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            lastPlaylist = expandedPlaylist;
                            
                            msg.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                
                            broadcastManager.sendBroadcast(msg);
                        }
                        
                        // Runs after the EXPANDED broadcast. The final status becomes SAVED or
                        // ERROR_SAVING, and a failed save sends its own ERROR broadcast.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.ixlevan.usanewyork.Radio98279.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever LOAD or EXPAND stored last. With no stored playlist or no name,
                // the result is ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.ixlevan.usanewyork.Radio98279.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    /**
     * The field and the preference are updated together. Because broadcastError and NOT_LOADED
     * read the field, setStatus must run before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches the loader and expander while onHandleIntent is still busy with earlier
            // work.
            if ("com.ixlevan.usanewyork.Radio98279.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // Cancel any running load or expansion
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        // The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast an error message based on the current status code 
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries whatever status was set last, so callers must set the error status first.
        message.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) {
            message.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            message.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Writes a single status field to the PlaylistManager SharedPreferences file.
     * This method runs the <code>commit()</code> method.
     * This method may be called from any thread.
     * 
     * @param status the preference key under which the status is stored
     * @param playlistStatus the status to store
     */
    private void writeStatus(String status, PlaylistStatus playlistStatus) {
        // This file name must match the one in getStatus, or the static status checks always see
        // UNKNOWN.
        SharedPreferences sp = getSharedPreferences("com.ixlevan.usanewyork.Radio98279.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(status, playlistStatus.name());
                // commit() writes synchronously, so the new status is visible to getStatus once
                // this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the stored status from the PlaylistManager SharedPreferences file,
     * or returns UNKNOWN if none is stored.
     * This method may be called from any thread.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.ixlevan.usanewyork.Radio98279.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name matches no constant,
                // for example after a constant is renamed.
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Saves the given playlist to the given file and broadcasts
     * the outcome.
     * 
     * @param playlist the playlist to save.
     * @param fileName the file name to which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (fileName != null) {
                if (!"".equals(fileName)) {
                    setStatus(PlaylistStatus.SAVING);
                    
                    // Stored in the field so onDestroy and CANCEL can reach it. While the status
                    // is SAVING, onDestroy leaves it alone.
                    loader = new Playlist.PlaylistLoader(playlist);
                    if (loader == null) {
                        return;
                    }
                    try {
                        loader.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(fileName);
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Reached for a null playlist, a null or empty name, or an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
        
        broadcastManager.sendBroadcast(intent);
    }
}
