/*
 * Runs playlist jobs one at a time on a background worker thread, driven by intents. LOAD reads a
 * playlist file, rejects it if too old, and puts it in a static shared slot. EXPAND rebuilds the
 * shared playlist from string-array resources and can then save it. SAVE writes the shared
 * playlist to a file. Each step records its status in a volatile field and commits it to private
 * SharedPreferences, so the static helpers can poll progress from any ContextWrapper. Results go
 * out as local broadcasts. CANCEL is handled in onStartCommand so it can reach the loader or
 * expander that is running.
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

public class Audioplayer_1582192022_8147a5fc38_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the persisted status, read by readStatus and written by
     * writeStatus.
     */
    private static final String PREFS_NAME = "com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance within the
     * process; LOAD and EXPAND write it on the worker thread.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * The current expander and loader are kept in fields so the main-thread cancel paths can reach
     * the job in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;

    public Audioplayer_1582192022_8147a5fc38_PlaylistManager() {
        super("Audioplayer_1582192022_8147a5fc38_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAgeMillis > 0.
     * A LOAD intent that omits this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.action.LOAD", null, context, Audioplayer_1582192022_8147a5fc38_PlaylistManager.class);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, each with its own status. It
     * also returns null when the loader is cancelled or reports failure; in those cases the status
     * is left as the caller's LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The time is taken before the load starts. Example: with a max age of 86400000 and a
            // stored timestamp of now minus 90000000, age is 90000000, so the playlist is marked
            // STALE and null is returned.
            long now = System.currentTimeMillis();
            this.storage.load(this, fileName);
            if ((!this.storage.isCancelled()) && (!this.storage.hasFailed())) {
                // A timestamp in the future or older than the allowed age makes the playlist stale
                long age = now - this.storage.timestamp;
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.storage.readPlaylist(this);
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
     * Returns UNKNOWN when nothing has been stored yet. writeStatus always stores enum names, so
     * valueOf turns them back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(KEY_STATUS)))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    public static String getPrefix() {
        return "com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING with an
     * error broadcast. So does an IOException. Only success returns early.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistLoader(playlist);
            try {
                this.storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The string literal matches KEY_STATUS, so readStatus sees every value written here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus in another component sees the new value once
     * this returns. All callers run on the worker thread.
     */
    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which operation failed. File name and
     * playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.solvelor.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the committed value, not the field. After the service is destroyed they
     * report whatever status was written last.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and onCreate runs before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled on destroy, but not while a save is in progress. A running
        // expansion is always cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isPending()) || (this.storage.isRunning())))
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.solvelor.music.PlaylistManager.extra.FILENAME");
            // The default of one day applies only when the extra is absent.
            long maxAgeMillis = intent.getLongExtra("com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked before the null result. A cancelled load therefore reports
            // CANCELLED_LOADING through the error broadcast, not PLAYLIST_NOT_LOADED.
            if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
            // when the loader reported failure.
            if (loadedPlaylist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.solvelor.music.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared slot is filled before the broadcast, so receivers that call
            // getSharedPlaylist see the new playlist.
            sharedPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.solvelor.music.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
        } else if ("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The shared playlist is read once, so the whole expansion and its reports use the
            // same source.
            Playlist currentPlaylist = sharedPlaylist;
            if (currentPlaylist != null) {
                String playlistId = currentPlaylist.id;
                // Each extra supplies the id of a string-array resource that feeds the expander.
                int filesResId = intent.getIntExtra("com.solvelor.music.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.solvelor.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.solvelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.solvelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.solvelor.music.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty check. If saving is requested, savePlaylist
                // then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName))
                        && (intent.getBooleanExtra("com.solvelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist = null;
                // A CANCEL that has already arrived skips the expansion entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else {
                    Resources resources = getResources();
                    // The expander is stored before the long expand call so CANCEL or onDestroy
                    // can stop it. It copies the source playlist's metadata.
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    this.expander.description = currentPlaylist.description;
                    this.expander.category = currentPlaylist.category;
                    this.expander.author = currentPlaylist.author;
                    this.expander.image = currentPlaylist.image;
                    this.expander.assetPath = currentPlaylist.folder;
                    this.expander.assets = getAssets();
                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                }

                // Cancellation takes priority. After it, a null result means the expansion failed.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared slot is replaced before the broadcast so receivers read the
                    // expanded playlist.
                    sharedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.solvelor.music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // The save runs in the same job after the broadcast, and its SAVING and SAVED
                    // statuses overwrite EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                // With no shared playlist there is no file name or id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.action.SAVE".equals(action)) {
            // A null shared playlist ends in ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = sharedPlaylist;
            String fileName = intent.getStringExtra("com.solvelor.music.PlaylistManager.extra.FILENAME");
            savePlaylist(playlistToSave, fileName);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. That lets CANCEL reach the job
        // the worker is running now, which it could not do if it waited in the queue. The super
        // call still queues CANCEL, and onHandleIntent ignores it because no branch matches.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.storage != null)
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
