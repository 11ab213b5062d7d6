/*
 * Runs playlist load, save and expand requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. A load reads a stored playlist and accepts it only if it is no
 * older than a maximum age. An expand builds a new playlist from the current one plus four
 * string-array resources, and can then save it. The most recent playlist is kept in a static field
 * that the load, expand and save paths share. Each status change is written both to a field and to
 * shared preferences, so the static query methods can read it without a running service.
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

/**
 * An IntentService subclass for handling {@link Intent}s of various
 * longer-running playlist-related actions on a worker thread:
 * <ul>
 * <li>{@link #ACTION_LOAD} - <code>PlaylistLoader</code></li>
 * <li>{@link #ACTION_SAVE} - <code>PlaylistLoader</code></li>
 * <li>{@link #ACTION_EXPAND} - <code>PlaylistExpander</code></li>
 * </ul>
 */
public class Audioplayer_1582192343_c4bd5934ff_PlaylistManager extends IntentService {

    /**
     * The status is stored in this private preferences file under the STATUS key, so other
     * components can read it through loadStatus after this service has stopped.
     */
    private static final String PREFS_NAME = "com.solvelor.music.Audioplayer_1582192343_c4bd5934ff.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Actions and outgoing broadcasts share this prefix, which getActionPrefix exposes so
     * receivers can match on it.
     */
    private static final String ACTION_BASE = "com.solvelor.music.Audioplayer_1582192343_c4bd5934ff.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_BASE + "broadcast.ERROR";

    /**
     * Extra keys use a shorter base than the actions, so extras must be read with these constants,
     * not built from ACTION_BASE.
     */
    private static final String EXTRA_BASE = "com.solvelor.music.PlaylistManager.extra.";
    private static final String FILENAME_PARM = EXTRA_BASE + "FILENAME";
    private static final String MAX_AGE_PARM = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String STATUS_PARM = EXTRA_BASE + "STATUS";
    private static final String PLAYLIST_ID_PARM = EXTRA_BASE + "PLAYLIST_ID";
    private static final String FILES_RES_ID_PARM = EXTRA_BASE + "FILES_RES_ID";
    private static final String TITLES_RES_ID_PARM = EXTRA_BASE + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_PARM = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_PARM = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_PARM = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used as the default maximum age of a loaded
     * playlist.
     */
    private static final long ONE_DAY = 86400000L;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and the
     * broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by ACTION_CANCEL and checked by the worker between steps of a load or
     * expand.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel work that is running on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives each service instance. The loaded and expanded broadcasts set it,
     * setCurrentPlaylist replaces it, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1582192343_c4bd5934ff_PlaylistManager() {
        super("Audioplayer_1582192343_c4bd5934ff_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running while the status is SAVING is left alone, so a save is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent null-safe #ACTION_LOAD, #ACTION_SAVE,
     *               #ACTION_EXPAND, #ACTION_CANCEL
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents reach this method one at a time, so only one load, expand or save runs at once.
        Playlist pls = null;
        String filename = null;

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(FILENAME_PARM);
                /*
                 * By default, a playlist older than one day is treated as stale.
                 */
                long maxAge = intent.getLongExtra(MAX_AGE_PARM, ONE_DAY);
                // A missing or empty filename ends the load with ERROR_LOADING and an error
                // broadcast that has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                pls = loadPlaylist(filename, maxAge);

                // Cancellation wins over the result, so a playlist that did load is still reported
                // as CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // On a null result, the not-loaded broadcast carries the status loadPlaylist left
                // behind, such as STALE or NOT_FOUND, so receivers can tell why.
                if (pls != null) {
                    sendPlaylistLoadedBroadcast(filename, pls);
                } else {
                    sendPlaylistNotLoadedBroadcast(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read into a local so the rest of the expansion uses one playlist even if the
                // static field is replaced meanwhile.
                Playlist current = loadedPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                String playlistId = current.id;
                // Each id must name a string-array resource. The default 0 is not a valid resource
                // id, and getStringArray throws for it.
                int filesResId = intent.getIntExtra(FILES_RES_ID_PARM, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_PARM, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_PARM, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_PARM, 0);
                filename = intent.getStringExtra(FILENAME_PARM);
                // Saving after the expansion needs the flag set and a filename that is not the
                // empty string.
                boolean saveAfterExpand = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARM, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, current.id);
                    pls = null;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander takes the id and title of the current playlist, copies its
                        // other metadata, and reads track files through the app's AssetManager
                        // under the playlist's folder.
                        playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.author = current.author;
                            playlistExpander.category = current.category;
                            playlistExpander.description = current.description;
                            playlistExpander.image = current.image;
                            playlistExpander.assetPath = current.folder;
                            playlistExpander.assets = getAssets();
                            pls = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation during expand() is checked after the call returns, and it discards
                // the result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                // AudioService receives the playlist that was expanded. The broadcast then stores
                // the newly built playlist in loadedPlaylist.
                if (pls != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(current);

                    sendPlaylistExpandedBroadcast(pls);
                    // This runs after the broadcast, so the saved playlist matches the one now in
                    // loadedPlaylist.
                    if (saveAfterExpand) {
                        savePlaylist(pls, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(FILENAME_PARM);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Creates a loader and stores it in the field, so it can be cancelled, then reads the file and
     * keeps the playlist only if it is recent enough. A cancelled or failed load returns null and
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pls = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }

            // Example: with the one-day default (86400000), a playlist stamped 2 hours before now
            // has loadTime 7200000 and is FRESH, while one stamped 25 hours ago (90000000) is
            // STALE. A timestamp after now gives a negative age, which counts as STALE unless
            // maxAge is 0 or less.
            long loadTime = now - playlistLoader.timestamp;
            /*
             * Use the loaded playlist unless it is older than maxAge;
             * a maxAge of 0 or less accepts any age.
             */
            if (maxAge <= 0 || (loadTime >= 0 && loadTime <= maxAge)) {
                // The playlist is read only when it passes the age check, and AudioService is told
                // about it before the status is returned.
                pls = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pls);
            } else {
                setStatus(PlaylistStatus.STALE);
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pls;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist pls) {
        loadedPlaylist = pls;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582192343_c4bd5934ff_PlaylistManager.class);
        intent.putExtra(FILENAME_PARM, filename);
        intent.putExtra(MAX_AGE_PARM, 0L);
        return intent;
    }

    /**
     * These checks read the persisted status, so they reflect the last status written by any
     * instance, even one that has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = loadStatus(context);
        return loadStatus == PlaylistStatus.LOADING
                || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = loadStatus(context);
        return loadStatus == PlaylistStatus.SAVING
                || loadStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefSettings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefSettings != null && prefSettings.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefSettings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
     * loader wrapping the playlist writes it, and the outcome is sent as a saved or error
     * broadcast.
     */
    private void savePlaylist(Playlist pls, String filename) {
        if (pls == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field while the status is SAVING, which is why onDestroy skips
        // cancelling it.
        playlistLoader = new Playlist.PlaylistLoader(pls);
        if (playlistLoader == null) {
            /*
             * status already set, no broadcast is sent
             */
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Update the status through this method only, so the field and the persisted preference agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_PREF, newStatus);
    }

    private void sendPlaylistLoadedBroadcast(String filename, Playlist pls) {
        if (pls != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting the static here means loadedPlaylist changes only when a loaded broadcast is
            // actually sent.
            loadedPlaylist = pls;
            intent.putExtra(FILENAME_PARM, filename);
            intent.putExtra(PLAYLIST_ID_PARM, pls.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field, so this must run after loadPlaylist has set it.
        intent.putExtra(STATUS_PARM, status.name());
        intent.putExtra(FILENAME_PARM, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_PARM, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist pls) {
        if (pls != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = pls;
            intent.putExtra(PLAYLIST_ID_PARM, pls.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra is always present. The filename and playlist-id extras are added only when
     * non-null, so receivers must allow for either to be missing.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_PARM, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_PARM, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_PARM, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String prop, PlaylistStatus value) {
        SharedPreferences prefSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefSettings != null) {
            SharedPreferences.Editor prefsEditor = prefSettings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prop, value.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // updated before the broadcast that follows.
                prefsEditor.commit();
            }
        }
    }
}
