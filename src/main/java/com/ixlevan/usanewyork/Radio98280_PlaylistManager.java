/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts. Every step records its progress with setStatus, which writes both a
 * volatile field and a shared preference, so the static helpers such as getStatus can query it
 * from other components. A load reads a saved file through a PlaylistLoader and publishes the
 * result in the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus
 * four string-array resources, may save it, and so depends on an earlier load or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, which sets
 * flags on the active loader or expander that the worker checks after each step.
 */
package com.ixlevan.usanewyork;

import static com.ixlevan.usanewyork.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio98280_PlaylistManager extends IntentService {
	// Actions received by the PlaylistManager.
	static final private String PM_ACTION_EXPAND = "com.ixlevan.usanewyork.Radio98280.PlaylistManager.action.EXPAND";	
	static final private String PM_ACTION_LOAD = "com.ixlevan.usanewyork.Radio98280.PlaylistManager.action.LOAD";		
	static final private String PM_ACTION_SAVE = "com.ixlevan.usanewyork.Radio98280.PlaylistManager.action.SAVE";		
	static final private String PM_ACTION_CANCEL = "com.ixlevan.usanewyork.Radio98280.PlaylistManager.action.CANCEL";		

	
	// Broadcasts sent by the PlaylistManager.
	static final private String PMB_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";		
	/**
	 * Built from getActionPrefix so that receivers can build the same action strings by calling
	 * it.
	 */
	static final private String PMB_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";		
	static final private String PMB_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";		
	static final private String PMB_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";		
	static final private String PMB_ERROR = getActionPrefix() + "broadcast.ERROR";		
	
	// Extras sent to the PlaylistManager to specify the playlist file to load or save. 
	static final private String EX_FILENAME = "com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME";		
	// Extra sent to the PlaylistManager to specify whether to save the expanded playlist.
	static final private String EX_SAVE_AFTER_EXPANDING = "com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	// Extras sent to the PlaylistManager to specify the IDs of the 
	// string array resources to use when expanding a playlist. 
	static final private String EX_FILES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID";		
	static final private String EX_TITLES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID";			
	static final private String EX_TRACK_TYPES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	static final private String EX_DESCRIPTIONS_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Extra sent with load actions giving the maximum age of a saved playlist; 0 disables the check. 
	static final private String EX_MAX_AGE_MILLISECS = "com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	// Extra sent with broadcasts that identifies the playlist concerned.
	static final private String EX_PLAYLIST_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID";	
	// Extra sent with errorBroadcast to transmit more information about the error. 
	static final private String EX_STATUS_CODE = "com.ixlevan.usanewyork.PlaylistManager.extra.STATUS";	
	
	// Shared preferences file in which the status is stored.
	static final private String PREFS_NAME = "com.ixlevan.usanewyork.Radio98280.PlaylistManager";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000; the maximum age used when a load intent carries no
	 * EX_MAX_AGE_MILLISECS extra.
	 */
	static final private long DAY_MILLISECS = 86400000L;
	
	// These members are accessed from both the main thread and the worker thread.
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and every save; onStartCommand and onDestroy reach the running loader
	 * through this field to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Sends local broadcasts about the manager's progress.
	private LocalBroadcastManager broadcastManager;
	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return "com.ixlevan.usanewyork.Radio98280.PlaylistManager.";
	}
	
	public Radio98280_PlaylistManager() {
		super("Radio98280_PlaylistManager");
	}
	
	/**
	 * Reads the value persisted by setStatus and returns UNKNOWN when none was ever written;
	 * valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {		
		PlaylistStatus statusToReturn = UNKNOWN;
		    
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);	
		if (prefs != null && prefs.contains("STATUS"))
			statusToReturn = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));

		return statusToReturn;		
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These predicates read the persisted status, so they reflect the last setStatus call even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == LOADING || status == EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == SAVING || status == EXPANDING);
	}
	
	/**
	 * Builds an explicit intent to pass to startService; unlike an intent without the extra, which
	 * falls back to one day, the 0 here disables the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PM_ACTION_LOAD, null, context, Radio98280_PlaylistManager.class);
		// Add an extra with the specified filename.
		intent.putExtra(EX_FILENAME, filename);
		// A maximum age of 0 loads the saved playlist regardless of its age.
		intent.putExtra(EX_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, so the load, expand and save
	 * branches never overlap with each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {    	
    	String action;
    	String filename;
    	boolean saveAfterExpanding;
		int filesResourceId;
		int titlesResourceId;
		int trackTypesResourceId;	
		int descriptionsResourceId;

    	if (intent != null) {
    		action = intent.getAction();
    		if (PM_ACTION_LOAD.equals(action)) {
    			// Set before the filename is checked so that isLoadingOrExpanding turns true as
    			// soon as the request starts.
    			setStatus(LOADING);
    			filename = intent.getStringExtra(EX_FILENAME);
    			long maxAgeMillisecs = intent.getLongExtra(EX_MAX_AGE_MILLISECS, DAY_MILLISECS);

    			// A null or empty filename fails at once; broadcastError then leaves out a null
    			// filename extra.
    			if (filename == null || "".equals(filename)) {
    				setStatus(ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    			else {
	    			Playlist p = loadPlaylist(filename, maxAgeMillisecs);
	    			
	    			// Checked after loadPlaylist returns, because a cancel can arrive while the
	    			// file is read; any cancel flag wins even over a loaded playlist.
	    			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
	    					(playlistExpander != null && playlistExpander.isCancelled())) {
	    				setStatus(CANCELLED_LOADING);   
	    				broadcastError(filename, null);
	    			}
	    			else if (p != null) {
		    			if (p != null) {
		    				// Broadcast an intent object that reports that a fresh playlist has been loaded.
		    				Intent broadcastIntent = new Intent();
		            
		    				broadcastIntent.setAction(PMB_PLAYLIST_LOADED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				
		    				// Publish the playlist so activities can display its contents. 
			    			currentPlaylist = p;
		    				broadcastIntent.putExtra(EX_FILENAME, filename);
		    				broadcastIntent.putExtra(EX_PLAYLIST_ID, p.id);	
			    			broadcastManager.sendBroadcast(broadcastIntent);
		    			}
	    			}
	    			else {
	    				// Broadcast an intent object that reports that a playlist was not loaded.
	            
	    				Intent broadcastIntent = new Intent();
	    				// The status extra is whatever loadPlaylist left behind, e.g. STALE for an
	    				// old file or NOT_FOUND for a missing one.
	    				broadcastIntent.setAction(PMB_PLAYLIST_NOT_LOADED);            
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcastIntent.putExtra(EX_STATUS_CODE, status.name());
	    				broadcastIntent.putExtra(EX_FILENAME, filename);	    				
		    			broadcastManager.sendBroadcast(broadcastIntent); 
	    			}
    			}
    		}
    		else if (PM_ACTION_EXPAND.equals(action)) {
    			setStatus(EXPANDING);
    			Playlist p = null;
    			
    			// Taken once into a local, so that a concurrent setCurrentPlaylist cannot switch
    			// the source in mid-expansion.
    			Playlist p0 = currentPlaylist;
    			if (p0 != null) {
	    			String playlistId = p0.id;
	    			
	    			// Missing ids default to 0, which is never a valid resource id, so callers
	    			// must supply all four arrays.
	    			filesResourceId = intent.getIntExtra(EX_FILES_RES_ID, 0);
	    			titlesResourceId = intent.getIntExtra(EX_TITLES_RES_ID, 0);
	    			descriptionsResourceId = intent.getIntExtra(EX_DESCRIPTIONS_RES_ID, 0);
	    			trackTypesResourceId = intent.getIntExtra(EX_TRACK_TYPES_RES_ID, 0);
	    			filename = intent.getStringExtra(EX_FILENAME);
	        		// An empty filename turns saving off; a null filename still honours the extra,
	        		// but savePlaylist then rejects it with ERROR_SAVING.
	        		if ("".equals(filename))
	        			saveAfterExpanding = false;
	        		else
	        			saveAfterExpanding = intent.getBooleanExtra(EX_SAVE_AFTER_EXPANDING, false);
	
	    			if (cancelled) {
	       				setStatus(CANCELLED_EXPANDING);   
	       				broadcastError(null, p0.id);
	       				p = null;
	    			}
	    			else if (p0 != null) {
	    				Resources resources = getResources();
	    				if (resources != null) {
	            
			    			// Stored in the field before expand runs, so a cancel in
			    			// onStartCommand can reach it; the id and name go to the constructor,
			    			// and the other metadata is copied from p0.
			    			playlistExpander = new Playlist.PlaylistExpander(p0.id, p0.name);
			    			if (playlistExpander != null) {
			                	final String[] FILES = resources.getStringArray(filesResourceId);
				    			final String[] TITLES = resources.getStringArray(titlesResourceId);
				    			final String[] DESCRIPTIONS = resources.getStringArray(descriptionsResourceId);
				    			final String[] TRACK_TYPES = resources.getStringArray(trackTypesResourceId);
				    			playlistExpander.author = p0.author;
				    			playlistExpander.genre = p0.genre;
				    			playlistExpander.description = p0.description;
				        		p = playlistExpander.expand(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
				        	}
				    		
	    				}
	    			}
	    			
	    			// The expander's own cancel flag is checked first, so a cancelled expansion is
	    			// reported even if it returned a playlist.
	    			if (playlistExpander != null && playlistExpander.isCancelled()) {
	    				setStatus(CANCELLED_EXPANDING);   
	    				broadcastError(null, playlistId);
	    			}
	    			else if (p != null) {
	    				setStatus(EXPANDED);   
	    				// AudioService is told about the source playlist p0, not the expanded p.
	    				AudioService.onPlaylistExpanded(p0);
		    			if (p != null) {
		    				// Broadcast an intent object that reports that the playlist has been expanded.
		    				Intent broadcastIntent = new Intent();
		            
		    				broadcastIntent.setAction(PMB_PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				
		    				// Publish the expanded playlist so activities can display its contents. 
			    			currentPlaylist = p;
		    				broadcastIntent.putExtra(EX_PLAYLIST_ID, p.id);	
			    			broadcastManager.sendBroadcast(broadcastIntent); 	    			
		    			}
		    			// Runs on the same worker thread after the broadcast, so PLAYLIST_SAVED
		    			// always follows PLAYLIST_EXPANDED.
		    			if (saveAfterExpanding)
		    				savePlaylist(p, filename);
	    			}
	    			else if (!cancelled) { 				
	    				setStatus(ERROR_EXPANDING);  
	    				broadcastError(null, playlistId);
	    			}
    			}
    			else {
    				// No playlist has been loaded, so the error carries neither a filename nor a
    				// playlist id.
    				setStatus(ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
	 
    		}
    		else if (PM_ACTION_SAVE.equals(action)) {
    			setStatus(SAVING);
    			// Saves whatever the last load or expand published, and savePlaylist reports a
    			// null playlist as ERROR_SAVING.
    			savePlaylist(currentPlaylist, intent.getStringExtra(EX_FILENAME));
    		}
    		else if (PM_ACTION_CANCEL.equals(action)) {
    			// Cancel requests are handled in onStartCommand.
    		}
    	}	
	}
	
	/**
	 * Runs on the main thread when each intent arrives, before it is queued, so a cancel takes
	 * effect at once instead of waiting behind running work; the cancel intent still reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (PM_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();	
				
				// Stops the service; onDestroy then cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so that a save in progress can
		// finish.
		if (status != SAVING) {
			if (playlistLoader != null && 
				(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && 
				(playlistExpander.isRunning() || playlistExpander.isPending()))
				playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * The status extra lets receivers tell the kinds of failure apart; the filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(PMB_ERROR);            
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EX_STATUS_CODE, status.name());
		
		if (filename != null)
			i.putExtra(EX_FILENAME, filename);	  
		if (playlistId != null)
			i.putExtra(EX_PLAYLIST_ID, playlistId);	    			
			
		broadcastManager.sendBroadcast(i); 
	}
	
	/**
	 * Returns null unless a fresh playlist was read. With maxAgeMillisecs = 86,400,000 and a file
	 * stamped 90,000,000 ms ago, the age is over the limit, so the status becomes STALE. A stamp
	 * in the future gives a negative age and is stale too, while 0 skips the age check. A
	 * cancelled or failed loader returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A positive maxAgeMillisecs rejects saved playlists older than that age.
		Playlist p = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {	
			try {
				// Taken before load, so the time spent reading the file is not counted in the age.
				long timeStamp1 = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long timeStamp2 = timeStamp1 - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && 
						(timeStamp2 < 0 || timeStamp2 > maxAgeMillisecs)) {
						setStatus(STALE);
					}
					else {
						p = playlistLoader.createPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(NOT_FOUND);
			} 
			catch (IOException e) {
				setStatus(ERROR_LOADING);
				e.printStackTrace();
			}	
		}
		
		return p;

	}
	
	/**
	 * Wraps p in a new loader, which also replaces playlistLoader, so a cancel or onDestroy in the
	 * meantime acts on the saver. A null playlist, or a null or empty filename, is reported as
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			   
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);	
					setStatus(SAVED); 
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					setStatus(ERROR_SAVING);
					e.printStackTrace();
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field serves this instance, and the preference serves getStatus callers on other
	 * threads or components.
	 */
	private void setStatus(PlaylistStatus s) {
		// Save the status in a member variable and in shared preferences 
		// where getStatus can read it.
		this.status = s;
		saveStatus("STATUS", s);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		// commit writes synchronously, so the status is stored before setStatus returns and
		// another component calling getStatus sees it.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString(key, value.name());
		    	editor.commit();
		    }
		}
	}
	
	/**
	 * Sent only after save has returned without an IOException.
	 */
	private void broadcastPlaylistSaved(String filename) {		
		Intent i = new Intent();
		i.setAction(PMB_PLAYLIST_SAVED);        	
		i.addCategory(Intent.CATEGORY_DEFAULT);        
		i.putExtra(EX_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
}
