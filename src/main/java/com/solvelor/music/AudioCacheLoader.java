/*
 * Loads a saved cache map in the background. onHandleIntent reads the named file and registers the
 * resulting map with AudioCacheService under that same name. It then reports the outcome in a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the
 * file name and echoes the merge-and-delete flag, so its receiver can decide what to do with the
 * loaded map.
 */
package com.solvelor.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME, registers the map under that name with AudioCacheService, then
 * broadcasts LOADED (or FILE_NOT_FOUND, ERROR), echoing extra MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.solvelor.music.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.solvelor.music.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The flag defaults to false when the starting intent lacks it.
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
