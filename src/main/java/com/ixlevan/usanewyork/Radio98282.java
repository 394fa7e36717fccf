/*
 * Runs the screen for one radio playlist: it gets the playlist, hands it to a bound AudioService
 * for playback, and keeps the controls in step with the service. An expandable playlist is loaded
 * or rebuilt by starting the Radio98282_PlaylistManager service, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new `playlist` object. That object is
 * passed to the audio service and the list adapter. AudioServiceReceiver then drives the
 * play/pause buttons, the time text and the title line. onStart binds the audio and cache services
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so each visible
 * period runs one bind/unbind cycle. The per-row context menu offers track info, sound settings,
 * sharing and cache actions.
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
 * Serves as the click listener for the player buttons and as the playlist adapter's callback for
 * row taps and row context menus, so one instance owns every user action on the screen.
 */
public class Radio98282 extends AndromoActivity
                    implements View.OnClickListener,
                               PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Name of the saved playlist file that the manager service loads, saves and writes after
     * expanding; createLoadIntent also receives it when a download must later reload the playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio98282_playlist.json";
    /**
     * Per-playlist cache file that the cache service merges into its shared cache and then deletes
     * each time the cache connection is made.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Radio98282_cache.dat";
    /**
     * Maximum age passed to the manager when loading: 24 × 60 × 60 × 1000 = 86,400,000 ms, one
     * day; onCreate passes 0 instead while a track info dialog is showing or pending.
     */
    private static final int PLAYLIST_AGE_MILLISECS = 86400000;
    /**
     * Source recorded on every expander this screen builds, both for the manager-side expansion
     * and the direct build from resources.
     */
    private static final Playlist.PlaylistSource PLAYLIST_SOURCE = Playlist.PlaylistSource.AUTOMATIC;
    /**
     * Resource arrays describing the tracks; Playlist.isExpandable reads the types and files
     * arrays, and all four ids go either to withResources or into the expand intent.
     */
    private static final int PLAYLIST_FILES_RES_ID = R.array.Radio98282_track_files;
    private static final int PLAYLIST_TITLES_RES_ID = R.array.Radio98282_track_titles;
    private static final int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Radio98282_track_descriptions;
    private static final int PLAYLIST_TYPES_RES_ID = R.array.Radio98282_track_types;
    /**
     * Shuffle mode used only when neither this screen's playlist nor the audio service can supply
     * one.
     */
    private static final Playlist.ShuffleMode SHUFFLE_MODE_DEFAULT_VALUE = Playlist.ShuffleMode.SEQUENTIAL;
    /**
     * Folder given to every expander; onPrepareDialog also uses it as the asset path prefix when
     * no playlist exists yet.
     */
    private static final String EXPANDED_FOLDER = "Radio98282/radio_playlist_12";
    /**
     * Extra set to true in the expand intent, asking the manager to save the playlist after
     * expanding; for that reason the PLAYLIST_EXPANDED branch does not save again.
     */
    private static final String EXPAND_EXTRA_SAVE_PLAYLIST = "com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds the event name from the lowercased type name, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Keys for the shared audio preferences returned by getPrefs; setShuffleMode and setRepeatMode
     * store enum names under them.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for this activity's own preferences, written by saveListState and read by
     * restoreScrollPosition: first visible row, playback state name and current track index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate so a recreated activity
     * can restore the track info dialog, the title line and the refresh state.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key under which lastBadHtml is saved and restored.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    // Track should autoplay
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";

    // Context menu groups
    private static final int TRACK_INFO_MENU = 6;
    /**
     * The menu group ids double as permission request codes and as pendingRequestType values, so
     * ringtone, notification and alarm (1–3) tie a permission result back to its action; the item
     * id of every entry is the track position.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    /**
     * Groups handled in onContextItemSelected for cache and playback actions;
     * onCreateTrackContextMenu adds none of them, and group 15 is reached as
     * CONTEXT_MENU_PLAY_TRACK + 1.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_PAUSE = 16;
    private static final int CONTEXT_MENU_PLAY_STOP = 17;
    private static final int CONTEXT_MENU_RESET_DOWNLOAD = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Id for the indeterminate progress dialog shown while track details are fetched;
     * TRACK_INFO_DIALOG is the dialog that shows the result.
     */
    private static final int METADATA_DIALOG = 3;

    private static boolean defaultEnabled = true;

    /**
     * Static helper shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved with the instance state and reapplied in
     * onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog; showTrackInfo sets these fields before calling
     * showDialog because onPrepareDialog reads them, and they survive recreation through the saved
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; the context menu sets it, onPrepareDialog starts a
     * fetch for it, and showTrackInfo or a cancel clears it; it is parcelled into the saved state
     * so the fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved
     * and restored.
     */
    private String statusText;
    /**
     * Track index from the launch intent to start automatically; -1 means none, and it is reset to
     * -1 the first time either the service connection or refreshPlaylistAdapter acts on it.
     */
    private int autoPlayTrack = -1;

    // Controls

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar; // For progress indicator

    // Toolbar

    private int toolbarColor;
    /**
     * Starting tint values, replaced by applyThemeColors during onCreate.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    // Audio service

    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    /**
     * serviceBinding stops onStart and playTrack from binding a second time while a bind is in
     * flight; both flags are cleared together in onStop after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    private final Handler handler = new Handler();

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Audio cache service

    private AudioCacheService audioCacheService;
    /**
     * Cache service reference and flag set by cacheConnection; cacheUpdateTask is the
     * reconciliation pass started on each connect and cancelled in onStop.
     */
    private CacheHandle cacheHandle;
    private boolean cacheBound;
    private CacheUpdateTask cacheUpdateTask;

    // Context menu

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // Playlist

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Uri compared by isDifferentFromLastHtml; a live-stream metadata fetch is started only when
     * the item uri differs from it, and it is kept in the saved state; volatile because it may be
     * read off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Fetch in progress for the track info dialog; cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it so a later save does not reopen the dialog.
     */
    boolean showingTrackInfo;

    /**
     * shouldAutoPlay starts track 0 once on a fresh launch; needRefresh keeps the refresh menu
     * item; showProgress records a progress request made before that item existed.
     */
    private boolean shouldAutoPlay;
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean showProgress;
    private MenuItem refreshMenuItem;

    int defaultColor = -1;
    /**
     * Action and track position waiting on a permission or settings screen; -1 in both means
     * nothing is pending, and each path that finishes or is refused resets them.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View.OnClickListener unusedListener;

    /**
     * One Toast is reused so a new message replaces the text of the one showing instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Visibility phase of the blinking time text, flipped on every blink tick.
     */
    private boolean blinkState = false;

    /**
     * Screen rotation captured in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;

    /**
     * Handles the audio service binding: it stores the service, refreshes the controls, then
     * either gives the service this playlist or adopts the service's copy, and finally runs any
     * pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object, so this activity calls the
            // service directly rather than through IPC.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();

            // Set up UI now that the service is bound; it might already be playing
            updatePlaybackUi();

            // A service already paused on this playlist makes the time text blink at once,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist; if it already holds the
                // same playlist, that instance is adopted so the service and the adapter share one
                // current index and playback state; a different playlist is left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {

                    // Give the service this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                } else {

                    // Take over the service's version of the same playlist
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                }
                isCachingEnabled();

                // Start playback if requested
                boolean serviceCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay may start only when the service is stopped or paused on another
                // playlist; a pause on this same playlist is kept. Example: service paused here
                // with autoPlayTrack 2 → nothing plays, but the request is still consumed.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !serviceCurrent);
                // An explicit track from the intent wins over the plain start-at-track-0 flag;
                // both are cleared whether or not playback started, so the request fires at most
                // once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding: it points the service at the shared cache file, folds
     * this playlist's old cache file into it, and starts a background pass that repairs each
     * item's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(PLAYLIST_CACHE_FILENAME);
            isCachingEnabled();
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads the activity's playlist and services in doInBackground, so the
            // reference must be set before execute.
            cacheUpdateTask.activity = Radio98282.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHandle = null;
            isCachingEnabled();
        }
    };

    /**
     * Each timer tick toggles the current-time text, which is how a paused track is shown;
     * stopBlinking stops the timer and restores the text.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The visibility comes from the phase before it is flipped, so successive ticks
                // alternate hidden and shown.
                int visibility = (blinkState) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position; it re-posts itself after
     * 1000 ms only while the service reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so "0:00" is shown instead of a
                    // formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // When a seek bar exists the next tick is posted on it and the time-only path
                    // below is skipped.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                    return;
                }
                isTimeDisplayEnabled();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Fixed feature switches for this screen: no seek bar, time and now-playing text shown,
     * caching off, and repeat OFF, which the receiver applies to every loaded or expanded
     * playlist.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * From API 23 (M) writing system settings needs a per-app grant checked with
     * Settings.System.canWrite; on older releases the permission is granted at install time, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared navigation helper with the
        // "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98282_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The body is empty and super is not called, so the base class's handling of this hint does
     * not run on this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a row's context menu: group id is the action and item id is the row position, which
     * lets onContextItemSelected recover both. An invalid position leaves the menu empty, and the
     * track info entry needs a non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone radio as well as the switch, so it is not offered on
            // devices without one.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_MENU, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_MENU, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Treats a missing TelephonyManager as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasPhoneService = true;
        } else {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                hasPhoneService = true;
        }
        return hasPhoneService;
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException, and the callers only pass ringtone, notification or alarm.
     */
    private String soundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw(new IllegalArgumentException("Invalid type: " + type));
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts; other states, including read-only mounts, return false.
     */
    static private boolean isExternalStorageMounted() {

        boolean isExternalStorageMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) isExternalStorageMounted = true;

        return isExternalStorageMounted;
    }

    /**
     * Checks in order: storage mounted, playlist present, item found, not a live stream, and phone
     * service for ringtones. Each failure shows a long toast. On success SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", item);
                        msgIntent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(msgIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily so this works before and after the cached reference is
     * cleared in onStop; with no such view in the layout the call does nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view is missing so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Builds the share text "title (artist, album, year)", skipping empty parts, then appends the
     * uri for URL items. Example: title "Song", no artist, album "Live", year "1999" → "Song
     * (Live, 1999)". With no title it uses the uri alone. The result always comes wrapped in the
     * listening_to format.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        String title;
        String artist;
        String album;
        String year;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description += title;
                }
                if (item.isUrl()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }
            } else {
                description = item.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    private void startBlinking() {
        if (blinkHandler != null) blinkHandler.start();
    }

    private void stopBlinking() {
        // Visibility is reset to VISIBLE after stopping so the time is not left hidden from the
        // middle of a blink.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on Stopped broadcasts; the seek bar is looked up on demand because onStop clears the
     * cached reference.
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

    /**
     * Returns false for an unbound cache or a null or empty name; otherwise it checks that the
     * cache service's path for the name exists on disk.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Second step of setting a sound: the type and position are remembered first so
     * onRequestPermissionsResult can resume. Already granted → act at once and clear; rationale
     * needed → explain, then request; otherwise request directly. The type doubles as the request
     * code.
     */
    private void handleStoragePermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemId = position;
        if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pending type is used as the request code,
                                        // which routes the result to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio98282.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Only ringtone, notification and alarm types act here; any other type does nothing,
            // and the pending values are cleared either way.
            switch (requestType) {
                case RINGTONE_MENU:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * The request code is the menu group passed to requestPermissions, so a grant resumes
     * setItemAsSound for the remembered track. The pending values are cleared for every code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_MENU: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_MENU: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis; the
     * answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.ixlevan.usanewyork.Radio98282.PlaylistManager.action.LOAD", null,
                this, Radio98282_PlaylistManager.class);
        msgIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msgIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * A null html gives false, so a live stream with a null uri shows empty info and no fetch
     * starts.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Result sink for every track info fetch, possibly called off the main thread: it clears the
     * task and pending item at once, then posts to the main handler to close the progress dialog,
     * fill the dialog fields and show it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not dismissed, so the next request creates a
                // fresh one and onPrepareDialog runs again.
                removeDialog(METADATA_DIALOG);
                String shoutcastText = "";
                // The metadata is compared with TrackInfo2.empty() by reference, so only that exact
                // object means there is no server data.
                if (metadata != null && metadata != TrackInfo2.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // The song title goes two line breaks below the item title. Example:
                        // "Station" with song "A - B" gives "Station", a blank line, then "A - B".
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A non-zero online value selects the online status text; five lines follow:
                    // status, current/unique listeners, peak, max and bitrate.
                    int resId = (metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    shoutcastText += getString(resId) + lineSeparator;
                    shoutcastText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                    shoutcastText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                    shoutcastText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                    shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastText;
                // Artist, album and year are cleared so fields left over from an earlier track do
                // not appear; onPrepareDialog hides the empty sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isDifferentFromLastHtml(item.uri);
            }
        });
    }

    /**
     * Ignores null or empty messages; the single Toast is created once and then only has its text
     * replaced.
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
     * A colour of -1 means no toolbar swatch, so the control bar keeps its current background; the
     * theme colours are applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * A colour of -1 means resolve the primary colour from the toolbar_theme attribute, and if
     * that attribute is 0 the current themeColor is kept. The accent colour is derived from the
     * same theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeToolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeToolbarTheme));
            }
        } else {
            this.themeColor = color;
        }

        // Get the accent color for buttons, etc.
        themeAccentColor = themeColor;
        int themeToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeToolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeToolbarTheme), themeColor);
        }

        // Change the color of the buttons
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hand the current playlist to the playlist manager and save it
    private void savePlaylist() {
        // The playlist travels through the manager's static current-playlist slot rather than the
        // intent, so it must be set before startService; completion arrives as PLAYLIST_SAVED.
        Intent msgIntent = new Intent("com.ixlevan.usanewyork.Radio98282.PlaylistManager.action.SAVE", null,
                this, Radio98282_PlaylistManager.class);
        msgIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio98282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Does nothing unless the service holds this playlist. The title is only re-read when the
     * cached title view is null, which playTrack and onStop arrange. A playing track also starts
     * the one-second progress loop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {

                // Set the track title
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the current time
                int pos = audioService.getPosition();
                // -1 from the service means no position yet, shown as "0:00".
                String posText = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                setTimeText(posText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause only when the service reports playing on this playlist and play in every other
     * case, so exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean matches = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (matches) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (matches) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The preferences file is named for audio activities in general, so the stored shuffle and
     * repeat choices are shared beyond this screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the mode from this screen's playlist first, then from the service, then the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = SHUFFLE_MODE_DEFAULT_VALUE;
            }
        }
        return mode;
    }

    /**
     * Asks the manager to rebuild the playlist from resources. An empty expander playlist carries
     * the folder, source, modes and class-name id and becomes the manager's current playlist. The
     * intent adds the four resource ids, the file name and the save flag. The answer is
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and either stops the progress started
     * here.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.ixlevan.usanewyork.Radio98282.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio98282_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = EXPANDED_FOLDER;
        expander.source = PLAYLIST_SOURCE;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id, so every playlist this screen builds carries the same id.
        expander.id = getClass().getName();
        Radio98282_PlaylistManager.setCurrentPlaylist(expander.build());

        msgIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_RES_ID);
        msgIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_RES_ID);
        msgIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_RES_ID);
        msgIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_RES_ID);
        msgIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msgIntent.putExtra(EXPAND_EXTRA_SAVE_PLAYLIST, true);
        startService(msgIntent);
        startRefreshProgress();
    }

    /**
     * Sets the mode on both this screen's playlist and the service's (which may be the same
     * object), commits the enum name to the shared preferences, and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffle;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service receives the mode through its own setter.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back and outside-tap dismissal.
     */
    private void showPermissionDialog(String message,
                              DialogInterface.OnClickListener clickListener,
                              DialogInterface.OnCancelListener dismissListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(dismissListener)
                .create().show();
    }

    /**
     * First step when settings cannot be written: the action and position are remembered, and OK
     * opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles.
     */
    private void showWriteSettingsDialog(final int dialogId, final int position) {
        pendingRequestType = dialogId;
        pendingItemId = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Request code 50 returns from the write-settings screen: if the grant is now present and an
     * action is pending, the flow continues to the storage permission step; otherwise the pending
     * values are dropped. super is always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50 :   // Write settings
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemId != -1) {
                        handleStoragePermission(pendingRequestType, pendingItemId);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the manager service's answers: a loaded or expanded playlist replaces this screen's
     * playlist and is pushed to the service and the list; a missing playlist triggers expansion;
     * an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanewyork.Radio98282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceCurrent = true;
                // serviceCurrent is false when there is no service or it holds a different
                // playlist, and true when it holds none or the same one; only then is it given the
                // new object.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    serviceCurrent = false;
                }
                // The repeat mode is the fixed OFF; the shuffle mode is read before the field is
                // replaced, so the current choice carries over to the new playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio98282_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Order matters: the service takes over its current track position first, then
                    // the adapter refreshes (and may autoplay), then the merged playlist is saved.
                    setServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (serviceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time starts blinking as it
                    // does on connect.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }

            } else if ("com.ixlevan.usanewyork.Radio98282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.ixlevan.usanewyork.Radio98282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceCurrent = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    serviceCurrent = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio98282_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (serviceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // Progress stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.ixlevan.usanewyork.Radio98282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanewyork.Radio98282.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives the service a new playlist object without losing its place. If its playlist is not the
     * same playlist, it returns early and changes nothing. Otherwise the current item is found in
     * the new object by item, then by uri, and becomes its index. The playback state is copied
     * before the hand-over.
     */
    private void setServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // An equal playlist needs no index matching; only the playback state is copied
                // before the hand-over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is searched for. Example: service at 4 playing X, X now
                    // at 6 → index 6.
                    if (servicePlaylistIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(item);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The adapter is created once with this screen's row layout; later calls only swap its
     * playlist. The saved scroll position is reapplied, then any pending autoplay runs under the
     * same rule as in the service connection.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98282));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (playlist == null) return;
        if (audioService == null) return;

        // Start playback if requested
        if (autoPlayTrack >= 0) {
            // Requires the service to be stopped or paused on another playlist, as in
            // onServiceConnected; autoPlayTrack is reset whether or not playback starts.
            boolean serviceCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !serviceCurrent)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (shouldAutoPlay) {
            boolean serviceCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !serviceCurrent)) {
                playTrack(0);
            }
        } else {
            // Nothing was pending, so shouldAutoPlay is left untouched for a later call.
            return;
        }

        // Unset the autostart flag
        shouldAutoPlay = false;
    }

    /**
     * Sets the playlist's index first, then reads the item through the adapter; a missing item
     * returns without contacting the service. Otherwise the service gets the playlist with
     * autostart off and a play request for the index. The controls refresh now or, if unbound,
     * after binding.
     */
    private void playTrack(int index) {

        // Set current track index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get item
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item == null) return;

        if (audioService != null) {

            // Start audio playback, and tell the service to use this playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi re-read the now-playing text
            // for the new track.
            trackTitleView = null;

            // Update the controls now if bound; otherwise bind first
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state name and current index; called from onPause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, or the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * With the refresh item present its action view is expanded to show progress; otherwise the
     * request is kept in showProgress and onCreateOptionsMenu applies it once the menu exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        showProgress = false;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets up controls and the list, restores dialog and title state from a saved bundle, then
     * either asks the manager to load or expands, or builds the playlist directly from resources
     * when it cannot be expanded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio98282_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up buttons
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

        // Set up the playlist
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // defaultColor holds a station id from AppInfo. It is later passed to
        // AppInfo.getStationName for the share text fallback.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getStationId(this);
        }

        // True when a track info dialog was showing or a fetch was running at save time; it
        // shortens the playlist load age below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            // A restored pending item means a fetch was interrupted; onPrepareDialog for the
            // progress dialog starts it again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a first creation not opened from a notification, so recreation
        // after rotation does not restart playback.
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // Load or expand the playlist
        if (!Radio98282_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: no dialog showing → maxAge 86,400,000; dialog showing or fetch pending
                // → 0.
                long age = (!this.showingTrackInfo && !trackInfoPending) ? PLAYLIST_AGE_MILLISECS : 0;
                loadPlaylist(age);
            } else {
                // A playlist that cannot be expanded is built here from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = EXPANDED_FOLDER;
                Playlist.PlaylistExpander tracks = expander.withResources(this, PLAYLIST_FILES_RES_ID, PLAYLIST_TITLES_RES_ID,
                        PLAYLIST_DESCRIPTIONS_RES_ID, PLAYLIST_TYPES_RES_ID);
                tracks.source = PLAYLIST_SOURCE;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the refresh state; on recreation it came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
                needRefresh = playlistExpandable;
            }
            // A still-running expansion shows progress again on the recreated screen.
            if (Radio98282_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Activate the volume keys so they will control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case METADATA_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts when a fetch is running; otherwise the dialog just
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(METADATA_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == METADATA_DIALOG) {
            // Live streams use StreamInfoTask, but a uri equal to lastBadHtml shows empty info at
            // once. Assets go to AssetInfoTask, everything else to UrlInfoTask. Each path ends in
            // showTrackInfo, which closes the progress dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        });
                        trackInfoTask = task;
                        // The task is stored first so a cancel of the progress dialog can stop it.
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo metadata) {
                        // A file has no stream status: the item's title and description show.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : EXPANDED_FOLDER;
                        // Example: folder "Radio98282/radio_playlist_12" and uri "a.mp3" →
                        // "Radio98282/radio_playlist_12/a.mp3"; a null or empty folder leaves the
                        // uri as the path.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask task = new UrlInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }
            // With no pending item the progress dialog is removed; the removal is posted so it
            // runs after the current showDialog call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(METADATA_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * The share item is always shown as an action with its icon. The refresh item stays only when
     * needRefresh is set and is remembered so progress can be shown on it; a pending progress
     * request is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices return false after being applied, so super also receives them; the other
     * handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so refreshPlaylistAdapter restores it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text comes from the service's now-playing text unless it is the no-track
            // string, plus the current item's uri for URL items. Without a current service track
            // it describes the playlist's current item, and the last fallback is the station name.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getStationName(this, defaultColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service with the START action and player type 3 unless already bound or
     * binding. It then binds the cache service and registers the three receivers once each; onStop
     * clears them so the next start registers again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it when cacheBound says the
        // connection was made.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanewyork.Radio98282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98282.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Refreshes the controls in case the service is already bound and playing.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services and unregisters all receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio98282_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clean up
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its result cannot post a dialog after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending fetch item, dialog fields, refresh flags and title line; the scroll offset
     * is read from the live dialog view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, showProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback index are saved each time the screen leaves the
        // foreground.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to an expandable playlist, an EXPANDED manager status triggers a fresh expansion,
     * and a SAVED status reloads the file with the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio98282_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and requests its current index; pause and stop
     * forward to the service. Prev and next go to the service when it holds this playlist,
     * otherwise they only move the local selection and redraw the list. The indicators toggle
     * shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // With no playlist the play request asks for track 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the cycle runs OFF →
                // ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu; -1 means the item came from
     * elsewhere and goes to super. Sound actions first need the write-settings grant, then the
     * storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            case RINGTONE_MENU:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_MENU, position);
                    } else {
                        showWriteSettingsDialog(RINGTONE_MENU, position);
                    }
                }
                break;

            case NOTIFICATION_MENU:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_MENU, position);
                    } else {
                        showWriteSettingsDialog(NOTIFICATION_MENU, position);
                    }
                }
                break;

            case ALARM_MENU:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_MENU, position);
                    } else {
                        showWriteSettingsDialog(ALARM_MENU, position);
                    }
                }
                break;

            case SHARE_MENU : {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // The selected row is described for sharing, with the station name as
                        // fallback text.
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String description = describeItem(item);
                            if (description.length() == 0) {
                                String appName = AppInfo.getStationName(this, defaultColor);
                                description = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            }
            case TRACK_INFO_MENU: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The item is stored before showDialog so onPrepareDialog finds it and
                        // starts the fetch.
                        pendingTrackItem = item;
                        showDialog(METADATA_DIALOG);
                    }
                }
                break;
            }

            // Only downloadable, non-live items: a PendingIntent to play this position, with the
            // playlist id, manager prefix, title and a reload intent for the playlist file, is
            // handed to the cache download so playback starts when the file arrives.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two request codes from IdGenerator keep the reload and play
                        // PendingIntents distinct from each other and from earlier downloads.
                        int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio98282_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio98282_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Play the track once it is downloaded
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                notificationId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // sent as a DOWNLOAD intent with the same play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent msgIntent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item.uri);
                                msgIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                                msgIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(msgIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Plain download with autoplay off, sent by intent when the cache service
                        // is not bound.
                        if (audioCacheService == null) {
                            Intent msgIntent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item.uri);
                            msgIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        } else {
                            audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY_TRACK:
            // Groups 14 and 15 both play the selected row.
            case CONTEXT_MENU_PLAY_TRACK + 1: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PLAY_PAUSE: {
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_PLAY_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets the item's cached size to 0 and redraws the list; if the row is the service's
            // current track, playback stops first.
            case CONTEXT_MENU_RESET_DOWNLOAD: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Deletes the cached file, by intent when the cache service is not bound.
                        if (audioCacheService == null) {
                            Intent msgIntent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item.uri);
                            startService(msgIntent);
                        } else {
                            audioCacheService.deleteFromCache(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Mirrors the audio service on screen; every broadcast is ignored unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed time so the controls
                    // react before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On Stopped the title is cleared unless it shows the no-track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change so the rows reflect the playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes the no-track string; while stopped, any other
                // shown title is cleared instead of replaced.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches this branch, and its message takes over the title line;
            // TRACK_CHANGED does nothing.
            if (!"com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cache and the player
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; all reads below go through it.
         */
        Radio98282 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autoDownload = ConnectivityUtils.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentAudioPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem serviceItem = isCurrentAudioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned item whose file is missing loses its pin.
                                if (cacheItem.pinned) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {

                                        // Found the download
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {

                                        // Marked downloaded but there is no download file
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cs = cacheItem.state;
                                if (autoDownload && cs == CacheItem.CacheState.QUEUED) {

                                    // Add queued items to the service's download queue
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentAudioPlaylist || !currentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (isCurrentAudioPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and downloaded-file repairs run;
                    // continue skips items that need no change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Update list if items were changed
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
