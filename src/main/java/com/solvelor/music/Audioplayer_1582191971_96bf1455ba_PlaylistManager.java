/*
 * Runs playlist load, expand and save requests one intent at a time on IntentService's worker
 * thread, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and rejects it if it is older than a maximum age; a successful load
 * becomes the static current playlist. An expand builds a new playlist from the current one plus
 * four string-array resources and can then save it. A save writes the current playlist to a file.
 * Each phase change goes through setStatus, which also persists the status to shared preferences
 * so other components can query it with readStatus; a cancel intent is handled on the main thread
 * in onStartCommand, which is why the shared fields are volatile.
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

public class Audioplayer_1582191971_96bf1455ba_PlaylistManager
  extends IntentService
{
  /**
   * These actions select the branch in onHandleIntent, except ACTION_CANCEL, which is acted on in
   * onStartCommand.
   */
  public static final String ACTION_LOAD = "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager.action.CANCEL";
  /**
   * Sent only through LocalBroadcastManager with the DEFAULT category, so receivers must register
   * with that manager rather than the Context.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager.broadcast.ERROR";
  /**
   * Extra keys use a shorter prefix than the action strings, so getActionPrefix does not match
   * them.
   */
  public static final String EXTRA_FILENAME = "com.solvelor.music.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.solvelor.music.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.solvelor.music.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.solvelor.music.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.solvelor.music.PlaylistManager.extra.STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Name of the shared-preferences file that holds the persisted status under STATUS_KEY.
   */
  private static final String SETTINGS_PREFIX = "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Written on the worker thread by loadPlaylist and savePlaylist, and read or cancelled on the
   * main thread by onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel intent and never reset here, so any later load or expand handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives the service instance; set by a successful load or expand and by
   * setCurrentPlaylist, and read by the expand and save branches.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1582191971_96bf1455ba_PlaylistManager()
  {
    // Name given to the worker thread.
    super("Audioplayer_1582191971_96bf1455ba_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return "com.solvelor.music.Audioplayer_1582191971_96bf1455ba.PlaylistManager.";
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old;
   * an intent without this extra gets the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582191971_96bf1455ba_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A null intent is ignored, and an unknown action, including a queued cancel, changes nothing.
   */
  protected void onHandleIntent(Intent intent) {
    Playlist playlist;
    
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        playlist = null;
        // A missing or empty filename skips the load and reports ERROR_LOADING.
        if ((filename != null) && (!"".equals(filename))) {
          playlist = loadPlaylist(filename, maxPlaylistAge);
          // Cancellation is checked only after the load returns, so a cancelled load overwrites
          // any status loadPlaylist set (for example FRESH) and sends an error even if a playlist
          // was read.
          if ((cancelled)
              || ((playlistFile != null) && (playlistFile.isCancelled()))
              || ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          
          if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
          }
          else {
            // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the loader reported failure without throwing.
            broadcastPlaylistNotLoaded(filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        playlist = null;
        // Works on a snapshot of the current playlist, so a prior successful load or
        // setCurrentPlaylist is required; otherwise ERROR_EXPANDING is broadcast with no filename
        // or id.
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {
          String playlistId = playlistToExpand.id;
          // Defaults of 0 are not valid resource ids, so the caller must supply all four array
          // ids.
          int filesResId = 0;
          int titlesResId = 0;
          int descriptionsResId = 0;
          int trackTypesResId = 0;
          String filename = "";
          boolean saveAfterExpanding = false;
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID , trackTypesResId);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename is null and passes this test; savePlaylist then reports
          // ERROR_SAVING for it.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING , false);
          }
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          }
          else {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              if (expander != null) {
                // The four arrays go to expand in this order, and the expander also copies author,
                // category, description, image and folder from the current playlist and reads
                // files through the app's assets.
                String[] playlistFiles = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.author = playlistToExpand.author;
                expander.category = playlistToExpand.category;
                expander.description = playlistToExpand.description;
                expander.image = playlistToExpand.image;
                expander.assetPath = playlistToExpand.folder;
                expander.assets = getAssets();
                playlist = expander.expand(playlistFiles, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrives during expand is checked before the success path, so no expanded
          // broadcast and no save happen.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the original playlist, while broadcastPlaylistExpanded replaces
            // currentPlaylist with the expanded one; saving comes last, after receivers have been
            // told.
            AudioService.onPlaylistExpanded(playlistToExpand);
            broadcastPlaylistExpanded(playlist);
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else {
        // Writes whatever currentPlaylist holds at this moment.
        if (ACTION_SAVE.equals(action)) {
          setStatus(PlaylistStatus.SAVING);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          savePlaylist(currentPlaylist, filename);
        }
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches a busy worker; the
   * intent still goes to super and later arrives at onHandleIntent, where no branch matches it.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          // The loader is cancelled by setting its state directly, and the expander through
          // cancel().
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  public void onDestroy() {
    // While saving, the loader is left alone so a write in progress is not interrupted; in any
    // other status a pending or running loader is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns null if the file is missing, reading fails, the loader is cancelled or reports
   * failure, or the file is stale. The time is taken before load, so loading time does not count
   * toward age. With the one-day default of 86400000 ms, a file saved 25 hours ago gives 90000000
   * ms, which is over the limit, so the result is STALE and null. A timestamp in the future gives
   * a negative age, which is stale unless the max age is 0 or less.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null)
      try {
        long currentTime = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if ((!playlistFile.isCancelled()) && (playlistFile.hasFailed() == false)) {
          long playlistAge = currentTime - playlistFile.timestamp;
          if ((maxAgeMilliSecs <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMilliSecs))) {
            playlist = playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Null or empty input reports ERROR_SAVING. SAVING is set again here because the expand branch
   * calls this directly, and playlistFile is replaced so onDestroy sees the save in progress.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistLoader(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist == null)
      return;
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist see the
    // new playlist.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist == null)
      return;
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status travels as its enum name; receivers can convert it back with
    // PlaylistStatus.valueOf.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Filename and playlist id are optional and are left out of the intent when null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Every change is both kept in memory for the broadcasts and committed to preferences on the
   * calling thread.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_PREFIX , Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains(STATUS_KEY))) {
      String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(SETTINGS_PREFIX , Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, unlike apply, so the new status is stored before any
        // broadcast that follows it.
        editor.commit();
      }
    }
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
}
