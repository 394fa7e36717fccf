/*
 * An Android activity that lists a radio playlist, plays it through a bound AudioService and
 * tracks cached downloads through a bound AudioCacheService. The playlist is built directly from
 * resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Radio98283_PlaylistManager, whose results come back as local broadcasts. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them. The playlist, audioService and the pending ringtone request fields are shared by the
 * binder callbacks, receivers, menus and dialogs, so each checks for null before use.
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

/**
 * This Activity plays a radio playlist.
 */
public class Radio98283 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    // Context menu groups.
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * Group ids are matched against MenuItem.getGroupId in onContextItemSelected, so each value
     * must stay distinct; the menu item id carries the track index instead.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_GOOD = 15;
    private static final int CONTEXT_MENU_CLEAR_CACHE = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;

    // Request codes for requesting runtime permissions.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These request codes double as the request type kept in pendingRequestCode, and
     * onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // Request code for starting the write settings activity.
    private static final int WRITE_SETTINGS_REQUEST_RINGTONE = 50;

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultFlag = true;

    // Checks whether this Activity can navigate up to a parent.
    private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog, saved in the bundle and
     * reapplied by a posted scrollTo after the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * Track info texts are set by showTrackInfo, saved and restored through the bundle and shown
     * by onPrepareDialog, where a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status block built in showTrackInfo, or an empty string when no
     * stream info was fetched.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before the progress dialog opens and cleared on
     * success, error, cancel and destroy, so a late callback that sees null shows nothing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a stream URL with this value; when they match, the stream fetch is
     * skipped and an empty info is shown. It is saved and restored through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Reset to null whenever the cache service disconnects.
     */
    private CacheHandle pendingCacheState;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no_track text.
     */
    private String statusText;

    /**
     * True while the track info dialog is meant to be open; OK and cancel clear it, and when
     * restored it makes onCreate load the playlist without the one-day age limit.
     */
    boolean showingTrackInfo;

    /**
     * True only on a fresh launch not started from a notification; consumed by refreshList or
     * onServiceConnected, whichever first has both a playlist and a service.
     */
    private boolean startPlaybackOnLoad;

    /**
     * Whether the playlist comes from the playlist manager service rather than straight from
     * resource arrays; decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
     * can show it later; saved across recreation.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", with " " and the URI appended when the item is a URL.
     */
    private String formatNowPlaying(AudioItem item) {
        String str = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                // Only the parts present go in the parentheses, joined by ", ", and with no part
                // at all the parentheses are left out.
                if (useArtist || useAlbum || useYear) {
                    title += " (";
                    if (useArtist) {
                        title += artist;
                        if (useAlbum) title += ", " + album;
                        if (useYear) title += ", " + year;
                    } else if (useAlbum) {
                        title += album;
                        if (useYear) title += ", " + year;
                    } else if (useYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                str = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    str = item.uri;
                }
            }
        }
        // The item text is always passed as the argument of the listening_to format string.
        return getString(R.string.listening_to, str);
    }

    /**
     * -1 until onCreate reads it from AppInfo; used for the default share text that names the
     * station.
     */
    int stationId = -1;
    /**
     * -1 means no pending request; otherwise pendingRequestCode holds a PERMISSION_REQUEST_* type
     * and pendingRequestType holds the track index, kept across the settings screen and the
     * permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Assigned in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Replaced by the manager's loaded or expanded playlist, or by the service's instance when
     * that instance is the same playlist.
     */
    private Playlist playlist;
    private int toolbarColor;
    private int textColor = -0x20000001;
    private int textAltColor = -0x20000001;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Found lazily and reset to null by playTrack and onStop; updatePlaybackUi only rewrites the
     * title while this is null.
     */
    private TextView trackTitleView;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bind already
     * requested, so onStart does not bind twice before the connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareOption = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Toggled on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread's looper while the activity is constructed, so task callbacks can
     * post dialog and toast work onto that thread.
     */
    private final Handler uiHandler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; played at most once and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Started once the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LocalBroadcastManager broadcastManager;

    /**
     * On connect, reconciles playlists: a service with no playlist gets this one, and a service
     * playing the same playlist has its instance adopted here and in the adapter, so both sides
     * share one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() may give null, so the code below checks audioService before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist == null || remotePlaylist.size() == 0) {
                    // The connected service has no playlist, so give it this one.
                    audioService.setPlaylist(playlist);
                    // playerType 3 and autoStart false are set each time this activity hands the
                    // service a playlist or a command.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(remotePlaylist)) {
                    // The current activity's playlist is the same as the one the service is playing.
                    playlist = remotePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(remotePlaylist);
                    }
                }
                // Computed after any setPlaylist above, so a service that had no playlist now
                // counts as playing this one.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as stopped OR (paused AND a different playlist). Example: stopped gives
                // true, paused on another playlist gives true, paused on this one gives false and
                // playing gives false.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit AutoPlayTrack wins over start-on-load, and both flags are cleared
                // even when playback is not started, so auto play is tried only once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startPlaybackOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still points to the last service object.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls switchToFile and then mergeAndDelete with this activity's own cache file
     * name, and only then starts CacheSyncTask, so the sync reads the cache after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98283_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads playlist and both services through this reference, so it must be set
            // before execute.
            cacheTask.activity = Radio98283.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheState = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the playback position once a second: each run updates the seek bar and time text, and
     * it reposts itself only while the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then reads
                    // "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * statusText is stored before the view lookup, so the text survives even when no title view
     * exists yet.
     */
    private void setTrackTitle(String string) {
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    private void setTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE,
     * so only a confirmed non-phone device counts as lacking telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again once the delayed ad load arrives.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98283_activity_title);
    }

    private static String getAnalyticsEvent() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static boolean isStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only while external
        // storage is readable and writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * svgColor -1 takes the primary color of the toolbar theme; any other value is used as the
     * text color. The accent color falls back to textColor when the theme attribute is absent.
     */
    private void applyThemeColor(int svgColor) {

        if (svgColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            textColor = svgColor;
        }
        textAltColor = textColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            textAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), textColor);
        }
        // The same color tints the play, pause and stop icons and colors the title and time text;
        // any view that is missing is skipped.
        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio controls, wires the buttons and restores saved state. It then gets the
     * playlist in one of three ways: loaded by the manager service, built at once from resources,
     * or awaited from a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio98283_activity_title);
        // Inflate the radio controls into the music controls stub.
        ViewStub overlay = (ViewStub) findViewById(R.id.music_controls);
        if (overlay != null) {
            // With NO_ID as the inflated id, the inflated layout keeps the id from its own root.
            overlay.setLayoutResource(R.layout.radio_controls);
            overlay.setInflatedId(ViewStub.NO_ID);
            View inflated = overlay.inflate();
            if (inflated == null) {
                overlay.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get this activity as click listener here.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getStationId(this);
        }

        // True when track info is showing or being fetched.
        boolean playTrackImmediately = false;

        // Retrieve values saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Fetching info also counts, so a restored pending item sets playTrackImmediately as
            // well.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            playTrackImmediately = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                playTrackImmediately = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so a refresh progress still running before recreation is shown again once
            // the menu exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean firstTime = savedInstanceState == null;
        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: first launch from the launcher gives true, a rotation (savedInstanceState
        // present) gives false, and a launch with fromNotification true gives false.
        startPlaybackOnLoad = firstTime && !startedFromNotification;

        // The playlist is only requested when the manager is neither loading nor expanding;
        // otherwise its result arrives through PlaylistManagerReceiver.
        if (!Radio98283_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98283_track_types,
                    R.array.Radio98283_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms. When track info is showing or being
                // fetched, 0 is passed instead.
                long expiryMilliseconds = 0L;
                if (!showingTrackInfo && !playTrackImmediately) {
                    expiryMilliseconds = 1000L * 60L * 60L * 24L; // one day
                }
                loadPlaylist(expiryMilliseconds);
            } else {
                // Build the playlist directly from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio98283/radio_playlist_13";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio98283_track_files,
                        R.array.Radio98283_track_titles,
                        R.array.Radio98283_track_descriptions,
                        R.array.Radio98283_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Expandability is only recomputed on a fresh start; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio98283_track_types,
                        R.array.Radio98283_track_files
                );
                refreshNeeded = playlistExpandable;
            }
            // Marks the refresh progress as pending if the menu is not created yet.
            if (Radio98283_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager winMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        if (display != null) {
            // The rotation is read only when a default display is returned.
            initialRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }


    /**
     * Negative indexes are ignored, and playTrack does nothing unless the adapter item and the
     * service both exist.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Defines the context menu for a track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {

        // The track index becomes each entry's item id, which onContextItemSelected reads back
        // with getItemId.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Check for telephony to see if ringtone can be set on a given device.
            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(CONTEXT_MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * this package and onActivityResult then retries; Cancel, any other button or back clears the
     * pending values.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open for this app
                                // only.
                                intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * The item id is the track index and the group id chooses the action; an id of -1 or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean trackAnalytics = false;
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Set this item so after the dialog opens, it can get info.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_SET_RINGTONE:
                // Each sound action needs the system write-settings permission first; without it
                // the request is parked and the settings screen is offered.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(PERMISSION_REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (canShare) {
                    // The share chooser is started only when an intent was built; a missing
                    // playlist or item shows a toast instead.
                    Intent shareEmailIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String shareText = formatNowPlaying(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getStationName(this, stationId));
                            }

                            shareEmailIntent = new Intent(Intent.ACTION_SEND);
                            shareEmailIntent.setType("text/plain");
                            shareEmailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Show the Android "share" dialog, so the user can choose.
                    if (shareEmailIntent != null) {
                        startActivity(shareEmailIntent);
                    }
                }
                break;
            // Pause and stop reach the service only when it plays this playlist and the chosen row
            // is the current track.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Download and play: a PLAY intent for the track, wrapped in a PendingIntent, is
            // handed to the cache service, which can fire it once the download ends. Live streams
            // and items that are not downloadable are skipped.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh IdGenerator value is the request code, so this PendingIntent
                        // does not match one made for an earlier track with the same action and
                        // component.
                        int dialogId = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = item.title;

                        Intent serviceIntentParam = new Intent("com.ixlevan.usanewyork.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntentParam.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
                        serviceIntentParam.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            serviceIntentParam.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        serviceIntentParam.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio98283_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntentParam.putExtra("com.ixlevan.usanewyork.extra.TITLE", title);
                        }

                        // A second PendingIntent that loads the saved playlist file travels inside
                        // the play intent.
                        Intent loadPlaylistIntent = Radio98283_PlaylistManager.createLoadIntent(
                                this, "Radio98283_playlist.json"
                        );
                        serviceIntentParam.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this,
                                dialogId,
                                serviceIntentParam,
                                0 // flags
                        );
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with an equivalent DOWNLOAD intent carrying the
                            // URI and the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.uri,
                                        false,
                                        true,
                                        autoplayIntent
                                );
                            } else {
                                Intent downloadServiceIntent = new Intent(
                                        "com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI",
                                        item.uri);
                                downloadServiceIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY",
                                        true);
                                downloadServiceIntent.putExtra(
                                        "com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT",
                                        autoplayIntent
                                );
                                startService(downloadServiceIntent);
                            }
                            trackAnalytics = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download: the same two routes as above, but with autoplay false and no
            // PendingIntent.
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                        } else {
                            Intent downloadServiceIntent = new Intent(
                                    "com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadServiceIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI",
                                    item.uri);
                            downloadServiceIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY",
                                    false);
                            startService(downloadServiceIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both play groups start the chosen track.
            case CONTEXT_MENU_PLAY_GOOD:
                // fall through
            case CONTEXT_MENU_PLAY:
                playTrack(trackIndex);
                trackAnalytics = true;
                break;
            // Clearing the cache of the track now playing stops playback first; with no cache
            // service bound, the cache size is not reset. The list is redrawn only when something
            // changed.
            case CONTEXT_MENU_CLEAR_CACHE: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Uses the bound cache service when present, else starts it with a DELETE intent for
            // the item URI.
            case CONTEXT_MENU_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "com.ixlevan.usanewyork.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            cacheServiceIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI",
                                    item.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Only play and download-and-play set this flag.
        if (trackAnalytics) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Before Android M no runtime check exists, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One listener serves both buttons and must tell them apart by the which argument.
     */
    private void showConfirmDialog(String str,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(str)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Retries a pending ringtone request once write settings permission was granted.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retries only when permission was granted and both pending values are set; otherwise the
        // request is dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_RINGTONE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        handleRingtoneRequest(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then checks storage permission. If it is missing, it asks the user
     * directly or shows a rationale dialog first, and the answer goes to
     * onRequestPermissionsResult. If granted, it sets the sound at once and clears the pending
     * values.
     */
    private void handleRingtoneRequest(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is the request code here, so
                                        // onRequestPermissionsResult gets the sound type back and
                                        // reads the track index from pendingRequestType.
                                        ActivityCompat.requestPermissions(
                                                Radio98283.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside the three PERMISSION_REQUEST_* values matches no case, but the
            // pending values are still cleared.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Starts the service that sets the given track as ringtone, notification or alarm sound.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem _item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    _item = playlist.getItem(trackIndex);
                }
                if (_item != null) {
                    if (_item.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", _item);
                            intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(ringtoneType));
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same as this one by
        // Playlist.isSameAs.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Updates the title, time and play/pause buttons from the service state.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the once-a-second progress loop, which stops itself when playback is
                    // no longer running.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist. Example: the service playing another station
        // gives false, so play shows and pause hides.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the local current index, checks the adapter row exists, hands the playlist to the
     * service and starts PLAY with the index. Without an item or a connected service it only moves
     * the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // First get the item, and only notify the audioService if all is ok.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the next updatePlaybackUi to rewrite the title with the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The PLAY intent doubles as the bind intent when no connection exists yet.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long expiryMilliseconds) {
        Intent serviceIntent =
                new Intent(
                        "com.ixlevan.usanewyork.Radio98283.PlaylistManager.action.LOAD", null,
                        this, Radio98283_PlaylistManager.class
                );
        serviceIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98283_playlist.json");
        serviceIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent(
                        "com.ixlevan.usanewyork.Radio98283.PlaylistManager.action.EXPAND", null,
                        this.getApplicationContext(), Radio98283_PlaylistManager.class
                );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio98283/radio_playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio98283_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98283_track_files);
        serviceIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98283_track_titles);
        serviceIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98283_track_descriptions);
        serviceIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98283_track_types);
        serviceIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME",
                "Radio98283_playlist.json");
        serviceIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * A private preferences file named by a fixed string, where the shuffle and repeat choices are
     * kept.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.ixlevan.usanewyork.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the local playlist's mode first, then the service's, and SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or 0 when none was saved.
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
     * Saves the first fully visible row, or 0 when none is, along with the playback state and
     * current track. commit writes synchronously before refresh starts.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Sets or updates the list adapter and starts pending playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio98283));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // The flags are cleared only when both playlist and service exist; otherwise
        // onServiceConnected gets its chance later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackOnLoad = false;
        }
    }

    /**
     * The playlist is handed over through the static setter before SAVE starts, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ixlevan.usanewyork.Radio98283.PlaylistManager.action.SAVE", null,
                this, Radio98283_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98283_playlist.json");
        Radio98283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local index moves and the list is redrawn.
                boolean playing = isPlayingThisPlaylist();
                if (playing) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean playing = isPlayingThisPlaylist();
                if (playing) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the mode getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the cycle runs OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and clears the pending item, so a callback arriving late finds
        // null and shows nothing.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is pinned to the action bar. The refresh item is kept only when refreshNeeded
     * is set, and a pending refresh progress is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menuObject) {
        MenuInflater on = getMenuInflater();
        on.inflate(R.menu.radio_list_options_menu, menuObject);
        if (showShareOption) {
            MenuItem item = menuObject.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menuObject.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menuObject.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menuObject.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(on, menuObject, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave success false, so their result comes from the superclass. The
     * repeat entries need a playlist, and refresh saves the scroll position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean success = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode mode;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text unless it is the no_track
                // text, with the URI added for URL items. Without a current service track it comes
                // from the playlist's current item, and as a last resort from the station name.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!trackTitle.equals(noTrack)) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = formatNowPlaying(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0) {
                    // No current song, so use a default text.
                    shareText = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                success = true;
                break;
        }
        return success || super.onOptionsItemSelected(menuItem);
    }

    /**
     * An empty result array means the prompt was cancelled. The pending values are cleared in
     * every case, including requests passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
            case PERMISSION_REQUEST_NOTIFICATION:
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case PERMISSION_REQUEST_RINGTONE:
                            setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case PERMISSION_REQUEST_NOTIFICATION:
                            setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case PERMISSION_REQUEST_ALARM:
                            setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Fills in the track info dialog, or starts fetching the info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View titleView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleView != null) { // The heading is the label above the text.
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                titleView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                titleView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                titleView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text is laid
                            // out, when scrollTo can reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                // Live streams fetch stream status; other items are read as a bundled asset or
                // from a URL, and their callback shows the item's own title and description.
                if (pendingItem.type.isLiveStream()) {
                    // Online metadata; skip it if the stream's page was already found bad.
                    String url = pendingItem.uri;
                    if (isNewBadHtml(url)) {
                        pendingTrackInfoItem = pendingItem;
                        StreamInfoListener listener =
                                new StreamInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo2 trackInfo2) {
                                        // onError cleared the item: only its toast shows.
                                        if (pendingTrackInfoItem != null) {
                                            showTrackInfo(pendingItem, trackInfo2);
                                        }
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        if (uiHandler != null) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    showToast(getString(R.string.unable_to_get_track_info));
                                                }
                                            });
                                        }
                                    }
                                };
                        // Kept in trackInfoTask so cancel and onDestroy can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = pendingItem;
                    TrackInfoCallback listener =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                    // A file has no stream status: the item's title and
                                    // description show.
                                    showTrackInfo(pendingItem, TrackInfo2.empty());
                                }

                                @Override
                                public void onTrackInfoError() {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                showToast(getString(R.string.unable_to_get_track_info));
                                            }
                                        });
                                    }
                                }
                            };
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = pendingItem.uri;
                            // Example: folder "Radio98283/radio_playlist_13" and URI "a.mp3" open
                            // "Radio98283/radio_playlist_13/a.mp3"; an empty or null folder opens
                            // the URI alone.
                            String folder = playlist != null ? playlist.folder : "Radio98283/radio_playlist_13";
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the dialog is removed in a
                // later message, after it has been shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is read from the live dialog view, so it is only updated while the
        // info dialog is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        // If progress is pending, it starts when the Options menu shows.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent unless a bind is done or in progress. It binds
     * the cache service and registers the three receivers (each at most once, until onStop), then
     * refreshes the playback controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.START", null,
                    Radio98283.this, AudioService.class);
            intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds both services, unregisters the receivers and resets cached views, so
     * onStart can redo all of it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio98283_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A bg of -1 leaves the controls background unchanged; the foreground color always goes to
     * applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fg);
    }

    /**
     * For an expandable playlist, the manager's status decides: EXPANDED triggers a fresh expand
     * and SAVED a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio98283_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expiryMilliseconds = 1000L * 60L * 60L * 24L; // one day
                loadPlaylist(expiryMilliseconds);
            }
        }
    }

    /**
     * The info dialog's OK and cancel clear showingTrackInfo. Cancelling the progress dialog
     * cancels the fetch and removes the dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                return dialog;
        }
    }

    // Shows the refresh progress now, or when the menu item becomes available.
    private void showRefreshProgress() {
        // Without a refresh item yet, the request is kept in progressPending for
        // onCreateOptionsMenu.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist object, saves its name
     * under PLAYLIST_MODE and shows the toast only when given a non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Passes the mode to the service, sets it on the local playlist, saves its name under
     * REPEAT_MODE and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the task and pending item on the calling thread, then posts the dialog work to
     * uiHandler. Callbacks from background threads therefore touch the views only on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // info is compared by reference with TrackInfo2.empty(). A song title adds two
                    // line breaks and the song after the item title, and the status block puts
                    // online state, current and unique listeners, peak, maximum and bitrate on
                    // separate lines.
                    if (info != null && info != TrackInfo2.empty()) {
                        String str = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + str + str + info.getSongTitle()
                                : item.title;
                        String online = getString(
                                info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String current = getString(
                                R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peak = getString(
                                R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String maximum = getString(
                                R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitrate = getString(
                                R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        trackInfoShoutcast = online + str +
                                current + str + peak + str + maximum + str + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked and their sections hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadHtml. Example: lastBadHtml
     * null and URL "x" gives true, and a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean _isNew = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                _isNew = true;
            }
        }
        return _isNew;
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing some other playlist is left alone and setPlaylist
                        // below is skipped.
                        return;
                    }
                    int oldSongIndex = servicePlaylist.getCurrentIndex();
                    if (oldSongIndex == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(oldSongIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrackItem = audioService.getCurrentItem();
                        if (playingTrackItem != null) {
                            oldSongIndex = newPlaylist.indexOf(playingTrackItem);
                            if (oldSongIndex == -1) {
                                oldSongIndex = newPlaylist.indexOf(playingTrackItem.uri);
                            }
                        } else {
                            oldSongIndex = -1;
                        }
                    }
                    // The index is only applied when valid, so -1 (track not found) keeps the new
                    // playlist's own index.
                    if (newPlaylist.isValidIndex(oldSongIndex)) {
                        newPlaylist.setCurrentIndex(oldSongIndex);
                    }
                }
                // The playback state is copied so the list shows the service's real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the file at the
     * path the service gives.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Finds the seek bar lazily, then zeroes it and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopTimeBlink() {
        // The blink may end on the invisible phase, so the time view is made visible again after
        // stopping.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio98283 activity;

        @Override
        protected Object doInBackground(Object[] inParams) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean networkAvailable = ConnectivityUtils.isOnline();
                // With a player service, it also moves PLAYING or STREAMING records of items no
                // longer playing to STOPPED, and marks the service's current item as STREAMING,
                // PLAYING or PAUSED.
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands as the
                    // current item, so no row counts as on demand.
                    AudioItem serviceItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < len && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            boolean ondemand = audioItem.isSameAs(serviceItem);
                            if (activity.audioCacheService.isCached(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                if (cacheItem.pinned) {
                                    // A cached flag is cleared when the file is gone. A
                                    // DOWNLOADED item without the flag is either flagged again
                                    // when its file exists, or reset to NONE.
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item starts downloading only when the network is up and
                                // the item is downloadable and not a live stream.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !ondemand)) {
                                    activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playing && ondemand) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(filePath, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            filePath,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int len = activity.playlist.size();
                    changed = false;
                    for (int i2 = 0; i2 < len && !isCancelled(); i2++) {
                        AudioItem audioItem = activity.playlist.getItem(i2);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            if (activity.audioCacheService.isCached(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                // A flagged item whose file exists is skipped; one whose file is
                                // gone loses its flag.
                                if (cacheItem.pinned) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(filePath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and at least one record
         * changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps service broadcasts onto the controls: state changes switch the buttons, time text and
     * blink, position updates move the seek bar, and text changes go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            // Broadcasts about another playlist are ignored, since the controls belong to this
            // playlist only.
            if (!isPlayingThisPlaylist()) {
                // Only react to broadcasts about this playlist.
                return;
            }
            if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = broadcastIntent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                broadcastIntent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop, the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = broadcastIntent.getIntExtra(
                            "com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = broadcastIntent.getIntExtra(
                            "com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = broadcastIntent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text. While the service is stopped, any other
                // text is blanked unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState()
                        == AudioService.PlaybackState.Stopped) {
                    String noTrack = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrack)) {
                        nowPlayingText = "";
                    }
                }
                Radio98283.this.setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
                String message = broadcastIntent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Adopts the manager's playlist after a load or expand. It keeps the current shuffle mode,
     * forces repeat OFF, syncs the service and refreshes the list; a load also saves the playlist
     * and refreshes the controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service only when it plays this playlist or has none.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is swapped, so the old playlist's shuffle mode carries
                // over.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist _playlist = Radio98283_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, a fresh expand from resources is started.
                expandPlaylist();
            } else if ("com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist _playlist = Radio98283_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlevan.usanewyork.Radio98283.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                // valueOf throws for a status string that is not a PlaylistStatus name; a missing
                // status is returned early above.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
