/*
 * Holds a station's tracks and the position in them, and builds, saves and restores such
 * playlists. PlaylistExpander turns string arrays into AudioItems, fetching .pls and .m3u links
 * over HTTP on a worker thread, and build() wraps them in a Playlist. PlaylistLoader writes a
 * Playlist to an app-private JSON file and reads it back. Both helpers are one-shot: a
 * compare-and-set from PENDING to RUNNING lets the work run once, and a CANCELLED state written
 * from another thread outlasts DONE and FAILED. advance and previous walk the items through a
 * playing order made lazily.
 */
package com.ixlevan.usanewyork;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's ordered list of AudioItems, with a current index (-1 = none) that advance and
 * previous move through in the order the shuffle mode gives, wrapping round as the repeat mode
 * says.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Where the tracks come from: the station's own resource arrays. */
    public enum PlaylistSource
    {
        AUTOMATIC
    }

    public enum AdvanceReason
    {
        MANUAL
    }

    /** Class name of the activity that owns the playlist. */
    public String id;
    /** The station's playlist key, "RadioNNNNN/radio_playlist_N"; the same as folder. */
    public String name;
    /** Asset folder of the playlist's asset items: the station's playlist key. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Last playback state of the service while it played this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String title;
    public String description;
    public String author;
    public String category;
    public String genre;
    public String artwork;
    public String version;

    /**
     * Only PlaylistExpander.build and PlaylistLoader.fromJson add to this list, before the
     * playlist is handed out, so the cached order always covers exactly these items.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Item indexes in playing order, made for orderMode. */
    private int[] order;
    private ShuffleMode orderMode;

    Playlist()
    {
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // There is no range check. An out-of-range index makes getCurrentItem return null and
        // getPosition return -1, so the next advance goes to the first track in playing order.
        currentIndex = index;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Same owner and the same tracks in the same order; other may be null. */
    public boolean isSameAs(Playlist other)
    {
        // TextUtils.equals treats two null ids as equal. Folder, modes and metadata are not
        // compared, only the owner and the items.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /** Whether other is this very playlist. */
    public boolean isEqualTo(Object other)
    {
        return this == other;
    }

    /** Index of the item that isSameAs item, or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item at uri, or -1. */
    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // TextUtils.equals is null-safe, so a null uri finds the first item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** Uri of the item at index, or null outside the list. */
    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves to the next track in playing order. A manual advance moves on under ONE_TRACK too.
     * Past the last track the list starts again under either repeat mode, and ends (index -1)
     * when repeat is OFF. From no current track it goes to the first.
     */
    public void advance(AdvanceReason reason)
    {
        int[] playingOrder = getOrder();
        if (playingOrder.length == 0)
        {
            return;
        }
        // Position -1 (no current track) gives next 0, the first track in order. For example, with
        // order {2,0,1} and currentIndex 0, the position is 1, so next is 2 and currentIndex
        // becomes 1. From 1, next is 3, which equals the length: repeat OFF then gives -1, and the
        // other modes give order[0], which is 2.
        int next = getPosition(playingOrder) + 1;
        if (next == playingOrder.length)
        {
            if (repeatMode == RepeatMode.OFF)
            {
                currentIndex = -1;
                return;
            }
            next = 0;
        }
        currentIndex = playingOrder[next];
    }

    /**
     * Moves to the previous track in playing order. Before the first track it goes to the last
     * under either repeat mode, and stays on the first when repeat is OFF.
     */
    public void previous()
    {
        int[] playingOrder = getOrder();
        if (playingOrder.length == 0)
        {
            return;
        }
        // From no current track, the position -1 gives -2. That also lands here, so it goes to the
        // last track, or to the first when repeat is OFF.
        int previous = getPosition(playingOrder) - 1;
        if (previous < 0)
        {
            // For example, with order {2,0,1} and currentIndex 2, previous is -1. ALL_TRACKS then
            // picks order[2], which is 1, while OFF stays on order[0], which is 2.
            previous = repeatMode == RepeatMode.OFF ? 0 : playingOrder.length - 1;
        }
        currentIndex = playingOrder[previous];
    }

    /** The playing order; a new random one whenever shuffle is turned on. */
    private int[] getOrder()
    {
        // The order is rebuilt only when shuffleMode differs from the mode it was made for.
        // Turning shuffle off gives 0..n-1 again, turning it back on gives a fresh random order,
        // and setting the same mode keeps the current one.
        if (order == null || orderMode != shuffleMode)
        {
            order = new int[items.size()];
            for (int i = 0; i < order.length; i++)
            {
                order[i] = i;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                Random random = new Random();
                // This is a Fisher-Yates shuffle: each slot i swaps with a random j from 0 to i,
                // so every ordering is equally likely.
                for (int i = order.length - 1; i > 0; i--)
                {
                    int j = random.nextInt(i + 1);
                    int swap = order[i];
                    order[i] = order[j];
                    order[j] = swap;
                }
            }
            orderMode = shuffleMode;
        }
        return order;
    }

    /** Position of the current index in playingOrder, or -1. */
    private int getPosition(int[] playingOrder)
    {
        for (int i = 0; i < playingOrder.length; i++)
        {
            if (playingOrder[i] == currentIndex)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the station's arrays hold a playlist link: a live stream entry whose file is a .pls
     * or .m3u playlist. Such a list is expanded by the station's PlaylistManager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // types is indexed by the same i as files, so the types array must be at least as long as
        // files.
        for (int i = 0; i < files.length; i++)
        {
            if (isPlaylistLink(AudioItem.TrackType.fromName(types[i]), files[i]))
            {
                return true;
            }
        }
        return false;
    }

    /** Nothing to prepare before playlists are compared. */
    public static void ensureInitialized()
    {
    }

    private static boolean isPlaylistLink(AudioItem.TrackType type, String file)
    {
        String path = getPath(file);
        // The query is stripped and the path lower-cased first, so "LIST.M3U?x=1" counts as a
        // link, but only for a live-stream type.
        return type.isLiveStream() && (path.endsWith(".pls") || path.endsWith(".m3u"));
    }

    /** file without its query, in lower case. */
    private static String getPath(String file)
    {
        int query = file.indexOf('?');
        return (query < 0 ? file : file.substring(0, query)).toLowerCase(Locale.US);
    }

    /**
     * Builds a Playlist from a station's four parallel arrays (file, title, description and type
     * of each track). withResources takes the entries as they are; expand, run by the
     * PlaylistManagers on their worker thread, puts in place of each playlist link the streams it
     * lists. build() gives null when an expansion failed or was cancelled.
     */
    public static class PlaylistExpander
    {
        private static final int TIMEOUT_MILLIS = 15000;
        private static final Pattern PLS_FILE = Pattern.compile("(?i)File\\d+=(.+)");
        /**
         * Gives compare-and-set on the volatile state field, so a run and a cancel on different
         * threads cannot both win the same transition.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistExpander, PlaylistLoader.LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, PlaylistLoader.LoaderState.class, "state");

        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        /** Becomes the playlist's id. */
        public String id;
        /** Becomes the playlist's folder and name. */
        public String folder;
        public String title;
        public String description;
        public String author;
        public String category;
        public String genre;
        public String artwork;
        public String version;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /** The playlist link being read, so cancel can break off the read. */
        private volatile HttpURLConnection connection;

        /** For an activity, which then sets the fields. */
        public PlaylistExpander(Context context)
        {
        }

        /** For a manager expanding the playlist with this id and name. */
        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.folder = name;
        }

        /** Adds the entries of the four string-array resources as they are. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // All four arrays are read at index i, so each must be at least as long as files.
            // State is left PENDING, and build accepts that.
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, fetching each playlist link over HTTP and adding the streams it lists
         * (with the link's title, description and type) in its place. Blocks; a link that cannot
         * be read or lists no stream makes the expansion fail.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only the first call on a PENDING expander does the work. A second call, or a call
            // after cancel, returns without adding items.
            if (!STATE.compareAndSet(this, PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING))
            {
                return this;
            }
            try
            {
                // Cancellation is checked before each entry. Items already added remain, but build
                // then returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
                    if (isPlaylistLink(type, files[i]))
                    {
                        for (String stream : fetchStreams(files[i]))
                        {
                            // Each stream copies the link entry's title, description and type, so
                            // a link listing three streams gives three items with the same title.
                            items.add(new AudioItem(stream, titles[i], descriptions[i], type));
                        }
                    }
                    else
                    {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A compare-and-set is used rather than a plain write, so a cancel that arrived
                // during the loop stays CANCELLED and is not overwritten by DONE.
                STATE.compareAndSet(this, PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.DONE);
            }
            catch (IOException e)
            {
                // This also catches the IOException that cancel's disconnect causes in a blocked
                // read. The state is then CANCELLED, so the compare-and-set fails and the
                // expansion counts as cancelled, not failed.
                STATE.compareAndSet(this, PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The stream URLs the .pls or .m3u playlist at link lists. */
        private List<String> fetchStreams(String link) throws IOException
        {
            URL url = new URL(link);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // The connection is published before the isCancelled check. cancel writes the state
            // before reading connection, so a cancel either is seen by that check or disconnects
            // this connection.
            connection = c;
            try
            {
                if (isCancelled())
                {
                    throw new IOException("cancelled");
                }
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                int code = c.getResponseCode();
                // Only 200 is accepted here; any other code makes the whole expansion fail.
                if (code != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException(link + ": HTTP " + code);
                }
                // The format is chosen from the link's path: anything that is not .pls is parsed
                // as an m3u line list.
                boolean pls = getPath(link).endsWith(".pls");
                List<String> streams = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    line = line.trim();
                    if (pls)
                    {
                        Matcher file = PLS_FILE.matcher(line);
                        if (file.matches())
                        {
                            streams.add(new URL(url, file.group(1).trim()).toString());
                        }
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        streams.add(new URL(url, line).toString());
                    }
                }
                if (streams.isEmpty())
                {
                    throw new IOException(link + " lists no stream");
                }
                return streams;
            }
            finally
            {
                // The field is cleared so that a later cancel does not reach a connection this
                // method has finished with.
                connection = null;
                c.disconnect();
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build()
        {
            // PENDING (withResources only) and DONE both give a playlist.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled())
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = folder;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.version = version;
            // The items are copied into the new playlist's own list, so later changes to the
            // expander do not reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops the expansion; safe from any thread. */
        public void cancel()
        {
            // This is a plain write, not a compare-and-set, so cancel overrides any state,
            // including DONE. build after cancel always returns null.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null)
            {
                // Disconnecting breaks off a read blocked in fetchStreams, which then throws and
                // ends expand.
                c.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files directory, with the time it was
     * saved, and loads it back. Setting state to CANCELLED from another thread cancels it: a
     * cancelled loader neither reads nor writes, and stays cancelled.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /**
         * The field is public and volatile so another thread can cancel by writing CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** For loading. */
        public PlaylistLoader()
        {
        }

        /** For saving playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file is a FileNotFoundException; an unreadable one, or one
         * that holds no saved playlist, another IOException.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // This makes a loader single-use: a loader that has loaded, or been cancelled, neither
            // loads nor saves again.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING))
            {
                return;
            }
            try
            {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    // The whole file is read into memory before parsing.
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                    {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally
                {
                    in.close();
                }
                // UTF-8 matches the encoding save writes with.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                // The result is kept only if the loader is still RUNNING. A cancel during the read
                // discards it, leaving playlist null and timestamp 0.
                if (STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE))
                {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                }
            }
            catch (IOException e)
            {
                // A FileNotFoundException is rethrown as it is, so callers can tell a missing file
                // apart from a broken one.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException(fileName + " holds no saved playlist", e);
            }
        }

        /** The playlist load read, or null when it read none. */
        public Playlist createPlaylist(Context context)
        {
            // context is not used; the result comes only from an earlier load, or from the
            // constructor.
            return playlist;
        }

        /** Writes the playlist, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException
        {
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING))
            {
                return;
            }
            try
            {
                long now = System.currentTimeMillis();
                // The timestamp is added to the playlist's own JSON object; its key is not among
                // the playlist keys written by toJson.
                byte[] bytes = toJson(playlist).put("timestamp", now).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file with the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(bytes);
                }
                finally
                {
                    out.close();
                }
                // The timestamp is set only after the write succeeded.
                timestamp = now;
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            }
            catch (IOException e)
            {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            catch (JSONException e)
            {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                // On Android, JSONObject.put with a null value leaves the key out, and fromJson's
                // optString with a null fallback restores that null.
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("category", playlist.category)
                    .put("genre", playlist.genre)
                    .put("artwork", playlist.artwork)
                    .put("version", playlist.version)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            // These fields are required. A missing key throws JSONException and an unknown name
            // throws IllegalArgumentException; load reports both as a file holding no saved
            // playlist.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.genre = json.optString("genre", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.version = json.optString("version", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                // uri, title and description may come back null when their keys were absent.
                AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                playlist.items.add(audioItem);
            }
            return playlist;
        }
    }
}
