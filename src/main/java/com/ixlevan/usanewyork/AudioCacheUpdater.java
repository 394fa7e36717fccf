/*
 * Edits one entry of a named cache file and saves it, running as a foreground IntentService. It
 * prefers the map registered with AudioCacheService, so that map's unsaved changes are written
 * too. Otherwise it reads the file, and a missing file starts an empty map. The broadcast copies
 * every extra of the request, so the receiver gets the same key, path and file name back.
 */
package com.ixlevan.usanewyork;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: extra.KEY becomes
 * DOWNLOADED at extra.PATH in the file extra.AUDIO_CACHE_FILENAME, which is then saved. Reports
 * SAVED or ERROR by local broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlevan.usanewyork.extra.KEY");
        String result = "SAVED";
        try
        {
            // The registered map if the service has one, else the file's content.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                // A fresh map has no deletion listener, so evictions while reading or adding
                // delete files without notice.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try
                {
                    map.readFrom(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A new file.
                }
            }
            // The order sets path, then pinned flag, then DOWNLOADED. The statusListener of a
            // registered map is called only in the last step, after the path and flag are already
            // set.
            map.setFilePath(key, intent.getStringExtra("com.ixlevan.usanewyork.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Writing a registered map here also saves everything else that map holds.
            map.writeTo(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixlevan.usanewyork.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
