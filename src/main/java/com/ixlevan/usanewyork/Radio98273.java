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
 * The activity is its own click listener for the playback buttons and its own track click and
 * context-menu listener for PlaylistAdapter, which it passes as those listeners when it creates
 * the adapter in refreshPlaylistAdapter.
 */
public class Radio98273
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean ready = true;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop unbinds. playTrack and
     * onStart read it to decide whether another bindService call is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to the player service is issued, so onStart does not bind a second
     * time while the connection callback is still pending. onStop clears it only when the service
     * was actually bound.
     */
    private boolean bindRequested = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the binder in onServiceConnected, so it stays null until that callback runs and
     * is cleared again in onDestroy. Almost every playback path checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set in cacheConnection's callbacks. onStop unbinds the cache service only when this is true.
     */
    private boolean cacheBound;
    /**
     * Background pass started each time the cache service connects. It is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's copy of the list. It is replaced by the service's own object when both hold
     * the same list, and by the manager's object whenever a load or expand broadcast arrives.
     */
    private Playlist playlist;
    private CacheHandle pendingService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Item whose details are being fetched for the waiting dialog (id 3). onPrepareDialog starts
     * the loader for it and showTrackInfo clears it. It is saved as "GettingTrackInfo", so a
     * restored activity can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The trackInfo fields are filled by applyTrackInfo and copied into the track info dialog (id
     * 2) by onPrepareDialog. Any field that is null or empty hides its heading, divider and text.
     * All of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description area. It is captured in onSaveInstanceState only
     * while the dialog shows, reapplied in onPrepareDialog, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * URL of a stream whose info page is not fetched. isHtmlChanged compares against it, and it is
     * restored from saved state under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is on screen. Its OK and cancel handlers clear it, and
     * onCreate reads it to pass a zero maximum age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Async task fetching info for pendingTrackItem. It is cancelled when the waiting dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoLoader;
    private View trackInfoView;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text given to setTitleText, recorded even when no title view exists yet. It is saved as
     * "StatusText" and compared with the no-track string before the title is cleared.
     */
    private String statusText;
    /**
     * Refresh action item used to show the spinner. It stays null until onCreateOptionsMenu runs,
     * and also when the refresh item is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * The four permission flags gate both the context-menu entries and the handling of the
     * matching choices. Ringtone, notification and alarm start false, and share starts true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuShown;
    /**
     * Controls whether the refresh item is kept in the options menu. It is set when the playlist
     * can be expanded and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when the spinner was requested before the menu existed. onCreateOptionsMenu starts the
     * spinner once the refresh item is found, and both spinner methods clear the flag.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    /**
     * One-shot autoplay requests. autoPlayTrack is a row index from the launching intent (-1 for
     * none), and autoPlayOnStart asks for row 0 on a fresh, non-notification launch. Whichever
     * path sees both the service and the playlist first consumes them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedConfig;
    /**
     * Phase of the time-text blink. The blink runnable flips it on every tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor. Work from the info loaders is posted here so that dialog calls
     * run on this handler's thread.
     */
    private final Handler handler;
    private int toolbarColor;
    /**
     * Display rotation read in onCreate. -1 means it has not been read.
     */
    private int rotation;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Request code of a pending ringtone, notification or alarm request.
     */
    private int pendingRequestCode;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * Set from AppInfo.getStationId in onCreate when still -1, and passed to
     * AppInfo.getStationName for the fallback share text.
     */
    int accentColor;

    /**
     * Toast reused for status messages.
     */
    private Toast toast;

    /**
     * Colors applied to the playback controls.
     */
    private int themeColor;
    /**
     * Derived in applyToolbarColors from the toolbar theme's accent, with themeColor as the
     * fallback when the theme cannot be resolved.
     */
    private int themeAccentColor;

    /**
     * Used by requestRingtonePermission, along with the requestCode from
     * onRequestPermissionResult, to cache a track index that can be passed to
     * setRingtone after the permission request is dismissed.
     */
    private int pendingTrackIndex;

    /**
     * Player connection. It stores the service, updates the controls, and then makes the service
     * and the activity share one playlist before serving any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is read through the binder's serviceRef reference, which can yield null.
            // Every later use in this callback is guarded accordingly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync below. It only acts if the service already holds this
            // playlist, for example when the activity returns to a running service.
            updatePlaybackUi();

            // A paused track on this playlist makes the elapsed time blink, the same way a Paused
            // broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist is kept. The activity adopts the service's copy
                // only when it is the same list, so both sides see one current index. A different
                // non-empty list is left playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the service's copy of the playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no list or an empty one, so it receives the activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // The requested track plays only when the service is stopped, or paused on another
                // list. Both autoplay flags are cleared either way, and the return stops
                // autoPlayOnStart from also playing row 0.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                // Fresh launch without a specific track: start row 0 under the same
                // stopped-or-paused-elsewhere rule, and do it at most once.
                if (autoPlayOnStart)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }

                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache connection. It points the service at the shared cache file, folds this screen's own
     * cache file into it, and then starts a CacheSyncTask that reconciles cache states with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is switched to the shared file before the merge, so the entries from
            // "Radio98273_cache.dat" land in "audio_cache.dat".
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98273_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // CacheSyncTask reads the playlist and both services through this activity reference,
            // not through constructor arguments.
            cacheSyncTask.activity = Radio98273.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingService = null;
        }
    };

    /**
     * BlinkTimer runs this toggle repeatedly. startTimeBlink begins it when playback pauses, and
     * stopTimeBlink ends it and leaves the text visible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Toggle the time display on every tick.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress poller. It shows the service position and reschedules itself after 1000 ms only
     * while the service reports playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressRunner = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none, so the time reads "0:00". For
                    // example, 75000 is passed to TimeFormatter.format.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }

                    return;
                }

                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView.
                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressRunner, 1000L);
                }
            }
        }
    };

    /**
     * The -1 values mark "none" for the accent color, the pending permission request, the pending
     * track index, the rotation and the autoplay track.
     */
    public Radio98273()
    {
        super();
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.themeAccentColor = -536870913;

        this.serviceBound = false;
        this.bindRequested = false;
        this.trackInfoTitle = null;
        this.trackInfoAlbum = null;
        this.trackInfoArtist = null;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuShown = true;
        this.blinkVisible = false;
        // The Handler binds to the looper of the thread that constructs the activity.
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Static helper shared by every instance. It answers isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Builds "radio_event" from the activity type.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected boolean isParentReachable()
    {
        // Delegates the up-navigation check to the shared helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio98273_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * From API 23, writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite. Earlier versions grant it at install, so the method returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23)
        {
            // API >= 23, so check the permission.
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Builds share text as the title with the album, artist and year present in parentheses, plus
     * the URI for URL items. For example, title "Song", album "A", no artist and year "1999" gives
     * "Song (A, 1999)". The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With only an artist "B" and no album, the else-if branch gives "Song (B)". A
                // year alone gives "Song (1999)". With no album, artist or year, no parentheses
                // are added.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // For URL items the URI follows after a space. For example, "Song (B)" becomes
                // "Song (B) " followed by the item's URI.
                if (item.isUrl())
                {
                    // Add the file name to the description.
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                description = title;
            }
            else
            {
                // An item without a title is described by its URI alone. A null item or an empty
                // URI leaves the description empty before it is wrapped.
                String path = item.uri;

                if (path != null && path.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Completion point of every info loader. It clears the loader and the pending item at once, so
     * the waiting dialog's cancel handler and onSaveInstanceState no longer treat a fetch as
     * running. The dialog swap is then posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The waiting dialog is removed, not just dismissed, so the next showDialog(3)
                    // builds a fresh one. The info dialog opens at the top because the scroll
                    // offset is reset to 0 first.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. Stream metadata is used only when info is non-null and is not the
     * shared TrackInfo2.empty() instance, which is compared by reference.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcast;

        if (info != null && info != TrackInfo2.empty())
        {
            String newline = System.getProperty("line.separator");

            // With song title "Live Song", the dialog title becomes the item title, two line
            // separators, then "Live Song". With an empty song title, it is just the item title.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // A nonzero online value shows the online text. The listener, peak, max and bitrate
            // numbers go in unchanged.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else
        {
            // Files and failed fetches show only the item's title and description. The stream
            // section is hidden because its text is empty.
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so those rows are hidden in the info
        // dialog whatever the item holds.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Dismissing
     * by back or by touching outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist.
     * Otherwise the play button shows. Buttons are looked up lazily and skipped if they are absent
     * from the layout.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds for it exists. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileOnStorage(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL is never fetched. When lastBadHtml is null, any non-null URL counts as fetchable.
     */
    private boolean isHtmlChanged(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks the user to open the write-settings page. OK launches
     * the system page with request code 50, and onActivityResult checks the grant and continues.
     * Any other button, or a cancel, drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int result)
            {
                switch (result)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Go to the settings page for write settings permissions.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data URI names this app's package, so the system page opens on this
                        // app's own toggle.
                        intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, which may be the same
     * object. The mode's enum name is stored under "PLAYLIST_MODE" with a synchronous commit, and
     * the message is toasted if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service goes through its setRepeatMode method, while the local list only has its field
     * set. The enum name is stored under "REPEAT_MODE" with commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * A color of -1 asks for the toolbar theme's primary color. If the theme attribute does not
     * resolve, themeColor keeps its previous value. The same color then tints the play, pause and
     * stop icons and both text views.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        }
        else
        {
            themeColor = color;
        }

        // The accent starts equal to themeColor and is replaced by the theme's accent only when
        // the toolbar theme resolves.
        themeAccentColor = themeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(themeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(themeColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null)
        {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * telephony present for ringtones. Each failure shows its own long toast. On success
     * SetRingtoneService does the work.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist's asset folder and the RingtoneManager type all
                    // travel as extras. The service reports back with the RINGTONE_SET or ERROR
                    // broadcasts registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use, so it also works after onStop clears other cached
     * views.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then sends the service a play intent with the row index. The item is
     * read from the adapter, so an index the adapter cannot resolve sends nothing.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            // The service is given this playlist before the play intent, so TRACK_INDEX refers to
            // rows of this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView lets updatePlaybackUi set the title from the service again,
            // because it only writes the title when the view reference is null.
            titleView = null;

            // If not yet bound, the service is bound with the same intent, and onServiceConnected
            // refreshes the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * The text is recorded before the view lookup, so it survives in saved state even when the
     * view does not exist.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are accepted, and any other value throws IllegalArgumentException with the value
     * in the message.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * Takes the shuffle mode from the activity's list first, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The blink may have stopped on the invisible phase, so the time is forced visible after
     * stopping. Nothing happens before the time view is known.
     */
    private void stopTimeBlink()
    {
        if (blinkRunner != null && currentTimeView != null)
        {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkRunner != null)
        {
            blinkRunner.start();
        }
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00". The stopped state uses this.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports a
     * device with no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when shared
     * storage is writable.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row index, which onContextItemSelected decodes. Invalid
     * rows get no menu entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setRingtone.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. The
     * grant is checked again because the user may return without enabling it. A denial drops the
     * pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    // Settings can be written now, so continue with the pending request.
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control taps by view id. Playback controls act only through intents to a bound
     * service.
     */
    public void onClick(View view)
    {
        if (null != view)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play gives the service this playlist and resumes at the list's current index, or
                // at 0 when there is no list.
                if (audioService != null)
                {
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
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service holds this playlist, it moves the track. Otherwise only the
                // local cursor moves, and the adapter redraws the highlighted row.
                if (isPlayingPlaylist())
                {
                    // Move to the previous track in the service.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    // Refresh the adapter.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    // Move to the next track in the service.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Refresh the adapter.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaybackMode
                // reports, and toasts the new state.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no list, or a null
                // mode, it counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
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
     * Used by setRingtone (and its callback, onRequestPermissionResult) to check
     * for, request, and handle the permission to write to external storage.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        // First cache the code and track index in case the user is dealing with a
        // permission dialog and rotates the device.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean granted = false;
        // Second step of the ringtone chain, after write-settings access: storage write permission
        // for SetRingtoneService.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // The system reports that an explanation is due, so a confirm dialog comes first. Its
            // OK button issues the real request using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Show an explanation to the user *asynchronously* -- don't
                // block this thread waiting for the user's response! After the
                // user sees the explanation, try again to request the
                // permission.
                String query = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int result)
                    {
                        switch (result)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result arrives in onRequestPermissionsResult with
                                // pendingRequestCode as its request code, which selects the
                                // ringtone type there.
                                ActivityCompat.requestPermissions(Radio98273.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(query, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            granted = true;
        }

        // Request codes 1, 2 and 3 match the context-menu group ids and map to ringtone,
        // notification and alarm. The pending values are cleared once handled.
        if (granted)
        {
            // The permission is already granted, so handle the request now,
            // the same way onRequestPermissionsResult does.
            switch (requestCode)
            {
                case 1:
                    // Ringtone
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Notification sound
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Alarm sound
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * An item id of -1 is not one of this activity's track entries and goes to the superclass.
     * Otherwise the group id selects the action and the item id is the row index.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case 6: // Information
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // The item is stored before the waiting dialog opens, because
                            // onPrepareDialog for id 3 reads pendingTrackItem to start the loader.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                case 1: // Ringtone
                {
                    if (ringtoneAllowed)
                    {
                        // Without write-settings access, the system page is opened first.
                        // Otherwise the storage permission step follows directly. Either path ends
                        // in setRingtone with the ringtone type.
                        if (canWriteSettings())
                        {
                            final int requestCode = 1;
                            final int trackIndex = index;

                            requestRingtonePermission(requestCode, trackIndex);
                        }
                        else
                        {
                            // Go to the settings page for write settings permissions.
                            final int requestCode = 1;
                            final int trackIndex = index;

                            requestWriteSettingsPermission(requestCode, trackIndex);
                        }
                    }
                }
                break;

                case 2: // Notification sound
                {
                    if (notificationAllowed)
                    {
                        // Same two-step chain as the ringtone case, with request code 2 for the
                        // notification sound.
                        if (canWriteSettings())
                        {
                            final int requestCode = 2;
                            final int trackIndex = index;

                            requestRingtonePermission(requestCode, trackIndex);
                        }
                        else
                        {
                            // Go to the settings page for write settings permissions.
                            final int requestCode = 2;
                            final int trackIndex = index;

                            requestWriteSettingsPermission(requestCode, trackIndex);
                        }
                    }
                }
                break;

                case 3: // Alarm sound
                {
                    if (alarmAllowed)
                    {
                        // Same two-step chain, with request code 3 for the alarm sound.
                        if (canWriteSettings())
                        {
                            final int requestCode = 3;
                            final int trackIndex = index;

                            requestRingtonePermission(requestCode, trackIndex);
                        }
                        else
                        {
                            // Go to the settings page for write settings permissions.
                            final int requestCode = 3;
                            final int trackIndex = index;

                            requestWriteSettingsPermission(requestCode, trackIndex);
                        }
                    }
                }
                break;

                case 4: // Share
                {
                    // Shares describeItem's text for the chosen row through ACTION_SEND as plain
                    // text. A missing list or item shows an error toast instead.
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null)
                            {
                                String message = describeItem(audioItem);

                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, AppInfo.getStationName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }

                    }
                }
                break;

                // Downloads the row into the cache and then plays it. Live streams and items that
                // are not downloadable are skipped without a message.
                case 11: // Download to cache and play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // Is this file cacheable?
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Allow the caching service to play the item as soon as it is available.
                                PendingIntent intent;
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // PendingIntents with equal intents and equal request codes would
                                // otherwise resolve to the same token.
                                int code = IdGenerator.next();

                                {
                                    Playlist playlist = this.playlist;
                                    String previousTitle = audioItem.title;
                                    // The play intent carries the row index, player type, playlist
                                    // id, manager action prefix and title. This lets AudioService
                                    // start the track after the download finishes, even if this
                                    // activity is gone.
                                    Intent previousIntent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY", null, this, AudioService.class);

                                    previousIntent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
                                    previousIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);

                                    if (null != playlist)
                                    {
                                        previousIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    previousIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX", Radio98273_PlaylistManager.getActionPrefix());

                                    if (previousTitle != null && !previousTitle.isEmpty())
                                    {
                                        previousIntent.putExtra("com.ixlevan.usanewyork.extra.TITLE", previousTitle);
                                    }

                                    // A nested PendingIntent lets the service have the manager
                                    // reload "Radio98273_playlist.json" before playing, so the row
                                    // index refers to the saved list.
                                    Intent loadIntent = Radio98273_PlaylistManager.createLoadIntent(this, "Radio98273_playlist.json");
                                    int requestCode = IdGenerator.next();
                                    PendingIntent loadPendingIntent = PendingIntent.getService(Radio98273.this, requestCode, loadIntent, 0);

                                    previousIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    intent = PendingIntent.getService(this, code, previousIntent, 0);
                                }

                                if (intent != null)
                                {
                                    // A bound cache service is called directly. Otherwise the
                                    // service is started with a DOWNLOAD intent that carries the
                                    // URI, the autoplay flag and the play PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true, intent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", intent);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                    }
                }
                break;

                // Same cacheability rule as above, but AUTOPLAY is false, so the file is only
                // fetched.
                case 12: // Download in background
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // Is this file cacheable?
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Tell the caching service to download this item.
                                Intent intent;

                                if (null == audioCacheService)
                                {
                                    intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.startDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;

                case 13: // Cancel download
                {
                    // Cancelling needs the bound cache service. There is no start-service fallback
                    // here.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case 19: // Delete from cache
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            Intent intent;

                            // Deleting works either way: directly through the bound service, or
                            // through a DELETE intent that starts it.
                            if (null == audioCacheService)
                            {
                                intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                case 14:
                case 15: // Play
                {
                    // Groups 14 and 15 both start the chosen row through playTrack.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16: // Pause
                {
                    boolean pause = false;

                    // Pause, stop and size clearing act on the service only when it plays this
                    // playlist and the chosen row is its current one.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            pause = true;
                        }
                    }

                    if (pause)
                    {
                        // Set the service player type and pause playback.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 17: // Stop
                {
                    boolean stop = false;

                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            stop = true;
                        }
                    }

                    if (stop)
                    {
                        // Set the service player type and stop playback.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // The cached size is zeroed for the row. If the row is the service's current track
                // of this list, playback stops first. Without a bound cache service, the current
                // track is still stopped but its size is not cleared.
                case 18: // Clear the cached size of the track
                {
                    boolean updated = false;

                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            // Stop the track in the service first.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            }

                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            updated = true;
                        }

                        // The adapter redraws only after something was stopped or changed.
                        if (updated)
                        {
                            // Refresh the adapter.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                default:
                    // Unknown group ids are passed to the superclass.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores saved state, chooses the autoplay mode and starts or reuses the
     * playlist load. Binding and receivers wait for onStart.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98273_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (null != musicControlsStub)
        {
            // The controls stub is inflated before the buttons are looked up, because the play,
            // pause and stop views come from radio_controls. An inflated id of -1 (View.NO_ID)
            // keeps the id from the inflated layout.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControlsContent = musicControlsStub.inflate();

            if (null == musicControlsContent)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Locate the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, and a vertical LinearLayoutManager is kept for saving and
        // restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoDisplayed = false;

        if (accentColor == -1)
        {
            accentColor = AppInfo.getStationId(this);
        }

        // trackInfoDisplayed becomes true if the info dialog was showing or a fetch was pending.
        // The playlist load below then gets a zero maximum age.
        if (savedInstanceState != null)
        {
            // Restore the layout status.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoDisplayed = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                trackInfoDisplayed = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the content.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent for autoplay.
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // A launch extra names a row to autoplay. It is read only on a fresh start, so
            // recreating the activity never replays it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Row 0 autoplays only on a fresh launch that did not come from a notification.
        if (savedInstanceState != null || fromNotification)
        {
            // Do not autoplay when restoring the app, or if coming from a notification.
            autoPlayOnStart = false;
        }
        else
        {
            autoPlayOnStart = true;
        }

        // Load or build the playlist unless the playlist manager is already busy.
        if (!Radio98273_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio98273_track_types, R.array.Radio98273_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                long maxAge = 0L;

                // Accept a cached playlist up to a day old unless track info is being shown.
                if (!showingTrackInfo && !trackInfoDisplayed)
                {
                    // 86400000 ms is 24 hours. A saved playlist up to a day old is accepted. The
                    // load replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // A list that cannot be expanded is built right away from the resource arrays,
                // with repeat OFF and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.folder = "Radio98273/radio_playlist_3";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio98273_track_files, R.array.Radio98273_track_titles, R.array.Radio98273_track_descriptions, R.array.Radio98273_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaybackMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio98273_track_types, R.array.Radio98273_track_files);
            }

            if (Radio98273_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Request control of the volume buttons for this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // Records the display rotation at creation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = windowManager.getDefaultDisplay();

        if (disp != null)
        {
            rotation = disp.getRotation();
        }

        // -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs. Id 2 shows track details and id 3 waits for them. Each is built once and
     * refilled by onPrepareDialog on every showDialog call.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2: // Track info
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Waiting for track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the loader and clears the pending item, so no info
                // dialog pops up afterwards. removeDialog makes the next request build a new
                // dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoLoader != null)
                        {
                            // Stop the task loading the info.
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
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
     * The share item is forced into the toolbar with its icon. The refresh item stays only when
     * the list can be refreshed, and a spinner requested before the menu existed starts here.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /**
     * Cancelling the loader keeps its callback from posting dialogs to a destroyed activity.
     */
    public void onDestroy()
    {
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that set handled stop here. Everything else falls through to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved before the manager rebuilds the list, so
                // refreshPlaylistAdapter can return to it.
                saveScrollPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(mode, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(mode, null);
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            }
            break;

            case R.id.share:
            {
                // The share text comes first from the service's now-playing text, with the URI for
                // URL items. Next comes describeItem for the list's current row, and last the
                // station name.
                Intent shareIntent = null;
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    // Get the current title.
                    String track = audioService.getNowPlayingText();

                    // The no-track placeholder is not shared as a title.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, track);
                    }

                    // Get a reference to the current item to share its details.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (currentItem.isUrl())
                        {
                            // Add the file name to the description.
                            if (message.length() > 0)
                            {
                                message += " ";
                            }

                            message += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();

                    // Get a description of the current item for sharing.
                    message = describeItem(currentItem);
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getStationName(this, accentColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback state are stored each time the activity leaves the
     * foreground.
     */
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainedConfig = false;
    }

    /**
     * Copies the stored track info into dialog 2, or starts the info fetch for dialog 3.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                String text;

                if (title != null)
                {
                    text = trackInfoTitle;

                    if (text == null || text.length() <= 0)
                    {
                        text = getString(R.string.track_has_no_title);
                    }

                    title.setText(text);
                }

                View heading, line;
                TextView content;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider and a text. All three show only when the
                // text is non-null and non-empty, and all three hide otherwise. Artist, album and
                // year follow that pattern below.
                boolean visible = (trackInfoArtist != null && trackInfoArtist.length() > 0);

                if (visible)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (content != null)
                    {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (content != null)
                    {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                content = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

                if (visible)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (content != null)
                    {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (content != null)
                    {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                content = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = (trackInfoYear != null && trackInfoYear.length() > 0);

                if (visible)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (content != null)
                    {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (content != null)
                    {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section is non-empty only when applyTrackInfo got real stream
                // metadata.
                visible = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);

                if (visible)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (content != null)
                    {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (content != null)
                    {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                content = (TextView) trackInfoView.findViewById(R.id.description_text);
                visible = (trackInfoDescription != null && trackInfoDescription.length() > 0);

                if (visible)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (content != null)
                    {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Before that the ScrollView has no content height to scroll
                            // into.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (content != null)
                    {
                        content.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Picks a loader by item type. Live streams fetch stream metadata unless their URL
            // matches lastBadHtml. Assets and other files read file info. Each path ends in
            // showTrackInfo.
            final AudioItem pendingItem = pendingTrackItem;

            if (pendingItem != null)
            {
                boolean getFromWeb = pendingItem.type.isLiveStream();

                if (getFromWeb)
                {
                    // See if the page has been detected as bad.
                    String url = pendingItem.uri;
                    boolean goodPage = isHtmlChanged(url);

                    if (goodPage)
                    {
                        // Get the shoutcast info from the server.
                        pendingTrackItem = pendingItem;
                        StreamInfoListener listener = new StreamInfoListener()
                        {
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(pendingItem, info);
                            }

                            public void onError(String url, int code)
                            {
                            }
                        };
                        StreamInfoTask streamInfoLoader = new StreamInfoTask(listener);

                        trackInfoLoader = streamInfoLoader;
                        // The task's result calls showTrackInfo, which clears trackInfoLoader and
                        // swaps the dialogs.
                        streamInfoLoader.execute(url);
                    }
                    else
                    {
                        // Show just the URL.
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                }
                else // Get the MP3 file info.
                {
                    pendingTrackItem = pendingItem;
                    // For files, the loaded TrackInfo is not copied into the dialog.
                    TrackInfoCallback infoListener = new TrackInfoCallback()
                    {
                        public void onTrackInfoLoaded(TrackInfo info)
                        {
                            // A file has no stream status: the item's title and description show.
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    };

                    if (pendingItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoLoader = assetTask;

                        try
                        {
                            String fileName = pendingItem.uri;
                            // Assets live under the playlist folder. For example, uri "a.mp3" in
                            // folder "Radio98273/radio_playlist_3" opens
                            // "Radio98273/radio_playlist_3/a.mp3". An empty folder leaves the uri
                            // as it is.
                            String folderName = playlist != null ? playlist.folder : "Radio98273/radio_playlist_3";

                            if (folderName != null && !"".equals(folderName))
                            {
                                fileName = folderName + "/" + fileName;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            assetTask.execute(descriptor);
                        }
                        catch (IOException ioe)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // still opens with the item's title and description.
                            ioe.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(pendingItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask urlTask = new UrlInfoTask(infoListener);
                        trackInfoLoader = urlTask;
                        urlTask.execute(pendingItem.uri);
                    }
                }
            }
            else
            {
                // With nothing pending, for example after a cancelled fetch, the waiting dialog is
                // removed in a posted runnable rather than inside this prepare call.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 match requestRingtonePermission. The ringtone is set only when the first
     * result is granted, using the stored pendingTrackIndex. The pending values are cleared for
     * every code.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Ringtone permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Notification permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Alarm permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable list, the manager's status decides the action. EXPANDED
     * reruns the expansion, which also saves. SAVED reloads the file if it is under a day old. Any
     * other status sends nothing.
     */
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio98273_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set during a configuration-change teardown, and cleared again by onPause.
        retainedConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads back, including "LastBad7Html". The
     * dialog scroll offset is refreshed only while the info dialog shows.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    public void onStart()
    {
        // Runs each time the activity becomes visible. It binds both services and registers the
        // three local receivers, which onStop undoes.
        super.onStart();

        // Make sure the preferences activity did not change the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player service.
        if (!serviceBound && !bindRequested)
        {
            // A START intent binds with BIND_AUTO_CREATE, which creates the player service if
            // needed. The bind is skipped while one is bound or pending.
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. onStop unbinds it only after its connection
        // callback has set cacheBound.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields, so the next onStart registers them again exactly once.
        if (audioReceiver == null)
        {
            // Initialize the audio player service api broadcast receiver
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");

            filter.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the player connection arrives this does nothing, because it needs audioService.
        updatePlaybackUi();
    }

    public void onStop()
    {
        // Saves an expandable list, cancels the cache sync, unbinds, unregisters the receivers and
        // forgets cached views.
        super.onStop();

        if (playlistExpandable)
        {
            // Save the playlist unless the playlist manager is already saving or expanding it.
            if (!Radio98273_PlaylistManager.isSavingOrExpanding(this))
            {
                // savePlaylist hands the current list to the manager to write
                // "Radio98273_playlist.json", unless the manager is already saving or expanding
                // it.
                savePlaylist();
            }
        }

        if (null != cacheSyncTask)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Invalidate these elements so they will be refreshed when restarting.
        titleView = null;
        // A stale seek bar reference would keep receiving updates, so it is dropped and looked up
        // again. The spinner is also stopped and its deferred start cleared.
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Called with two colors for the toolbar.
     * The first color is used as the background of the music controls,
     * the second one tints the controls and their text.
     *
     * @param color1 The background color, or -1 to leave it unchanged.
     * @param color2 The color for the controls, or -1 for the theme color.
     */
    protected void onToolbarSwatchReady(int color1, int color2)
    {
        // A color of -1 leaves the background unchanged but still reapplies the control tint. For
        // a tint of -1, applyToolbarColors falls back to the theme color.
        if (color1 != -1)
        {
            // LinearLayout that is the container for the play buttons.
            toolbarColor = color1;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (null != musicControls)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(color2);
    }

    protected void onUserLeaveHint()
    {
        // Nothing to do when the user leaves.
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner. Before the menu exists,
     * the flag defers this to onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // Start the spinner to indicate no data is shown yet.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            // Start was executed, so don't try to restart later.
            progressWhenReady = false;
        }
        else
        {
            // Menu is not ready when activity is first started, so we start the spinner later.
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // The flag is cleared even without a menu, so a deferred start does not fire after the
        // work is done.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Syncs the title, time and buttons with the service. It acts only while the service holds
     * this playlist, and writes the title only when the title view reference was cleared.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                // A position of -1 shows "0:00". The progress poller is started only when the
                // service is playing and the time view exists.
                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                // Resume progress update in case returned while playing.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunner, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True when the service's current list is the same list as the activity's. It says nothing
     * about whether audio is playing.
     */
    private boolean isPlayingPlaylist()
    {
        boolean haveReference = audioService != null && playlist != null;
        boolean result = haveReference && playlist.isSameAs(audioService.getPlaylist());

        return result;
    }

    /**
     * Asks the manager to read "Radio98273_playlist.json", passing maxAge in milliseconds. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98273.PlaylistManager.action.LOAD", null, this, Radio98273_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98273_playlist.json");
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98273.PlaylistManager.action.SAVE", null, this, Radio98273_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98273_playlist.json");
        // The list is handed over through the manager's static slot before the SAVE intent,
        // because the intent itself carries only the file name.
        Radio98273_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays
     * and starts the refresh spinner.
     */
    private void startPlaylistExpand()
    {
        // The EXPAND request uses the application context, so it does not hold onto this activity.
        Intent intent = new Intent("com.ixlevan.usanewyork.Radio98273.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98273_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.folder = "Radio98273/radio_playlist_3";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // The manager's slot is seeded with a list built from the expander with repeat OFF and the
        // current shuffle mode. The intent carries the resource array ids to expand from.
        Radio98273_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98273_track_files);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98273_track_titles);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98273_track_descriptions);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98273_track_types);
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98273_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file itself. The PLAYLIST_EXPANDED
        // handler therefore does not call savePlaylist, and it stops the spinner.
        intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new list, then restores the
     * saved scroll row and serves a pending autoplay request.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Create the adapter.
        PlaylistAdapter adapter = null;
        int listRowRes = R.layout.audio_list_row_radio98273;

        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, listRowRes);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay needs both the list and the service. If the service is not bound yet, the flags
        // stay set and onServiceConnected handles them instead.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts only when the service is stopped or is paused on a
                // different playlist. A playlist that is already active is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes. It is separate from the
     * activity-private preferences used for the scroll position.
     */
    private static final String PREFS_FILE = "com.ixlevan.usanewyork.AudioActivity";

    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        return prefs;
    }

    /**
     * Saves the current index and playback state to preferences.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example while the list is empty, so row 0 is
            // stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (null != editor)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The playback state is stored by its enum name next to the list's current
                        // row. commit writes synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }


    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (null != prefs)
        {
            // With nothing stored, the list scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

	/*
     * The broadcast receiver for playlist manager events.
	 */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies. LOADED and EXPANDED adopt the manager's list, NOT_LOADED
         * starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
         */
        public void onReceive(Context context, Intent intent)
        {
            String encodedStatus;
            PlaylistStatus status;
            String action = intent.getAction();

            if ("com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Get playlist.
                Playlist current;
                // Worked out before the list is replaced: true when the service has no list or
                // holds the same list as the old one. Only then is the service switched to the new
                // list.
                boolean equalPlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read while the old list is still in place, so the new list
                // keeps it. Repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = Radio98273.this.getPlaybackMode();
                current = Radio98273_PlaylistManager.getCurrentPlaylist();

                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconcile runs after the field is replaced, so the service's current row and
                    // state carry over to the new list before the adapter shows it.
                    reconcilePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded list is written back, which refreshes the saved file's age.
                    savePlaylist();

                    if (equalPlaylists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // The blink resumes when the new list is the one the service holds paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start the expansion task to create the media list from the resource arrays.
                startPlaylistExpand();
            }
            else if ("com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Get playlist.
                Playlist current;
                boolean equalPlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio98273.this.getPlaybackMode();
                current = Radio98273_PlaylistManager.getCurrentPlaylist();

                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcilePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (equalPlaylists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if (!"com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanewyork.Radio98273.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is an enum name. valueOf throws IllegalArgumentException on an
                // unknown name and NullPointerException on null, so null is checked first.
                encodedStatus = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");

                if (encodedStatus != null)
                {
                    status = PlaylistStatus.valueOf(encodedStatus);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's current track and playback state over to the
         * given playlist and hands the playlist to the service.
         *
         * @param playlist The playlist that was either loaded or expanded.
         */
        private void reconcilePlaylist(Playlist playlist)
        {
            // Without a bound service or a list, nothing happens.
            if (audioService != null && playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null)
                {
                    Playlist.ensureInitialized();

                    // The activity field already refers to the new list at this point, so both
                    // checks compare the service's list with it. If the service holds an unrelated
                    // list, the method returns without handing over the new one.
                    if (!servicePlaylist.isEqualTo(Radio98273.this.playlist))
                    {
                        if (!servicePlaylist.isSameAs(playlist))
                        {
                            return;
                        }

                        // Use the service's current index if it still points at the service's current item,
                        // otherwise look the item up in the new playlist.
                        int currentIndex = servicePlaylist.getCurrentIndex();

                        // The service's index is kept only if it still points at the service's
                        // current item. Otherwise that item is looked up in the new list, first as
                        // an item and then by its URI. -1 means not found.
                        if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null)
                            {
                                // Try the item, then the file name.
                                currentIndex = playlist.indexOf(currentItem);

                                if (currentIndex == -1)
                                {
                                    currentIndex = playlist.indexOf(currentItem.uri);
                                }
                            }
                            else
                            {
                                currentIndex = -1;
                            }
                        }

                        // Only an index inside the new list is applied. Otherwise the list's own
                        // current index stays.
                        if (playlist.isValidIndex(currentIndex))
                        {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }

                    // The list takes the service's state, and the service then receives the new
                    // list, also when it had none before.
                    playlist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }

	/*
     * The broadcast receiver for setting ringtones from the service.
	 */

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
     * The broadcast receiver for events from the cache service.
	 */

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // No cache events are handled here.
        }
    }

    /*
     * The broadcast receiver for events from the audio service.
	 */

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service holds this activity's playlist, so events
         * from another list never touch these controls.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action))
                {
                    // Reflect the change in the playback state for the current track.
                    String stateName = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                    intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
                    // The state travels as an enum name. valueOf throws on a missing or unknown
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Playing syncs the title and time, shows pause and stops the blink.
                        // Preparing shows the new track's title with the time at zero.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;

                        case Preparing:
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;

                        // Paused shows play and makes the elapsed time blink. Stopped resets
                        // progress, shows play and stops the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            // Clear the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;
                    }

                    // Every state change redraws the rows, so the row showing the current track
                    // follows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position defaults to 0 when the extra is missing. For example,
                        // 125000 is passed to TimeFormatter.format.
                        int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);

                        // Update seek bar position and time change.
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);

                        // Update time change.
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Update the title bar.
                    String nowPlaying = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");

                    // An empty now-playing text shows the no-track string. While the service is
                    // stopped, any other title is cleared unless the no-track text already shows.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        // While stopped, clear the title unless it shows the no-track text.
                        boolean showingOtherText = statusText != null && !statusText.equals(getString(R.string.no_track));

                        if (showingOtherText)
                        {
                            nowPlaying = "";
                        }
                    }

                    setTitleText(nowPlaying);
                }
                else if ("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to update for a track change.
                }
                else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action))
                {
                    // A non-null error message replaces the title.
                    String errorText = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");

                    if (errorText != null)
                    {
                        setTitleText(errorText);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist. It brings each cached entry's pin and state in line with
     * the files on storage and marks the current track's playback state. onPostExecute redraws the
     * list if anything changed.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Radio98273 activity;

        protected void onCancelled()
        {
        }

        /**
         * Reads the activity's fields from the background thread. The loops stop early once the
         * task is cancelled, as onStop does.
         */
        protected Object doInBackground(Object[] arguments)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Queued downloads start only while ConnectivityUtils reports the device online.
                boolean isDownloadAllowed = ConnectivityUtils.isOnline();

                if (activity.audioService != null)
                {
                    boolean isMatched = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (isMatched)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another list, AudioItem.empty() stands in for its
                        // current item, so no row counts as current.
                        currentItem = AudioItem.empty();
                    }

                    // A player service is bound, so also reflect the playback state of the current item.
                    int playlistCapacity = activity.playlist.size();

                    for (int i = 0; i < playlistCapacity && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean matchesCurrent = item.isSameAs(currentItem);
                            boolean isCurrent = isMatched && matchesCurrent;

                            if (activity.audioCacheService.isCached(fromUri))
                            {
                                // Get the cache item for this row.
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // Pinned entries keep their pin only while their file exists.
                                // Unpinned DOWNLOADED entries are pinned if the file exists and
                                // reset to NONE if it does not. Other entries are left alone here.
                                if (cacheItem.pinned)
                                {
                                    // A pinned item is unpinned unless its file is
                                    // present. A DOWNLOADED item is pinned under that condition,
                                    // else reset to NONE.
                                    if (!activity.isCachedFileOnStorage(cacheItem.fileName))
                                    {
                                        // Unpin the item.
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isCachedFileOnStorage(cacheItem.fileName))
                                    {
                                        // Pin the item.
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        // Restore 'not cached' status.
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                if (isDownloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Start downloading the queued item.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && !isCurrent)
                                {
                                    // Stop showing playback status.
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Show the current playback state on the current track's row.
                            if (isCurrent)
                            {
                                CacheItem.CacheState itemStatus;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        itemStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        itemStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // Neither playing nor paused, so the row keeps its status
                                        // and nothing is marked changed.
                                        continue;
                                    }

                                    itemStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(fromUri, itemStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // There is no player service, so just handle caching.
                    int playlistCapacity = activity.playlist.size();

                    for (int i = 0; i < playlistCapacity && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.isCached(fromUri))
                            {
                                // Get the cache item for this row.
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // Same pin rules as above, without playback state: unpin unless
                                // the file is present, and pin or reset DOWNLOADED items.
                                if (cacheItem.pinned)
                                {
                                    // A pinned entry whose file exists needs no change, so it is
                                    // skipped without marking changed.
                                    if (activity.isCachedFileOnStorage(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    // Unpin the item.
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                }
                                else
                                {
                                    // Unpinned entries other than DOWNLOADED need no change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (activity.isCachedFileOnStorage(cacheItem.fileName))
                                    {
                                        // Pin the item.
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        // Restore 'not cached' status.
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        /**
         * The result is the Boolean from doInBackground. A cancelled task leaves the list alone.
         */
        protected void onPostExecute(Object result)
        {
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
