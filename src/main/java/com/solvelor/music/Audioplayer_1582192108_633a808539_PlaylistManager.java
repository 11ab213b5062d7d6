/*
 * Runs playlist loading, expanding and saving as queued background requests, one at a time, and
 * reports each outcome to in-process receivers through local broadcasts. Callers start the service
 * with an action intent; onHandleIntent dispatches on the action, updates a status that is also
 * persisted to shared preferences, and keeps the resulting playlist in a static field that other
 * code reads through getCurrentPlaylist. Cancellation comes in through onStartCommand on the main
 * thread, which flags and cancels the running loader or expander while the worker thread checks
 * those objects after each step. The static is* helpers let other components read the persisted
 * status without binding to the service.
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
 * IntentService runs onHandleIntent on one worker thread, so load, expand and save requests never
 * overlap within one instance.
 */
public class Audioplayer_1582192108_633a808539_PlaylistManager extends IntentService
{
   /**
    * Preferences file that holds only the persisted status, shared between setStatus and the
    * static readStatus.
    */
   private static final String PREFS_NAME = "com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager";
   /**
    * Prefix for both incoming actions and outgoing broadcast actions, exposed through
    * getActionPrefix.
    */
   private static final String ACTION_PREFIX = "com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   /**
    * Extras use their own prefix, separate from the action prefix, so senders and receivers must
    * use these constants rather than building keys from ACTION_PREFIX.
    */
   private static final String EXTRA_PREFIX = "com.solvelor.music.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   /**
    * Key of the single entry in PREFS_NAME; its value is a PlaylistStatus constant name.
    */
   private static final String PREF_STATUS = "STATUS";

   private LocalBroadcastManager broadcastManager;
   /**
    * Static so the result survives between requests and service instances and can be read by
    * callers that never bind to the service.
    */
   private static Playlist currentPlaylist;
   /**
    * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
    * to report why a request ended.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced by each load and each save; the main thread reads it to cancel whatever is running.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Lets receivers build intent filters for the broadcast actions, which all start with this
    * prefix.
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX ;
   }

   public Audioplayer_1582192108_633a808539_PlaylistManager()
   {
      super("Audioplayer_1582192108_633a808539_PlaylistManager");
   }

   /**
    * A max age of 0 disables the freshness check in loadPlaylist, so a playlist of any age is
    * accepted; an intent without this extra gets the one-day default instead.
    */
   static Intent createLoadIntent(final Context context, final String filename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582192108_633a808539_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * All three helpers read the persisted value, so they reflect the latest setStatus from any
    * service instance in the app.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING ||
              status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING ||
              status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
    * PlaylistStatus name makes Enum.valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences sPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(sPrefs != null)
      {
         if(sPrefs.contains(PREF_STATUS))
         {
            status = PlaylistStatus.valueOf(sPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }

   /**
    * @return the last playlist loaded, expanded or set
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Replaces the playlist the next expand or save request works on.
    */
   static void setCurrentPlaylist(final Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Must be set before any request runs, since every outcome path sends through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if(ACTION_LOAD.equals(action))
         {
            // Status is persisted before the work starts, so isLoadingOrExpanding reports true for
            // the whole load.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename skips the load and is reported as ERROR_LOADING.
            if(filename != null && !"".equals(filename))
            {
               final Playlist playlist = loadPlaylist(filename, maxAge);
               // Cancellation wins over a result: even a playlist that loaded is discarded and
               // reported as CANCELLED_LOADING.
               if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if(playlist != null)
               {
                  final Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before broadcasting so a receiver can fetch it through
                  // getCurrentPlaylist when the broadcast arrives.
                  currentPlaylist = playlist;
                  i.putExtra(EXTRA_FILENAME, filename);
                  i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(i);
               }
               else
               {
                  final Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                  // ERROR_LOADING, so receivers can tell why no playlist came back.
                  i.putExtra(EXTRA_STATUS, status.name());
                  i.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(i);
               }
            }
            else
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if(ACTION_EXPAND.equals(action))
         {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever load or setCurrentPlaylist stored last; with none stored
            // the request ends as ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
               final String playlistId = playlist.id;
               // Resource ids default to 0 when the caller omits them.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Only a missing or false extra, or an empty filename, turns saving off; a null
               // filename still reads the extra, and savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(filename) ?
                                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                                                   false);
               final Playlist expandedPlaylist;
               if(cancelled)
               {
                  expandedPlaylist = null;
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
               }
               else if(playlist != null)
               {
                  final Resources res = getResources();
                  if(res != null)
                  {
                     // Stored in the field so onStartCommand and onDestroy can cancel it while
                     // expand runs.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if(expander != null)
                     {
                        final String[] trackFiles = res.getStringArray(filesResId);
                        final String[] trackTitles = res.getStringArray(titlesResId);
                        final String[] trackDescriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Metadata is copied from the loaded playlist, so the expanded one keeps
                        // its description, category, author and image.
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.image = playlist.image;
                        expander.assetPath = playlist.folder;
                        // The assets manager and the playlist folder let the expander locate track
                        // files among the app assets.
                        expander.assets = getAssets();
                        expandedPlaylist = expander.expand(
                           trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                     }
                     else
                     {
                        expandedPlaylist = null;
                     }
                  }
                  else
                  {
                     expandedPlaylist = null;
                  }
               }
               else
               {
                  expandedPlaylist = null;
               }
               // Checked after expand returns, so a cancel that arrives mid-expansion is reported
               // as CANCELLED_EXPANDING even if a playlist was built.
               if(expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if(expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  final Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // As with loading, the field is updated before the broadcast so receivers see
                  // the expanded playlist.
                  currentPlaylist = expandedPlaylist;
                  i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcastManager.sendBroadcast(i);
                  // Saving happens after the expanded broadcast, so receivers get EXPANDED first
                  // and later SAVED or ERROR.
                  if(saveAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if(ACTION_SAVE.equals(action))
         {
            // Saves whatever playlist is current at the moment the request is handled.
            this.setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if(ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Returns the playlist only when loading succeeded and the data is fresh enough; otherwise
    * returns null and leaves the reason in status.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if(loader != null)
      {
         try
         {
            // Taken before load, so the time spent loading does not count toward the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(!loader.isCancelled() && !loader.hasFailed())
            {
               final long age = now - loader.timestamp;
               // With maxAge 86400000 and a timestamp one hour old, age is 3600000 and the
               // playlist is FRESH; a timestamp in the future gives a negative age and is STALE
               // unless maxAge is 0 or below.
               if(maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
               {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException extends IOException, so this catch must stay above the general
            // one to report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      // Null here covers stale, not found, I/O error, cancelled and failed loads.
      return playlist;
   }

   /**
    * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
    * through a loader wrapping the playlist and broadcasts SAVED or ERROR.
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      if(playlist != null && filename != null && !"".equals(filename))
      {
         final Playlist savePlaylist = playlist;
         this.setStatus(PlaylistStatus.SAVING);
         // Reuses the loader field, so a cancel during saving reaches this loader.
         loader = new Playlist.PlaylistLoader(savePlaylist);
         if(loader != null)
         {
            try
            {
               loader.save(this, filename);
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
      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Runs on the main thread before the intent is queued, which is the only way a cancel can reach
    * a request already running on the worker thread.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if(ACTION_CANCEL.equals(action))
         {
            // The flag is not cleared here, so it stays set for the rest of this instance.
            cancelled = true;
            // cancel anything that's running
            if(loader != null)
            {
               // The loader is cancelled by setting its state directly, while the expander has its
               // own cancel method.
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
               expander.cancel();
            }
            stopSelf();
         }
      }
      // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
      // While saving, the loader is left alone so a write in progress is not marked cancelled; a
      // pending or running expander is cancelled in every case.
      if(status != PlaylistStatus.SAVING)
      {
         if(loader != null && (loader.isPending() || loader.isRunning()))
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if(expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Keeps the in-memory field and the persisted copy in step; every status change in this class
    * goes through here.
    */
   private void setStatus(final PlaylistStatus status)
   {
      this.status = status;
      saveStatus(PREF_STATUS, status);
   }

   private void saveStatus(final String prefName, final PlaylistStatus status)
   {
      final SharedPreferences sPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(sPrefs != null)
      {
         final SharedPreferences.Editor sPrefsEdit = sPrefs.edit();
         if(sPrefsEdit != null)
         {
            sPrefsEdit.putString(prefName, status.name());
            // commit writes synchronously, so a readStatus call made right after sees the new
            // value.
            sPrefsEdit.commit();
         }
      }
   }

   /**
    * Local broadcasts reach only receivers registered in this app's process.
    */
   private void broadcastPlaylistSaved(final String filename)
   {
      final Intent i = new Intent();
      i.setAction(BROADCAST_PLAYLIST_SAVED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(i);
   }

   /**
    * Filename and playlist id are added only when known, so receivers must allow either extra to
    * be absent; the status extra is always present.
    */
   private void broadcastError(final String filename, final String playlistId)
   {
      final Intent i = new Intent();
      i.setAction(BROADCAST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_STATUS, status.name());
      if(filename != null)
      {
         i.putExtra(EXTRA_FILENAME, filename);
      }
      if(playlistId != null)
      {
         i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(i);
   }
}
