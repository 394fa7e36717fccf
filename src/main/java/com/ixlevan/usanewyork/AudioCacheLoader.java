/*
 * Loads a saved cache file off the main thread, as an IntentService that handles one request at a
 * time. Each request reads the file into a fresh map sized by the default cache size and publishes
 * it through AudioCacheService's registry. It answers by a local broadcast whose action ends in
 * the result.
 */
package com.ixlevan.usanewyork;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by extra.FILENAME into a new cache map, registers it with
 * AudioCacheService under that name, and reports LOADED, FILE_NOT_FOUND or ERROR by local
 * broadcast, echoing extra.MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
        // Stays LOADED unless the read fails; a missing file is reported apart from other I/O
        // failures.
        String result = "LOADED";
        try
        {
            // No deletion listener is given, so files that the capacity limit drops while reading
            // are deleted without notice.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readFrom(this, filename);
            // The service takes the map from the registry when LOADED arrives.
            AudioCacheService.registerCacheMap(filename, map);
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        // Example: a missing file yields action
        // com.ixlevan.usanewyork.AudioCacheLoader.broadcast.FILE_NOT_FOUND. It carries the file
        // name and the echoed merge flag, which is false when the request had none.
        Intent broadcast = new Intent("com.ixlevan.usanewyork.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlevan.usanewyork.extra.FILENAME", filename);
        broadcast.putExtra("com.ixlevan.usanewyork.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlevan.usanewyork.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
