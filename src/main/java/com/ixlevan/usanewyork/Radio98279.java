/*
 * Shows one radio station's track list and drives playback through a bound AudioService, so that
 * the list, the play, pause and stop buttons, the title and the elapsed time follow what the
 * service is doing. The playlist comes from Radio98279_PlaylistManager, which is started with
 * load, expand or save intents and answers with local broadcasts that PlaylistManagerReceiver
 * handles; a list that cannot be expanded is built directly from resource arrays instead. Whenever
 * the service already holds a playlist that isSameAs ours, the activity adopts the service's copy,
 * so the current index and the shuffle and repeat modes are one shared object. onStart binds the
 * audio and cache services and registers three receivers, and onStop saves the list, cancels the
 * cache sync, unbinds and unregisters in turn. Context menu actions cover track info dialogs,
 * ringtone setting behind permission prompts, sharing and cache downloads.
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
 * Listens for clicks on the player buttons and for the adapter's track click and context menu
 * callbacks, so the adapter never talks to the services itself. Almost all state lives in instance
 * fields that are rebuilt in onCreate and onStart and cleared in onStop, so a maintainer adding a
 * field should decide which of those hooks resets it.
 */
public class Radio98279 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    @Override
    protected void setContentView() {
        // The layout must provide R.id.recycler, because onCreate calls methods on the found
        // RecyclerView without a null check; the other views it holds are looked up lazily and
        // tolerated when missing.
        setContentView(R.layout.audio_main);
    }

    private static boolean enabledByDefault = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by every instance because it is static; isParentReachable passes it this activity and
     * the "material" key on each call, so it holds no per-activity state of its own.
     */
    private static NavigationHelper parentChecker = new NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        // The answer comes entirely from the shared helper; nothing in this activity feeds into
        // it.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from a string array resource on each call, so changing
        // the navigation parents means editing that resource, not this method.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Starts at -1, meaning not yet known; onCreate fills it from AppInfo only while it is still
     * -1. The station name derived from it is the fallback share text when no track text can be
     * built.
     */
    int stationId = -1;
    private Playlist playlist;

    /**
     * Together with pendingTrackIndex this remembers a ringtone request while a permission dialog
     * or the system settings screen is open. -1 in either field means nothing is pending, and
     * every path that finishes or abandons the request resets both.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index that the pending ringtone request applies to; read back in onActivityResult and
     * onRequestPermissionsResult after the user answers a prompt.
     */
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart; the initial STREAM value only stands
     * until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so quick repeated mode changes update a single
     * message instead of queueing a new toast for each.
     */
    private Toast toast = null;
    /**
     * Default text color until applyThemeColor runs; it is then replaced by the theme primary
     * color or the swatch text color.
     */
    private int textColor = -536870913;
    /**
     * Set only by onToolbarSwatchReady when a swatch color arrives, and then used as the
     * background of the control bar.
     */
    private int swatchColor; // Toolbar swatch primary color
    private int accentColor = -536870913;
    /**
     * Set when a bind is issued and cleared only in onStop, so onStart does not issue a second
     * bind while the first connection is still on its way.
     */
    private boolean bindRequested = false;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Reference taken from the service binder; it is kept even after a disconnect and cleared only
     * in onDestroy, so each use checks for null but not for being bound.
     */
    private AudioService audioService;
    /**
     * Guards unbindService in onStop so the cache connection is released only when it was actually
     * established.
     */
    private boolean cacheServiceBound = false;
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects, so no request outlives the connection it
     * belonged to.
     */
    private CacheHandle pendingServiceRequest;
    /**
     * These three flags decide which ringtone, notification and alarm items appear in a track's
     * context menu; with all three false none of those items are added, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the per-track share item in the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned as an
     * action, or removed.
     */
    private boolean shareVisible = true;
    /**
     * Each receiver field doubles as a flag: non-null means registered. onStart registers only
     * when the field is null and onStop unregisters and nulls it, so a start and stop pair always
     * registers once and unregisters once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The sync task started after each cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Flips on every blink tick; when true the next tick shows the elapsed time, otherwise it
     * hides it.
     */
    private boolean controlsBlinkOn = false;
    /**
     * Created on the main thread, so runnables posted to it, such as the track info dialog
     * updates, run on the UI thread even when posted from a background callback.
     */
    private final Handler handler = new Handler();
    /**
     * Toggles the elapsed time label on each tick, so a paused track shows a flashing time. It is
     * started when the service reports Paused and stopped, with the label forced visible, on
     * Preparing, Playing and Stopped. Until timeCurrentView has been looked up the tick does
     * nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (controlsBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                controlsBlinkOn = !controlsBlinkOn;
            }
        }
    });
    /**
     * Both are created in onCreate; layoutManager is what saveListState and restoreListScroll use
     * to remember the scroll position across visits.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Captured from the default display at the end of onCreate; -1 means no display was available.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only for a fresh launch that did not come from a notification; cleared once an autoplay
     * decision has been made.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks to retain state for a configuration change and cleared again at
     * the next onPause.
     */
    private boolean configRetained;
    /**
     * Whether the track list can be expanded by the playlist manager; decides whether a refresh
     * action exists, whether onRestart reloads and whether onStop saves. It is kept in the
     * instance state bundle.
     */
    private boolean playlistExpandable;

    /**
     * Connection for the AudioService; its onServiceConnected reconciles our playlist with the one
     * the service already holds and then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast on the assumption that AudioService returns a ServiceBinder; the
            // referenced service may come back null, which is why every following use checks
            // audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // When the service connects, update our display of the playback progress
            updatePlaybackUi();

            // If the service is paused, cause the elapsed time to flash
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // A service that is already paused when we connect gets the same flashing time
                // label as one that pauses while we watch.
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Determine if the service has the same playlist what we're currently showing
            if (playlist != null && audioService != null) {
                // A null or empty service playlist means the service is free, so ours is handed
                // over; otherwise ours is replaced only when the track sets match.
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    // The service's playlist matches ours, so use the service's copy
                    if (playlist.isSameAs(playlist2)) {
                        // Adopting the service's object shares its current index, playback state
                        // and modes with the list, so the adapter highlights the track the service
                        // is really on.
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist2);
                    }
                } else {
                    // The service doesn't have a playlist at all
                    // Give it the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Autoplay flags are consumed here or in refreshPlaylistAdapter, whichever first
                // runs with both a playlist and a service. Both paths clear the flags, so a launch
                // starts a track at most once. Both paths play only when the service is stopped
                // or paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // If we don't have a current track selected, autoplay track 0
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its old reference, and bindRequested
        // stays set until onStop.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the AudioCacheService. On connect it switches the service to the shared cache
     * file, folds in this activity's own cache file, and only then starts a CacheSyncTask, so the
     * sync sees the merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98279_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields through owner, so owner must be set before
            // execute.
            cacheTask.owner = Radio98279.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // The cache task is not cancelled here; it keeps running until onStop cancels it or it
            // finishes.
            cacheServiceBound = false;
            pendingServiceRequest = null;
        }
    };

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when isPlaying is true
     * and the service holds our playlist, so a service playing another station's list still shows
     * play here. Each button is looked up on first use and skipped when the layout lacks it.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingOurPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingOurPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingOurPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The track info strings are filled by showTrackInfo or by the lookup error paths, read by
     * onPrepareDialog to fill the dialog, and saved in the instance state so a recreated activity
     * can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Whether the refresh menu item is kept; set from playlistExpandable in onCreate and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept, otherwise null; the
     * animation helpers skip it when null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last title shown, recorded even when the title view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a stopped track's title
     * should be blanked.
     */
    private String statusText;

    /**
     * Records the text in statusText before looking up the view, so the value survives recreation
     * even when the layout has no title view.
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

    /**
     * Looks up the elapsed time view on first use; the same view is what the blinker toggles.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows the service position and reposts itself every 1000 ms while the service is playing, so
     * it stops by itself once playback stops or pauses. A position of -1 means none is known and
     * is shown as 0:00. The seek bar branch reschedules on the seek bar, the other branch on the
     * time view.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeText = TimeFormatter.format(progress);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(progress);
                        String timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String timeText = TimeFormatter.format(progress);
                        setTimeText(timeText);
                    } else {
                        String timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track from its title, then album, artist and year in that order,
     * each only when non-empty. Example: title Song, empty album, artist Band, year 1999 gives
     * "Song (Band, 1999)"; a track that isUrl then gets a space and its uri appended. A track
     * without a title falls back to its uri alone, and a null track leaves the name empty before
     * it is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem track) {
        String trackName = "";
        if (track != null) {
            if (null != track.title && track.title.length() > 0) {
                String albumString = track.album;
                String artistString = track.artist;
                String yearString = track.year;
                boolean hasAlbum = null != albumString && albumString.length() > 0;
                boolean hasArtist = null != artistString && artistString.length() > 0;
                boolean hasYear = null != yearString && yearString.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackName = track.title + " (";
                    if (hasAlbum) {
                        trackName += albumString;
                        if (hasArtist) {
                            trackName += ", " + artistString;
                        }
                        if (hasYear) {
                            trackName += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        trackName += artistString;
                        if (hasYear) {
                            trackName += ", " + yearString;
                        }
                    } else if (hasYear) {
                        trackName += yearString;
                    }
                    trackName += ")";
                } else
                    trackName = track.title;
                if (track.isUrl()) {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += track.uri;
                }
            } else if (null != track.uri && track.uri.length() > 0) {
                trackName = track.uri;
            }
        }
        String message = getString(R.string.listening_to, trackName);
        return message;
    }

    /**
     * setPlaylistMode writes PLAYLIST_MODE and setRepeatMode writes REPEAT_MODE into this file.
     */
    private SharedPreferences getPlayerPreferences() {
        // This named file holds the player modes. List position is kept separately through
        // getPreferences.
        return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True while the track info dialog is showing; cleared by its OK button and cancel. Saved
     * across recreation, and in onCreate it forces the saved playlist to be reloaded with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text; captured in onSaveInstanceState and reapplied when the
     * dialog is prepared, reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist, which after adoption
     * can be the same object, then persists the mode name with a synchronous commit. A null or
     * empty message suppresses the toast, which is how the menu items stay silent while the
     * shuffle button announces the change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
        }
        // Persist the setting
        SharedPreferences prefs = getPlayerPreferences();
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
     * Empty or null text is ignored, so callers may pass a message without checking it first.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Passing -1 means use the toolbar theme's primary color; when no toolbar theme resolves,
     * textColor keeps its previous value. The accent color falls back to textColor unless the
     * theme supplies one. The play, pause and stop icons are tinted with SRC_IN, which keeps each
     * icon's shape and replaces its color, and both text views get the same color.
     */
    private void applyThemeColor(int toolbarColor) {
        // Apply our color scheme
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = toolbarColor;
            }
        } else {
            textColor = toolbarColor;
        }
        accentColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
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

    /**
     * The playlist travels through the manager's static setter, not through the intent; only the
     * file name goes in the extras, so the setter must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98279.PlaylistManager.action.SAVE", null, this, Radio98279_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98279_playlist.json");
        Radio98279_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The answer is handled in PlaylistManagerReceiver: PLAYLIST_LOADED adopts the manager's
     * current playlist, PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager to load the saved playlist,
        // accepting it only if it is not older than maxAgeMillisecs.
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98279.PlaylistManager.action.LOAD", null, this, Radio98279_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98279_playlist.json");
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds an empty template playlist that carries the folder, the current shuffle mode, repeat
     * OFF and the class name as id, and stores it as the manager's current playlist before the
     * service starts. The intent passes the resource array ids for files, titles, descriptions and
     * types, and asks for the result to be saved. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        // starts a service to expand the track file list and
        // produce a new playlist.
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98279_PlaylistManager.class);
        Playlist.PlaylistExpander be = new Playlist.PlaylistExpander(this);
        be.folder = "Radio98279/radio_playlist_9";
        be.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle mode is carried over from the current playlist or the service, so a refresh
        // keeps the user's shuffle choice, while repeat always starts as OFF.
        be.shuffleMode = getPlaylistShuffleMode();
        be.repeatMode = Playlist.RepeatMode.OFF;
        be.id = getClass().getName();
        Radio98279_PlaylistManager.setCurrentPlaylist(be.build());
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98279_track_files);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98279_track_titles);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98279_track_descriptions);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98279_track_types);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98279_playlist.json");
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter; later calls hand the new playlist to the existing
     * adapter so the list is rebuilt in place. The saved scroll position is then restored, and any
     * pending autoplay is consumed here when a playlist and a bound service are both present, with
     * the same rules as in onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        // Only if a RecyclerView has been attached to the layout do we have
        // something to do here
        if (recyclerView != null) {
            // Here's where we attach a RecyclerView.Adapter to the RecyclerView
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98279);
                recyclerView.setAdapter(adapter);
            } else {
                // Assigning the new playlist to the existing adapter will
                // cause it to generate the view items again
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    PlaylistAdapter padapter = (PlaylistAdapter) adapter;
                    padapter.setPlaylist(playlist);
                }
            }

            // Restoring after the adapter has its data, so the saved index refers to a row that
            // now exists.
            restoreListScroll();

            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        // If we don't have a current track selected or the
                        // current track is not the one indicated, autoplay
                        // the track specified in the intent
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // If we don't have a current track selected or the
                    // current track is not the one indicated, autoplay track 0
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Calling this again after the item exists expands the action view directly and clears the
     * deferred flag.
     */
    private void startRefreshAnimation() {
        // Animate the refresh item once it exists; until then remember
        // to start the animation later, in onCreateOptionsMenu.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * The deferred flag is cleared even when the item does not exist, so a stopped refresh is not
     * started later by onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The mode is taken from our playlist first, then from the service, and SEQUENTIAL is used
     * only when neither exists. Example: before any playlist has loaded but with the service
     * bound, the service's shuffle mode wins.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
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
     * Uses this activity's own preferences; with nothing saved the index is 0 and the list scrolls
     * to the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);  // MODE_PRIVATE;
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row; -1 means no row is fully visible and is saved as 0. The
     * playlist's playback state name and current index are stored too. Nothing is saved before
     * layoutManager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);  // MODE_PRIVATE;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
     * or stopped; callers combine it with isPlaying when they need actual playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * On API 23 and later changing system settings needs a separate user grant; earlier versions
     * grant it with the install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then asks the user to open the system page that grants write settings
     * access for this package. The page is started with request code 50 so onActivityResult can
     * resume the request; declining or cancelling the dialog drops it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener  listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Request code 50 is the write settings page. With access granted and a complete pending
     * request, the flow continues into setRingtoneWithPermission, which may still ask for storage
     * permission; without access the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone being available; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Takes RingtoneManager type constants, not the 1 to 3 menu codes, and throws
     * IllegalArgumentException for anything else.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-null item,
     * not a live stream, and a phone for the ringtone type. Only when all pass does
     * SetRingtoneService receive the item, the playlist folder and the type; each failure shows
     * its own toast instead.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE",  ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Request types 1, 2 and 3 stand for ringtone, notification and alarm sound
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it
                // if the user agrees.
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener  listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending type as the request code, because this
                                // listener runs later, after the dialog answer.
                                ActivityCompat.requestPermissions(Radio98279.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            // Returns while a permission answer is outstanding, leaving the pending fields for the
            // result callback to use.
            return;
        }
        switch (ringtoneType) {
            case 1:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm and use the stored track
     * index. An empty result array means the request was cancelled and nothing is started. Any
     * other code goes to the superclass, and the pending fields are cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Moves our playlist's current index before anything else, so the list reflects the choice
     * even when no service is available to play it. The item is taken from the adapter, so the
     * RecyclerView must already have an adapter and a valid row at the index. The service then
     * gets our playlist and a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view is what makes updatePlaybackUi read the new
            // now-playing text, since it only sets the title while this view is null.
            trackTitleView = null;
            // If the connection has dropped, binding again lets onServiceConnected refresh the
            // display; otherwise the display is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service holds our playlist. The title is refreshed only while
     * trackTitleView is null, a state created by playTrack and onStop. The elapsed time shows the
     * service position or 0:00 when it is -1 or no track is current, a progress tick is scheduled
     * while playing, and the play and pause buttons are updated last.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Set the title text
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String titleText = audioService.getNowPlayingText();
                    setTrackTitle(titleText);
                }

                int progress = audioService.getPosition();
                if (progress != -1) {
                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                } else {
                    String timeText = "0:00";
                    setTimeText(timeText);
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                String timeText = "0:00";
                setTimeText(timeText);
            }

            // Adjust the play/pause/stop button states
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Background pass that makes the cache records match the files on disk and the service's
     * state, returning a Boolean that says whether any record changed. All activity state is read
     * through owner, so owner must be set before execute. A cancelled task stops visiting tracks
     * and its result does not refresh the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio98279 owner;

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground; the adapter is redrawn only when a
            // record changed and the task was not cancelled.
            Boolean dirty = ((Boolean) result).booleanValue();

            // Update the UI if anything has changed
            if (!isCancelled() && dirty && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a bound audio service each track gets three steps: the disk check, starting
            // queued downloads or stopping stale playing records, and mirroring the service state
            // onto the current track. Without the service only the disk check runs.
            boolean dirty = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean networkIsOnline = ConnectivityUtils.isOnline();
                if (owner.audioService != null) {
                    // When the service plays another playlist, no track here is treated as current
                    // and no record is mirrored from the service.
                    boolean playingOurPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (playingOurPlaylist) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (!isCancelled()) {
                            AudioItem track = owner.playlist.getItem(i);
                            if (track != null) {
                                String trackUri = track.uri;
                                boolean isCurrentTrack = track.isSameAs(currentTrack);
                                // Only tracks that already have a cache record are checked against
                                // the disk.
                                if (owner.audioCacheService.isCached(trackUri)) {
                                    CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
                                    // A pinned record whose file is gone is unpinned. A downloaded
                                    // but unpinned record is pinned when its file exists and reset
                                    // to NONE when it does not; that branch always marks the list
                                    // as changed.
                                    if (cacheItem.pinned) {
                                        boolean isCachedForOffline = false;
                                        // A file counts as kept offline only when
                                        // the cached file exists on disk.
                                        if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            if (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                isCachedForOffline = true;
                                            }
                                        }
                                        if (!isCachedForOffline) {
                                            // The offline copy is missing
                                            owner.audioCacheService.setItemFlag(trackUri, false);
                                            dirty = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedForOffline = false;
                                        if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            if (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                isCachedForOffline = true;
                                            }
                                        }
                                        if (isCachedForOffline) {
                                            owner.audioCacheService.setItemFlag(trackUri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                    // This reads the state taken before the updates above, so a
                                    // record just reset to NONE is still judged by its old state
                                    // in this pass.
                                    CacheItem.CacheState cacheStatus = cacheItem.state;
                                    // Queued downloads start only when online, and only for cacheable
                                    // tracks that are not live streams.
                                    if (networkIsOnline && cacheStatus == CacheItem.CacheState.QUEUED) {
                                        // item is queued for download
                                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                                            owner.audioCacheService.startDownload(track.uri);
                                        }
                                    } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                        // A record left PLAYING or STREAMING for a track the
                                        // service is not on is set to STOPPED. Example: the
                                        // service moved from track 3 to track 4, so track 3's
                                        // stale PLAYING record becomes STOPPED.
                                        if (!playingOurPlaylist || !isCurrentTrack) {
                                            // item is playing or streaming, but
                                            // it does not match the track being
                                            // played by the audio service
                                            owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                            dirty = true;
                                        }
                                    }
                                }
                                // The current track's record copies the service state: STREAMING
                                // or PLAYING while it plays, PAUSED while paused. A stopped
                                // service leaves the record as it was.
                                if (playingOurPlaylist && isCurrentTrack) {
                                    // update the item's status to the
                                    // status of the audio service's track
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        }
                                        dirty = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The service is not bound to the activity
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (!isCancelled()) {
                            AudioItem track = owner.playlist.getItem(i);
                            if (track != null) {
                                String trackUri = track.uri;
                                if (owner.audioCacheService.isCached(trackUri)) {
                                    CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
                                    if (cacheItem.pinned) {
                                        boolean isCachedForOffline = false;
                                        if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            if (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                isCachedForOffline = true;
                                            }
                                        }
                                        if (!isCachedForOffline) {
                                            // The offline copy is missing
                                            owner.audioCacheService.setItemFlag(trackUri, false);
                                            dirty = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedForOffline = false;
                                        if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            if (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                isCachedForOffline = true;
                                            }
                                        }
                                        if (isCachedForOffline) {
                                            owner.audioCacheService.setItemFlag(trackUri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            return Boolean.valueOf(dirty);
        }
    }

    // onCreateDialog() ids
    static final int DIALOG_STREAM_INFO = 2;
    /**
     * DIALOG_PROGRESS_TRACK_INFO is the spinner whose preparation starts the lookup;
     * DIALOG_STREAM_INFO shows the result.
     */
    static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll position from it.
     */
    private View trackInfoView;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; saved across recreation so the spinner can restart the
     * lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * May be called from a lookup callback, so it clears the task references at once but posts all
     * view work to the UI thread handler. The posted step removes the spinner, builds the title
     * and the station status text, leaves artist, album and year empty so their sections hide, and
     * shows the info dialog.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            final AudioItem track = item;
            final TrackInfo2 trackInfo = info;
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(Radio98279.DIALOG_PROGRESS_TRACK_INFO);
                    String trackStatus = "";
                    // The info is compared to TrackInfo2.empty() by reference; when it counts as
                    // empty only the track title is shown and the status text stays empty.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = track.title;
                    } else {
                        String newline = System.getProperty("line.separator");

                        // The song title from the stream is put two line breaks below the track
                        // title. Example: a track titled Station with song Tune gives Station, a
                        // blank line, then Tune.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        String onlineStatus = trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        // Five lines, one per status value, joined with the platform line
                        // separator.
                        trackStatus = onlineStatus + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
                    }
                    trackInfoShoutcast = trackStatus;

                    // Artist, album
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio98279.DIALOG_STREAM_INFO);

                    if (!isNewHtml(track.uri)) {
                        return;
                    }
                }
            });
        }
    }

    /**
     * Volatile because lookup callbacks may run on other threads; kept across recreation in the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * A null id never counts as new, and neither does one equal to lastBadHtml; for live streams
     * this decides whether the network lookup is skipped.
     */
    private boolean isNewHtml(String id) {
        return id != null && !id.equals(lastBadHtml);
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown together when the
     * matching string is non-empty and all hidden otherwise; an empty title shows the
     * track_has_no_title text. For the progress dialog this is where the lookup starts, picked by
     * the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_STREAM_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section uses the same three-view pattern, so adding a section means one
                    // more id triple and one more saved string.
                    View heading;
                    View line;

                    line = (View) trackInfoView.findViewById(R.id.artist_heading);
                    heading = (View) trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    line = (View) trackInfoView.findViewById(R.id.album_heading);
                    heading = (View) trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    line = (View) trackInfoView.findViewById(R.id.year_heading);
                    heading = (View) trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    line = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    line = (View) trackInfoView.findViewById(R.id.description_heading);
                    heading = (View) trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll position is applied through post, after the new
                            // text has been laid out, so scrollTo has content to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                }
                break;
            case DIALOG_PROGRESS_TRACK_INFO:
                // Without a pending item the spinner is removed through the handler, after this
                // prepare call has returned, so a spinner restored with no item to fetch goes
                // away.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams are queried for stream status unless their uri matches
                    // lastBadHtml, in which case the dialog opens with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, TrackInfo2.empty());
                        } else {
                            // Save the current track for being able to respond to onCancel()
                            pendingTrackInfoItem = item;
                            StreamInfoListener  taskResultListener = new StreamInfoListener() {
                                public void onTrackInfo(TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }

                                // On failure the dialog still opens with the item's own title and
                                // description and no stream section.
                                public void onError(String url, int code) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(Radio98279.DIALOG_PROGRESS_TRACK_INFO);
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                                // Artist, album
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";

                                                trackInfoDescription = item.description;

                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(Radio98279.DIALOG_STREAM_INFO);
                                            }
                                        });
                                    }
                                }
                            };
                            // The task is stored before it runs so cancelling the spinner can
                            // cancel it.
                            trackInfoTask = new StreamInfoTask(taskResultListener);
                            trackInfoTask.execute(item.uri);
                        }
                    } else {
                        // Save the current track for being able to respond to onCancel()
                        pendingTrackInfoItem = item;
                        // For files and other non-stream items the lookup result is not shown;
                        // only a failure changes how the dialog is built.
                        TrackInfoCallback  taskResultListener = new TrackInfoCallback() {
                            public void onTrackInfoLoaded(TrackInfo result) {
                                // A file has no stream data: the dialog shows its title and
                                // description.
                                showTrackInfo(item, TrackInfo2.empty());
                            }

                            public void onTrackInfoError() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(Radio98279.DIALOG_PROGRESS_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            // Artist, album
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";

                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_STREAM_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Non-asset items are looked up by URL. Assets are opened from the APK and
                        // passed to AssetInfoTask as a file descriptor.
                        if (!item.isAsset()) {
                            trackInfoTask = new UrlInfoTask(taskResultListener);
                            trackInfoTask.execute(item.uri);
                        } else {
                            AssetInfoTask task = new AssetInfoTask(taskResultListener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // The asset path is the playlist folder, or the built-in folder
                                // when no playlist exists, joined to the item uri. Example: folder
                                // Radio98279/radio_playlist_9 and uri a.mp3 open
                                // Radio98279/radio_playlist_9/a.mp3; an empty folder leaves the
                                // uri alone.
                                String audioFolder = playlist != null ? playlist.folder : "Radio98279/radio_playlist_9";
                                if (audioFolder != null && !"".equals(audioFolder))
                                    path = audioFolder + "/" + path;
                                AssetFileDescriptor file = getAssets().openFd(path);
                                task.execute(file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            // Artist, album
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";

                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_STREAM_INFO);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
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
     * Managed dialogs are created once per id and reused until removeDialog; this is why the
     * progress dialog is always removed, never just dismissed, so each lookup gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_STREAM_INFO:
            {
                // The dialog view is kept in a field because onPrepareDialog fills it on every
                // show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                )
                        .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            case DIALOG_PROGRESS_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and drops the pending item, so
                // a late result is not shown; with no task running the dialog just closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One listener serves both buttons and tells them apart by the which argument it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Negative indexes are ignored, so a row without a position does not start playback.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String name = getAnalyticsEventName();
        String value = getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected decodes: 6 is track info, 1 to 3 ringtone, notification and alarm, 4
     * share. A null item still gets the enabled actions under a generic header, and the ringtone
     * item also needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneAvailable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * An item id of -1 carries no track and goes to the superclass. Every handled group returns
     * true, even when its checks fail and nothing happens. Groups 1 to 3 first make sure settings
     * can be written, then go on to the storage permission step; group 6 falls through to the
     * final return when no item exists.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            pendingTrackInfoItem = item2;
                            // Showing the spinner runs onPrepareDialog, which starts the lookup
                            // for the item stored just above.
                            showDialog(Radio98279.DIALOG_PROGRESS_TRACK_INFO);
                            return true;
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String trackInfoText = buildListeningText(item2);
                                // When no listening text can be built, the station name from
                                // stationId is shared instead.
                                if (trackInfoText.length() == 0) {
                                    trackInfoText = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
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
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Live streams and tracks that cannot be downloaded are skipped.
                            // Without a bound cache service the download is requested by intent
                            // with AUTOPLAY false; with one, it is started directly.
                            if (!item2.isDownloadable() || item2.type.isLiveStream()) {
                                intent = null;
                            } else if (audioCacheService == null) {
                                intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.startDownload(item2.uri);
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    return true;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    return true;
                case 14:
                {
                    playTrack(index);
                    String name = getAnalyticsEventName();
                    String value = getActivityTitleForAnalytics();
                }
                return true;
                case 15:
                {
                    playTrack(index);
                    String name = getAnalyticsEventName();
                    String value = getActivityTitleForAnalytics();
                }
                return true;
                // Pause and stop act only when the service holds this playlist and the index is
                // its current track, so an item for another row does nothing.
                case 16:
                    // Only acts on the current track
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(index);
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    // Only acts on the current track
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(index);
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Resets the cached size of the track to 0 and redraws the list; when the track is
                // the one playing from this playlist, playback is stopped first.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(index);
                        boolean needRefresh = false;
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletion goes to the bound cache service directly, or through a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                audioCacheService.deleteFromCache(item2.uri);
                            }
                        } else {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item2.uri);
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    return true;
                // Downloads a track and plays it afterwards. The follow-up PLAY request is wrapped
                // in a PendingIntent with a fresh request code from IdGenerator, because
                // PendingIntents that differ only in extras are treated as the same one. A second
                // PendingIntent carries the playlist manager's load intent for the same file. The
                // bound cache service gets the PendingIntent directly; otherwise a DOWNLOAD intent
                // carries it with AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist trackPlaylist = playlist;
                            int trackIndex = index;
                            String trackTitle = item2.title;
                            Intent serviceIntent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                            if (trackPlaylist != null) {
                                serviceIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            serviceIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX", Radio98279_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                serviceIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", trackTitle);
                            Intent loadIntent = Radio98279_PlaylistManager.createLoadIntent(this, "Radio98279_playlist.json");
                            serviceIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                String name = getAnalyticsEventName();
                                String value = getActivityTitleForAnalytics();
                            } else {
                                String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Play hands our playlist to the service and plays its current index, or 0 without a playlist.
     * Pause and stop go to the service as intents. Previous and next go through the service when
     * it holds our playlist, and otherwise only move our own list's cursor and redraw. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, with a missing mode treated as OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String name = getAnalyticsEventName();
                    String value = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // This playlist is not the one being played, so
                    // step back in the playlist itself.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // This playlist is not the one being played, so
                    // advance the playlist itself.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs in order: control views, the list, the station id, state restored from the bundle, the
     * autoplay flags from the intent, then the playlist. When the manager is idle, an expandable
     * list is loaded from the saved file and anything else is built from resources on the spot.
     * When the manager is busy, the result arrives later as a broadcast. Volume keys, the ad, the
     * display rotation and the theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98279_activity_title);

        // Attach ourselves to the audio player widget
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking the stub's.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize the player controls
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
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Set the layout manager (required)
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppInfo.getStationId(this);

        // Restore the track info state saved by a previous instance.
        AudioItem previousItem = null;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The restored item is both the pending lookup and a marker that a lookup was under
            // way, which later forces a fresh playlist load.
            pendingTrackInfoItem = previousItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from a notification plays automatically; a
        // recreated activity or a tap on the notification leaves playback as it is.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Use the playlist saved for this specific activity
        if (!Radio98279_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio98279_track_types, R.array.Radio98279_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless
                // track info is being shown or retrieved.
                long listMaxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || null != previousItem) {
                    listMaxAge = 0;
                }
                loadPlaylist(listMaxAge);
            } else {
                // No expandable list, create the playlist as simply
                // as possible.
                Playlist.PlaylistExpander be = new Playlist.PlaylistExpander(this);
                be.folder = "Radio98279/radio_playlist_9";
                Playlist.PlaylistExpander loaded = be.withResources(this, R.array.Radio98279_track_files, R.array.Radio98279_track_titles, R.array.Radio98279_track_descriptions, R.array.Radio98279_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // The directly built playlist is shown at once; autoplay here only happens if the
                // service is already bound.
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags; a recreated activity keeps the ones
                // restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio98279_track_types, R.array.Radio98279_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio98279_PlaylistManager.isExpanding(this)) {
                // The track list is currently being reloaded, update
                // progress
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Radio98279.this, layout);

        WindowManager wMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wMan.getDefaultDisplay();
        if (defaultDisplay != null) {
            initialRotation = defaultDisplay.getRotation();
        }

        // -1 selects the toolbar theme color; a swatch color may replace it later in
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98279_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Always returns radio_event.
     */
    private static String getAnalyticsEventName() {
        String activity = "Radio";
        String activityString = activity.toLowerCase();
        return activityString + "_event";
    }

    /**
     * Cancels any track info lookup and drops the pending item so nothing is shown for this
     * instance, then releases the service reference before the superclass runs.
     */
    @Override
    public void onDestroy() {
        // Cancel any outstanding background task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is pinned to the toolbar when shareVisible is set, and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and an animation that was requested
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the service's now-playing text, skipped when it equals no_track, with the
     * current item's URL added when it is one. Without a current service track it uses our
     * playlist's current item, and with nothing else the station name. Shuffle items also pass to
     * the superclass, and repeat items are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                String trackInfoText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Track title
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        trackInfoText = getString(R.string.listening_to, trackName);
                    // Track URI, if it's a URL
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUrl()) {
                        if (trackInfoText.length() > 0)
                            trackInfoText += " ";
                        trackInfoText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    trackInfoText = buildListeningText(item2);
                }
                if (trackInfoText.length() == 0) {
                    trackInfoText = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                startActivity(intent);
                return true;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                return true;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.refresh:
                // This should only execute if the refresh button is enabled
                saveListState();
                expandPlaylist();
                String name = getAnalyticsEventName();
                String value = getActivityTitleForAnalytics();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the mode on the service, then on our playlist, then persists its name; as with shuffle,
     * a null or empty message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        // Persist the setting
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing here
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Always call the superclass so it can restore the view
        super.onRestoreInstanceState(state);
    }

    /**
     * For an expandable list, refreshes the ad and then rebuilds the list based on the manager's
     * status: EXPANDED expands again, SAVED loads the saved file if it is at most one day old, and
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        // Always call the superclass when overriding
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio98279_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long days = 24 * 60 * 60 * 1000;
                loadPlaylist(days);
            }
        }
    }

    @Override
    public void onResume() {
        // Always call the superclass when overriding
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so returning to the screen or refreshing
        // brings the list back to the same row.
        saveListState();

        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is going away for a configuration change; onPause clears it
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the track info strings, the dialog flags and the status text
     * under the keys onCreate reads back. The dialog's scroll position is read from its ScrollView
     * only while the dialog is showing; otherwise the stored value is left as it was.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the pending track info item so it's available afterwards
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Radio98279.this, layout);
    }

    /**
     * A primary color of -1 means no swatch, and the control bar background is left unchanged. The
     * text color is passed on even when it is -1, which applyThemeColor treats as use the theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTextColor) {
        if (swatchPrimaryColor != -1) {
            this.swatchColor = swatchPrimaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(swatchTextColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so changes made elsewhere apply when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service so we can update our display
        if (!serviceBound && !bindRequested) {
            // Set flag so we don't start service more than once while waiting
            // for connection to be established with service class
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, matching onStop, which
        // unregisters and nulls it.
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
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update the UI in case the service is already playing
        updatePlaybackUi();

    }

    /**
     * Saves the playlist if it is expandable and the manager is not already saving or expanding,
     * then cancels the cache sync, unbinds both services and unregisters all three receivers.
     * Forgetting the title view makes the next updatePlaybackUi re-read the now-playing text, and
     * the refresh animation is stopped so it is not resumed later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio98279_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // Hands a newly loaded playlist to the audio service, carrying over
    // the current track and the player state when the playlists match.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Request the current playlist from the service
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.ensureInitialized();
                if (!activePlaylist.isEqualTo(playlist)) {
                    // Only swap in this new playlist if the playlists
                    // contain the same track files
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Look for the current track in the new playlist
                    int itemIndex = activePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.isSameTrack(activePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            itemIndex = newPlaylist.indexOf(audioItem);
                            if (itemIndex == -1)
                                itemIndex = newPlaylist.indexOf(audioItem.uri);
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex))
                        newPlaylist.setCurrentIndex(itemIndex);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Assign our new play list to the service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives state, position, now-playing, track and error broadcasts from the audio service and
     * updates the title, time, seek bar and buttons. Broadcasts are ignored unless the service
     * holds our playlist, which also covers the case where the service is not yet connected.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This receiver gets all state changes from the AudioService,
            // even if it is playing a different playlist than the one we are
            // currently using. So, we ignore states that don't relate to us.
            // Likewise, we ignore states if the audioService is not set.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws for any other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Preparing and Playing stop the blinker and force the time label visible;
                    // Paused starts it. Preparing and Stopped also reset the seek bar and the time
                    // to 0:00.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // adjust the play/pause button states
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setTimeText(timeText);
                    }
                    break;
                    case Playing: {
                        updatePlaybackUi();

                        // adjust the play/pause button states
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio98279.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setTimeText(timeText);

                        // adjust the play/pause button states
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked when playback stops unless it already shows the
                        // no_track text or was never set.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            // clear the track title when playback stops
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is shown as 0, that is 0:00.
                    int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
            } else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. A non-empty text arriving
                // while the service is stopped is blanked, unless the title currently shows
                // no_track. Example: after a stop the title stays empty instead of showing the
                // last track again.
                String nowPlaying = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list becomes our playlist with repeat
     * reset to OFF and the current shuffle mode kept, is passed to the service, refreshes the list
     * and may trigger autoplay; a loaded list is also saved again. A list that could not be loaded
     * is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before our playlist is replaced: true when the service is bound and
                // holds no playlist or one that isSameAs our old one, in which case the new list
                // is handed to the service again after the reconciliation.
                boolean playbackWasStopped = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                Playlist playlist2 = Radio98279_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    boolean resumePlaya = playbackWasStopped;
                    if (resumePlaya) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI in case we're waiting for a
                    // playlist. If we were in a waiting state,
                    // we need to trigger the state change we
                    // were waiting for.
                    updatePlaybackUi();

                    // Check if the player is playing and in a paused state. If so, start the blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We don't have a valid saved playlist, so expand the playlist.
                expandPlaylist();
            } else if ("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playbackWasStopped = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                Playlist playlist2 = Radio98279_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);
                    // Always refresh the adapter so we see the current list of media files
                    refreshPlaylistAdapter();
                    boolean resumePlaya = playbackWasStopped;
                    if (resumePlaya) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops even when the manager supplied no playlist, so the
                // spinner does not run on forever.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanewyork.Radio98279.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect, and it ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
