/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports results as local broadcasts. Progress is kept as a status name in private
 * SharedPreferences, so other components can poll it through the static helpers. The static
 * currentPlaylist links the actions: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE
 * both work on it, so a LOAD or setCurrentPlaylist must come first. CANCEL is handled in
 * onStartCommand on the main thread, so it can stop a loader or expander that the worker is
 * running.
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
 * An {@link IntentService} subclass for loading/expanding/saving playlists in a background thread.
 */
public class Radio98271_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service. It is replaced only by a successful LOAD, a
	 * successful EXPAND or setCurrentPlaylist, and both EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
	 * the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a CANCEL intent in onStartCommand. The worker checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio98271_PlaylistManager() {
		super("Radio98271_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness test, so any readable file is loaded
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.ixlevan.usanewyork.Radio98271.PlaylistManager.action.LOAD", null, context, Radio98271_PlaylistManager.class);
		loadIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);// load playlist whatever the age
		return loadIntent;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. Cancel and failure return
	 * without changing status, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long fileAgeThresholdMilliseconds) {
		Playlist p = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Taken before load() so the file's age is measured from when the load started.
				long curTime = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (fileHandler.isCancelled()) {
					return p;
				}
				if (fileHandler.hasFailed()) {
					return p;
				}
				// For example, a load that started at 1,000,000 ms, reading a file stamped 400,000
				// ms, gives an age of 600,000. Under the 86,400,000 default threshold that counts
				// as fresh. A negative age, from a timestamp later than the start, counts as stale
				// unless the threshold is 0 or less.
				long fileAge = curTime - fileHandler.timestamp;
				if (fileAgeThresholdMilliseconds <= 0
						|| (fileAge >= 0 && fileAge <= fileAgeThresholdMilliseconds)) {
					p = fileHandler.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent replaces
					// currentPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(p);
				} else {
					// A stale file yields null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED
					// with STALE as the status extra.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// This clause must come before the IOException clause because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the persisted status, so any component can call it without holding a service instance.
	 * It returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.ixlevan.usanewyork.Radio98271.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.ixlevan.usanewyork.Radio98271.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * @param p playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Invalid input is reported as ERROR_SAVING with an error broadcast. A successful write ends
	 * as SAVED and sends PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Setting SAVING here, as well as in the SAVE branch, stops onDestroy from cancelling the
		// loader while the file is being written after an expansion.
		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistLoader(p);
		if (fileHandler == null) {
			return;
		}
		try {
			fileHandler.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Both the field and the preference are updated, so broadcasts built on the worker and
	 * getStatus callers elsewhere see the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.ixlevan.usanewyork.Radio98271.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the error status before calling this, so the extra carries the reason, such
		// as NOT_FOUND or CANCELLED_LOADING.
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other two helpers, this reads the preference rather than the field, so it answers
	 * correctly from an activity as well.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast helper can
		// rely on this being set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING so the write can finish. The
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {// can't stop until playlist saved!
			if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.ixlevan.usanewyork.Radio98271.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored first so isLoadingOrExpanding reports true for the whole load,
			// including when the filename is rejected just below.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
			// The fallback of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
			// absent. createLoadIntent always sends 0.
			long maxAgeMilliSecs = intent.getLongExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMilliSecs);// p is local variable - not to be confused w/ static field currentPlaylist
			// Cancellation is checked before p == null, so a cancelled load is reported as
			// CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
			if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (p == null) {
				// p is null for a stale, missing or unreadable file, or for a loader that failed.
				// The status extra tells these apart, and it is still LOADING after a failure.
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", status.name());
				playlistNotLoadedIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			} else {
				if (p != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only here, on a successful load, so a failed load
					// leaves the previous playlist in place.
					currentPlaylist = p;
					loadedIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			}
		} else if ("com.ixlevan.usanewyork.Radio98271.PlaylistManager.action.EXPAND".equals(action)) {
			// The id is taken from the current playlist before expanding, so error broadcasts can
			// name the playlist even when expansion yields null.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = currentPlaylist;
			String id = null;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				id = p.id;
			}
			// Each id defaults to 0 when missing, and getStringArray throws
			// Resources.NotFoundException for an invalid id, so callers must supply all four.
			int filesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test. If SAVE_AFTER_EXPANDING is true,
			// savePlaylist then rejects the null and reports ERROR_SAVING after a successful
			// expansion.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				// The error has already been broadcast here, and cancelled is true, so the later
				// checks send no second broadcast.
				p = null;// set p = null - don't start AudioService if cancelled
			} else if (p != null) {
				Resources resources = getResources();
				if (resources == null) {
					p = null;
				} else {
					expander = new Playlist.PlaylistExpander(p.id, p.name);
					if (expander == null) {
						p = null;
					} else {
						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						expander.title = p.title;
						expander.author = p.author;
						expander.description = p.description;
						expander.version = p.version;
						// The four arrays are handed to the expander together, and build() returns
						// the new Playlist that replaces currentPlaylist.
						p = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			// A cancelled expander takes precedence over a null result, so cancellation is
			// reported as CANCELLED_EXPANDING and not as ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (p == null && !cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			} else if (p != null) {
				// EXPANDED is stored before the broadcast. An optional save then overwrites it
				// with SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylist);
				if (p != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					expandedIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(p, filename);
				}
			}
		} else if ("com.ixlevan.usanewyork.Radio98271.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever currentPlaylist holds. If nothing was loaded, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.ixlevan.usanewyork.Radio98271.PlaylistManager.action.CANCEL".equals(action)) {
			/*
			 * The cancelled flag is set in onStartCommand(), before onHandleIntent() is called.
			 */
		}
	}

	/**
	 * Runs on the main thread, so it can run while the worker is inside onHandleIntent. super
	 * still queues the CANCEL intent, which onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Need separate intent to set cancelled flag (so can cancel while onHandleIntent() is running).
         */
		if (intent != null && "com.ixlevan.usanewyork.Radio98271.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels the loader unless the status is SAVING.
			stopSelf();// cancel any pending intents
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
