/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names and extras are defined
 * here. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static helpers can read progress from any context. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which expand and save read as their input, so a
 * load or setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the
 * main thread, which sets flags that the worker checks after loading and before and after
 * expanding.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audioplayer_1582192067_7d91001b25_PlaylistManager extends IntentService {
    /**
     * Shared start of the request action names and the broadcast names, and the value
     * getActionPrefix returns.
     */
    private final static String ACTION_PREFIX = "com.solvelor.music.Audioplayer_1582192067_7d91001b25.PlaylistManager.";

    /**
     * Preference key for the persisted status name; saveStatus writes it and getStatus reads it
     * back.
     */
    private final static String STATUS_KEY = "STATUS";

    private final static String EXTRA_KEY_PREFIX = "com.solvelor.music.PlaylistManager.extra.";
    public final static String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
    /**
     * Only createLoadIntent sets this, and it sets it to 0, which turns off the staleness check; a
     * load intent without it gets a 24 hour limit in onHandleIntent.
     */
    private final static String EXTRA_KEY_MAX_AGE = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";

    /**
     * Ids of string-array resources read during expansion; an id that is absent from the intent is
     * read as 0.
     */
    public final static String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Combined with a non-empty filename, this makes an expansion save its result right after
     * broadcasting it.
     */
    public final static String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers can tell which step
     * failed and why.
     */
    public final static String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";

    private final static String ACTION_LOAD_PLAYLIST_SUFFIX = "action.LOAD";
    private final static String ACTION_EXPAND_PLAYLIST_SUFFIX = "action.EXPAND";
    public final static String ACTION_SAVE_PLAYLIST_SUFFIX = "action.SAVE";
    public final static String ACTION_CANCEL_PLAYLIST_SUFFIX = "action.CANCEL";
    /**
     * Full action strings that onHandleIntent and onStartCommand compare with equals.
     */
    public final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ACTION_LOAD_PLAYLIST_SUFFIX;
    public final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ACTION_EXPAND_PLAYLIST_SUFFIX;
    public final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ACTION_SAVE_PLAYLIST_SUFFIX;
    public final static String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + ACTION_CANCEL_PLAYLIST_SUFFIX;

    /**
     * Names for results sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Assigned in onCreate, which runs before any intent is handled; the broadcast helpers assume
     * it is set.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast send its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the most recent load or save task and expansion task, so the main thread can cancel
     * whichever is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only set to true, by a cancel request, and it stays set for the life of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; expand and save take their input from it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1582192067_7d91001b25_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super(Audioplayer_1582192067_7d91001b25_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit load intent with a max age of 0, so any saved copy is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                                   context, Audioplayer_1582192067_7d91001b25_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the copy is stale, not found or fails to read, or when the loader reports
     * it was cancelled or failed; only the first three cases set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist result = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so age counts from the start of the request.
                // Example: with a limit of 86,400,000 ms and a timestamp 30 hours earlier, age is
                // 108,000,000, the limit is exceeded and STALE is returned; a timestamp in the
                // future gives a negative age and is also STALE.
                long before = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = before - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it and broadcasts it.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                return result;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so it works without a service instance; it returns UNKNOWN when
     * the key was never written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences
                ("com.solvelor.music.Audioplayer_1582192067_7d91001b25.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY))
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The three checks below read the persisted status, so callers outside the service can ask
     * whether work is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Updates the field, which broadcasts and onDestroy use, and the preferences, which the static
     * helpers read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences
                ("com.solvelor.music.Audioplayer_1582192067_7d91001b25.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING.
     * The new loader replaces the field, so a cancel during a save reaches the saving task.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input and after an IOException; the filename in the broadcast may be
        // null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name; a null filename or id is left out of the intent rather than
     * put in as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_STATUS, status.name());

        if (filename != null) intent.putExtra(EXTRA_KEY_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when status is not SAVING, so a save in progress is left to
        // finish, while any pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is set before the filename is checked, so readers of the preferences see the
            // request at once.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE, 24L * 3600L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent reportBackIntent = new Intent();
                            reportBackIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            reportBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            reportBackIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                            reportBackIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(reportBackIntent);
                        } else {
                            Intent reportBackIntent = new Intent();
                            reportBackIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            reportBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason set by loadPlaylist, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            reportBackIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                            reportBackIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                            broadcaster.sendBroadcast(reportBackIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on currentPlaylist; when it is null, the error broadcast carries
                // no filename and no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    // Kept so error broadcasts still name the source playlist after
                    // currentPlaylist is replaced.
                    String originalId = source.id;
                    Playlist result = null;
                    // An id left at 0 is not a valid resource, and getStringArray rejects it with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveToFile = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else {
                        if (source != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The expander copies the source metadata and gets the asset
                                // folder and AssetManager, so expansion can read the listed files.
                                expander = new Playlist.PlaylistExpander(source.id, source.title);
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descrsResId);
                                    String[] trackTypes = r.getStringArray(typesResId);
                                    expander.description = source.description;
                                    expander.author = source.author;
                                    expander.category = source.category;
                                    expander.image = source.image;
                                    expander.assetPath = source.folder;
                                    expander.assets = getAssets();
                                    result = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancellation seen after expanding takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist; currentPlaylist is then
                        // replaced by the expanded result.
                        AudioService.onPlaylistExpanded(source);
                        Intent reportBackIntent = new Intent();
                        reportBackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        reportBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        reportBackIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(reportBackIntent);
                        // Saving runs after the expansion broadcast, so its SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        if (saveToFile) savePlaylist(result, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is
                // current or no filename is given.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, while the worker may still be busy, so a
     * cancel reaches the running loader or expander instead of waiting in the queue; stopSelf then
     * asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The superclass queues every intent for the worker, including cancel intents, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
