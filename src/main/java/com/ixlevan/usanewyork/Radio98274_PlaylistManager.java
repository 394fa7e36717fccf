/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one queued intent at a time. Each step writes a PlaylistStatus both
 * to a field and to shared preferences, so other components can read progress through the static
 * getStatus helpers without binding to the service. Results go out as local broadcasts. The
 * process-wide static current playlist links the actions: LOAD sets it, EXPAND reads it and
 * replaces it with the expanded version, and SAVE writes it out. CANCEL is caught on the main
 * thread in onStartCommand, which flags and cancels the shared loader and expander that the worker
 * checks after each step.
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

public class Radio98274_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist; nothing synchronizes access to it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile; it
     * is never reset, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report it as the cause.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio98274_PlaylistManager() { super("Radio98274_PlaylistManager"); }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     * intent accepts a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.ixlevan.usanewyork.Radio98274.PlaylistManager.action.LOAD", null, context, Radio98274_PlaylistManager.class);
    	intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

    /**
     * Returns null unless the file loads without cancel or failure and passes the age check. For
     * example, with maxAgeMillisecs 86,400,000 and a file timestamp 2 hours old, age is 7,200,000,
     * so the result is FRESH. At 25 hours old, age is 90,000,000, so the result is STALE and null.
     * If the loader is cancelled or fails without throwing, the status is left as set by the
     * caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (! loader.isCancelled() && ! loader.hasFailed()) {
        			long age = now - loader.timestamp;
        			// A timestamp later than now gives a negative age, which also counts as stale;
        			// maxAgeMillisecs of 0 or less skips the check.
        			if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
	            		setStatus(PlaylistStatus.STALE);
	            	} else {
		            	playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // makes it the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
	            	}
            	}
	        } catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any component; it gives
     * UNKNOWN when no status was ever written. valueOf throws if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlevan.usanewyork.Radio98274.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() { return "com.ixlevan.usanewyork.Radio98274.PlaylistManager."; }

    static Playlist getCurrentPlaylist() { return Radio98274_PlaylistManager.currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { Radio98274_PlaylistManager.currentPlaylist = playlist; }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * shared loader field is replaced by one built from the playlist, and the outcome is SAVED
     * plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	} else {
	    	// SAVING is set before the write starts, so onDestroy does not mark this loader
	    	// cancelled in the middle of a save.
	    	setStatus(PlaylistStatus.SAVING);

	    	loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) { return; }

	    	try {
	    		loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	    	}
    	}
    }

    /**
     * The field and the preference are updated together, and saveStatus uses commit(), which
     * writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(final String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanewyork.Radio98274.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString(key, status.name());
	    		editor.commit();
    		}
    	}
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A pending or running load is marked cancelled, but while the status is SAVING the loader
    	// is left alone.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.ixlevan.usanewyork.Radio98274.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
		    	if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
				stopSelf();
			}
		}
		// A CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.usanewyork.Radio98274.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;
                String filename = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, used when the intent carries no
                // max age.
                long defaultMaxAgeMillisecs = 1000L * 60L * 60L * 24L;
                long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMillisecs);
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns, so a cancel that arrived during the load
                // discards any playlist it produced.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }

			} else if ("com.ixlevan.usanewyork.Radio98274.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever an earlier LOAD or EXPAND left as the current playlist;
				// with none, it reports ERROR_EXPANDING.
				Playlist thinPlaylist = getCurrentPlaylist();
                if (thinPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

				String id = thinPlaylist.id;
				Playlist fatPlaylist = null;

				// Each id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an invalid id, so callers must supply all four.
				int filesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
				// A null filename passes this test when SAVE_AFTER_EXPANDING is true; savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean savePlaylist = (! "".equals(filename) && intent.getBooleanExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thinPlaylist.id);
                } else if (thinPlaylist != null) {
					Resources resources = getResources();
                    if (resources != null) {
						expander = new Playlist.PlaylistExpander(thinPlaylist.id, thinPlaylist.name);
                        if (expander != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies the thin playlist's metadata so the built playlist keeps its
							// title, author, description and version.
							expander.title = thinPlaylist.title;
                            expander.author = thinPlaylist.author;
                            expander.description = thinPlaylist.description;
                            expander.version = thinPlaylist.version;
							fatPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

                // Checked after building, so a cancel during expand discards the expanded
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

				if (fatPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the thin playlist here, before the expanded one
					// replaces it as current.
					AudioService.onPlaylistExpanded(thinPlaylist);

					if (fatPlaylist != null) {
		    	        Intent broadcast = new Intent();
		    	        broadcast.setAction("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			setCurrentPlaylist(fatPlaylist);
		    	        broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", fatPlaylist.id);
		    	        localBroadcastManager.sendBroadcast(broadcast);
					}

			        // Runs after the EXPANDED broadcast, and its SAVING and SAVED or ERROR_SAVING
			        // statuses overwrite EXPANDED.
			        if (savePlaylist) {
			        	savePlaylist(fatPlaylist, filename);
			        }
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}

			} else if ("com.ixlevan.usanewyork.Radio98274.PlaylistManager.action.SAVE".equals(action)) {

				// Saves the current playlist; if none was loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			} else if ("com.ixlevan.usanewyork.Radio98274.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
        }
    }

}
