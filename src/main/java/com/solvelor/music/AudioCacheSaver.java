/*
 * Saves a registered cache map to app storage as a foreground service. onCreate posts the
 * notification that startForeground needs before any intent is handled. onHandleIntent looks the
 * map up in AudioCacheService by file name, writes it to that same file, and reports SAVED or
 * ERROR in a local broadcast carrying the file name.
 */
package com.solvelor.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra FILENAME to that file, then broadcasts SAVED or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheLoader reads and echoes the file name under this same extra key.
     */
    static final String EXTRA_FILENAME = "com.solvelor.music.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        // A name with no registered map is reported as ERROR without touching the file.
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result word is appended to the action, so receivers filter on the full action
        // string.
        Intent done = new Intent("com.solvelor.music.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
