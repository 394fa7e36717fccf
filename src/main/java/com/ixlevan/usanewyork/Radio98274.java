/*
 * An activity that lists a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks the cache state of each track. The playlist
 * is either built straight from resource arrays or loaded and expanded by
 * Radio98274_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the adapter and the service.
 * AudioServiceReceiver updates the buttons, title and time text only while the service plays this
 * activity's playlist. Bindings and receivers are set up in onStart and released in onStop.
 * Ringtone actions pass write-settings and storage permission checks before SetRingtoneService
 * runs.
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
 * Acts as the click listener for the transport buttons and as both row listeners of
 * PlaylistAdapter. Playback commands go to the audio service as intents, while direct calls on the
 * bound service set its playlist and flags first.
 */
public class Radio98274 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog and
     * onPrepareDialog fills the track-info dialog or starts the info fetch behind the progress
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Context-menu group ids. The group names the action and the item id carries the track index,
     * and onContextItemSelected dispatches on the group.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_ADD_TO_QUEUE = 11;
    private static final int GROUP_START_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_SET_CURRENT_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_DELETE_CACHE_FILE = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * The track-info fields are filled by showTrackInfo, drawn by onPrepareDialog and saved in
     * onSaveInstanceState, so an open info dialog is redrawn after recreation. trackInfoScrollY
     * keeps the description scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value makes onPrepareDialog start a fetch for
     * the progress dialog. It is saved as "GettingTrackInfo", and on restore it makes onCreate
     * load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared once showTrackInfo or an error path finishes.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because info tasks may touch it off the main thread. isNewHtml compares a URI
     * against it, and it is saved and restored with instance state.
     */
    volatile String lastHtml;
    private AudioService audioService;
    /**
     * Runs when the audio service binds. It adopts or supplies the playlist and carries out any
     * autoplay requested by the launching intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is reached through the binder's serviceRef. Every later use of
            // audioService checks it for null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Draws nothing unless the service already holds this playlist; the checks below may
            // change that, and later broadcasts refresh the UI.
            updatePlaybackUi();

            // A paused service on this playlist blinks the time display.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // A service with no playlist or an empty one gets this activity's playlist with
            // autostart off. A service already on the same playlist keeps its own instance, and
            // the activity and adapter switch to that object so both sides share one current index
            // and playback state.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // The value 3 is written as the player type at every point where this activity
                    // hands a playlist to the service or sends it play intents.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Points the adapter at the service's instance so its rows follow the index
                    // and state the service changes.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // The same autoplay rule runs in setupRecyclerAdapter. Whichever of binding or
                // adapter setup first finds both a playlist and a service consumes the request.
                // Example: AutoPlayTrack=2 with the service stopped plays index 2; with the
                // service paused on this same playlist nothing plays. In both cases the request is
                // cleared.
                if (autoPlayTrack >= 0){
                    boolean samePL = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePL)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    boolean samePL = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePL)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so later
            // calls still reach the old object.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It prepares the cache file and starts a pass that
     * reconciles the cache state of each playlist item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Order matters: the service switches to the shared cache file first, then merges the
            // activity's own cache file into it and deletes that file. After that the update task
            // reads the merged state.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98274_cache.dat");
            // A new task starts on every bind, that is once per onStart. onStop cancels it.
            cacheTask = new CacheUpdateTask();
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing infoLoader drops the handle tied to the lost service.
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Each tick shows or hides the time, then flips timeBlinkState, so the view alternates on
     * every tick. STATE_CHANGED starts it for Paused, and stops it for Playing, Preparing and
     * Stopped.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text and posts itself again after 1000 ms while the service
     * is playing, so the chain ends by itself once playback pauses or stops. A position of -1
     * means no position is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost depends on isPlaying at the moment of the tick, so one tick after
                    // a pause the updates stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text changes, and the repost goes through
                    // timeView instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Found in onCreate. Several methods call recyclerView.getAdapter() without a null check, so
     * the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are registered in onStart only while their fields are null and are
     * unregistered and cleared in onStop, so each start/stop cycle registers each once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists.
     * onCreateOptionsMenu starts it once the item is created. It is also saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist can
     * be expanded and is saved in instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should show its fields. Its OK and cancel handlers clear
     * it, and onCreate uses it to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Whether the resource arrays describe a playlist that the playlist manager must expand. It
     * controls loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. Then the first track
     * plays once the playlist and service are both ready.
     */
    private boolean autoPlayFirst;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    private Playlist playlist;
    private CacheUpdateTask cacheTask;
    /**
     * Station id resolved in onCreate. The share actions use its station name when no track label
     * can be built.
     */
    int themeIndex = -1;
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is reset
     * to -1 after one autoplay attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * A pending ringtone request: the request code (1 ringtone, 2 notification, 3 alarm) and, in
     * permissionType, the track index. -1 in both means none pending. Every completion or cancel
     * path resets both.
     */
    private int permissionRequest = -1;
    private int permissionType = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle infoLoader;
    /**
     * A single Toast reused by showToast, so a quick second message replaces the first text
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Tint for the control icons, title and time text, and the derived accent. applyToolbarTheme
     * sets both from the theme or the toolbar swatch.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarAccent = 0xDFFFFFFF;
    /**
     * bindRequested guards against a second bindService call between asking for a bind and the
     * connection arriving. onStop clears both flags after unbinding so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both adding the context-menu entries and acting on them. As initialised,
     * the ringtone, notification and alarm entries are not offered and sharing is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays on the toolbar or is removed.
     */
    private boolean shareVisible = true;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved as
     * "StatusText", and the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    /**
     * Looked up lazily and cached. A null cache field is looked up again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView timeView;
    /**
     * Visibility the next blink tick applies to the time view. Each tick flips it.
     */
    private boolean timeBlinkState = false;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver, and cleared in onStop. While
     * null, progress updates change only the time text.
     */
    private SeekBar seekBar;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Task callbacks use
     * it to touch dialogs and fields from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Swatch color from onToolbarSwatchReady, applied to the controls background.
     */
    private int toolbarColor;

    /**
     * Builds share text for an item and always wraps it in the listening_to string, even when the
     * label is empty. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)"; a URL item then gets " " plus its URI appended.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String itemTitle = item.title;
            // An item without a title falls back to its URI. With neither, the label stays empty.
            if ((itemTitle != null) && (itemTitle.length() > 0)) {

                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);

                // Only the parts that are present go inside the parentheses, joined by ", ". With
                // none of them present the title stands alone and no parentheses appear.
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += itemTitle + " (";
                    if (hasArtist) {
                        trackLabel += itemArtist;
                        if (hasAlbum) {
                            trackLabel += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            trackLabel += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        trackLabel += itemAlbum;
                        if (hasYear) {
                            trackLabel += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        trackLabel += itemYear;
                    }
                    trackLabel += ")";
                } else {
                    trackLabel = itemTitle;
                }
                // URL items carry their address in the share text so the stream can be opened from
                // it.
                if (item.isUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)){
                trackLabel = item.uri;
            }
        }

        // Callers test the length of this formatted string, so an empty label still yields a
        // non-empty result whenever the format text has characters of its own.
        return getString(R.string.listening_to, trackLabel);
    }



    /**
     * Completes a ringtone action once write-external-storage permission is held. The request code
     * and track index are stored first so the rationale dialog and onRequestPermissionsResult can
     * finish the request later.
     */
    private void requestRingtoneSet(int request, int trackIndex) {
        permissionRequest = request;
        permissionType = trackIndex;
        // When permission is already granted, the action runs at once and the pending request is
        // cleared. Otherwise it is requested, with a rationale first when the platform says one is
        // due.
        if (ContextCompat.checkSelfPermission(Radio98274.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio98274.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // showConfirmDialog sets the same listener on both buttons, so the button
                        // is told apart by which. Only OK goes on to the permission request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequest = -1;
                                permissionType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request code (1, 2 or 3) becomes the permission
                                // request code, which onRequestPermissionsResult maps back to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio98274.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                return;
                            }
                            default: {
                                permissionRequest = -1;
                                permissionType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        permissionRequest = -1;
                        permissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio98274.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // Request 1 sets the ringtone, 2 the notification sound and 3 the alarm sound. Any
            // other value does nothing and only clears the pending state.
            switch (request) {
                case 1: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequest = -1;
            permissionType = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved playlist file. The result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98274.PlaylistManager.action.LOAD", null, this, Radio98274_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98274_playlist.json");
        // onCreate passes 0 while track info is pending or showing, and 24 hours (86,400,000 ms)
        // otherwise; onRestart passes the same 24 hours.
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Receives results from the info tasks, which may run off the main thread. The pending fields
     * are cleared at once, while the dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Swaps the progress dialog for the track-info dialog. The fields set here are what
            // onPrepareDialog reads when showDialog runs.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastInfo;
                    // A null info or the object returned by TrackInfo2.empty(), compared by
                    // reference, takes the plain branch: the item's title and no stream status.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String delim = System.getProperty("line.separator");
                        String d2 = info.getSongTitle();
                        // A non-empty song title from the stream goes below the item title after a
                        // blank line, for example "Station", an empty line, then "Now Playing".
                        trackInfoTitle = d2.length() > 0 ? item.title + delim + delim + d2 : item.title;
                        // The status block has online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, one per line, using the platform
                        // line separator.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += delim + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        shoutcastInfo += delim + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        shoutcastInfo += delim + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        shoutcastInfo += delim + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for every info source here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Shows an OK/Cancel dialog where one listener serves both buttons, so that listener must
     * switch on which. Back or outside-touch dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positive,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    /**
     * Shows exactly one of play and pause. A request to show the playing state is turned down when
     * the service is playing another playlist, so this screen then shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            if (!this.isPlayingThisPlaylist()) {
                playing = false;
            }
        }
        // The buttons may be inflated from the view stub after the fields were first read, so a
        // null field is looked up again here.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing != false) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing != false) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Applies the shuffle mode to the activity's playlist and to the service's, then stores its
     * name under "PLAYLIST_MODE" in the shared prefs file. Toolbar controls pass a message to get
     * a toast; menu items pass null and stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so the mode is stored before this method returns.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    /**
     * Same pattern as setPlaylistMode, except the service gets the mode through setRepeatMode, and
     * the value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Callers assign the activity's playlist field before calling, so the comparisons below
        // against playlist also see the new list. A service without a playlist simply receives the
        // new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // The static initialisation is done before the comparisons below use it.
                Playlist.ensureInitialized();
                // While the service's list differs from the activity's, the new list replaces it
                // only when both come from the same source (isSameAs); otherwise the service keeps
                // its list and this method returns without changes.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is trusted only when its item still matches
                    // the track playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI.
                    int switchIndex = svcPlaylist.getCurrentIndex();
                    if ((switchIndex == -1) ||
                            !AudioItem.isSameTrack(svcPlaylist.getItem(switchIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: the service plays a track at index 3 that moved to index 5
                            // in the reloaded list; indexOf returns 5 and the new list starts at
                            // 5. A track not found leaves -1, and the index stays unchanged.
                            switchIndex = newPlaylist.indexOf(item);
                            if (switchIndex == -1) {
                                switchIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            switchIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(switchIndex)) {
                        newPlaylist.setCurrentIndex(switchIndex);
                    }
                }
                // The new list takes the service's playback state, so rows and buttons reflect
                // what is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Negative indexes do nothing.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Each entry uses the track index as its item id and the action as its group id, which
     * onContextItemSelected relies on. Only a valid index gets a menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // Only an item that exists gets the track-info entry. A null item gets the
                    // generic title and only the other entries.
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone needs telephony, so devices whose phone type is NONE do not see this
                // entry even when ringtones are allowed.
                if (ringtoneAllowed && isPhoneCapable()) {
                    menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastHtml. The live-stream info path uses it
     * to decide between fetching and showing empty info.
     */
    private boolean isNewHtml(String s) {
        return (s != null) && !s.equals(lastHtml);
    }
    /**
     * Explains the request, then opens the system screen where the user grants this app
     * write-settings access. The result arrives in onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which resumes the stored ringtone request if access
     * was granted.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        permissionRequest = request;
        permissionType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // OK launches the settings screen and keeps the pending request. Cancel, any other
                // button and dismissal clear it.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequest = -1;
                        permissionType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly instead of
                        // the full list.
                        intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    default: {
                        permissionRequest = -1;
                        permissionType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                permissionRequest = -1;
                permissionType = -1;
            }
        });
    }
    /**
     * Null or empty text shows nothing. The Toast is created on first use with empty text and then
     * reused.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Looks up the time view lazily. The first non-null lookup is cached and also used by the
     * blink timer and progress updates.
     */
    private void setCurrentTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }
    /**
     * Colors the play, pause and stop icons, the title and the time text. A color of 0xFFFFFFFF,
     * which equals the -1 onCreate passes, means no swatch color, so the primary color of the
     * toolbar theme is used when the theme attribute resolves.
     */
    private void applyToolbarTheme(int color) {
        if (color == 0xFFFFFFFF) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            // Any other value is used as given, such as the title text color from
            // onToolbarSwatchReady.
            toolbarThemeColor = color;
        }

        // The accent starts as the chosen color and is replaced by the theme's accent when the
        // toolbar theme attribute resolves. The call receives the chosen color as its second
        // argument.
        toolbarAccent = toolbarThemeColor;

        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), toolbarThemeColor);
        }

        // SRC_IN keeps the icon's shape and replaces all of its colors with the tint.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarThemeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony present for the ringtone type. Each failure shows its own long
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index out of range leads to the could-not-get-item toast instead of an
                // exception.
                AudioItem item =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // Live streams cannot become ringtones of any type; the message names the type
                    // through ringtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the work in the background; this activity only starts
                        // it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Records the text in statusText first so it survives even if the view is missing, then shows
     * it when the title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Sets the current index on the activity's playlist, which the adapter shares, and reads the
     * item through the adapter. Nothing is sent when the adapter has no item at that index or the
     * service is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            // The service gets the playlist with autostart off; the explicit play intent below
            // starts the track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The play intent carries the index. startService delivers it even if the connection
            // below is still pending.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
            startService(intent);
            // updatePlaybackUi sets the title only when titleView is null, so clearing it makes
            // the title refresh for the new track.
            titleView = null;
            // Without a connection the service is bound with the same intent, and
            // onServiceConnected refreshes the UI; otherwise the refresh happens now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    /**
     * Maps a RingtoneManager type to its display name. Only the ringtone, notification and alarm
     * types are valid; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(nameId);
    }


    /**
     * Returns "radio_event", built by lower-casing "Radio".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Starts a background expansion of the resource arrays into a playlist and turns on the
     * refresh animation. The result arrives as PLAYLIST_EXPANDED or a PlaylistManager ERROR
     * broadcast, and both stop the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98274.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio98274_PlaylistManager.class);

        // The expander holds only the playlist settings here: folder, AUTOMATIC source, current
        // shuffle mode, repeat OFF and the class name as id. The tracks come from the resource ids
        // the intent carries.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio98274/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = Radio98274.this.getClass().getName();

        // Publishes the settings through the manager's static current playlist before the service
        // starts, so the expand action can build on them.
        Radio98274_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four arrays give each track's file, title, description and type, index by index.
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98274_track_files);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98274_track_titles);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98274_track_descriptions);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98274_track_types);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98274_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not created yet, the animation is recorded as pending and started in
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use, with this activity as both row listeners, or points the
     * existing adapter at the current playlist. Then it scrolls to the saved row and, when the
     * service is bound, tries the pending autoplay.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = null;
            // A new adapter is created only when none is attached, so a reload keeps the same
            // adapter and only its playlist changes.
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98274);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls before any autoplay, so the list opens where the user left it.
            restoreListPosition();
            // Unlike onServiceConnected, this clears autoPlayFirst even after an explicit track
            // index was handled.
            if ((playlist != null) && (audioService != null)) {

                // Autoplay here only starts a service that is stopped, or paused on another
                // playlist. The requested index is consumed whether or not it played, and
                // autoPlayFirst is cleared as well, so autoplay happens at most once.
                if (autoPlayTrack >= 0) {
                    boolean samePL = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePL)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayFirst){
                    boolean samePL = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePL)) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * A named prefs file shared with other audio screens, holding the shuffle and repeat choices.
     * List position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Takes the shuffle mode from the activity's playlist first, then from the service, and falls
     * back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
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
     * Scrolls to the row saved under "listIndex", or row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restoring needs both the layout manager and the saved index; without the layout
            // manager nothing happens.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index when
     * a playlist exists. onPause calls it, and so does a refresh before expansion replaces the
     * list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only when the service is bound, this activity has a playlist, and the service's
     * playlist comes from the same source. Most UI updates and every receiver broadcast depend on
     * this check.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Write-settings access must be granted at runtime only from Android 6.0 (API 23, M); on older
     * versions this always returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            isPhone = false;
        }
        return isPhone;
    }
    /**
     * True only when external storage is mounted read-write. MEDIA_MOUNTED_READ_ONLY and every
     * other state count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }
    /**
     * Expands the refresh item's action view, which shows the progress animation. Without the item
     * the request is only remembered.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        startProgressPending = pending;
    }
    /**
     * Collapses the animation and clears any pending start, so a later onCreateOptionsMenu does
     * not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }
    /**
     * Brings the title, time text, progress ticker and buttons in line with the service. It does
     * nothing while the service plays another playlist, so stale controls remain until the next
     * broadcast that passes the check.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the view has not been looked up yet. playTrack and
                // onStop clear titleView so the next call refreshes the title.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 means no position is known and shows "0:00", the same as having
                // no current track.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Starts the once-a-second progress ticker; it needs timeView, which
                // setCurrentTimeText has just looked up.
                if (audioService.isPlaying() && (timeView != null)) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Passes the raw playing flag; updatePlayPauseButtons applies the same-playlist check
            // again.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Publishes the activity's playlist as the manager's current playlist and asks the manager
     * service to write it to "Radio98274_playlist.json". The static must be set before
     * startService, because the service reads it when the save runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98274.PlaylistManager.action.SAVE", null, this, Radio98274_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98274_playlist.json");
        Radio98274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Title and type reported to analytics by the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98274_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    /**
     * Delegates to the shared navigation helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Returning from the write-settings screen resumes the stored ringtone request through
     * requestRingtoneSet when access is now granted and a request is pending; otherwise the
     * request is dropped. Other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((permissionRequest != -1) && (permissionType != -1)) {
                    requestRingtoneSet(permissionRequest, permissionType);
                }
            } else {
                permissionRequest = -1;
                permissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the control buttons. Play, pause and stop always go to the service as intents.
     * Previous and next go to the service when it plays this playlist, and otherwise only move the
     * local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service first, so the index below refers to this
            // list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the activity's current index, or 0 when there is no playlist.
                    intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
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
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without a matching service only the highlighted row moves; nothing starts
                    // playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL marks the advance as user driven; the playlist decides the next index
                    // from its own modes.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast that names the
                // new state.
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode
                // counts as OFF, so the first tap then chooses ONE_TRACK.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }


    /**
     * Dispatches context-menu actions by group id. Every group handled here returns true, even
     * when its checks skip the action; groups outside the switch go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // A "break itemSwitch" jumps to the final return true, the same result as the plain break
        // at the end of each case.
        itemSwitch: {
            // The menu item id is the track index and the group id the action; both were set in
            // onCreateTrackContextMenu. An id of -1 did not come from that menu.
            int index = menuItem.getItemId();
            if (index == -1) {
                return super.onContextItemSelected(menuItem);
            } else {

                int group = menuItem.getGroupId();
                // Only sets pendingItem and shows the progress dialog; onPrepareDialog then sees
                // pendingItem and starts the matching info task.
                if (group == GROUP_TRACK_INFO) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                } else
                    switch (group) {
                        // Each ringtone-type entry needs write-settings access first. Without it
                        // the system screen is offered, and onActivityResult later continues with
                        // the same code and index.
                        case GROUP_RINGTONE: {
                            if (ringtoneAllowed) {
                                if (canWriteSettings()) {
                                    requestRingtoneSet(1, index);
                                } else {
                                    requestWriteSettingsPermission(1, index);
                                }
                            }
                            break;
                        }
                        case GROUP_NOTIFICATION_SOUND: {
                            if (notificationAllowed) {
                                if (canWriteSettings()) {
                                    requestRingtoneSet(2, index);
                                } else {
                                    requestWriteSettingsPermission(2, index);
                                }
                            }
                            break;
                        }
                        case GROUP_ALARM_SOUND: {
                            if (alarmAllowed) {
                                if (canWriteSettings()) {
                                    requestRingtoneSet(3, index);
                                } else {
                                    requestWriteSettingsPermission(3, index);
                                }
                            }
                            break;
                        }
                        // Shares the item's label as plain text through the system chooser. A null
                        // playlist or item shows a toast and sends nothing.
                        case GROUP_SHARE: {
                            if (shareAllowed) {
                                String trackLabel = "";
                                Intent intent = null;
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(index);
                                    if (item != null) {
                                        trackLabel = buildTrackLabel(item);
                                        // buildTrackLabel formats even an empty label, so this
                                        // fallback to the station name runs only when that
                                        // formatted string is itself empty.
                                        if (trackLabel.length() == 0) {
                                            trackLabel = getString(R.string.listening_to, AppInfo.getStationName(this, themeIndex));
                                        }
                                        intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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
                        }
                        // Both groups play the chosen index through playTrack.
                        case GROUP_PLAY_TRACK:
                        case GROUP_SET_CURRENT_TRACK: {
                            playTrack(index);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Pause and stop act only on the track the service is playing from this
                        // playlist; for any other row the command is silently skipped.
                        case GROUP_PAUSE_TRACK: {
                            boolean handled = false;
                            if ((audioService != null) && (playlist != null)) {
                                handled = playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index);
                                if (handled) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    Intent intent =
                                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        }
                        case GROUP_STOP_TRACK: {
                            boolean handled = false;
                            if ((audioService != null) && (playlist != null)) {
                                handled = playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index);
                                if (handled) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    Intent intent =
                                            new Intent(audioService.getStopAction(), null , this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        }
                        // Downloads the track and plays it when the download finishes. Live
                        // streams and items that cannot be downloaded are skipped. The play intent
                        // names the track index, the playlist id and the manager's action prefix,
                        // and it carries a pending intent that can reload the saved playlist.
                        case GROUP_ADD_TO_QUEUE:
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(index);
                                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator, so two queued tracks produce two pending
                                    // intents instead of one replacing the other.
                                    int requestCode = IdGenerator.next();
                                    Playlist listToAdd = playlist;
                                    String title = item.title;
                                    Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                                    if (listToAdd != null) {
                                        intent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", listToAdd.id);
                                    }
                                    // The manager prefix and the load intent let the play request
                                    // find and reload this playlist even after this activity has
                                    // gone.
                                    intent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX", Radio98274_PlaylistManager.getActionPrefix());
                                    if ((title != null) && !title.isEmpty()) {
                                        intent.putExtra("com.ixlevan.usanewyork.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio98274_PlaylistManager.createLoadIntent(this, "Radio98274_playlist.json");
                                    int loadRequestCode = IdGenerator.next();
                                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);

                                    intent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                                    // Flags 0 keep an existing matching PendingIntent as is. A
                                    // null result means none could be created, and the error toast
                                    // shows.
                                    PendingIntent autoplay = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (autoplay != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with AUTOPLAY true and the pending
                                        // intent asks the service to do the same.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item.uri, false, true, autoplay);
                                        } else {
                                            Intent cacheIntent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item.uri);
                                            cacheIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", autoplay);
                                            startService(cacheIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // A plain download without autoplay, with the same live-stream and
                        // downloadable checks, sent directly or through a DOWNLOAD intent when the
                        // service is not bound.
                        case GROUP_START_DOWNLOAD: {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(index);
                                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item.uri);
                                    } else {
                                        Intent intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                    break itemSwitch;
                                }
                            }
                            break;
                        }
                        // Cancelling needs the bound cache service; without it nothing happens.
                        case GROUP_CANCEL_DOWNLOAD: {
                            if ((playlist != null) && (audioCacheService != null)) {
                                AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    audioCacheService.cancelDownload(item.uri);
                                }
                            }
                            break;
                        }
                        // Deletes the cached copy, directly or through a DELETE intent sent to the
                        // cache service.
                        case GROUP_DELETE_FROM_CACHE: {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteFromCache(item.uri);
                                    } else {
                                        Intent intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item.uri);
                                        startService(intent);
                                        break itemSwitch;
                                    }
                                }
                            }
                            break;
                        }
                        // Marks the track's cached file as removed by setting its size to 0. When
                        // it is the track the service is playing, playback stops first. The rows
                        // redraw only when something was changed.
                        case GROUP_DELETE_CACHE_FILE: {
                            if ((audioService != null) && (playlist != null)) {
                                boolean handled = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    audioService.stopPlayback();
                                    if (audioCacheService != null) {
                                        // This size update is skipped when the cache service is
                                        // not bound, but the stopped track still counts as
                                        // handled.
                                        audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                    }
                                    handled = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                    handled = true;
                                }
                                if (handled) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                    }
            }
        }
        return true;
    }




    /**
     * Order matters: the controls stub must be inflated before the buttons are found, and the
     * recycler and layout manager must exist before anything can call setupRecyclerAdapter. Saved
     * state is restored before the playlist decision because showingTrackInfo and pendingItem
     * change the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers in onStart register through this manager, so they only receive broadcasts
        // sent inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98274_activity_title);
        // Replaces the stub with the radio controls layout. An inflated id of -1 (View.NO_ID) lets
        // the inflated root keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The stub has just been inflated, so the buttons are looked up now and this activity is
        // set as their click listener.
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

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeIndex starts at -1, so the station id is looked up here.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getStationId(this);
        }
        boolean showingInfo = false;

        // Restores the dialog, title and menu state saved in onSaveInstanceState, using the same
        // keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means an info fetch was underway; showingInfo then forces a
            // max age of 0 for the load below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The launch intent can ask for a specific track and marks launches from the playback
        // notification.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is only for a fresh launch that did not come from a
        // notification; a recreated activity or one opened from the notification leaves playback
        // as it is.
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded asynchronously; otherwise the
        // playlist is built from the resource arrays now and the adapter is set up at once.
        if (!Radio98274_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98274_track_types, R.array.Radio98274_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 while track info is pending or
                // showing.
                long maxAge = (showingTrackInfo || showingInfo) ? 0 : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            } else {
                // The same settings as expandPlaylist, but withResources fills in the tracks now,
                // so no service round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio98274/radio_playlist_4";
                expander = expander.withResources(this, R.array.Radio98274_track_files, R.array.Radio98274_track_titles,
                        R.array.Radio98274_track_descriptions, R.array.Radio98274_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = Radio98274.this.getClass().getName();

                // The expander's id is the class name, the same as in expandPlaylist, so lists
                // built either way pass isSameAs.
                playlist = expander.build();
                setupRecyclerAdapter();
            }
        } else {
            // While the manager is busy, a result broadcast will supply the playlist. Only a fresh
            // start recomputes expandability, because saved state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio98274_track_types, R.array.Radio98274_track_files);
                needRefresh = playlistExpandable;
            }
            // A recreation during an expansion resumes the refresh animation so the user still
            // sees it running.
            if (Radio98274_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Fills the content ad area; onDelayedAdLoad does the same again later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 is 0xFFFFFFFF, so the controls start in the toolbar theme's colors until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);

    }
    /**
     * Builds dialogs on first use. The platform caches them until removeDialog, so onPrepareDialog
     * fills them with fresh content each time they show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            }
            // Indeterminate because the info tasks report no progress. Cancelling stops the
            // running task and removes the dialog so the next request builds a new one.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(Radio98274.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Only acts when a task is running; with no task the dialog is dismissed by the
                // cancel itself.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                result = progressDialog;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }
    /**
     * Inflates the toolbar menu and adjusts it: share is pinned as an always-visible action, and
     * refresh is kept only when the playlist can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    // 2 is the value of SHOW_AS_ACTION_ALWAYS, the same setting as just above.
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps a reference to the refresh item for the animation methods, and starts the
        // animation now if it was asked for before the menu existed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base activity's three-argument version to finish building
        // it.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Loads the content ad again when the base activity's delayed ad load runs.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels the running info task and drops the item and service references. Bindings and
     * receivers have already been released in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }
    /**
     * Handles toolbar menu items. The shuffle items leave handled false, so after changing the
     * mode they also pass to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // Always shows the no_current_track toast; no track is located.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position before expanding, because the new playlist replaces the
            // adapter's content and setupRecyclerAdapter scrolls back to the saved row.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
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
            // Shares what is playing: the service's now-playing text when it has a current track,
            // then the activity's current item, and otherwise the station name.
            case R.id.share: {
                String trackLabel = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a title.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // URL items add their address after the title, as buildTrackLabel also does.
                    if ((audioItem != null) && audioItem.isUrl()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)){
                    // With no service track, the activity's current item is used. buildTrackLabel
                    // wraps it in the listening_to string already.
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppInfo.getStationName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The last case, so it needs no break. Stop counts as handled even without a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }
    /**
     * Fills the track-info dialog from the trackInfo fields, or, for the progress dialog, starts
     * the fetch for pendingItem. Both paths return early, so other dialog ids only get the
     * superclass handling.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The fields are filled only while showingTrackInfo is set, so a cached dialog shown after
        // it was cleared keeps its old text.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text show only when its text is
                // non-empty; otherwise all three are GONE. Artist, album and year follow the same
                // pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would have no height to move into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }
        // Picks the info source from the item type: live streams use StreamInfoTask, bundled
        // assets AssetInfoTask, and other URIs UrlInfoTask. Each task is kept in pendingTask so it
        // can be cancelled.
        if (id == DIALOG_PROGRESS) {
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live stream is fetched only when its URI differs from lastHtml; otherwise
                    // the dialog shows the item with no stream status at once.
                    if (isNewHtml(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        // The listener passes the result to showTrackInfo.
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Shows the item's own title and description immediately, without a
                        // network request.
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    // Files and assets share one callback. A loaded result shows the item without
                    // stream status, and an error clears the pending state and removes the
                    // progress dialog.
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfoLoaded(TrackInfo info) {
                            // A file has no stream status: the item's title and description show.
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                        @Override
                        public final void onTrackInfoError() {
                            // Clears the pending state before posting, so a recreation after this
                            // does not start the fetch again.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as file descriptors here on the main thread; the task then
                    // reads the descriptor.
                    if (item.isAsset()) {


                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String pendingFile = fileName;
                            String folder = (playlist != null) ? playlist.folder : "Radio98274/radio_playlist_4";
                            // The asset path is the playlist folder plus the URI. Example: folder
                            // "Radio98274/radio_playlist_4" and URI "a.mp3" give
                            // "Radio98274/radio_playlist_4/a.mp3"; an empty folder leaves the bare
                            // URI.
                            if ((folder != null) && !"".equals(folder)) {
                                pendingFile = folder + "/" + fileName;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // descriptor, such as a missing path.
                            AssetFileDescriptor afd = getAssets().openFd(pendingFile);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the pending state is cleared and the progress dialog is
                            // removed, as in onTrackInfoError.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any non-asset URI, such as a remote file, is read by UrlInfoTask.
                        UrlInfoTask task = new UrlInfoTask(trackInfoListener);
                        pendingTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
                return;
            }
            // With no item pending, for example after a recreation once the fetch had finished,
            // the progress dialog is removed again. The removal is posted so it runs after this
            // callback returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
            return;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes 1, 2 and 3 come from requestRingtoneSet and pick the ringtone, notification or
     * alarm type. permissionType holds the stored track index. A denied or empty result does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including codes passed to the
        // superclass.
        permissionRequest = -1;
        permissionType = -1;
    }

    /**
     * Refreshes the ad and reloads an expandable playlist when the activity comes back from the
     * background.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio98274_PlaylistManager.getStatus(this);
            // EXPANDED reruns the expansion; SAVED reloads the saved file with a max age of 24
            // hours (86,400,000 ms). Other statuses leave the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    /**
     * Marks that this instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the dialog, title and menu flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when set; onCreate treats its presence as a fetch in
        // progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, because trackInfoScrollY only
        // changes when a new info result arrives.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio service once per start, binds the cache service, registers the three
     * receivers, then refreshes the UI. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The stored player type is read again at every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3; onServiceConnected completes
        // the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; each connection runs a new CacheUpdateTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers listen for playback state, now-playing text, position, track-change and error
        // broadcasts; ringtone results; and playlist load, save, expand and error results.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection arrives, so it usually draws nothing on the first start;
        // onServiceConnected refreshes the UI again.
        updatePlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, stops the
     * cache pass, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when no save or expansion is running, because the manager's
        // current playlist is shared.
        if (playlistExpandable && !Radio98274_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Clearing titleView makes the next updatePlaybackUi set the title from the service again.
        titleView = null;
        seekBar = null;
        // Also clears any pending start, so a later menu creation does not restart the animation.
        stopRefreshAnimation();
    }
    /**
     * Receives colors picked for the toolbar. A real color, anything except 0xFFFFFFFF, paints the
     * controls background; the title text color always goes to applyToolbarTheme, where 0xFFFFFFFF
     * means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }



    @Override
    protected void onUserLeaveHint() {

    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Ignores every broadcast while the service plays another playlist, so this screen's controls
     * only follow its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra must name a PlaybackState constant; valueOf throws for a null or
            // unknown name.
            if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (pbState) {
                    // Paused shows the play button and starts the blinking time; the other states
                    // stop the blink and leave the time visible.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    }
                    // Playing refreshes the whole UI and starts the progress ticker through
                    // updatePlaybackUi.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkHandler != null) {
                            if (timeView != null) {
                                blinkHandler.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button at once and resets
                    // progress to 0:00 before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkHandler != null) {
                            if (timeView != null) {
                                blinkHandler.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and shows play. It also blanks the title, unless the
                    // title already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            if (timeView != null) {
                                blinkHandler.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the rows so each row's state marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied to the seek bar when one has been found, and always to
                // the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While stopped, any other text becomes
                // blank, matching the Stopped handling above.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message; an error without one is
                // ignored.
                String errorMessage = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the activity's list,
     * are passed to the service and the adapter, and keep the current shuffle mode with repeat
     * reset to OFF.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the list is replaced, so it compares the service with the
                // previous playlist; a service with no playlist counts as playing this one.
                boolean playingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                // The new list is read from the manager's static current playlist; a null result
                // leaves everything unchanged.
                Playlist tempPlaylist = Radio98274_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is replaced, so the remapping compares the service's
                    // list with the new one.
                    updateServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    // Writes the list back, so the repeat and shuffle just applied are stored.
                    savePlaylist();
                    // When the service was on the previous version of this list, it is switched to
                    // the new instance even if the remapping above left it unchanged.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Restarts the blink when the service is paused on this playlist, as
                    // onServiceConnected does.
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the playlist is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, because the expansion was started
                // with SAVE_AFTER_EXPANDING.
                boolean playingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist tempPlaylist = Radio98274_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usanewyork.Radio98274.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has an effect, stopping the animation; other statuses
                    // are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Receives the RINGTONE_SET and ERROR results of SetRingtoneService; both branches leave the
     * screen unchanged.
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

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the audio
     * service plays, on a background thread. It reads the activity's fields directly and returns
     * whether any record changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a record is rewritten, which triggers a row redraw in
            // onPostExecute.
            boolean changed = false;
            // Needs both a playlist and the cache service; otherwise it returns false and nothing
            // changes.
            if ((playlist != null) && (audioCacheService != null)) {
                boolean online = ConnectivityUtils.isOnline();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // The playing item is used only when the service is on this playlist;
                    // otherwise AudioItem.empty() is compared.
                    AudioItem audioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checks isCancelled on every item, so onStop's cancel ends the loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean sameTrack = item.isSameAs(audioItem);
                            // Only cached items have a record to reconcile; the playback marking
                            // further down runs for every item.
                            if (audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                boolean itemOnline = false;
                                // A keep-offline item loses its flag when its cached file is
                                // missing. A DOWNLOADED item gets the flag with the file
                                // present, and otherwise falls back to NONE.
                                if (cacheItem.pinned) {
                                    itemOnline = (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!itemOnline) {
                                        audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    itemOnline = (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (itemOnline) {
                                        audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read before the rewrites above decides the next step.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are started only when online, and never for live
                                // or unplayable items.
                                if (online && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri);
                                    }
                                } else {
                                    // A record left PLAYING or STREAMING for a track the service
                                    // is not playing is reset to STOPPED.
                                    if ((status == CacheItem.CacheState.PLAYING) ||
                                            (status == CacheItem.CacheState.STREAMING)){
                                        if (!samePlaylist || !sameTrack) {
                                            audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The playing track is marked STREAMING or PLAYING while it plays, and
                            // PAUSED while paused. A stopped service marks nothing.
                            if (samePlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the on-disk checks run; playback states
                    // and queued downloads stay untouched.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                boolean itemOnline = false;
                                if (cacheItem.pinned) {
                                    itemOnline = (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!itemOnline) {
                                        audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    itemOnline = (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (itemOnline) {
                                        audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService svc = audioCacheService;
            }
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The rows redraw only when a record changed and the task was
            // not cancelled.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
