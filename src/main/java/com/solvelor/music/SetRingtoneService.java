/*
 * Work runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * extras, and copyToMediaStore describes the track in a ContentValues row, inserts it and streams
 * the track's bytes into it. Only the uri it returns is made the default of the requested type. A
 * missing AUDIO_ITEM extra or any failing step surfaces as an IOException or RuntimeException,
 * which ends in the ERROR broadcast.
 */
package com.solvelor.music;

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
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (a bundled asset from its folder,
 * or a file) into shared storage, enters it in MediaStore, makes it the default of that type, and broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    /**
     * Every extra name and broadcast action is this prefix plus a short name, e.g. PREFIX +
     * "RINGTONE_SET", so senders and receivers must build the same strings.
     */
    private static final String PREFIX = "com.solvelor.music.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without RINGTONE_TYPE is treated as a ringtone request.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action and is switched only after setActualDefaultRingtoneUri
        // returns, so a failure anywhere before that line reports ERROR.
        String result = "ERROR";
        try {
            Uri uri = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // item may be null here, because a missing extra makes copyToMediaStore throw a
            // NullPointerException that lands in this catch.
            Log.w(TAG, "Cannot set " + (item != null ? item.uri : null) + " as sound of type " + type, e);
        }
        Intent done = new Intent(PREFIX + result);
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match it.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The display name is the text after the last slash, so "tones/bell.mp3" gives "bell.mp3";
        // a uri without a slash is used whole, since lastIndexOf returns -1.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Exactly one of the three flags is true for the three known types; any other type leaves
        // all three false while the file still goes into the ringtones directory.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // before Android 10 MediaStore has no RELATIVE_PATH: the entry names its file in shared storage
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the public directory when needed, so the path stored in DATA can be written.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        ContentResolver resolver = getContentResolver();
        // An asset is opened under the folder extra, so folder "sounds" and uri "bell.mp3" open
        // "sounds/bell.mp3"; otherwise item.uri is read as a file path. The source is opened
        // before the insert, so an unreadable source leaves no MediaStore row behind.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri)) {
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // Copies in chunks until read returns -1; a failed write deletes the inserted row
            // before rethrowing, so no entry without its data stays in the store.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".mp3") ? "audio/mpeg" : lower.endsWith(".ogg") ? "audio/ogg"
                : lower.endsWith(".wav") ? "audio/x-wav" : "audio/*";
    }
}
