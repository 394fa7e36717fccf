/*
 * Runs a radio screen: a RecyclerView of playlist items whose controls drive a bound AudioService,
 * while a bound AudioCacheService tracks per-item cache state that CacheSyncTask checks against
 * files on disk. onCreate either builds the playlist straight from resource arrays or, for
 * expandable lists, asks Radio98280_PlaylistManager to load or expand it. That result returns as a
 * local broadcast and is read from the manager's static current playlist. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters, so service
 * fields are usable only after a connection callback. Track info uses managed dialogs 3 (progress
 * and lookup) and 2 (result).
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
 * The activity is its own click listener for the play, pause and stop buttons, and it is passed to
 * PlaylistAdapter as both the row click and the row context-menu listener. Playback never runs in
 * this class: every control becomes an intent or a call on the bound AudioService, and the screen
 * is then updated from that service's broadcasts.
 */
public class Radio98280 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Starts at -1 as a "not yet known" marker; onCreate fills it from AppInfo.getStationId only
     * while it is still -1. The share actions use it for the fallback "listening to <station>"
     * text when no track text can be built.
     */
    int stationId = -1;
    private static boolean enabledFlag = true;

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();

    /**
     * Set at the start of onCreate, before onStart uses it to register receivers and onStop to
     * unregister them; the activity lifecycle guarantees that order.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled only by audioConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so almost every method checks it for null and quietly does nothing while no
     * connection has arrived.
     */
    private AudioService audioService;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect.
     * serviceBindPending is set as soon as bindService is called, so onStart does not issue a
     * second bind while the first is still in flight; onStop clears both so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. Whichever
     * of refreshPlaylistView and onServiceConnected first has both a playlist and a service
     * consumes it, then resets it to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch (no saved state) that did not come from a notification. When it
     * is true and no specific track was requested, track 0 is started once the playlist and
     * service are both ready.
     */
    private boolean autoPlayOnStart;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. With the ringtone, notification and alarm flags false,
     * groups 1 to 3 are never offered and are ignored if selected; sharing stays on.
     */
    private boolean showRingtoneAction = false;
    private boolean showNotificationAction = false;
    private boolean showAlarmAction = false;
    private boolean showShareAction = true;
    private boolean showShareIcon = true;

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false on every onPause.
     */
    private boolean retainingConfig;
    /**
     * Copy of the last text passed to setTrackTitle. It is kept even when the title view is
     * missing, so it can be saved in instance state and compared with the no_track string by the
     * broadcast receiver.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The trackInfo* fields hold what dialog 2 shows. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
     * them to rebuild the dialog, hiding each section whose text is null or empty.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    String trackInfoTitle;
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Volatile because it may be read from threads other than the UI thread. isDifferentHtml
     * compares a stream URL against it: a stream whose URL equals this value gets no network
     * lookup, and the dialog opens with empty stream info straight away.
     */
    volatile String lastErrorHtml;

    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it.
     * onPrepareDialog fills the dialog only while this is set, and the dialog's scroll offset is
     * saved only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * pendingItem is the item whose info is being fetched, and pendingTask is the AsyncTask doing
     * the fetch. Both are cleared when showTrackInfo runs or the progress dialog is cancelled.
     * pendingItem also survives recreation through the "GettingTrackInfo" key, so the lookup
     * restarts after a rotation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Remembers that the refresh spinner was requested while no menu item existed yet. For
     * example, if expandPlaylist runs from onCreate before the menu is built, this becomes true
     * and onCreateOptionsMenu expands the action view once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; it is true only for expandable playlists, and otherwise
     * onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe a playlist that must be expanded by
     * Radio98280_PlaylistManager rather than built directly. It controls saving in onStop,
     * reloading in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * The list shown in the RecyclerView. After onServiceConnected it may be the very same object
     * the AudioService plays from, so changes to its index or modes can reach the service
     * directly.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background pass started after the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheHandle cacheLoader;
    private AudioCacheService audioCacheService;
    /**
     * True between cacheConnection's connect callback and either onStop or a disconnect; onStop
     * unbinds the cache service only when this is set.
     */
    private boolean cacheBound;

    /**
     * One Toast is created lazily and reused by showToast, so rapid mode changes replace the
     * visible message instead of queueing several toasts.
     */
    private Toast toast = null;
    private int swatchColor;
    /**
     * Initial values that applyToolbarColors overwrites; toolbarColor tints the controls and
     * controlAccentColor is derived from it.
     */
    private int toolbarColor = 0xdfffffff;
    private int controlAccentColor = 0xdfffffff;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and reset there on each rebuild.
     * showRefreshAction and hideRefreshAction work only while it is set.
     */
    private MenuItem refreshMenuItem;

    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Current phase of the blinking time text; each BlinkTimer tick shows the view when this is
     * true, hides it when false, then flips it.
     */
    private boolean blinkState = false;

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTimeText, so ticks before that do nothing.
            // Starting from false, the first tick hides the text and sets the flag to true, and
            // the next tick shows it again.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created during construction on the UI thread, so runnables posted to it from task callbacks
     * run on the UI thread, where dialogs may be changed.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;
    private TextView trackTitleView;

    /**
     * Looked up lazily by findViewById and cached; onCreate attaches this activity as their click
     * listener, and updatePlayPauseButtons toggles which of play and pause is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * Picks one control color and tints the play, pause and stop icons and the title and time
     * texts with it.
     */
    private void applyToolbarColors(int controlColor) {
        //  Without a given color (-1), take the control color from the toolbar theme.
        if (controlColor == -1) {
            // If the toolbar theme attribute resolves to 0, controlColor stays -1 and toolbarColor
            // keeps its earlier value, which is the field's initial value on the first call.
            int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResource));
                toolbarColor = controlColor;
            }
        }
        else {
            toolbarColor = controlColor;
        }

        // The accent defaults to the control color and is replaced by the theme's accent when a
        // toolbar theme exists, with toolbarColor as the fallback passed to getAccentColor.
        controlAccentColor = toolbarColor;
        int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            controlAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResource), toolbarColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's own shape and alpha but replaces its colors with
            // toolbarColor.
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The pending flag stops a second bind while the first connection is still on its way;
        // onStop clears both flags.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent startIntent = new Intent("com.ixlevan.usanewyork.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; cacheConnection then runs the cache sync each
        // time it connects.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls all three, so every start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanewyork.Radio98280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanewyork.Radio98280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanewyork.Radio98280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // On a first start audioService is usually still null, so this does nothing;
        // onServiceConnected calls it again once the binding arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so two writes to
            // the same playlist file do not overlap.
            if (!Radio98280_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) lets doInBackground stop at its next isCancelled() check, and it keeps
            // onPostExecute from redrawing the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing the pending flag along with the bound flag lets the next onStart bind
            // again.
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Dropping these cached views forces fresh lookups after a restart. A null trackTitleView
        // also makes updatePlaybackUi re-read the now-playing text from the service.
        trackTitleView = null;

        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Brings the title, elapsed time and play/pause buttons in line with the service, but only
     * while the service plays this screen's playlist. When the service is playing, it also
     * schedules progressUpdater to run one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {

                    // The title is refreshed only when the cached title view is null.
                    // setTrackTitle caches the view, so later calls keep the current text until
                    // onStop or playTrack clears that reference.
                    if (trackTitleView == null) {
                        String name = audioService.getNowPlayingText();
                        setTrackTitle(name);
                    }

                    int duration = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text then reads
                    // "0:00".
                    if (duration != -1) {
                        setCurrentTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Finds and caches the time view on first use; if the layout has no such view, the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is remembered and saved in instance
     * state even when the layout lacks a title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlists with isSameAs rather than by reference, and returns false while the
        // service or the local playlist is still null.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService
                .getPlaylist()));
    }

    @Override
    protected void setContentView() {
        setContentView(com.ixlevan.usanewyork.R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ixlevan.usanewyork.R.menu.radio_list_options_menu, menu);

        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Reset on every menu rebuild so the refresh helpers never touch an item from an older
        // menu.
        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        String message = null;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";

                // Share text is built from the service's now-playing text, followed by the item
                // URI for URL items. For example, now-playing "Song" with a URL item gives the
                // listening_to text for "Song", a space, and the URI.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded, so the shared text never announces "no
                    // track" as the title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                }
                else {
                    // Without a current service track, the playlist's current item is described
                    // instead, which requires a current index other than -1.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                // When nothing above produced text, the share falls back to "listening to" plus
                // the station name looked up with stationId.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;

            // This item always just shows the no_current_track message; it never scrolls the list.
            case R.id.goto_current_track:
                handled = true;
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshPlaylistView can restore it afterwards.
                saveListState();
                expandPlaylist();

                getBroadcastPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // Stopping goes through a service intent with the service's own stop action;
                // without a bound service nothing happens, yet the item still counts as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ixlevan.usanewyork.R.string.Radio98280_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared NavigationHelper whether the parent screen can be reached under the
        // "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from the activity_000_classes string
        // array.
        return getResources().getStringArray(com.ixlevan.usanewyork.R.array.activity_000_classes);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts as mounted; a read-only mount or a null state returns false.
        String state = Environment.getExternalStorageState();
        return (state != null) && state.equals(Environment.MEDIA_MOUNTED);
    }

    private static String getBroadcastPrefix() {
        // Evaluates to "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    private String ringtoneTypeName(int type) {
        // Maps the three RingtoneManager types to labels for the error messages; any other type
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * The guards run in order (storage mounted, playlist present, valid index, not a live stream,
     * phone radio for ringtones), and each failure shows a toast and returns. Callers pass the
     * track position here from pendingRingtoneType, which onContextItemSelected fills with the
     * menu item's position.
     */
    private void setRingtoneOfType(int position, int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            String message = getString(
                    R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String message = getString(
                    R.string.unable_to_set_live_stream,
                    ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone radio; notification and alarm sounds pass this
        // check on devices without one.
        if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
            String message = getString(
                    R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is handed to SetRingtoneService with the item, its playlist folder and the
        // sound type; its result broadcasts go to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private boolean hasCellularRadio() {
        // A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as
        // no radio.
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telManager == null) ||
                (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private boolean canWriteSettings() {
        // From Android M the write-settings right must be granted separately on a system screen,
        // so it is checked at runtime; older versions grant it at install time, so the method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * First step of the permission chain when settings cannot be written: it records the action
     * and track position, then asks the user for confirmation. OK opens the system write-settings
     * screen, whose result returns to onActivityResult with request code 50. Cancel or back clears
     * both pending values.
     */
    private void requestWriteSettingsPermission(int action, int type) {
        permissionRequestCode = action;
        pendingRingtoneType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open this app's own
                                // write-settings toggle.
                                writeSettingsIntent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                                startActivityForResult(writeSettingsIntent, MY_PERMISSIONS_REQUEST_SET_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 in both fields means no ringtone request is pending. permissionRequestCode holds one of
     * the action codes 1 to 3, and pendingRingtoneType holds the track position.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Codes 1 to 3 serve both as context-menu actions and as runtime permission request codes, so
     * onRequestPermissionsResult can tell from the code which sound type to set.
     */
    private static final int MY_PERMISSIONS_REQUEST_SHOW_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_SHOW_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SHOW_ALARM_SOUND = 3;

    /**
     * Request code for the write-settings screen; it differs from codes 1 to 3 so onActivityResult
     * can recognise that screen's result.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_WRITE_SETTINGS = 50;

    /**
     * Second step of the permission chain. If WRITE_EXTERNAL_STORAGE is already granted, the sound
     * is set at once and the pending values are cleared. Otherwise the permission is requested,
     * with the action as the request code, either after a rationale dialog or directly, and
     * onRequestPermissionsResult continues from there.
     */
    private void setRingtoneWithPermission(int action, int type) {
        permissionRequestCode = action;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            //  Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                //  Show an expanation to the user *asynchronously* -- don't block
                //  this thread waiting for the user's response. After the user
                //  sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio98280.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                //  The permission has not been requested yet, or the user has
                //  checked the "Don't ask again" checkbox. Request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        permissionRequestCode);
            }
        }
        else {
            // An action outside 1 to 3 matches no case, and the pending values are still cleared
            // below.
            switch (action) {
                case MY_PERMISSIONS_REQUEST_SHOW_RINGTONE:
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_SHOW_ALARM_SOUND:
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                case MY_PERMISSIONS_REQUEST_SHOW_NOTIFICATION_SOUND:
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one listener, so each caller tells OK from Cancel by the which argument;
     * dismissing with back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SHOW_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MY_PERMISSIONS_REQUEST_SHOW_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            case MY_PERMISSIONS_REQUEST_SHOW_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void expandPlaylist() {

        // Starts a fresh expansion in Radio98280_PlaylistManager. A skeleton playlist carrying the
        // folder, modes and id is handed over through the manager's static setter before the
        // service starts. The intent names the four resource arrays and the JSON file, and asks
        // for a save once expansion finishes. Completion arrives as a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98280_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio98280/radio_playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this activity's class name, the same id the non-expandable path in onCreate
        // uses, so both builds carry one id.
        expander.id = this.getClass().getName();
        Playlist tempPlaylist = expander.build();
        Radio98280_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio98280_track_files);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio98280_track_titles);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio98280_track_descriptions);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio98280_track_types);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME",
                "Radio98280_playlist.json");
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop hides it.
        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the saved playlist file, passing a maximum age in milliseconds;
        // onCreate and onRestart pass 86,400,000 (24 hours), and onCreate passes 0 when a
        // track-info dialog is being restored. The outcome comes back as PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98280.PlaylistManager.action.LOAD", null, this, Radio98280_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98280_playlist.json");
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showRefreshAction() {
        // With a menu item available the spinner starts now. Otherwise startProgressWhenReady is
        // set, so onCreateOptionsMenu starts it once the item exists.
        boolean progressStarted = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = true;
        }
        startProgressWhenReady = !progressStarted;
    }

    private void hideRefreshAction() {
        // Collapses the spinner if the menu item exists and clears the deferred request, so a
        // later menu rebuild does not restart it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The manager reads the playlist to write from its static current playlist, so it must be
        // set before the service starts. The file name matches the one loadPlaylist reads.
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98280.PlaylistManager.action.SAVE",
                null, this, Radio98280_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98280_playlist.json");
        Radio98280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreListScroll() {
        // Reads the index that saveListState stored in this activity's private preferences; with
        // nothing stored the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt(
                    "listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, plus the playlist's playback state and current index
        // when a playlist exists. -1, which the layout manager returns when no row is fully
        // visible, is stored as 0. commit() writes synchronously before onPause returns.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {

        // Pause is shown only when the service is playing and playing this playlist. If the
        // service is playing another screen's playlist, this screen shows the play button.
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getPreferences2() {
        // A named preferences file, unlike getPreferences, which is private to this activity
        // class. It holds the PLAYLIST_MODE and REPEAT_MODE values that setShuffleMode and
        // setRepeatMode write.
        return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the saved PLAYLIST_MODE preference, then the local playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences2();
        String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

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

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getBroadcastPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist to the position first, then checks that the adapter has an item
     * there; without one, the index is moved but nothing plays. The service gets this playlist,
     * player type 3 and auto-start off before the PLAY intent carrying the track index is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", position);
            // Sending PLAY with startService as well as binding lets playback continue after
            // onStop unbinds.
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi read the new track's
            // now-playing text.
            trackTitleView = null;
            // If the binding has not arrived yet, the play intent is reused to bind, and
            // onServiceConnected refreshes the controls when the connection arrives.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds share text from an item. A title with artist, album and year gives "Title (Artist,
     * Album, Year)", and any missing part is left out together with its comma; without details it
     * is just "Title". URL items get a space and the URI appended, an item without a title uses
     * its URI, and the result is wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                //  Append the known details in parentheses after the title.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // For a URL item titled "Song (Band)", the text becomes "Song (Band) " followed by
                // the item's URI.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        String toastMessage = null;
        int toastLength = Toast.LENGTH_SHORT;

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Pressing play hands this screen's playlist to the service, which replaces
                    // whatever the service was playing before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();

                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                    return;
                }

                // Without service playback only the highlighted row changes; nothing starts
                // playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    toastMessage = getString(R.string.error_no_playlist);
                    toastLength = Toast.LENGTH_LONG;
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    toastMessage = getString(R.string.error_no_playlist);
                    toastLength = Toast.LENGTH_LONG;
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles against the effective mode from getPlaylistMode, which puts the saved
                // preference ahead of the playlist's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first press turns on ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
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
                }
            }

            if (toastMessage != null) {
                Toast.makeText(this, toastMessage, toastLength).show();
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores it as PLAYLIST_MODE so getPlaylistMode returns it first from then on. A
     * null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist shuffleList = null;
        if (audioService != null) {
            shuffleList = audioService.getPlaylist();
        }
        if (shuffleList != null) {
            shuffleList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Goes through the service's own setter rather than its playlist field, updates the local
     * playlist, and stores the mode as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Reuses the one Toast and changes its text, so a new message replaces the old one instead
        // of waiting behind it.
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

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.ixlevan.usanewyork.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.ixlevan.usanewyork.R.string.audio_context_menu_title);
            }
            if (showRingtoneAction && hasCellularRadio()) {
                menu.add(1, position, 0, com.ixlevan.usanewyork.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, 0, com.ixlevan.usanewyork.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0, com.ixlevan.usanewyork.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, 0, com.ixlevan.usanewyork.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        String title;
        AudioItem audioItem;

        switch (item.getGroupId()) {

            case 1: // Set as ringtone
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SHOW_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SHOW_RINGTONE, position);
                    }
                }
                break;

            case 2: // Set as notification sound
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SHOW_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SHOW_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case 3: // Set as alarm sound
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SHOW_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SHOW_ALARM_SOUND, position);
                    }
                }
                break;

            case 4: // Share track
                // Shares the description of the selected row rather than of the current track,
                // falling back to the station name when the text is empty.
                if (showShareAction) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            case 11: // Download and play
                // Download-then-play: a PLAY intent for AudioService carries the track index,
                // player type, playlist id, the manager's action prefix, the title and a pending
                // intent that reloads the playlist file. It is wrapped in a PendingIntent that the
                // cache service fires when the download completes. Live streams and items that are
                // not downloadable are skipped.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // one for a different track does not match an earlier one and reuse
                            // that one's extras.
                            int pendingIntentId = IdGenerator.next();

                            Playlist tempPlaylist = playlist;
                            title = audioItem.title;

                            PendingIntent contentIntent = null;
                            Intent playIntent = null;

                            playIntent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                            if (tempPlaylist != null) {
                                    playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", tempPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX", Radio98280_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", title);
                            }

                            // Pass along an intent that loads the playlist.
                            Intent loadIntent = Radio98280_PlaylistManager.createLoadIntent(this, "Radio98280_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            contentIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                            if (contentIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
                                // service, which then fires the same play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                            false, true, contentIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra(
                                            "com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", contentIntent);
                                    startService(cacheIntent);
                                }

                                getBroadcastPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12: // Cache item
                // Caches the item without playing it: a DOWNLOAD intent with AUTOPLAY false when
                // the cache service is not bound, or startDownload on the bound service. Live
                // streams and items that are not downloadable are skipped.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra(
                                        "com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // A download can be cancelled only through a bound cache service; without one the
                // entry does nothing.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14: // Play track
            case 15:
                playTrack(position);

                getBroadcastPrefix();
                getActivityTitleForAnalytics();

                break;

            case 16: // Pause track
                // Pause applies only when the service is playing this playlist and the selected
                // row is the current track; a pause on any other row is ignored.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 17: // Stop track
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 18: // Reset track
                // If the row is the track currently playing, playback stops first. In either case
                // the cache entry's size is set to 0 through the cache service, and the rows are
                // redrawn only if something changed. Nothing happens at all without a bound audio
                // service.
                boolean changed = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String filename = playlist.getItemUri(position);
                            audioCacheService.setItemSize(filename, 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Clear track cache
                // Removes the item's cached file through the bound cache service, or with a DELETE
                // intent that starts the cache service when it is not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.ixlevan.usanewyork.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;

            case 6: // Show track info
                // Stores the item and shows progress dialog 3; its onPrepareDialog case starts the
                // lookup that ends in showTrackInfo.
                if (playlist != null && (audioItem = playlist.getItem(position)) != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Receives the result of a track-info lookup, clears the pending state at once, and posts the
     * rest to the UI thread. There it removes the progress dialog, fills the trackInfo fields and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String infoText2 = "";

                    // The check against TrackInfo2.empty() uses reference inequality, so only the
                    // exact object returned by empty() skips the stream-details branch.
                    if (info != null && info != TrackInfo2.empty()) {
                        String infoText1 = null;

                        final String newline = System.getProperty("line.separator");
                        infoText1 = item.title;
                        // The song title reported for the stream goes under the item title after a
                        // blank line, using the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            infoText1 += newline + newline + info.getSongTitle();
                        }

                        String statusText = getString(info.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        // Builds the stream block one line each: online or offline status, current
                        // and unique listeners, peak, maximum, and bitrate on the last line
                        // without a trailing separator.
                        infoText2 = statusText + newline;

                        infoText2 += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;

                        infoText2 += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        infoText2 += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        infoText2 += getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoTitle = infoText1;
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = infoText2;

                    // Artist, album and year are always cleared here, so dialog 2 hides those
                    // three sections.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A newly opened info dialog starts at the top; a restored one gets its saved
                    // offset in onCreate instead.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog alertDialog = builder.create();
                dialog = alertDialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the lookup, so the info
                        // dialog does not open afterwards; with no task pending, cancelling only
                        // closes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after the ScrollView has laid out the
                                // new description; scrolling earlier would be limited by the old
                                // content height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case 3:
                // Live streams whose URL passes isDifferentHtml are looked up with StreamInfoTask.
                // A stream that fails that check shows empty info immediately. Files are read as
                // assets or fetched by URL. The onError callback does nothing here; the lookup
                // still ends in onTrackInfo.
                if (pendingItem != null) {
                    final AudioItem startItem = pendingItem;

                    if (startItem.type.isLiveStream()) {
                        if (!isDifferentHtml(startItem.uri)) {
                            showTrackInfo(startItem, TrackInfo2.empty());
                        }
                        else {
                            pendingItem = startItem;
                            StreamInfoListener callback = new StreamInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(startItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The lookup still ends in onTrackInfo.
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] { startItem.uri });
                        }
                    }
                    else {
                        pendingItem = startItem;
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo info) {
                                // A file has no stream data: the dialog shows its title and
                                // description.
                                showTrackInfo(startItem, TrackInfo2.empty());
                            }
                        };
                        if (startItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String path = startItem.uri;
                                // The asset path joins the playlist folder and the item URI. For
                                // example, folder "Radio98280/radio_playlist_10" with URI
                                // "track.mp3" opens "Radio98280/radio_playlist_10/track.mp3"; an
                                // empty folder leaves the URI unchanged.
                                String folder = (playlist != null) ? playlist.folder : "Radio98280/radio_playlist_10";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { assetDescriptor });
                            }
                            catch (IOException ex) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the dialog still opens with the item's title and description,
                                // through a posted runnable.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(startItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{startItem.uri});
                        }
                    }
                }
                else {
                    // Nothing is pending, for example when a restored progress dialog has no item,
                    // so the dialog is removed in a posted runnable that runs after the current
                    // showDialog call has finished.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    private boolean isDifferentHtml(String url) {
        // Returns false for a null URL, so a stream without a URL gets no lookup and opens its
        // info dialog at once.
        if (url != null && !url.equals(lastErrorHtml)) {
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed: if the manager's last state is EXPANDED the
        // playlist is expanded again, if it is SAVED the saved file is reloaded when less than 24
        // hours old, and any other state leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio98280_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause makes the position and playback state available to
        // restoreListScroll whenever the list is rebuilt.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the broadcast manager is needed by onStart, the controls must be
        // inflated before their buttons are looked up, and the RecyclerView needs its layout
        // manager before refreshPlaylistView sets an adapter.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98280_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id from their
            // own layout; if inflation returns null, the stub is hidden.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getStationId(this);
        }

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            boolean showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // wasShowingTrackInfo becomes true if the info dialog was open or a lookup was
            // pending; it is used below to request the playlist file with a maximum age of 0
            // instead of 24 hours.
            wasShowingTrackInfo = showingInfo;
            showingTrackInfo = showingInfo;

            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is applied at once, so the text reappears before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent contentIntent = getIntent();
        boolean autoStart = false;
        if (contentIntent != null) {
            autoPlayTrack = contentIntent.getIntExtra("AutoPlayTrack", -1);
            autoStart = contentIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay at start happens only on a fresh launch that did not come from a notification.
        // For example, recreation after a rotation has saved state, so this is false.
        autoPlayOnStart = (savedInstanceState == null) && !autoStart;

        // If the manager is idle, an expandable playlist is requested from the saved file (the
        // result arrives later as a broadcast), and any other playlist is built directly from the
        // resource arrays and shown at once.
        if (!Radio98280_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98280_track_types,
                    R.array.Radio98280_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 86400000L;
                if (wasShowingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio98280/radio_playlist_10";
                expander = expander.withResources(this,
                        R.array.Radio98280_track_files,
                        R.array.Radio98280_track_titles,
                        R.array.Radio98280_track_descriptions,
                        R.array.Radio98280_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, only a fresh launch recomputes the expandable flags; a
            // recreated activity keeps the values restored above. The playlist then arrives
            // through PlaylistManagerReceiver once onStart registers it, and an expansion in
            // progress shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio98280_track_types,
                        R.array.Radio98280_track_files);
            }
            if (Radio98280_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //  Load the content ad.

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //  Check the current orientation of the UI.

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts with the toolbar theme's colors; onToolbarSwatchReady recolors the controls when
        // a swatch becomes available.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container as onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the adapter on the first call and passes later playlists to it, then restores the
     * saved scroll position. When the service is already bound, it also handles pending autoplay:
     * the requested track, or else track 0 on a fresh launch.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98280);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingRequestedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. For example, with autoPlayTrack 2 and the service paused on this
                // playlist, nothing plays, yet both flags are still cleared.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingRequestedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean isPlayingRequestedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingRequestedPlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change, before the activity is destroyed; onPause sets the
        // flag back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0,
                                       IBinder binder) {
            // Reads the AudioService from the binder, refreshes the controls and resumes the
            // paused-time blink when the service is paused on this playlist. It then shares
            // playlists with the service and runs any pending autoplay.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist shuffledList = audioService.getPlaylist();
                // If the service already holds a non-empty playlist with the same identity, this
                // screen adopts that object, so the service and the list share one current index
                // and shuffle order. A service with no playlist or an empty one is given this
                // screen's playlist instead. A different non-empty playlist is left alone.
                if (shuffledList != null &&
                        shuffledList.size() != 0) {
                    if (playlist.isSameAs(shuffledList)) {
                        playlist = shuffledList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(shuffledList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track asked for through the AutoPlayTrack extra wins over start-up autoplay.
                // Both flags are cleared so refreshPlaylistView does not play again. As in
                // refreshPlaylistView, playback starts only when the service is stopped, or paused
                // on a different playlist.
                boolean isPlayingRequestedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingRequestedPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays set until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0,
                                       IBinder binder) {
            // Points the cache at the shared "audio_cache.dat" file and merges this screen's own
            // cache file into it with mergeAndDelete. After that a new CacheSyncTask is started,
            // which needs its radio field set before execute.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98280_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio98280.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheBound is cleared so onStop does not unbind a lost connection.
            cacheLoader = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Each run shows the service position on the seek bar when it is present, or in the
            // time text otherwise, and schedules itself again one second later only while the
            // service is playing, so the loop ends at pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        // A position of -1 is passed to the seek bar as is; ProgressBar clamps it
                        // to its minimum, and the time text reads "0:00".
                        seekBar.setProgress(duration);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setCurrentTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Listens for the audio service's state, position, now-playing text, track and error
     * broadcasts. Every broadcast is ignored while the service is not playing this screen's
     * playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState playbackState = null;
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }


            if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
                // The state string must name an AudioService.PlaybackState constant; an unknown
                // name makes valueOf throw.
                playbackState = AudioService.PlaybackState.valueOf(stateStr);

                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and resets the time to 0:00, so the
                        // controls do not wait for the Playing state.
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // On pause the play button returns and the elapsed time starts blinking;
                        // Playing, Preparing and Stopped stop the blink and leave the text
                        // visible.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            // Stopped is the only place the seek bar is looked up; once found,
                            // progressUpdater and position broadcasts also update it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Each state change redraws every row so the adapter can show the new state for
                // the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }


            } else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String metadata = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. While the service is
                // stopped, new text is replaced by an empty title unless the title already shows
                // the placeholder, so a stopped player does not pick up fresh metadata.
                if (metadata != null && metadata.length() != 0) {
                    if (audioService != null) {
                        playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                metadata = "";
                            }
                        }
                    }
                } else {
                    metadata = getString(R.string.no_track);
                }

                setTrackTitle(metadata);

            } else if ("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.ixlevan.usanewyork.broadcast.ERROR"
                    .equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                if (message != null) {
                    // An error message from the service replaces the title; a broadcast without a
                    // message changes nothing.
                    setTrackTitle(message);
                }
            }
        }
    }

    //  Hands a newly loaded playlist to the audio service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Compares the service's playlist with this screen's playlist and the new one. If the
        // service holds an unrelated playlist, nothing is handed over. Otherwise the new list is
        // moved to the service's current track and given its playback state before the service is
        // switched to it. A service with no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist cachedPlaylist = audioService.getPlaylist();
            if (cachedPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list equals the current local one, the current index is not
                // carried over; only the playback state is copied below.
                if (!cachedPlaylist.isEqualTo(playlist)) {
                    if (!cachedPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while its item still matches the track
                    // being played. Otherwise the track is searched in the new list, by item and
                    // then by URI. For example, if that track now sits at index 7, the new list's
                    // index becomes 7. If it is not found, the index stays unchanged.
                    int trackIndex = cachedPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.isSameTrack(cachedPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem cachedTrackItem = audioService.getCurrentItem();
                        if (cachedTrackItem != null) {
                            trackIndex = newPlaylist.indexOf(cachedTrackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(cachedTrackItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist is adopted and synced
     * with the service, a failed load starts an expansion, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usanewyork.Radio98280.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before this.playlist is replaced, so the check compares the service
                // with the old list; a service without any playlist counts as playing this one.
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager hands over the playlist through its static current playlist; a null
                // there leaves the screen unchanged.
                Playlist tempPlaylist = Radio98280_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // A loaded list always starts with repeat OFF and the effective shuffle mode
                    // from getPlaylistMode, whatever modes were saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Writes the adopted playlist, with these modes, back to
                    // Radio98280_playlist.json through the manager.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usanewyork.Radio98280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, for example one older than the maximum age, so a full
                // expansion is started; its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.ixlevan.usanewyork.Radio98280.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();


                Playlist tempPlaylist = Radio98280_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager has no playlist to hand over, so a
                // failed expansion does not leave it spinning.
                hideRefreshAction();

            } else if ("com.ixlevan.usanewyork.Radio98280.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixlevan.usanewyork.Radio98280.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent
                        .getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status string must name a PlaylistStatus constant or valueOf throws;
                    // only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with the service's playback state. It returns whether any entry changed, and
     * onPostExecute then redraws the rows. The radio field must be set before execute.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Boolean, Object> {
        Radio98280 radio;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // Queued downloads are started only while ConnectivityUtils reports the device
                // online.
                boolean mayDownload = ConnectivityUtils.isOnline();

                boolean isPlayingThisPlaylist = false;
                AudioItem currentItem = null;
                if (radio.audioService != null) {
                    isPlayingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and isCurrent is not needed because isPlayingThisPlaylist is
                    // false.
                    currentItem = (isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
                }

                int count = radio.playlist.size();
                if (count > 0) {

                    if (radio.audioService != null) {
                        // Both loops check isCancelled() before each item, so onStop's cancel ends
                        // the pass between items.
                        for (int i = 0; (i < count) && !isCancelled(); ++i) {
                            AudioItem item = radio.playlist.getItem(i);
                            if (item != null) {


                                String path = item.uri;

                                boolean isCurrent = item.isSameAs(currentItem);

                                //  Take care of items, using their status flags.

                                if (radio.audioCacheService.isCached(path)) {
                                    CacheItem cacheItem = radio.audioCacheService.getItem(path);

                                    // A pinned entry whose file is gone (no file name, or no file
                                    // at that path) gets its flag cleared with setItemFlag(path,
                                    // false).
                                    if (cacheItem.pinned) {
                                        boolean fileExists = false;

                                        // The file is checked on disk. When it is missing, a
                                        // downloaded flag is cleared, and a DOWNLOADED status goes
                                        // back to NONE.
                                        fileExists = (radio.audioCacheService != null);
                                        if (fileExists && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                            else {
                                                fileExists = false;
                                            }
                                        }
                                        else {
                                            fileExists = false;
                                        }

                                        if (!fileExists) {
                                            radio.audioCacheService.setItemFlag(
                                                    path, false
                                            );
                                            changed = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;

                                        fileExists = (radio.audioCacheService != null);
                                        if (fileExists && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                            else {
                                                fileExists = false;
                                            }
                                        }
                                        else {
                                            fileExists = false;
                                        }

                                        if (fileExists) {
                                            radio.audioCacheService.setItemFlag(path, true);
                                        }
                                        else {
                                            radio.audioCacheService.setItemStatus(
                                                    path, CacheItem.CacheState.NONE
                                            );
                                        }

                                        changed = true;
                                    }

                                    //  Start queued downloads when downloading is allowed.

                                    CacheItem.CacheState cacheStatus = cacheItem.state;

                                    // A QUEUED entry starts downloading only when the device is
                                    // online and the item is downloadable and not a live stream.
                                    if (mayDownload &&
                                            (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                        if (item.isDownloadable()) {
                                            if (!item.type.isLiveStream()) {
                                                radio.audioCacheService.startDownload(item.uri);
                                            }
                                        }
                                    }

                                    //  Mark playing or streaming items that are not the current track as stopped.

                                    else if ((cacheStatus == CacheItem.CacheState.PLAYING) ||
                                            (cacheStatus == CacheItem.CacheState.STREAMING)) {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // service's current track becomes STOPPED. For example,
                                        // after the service moves from row 1 to row 3, row 1 is
                                        // reset on the next pass.
                                        if (!isPlayingThisPlaylist || !isCurrent) {
                                            radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                //  Take care of the current playing item, using the service's status
                                // flags.

                                if (isPlayingThisPlaylist && isCurrent) {
                                    CacheItem.CacheState cacheStatus = null;
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            cacheStatus = CacheItem.CacheState.STREAMING;
                                        }
                                        else {
                                            cacheStatus = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                    else if (radio.audioService.isPaused()) {
                                        cacheStatus = CacheItem.CacheState.PAUSED;
                                    }
                                    if (cacheStatus != null) {
                                        radio.audioCacheService.setItemStatus(path, cacheStatus);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                    //  Without the audio service, only check the cached files.

                    else {
                        // Without the audio service only the file checks above run; no downloads
                        // start and no play states change.
                        for (int i = 0; (i < count) && !isCancelled(); ++i) {
                            AudioItem item = radio.playlist.getItem(i);
                            if (item != null) {

                                String path = item.uri;

                                if (radio.audioCacheService.isCached(path)) {
                                    CacheItem cacheItem = radio.audioCacheService.getItem(path);

                                    if (cacheItem.pinned) {
                                        boolean fileExists = false;

                                        fileExists = (radio.audioCacheService != null);
                                        if (fileExists && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                            else {
                                                fileExists = false;
                                            }
                                        }
                                        else {
                                            fileExists = false;
                                        }

                                        if (!fileExists) {
                                            radio.audioCacheService.setItemFlag(
                                                    path, false
                                            );
                                            changed = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;

                                        fileExists = (radio.audioCacheService != null);
                                        if (fileExists && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                            else {
                                                fileExists = false;
                                            }
                                        }
                                        else {
                                            fileExists = false;
                                        }

                                        if (fileExists) {
                                            radio.audioCacheService.setItemFlag(path, true);
                                        }
                                        else {
                                            radio.audioCacheService.setItemStatus(
                                                    path, CacheItem.CacheState.NONE
                                            );
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            // Rows are redrawn only if the pass changed something and was not cancelled.
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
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
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // Registered in onStart for the two SetRingtoneService results; both are received and
            // neither changes the screen.
            if ("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // Nothing to do once the ringtone is set.
            } else if ("com.ixlevan.usanewyork.SetRingtoneService.ERROR"
                    .equals(action)) {
                // Errors are not reported here.
            }
        }
    }

}
