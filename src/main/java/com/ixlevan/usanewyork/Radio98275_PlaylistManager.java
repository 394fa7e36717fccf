package com.ixlevan.usanewyork;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usanewyork.Playlist.PlaylistExpander;
import com.ixlevan.usanewyork.Playlist.PlaylistLoader;
import com.ixlevan.usanewyork.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends {@link IntentService}, which means that each asynchronous operation
 * requests the desired action with an Intent, which is added to a work queue
 * that is handled asynchronously on a separate worker thread.
 * 
 * <p/>Actions are added to the queue with a call to
 * {@link Context#startService(Intent)} using an appropriate {@link Intent}
 * as an argument.
 * 
 */
public class Radio98275_PlaylistManager extends IntentService {
	/**
	 * The Playlist we have currently loaded.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * The current state of any playlist loading/expanding/saving operation.
	 * 
	 * <p/>This state is also persisted in {@link SharedPreferences} with key =
	 * "STATUS".
	 * 
	 * @see PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The current {@link PlaylistLoader} (if any).
	 */
	private volatile PlaylistLoader loader = null;

	/**
	 * The current {@link PlaylistExpander}, if any.
	 */
	private volatile PlaylistExpander expander = null;

	/**
	 * The broadcast manager, used for the PlaylistManager to broadcast
	 * (asynchronous) messages back to consumers about playlist operations they
	 * have requested.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * True if we have received an "action.CANCEL" {@link Intent}.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Name of the {@link SharedPreferences} file holding the status.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usanewyork.Radio98275.PlaylistManager";

	/**
	 * Key under which the playlist result state is saved in
	 * {@link SharedPreferences}.
	 * 
	 * @see PlaylistStatus
	 */
	private static final String KEY_PLAYLIST_STATUS = "STATUS";

	/**
	 * Maximum playlist age used when a load request carries none.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;

	public Radio98275_PlaylistManager() {
		// The name passed to IntentService labels its worker thread, where requests are handled
		// one at a time in arrival order.
		super(Radio98275_PlaylistManager.class.getSimpleName());
	}

	/**
	 * This is static so the action constants below can be built from it during class
	 * initialisation. Receivers must match these exact strings.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usanewyork.Radio98275.PlaylistManager.";
	}

	/**
	 * An action for requesting the load of a playlist file.
	 * 
	 * <p/>Fires a {@link #BROADCAST_PLAYLIST_LOADED} when the playlist was
	 * loaded.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Additional parameter to a {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}
	 * or {@link #ACTION_SAVE} Intent call. Indicates the name of the playlist
	 * file.
	 */
	private static final String PARAM_FILENAME_CORE = "com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME";

	/**
	 * Additional parameter to a {@link #ACTION_LOAD} Intent call. The maximum
	 * age before a playlist is deemed too stale; zero or less disables the
	 * check.
	 */
	private static final String PARAM_MAX_AGE_MILLISECS = "com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Creates an {@link Intent} request to this service for loading the
	 * playlist file.
	 * 
	 * @param context
	 *            The Context for the created Intent object.
	 * @param filenameCore
	 *            The name of the playlist file.
	 * @return the load request, with the age check disabled
	 */
	static Intent createLoadIntent(Context context, final String filenameCore) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio98275_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME_CORE, filenameCore);
		// Zero disables the staleness check. An intent without this extra falls back to
		// DEFAULT_MAX_AGE_MILLISECS instead.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * An action for requesting expansion of the currently loaded (but "stub")
	 * playlist, kept in {@link #loadedPlaylist}.
	 * 
	 * <p/>Other parameters to {@link #ACTION_EXPAND} register items to expand
	 * the playlist with; a "save after expanding" boolean extra parameter can
	 * be added.
	 * 
	 * <p/>Fires a {@link #BROADCAST_PLAYLIST_EXPANDED}
	 * <code>Intent</code> broadcast when complete.
	 * 
	 * @see #PARAM_FILES_RES_ID
	 * @see #PARAM_TITLES_RES_ID
	 * @see #PARAM_DESCRIPTIONS_RES_ID
	 * @see #PARAM_TRACK_TYPES_RES_ID
	 * @see #PARAM_SAVE_AFTER_EXPANDING
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Additional parameter to a {@link #ACTION_EXPAND} Intent call.
	 * 
	 * <p/>The resource ID of a string array of audio files.
	 */
	private static final String PARAM_FILES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Additional parameter to a {@link #ACTION_EXPAND} Intent call.
	 * 
	 * <p/>The resource ID of a string array of audio item titles.
	 */
	private static final String PARAM_TITLES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Additional parameter to a {@link #ACTION_EXPAND} Intent call.
	 * 
	 * <p/>The resource ID of a string array of audio item descriptions.
	 */
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Additional parameter to a {@link #ACTION_EXPAND} Intent call.
	 * 
	 * <p/>The resource ID of a string array of audio track types.
	 */
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Additional parameter to a {@link #ACTION_EXPAND} Intent call.
	 * 
	 * <p/>Indicates that the expanded playlist should be saved under the
	 * filename given in {@link #PARAM_FILENAME_CORE}.
	 */
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * An action for requesting the save of the loaded playlist under the
	 * filename given in {@link #PARAM_FILENAME_CORE}.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * An action for requesting cancellation of any current playlist
	 * activities; it also stops the service.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * The root for actions which broadcast asynchronous notification of some
	 * sort related to playlist handling.
	 */
	private static final String BROADCAST_ACTION_ROOT = getActionPrefix() + "broadcast.";

	/**
	 * Broadcast notifying that the playlist has been loaded.
	 * 
	 * <p/>Carries {@link #PARAM_FILENAME_CORE} and {@link #PARAM_PLAYLIST_ID}.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_ROOT + "PLAYLIST_LOADED";

	/**
	 * Broadcast notifying that the playlist which was called to load was
	 * <i>not</i> loaded.
	 * 
	 * <p/>Carries {@link #PARAM_PLAYLIST_STATUS} and
	 * {@link #PARAM_FILENAME_CORE}.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_ROOT + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast notifying that the playlist has been expanded.
	 * 
	 * <p/>Carries {@link #PARAM_PLAYLIST_ID}.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_ROOT + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast notifying that the playlist has been saved.
	 * 
	 * <p/>Carries {@link #PARAM_FILENAME_CORE}.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_ROOT + "PLAYLIST_SAVED";

	/**
	 * Broadcast notifying that a playlist operation failed or was cancelled.
	 * 
	 * <p/>Carries the current {@link #status} as {@link #PARAM_PLAYLIST_STATUS},
	 * and the filename and playlist ID where known.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_ROOT + "ERROR";

	/**
	 * Extra holding the {@link Playlist#id}.
	 */
	private static final String PARAM_PLAYLIST_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra holding the name of the current {@link PlaylistStatus}.
	 */
	private static final String PARAM_PLAYLIST_STATUS = "com.ixlevan.usanewyork.PlaylistManager.extra.STATUS";

	/**
	 * Gets the {@link PlaylistStatus} last stored in the Preferences file for
	 * the app.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		// A missing preferences file or key leaves the result at UNKNOWN.
		if (prefs != null && prefs.contains( KEY_PLAYLIST_STATUS )) {
			String statusString = prefs.getString( KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name() );
			// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf( statusString );
		}

		return status;
	}

	/**
	 * Reads the {@link PlaylistStatus} last stored in the Preferences file for
	 * the app; returns <code>true</code> if it is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		// This reads the persisted value, not the status field, so any component can call it even
		// when this service is not running.
		PlaylistStatus storedStatus = getStatus( context );
		return ( ( storedStatus == PlaylistStatus.LOADING ) || ( storedStatus == PlaylistStatus.EXPANDING ) );
	}

	/**
	 * Reads the {@link PlaylistStatus} last stored in the Preferences file for
	 * the app; returns <code>true</code> if it is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus storedStatus = getStatus( context );
		return ( ( storedStatus == PlaylistStatus.SAVING ) || ( storedStatus == PlaylistStatus.EXPANDING ) );
	}

	/**
	 * Reads the {@link PlaylistStatus} last stored in the Preferences file for
	 * the app; returns <code>true</code> if it is EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus storedStatus = getStatus( context );
		return ( storedStatus == PlaylistStatus.EXPANDING );
	}

	/**
	 * Handles a load, expand or save request on the worker thread and
	 * broadcasts the result.
	 * 
	 * @param intent
	 *            The <code>Intent</code> calling this service, containing all
	 *            information needed to satisfy request. The <code>PARAM_*</code>
	 *            constants provide descriptions of the values needed for each
	 *            operation.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		// A null intent is ignored, and no broadcast is sent.
		if (intent != null) {
			final String action = intent.getAction();

			/**
			 * Loading a playlist.
			 */
			if ( ACTION_LOAD.equals( action )) {
				// LOADING is persisted before any work starts, so isLoadingOrExpanding reports it
				// to other components while the load runs.
				setStatus( PlaylistStatus.LOADING );
				final String filenameCore = intent.getStringExtra( PARAM_FILENAME_CORE );
				// Without the extra the limit is 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(
						PARAM_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS
					);

				Playlist loadedPlaylist = null;
				// A null or empty filename fails at once. For a null name the error broadcast
				// carries no filename.
				if (filenameCore == null || filenameCore.equals( "" )) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filenameCore, null );
				}
				else {
					loadedPlaylist = loadPlaylist( filenameCore, maxAgeMillisecs );
					// This is checked after the load returns, because onStartCommand may flag
					// cancellation from the main thread meanwhile. A cancelled load is never made
					// the loaded playlist, even if it completed. Since && binds tighter than ||,
					// each null check guards its own isCancelled call.
					if (cancelled || loader != null && loader.isCancelled() || expander != null &&
						expander.isCancelled()) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filenameCore, null );
					}
					else
						if (loadedPlaylist != null) {
							// a broadcast if we have a loaded playlist
							broadcastPlaylistLoaded( loadedPlaylist, filenameCore );
						}
						else {
							// This is reached on STALE, NOT_FOUND or ERROR_LOADING, and the status
							// set in loadPlaylist travels in the broadcast.
							broadcastPlaylistNotLoaded( loadedPlaylist, filenameCore );
						}
				}
			}
			/**
			 * Expanding a playlist.
			 */
			else
				if ( ACTION_EXPAND.equals( action )) {
					setStatus( PlaylistStatus.EXPANDING );

					// First, confirm we have a loaded "stub" playlist and the
					// resources it needs to be filled with.
					final Playlist loadedPlaylist = getCurrentPlaylist();
					// Expansion needs a stub from an earlier load. Without one, the error carries
					// neither a filename nor an ID.
					if (loadedPlaylist == null) {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, null );
						return;
					}
					String loadedPlaylistId = loadedPlaylist.id;
					Playlist expandedPlaylist = null;

					// All four resource IDs are required. 0 is never a valid resource ID, so
					// getStringArray throws Resources.NotFoundException for any one left out.
					final int filesResId = intent.getIntExtra( PARAM_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( PARAM_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra(
							PARAM_DESCRIPTIONS_RES_ID,
							0
						);
					final int trackTypesResId = intent.getIntExtra(
							PARAM_TRACK_TYPES_RES_ID,
							0
						);

					final String expandedPlaylistFilenameCore = intent.getStringExtra(
							PARAM_FILENAME_CORE
						);

					// An empty filename turns saving off. A null one does not, and savePlaylist
					// then ends in ERROR_SAVING.
					final boolean saveExpandedPlaylist = !""
							.equals( expandedPlaylistFilenameCore ) ? intent
									.getBooleanExtra( PARAM_SAVE_AFTER_EXPANDING, false ) : false;
					// Only the service-wide flag is checked here; expander cancellation is checked
					// after expansion.
					if (cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, loadedPlaylist.id );
					}
					else {
						if (loadedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is kept in a field so onStartCommand and onDestroy
								// can cancel it from the main thread.
								expander = new PlaylistExpander(
										loadedPlaylist.id,
										loadedPlaylist.name
									);

								if (expander != null) {
									// Get all our string array resources
									final String[] files = resources.getStringArray( filesResId );
									final String[] titles = resources.getStringArray( titlesResId );
									final String[] descriptions = resources.getStringArray(
											descriptionsResId
										);
									final String[] trackTypes = resources
											.getStringArray( trackTypesResId );

									// Set expander's other basic parameters
									expander.description = loadedPlaylist.description;
									expander.category = loadedPlaylist.category;
									expander.genre = loadedPlaylist.genre;
									expander.artwork = loadedPlaylist.artwork;

									// Now, expand.
									expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes )
											.build();
								}
							}
						}
					}

					// Cancellation wins even when expand returned a playlist, and that result is
					// then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, loadedPlaylistId );
					}
					else
						if (expandedPlaylist != null) {
							// EXPANDED is set before the broadcast. If a save follows, it is
							// replaced by SAVING and then by SAVED or ERROR_SAVING.
							setStatus( PlaylistStatus.EXPANDED );
							AudioService.onPlaylistExpanded( loadedPlaylist );

							// a broadcast if we have expanded a new playlist
							broadcastPlaylistExpanded( expandedPlaylist );

							// if we should save this expanded version
							if (saveExpandedPlaylist) {
								// The save runs after the expanded broadcast, so consumers hear
								// EXPANDED first and a separate SAVED or ERROR broadcast later.
								savePlaylist( expandedPlaylist, expandedPlaylistFilenameCore );
							}
						}
						else if (!cancelled) {
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, loadedPlaylistId );
						}
				} // if expanding
				else
					if ( ACTION_SAVE.equals( action )) {
						setStatus( PlaylistStatus.SAVING );

						final String filenameCore = intent.getStringExtra( PARAM_FILENAME_CORE );

						final Playlist loadedPlaylist = getCurrentPlaylist();
						// With no loaded playlist this reports ERROR_SAVING.
						savePlaylist( loadedPlaylist, filenameCore );
					} // if saving
					else if (ACTION_CANCEL.equals( action )) {
						// cancelling is handled in onStartCommand
					} // if cancelling...
		}
	}

	/**
	 * Loads the Playlist object from a <code>filenameCore</code>, checking
	 * whether the age of the playlist object is within
	 * <code>maxAgeMillisecs</code>.
	 * 
	 * @param filenameCore
	 *            the name of the playlist file
	 * @param maxAgeMillisecs
	 *            the maximum age; zero or less disables the check
	 * @return the loaded playlist, or <code>null</code> if it was stale or
	 *         could not be loaded
	 * 
	 * @see PlaylistLoader
	 */
	private Playlist loadPlaylist(
		final String filenameCore,
		final long maxAgeMillisecs )
	{
		// The loader is stored in the field before loading, so a CANCEL arriving meanwhile can
		// mark this loader.
		loader = new PlaylistLoader();
		Playlist result = null;

		// if we have a legit reader, load the stuff
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				final long loadTimestamp = System.currentTimeMillis();
				loader.load( this, filenameCore );

				// if successfully loaded
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					// For example, loading at 90,000,000 with a file stamp of 10,000,000 gives
					// 80,000,000 ms, which is within the 86,400,000 default. A negative age means
					// the stamp is later than now.
					final long millisecsOld = loadTimestamp - ( loader.timestamp) ;
					if ( maxAgeMillisecs > 0 && ( millisecsOld < 0 ||
						millisecsOld > maxAgeMillisecs )) {
						// too old, or dated in the future
						setStatus( PlaylistStatus.STALE );
					}
					else {
						// A stale or failed load never builds a Playlist, so result stays null.
						result = loader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// Only fresh loads reach AudioService.
						AudioService.onPlaylistLoaded( result );
					}
				}
			}
			catch (final FileNotFoundException e) {
				// This catch must stay before the IOException catch. FileNotFoundException is its
				// subclass, and placing it after would not compile.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return result;
	}

	/**
	 * Saves the given playlist as a file to disk and broadcasts the result.
	 * 
	 * @param playlistToSave
	 *            The playlist object to be saved as a file.
	 * @param filenameCore
	 *            A file name to use when saving the playlist.
	 */
	private void savePlaylist( final Playlist playlistToSave, final String filenameCore ) {
		// A null playlist, or a null or empty filename, fails without touching the disk.
		if (playlistToSave == null || filenameCore == null || "".equals( filenameCore )) {
			// This is an error of usage
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filenameCore, null );
		}
		else {
			setStatus( PlaylistStatus.SAVING );
			// This replaces the loader field; onDestroy leaves this loader running while status is
			// SAVING.
			loader = new PlaylistLoader( playlistToSave );
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save( this, filenameCore );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filenameCore );
					// The early return means the error path below runs only after an IOException.
					return;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}

			// exit down here if trouble with anything...
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filenameCore, null );
		}
	}

	/**
	 * Sets the current {@link #status} and persists it.
	 * 
	 * @param status
	 *            the new status
	 */
	private void setStatus( final PlaylistStatus status ) {
		// The field feeds broadcast extras, and the persisted copy feeds the static is* queries.
		this.status = status;
		saveStatusToPrefs( KEY_PLAYLIST_STATUS, status );
	}

	/**
	 * Records the last {@link PlaylistStatus} for this service.
	 * 
	 * @param key
	 *            the preference key
	 * @param status
	 *            the status to record
	 */
	private void saveStatusToPrefs( final String key, final PlaylistStatus status ) {
		final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if (prefs != null) {

			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( key, status.name() );
				// commit() writes synchronously on this worker thread, so getStatus sees the
				// new status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an {@link Intent} action - {@link #BROADCAST_ERROR} - that
	 * indicates a problem with the last initiated playlist action, with the
	 * current {@link #status}.
	 * 
	 * @param filenameCore
	 *            the core filename at issue
	 * @param playlistId
	 *            the ID of the playlist at issue.
	 */
	private void broadcastError( final String filenameCore, final String playlistId ) {
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Status is read at send time, so callers must call setStatus before broadcastError.
		intent.putExtra( PARAM_PLAYLIST_STATUS, status.name() );
		if (filenameCore != null) {
			intent.putExtra( PARAM_FILENAME_CORE, filenameCore );
		}
		if (playlistId != null) {
			intent.putExtra( PARAM_PLAYLIST_ID, playlistId );
		}
		// broadcastManager is set in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Makes the given {@link Playlist} the loaded one and broadcasts an
	 * {@link Intent} action - {@link #BROADCAST_PLAYLIST_LOADED} - with its ID.
	 * 
	 * @param playlist
	 *            The {@link Playlist} object.
	 * @param filename
	 *            the name of the loaded file
	 */
	private void broadcastPlaylistLoaded( final Playlist playlist, final String filename ) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction( BROADCAST_PLAYLIST_LOADED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );

			// The playlist is set before sending, so a receiver calling getCurrentPlaylist sees
			// this one.
			setCurrentPlaylist( playlist );
			intent.putExtra( PARAM_FILENAME_CORE, filename );
			intent.putExtra( PARAM_PLAYLIST_ID, playlist.id );

			broadcastManager.sendBroadcast( intent );
		}
	}

	/**
	 * Makes the given {@link Playlist} the loaded one and broadcasts an
	 * {@link Intent} action - {@link #BROADCAST_PLAYLIST_EXPANDED} - with its
	 * ID.
	 * 
	 * @param playlist
	 *            The just expanded {@link Playlist} object.
	 */
	private void broadcastPlaylistExpanded( final Playlist playlist ) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );

			// This replaces the stub, so a later EXPAND or SAVE works on the expanded playlist.
			setCurrentPlaylist( playlist );
			intent.putExtra( PARAM_PLAYLIST_ID, playlist.id );

			broadcastManager.sendBroadcast( intent );
		}
	}

	/**
	 * Broadcasts an {@link Intent} action - {@link #BROADCAST_PLAYLIST_NOT_LOADED}
	 * - with the current status and the requested filename.
	 * 
	 * @param loadedPlaylist
	 *            the most recently loaded {@link Playlist}
	 *            object if any
	 * @param filename
	 *            the filename which was requested to load
	 */
	private void broadcastPlaylistNotLoaded( final Playlist loadedPlaylist, final String filename ) {
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// The status left by loadPlaylist tells receivers why nothing was loaded.
		intent.putExtra( PARAM_PLAYLIST_STATUS, status.name() );
		intent.putExtra( PARAM_FILENAME_CORE, filename );

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Broadcasts an {@link Intent} action - {@link #BROADCAST_PLAYLIST_SAVED} -
	 * notifying users that the Playlist has been saved.
	 * 
	 * @param filename
	 *            the name of the saved file.
	 */
	private void broadcastPlaylistSaved( final String filename ) {
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( PARAM_FILENAME_CORE, filename );

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Getter the {@link Playlist} object currently regarded as loaded.
	 * 
	 * @return The {@link Playlist} object, or <code>null</code> if none.
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, so it outlives a single service instance and is shared with callers
		// in the same process.
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlistIn) {
		loadedPlaylist = playlistIn;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// This must run before any broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		// This runs on the main thread as each intent arrives, before it is queued. So CANCEL
		// takes effect while the worker is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals( action )) {

				// Stop any ongoing load, save or expansion, then the service
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Cancels any loader or expander still at work when the service is
	 * destroyed; a save in progress is left to finish.
	 */
	@Override
	public void onDestroy() {
		// Only the loader is spared during SAVING; an expander that is still running is cancelled
		// either way.
		if (status != PlaylistStatus.SAVING) {
			// Stop the loader
			if (loader != null && ( loader.isRunning() || loader.isPending() )) {
				loader.state = LoaderState.CANCELLED;
			}
		}

		// Stop the expander
		if (expander != null && ( expander.isRunning() || expander.isPending() )) {
			expander.cancel();
		}

		super.onDestroy();
	}

}
