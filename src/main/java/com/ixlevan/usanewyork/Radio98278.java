/*
 * Runs a radio playlist screen. It builds or loads a playlist of tracks, lists it in a
 * RecyclerView, and sends play, pause, stop, skip and mode commands to a bound AudioService as
 * Intents. onCreate either builds the playlist from resource arrays or asks the playlist manager
 * service to load or expand it; that result comes back through PlaylistManagerReceiver. onStart
 * binds the audio and cache services and registers three local receivers, and onStop unregisters
 * them after saving the playlist. The playlist object is shared with the service whenever isSameAs
 * matches, and auto-play waits until both exist.
 */
package com.ixlevan.usanewyork;

import android.Manifest;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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
 * The click listener handles the control buttons. The two adapter callbacks come from each
 * PlaylistAdapter built in setupPlaylistAdapter, which receives this activity for both: row taps
 * reach onTrackClick and long presses reach onCreateTrackContextMenu.
 */
public class Radio98278 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

   private static boolean enabled = true;
   /**
    * Static, so one helper serves every instance of this activity. In this class only
    * isParentReachable reads it.
    */
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private CacheSyncTask cacheSyncTask;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   /**
    * Set only when onCreateDialog builds the track info dialog. onPrepareDialog and
    * onSaveInstanceState look up its child views and skip that work while it is null, for example
    * before the dialog has ever been shown.
    */
   private View trackInfoView;
   /**
    * Text shown by the track info dialog. showTrackInfo fills these fields, and
    * onSaveInstanceState and onCreate carry them across recreation so that onPrepareDialog can
    * refill a dialog the framework shows again. showTrackInfo sets artist, album and year to empty
    * strings, so their rows stay hidden for lookups made here.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll offset of the dialog's scroll view. It is read in onSaveInstanceState only
    * while the dialog is showing, applied in onPrepareDialog through a posted scrollTo, and reset
    * to 0 by showTrackInfo for each new lookup.
    */
   int trackInfoScrollY;
   /**
    * Track whose info is being fetched; non-null means a lookup is under way. onPrepareDialog
    * starts the lookup for it when the spinner dialog is prepared. Every success and error path
    * clears it. A restored value makes onCreate request a fresh playlist copy.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Holds whichever of StreamInfoTask, AssetInfoTask or UrlInfoTask onPrepareDialog started. This
    * lets the spinner's cancel listener and onDestroy call cancel(true) on the running lookup.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URL compared by isNewHtml. A live stream whose URL equals this value skips the network lookup
    * and opens the dialog with only its title and description. The value is saved and restored
    * under the key LastBad7Html.
    */
   volatile String lastBadHtml;
   /**
    * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
    * playlist manager service instead of being built in place. It decides whether onStop saves the
    * playlist and whether onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * Set in onCreate only for a fresh launch that did not come from the notification. Whichever
    * runs first with both a playlist and a bound service, onServiceConnected or
    * setupPlaylistAdapter, consumes it and clears it.
    */
   private boolean autoPlayOnStart;
   private boolean activityPaused;
   /**
    * The refresh action exists only while needRefreshAction is true. refreshAnimating records a
    * request to show refresh progress that came before onCreateOptionsMenu had set
    * refreshMenuItem; onCreateOptionsMenu replays it. Both flags are saved with the instance
    * state.
    */
   private MenuItem refreshMenuItem;
   private boolean refreshAnimating;
   private boolean needRefreshAction;

   /**
    * Track index from the launching Intent's AutoPlayTrack extra, with -1 meaning none. It takes
    * precedence over autoPlayOnStart and returns to -1 once consumed, whether or not playback
    * actually started.
    */
   private int autoPlayTrackIndex = -1;

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio98278_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      // We aren't a detail so return false
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void onToolbarSwatchReady(int vibrantRgb, int bodyTextRgb) {
      // -1 means there is no vibrant color, so the controls keep their background. bodyTextRgb is
      // passed on even when it is -1, and applyThemeColor then falls back to the toolbar theme's
      // primary color.
      if (vibrantRgb != -1) {
         toolbarColor = vibrantRgb;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColor(bodyTextRgb);
   }

   /**
    * Group ids for context menu entries. Each entry's item id carries the track position, so
    * onContextItemSelected switches on the group. onCreateTrackContextMenu adds only the track
    * info, ringtone, notification, alarm and share groups; the other groups are handled in
    * onContextItemSelected.
    */
   private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
   private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
   private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
   private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
   private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
   private static final int CONTEXT_MENU_GROUP_ID_CACHE_ADD_AND_PLAY = 11;
   private static final int CONTEXT_MENU_GROUP_ID_CACHE_ADD = 12;
   private static final int CONTEXT_MENU_GROUP_ID_CACHE_REMOVE = 13;
   private static final int CONTEXT_MENU_GROUP_ID_PLAY_TRACK = 14;
   private static final int CONTEXT_MENU_GROUP_ID_PLAY_TRACK_FROM_CONTEXT_MENU = 15;
   private static final int CONTEXT_MENU_GROUP_ID_PAUSE_TRACK = 16;
   private static final int CONTEXT_MENU_GROUP_ID_STOP_TRACK = 17;
   private static final int CONTEXT_MENU_GROUP_ID_RESET_TRACK = 18;
   private static final int CONTEXT_MENU_GROUP_ID_CACHE_DELETE = 19;

   /**
    * Request codes passed to requestPermissions. onRequestPermissionsResult maps each one back to
    * a RingtoneManager type. They are also the values stored in pendingRequestCode while the
    * write-settings screen is open.
    */
   private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
   private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
   private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

   /**
    * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Request code for the system write-settings screen. onActivityResult matches it and resumes
    * the ringtone request remembered in the pending fields.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Stays -1 until onCreate asks AppInfo for it. It is used to name the station in share text
    * when no track text is available.
    */
   int stationIndex = -1;

   private Playlist playlist;
   private CacheHandle statusListener;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private SeekBar progressBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private String statusText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Remember a ringtone request across the permission dialogs and the settings screen.
    * pendingRequestCode holds one of the PERMISSION_REQUEST codes, and pendingRingtoneType holds
    * the track index passed as trackIndex. Both return to -1 when the request is completed,
    * refused or cancelled.
    */
   private int pendingRequestCode = -1;
   private int pendingRingtoneType = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast, created on first use in showToast and reused for later messages.
    */
   private Toast toast = null;

   /**
    * Starting text and accent colors; applyThemeColor overwrites them at the end of onCreate.
    */
   private int textColor = -536870913;
   private int accentTextColor = -536870913;

   /**
    * serviceBinding marks a bind that has been requested but not yet connected, so onStart does
    * not request a second one. onStop clears both flags only after the service was bound.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheServiceBound;
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * True while the track info dialog is open; its OK button and cancel listener clear it. It is
    * saved with the instance state, and when restored as true it makes onCreate ask for a fresh
    * playlist copy.
    */
   boolean showingTrackInfo;
   private boolean titleBlinkVisible = false;
   private final Handler handler = new Handler();
   /**
    * Each tick toggles the time text between visible and invisible, which gives the blinking shown
    * while paused. The flag is flipped after it is applied: from false, the first tick hides the
    * text and the next one shows it. stopBlinking ends the cycle with the text visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (titleBlinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });
   private int displayRotation = -1;
   /**
    * Set from the palette swatch in onToolbarSwatchReady and used as the background of the music
    * controls.
    */
   private int toolbarColor;

   /**
    * Connection to the audio playback service.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // serviceRef.get() is read into audioService, and every later step checks audioService
         // for null. The steps that need the service are therefore skipped when the reference
         // yields nothing.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Brings the title, time and buttons in line with the service before any auto-play, so a
         // screen reopened during playback shows the current state at once.
         refreshPlaybackState();

         if (audioService != null && isPlaybackActive()
               && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         // With no playlist yet, for example while the playlist manager is still loading it,
         // nothing can be synced. PlaylistManagerReceiver and setupPlaylistAdapter later do the
         // sync and the auto-play.
         if (playlist == null || audioService == null) {
            return;
         }

         // If the service holds the same playlist, the activity adopts the service's object so
         // that both share the current index and state. If the service holds none or an empty one,
         // it is given ours. A different, non-empty service playlist is left alone.
         Playlist playlist2 = audioService.getPlaylist();

         if (playlist2 != null && playlist2.size() != 0) {
            if (playlist.isSameAs(playlist2)) {
               playlist = playlist2;

               audioService.playerType = 3;
               audioService.setAutoStart(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(playlist2);
               }
            }
         } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
         }

         // Auto-play starts only when the service is stopped, or paused on another playlist, so
         // opening the screen never restarts this playlist. For example, if it is paused on this
         // same playlist, samePlaylist is true, nothing plays, and the flags are still cleared.
         // AutoPlayTrack wins over plain auto-start.
         boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
         if (autoPlayTrackIndex >= 0) {
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayOnStart = false;
            return;
         }
         if (autoPlayOnStart) {
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(0);
            }
            autoPlayOnStart = false;
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The cache file is switched and merged before CacheSyncTask starts, so the task reads
         // entries after the merge. The task reference is kept so that onStop can cancel it.
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheServiceBound = true;

         audioCacheService.switchToFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Radio98278_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Radio98278.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // statusListener is dropped together with the connection.
         cacheServiceBound = false;
         statusListener = null;
      }
   };

   /**
    * The runnable that updates the progress slider during playback.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Without a bound service the updater does nothing and does not reschedule itself. A
         // position of -1 shows 0:00 and is also passed to the seek bar unchanged. When the seek
         // bar is absent, the next run is posted on currentTimeView, so that view must exist while
         // playing.
         if (audioService != null) {
            if (progressBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  progressBar.setProgress(position);

                  // Set current time text
                  setTimeText(TimeFormatter.format(position));
               } else {
                  progressBar.setProgress(position);
                  setTimeText("0:00");
               }

               // Update the slider every second
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               int position = audioService.getPosition();
               if (position != -1) {
                  // Set current time text
                  setTimeText(TimeFormatter.format(position));
               } else {
                  setTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio98278_activity_title);

      // The radio controls are inflated into the ViewStub with NO_ID, so the inflated root keeps
      // its own id from the layout instead of taking the stub's id. The stub is hidden if
      // inflation returns nothing.
      ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.radio_controls);
         musicControls.setInflatedId(View.NO_ID);
         View inflated = musicControls.inflate();
         if (inflated == null) {
            musicControls.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up only if not already set, and may be null when the layout lacks them.
      // Each one found sends its clicks to onClick.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      // setHasFixedSize tells the RecyclerView that adapter content changes do not change its own
      // size. This fits the many notifyDataSetChanged calls that only redraw rows.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once; a value already set is kept.
      if (stationIndex == -1) {
         stationIndex = AppInfo.getStationId(this);
      }

      boolean startProgress = false;
      // Restores the dialog text, the refresh flags and the expandable flag. A restored
      // pendingTrackInfoItem means a lookup was interrupted; startProgress records that, so the
      // load below asks for a fresh playlist exactly as an open dialog does.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null) {
            startProgress = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The restored status is written to the title view at once, so the title does not go
         // blank while the service is still connecting.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // AutoPlayTrack picks a track to start. fromNotification suppresses auto-start, so returning
      // from the notification does not restart playback.
      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // A recreated activity, with a non-null savedInstanceState, never auto-starts; only a fresh
      // launch that did not come from the notification does.
      autoPlayOnStart = savedInstanceState == null && !fromNotification;

      // While the playlist manager is already loading or expanding, no new request is sent,
      // because its pending broadcast will deliver the playlist. Only a fresh launch recomputes
      // playlistExpandable, since a recreated activity restored it above.
      if (Radio98278_PlaylistManager.isLoadingOrExpanding(this)) {

         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio98278_track_types, R.array.Radio98278_track_files);

            needRefreshAction = playlistExpandable;
         }

         if (Radio98278_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      } else {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio98278_track_types, R.array.Radio98278_track_files);

         if (playlistExpandable) {
            // Load the saved playlist; a fresh copy is forced while track info is shown or pending.
            needRefreshAction = true;
            // 86400000 ms is 24 × 60 × 60 × 1000, one day. With no dialog open and no lookup
            // pending, a saved playlist up to a day old is accepted.
            long maxAgeMillis = showingTrackInfo || startProgress ?
                  0L : 86400000L;
            loadPlaylist(maxAgeMillis);
         } else {
            // A playlist that needs no expanding is built at once from the file, title,
            // description and type arrays under the asset folder. Its id is this class name, and
            // it is handed straight to the adapter, which may start auto-play if the service is
            // already bound.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Radio98278/radio_playlist_8";
            Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio98278_track_files,
                  R.array.Radio98278_track_titles,
                  R.array.Radio98278_track_descriptions,
                  R.array.Radio98278_track_types);
            tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            tracksExpander.shuffleMode = getPlaylistMode();
            tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
            tracksExpander.id = getClass().getName();
            playlist = tracksExpander.build();
            setupPlaylistAdapter();
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

      LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, adHolder);

      // The current rotation is recorded once, while the display is available.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 asks applyThemeColor to take the text color from the toolbar theme;
      // onToolbarSwatchReady may change it later.
      applyThemeColor(-1);
   }

   private void loadPlaylist(long maxAgeMillis) {
      // Asks the playlist manager service to read Radio98278_playlist.json, with maxAgeMillis
      // passed as the maximum age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
      // PlaylistManagerReceiver, which onStart registers.
      Intent intent = new Intent("com.ixlevan.usanewyork.Radio98278.PlaylistManager.action.LOAD", null, this,
            Radio98278_PlaylistManager.class);
      intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98278_playlist.json");
      intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
      // Clearing the task and the pending item first marks the lookup as finished. The dialog work
      // is posted to the handler, created with the activity, because callers include lookup
      // listeners as well as onPrepareDialog.
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String shoutcastText = "";
               // TrackInfo2.empty() is compared by reference. Only a distinct metadata object adds
               // the stream statistics block.
               if (metadata != null && metadata != TrackInfo2.empty()) {
                  String lineToAdd;
                  String nl = System.getProperty("line.separator");

                  // For example, item title "Station" with song title "Song" gives "Station", two
                  // line separators, then "Song". An empty song title leaves only the item title.
                  if (metadata.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }

                  // Builds five lines: online status, current and unique listeners, peak
                  // listeners, maximum listeners and bitrate. Each line except the last ends with
                  // the platform line separator.
                  StringBuilder shoutcastStringBuilder = new StringBuilder();

                  // Any non-zero online value counts as online.
                  lineToAdd = getString(metadata.online != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline);
                  shoutcastStringBuilder.append(lineToAdd);
                  shoutcastStringBuilder.append(nl);

                  lineToAdd = getString(R.string.metadata_current_listeners, metadata.currentListeners,
                        metadata.uniqueListeners);
                  shoutcastStringBuilder.append(lineToAdd);
                  shoutcastStringBuilder.append(nl);

                  lineToAdd = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                  shoutcastStringBuilder.append(lineToAdd);
                  shoutcastStringBuilder.append(nl);

                  lineToAdd = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                  shoutcastStringBuilder.append(lineToAdd);
                  shoutcastStringBuilder.append(nl);

                  lineToAdd = getString(R.string.metadata_bitrate, metadata.bitrate);
                  shoutcastStringBuilder.append(lineToAdd);

                  shoutcastText = shoutcastStringBuilder.toString();
               } else {
                  trackInfoTitle = item.title;
               }

               // The fields are reset together, so any values left from an earlier track never
               // appear in this dialog.
               trackInfoShoutcast = shoutcastText;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               // showingTrackInfo is set before showDialog because onPrepareDialog fills the view
               // only while it is true.
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewHtml(item.uri);
            }
         });
      }
   }

   @Override
   public void onClick(View source) {
      if (source != null) {
         final int id = source.getId();
         if (id == R.id.play) {
            // Play gives the activity's playlist to the service and starts at its current index,
            // or at 0 when there is no playlist. Nothing happens until the service is bound.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent startIntent = new Intent(audioService.getPlayAction(),
                     null,
                     this,
                     audioService.getClass());

               int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
               startIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", currentTrack);
               startIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
               startService(startIntent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent pauseIntent = new Intent(audioService.getPauseAction(),
                     null,
                     this,
                     audioService.getClass());

               startService(pauseIntent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(),
                     null,
                     this,
                     audioService.getClass());

               startService(stopIntent);
            }
         } else if (id == R.id.prev) {
            // When the service is playing this playlist, the skip goes to the service. Otherwise
            // only the local cursor moves, and the list is redrawn so the new current row shows.
            if (isPlaybackActive()) {
               Intent previousIntent = new Intent(audioService.getPreviousAction(),
                     null,
                     this,
                     audioService.getClass());

               startService(previousIntent);
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlaybackActive()) {
               Intent nextIntent = new Intent(audioService.getNextAction(),
                     null,
                     this,
                     audioService.getClass());

               startService(nextIntent);
            } else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from getPlaylistMode, so the saved preference is read before
            // the playlist's own field. SEQUENTIAL switches to SHUFFLE; any other mode switches to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing
            // playlist or a null mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                  playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   @Override
   public final void onTrackClick(int track) {
      // Negative positions are ignored; -1, for instance, is the RecyclerView value for no
      // position.
      if (track < 0) {
         return;
      }
      playTrack(track);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      // Every entry uses the row position as its item id, which onContextItemSelected reads back.
      // Track info is offered only for a non-null item. Ringtone also needs hasPhoneService, and
      // each sound entry depends on its enabled flag.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * itemId carries the track position set in onCreateTrackContextMenu. An id of -1, or an unknown group,
    * goes to the base class. Every handled group returns true, even when its action is skipped.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int itemId = item.getItemId();
      if (itemId != -1) {
         switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
               // The pending item is set before showDialog because onPrepareDialog for the spinner
               // reads it to start the lookup.
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(itemId);
                  if (selectedItem != null) {
                     pendingTrackInfoItem = selectedItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_ID_RINGTONE:
               // Without write-settings access, the user is first sent through
               // requestWriteSettingsPermission. onActivityResult then resumes with the remembered
               // request code and track index.
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                  } else {
                     requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                  } else {
                     requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                  } else {
                     requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_ID_SHARE:
               // Shares plain text about the selected track through the system chooser. A missing
               // playlist or item shows a toast and sends nothing.
               if (shareEnabled) {
                  Intent intent = null;
                  if (this.playlist != null) {
                     AudioItem selectedItem = this.playlist.getItem(itemId);
                     if (selectedItem != null) {
                        String nowPlayingText = buildNowPlayingText(selectedItem);
                        if (nowPlayingText.length() == 0) {
                           nowPlayingText = getString(R.string.listening_to, AppInfo.getStationName(this, stationIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_ID_CACHE_ADD_AND_PLAY:
               // Builds a PendingIntent that plays this item from this playlist when the download
               // completes. It goes straight to the bound cache service, or inside a DOWNLOAD
               // Intent when the cache service is not bound. Live streams and items that cannot be
               // downloaded are skipped without a message.
               if (this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(itemId);
                  if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                     // Download this item and play it automatically once it is available
                     final int requestCode = IdGenerator.next();
                     final Playlist activePlaylist = this.playlist;

                     final String itemTitle = selectedItem.title;
                     final Intent playIntent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY",
                           null,
                           this,
                           AudioService.class);

                     playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", itemId);
                     playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);

                     if (activePlaylist != null) {
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", activePlaylist.id);
                     }

                     playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX",
                           Radio98278_PlaylistManager.getActionPrefix());
                     if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", itemTitle);
                     }

                     Intent loadIntent = Radio98278_PlaylistManager.createLoadIntent(this,
                           "Radio98278_playlist.json");
                     playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                     // Flag 0 with a matching earlier PendingIntent would return the earlier one
                     // with its old extras. The fresh IdGenerator request codes keep each play and
                     // load request separate.
                     PendingIntent actualPlayPendingIntent = PendingIntent.getService(this,
                           requestCode, playIntent, 0);

                     if (actualPlayPendingIntent != null) {
                        if (audioCacheService != null) {
                           audioCacheService.download(selectedItem.uri, false, true,
                                 actualPlayPendingIntent);
                        } else {
                           final Intent downloadIntent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD",
                                 null,
                                 getApplicationContext(),
                                 AudioCacheService.class);
                           downloadIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", selectedItem.uri);
                           downloadIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", actualPlayPendingIntent);
                           startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_ID_CACHE_ADD:
               // Queues a download with autoplay off, through the bound cache service or through a
               // DOWNLOAD Intent when it is not bound. Live streams and items that cannot be
               // downloaded are skipped.
               if (this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(itemId);
                  if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                     if (audioCacheService == null) {
                        final Intent addIntent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                        addIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", selectedItem.uri);
                        addIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                        startService(addIntent);
                     } else {
                        audioCacheService.startDownload(selectedItem.uri);
                     }
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_ID_CACHE_REMOVE:
               // Cancelling needs the bound cache service; without it the entry does nothing.
               if (this.playlist != null && audioCacheService != null) {
                  AudioItem selectedItem = this.playlist.getItem(itemId);
                  if (selectedItem != null) {
                     audioCacheService.cancelDownload(selectedItem.uri);
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_ID_PLAY_TRACK:
            case CONTEXT_MENU_GROUP_ID_PLAY_TRACK_FROM_CONTEXT_MENU:
               playTrack(itemId);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;

            case CONTEXT_MENU_GROUP_ID_PAUSE_TRACK:
               // Pause and stop act only when the service is playing this playlist and the
               // selected row is its current track, so they never affect another screen's
               // playback.
               if (this.audioService != null && this.playlist != null
                     && this.playlist.isSameAs(this.audioService.getPlaylist())
                     && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoStart(false);
                  Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                  startService(pauseIntent);
               }
               break;

            case CONTEXT_MENU_GROUP_ID_STOP_TRACK:
               if (this.audioService != null && this.playlist != null
                     && this.playlist.isSameAs(this.audioService.getPlaylist())
                     && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoStart(false);
                  Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                  startService(stopIntent);
               }
               break;

            case CONTEXT_MENU_GROUP_ID_RESET_TRACK:
               // Resets the cached size of the selected track to 0. If the service is playing that
               // very track from this playlist, playback is stopped first, even without a cache
               // service. The list is redrawn only when something changed.
               if (this.audioService != null && this.playlist != null) {
                  boolean changed = false;
                  if (this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoStart(false);
                     this.audioService.stopPlayback();
                     if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                     }
                     changed = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                     changed = true;
                  }

                  if (changed) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_ID_CACHE_DELETE:
               // Deletes the cached file through the bound cache service, or through a DELETE
               // Intent when it is not bound.
               if (this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(itemId);
                  if (selectedItem != null) {
                     if (audioCacheService == null) {
                        final Intent deleteIntent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                     } else {
                        audioCacheService.deleteFromCache(selectedItem.uri);
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Managed dialogs are built here once per id and refilled in onPrepareDialog before each
      // show. removeDialog on the spinner's exit paths discards it, so the next request builds a
      // new one.
      Dialog dialog;
      switch (id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState reach its children through it.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface arg0, int arg1) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;

         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the running task and clears the pending item. With no
            // task the dialog only closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         // Refilled only while showingTrackInfo is true. The error paths open this dialog with the
         // flag false, so it then shows whatever the views already hold.
         case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
               final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
               String trackTitle = null;
               if (title != null) {
                  // A null or empty title shows the track_has_no_title text instead.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     trackTitle = trackInfoTitle;
                  } else {
                     trackTitle = getString(R.string.track_has_no_title);
                  }
                  title.setText(trackTitle);
               }

               // Artist, album, year, stream statistics and description follow one rule: the
               // heading, separator line and text are VISIBLE only when the field is non-empty,
               // and GONE otherwise. Views missing from the layout are skipped.
               View label = null;
               View labelSeparatorLine = null;
               final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
               label = trackInfoView.findViewById(R.id.artist_heading);
               labelSeparatorLine = trackInfoView.findViewById(R.id.artist_line);

               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (label != null) {
                     label.setVisibility(View.VISIBLE);
                  }
                  if (labelSeparatorLine != null) {
                     labelSeparatorLine.setVisibility(View.VISIBLE);
                  }
                  if (artist != null) {
                     artist.setText(trackInfoArtist);
                     artist.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (label != null) {
                     label.setVisibility(View.GONE);
                  }
                  if (labelSeparatorLine != null) {
                     labelSeparatorLine.setVisibility(View.GONE);
                  }
                  if (artist != null) {
                     artist.setVisibility(View.GONE);
                  }
               }

               final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
               label = trackInfoView.findViewById(R.id.album_heading);
               labelSeparatorLine = trackInfoView.findViewById(R.id.album_line);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (label != null) {
                     label.setVisibility(View.VISIBLE);
                  }
                  if (labelSeparatorLine != null) {
                     labelSeparatorLine.setVisibility(View.VISIBLE);
                  }
                  if (album != null) {
                     album.setText(trackInfoAlbum);
                     album.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (label != null) {
                     label.setVisibility(View.GONE);
                  }
                  if (labelSeparatorLine != null) {
                     labelSeparatorLine.setVisibility(View.GONE);
                  }
                  if (album != null) {
                     album.setVisibility(View.GONE);
                  }
               }

               final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
               label = trackInfoView.findViewById(R.id.year_heading);
               labelSeparatorLine = trackInfoView.findViewById(R.id.year_line);

               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (label != null) {
                     label.setVisibility(View.VISIBLE);
                  }
                  if (labelSeparatorLine != null) {
                     labelSeparatorLine.setVisibility(View.VISIBLE);
                  }
                  if (year != null) {
                     year.setText(trackInfoYear);
                     year.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (label != null) {
                     label.setVisibility(View.GONE);
                  }
                  if (labelSeparatorLine != null) {
                     labelSeparatorLine.setVisibility(View.GONE);
                  }
                  if (year != null) {
                     year.setVisibility(View.GONE);
                  }
               }


               final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               label = trackInfoView.findViewById(R.id.shoutcast_heading);
               labelSeparatorLine = trackInfoView.findViewById(R.id.shoutcast_line);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (label != null) {
                     label.setVisibility(View.VISIBLE);
                  }
                  if (labelSeparatorLine != null) {
                     labelSeparatorLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcast != null) {
                     shoutcast.setText(trackInfoShoutcast);
                     shoutcast.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (label != null) {
                     label.setVisibility(View.GONE);
                  }
                  if (labelSeparatorLine != null) {
                     labelSeparatorLine.setVisibility(View.GONE);
                  }
                  if (shoutcast != null) {
                     shoutcast.setVisibility(View.GONE);
                  }
               }

               final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
               label = trackInfoView.findViewById(R.id.description_heading);
               labelSeparatorLine = trackInfoView.findViewById(R.id.description_line);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (label != null) {
                     label.setVisibility(View.VISIBLE);
                  }
                  if (labelSeparatorLine != null) {
                     labelSeparatorLine.setVisibility(View.VISIBLE);
                  }
                  if (description != null) {
                     description.setText(trackInfoDescription);
                     description.setVisibility(View.VISIBLE);

                     // The scroll is posted so it runs after layout has measured the new text. A
                     // scrollTo before that would be clamped against the old content height.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                              @Override
                              public void run() {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           }
                        );
                     }
                  }
               } else {
                  if (label != null) {
                     label.setVisibility(View.GONE);
                  }
                  if (labelSeparatorLine != null) {
                     labelSeparatorLine.setVisibility(View.GONE);
                  }
                  if (description != null) {
                     description.setVisibility(View.GONE);
                  }
               }
            }
            break;

         case DIALOG_GETTING_TRACK_INFO:
            // The lookup is started here, when the spinner is prepared. Success or error later
            // calls showTrackInfo or posts the error dialog, and both paths remove the spinner.
            if (pendingTrackInfoItem != null) {
               final AudioItem item = pendingTrackInfoItem;
               // Live streams use StreamInfoTask unless isNewHtml rejects the URL. A rejected URL,
               // which includes a null one, opens the dialog at once with only the item's title
               // and description.
               if (item.type.isLiveStream()) {
                  if (!isNewHtml(item.uri)) {
                     showTrackInfo(item, TrackInfo2.empty());
                  } else {
                     pendingTrackInfoItem = item;

                     final StreamInfoListener listener = new StreamInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 metadata) {
                           showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String url, int code) {
                           // On error the track-info dialog opens with showingTrackInfo false and
                           // the toast. The lookup then ends in onTrackInfo with TrackInfo2.empty(),
                           // which fills the dialog with the item's title and description.
                           trackInfoTask = null;
                           pendingTrackInfoItem = null;
                           if (handler != null) {
                              handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    showingTrackInfo = false;
                                    showDialog(DIALOG_TRACK_INFO);
                                    Toast.makeText(Radio98278.this, R.string.error_track_info_status_unknown,
                                          Toast.LENGTH_LONG).show();
                                 }
                              });
                           }
                        }
                     };

                     StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{item.uri});
                  }
               } else {
                  pendingTrackInfoItem = item;

                  // Files use a TrackInfoCallback. Assets and URLs report through the same
                  // listener, so both end in the same dialog.
                  final TrackInfoCallback listener = new TrackInfoCallback() {
                     @Override
                     public void onTrackInfoLoaded(TrackInfo metadata) {
                        // A file has no stream data: the dialog shows its title and description.
                        showTrackInfo(item, TrackInfo2.empty());
                     }

                     @Override
                     public void onTrackInfoError() {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);

                                 showingTrackInfo = false;
                                 showDialog(DIALOG_TRACK_INFO);
                                 Toast.makeText(Radio98278.this, R.string.error_track_info_status_unknown,
                                       Toast.LENGTH_LONG).show();
                              }
                           });
                        }
                     }
                  };

                  // Assets are opened as file descriptors on this thread and read by
                  // AssetInfoTask. Other items are read by URL in UrlInfoTask.
                  if (item.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     trackInfoTask = task;

                     try {
                        final String assetName = item.uri;
                        String path = null;

                        // The asset path is folder + "/" + name, or the bare name when
                        // folder is null or empty.
                        String dir = playlist != null ? playlist.folder : "Radio98278/radio_playlist_8";
                        if (dir != null && !"".equals(dir)) {
                           path = dir + "/" + assetName;
                        } else {
                           path = assetName;
                        }

                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                     } catch (IOException e) {
                        // A failure to open the asset ends like a listener error: the task and
                        // pending item are cleared, the dialog opens empty of new data, and a
                        // toast explains.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);

                                 showingTrackInfo = false;
                                 showDialog(DIALOG_TRACK_INFO);
                                 Toast.makeText(Radio98278.this, R.string.error_track_info_status_unknown,
                                       Toast.LENGTH_LONG).show();
                              }
                           });
                        }
                     }
                  } else {
                     UrlInfoTask task = new UrlInfoTask(listener);
                     trackInfoTask = task;
                     task.execute(new String[]{item.uri});
                  }
               }
            } else {
               // With nothing pending there is nothing to fetch. The spinner is removed through
               // the handler, after the current show call has returned.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }
            break;
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the content ad into the same holder used in onCreate once the delayed load is
      // allowed.
      LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, adHolder);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);

      // When enabled, share is always shown as a toolbar action with its icon; otherwise the item
      // is removed from the menu.
      if (shareMenuEnabled) {
         final MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists. A refresh requested before the
      // menu existed is replayed here through showRefreshAction.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshAnimating) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean mHandled = false;

      switch (menuItem.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            mHandled = true;
            break;

         case R.id.refresh:
            // The scroll position is saved before expanding, so setupPlaylistAdapter can restore
            // it when the expanded playlist arrives.
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            mHandled = true;
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            mHandled = true;
            break;

         case R.id.share:
            String nowPlayingText = "";

            // With a current track in the service, the text is listening_to plus the service's
            // now-playing text, unless that equals the no_track placeholder. For URL items the
            // item's URI follows after a space. Without a service track, the playlist's current
            // item is described by buildNowPlayingText.
            if (audioService != null && audioService.hasCurrentTrack()) {
               String activeTrackTitle = audioService.getNowPlayingText();
               boolean isValidTrackTitle = (activeTrackTitle != null && activeTrackTitle.length() > 0 &&
                     !activeTrackTitle.equals(getString(R.string.no_track)));
               if (isValidTrackTitle) {
                  nowPlayingText = getString(R.string.listening_to, activeTrackTitle);
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isUrl()) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText = nowPlayingText + " ";
                  }
                  nowPlayingText = nowPlayingText + audioItem.uri;
               }
            } else {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  AudioItem audioItem = playlist.getCurrentItem();
                  nowPlayingText = buildNowPlayingText(audioItem);
               }
            }

            // An empty result falls back to the station name from stationIndex.
            if (nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.listening_to, AppInfo.getStationName(this, stationIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);

            mHandled = true;
            break;

         case R.id.shuffle_mode_on:
            // The shuffle items leave mHandled false, so super.onOptionsItemSelected still
            // receives them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            break;

         case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);

               mHandled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

               mHandled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

               mHandled = true;
            }
            break;

         default:
            break;
      }

      return mHandled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Binds the audio and cache services and registers the three local receivers. onStop undoes
    * each step, so the two methods must stay paired.
    */
   @Override
   public void onStart() {
      super.onStart();

      // Reread from the player preferences on each start.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to Service
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         final Intent startIntent = new Intent("com.ixlevan.usanewyork.audio.action.START",
               null,
               this,
               AudioService.class);
         startIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
         bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

      // Receivers are created only when null, and onStop nulls them after unregistering, so each
      // start registers one of each with the local broadcast manager.
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // Works only if audioService is still set from an earlier bind. Otherwise onServiceConnected
      // runs the same refresh when the connection arrives.
      refreshPlaybackState();
   }

   @Override
   public void onStop() {

      super.onStop();

      // An expandable playlist is saved unless the playlist manager reports that it is already
      // saving or expanding.
      if (playlistExpandable) {
         if (!Radio98278_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      // The sync task is cancelled before the cache service it reads is unbound.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding clears serviceBinding as well, so the next onStart requests a new bind.
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheServiceBound) {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Dropping trackTitleView makes the next refreshPlaybackState write the title again, because
      // it sets the title only while that view is null. The refresh progress is collapsed as well.
      trackTitleView = null;
      progressBar = null;

      hideRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();

      // Stores the first fully visible row so that restoreScrollPosition can return to it.
      saveScrollPosition();
      activityPaused = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      activityPaused = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onDestroy() {

      // Cancels any running lookup and clears the pending item, so a destroyed instance leaves
      // nothing to resume.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Back from the write-settings screen: if access was granted, the remembered request resumes
      // and may still ask for storage permission. Otherwise the pending request is dropped.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
               setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
         } else {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Only the first result is checked, since each request asks for one permission. The track
      // index comes from pendingRingtoneType, and the pending fields are cleared for every request
      // code, including those passed to super.
      switch (requestCode) {
         case PERMISSION_REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case PERMISSION_REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   private boolean canWriteSettings() {
      // Write-settings access needs a runtime check from API 23 (M) on; earlier versions report
      // true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   @Override
   protected void onRestart() {
      // Only expandable playlists react. An EXPANDED status runs the expansion again, and SAVED
      // reloads with a one-day age limit. Other statuses, such as a load still running, leave the
      // playlist as it is.
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Radio98278_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {

      super.onSaveInstanceState(savedInstanceState);

      // The pending item is saved only when non-null, so a restore without the key means no lookup
      // was running.
      if (pendingTrackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read only while the dialog is open. Otherwise the key is absent, and
      // onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      // Applies the mode to both the activity's playlist and the service's, which may be the same
      // object. The name is saved under PLAYLIST_MODE, which getPlaylistMode reads the next time a
      // playlist is built or loaded. commit writes synchronously.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (audioServicePlaylist != null) {
         audioServicePlaylist.shuffleMode = shuffleMode;
      }

      SharedPreferences preferences = getPlayerPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // The options-menu paths pass null, so they change the mode silently; the button paths pass
      // toast text.
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      // The service receives the mode through setRepeatMode, while the activity's playlist field
      // is set directly. The name is saved under REPEAT_MODE.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      SharedPreferences preferences = getPlayerPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
      // The request is remembered before the dialog opens, because the answer comes back later in
      // onActivityResult.
      pendingRequestCode = requestCode;
      pendingRingtoneType = trackIndex;

      String message = getString(R.string.write_settings_permission_request);

      showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // OK and Cancel share this listener, so which tells them apart. OK opens the
                  // system write-settings screen for this package; any other button, or a cancel,
                  // drops the pending request.
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            }
      );
   }

   private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {
      // Needs WRITE_EXTERNAL_STORAGE. When granted, it acts at once and clears the pending fields.
      // Otherwise it shows a rationale dialog when the platform advises one, or requests the
      // permission directly; onRequestPermissionsResult then finishes with the remembered track
      // index.
      boolean granted = false;

      pendingRequestCode = permissionRequestCode;
      pendingRingtoneType = trackIndex;

      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            String message = getString(R.string.file_save_permission_request);
            showPermissionDialog(message,
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              // The positive button requests with pendingRequestCode, which holds
                              // the same code stored just above.
                              ActivityCompat.requestPermissions(Radio98278.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingRequestCode = -1;
                              pendingRingtoneType = -1;
                              break;
                           default:
                              pendingRequestCode = -1;
                              pendingRingtoneType = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                     }
                  }
            );
         } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
         }
      } else {
         granted = true;
      }

      if (granted) {
         switch (permissionRequestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
               setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
               setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
               setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         pendingRequestCode = -1;
         pendingRingtoneType = -1;
      }
   }

   private void setAsRingtoneType(int trackIndex, int ringtoneType) {
      // Checks run in order: external storage mounted, a playlist, a valid index, not a live
      // stream, and phone service for ringtones. Each failure shows its own toast and returns. On
      // success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
      // type.
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   private String getRingtoneTypeName(int ringtoneType) {
      // Only the three RingtoneManager types are accepted; any other value throws
      // IllegalArgumentException. The callers in this class pass only those three.
      int nameResId;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            nameResId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            nameResId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            nameResId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(nameResId);
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener response,
                                     DialogInterface.OnCancelListener cancel) {
      // The same listener serves both buttons, so callers distinguish them by the which argument.
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, response)
            .setNegativeButton(android.R.string.cancel, response)
            .setOnCancelListener(cancel)
            .create()
            .show();
   }

   private boolean hasPhoneService() {
      // A missing TelephonyManager counts as having phone service. Only an explicit
      // PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks setting a
      // ringtone.
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void showToast(String toastText) {
      // Empty or null text shows nothing.
      if (toastText != null && toastText.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(toastText);
            toast.show();
         }
      }
   }

   /**
    * Ringtone setting needs shared external storage; any state other than MEDIA_MOUNTED is
    * refused.
    */
   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private String buildNowPlayingText(AudioItem audioItem) {
      // The composer, lyricist and conductor locals hold the item's artist, album and year. For
      // example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A URL
      // item then gets a space and its URI. With no title, the URI alone is used. The result is
      // always wrapped in listening_to, which makes an empty string for a null item.
      String nowPlaying = "";
      if (audioItem != null) {
         String trackName = audioItem.title;
         if (trackName != null && trackName.length() > 0) {
            String composer = audioItem.artist;
            String lyricist = audioItem.album;
            String conductor = audioItem.year;

            boolean hasComposer = composer != null && composer.length() > 0;
            boolean hasLyricist = lyricist != null && lyricist.length() > 0;
            boolean hasConductor = conductor != null && conductor.length() > 0;

            if (hasComposer || hasLyricist || hasConductor) {
               String text = trackName + " (";

               if (hasComposer) {
                  text = text + composer;

                  if (hasLyricist) {
                     text = text + ", " + lyricist;
                  }

                  if (hasConductor) {
                     text = text + ", " + conductor;
                  }
               } else {
                  if (hasLyricist) {
                     text = text + lyricist;

                     if (hasConductor) {
                        text = text + ", " + conductor;
                     }
                  } else {
                     if (hasConductor) {
                        text = text + conductor;
                     }
                  }
               }
               trackName = text + ")";
            }

            if (audioItem.isUrl()) {
               nowPlaying = (trackName.length() > 0 ? trackName + " " : trackName) + audioItem.uri;
            } else {
               nowPlaying = trackName;
            }
         } else {
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
               nowPlaying = audioItem.uri;
            }
         }
      }

      return getString(R.string.listening_to, nowPlaying);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.ixlevan.usanewyork.Radio98278.PlaylistManager.action.SAVE", null, this,
            Radio98278_PlaylistManager.class);
      intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98278_playlist.json");
      // The playlist is handed over through the static setCurrentPlaylist before the Intent is
      // sent, because the Intent carries only the file name.
      Radio98278_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void expandPlaylist() {
      final Intent intent = new Intent("com.ixlevan.usanewyork.Radio98278.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio98278_PlaylistManager.class);

      // The expander is built without resources and carries only the folder, modes and id. The
      // manager receives the resource array ids in the Intent and fills the tracks.
      // SAVE_AFTER_EXPANDING asks it to write the file, so the EXPANDED handler does not save.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Radio98278/radio_playlist_8";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = getClass().getName();
      Radio98278_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio98278_track_files);
      intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio98278_track_titles);
      intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio98278_track_descriptions);
      intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio98278_track_types);
      intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME",
            "Radio98278_playlist.json");
      intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // The refresh progress stays up until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
      // hides it.
      showRefreshAction();
   }

   private SharedPreferences getPlayerPreferences() {
      // A named preferences file holds the shuffle and repeat modes. It is separate from
      // getPreferences, which stores the scroll position.
      return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", MODE_PRIVATE);
   }

   private void applyThemeColor(int color) {
      // With -1 the color comes from the toolbar theme's primary color. If that theme attribute is
      // missing, textColor keeps its previous value.
      if (color == -1) {
         int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (toolbarThemeResId != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            textColor = color;
         }
      } else {
         textColor = color;
      }

      // The accent color starts as the text color and is replaced by the theme's accent when a
      // toolbar theme exists.
      accentTextColor = textColor;
      int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
         accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);
      }

      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         // SRC_IN keeps each icon's shape and alpha but replaces its color with the text color.
         play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(textColor);
      }
      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(textColor);
      }
      ImageView stop = (ImageView) findViewById(R.id.stop);
      if (stop != null) {
         stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void refreshPlaybackState() {
      // Does nothing unless the service is playing this activity's playlist. The title is written
      // only while trackTitleView is null, which is true after onStop or playTrack. The one-second
      // updater starts only while the service is playing.
      if (audioService != null && isPlaybackActive()) {
         if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String time = position != -1 ? TimeFormatter.format(position) : "0:00";
            setTimeText(time);

            if (audioService.isPlaying()) {
               if (currentTimeView != null) {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         } else {
            setTimeText("0:00");
         }

         updatePlayButtons(audioService.isPlaying());
      }
   }

   private void setTrackTitle(String trackTitle) {
      // statusText keeps the last title so it can be saved and restored, and so the receivers can
      // compare it with the no_track placeholder.
      statusText = trackTitle;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
   }

   private void setTimeText(String timeString) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeString);
      }
   }

   private void updatePlayButtons(boolean isTrackPlaying) {
      // The service counts as playing only when it is playing this playlist. Play and pause are
      // shown as opposites; the stop button is left as it is.
      boolean isPlaying = isTrackPlaying && isPlaybackActive();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void startBlinking() {
      // The blinking starts only if the timer exists.
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   private void stopBlinking() {
      // Stopping also needs the time view, so that it can be left visible.
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void resetProgress() {
      // The seek bar is looked up again here if onStop dropped it.
      if (progressBar == null) {
         progressBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (progressBar != null) {
         progressBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   private void playTrack(int track) {
      // The playlist cursor moves even when playback cannot start. Starting needs an adapter item
      // at that position and a bound service. If the connection was lost, the play Intent is also
      // used to bind again, and the refresh waits for onServiceConnected.
      if (playlist != null) {
         playlist.setCurrentIndex(track);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;

      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);

         Intent startIntent = new Intent(audioService.getPlayAction(),
               null,
               this,
               audioService.getClass());

         startIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", track);
         startService(startIntent);
         // Clearing the cached title view makes refreshPlaybackState write the new track's title.
         trackTitleView = null;

         if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackState();
      }
   }

   private void showRefreshAction() {
      // With the menu item available, its action view is expanded at once. Otherwise
      // refreshAnimating defers the request until onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshAnimating = false;
      } else {
         refreshAnimating = true;
      }
   }

   private void hideRefreshAction() {
      // refreshAnimating is cleared even without a menu item, so a deferred request is not
      // replayed later.
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshAnimating = false;
   }

   private void setupPlaylistAdapter() {
      // The adapter is created once; later playlists are swapped into it. The scroll position is
      // then restored from preferences.
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter =
               new PlaylistAdapter(this,
                     this,
                     this,
                     playlist,
                     R.layout.audio_list_row_radio98278);
         recyclerView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreScrollPosition();

      if (playlist == null || audioService == null) {
         return;
      }

      // Runs the same auto-play rule as onServiceConnected, for when the playlist arrives after
      // the service. autoPlayTrackIndex wins. autoPlayOnStart is cleared whenever this runs with
      // both a playlist and a service.
      boolean samePlaylist = false;
      if (autoPlayTrackIndex >= 0) {
         samePlaylist = playlist.isSameAs(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(autoPlayTrackIndex);
         }
         autoPlayTrackIndex = -1;
      } else {
         if (!autoPlayOnStart) {
            return;
         }
         samePlaylist = playlist.isSameAs(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(0);
         }
      }
      autoPlayOnStart = false;
   }

   private void restoreScrollPosition() {
      // getPreferences is private to this activity class, so the saved row index is not shared
      // with other screens. With no saved value the list starts at row 0.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         int firstItem = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(firstItem);
         }
      }
   }

   private void saveScrollPosition() {
      if (layoutManager != null) {
         // When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, and 0
         // is stored instead.
         int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstItem == -1) {
            firstItem = 0;
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstItem);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private static String getAnalyticsEventName() {
      // Returns "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   private boolean isNewHtml(String url) {
      // A null URL returns false, so a stream without a URI is treated like a rejected one and
      // skips the network lookup.
      return url != null && !url.equals(lastBadHtml);
   }

   private boolean isPlaybackActive() {
      // True only when the service's playlist matches this activity's by isSameAs, which keeps
      // this screen from reacting to another screen's playback.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean isCachedFilePresent(String fileName) {
      // Empty or null file names count as absent. The full path comes from the cache service, so
      // the check also needs the service to be bound.
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   // Carries the playback position and state of the service's playlist over to a newly loaded playlist.
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      // By the time the receivers call this, the playlist field already holds newPlaylist. When
      // the service's playlist equals it, only the playback state is copied over. Otherwise a
      // playlist that differs by isSameAs returns early without being handed to the service.
      if (audioService != null && newPlaylist != null) {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null) {
            Playlist.ensureInitialized();
            if (!oldPlaylist.isEqualTo((Object) playlist)) {
               if (!oldPlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // The old current index is kept unless it is -1 or no longer points at the
               // service's current item. In that case the item is looked up in the new playlist,
               // first as an item and then by URI. For example, service item Y at new index 5
               // gives current index 5.
               int currentTrack = oldPlaylist.getCurrentIndex();
               if (currentTrack == -1
                     || !AudioItem.isSameTrack(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     currentTrack = newPlaylist.indexOf(currentItem);
                     if (currentTrack == -1) {
                        currentTrack = newPlaylist.indexOf(currentItem.uri);
                     }
                  } else {
                     currentTrack = -1;
                  }
               }
               if (newPlaylist.isValidIndex(currentTrack)) {
                  newPlaylist.setCurrentIndex(currentTrack);
               }
            }
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private Playlist.ShuffleMode getPlaylistMode() {
      // The saved preference wins. After it come the playlist's mode, then the service's, then
      // SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
      // IllegalArgumentException.
      String savedShuffleMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode shuffleMode = savedShuffleMode != null ? Playlist.ShuffleMode.valueOf(savedShuffleMode) : null;
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Broadcasts are ignored while the service is not playing this playlist, so another
         // screen's playback does not change these controls.
         if (!isPlaybackActive()) {
            return;
         }

         if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
            String status = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
            intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
            // valueOf throws when the STATE extra is missing or names no PlaybackState.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(status);

            switch (playbackState) {
               // Preparing already shows the pause button and resets the time to 0:00 before any
               // position arrives.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayButtons(true);
                  stopBlinking();
                  if (progressBar != null) {
                     progressBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;

               case Playing:
                  refreshPlaybackState();

                  updatePlayButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayButtons(false);
                  startBlinking();
                  break;

               case Stopped:
                  // Stopped clears the title unless it already shows the no_track placeholder.
                  resetProgress();

                  updatePlayButtons(false);
                  stopBlinking();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }
            // Every state change redraws the rows so they follow the new playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
            if (progressBar != null) {
               // A missing SEEK_POSITION extra reads as 0, which shows 0:00.
               int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
               progressBar.setProgress(position);

               setTimeText(TimeFormatter.format(position));
            } else {
               int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);

               setTimeText(TimeFormatter.format(position));
            }
            return;
         }

         if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String titleText = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows the no_track placeholder. A real text that arrives
            // while stopped is blanked, unless the title already shows the placeholder. For
            // example, stopped with title "Song" and incoming "Song2" gives an empty title.
            if (titleText != null && titleText.length() != 0) {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  titleText = "";
               }
            } else {
               titleText = getString(R.string.no_track);
            }
            setTrackTitle(titleText);
            return;
         }

         // TRACK_CHANGED changes nothing here. ERROR puts its message in the title line when one
         // is given.
         if (!"com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action)
               && "com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Decided before the playlist field is replaced: the service gets the new playlist only
         // if it holds none or one matching the old field. A null service also gives false, which
         // keeps the later setPlaylist call from running without a service.
         boolean updateServicePlaylist = true;

         if ("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               updateServicePlaylist = false;
            }

            // The loaded playlist's own modes are overridden: repeat is OFF and shuffle comes from
            // getPlaylistMode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            Playlist playlist1 = Radio98278_PlaylistManager.getCurrentPlaylist();
            if (playlist1 != null) {
               playlist = playlist1;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The sync runs first so the current index carries over before the adapter shows
               // the list. setupPlaylistAdapter may start auto-play, and savePlaylist writes the
               // loaded playlist back through the manager.
               syncWithServicePlaylist(playlist);
               setupPlaylistAdapter();
               savePlaylist();

               if (updateServicePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlaybackState();

               // A paused service resumes the blinking time after the new playlist takes over.
               if (audioService != null && isPlaybackActive()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
            return;
         }

         if ("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist could be loaded, the playlist is expanded from the resource
            // arrays instead.
            expandPlaylist();
            return;
         }

         // Handled like PLAYLIST_LOADED, but without saving or refreshing the playback state. The
         // refresh progress is hidden even when no playlist came back.
         if ("com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               updateServicePlaylist = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            Playlist playlist2 = Radio98278_PlaylistManager.getCurrentPlaylist();
            if (playlist2 != null) {
               playlist = playlist2;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncWithServicePlaylist(playlist);
               setupPlaylistAdapter();

               if (updateServicePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            hideRefreshAction();
            return;
         }

         // PLAYLIST_SAVED needs no action. For ERROR, only an ERROR_EXPANDING status hides the
         // refresh progress. A STATUS extra that names no PlaylistStatus makes valueOf throw.
         if (!"com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.ixlevan.usanewyork.Radio98278.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * doInBackground runs on a worker thread and reads the activity's playlist and both service
    * fields. It checks isCancelled before each item, so onStop's cancel stops the loop at the next
    * item. onPostExecute runs on the UI thread.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      Radio98278 activity;

      @Override
      protected Boolean doInBackground(Void... params) {
         Playlist playlist = activity.playlist;
         boolean changed = false;
         if (playlist != null && activity.audioCacheService != null) {
            // QUEUED entries start downloading only when ConnectivityUtils reports the device
            // online.
            boolean allowDataPlan = ConnectivityUtils.isOnline();

            if (activity.audioService != null) {
               boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service is playing another playlist, AudioItem.empty() is compared
               // instead of the service's current item.
               AudioItem audioItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int itemCount = activity.playlist.size();
               changed = false;
               for (int i = 0; i < itemCount && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean activeTrack = item.isSameAs(audioItem);

                     if (activity.audioCacheService.isCached(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.pinned) {
                           // A pinned flag survives only with the file present on disk.
                           if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(url, true);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // QUEUED entries are queued again only when online.
                        if (allowDataPlan && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.startDownload(item.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!currentPlaylist || !activeTrack)) {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The active track's entry gets STREAMING or PLAYING while the service plays,
                     // and PAUSED while it is paused. In any other state, such as stopped, the
                     // entry is left unchanged.
                     if (currentPlaylist && activeTrack) {
                        CacheItem.CacheState stateToSet;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              stateToSet = CacheItem.CacheState.STREAMING;
                           } else {
                              stateToSet = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           stateToSet = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemStatus(url, stateToSet);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the audio service, only the pinned flags are reconciled.
               int itemCount = activity.playlist.size();
               changed = false;
               for (int i = 0; i < itemCount && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;

                     if (activity.audioCacheService.isCached(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.pinned) {
                           if (activity.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemFlag(url, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(url, true);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }

         return changed;
      }

      @Override
      protected void onPostExecute(Boolean result) {
         // The list is redrawn only when an entry changed and the task was not cancelled.
         if (!isCancelled() && result && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }
}
