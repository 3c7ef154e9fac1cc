package com.lorrerel.klash;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound, one request at a time
 * on the IntentService worker thread. The track's file is copied into the shared storage's
 * Ringtones, Notifications or Alarms folder through the media store, flagged there for its use,
 * and made the default of its type. The outcome goes out as a local broadcast: RINGTONE_SET with
 * the type, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    public static final String EXTRA_AUDIO_ITEM      = "com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER    = "com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE   = "com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE   = "com.lorrerel.klash.SetRingtoneService.ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = "com.lorrerel.klash.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR        = "com.lorrerel.klash.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try
        {
            setSound(item, folder, type);
            Intent result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        catch (Exception e)
        {
            Intent result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * Copies the track into a new media store entry and makes it the default sound of the type.
     * An asset is read from the playlist's folder, any other track from its uri; a live stream
     * has no end to copy.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        if (item == null || item.uri == null || item.uri.length() == 0)
        {
            throw new IOException("No track given");
        }
        if (item.type.isLive())
        {
            throw new IOException(getString(R.string.unable_to_set_live_stream, getTypeName(type)));
        }

        String assetPath = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
        try
        {
            Uri uri = copyToMediaStore(in, name, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Enters the file in the media store, flagged for the type, and writes it into the shared
     * storage's folder of that type. From Android 10 the media store places the file itself (by
     * RELATIVE_PATH) and takes its content through the entry's uri; before, the file is written
     * in the public folder and the entry names it (DATA). An earlier copy of the same name in
     * that folder is replaced.
     */
    private Uri copyToMediaStore(InputStream in, String name, AudioItem item, int type) throws IOException
    {
        String dirName = getDirectoryName(type);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
        if (item.artist != null)
        {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
            deleteEntries(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                          new String[] { name, dirName + "/" });
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
            {
                throw new IOException(getString(R.string.unable_to_set_no_external_storage, getTypeName(type)));
            }
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            deleteEntries(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        }

        Uri uri = resolver.insert(table, values);
        if (uri == null)
        {
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, getTypeName(type)));
        }
        OutputStream out = (file != null) ? new FileOutputStream(file) : resolver.openOutputStream(uri);
        if (out == null)
        {
            throw new IOException("Could not write " + uri);
        }
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
        return uri;
    }

    /**
     * Deletes the entries that the selection finds, one by one (a provider may refuse a delete
     * that matches nothing).
     */
    private void deleteEntries(Uri table, String selection, String[] args)
    {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID }, selection, args, null);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    resolver.delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
                }
            }
            finally
            {
                cursor.close();
            }
        }
    }

    private static String getDirectoryName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private String getTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }
}
