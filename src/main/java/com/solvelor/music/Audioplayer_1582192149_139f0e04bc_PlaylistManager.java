/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static getStatus helpers can report progress to other
 * components while no service instance exists. The static currentPlaylist links the jobs: LOAD
 * publishes it, EXPAND reads it and replaces it with the expanded result, and SAVE writes it out.
 * EXPAND therefore needs a prior successful LOAD or a setCurrentPlaylist call. CANCEL is acted on
 * in onStartCommand on the main thread, where it flags the loader or expander used by the job that
 * is running.
 */
package com.solvelor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582192149_139f0e04bc_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names all begin with the string returned by getActionPrefix. The
     * extra keys below use a shorter prefix, so the two sets of keys must not be mixed up.
     */
    private static final String ACTION_CANCEL = "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ACTION_ERROR = "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.solvelor.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.solvelor.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.solvelor.music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.solvelor.music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.solvelor.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and survives the service stopping itself when
     * its queue empties. Callers reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value persisted under PREF_STATUS, and is kept in step by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1582192149_139f0e04bc_PlaylistManager() {
        super("Audioplayer_1582192149_139f0e04bc_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillis > 0. Without this extra, onHandleIntent would fall back to 86400000 ms (one
     * day).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.action.LOAD", null, context, Audioplayer_1582192149_139f0e04bc_PlaylistManager.class);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing was ever written. A stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not flagged while SAVING, because savePlaylist also runs through
        // this.loader and the flag would mark the save as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename check, so a null or empty filename still ends
                // as ERROR_LOADING at the bottom of this branch.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
                    // Cancellation is checked before the result. A playlist loaded just before a
                    // CANCEL arrived is still reported as CANCELLED_LOADING. A cancelled expander
                    // left over from earlier in this instance also counts.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist. Status stays FRESH, as
                        // loadPlaylist set it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the null result: STALE, NOT_FOUND or ERROR_LOADING.
                        // It can also still be LOADING when the loader failed without throwing,
                        // because loadPlaylist sets no status in that case.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // Reached only when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // A missing extra reads as 0, so callers must supply all four array resource IDs
                // for getStringArray to resolve them.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with SAVE_AFTER_EXPANDING true
                // still sets this flag. savePlaylist then rejects the null name and reports
                // ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else {
                    Resources res = getResources();
                    // Stored in the field rather than a local so that onStartCommand and onDestroy
                    // can cancel the expansion while it is running.
                    this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    this.expander.author = sourcePlaylist.author;
                    this.expander.category = sourcePlaylist.category;
                    this.expander.description = sourcePlaylist.description;
                    this.expander.image = sourcePlaylist.image;
                    this.expander.assetPath = sourcePlaylist.folder;
                    this.expander.assets = getAssets();
                    // The four arrays are passed in the same order as the resource extras. The
                    // expander also gets the asset folder and AssetManager of the source playlist.
                    playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                }
                // As with loading, cancellation takes precedence over a built playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist before currentPlaylist is swapped
                    // for the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    // The save starts only after the EXPANDED broadcast is sent, so receivers see
                    // EXPANDED first and the status moves on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this job runs. A null playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * now is taken before load, so the time spent loading does not count toward the age. Example:
     * with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age exceeds the limit,
     * status becomes STALE, and null is returned without calling readPlaylist. A timestamp in the
     * future gives a negative age, which is treated as stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // If the loader was cancelled or failed, no status is set here and null is returned.
            // The caller then decides what to report.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long age = now - this.loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Replaces this.loader with one that wraps the given playlist, which is why onDestroy checks
     * for SAVING. Every failure path reaches the error broadcast at the end: a null playlist, a
     * null or empty filename, or an IOException. A null filename is then left out of the
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the static getStatus helpers read the new value as soon as
     * this returns, even from another component.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(PREF_STATUS, playlistStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void saveStatus(String statusKey, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, playlistStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name is included so receivers can tell the cause apart, for example
     * CANCELLED_LOADING versus ERROR_LOADING. The filename and ID extras are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after save succeeds and the status is already SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
