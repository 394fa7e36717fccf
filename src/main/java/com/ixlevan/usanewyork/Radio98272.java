/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks the download and player state of each
 * track. The playlist is built straight from resource arrays, or, when it is expandable, it comes
 * from Radio98272_PlaylistManager. That manager loads, expands and saves the list in the
 * background and answers with local broadcasts that PlaylistManagerReceiver handles. Button
 * clicks, list taps and context-menu choices become intents or calls to the two services, and
 * AudioServiceReceiver turns the service's state, position and now-playing broadcasts back into
 * the control bar. onStart binds and registers everything and onStop undoes it. Track metadata is
 * fetched through dialog 3 and shown in dialog 2, and the fetched values survive recreation
 * through the saved instance state.
 */
package com.ixlevan.usanewyork;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio list screen for one radio playlist. It keeps a local Playlist, binds to AudioService for
 * playback and to AudioCacheService for cached files, and listens for local broadcasts from both
 * services and from Radio98272_PlaylistManager. Local and service playlists are compared with
 * isSameAs(). Most controls act on the service only while the two match.
 */
public class Radio98272 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
  private static boolean enabled = true;
  private static NavigationHelper featureChecker = new NavigationHelper();
  private LocalBroadcastManager localBroadcastManager;
  /**
   * -1 means the station id has not been looked up yet. onCreate fills it from
   * AppInfo.getStationId, and it is passed to AppInfo.getStationName whenever share text comes out
   * empty.
   */
  int titleFallbackId = -1;
  /**
   * Request code of a sound-setting request that waits on a permission prompt: 1 ringtone, 2
   * notification, 3 alarm. It is -1 when nothing is pending and is reset to -1 on every cancel,
   * denial or completion.
   */
  private int pendingRequestCode = -1;
  /**
   * Track index that the pending sound-setting request applies to, paired with pendingRequestCode;
   * -1 when nothing is pending.
   */
  private int pendingRequestType = -1;
  private PlayerType playerPreference = PlayerType.STREAM;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, kept only while refreshNeeded holds. Expanding its action view serves as
   * the busy indicator during playlist expansion.
   */
  private MenuItem refreshItem;
  /**
   * Local playlist. onServiceConnected can replace it with the service's own instance when the two
   * match, and from then on index and state changes made here are shared with the service.
   */
  private Playlist playlist;
  private CacheHandle loadingCallback;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private boolean retainingInstance;
  private int textColor = -536870913;
  private int toolbarColor;
  private int tintColor = -536870913;
  /**
   * True when the playlist is expandable, so the refresh item stays in the options menu. It is
   * saved across recreation.
   */
  private boolean refreshNeeded;
  /**
   * Records a request to show the refresh busy indicator that was made before the menu item
   * existed; onCreateOptionsMenu acts on it once the item is created.
   */
  private boolean progressWhenReady;
  /**
   * True only on a fresh launch that did not come from the notification. The first track then
   * starts as soon as both the service and the playlist are ready, whichever arrives last.
   */
  private boolean autoPlayPending;
  /**
   * Track index from the AutoPlayTrack intent extra, or -1 when it is absent. When it is set, it
   * takes priority over autoPlayPending.
   */
  private int autoPlayTrack = -1;
  private boolean playlistExpandable;
  private boolean serviceBound = false;
  /**
   * Blocks a second bindService call while a bind is still in flight. onStop clears it together
   * with serviceBound.
   */
  private boolean bindRequested = false;
  boolean showingTrackInfo;
  /**
   * Scroll offset of the track info dialog. It is saved only while the dialog is showing and is
   * reapplied after the description text is laid out.
   */
  int trackInfoScrollY;
  private View trackInfoView;
  String statusText;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Track whose info is being fetched. It is parcelled into the saved state, so the fetch can be
   * restarted through dialog 3 after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Compared with a live stream's URI in isNewPage: stream info is requested only for a URI that
   * differs from this value.
   */
  volatile String lastPageHtml;
  /**
   * These four flags decide both which context-menu entries onCreateTrackContextMenu adds and
   * whether picking one in onContextItemSelected does anything.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private boolean timeVisible = false;
  /**
   * Built when the activity object is created on the main thread, so runnables posted from
   * metadata callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * A single Toast is reused, so quickly toggling shuffle or repeat replaces the visible text
   * instead of queuing several toasts.
   */
  private Toast toast = null;
  private CacheSyncTask cacheSyncTask;
  private int screenRotation = -1;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
      // Runs once the bind from onStart or playTrack completes; only from here can the UI read the
      // service state.
      Radio98272.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Radio98272.this.serviceBound = true;
      Radio98272.this.updatePlaybackUi();
      if (Radio98272.this.audioService != null && Radio98272.this.isPlaylistActive()
        && Radio98272.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
        && Radio98272.this.blinker != null) {
        Radio98272.this.blinker.start();
      }

      // Reconciles the two playlists. When the service already holds a matching list, its instance
      // replaces the local one so both share the current index and state. When the service list is
      // null or empty, the local list is handed over instead. A non-empty service list that
      // belongs to another playlist is left untouched.
      if (Radio98272.this.playlist != null && Radio98272.this.audioService != null) {
        final Playlist servicePlaylist = Radio98272.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Radio98272.this.playlist.isSameAs(servicePlaylist)) {
            Radio98272.this.playlist = servicePlaylist;
            Radio98272.this.audioService.playerType = 3;
            Radio98272.this.audioService.setAutoStart(false);
            final PlaylistAdapter adapter = (PlaylistAdapter) Radio98272.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Radio98272.this.audioService.setPlaylist(Radio98272.this.playlist);
          Radio98272.this.audioService.playerType = 3;
          Radio98272.this.audioService.setAutoStart(false);
        }

        // isCurrent is computed after the reconcile above, so it is true whenever the service list
        // was empty or matched.
        final boolean isCurrent = Radio98272.this.playlist.isSameAs(Radio98272.this.audioService.getPlaylist());
        // An explicit track starts only when the service is stopped, or paused on a different list
        // (&& binds before ||). Either way the request is consumed here, so a later reconnect
        // cannot replay it, and the return skips the generic autoplay below.
        if (Radio98272.this.autoPlayTrack >= 0) {
          if (Radio98272.this.audioService.isStopped() || Radio98272.this.audioService.isPaused() && !isCurrent) {
            Radio98272.this.playTrack(Radio98272.this.autoPlayTrack);
          }
          Radio98272.this.autoPlayTrack = -1;
          Radio98272.this.autoPlayPending = false;
          return;
        }

        // Generic autoplay starts track 0 under the same conditions, and then the request is
        // cleared.
        if (Radio98272.this.autoPlayPending) {
          if (Radio98272.this.audioService.isStopped() || Radio98272.this.audioService.isPaused() && !isCurrent) {
            Radio98272.this.playTrack(0);
          }
          Radio98272.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      Radio98272.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
      // The cache file switch and merge happen before CacheSyncTask is created, so the task reads
      // cache entries only after both calls return.
      Radio98272.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Radio98272.this.cacheBound = true;
      Radio98272.this.audioCacheService.switchToFile("audio_cache.dat");
      Radio98272.this.audioCacheService.mergeAndDelete("Radio98272_cache.dat");
      Radio98272.this.cacheSyncTask = new CacheSyncTask(Radio98272.this);
      Radio98272.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      Radio98272.this.cacheBound = false;
      // loadingCallback is dropped with the binding so nothing keeps pointing into a disconnected
      // cache service.
      Radio98272.this.loadingCallback = null;
    }
  };

  // Toggles the visibility of the elapsed time while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick flips timeVisible, so the time alternates between visible and invisible. Callers
      // that stop the blinker set VISIBLE themselves, because stopping can leave it hidden.
      if (Radio98272.this.currentTimeView != null) {
        if (Radio98272.this.timeVisible) {
          Radio98272.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Radio98272.this.currentTimeView.setVisibility(View.INVISIBLE);
        }

        Radio98272.this.timeVisible = !Radio98272.this.timeVisible;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Reads the service position once per tick and posts itself again 1000 ms later only while
      // the service is playing, so the loop ends on its own after a pause or stop. A position of
      // -1 is shown as 0:00.
      if (Radio98272.this.audioService != null) {
        if (Radio98272.this.seekBar != null) {
          final int position = Radio98272.this.audioService.getPosition();
          if (position != -1) {
            Radio98272.this.seekBar.setProgress(position);
            Radio98272.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Radio98272.this.seekBar.setProgress(position);
            Radio98272.this.setCurrentTimeText("0:00");
          }

          if (Radio98272.this.audioService.isPlaying()) {
            Radio98272.this.seekBar.postDelayed(Radio98272.this.progressUpdater, 1000L);
          }
          return;
        }

        // Without a seek bar only the time text changes, and the next tick is posted through the
        // time view instead.
        final int position = Radio98272.this.audioService.getPosition();
        if (position != -1) {
          Radio98272.this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          Radio98272.this.setCurrentTimeText("0:00");
        }

        if (Radio98272.this.audioService.isPlaying()) {
          Radio98272.this.currentTimeView.postDelayed(Radio98272.this.progressUpdater, 1000L);
        }
      }
    }
  };

  private SharedPreferences getAudioPreferences() {
    // Shuffle and repeat choices are stored here under PLAYLIST_MODE and REPEAT_MODE.
    return this.getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", MODE_PRIVATE);
  }

  /**
   * statusText is stored before the view is touched, so it is saved in onSaveInstanceState and
   * compared against no_track even when the view is absent. The view is looked up once and cached
   * until trackTitleView is cleared.
   */
  private void setTrackTitle(final String statusText) {
    this.statusText = statusText;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(statusText);
    }

  }

  /**
   * Looks up and caches the elapsed-time view the same way; if the layout has no such view, the
   * text is simply dropped.
   */
  private void setCurrentTimeText(final String period) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(period);
    }

  }

  /**
   * True only when a service is connected and its playlist isSameAs the local one. This check
   * gates most service-facing UI updates and every broadcast handled by AudioServiceReceiver.
   */
  private boolean isPlaylistActive() {
    final boolean result;
    if (this.audioService != null && this.playlist != null &&
      this.playlist.isSameAs(this.audioService.getPlaylist())) {
      result = true;
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Sets the local current index first, then needs an adapter item at that index; without one
   * nothing is sent. The local list is pushed to the service before the PLAY intent, so the
   * service plays from this screen's list even if it held another.
   */
  private void playTrack(final int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    final AudioItem item;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    } else {
      item = null;
    }

    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);
      // startService keeps the service running apart from the binding, and TRACK_INDEX tells it
      // which track to play.
      final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
      this.startService(intent);
      // Clearing the cached title view makes updatePlaybackUi look it up again and write the
      // service's now-playing text for the new track.
      this.trackTitleView = null;
      // If the service is not bound yet, it is bound with the same intent and onServiceConnected
      // refreshes the UI. Otherwise the refresh happens at once.
      if (!this.serviceBound) {
        this.bindRequested = true;
        this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
      } else {
        this.updatePlaybackUi();
      }
    }
  }

  /**
   * Does nothing unless the service is playing this screen's list. The title is rewritten only
   * when trackTitleView is null, which playTrack and onStop arrange. While playing, it also starts
   * the one-second progress loop.
   */
  private void updatePlaybackUi() {
    if (this.audioService != null && this.isPlaylistActive()) {
      if (this.audioService.hasCurrentTrack()) {
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int position = this.audioService.getPosition();
        if (position != -1) {
          this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          this.setCurrentTimeText("0:00");
        }

        if (this.audioService.isPlaying() && this.currentTimeView != null) {
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setCurrentTimeText("0:00");
      }

      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

  }

  /**
   * playVisible is true only while this screen's list is playing: play is then hidden and pause
   * shown. Example: isPlaying is true but the service plays another list, so playVisible is false
   * and the play button shows.
   */
  private void updatePlayPauseButtons(final boolean isPlaying) {
    final boolean playVisible = isPlaying && this.isPlaylistActive();
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (playVisible) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (playVisible) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Reads listIndex, defaulting to 0, from the activity's private preferences (getPreferences(0)
   * is MODE_PRIVATE). refreshList calls this after every playlist change.
   */
  private void restoreListPosition() {
    final SharedPreferences preferences = this.getPreferences(0);
    if (preferences != null) {
      final int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

  }

  /**
   * RecyclerView.NO_POSITION, for example with an empty list or no fully visible row, is stored as
   * 0. The playlist's state and current track are saved alongside when a playlist exists.
   */
  private void saveListPosition() {
    if (this.layoutManager != null) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      final SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          // commit() writes synchronously, so the position is stored before onPause returns.
          editor.commit();
        }
      }
    }

  }

  /**
   * Order of sources: stored PLAYLIST_MODE, then the local playlist, then the service, then
   * SEQUENTIAL. valueOf throws IllegalArgumentException on text that is not a ShuffleMode name, so
   * only setShuffleMode should write that key.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    final String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
    if (savedMode != null) {
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Places a playlist built from the folder and mode settings in the manager's static slot, then
   * asks the manager to expand it using the four resource arrays and save the result to
   * Radio98272_playlist.json. The busy indicator starts now. PLAYLIST_EXPANDED later replaces
   * this.playlist and hides the indicator.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.ixlevan.usanewyork.Radio98272.PlaylistManager.action.EXPAND", (Uri) null,
      this.getApplicationContext(), Radio98272_PlaylistManager.class);
    final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.folder = "Radio98272/radio_playlist_2";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = this.getPlaylistMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.id = this.getClass().getName();
    Radio98272_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98272_track_files);
    intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98272_track_titles);
    intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98272_track_descriptions);
    intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98272_track_types);

    intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98272_playlist.json");
    intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    this.startService(intent);
    this.showRefreshAction();
  }

  /**
   * The local list is published through the manager's static slot before SAVE is sent, so the
   * manager writes this instance to Radio98272_playlist.json.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.ixlevan.usanewyork.Radio98272.PlaylistManager.action.SAVE", (Uri) null, this, Radio98272_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98272_playlist.json");
    Radio98272_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * maxAge tells the manager how old the saved file may be. PlaylistManagerReceiver handles the
   * PLAYLIST_LOADED answer, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
   */
  private void loadPlaylist(final long maxAge) {
    final Intent intent = new Intent("com.ixlevan.usanewyork.Radio98272.PlaylistManager.action.LOAD", (Uri) null, this, Radio98272_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98272_playlist.json");
    intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
  }

  /**
   * The adapter is created on first use; later calls only swap its playlist. Autoplay is also
   * checked here, because the playlist can arrive after the service connected: whichever of this
   * method and onServiceConnected sees both ready first starts playback.
   */
  private void refreshList() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio98272);
        this.recyclerView.setAdapter(adapter);
      } else {
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      this.restoreListPosition();
      if (this.playlist != null && this.audioService != null) {
        if (this.autoPlayTrack >= 0) {
          // isCurrent is true when the service already plays this list, in which case a paused
          // service is left paused.
          final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
          // && binds tighter than ||, so autoplay starts when the service is stopped, or when it
          // is paused on a different playlist.
          if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
        } else if (this.autoPlayPending) {
          final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
            this.playTrack(0);
          }
        } else {
          return;
        }

        this.autoPlayPending = false;
      }
    }

  }

  // Hands the newly loaded playlist to the audio service, keeping its current track where possible.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Does nothing without a service or a new list. If the service list isEqualTo the local list,
    // index matching is skipped. Otherwise the service list must be isSameAs the new one, or the
    // method returns and the service is not changed.
    if (this.audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's index is kept while it still points at the item the service plays.
          // Otherwise that item is searched for in the new list, first as an item and then by uri.
          // Example: index -1 with a current item found at position 5 of the new list gives 5. An
          // item found nowhere gives -1, which isValidIndex rejects, so the new list keeps its own
          // index.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
            final AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }

        // The new list takes over the service's playback state before it replaces the service
        // list.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }

      // Also reached when the service had no list, so the new list is then installed without any
      // index matching.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * False for a null or empty name or when no cache service is bound; otherwise it checks the file
   * at the path the service reports.
   */
  private boolean cacheFileExists(final String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * These keys must match the ones onCreate reads. The dialog's scroll offset is read from the
   * live view, and is written only while track info is showing.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    outState.putString("LastBad7Html", this.lastPageHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Only Environment.MEDIA_MOUNTED ("mounted") counts, so storage mounted read-only is rejected.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * The runtime Settings.System.canWrite check exists only from API 23; earlier versions are
   * treated as allowed.
   */
  private boolean canWriteSettings() {
    final boolean result;
    if (Build.VERSION.SDK_INT >= 23) {
      result = android.provider.Settings.System.canWrite(this);
    } else {
      result = true;
    }

    return result;
  }

  /**
   * First step when write-settings access is missing. It records the request, then explains it in
   * a dialog. OK (BUTTON_POSITIVE, -1) opens the system write-settings screen for this package
   * with request code 50, which onActivityResult handles. Cancel (-2), any other button or
   * dismissal clears the pending pair.
   */
  private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
    this.pendingRequestCode = requestType;
    this.pendingRequestType = trackIndex;
    final String message = this.getString(R.string.write_settings_permission_request);
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -1:
            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
            Radio98272.this.startActivityForResult(intent, 50);
            break;
          case -2:
          default:
            Radio98272.this.pendingRequestCode = -1;
            Radio98272.this.pendingRequestType = -1;
            break;
        }

      }
    };
    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        Radio98272.this.pendingRequestCode = -1;
        Radio98272.this.pendingRequestType = -1;
      }
    };
    this.showPermissionDialog(message, listener, cancelListener);
  }

  /**
   * Second step of setting a sound. It records the code and track, then asks for
   * WRITE_EXTERNAL_STORAGE. When a rationale is due, a dialog comes first. Otherwise the system
   * prompt opens directly with ringtoneType as request code, so onRequestPermissionsResult sees 1,
   * 2 or 3. If access is already granted, the sound is set at once.
   */
  private void requestStoragePermissionAndSet(final int ringtoneType, final int trackIndex) {
    this.pendingRequestCode = ringtoneType;
    this.pendingRequestType = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        final String message = this.getString(R.string.file_save_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -1:
                ActivityCompat.requestPermissions(Radio98272.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio98272.this.pendingRequestCode);
                return;
              case -2:
              default:
                Radio98272.this.pendingRequestCode = -1;
                Radio98272.this.pendingRequestType = -1;
                return;
            }
          }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Radio98272.this.pendingRequestCode = -1;
            Radio98272.this.pendingRequestType = -1;
          }
        };
        this.showPermissionDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType); // No explanation needed -- we can request the permission.
      }
    } else {
      // Maps request codes to RingtoneManager types: 1 ringtone, 2 notification and 3 alarm, which
      // becomes RingtoneManager.TYPE_ALARM (value 4).
      switch (ringtoneType) { // Permission has already been granted
        case 1:
          this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      }

      this.pendingRequestCode = -1;
      this.pendingRequestType = -1;
    }

  }

  /**
   * Expects a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. Any other value, 3
   * included, throws IllegalArgumentException, so callers pass the RingtoneManager constant and
   * not the request code.
   */
  private String getRingtoneTypeName(final int ringtoneType) {
    final int stringId;
    switch (ringtoneType) {
      case 1:
        stringId = R.string.ringtone;
        break;
      case 2:
        stringId = R.string.notification_sound;
        break;
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case 4:
        stringId = R.string.alarm_sound;
    }

    return this.getString(stringId);
  }

  /**
   * False only for TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as having telephony.
   */
  private boolean hasTelephony() {
    final TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    boolean result = true;
    if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      result = false;
    }

    return result;
  }

  /**
   * Checks in turn: storage mounted, a playlist present, a valid index, not a live stream, and for
   * ringtones a phone radio. A request that passes goes to SetRingtoneService with the item, the
   * playlist folder and the type, and its broadcasts reach SetRingtoneReceiver. Each failed check
   * shows its own toast.
   */
  private void setRingtone(final int trackIndex, final int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        final AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
          }

          // Notification and alarm sounds can still be set on devices without telephony; only the
          // ringtone needs it.
          if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; back or outside
   * touches go to the cancel listener.
   */
  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) { // Explains to the user why the permission is needed.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * Code 50 returns from the write-settings screen. If access is now granted and a request is
   * pending, it continues to the storage step; if not, the request is dropped. Every code is still
   * passed on to super.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
          this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingRequestType);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * An empty grantResults array, as from a cancelled prompt, sets nothing. The pending pair is
   * cleared afterwards in every case, including codes handed to super.
   */
  @Override
  public void onRequestPermissionsResult(
    int requestCode, String[] permissions,
    int[] grantResults) {
    switch (requestCode) { // 1) If request is cancelled, the result arrays are empty. 2) Value of requestCode is the same param provided in the request.
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtone(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtone(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtone(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingRequestCode = -1;
    this.pendingRequestType = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play pushes the local list to the service and plays from the local current index, or 0 without
   * a playlist. Previous and next go to the service only while it plays this list; otherwise they
   * move the local index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          this.getAnalyticsEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (this.isPlaylistActive()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (this.isPlaylistActive()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Without a playlist the mode is treated as OFF, so the first tap selects ONE_TRACK.
        switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
        }
      }
    }

  }

  /**
   * The mode goes to the local list, the service list and PLAYLIST_MODE, so getPlaylistMode
   * returns it later, including when a loaded or expanded playlist arrives. A null or empty
   * message shows no toast, which the options menu relies on.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String shuffleString) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }

    final Playlist serviceList;
    if (this.audioService != null) {
      serviceList = this.audioService.getPlaylist();
    } else {
      serviceList = null;
    }

    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
    }

    final SharedPreferences preferences = this.getAudioPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (shuffleString != null && shuffleString.length() > 0) {
      this.showToast(shuffleString);
    }
  }

  /**
   * The service is updated through its setRepeatMode and the local list through its field, and the
   * mode is stored under REPEAT_MODE. A null or empty message shows no toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String repeatString) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    final SharedPreferences preferences = this.getAudioPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (repeatString != null && repeatString.length() > 0) {
      this.showToast(repeatString);
    }

  }

  /**
   * Creates the shared Toast on first use and then only changes its text and shows it again.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The item id carries the track index and the group id the action; id -1 goes to super. Group 6
   * remembers the track and opens dialog 3, whose preparation starts the metadata fetch. Groups 1
   * to 3 go through the write-settings step, then the storage step, before a sound is set. Each
   * known group returns true, and unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    final int pos = menuItem.getItemId();
    if (pos != -1) {
      final int groupId = menuItem.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        boolean trackAnalytics = false;
        switch (groupId) {
          case 1:
            if (this.ringtoneAllowed) {
              if (this.canWriteSettings()) {
                this.requestStoragePermissionAndSet(RingtoneManager.TYPE_RINGTONE, pos);
              } else {
                this.requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, pos);
              }
            }
            break;
          case 2:
            if (this.notificationAllowed) {
              if (this.canWriteSettings()) {
                this.requestStoragePermissionAndSet(RingtoneManager.TYPE_NOTIFICATION, pos);
              } else {
                this.requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, pos);
              }
            }
            break;
          case 3:
            if (this.alarmAllowed) {
              if (this.canWriteSettings()) {
                this.requestStoragePermissionAndSet(3, pos);
              } else {
                this.requestWriteSettingsPermission(3, pos);
              }
            }
            break;
          case 4:
            if (this.shareAllowed) {
              if (this.playlist != null) {
                final AudioItem audio = this.playlist.getItem(pos);
                if (audio != null) {
                  String shareString = this.getNowPlayingText(audio);
                  if (shareString.length() == 0) {
                    shareString = this.getString(R.string.listening_to, AppInfo.getStationName(this, this.titleFallbackId));
                  }

                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareString);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

              if (intent != null) {
                this.startActivity(intent);
              }
            }
            break;
          case 11:
            if (this.playlist != null) {
              final AudioItem audioItem1 = this.playlist.getItem(pos);
              if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                // Separate request codes keep this play PendingIntent and the load PendingIntent
                // apart from ones made for other tracks. PendingIntents whose intents differ only
                // in extras would otherwise match an existing one and keep its old extras.
                final int requestCode = IdGenerator.next();
                final Playlist currentPlaylist = this.playlist;
                final String title = audioItem1.title;
                final Intent playIntent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", pos);
                playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", currentPlaylist.id);
                }

                playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX", Radio98272_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", title);
                }

                // A PendingIntent that sends the manager's load intent for
                // Radio98272_playlist.json travels inside the play request, next to the playlist
                // id and the manager's action prefix.
                final Intent loadIntent = Radio98272_PlaylistManager.createLoadIntent(this, "Radio98272_playlist.json");
                playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent autoplayIntent1 = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent1 != null) {
                  // With a bound cache service the download starts directly. Otherwise a DOWNLOAD
                  // intent starts the service with the same uri, the autoplay flag and the
                  // PendingIntent.
                  if (this.audioCacheService != null) {
                    this.audioCacheService.download(audioItem1.uri, false, true, autoplayIntent1);
                  } else {
                    intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem1.uri);
                    intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                    intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", autoplayIntent1);
                    this.startService(intent);
                  }
                  trackAnalytics = true;
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          // Plain download without autoplay; live streams and items that are not downloadable are
          // ignored.
          case 12:
            if (this.playlist != null) {
              final AudioItem audioItem1 = this.playlist.getItem(pos);
              if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.startDownload(audioItem1.uri);
                } else {
                  intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem1.uri);
                  intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                  this.startService(intent);
                }
              }
            }
            break;
          case 13:
            if (this.playlist != null && this.audioCacheService != null) {
              final AudioItem audioItem1 = this.playlist.getItem(pos);
              if (audioItem1 != null) {
                this.audioCacheService.cancelDownload(audioItem1.uri);
              }
            }
            break;
          // Groups 14 and 15 both play the selected track.
          case 14:
          case 15:
            this.playTrack(pos);
            trackAnalytics = true;
            break;
          case 16:
            // Pause and stop act only when the selected row is the track the service is currently
            // on from this list.
            if (this.audioService != null && this.playlist != null &&
              this.playlist.isSameAs(this.audioService.getPlaylist()) &&
              this.playlist.isCurrentIndex(pos)) {
              this.audioService.playerType = 3;
              this.audioService.setAutoStart(false);
              this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
          case 17:
            if (this.audioService != null && this.playlist != null &&
              this.playlist.isSameAs(this.audioService.getPlaylist()) &&
              this.playlist.isCurrentIndex(pos)) {
              this.audioService.playerType = 3;
              this.audioService.setAutoStart(false);
              this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
          case 18:
            // If the row is the track being played from this list, playback stops first. In both
            // branches the cached size for its uri is set to 0 when the cache service is bound,
            // and the rows are redrawn.
            if (this.audioService != null && this.playlist != null) {
              boolean adapterWasChanged = false;
              if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                this.playlist.isCurrentIndex(pos)) {
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                this.audioService.stopPlayback();
                if (this.audioCacheService != null) {
                  this.audioCacheService.setItemSize(this.playlist.getItemUri(pos), 0);
                }

                adapterWasChanged = true;
              } else if (this.audioCacheService != null) {
                this.audioCacheService.setItemSize(this.playlist.getItemUri(pos), 0);
                adapterWasChanged = true;
              }

              if (adapterWasChanged) {
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case 19:
            if (this.playlist != null) {
              final AudioItem audioItem1 = this.playlist.getItem(pos);
              if (audioItem1 != null) {
                // Without a bound cache service, the deletion goes to AudioCacheService as a
                // DELETE intent carrying the uri.
                if (this.audioCacheService != null) {
                  this.audioCacheService.deleteFromCache(audioItem1.uri);
                } else {
                  final Intent deleteIntent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem1.uri);
                  this.startService(deleteIntent);
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(menuItem);
        }

        if (trackAnalytics) {
          this.getAnalyticsEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if (this.playlist != null) {
        final AudioItem audioItem = this.playlist.getItem(pos);
        if (audioItem != null) {
          this.pendingTrackItem = audioItem;
          this.showDialog(3);
        }
      }

      return true;
    }

    return super.onContextItemSelected(menuItem);
  }

  /**
   * The share item is forced into the toolbar when showShareAction is set and removed otherwise.
   * The refresh item is kept only when refreshNeeded holds, and a busy indicator requested earlier
   * is started once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.showShareAction) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          final int iconId = R.drawable.ic_share_black_24dp;
          shareItem.setIcon(iconId);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (this.refreshNeeded) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        this.showRefreshAction();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * The shuffle items report false, so super.onOptionsItemSelected also runs for them. The repeat
   * items fall through to super only when there is no playlist.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first so refreshList can restore it once the expanded list
        // arrives.
        this.saveListPosition();
        this.expandPlaylist();
        this.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share: {
        // Text comes from the service's now-playing text, with the stream URL appended for URL
        // items. Without a current service track it comes from the local current item. Example:
        // now-playing "Song" on a URL item gives listening_to("Song") plus a space and the uri.
        // Empty text falls back to the station name.
        String shareString = "";
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
          final String title = this.audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
            shareString = this.getString(R.string.listening_to, title);
          }

          final AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isUrl()) {
            if (shareString.length() > 0) {
              shareString = shareString + " ";
            }

            shareString = shareString + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareString = this.getNowPlayingText(this.playlist.getCurrentItem());
        }

        if (shareString.length() == 0) {
          shareString = this.getString(R.string.listening_to, AppInfo.getStationName(this, this.titleFallbackId));
        }

        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareString);
        this.startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * When the menu item is not created yet, the request is kept in progressWhenReady and replayed
   * by onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
      this.progressWhenReady = false;
    } else {
      this.progressWhenReady = true;
    }

  }

  /**
   * Also clears any remembered request, so a later menu creation does not start the indicator
   * again.
   */
  private void hideRefreshAction() {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }

    this.progressWhenReady = false;
  }

  /**
   * Builds title (album, artist, year) with empty parts left out and no brackets when all are
   * empty. URL items get the uri appended, and untitled items use the uri alone. Example: title
   * "News", empty album, artist "Desk", year "1999" gives "News (Desk, 1999)". The result is
   * always wrapped in listening_to, even for a null item.
   */
  private String getNowPlayingText(final AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      final String title = audioItem.title;
      if (title != null && title.length() > 0) {
        final String album = audioItem.album;
        final String artist = audioItem.artist;
        final String year = audioItem.year;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        String metadata = title;
        if (hasAlbum || hasArtist || hasYear) {
          metadata = title + " (";
          if (hasAlbum) {
            metadata = metadata + album;
            if (hasArtist) {
              metadata = metadata + ", " + artist;
            }

            if (hasYear) {
              metadata = metadata + ", " + year;
            }
          } else if (hasArtist) {
            metadata = metadata + artist;
            if (hasYear) {
              metadata = metadata + ", " + year;
            }
          } else if (hasYear) {
            metadata = metadata + year;
          }

          metadata = metadata + ")";
        }

        if (audioItem.isUrl()) {
          if (metadata.length() > 0) {
            metadata = metadata + " ";
          }

          metadata = metadata + audioItem.uri;
        }

        nowPlayingText = metadata;
      } else {
        final String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }

    return this.getString(R.string.listening_to, nowPlayingText);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio98272_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Dialog 2 shows the stored track info; its view is kept in trackInfoView so onPrepareDialog and
   * onSaveInstanceState can reach it. Dialog 3 is an indeterminate progress dialog. Cancelling it
   * cancels a running task and removes the dialog, so the next showDialog(3) builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    final Dialog dialog;
    switch (id) {
      case 2:
        final LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Radio98272.this.showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              Radio98272.this.showingTrackInfo = false;
            }
          })
          .create();
        break;
      case 3:
        ProgressDialog dialog2 = new ProgressDialog(this);
        dialog = dialog2;
        dialog2.setMessage(this.getString(R.string.getting_track_info));
        dialog2.setIndeterminate(true);
        dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (Radio98272.this.trackInfoTask != null) {
              Radio98272.this.trackInfoTask.cancel(true);
              Radio98272.this.trackInfoTask = null;
              Radio98272.this.pendingTrackItem = null;
              Radio98272.this.removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * For dialog 2, each field's heading, divider and text show only when the value is non-empty.
   * For dialog 3, preparing the dialog is what starts the metadata fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }

        final View artist = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artist != null) {
            artist.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artist != null) {
            artist.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        final View album1 = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (album1 != null) {
            album1.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (album1 != null) {
            album1.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        final View year1 = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (year1 != null) {
            year1.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (year != null) {
            year.setText(this.trackInfoYear);
            year.setVisibility(View.VISIBLE);
          }
        } else {
          if (year1 != null) {
            year1.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (year != null) {
            year.setVisibility(View.GONE);
          }
        }

        final View shoutcast1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcast1 != null) {
            shoutcast1.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcast != null) {
            shoutcast.setText(this.trackInfoShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcast1 != null) {
            shoutcast1.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcast != null) {
            shoutcast.setVisibility(View.GONE);
          }
        }

        final View description1 = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (description1 != null) {
            description1.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (description != null) {
            description.setText(this.trackInfoDescription);
            description.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the content is tall enough for
            // the saved offset to apply.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Radio98272.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (description1 != null) {
            description1.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (description != null) {
            description.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem pendingItem = this.pendingTrackItem;
      if (pendingItem != null) {
        // Live streams ask for stream info only when their URI is new by isNewPage. Otherwise the
        // dialog opens at once with the item's title and description and no station statistics.
        if (pendingItem.type.isLiveStream()) {
          if (this.isNewPage(pendingItem.uri)) {
            this.pendingTrackItem = pendingItem;
            final StreamInfoListener listener = new StreamInfoListener() {
              @Override
              public void onTrackInfo(final TrackInfo2 trackInfo) {
                Radio98272.this.showTrackInfo(pendingItem, trackInfo);
              }

              @Override
              public void onError(final String url, final int code) {
              }
            };
            final StreamInfoTask task = new StreamInfoTask(listener);
            this.trackInfoTask = task;
            task.execute(new String[]{pendingItem.uri});
            return;
          }

          this.showTrackInfo(pendingItem, TrackInfo2.empty());
          return;
        }

        this.pendingTrackItem = pendingItem;
        // Clears the task state, then posts the dialog work to handler. A null result shows an
        // error toast instead of dialog 2; a non-null one fills the fields, with the description
        // taken from the item itself.
        final TrackInfoCallback listener2 = new TrackInfoCallback() {
          @Override
          public void onTrackInfoLoaded(final TrackInfo trackInfo) {
            Radio98272.this.trackInfoTask = null;
            Radio98272.this.pendingTrackItem = null;
            if (Radio98272.this.handler != null) {
              Radio98272.this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Radio98272.this.removeDialog(3);
                  if (trackInfo != null) {
                    Radio98272.this.trackInfoTitle = trackInfo.title;
                    Radio98272.this.trackInfoAlbum = trackInfo.album;
                    Radio98272.this.trackInfoArtist = trackInfo.artist;
                    Radio98272.this.trackInfoYear = trackInfo.year;
                    Radio98272.this.trackInfoShoutcast = "";
                    Radio98272.this.trackInfoDescription = pendingItem.description;
                    Radio98272.this.trackInfoScrollY = 0;
                    Radio98272.this.showingTrackInfo = true;
                    Radio98272.this.showDialog(2);
                  } else {
                    Toast.makeText(Radio98272.this, Radio98272.this.getString(R.string.error_retrieving_track_info), Toast.LENGTH_LONG).show();
                  }
                }
              });
            }
          }
        };
        // Assets are opened relative to the playlist folder, or the default folder when there is
        // no playlist. Example: folder "Radio98272/radio_playlist_2" and uri "a.mp3" open
        // "Radio98272/radio_playlist_2/a.mp3". Anything that is not an asset is fetched as a URL.
        if (pendingItem.isAsset()) {
          final AssetInfoTask task2 = new AssetInfoTask(listener2);
          this.trackInfoTask = task2;
          try {
            final String uri = pendingItem.uri;
            final String audioFolder = this.playlist != null ? this.playlist.folder : "Radio98272/radio_playlist_2";
            final String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
            task2.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            return;
          } catch (IOException exception2) {
            exception2.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Radio98272.this.removeDialog(3);
                  String errStr = Radio98272.this.getString(R.string.error_open_file, pendingItem.title);
                  Toast.makeText(Radio98272.this, errStr, Toast.LENGTH_LONG).show();
                }
              });
            }
            return;
          }
        }

        final UrlInfoTask task2 = new UrlInfoTask(listener2);
        this.trackInfoTask = task2;
        task2.execute(new String[]{pendingItem.uri});
        return;
      }

      // With no pending item, for example after a restore without one, the progress dialog is just
      // removed.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            Radio98272.this.removeDialog(3);
          }
        });
      }
    }

  }

  /**
   * True for a non-null value that differs from lastPageHtml; null never counts as new.
   */
  private boolean isNewPage(final String html) {
    final boolean newPage;
    if (html != null && !html.equals(this.lastPageHtml)) {
      newPage = true;
    } else {
      newPage = false;
    }

    return newPage;
  }

  /**
   * Clears the task state at once, then on the UI thread replaces dialog 3 with dialog 2.
   * TrackInfo2.empty() is compared by identity as the no-data marker. With data, the song follows
   * the station title after a blank line, and the shoutcast section lists status, listeners, peak,
   * maximum and bitrate, one per line. Artist, album and year are blanked, so their sections hide.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          Radio98272.this.removeDialog(3);
          final String shoutcastText;
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String separator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
              Radio98272.this.trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
            } else {
              Radio98272.this.trackInfoTitle = audioItem.title;
            }

            final String statusLine;
            // Any non-zero online value counts as online.
            if (trackInfo.online != 0) {
              statusLine = Radio98272.this.getString(R.string.metadata_status_online);
            } else {
              statusLine = Radio98272.this.getString(R.string.metadata_status_offline);
            }

            shoutcastText = statusLine + separator + Radio98272.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + Radio98272.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + Radio98272.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + Radio98272.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            Radio98272.this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
          }

          Radio98272.this.trackInfoShoutcast = shoutcastText;
          Radio98272.this.trackInfoArtist = "";
          Radio98272.this.trackInfoAlbum = "";
          Radio98272.this.trackInfoYear = "";
          Radio98272.this.trackInfoDescription = audioItem.description;
          Radio98272.this.trackInfoScrollY = 0;
          Radio98272.this.showingTrackInfo = true;
          Radio98272.this.showDialog(2);
          Radio98272.this.isNewPage(audioItem.uri);
        }
      });
    }

  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio98272_activity_title);
    // The control bar layout is inflated into the stub. NO_ID keeps the root id defined in
    // radio_controls instead of overriding it.
    final ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = (ImageButton) this.findViewById(R.id.stop);
    }

    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    // The list view is required: recyclerView is dereferenced without a null check here and in
    // later methods.
    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.titleFallbackId == -1) {
      this.titleFallbackId = AppInfo.getStationId(this);
    }

    boolean restoringTrackInfo;
    // Values restored here must match the keys written in onSaveInstanceState. restoringTrackInfo
    // is true when a fetch or the info dialog was active before recreation.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastPageHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      restoringTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    boolean fromNotification = false;
    final Intent intent = this.getIntent();
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Autoplay is armed only for a fresh launch; recreation and launches from the notification
    // leave the current playback alone.
    this.autoPlayPending = savedInstanceState == null && !fromNotification;
    // While the manager is already loading or expanding, no new request is sent. Its pending
    // broadcast will deliver the list to PlaylistManagerReceiver.
    final boolean isLoading = Radio98272_PlaylistManager.isLoadingOrExpanding(this);
    if (!isLoading) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio98272_track_types, R.array.Radio98272_track_files);
      if (this.playlistExpandable) {
        this.refreshNeeded = true;
        final long maxAge;
        // 86400000 ms is 24 hours. While track info is being restored, 0 is passed instead.
        if (!this.showingTrackInfo && !restoringTrackInfo) {
          maxAge = 86400000L;
        } else {
          maxAge = 0L;
        }

        this.loadPlaylist(maxAge);
      } else {
        // A list that is not expandable is built directly from the resource arrays and shown at
        // once, so no manager broadcast is involved.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio98272/radio_playlist_2";
        final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio98272_track_files, R.array.Radio98272_track_titles, R.array.Radio98272_track_descriptions, R.array.Radio98272_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = this.getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = this.getClass().getName();
        this.playlist = resourceExpander.build();
        this.refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio98272_track_types, R.array.Radio98272_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }

      if (Radio98272_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.screenRotation = display.getRotation();
    }
    // -1 asks applyToolbarColors to take the colour from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * -1 means the toolbar theme's primary colour is used; if that attribute resolves to 0,
   * textColor keeps its previous value. tintColor becomes the theme accent, with textColor as
   * fallback. The play, pause and stop icons, the title and the time are all drawn in textColor.
   */
  private void applyToolbarColors(int foregroundColor) {
    ImageView playImage;
    ImageView pauseImage;
    ImageView stopImage;
    int theme;
    if (foregroundColor == -1) { // Use the toolbar theme's color
      theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
        this.textColor = foregroundColor;
      }
    } else {
      this.textColor = foregroundColor;
    }

    this.tintColor = this.textColor;
    theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
    }

    playImage = (ImageView) this.findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    pauseImage = (ImageView) this.findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView textView = (TextView) this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }

    final TextView timeView = (TextView) this.findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.textColor);
    }

    stopImage = (ImageView) this.findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The parent screen is reachable only when featureChecker reports the "material" feature for
   * this activity.
   */
  @Override
  protected boolean isParentReachable() {
    return featureChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Binds to the audio and cache services and registers the three local receivers, each only once. onStop
   * undoes all of it, so every start pairs with one stop.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerPreference = PodcastPreferences.getPlayerType(this);
    // Together the two flags keep a bind already in flight from being repeated; playTrack uses the
    // same connection.
    if (!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      final Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
    }
    this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

    // The null checks make registration happen once per start; onStop sets each receiver back to
    // null after unregistering it.
    if (this.audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      final AudioServiceReceiver receiver = this.audioServiceReceiver = new AudioServiceReceiver();
      if (receiver != null) {
        this.localBroadcastManager.registerReceiver(receiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      final SetRingtoneReceiver receiver = this.ringtoneReceiver = new SetRingtoneReceiver();
      if (receiver != null) {
        this.localBroadcastManager.registerReceiver(receiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.Radio98272.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlevan.usanewyork.Radio98272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlevan.usanewyork.Radio98272.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlevan.usanewyork.Radio98272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlevan.usanewyork.Radio98272.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      PlaylistManagerReceiver receiver = this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (receiver != null) {
        this.localBroadcastManager.registerReceiver(receiver, filter);
      }

    }

    // On a first start audioService is still null and this does nothing; onServiceConnected
    // refreshes the UI once the bind completes.
    this.updatePlaybackUi();
  }

  /**
   * An expandable playlist is saved unless the manager is already saving or expanding. Then the
   * sync task is cancelled, both services are unbound and the three receivers unregistered.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Radio98272_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    if (this.serviceBound) {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Cached views are cleared so they are looked up again, and the title rewritten, after the
    // next start.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The list position is stored on every pause so restoreListPosition can reapply it after any
   * playlist refresh.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.saveListPosition();
    this.retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * A running metadata task is cancelled so it cannot post dialog work to a destroyed activity.
   */
  @Override
  public void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * For an expandable playlist only: status EXPANDED runs expansion again, SAVED reloads the file
   * with the 24-hour limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdHelper.refresh();
      final PlaylistStatus status = Radio98272_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }

  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A background of -1 means no swatch colour, so only the text and icon colours are updated.
   */
  @Override
  protected void onToolbarSwatchReady(final int background, final int titleTextColor) {
    if (background != -1) {
      this.toolbarColor = background;
      final LinearLayout controlBar = (LinearLayout) this.findViewById(R.id.music_controls);
      if (controlBar != null) {
        controlBar.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarColors(titleTextColor);

  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Negative indices are ignored, and any other index starts that track through playTrack.
   */
  @Override
  public void onTrackClick(final int index) {
    if (index >= 0) {
      this.playTrack(index);
      this.getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
    }

  }

  /**
   * Item ids carry the track index and group ids the action, matching the switch in
   * onContextItemSelected. Track info (group 6) is offered only for a non-null item, and the
   * ringtone entry also needs telephony.
   */
  @Override
  public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      final AudioItem track = this.playlist.getItem(index);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.ringtoneAllowed && this.hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }

  }

  // Brings the cache states of the playlist items in line with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    /**
     * Activity whose playlist and services are read; the fields are read from the background
     * thread in doInBackground.
     */
    Radio98272 radio;

    CacheSyncTask(final Radio98272 radio) {
      this.radio = radio;
    }

    /**
     * Returns true when any cache entry changed, so onPostExecute redraws the list. Every loop
     * stops early once the task is cancelled, for example by onStop.
     */
    @Override
    protected final Boolean doInBackground(final Object... nothing) {
      boolean anyChanges = false;
      if (this.radio.playlist != null && this.radio.audioCacheService != null) {
        // Queued downloads are started only while the device is online.
        final boolean allowDownload = ConnectivityUtils.isOnline();
        if (this.radio.audioService != null) {
          final boolean isCurrentList = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands for no current item, so
          // no row counts as current.
          final AudioItem currentItem = isCurrentList ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
          final int size = this.radio.playlist.size();

          for (int index = 0; index < size && !this.isCancelled(); ++index) {
            final AudioItem item = this.radio.playlist.getItem(index);
            if (item != null) {
              final String uri = item.uri;
              final boolean isCurrentItem = item.isSameAs(currentItem);
              if (this.radio.audioCacheService.isCached(uri)) {
                final CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  // The pinned flag is kept only while the cached file still exists.
                  if (!this.radio.cacheFileExists(cacheItem.fileName)) {
                    this.radio.audioCacheService.setItemFlag(uri, false);
                    anyChanges = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (this.radio.cacheFileExists(cacheItem.fileName)) {
                    this.radio.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  anyChanges = true;
                }

                final CacheItem.CacheState cacheItemStatus = cacheItem.state;
                if (allowDownload && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    this.radio.audioCacheService.startDownload(item.uri);
                  }
                } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING)
                  && (!isCurrentList || !isCurrentItem)) {
                  this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  anyChanges = true;
                }
              }

              // The current track's state follows the player: STREAMING or PLAYING while playing
              // and PAUSED while paused. A stopped player leaves the entry as it is.
              if (isCurrentList && isCurrentItem) {
                final CacheItem.CacheState newStatus;
                if (this.radio.audioService.isPlaying()) {
                  if (this.radio.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!this.radio.audioService.isPaused()) {
                    continue;
                  }

                  newStatus = CacheItem.CacheState.PAUSED;
                }

                this.radio.audioCacheService.setItemStatus(uri, newStatus);
                anyChanges = true;
              }
            }
          }
        } else {
          // Without the audio service only the pinned flag and the DOWNLOADED state are
          // reconciled; player states are left alone.
          final int size = this.radio.playlist.size();

          for (int index = 0; index < size && !this.isCancelled(); ++index) {
            final AudioItem item = this.radio.playlist.getItem(index);
            if (item != null) {
              final String uri = item.uri;
              if (this.radio.audioCacheService.isCached(uri)) {
                final CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  if (this.radio.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }

                  this.radio.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if (this.radio.cacheFileExists(cacheItem.fileName)) {
                    this.radio.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }

                anyChanges = true;
              }
            }
          }
        }
      }

      return anyChanges;
    }

    @Override
    protected final void onPostExecute(final Boolean anyCacheChanges) {
      // A cancelled task or one with no changes leaves the list as it is.
      if (!this.isCancelled() && anyCacheChanges && this.radio.recyclerView != null) {
        final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }

    @Override
    protected final void onCancelled() {
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Handles the manager's results: a loaded or expanded list replaces the local one, a missing
   * file triggers expansion, and an expansion error stops the busy indicator. PLAYLIST_SAVED needs
   * no action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.ixlevan.usanewyork.Radio98272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // isCurrent is computed before this.playlist is replaced. It is true when the service has
        // no list or its list matches the old local one, and false when no service is bound or it
        // plays another list.
        boolean isCurrent = true;
        if (Radio98272.this.audioService == null || Radio98272.this.audioService.getPlaylist() != null
          && !Radio98272.this.audioService.getPlaylist().isSameAs(Radio98272.this.playlist)) {
          isCurrent = false;
        }

        // Repeat is reset to OFF and shuffle follows the stored preference.
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = Radio98272.this.getPlaylistMode();
        final Playlist currentPlaylist = Radio98272_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          Radio98272.this.playlist = currentPlaylist;
          Radio98272.this.playlist.repeatMode = repeatMode;
          Radio98272.this.playlist.shuffleMode = shuffleMode;
          // Order matters: the service list is synced first, then refreshList redraws and may
          // autoplay, then the list is saved with the modes just applied.
          Radio98272.this.syncServicePlaylist(Radio98272.this.playlist);
          Radio98272.this.refreshList();
          Radio98272.this.savePlaylist();
          // Only reapply the loaded list if the service was already using this playlist.
          if (isCurrent) {
            Radio98272.this.audioService.setPlaylist(Radio98272.this.playlist);
            Radio98272.this.audioService.playerType = 3;
          }

          Radio98272.this.updatePlaybackUi();
          if (Radio98272.this.audioService != null && Radio98272.this.isPlaylistActive()
            && Radio98272.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
            && Radio98272.this.blinker != null) {
            Radio98272.this.blinker.start();
          }
        }
        return;
      }

      if ("com.ixlevan.usanewyork.Radio98272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt by expansion.
        Radio98272.this.expandPlaylist();
        return;
      }

      if ("com.ixlevan.usanewyork.Radio98272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrent = true;
        if (Radio98272.this.audioService == null || Radio98272.this.audioService.getPlaylist() != null
          && !Radio98272.this.audioService.getPlaylist().isSameAs(Radio98272.this.playlist)) {
          isCurrent = false;
        }

        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = Radio98272.this.getPlaylistMode();
        final Playlist currentPlaylist = Radio98272_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          Radio98272.this.playlist = currentPlaylist;
          Radio98272.this.playlist.repeatMode = repeatMode;
          Radio98272.this.playlist.shuffleMode = shuffleMode;
          Radio98272.this.syncServicePlaylist(Radio98272.this.playlist);
          Radio98272.this.refreshList();

          if (isCurrent) {
            Radio98272.this.audioService.setPlaylist(Radio98272.this.playlist);
            Radio98272.this.audioService.playerType = 3;
          }
        }

        // The busy indicator is hidden even when the manager has no playlist to hand over.
        Radio98272.this.hideRefreshAction();
        return;
      }

      // Only ERROR passes this test. Its STATUS extra must be a PlaylistStatus name, since valueOf
      // throws on unknown text; ERROR_EXPANDING stops the busy indicator.
      if (!"com.ixlevan.usanewyork.Radio98272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.ixlevan.usanewyork.Radio98272.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusString = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              Radio98272.this.hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Listens for RINGTONE_SET and ERROR from SetRingtoneService but takes no action on either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action)) {

      }

    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this screen's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (Radio98272.this.isPlaylistActive()) {
        if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
          final String stateName = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
          intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
          // STATE must hold a PlaybackState name; Enum.valueOf throws on null or unknown text.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            // A new track is starting: the title is reset to the service text, pause is shown,
            // blinking stops and progress returns to zero.
            case Preparing:
              if (Radio98272.this.audioService != null) {
                Radio98272.this.setTrackTitle(Radio98272.this.audioService.getNowPlayingText());
              }

              Radio98272.this.updatePlayPauseButtons(true);
              if (Radio98272.this.blinker != null && Radio98272.this.currentTimeView != null) {
                Radio98272.this.blinker.stop();
                Radio98272.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              if (Radio98272.this.seekBar != null) {
                Radio98272.this.seekBar.setProgress(0);
              }

              Radio98272.this.setCurrentTimeText("0:00");
              break;
            case Playing:
              Radio98272.this.updatePlaybackUi();
              Radio98272.this.updatePlayPauseButtons(true);
              if (Radio98272.this.blinker != null && Radio98272.this.currentTimeView != null) {
                Radio98272.this.blinker.stop();
                Radio98272.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Pause shows the play button and starts the blinking elapsed time.
            case Paused:
              Radio98272.this.updatePlayPauseButtons(false);
              if (Radio98272.this.blinker != null) {
                Radio98272.this.blinker.start();
              }
              break;
            // The seek bar is looked up here on demand and reset together with the time. The title
            // is cleared unless it already shows no_track.
            case Stopped:
              if (Radio98272.this.seekBar == null) {
                Radio98272.this.seekBar = (SeekBar) Radio98272.this.findViewById(R.id.seekbar);
              }

              if (Radio98272.this.seekBar != null) {
                Radio98272.this.seekBar.setProgress(0);
              }

              Radio98272.this.setCurrentTimeText("0:00");
              Radio98272.this.updatePlayPauseButtons(false);
              if (Radio98272.this.blinker != null && Radio98272.this.currentTimeView != null) {
                Radio98272.this.blinker.stop();
                Radio98272.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              if (Radio98272.this.statusText != null && !Radio98272.this.statusText.equals(Radio98272.this.getString(R.string.no_track))) {
                Radio98272.this.setTrackTitle("");
              }
              break;
            default:
              break;
          }

          // The rows are redrawn after every state change.
          final RecyclerView.Adapter adapter;
          if ((adapter = Radio98272.this.recyclerView.getAdapter()) != null) {
            adapter.notifyDataSetChanged();
          }

        } else {
          String statusText;
          final int position;
          // The position extra defaults to 0 and updates the seek bar when present and the time
          // text in both cases.
          if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
            if (Radio98272.this.seekBar != null) {
              position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
              Radio98272.this.seekBar.setProgress(position);
              Radio98272.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
              position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
              Radio98272.this.setCurrentTimeText(TimeFormatter.format(position));
            }
          } else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty text shows no_track. While stopped, new text blanks the title unless it
            // already reads no_track. Example: Stopped with title "Song" gives "".
            statusText = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
            if (statusText == null || statusText.length() == 0) {
              statusText = Radio98272.this.getString(R.string.no_track);
            } else if (Radio98272.this.audioService != null && Radio98272.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio98272.this.statusText != null && !Radio98272.this.statusText.equals(Radio98272.this.getString(R.string.no_track))) {
              statusText = "";
            }

            Radio98272.this.setTrackTitle(statusText);
          } else if ("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action)) {

          } else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
            // An error message replaces the title only when the broadcast carries one.
            statusText = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
            if (statusText != null) {
              Radio98272.this.setTrackTitle(statusText);
            }
          }

        }
      }
    }
  }

}
