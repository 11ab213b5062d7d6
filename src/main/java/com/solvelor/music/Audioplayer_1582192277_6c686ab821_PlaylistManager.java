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
 * This {@link android.app.IntentService} does the HEAVY-LIFTING for loading, expanding or
 * saving a playlist on a background thread.
 * 
 * The service is started by an Intent which specifies the type of work (load, expand, save or cancel).
 * If new work arrives it waits until the prior work is complete. When it completes the work,
 * it sends a LocalBroadcast to notify the client <code>Activity</code> when the work is 
 * complete or if an error occurred. If the playlist is loaded, the <code>PlaylistManager</code>
 * service passes a reference to it to the {@link AudioService}.
 */
public class Audioplayer_1582192277_6c686ab821_PlaylistManager extends IntentService {

	protected static final String PLAYLIST_MANAGER_ACTION = "com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.action.";

	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION + "LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION + "EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION + "SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION + "CANCEL";

	// Default: milliseconds in a day
	private static final long MAX_PLAYLIST_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;

	private static final String BROADCAST_ACTION_PREFIX = "com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.";							
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +  "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +  "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +  "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +  "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX +  "ERROR";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Params passed in Intent.getStringExtra
	private static final String EXTRA_PREFIX = "com.solvelor.music.PlaylistManager.extra.";							
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +  "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX +  "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Params passed in Intent.getIntExtra
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 

	static final String STATUS_PREFERENCES_NAME = "com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager";
	static final String STATUS_PREFERENCES_KEY = "STATUS";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set to true when job cancelled by Intent
	private volatile boolean cancelled;		
	
	// If loader is not null, then there is a loadPlaylist() job running (or finished) so we can cancel it 
	private volatile Playlist.PlaylistLoader loader;

	// If expander is not null, then there is a expandPlaylist() job running (or finished) so we can cancel it
	private volatile Playlist.PlaylistExpander expander;

	// Reference to currently loaded or expanded set of tracks (null if no "current" playlist) 
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	

	public Audioplayer_1582192277_6c686ab821_PlaylistManager() {
		// name is used to name the worker thread, important only for debugging
		super("Audioplayer_1582192277_6c686ab821_PlaylistManager");

	}

	/**
	 * Returns an Intent to pass to this service with the load action. 
	 * The client should register its receiver.
	 * @param context
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582192277_6c686ab821_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return "com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.";
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !(filename.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Audioplayer_1582192277_6c686ab821_PlaylistManager.this, filename);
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

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename,long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(Audioplayer_1582192277_6c686ab821_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return playlist;
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/** 
	 * Returns status of the playlist work.
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Get/save status in preferences
        SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (preferences != null && preferences.contains(STATUS_PREFERENCES_KEY)) {
        	String s = preferences.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()); 
        	status = PlaylistStatus.valueOf(s);
        }
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCES_KEY, status);
	}
	private void saveStatus(String key, PlaylistStatus status) {
		// Get/save status in preferences
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
            	editor.commit();
            }
        }
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Notify the loader that it needs to cleanup
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	/**
	 * Executes on background thread.
	 * Loads, expands or saves a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECONDS);
				if (filename != null && !(filename.equals(""))) {
					final Playlist playlist = loadPlaylist(filename,maxAge);
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {						
						// Either failed to load, or too old
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist and place in new currentPlaylist
				Playlist inPlaylist = currentPlaylist;
				if (inPlaylist != null) {
					Playlist outPlaylist = null;
					String inPlaylistId = inPlaylist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);					// "" -> don't save
					boolean saveAfterExpanding = !("".equals(filename)) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	// true=save + expand
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
					} else if (inPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId); 
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypeNames = resources.getStringArray(typesResId);							
								expander.assetPath = inPlaylist.folder;
								expander.author = inPlaylist.author;
								expander.description = inPlaylist.description;
								expander.image = inPlaylist.image;
								expander.assets = getAssets();
								outPlaylist = expander.expand(fileNames, trackTitles, descriptions, trackTypeNames).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylistId);
					} else if (outPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(inPlaylist);

						// Broadcast the broadcast Intent to client
						if (outPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = outPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);					
						}
						if (saveAfterExpanding) {
							// Saves the new playlist with the given filename
							savePlaylist(outPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current playlist using given filename
				setStatus(PlaylistStatus.SAVING);
				Playlist inPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(inPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel is done in onStartCommand(), not here, because the IntentService handles intents one at a time

			} else {
				// Unrecognized action, ignore
			}
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);					
	}

	/**
	 * Broadcasts intent to client
	 * @param playlist
	 * @param filename
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);					
		}
	}
	

	/**
	 * Handles cancellation here, as soon as the Intent arrives, rather than after the queued jobs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the worker thread when the queue is done
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
