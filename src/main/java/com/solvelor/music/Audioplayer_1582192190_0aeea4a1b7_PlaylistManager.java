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
 * A service that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts. The last status is
 * stored in shared preferences so that other components can query it.
 */
public class Audioplayer_1582192190_0aeea4a1b7_PlaylistManager extends IntentService {
	// Library actions
	public static final String ACTION_LOAD  = "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.action.CANCEL";

	// Library extras
	public static final String EXTRA_FILENAME = "com.solvelor.music.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.solvelor.music.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.solvelor.music.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.solvelor.music.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.solvelor.music.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.ERROR";

	/** Keys for static utility methods so they can retrieve playlist manager status information */
	private static final String PREFS = "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/** Default maximum age of a loaded playlist */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1-day default expiration

	/** The current status of the playlist manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	/** Sends the local broadcasts */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructs a playlist manager.
	 */
	public Audioplayer_1582192190_0aeea4a1b7_PlaylistManager() {
		super("Audioplayer_1582192190_0aeea4a1b7_PlaylistManager");
	}

	/**
	 * Returns a prefix to playlist manager actions and broadcasts. 
	 */
	public static String getActionPrefix() {
		return "com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.";
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets the playlist manager status stored in shared preferences.
	 * @param receiver the context from which the query is made.
	 */
	static PlaylistStatus getStatus(ContextWrapper receiver) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = receiver.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {

				// Playlist statuses are persisted by name in shared preferences
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Indicates whether the playlist manager is in the process of expanding
	 * a playlist.
	 */
	static boolean isExpanding(ContextWrapper receiver) {
		return getStatus(receiver) == PlaylistStatus.EXPANDING ? true : false;
	}
	
	/** 
	 * Indicates whether the playlist manager is in the process of loading
	 * a playlist (including the process of expanding a playlist).
	 */
	static boolean isLoading(ContextWrapper receiver) {
		PlaylistStatus status = getStatus(receiver);
		return (
				status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING ?
						true : false);
	}

	/**
	 * Indicates whether the playlist manager is in the process of either
	 * saving or expanding a playlist.
	 */
	static boolean isSaving(ContextWrapper receiver) {
		PlaylistStatus status = getStatus(receiver);
		// EXPANDING counts as saving because an expand can end with a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return (
				status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING ?
						true : false);
	}

	/**
	 * Creates an intent to load <code>filename</code> without an age limit.
	 * @param context the context to send the intent from.
	 * @param filename the name of the playlist file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = (new Intent(ACTION_LOAD, null, context, Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.class));

		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist. An intent without this extra gets the one-day
		// default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads the playlist from <code>filename</code>.
	 * @param filename the name of the file to load.
	 * @param maxAgeInMilliseconds the maximum age of the file; zero or less means no limit.
	 * @return the loaded playlist or <code>null</code> if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStart = System.currentTimeMillis(); 
				loader.load(this, filename);

				// Stop if the loader was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;

				// If the maximum age is set, see whether the playlist is out of date
				if (maxAgeInMilliseconds > 0) {		
					// Example: loadStart 10,000, timestamp 4,000, max age 5,000 gives a delta of
					// 6,000, so the playlist is STALE. A negative delta means the timestamp is in
					// the future, which also counts as stale.
					long lastModifiedDeltaInMilliseconds = loadStart - loader.timestamp;

					// A future timestamp or a playlist that is too old is stale
					if (lastModifiedDeltaInMilliseconds < 0 || lastModifiedDeltaInMilliseconds > maxAgeInMilliseconds) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist and reports the result.
	 * @param playlist the playlist to save.
	 * @param filename the name of the file in which the playlist is to be stored.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported as a save error rather than passed on to the
		// loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the saving loader. That is why onDestroy checks for
			// SAVING before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}	
				
			}					
		}
	}

	/**
	 * Handles the load, expand and save actions and broadcasts their results.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Only a non-empty filename is loaded. Null or empty is reported as ERROR_LOADING
				// with no load attempt.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancelled by the CANCEL action or through the loader or expander
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;					
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast so receivers calling
					// getCurrentPlaylist get the new one.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING, as set by loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = playlist.id;
				boolean saveAfterExpanding = false;

				// All four ids must be given. The default 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename also passes this test. In that case savePlaylist rejects it and
				// reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						expander = (new Playlist.PlaylistExpander(playlist.id, playlist.title));

						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);							
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.image = playlist.image;
							expander.assetPath = playlist.folder;
							expander.assets = getAssets();
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}					
				}

				// The expander was cancelled while expanding
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;					
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service gets the original playlist
					AudioService.onPlaylistExpanded(playlist);

					// Announce the expanded playlist, which becomes the current one
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, and it
					// is the one that gets saved.
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);	

					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist checks for a null current playlist or a missing filename and
				// reports ERROR_SAVING in those cases.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Sets the playlist manager's status and stores it in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Stores a status under <code>key</code> in shared preferences.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before the broadcast
				// that follows. Receivers that call getStatus then see it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the filename to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	

	/**
	 * Broadcasts a load, save or expand error, including a file name and
	 * playlist id where given.
	 */
	private void broadcastError(String filename, String playlistId) {		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field at the moment of the call tells receivers which operation failed and
		// how.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, which uses it
		// for every broadcast.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is acted on here, on the main thread, because onHandleIntent runs queued
			// intents one at a time and would only see it after the current load or expand
			// finished. The flags set here are what the worker thread polls.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}			
		}
		// The cancel intent is still queued through super, so it reaches onHandleIntent later,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Clean up loader/expander, if necessary
		// Don't cancel a save if playlist manager is shutting down
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

}
