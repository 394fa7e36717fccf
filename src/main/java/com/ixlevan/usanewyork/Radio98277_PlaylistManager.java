/*
 * Runs playlist jobs as a queued background service. It loads a playlist file, expands the loaded
 * playlist from four string-array resources, or saves it, each requested by an intent action and
 * handled one at a time on the IntentService worker thread. Results go out as local broadcasts,
 * and the last loaded or expanded playlist is kept in a static field that other code reads through
 * getCurrentPlaylist(). Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so static helpers can query progress from any ContextWrapper. A cancel intent is
 * caught in onStartCommand on the main thread, where it flags the current loader or expander, and
 * the worker then reports the job as cancelled once its call returns.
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

public class Radio98277_PlaylistManager extends IntentService
{
    /**
     * Action strings name the intents this service accepts; the broadcast strings below share the
     * same prefix but name the replies it sends.
     */
    public static final String ACTION_PREFIX = "com.ixlevan.usanewyork.Radio98277.PlaylistManager.";
    public static final String EXTRA_PREFIX = "com.ixlevan.usanewyork.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Replies are sent with LocalBroadcastManager, so only receivers registered in this app
     * process see them, and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS with a PlaylistStatus name that tells the kind of
     * failure, for example CANCELLED_LOADING or ERROR_SAVING, plus a filename or playlist id when
     * one is known.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * The four resource id extras name string-array resources read by ACTION_EXPAND; each is read
     * with a default of 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Long extra for ACTION_LOAD: zero or a negative value disables the staleness check, and a
     * missing extra means 86400000 ms, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Status lives under this key in the private preferences file PREFS_NAME, stored as an enum
     * constant name.
     */
    public static final String PREF_STATUS = "STATUS";

    public static final String PREFS_NAME = "com.ixlevan.usanewyork.Radio98277.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the result outlives this service instance and can be read through
     * getCurrentPlaylist(). It is written from the worker thread.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread. loader is replaced by each load and by each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Copy of the last status written by setStatus; broadcasts take their EXTRA_STATUS from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so it affects every later
     * intent handled by this service instance.
     */
    private volatile boolean cancelled;

    public Radio98277_PlaylistManager()
    {
        super("Radio98277_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio98277_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status from preferences rather than from the instance field, so it works with no
     * running service; it returns UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            // valueOf needs an exact constant name; setStatus writes name(), which keeps stored
            // values in that form.
            retVal = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    /**
     * Updates the field first and then commits to preferences, so both the broadcast that follows
     * and the static queries see the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Save status to user preferences.
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Lets other code replace the shared playlist that ACTION_EXPAND and ACTION_SAVE read.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist)
    {
        Radio98277_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (PlaylistStatus.EXPANDING == getStatus(contextWrapper));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // onStartCommand runs on the main thread even while onHandleIntent is busy on the
            // worker, so cancellation takes effect during a long load or expand instead of waiting
            // in the queue.
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.loader != null)
                {
                    // Marks the loader cancelled through its state field; loadPlaylist and
                    // onHandleIntent check isCancelled() after load returns.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader in use for a save is left alone, so a destroy does not interrupt a save under
        // way; other pending or running loads are marked cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
        {
            if (this.loader.isPending() || this.loader.isRunning())
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.expander != null)
        {
            if (this.expander.isPending() || this.expander.isRunning())
            {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename check, so isLoadingOrExpanding() sees it
                // for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // Null and empty filenames go to ERROR_LOADING, with an error broadcast that has
                // no filename extra when the name was null.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If the load was cancelled, the PlaylistLoader will have
                    // been cancelled. Send an error broadcast.
                    if (this.cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        // Cancellation wins over any result: even a playlist that finished loading
                        // is dropped, and loadedPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // The playlist is null if it was stale or could not
                        // be loaded.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // ----
                                // Broadcast the loaded playlist.
                                // ----
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers that call
                                // getCurrentPlaylist() get this playlist.
                                Radio98277_PlaylistManager.loadedPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                // Also include the playlist Id in case we need it.
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else
                        {
                            // ----
                            // Broadcast playlist not loaded.
                            // ----
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
                else
                {
                    // Send error loading broadcast since the specified
                    // filename was bad.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever loadedPlaylist holds now, normally the result of an earlier
                // ACTION_LOAD; with none, it reports ERROR_EXPANDING with only the status extra.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;

                    // Each id must name an existing string-array resource, since getStringArray
                    // throws Resources.NotFoundException otherwise, including for the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving can be requested
                    // without one; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this intent ran skips expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send cancelled expanding error here.
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Create a playlist expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            // The new expander is stored in the field before expanding, so a
                            // cancel intent on the main thread can reach it through
                            // expander.cancel().
                            if (expander != null)
                            {
                                // Retrieve string arrays from resources.
                                final String[] aFiles = res.getStringArray(filesResId);
                                final String[] aTitles = res.getStringArray(titlesResId);
                                final String[] aDescriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] aTrackTypes = res.getStringArray(trackTypesResId);

                                // Copy the playlist properties to the expander.
                                expander.description = playlist.description;
                                // The expander is built from the id and name only, so the other
                                // descriptive fields are copied across by hand before expand().
                                expander.genre = playlist.genre;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;

                                // Expand the playlist.
                                expandedPlaylist = expander.expand(aFiles, aTitles, aDescriptions,
                                        aTrackTypes).build();
                            }
                        }
                    }

                    // If the expand was cancelled, the playlist expander will
                    // have
                    // been cancelled. Send an error broadcast.
                    if ((expander != null) && expander.isCancelled())
                    {
                        // Checked before the result, so a cancelled expansion reports
                        // CANCELLED_EXPANDING even if build() returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send cancelled expanding error here.
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // AudioService is handed the playlist as it was before expansion; the
                            // expanded one becomes the shared playlist just below.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify the audio service about the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null)
                            {
                                // ----
                                // Broadcast the expanded playlist.
                                // ----
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so receivers that call
                                // getCurrentPlaylist() get the expanded playlist.
                                Radio98277_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                // Include playlist Id in case we need it.
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(localIntent);
                            }

                            // Saving runs on the same worker thread right after the broadcast,
                            // moving the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                // Save the expanded playlist.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else if (!cancelled)
                        {
                            // An error occurred while expanding the playlist.
                            // Send error expanding broadcast here.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // The !cancelled test keeps a cancel that was already reported above
                            // from also being reported as an expansion error.
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // An error occurred while expanding the playlist.
                    // Send error expanding broadcast here.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist, which is the loaded or the expanded one, depending on
                // which of the two jobs ran last.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing. Cancellations are handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the file with a fresh PlaylistLoader, then judges freshness from the loader's
     * timestamp measured against the time the load started. It returns null after setting STALE,
     * NOT_FOUND or ERROR_LOADING, and also returns null with the status unchanged when the loader
     * was cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Check the timestamp to see if this playlist is too old.
                    long age = startTime - loader.timestamp;
                    // Example: with maxAge 86400000, a timestamp 90000000 ms before startTime
                    // gives an age over one day, so STALE; a timestamp after startTime gives a
                    // negative age and is also STALE; maxAge 0 skips both tests.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // Create a playlist from the loaded data.
                        playlist = loader.createPlaylist(this);
                        // FRESH is set before AudioService is told, so code reacting there already
                        // sees the new status.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service about the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is a subclass of IOException; it keeps a missing file apart as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it; success sends
     * BROADCAST_PLAYLIST_SAVED and returns early, while a null playlist, a null or empty filename,
     * or an IOException each end at ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist expandedPlaylist, final String filename)
    {
        if ((expandedPlaylist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a destroy during the save finds status SAVING and
            // leaves this loader running.
            this.loader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Send saved broadcast here.
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // Send error saving broadcast.
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Each caller sets the status first, because EXTRA_STATUS is taken from the status field;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so getStatus() on another thread sees the value
                // once setStatus returns.
                editor.commit();
            }
        }
    }
}
