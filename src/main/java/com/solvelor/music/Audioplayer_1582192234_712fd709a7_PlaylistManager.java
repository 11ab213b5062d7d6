/*
 * Runs playlist commands on a background worker and reports the results through
 * LocalBroadcastManager. LOAD reads a playlist file with Playlist.PlaylistLoader, can reject it by
 * age, and stores the result in the static currentPlaylist. EXPAND builds a larger playlist from
 * currentPlaylist plus string-array resources using Playlist.PlaylistExpander, then replaces
 * currentPlaylist with it and can save it afterwards. SAVE writes currentPlaylist to a file. Each
 * step's status is written to SharedPreferences, so other components can query it through the
 * static helpers. CANCEL is handled on the main thread in onStartCommand, which flags the job and
 * cancels any loader or expander in progress.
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
 * As an IntentService, it queues intents and handles them one at a time, in arrival order, on a
 * single worker thread, so EXPAND and SAVE see whatever an earlier LOAD left in currentPlaylist.
 */
public class Audioplayer_1582192234_712fd709a7_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_PREFIX
            = "com.solvelor.music.Audioplayer_1582192234_712fd709a7.PlaylistManager.";
    /**
     * Every action and broadcast name is built from ACTION_PREFIX, which ends in a dot. The
     * preferences file name is that prefix cut at lastIndexOf('.'), which is its final character,
     * so only the trailing dot is dropped.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

    // Broadcasts
    static final String BCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED is sent when a load returns no playlist without being cancelled, for example when
     * it is stale or not found. ERROR is sent for an empty filename, a cancellation, and failures
     * to expand or save.
     */
    static final String BCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.solvelor.music.PlaylistManager.";

    // Extras (in command intents)
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The value is in milliseconds, and 0 or a negative value switches off the age check in
     * loadPlaylist. If the extra is absent, onHandleIntent uses 24 * 60 * 60000 = 86,400,000 ms.
     */
    static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four ids go straight to Resources.getStringArray, so EXPAND needs all of them to name
     * real array resources; a missing extra reads as 0, which is not a valid resource id.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Autosave is read only when EXTRA_FILENAME is not the empty string. A null filename still
     * reads the flag, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Extras (in error and not-loaded broadcast intents)
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // -- plus, EXTRA_FILENAME is filled in for LOAD and SAVE action broadcasts

    // Extras (in result and error broadcast intents)
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


    /**
     * Builds an explicit intent aimed at this service, with a max age of 0, so the file is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null
                , context
                , Audioplayer_1582192234_712fd709a7_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist was read. Stale, not-found and IO failures set their own
     * status here, but a cancelled or failed loader leaves the status as LOADING. The loader is
     * stored in the volatile field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader!=null) {
            try {
                // The clock is read before loading, so age is measured from the start of this
                // call.
                long millis = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed())
                    return playlist;
                // With maxAgeMillis = 86,400,000 and a timestamp 90,000,000 ms before millis, age
                // is greater than the maximum, so the result is STALE. A timestamp later than
                // millis gives a negative age and is also treated as stale.
                long age = millis - loader.timestamp;
                if(maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent sets
                // currentPlaylist and sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch(FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can check progress without binding
     * to the service. It returns UNKNOWN if no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                    ACTION_PREFIX.substring(0,ACTION_PREFIX.lastIndexOf('.')),
                    Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        return status;
    }

    /**
     * Reads the same preference as getStatus and is true only when the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                ACTION_PREFIX.substring(0,ACTION_PREFIX.lastIndexOf('.')),
                Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        return status==PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND job is marked as in progress in the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status==PlaylistStatus.LOADING ||
               status==PlaylistStatus.EXPANDING;
    }

    /**
     * True while a SAVE or EXPAND job is marked as in progress in the stored status; an EXPAND
     * with autosave moves on to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status==PlaylistStatus.SAVING ||
               status==PlaylistStatus.EXPANDING;
    }

    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist;
    /**
     * The field is static, so it is shared by every instance and outlives the service. LOAD and
     * EXPAND replace it when they succeed, and EXPAND and SAVE read it as their input.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is the in-memory copy of the persisted status. broadcastError and the NOT_LOADED
     * broadcast read it, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand; once set, it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1582192234_712fd709a7_PlaylistManager() {
        super("Audioplayer_1582192234_712fd709a7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The save is skipped because savePlaylist also stores its saving loader in the loader field,
     * and cancelling that loader would interrupt the write.
     */
    @Override
    public void onDestroy() {
        // Cancel working Loader or Expander on destroy (a running save is left alone)
        if(!(status==PlaylistStatus.SAVING)) {
            if(loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each branch sets an in-progress status first, so the static query
     * helpers reflect the running job.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // NOTE: This is running inside the service worker thread

        if(intent==null)
            return;

        String action = intent.getAction();

        if(ACTION_LOAD.equals(action)) {

            // LOAD

            setStatus(PlaylistStatus.LOADING);
            String filename;
            long maxAgeMillis;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to one day; createLoadIntent always supplies 0 instead.
            maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECONDS,
                    24 * 60 * 60000L
            );
            Playlist playlist;
            // A null or empty filename never reaches the loader and ends as ERROR_LOADING with an
            // error broadcast.
            if(filename!=null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // The check covers a CANCEL flag, a loader cancelled by onStartCommand or
                // onDestroy, and the expander field, which keeps any expander from an earlier
                // EXPAND handled by this instance.
                if(cancelled || ((loader != null) && loader.isCancelled()) ||
                                ((expander != null) && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }

            // Handle a stale playlist or any other loading errors here
            if(playlist==null) {
                Intent fallbackIntent = new Intent();
                fallbackIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                fallbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                fallbackIntent.putExtra(EXTRA_STATUS, status.name());
                fallbackIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(fallbackIntent);
                return;
            }

            // Broadcast the newly-loaded playlist, if applicable
            if(playlist!=null) {
                Intent dataIntent = new Intent();
                dataIntent.setAction(BCAST_PLAYLIST_LOADED);
                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is assigned before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                dataIntent.putExtra(EXTRA_FILENAME, filename);
                dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(dataIntent);
            }

        } else if(ACTION_EXPAND.equals(action)) {

            // EXPAND

            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot keeps the same playlist for the whole expansion, even if
            // setCurrentPlaylist is called meanwhile.
            Playlist loadedPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null; String playlist_id;
            // Expansion needs an earlier successful LOAD, or a call to setCurrentPlaylist;
            // otherwise it fails with ERROR_EXPANDING and no id.
            if(loadedPlaylist==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlist_id = loadedPlaylist.id;
            }
            int files_res_id        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_res_id       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int types_res_id        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename         = intent.getStringExtra(EXTRA_FILENAME);
            boolean autosave        = false;
            // Autosave is decided before expanding and acted on only after a successful expansion.
            if(!"".equals(filename))
                autosave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // If expansion was cancelled, set the status and signal the activity with
            // a distinguishable message
            if(cancelled) {
                // Reached when a CANCEL arrived before this intent ran; expandedPlaylist stays
                // null.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
            } else if(loadedPlaylist==null) {
                expandedPlaylist = null;
            }  else {
                Resources res = getResources();
                if(res!=null) {
                    // The expander is kept in the volatile field so CANCEL or onDestroy can stop
                    // it while expand runs. It takes its metadata and asset folder from the loaded
                    // playlist.
                    expander = new Playlist.PlaylistExpander(
                            loadedPlaylist.id, loadedPlaylist.title
                    );
                    if(expander!=null) {
                        String[] files, titles, descriptions, types;
                        // The four arrays are passed to expand in this order: files, titles,
                        // descriptions, types.
                        files = res.getStringArray(files_res_id);
                        titles = res.getStringArray(titles_res_id);
                        descriptions = res.getStringArray(descriptions_res_id);
                        types = res.getStringArray(types_res_id);
                        expander.description = loadedPlaylist.description;
                        expander.author = loadedPlaylist.author;
                        expander.category = loadedPlaylist.category;
                        expander.image = loadedPlaylist.image;
                        expander.assetPath = loadedPlaylist.folder;
                        expander.assets = getAssets();
                        expandedPlaylist = expander.expand(
                                files, titles, descriptions, types
                        ).build();
                    }
                }
            }

            // If expansion was cancelled, set the status and signal the activity with
            // a distinguishable message
            if((expander!=null && expander.isCancelled())) {
                // This catches a cancel that arrived during expand; build may still have returned
                // a playlist, which is then discarded.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }

            // Only if there was no cancellation, and if we have a valid expanded playlist, do we:
            // --- set the expanded status
            // --- hand the loaded playlist to AudioService
            // --- broadcast the expanded playlist to all, including the activity
            // --- and maybe save too...
            if(expandedPlaylist!=null) {
                // AudioService receives the loaded playlist, while currentPlaylist becomes the
                // expanded one.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(loadedPlaylist);
                Intent dataIntent = new Intent();
                dataIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                dataIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(dataIntent);
                // Saving happens after the EXPANDED broadcast, so the status then moves from
                // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                if(autosave)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                // Reached, for example, when getResources returned null and no expansion was
                // attempted.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }

        } else if(ACTION_SAVE.equals(action)) {

            // SAVE

            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever is in currentPlaylist at the moment this intent runs; null ends
            // as ERROR_SAVING.
            Playlist p = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filename);

        } else if(ACTION_CANCEL.equals(action)) {

            // CANCEL
            //
            // ...we handle this in onStartCommand
            //
        }

    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * instead of waiting behind the current job. The intent is still handed to super, so it is
     * also queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent!=null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // stopSelf asks the service to stop, which leads to onDestroy, where any loader or
                // expander still running is cancelled.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader used for writing. Success broadcasts SAVED and returns
     * early. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader==null)
                return;
            try {
                loader.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Updates the field and the stored copy together, so the broadcast that follows and any later
     * getStatus call agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persist the status so other components can query it
        saveStatus("STATUS", status);
    }

    /**
     * SAVED carries only the filename, not a playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent dataIntent = new Intent();
        dataIntent.setAction(BCAST_PLAYLIST_SAVED);
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(dataIntent);
    }

    /**
     * commit writes to disk before returning, so the new status is already stored when the next
     * broadcast goes out. It runs on the worker thread, so the blocking write stays off the main
     * thread.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0,ACTION_PREFIX.lastIndexOf('.')),
                Context.MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e!=null) {
                e.putString(key, value.name());
                e.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, which tells receivers why it failed. The
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent dataIntent = new Intent();
        dataIntent.setAction(BCAST_ERROR);
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
            dataIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null)
            dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(dataIntent);
    }

}
