/*
 * Makes an audio track the device's default ringtone, notification sound or alarm, working on a
 * background thread as an IntentService. onHandleIntent reads the track, the asset folder and the
 * sound type from the intent and calls setSound. setSound first records the track in the media
 * store with flags for its type, then copies the bytes into the entry's file, then sets the new
 * URI as that type's default. The outcome goes out as a local broadcast, RINGTONE_SET on success
 * or ERROR on any exception.
 */
package com.mivorio.dev893577.app1071762;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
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
 * Makes a track the phone's ringtone, notification sound or alarm: copies it to the public folder
 * of that sound type, records it in the media store and makes it that type's default. Broadcasts
 * RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra and action name so they stay apart from other apps' names.
     */
    private static final String PREFIX = "com.mivorio.dev893577.app1071762.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            setSound(item, folder, type);
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            result.setAction(BROADCAST_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Picks the public folder for the sound type; TYPE_RINGTONE and any value not listed go to
        // the ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The file keeps the last segment of the track's URI as its name, so a URI ending in
        // /tones/bell.mp3 gives bell.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The type comes from the file extension: bell.mp3 gives audio/mpeg, and an extension
        // MimeTypeMap does not know gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For the three listed types exactly one of these flags is true; for any other type all
        // three are false while the file still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound;
        OutputStream out;
        // From Android 10 on, the app names a relative folder and writes through the content URI
        // the insert returns. It does not write to a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store writes the file into the public folder itself.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = resolver.insert(table, values);
            out = sound != null ? resolver.openOutputStream(sound) : null;
        } else {
            // Before Android 10 the file is written at its path and the entry records that path in
            // the DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
            sound = resolver.insert(table, values);
        }
        // A failed insert or stream stops the work before any bytes are copied or any default is
        // set.
        if (sound == null || out == null) {
            throw new IOException("Unable to record " + name + " in the media store");
        }

        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // Both streams are closed when the copy ends, even when a read or write fails.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
        // The default is set only after the whole file is written, so it never points at a partial
        // copy.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }
}
