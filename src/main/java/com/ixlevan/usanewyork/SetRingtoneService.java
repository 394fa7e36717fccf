package com.ixlevan.usanewyork;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio to shared
 * storage, registers the copy with the MediaStore and sets it. It broadcasts RINGTONE_SET or ERROR
 * and tells the user the outcome itself.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.ixlevan.usanewyork.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        try
        {
            File file = copyToSharedStorage(item, folder, type);
            Uri uri = register(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("RINGTONE_SET");
            tellUser(getString(R.string.ringtone_set, item.title, typeName));
        }
        catch (IOException | RuntimeException e)
        {
            broadcast("ERROR");
            tellUser(getString(R.string.unable_to_set_ringtone, typeName));
        }
    }

    /**
     * Copies the asset under folder, or the file at the item's URL, into the public directory for
     * the sound type.
     */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException
    {
        String directoryName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        directory.mkdirs();
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        if (item.isAsset())
        {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        else
        {
            in = new URL(item.uri).openStream();
        }
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        return file;
    }

    /**
     * Replaces any MediaStore entry for the file by one marked as the given sound type.
     */
    private Uri register(File file, String title, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] {path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null)
        {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    private void broadcast(String name)
    {
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void tellUser(final String message)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
