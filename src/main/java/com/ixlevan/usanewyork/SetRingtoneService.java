/*
 * IntentService that reads an AudioItem, an asset folder and a sound type from intent extras,
 * copies the audio into shared storage and makes it the system default for that type.
 * onHandleIntent runs on the service's worker thread, so the blocking copy stays off the UI
 * thread, and only the toasts move to the main thread. Either outcome is reported twice: as a
 * local broadcast named with PREFIX, and as a toast naming the sound type.
 */
package com.ixlevan.usanewyork;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * storage, registered with the MediaStore as that kind of sound, and sets it. It broadcasts
 * RINGTONE_SET or ERROR and tells the user the outcome itself.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix shared by the extra keys and the broadcast actions; for example, PREFIX + "ERROR" is
     * the failure action.
     */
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
        // A missing type defaults to TYPE_RINGTONE, and any value other than notification or alarm
        // gets the ringtone label.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        try
        {
            Uri uri = copyToMediaStore(item, folder, type);
            // Without permission to write system settings this throws a SecurityException, which
            // the catch below turns into the ERROR outcome.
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
     * the sound type, entered in the MediaStore as that kind of sound; returns its MediaStore uri.
     * From Android Q the MediaStore writes the file itself; before, the file is written and then
     * entered by its path, replacing an older entry for it.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException
    {
        String directoryName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment names both the stored file and the MIME guess; for example, uri
        // "tones/bell.mp3" gives "bell.mp3".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Asset items are read from the app's assets, under folder when it is non-empty; for
        // example, folder "tones" and uri "bell.mp3" open "tones/bell.mp3". Other items are
        // streamed from their URL. The stream is opened before the try, so a failed open leaves
        // nothing to close.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        try
        {
            // From Android Q the MediaStore places the file by RELATIVE_PATH, and the bytes are
            // written through the resolver with no direct file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
                Uri uri = resolver.insert(contentUri, values);
                if (uri == null)
                {
                    throw new IOException("MediaStore refused " + fileName);
                }
                copy(in, resolver.openOutputStream(uri));
                return uri;
            }

            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            directory.mkdirs();
            File file = new File(directory, fileName);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Any earlier row for the same path is deleted first, so repeated runs leave one
            // MediaStore entry for the file.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] {file.getAbsolutePath()});
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null)
            {
                throw new IOException("MediaStore refused " + file);
            }
            return uri;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Copies in to out and closes out.
     */
    private void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            // Each read may fill less than the buffer, so only count bytes are written; -1 marks
            // the end of input.
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // out is closed even when a read or write fails, while in stays open for the caller to
            // close.
            out.close();
        }
    }

    private void broadcast(String name)
    {
        Intent intent = new Intent(PREFIX + name);
        // Receivers match on the action and the default category, and the local manager delivers
        // only within this app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void tellUser(final String message)
    {
        // The worker thread has no looper, so the toast is posted to the main looper. The
        // application context is used because the service may already be destroyed when the toast
        // runs.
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
