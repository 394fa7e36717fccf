/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in the status
 * field and in private preferences, so the static query methods can read progress from any
 * Context. The loaded or expanded playlist is kept in the static currentPlaylist, which SAVE
 * writes out and EXPAND builds on, so EXPAND needs an earlier LOAD or setCurrentPlaylist call.
 * CANCEL is handled in onStartCommand on the main thread while requests run on the worker thread,
 * so the loader, expander and cancelled flag are volatile.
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

public class Radio98270_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by all instances and outlives a destroyed service for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the last value given to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Sends a max age of 0, which makes loadPlaylist skip the staleness test, so a saved playlist
	 * of any age is accepted.
	 */
	static Intent createLoadIntent (Context context, String fileName) {
		Intent intent = new Intent("com.ixlevan.usanewyork.Radio98270.PlaylistManager.action.LOAD", null, context, Radio98270_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Radio98270_PlaylistManager () {
		super("Radio98270_PlaylistManager");
	}

	/**
	 * Returns the built playlist, or null when the loader is cancelled or fails, or the file is
	 * stale, missing or unreadable; the last three cases set a matching status, while a loader
	 * failure leaves the status unchanged.
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (this.loader != null) {
			try {

				// Taken before load, so time spent reading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return playlist;
				}

				// A saved playlist older than maxAgeMillis, or dated in the future, is stale.
				long age;
				// With maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
				// which exceeds the limit, so the playlist is STALE; a limit of 0 or less turns
				// the test off.
				if (((maxAgeMillis > 0L) && (((age = now - this.loader.timestamp) < 0L) || (age > maxAgeMillis)))) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = this.loader.createPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent makes this playlist current.
				AudioService.onPlaylistLoaded(playlist);

            }
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
                e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all end at ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(fileName);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;

			}
			catch (IOException e) {
										e.printStackTrace();

			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * Always carries the current status name, plus whichever of file name and playlist id is
	 * non-null, so receivers read the cause from STATUS.
	 */
	private void broadcastError (String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null) {

			broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved (String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Every change is also written to preferences, so the static getStatus checks see it from
	 * other components.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		this.status = newStatus;
		this.saveStatus("STATUS", newStatus);
	}

	private void saveStatus (String key, PlaylistStatus value) {
		// commit writes synchronously, so the new status is stored before the request goes on and
		// getStatus callers elsewhere see it.
		SharedPreferences preferences = this.getSharedPreferences("com.ixlevan.usanewyork.Radio98270.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}

		}
	}
	static Playlist getCurrentPlaylist () {
		return Radio98270_PlaylistManager.currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper wrapper) {
		SharedPreferences preferences;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		if ((preferences = wrapper.getSharedPreferences("com.ixlevan.usanewyork.Radio98270.PlaylistManager", Context.MODE_PRIVATE)) != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	static void setCurrentPlaylist (Playlist playlist) {
		Radio98270_PlaylistManager.currentPlaylist = playlist;
	}
	static boolean isExpanding (ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus current;
		return (((current = getStatus(context)) == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus current;
		return (((current = getStatus(context)) == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING));
	}
	public static String getActionPrefix () {
		return "com.ixlevan.usanewyork.Radio98270.PlaylistManager.";
	}
	public void onCreate () {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * An active loader is marked CANCELLED unless the status is SAVING, so a save in progress is
	 * not flagged; a pending or running expander is cancelled in every case.
	 */
	public void onDestroy () {
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}

		}

		super.onDestroy();
	}
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			String action =  intent.getAction();
			if ("com.ixlevan.usanewyork.Radio98270.PlaylistManager.action.LOAD".equals(action)) {
				// Stored before any work, so isLoadingOrExpanding reports true while the file is
				// read.
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
				// A missing extra means 86,400,000 ms, one day; createLoadIntent always sends 0
				// instead.
				long maxAgeMillis = intent.getLongExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {

					Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// Cancellation outranks the result: a CANCEL that arrives during loading
					// discards even a built playlist and reports CANCELLED_LOADING.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null && playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory("android.intent.category.DEFAULT");
							this.setCurrentPlaylist(playlist);
							loaded.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
							loaded.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.localBroadcastManager.sendBroadcast(loaded);
						} else {
							// STATUS tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader reported failure.
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory("android.intent.category.DEFAULT");
							notLoaded.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS", this.status.name());
							notLoaded.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", fileName);
							this.localBroadcastManager.sendBroadcast(notLoaded);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
                    }
				} else {

						// Without a file name there is nothing to read, so this is reported as
						// ERROR_LOADING and not NOT_FOUND.
						this.setStatus(PlaylistStatus.ERROR_LOADING);
						this.broadcastError(fileName, null);
                }
			} else if ("com.ixlevan.usanewyork.Radio98270.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist current;
				// Without a current playlist the request fails with an error broadcast that has no
				// playlist id.
				if ((current = Radio98270_PlaylistManager.currentPlaylist) != null) {
					String playlistId = current.id;
					// Each id names a string array resource; the four arrays are passed to the
					// expander together.
					int filesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing file name still passes this test, and
					// savePlaylist then answers with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expanded = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);

					} else {
						if (current != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(current.id, current.name);
								if (this.expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Metadata the constructor does not take is copied from the
									// current playlist so the expanded one keeps it.
									this.expander.description = current.description;
									this.expander.author = current.author;
									this.expander.category = current.category;
									this.expander.artwork = current.artwork;
										expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();

								}
							}
						}
					}
					// A cancelled expander outranks any playlist it built.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);

					} else {
						if (expanded != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion; the
							// expanded one becomes current only in the lines below.
							AudioService.onPlaylistExpanded(current);
							if (expanded != null) {
								Intent expandedBroadcast = new Intent();
								expandedBroadcast.setAction("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedBroadcast.addCategory("android.intent.category.DEFAULT");
								this.setCurrentPlaylist(expanded);
								expandedBroadcast.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								this.localBroadcastManager.sendBroadcast(expandedBroadcast);
							}
							// Saving comes after the broadcast, so listeners get PLAYLIST_EXPANDED
							// before any PLAYLIST_SAVED or save error.
							if (saveAfterExpanding) {
							this.savePlaylist(expanded, fileName);

						}
						} else if (!this.cancelled) {
							// A null result with the cancelled flag set already reported
							// CANCELLED_EXPANDING above, so only a failure without cancellation
							// lands here.
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
                            return;
						}

					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);

				}
			} else if ("com.ixlevan.usanewyork.Radio98270.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Radio98270_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME"));

			}
			else
				"com.ixlevan.usanewyork.Radio98270.PlaylistManager.action.CANCEL".equals(action);
			return;
		}
	}
	/**
	 * CANCEL is acted on here, before the intent is queued for the worker, so it can reach a
	 * request already running in onHandleIntent; the intent is still passed on to the superclass
	 * afterwards.
	 */
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.ixlevan.usanewyork.Radio98270.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
