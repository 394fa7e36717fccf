/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a cached
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Requests pass playlists through the
 * static currentPlaylist: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so a LOAD or
 * setCurrentPlaylist call must come first. Each step records a PlaylistStatus in a field and in
 * private shared preferences, and results go out as local broadcasts. CANCEL is caught in
 * onStartCommand on the main thread and flags the running loader or expander.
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

/**
 * {@link IntentService} that loads, expands and saves playlists on its worker
 * thread and reports the results through local broadcasts.
 */

public class Radio98278_PlaylistManager extends IntentService {
	/**
	 * Replaced by every load and save. It is volatile so the main-thread code in onStartCommand
	 * and onDestroy sees the instance the worker thread last created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Written only through setStatus. The error and PLAYLIST_NOT_LOADED broadcasts send its name,
	 * and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by CANCEL and not cleared anywhere in this class, so later LOAD and EXPAND requests
	 * handled by the same instance also take their cancelled paths.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist stays available after the service instance is destroyed, which
	 * IntentService does once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Radio98278_PlaylistManager() {
		super("Radio98278_PlaylistManager");
	}

	//=================================================================================================
	// =======	Playlist Manager Requests
	//=================================================================================================

	public static String getActionPrefix() {
		// Actions and broadcasts use this prefix, but extra keys use
		// "com.ixlevan.usanewyork.PlaylistManager." without Radio98278, so extra keys cannot be built
		// from it.
		return "com.ixlevan.usanewyork.Radio98278.PlaylistManager.";
	}

	/**
	 * Package-level access for other components, which look up the playlist whose id arrived in a
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//------------------------------------------------------------------------------
	//	Playlist Manager Request: LOAD from file
	//	The request ignores the age of the cached file.

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent that targets this service class, so only this service receives the
		// request.
		Intent intent = new Intent("com.ixlevan.usanewyork.Radio98278.PlaylistManager.action.LOAD", null, context, Radio98278_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
		// Zero turns off the staleness test in loadPlaylist, which only applies when maxAge is
		// greater than 0.
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	//=================================================================================================
	// =======	Initialization
	//=================================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once here and used by every broadcast helper, since onHandleIntent only runs
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because the worker thread processes one intent at a time, so a queued
			// CANCEL would only run after the current load or expand had finished.
			if ("com.ixlevan.usanewyork.Radio98278.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellable actions are Loading and Expanding
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander !=null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even if other requests are queued,
				// and onDestroy then cancels any loader or expander still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent later ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	//=================================================================================================
	// =======	Handle Request Intents
	//=================================================================================================
	/**
	 * This method is invoked on the worker thread with a request to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.ixlevan.usanewyork.Radio98278.PlaylistManager.action.LOAD".equals(action)) {
			//----------------
			//	LOAD
			//----------------
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
			// If the extra is missing, the default is 86400000 ms, which is 24 hours;
			// createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist = null;
			// A null or empty filename is reported as ERROR_LOADING; for null, broadcastError adds
			// no filename extra.
			if ((filename != null) && (!"".equals(filename))) {
				playlist = loadPlaylist(filename, maxAge);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after loadPlaylist returns, so a cancel during loading discards any playlist
			// read. A cancelled expander still held from an earlier EXPAND also leads here.
			if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sendBroadcast so receivers that call getCurrentPlaylist find
					// the new playlist.
					currentPlaylist = playlist;

					// The playlist itself is kept in currentPlaylist; only its id is broadcast
					broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// Playlist is null: stale, not found or not readable
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
			// still LOADING when the loader failed without throwing.
			broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);

		}

		//----------------------------
		//	EXPAND
		//----------------------------
		else if ("com.ixlevan.usanewyork.Radio98278.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist fromPlaylist = currentPlaylist;
			Playlist toPlaylist = null;
			String transactionId = null; // for matching the request to async response

			if (fromPlaylist != null) {
				// The source playlist id is echoed in the broadcasts of this request, so callers
				// can match each response to its request.
				transactionId = fromPlaylist.id;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				// Each resource id defaults to 0 when its extra is absent.
				filesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
				}
				else if (fromPlaylist != null) {
					// The lists of files, titles, descriptions and track types come from array resources
					Resources res = this.getResources();
					if (res != null) {
						// A new expander for each request, kept in the field so a CANCEL on the
						// main thread can reach it while expand runs.
						expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
						if (expander != null) {
							String[] filesList = res.getStringArray(filesResId);
							String[] titlesList = res.getStringArray(titlesResId);
							String[] descriptionsList = res.getStringArray(descriptionsResId);
							String[] trackTypesList = res.getStringArray(trackTypesResId);

							// Runs synchronously on the worker thread; cancellation is only
							// noticed after it returns.
							toPlaylist = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					// A cancelled expander is reported as cancelled, not as an error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
				}
				else if (toPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets fromPlaylist, before currentPlaylist is switched to
					// toPlaylist below.
					AudioService.onPlaylistExpanded(fromPlaylist);

					if (toPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = toPlaylist;

						broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", toPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving happens after the EXPANDED broadcast, so the status goes from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(toPlaylist, filename);
					}
				}
				else if (!cancelled) {
					// error: expand returned null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, transactionId);
				}
			}
			else {
				// no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// There is neither a filename nor a playlist id to report.
				broadcastError(null, null);
			}
		}

		//----------------------------
		//	SAVE
		//----------------------------
		else if ("com.ixlevan.usanewyork.Radio98278.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Uses whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}

		//----------------------------
		// CANCEL (handled in onStartCommand)
		//----------------------------
		else if ("com.ixlevan.usanewyork.Radio98278.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

	// Status checks based on the status saved in the shared preferences

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the status from preferences, so any component can check it without binding to the
		// service; the last written value persists even after the service stops.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	// ---------------------------------------
	// Status stored in the shared preferences
	// ---------------------------------------
	static PlaylistStatus getStatus(ContextWrapper context) {
		// A missing key yields UNKNOWN. valueOf throws IllegalArgumentException for a stored name
		// that is not a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences("com.ixlevan.usanewyork.Radio98278.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				String statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds this service's broadcasts; the preference feeds getStatus in other
		// components.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus newValue) {
		String keyName = key;
		SharedPreferences sharedPref = getSharedPreferences("com.ixlevan.usanewyork.Radio98278.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(keyName, newValue.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it. Blocking is acceptable because setStatus runs on the worker thread.
				editor.commit();
			}
		}
	}

	//----------------------------------------
	// Load Playlist from File
	//----------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		// The new loader replaces the field, so a CANCEL or onDestroy acts on this load.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Compare the file date against the maxAge
				long topTimeStamp = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null without changing the status, which stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;

				}
				// For example, with maxAge 86400000 and a file written 25 hours ago, the age is
				// 90000000, which exceeds the limit, so the result is STALE. A negative age,
				// meaning a timestamp in the future, is also treated as stale.
				long cachedFileAgeInMillis = topTimeStamp - loader.timestamp;

				if ((maxAgeInMilliseconds > 0) && ((cachedFileAgeInMillis < 0) || (cachedFileAgeInMillis > maxAgeInMilliseconds))) {
					playlist = null;
					setStatus(PlaylistStatus.STALE);

				}
				else {
					// The playlist is only built after the age check passes, and AudioService is
					// told after the status becomes FRESH.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				// This catch must come before IOException, of which FileNotFoundException is a
				// subclass, so a missing file is reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	//=================================================================================================
	// =======	Save the Playlist to the local device storage
	//=================================================================================================
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wrapping the playlist replaces the field; onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		// Reached for a null playlist, a null or empty filename, or a save that threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is not cancelled, so a write can finish during shutdown, while an
		// unfinished load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The status extra carries the status at the time of sending; the filename and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent only after loader.save returns without an exception and the status is SAVED.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
