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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Shows the radio playlist and lets the user play its tracks.
 * This activity allows the user to set individual items as various ringtone types.
 */
public class Radio98277 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Static, so it is shared by every instance; isToolbarEnabled returns it as is and
     * isDetailActivity returns its inverse, so the two answers are always opposite.
     */
    private static boolean enabled = true;

    /**
     * Shared by all instances and consulted only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means the station id has not been read yet; onCreate fills it from AppInfo.getStationId,
     * and the share actions pass it to AppInfo.getStationName for the fallback text.
     */
    int defaultTitleResId = -1;
    private int toolbarColor;
    /**
     * Together with pendingItemIndex this holds a ringtone request (type 1, 2 or 3 and a track
     * index) while the user is away at the write-settings screen or answering a permission prompt;
     * -1 in either field means nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set in cacheConnection.onServiceConnected; many context-menu actions fall back to starting
     * AudioCacheService with an intent when this is still null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheHandle cacheRequest;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * one already showing instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Placeholder values that applyToolbarColors overwrites once it can resolve a color from the
     * toolbar theme or the swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; bindPending marks a bind that has been
     * requested but not yet answered, so onStart and playTrack do not bind twice. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on every BlinkTimer tick so the time display alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built without a Looper attaches to the thread that constructs the activity, so
     * runnables posted from task callbacks run there; the dialog code relies on this to show and
     * remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read in onCreate; -1 until then or when no default display is
     * returned.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; whichever of
     * onServiceConnected and refreshPlaylistAdapter first finds both playlist and service present
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch not coming from a notification; it requests playing index 0 once
     * and is cleared after the first attempt that has a service and a playlist.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    /**
     * The refresh menu item, kept so refresh progress can be shown as its expanded action view;
     * null when the menu has not been built or refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested while refreshMenuItem was null, so
     * onCreateOptionsMenu can show it once the item exists; saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * turns out to be expandable.
     */
    private boolean needsRefresh;
    /**
     * State of track-info dialog 2: whether it is open, its scroll offset and the texts it shows,
     * all written to and read back from the saved instance state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; when a saved state still holds one, onCreate treats
     * the track-info flow as open and picks a zero max age for the playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URL compared by isNewHtml; while it matches, a live stream's info is shown without
     * starting a stream lookup. Declared volatile so writes from any thread are seen by the
     * others.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the PlaylistManager rather than being built in place; it
     * gates saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private CacheSyncTask metadataTask;
    /**
     * The text most recently given to setTrackTitle, kept even when the title view is missing so
     * it can be saved and reapplied after recreation.
     */
    private String statusText;

    /**
     * The string identifier for this activity to be used in logging, analytics, and Andromo
     * statistics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The title for this activity to be used in analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98277_activity_title);
    }

    /**
     * Used to bind to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder exposes the service through serviceRef, and get() on it may give null,
            // which is why the code below checks audioService again before using it.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Now that we have a reference to the service, update the UI to reflect its state.
            updatePlaybackUi();

            // Blink the time display if this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused session on this playlist is shown by blinking the elapsed time.
                if (blinker != null)
                    blinker.start();
            }

            // Try to sync the playlist
            if (playlist != null && audioService != null) {
                // Three outcomes: the service holds the same playlist, so its instance is adopted
                // and shared with the adapter and current index and state stay in step; it holds a
                // different non-empty playlist, which is left alone; or it holds none or an empty
                // one, so ours is handed over.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else {
                    // Give our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Computed after the hand-off above, so it reflects what the service holds now.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // If a specific track was requested, start playing that track now.
                if (autoPlayTrack >= 0) {
                    // Playback is started only when the service is stopped, or paused on another
                    // playlist; for example a service already playing this playlist is never
                    // restarted, and one paused on this same playlist stays paused.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    // Returning here skips the shouldAutoPlay branch, so a specific track wins
                    // over starting at index 0.
                    return;
                }
                if (shouldAutoPlay) {
                    // Start playing the first item in the list.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                        playTrack(0);
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference, so checks on
            // audioService alone do not tell whether the binding is live.
            serviceBound = false;
        }
    };

    /**
     * Used to bind to the Service that supports AudioCache operations.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The service is pointed at the shared cache file before the per-activity legacy file
            // is merged into it, so merged entries land in audio_cache.dat.
            cacheService.switchToFile("audio_cache.dat");

            // Merge and delete legacy cache file if it exists
            cacheService.mergeAndDelete("Radio98277_cache.dat");
            // The task reads the playlist and both services through its activity field, so the
            // field has to be set before execute; onStop cancels the task.
            metadataTask = new CacheSyncTask();
            metadataTask.activity = Radio98277.this;
            metadataTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the outstanding cache request together with the binding.
            cacheRequest = null;
        }
    };

    /**
     * Ticks while playback of this playlist is paused; each tick shows or hides the time view
     * according to blinkVisible and then flips it, giving an on-off blink. It is stopped and the
     * view made visible again when playback prepares, plays or stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position once a second: it updates the seek bar and time text,
     * then reposts itself only while the service reports playing, so the loop ends by itself on
     * pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setCurrentTimeText(TimeFormatter.format(seekTime));
                    }
                    else {
                        seekBar.setProgress(seekTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekTime));
                    }
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * True only when the service and the playlist both exist and the service's playlist isSameAs
     * ours; most UI updates from the service are gated on this so another activity's playback is
     * not reflected here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets up the controls, the list and the playlist when the activity is created.
     *
     * @param savedInstanceState A Bundle resulting from any saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create our broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title for the activity
        setToolbarTitle(R.string.Radio98277_activity_title);

        // Inflate the audio controls viewstub
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; with NO_ID as the inflated id the
        // inflated root keeps whatever id its own layout gives it. If inflation yields no view the
        // stub is hidden.
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View inflaterView = audioControlsStub.inflate();
            if (inflaterView == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already cached, and each listener is attached
        // only when the button exists, so a layout without one of them still works.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager; the adapter
        // is attached later by refreshPlaylistAdapter once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If default activity title hasn't been read yet, do it now
        if (defaultTitleResId == -1)
            defaultTitleResId = AppInfo.getStationId(this);

        // openTrackInfo becomes true when the info dialog was showing or a lookup was still
        // pending at save time; it only affects the max age chosen for the playlist load below.
        boolean openTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            openTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                openTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title text so the controls show the same status after a rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Find out which track to play.
        boolean fromNotification = false;
        // An AutoPlayTrack extra of -1 (or no intent) means no specific track is requested.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of index 0 is wanted only on a first creation that did not come from a
        // notification; after a rotation savedInstanceState is non-null, so the value is false.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is not already working on this playlist, the activity decides how to
        // create it here; otherwise it waits for the manager's broadcast.
        if (!Radio98277_PlaylistManager.isLoadingOrExpanding(this)) {
            // PlaylistManager service is not running, so initialize the playlist ourselves.

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98277_track_types,
                    R.array.Radio98277_track_files);

            if (playlistExpandable) {
                // Set flag for refresh, refresh if necessary
                needsRefresh = true;
                // 86400000 milliseconds is 24 hours, the age accepted for the saved playlist file
                // in normal use; while track info is open or pending, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !openTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Create the basic playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The folder and id match those in expandPlaylist, so the fixed playlist and the
                // expanded playlist carry the same id.
                expander.folder = "Radio98277/radio_playlist_7";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio98277_track_files,
                        R.array.Radio98277_track_titles,
                        R.array.Radio98277_track_descriptions,
                        R.array.Radio98277_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id here and in expandPlaylist.
                filled.id = getClass().getName();
                playlist = filled.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // value restored above is kept, since the manager's broadcast will deliver the
            // playlist.
            if (savedInstanceState == null) {
                // Set flag for refresh
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio98277_track_types,
                        R.array.Radio98277_track_files);
            }

            // If PlaylistManager service is running, it's working on our playlist.
            if (Radio98277_PlaylistManager.isExpanding(this)) {
                // Show refresh progress
                showRefreshProgress();
            }
        }

        // Use the volume controls to control the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads if possible.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into contentAdLayout if possible; onDelayedAdLoad repeats the
        // same call later.
        AdHelper.loadContentAd(this, contentAdLayout);

        // Keep track of the display rotation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // Apply the toolbar theme's text color now so there's always something there
        applyToolbarColors(-1);
    }

    /**
     * Sets the content view for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Should the getToolbarSwatch method should be called to handle tinting and colorization?
     *
     * @return <code>true</code> if getToolbarSwatch should be called to handle tinting and
     * colorization;
     * <code>false</code> if not, or if the toolbar/status bar aren't used in this activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when the toolbar swatch is ready.
     *
     * @param toolbarColor     The new toolbar color, or -1 if there is none.
     * @param defaultTextColor The default text color, which may be used for other
     *                         elements.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int defaultTextColor) {
        // The controls background takes the swatch color only when one is supplied (anything but
        // -1); the text colors are reapplied either way.
        if (toolbarColor != -1) {
            // Save toolbar color
            this.toolbarColor = toolbarColor;

            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null)
                musicLayout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(defaultTextColor);
    }

    /**
     * @return true to enable toolbar, false to disable it.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    @Override
    protected boolean isDetailActivity() {
        return !enabled;
    }

    /**
     * Builds an array of class names for all potential parent activities.
     *
     * @return An array of class names, or <code>null</code>.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentNamesArray;
    }

    /**
     * Indicates whether or not the parent activity is reachable, such as by Up navigation.
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared navigation helper with the "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Called when a list item has been clicked.
     *
     * @param index The selected index.
     */
    @Override
    public void onTrackClick(int index) {
        // A negative index means no row was resolved for the click, and nothing is played.
        if (index < 0)
            return;

        // Play the selected track
        playTrack(index);

        // Log the event
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Lowercasing "Radio" and appending the suffix gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called when the context menu for a track is about to be shown.
     *
     * @param menu The menu to fill.
     * @param id   The index of the track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id) {
        // Each entry's group id names the action (6 track info, 1 ringtone, 2 notification sound,
        // 3 alarm sound, 4 share) and its item id is the track index; onContextItemSelected
        // decodes both. Nothing is added for an invalid index, and the info entry needs a non-null
        // item.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when it is allowed and the device reports a phone type
            // other than none.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Show simple toast message.
     *
     * @param message The message to show
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the single cached Toast gets the new text
        // and is shown again.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply the text colors to the playback controls.
     *
     * @param defaultTextColor The default text color, or -1 to read it from the toolbar theme.
     */
    private void applyToolbarColors(int defaultTextColor) {
        // With -1 the color comes from the toolbar theme; if that theme attribute does not resolve
        // (0), primaryColor keeps its previous value. A color passed in is used as is.
        // secondaryColor starts as the primary color and becomes the theme's accent when the theme
        // resolves.
        if (defaultTextColor == -1) {
            int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                defaultTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                primaryColor = defaultTextColor;
            }
        }
        else
            primaryColor = defaultTextColor;
        secondaryColor = primaryColor;

        int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarStyle), primaryColor);
        }

        // Set play, pause color
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Set text color
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryColor);
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(primaryColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Refreshes the adapter binding the list to the playlist.
     */
    private void refreshPlaylistAdapter() {
        // Creates the adapter the first time and afterwards only swaps its playlist, restores the
        // saved scroll position, then runs any pending autoplay under the same
        // stopped-or-paused-elsewhere rule as onServiceConnected. Without a bound service the
        // autoplay flags stay set for onServiceConnected.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio98277));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore scroll index
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Returning here leaves shouldAutoPlay untouched when it is already false.
                if (!shouldAutoPlay)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // Reached after either branch, so one attempt clears the request even if the service
            // was busy and nothing started.
            shouldAutoPlay = false;
        }
    }

    /**
     * Starts playing the track at the given index.
     *
     * @param index The index of the track.
     */
    private void playTrack(int index) {
        // The current index moves even when nothing can be played, so the list still reflects the
        // selection.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service reference
        // exists; otherwise only the current index changes.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play action comes from the service itself and the target index travels as the
            // TRACK_INDEX extra; startService keeps the service running beyond the binding.
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, since it only sets the title when this field is null.
            trackTitleView = null;
            // With no live binding the UI update waits for onServiceConnected, which calls
            // updatePlaybackUi itself.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Update the shuffle mode.
     *
     * @param mode The shuffle mode to use for playlist order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Save in playlist shuffle
        if (playlist != null)
            playlist.shuffleMode = mode;

        // Save in service playlist shuffle
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;

        // Update the shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast with message
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Update the repeat mode.
     *
     * @param mode The repeat mode to use.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update service if running
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Update playlist if loaded
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast with message
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Called when an item has been selected from the context menu.
     *
     * @param item The selected {@link MenuItem}.
     * @return {@code true} if the selection was handled; {@code false} otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index chosen in onCreateTrackContextMenu; -1 means the
        // item did not come from a track row and is passed to the base class.
        int actionIndex = item.getItemId();
        if (actionIndex == -1)
            return super.onContextItemSelected(item);

        int actionType = item.getGroupId();
        switch (actionType) {
            // The lookup itself starts in onPrepareDialog for dialog 3, which reads
            // pendingTrackItem.
            case 6: // Track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(actionIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Without write-settings permission the request is parked in the pending fields and
            // the user is sent to the settings screen; onActivityResult resumes it on return.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setMediaWithPermission(1, actionIndex);
                    else
                        promptWriteSettings(1, actionIndex);
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setMediaWithPermission(2, actionIndex);
                    else
                        promptWriteSettings(2, actionIndex);
                }
                break;
            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setMediaWithPermission(3, actionIndex);
                    else
                        promptWriteSettings(3, actionIndex);
                }
                break;
            // The share text is built from the selected item; if it comes out empty the
            // listening_to string with the station name is used instead.
            case 4: // Share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actionIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(
                                        R.string.listening_to, AppInfo.getStationName(this, defaultTitleResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds two PendingIntents: one that asks AudioService to play this index of this
            // playlist once the download ends, carrying the playlist id, manager prefix, title and
            // a second PendingIntent that reloads the saved playlist JSON. Fresh request codes
            // from IdGenerator keep each PendingIntent from matching an earlier one with the same
            // action and target, which Android would otherwise reuse.
            case 11: // Download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(actionIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int playRequestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String cacheTitle = audioItem.title;

                        // Create the intent that plays the item once it's downloaded
                        Intent playIntent = new Intent(
                                "com.ixlevan.usanewyork.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", actionIndex);
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                        if (currentList != null)
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", currentList.id);
                        playIntent.putExtra(
                                "com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio98277_PlaylistManager.getActionPrefix());
                        if (cacheTitle != null && !cacheTitle.isEmpty())
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", cacheTitle);
                        Intent loadIntent = Radio98277_PlaylistManager.createLoadIntent(this,
                                "Radio98277_playlist.json");
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // service is started with the DOWNLOAD action and the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // Set up a download with auto-play to come back to our playlist
                                Intent serviceIntent = new Intent(
                                        "com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same eligibility as case 11 (downloadable and not a live stream), but with AUTOPLAY
            // false or startDownload, so nothing plays afterwards.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(actionIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Cache this item by starting the Service, if it's not already running
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else
                            cacheService.startDownload(audioItem.uri);
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service. With none, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(actionIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both group ids lead to the same playback path.
            case 14:
            case 15: // Play
                playTrack(actionIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current index, so they never touch unrelated playback.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(actionIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(actionIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18: // Clear resume position
                // A resume position is cleared by setting the cached item's size to 0; if the row
                // is the one playing in the service, playback is stopped first. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(actionIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getItemUri(actionIndex), 0);
                        modified = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(actionIndex), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes through the bound service when available, otherwise by starting
            // AudioCacheService with the DELETE action.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(actionIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.ixlevan.usanewyork.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else
                            cacheService.deleteFromCache(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group id reaches this point, even when its guard condition skipped the
        // work.
        return true;
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes; list scroll state uses the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get current playlist mode.
     *
     * @return The current playlist mode as a {@link Playlist.ShuffleMode} value.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // mode starts null, so the check always passes; the mode is taken from our playlist, else
        // from the bound service, else SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                // We have a playlist, so use its mode
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    // If we have a bound service, use its playlist mode
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void saveListState() {
        // Update current item position, so it scrolls nicely when we return.
        if (layoutManager != null) {
            // -1 is returned when no row is completely visible, so position 0 is stored instead.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1)
                currentPosition = 0;

            // Store preferences.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        // The playback state name and current track are stored beside the scroll
                        // index; restoreListScroll reads only listIndex back.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores scroll position saved by saveListState.
     */
    private void restoreListScroll() {
        // Get first item position from preferences if there is one.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Defaults to 0, the top of the list, when nothing was saved.
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(itemIndex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity.
     * @param data        An Intent, which can return result data to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // The result code is not used; write permission is checked again directly, and the
            // parked request resumes only if the grant is now present and both pending fields are
            // set, otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                    setMediaWithPermission(pendingRingtoneType, pendingItemIndex);
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setMediaWithPermission(int type, int itemIndex)
    {
        // The request is recorded before any permission step, so the dialog listeners and
        // onRequestPermissionsResult can read the track index later.
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        int writePermission = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the type (1, 2 or 3) is used as the permission request code;
        // onRequestPermissionsResult maps it back to a RingtoneManager type. When Android suggests
        // a rationale, a dialog is shown first and the request is made only on OK.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio98277.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        dialogListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // With permission present the work runs now; the pending fields are then cleared because
        // nothing waits for a callback.
        switch (type) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M) writing system settings needs no runtime grant, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void promptWriteSettings(int type, int itemIndex)
    {
        // On OK the system write-settings screen opens for this package with request code 50,
        // which onActivityResult checks; any other button or cancelling clears the parked request.
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                dialogListener, cancelListener);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener dialogListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Create basic alert builder
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        // One listener serves both buttons and tells them apart by the button code it is given;
        // dismissing with back or outside the dialog goes to the cancel listener.
        AlertDialog dialog =
                builder
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogListener)
                        .setNegativeButton(android.R.string.cancel, dialogListener)
                        .setOnCancelListener(cancelListener)
                        .create();

        // Show it
        dialog.show();
    }

    /**
     * Determine if we have a phone service or not.
     *
     * @return <code>true</code> if we have a phone service available or <code>false</code> if not.
     */
    private boolean hasPhoneService() {
        // Reports a phone unless a TelephonyManager exists and says PHONE_TYPE_NONE; if the
        // service lookup returns null, true is returned.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Ask the service to set the specified track as a ringtone with the indicated sound type.
     *
     * @param trackIndex    The index of the track to set as a ringtone.
     * @param ringtoneType  The {@link android.media.RingtoneManager} type to use.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, valid index with an item, not a live
        // stream, and for the ringtone type a phone present; each failure shows its own toast. The
        // work itself is handed to SetRingtoneService with the item, the playlist folder and the
        // type.
        if (isExternalStorageMounted() == false) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();

            // Can't set ringtones if external storage is unavailable.
            return;
        }

        if (playlist != null) {
            AudioItem track = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                            Toast.LENGTH_LONG).show();

                    // Can't set ringtones on live streams.
                    return;
                }
                else if (!hasPhoneService() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    // Can't set ringtones without a phone.
                    return;
                }

                // Create an intent for the SetRingtoneService
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                // Start the service to do the work in the background
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the type name for the specified Ringtone type.
     *
     * @param type The {@link RingtoneManager} type to use. Must be a single type.
     * @return The localized type name.
     */
    private String getRingtoneTypeName(int type) {
        // Accepts exactly one of the three single types; anything else, including combined flag
        // values, throws IllegalArgumentException.
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    /**
     * Determines whether the Android external storage system is mounted and available to store
     * audio data files.
     *
     * @return <code>true</code> if external storage is available; <code>false</code> if not.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Checks whether the cached file with the given name exists.
     */
    private boolean cacheFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file at the path the
        // service resolves for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a new playlist to the AudioService, keeping the current track if the service
     * is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Hands newList to the service while keeping the service's current track. When the service
        // holds a list not equal to the playlist field, it is first checked to be the same
        // playlist as newList and the current index is carried over: the old index when it still
        // points at the playing item, else the playing item's position in newList by item and then
        // by URI. For example, if item 4 moved to 5 after an insertion, indexOf finds 5. A service
        // list of another playlist makes this return without handing anything over.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.ensureInitialized();
                if (!oldList.isEqualTo((Object) playlist)) {
                    if (!oldList.isSameAs(newList))
                        return;
                    int currentIndex = oldList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(oldList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newList.indexOf(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // An index of -1 or out of range leaves newList's own current index as it is.
                    if (newList.isValidIndex(currentIndex))
                        newList.setCurrentIndex(currentIndex);
                }
                // The playback state is copied whenever the service already had a playlist, so the
                // new list reports the same playing or paused state.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the PlaylistManager to expand the playlist and then display the results.
     */
    private void expandPlaylist() {
        // Create an intent to launch the service
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98277.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio98277_PlaylistManager.class);

        // Create an auto-expanding playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio98277/radio_playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio98277_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add "extras" to intent for service to work on
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio98277_track_files);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio98277_track_titles);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio98277_track_descriptions);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio98277_track_types);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98277_playlist.json");
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the playlist to the PlaylistManager Service
        startService(intent);

        // Show refresh progress
        showRefreshProgress();
    }

    /**
     * Request cached playlist from service.
     *
     * @param maxAgeMillis The maximum acceptable age for the cached file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Create an intent to launch the service
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98277.PlaylistManager.action.LOAD", null, this,
                Radio98277_PlaylistManager.class);

        // The manager answers with PLAYLIST_LOADED when it can use the file within the given age,
        // or PLAYLIST_NOT_LOADED, which makes the receiver fall back to expandPlaylist.
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98277_playlist.json");
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Formats the title with its non-empty album, artist and year in parentheses, appends the URI
     * for URL items, and falls back to the URI alone when there is no title. For example title
     * "Song", no album, artist "Band" and year "1999" gives "Song (Band, 1999)". The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Start with empty string in case no items are valid
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // See if we can add Album, Artist, and/or Year to title
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    // Started with title, tack on the rest.
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist)
                            title += ", " + artist;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else {
                        if (haveYear)
                            title += year;
                    }
                    title += ")";
                }

                if (audioItem.isUrl())
                    title = (title.length() > 0 ? title + " " : title) + audioItem.uri;

                result = title;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    result = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Reads the current player type, binds to the AudioService and registers receivers.
     */
    @Override
    public void onStart() {
        // The player service is bound only when neither bound nor already binding; it is started
        // with the START action and player type 3 as an extra.
        super.onStart();

        // Get current player mode.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to Service if we're not already bound.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent =
                    new Intent("com.ixlevan.usanewyork.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and each connection starts a new
        // CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create if needed, and register receiver for audio events.
        if (audioReceiver == null) {
            IntentFilter f = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
            f.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
            f.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
            f.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, f);
        }

        // Create if needed, and register receiver for ringtone events.
        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter(
                    "com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, f);
        }

        // Create if needed, and register receiver for playlist manager events.
        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter(
                    "com.ixlevan.usanewyork.Radio98277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.ixlevan.usanewyork.Radio98277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.ixlevan.usanewyork.Radio98277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.ixlevan.usanewyork.Radio98277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.ixlevan.usanewyork.Radio98277.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, f);
        }

        // Does nothing until a service reference exists that holds this playlist;
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, unbinds the service and disconnects receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding it.
        if (playlistExpandable && !Radio98277_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling lets the sync loop stop at its next isCancelled check and keeps onPostExecute
        // from redrawing.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Release whatever services we have references to.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views forces fresh lookups, and the next updatePlaybackUi refreshes
        // the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Asks the PlaylistManager to save the current playlist.
     */
    private void savePlaylist() {
        // Create an intent to launch the service
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98277.PlaylistManager.action.SAVE", null, this,
                Radio98277_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98277_playlist.json");
        // The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent,
        // the same channel the receiver reads with getCurrentPlaylist.
        Radio98277_PlaylistManager.setCurrentPlaylist(playlist);
        // Send the playlist to the PlaylistManager Service
        startService(intent);
    }

    @Override
    public void onPause() {
        // The scroll position is saved here so restoreListScroll can return to it when the adapter
        // is next filled.
        super.onPause();

        // Save current position.
        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in a view kept in trackInfoView so onPrepareDialog can fill it
        // and onSaveInstanceState can read its scroll; OK or cancel clears showingTrackInfo.
        // Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup and removes
        // the dialog so the next showDialog(3) builds a fresh one.
        Dialog dialog;
        switch (id) {
            case 2: // Show dialog with track info
                Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Show progress dialog while getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Prepares the dialog based on the ID and data passed in.
     *
     * @param id     The ID of the dialog to prepare.
     * @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Show track info
                // Each optional section (artist, album, year, stream data, description) shows its
                // heading, line and text only when its text is non-empty, and is hidden otherwise;
                // the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the freshly filled text is
                                // laid out; before that the scroll view's content has not been
                                // measured.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Show track info wait progress dialog
                // Live streams get a StreamInfoTask unless their URL equals lastBadHtml; other
                // items go to AssetInfoTask for bundled assets or UrlInfoTask otherwise. All paths
                // end in showTrackInfoDialog, which removes the progress dialog.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoListener metaListener =
                                    new StreamInfoListener() {
                                        @Override
                                        public void onTrackInfo(TrackInfo2 result) {
                                            showTrackInfoDialog(audioItem, result);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // The lookup still ends in onTrackInfo.
                                        }
                                    };
                            StreamInfoTask task = new StreamInfoTask(metaListener);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            // This url failed before, show the track info without stream data.
                            showTrackInfoDialog(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = audioItem;
                        TrackInfoCallback metaListener =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onTrackInfoLoaded(TrackInfo result) {
                                        // A file has no stream data: the dialog shows its title
                                        // and description.
                                        showTrackInfoDialog(audioItem, TrackInfo2.empty());
                                    }
                                };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metaListener);
                            infoTask = task;
                            try {
                                String filename = audioItem.uri;
                                // Asset paths are prefixed with the playlist folder, or the fixed
                                // folder when there is no playlist; an item "a.mp3" opens
                                // "Radio98277/radio_playlist_7/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Radio98277/radio_playlist_7";
                                if (folder != null && !"".equals(folder))
                                    filename = folder +
                                            '/' + filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Cancel local data if we can't open it
                                infoTask = null;
                                pendingTrackItem = null;

                                // Remove progress dialog and show the track info without extra data
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfoDialog(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoTask task = new UrlInfoTask(metaListener);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // Remove pending dialog if it's showing.
                    if (handler != null) {
                        // Posted so the dialog is removed after onPrepareDialog returns rather
                        // than while it is being prepared.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml, true otherwise.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * May be called from a task callback, so it clears the lookup state at once and defers all
     * dialog work to the handler. A result other than the shared empty instance (compared by
     * reference) adds the song title below the item title and builds the stream status, listener,
     * peak, max and bitrate lines joined by the line separator. Artist, album and year are cleared
     * so those sections stay hidden, and the scroll restarts at 0.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 result) {
        // Clear vars related to pending task
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    if (result != null && result != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // For example item title "Station" and song "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                audioItem.title + lineSep + lineSep + result.getSongTitle() :
                                audioItem.title;

                        shoutcastText = getString(
                                result.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSep;
                        shoutcastText += getString(
                                R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + lineSep;
                        shoutcastText += getString(
                                R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                        shoutcastText += getString(
                                R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                        shoutcastText += getString(
                                R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing belongs in the menu, the share item is always shown as an action with the
        // share icon; otherwise it is removed.
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a refresh requested before the
        // menu existed is shown now that the item can hold the progress view.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows the no_current_track toast; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise the item goes
            // on to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.share: {
                String nowPlayingText = "";
                // The service's now-playing text is preferred unless it equals the no_track text,
                // and URL items get their URI appended; otherwise the text comes from our
                // playlist's current item, and the station name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Get basic now playing text
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0 &&
                            !currentText.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, currentText);

                    AudioItem linkItem = audioService.getCurrentItem();
                    if (linkItem != null && linkItem.isUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += linkItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getStationName(this, defaultTitleResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Both shuffle items return false after applying the mode, so the base class also
                // gets to handle them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used in setMediaWithPermission, and
        // pendingItemIndex supplies the track; the pending request is cleared after any result,
        // granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads if possible.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded: an EXPANDED status re-runs the expansion, and
        // SAVED reloads the file with a 24-hour age limit.
        if (playlistExpandable) {
            // Restore content ads if they were closed.
            AdHelper.refresh();

            // See if there's a change in our track file data.
            PlaylistStatus playlistStatus =
                    Radio98277_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Saves the track info dialog state and the refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror those read in onCreate; the dialog's scroll offset is taken from the
        // live scroll view only while the info dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * With the menu item available its action view is expanded and nothing remains pending;
     * without it refreshInProgress stays true so onCreateOptionsMenu can show the progress later.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;
        refreshInProgress = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Updates the title, time display and buttons from the AudioService state.
     */
    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. The title is fetched only when the title
        // view is not cached, the time shows the position or 0:00, and a playing service restarts
        // the one-second position loop.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Get current track title if it isn't showing
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekTime = audioService.getPosition();
                String seekText = seekTime != -1 ? TimeFormatter.format(seekTime) : "0:00";
                setCurrentTimeText(seekText);

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000);
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String seekText) {
        // The time view is looked up lazily and cached; text is dropped silently if the layout has
        // none.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(seekText);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playback is running on this playlist; for example
        // while the service plays another playlist the play button stays visible.
        boolean pause = playing && isPlayingThisPlaylist();
        // Show or hide play/pause buttons based on playing state.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (pause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the saved state still carries
        // the text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // Play hands our playlist to the service and starts the current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                // Log the event
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise they just move our playlist's cursor and redraw the list.
            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the effective mode from
            // getPlaylistMode and confirms with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle thru repeat modes in the following order:
            // Off -> ONE_TRACK -> ALL_TRACKS -> Off -> ...
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Receives updates from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the action with the two actions its filter registers in onStart.
            String action = intent.getAction();
            if (!"com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives updates when PlaylistManager events occur.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usanewyork.Radio98277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameAsService and the shuffle order are computed before the playlist field is
                // replaced, so they describe the old playlist. The loaded list then gets repeat
                // off and that order, is synced with the service, fills the adapter and is saved
                // again; the service gets it directly when it held the old playlist or none.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistMode();
                Playlist loadedList = Radio98277_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);

                    // Update adapter
                    refreshPlaylistAdapter();

                    // Save new playlist
                    savePlaylist();

                    // Give the updated playlist to the service
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused session on the newly loaded playlist resumes the time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.ixlevan.usanewyork.Radio98277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file falls back to a full expansion.
                expandPlaylist();
            } else if ("com.ixlevan.usanewyork.Radio98277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without a save, since expandPlaylist asked
                // the manager to save after expanding; progress is hidden whether or not a list
                // arrived.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistMode();
                Playlist expandedList = Radio98277_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);

                    // Update adapter
                    refreshPlaylistAdapter();

                    // Give the updated playlist to the service
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.ixlevan.usanewyork.Radio98277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanewyork.Radio98277.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
                // anything else; only ERROR_EXPANDING changes the UI, by hiding refresh progress.
                String statusResult = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
                if (statusResult != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusResult);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives updates from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives updates from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);

                // Each playback state sets the buttons, blink and time display: preparing and
                // stopped reset the time to 0:00, stopped also clears the title unless it shows
                // no_track, playing refreshes everything through updatePlaybackUi, and paused
                // starts blinking. Every state then redraws the list.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        // Stop blinking and make the time visible
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinking and make the time visible
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only when it has been found; the time text is updated
                // either way.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; while stopped, any other text is blanked unless
                // the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    // Don't show current file when stopped.
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
                // Only ERROR carries a message to show; TRACK_CHANGED matches no branch here.
                String errorMessage = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Final cleanup when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancels any running info lookup and drops the pending item and the service reference
        // before the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Cache sync task.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from a worker thread through it.
         */
        Radio98277 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // For each cached item: a pinned item loses its flag when its file is gone, and a
            // DOWNLOADED item is flagged when its file exists or reset to NONE when it does not.
            // With a service bound, queued items also start downloading when online, items marked
            // playing or streaming that are not current become STOPPED, and the current item is
            // marked STREAMING, PLAYING or PAUSED. Every loop checks isCancelled so onStop can end
            // it early.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean canAutoDownload = ConnectivityUtils.isOnline();

                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the now-playing match is made against an empty item
                    // instead of the service's current item.
                    AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean itemIsNowPlaying = audioItem.isSameAs(currentItem);

                            // Only sync if it's cached
                            if (activity.cacheService.isCached(itemUri)) {
                                // Validate status of currently cached items.
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A flagged item stays flagged only while its cached file exists.
                                if (cacheItem.pinned) {
                                    boolean validated = activity.cacheFileExists(cacheItem.fileName);
                                    if (!validated) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validated = activity.cacheFileExists(cacheItem.fileName);
                                    if (validated) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads, mark items that are no longer playing as stopped
                                CacheItem.CacheState state = cacheItem.state;
                                if (canAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading this item if it's not a live stream
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!sameAsService || !itemIsNowPlaying)) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (sameAsService && itemIsNowPlaying) {
                                // Update cache status to reflect playing or streaming status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service only the file validation runs, since no playback
                    // state can be compared.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;

                            // Only sync if it's cached
                            if (activity.cacheService.isCached(itemUri)) {
                                // Validate status of currently cached items.
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    boolean validated = activity.cacheFileExists(cacheItem.fileName);
                                    if (!validated) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validated = activity.cacheFileExists(cacheItem.fileName);
                                    if (validated) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the list when the cache status of any item has changed.
         *
         * @param result The result of {@link #doInBackground}.
         */
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the task was not cancelled
            // and some cache state changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Update list to reflect newly cached status indicator
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
