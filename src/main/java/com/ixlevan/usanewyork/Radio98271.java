/*
 * Shows one radio station's playlist in a RecyclerView, with play, pause and stop controls, and
 * drives playback through AudioService and downloads through AudioCacheService. onStart binds both
 * services and registers local broadcast receivers, and onStop unbinds and unregisters them. The
 * playlist comes from one of two places: it is built at once from resource arrays, or it is loaded
 * or expanded by the Radio98271_PlaylistManager service. In the second case the manager answers
 * with broadcasts, and PlaylistManagerReceiver swaps the new list in and syncs it with the audio
 * service. Track context menu actions, ringtone permission flows and the two track-info dialogs
 * all share state held in fields, and that state survives recreation through the saved-instance
 * bundle.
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
 * The activity is its own listener for control-button clicks, row taps and row context menus;
 * refreshList passes `this` three times when it builds the PlaylistAdapter, so the adapter reports
 * rows back to onTrackClick and onCreateTrackContextMenu.
 */
public class Radio98271 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * navigated to.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * -1 means the station is not resolved yet; onCreate fills it from AppInfo.getStationId, and
     * the share actions use it to look up a fallback station name when no track text is available.
     */
    int sourceId = -1;
    /**
     * Holds the last text written through setTitleText. It is saved under "StatusText" and
     * restored in onCreate, and the Stopped branches compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Set only by onToolbarSwatchReady, and then only when the swatch supplies a real body colour
     * (not -1).
     */
    private int toolbarColor;
    /**
     * Together with pendingRequestCode, this carries a ringtone request across the asynchronous
     * permission dialogs, the system settings screen and the permission callback. It holds the
     * context-menu group: 1 for ringtone, 2 for notification sound, 3 for alarm. -1 means nothing
     * is pending, and every exit path puts both fields back to -1.
     */
    private int pendingRequestType = -1;
    /**
     * The playlist position of the track the pending ringtone request applies to, or -1 when none
     * is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast, created lazily by showToast and reused, so quick repeated shuffle or repeat
     * toggles replace the message shown instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /** The color used for the player controls. */
    private int defaultColor = -536870913;
    /** The accent color derived from the toolbar theme. */
    private int accentColor = -536870913;

    /*
     * AudioService handling
     */
    private boolean serviceBound = false;
    /**
     * Set before any bindService call for the audio service so that onStart and playTrack do not
     * bind twice while the connection is still pending; onStop clears it together with
     * serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * This flag and the two below gate two things: whether onCreateTrackContextMenu offers the
     * matching item, and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /** Whether the track context menu offers sharing. */
    private boolean shareEnabled = true;
    /** Whether to show the Share options menu item. */
    private boolean shareVisible = true;
    /**
     * The bound playback service, taken from the binder in audioConnection. It is null before the
     * connection arrives and after onDestroy, which is why almost every control path checks it
     * first.
     */
    private AudioService audioService;

    /*
     * AudioCacheService
     */
    private AudioCacheService audioCacheService;
    /**
     * True between cacheConnection's connect and disconnect callbacks; onStop unbinds only when it
     * is set.
     */
    private boolean cacheBound;
    /**
     * A new task is started each time the cache service connects, and onStop cancels it so it
     * cannot touch the list after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /*
     * Broadcast receiving
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Like audioReceiver and playlistReceiver, a non-null value means the receiver is registered
     * with broadcastManager. onStart only creates a receiver when the field is null, and onStop
     * unregisters it and nulls the field, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers use local (in-process) broadcasts only.
     */
    private LocalBroadcastManager broadcastManager;

    /*
     * UI widgets
     */
    private SeekBar seekBar;
    /**
     * The elapsed-time label. It is looked up lazily by setTimeText, blinked by blinkTimer while
     * playback is paused, and updated once a second by progressUpdater.
     */
    private TextView currentTimeView;
    /**
     * The play and pause buttons are looked up lazily, both in onCreate and in
     * updatePlayPauseButtons, which keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    /*
     * Track info
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog is showing, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below are the text shown in track-info dialog 2. showTrackInfo fills
     * them, onPrepareDialog shows each section only when its text is non-empty, and they are saved
     * and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3. It is saved as a Parcelable
     * under "GettingTrackInfo", so a recreated activity can resume the fetch, and it is cleared
     * once the info is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. onDestroy cancels it, and so does cancelling progress dialog 3.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URL of the last live stream whose info query reported an error. While it matches,
     * onPrepareDialog skips the network query and shows the item's own details. It is declared
     * volatile so that a write from the listener callback is visible to the thread that reads it
     * next.
     */
    volatile String lastBadHtml;

    /*
     * Timers to toggle the time text
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Because the state starts false, the first tick hides the label and the second
                // shows it again.
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * The visibility the next blink tick will apply; the runnable flips it after each tick.
     */
    private boolean timeBlinkState = false;

    /**
     * The list of tracks to be presented by this activity.
     */
    private Playlist playlist;
    /** Whether the playlist might or might not need to be expanded. */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consumes it, whichever first sees both a playlist and a bound service,
     * and either one then starts track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean configChangingFlag;
    /*
     * RecyclerView support
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first visible row through the activity's preferences.
     */
    protected LinearLayoutManager layoutManager;
    /*
     * Action support
     */
    private MenuItem refreshMenuItem;
    private CacheHandle cacheDialogTask;
    /**
     * Remembers that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu starts the progress once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Created on the main thread with the activity, so runnables posted to it update dialogs on
     * the UI thread even when showTrackInfo is called from a task callback.
     */
    final private Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * A track index passed in the launch intent as "AutoPlayTrack", or -1 for none. It takes
     * priority over autoPlayPending and is reset to -1 once used, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /** Whether a track-info box is showing the AlertDialog box. */
    boolean showingTrackInfo;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names the base activity treats as possible parents come from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98271_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Always returns "radio_event": the fixed type name is lowercased and given an "_event"
     * suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * -1 for the body colour means the swatch had none, so the controls' background is left alone.
     * The control icons and text are recoloured in every case; a -1 title colour makes
     * applyToolbarColor fall back to the theme's primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleTextColor) {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    /**
     * Empty override: leaving the app through the home key triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Rows with negative positions are headers, so a tap on one is ignored and nothing plays.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            // ignore headers
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text for one item: the title, then the available artist, album and year in
     * parentheses joined by ", ", then the URI for URL items, all wrapped in the listening_to
     * string. For example, title "Song", artist "A" and year "1999" with no album give "Song (A,
     * 1999)". An item without a title falls back to its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of the three fields is present,
                // so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        if (hasAlbum) {
                            title += artist + ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // URL items also carry their address, separated from the title by one space.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // With no title, the URI alone is used; with neither, the text stays empty before
                // formatting.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always formatted through listening_to, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * The item's group id encodes the action (6 track info, 1 ringtone, 2 notification sound, 3
     * alarm, 4 share) and its item id encodes the track position; onContextItemSelected decodes
     * both. An invalid position adds no items at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs a device with a phone radio, as reported by
            // hasTelephony.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the options menu and then adjusts it. The share item is either forced onto the
     * action bar with its icon or removed. The refresh item is kept in refreshMenuItem so that
     * showRefreshAction and hideRefreshAction can expand or collapse its progress view later; if
     * progress was requested before the menu existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        /*
         * Make sure the Share menu (item) is showing the icon.
         */
        if (shareVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the reference makes the show and hide refresh calls no-ops for a playlist
            // that has no refresh action.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity's three-argument variant finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items it fully handles; otherwise the base class also gets a chance at
     * the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Boolean used = false;

        switch (menuItem.getItemId()) {
            // The scroll position is saved before the re-expansion, so the new list can be
            // scrolled back to it in refreshList.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                used = true;
                break;
            // The shuffle items pass a null message, so no toast appears, and they leave used
            // false.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; with none they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;
            case R.id.stop:
                // Stopping is done by sending the service's own stop action as a start command,
                // the same path the stop button uses.
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                used = true;
                break;
            // Picks the share text in order of preference: the service's now-playing text plus the
            // URI for URL items, then the local playlist's current item, then the station name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getStationName(this, sourceId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                used = true;
                break;
            // This item only ever shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;
        }
        return used || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menus built in onCreateTrackContextMenu put the track position in the item id and the
        // action in the group id. An id of -1 carries no position and goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Group 6 is track info. The item is stored before showDialog(3), because
                // onPrepareDialog for the progress dialog reads pendingTrackInfoItem to start the
                // fetch.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(index);
                        if (playItem != null) {
                            this.pendingTrackInfoItem = playItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 1, 2 and 3 follow the same flow. Without system-settings write access the
                // user is first sent through requestWriteSettingsPermission, and onActivityResult
                // resumes with the storage-permission step afterwards.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file. The bound cache service is called directly;
                // otherwise a DELETE start command carrying the URI is sent to the service.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(deleteItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlevan.usanewyork.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Group 18 resets the item's cached size to 0. If it is the current track of the
                // playing playlist, playback is stopped and auto-start disabled first. The list is
                // redrawn only when a reset actually happened, which needs a bound cache service.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 12 queues a download without playing it. Live streams and non-downloadable
                // items are skipped, and the fallback start command sets AUTOPLAY to false.
                case 12:
                    if (playlist != null) {
                        AudioItem addItem = playlist.getItem(index);
                        if (addItem != null) {
                            if (addItem.isDownloadable() && !addItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(addItem.uri);
                                } else {
                                    intent = new Intent(
                                            "com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", addItem.uri);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Group 4 shares one chosen track's text; a missing item or missing playlist
                // produces an error toast instead of a share sheet.
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String text = buildNowPlayingText(shareItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getStationName(
                                            this, sourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Group 13 cancels a download, but only through a bound cache service; there is no
                // start-command fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Group 11 downloads the track and then plays it. A PLAY command for AudioService
                // is wrapped in a PendingIntent and handed to the cache service, to fire when the
                // download finishes. Besides the track index, player type, playlist id and manager
                // prefix, it carries a second PendingIntent that asks the playlist manager to load
                // PLAYLIST_FILENAME.
                case 11:
                    if (playlist != null) {
                        AudioItem addItem = playlist.getItem(index);
                        if (addItem != null) {
                            if (addItem.isDownloadable() && !addItem.type.isLiveStream()) {
                                final int id = IdGenerator.next();
                                // This local copy shadows the field inside the block.
                                final Playlist playlist = this.playlist;
                                final String title = addItem.title;
                                final Intent playIntent = new Intent(
                                        "com.ixlevan.usanewyork.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra(
                                        "com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio98271_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", title);
                                }
                                final Intent loadIntent = Radio98271_PlaylistManager.createLoadIntent(this, Radio98271.PLAYLIST_FILENAME);
                                final PendingIntent loadPendingIntent = PendingIntent.getService(
                                        this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                // Flags are 0, and the request code comes from IdGenerator.next().
                                final PendingIntent pending = PendingIntent.getService(this, id, playIntent, 0);
                                // If no PendingIntent could be made, nothing is downloaded and an
                                // error toast explains why.
                                if (pending != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(addItem.uri, false, true, pending);
                                    } else {
                                        intent = new Intent(
                                                "com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", addItem.uri);
                                        intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", pending);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Group 17 stops playback, and only when the chosen row is the current track of
                // the playlist the service is playing.
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Group 16 pauses, under the same current-track condition as stop.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both just play the chosen row.
                case 15:
                case 14: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every known group consumes the selection, even when its preconditions fail and it
            // does nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop talk to the service only when it
     * is bound. Previous and next go through the service when it is playing this playlist, and
     * otherwise move only the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int vid = v.getId();

            // The service is given this playlist first, and then told to start at the list's
            // current index, or 0 when there is no list.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (vid == R.id.prev) {
                // When another playlist (or none) is playing, only this list's cursor moves, and
                // the adapter is redrawn so the highlighted row follows.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
	                /*
	                 * Advance the playlist.
	                 */
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, confirming with a toast each time.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                }
            }
        }
    }

    /**
     * Sets up the views, restores the saved state, reads the launch intent, and then either waits
     * for a running playlist-manager operation, starts loading the saved playlist, or builds the
     * playlist straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // title
        setToolbarTitle(R.string.Radio98271_activity_title);

        // music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout replaces the ViewStub. Setting the inflated id to -1 (View.NO_ID)
        // lets the inflated root keep the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // On a fresh instance the buttons are still null here, so each is looked up once and wired
        // to onClick.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so the RecyclerView can skip relayout
        // on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, while still -1.
        if (sourceId == -1) {
            sourceId = AppInfo.getStationId(this);
        }

	    /*
	     * Recreate the state that existed prior to the app being killed; if we
	     * have some saved state that we can use.
	     */
        boolean launching = true;
        // Becomes true when the bundle shows a track-info dialog or a pending info fetch. In that
        // case the saved playlist is loaded with a maximum age of 0 instead of a day.
        boolean launchAlreadySet = false;
        if (savedInstanceState != null) {
            // A non-null bundle means the activity is being recreated, not launched, which later
            // disables auto-play.
            launching = false;

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            launchAlreadySet = this.showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                launchAlreadySet = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        /*
	         * Set the status text, which will display the title of the current
	         * track.
	         */
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is written straight back to the title view.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

	        /*
	         * Restore the values that indicate whether the refresh action needs
	         * to be shown.
	         */
            this.startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

	    /*
	     * Handle parameters passed through an Intent; if the Activity wasn't
	     * being recreated.
	     */
        boolean fromNotification = false;
        // fromNotification marks a launch from the playback notification; such launches never
        // auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher gives true, while a rotation (bundle
        // present) or a tap on the notification gives false.
        this.autoPlayPending = (launching && !fromNotification);

        // load list
        if (Radio98271_PlaylistManager.isLoadingOrExpanding(this)) {
	        /*
	         * The PlaylistManagerService is currently loading or expanding the
	         * list, so we'll get a broadcast when it has completed and we'll
	         * reload the list.
	         */

	        /*
	         * Restore the values that indicate whether the refresh action needs
	         * to be shown.
	         */
            if (savedInstanceState == null) {
                // A restored instance already has these two flags from the bundle; only a fresh
                // start recomputes them from the resource arrays.
                this.playlistExpandable = this.needRefreshAction = Playlist
                        .isExpandable(this, R.array.Radio98271_track_types,
                                R.array.Radio98271_track_files);
            }

            // While an expansion runs, the refresh progress is shown, or deferred until the menu
            // exists.
            if (Radio98271_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        } else {
	        /*
	         * Start loading the playlist.
	         */
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98271_track_types, R.array.Radio98271_track_files);
            // An expandable playlist is loaded from its saved file through the manager. The
            // maximum age passed is 86400000 ms, which is 24 hours, or 0 when dialog state was
            // restored. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
            // broadcast.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(launchAlreadySet ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built on the spot from the file, title, description
                // and type arrays, and shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = Radio98271.PLAYLIST_ID;
                final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio98271_track_files,
                        R.array.Radio98271_track_titles,
                        R.array.Radio98271_track_descriptions,
                        R.array.Radio98271_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode is taken from getPlaylistMode; with no playlist yet, that falls
                // back to the service's mode or SEQUENTIAL.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id.
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        }

	    /*
	     * Set up the controls to control the music stream.
	     */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // Records the display rotation at creation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to colour the controls from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, so its callback does not show a dialog for a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Moves the list cursor to the tapped row, then asks the service to play it. The item is read
     * through the adapter, so the position is an adapter position. If the service is not bound
     * yet, nothing plays from here.
     */
    private void playTrack(int position) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        if (listAdapter != null) {
            item = (AudioItem) listAdapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                // As on every play path in this class, auto-start is switched off and the player
                // type is set to 3 before the command is sent.
                audioService.setAutoStart(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", position);
                startService(playIntent);

                // updateNowPlaying only writes the title when this reference is null, so clearing
                // it makes the next update write the new track's title.
                this.trackTitleView = null;

                // If the connection was lost, the service is re-bound with the same play intent,
                // and onServiceConnected refreshes the UI; otherwise the UI is refreshed right
                // away.
                if (!serviceBound) {
                    this.bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Set the status text value.
     */
    private void setTitleText(final String status) {
        // Also records the text in statusText, so it can be saved and compared later; a missing
        // title view only skips the display.
        this.statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }
    }

    /**
     * Set the time text display.
     */
    private void setTimeText(final String status) {
        // The time label is looked up on first use and reused afterwards.
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(status);
        }
    }

    /**
     * Runs each time the activity becomes visible. It reloads the player type, binds the audio
     * service (unless already bound or requested) and the cache service, registers any receiver
     * not yet registered, and refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
         // Guards against binding twice while an earlier bind request has not connected yet.
         if (!this.serviceBound && !this.bindRequested) {
             this.bindRequested = true;
             /*
              * Set up and initialize the intent to start the service.
              */
             final Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.START", null, this,
                     AudioService.class);
             // The START action and player type 3 go with the bind intent.
             intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
             bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		 }
         // The cache service is bound on every start; onStop undoes it only if the connection was
         // made.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
         if (this.audioReceiver == null) {
             /*
              * Set up the broadcast receiver and register it.
              */
             final IntentFilter filter = new IntentFilter(
                     "com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
             // These are the service broadcasts AudioServiceReceiver handles: state, now-playing
             // text, position, track change and errors.
             filter.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
             filter.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
             filter.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
             filter.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
             filter.addCategory(Intent.CATEGORY_DEFAULT);
             this.audioReceiver = new AudioServiceReceiver();
             if (this.audioReceiver != null) {
                 this.broadcastManager.registerReceiver(this.audioReceiver, filter);
             }
		 }
         if (this.ringtoneReceiver == null) {
             /*
              * Set up the broadcast receiver and register it.
              */
             final IntentFilter filter = new IntentFilter(
                     "com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
             filter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
             filter.addCategory(Intent.CATEGORY_DEFAULT);
             this.ringtoneReceiver = new SetRingtoneReceiver();
             if (this.ringtoneReceiver != null) {
                 this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
             }
		 }
         if (this.playlistReceiver == null) {
             /*
              * Set up the broadcast receiver and register it.
              */
             final IntentFilter filter = new IntentFilter(
                     "com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_LOADED");
             // Loaded, not loaded, saved, expanded and error results of the playlist manager all
             // go to one receiver.
             filter.addAction("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
             filter.addAction("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_SAVED");
             filter.addAction("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
             filter.addAction("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.ERROR");
             filter.addCategory(Intent.CATEGORY_DEFAULT);
             this.playlistReceiver = new PlaylistManagerReceiver();
             if (this.playlistReceiver != null) {
                 this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
             }
		 }
         // Brings the display in line with whatever the service is already doing.
         updateNowPlaying();
    }

    /**
     * Repeat and shuffle choices are kept in this private preferences file, which is separate from
     * the activity's own preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from this list first, then from the bound service, and otherwise defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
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
     * Scroll the list back to the position saved by saveListState().
     */
    private void restoreListPosition() {
        // Reads "listIndex", as written by saveListState, from the activity's private preferences;
        // with nothing saved it scrolls to row 0.
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Put the current playlist on the list and start any pending auto-play.
     */
    private void refreshList() {
        // The first call creates the adapter; later calls only hand it the new playlist. Then
        // auto-play runs. An explicit autoPlayTrack wins over autoPlayPending, and playback starts
        // only when the service is stopped, or paused on a different playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio98271));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !samePlaylist), because && binds tighter.
                // For example, a service paused on this same playlist is left paused and is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Without a pending auto-play there is nothing left to do.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist. If the service binds later,
            // onServiceConnected still sees the flag and performs the auto-play.
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row, plus the playback state name and current track when a
     * playlist exists; NO_POSITION (nothing fully visible) is stored as 0.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstPosition = this.layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
	            /*
	             * Since no item is visible, we'll just choose the first one in
	             * the list. The list is probably short anyway.
	             */
                firstPosition = 0;
            }
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The keys written here mirror those read back in onCreate; a renamed key on one side
        // loses that state on recreation.
        super.onSaveInstanceState(state);

        if (this.pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);

        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is only captured while the info dialog is actually showing; otherwise
        // the last stored offset is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

	    /*
	     * Save the values that indicate whether the refresh action needs to be
	     * shown.
	     */
        state.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChangingFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        // The list position and playback cursor are saved on every pause, including pauses that
        // precede a configuration change.
        super.onPause();
        /*
         * Save whatever state we're going to need to restore the playback next
         * time.
         */
        saveListState();
        this.configChangingFlag = false;
    }

    /**
     * The request code is the menu group passed to requestPermissions (1, 2 or 3). Group 3 maps to
     * ringtone type 4, matching getRingtoneTypeName's alarm case. A denial or empty result does
     * nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestCode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingRequestCode = -1;
    }

    /**
     * True only when the service is bound and holds a playlist with the same identity as this one;
     * receivers and buttons use it to ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && this.playlist != null
                && this.playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telMgr = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Service connection to know when the AudioService is available.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the ServiceBinder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Once bound, the service state is reflected in the UI, and a paused stream of this
            // playlist starts the time label blinking.
            updateNowPlaying();

	        /*
	         * Check if the music stream has been paused. If it was, blink the
	         * time text.
	         */
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service has no tracks, it is seeded with this list. If it already plays the
            // same playlist, the activity adopts the service's instance, so the cursor and state
            // shown match what is actually playing.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // update the list
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // The same auto-play rule as in refreshList: an explicit track first, otherwise
                // track 0 when autoPlayPending is set, and only if the service is stopped, or
                // paused on another list. Both flags are cleared so auto-play happens once.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
	                /*
	                 * Initiate playback of the selected track.
	                 */
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
	                /*
	                 * Initiate playback immediately.
	                 */
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Service connection to know when the AudioCacheService is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect, the cache service is pointed at the shared audio_cache.dat, and the
            // per-activity Radio98271_cache.dat is merged into it (and deleted, as the call's name
            // says). A CacheSyncTask then reconciles the cache records with the current playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98271_cache.dat");
            cacheSyncTask = new CacheSyncTask(Radio98271.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service reference itself is left in place.
            cacheBound = false;
            cacheDialogTask = null;
        }
    };

    /**
     * Toggle the pause values on play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only while playing this activity's
        // playlist, so another playlist playing in the service still shows play here.
        final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, and only for the playlist this activity
     * shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This also drops every broadcast while the service is unbound, because
            // isPlayingThisPlaylist needs the service.
            if (!isPlayingThisPlaylist()) {
	            /*
	             * Ignore broadcasts about other playlists.
	             */
                return;
            }
            if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent
                        .getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the title and time, shows pause, and stops any blinking.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing shows the upcoming title, resets the seek bar and time to zero,
                    // and already shows the pause button.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
			            if (seekBar != null) {
			                seekBar.setProgress(0);
			            }
                        setTimeText("0:00");
                        break;

                    // Stopped resets position and time, shows play, and blanks the title unless it
                    // already says no_track.
                    case Stopped:
			            if (seekBar == null) {
			                seekBar = findViewById(R.id.seekbar);
			            }
			            if (seekBar != null) {
			                seekBar.setProgress(0);
			            }
			            setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators match the new
                // state.
                final RecyclerView.Adapter listAdapter = recyclerView
                        .getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
                /*
                 * The position has changed within this track, so update the UI.
                 */
                if (seekBar != null) {
                    int position;
                    // A missing extra reads as position 0; the seek bar is updated only when it
                    // has been found.
                    position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position;
                    position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                /*
                 * The text has changed and needs to be updated.
                 */
                String nowPlayingText = intent
                        .getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped,
                // incoming text is blanked instead, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
	            /*
	             * Display the error message.
	             */
                final String errorMessage = intent
                        .getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            } else if ("com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Applies playlist-manager results: it swaps in loaded or expanded playlists, starts an
     * expansion when no saved list was loaded, and clears refresh progress after errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasConnected = false;
            final String action = intent.getAction();
            // The service counts as connected to this list if it has no playlist yet or the same
            // one; only then is it handed the new list afterwards.
            if ("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                /*
                 * The playlist loaded, so set it on the list.
                 */
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null || servicePlaylist.isSameAs(playlist))) {
                        wasConnected = true;
                    }
                }
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before playlist is replaced, because getPlaylistMode
                // reads the current list. Repeat is always reset to OFF.
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
                final Playlist newPlaylist = Radio98271_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    /*
                     * We have an existing session, so sync with it.
                     */
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasConnected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // A paused service on this playlist starts the time label blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
	            /*
	             * The playlist wasn't loaded from persistent storage, so
	             * initiate expanding the playlist.
	             */
                expandPlaylist();
            } else if ("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
	            /*
	             * The playlist expanded, so set it on the list.
	             */
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null || servicePlaylist.isSameAs(playlist))) {
                        wasConnected = true;
                    }
                }
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistMode();

                // Handled like a load, without a save here, since expandPlaylist already asked the
                // manager to save after expanding; the refresh progress is always hidden
                // afterwards.
                final Playlist newPlaylist = Radio98271_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    /*
                     * We have an existing session, so sync with it.
                     */
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (wasConnected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do here.
            } else if ("com.ixlevan.usanewyork.Radio98271.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
	            /*
	             * Take any action required to recover.
	             */
                String statusString = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            /*
                             * Hide the refresh action so the playlist can be
                             * refreshed again.
                             */
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the AudioService, keeping the current
     * position when the service already plays the same list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Both callers assign playlist before calling, so this.playlist is already newPlaylist and
        // the isEqualTo check compares the service's list with the new one. A different list with
        // another identity is left untouched. For the same identity, the service's current track
        // is looked up in the new list, first by item and then by URI; for example, a track at
        // index 3 that now sits at index 5 moves the cursor to 5.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.ensureInitialized();
                if (!currentList.isEqualTo(this.playlist)) {
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }
                    /*
                     * The playlists have the same id, so try to match
                     * current positions.
                     */
                    int current = currentList.getCurrentIndex();
                    // The service list's own cursor is trusted only while it still points at the
                    // item the service reports as current.
                    if (current == -1 || !AudioItem
                            .isSameTrack(currentList.getItem(current), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    // A track not found (-1) leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService
                        .getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;

            case 4:
                name = getString(R.string.alarm_sound);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return name;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream, and, for type 1 only, that the device
     * has telephony. Only then is SetRingtoneService started with the item, the playlist folder
     * and the type. Each failed check shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        /*
                         * You can't set live radio as your ringtone.
                         */
                        Toast.makeText(
                                this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            /*
                             * Show an error telling the user that ringtones can't be set
                             * from WiFi.
                             */
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
	                        /*
	                         * Set up and dispatch the intent to set the ringtone.
	                         */
                            final Intent setRingtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent
                                    .putExtra(
                                            "com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER",
                                            this.playlist.folder);
                            setRingtoneIntent
                                    .putExtra(
                                            "com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending request first. With storage write permission already granted, the
     * ringtone is set at once and the pending state cleared. Otherwise permission is requested,
     * after an explanation dialog when the platform asks for one, with the menu type as request
     * code, and onRequestPermissionsResult finishes the work.
     */
    private void requestRingtonePermission(final int type, final int position) {
        boolean result = true;
        this.pendingRequestType = type;
        this.pendingRequestCode = position;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            result = false;
            /*
             * Should we show an explanation?
             */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                /*
                 * Show an explanation to the user *asynchronously* -- don't block
                 * this thread waiting for the user's response! After the user
                 * sees the explanation, try again to request the permission.
                 */
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener; only the positive
                                // button continues, and the negative one drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio98271.this,
                                                        new String[]{
                                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                                        },
                                                        Radio98271.this.pendingRequestType);
                                        break;

                                    default:
                                        Radio98271.this.pendingRequestType = -1;
                                        Radio98271.this.pendingRequestCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio98271.this.pendingRequestType = -1;
                                Radio98271.this.pendingRequestCode = -1;
                            }
                        });
            } else {
	            /*
	             * No explanation needed; request the permission.
	             */
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                type);
            }
        }

        // Menu type 3 becomes ringtone type 4 here, exactly as in onRequestPermissionsResult.
        if (result) {
            switch (type) {
                case 1:
                    setRingtone(position, 1);
                    break;

                case 2:
                    setRingtone(position, 2);
                    break;

                case 3:
                    setRingtone(position, 4);
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingRequestCode = -1;
        }
    }

    /**
     * Stores the pending request and asks for confirmation. Accepting opens the system screen that
     * grants this package settings-write access, with request code 50, and onActivityResult
     * resumes from there. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type,
                                                final int position) {
        this.pendingRequestType = type;
        this.pendingRequestCode = position;
        /*
         * Show an explanation to the user *asynchronously* -- don't block
         * this thread waiting for the user's response! After the user
         * sees the explanation, try again to request the permission.
         */
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                Radio98271.this.pendingRequestType = -1;
                                Radio98271.this.pendingRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio98271.this.pendingRequestType = -1;
                        Radio98271.this.pendingRequestCode = -1;
                    }
                });
    }

    /**
     * Request 50 returns from the settings-write screen. If access was granted and a request is
     * still pending, the flow continues with the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestCode != -1) {
                        requestRingtonePermission(pendingRequestType, pendingRequestCode);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingRequestCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The maximum age in milliseconds travels with the filename, so the manager decides between
     * loading and reporting PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long lifeDuration) {
	    /*
	     * Ask the playlist manager to load the saved playlist.
	     */
        final Intent loadIntent = new Intent(
                "com.ixlevan.usanewyork.Radio98271.PlaylistManager.action.LOAD", null, this,
                Radio98271_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", Radio98271.PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", lifeDuration);
        startService(loadIntent);
    }

    /**
     * Publishes an empty playlist skeleton, with folder, source, modes and id, through the
     * manager's static slot before starting the EXPAND command. The resource array ids tell the
     * manager which files, titles, descriptions and types to expand, and the result is saved to
     * PLAYLIST_FILENAME afterwards.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.ixlevan.usanewyork.Radio98271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio98271_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = Radio98271.PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio98271_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio98271_track_files);
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio98271_track_titles);
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio98271_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio98271_track_types);
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", Radio98271.PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Progress stays visible until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshAction();
    }

    /**
     * The playlist to save is passed through the manager's static current-playlist slot, not
     * through the intent, so it is set before the SAVE command starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.ixlevan.usanewyork.Radio98271.PlaylistManager.action.SAVE", null, this,
                Radio98271_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", Radio98271.PLAYLIST_FILENAME);
        Radio98271_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Show the refresh progress in the action bar, or remember to do so once
     * the menu item exists.
     */
    private void showRefreshAction() {
        // If the refresh item already exists, its action view is expanded now; otherwise the flag
        // makes onCreateOptionsMenu do it later.
        boolean startProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgress = false;
        }
        this.startProgressWhenReady = startProgress;
    }

    /**
     * Hide the refresh progress in the action bar.
     */
    private void hideRefreshAction() {
        // Also cancels any deferred start, so a menu created later does not show stale progress.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Update the UI to reflect the state of the AudioService.
     */
    private void updateNowPlaying() {
        // Does nothing unless the service is playing this playlist. The title is written only when
        // the title view reference has been cleared. A position of -1 shows "0:00", and one
        // progress update is scheduled a second later while playback runs.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && this.currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            /*
             * Now update the player image buttons to show the correct image.
             */
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Copies the service position into the seek bar and time label, and reposts itself every 1000
     * ms while the service reports playing, so the updates stop on their own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Clears the fetch state and then posts the dialog work to the main thread. The work removes
     * progress dialog 3, fills the track-info fields and shows dialog 2. Empty or null info keeps
     * only the item's title and description, while real info adds the song title and the listener
     * and bitrate lines.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != TrackInfo2.empty()) {
                        String infoText;
                        final String newLine = System.getProperty("line.separator");
                        // For example, item title "Station" and song title "Track" give "Station",
                        // a blank line, then "Track".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine
                                    + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value picks the online status string; the listener
                        // counts and bitrate are filled into their format strings, one per line.
                        infoText = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast = infoText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        differsFromLastBad(item.uri);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        differsFromLastBad(item.uri);
                    }
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the `which` argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a fresh
        // expansion, and a SAVED status reloads the saved file with the 24-hour (86400000 ms) age.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio98271_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and unregisters all three receivers, clearing
     * their fields so onStart recreates them. The cached title view and seek bar are dropped, and
     * refresh progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Radio98271_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.trackTitleView != null) {
            this.trackTitleView = null;
        }
        if (this.seekBar != null) {
            this.seekBar = null;
        }
        hideRefreshAction();
    }

    private void applyToolbarColor(int color) {
        // -1 means take the toolbar theme's primary colour. If the theme attribute does not
        // resolve (0), defaultColor keeps its previous value.
        if (color == -1) {
            int attr = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                defaultColor = color;
            }
        } else {
            defaultColor = color;
        }
        // The accent colour starts from the default and is replaced by the theme accent when the
        // attribute resolves.
        accentColor = defaultColor;

        int attr = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (attr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), defaultColor);
        }

        // The play, pause and stop icons are tinted, and the title and time text coloured, with
        // defaultColor.
        final ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        final TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(defaultColor);
        }
        final ImageView imageView3 = (ImageView) findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The delayed ad goes into the same layout that onCreate fills.
        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Dialog 2 is refilled from the trackInfo fields each time it is shown. Each section's
            // heading, divider and text are shown only when that field is non-empty, and a missing
            // title shows track_has_no_title.
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView tv = this.trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View sepView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (sepView != null) {
                            sepView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sepView != null) {
                            sepView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    sepView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    tv = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (sepView != null) {
                            sepView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sepView != null) {
                            sepView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    sepView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    tv = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (sepView != null) {
                            sepView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sepView != null) {
                            sepView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    sepView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (sepView != null) {
                            sepView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sepView != null) {
                            sepView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    sepView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    tv = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (sepView != null) {
                            sepView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so that it runs after the new description
                                // has been laid out; scrolling immediately could clamp to the old
                                // content height.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sepView != null) {
                            sepView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing dialog 3 starts the fetch for pendingTrackInfoItem. A live stream is
            // queried with StreamInfoTask, unless its URL was the last one to fail, in which case
            // basic info is shown at once. Other items use an asset or URL task.
            case 3:
                final AudioItem item = this.pendingTrackInfoItem;
                // A null item means there is nothing left to fetch, as after a cancel or a
                // completed fetch, so the progress dialog is removed through the handler.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            this.pendingTrackInfoItem = item;

                            final AudioItem basicItem = item;
                            final StreamInfoTask uit = new StreamInfoTask(
                                    new StreamInfoListener() {
                                        @Override
                                        public void onTrackInfo(final TrackInfo2 info) {
                                            showTrackInfo(basicItem, info);
                                        }

                                        @Override
                                        public void onError(final String url, final int code) {
                                            // Remember the failing stream so it isn't queried again.
                                            lastBadHtml = url;
                                        }

                                    });
                            this.trackInfoTask = uit;
                            uit.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = item;
                        final AudioItem basicItem = item;
                        // The loaded TrackInfo is not used; when loading finishes, the dialog
                        // shows the item's own title and description.
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoLoaded(final TrackInfo info) {
                                // A file has no stream status: the item's title and description show.
                                showTrackInfo(basicItem, TrackInfo2.empty());
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask uit = new AssetInfoTask(callback);
                            this.trackInfoTask = uit;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist's folder, or to
                                // PLAYLIST_ID with no playlist. For example, folder "f" and item
                                // "a.mp3" open "f/a.mp3".
                                String folder = this.playlist != null ? this.playlist.folder : Radio98271.PLAYLIST_ID;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(
                                        path);
                                uit.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(basicItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final UrlInfoTask uit = new UrlInfoTask(callback);
                            this.trackInfoTask = uit;
                            uit.execute(item.uri);
                        }
                    }
                } else {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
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
     * Dialog 2 inflates the track-info view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK or cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final LayoutInflater factory = LayoutInflater.from(this);
        final Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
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
                        }).create();
                break;

            case 3:
                final ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a fetch task exists; it then clears the
                        // pending item and removes the dialog, so it is rebuilt fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * Applies the mode to the service and the local list and stores its name under REPEAT_MODE.
     * The menu passes a null message, so no toast appears; the repeat indicator passes one.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list and on the service's own list, which may be a different
     * object, and stores its name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A null URL never counts as different, so it is never queried.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String message) {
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

    /**
     * A background pass that reconciles the cache service's records for every playlist item with
     * the files on disk and with the current playback state. doInBackground returns Boolean.TRUE
     * when any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio98271 cacheActivity;

        public CacheSyncTask(Radio98271 cacheActivity) {
            this.cacheActivity = cacheActivity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (this.cacheActivity.playlist != null
                    && this.cacheActivity.audioCacheService != null) {
                // Connectivity is checked once per pass and is used only to resume queued
                // downloads.
                final boolean connected = ConnectivityUtils.isOnline();
                boolean playingThisPlaylist = false;
                Playlist playlist = null;
                AudioItem currentItem = null;
                if (this.cacheActivity.audioService != null) {
                    playlist = this.cacheActivity.audioService.getPlaylist();
                    playingThisPlaylist = this.cacheActivity.playlist.isSameAs(playlist);
                    if (playingThisPlaylist) {
                        currentItem = this.cacheActivity.audioService.getCurrentItem();
                    } else {
                        // With another playlist playing, an empty item stands in for the current
                        // one, so no row matches it.
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.cacheActivity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.cacheActivity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.cacheActivity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = this.cacheActivity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is gone loses its pin.
                                if (cacheItem.pinned) {
                                    // existsOnDevice is true only when a file path is recorded
                                    // and that file exists. When it is false, the keep-on-disk
                                    // flag is cleared.
                                    boolean existsOnDevice = this.cacheActivity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(this.cacheActivity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (!existsOnDevice) {
                                        this.cacheActivity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry gets pinned if its file exists,
                                    // and is reset to NONE if not; either way counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean existsOnDevice = this.cacheActivity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                this.cacheActivity.audioCacheService
                                                        .getFilePath(cacheItem.fileName))
                                                .exists();
                                        if (existsOnDevice) {
                                            this.cacheActivity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            this.cacheActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only while online, and only for
                                // downloadable, non-live items.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.cacheActivity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        this.cacheActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThisPlaylist && isCurrentItem) {
                                /*
                                 * This is the current item of the playing playlist, so
                                 * update its cache status.
                                 */
                                if (this.cacheActivity.audioService.isPlaying()) {
                                    if (this.cacheActivity.audioService.isStreaming()) {
                                        this.cacheActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.cacheActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.cacheActivity.audioService.isPaused()) {
                                    this.cacheActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pinned and downloaded file checks
                    // run; queued downloads and playback marks are left as they are.
                    final int size = this.cacheActivity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.cacheActivity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.cacheActivity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = this.cacheActivity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean existsOnDevice = this.cacheActivity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(this.cacheActivity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (!existsOnDevice) {
                                        this.cacheActivity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean existsOnDevice = this.cacheActivity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(this.cacheActivity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (existsOnDevice) {
                                        this.cacheActivity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.cacheActivity.audioCacheService
                                                .setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            final boolean changed = ((Boolean) result).booleanValue();
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && this.cacheActivity.recyclerView != null) {
                final RecyclerView.Adapter listAdapter = this.cacheActivity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty: a cancelled pass ends without touching the UI.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The playlist's id.
     */
    static final String PLAYLIST_ID = "Radio98271/radio_playlist_1";
    /**
     * The file the playlist is saved to.
     */
    private static final String PLAYLIST_FILENAME = "Radio98271_playlist.json";
}
