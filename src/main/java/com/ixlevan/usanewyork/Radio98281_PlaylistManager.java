/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request sets a PlaylistStatus that is
 * kept in a field and also written to private SharedPreferences, so other components can poll it
 * through the static getStatus helpers. The resulting playlist lives in a static field: load and
 * expand replace it, save writes it to a file, and expand can go straight on to a save. Cancel
 * intents are handled in onStartCommand on the main thread, which flags the running loader or
 * expander. onHandleIntent checks those flags after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio98281_PlaylistManager extends IntentService
	{
	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread; broadcastError also copies it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;

	// Sends the result broadcasts of this service.
	private LocalBroadcastManager broadcastManager;

	// Intent Actions
	private static final String ACTION_LOAD = "com.ixlevan.usanewyork.Radio98281.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ixlevan.usanewyork.Radio98281.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ixlevan.usanewyork.Radio98281.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ixlevan.usanewyork.Radio98281.PlaylistManager.action.CANCEL";

	// Intent Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load yields no playlist, with EXTRA_STATUS giving the reason, such as STALE or
	 * NOT_FOUND.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.ERROR";

	// Intent Extras
	private static final String EXTRA_FILENAME = "com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlevan.usanewyork.PlaylistManager.extra.STATUS";
	/**
	 * The four resource-id extras are read with a default of 0 when the expand intent omits them.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the staleness check; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Preferences
	private static final String STATUS = "STATUS";
	/**
	 * Names the SharedPreferences file; saveStatus and getStatus must open the same name so the
	 * status written on the worker thread can be read elsewhere.
	 */
	private static final String PACKAGE_PREFIX = "com.ixlevan.usanewyork.Radio98281.PlaylistManager";
	private static final String PACKAGE_PREFIX_WITH_DOT = "com.ixlevan.usanewyork.Radio98281.PlaylistManager.";

	/**
	 * Static so the playlist outlives the service. Load and expand replace it and save reads it;
	 * callers share it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Set on the main thread by onStartCommand and read by the worker. Nothing here resets it, so
	 * once a cancel arrives every later load or expand in this instance reports a cancelled
	 * status.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Replaced by every load and save, so a cancel reaches only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;




	/**
	 * Creates a Playlist Loader Intent for Radio98281_PlaylistManager.
	 *
	 * @return a loader Intent that ignores the age of the saved playlist.
	 */
	static Intent createLoadIntent( Context context, String filename )
		{
		Intent returnValue = null;

		//Create the Playlist Loading Intent.
		returnValue = new Intent( Radio98281_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Radio98281_PlaylistManager.class );
		returnValue.putExtra( Radio98281_PlaylistManager.EXTRA_FILENAME,
				filename );
		//A maximum age of 0 means the playlist is never treated as stale.
		returnValue.putExtra( Radio98281_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L );

		return returnValue;
		}

	/**
	 * Returns a playlist only when the file's stored timestamp is within maxAgeMillis of the start
	 * of the load. Otherwise it returns null and leaves a status that explains why. Example: with
	 * a max age of 86400000 and a timestamp two days old, age is 172800000, which is over the
	 * limit, so the status becomes STALE and null comes back.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
		{
		Playlist returnValue = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
			{
			try
				{
				// Taken before load so the time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load( this, filename );

				long age = 0;
				// The status is left unchanged here, so a failed load without an exception still
				// reports LOADING as set by onHandleIntent. A cancel is picked up by the caller's
				// own check.
				if ( loader.isCancelled() || loader.hasFailed() )
					{
					//Well, we tried. ;-(

					}
				else
					{
					age = now - loader.timestamp;
					// A timestamp later than now gives a negative age, which counts as stale
					// unless the check is turned off.
					if ( ( maxAgeMillis <= 0 )
							|| ( age >= 0 && age <= maxAgeMillis ) )
						{
						returnValue = loader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService hears about the new playlist before onHandleIntent stores
						// it in loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded( returnValue );
						}
					else
						{
						setStatus( PlaylistStatus.STALE );
						}
					}
				}
			catch ( FileNotFoundException e )
				{
				// Must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus( PlaylistStatus.NOT_FOUND );
				}
			catch ( IOException e )
				{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}

		return returnValue;
		}

	/**
	 * A static method to return the current status of Playlist Manager via the Preferences
	 * Manager.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
		{
		// UNKNOWN is returned when no status has been stored yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences( Radio98281_PlaylistManager.PACKAGE_PREFIX,
				Context.MODE_PRIVATE );
		if ( prefs != null )
			{
			if ( prefs.contains( Radio98281_PlaylistManager.STATUS ) )
				{
				String statusName = prefs.getString( Radio98281_PlaylistManager.STATUS,
						PlaylistStatus.UNKNOWN.name() );
				returnValue = PlaylistStatus.valueOf( statusName );
				}
			}

		return returnValue;
		}

	/**
	 * Every action and broadcast name in this class starts with this prefix, so receivers can
	 * match on it.
	 */
	public static String getActionPrefix()
		{
		return PACKAGE_PREFIX_WITH_DOT;
		}


	/**
	 * Replaces the shared playlist that a later SAVE writes out or EXPAND builds on.
	 */
	static void setCurrentPlaylist( Playlist playlist )
		{
		Radio98281_PlaylistManager.loadedPlaylist = playlist;
		}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast. An IOException during the write ends the same way; only
	 * a completed save reports SAVED.
	 */
	private void savePlaylist( Playlist playlist, String filename )
		{
		boolean saved = false;

		if ( playlist != null && filename != null && !"".equals( filename ) )
			{
			try
				{
				setStatus( PlaylistStatus.SAVING );
				// Stored in the shared loader field while status is SAVING; onDestroy checks that
				// status and does not cancel this loader.
				loader = new Playlist.PlaylistLoader( playlist );
				if ( loader == null )
					{
					return;
					}
				loader.save( this, filename );
				saved = true;
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
				}
			catch ( IOException e )
				{
				e.printStackTrace();
				}
			}
		if ( !saved )
			{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			}
		}

	/**
	 * Updates the field and the stored preference together, so the in-process status and what
	 * getStatus reports stay in step.
	 */
	private void setStatus( PlaylistStatus status )
		{
		//Store the new status in the member variable.
		this.status = status;

		//Now, store the status in a preference for communication with other activities.
		saveStatus( Radio98281_PlaylistManager.STATUS, status );
		}

	private void broadcastPlaylistSaved( String filename )
		{
		Intent intent = new Intent();
		intent.setAction( Radio98281_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( Radio98281_PlaylistManager.EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
		}

	private void saveStatus( String key, PlaylistStatus status )
		{
		SharedPreferences prefs = getSharedPreferences( Radio98281_PlaylistManager.PACKAGE_PREFIX,
				Context.MODE_PRIVATE );
		if ( prefs != null )
			{
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null )
				{
				ed.putString( key, status.name() );
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// a broadcast sees the status that preceded it.
				ed.commit();
				}
			}
		}

	/**
	 * Reads the status field, so each caller runs setStatus first to put the right reason into the
	 * broadcast. A null filename or id is left out of the intent.
	 */
	private void broadcastError( String filename, String playlistId )
		{
		Intent intent = new Intent();
		intent.setAction( Radio98281_PlaylistManager.BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( Radio98281_PlaylistManager.EXTRA_STATUS, status.name() );
		if ( filename != null )
			{
			intent.putExtra( Radio98281_PlaylistManager.EXTRA_FILENAME, filename );
			}
		if ( playlistId != null )
			{
			intent.putExtra( Radio98281_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
			}
		broadcastManager.sendBroadcast( intent );
		}

	//Static accessors
	static Playlist getCurrentPlaylist()
		{
		return loadedPlaylist;
		}

	static boolean isExpanding( ContextWrapper contextWrapper )
		{
		return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
		}

	/**
	 * These read the stored status rather than the field, so any component can call them without
	 * reaching the service instance.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
		{
		PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
		{
		PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

	public Radio98281_PlaylistManager()
		{
		// The name is given to the IntentService worker thread.
		super( "Radio98281_PlaylistManager" );

		status = PlaylistStatus.UNKNOWN;
		}

	@Override
	public void onCreate()
		{
		super.onCreate();

		// Created here, so the broadcast helpers work for every intent, since onHandleIntent only
		// runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance( this );
		}

	@Override
	public void onDestroy()
		{
		// Unfinished loads and expansions are cancelled when the service is destroyed, but a save
		// loader is left alone while status is SAVING.
		if ( status != PlaylistStatus.SAVING
				&& loader != null
				&& ( loader.isRunning() || loader.isPending() ) )
			{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		if ( expander != null
				&& ( expander.isRunning() || expander.isPending() ) )
			{
			expander.cancel();
			}

		super.onDestroy();
		}

	@Override
	protected void onHandleIntent( Intent intent )
		{
		if ( intent != null )
			{
			final String action = intent.getAction();
			if ( Radio98281_PlaylistManager.ACTION_LOAD.equals( action ) )
				{
				Playlist playlist = null;

				// LOADING is stored before the filename is checked, so pollers see activity as
				// soon as the request starts.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( Radio98281_PlaylistManager.EXTRA_FILENAME );
				//Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				if ( filename == null || "".equals( filename ) )
					{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
					}

				playlist = loadPlaylist( filename, maxAgeMillisecs );

				// Checked after the load, so a cancel that arrived mid-load wins even when a
				// playlist was built.
				if ( cancelled
						|| ( loader != null && loader.isCancelled() )
						|| ( expander != null && expander.isCancelled() ) )
					{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
					}

				if ( playlist != null )
					{
					if ( playlist != null )
						{
						Intent returnIntent = new Intent();
						returnIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						returnIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Stored before broadcasting, so receivers calling getCurrentPlaylist see
						// the new playlist.
						Radio98281_PlaylistManager.loadedPlaylist = playlist;
						returnIntent.putExtra( EXTRA_FILENAME, filename );
						returnIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( returnIntent );
						}
					}
				else
					{
					Intent returnIntent = new Intent();
					returnIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					returnIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The reason can be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader failed without throwing.
					returnIntent.putExtra( EXTRA_STATUS, status.name() );
					returnIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( returnIntent );
					}
				}
			else if ( Radio98281_PlaylistManager.ACTION_EXPAND.equals( action ) )
				{
				Playlist playlist = null;

				setStatus( PlaylistStatus.EXPANDING );
				// Read once, so a concurrent setCurrentPlaylist cannot swap the playlist during
				// expansion.
				final Playlist oldPlaylist = loadedPlaylist;
				if ( oldPlaylist == null )
					{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
					}
				final String oldPlaylistId = oldPlaylist.id;


				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Only an empty filename turns off the save. A null one passes this test: with the
				// save extra set, savePlaylist(playlist, null) then ends in ERROR_SAVING and an
				// error broadcast after the expansion was already reported.
				final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( Radio98281_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );



				// Checked before the string arrays are read, so a cancel that arrived earlier
				// avoids the resource work.
				if ( cancelled )
					{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, oldPlaylistId );
					return;
					}
				else
					{
					Resources resources = this.getResources();

					if ( resources != null )
						{
						// The expander keeps the old id and name and copies the old description,
						// category, author and artwork. Only the track data comes from the four
						// resource arrays.
						expander = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.name );

						if ( expander != null )
							{

							String[] fileTokens = resources.getStringArray( filesResId );
							String[] titleTokens = resources.getStringArray( titlesResId );
							String[] descriptionTokens = resources.getStringArray( descriptionsResId );
							String[] trackTypeTokens = resources.getStringArray( trackTypesResId );

							expander.description = oldPlaylist.description;
							expander.category = oldPlaylist.category;
							expander.author = oldPlaylist.author;
							expander.artwork = oldPlaylist.artwork;

							playlist = expander.expand( fileTokens,
									titleTokens,
									descriptionTokens,
									trackTypeTokens )
									.build();
							}
						}
					}


				// A cancel during expand discards any playlist that was built, and the shared
				// playlist stays the old one.
				if ( expander != null && expander.isCancelled() )
					{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, oldPlaylistId );
					return;
					}

				if ( playlist != null )
					{
					setStatus( PlaylistStatus.EXPANDED );
					// AudioService receives the old playlist before loadedPlaylist is replaced
					// just below.
					AudioService.onPlaylistExpanded( oldPlaylist );
					if ( playlist != null )
						{
						Intent returnIntent = new Intent();
						returnIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						returnIntent.addCategory( Intent.CATEGORY_DEFAULT );
						Radio98281_PlaylistManager.loadedPlaylist = playlist;
						returnIntent.putExtra( EXTRA_PLAYLIST_ID,
								playlist.id );
						broadcastManager.sendBroadcast( returnIntent );
						}
					}
				else
					{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, oldPlaylistId );
					return;
					}

				// Runs only after a successful expansion; a save failure then sends its own error
				// broadcast after the expanded broadcast.
				if ( saveAfterExpanding )
					{
					savePlaylist( playlist, filename );
					}
				}
			else if ( Radio98281_PlaylistManager.ACTION_SAVE.equals( action ) )
				{
				// savePlaylist sets SAVING again, so this early set only makes the status visible
				// before the filename is read.
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( Radio98281_PlaylistManager.EXTRA_FILENAME );

				// Saves whatever the shared playlist holds at this moment, including one set
				// through setCurrentPlaylist.
				savePlaylist( loadedPlaylist, filename );
				}
			else if ( Radio98281_PlaylistManager.ACTION_CANCEL.equals( action ) )
				{
				//Cancelling is handled in onStartCommand().
				}
			}
		}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a request already
	 * running on the worker. The cancel intent is still passed to super and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
		{
		if ( intent != null )
			{
			final String action = intent.getAction();
			if ( Radio98281_PlaylistManager.ACTION_CANCEL.equals( action ) )
				{
				cancelled = true;
				if ( loader != null )
					{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				if ( expander != null )
					{
					expander.cancel();
					}
				// Asks the service to stop after the cancel flags are set.
				stopSelf();
				}
			}

		return super.onStartCommand( intent, flags, startId );
		}


	}
