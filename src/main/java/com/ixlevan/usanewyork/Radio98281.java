/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and
 * caching through a bound AudioCacheService. On create it either builds the playlist straight from
 * resource arrays or asks the Radio98281_PlaylistManager service to load a saved JSON copy,
 * falling back to expanding the arrays when nothing loads; the manager answers with local
 * broadcasts that PlaylistManagerReceiver handles. Playback commands leave as service intents, and
 * state, position and now-playing text come back through AudioServiceReceiver, which updates the
 * buttons, seek bar, time label and blinking pause indicator. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so the service fields
 * are only usable between those two calls. The track context menu sets sounds after a settings and
 * storage permission chain, shares, shows a track info dialog and manages downloads.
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
import android.text.format.DateUtils;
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
 * Activity for one radio playlist; it listens to its own play, pause, stop, previous, next,
 * shuffle and repeat controls and receives row clicks and row context menu requests from
 * PlaylistAdapter.
 */
public class Radio98281 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * The list shown in the recycler; null until it is built in onCreate or arrives from the
     * playlist manager, and it can be swapped for the service's matching instance in
     * onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Starting tint for the controls, kept until applyThemeColor resolves a color from the toolbar
     * theme or from the saved window color.
     */
    private int audioColor = -536870913;
    /**
     * Derived from audioColor in applyThemeColor through the toolbar theme's accent color.
     */
    private int accentColor = -536870913;
    /**
     * Set only in onToolbarSwatchReady when a saved header color exists, and painted behind the
     * music controls.
     */
    private int toolbarColor;

    /**
     * -1 means the station id has not been looked up yet; onCreate fills it once, and the share
     * actions use it to get the station name when no track text can be built.
     */
    int defaultNameResId = -1;

    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 means
     * nothing is pending, and every cancel, refusal or finished request puts it back to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position the pending sound request applies to; -1 when nothing is pending, set and
     * cleared together with pendingRequestType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart; it is a separate value from the integer player
     * type written into the service.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * One toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Looked up lazily and dropped in onStop; progressRunnable and POSITION_CHANGED fall back to
     * updating only the time label while it is null.
     */
    private SeekBar seekBar;

    /**
     * Last text put in the title view; it is saved with the instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Feature switches checked both when the row context menu is built and when its items are
     * handled; no method of this class changes them, so with these values only the share entry and
     * the track info entry are added to that menu.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * binds again when it is false.
     */
    private boolean audioBound = false;

    /**
     * Builds the analytics event name from the activity type, giving "radio_event".
     */
    private static String getEventName(){
        return "Radio".toLowerCase() + "_event";
    }

    // Receiver for playlist manager broadcasts
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests this activity sends to the
     * playlist manager and installs the resulting playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // playNow is decided before the playlist field is replaced, so it compares the
                // service's list with the list shown before this load.
                boolean playNow = false;

                // Playback follows the new list when the service has no list yet or is already
                // playing this activity's list; a service busy with another list is left alone.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    playNow = true;
                }

                // Repeat always restarts at OFF for a loaded list, while shuffle comes from the
                // stored preference, then the current list, then the service.
                Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist loadedPlaylist = Radio98281_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    // Passes the list to the service while keeping the service's current track,
                    // then rebinds the adapter, which may also start an auto play.
                    syncServicePlaylist(playlist);

                    setupRecycler();
                    // Writes the loaded list back through the manager so the saved copy matches
                    // what is shown.
                    savePlaylist();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the title, time and buttons, since the service may already be
                    // playing a track of this list.
                    updateNowPlaying();

                    // A service left paused on this list gets the blinking time label back, as
                    // after a bind.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playNow = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    playNow = true;
                }

                Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist loadedPlaylist = Radio98281_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);

                    setupRecycler();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not the manager returned a list, so the refresh spinner never
                // stays expanded after an expand reply.
                stopRefreshProgress();
            } else if ("com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string, and only ERROR_EXPANDING has an
                // effect here (it stops the spinner).
                String statusString = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // Hands the new playlist to the audio service, keeping the service's current track
    // when the new playlist matches the one it is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is not bound or the new list is null; when the service has
        // no list, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service still holds exactly the list this activity was showing, the
                // index copying is skipped; otherwise the service must be playing the same logical
                // list as the new one, or the method returns and leaves the service untouched.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when the item at that index is still
                    // the track the service plays; otherwise the playing track is searched in the
                    // new list, by item first and then by uri, with -1 when it is not there.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                // Try again matching by uri
                                currentIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Example: the service plays track X at index 4 of its list but the reloaded
                    // list holds X at index 2; the index check fails, indexOf finds 2, and the new
                    // list's current index becomes 2. An index of -1 or out of range leaves the
                    // new list's index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's playback state onto the new instance so the adapter shows
                // the right state for the current row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The same player type value 3 is written with every setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Track info dialog state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); it is saved under
     * "GettingTrackInfo" and its restoration makes onCreate use a max playlist age of 0.
     */
    AudioItem pendingItem;

    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream page whose status could not be parsed, so the same page is not
     * fetched again; saved under "LastBad7Html" and cleared when a lookup returns real data.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager; it
     * decides between loading and building in onCreate, and enables the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; whichever of
     * setupRecycler or onServiceConnected first has both the list and the service consumes it and
     * plays track 0 once.
     */
    private boolean autoStartPending;

    /**
     * Set when a configuration change retains state and reset in onPause.
     */
    private boolean configChanging;

    /**
     * A refresh spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * replays the request once it has the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true when the playlist is expandable.
     */
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog is up; its OK button and cancel clear it, and
     * onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    private TextView currentTimeView;
    /**
     * Each blinker tick flips this flag and the time label's visibility, so the label alternates
     * between shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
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
     * Polls the service position, shows it on the seek bar and time label, and posts itself again
     * one second later for as long as the service reports playing, so the chain ends on its own at
     * a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the label then reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        showCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the chain is posted on the time label instead, so the
                        // label must have been found before this runs.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Formats a track for sharing as "title (album, artist, year)", leaving out empty parts and
     * appending the uri for URL items. Example: title "Song", no album, artist "A", year "1999"
     * gives "Song (A, 1999)"; an empty title falls back to the uri alone. The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (track.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + track.uri;
                }

                text = title;
            } else {
                String path = track.uri;
                if (path != null && path.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-sound flow, after write settings access: it records the request, then
     * either acts at once when storage access is already granted, or asks for it with the request
     * type (1, 2 or 3) as the request code that onRequestPermissionsResult maps back to a sound
     * type.
     */
    private void requestStoragePermission(int requestType, int playlistIndex) {

        pendingRequestType = requestType;
        pendingTrackIndex = playlistIndex;

        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and the
            // real request is made only on its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener; only the positive one continues, and
                        // any other choice clears the pending request so a later result cannot act
                        // on it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio98281.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Access already granted: the sound is set straight away and the pending state is
            // cleared because no callback will follow.
            switch (requestType) {
                case 1:
                    setItemAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file if it is not older than maxAge
     * milliseconds; the reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98281.PlaylistManager.action.LOAD",
                null,
                this,
                Radio98281_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME",
                "Radio98281_playlist.json");
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // True when the HTML differs from the last HTML that could not be parsed
    private boolean isDifferentHtml(String html) {
        // A null page counts as not different, so a null uri is never fetched.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Final step of every info lookup: clears the lookup state, then on the main thread closes the
     * progress dialog and opens the info dialog with the text built here.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {

        trackInfoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    String scText;
                    // The comparison is by reference: the shared TrackInfo2.empty() instance means
                    // no stream data, and then only the item's title and description are shown.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title; the status text lists online state, listeners,
                        // peak, maximum and bitrate, one per line.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + crlf + crlf + metadata.getSongTitle()
                                : item.title;
                        scText = getString(metadata.online == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online)
                                + crlf
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        scText = "";
                    }

                    trackInfoShoutcast = scText;
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for every lookup made here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialog 2 is created once by onCreateDialog and refilled by onPrepareDialog
                    // on each show.
                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the shown list, then stores it under REPEAT_MODE
     * with a synchronous commit; the toast appears only for non-empty text.
     */
    private void setRepeatModeAndSave(Playlist.RepeatMode mode,
                                      String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the shown list and on the service's list, which may be a different
     * list, then stores it under PLAYLIST_MODE, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Builds the permission explanation dialog; both buttons report to the same listener, which
     * tells them apart by the which argument, and back or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPause(boolean isPlaying) {

        // The pause button shows only when the service plays and its list is this one; while
        // another list plays, this screen shows play.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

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

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Set up the toast message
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
     * Picks the tint for the controls: -1 asks for the toolbar theme's primary color, any other
     * value is used as is. With -1 and no toolbar theme attribute, audioColor keeps its previous
     * value.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                audioColor = color;
            }
        } else {
            audioColor = color;
        }

        // The accent starts as the control color and is replaced by the toolbar theme's accent
        // when the theme attribute resolves.
        accentColor = audioColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), audioColor);
        }


        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(audioColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(audioColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(audioColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(audioColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(audioColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the position is valid, the
     * item is not a live stream, and a ringtone needs telephony; each failure shows a long toast
     * and stops. The real work is done by SetRingtoneService.
     */
    private void setItemAsSound(int position, int type) {

        if (!isStorageMounted()) {
            String typeName = getSoundTypeName(type);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {

                if (item.type.isLiveStream()) {
                    String typeName = getSoundTypeName(type);

                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Set the selected sound from a service.
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The folder goes along with the item, so the service can locate the item's file
                // within the playlist folder.
                intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks up the time label once and caches it; nothing is shown while the label is missing from
     * the layout.
     */
    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Cached title view; playTrack and onStop set it to null, and updateNowPlaying writes the
     * service's now-playing text only while it is null, so clearing it forces the next refresh to
     * show the new track.
     */
    private TextView trackTitleView;

    /**
     * Moves the shown list to the position and tells the service to play that track; nothing is
     * sent when the adapter has no item there or the service is not bound.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(position)
                : null;

        if (item != null && audioService != null) {
            // The service gets this list before the play intent so the track index refers to this
            // list's items; auto start is off because the intent already names the track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Radio98281.this,
                    audioService.getClass());

            int trackIndex = position;
            intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            // Refresh UI to show new track
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * The text is also kept in statusText, so it can be saved and shown again after recreation
     * even when the view is missing.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for a row without a position, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dialog 2 is filled from the saved track info fields; dialog 3, the progress dialog, starts
     * the info lookup for pendingItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {

        super.onPrepareDialog(id, dlg);

        if (id == 2
                && showingTrackInfo
                && trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Each optional section has a heading, a divider line and a text; all three are shown
            // for non-empty text and removed with GONE otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description has been laid out;
                        // an immediate scrollTo would be clamped against the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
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
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {

            // Captured in a final local so the listeners still report the item the lookup started
            // for after pendingItem has changed or been cleared.
            final AudioItem capturedPendingItem = pendingItem;

            if (capturedPendingItem != null) {
                // Live streams get stream status data, unless their uri is the page that last
                // failed to parse.
                if (capturedPendingItem.type.isLiveStream()) {

                    if (isDifferentHtml(capturedPendingItem.uri)) {

                        pendingItem = capturedPendingItem;

                        StreamInfoListener listener = new StreamInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // A failed lookup ends here too, with TrackInfo2.empty(), which
                                // keeps the page onError remembered.
                                if (info != TrackInfo2.empty()) {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(capturedPendingItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remember a page that is no status line, or none, so it isn't
                                // parsed again
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // The task is kept in trackInfoTask so cancelling dialog 3 or destroying
                        // the activity can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(capturedPendingItem.uri);

                    } else {
                        // Same HTML as the last failed parse: show the item without metadata.
                        showTrackInfo(capturedPendingItem, TrackInfo2.empty());
                    }
                } else {

                    // Files get no stream data; their lookup only decides when the dialog opens,
                    // and both outcomes show title and description.
                    pendingItem = capturedPendingItem;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            // A file has no stream data: the dialog shows its title and
                            // description.
                            showTrackInfo(capturedPendingItem, TrackInfo2.empty());
                        }

                        @Override
                        public void onTrackInfoError() {
                            showTrackInfo(capturedPendingItem, TrackInfo2.empty());
                        }
                    };

                    if (capturedPendingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetPath = capturedPendingItem.uri;
                            // Asset path is folder plus "/" plus the item uri; for example uri
                            // "a.mp3" with folder "Radio98281/radio_playlist_11" opens
                            // "Radio98281/radio_playlist_11/a.mp3". A null or empty folder leaves
                            // the uri alone, and without a playlist the same folder expandPlaylist
                            // uses is assumed.
                            String assetFolder = playlist != null ? playlist.folder : "Radio98281/radio_playlist_11";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(capturedPendingItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(capturedPendingItem.uri);
                    }
                }
            } else {
                // Nothing to look up, which can happen when the dialog is restored without an
                // item, so the progress dialog is just removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        // Ids 2 and 3 are this activity's dialogs; other ids go to the base class.
        switch (id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this)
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
                break;

            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling stops the lookup and forgets the item; without a running task
                        // the dialog is just dismissed by the cancel.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }


    // Service connection to the audio playback service
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the audio service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            audioBound = true;

            updateNowPlaying();

            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, gets this activity's list
                // without starting it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's matching playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent wins over the plain auto start, which
                // plays track 0. Both flags are cleared so the start happens once. As in
                // setupRecycler, playback starts only when the service is stopped, or paused on
                // another list.
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                // canAutoPlay is true only when playback would not interrupt this list: the
                // service is stopped, or it is paused on another list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistPlaying);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is kept after an unexpected disconnect; only the bound flag
            // changes.
            audioBound = false;
        }
    };

    // Handle connections to and disconnections from the cache service
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; on connect it points the service at the shared cache file,
     * merges this activity's own cache file into it, then starts a sync of the list against the
     * cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Get the cache service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98281_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio98281.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing the held cache state here keeps it from outliving the connection it came
            // from.
            pendingCacheState = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Updates the controls from AudioService broadcasts, but only while the service's list is this
     * activity's list; broadcasts about any other list are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);

                // The state extra is a PlaybackState constant name; valueOf throws for any other
                // string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped: seek bar and time go back to zero, play shows, blinking stops with
                    // the label left visible, and the title is blanked unless it shows the
                    // no_track text.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showCurrentTime("0:00");
                        updatePlayPause(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            showTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPause(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: the time label starts blinking, which marks the paused state on this
                    // screen.
                    case Paused:
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing: the title takes the service's now-playing text and the pause
                    // button shows at once, before any sound starts.
                    case Preparing:

                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            showTrackTitle(trackTitle);
                        }
                        updatePlayPause(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // After any state change every row is rebound, so the adapter can redraw the
                // current row's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
                    showCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; with the service stopped, any other
                // text is replaced by an empty title unless the title already shows the
                // placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                showTrackTitle(text);
            } else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity, the main thread for activities; dialog changes from lookup callbacks go through
     * it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Background pass that reconciles cache records with the files on disk and with the current
     * playback, returning true when any record changed; onPostExecute then redraws the list. The
     * activity field must be set before execute, as the cache connection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio98281 activity;


        @Override
        protected Object doInBackground(Object[] params) {

            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean online = ConnectivityUtils.isOnline();

                if (activity.audioService != null) {
                    // On another list the current track is the empty item, so no row of this list
                    // counts as current.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        // Cancellation from onStop is checked once per item, so a pass stops
                        // between items rather than in the middle of one.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A pinned record keeps its flag only while its file name is
                                // non-empty and the file exists; otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    // A cached flag survives only with a
                                    // non-empty file name and an existing file.
                                    boolean exists = activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean exists = activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        // Restore the flag to indicate a local cache file
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads restart only when online, and never for items that
                                // are not cacheable or are live streams.
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Start the queued download again
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // Mark items that are no longer playing as stopped
                                    if (!isPlaylistPlaying || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record is set from the service state whether or
                            // not the item was cached; a track that is neither playing nor paused
                            // keeps its status.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                // Reflect the service's playback state on the current item
                                if (activity.audioService.isPlaying()) {
                                    // Example: the current item is being streamed, so its record
                                    // becomes STREAMING; the same item played from a file becomes
                                    // PLAYING.
                                    CacheItem.CacheState status = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(path, status);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playback status is
                    // written.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    boolean exists = activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        // Restore the flag to indicate a local cache file
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null){
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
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

    /**
     * The menu item's id carries the playlist position and its group id the action: 1 to 3 sound
     * types, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14 and
     * 15 play, 16 pause, 17 stop, 18 stop and reset size, 19 delete from cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;

        int position = item.getItemId();
        // An item id of -1 carries no position and goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {

                    // Write settings access is checked first; without it the settings screen is
                    // requested, and onActivityResult continues with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }

                break;

            case 2:
                // Notification sound
                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }

                break;

            case 3:
                // Alarm sound
                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }

                break;

            case 4:
                if (shareEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            // The station name is the fallback text when the track text comes back
                            // empty.
                            if (text.length() == 0) {
                                String defaultName = AppInfo.getStationName(this, defaultNameResId);
                                text = getString(R.string.listening_to, defaultName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case 6:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Showing dialog 3 makes onPrepareDialog start the lookup for this item.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            case 11:
                // Download the selected item and play it when the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, so an older pending download's play intent is not replaced.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            // The play intent names the track by index and the list by id, and
                            // carries a PendingIntent for the manager's load request for this
                            // activity's playlist file.
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio98281_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio98281_PlaylistManager.createLoadIntent(this,
                                "Radio98281_playlist.json");
                        playIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise a DOWNLOAD intent carries the same autoplay intent to the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }

                break;

            case 12:
                // Start download for selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }

                break;

            case 13:
                // Cancel download for selected item
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14:
            case 15:
                // Play the selected item
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case 16:
                // Pause selected item if it's playing
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the chosen row is the service's current track
                    // of this list.
                    if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                Radio98281.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 17:
                // Stop selected item if it's playing
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(),
                                null,
                                Radio98281.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 18:

                // Stop the selected item if it's playing and reset its cache entry
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // For the current track playback stops before the record's size is reset; any
                    // other row just has its size reset. Both need the service bound.
                    if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Stop playback of selected item
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        refresh = true;
                    }
                }

                if (refresh) {
                    // Refresh the UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;

            case 19:
                // Delete the selected item from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service the deletion goes as a DELETE intent to
                        // the service instead.
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }

                break;

            default:

                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Builds the menu for a valid row; every entry uses the row position as item id and its
        // action as group id, matching onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add Set as Ringtone and Set as Notification Sound entries
            // to the current item's context menu.

            if (ringtoneEnabled) {
                // The ringtone entry also needs telephony, as setItemAsSound does.
                boolean hasTelephony = hasTelephony();
                if (hasTelephony) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Shared preference file holding the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of sources: the stored PLAYLIST_MODE, then the shown list's mode, then the service's
     * mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getAppPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null) {

            Playlist playlist = this.playlist;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Reads the first row saved by saveListState from this activity's own preference file, 0 when
     * none was saved.
     */
    private void restoreListScroll() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {

        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as for an empty list, is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", index);
                    // The playback state and current index are saved with the scroll position
                    // whenever a list exists.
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
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll and runs a pending auto play. Without a bound service the auto play waits for
     * onServiceConnected, which applies the same rules.
     */
    private void setupRecycler() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio98281);


            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A track index from the launching intent wins over the plain auto start, which plays
            // track 0; each flag is cleared even when playback was not allowed to start.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress display; before the options menu exists
     * the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        startProgressWhenReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only with a bound service whose list is the same logical list as the shown one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateNowPlaying() {

        // Refreshes only while the service plays this list; the title is written only when the
        // title view was dropped, and the progress chain starts when the service is playing.
        if (audioService != null && isPlayingThisPlaylist() ) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    showTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                showCurrentTime(text);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                showCurrentTime("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * The list is put in the manager's static current slot before the SAVE intent starts; the
     * intent itself names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98281.PlaylistManager.action.SAVE",
                null,
                this,
                Radio98281_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME",
                "Radio98281_playlist.json");

        Radio98281_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager; an empty expander with
     * the folder, modes and id becomes the current list first, and the intent carries the array
     * ids and asks for a save afterwards.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98281.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio98281_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio98281/radio_playlist_11";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        // The class name is the list id, so each rebuild gets the same id as the list it replaces.
        expander.id = getClass().getName();

        Playlist newPlaylist = expander.build();
        Radio98281_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio98281_track_files);

                intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio98281_track_titles);

                intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio98281_track_descriptions);

                intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio98281_track_types);

        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME",
                "Radio98281_playlist.json");
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
    }


    /**
     * Setup order: views and controls, restored dialog and status state, launch extras, then
     * playlist loading or building, theme and ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio98281_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id given in their own
            // layout.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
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

        if (defaultNameResId == -1) {
            defaultNameResId = AppInfo.getStationId(this);
        }

        // Restored dialog state makes the playlist load use a maximum age of 0.
        boolean savedShowingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                showTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Absent extras leave autoPlayTrack at -1, meaning no requested track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and notification launches never auto start.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // installs the list, and only a fresh start recomputes the refresh flags.
        if (!Radio98281_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98281_track_types,
                    R.array.Radio98281_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list up to one day old is accepted.
                long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                if (savedShowingTrackInfo || gettingTrackInfo) {
                    maxPlaylistAge = 0;
                }
                loadPlaylist(maxPlaylistAge);
            } else {
                // A list that needs no expansion is built right here from the arrays, without the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio98281/radio_playlist_11";

                expander = expander.withResources(this,
                        R.array.Radio98281_track_files,
                        R.array.Radio98281_track_titles,
                        R.array.Radio98281_track_descriptions,
                        R.array.Radio98281_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.id = getClass().getName();

                playlist = expander.build();

                setupRecycler();
            }
        } else {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio98281_track_types,
                        R.array.Radio98281_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before gets its spinner back.
            if (Radio98281_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, bottomLayout);

        // The rotation at creation is stored in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share action enabled the share item stays in the bar with its icon; otherwise
        // it is removed.
        if (shareActionEnabled) {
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

        // The refresh item exists only for expandable lists; a deferred spinner request is
        // replayed once the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        boolean handled = false;

        // Repeat items change nothing without a list; the share item builds its text from the
        // service's now-playing track when there is one, else from the shown list's current track,
        // else the station name.
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio98281.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatModeAndSave(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatModeAndSave(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatModeAndSave(mode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode1 = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode1, null);
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.refresh:
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // URL items get their uri appended after a space.
                    if (audioItem != null && audioItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String defaultName = AppInfo.getStationName(this, defaultNameResId);
                    text = getString(R.string.listening_to, defaultName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int savedHeaderColor, int savedWindowColor) {
        // -1 means no saved header color, so the controls keep their background.
        if (savedHeaderColor != -1) {
            toolbarColor = savedHeaderColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(savedWindowColor);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;

        if (view != null) {
            int viewId = view.getId();
            // Play hands the list to the service and starts the current index, or 0 without a
            // list.
            if (viewId == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(),
                            null,
                            Radio98281.this,
                            audioService.getClass());

                    // Set the starting track for the audio service
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {

                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            Radio98281.this,
                            audioService.getClass());

                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio98281.this,
                            audioService.getClass());

                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // Previous and next go to the service while it plays this list; otherwise only the
                // shown list's index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null,
                            Radio98281.this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }

            } else if(viewId == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null,
                            Radio98281.this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }

            } else if(viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode,
                            getString(R.string.audio_shuffle_is_on));
                } else {

                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
                // mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatModeAndSave(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatModeAndSave(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatModeAndSave(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }
        }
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98281_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, bottomLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether the parent screen is reachable.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the dialog, lookup and status state read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        AudioItem item = pendingItem;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate uses 0.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped, so no callback or later step
        // uses them after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private int displayRotation = -1;

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so a later setupRecycler restores it.
        saveListState();

        configChanging = false;
    }

    /**
     * First step of the set-sound flow: records the request and asks the user to open the write
     * settings screen for this app's package; the answer comes back to onActivityResult with
     * request code 50.
     */
    private void requestSettingsPermission(int requestType, int playlistIndex) {

        pendingRequestType = requestType;
        pendingTrackIndex = playlistIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With access granted the flow goes on to the storage permission step for the
                // recorded request; without it the request is dropped.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestStoragePermission; the pending
        // request is cleared afterwards whatever the result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {

        boolean result = true;

        // Before API level 23 write settings access needs no grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony; only PHONE_TYPE_NONE reports none.
        if (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    private LocalBroadcastManager localBroadcastManager;

    /**
     * Binds the audio service once, unless a bind is already bound or requested; the cache service
     * is bound on every start. Receivers are registered once per start because onStop sets their
     * fields back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.START",
                    null,
                    Radio98281.this,
                    AudioService.class);
            intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Register to receive messages broadcast
        // when preparing, when starting/resuming, when pausing, when stopping playback,
        // and when updating the Now Playing text,
        // so we can update our button states and Now Playing UI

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

        // Register for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usanewyork.Radio98281.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Initialize the UI
        updateNowPlaying();
    }

    /**
     * Set when a bind to the audio service is requested and reset when onStop unbinds, so onStart
     * and playTrack do not request a second bind.
     */
    private boolean bindRequested = false;
    private CacheHandle pendingCacheState;

    @Override
    public void onStop(){
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable
                && !Radio98281_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task if we're being backgrounded
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the service now
        // that we're leaving this activity
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Clean up audio broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Clean up ringtones broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Clean up playlist manager broadcast receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop the cached view references
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            // On return the list follows the manager's state: a last EXPANDED status rebuilds it,
            // a SAVED status reloads the file with a one day maximum age.
            PlaylistStatus status = Radio98281_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    /**
     * Track index from the launching intent; -1 means none, and it is cleared once setupRecycler
     * or onServiceConnected has handled it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onUserLeaveHint() {
    }

}
