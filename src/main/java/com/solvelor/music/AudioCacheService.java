/*
 * An Android service that owns the current audio cache map, whose items are keyed by URI, and
 * hands downloading, loading, saving and updating of cache files to separate services, then
 * follows their outcomes through local broadcasts. Requests arrive as onStartCommand actions or
 * through the AudioCacheApi methods. A download marks its item QUEUED, raises a foreground
 * notification and stays in a pending set until a downloader broadcast reports it done, cancelled
 * or failed; when the last one ends the map is saved if it changed. A static registry maps cache
 * file names to loaded maps, so switching caches can reuse a map instead of reloading it. Dirty
 * state comes from two timestamps, and the savingFile and loadingFile names suppress duplicate
 * saver and loader requests.
 */
package com.solvelor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods below forward to currentMap and do nothing, or return an empty value,
 * when it is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file that currentMap belongs to. It starts empty, meaning no file, and
     * only switchCache assigns it.
     */
    private String currentFile = "";
    /**
     * startLoader clears this when it starts the named file, so that file is not loaded twice;
     * when it is non-empty, each saver outcome starts a load for it and then clears it.
     */
    private String queuedFile = "";
    /**
     * Name of the file with a saver request in flight. startSaver refuses a second request for the
     * same name until a saver broadcast for that name resets this to empty.
     */
    private String savingFile;
    /**
     * Name of the file with a loader request in flight. startLoader refuses a second request for
     * the same name, and the loader receiver resets it on LOADED for the current file, CANCELLED,
     * or a non-merge error.
     */
    private String loadingFile;
    /**
     * The map that API calls and downloader broadcasts act on. The constructor creates it,
     * switchCache and mergeAndDelete replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap currentMap;

    /**
     * Millisecond timestamps compared by isDirty. The status listener and successful loads advance
     * lastChangeTime; a SAVED broadcast for savingFile advances lastSaveTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    // keeps track of the files being downloaded. Entries are URIs.
    private Set<String> pendingDownloads;

    /**
     * onCreate creates and registers each receiver with the local broadcast manager only while it
     * is null; onDestroy unregisters each and sets it back to null, so a receiver is never
     * registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Obtained in onCreate; used to create the channel and to replace the download notification
     * with progress updates.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented for each download that startDownload starts and decremented by
     * onDownloadFinished, which clamps it at zero, saves a changed map, and leaves the foreground
     * state at that point.
     */
    private int activeDownloadCount;

    /**
     * Gives package code the capacity that this service passes to every AudioCacheMap it creates.
     */
    static int getCacheCapacity() {
        return CACHE_CAPACITY;
    }

    private static final int CACHE_CAPACITY = 1024;
    /**
     * Registry of loaded maps by cache file name, shared by every instance in the process and
     * created on first registration. It lets a map outlive a switch away from it, and it gives the
     * saver a map to find by name.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Optional local client that changeListener notifies after it has broadcast each status
     * change; null means no forwarding.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Every download uses the same notification id, so repeated calls replace the one notification
     * instead of stacking new ones; the counter records one more running download.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passes a finished download that was started for a cache other than the current one to
     * AudioCacheUpdater, which records it in that cache's file. Nothing is sent if the cache name,
     * key or path is null or empty.
     */
    private void startUpdater(String audioCacheFilename, String key, String path, Intent intent) {
        if (!((audioCacheFilename == null) || audioCacheFilename.isEmpty() ||
                (key == null) || key.isEmpty() || (path == null || path.isEmpty()))) {
            // The explicit component sends this intent only to AudioCacheUpdater, and the action
            // asks it to mark the key as downloaded.
            Intent updaterIntent = new Intent("com.solvelor.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            // Copying the downloader's extras first means the three puts below win over any extras
            // of the same name that came from the downloader intent.
            if (intent != null) {
                // copies the downloader's extras, including the autoplay ones
                updaterIntent.putExtras(intent.getExtras());
            }

            updaterIntent.putExtra("com.solvelor.music.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updaterIntent.putExtra("com.solvelor.music.extra.KEY", key);
            updaterIntent.putExtra("com.solvelor.music.extra.PATH", path);

            // On Android O and newer this starts the updater as a foreground service, which must
            // then call startForeground promptly; on older releases ContextCompat falls back to
            // startService.
            ContextCompat.startForegroundService(this, updaterIntent);

        }
    }

    /**
     * Installed on every map this service creates or adopts. A removed file is reported as a
     * DELETED broadcast when deletion succeeded, and as an ERROR broadcast carrying the key and a
     * formatted message when it failed.
     */
    private AudioCacheMap.FileRemovalListener deleteCallback =
            new AudioCacheMap.FileRemovalListener() {
                @Override
                public void onFileRemoved(String key, String filename, boolean deleted
                ) {
                    if (deleted) {
                        broadcastDeleted(key, filename);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                filename));
                    }
                }
            };

    /**
     * currentMap is non-null even before onCreate runs; onCreate replaces it only when it is null
     * or the shared EMPTY map, and attaches the status listener.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
    }

    /**
     * A non-null map is stored under the key and a null map removes the key, so registerMap("a",
     * null) forgets "a". A null or empty key is ignored. The registry is created lazily on the
     * first valid call.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }

            if (cachesByName != null) {
                if (map != null) {
                    cachesByName.put(key, map);
                } else {
                    cachesByName.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a name that was never registered, and before any
     * map has been registered at all.
     */
    public static AudioCacheMap getMap(String key) {
        AudioCacheMap map = null;

        if (key != null && key.length() > 0) {
            if (cachesByName != null) {
                map = cachesByName.get(key);
            }
        }

        return map;
    }

    /**
     * Records in the private preferences file "AudioCacheService" that a cache file is absent, so
     * that loadAndMerge skips it later. For "old.cache" the key is "notfound_old.cache". apply()
     * writes in the background, and a null or empty name is ignored.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String prefKey = "notfound_" + filename;
                    editor.putBoolean(prefKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Set as the statusListener of each map that becomes current. Every item change advances
     * lastChangeTime, which makes isDirty true, then goes out as a broadcast and to the optional
     * local client.
     */
    private AudioCacheApi.StatusListener changeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key,
                                                    CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            // broadcast the status change to audio cache clients
            AudioCacheService.this.broadcastStatusChange(key, state);

            // forward the status changes to the interested local client
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Makes filename's map current. With no registered map, a new empty map is registered and a
     * loader is started; the merge flag is ignored in that case and the old map is not merged. A
     * later LOADED broadcast for the current file calls this again with merge true, which then
     * takes the registered-map branch while the name stays registered. With a registered map, its
     * callbacks are moved here, and when merge is true the old current entries are merged into it
     * if it is a different object.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newMap = AudioCacheService.getMap(filename);

        if (newMap == null) {
            // create the new current cache and register it
            currentMap = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
            // The status listener is attached before the load starts, so item changes made to this
            // map are reported and counted as changes from the start.
            currentMap.statusListener = changeListener;
            AudioCacheService.registerMap(filename, currentMap);

            // start loading the new current cache
            startLoader(filename);

        } else {
            // update the callbacks of the already loaded map
            newMap.removalListener = deleteCallback;
            newMap.statusListener = changeListener;

            // When the registered map is already the current map, as after a load this service
            // started, nothing is merged.
            if (merge) {
                if (currentMap != null) {
                    if ((newMap != currentMap) && (newMap != null)) {
                        // merge the old current cache map into the new one
                        newMap.merge(currentMap);
                    }
                }
            }

            // set the already loaded cache as the current one. This
            // is more efficient than starting a load because
            // everything is already loaded.
            currentMap = newMap;
        }

        // Set in both branches, so while a load is still running currentFile already names the new
        // file. The loader receiver relies on this: it ignores a LOADED for any name that is no
        // longer currentFile.
        currentFile = filename;
    }

    /**
     * Runs after a MERGE_AND_DELETE load of filename. The current entries are folded into that
     * file's map, the result becomes current under the unchanged currentFile, filename's disk file
     * is deleted asynchronously, and the file is marked not found and unregistered. Example: with
     * currentFile "b", loading "a" leaves a's map holding both sets of entries, registered as "b",
     * with "a" deleted. Returns false for an empty name, for the current file itself, or when no
     * map is registered for filename.
     */
    private boolean mergeAndDelete(String filename) {
        boolean deleted = false;

        if ((filename != null) && (filename.length() > 0) && !filename.equals(this.currentFile)) {
            AudioCacheMap srcMap = getMap(filename);

            if (srcMap != null) {
                srcMap.removalListener = deleteCallback;
                srcMap.statusListener = changeListener;

                if (srcMap != currentMap) {
                    if (currentMap != null) {
                        // merge the old current cache map into the new one
                        srcMap.merge(currentMap);
                    }
                }

                // The loaded map is adopted instead of copied, so its callbacks, moved here above,
                // stay in effect, and re-registering it under currentFile makes
                // getMap(currentFile) return the merged map.
                currentMap = srcMap;
                // the current cache has changed
                AudioCacheService.registerMap(currentFile, currentMap);

                // getFileStreamPath resolves the bare name inside the app's private files
                // directory, the same place the cache file name refers to here.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();

                // delete the cache file
                if (file.exists()) {
                    // Deletion runs in FileDeleteTask. A failure only sends an error broadcast
                    // with an empty key; the map switch above is kept.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (!deleted) {
                                broadcastErrorMessage("", getString(R.string.unable_to_delete_file,
                                        path));
                            }
                        }
                    });

                    deleteTask.execute(path);
                }

                // The file is marked not found whether or not it still existed on disk, so later
                // loadAndMerge calls for it start no loader.
                AudioCacheService.markNotFound(this, filename);
                AudioCacheService.registerMap(filename, null);
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * Saves currentMap under currentFile only when a change is newer than the last save;
     * startSaver itself ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Handles AudioCacheSaver outcomes only for the file named in savingFile, so a broadcast about
     * any other file is ignored. Every handled outcome resets savingFile, allowing the next save
     * of that name, and starts a non-empty queuedFile. Only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvelor.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solvelor.music.extra.FILENAME");

                // is this the file we initiated the save on
                if ((filename != null) && filename.equals(savingFile)) {
                    // Stamped when the save completes, so isDirty reads false until the next
                    // recorded change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastFileSaved(filename);
                    savingFile = "";

                    // if the last loader request was queued up behind the save
                    // then we need to process it now
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.solvelor.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solvelor.music.extra.FILENAME");

                // is this the file we initiated the save on
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // if the last loader request was queued up behind the save
                    // then we need to process it now
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.solvelor.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solvelor.music.extra.FILENAME");

                // is this the file we initiated the save on
                if ((filename != null) && filename.equals(savingFile)) {
                    // This sends a generic error with an empty FILE extra and no message, so
                    // clients cannot tell which save failed.
                    broadcastError();
                    savingFile = "";

                    // if the last loader request was queued up behind the save
                    // then we need to process it now
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Saves currentMap under the given name without checking isDirty; callers apply that check
     * where it is wanted.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Start saving the filename's cache map in a background thread
     *
     * @param filename name of the disk cache file where the map will be saved
     * @param map      AudioCacheMap to save to the cache file
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Ignores a null or empty name, a null map, or a name whose save is already in flight. The
        // intent carries only the file name, so the map is first registered under that name.
        if ((filename != null) && (filename.length() > 0)) {
            if ((map != null) && !filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(filename, map);
                intent.putExtra("com.solvelor.music.extra.FILENAME", filename);

                // Set before the service starts, so the saver receiver can match the outcome
                // against it.
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Ignores a null or empty name or the name already loading. A plain startService is used,
     * unlike the saver, which is started as a foreground service.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.solvelor.music.extra.FILENAME", filename);

                loadingFile = filename;
                startService(intent);
                // Clears the queued request when it names the load being started here, so the
                // saver receiver does not start it a second time.
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. An intent carrying MERGE_AND_DELETE comes from a
     * loadAndMerge request and is handled apart from normal loads: it never touches loadingFile
     * and never broadcasts an error.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvelor.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solvelor.music.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.solvelor.music.extra.MERGE_AND_DELETE", false);

                    // Merge mode. LOADED is broadcast, and the change time advanced so the merged
                    // result counts as unsaved, only when a registered map for the file was
                    // actually folded in.
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastFileLoaded(filename);
                        }
                    } else {
                        // A normal load counts only if its file is still the current cache; a load
                        // for a cache switched away from in the meantime is dropped and leaves
                        // loadingFile as it is.
                        if (filename.equals(currentFile)) {
                            // switchCache with merge true finds the map registered for this file
                            // and merges the present current map into it only when they are
                            // different objects.
                            switchCache(filename, true);

                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastFileLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.solvelor.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solvelor.music.extra.FILENAME");

                // is this the file we initiated the load on
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.solvelor.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solvelor.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solvelor.music.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is only remembered, so loadAndMerge does not
                // request it again; no error reaches clients.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // is this the file we initiated the load on
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.solvelor.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solvelor.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solvelor.music.extra.MERGE_AND_DELETE", false);

                // is this the file we initiated the load on
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of startUpdater. On SAVED it fires the autoplay PendingIntent when asked
     * to and broadcasts DOWNLOADED. The pending entry and the download count change only for a key
     * this service still tracks, so a key the downloader receiver already finished is not counted
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvelor.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solvelor.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solvelor.music.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.solvelor.music.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent post = intent.getParcelableExtra(
                                "com.solvelor.music.extra.AUTOPLAY_INTENT");
                        if (post != null) {
                            try {
                                // PendingIntent.send throws CanceledException when the intent may
                                // no longer be sent; the exception is ignored so the rest of the
                                // handling still runs.
                                post.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.solvelor.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solvelor.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.solvelor.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solvelor.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * currentCache is true when the broadcast names the current cache file. Each branch acts when
     * the download is for the current cache or when its URI is already an item of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.solvelor.music.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = (filename != null) && filename.equals(currentFile);

            if ("com.solvelor.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvelor.music.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || currentMap.containsItem(fromUri)) {
                        String path = intent.getStringExtra("com.solvelor.music.extra.TO_PATH");
                        // Adding the URI to the pending set makes the later finish, cancel or
                        // error broadcast decrement the active download count.
                        currentMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        addPending(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.solvelor.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvelor.music.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || currentMap.containsItem(fromUri)) {
                        String path = intent.getStringExtra("com.solvelor.music.extra.TO_PATH");
                        // The item is flagged as present in the cache before its status becomes
                        // DOWNLOADED, so a listener reacting to the status already sees it cached.
                        currentMap.setItemInCache(fromUri, true);
                        currentMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.solvelor.music.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent post = intent.getParcelableExtra("com.solvelor.music.extra.AUTOPLAY_INTENT");
                            if (post != null) {
                                try {
                                    post.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Read before removePending, which would otherwise clear the very entry
                        // being tested.
                        boolean alreadyPending = currentCache || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);


                        // was the download initiated by this cache?
                        if (alreadyPending) {
                            onDownloadFinished();
                        }
                    }

                    // the download belongs to another cache, so update that cache's file
                    if (!currentCache) {
                        String path = intent.getStringExtra("com.solvelor.music.extra.TO_PATH");
                        startUpdater(filename, fromUri, path, intent);
                    }
                }
            } else if ("com.solvelor.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvelor.music.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Progress only replaces the shared notification; no item state changes. The
                    // byte counts are cast to int, so sizes above Integer.MAX_VALUE are truncated.
                    if (currentCache || currentMap.containsItem(fromUri)) {
                        long progress = intent.getLongExtra("com.solvelor.music.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.solvelor.music.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.solvelor.music.extra.TO_PATH");
                        String downloadName = "";
                        if (path != null) {
                            // Shows only the last path segment, for example "song.mp3" for
                            // "/music/song.mp3".
                            downloadName = AudioCacheService.getFileName(path);
                        }

                        // update the download notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(downloadName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.solvelor.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvelor.music.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || currentMap.containsItem(fromUri)) {
                        currentMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // For the current cache the count is decremented even when the URI was not
                        // pending, matching the DOWNLOADED branch.
                        if (currentCache || isPending(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.solvelor.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvelor.music.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || currentMap.containsItem(fromUri)) {
                        currentMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.solvelor.music.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on together with the URI;
                        // otherwise clients get the generic error with an empty FILE extra.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.solvelor.music.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.solvelor.music.extra.ERROR_MESSAGE", errorMessage);
                            error.putExtra("com.solvelor.music.extra.FILE", fromUri);
                            localBroadcast.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }

                        if (currentCache || isPending(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Both timestamps start at zero, so nothing is dirty until the first change. Example: a change
     * at 1000 after a save at 900 is dirty.
     */
    private boolean isDirty() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update changes only the text and the bar. The
     * channel id "audio_cache" must match the channel created in onCreate, and setOnlyAlertOnce
     * keeps updates from sounding again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // the builder is created once and reused for every notification update
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is dropped when it becomes empty; isPending and addPending both handle a null set.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * When the count reaches zero, a changed map is saved and the foreground state ends, which
     * also removes the notification. Example: a count of 1 falls to 0; a stray call at 0 falls to
     * -1, is reset to 0, and still saves and stops.
     */
    private void onDownloadFinished() {
        // don't allow the download count to go below zero
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' if the text has no '/', or the
     * whole string if it has neither. Example: "a/b/c.mp3" gives "c.mp3" and "x.mp3" stays
     * "x.mp3"; null gives "".
     */
    private static String getFileName(String path) {
        String filename = path;
        if (filename == null) {
            filename = "";
        } else {
            int index = filename.lastIndexOf('/');
            if (index < 0) {
                index = filename.lastIndexOf('\\');
            }

            if (index >= 0) {
                // filename is just the part after the last separator
                ++index;
                filename = filename.substring(index);
            }
        }

        return filename;
    }

    /**
     * The set is created on first use; adding a URI that is already present changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before any receiver is registered below and before any broadcast helper
        // runs, because all of them use it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create the notification channel (API >= 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Low importance, hidden from the lock screen, with no badge, lights or vibration. The
            // id matches the one used by getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY map so that the changes made below never modify that shared
        // instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
        }

        // The map made in the constructor has no status listener, so the listener is attached
        // here.
        currentMap.statusListener = changeListener;

        if (downloaderReceiver == null) {
            // set up the FileDownloaderReceiver and a filter to receive related broadcast intents
            IntentFilter downloaderFilter = new IntentFilter("com.solvelor.music.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.solvelor.music.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.solvelor.music.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.solvelor.music.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.solvelor.music.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            // set up the AudioCacheSaverReceiver and a filter to receive related broadcast intents
            IntentFilter saverFilter = new IntentFilter("com.solvelor.music.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.solvelor.music.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.solvelor.music.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight; the field begins as null before this.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // set up the AudioCacheLoaderReceiver and a filter to receive related broadcast intents
            IntentFilter loaderFilter = new IntentFilter("com.solvelor.music.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.solvelor.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.solvelor.music.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.solvelor.music.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // set up the AudioCacheUpdaterReceiver and a filter to receive related broadcast intents
            IntentFilter updaterFilter = new IntentFilter("com.solvelor.music.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.solvelor.music.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.solvelor.music.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. The request is not kept for later: START_NOT_STICKY
        // means the system does not restart the service with this intent if it kills it.
        String action = intent.getAction();

        if (action.equals("com.solvelor.music.AudioCache.action.START")) {

        } else if (action.equals("com.solvelor.music.AudioCache.action.SAVE_CACHE")) {
            // save the cache to disk storage
            String cachename = intent.getStringExtra("com.solvelor.music.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache file.
            if ((cachename == null || cachename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                cachename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.solvelor.music.extra.ONLY_IF_CHANGED", false);

            // Example: with ONLY_IF_CHANGED set, a change at 500 and a save at 800, nothing is
            // saved.
            if (!onlyIfChanged || isDirty()) {
                saveCache(cachename);
            }
        } else if (action.equals("com.solvelor.music.AudioCache.action.LOAD_CACHE")) {
            // load the cache from disk storage
            String cachename = intent.getStringExtra("com.solvelor.music.extra.FILENAME");
            if ((cachename == null || cachename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                cachename = currentFile;
            }

            startLoader(cachename);
        } else if (action.equals("com.solvelor.music.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.solvelor.music.AudioCache.action.DOWNLOAD")) {
            // download the file
            String from = intent.getStringExtra("com.solvelor.music.extra.FROM_URI");
            // The OVERWRITE extra becomes startDownload's force flag, which skips the
            // already-cached check.
            boolean refresh = intent.getBooleanExtra("com.solvelor.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solvelor.music.extra.AUTOPLAY", false);
            PendingIntent postDownload = intent.getParcelableExtra("com.solvelor.music.extra.AUTOPLAY_INTENT");
            startDownload(from, refresh, autoplay, postDownload);
        } else if (action.equals("com.solvelor.music.AudioCache.action.DELETE")) {

            // delete the file
            String from = intent.getStringExtra("com.solvelor.music.extra.FROM_URI");
            deleteCachedFile(from);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists (the
     * item becomes READY and ALREADY_IN_CACHE is broadcast), or when a download was started.
     * Returns false for a null map or URI, an empty URI, or unavailable storage. Steps: QUEUED
     * status, directory, target path, downloader intent, foreground notification, start, pending
     * entry.
     */
    public final boolean startDownload(String uri, boolean force, boolean autoplay, PendingIntent postDownload) {
        boolean retval = false;

        // is this uri already in the pending collection?
        if (isPending(uri)) {
            retval = true;
        } else {
            boolean skip = (currentMap == null) || (uri == null);

            if (!skip) {
                if (uri.length() > 0) {
                    boolean downloadFile = true;

                    if (!force) {
                        if (currentMap.isItemCached(uri)) {
                            String alreadyIn = currentMap.getFilePath(uri);

                            // A cached item whose file is gone from disk falls through and is
                            // downloaded again.
                            if (new File(alreadyIn).exists()) {
                                // the file is already downloaded so just return
                                currentMap.setItemStatus(uri, CacheItem.CacheState.READY);
                                // let the clients know
                                broadcastAlreadyInCache(uri, alreadyIn);

                                retval = true;
                                downloadFile = false;
                            }
                        }
                    }

                    if (downloadFile) {
                        if (CacheOptions.isStorageAvailable()) {
                            currentMap.setItemStatus(uri, CacheItem.CacheState.QUEUED);
                            retval = true;

                            // create the song directory (if needed)
                            String path = currentMap.getCacheDirectory();
                            File songDirPath = new File(path);
                            // The result of mkdirs is not checked; it also returns false when the
                            // directory already exists.
                            songDirPath.mkdirs();

                            // the file that it will ultimately be downloaded to.
                            String toPath = currentMap.buildFilePath(uri);
                            // The target path is stored on the item first, so getFilePath below
                            // returns the path just built.
                            currentMap.setItemPath(uri, toPath);

                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.solvelor.music.extra.FROM_URI", uri);
                            intent.putExtra("com.solvelor.music.extra.TO_PATH", currentMap.getFilePath(uri));
                            intent.putExtra("com.solvelor.music.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.solvelor.music.extra.AUTOPLAY", autoplay);
                            // The downloader's broadcasts carry this name back, which lets the
                            // receiver tell a current-cache download from one it must pass to
                            // startUpdater.
                            intent.putExtra("com.solvelor.music.extra.AUDIO_CACHE_FILENAME", currentFile);
                            intent.putExtra("com.solvelor.music.extra.TIMESTAMP", System.currentTimeMillis());

                            if (postDownload != null) {
                                intent.putExtra("com.solvelor.music.extra.AUTOPLAY_INTENT", postDownload);
                            }

                            intent.putExtra("com.solvelor.music.extra.OVERWRITE", false);

                            // there are some mime types we don't want to download
                            ArrayList<String> badMimes = new ArrayList<>();
                            // A text/html reply is listed as unacceptable, so the downloader is
                            // told that such a response is not an audio file.
                            badMimes.add("text/html");

                            intent.putStringArrayListExtra("com.solvelor.music.extra.UNACCEPTABLE_MIME_TYPES", badMimes);

                            Notification notification = getNotificationBuilder()
                                    .setContentText("")
                                    .build();

                            // The count and the foreground state are raised before the downloader
                            // starts, so a fast finish broadcast finds a count to decrement.
                            showForegroundNotification(notification);
                            startService(intent);

                            // add the uri to the pending collection
                            addPending(uri);
                        }
                    }
                }
            }

        }

        return retval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Override return to true to receive callback on rebind.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // stop listening to the broadcast receiver
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so no broadcast acts on the map while it is
            // released. saveIfChanged then registers the map under currentFile before the
            // reference is dropped.
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache if it has changed
        saveIfChanged();

        // don't retain a reference to the map
        if (currentMap != null) {
            // The map stays reachable through the static registry, so its listeners are detached
            // to keep it from calling back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.removalListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    //
    // AudioCacheApi interface implementation
    //

    @Override
    public final void setItemInCache(String filename, boolean cached) {
        if (currentMap != null) {
            currentMap.setItemInCache(filename, cached);
        }
    }

    @Override
    public final void updateItem(String filename, int contentLen,
                                 CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.updateItem(filename, contentLen, state);
        }
    }

    @Override
    public final void setItemStatus(String filename, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setItemStatus(filename, status);
        }
    }

    @Override
    public final void setItemSize(String filename, int contentLen) {
        if (currentMap != null) {
            currentMap.setItemSize(filename, contentLen);
        }
    }

    @Override
    public final CacheItem getCacheItem(String filename) {
        // Without a map this returns CacheItem.empty() rather than null.
        return (currentMap != null) ? currentMap.getCacheItem(filename) : CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String filename) {
        return (currentMap != null) && currentMap.containsItem(filename);
    }

    @Override
    public final boolean downloadFile(String uri) {
        // The plain API download never forces a fresh download and never autoplays.
        return startDownload(uri, false, false, null);
    }

    @Override
    public final boolean isItemCached(String uri) {
        return (currentMap != null) && currentMap.isItemCached(uri);
    }

    @Override
    public final String getFilePath(String uri) {
        // Both path getters return "" when there is no map.
        return (currentMap != null) ? currentMap.getFilePath(uri) : "";
    }

    @Override
    public final String getItemPath(String uri) {
        return (currentMap != null) ? currentMap.getItemPath(uri) : "";
    }

    @Override
    public final void cancelDownload(String uri) {
        // Only items that are QUEUED or DOWNLOADING are cancelled. The status is not changed here;
        // the downloader's CANCELLED broadcast sets it through the receiver.
        if (currentMap != null) {
            if ((uri != null) && (uri.length() > 0)) {
                CacheItem.CacheState state = currentMap.getItemStatus(uri);

                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.solvelor.music.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);

                    cancelIntent.putExtra("com.solvelor.music.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.solvelor.music.extra.TIMESTAMP", System.currentTimeMillis());

                    // Tells the downloader which cache the cancel is for, matching the name sent
                    // when the download started.
                    cancelIntent.putExtra("com.solvelor.music.extra.AUDIO_CACHE_FILENAME", currentFile);

                    this.startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true whenever storage is available and the item is flagged cached, even though
     * deletion happens later and may fail; a failure arrives only as an error broadcast. An
     * existing file is deleted asynchronously; a missing one just has its flags reset. An empty
     * path returns true and changes nothing.
     */
    @Override
    public final boolean deleteCachedFile(String uri) {
        boolean retval = false;

        if ((currentMap != null) && (uri != null) && (uri.length() > 0)) {
            if (CacheOptions.isStorageAvailable()) {
                if (currentMap.isItemCached(uri)) {
                    retval = true;

                    final String path = currentMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        final String fromUri = uri;

                        if ((new File(path).exists())) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean deleted) {

                                    if (deleted) {
                                        // After a successful delete the item stays in the map, is
                                        // no longer cached, and returns to READY, so it can be
                                        // downloaded again.
                                        currentMap.setItemInCache(fromUri, false);
                                        currentMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                                                path));
                                    }

                                }
                            });

                            deleteTask.execute(path);
                        } else {
                            // just clear the cached file state since it looks like its already been deleted
                            currentMap.setItemInCache(fromUri, false);
                            currentMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Sets the current cache and starts loading data from the disk cache
     * in a running thread
     *
     * @param filename store containing cached data.
     */
    public final void setCurrentCache(String filename) {
        // is this already the current cache
        if (filename.length() > 0) {
            // filename must not be null, since length() is called on it. With a different current
            // file, the old map is registered and saved before switchCache replaces currentMap,
            // because saveCache reads currentMap. With no old file, the loaded entries are merged
            // into the new file's map only if that map is already registered. Example: currentFile
            // "" holding items, and "a" registered: a's map takes them.
            if (this.currentMap != null) {
                // the map is already loaded
                if (!filename.equals(currentFile)) {
                    // the current cache has changed

                    if ((currentFile != null) && (currentFile.length() > 0)) {
                        // register the old current cache
                        AudioCacheService.registerMap(currentFile, currentMap);

                        // save the old current cache
                        saveCache(currentFile);
                    } else {
                        // there is no old cache file, so merge the loaded map into the new cache
                        switchCache(filename, true);
                        return;
                    }

                    // swap the current cache and the new cache
                    switchCache(filename, false);
                }
            } else {
                // the new map needs to be loaded
                switchCache(filename, false);
            }
        }
    }

    /**
     * Checks to see if a uri is already pending
     *
     * @param uri uri to look for
     */
    final boolean isPending(String uri) {
        // False when nothing is pending or the URI is null.
        return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
    }

    @Override
    public final String getCacheDirectory() {
        return (currentMap != null) ? currentMap.getCacheDirectory() : "";
    }

    /**
     * filename must not be null. A file recorded as not found, or one that is already the current
     * cache, is skipped. Otherwise the loader is started in merge mode without setting
     * loadingFile, and the loader receiver's merge branches handle the result.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            // don't merge if we already know the file doesn't exist
            boolean notfound = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    String prefKey = "notfound_" + filename;
                    notfound = prefs.getBoolean(prefKey, false);
                }
            }

            if (!notfound) {
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.solvelor.music.extra.FILENAME", filename);
                    intent.putExtra("com.solvelor.music.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    //
    // Notification broadcasters
    //

    LocalBroadcastManager localBroadcast;

    /**
     * Every helper below sends a local broadcast with CATEGORY_DEFAULT, so it reaches only
     * receivers registered in this process through LocalBroadcastManager.
     */
    final void broadcastCancelled(String filename) {
        Intent statusChange = new Intent();
        statusChange.setAction("com.solvelor.music.AudioCache.broadcast.CANCELLED");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("com.solvelor.music.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(statusChange);
    }

    /**
     * Differs from broadcastErrorMessage: FILE is empty and no message extra is set.
     */
    final void broadcastError() {
        Intent statusChange = new Intent();
        statusChange.setAction("com.solvelor.music.AudioCache.broadcast.ERROR");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("com.solvelor.music.extra.FILE", "");
        localBroadcast.sendBroadcast(statusChange);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent statusChange = new Intent();
        statusChange.setAction("com.solvelor.music.AudioCache.broadcast.ERROR");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("com.solvelor.music.extra.ERROR_MESSAGE", errorMessage);
        statusChange.putExtra("com.solvelor.music.extra.FILE", filename);
        localBroadcast.sendBroadcast(statusChange);
    }

    /**
     * state must not be null, since name() is called on it. Clients receive the enum constant's
     * name as a string.
     */
    final void broadcastStatusChange(String filename, CacheItem.CacheState state) {
        // broadcast the status change to audio cache clients
        Intent statusChange = new Intent();
        statusChange.setAction("com.solvelor.music.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("com.solvelor.music.extra.STATUS", state.name());
        statusChange.putExtra("com.solvelor.music.extra.FILE", filename);
        localBroadcast.sendBroadcast(statusChange);
    }

    /**
     * The URI key goes in FROM_URI and the file path in TO_PATH; the downloading, downloaded and
     * already-in-cache broadcasts below use the same layout.
     */
    final void broadcastDeleted(String key, String filename) {
        Intent deleted = new Intent();
        deleted.setAction("com.solvelor.music.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.solvelor.music.extra.FROM_URI", key);
        deleted.putExtra("com.solvelor.music.extra.TO_PATH", filename);
        localBroadcast.sendBroadcast(deleted);
    }

    void broadcastDownloading(String key, String filename) {
        Intent downloading = new Intent();
        downloading.setAction("com.solvelor.music.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.solvelor.music.extra.FROM_URI", key);
        downloading.putExtra("com.solvelor.music.extra.TO_PATH", filename);
        localBroadcast.sendBroadcast(downloading);
    }

    /**
     * Sent both for the current cache's own downloads and after the updater has saved another
     * cache's download.
     */
    final void broadcastDownloaded(String key, String filename) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.solvelor.music.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.solvelor.music.extra.FROM_URI", key);
        downloaded.putExtra("com.solvelor.music.extra.TO_PATH", filename);
        localBroadcast.sendBroadcast(downloaded);
    }

    /**
     * Sent by startDownload when a cached file already exists, instead of DOWNLOADED, so clients
     * can tell no transfer took place.
     */
    private void broadcastAlreadyInCache(String key, String filename) {
        Intent existing = new Intent();
        existing.setAction("com.solvelor.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        existing.addCategory(Intent.CATEGORY_DEFAULT);
        existing.putExtra("com.solvelor.music.extra.FROM_URI", key);
        existing.putExtra("com.solvelor.music.extra.TO_PATH", filename);
        localBroadcast.sendBroadcast(existing);
    }

    /**
     * Sent only after the saver confirms the file named in savingFile.
     */
    final void broadcastFileSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction("com.solvelor.music.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.solvelor.music.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(saved);
    }

    /**
     * Sent for a normal load of the current file, and for a merge load that folded a registered
     * map into the current one.
     */
    final void broadcastFileLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.solvelor.music.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.solvelor.music.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(loaded);
    }
}
