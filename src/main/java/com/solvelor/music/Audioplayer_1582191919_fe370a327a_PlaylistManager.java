/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Loading and saving go through a
 * Playlist.PlaylistLoader, and expansion goes through a Playlist.PlaylistExpander fed from
 * string-array resources. The active loader or expander is kept in a field so that a cancel
 * request or onDestroy can reach it. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, which the static query methods read from other components. The last
 * loaded or expanded playlist is held in a static field that later SAVE and EXPAND requests work
 * on.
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

public class Audioplayer_1582191919_fe370a327a_PlaylistManager extends IntentService {

	/**
	 * Prefix for intent extra keys only; actions and broadcasts use getPrefix() instead.
	 */
	private static final String EXTRA_PREFIX = "com.solvelor.music.PlaylistManager.extra.";

	/**
	 * Name of the preferences file that holds the single "STATUS" key written by saveStatus.
	 */
	private static final String PREFERENCES_NAME = "com.solvelor.music.Audioplayer_1582191919_fe370a327a.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; the broadcast methods replace it only when
	 * a load or expansion yields a playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set by a CANCEL start request and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1582191919_fe370a327a_PlaylistManager() {
		super("Audioplayer_1582191919_fe370a327a_PlaylistManager");
	}

	public static String getPrefix() {
		return "com.solvelor.music.Audioplayer_1582191919_fe370a327a.PlaylistManager.";
	}

	/**
	 * EXPANDING counts as saving because an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus loadingStatus = readStatus(context);
		return (loadingStatus == PlaylistStatus.SAVING || loadingStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus loadingStatus = readStatus(context);
		return loadingStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus loadingStatus = readStatus(context);
		return (loadingStatus == PlaylistStatus.LOADING || loadingStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so callers without a service instance can
	 * query it; returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip its age check, so a load started here accepts a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context,
				Audioplayer_1582191919_fe370a327a_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so an in-flight save is not marked cancelled; a
		// pending or running expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// When the extra is absent, the default is one day: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The broadcast carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
						// failure without throwing.
						broadcastLoadError(filename);
					}
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves the static current playlist; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = playlist.id;
				// Each id defaults to 0 when its extra is missing; all four must name string-array
				// resources for getStringArray.
				int expandedFilesId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int expandedTitlesId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int expandedDescriptionsId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int expandedTrackTypesId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// An empty filename turns the save off. A null filename with the flag set still
				// reaches savePlaylist and ends in ERROR_SAVING.
				boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(
						EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
				Playlist playlistExtra = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						String[] expandedFiles = null;
						String[] expandedTitles = null;
						String[] expandedDescriptions = null;
						String[] expandedTrackTypes = null;
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							expandedFiles = resources.getStringArray(expandedFilesId);
							expandedTitles = resources.getStringArray(expandedTitlesId);
							expandedDescriptions = resources.getStringArray(expandedDescriptionsId);
							expandedTrackTypes = resources.getStringArray(expandedTrackTypesId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.image = playlist.image;
							expander.assetPath = playlist.folder;
							expander.assets = getAssets();
							playlistExtra = expander
									.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
									.build();
						}
					}
				}
				// This is checked after expand() returns, so a cancel that arrives during
				// expansion takes priority over any result.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlistExtra != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(originalPlaylistId, playlistExtra);
					if (saveAfterExpanding) {
						savePlaylist(playlistExtra, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}

			} else if ((getPrefix() + "action.CANCEL").equals(action)) {

			}
		}

	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
	 * expander the worker is busy with. The intent is still passed to super and queued, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the loader neither was cancelled nor failed and the file is
	 * fresh enough; otherwise it returns null with the status saying why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					playlist = null;
				} else {
					if (!loader.hasFailed()) {
						// Example: start = 100,000 and timestamp = 10,000 give loadAge = 90,000,
						// which is fresh under the one-day default. A timestamp later than start
						// makes loadAge negative, which counts as stale.
						long loadAge = start - loader.timestamp;
						if (maxAge > 0L && (loadAge < 0L || loadAge > maxAge)) {
							playlist = null;
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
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

	/**
	 * Replaces the loader field with one wrapping the playlist, so onDestroy and cancel see the
	 * save loader; SAVING there keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} else {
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
	 * The field serves this instance's broadcasts and the preference serves readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending, so receivers calling getCurrentPlaylist see
			// the one just loaded.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The original id passed in is not sent; the broadcast carries the expanded playlist's
			// own id.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastLoadError(String filename) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why loading produced no playlist.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shared by all failure paths; the status name tells receivers which operation failed, and the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
