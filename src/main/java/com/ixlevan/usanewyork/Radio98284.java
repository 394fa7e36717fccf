/*
 * Drives a radio-style audio list screen. It shows a playlist in a RecyclerView, sends play,
 * pause, stop, skip and mode commands to a bound AudioService as start intents, and mirrors the
 * service's state in the title, time label and buttons through local broadcasts. onCreate builds
 * the playlist straight from resource arrays, or asks the playlist manager service to load or
 * expand it, and that service's broadcasts later replace the activity's playlist. onStart binds
 * the audio and cache services and registers three receivers; onStop saves the playlist, unbinds
 * the services and unregisters the receivers. Track details go through a progress dialog whose
 * preparation starts a background lookup, whose callbacks post runnables that fill shared fields
 * and open the detail dialog, while setting a sound chains the write-settings screen, the storage
 * permission request and a start of SetRingtoneService.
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
import android.media.AudioManager;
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

public class Radio98284 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean analyticsEnabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached, passing the fixed key "material".
     */
    private static AndromoActivity.NavigationHelper parentReachabilityChecker = new AndromoActivity.NavigationHelper();

    /**
     * Ids for the two managed dialogs. DialogTrackInfo is the indeterminate progress dialog shown
     * while details are fetched, and DialogShowTrackInfo shows the collected fields.
     * onCreateDialog and onPrepareDialog switch on these values, so they must stay distinct from
     * each other and from ids the base class handles.
     */
    static final int DialogShowTrackInfo = 2;
    static final int DialogTrackInfo = 3;

    /**
     * Starting tint for the control icons and texts. applyToolbarTheme overwrites it with the
     * theme's primary color, or with a passed hint, and keeps it only when the theme has no
     * toolbar_theme attribute.
     */
    private int toolbarColor = -536870913;
    private int toolbarSecondaryColor = -536870913;
    /**
     * Background of the music_controls bar, taken from onToolbarSwatchReady when that callback
     * passes a value other than -1.
     */
    private int toolbarBackgroundColor;
    /**
     * serviceBound is set by the connection callback. bindRequested is set as soon as a bind is
     * issued, so a second onStart before the connection arrives does not bind twice. onStop resets
     * both after unbinding, which allows a fresh bind on the next start.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set true when the activity hands over a non-configuration instance (a configuration change),
     * and cleared in the following onPause.
     */
    private boolean configurationChanging;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Guards unbindService in onStop, so the cache service is only unbound while the connection
     * reports it bound.
     */
    private boolean audioCacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Switches for the track context menu. onCreateTrackContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again before acting on the
     * entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item. It is true whenever the playlist is
     * expandable, and it survives recreation through the saved state.
     */
    private boolean refreshActionNeeded;
    /**
     * Null until the options menu is built, and also when the refresh item was removed;
     * showRefreshIndicator and hideRefreshIndicator only touch the action view when this is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh indicator that was asked for before the menu existed. onCreateOptionsMenu
     * starts the indicator once the item is available, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one
     * reference is held at a time.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The activity's own playlist. It may be the same object as the service's playlist after
     * onServiceConnected or syncPlaylistFromService; elsewhere the two are compared with isSameAs.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text put into the title view. It is saved in the instance state and compared with the
     * no_track string to decide whether a stopped state clears the title.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Phase of the blinking time label; each blinker tick shows or hides the label according to
     * this flag and then flips it.
     */
    private boolean timeLabelVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; this gates
     * the refresh, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot auto-play requests. An index from the AutoPlayTrack extra wins over playing the
     * first track. Whichever of onServiceConnected or refreshPlaylistView first sees both a
     * playlist and a service consumes them, so a track is auto-played at most once.
     */
    private boolean autoPlayFirstTrack;
    private int autoPlayTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * Created while the activity is constructed, so it posts to the main thread; the track-info
     * callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();

    // pending tasks
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, carries a sound request across the write-settings screen
     * and the permission dialogs. It holds the track index, not a sound type, and -1 in either
     * field means nothing is pending.
     */
    private int pendingTrackType = -1;


    private CacheHandle cacheStatus;
    /**
     * -1 until onCreate fills it from AppInfo; used as the station for the share text when no
     * track description is available.
     */
    int stationIndex = -1;

    /**
     * On connect this callback syncs the two playlists and may start a one-shot auto-play,
     * refreshing the controls first. On disconnect it only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference read from the binder is checked for null before every use
            // below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            hasTimeLabel();
            // Only has an effect when the service is on this activity's playlist; see
            // isPlaybackActive.
            refreshPlaybackUi();
            // A service reconnected while paused on this playlist restarts the blinking time
            // label, so the paused state stays visible after recreation.
            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeLabelBlinker();
            }

            // after the service is connected we need to update the track title
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSameAs ours, the activity
                // adopts the service's instance so both share one current index and state. If the
                // service's playlist is null or empty, ours is handed to it. A service on a
                // different playlist keeps it untouched.
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.isSameAs(playlist2)) {
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // Auto-play is allowed when the service is stopped, or paused on another playlist.
                // Example: a service paused on this same playlist gives false, so reopening the
                // screen never restarts a paused session.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() == true || (audioService.isPaused() == true && samePlaylist == false);
                // An explicit index from the intent takes precedence. Both requests are cleared
                // and the method returns, so the first-track rule below cannot also fire.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is switched before the older per-activity file is merged and deleted.
            // The sync task starts only after audioCacheService is assigned, because its
            // background pass reads that field.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98284_cache.dat");
            isAudioCacheEnabled();
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and services only through this reference, so it must
            // be set before execute.
            cacheSyncTask.activity = Radio98284.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheStatus = null;
            isAudioCacheEnabled();
        }
    };

    // toggles the time label on each tick so it blinks while paused
    private BlinkTimer timeLabelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The label is shown when the flag is true and hidden otherwise, and then the flag
                // flips, so consecutive ticks alternate between visible and invisible.
                int vis = (timeLabelVisible) ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(vis);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Updates the progress display from the service position and reposts itself one second later
     * only while the service is playing, so the loop ends by itself after a pause or stop. A
     * position of -1 is shown as 0:00. When there is no seek bar, the time label's view carries
     * the repost.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeStr = TimeFormatter.format(pos);
                        updateTimeText(timeStr);
                    } else {
                        seekBar.setProgress(pos);
                        updateTimeText("0:00");
                    }
                    // reschedule to run again in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    hasTimeLabel();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String timeStr = TimeFormatter.format(pos);
                        updateTimeText(timeStr);
                    } else {
                        updateTimeText("0:00");
                    }
                    // reschedule to run again in 1 second
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // fixed feature switches of this activity
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeLabel() {
        return true;
    }

    private static boolean hasTrackTitle() {
        return true;
    }

    /**
     * Always false, so every setAutoStart(isAudioCacheEnabled()) call passes false.
     */
    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Repeat mode applied to every playlist that arrives from the playlist manager, whatever mode
     * the previous playlist had.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98284_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases the fixed type name and appends a suffix, giving "radio_event".
     */
    private static String buildAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of screens that may act as this activity's parent, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the music_controls stub, the recycler view and the
        // content ad layout that onCreate looks up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // update the controls background color
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        // update the colors of the controls
        applyToolbarTheme(textColor);
    }

    /**
     * Builds the screen, restores state, and either builds the playlist at once or asks the
     * manager for it; the services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98284_activity_title);

        // The controls stub is replaced by radio_controls. An inflated id of -1 (View.NO_ID)
        // leaves the inflated root with the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                // just hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be set, because updatePlayPauseButtons also looks them up. Each
        // found button routes its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // set up the recycler view manager and adapter for this list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fills the station on the first creation of this instance, while the field still
        // holds -1.
        if (stationIndex == -1) {
            stationIndex = AppInfo.getStationId(this);
        }

        // True when the restored state contained a pending track-info item; together with an open
        // detail dialog, it forces a zero maximum age for the playlist load below.
        boolean newAndroid = false;
        if (savedInstanceState != null) {
            // Each key mirrors one written in onSaveInstanceState, so renaming a key on one side
            // silently loses that value.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            newAndroid = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title view exists by now, so the saved title appears before the audio service
            // reconnects.
            if (statusText != null) {
                updateTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            newAndroid = false;
        }

        // see if we have an AutoPlayTrack intent extra
        boolean fromNotification = false;
        {
            Intent i = getIntent();
            if (i != null) {
                // The extra is read only on a fresh start, so recreation after rotation does not
                // replay the requested track.
                if (savedInstanceState == null) {
                    autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
                }
                fromNotification = i.getBooleanExtra("fromNotification", false);
            }
        }
        // The first track is auto-played only on a fresh start that did not come from the
        // notification.
        autoPlayFirstTrack = savedInstanceState == null && fromNotification == false;

        // build the playlist here only if the playlist manager is not already loading or expanding it
        if (Radio98284_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Whether the playlist needs expanding is decided from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio98284_track_types, R.array.Radio98284_track_files);
            if (playlistExpandable == true) {
                // we should show the refresh action since we know the playlist is expandable
                refreshActionNeeded = true;
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, passed to the manager as the
                // maximum age of the saved playlist. It drops to 0 when a detail dialog was
                // showing or a track-info lookup was pending.
                long maxPlaylistAge = (showingTrackInfo == true || newAndroid == true) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxPlaylistAge);
            } else {
                // the playlist is static - build the track list directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio98284/radio_playlist_14";
                Playlist.PlaylistExpander expander2 = expander.withResources(this, R.array.Radio98284_track_files,
                        R.array.Radio98284_track_titles, R.array.Radio98284_track_descriptions, R.array.Radio98284_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.id = this.getClass().getName();
                playlist = expander2.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy; the playlist arrives later through
            // PlaylistManagerReceiver. On a fresh start only the expandable flag is worked out
            // here, because restored state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio98284_track_types, R.array.Radio98284_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // While the manager is expanding, the refresh indicator is requested now; if the menu
            // does not exist yet, showRefreshIndicator defers it.
            if (Radio98284_PlaylistManager.isExpanding(this) == true) {
                showRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the content ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // save the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // use the color specified by the toolbar theme
        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every track-info field and the UI flags that onCreate reads back; the pending
        // item is only stored when set, so onCreate's null check on it decides newAndroid.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; onPrepareDialog
        // reapplies it with a posted scrollTo.
        if (showingTrackInfo == true && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list's scroll position and the playlist state are written on every pause, before the
        // activity can be stopped or destroyed.
        saveListState();
        configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        // just use the base class default action
        super.onBackPressed();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a one-day limit, and any other status leaves the
        // playlist alone.
        if (playlistExpandable == true) {
            AdHelper.refresh();

            PlaylistStatus status = Radio98284_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxPlaylistAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // get the player type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with the player type extra. bindRequested keeps a restart
        // that happens before the connection arrives from binding twice.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent i = new Intent("com.ixlevan.usanewyork.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its connection callback starts a fresh cache
        // sync each time.
        bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date if the service is still connected from before.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and when the manager is neither saving nor
        // expanding, so a running job is not overlapped.
        if (playlistExpandable == true && Radio98284_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check, and it suppresses
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound == true) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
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

        // Dropping the cached views makes the next lookup fetch them again. A null trackTitleView
        // also lets refreshPlaybackUi rewrite the title after the restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    @Override
    public void onDestroy() {
        // cancel any pending track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DialogShowTrackInfo:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DialogTrackInfo: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DialogTrackInfo);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        // IMPORTANT: call the base class implementation first
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case DialogShowTrackInfo:
                // Note we do not show it if the activity was reloaded while the dialog was up
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        titleText.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // we have to use post() to scrollTo() to work correctly
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DialogTrackInfo:
                // A live stream gets a stream metadata lookup unless its uri equals lastBadHtml,
                // in which case empty info is shown at once. Other items are read from an asset
                // file descriptor or from their URL. With no pending item, the progress dialog is
                // simply closed.
                if (gettingTrackInfoItem != null) {
                    AudioItem item = gettingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        // lookup the shoutcast metadata
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        ItemInfoCallback callback = new ItemInfoCallback(this, item);
                        if (item.isAsset() == true) {
                            AssetFileDescriptor fd;
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                // The asset path is prefixed with the playlist's audio folder when
                                // one is set, for example "audio" and "a.mp3" give "audio/a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : "Radio98284/radio_playlist_14";
                                if (audioFolder != null && audioFolder.equals("") == false) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                // A missing asset throws IOException. The catch clears the lookup
                                // state and posts the default runnable, so the dialog still shows
                                // the item's own title and description.
                                fd = getAssets().openFd(assetPath);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new DefaultTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Initializes the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return
     * false it will not be shown.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced onto the toolbar with its icon, or removed when sharing is off.
        // The refresh item is kept only for expandable playlists, and a refresh requested earlier
        // starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem mi;

        // force the share option to appear as an action on the toolbar
        if (showShareAction) {
            mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean showActionBar = false;
        // Passes false for showActionBar to the base class overload that finishes building the
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, showActionBar);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This method is called whenever an item in the options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed,
     * true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // goto_current_track only shows a toast. The repeat items count as handled only when a
        // playlist exists, otherwise they fall through to the base class, and the shuffle items
        // are always passed on as well.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // save the current scroll position and expand the playlist
                saveListState();
                expandPlaylist();

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String desc = "";
                // Share text comes from the service's now-playing text, unless it is empty or the
                // no_track string. A URL item appends a space and its uri. Without a service
                // track, the playlist's current item is described instead, and an empty result
                // falls back to the station name.
                if (audioService != null && audioService.hasCurrentTrack() == true) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrl() == true) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    desc = describeTrack(item2);
                }
                if (desc.length() == 0) {
                    String name = AppInfo.getStationName(this, stationIndex);
                    desc = getString(R.string.listening_to, name);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop goes through a start intent with the service's own stop action rather than
                // a direct call.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
        }
        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes (no adapter position) are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a track in the list is long clicked.
     *
     * @param menu The context menu being built
     * @param index The index of the track
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // show a context menu
        if (playlist != null && playlist.isValidIndex(index) == true) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed == true && isPhone() == true) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed == true) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed == true) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                int order = 0;
                menu.add(4, index, order, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This event is called when a context menu option is selected
     *
     * @param item The menu item that was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        AudioItem item2;

        // The item id is a track index, so -1 means no track and the item goes straight to the
        // base class.
        if (item.getItemId() != -1) {
            int mode = item.getGroupId();
            index = item.getItemId();
            switch (mode) {
                // The chosen item becomes the pending lookup, and showing the progress dialog
                // starts the lookup in onPrepareDialog.
                case 6: {
                    if (playlist != null) {
                        item2 = playlist.getItem(index);
                        if (item2 != null) {
                            gettingTrackInfoItem = item2;
                            showDialog(DialogTrackInfo);
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneAllowed == true) {
                        // With settings writable, the chain moves on to the storage permission;
                        // otherwise the user is first sent to the write-settings screen. Both
                        // paths record the request and the track index as pending.
                        if (canWriteSettings() == true) {
                            requestStoragePermissionForRingtone(RINGTONE_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationSoundAllowed == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermissionForRingtone(NOTIFICATION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmSoundAllowed == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermissionForRingtone(ALARM_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares describeTrack's text for the chosen item. A missing item or playlist
                    // shows an error toast and starts nothing.
                    if (shareAllowed == true) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String desc = describeTrack(item2);
                                if (desc.length() == 0) {
                                    String name = AppInfo.getStationName(this, stationIndex);
                                    desc = getString(R.string.listening_to, name);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11: {
                    // download the track and play it as soon as it's done
                    item2 = (playlist != null) ? playlist.getItem(index) : null;
                    // Download-then-play applies only to downloadable items that are not live
                    // streams.
                    if (item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false) {
                        // The PLAY intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title and a pending LOAD intent. This lets
                        // the service reload the playlist and start the track once the download
                        // finishes. Each PendingIntent gets a fresh request code from IdGenerator.
                        int requestCode = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String itemTitle = item2.title;
                        Intent autoPlayIntent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            autoPlayIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", pl.id);
                        }
                        autoPlayIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX", Radio98284_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && itemTitle.isEmpty() == false) {
                            autoPlayIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio98284_PlaylistManager.createLoadIntent(this, "Radio98284_playlist.json");
                        autoPlayIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD start
                            // intent with the same uri and auto-play data reaches the service even
                            // when it is not running.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, autoPlayPendingIntent);
                            } else {
                                // startService() ensures the service will start in any case, in case it isn't running yet
                                Intent i = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item2.uri);
                                i.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                                i.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(i);
                            }
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 12: {
                    // Same eligibility rule as case 11, but the download starts without auto-play.
                    item2 = (playlist != null) ? playlist.getItem(index) : null;
                    if (item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false) {
                        if (audioCacheService == null) {
                            // startService() ensures the service will start in any case, in case it isn't running yet
                            Intent i = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item2.uri);
                            i.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.startDownload(item2.uri);
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel the download of the item
                    item2 = (playlist != null && audioCacheService != null) ? playlist.getItem(index) : null;
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(index);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service is on this playlist and the index
                    // is its current one. Auto-play is turned off first.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                // The track is cleared in the service only when this playlist is playing and the
                // index is its current one. With a bound cache service, the item's size is reset to
                // 0 either way. The list is redrawn only after one of these changes.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            playlistChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // delete the item from the cache
                    item2 = (playlist != null) ? playlist.getItem(index) : null;
                    if (item2 != null) {
                        if (audioCacheService == null) {
                            // startService() ensures the service will start in any case, in case it isn't running yet
                            Intent i = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item2.uri);
                            startService(i);
                        } else {
                            audioCacheService.deleteFromCache(item2.uri);
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 without a playlist, so it also takes over a service that was on another
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    i.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                    startService(i);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, the skip goes to the service. Otherwise only
                // the local selection moves and the list is redrawn to show it, with no playback
                // started.
                if (isPlaybackActive() == true) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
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
            } else if (viewId == R.id.next) {
                if (isPlaybackActive() == true) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // toggle between sequential and shuffle
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // cycle through the repeat states:
                // REPEAT_OFF -> REPEAT_SINGLE -> REPEAT_ALL -> REPEAT_OFF and so on
                Playlist.RepeatMode rm = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rm) {
                    case OFF: {
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    }
                    case ONE_TRACK: {
                        String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    }
                    case ALL_TRACKS: {
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * State for the detail dialog, shared by onPrepareDialog, the saved instance state,
     * showTrackInfo and the nested runnables. That is why the fields are package-visible rather
     * than private.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;		// shoutcast metadata
    String trackInfoDescription;
    private View trackInfoView;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * The uri of a stream whose metadata lookup is skipped. It is volatile because it can be read
     * and written off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null path that differs from lastBadHtml. A null uri gives false, so such a
     * live item goes straight to empty info.
     */
    private boolean isNewHtml(String path) {
        return (path != null && path.equals(lastBadHtml) == false);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // May be called from a background callback. The lookup references are cleared at once, and
        // the dialog work is posted to the main thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogTrackInfo);
                    // Full info means a non-null value other than the shared empty instance. It
                    // adds the song title to the heading and lists the online status, listeners,
                    // peak, maximum and bitrate, joined by the system line separator.
                    boolean fullInfo = info != null && info != TrackInfo2.empty();

                    String infoText;
                    String br = System.getProperty("line.separator");
                    if (fullInfo) {
                        String summary = info.getSongTitle();
                        // Example: item title "Morning" with song title "Tune" gives "Morning",
                        // two line separators, then "Tune"; an empty song title leaves "Morning"
                        // alone.
                        trackInfoTitle = (summary.length() > 0) ? item.title + br + br + summary : item.title;
                        String statusStr = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String str1, str2, str3, str4;
                        str1 = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        str2 = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        str3 = getString(R.string.metadata_max_listeners, info.maxListeners);
                        str4 = getString(R.string.metadata_bitrate, info.bitrate);
                        infoText = statusStr + br + str1 + br + str2 + br + str3 + br + str4;
                    } else {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // and shows only the title, stream details and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogShowTrackInfo);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both the activity's and the service's playlists are updated, since they can be different
     * objects. The mode name is stored under PLAYLIST_MODE. A null message (the menu path) shows
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playlist2 = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        showToast(msg);
    }

    /**
     * The service is told through its own setter, and the local playlist is changed directly. The
     * mode name is persisted under REPEAT_MODE, and a null message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        showToast(msg);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument. Back or a touch
     * outside goes to the cancel listener, so callers must clear pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * These codes serve as permission request codes and as pendingRequestCode values; 50 is only
     * used for the write-settings screen result in onActivityResult.
     */
    static final int RINGTONE_REQUEST_CODE = 1;
    static final int NOTIFICATION_REQUEST_CODE = 2;
    static final int ALARM_REQUEST_CODE = 3;
    static final int CAN_WRITE_SETTINGS_REQUEST_CODE = 50;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // show the appropriate play and pause controls
        boolean isPlaying2 = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying2 == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying2 == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grant array, as when the request is interrupted, does nothing. pendingTrackType
        // supplies the track index. The pending fields are cleared after any result, including
        // codes passed to the base class.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted - we can now set the file as the ringtone
                    setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted - we can now set the file as the notification sound
                    setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted - we can now set the file as the alarm sound
                    setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // On return from the write-settings screen the check is repeated. If it now passes and a
        // request is pending, the chain continues with the storage permission; otherwise the
        // pending request is dropped.
        switch (requestCode) {
            case CAN_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings() == true) {
                    if (pendingRequestCode != -1 && pendingTrackType != -1) {
                        requestStoragePermissionForRingtone(pendingRequestCode, pendingTrackType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE gives false.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The sound file needs external storage, so anything other than MEDIA_MOUNTED blocks
     * setTrackAsSound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no runtime check, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Records the request, then explains it in a dialog. OK opens the system write-settings screen
     * for this app's package, whose result returns with code 50 to onActivityResult; cancel, back
     * or any other button clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE: // Cancel
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;

                    case Dialog.BUTTON_POSITIVE: // OK
                        Intent ringtoneIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        ringtoneIntent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                        startActivityForResult(ringtoneIntent, CAN_WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    /**
     * With the storage permission already granted, the sound is set at once and the request
     * cleared. Otherwise either a rationale dialog or the system prompt asks for it, and the
     * answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermissionForRingtone(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // permission was granted - we can now set the file as the ringtone
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackType = -1;
        } else {
            // we need to ask the user for permission to WRITE_EXTERNAL_STORAGE
            // so we can write the sound to it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // give the user a reason for why we need to do this (the callback
                // will receive the result of the request)
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE: // Cancel
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE: // OK
                                // The request code is read from pendingRequestCode at click time,
                                // which still holds the value recorded on entry.
                                ActivityCompat.requestPermissions(Radio98284.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
            } else {
                // this will show the default Android permission request
                // dialog (the callback will receive the result of the
                // request)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and a phone for ringtones. Each failure shows its own toast. On success SetRingtoneService
     * gets the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) == true) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeStr = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (isPhone() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The local current index is set first. Playback needs both an adapter item at that index and
     * a service. The service gets this playlist with auto-start off and a PLAY intent with the
     * index, and trackTitleView is dropped so the following refresh rewrites the title.
     */
    private void playTrack(int index) {
        // get and setup the playlist, then get the item and play it
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
            startService(i);

            trackTitleView = null;
            // When not yet bound, the same PLAY intent is also used to bind; otherwise the
            // controls are refreshed right away.
            if (serviceBound == false) {
                bindRequested = true;
                int flags = Context.BIND_AUTO_CREATE;
                bindService(i, audioServiceConnection, flags);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text instead of queueing
     * several toasts. Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * statusText is stored even when the view is missing, so the title still survives through the
     * saved state.
     */
    private void updateTrackTitle(String statusText) {
        String str = statusText;
        this.statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }

    }

    private void updateTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Only when the label view exists; the label is left visible, whatever phase the blink was in.
     */
    private void stopTimeLabelBlinker() {
        if (timeLabelBlinker != null && timeCurrentView != null) {
            timeLabelBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeLabelBlinker() {
        if (timeLabelBlinker != null) {
            timeLabelBlinker.start();
        }
    }

    /**
     * The seek bar is looked up lazily; when none exists only the time label returns to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        updateTimeText("0:00");
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the service's path.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Mirrors service broadcasts in the controls. Every broadcast is ignored unless the service is
     * on this activity's playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context the Context in which the receiver is running.
         * @param intent the Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive() == false) {
                return;
            }
            if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for a missing or unknown name.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateName);
                switch (playState) {
                    case Preparing: {
                        if (audioService != null) {
                            updateTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeLabelBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        updateTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // A stopped state clears the title, unless it already shows the no_track
                        // string, and the list is redrawn after every state change.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeLabelBlinker();
                        // update the track title
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            updateTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        hasSeekBar();
                        hasTimeLabel();
                        // Refreshing the UI also reposts progressUpdater, since the service is now
                        // playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeLabelBlinker();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeLabelBlinker();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeStr = TimeFormatter.format(seekPosition);
                    updateTimeText(timeStr);
                } else {
                    hasTimeLabel();
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    String timeStr = TimeFormatter.format(seekPosition);
                    updateTimeText(timeStr);
                }
            } else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTrackTitle();
                String text = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Example: stopped with "Song A" shown and
                // new text "Song B" gives a blank title, while with no_track shown "Song B"
                // appears.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // don't update the title if it's "No track" or an error message
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }
                updateTrackTitle(text);
            } else if ("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                if (message != null) {
                    updateTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only when a service reference exists, this activity has a playlist, and the service's
     * playlist isSameAs it; most UI paths check this first.
     */
    private boolean isPlaybackActive() {
        boolean thisIsActive = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return thisIsActive;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context the Context in which the receiver is running.
         * @param intent the Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". A URL
     * item then appends a space and its uri, and an item with no title uses only its uri. The
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                desc = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                if (item.isUrl() == true) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * The CacheSyncTask class updates the cache status of the playlist items
     * in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; every read of the playlist and the services goes
         * through it.
         */
        Radio98284 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            // Does nothing without a playlist and a bound cache service. Otherwise it reconciles
            // each cached entry with its file and with the service's playback, and returns whether
            // any entry changed.
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean online = ConnectivityUtils.isOnline();

                if (activity.audioService != null) {
                    boolean sameAsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is the empty item,
                    // so no entry here counts as the current track.
                    AudioItem currentItem = sameAsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancelling in onStop ends
                    // it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // Pinned entries stay pinned only with the cached file
                                // present. DOWNLOADED entries get pinned under the same
                                // condition and are otherwise reset to NONE.
                                if (cacheItem.pinned == true) {
                                    // if the file doesn't exist then unpin it
                                    if (activity.cacheFileExists(cacheItem.fileName) == false) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry starts downloading when online, but only for
                                // downloadable items that are not live streams.
                                if (online == true && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (sameAsPlaylist == false || isCurrentTrack == false)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the entry is
                            // left as it was.
                            if (sameAsPlaylist == true && isCurrentTrack == true) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    newStatus = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(path, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. A pinned entry whose file
                    // exists, or an unpinned entry that is not DOWNLOADED, is skipped without
                    // counting as a change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Object isChanged) {
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // recycler view exists.
            if (isCancelled() == false && ((Boolean) isChanged).booleanValue() == true && activity.recyclerView != null) {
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

    private void expandPlaylist() {
        // A base playlist with the same folder and id as the static build is placed in the manager
        // before the EXPAND intent starts. The intent names the resource arrays and file and asks
        // for a save after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent i = new Intent("com.ixlevan.usanewyork.Radio98284.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98284_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio98284/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio98284_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98284_track_files);
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98284_track_titles);
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98284_track_descriptions);
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98284_track_types);
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98284_playlist.json");
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshIndicator();
    }

    private void savePlaylist() {
        // The manager reads the playlist from its current-playlist slot, so it is stored there
        // before SAVE starts.
        Intent i = new Intent("com.ixlevan.usanewyork.Radio98284.PlaylistManager.action.SAVE", null, this, Radio98284_PlaylistManager.class);
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98284_playlist.json");
        Radio98284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void loadPlaylist(long maxPlaylistAge) {
        // The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
        // the playlist instead.
        Intent i = new Intent("com.ixlevan.usanewyork.Radio98284.PlaylistManager.action.LOAD", null, this, Radio98284_PlaylistManager.class);
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98284_playlist.json");
        i.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(i);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Holds the playlist being replaced, so the service checks below compare against the
            // old list, not the new one.
            Playlist newPlaylist = playlist;
            String action = intent.getAction();

            if ("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the new playlist only when it has none or holds the one being
                // replaced, so a service busy with another list keeps it.
                boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(newPlaylist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist resultsPlaylist = Radio98284_PlaylistManager.getCurrentPlaylist();
                if (resultsPlaylist != null) {
                    // The loaded playlist gets the default repeat mode and the current shuffle
                    // mode, takes its index and state from the service, is shown, and is saved
                    // again.
                    playlist = resultsPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // if the playlist is playing or paused, then make sure the selected track index
                    // and playing state are the same
                    syncPlaylistFromService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeLabel();
                    // show the UI
                    refreshPlaybackUi();

                    // A service paused on the new playlist restarts the blinking label, as in
                    // onServiceConnected.
                    if (audioService != null && isPlaybackActive() == true
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeLabelBlinker();
                    }
                    isAudioCacheEnabled();
                }
            } else if ("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(newPlaylist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist resultsPlaylist = Radio98284_PlaylistManager.getCurrentPlaylist();
                if (resultsPlaylist != null) {
                    // Same adoption as for a loaded playlist, but without an extra save, since the
                    // expand request already asked the manager to save.
                    playlist = resultsPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // if the playlist is playing or paused, then make sure the selected track index
                    // and playing state are the same
                    syncPlaylistFromService(playlist);
                    refreshPlaylistView();

                    if (useServicePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                // in any case the playlist is done being replaced
                hideRefreshIndicator();
            } else if ("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // the playlist was saved asynchronously

            } else if ("com.ixlevan.usanewyork.Radio98284.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // ends the refresh indicator; other errors leave it running.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The adapter is created once and later only gets the new playlist. Then the saved scroll
     * position is restored and any pending auto-play runs, using the same rules as
     * onServiceConnected. Without a service, the request waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // if we don't already have an adapter then create one
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98284));
        } else {
            PlaylistAdapter adapter2 = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter2 != null) {
                adapter2.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() == true || (audioService.isPaused() == true && samePlaylist == false)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (autoPlayFirstTrack == false) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() == true || (audioService.isPaused() == true && samePlaylist == false)) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * A private preferences file with a fixed name; it holds the PLAYLIST_MODE and REPEAT_MODE
     * values written by the mode setters.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", MODE_PRIVATE);
    }

    /**
     * New playlists take their shuffle mode from here: the current playlist's, else the service's,
     * else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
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

    /**
     * Reads the first visible row from this activity's private preferences, defaulting to 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * NO_POSITION, such as an empty list, is stored as 0. The playlist's playback state and
     * current index are written with the row when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only when the service is on this playlist. The title is rewritten only when
     * trackTitleView was dropped, the time shows the current position or 0:00, and progressUpdater
     * starts one second later while playing.
     */
    private void refreshPlaybackUi() {
        boolean isCurrent = isPlaybackActive();
        if (audioService != null && isCurrent == true) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    updateTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String str = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";
                updateTimeText(str);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                updateTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Without the menu item, it records that the indicator is wanted, and onCreateOptionsMenu
     * starts it; with the item, the refresh action view is expanded now.
     */
    private void showRefreshIndicator() {
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A hint of -1 takes the primary color of the toolbar theme; any other value is used as given.
     * The secondary color is the theme's accent with that color as fallback. The play, pause and
     * stop icons are tinted with SRC_IN, and the title and time texts are colored.
     */
    private void applyToolbarTheme(int currentHint) {
        if (currentHint == -1) {
            // pick the color from the toolbar theme
            int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResource));
            }
        } else {
            toolbarColor = currentHint;
        }
        toolbarSecondaryColor = toolbarColor;
        int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            toolbarSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResource), toolbarColor);
        }

        // update the color of the play / pause buttons
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Callers pass the playlist field itself, so playlist and playlist2 are the same object here.
     * Unless isEqualTo already reports a match, an isSameAs service playlist supplies the current
     * index. The service's playback state is then copied, and the service always ends up holding
     * playlist2.
     */
    private void syncPlaylistFromService(Playlist playlist2) {
        if (audioService != null && playlist2 != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (servicePlaylist.isEqualTo((Object) playlist) == false) {
                    if (servicePlaylist.isSameAs(playlist2) == false) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 2 but its item 2 differs from the service's
                    // current item; that item is then looked up in playlist2, first as an item and
                    // then by uri, and a -1 result leaves the index unchanged.
                    if (trackIndex == -1 || AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false) {
                        // use the service's current track
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = playlist2.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = playlist2.indexOf(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // isValidIndex guards the -1 and out-of-range results of the lookups above.
                    if (playlist2.isValidIndex(trackIndex) == true) {
                        playlist2.setCurrentIndex(trackIndex);
                    }
                }
                playlist2.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist2);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the stream metadata of a live item and shows it.
     */
    class StreamInfoCallback implements StreamInfoListener {
        /**
         * Keeps the item so the stream metadata can be shown under its title.
         */
        private AudioItem item;
        private Radio98284 activity;

        StreamInfoCallback(Radio98284 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            // Forwards the metadata to showTrackInfo, which posts the dialog work to the main
            // thread.
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int code) {
        }
    }

    /**
     * Receives the results of an AssetInfoTask or UrlInfoTask.
     */
    class ItemInfoCallback implements TrackInfoCallback {
        /** The reference for this audio item */
        private AudioItem item;

        /** The parent activity */
        private Radio98284 activity;

        ItemInfoCallback(Radio98284 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * This routine is called when the task has completed successfully.
         *
         * @param info The MP3 track info
         */
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            // A successful lookup still shows the default view, with the item's own title and
            // description, posted to the main thread.
            if (activity != null) {
                Handler activityHandler = activity.handler;
                if (activityHandler != null) {
                    activityHandler.post(new DefaultTrackInfoRunnable(activity, item));
                }
            }
        }

        /**
         * This routine is called when the task has completed unsuccessfully.
         */
        @Override
        public void onTrackInfoError() {
            // A failed lookup only closes the progress dialog, on the main thread.
            if (activity != null) {
                Handler activityHandler = activity.handler;
                if (activityHandler != null) {
                    activityHandler.post(new TrackInfoErrorRunnable(activity));
                }
            }
        }
    }

    /**
     * The DefaultTrackInfoRunnable class is used to perform the show
     * track operation on the user interface thread.
     */
    private class DefaultTrackInfoRunnable implements Runnable {
        /**
         * Fills the detail fields from the item alone and opens the detail dialog.
         */
        private Radio98284 activity;
        private AudioItem item;

        DefaultTrackInfoRunnable(Radio98284 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DialogTrackInfo);
            // only the title and description of the item are known
            String title = item.title;
            String description = "";
            // The description is kept only when the item has a title; an item without a title
            // shows an empty title and an empty description.
            if (title != null && title.length() != 0) {
                description = item.description;
            } else {
                title = "";
            }
            activity.trackInfoTitle = title;
            activity.trackInfoDescription = description;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DialogShowTrackInfo);
        }
    }

    /**
     * The TrackInfoErrorRunnable class closes the track info progress
     * dialog on the user interface thread.
     */
    private class TrackInfoErrorRunnable implements Runnable {
        /**
         * Closes the progress dialog on the main thread after a failed or missing lookup.
         */
        private Radio98284 activity;

        TrackInfoErrorRunnable(Radio98284 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DialogTrackInfo);
        }
    }

}
