/*
 * Owns the single MediaPlayer that plays the current playlist track. It moves through Stopped,
 * Preparing, Playing and Paused, broadcasting each change as well as the now-playing text, the
 * position once a second and errors. Commands arrive as startService intents; a PLAY for a
 * playlist the service does not hold is parked until the static hooks report that a manager
 * expanded or loaded it. A track plays from its pinned, downloaded file in the audio_cache.dat map
 * if there is one, from the bundled asset for asset items, or else from its URL.
 */
package com.ixlevan.usanewyork;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a station's playlist through a MediaPlayer on the music stream. Activities bind to it and
 * send it commands with startService; it reports by local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.ixlevan.usanewyork.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlevan.usanewyork.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlevan.usanewyork.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixlevan.usanewyork.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixlevan.usanewyork.audio.action.PREVIOUS";

    private static final String EXTRA_PREFIX = "com.ixlevan.usanewyork.extra.";
    private static final String BROADCAST_PREFIX = "com.ixlevan.usanewyork.broadcast.";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * The period, in milliseconds, of positionUpdater's POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running instance, for the static hooks the playlist managers call from their worker
     * thread. Only the main thread reads or writes it.
     */
    private static AudioService instance;
    /**
     * Bound to the main looper, so the static hooks move to the main thread before they touch
     * instance or the service's fields.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Always 3 in this app; sent back with each state change as PLAYER_TYPE.
     */
    public int playerType;

    /**
     * While null, NEXT and PREVIOUS do nothing, and a PLAY without a playlist id is dropped by
     * playTrack.
     */
    private Playlist playlist;
    /**
     * Stays set after a stop, so fail can still name it; hasCurrentTrack also checks the state.
     */
    private AudioItem currentItem;
    /** The downloaded file the current track plays from, or null while it streams. */
    private String currentFile;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * A new player is created for every new track and released on stop, completion, error and
     * destroy; it is null in between.
     */
    private MediaPlayer player;
    /** Whether the player has finished preparing its track. */
    private boolean prepared;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A play from a download's PendingIntent that waits for its playlist to be loaded.
     */
    private boolean autoStart;
    /**
     * The id that a parked PLAY waits for, compared with each loaded playlist's id; null when
     * nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * The load request from the parked PLAY intent. It is cleared when the playlist arrives, when
     * it is resent after an expansion, when it is cancelled, or when autoStart is turned off.
     */
    private PendingIntent pendingLoadIntent;

    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable schedules itself again only while playing, so a pause or stop ends the
            // loop at the next tick; releasePlayer also removes it.
            if (state == PlaybackState.Playing)
            {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                localBroadcastManager.sendBroadcast(intent);
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * A manager loaded a fresh playlist: a play waiting for it starts now.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Read on the main thread, where onCreate and onDestroy set it; with no running
                // service the loaded playlist is ignored.
                AudioService service = instance;
                if (service != null && service.isWaitingFor(loaded))
                {
                    service.pendingPlaylistId = null;
                    service.pendingLoadIntent = null;
                    service.setPlaylist(loaded);
                    // A pendingTrackIndex that the playlist rejects falls back to the first item
                    // inside playTrack.
                    service.playTrack(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A manager expanded the playlist whose stub is given. A play still waiting for it asks once
     * more for the load; the manager runs that load after saving the expanded playlist.
     */
    public static void onPlaylistExpanded(final Playlist source)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                // Only the first expansion resends the load: pendingLoadIntent is cleared before
                // sending, so a later expansion finds nothing to send.
                if (service != null && service.isWaitingFor(source) && service.pendingLoadIntent != null)
                {
                    PendingIntent loadIntent = service.pendingLoadIntent;
                    service.pendingLoadIntent = null;
                    service.sendLoadIntent(loadIntent);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The last created service becomes instance, and onDestroy clears it only while it still
        // points to this one.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android 8.0 on; on earlier versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action passes every branch below and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Example: holding playlist A, a PLAY for id B parks the request and asks for B's
            // load, while a PLAY with id A, or with no id, plays from the held playlist at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                waitForPlaylist(intent, playlistId, trackIndex);
            }
            else
            {
                playTrack(trackIndex);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stopPlayback();
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                // A -1 index after the advance means the playlist ran out, and playOrStop then
                // stops playback.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playOrStop(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                playlist.previous();
                playOrStop(playlist.getCurrentIndex());
            }
        }
        // Not sticky: a service the system kills is not restarted until a new command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Replaces the playlist; the track being played goes on until the next command.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack()
    {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /**
     * True while the current track plays from its network URL.
     */
    public boolean isStreaming()
    {
        // Asset items and items with a cached file both count as not streaming.
        return hasCurrentTrack() && !currentItem.isAsset() && currentFile == null;
    }

    /**
     * The downloaded file of an item in the activities' audio cache, or null if it has none on disk.
     */
    private static String getCachedFile(AudioItem item)
    {
        // Only a pinned item with an existing file plays from disk. An unpinned item, or one whose
        // file is gone, plays from its URL; the empty path from getFilePath is no file either.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap == null || !cacheMap.getItem(item.uri).pinned)
        {
            return null;
        }
        String path = cacheMap.getFilePath(item.uri);
        return new File(path).isFile() ? path : null;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /**
     * The play position in milliseconds, or -1 while there is none.
     */
    public int getPosition()
    {
        // The player is asked only once prepared and while playing or paused; while preparing,
        // stopped or without a player, the answer is -1.
        if (player != null && prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused))
        {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // SEQUENTIAL while there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The repeat mode is the playlist's, which the playlist's own advance follows too.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Whether a play that waits for its playlist starts when the playlist arrives. The activities
     * turn it off when they hand the service a playlist of their own.
     */
    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
        if (!autoStart)
        {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
        }
    }

    /**
     * Stops and releases the current track, so nothing is left to resume.
     */
    public void stopPlayback()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // Ends the started state; while activities are still bound, the service lives on until
        // they unbind.
        stopSelf();
    }

    /**
     * Pauses playback; a track still preparing stays paused once prepared.
     */
    private void pause()
    {
        // Stopped and Paused ignore the command.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
        {
            // A player still preparing cannot be paused, so only the state changes; onPrepared
            // then sees Paused and does not start.
            if (prepared)
            {
                player.pause();
            }
            setState(PlaybackState.Paused);
            // false keeps the notification visible while the service leaves the foreground.
            stopForeground(false);
        }
    }

    /**
     * Plays the playlist's item at trackIndex, or its first item for an index outside it. A
     * paused or preparing item that is already the one asked for goes on instead of starting again.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }
        if (!playlist.isValidIndex(trackIndex))
        {
            // Example: an index that isValidIndex rejects, such as one past the end, plays item 0.
            trackIndex = 0;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // Stored before the same-track check, so the playlist's current index follows the request
        // on both paths.
        playlist.setCurrentIndex(trackIndex);
        // The same track while Playing passes both branches and just returns, so a repeated PLAY
        // does not restart it.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem))
        {
            if (state == PlaybackState.Paused && prepared)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            else if (state == PlaybackState.Paused)
            {
                // Paused before it had finished preparing: back to Preparing, so that onPrepared
                // starts it.
                setState(PlaybackState.Preparing);
            }
            return;
        }

        releasePlayer();
        currentItem = item;
        // Asset items never look in the cache; other items use a pinned cached file when one
        // exists.
        currentFile = item.isAsset() ? null : getCachedFile(item);
        setNowPlayingText(item.title != null ? item.title : "");
        // TRACK_CHANGED goes out before the new player exists; the state stays that of the old
        // track until setState below.
        localBroadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        prepared = false;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // Example: folder "tracks" and uri "a.mp3" open the asset tracks/a.mp3, while a
                // null or empty folder opens a.mp3 at the asset root.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player no longer needs the descriptor once setDataSource has returned.
                descriptor.close();
            }
            else
            {
                player.setDataSource(currentFile != null ? currentFile : item.uri);
            }
            // Prepares in the background; onPrepared or onError is called later.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException covers bad arguments and illegal states from setDataSource; either
            // way ERROR is broadcast and the service stops.
            fail();
        }
    }

    /**
     * Plays trackIndex; -1, where the playlist's advance ran out, stops playback.
     */
    private void playOrStop(int trackIndex)
    {
        if (trackIndex == -1)
        {
            stopPlayback();
        }
        else
        {
            playTrack(trackIndex);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Set even when a pause came meanwhile, so a later PLAY resumes with player.start().
        prepared = true;
        if (state == PlaybackState.Preparing)
        {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes: the same track again under ONE_TRACK,
     * else the next in playing order, which past the end is the first again unless repeat is OFF.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        releasePlayer();
        // Set without a broadcast: it makes playTrack below treat even the same item as new, so
        // ONE_TRACK replays it from the start, and listeners see no Stopped between tracks.
        state = PlaybackState.Stopped;
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
        {
            playTrack(playlist.getCurrentIndex());
        }
        else
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playOrStop(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /**
     * The current track cannot be played: ERROR is broadcast and playback stops.
     */
    private void fail()
    {
        // An item with no title is named by its uri.
        String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_open_file, name));
        // Stopped first: the activities clear their now-playing text on Stopped, and show the error there.
        stopPlayback();
        localBroadcastManager.sendBroadcast(intent);
    }

    private void waitForPlaylist(Intent intent, String playlistId, int trackIndex)
    {
        // Setting autoStart arms isWaitingFor; a later setAutoStart(false) drops the parked play.
        autoStart = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null)
        {
            // The title shows at once, before the playlist arrives.
            setNowPlayingText(title);
        }
        pendingLoadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (pendingLoadIntent != null)
        {
            // Sent now; if the playlist must first be expanded, onPlaylistExpanded sends the same
            // request again.
            sendLoadIntent(pendingLoadIntent);
        }
    }

    private boolean isWaitingFor(Playlist loaded)
    {
        return autoStart && loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id);
    }

    private void sendLoadIntent(PendingIntent loadIntent)
    {
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled load can never arrive, so the wait is dropped.
            pendingPlaylistId = null;
            pendingLoadIntent = null;
        }
    }

    private void releasePlayer()
    {
        // Stops the position ticks before the player they read is released.
        mainHandler.removeCallbacks(positionUpdater);
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the new state; while preparing or playing the service is in the foreground.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        // The playlist carries it too, so the station's list marks the row being played.
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
        {
            // Called on every change to Preparing or Playing, which also refreshes the
            // notification text.
            startForeground(R.id.audio_player_notification, buildNotification());
        }
        if (newState == PlaybackState.Playing)
        {
            // Removed first, so repeated Playing changes never run two update loops; run() sends
            // one position at once and schedules the next.
            mainHandler.removeCallbacks(positionUpdater);
            positionUpdater.run();
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Its content intent opens the playlist's own station, marked as coming from the notification
     * so the station does not start playing again.
     */
    private Notification buildNotification()
    {
        Intent open = new Intent();
        // The playlist id doubles as the class name of the station activity to open.
        open.setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT: a matching existing PendingIntent is reused,
        // with its extras updated.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.listening_to, nowPlayingText))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private Intent newBroadcast(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Example: newBroadcast("ERROR") gives action com.ixlevan.usanewyork.broadcast.ERROR with
        // category DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
