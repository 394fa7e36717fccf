/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager. The current playlist lives in a
 * static field, so an expand reads whatever an earlier load or setCurrentPlaylist stored, and a
 * save writes whatever is current. Each status change is also written to SharedPreferences, which
 * lets the static getStatus helpers answer from any context. A cancel request is acted on in
 * onStartCommand on the main thread, setting flags that the worker checks after loading or
 * expanding.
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

public class Radio98283_PlaylistManager extends IntentService {

  // Actions this IntentService can perform, e.g. ACTION_LOAD
  public static final String ACTION_LOAD = "com.ixlevan.usanewyork.Radio98283.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.ixlevan.usanewyork.Radio98283.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.ixlevan.usanewyork.Radio98283.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.ixlevan.usanewyork.Radio98283.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_ERROR = "com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.ERROR";

  // Intent parameters
  private static final String EXTRA_FILENAME = "com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.ixlevan.usanewyork.PlaylistManager.extra.STATUS";
  protected static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS";
  protected static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID";
  protected static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID";
  protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Kept static so the playlist outlives this service instance, which the system destroys once its
   * queue is empty; load and expand replace it, and save reads it.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcastError and the not-loaded broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistTask;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a cancel request and never reset, so every later load or expand handled by this
   * same instance reports as cancelled.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager localBroadcaster;

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Radio98283_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
    return intent;
  }

  /**
   * An {@link android.app.IntentService} subclass for handling asynchronous
   * task requests in a service on a separate handler thread.
   */
  public Radio98283_PlaylistManager() {
    super("Radio98283_PlaylistManager");
  }

  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the file is
   * fresh enough; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set, or, when
   * the loader fails or is cancelled without throwing, with the caller's LOADING status left in
   * place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
		playlistTask = new Playlist.PlaylistLoader();
		if (this.playlistTask != null) {
			try {
        // Taken before load so the time spent reading does not count toward the age. Example:
        // maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before start gives an age over
        // the limit, so STALE; a stamp after start gives a negative age, also STALE.
        long startDate = System.currentTimeMillis();
        this.playlistTask.load(this, filename);
        if (!this.playlistTask.isCancelled() && !this.playlistTask.hasFailed()) {
          long fileDate = this.playlistTask.timestamp;
          long ageMillis = startDate - fileDate;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            this.setStatus(PlaylistStatus.STALE);
					} else {
            playlist = this.playlistTask.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent stores it as current
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING plus an
	 * error broadcast; only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);
      this.playlistTask = new Playlist.PlaylistLoader(playlist);
      if (this.playlistTask == null) {
        return;
      }
      try {
        this.playlistTask.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent msg = new Intent();
    msg.setAction(BROADCAST_PLAYLIST_SAVED);
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    msg.putExtra(EXTRA_FILENAME, filename);
    localBroadcaster.sendBroadcast(msg);
  }

  /**
   * Sends the name of the current status, so callers set the final status before calling; the
   * filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent msg = new Intent();
    msg.setAction(BROADCAST_PLAYLIST_ERROR);
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    msg.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      msg.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcaster.sendBroadcast(msg);
  }

  /**
   * Persisting as well as keeping the field lets getStatus report it to other components; commit
   * writes synchronously on this worker thread.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    this.saveStatus("STATUS", status);
  }

  public static String getActionPrefix() {
    return "com.ixlevan.usanewyork.Radio98283.PlaylistManager.";
  }

  private void saveStatus(String key, PlaylistStatus status) {
    // The preferences file name is the action prefix without its trailing dot; getStatus derives
    // the same name, and the two must match for status reads to work.
    SharedPreferences pref = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString(key, status.name());
        edit.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was ever saved. The stored value outlives the service, so it
   * reports the last status set rather than proving a task is running; valueOf throws
   * IllegalArgumentException if the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    String statusKey = "STATUS";
    SharedPreferences pref = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (pref != null && pref.contains(statusKey)) {
      status = PlaylistStatus.valueOf(pref.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return Radio98283_PlaylistManager.loadedPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio98283_PlaylistManager.loadedPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Instantiate broadcaster
    localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending or running loader is cancelled unless a save is under way, so destroying the
    // service does not cut a save short; a pending or running expander is cancelled whatever the
    // status.
    if (this.status != PlaylistStatus.SAVING && this.playlistTask != null
        && (this.playlistTask.isPending() || this.playlistTask.isRunning())) {
      this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
      this.playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the limit is 86,400,000 ms; createLoadIntent passes 0 instead.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default is one day
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loading and wins over a loaded playlist, which is then
          // dropped without becoming current.
          if (this.cancelled || (this.playlistTask != null && this.playlistTask.isCancelled()) ||
              (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) { // Playlist was loaded
            if (playlist != null) {
              // Broadcast that playlist load completed
              final Intent msg = new Intent();
              msg.setAction(BROADCAST_PLAYLIST_LOADED);
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is stored before the message is passed on, so the id in the message
              // matches getCurrentPlaylist().
              Radio98283_PlaylistManager.setCurrentPlaylist(playlist);
              msg.putExtra(EXTRA_FILENAME, filename);
              msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcaster.sendBroadcast(msg);
            }
          } else { // Playlist was not loaded
            // Broadcast that playlist did not load
            final Intent msg = new Intent();
            msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
            // tell why nothing loaded.
            msg.putExtra(EXTRA_STATUS, this.status.name());
            msg.putExtra(EXTRA_FILENAME, filename);
            localBroadcaster.sendBroadcast(msg);
          }
        } else { // filename is null or empty string
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding builds on the current playlist, so a load or setCurrentPlaylist must come
        // first; with none, ERROR_EXPANDING is broadcast with no id.
        final Playlist sourcePlaylist = Radio98283_PlaylistManager.getCurrentPlaylist();
        if (sourcePlaylist != null) {
          final String playlistId = sourcePlaylist.id;
          // Each of the four ids must be supplied: the default 0 names no resource, and
          // getStringArray then throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off, but a null one with the flag set still saves and
          // ends in ERROR_SAVING, since savePlaylist rejects null names.
          final boolean saveAfterExpanding =
              !"".equals(saveFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            playlist = null;
          } else if (sourcePlaylist == null) {
            playlist = null;
          } else { // Have non-null, non-cancelled Playlist object
            Resources res = getResources();
            if (res == null) {
              playlist = null;
            } else { // Have valid Resources object
              // The expander is created with the source's id and name and, below, given its
              // description, artwork, author and genre before the four arrays are expanded and
              // built into the new playlist.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null) {
                final String[] locations = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] types = res.getStringArray(tracktypesResId);
                this.playlistExpander.description = sourcePlaylist.description;
                this.playlistExpander.artwork = sourcePlaylist.artwork;
                this.playlistExpander.author = sourcePlaylist.author;
                this.playlistExpander.genre = sourcePlaylist.genre;
                playlist = this.playlistExpander.expand(locations, titles, descriptions, types).build();
              } else { // this.playlistExpander is null
                playlist = null;
              }
            }
          }
          // A cancelled expander overrides any result: the playlist is dropped and
          // CANCELLED_EXPANDING is broadcast.
          if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
            if (playlist != null) { // Playlist was successfully expanded
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told with the source playlist, before the expanded one replaces it
              // as current.
              AudioService.onPlaylistExpanded(sourcePlaylist);
              if (playlist != null) {
                final Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // Once current, the expanded playlist is what a later ACTION_SAVE writes and a
                // later expand starts from.
                Radio98283_PlaylistManager.setCurrentPlaylist(playlist);
                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcaster.sendBroadcast(msg);
              }
              if (saveAfterExpanding) {
                savePlaylist(playlist, saveFile);
              }
            } else if (!this.cancelled) { // Playlist could not be expanded
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else { // this.playlistExpander was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = Radio98283_PlaylistManager.getCurrentPlaylist();
        final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, saveFile);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.playlistTask != null) {
          this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        }
        // stopSelf without a start id stops the service even with intents still queued, which
        // leads to onDestroy cancelling any live task.
        this.stopSelf();
      }
    }
    // The cancel intent is still queued, where onHandleIntent treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }
}
