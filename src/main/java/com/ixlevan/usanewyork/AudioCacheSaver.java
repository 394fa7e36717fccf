/*
 * Persists a registered cache map as a foreground IntentService. onCreate posts the notification
 * that a foreground start needs. Each request then looks the map up in AudioCacheService's
 * registry by file name and writes it with AudioCacheMap.writeTo. It broadcasts the outcome
 * together with the file name.
 */
package com.ixlevan.usanewyork;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME to that private file, and reports SAVED or
 * ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        showNotification(this);
    }

    /**
     * A service started with startForegroundService has to show a notification at once.
     */
    static void showNotification(Service service)
    {
        // AudioCacheUpdater calls this as well and passes the same notification id and channel.
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.ixlevan.usanewyork.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // A file name with no registered map is reported as ERROR, and the file is not touched.
        if (map == null)
        {
            result = "ERROR";
        }
        else
        {
            try
            {
                map.writeTo(this, filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Example: a failed write yields action
        // com.ixlevan.usanewyork.AudioCacheSaver.broadcast.ERROR, with the file name as extra.
        Intent broadcast = new Intent("com.ixlevan.usanewyork.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlevan.usanewyork.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
