/*
 * Tracks downloaded audio by source URI in an insertion-ordered map, whose removeEldestEntry hook
 * enforces the size limit. The hook deletes the evicted item's file and tells deletionListener.
 * The setters create items on demand in state NONE. Files are stored by name only and resolved
 * against the app's external files folder. writeTo and readFrom round-trip the whole map through a
 * JSON array in a private file, and statusListener hears each state change made through
 * setItemStatus, outside the lock.
 */
package com.ixlevan.usanewyork;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by source URI, with their files in one directory. It
 * holds at most its cache size of items: adding one more drops the oldest and deletes its file.
 * All methods may be called from any thread.
 */
public class AudioCacheMap
{
    /**
     * Told of each file the map deletes; filename is the item's source URI.
     */
    public interface CacheMapListener
    {
        void onFileDeleted(String filename, String path, boolean success);
    }

    /**
     * Capacity 0: removeEldestEntry drops every put straight away, so this shared instance never
     * keeps an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because setItemStatus reads it outside the lock, and another thread may set it.
     */
    volatile CacheHandle.StatusListener statusListener;
    volatile CacheMapListener deletionListener;

    /**
     * Guarded by this object's monitor; every access runs inside a synchronized method or block,
     * including the private helpers, which only synchronized callers use.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int defaultCacheSize, CacheMapListener deletionListener)
    {
        this.deletionListener = deletionListener;
        this.items = new LinkedHashMap<String, CacheItem>()
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Example with capacity 2: putting a third URI brings size to 3, so the first
                // inserted entry is removed and its file deleted. Replacing the value of an
                // existing key adds no entry and evicts nothing.
                if (size() <= defaultCacheSize)
                {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * The app's own folder on external storage, which needs no Context to find.
     */
    String getDirectory()
    {
        // The result is only a path; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * Takes in the other map's items; they replace this map's items of the same URI.
     */
    void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems;
        // Copies the other map under its lock, then takes this lock separately, so the two
        // monitors are never held together even when two maps merge into each other.
        synchronized (other)
        {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this)
        {
            // putAll goes through put, so a merge beyond the capacity evicts this map's oldest
            // items and deletes their files. Items of an existing URI keep their old position.
            items.putAll(otherItems);
        }
    }

    synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // Never null: an unknown URI gets CacheItem.empty() and the map is left unchanged, unlike
        // the setters, which add the item.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasFile(String uri)
    {
        CacheItem item = items.get(uri);
        // An item can exist without a file, for example after only its status or size was set.
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    synchronized boolean isCached(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * Takes a source URI, or the file name of an item; gives "" for an item without a file.
     */
    synchronized String getFilePath(String uriOrFileName)
    {
        CacheItem item = items.get(uriOrFileName);
        // When uriOrFileName is not a key, it is taken as a file name. Example:
        // getFilePath("song.mp3") gives the folder plus "/song.mp3" even if no item uses that
        // name.
        String fileName = item != null ? item.fileName : uriOrFileName;
        if (fileName == null || fileName.length() == 0)
        {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    String getFileTempPath(String uri)
    {
        String path = getFilePath(uri);
        // An empty path stays empty rather than becoming ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * A path in the directory that no file and no item has yet, named after the URI.
     */
    synchronized String newFilePath(String uri)
    {
        // Example: if the guessed name N is taken on disk or by an item, the loop tries 1_N, then
        // 2_N and so on, always prefixing the original name, until a name is free.
        String name = URLUtil.guessFileName(uri, null, null);
        String fileName = name;
        for (int i = 1; new File(getDirectory(), fileName).exists() || isFileNameUsed(fileName); i++)
        {
            fileName = i + "_" + name;
        }
        // Nothing is reserved here: the name counts as used only once setFilePath stores it or a
        // file with that name appears.
        return new File(getDirectory(), fileName).getPath();
    }

    private boolean isFileNameUsed(String fileName)
    {
        for (CacheItem item : items.values())
        {
            if (fileName.equals(item.fileName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the file name: the file lies in getDirectory().
     */
    synchronized void setFilePath(String uri, String path)
    {
        // Example: the path .../audio_cache/1_song.mp3 stores 1_song.mp3. A path in another folder
        // loses that folder, and getFilePath will look for the file in getDirectory().
        item(uri).fileName = new File(path).getName();
    }

    synchronized CacheItem.CacheState getState(String uri)
    {
        return getItem(uri).state;
    }

    void setItemStatus(String uri, CacheItem.CacheState state)
    {
        // The state is set under the lock, but the listener is called after the lock is released,
        // so a listener can call back into the map without holding its monitor.
        synchronized (this)
        {
            item(uri).state = state;
        }
        CacheHandle.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(uri, state);
        }
    }

    synchronized void setItemFlag(String uri, boolean flag)
    {
        item(uri).pinned = flag;
    }

    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState state)
    {
        // The two steps take the lock separately, so between them a reader can see the new size
        // with the old state.
        setItemSize(uri, size);
        setItemStatus(uri, state);
    }

    synchronized void setItemSize(String uri, int size)
    {
        item(uri).size = size;
    }

    /**
     * Writes the items as a JSON array to the app's private file of that name.
     */
    synchronized void writeTo(Context context, String filename) throws IOException
    {
        // The array is built fully before the file is opened, so a JSON error leaves the old file
        // untouched; openFileOutput then replaces the file's content.
        JSONArray array = new JSONArray();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("pinned", item.pinned)
                        .put("size", item.size));
            }
        }
        catch (JSONException e)
        {
            // JSON failures surface as IOException, the one checked type that callers handle.
            throw new IOException(e);
        }
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try
        {
            writer.write(array.toString());
        }
        finally
        {
            // Closing also flushes, and an error from it propagates to the caller.
            writer.close();
        }
    }

    /**
     * Adds the items that writeTo wrote to the app's private file of that name.
     */
    synchronized void readFrom(Context context, String filename) throws IOException
    {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try
        {
            // Lines are joined without separators; the JSON that writeTo writes holds no raw line
            // breaks, so nothing is lost.
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                text.append(line);
            }
        }
        finally
        {
            reader.close();
        }
        try
        {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                // Entries are added or overwritten through item(), so reading into a non-empty map
                // merges into it. Entries beyond the capacity evict the earliest ones and delete
                // their files.
                CacheItem item = item(object.getString("uri"));
                // writeTo leaves out the key for a null file name, and the null fallback here
                // turns a missing key back into null.
                item.fileName = object.optString("fileName", null);
                // An unknown state name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into IOException. Items read before the bad entry stay in the
                // map.
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.pinned = object.getBoolean("pinned");
                item.size = object.getInt("size");
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }

    // The item of the URI, added in state NONE when there is none yet.
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            item.state = CacheItem.CacheState.NONE;
            // This put is the one that can trigger eviction of the oldest entry.
            items.put(uri, item);
        }
        return item;
    }

    private void deleteFile(String uri, CacheItem item)
    {
        // Items without a file name are evicted without any deletion or notice.
        if (item.fileName == null || item.fileName.length() == 0)
        {
            return;
        }
        File file = new File(getDirectory(), item.fileName);
        // The listener hears only about files that existed; success is what File.delete returned.
        if (file.exists())
        {
            boolean success = file.delete();
            CacheMapListener listener = deletionListener;
            if (listener != null)
            {
                listener.onFileDeleted(uri, file.getPath(), success);
            }
        }
    }
}
