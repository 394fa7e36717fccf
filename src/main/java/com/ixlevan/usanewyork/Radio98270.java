/*
 * Shows a radio playlist, plays it through a bound AudioService, and keeps a bound
 * AudioCacheService's entries in step with the list. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by a separate playlist manager
 * service, which replies through local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds both services and registers the receivers, and onStop undoes all of it, so most UI updates
 * wait until playerConnection or a broadcast supplies the service. Context-menu actions encode the
 * action in the group id and the row in the item id. Ringtone actions pass through write-settings
 * and storage-permission steps, and track info runs a background lookup behind managed dialog 3
 * before showing dialog 2.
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
 * Acts as the listener for its own control buttons, for row taps and for row context menus;
 * refreshPlaylistAdapter passes this activity three times to PlaylistAdapter to fill those roles.
 */
public class Radio98270 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; in this class it only answers isParentReachable.
     */
    private static NavigationHelper themeHelper = new NavigationHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate looks up the station id; the share actions also pass it to
     * AppInfo.getStationName for their fallback text.
     */
    int stationIndex = -1;
    /**
     * Scroll offset of the track-info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays: showTrackInfo fills them, onPrepareDialog
     * renders them, and onSaveInstanceState and onCreate carry them across recreation. A null or
     * empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way, set when the context menu asks for track info and
     * cleared once a result is shown or the lookup is cancelled. It is saved as
     * "GettingTrackInfo", so a recreated activity still knows that a lookup was pending.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * URL that isNewTrackUrl compares against; a live stream whose URI equals it gets its info
     * dialog without a network lookup. Being volatile, a write made on another thread is visible
     * to the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 should be on screen; its OK and cancel handlers clear it, and onCreate
     * restores it.
     */
    boolean showingTrackInfo;
    /**
     * Pending system-sound request: the type is 1, 2 or 3 for ringtone, notification or alarm, and
     * the position is the list row. -1 in both means nothing is pending, and each end of the
     * permission flow resets both.
     */
    private int ringtoneType = -1;
    private int ringtonePosition = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast that showToast reuses, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and the title and time text. It starts as white with 0xDF alpha
     * until applyThemeColors replaces it from the toolbar theme or from a supplied color.
     */
    private int primaryTextColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;
    /**
     * The three sound flags gate both the context-menu entries and their handling in
     * onContextItemSelected; all start false, and while false their entries are not added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled governs the share entry in the row menu; shareMenuVisible governs the share
     * action in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking elapsed-time view while paused; each BlinkTimer tick flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * True when the track list must come from the playlist manager rather than directly from
     * resources; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh action should show progress once onCreateOptionsMenu has created
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first sees both a playlist and a service uses
     * it and clears it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the instance is retained across a configuration change; onPause clears it again.
     */
    private boolean configRetained;
    /**
     * Null until the options menu is built, and stays null when that menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheConnection and null before the first bind. Several context actions start
     * AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Playlist playlist;
    /**
     * Row to play on launch, from the "AutoPlayTrack" intent extra, with -1 meaning none. It is
     * reset after the first attempt whether or not playback started.
     */
    private int autoPlayTrack = -1;
    private CacheHandle pendingCacheHolder;
    /**
     * Looked up lazily and dropped in onStop; position updates leave the seek bar alone while this
     * is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily, and nulling it is also a signal: updatePlaybackUi fetches the now-playing
     * title from the service only while this is null, so playTrackAt and onStop clear it to force
     * a new title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    /**
     * serviceBinding prevents a second bindService while one is in flight; onStop clears it
     * together with serviceBound.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Created along with the activity, so it posts to the main thread; showTrackInfo uses it to
     * move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Last text put into the title view. It is saved across recreation and compared against the
     * no_track string when playback stops.
     */
    private String statusText;

    /**
     * Storage counts as usable only when the state equals MEDIA_MOUNTED, so a read-only mount
     * fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lower-cases the fixed label and appends "_event", so the result is "radio_event".
     */
    private static String getEventName() {
        String className = "Radio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Builds the share text. A title with extras becomes e.g. "Song (Artist, Album, 1999)". With
     * only a year it becomes "Song (1999)". Items with a URL get their URI appended after a space. Without
     * a title only the URI is used. The result is always wrapped in the listening_to format.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String detail = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised extras are joined with ", " in artist, album, year order, and
                // empty ones are skipped; for example only an artist and a year give "Song
                // (Artist, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    detail = sb.toString();
                }
                else {
                    detail = title;
                }
                // The URI is appended only in this titled branch; for an untitled item the URI is
                // already the whole detail.
                if (audioItem.isUrl()) {
                    if (detail.length() > 0) {
                        detail += " ";
                    }
                    detail += audioItem.uri;
                }
            }
            else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    detail = audioItem.uri;
                }
            }
        }
        // A null item leaves detail empty, so the result is the listening_to text with an empty
        // argument.
        String message = getString(R.string.listening_to, detail);
        return message;
    }

    /**
     * Second step of setting a system sound, after the write-settings check. The choice is stored
     * first because a permission prompt answers later through onRequestPermissionsResult, which
     * reads ringtonePosition back. The type doubles as the permission request code.
     */
    private void requestStoragePermissionAndSave(int type, int position) {
        ringtoneType = type;
        ringtonePosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If the user declined before, a rationale dialog comes first: OK issues the real
            // request, while the cancel button or backing out discards the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, 1 to 3, which matches the
                                // cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio98270.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        ringtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                ringtoneType = -1;
                                ringtonePosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ringtoneType = -1;
                        ringtonePosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // With no rationale needed, the system prompt is requested directly, and its
                // answer arrives under request code type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        }
        else {
            // Request codes 1-3 are the context menu groups for ringtone, notification and alarm
            switch (type) {
                case 1:
                    setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // With the permission already granted, the pending choice is cleared once
            // setAsSystemSound has taken the request.
            ringtoneType = -1;
            ringtonePosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing
     * maxAgeMilliseconds as its age limit, for example 86400000 for one day. The reply is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        String filename = "Radio98270_playlist.json";
        Intent loadIntent = new Intent("com.ixlevan.usanewyork.Radio98270.PlaylistManager.action.LOAD",
                null,
                this,
                Radio98270_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Final step of the track-info flow: it takes the lookup result, fills the trackInfo fields
     * and replaces progress dialog 3 with info dialog 2. Clearing pendingTrack and
     * pendingTrackInfoTask first means a later save or cancel no longer treats the lookup as
     * running. The dialog work is posted to handler so it runs on the main thread, whatever thread
     * delivers the result.
     */
    void showTrackInfo(final AudioItem channelItem, final TrackInfo2 info) {

        pendingTrackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Removing the progress dialog, rather than only dismissing it, makes the next
                    // lookup build a fresh one.
                    removeDialog(3);
                    String sc = "";
                    // TrackInfo2.empty() is compared by reference. For it, and for null, only the
                    // channel title is shown and the stream section stays empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        // Lines are joined with the platform line separator; a song title adds a
                        // blank line under the channel title, so the result is "Channel", two
                        // separators, then "Song".
                        String CRLF = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = channelItem.title + CRLF + CRLF + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = channelItem.title;
                        }
                        // The stream section lists the online state, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line, each
                        // formatted from a string resource.
                        String online = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        sc = online
                                + CRLF +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + CRLF +
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + CRLF +
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                + CRLF +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = channelItem.title;
                    }
                    trackInfoShoutcast = sc;
                    // Artist, album and year are always blanked here, so their sections stay
                    // hidden for channel info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = channelItem.description;

                    // showDialog(2) triggers onPrepareDialog, which reads every field set above,
                    // so these assignments must come before it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(channelItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the playlist held by the
     * service, which may be different objects. It then stores the mode under "PLAYLIST_MODE" in
     * the audio preferences. A toast appears only for a non-empty message, and the options-menu
     * path passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread; its boolean result is not
                // checked.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, for repeat: the service is told through setRepeatMode, the
     * activity playlist's field is set directly, and the value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share confirmListener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener confirmListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is active and the service
     * holds this playlist, otherwise play. The buttons are looked up lazily because they come from
     * the controls stub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean playbackActive) {

        boolean playing = playbackActive && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise it resolves
     * the cache-relative name through getFilePath and checks the file. CacheSyncTask calls this
     * from its worker thread.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than lastBadUrl, and false for null; while lastBadUrl is
     * null, every non-null URL counts as new.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step on API 23 and later when the app may not yet change system settings. It stores
     * the choice, then a rationale dialog offers the system write-settings screen for this
     * package. onActivityResult, under request code 50, resumes at requestStoragePermissionAndSave
     * if access was granted.
     */
    private void requestWriteSettingsAndSave(int type, int position) {
        ringtoneType = type;
        ringtonePosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        ringtoneType = -1;
                        ringtonePosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ringtoneType = -1;
                ringtonePosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. If the service's list equals the activity's old list, only the playback state
     * is copied before installing. If it differs but isSameAs newPlaylist, the service's current
     * item is located in newPlaylist and becomes its current index. If it is neither, the method
     * returns and the service keeps its list. With no service list, newPlaylist is installed
     * directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only while it still points at its current
                    // item. For example, index 4 holding a different item starts a search of
                    // newPlaylist, first by item and then by URI.
                    if (serviceTrackIndex == -1
                            || !AudioItem.isSameTrack(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves newPlaylist's current index as it
                    // was built.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are dropped. The toast is created once with empty text and then
     * retargeted, so quick successive calls update the same toast.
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

    /**
     * Derives the tint and applies it to the play, pause and stop icons and to the title and time
     * text. A customColor of -1 asks for the toolbar theme's primary color; if the theme attribute
     * resolves to 0, primaryTextColor keeps its previous value. Any other value is used as given.
     * secondaryTextColor becomes the toolbar theme's accent color, computed with primaryTextColor
     * as the second argument, or primaryTextColor itself when there is no toolbar theme.
     */
    private void applyThemeColors(int customColor) {
        int primaryColor = customColor;

        if (customColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                this.primaryTextColor = primaryColor;
            }
        }
        else {
            this.primaryTextColor = primaryColor;
        }

        int secondaryColor = this.primaryTextColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getAccentColor(toolbarTheme, primaryTextColor);
        }

        this.secondaryTextColor = secondaryColor;

        // Apply colors to icons and text
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping the icon's alpha
            // shape.
            playIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryTextColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryTextColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared NavigationHelper, with the "material" key, whether a parent screen can
        // be reached.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio98270_activity_title);
        return title;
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
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks a playlist item and then has SetRingtoneService set it as the ringtone, notification
     * or alarm sound; every refusal ends in a long toast instead. The checks run in order:
     * external storage mounted, playlist present, position valid, item not a live stream, and, for
     * ringtones only, a phone radio present. The service reports back through the RINGTONE_SET or
     * ERROR broadcasts.
     */
    private void setAsSystemSound(int position, int type) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeString = getSystemSoundLabel(type);
                        Toast.makeText(Radio98270.this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio98270.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Radio98270.this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Radio98270.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio98270.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeString = getSystemSoundLabel(type);
            Toast.makeText(Radio98270.this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The lazy lookup also fills currentTimeView, which updatePlaybackUi and the receivers check
     * before scheduling ticks or blinking.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts playback of a list row: it marks the row current in the activity playlist, installs
     * the playlist in the service with auto-start off, and sends the play action with TRACK_INDEX.
     * The item is read from the adapter only to confirm that the row exists. Nothing is sent while
     * the service is not connected, although the current index has already moved by then.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulling the title view makes the next updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;
            // When the binding has been dropped, the service is bound again and onServiceConnected
            // refreshes the UI; otherwise the refresh happens here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the view is not found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display word for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only these three types.
     */
    private String getSystemSoundLabel(int type) {
        String typeString = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeString;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist
     * built without resources, carrying the folder, source, current shuffle mode, repeat OFF and
     * this class name as id, is parked with setCurrentPlaylist before the EXPAND intent goes out.
     * The intent names the four resource arrays and asks for a save afterwards. Completion arrives
     * as PLAYLIST_EXPANDED, which installs the result and hides the refresh progress started here.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.ixlevan.usanewyork.Radio98270.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98270_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio98270/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist expandablePlaylist = builder.build();
        Radio98270_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98270_track_files);
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98270_track_titles);
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98270_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98270_track_types);
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98270_playlist.json");
        expandIntent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Pushes the current playlist into the list: on first use it creates the adapter, passing this
     * activity three times, and otherwise it swaps the playlist into the existing adapter. It then
     * restores the saved scroll position.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98270));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play is tried here too, because either the playlist or the service connection can
        // become available first. Playback starts only if the service is stopped, or is paused
        // on a different playlist. A paused session on this same list is left alone.
        if (playlist != null && this.audioService != null) {
            // An explicit row from the launch intent takes priority over the fresh-launch default
            // of row 0, and it is forgotten after one attempt.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    // play track
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay){
                boolean sameAsService = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    // play track
                    playTrackAt(0);
                }
            }

            // Once both a playlist and a service exist, fresh-launch auto-play is settled here,
            // whether or not playback started.
            shouldAutoPlay = false;
        }
    }



    /**
     * A separate named preference file that holds the shuffle and repeat modes; list scroll state
     * goes to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode in priority order: the activity playlist's mode, then the
     * service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getCurrentPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }
        return shuffleMode;
    }

    /**
     * Scrolls to the "listIndex" stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible
     * (NO_POSITION). It also stores the playlist's playback-state name and current index. It runs
     * on every pause and before a refresh, so the list can scroll back after a reload.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Checks ownership rather than playback: true when the service is connected and its playlist
     * isSameAs this one, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime grant for system settings, so the result is true; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone, and a missing TelephonyManager is treated as
     * a phone. The ringtone entry and the ringtone action both depend on this.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }


    /**
     * Expands the refresh item's action view as a progress indicator. Before the options menu
     * exists, the request is parked in startProgressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean pendingStart = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            pendingStart = true;
        }
        startProgressWhenReady = pendingStart;
    }

    /**
     * Collapses the indicator and drops any parked request; this runs when expansion finishes or
     * fails, and on stop.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls from the service, but only while the service holds this playlist.
     * With a current track it sets the title if the title view was cleared, shows the elapsed time
     * (position -1 shows "0:00"), and schedules progressUpdater one second out if playing. Without
     * a track it shows "0:00". In both cases button visibility follows isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitleText(title);
                }

                int position = audioService.getPosition();
                String currentTimeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(currentTimeText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                String currentTimeText = "0:00";
                setCurrentTimeText(currentTimeText);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Uses the same static handoff as expandPlaylist: the playlist is parked in the manager first,
     * then the SAVE intent names the JSON file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98270.PlaylistManager.action.SAVE", null, this, Radio98270_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98270_playlist.json");

        Radio98270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackClick(int position) {

        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, where the group id encodes the action and the item id carries
     * the row. For example, the share entry for row 7 has group Menu.FIRST + 3 and item id 7,
     * which onContextItemSelected decodes. An invalid row gives an empty menu, and the track-info
     * entry is added only when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio, since setAsSystemSound
            // refuses ringtones without one.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play installs the activity playlist in the service first and starts from its
                    // current index, or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise only the list's current marker moves and the rows are redrawn, and no
                // playback starts.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio98270.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio98270.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getCurrentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    /**
     * Decodes menu items built with the group as the action and the item id as the row. An item id
     * of -1, and any group not listed, go to the base class. The system-sound entries run the
     * permission chain, write-settings first if needed and then storage, with type 1, 2 or 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean wasSelected = true;
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Track info: remembers the item and shows progress dialog 3, whose
                // onPrepareDialog starts the lookup.
                case Menu.FIRST + 5:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            this.pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case Menu.FIRST:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(1, position);
                        }
                        else {
                            requestWriteSettingsAndSave(1, position);
                        }
                    }
                    break;
                case Menu.FIRST + 1:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(2, position);
                        }
                        else {
                            requestWriteSettingsAndSave(2, position);
                        }
                    }
                    break;
                case Menu.FIRST + 2:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(3, position);
                        }
                        else {
                            requestWriteSettingsAndSave(3, position);
                        }
                    }
                    break;
                case Menu.FIRST + 3:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                // Falls back to the station name when the built text is empty.
                                String label = text.length() != 0 ? text : getString(R.string.listening_to, AppInfo.getStationName(this, stationIndex));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            }
                            else {
                                Toast.makeText(Radio98270.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Radio98270.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download then play: the play request, with the playlist id, the manager's action
                // prefix, the title and a PendingIntent that reloads the saved playlist JSON, is
                // wrapped in a PendingIntent. That PendingIntent is handed to the cache service as
                // its autoplay intent.
                case Menu.FIRST + 10:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {

                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, the system returns an existing PendingIntent for an equal
                            // intent and request code and keeps its old extras, so a reused code
                            // would carry an earlier track.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            final Intent playIntent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX", Radio98270_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio98270_PlaylistManager.createLoadIntent(this, "Radio98270_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // Without a bound cache service, the download is requested
                                    // through an intent, which also starts the service.
                                    final Intent intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(Radio98270.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: the same checks as above, but with AUTOPLAY false and no play
                // intent.
                case Menu.FIRST + 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancel works only with the bound service; this case has no intent fallback.
                case Menu.FIRST + 12:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups simply play the row.
                case Menu.FIRST + 13:
                case Menu.FIRST + 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case Menu.FIRST + 15:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and clear act only when this playlist is the service's and
                        // the position is the current one.
                        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (sameAsService) {

                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case Menu.FIRST + 16:
                    if (audioService != null && playlist != null) {
                        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (sameAsService) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Clear: if the row is the service's current track, playback stops first. Either
                // way, a bound cache service resets the item's size to 0. The list is redrawn only
                // when something changed.
                case Menu.FIRST + 17:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (sameAsService) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                String uri = playlist.getItemUri(position);
                                audioCacheService.setItemSize(uri, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getItemUri(position);
                            audioCacheService.setItemSize(uri, 0);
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

                // Deletes the cached copy, through an intent when the cache service is not bound.
                case Menu.FIRST + 18:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    wasSelected = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            wasSelected = super.onContextItemSelected(item);
        }
        return wasSelected;
    }

    /**
     * Resumes the system-sound flow after the storage prompt. The request code is the type stored
     * by requestStoragePermissionAndSave, and the row comes from ringtonePosition. An empty result
     * array, which a cancelled prompt returns, counts as denial. The pending choice is cleared for
     * every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(ringtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(ringtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(ringtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        ringtoneType = -1;
        ringtonePosition = -1;
    }


    /**
     * Request code 50 marks the return from the write-settings screen. The grant is checked again
     * with canWriteSettings rather than read from resultCode. A pending choice then continues to
     * the storage step, or is discarded if the grant is still missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (ringtoneType != -1 && ringtonePosition != -1) {
                    requestStoragePermissionAndSave(ringtoneType, ringtonePosition);
                }
            }
            else {
                ringtoneType = -1;
                ringtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98270_activity_title);

        // The controls come from a stub; setting the inflated id to NO_ID lets the inflated root
        // keep the id from the radio_controls layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {

            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler, because this and later code use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is looked up only while it is still -1.
        if (stationIndex == -1) {
            stationIndex = AppInfo.getStationId(this);

        }

        boolean savedStateAvailable = savedInstanceState != null;
        boolean trackInfoPending = false;

        // Restores the track-info and refresh state written by onSaveInstanceState; a saved
        // pendingTrack also counts as a pending info request.
        if (savedStateAvailable) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also sets statusText again, through setTrackTitleText.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh start that did not come from a notification; a
        // recreated activity or a notification tap leaves the service as it is.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // If the playlist manager is idle, the playlist is produced now. Otherwise the load or
        // expansion in flight reports through the receiver registered in onStart.
        if (!Radio98270_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio98270_track_types, R.array.Radio98270_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // When track info was showing or pending, the load uses a maximum age of 0 instead
                // of 86,400,000 ms (24 hours).
                long maxAge = showingTrackInfo || trackInfoPending
                        ? 0L
                        : 86400000L;
                requestPlaylistLoad(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once. refreshPlaylistAdapter can then auto-play if the service is
                // already bound.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio98270/radio_playlist_0";
                builder = builder.withResources(this, R.array.Radio98270_track_files, R.array.Radio98270_track_titles, R.array.Radio98270_track_descriptions, R.array.Radio98270_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getCurrentPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The flags are recomputed only on a fresh start; after recreation they have already
            // been restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio98270_track_types, R.array.Radio98270_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio98270_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adHolder);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the tint from the toolbar theme; onToolbarSwatchReady may apply another color
        // later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the progress dialog during a lookup. Each is
     * built here once, while onPrepareDialog fills or starts it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog clears the flag, so it is not shown again
                                // after recreation.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup task and forgets the
                        // pending item, so no info dialog follows.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrack = null;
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
     * The refresh item is kept only when needRefreshAction is set and is remembered in
     * refreshMenuItem; a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Loads the content ad again once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adHolder);
    }

    /**
     * Cancels a running lookup and drops the service reference; onStop has already unbound the
     * service if it was bound.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. The shuffle entries, and the repeat entries when there is no
     * playlist, leave wasEvaluated false, so the base class handles them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasEvaluated = true;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                wasEvaluated = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                wasEvaluated = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    wasEvaluated = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    wasEvaluated = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    wasEvaluated = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                // Share text, in priority order: the service's now-playing text wrapped in
                // listening_to, skipping the no_track placeholder, with the item URI appended for
                // URL items; else buildTrackLabel for the playlist's current item; else
                // listening_to with the station name.
                String label = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    label = audioService.getNowPlayingText();
                    if (label != null && label.length() > 0 && !label.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, label);
                    }
                    else {
                        label = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isUrl()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    String stationName = AppInfo.getStationName(this, stationIndex);
                    label = getString(R.string.listening_to, stationName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                break;
            // The list position is saved before the reload, so restoreScrollPosition can return to
            // it afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                wasEvaluated = false;
                break;
        }
        return wasEvaluated || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position on every pause and clears the retained-instance flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Runs on each showDialog: for dialog 3 it starts the lookup for pendingTrack, and for dialog
     * 2 it renders the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 3:
                AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    // Live streams: a URI equal to lastBadUrl skips the network and shows the
                    // channel info with TrackInfo2.empty(); any other URI starts a StreamInfoTask.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewTrackUrl(audioItem.uri)) {
                            pendingTrack = audioItem;
                            Radio98270StreamInfoListener listener = new Radio98270StreamInfoListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrack = audioItem;
                        Radio98270TrackInfoCallback listener = new Radio98270TrackInfoCallback(this, audioItem);
                        // Assets are opened relative to the playlist folder; with no playlist,
                        // "song.mp3" becomes "Radio98270/radio_playlist_0/song.mp3". On
                        // IOException the lookup is dropped and a Radio98270ShowTrackInfoRunnable
                        // is posted for the item.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTrackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : "Radio98270/radio_playlist_0";
                                if (folder != null && !"".equals(folder)) {
                                    uri  = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio98270ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Items that are neither live streams nor assets are looked up from
                            // their URI by UrlInfoTask.
                            UrlInfoTask task = new UrlInfoTask(listener);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item, an error runnable is posted instead of starting a
                    // lookup.
                    if (handler != null) {
                        handler.post(new Radio98270TrackInfoErrorRunnable(this));
                    }
                }
                break;
            case 2:

                // Each section has a heading, a divider line and a text view; all three are shown
                // when there is text and hidden together when there is none.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    }
                    else {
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
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    }
                    else {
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
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    }
                    else {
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
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    }
                    else {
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
                    final View descriptionHeading2 = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine2 = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading2 != null) {
                            descriptionHeading2.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine2 != null) {
                            descriptionLine2.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText2 != null) {
                            descriptionText2.setText(trackInfoDescription);
                            descriptionText2.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout through post, and
                            // only when a description exists to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading2 != null) {
                            descriptionHeading2.setVisibility(View.GONE);
                        }
                        if (descriptionLine2 != null) {
                            descriptionLine2.setVisibility(View.GONE);
                        }
                        if (descriptionText2 != null) {
                            descriptionText2.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back from stopped with an expandable playlist, the manager's status decides what happens.
     * EXPANDED runs the expansion again, SAVED reloads with a one-day age limit, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio98270_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The scroll offset is written only while dialog 2 is
     * showing; otherwise it is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with the START action and player type 3 unless it is already bound
     * or binding, binds the cache service, and registers each of the three receivers once. onStop
     * undoes all of these.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);


        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind the audio service
            Intent startServiceIntent = new Intent("com.ixlevan.usanewyork.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start because onStop always unbinds it, and each new
        // connection runs a fresh CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);


        // Register for audio service broadcasts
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference is held; before the first
        // connection audioService is null, so this does nothing.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services, unregisters the receivers, and forgets cached
     * views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio98270_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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

        // Clearing trackTitleView also makes the next updatePlaybackUi fetch the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means there is no swatch, so only the tint changes; a primaryColor of -1
     * makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Background pass that reconciles the cache entry of every playlist item with the disk and
     * with playback. It returns whether anything changed, so onPostExecute can redraw the list.
     * activity must be set before execute, as cacheConnection does, and its fields are read from
     * the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio98270 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean online = ConnectivityUtils.isOnline();
                if (activity.audioService != null) {
                    // current is the service's item only when the service holds this playlist, and
                    // AudioItem.empty() otherwise.
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem current = isServicePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;

                        boolean sameAsCurrent = item.isSameAs(current);

                        // For each cached item, a pinned entry whose file has vanished has its
                        // flag cleared. An unpinned DOWNLOADED entry is flagged if its file exists
                        // and reset to NONE if it does not.
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                            if (cachedItem.pinned) {
                                boolean onDisk = activity.isCachedFileOnDisk(cachedItem.fileName);
                                if (!onDisk) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean onDisk = activity.isCachedFileOnDisk(cachedItem.fileName);
                                if (onDisk) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // state comes from the entry fetched above. QUEUED items start
                            // downloading when online and downloadable; PLAYING or STREAMING
                            // entries that are not the service's current item become STOPPED.
                            CacheItem.CacheState state = cachedItem.state;
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlaylist || !sameAsCurrent)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current item's entry then mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused. A stopped service leaves the entry
                        // unchanged.
                        if (isServicePlaylist && sameAsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState state = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(uri, state);
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service, only the disk checks run.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                            if (cachedItem.pinned) {
                                boolean onDisk = activity.isCachedFileOnDisk(cachedItem.fileName);
                                if (onDisk) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean onDisk = activity.isCachedFileOnDisk(cachedItem.fileName);
                                if (onDisk) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updated;
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                boolean refresh = updated;
                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist, reset
     * repeat to OFF, carry over the shuffle mode, and sync the playlist with the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no list or already follows this screen's list.
                boolean serviceMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so this is the old playlist's mode.
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();

                Playlist newPlaylist = Radio98270_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // A loaded playlist is written back to the manager's file. The expanded branch
                    // below skips this because expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this list, the elapsed-time view starts
                    // blinking.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, the playlist is built from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();

                Playlist newPlaylist = Radio98270_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.ixlevan.usanewyork.Radio98270.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
                // know; of the known statuses, only ERROR_EXPANDING changes anything here.
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, ignoring all of them while the service holds
     * some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean serviceMatches = isPlaylistPlaying();
            if (!serviceMatches) {
                return;
            }

            if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState exactly; a missing extra makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Update views
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitleText(trackTitle);
                        }
                        // Preparing already shows pause, stops the blinking, and resets the seek
                        // bar and the time to zero.
                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset views
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;


                    case Playing:

                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:

                        // Paused starts the blinking elapsed time; Preparing, Playing and Stopped
                        // stop it and make the view visible again.
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;

                    case Stopped:
                        // Update views
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it is the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, default 0, is formatted by TimeFormatter; the seek bar
                // also moves when it has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTimeText = TimeFormatter.format(position);
                    setCurrentTimeText(currentTimeText);
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    String currentTimeText = TimeFormatter.format(position);
                    setCurrentTimeText(currentTimeText);
                }

            }
            else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String message = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title shown is not no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }

                setTrackTitleText(message);

            }
            else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Each tick shows or hides the elapsed-time view and flips the phase, so the view alternates
     * between visible and invisible; BlinkTimer sets the tick rate.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private final ServiceConnection playerConnection = new ServiceConnection() {

        // The binder is expected to be a ServiceBinder whose serviceRef yields the
        // AudioService. A cleared reference leaves audioService null, and the rest of this method
        // then does nothing.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            // A service paused on this list starts the blink at once.
            if (audioService != null
                    && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            // An empty service gets this playlist with auto-start off. A service holding the same
            // list supplies its own object, which the adapter then shows. A different non-empty
            // list is left in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist is empty, configure with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Service playlist matches, update current playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Check for auto play track
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // Same auto-play rule as refreshPlaylistAdapter: it plays only when the service is
                // stopped, or paused on a different list, and both markers are cleared here either
                // way.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameAsService);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to "audio_cache.dat" and merges
     * "Radio98270_cache.dat" into it, and then a new CacheSyncTask reconciles the list.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98270_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio98270.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheHolder = null;
        }
    };

    /**
     * A self-rescheduling one-second tick started by updatePlaybackUi. It posts itself again only
     * while the service is playing, so it ends on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTimeText = TimeFormatter.format(position);
                        setCurrentTimeText(currentTimeText);
                    }
                    else {
                        // Here the seek bar receives the raw -1.
                        seekBar.setProgress(position);
                        String currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String currentTimeText = TimeFormatter.format(position);
                        setCurrentTimeText(currentTimeText);
                    }
                    else {
                        String currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
}
