/*
 * Records a finished download in a cache file that may not be the map in memory. It uses the map
 * registered under the file name, or else reads the file, or else starts an empty map. It then
 * sets the item's path, cached flag and DOWNLOADED state and writes the map back. Finally it
 * broadcasts SAVED or ERROR with the item's key, keeping the foreground notification from onCreate
 * while it works.
 */
package com.solvelor.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded file (extras KEY, PATH) as cached in another cache's file (extra AUDIO_CACHE_FILENAME), then
 * broadcasts SAVED with the download's autoplay extras, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.solvelor.music.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        // Intents with any other action are dropped without a broadcast.
        if (!"com.solvelor.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        // The reply starts as ERROR and becomes SAVED only after the write succeeds, so any
        // IOException leaves the ERROR action, with its message as an extra.
        Intent done = new Intent("com.solvelor.music.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a new map with the service's capacity is
                    // started instead.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // The path is set before the cached flag and the state, so a status listener told of
            // DOWNLOADED finds the item's path already in place.
            map.setItemPath(key, path);
            map.setItemInCache(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            done.setAction("com.solvelor.music.AudioCacheUpdater.broadcast.SAVED");
            done.putExtra(EXTRA_PREFIX + "PATH", path);
            done.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            // The autoplay flag and PendingIntent are passed through unchanged for the receiver to
            // act on.
            done.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            done.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
