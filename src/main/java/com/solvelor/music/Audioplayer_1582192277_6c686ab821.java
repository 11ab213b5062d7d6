/*
 * Runs a track-list screen that binds to an audio playback service and an audio cache service. It
 * shows a RecyclerView of tracks above a control bar with a seek bar, time labels, play/pause,
 * previous/next and shuffle/repeat toggles. Playback state reaches the screen through local
 * broadcasts, handled by inner receivers that are registered in onStart and unregistered in
 * onStop, and a one-second poll runs while audio plays. A playlist is either built at once from
 * resource arrays or loaded or expanded by a playlist manager service, whose broadcasts replace
 * the shared playlist field and push it to the player. Context-menu groups route a track to sound
 * setting, sharing, track info, cache actions or playback.
 */
package com.solvelor.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-bar buttons and as the adapter's row-click and
 * context-menu callback, so every user action on the screen enters through onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected.
 */
public class Audioplayer_1582192277_6c686ab821 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

	/**
	 * Left protected so the nested PlaylistCacheTask can reach the adapter through its owner
	 * reference and refresh rows after a cache pass.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list the adapter shows. It is replaced when a load or expand broadcast arrives, and on
	 * service connect it may be swapped for the service's own instance of the same playlist, so
	 * both then share one current index.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in onServiceConnected and nulled only in onDestroy;
	 * onServiceDisconnected clears serviceBound but leaves this reference set, so callers check it
	 * for null rather than trusting the flag.
	 */
	private AudioService audioService;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. Whichever
	 * of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
	 * consumes it and resets it to -1, so the request plays only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no specific track is requested, the first track plays once the service and the
	 * playlist are both ready; the flag is then cleared.
	 */
	private boolean autoPlayPending;
	private boolean retained;
	/**
	 * Whether the track list comes from the playlist manager rather than straight from resources;
	 * it gates the load, save and expand calls in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; with it false the item is
	 * removed and refreshMenuItem stays null.
	 */
	private boolean needRefresh;
	/**
	 * Remembers a request to show the refresh spinner that arrived before the menu existed, so
	 * onCreateOptionsMenu can apply it; it is also saved across recreation.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	/**
	 * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, matching the
	 * context-menu groups; -1 means nothing pending. Every permission result, cancel or denial
	 * resets both pending fields to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private boolean cacheBound;

	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private String currentStatusText;

	private int toolbarColor;
	/**
	 * Starting tints for the control icons until applyToolbarColors replaces both with
	 * theme-derived colours in onCreate.
	 */
	private int defaultTint = 0xDFFFFFFF;
	private int selectedTint = 0xDFFFFFFF;
	/**
	 * -1 marks the colour as not yet fetched; onCreate loads it once and the share fallbacks pass
	 * it when asking for the app name.
	 */
	int accentColor = -1;

	/**
	 * serviceBound is true after a successful connect; serviceBinding is true from the bindService
	 * call onward. Together they stop onStart from binding twice while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheService audioCacheService;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current-time label between visible and invisible, so the controller's
	 * repeated calls make the time blink while playback is paused; resetTimeTextBlink stops it and
	 * forces the label visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the bound service and copies its position to the seek bar and time label. It re-posts
	 * itself after 1000 ms only while the service reports playing, so pausing or stopping ends the
	 * loop without explicit removal.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int pos = audioService.getCurrentPosition();
				// A position of -1 means the service has none to report, so the label falls back
				// to 0:00 rather than formatting a negative value.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};
	/**
	 * Display rotation captured in onCreate; -1 means the display could not be read.
	 */
	private int displayRotation = -1;

	/**
	 * Reconciles the cache service's per-track records with this playlist on a background thread
	 * and reports whether any record changed. owner must be assigned before execute, because every
	 * step reads the activity's playlist and services through it.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Audioplayer_1582192277_6c686ab821 owner;

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Rows are redrawn only for a completed pass that changed something; a cancelled task
			// or a pass with no changes leaves the adapter alone.
			if ((!this.isCancelled()) && (result))
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean anyChanged = false;

			// The pass needs both a playlist and a bound cache service; without either it changes
			// nothing and returns false.
			if ((owner.playlist != null) && (owner.audioCacheService != null))
			{
				// Despite its name, this is true when caching is enabled, and only then can a
				// record keep its cached flag. Example: with caching disabled every record flagged
				// cached is marked not cached, whether or not its file exists.
				boolean removeFromCache = CacheOptions.isCachingEnabled();
				boolean autoDownload = CacheOptions.isAutoDownloadEnabled();

				int blockSize;
				int id;
				if (owner.audioService != null)
				{
					// When the player holds a different playlist, the current-item comparison
					// below never matters: the branches that read isCurrent also require
					// isCurrentList, and the stop branch already fires on !isCurrentList alone.
					boolean isCurrentList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();

					id = 0;
					blockSize = owner.playlist.size();
					// The loop checks cancellation before each track, so a cancel from onStop ends
					// the pass between items instead of finishing the whole list.
					while ((id < blockSize) && (!this.isCancelled()))
					{
						AudioItem item = owner.playlist.getItem(id);
						if (item != null)
						{
							String fileUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (owner.audioCacheService.containsItem(fileUri))
							{
								CacheItem ci = owner.audioCacheService.getCacheItem(fileUri);
								if (ci.cached)
								{
									// A cached record stays cached only if caching is enabled, its
									// stored path is non-empty and the resolved file exists on
									// disk; any failed test clears the flag and counts as a
									// change.
									boolean keepInCache = (removeFromCache) && (owner.audioCacheService != null) && (ci.filePath != null) && (ci.filePath.length() > 0) && ((new File(owner.audioCacheService.getFilePath(ci.filePath))).exists());
									if (!keepInCache)
									{
										owner.audioCacheService.setItemInCache(fileUri, false);
										anyChanged = true;
									}
								}
								else
								{
									// A finished download not yet flagged cached is promoted to
									// cached when its file is present, or reset to NONE when it is
									// not; either outcome is a change.
									if (ci.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean hasFile = (removeFromCache) && (owner.audioCacheService != null) && (ci.filePath != null) && (ci.filePath.length() > 0) && ((new File(owner.audioCacheService.getFilePath(ci.filePath))).exists());
										if (hasFile)
											owner.audioCacheService.setItemInCache(fileUri, true);
										else
											owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
										anyChanged = true;
									}
								}

								CacheItem.CacheState state = ci.state;
								// A queued record starts downloading only with auto-download on,
								// and only for cacheable items that are not live streams; other
								// queued records stay queued.
								if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
								{
									if ((item.isCacheable()) && (!item.type.isLiveStream()))
										owner.audioCacheService.downloadFile(item.uri);
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentList) || (!isCurrent)))
								{
									owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
									anyChanged = true;
								}
							}

							// The current track takes its state straight from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused. In any
							// other player state its record keeps whatever the steps above left.
							if ((isCurrentList) && (isCurrent))
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
									anyChanged = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
									anyChanged = true;
								}
							}

						}

						id += 1;
					}
				}
				else
				{
					id = 0;
					blockSize = owner.playlist.size();
					while ((id < blockSize) && (!this.isCancelled()))
					{
						AudioItem item = owner.playlist.getItem(id);
						if (item != null)
						{
							String fileUri = item.uri;

							if (owner.audioCacheService.containsItem(fileUri))
							{
								CacheItem ci = owner.audioCacheService.getCacheItem(fileUri);
								if (ci.cached)
								{
									boolean keepInCache = (removeFromCache) && (owner.audioCacheService != null) && (ci.filePath != null) && (ci.filePath.length() > 0) && ((new File(owner.audioCacheService.getFilePath(ci.filePath))).exists());
									if (!keepInCache)
									{
										owner.audioCacheService.setItemInCache(fileUri, false);
										anyChanged = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasFile = (removeFromCache) && (owner.audioCacheService != null) && (ci.filePath != null) && (ci.filePath.length() > 0) && ((new File(owner.audioCacheService.getFilePath(ci.filePath))).exists());
									if (hasFile)
										owner.audioCacheService.setItemInCache(fileUri, true);
									else
										owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
									anyChanged = true;
								}
							}

						}

						id += 1;
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService dc = owner.audioCacheService;
			}

			return anyChanged;
		}

	}

	/**
	 * Ignores every broadcast while the player is not on this screen's playlist, so playback
	 * started elsewhere does not move this control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.solvelor.music.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.solvelor.music.extra.STATE");


				// Enum.valueOf throws when the extra is missing or names no PlaybackState
				// constant, so the sender must always include a valid state name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Stopped:
					{
						// seekBar is nulled in onStop, so it is looked up again in case a
						// broadcast arrives before refreshPlaybackUi has run.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						resetTimeTextBlink();

						// On stop the title is blanked, unless it already shows the no-track text;
						// an empty title is left as it is.
						if ((currentStatusText != null) && (!currentStatusText.equals(getString(R.string.no_track))))
							setTrackTitle("");

						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							String statusText = audioService.getNowPlayingText();
							setTrackTitle(statusText);
						}

						updatePlayPauseButtons(true);

						resetTimeTextBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						break;
					}

					case Playing:
					{
						// Reloads duration, position, title and the seek listener from the service
						// and restarts the one-second poll.
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						resetTimeTextBlink();
						break;
					}

					case Paused:
					{
						// Paused is the only state that starts the blink; Stopped, Preparing and
						// Playing all stop it and make the time visible again.
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();
						break;
					}
				}

				// Refresh the track list for the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Runs after every state change so row icons follow the new state, whichever case
				// matched.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.solvelor.music.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.solvelor.music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.solvelor.music.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. A non-empty text received
				// while the player is stopped is blanked instead, unless the no-track string is
				// already showing; this keeps a stale title from appearing after a stop.
				if ((text != null) && (text.length() != 0))
				{
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						if ((currentStatusText != null) && (!currentStatusText.equals(getString(R.string.no_track))))
							text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.solvelor.music.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.solvelor.music.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.solvelor.music.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.solvelor.music.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.solvelor.music.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's current playlist, copy the screen's repeat and
	 * shuffle modes onto it, push it to the player and rebind the adapter. LOADED also saves the
	 * list and refreshes the control bar. EXPANDED hides the refresh spinner even when no list
	 * came back. NOT_LOADED falls back to expanding, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Taken before the playlist field is replaced: true when the player has no list or
				// holds the old one. Computed afterwards, the test would compare against the new
				// list instead.
				boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				// Save current state so we can reapply it after replacing the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audioplayer_1582192277_6c686ab821_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keeps the player's current track when it already plays an equal list, then
					// rebinds the adapter to the new instance.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Publishes the new list to the manager and asks it to write the playlist
					// file.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					// Reapplies the paused blink, because refreshPlaybackUi stops it whenever this
					// playlist is not active.
					if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Try expanding the playlist
				expandPlaylist();
			}
			else if ("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				// Save current state so we can reapply it after replacing the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audioplayer_1582192277_6c686ab821_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshButton();
			}
			else if ("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is parsed with valueOf, so an unknown name throws; only
				// ERROR_EXPANDING has an effect, and any other status is ignored.
				String statusName = intent.getStringExtra("com.solvelor.music.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus plStatus = PlaylistStatus.valueOf(statusName);
					switch (plStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshButton();
							break;
						}
					}
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The reference may come back null; every use below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
					blinker.start();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist svcList = audioService.getPlaylist();
				// There are three cases. An empty player adopts this screen's list. A player
				// holding the same playlist has its instance adopted here, so the adapter and the
				// player share the current index and state. A player holding another playlist is
				// left alone, and the autoplay below still runs.
				if (svcList == null || svcList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setNotifying(false);
				}
				else if (playlist.isSamePlaylist(svcList))
				{
					playlist = svcList;
					audioService.startPosition = 0;
					audioService.setNotifying(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						AudioListAdapter listAdapter = (AudioListAdapter) adapter;
						listAdapter.setPlaylist(svcList);
					}
				}

				// A specific track from the launching intent takes priority over the
				// play-first-track request; each is consumed once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Refreshed after connecting because both modes can fall back to the player's values
			// when no playlist is present.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file must be selected before the screen's own cache file is merged
			// into it.
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audioplayer_1582192277_6c686ab821_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheApi = null;
		}
	};

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1582192277_6c686ab821_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and the list, restores dialog and status state from a recreated
	 * instance, and picks how the playlist is obtained: an asynchronous manager load, a
	 * synchronous build from resource arrays, or waiting for a manager operation already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1582192277_6c686ab821_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which leaves the inflated layout with its own root id instead of
			// assigning a new one.
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null)
				viewStub.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// the other buttons are looked up once just to attach the listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// Set up the RecyclerView for the track list.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppIdentity.getAccentColor(this);

		boolean showingDialog = false;
		// A non-null restored pending item means a track-info fetch was running when the old
		// instance died; it sets showingDialog so the playlist load below uses no cache age.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentStatusText = savedInstanceState.getString("StatusText");
			if (currentStatusText != null)
				setTrackTitle(currentStatusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded asynchronously and a plain
		// one is built at once from the resource arrays and bound.
		if (!Audioplayer_1582192277_6c686ab821_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582192277_6c686ab821_track_types, R.array.Audioplayer_1582192277_6c686ab821_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// The maximum cache age is 24*60*60*1000 = 86,400,000 ms, one day, unless a dialog
				// is being restored, in which case 0 is passed.
				loadPlaylist(!(showingTrackInfo || showingDialog) ? (24 * 60 * 60 * 1000) : 0);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Audioplayer_1582192277_6c686ab821/playlist_8";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audioplayer_1582192277_6c686ab821_track_files, R.array.Audioplayer_1582192277_6c686ab821_track_titles, R.array.Audioplayer_1582192277_6c686ab821_track_descriptions, R.array.Audioplayer_1582192277_6c686ab821_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already busy, and its broadcast will deliver the list. A fresh start
			// recomputes the expandable flag here, because it was not restored from saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582192277_6c686ab821_track_types, R.array.Audioplayer_1582192277_6c686ab821_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audioplayer_1582192277_6c686ab821_PlaylistManager.isExpanding(this))
				showRefreshButton();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is left at -1 when no default display is returned.
		if (display != null)
			displayRotation = display.getRotation();
		// -1 asks for tints derived from the toolbar theme, because the toolbar swatch is not
		// known yet.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 means no swatch colour, so the control-bar background is left
		// unchanged while the text tint is still applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
			if (mc != null)
				mc.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Skips binding while already bound or while a bind is still in flight, since onStart runs
		// on every return to the screen.
		if ((!serviceBound) && (!serviceBinding))
		{
			serviceBinding = true;

			Intent playerIntent = new Intent("com.solvelor.music.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so onStart re-registers it on the next start.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solvelor.music.broadcast.STATE_CHANGED");
			filter.addAction("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solvelor.music.broadcast.POSITION_CHANGED");
			filter.addAction("com.solvelor.music.broadcast.TRACK_CHANGED");
			filter.addAction("com.solvelor.music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solvelor.music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solvelor.music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Until the player connects this shows the idle control bar; onServiceConnected refreshes
		// it again with live values.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys that onCreate reads back. The track-info scroll offset is read live from the
	 * dialog's scroll view when that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", currentStatusText);
	}

	/**
	 * Only manager-backed lists react. An EXPANDED status re-expands, a SAVED status reloads with
	 * the one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audioplayer_1582192277_6c686ab821_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
					loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set just before a configuration-change teardown; onPause clears it again.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Called when the Activity is about to lose focus.
	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the scroll index, player state and current track in the activity's private
		// preferences.
		saveListState();

		retained = false;
	}

	@Override
	public void onStop()
	{
		// Stops the blink, saves the playlist unless the manager is already saving or expanding,
		// cancels any cache pass, unbinds the player and unregisters all three receivers.
		super.onStop();
		resetTimeTextBlink();

		if (playlistExpandable)
		{
			// Saving while the manager is busy would overlap its own save or expansion, so the
			// save is skipped then.
			if (!Audioplayer_1582192277_6c686ab821_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both are nulled so later calls look them up again from the current layout.
		trackTitleView = null;
		seekBar = null;

		hideRefreshButton();
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running track-info fetch so it cannot report back into a destroyed activity.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// The menu item now exists, so a spinner requested earlier can finally be shown.
			if (refreshPending)
				showRefreshButton();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu submenu;

		// Checks the submenu entry that matches the stored mode each time the menu opens; any
		// repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Set only by the repeat items when a playlist exists. The shuffle items and the repeat
		// items with no playlist leave it false, so they still fall through to the superclass
		// handler after running.
		boolean reloadList = false;
		Playlist.ShuffleMode newMode;
		Playlist.RepeatMode newRepeat;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				newRepeat = Playlist.RepeatMode.OFF;
				if (playlist != null)
				{
					setRepeatMode(newRepeat, null);
					reloadList = true;
				}
				break;

			case R.id.repeat_mode_single:
				newRepeat = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null)
				{
					setRepeatMode(newRepeat, null);
					reloadList = true;
				}
				break;

			case R.id.repeat_mode_all:
				newRepeat = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null)
				{
					setRepeatMode(newRepeat, null);
					reloadList = true;
				}
				break;

			case R.id.shuffle_mode_off:
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, null);
				break;

			case R.id.shuffle_mode_on:
				newMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newMode, null);
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;

			case R.id.refresh:
				// Saves the scroll position before expanding, so the rebuilt list can scroll back
				// to it.
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			// Prefers the player's now-playing title, ignoring the no-track text, plus the item
			// URI when it is a shareable link. Without a track it uses the playlist's current
			// item. If everything is empty it falls back to the app name.
			case R.id.share:
				String shareText = "";

				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
						shareText = getString(R.string.listening_to, title);

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isShareableLink()))
					{
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						shareText = describeTrack(audioItem);
					}
				}

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(sharingIntent);
				return true;

		}

		if (reloadList)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the player, the local list and the indicator, then persists it. The
	 * stored value is what getRepeatMode returns afterwards, so the preference write is what makes
	 * the change last.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Reshuffles the local list, then reshuffles the player's list only when there is no local
	 * list or the two orders differ, so a shared instance is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist svcList = (audioService != null) ? audioService.getPlaylist() : null;
		if (svcList != null)
		{
			svcList.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!svcList.sameShuffleOrder(playlist))))
				svcList.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * SEQUENTIAL draws the shuffle icon with the secondary tint and SHUFFLE uses the default tint,
	 * so the button looks brighter when shuffle is on.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = selectedTint;
					break;

				case SHUFFLE:
					color = defaultTint;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF gets the secondary tint; ONE_TRACK and ALL_TRACKS end with the default tint, and
	 * ONE_TRACK also switches to the single-repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = selectedTint;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultTint;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = defaultTint;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reuses one Toast so rapid toggles replace the shown text instead of queuing several
	 * messages.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button id it receives.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.solvelor.music.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns a value whenever preferences exist, because OFF is the stored
	 * default. So the playlist and player fallbacks are reached only if no preferences object is
	 * returned. Example: a mode never toggled reads as OFF even if the playlist holds ALL_TRACKS.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}

	/**
	 * Request codes 1 to 3 are the sound types that applyAudioSound passes as request codes. A
	 * grant goes on to set the pending track as that sound, and the pending fields are cleared
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAudioAsSound(pendingPermissionTrack, RINGTONE_TYPE);
				}
				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAudioAsSound(pendingPermissionTrack, NOTIFICATION_TYPE);
				}
				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAudioAsSound(pendingPermissionTrack, ALARM_TYPE);
				}
				break;
			}

			default:
			{
				// Other permissions
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = pendingPermissionTrack = -1;
	}

	private boolean canWriteSettings()
	{
		// Runtime write-settings consent exists only from Android M onward; earlier versions
		// always report it as allowed.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings screen. Result
	 * code 50 comes back to onActivityResult; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition)
	{
		pendingPermissionType = requestCode;
		pendingPermissionTrack = trackPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.solvelor.music"));
						startActivityForResult(intent, 50);
						break;
					}

					default:
					{
						pendingPermissionType = pendingPermissionTrack = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = pendingPermissionTrack = -1;
			}
		});
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having telephony; only a reported
		// PHONE_TYPE_NONE counts as no phone.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Rechecks the setting after the system screen. If it was granted and a request is
			// pending, the flow resumes at the storage-permission step; otherwise the request is
			// dropped.
			case 50:
			{
				if (canWriteSettings())
				{
					if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
						applyAudioSound(pendingPermissionType, pendingPermissionTrack);
				}
				else
					pendingPermissionType = pendingPermissionTrack = -1;
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The item id carries the track index, since onCreateItemContextMenu adds each entry with the
	 * track index as its id. The group id picks the action, and an id of -1 is left to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);

		Intent serviceIntent;

		switch (item.getGroupId())
		{
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound; each first
			// needs write-settings consent and then storage permission.
			case 1: //ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						applyAudioSound(1, id);
					else
						requestWriteSettingsPermission(1, id);
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						applyAudioSound(2, id);
					else
						requestWriteSettingsPermission(2, id);
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						applyAudioSound(3, id);
					else
						requestWriteSettingsPermission(3, id);
				}
				break;

			case 4: //share
			{
				if (shareEnabled)
				{
					Intent sharingIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
							sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sharingIntent != null)
						startActivity(sharingIntent);
				}
				break;
			}

			case 6: //track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			// Builds a play intent for the player, wraps it in a PendingIntent and hands it to the
			// cache service so playback can start after the download. Each PendingIntent gets a
			// fresh IdGenerator request code, so two requests with similar intents do not resolve
			// to the same PendingIntent.
			case 11: //download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
					{
						int playRequestCode = IdGenerator.nextId();
						Playlist list = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.solvelor.music.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.solvelor.music.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
						if (list != null)
							playIntent.putExtra("com.solvelor.music.extra.PLAYLIST_ID", list.id);
						playIntent.putExtra("com.solvelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1582192277_6c686ab821_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty()))
							playIntent.putExtra("com.solvelor.music.extra.TITLE", title);
						Intent loadIntent = Audioplayer_1582192277_6c686ab821_PlaylistManager.createLoadIntent(this, "Audioplayer_1582192277_6c686ab821_playlist.json");
						// Supplies a PendingIntent that loads the saved playlist file, so the
						// playlist can be restored by whoever fires the play intent.
						playIntent.putExtra("com.solvelor.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download is requested through a started-service intent.
							if (audioCacheService != null)
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							else
							{
								serviceIntent = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.solvelor.music.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.solvelor.music.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 12: //download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
					{
						if (audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri);
						else
						{
							serviceIntent = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.solvelor.music.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;

			case 13: //clear
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 19: //delete
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							serviceIntent = new Intent("com.solvelor.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;

			case 17: //stop
				// Acts only when this list is the player's and the chosen row is its current
				// track; stopping any other row does nothing.
				if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(id)))
					break;

				audioService.startPosition = 0;
				audioService.setNotifying(false);
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				break;

			case 16: //pause
				if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(id)))
					break;

				audioService.startPosition = 0;
				audioService.setNotifying(false);
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				break;

			case 14: //play
			case 15:
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 18: //rewind
			{
				// On the current track it seeks to the start and resets the stored size. On any
				// other track with a cache service it only resets the size. The rows redraw only
				// when something changed.
				boolean changed = false;
				if ((audioService != null) && (playlist != null))
				{
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
					{
						audioService.startPosition = 0;
						audioService.setNotifying(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getItemKey(id), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getItemKey(id), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id)
	{
		// Shows no menu for an out-of-range index. The track-info entry appears only when the item
		// exists, and the ringtone entry only on devices with telephony.
		if ((playlist == null) || (!playlist.isValidIndex(id)))
			return;

		AudioItem item = playlist.getItem(id);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, id, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((ringtoneEnabled) && (hasTelephony()))
			menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, id, 0, R.string.audio_context_menu_share);
	}

	private static String getEventName()
	{
		// Always returns the lower-cased type name with "_event" appended.
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		Intent serviceIntent;

		switch (v.getId())
		{
			case R.id.play:
				// Pushes this list into the player before asking it to play the list's current
				// index, or index 0 when there is no list.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);

					audioService.startPosition = 0;

					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.solvelor.music.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case R.id.prev:
				// When the player holds this list it moves tracks itself; otherwise only the local
				// cursor moves and the rows are redrawn, with no playback started.
				if (isPlayingCurrentPlaylist())
				{
					// The service is playing this playlist, so let it move to the previous track.
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist())
				{
					// The service is playing this playlist, so let it move to the next track.
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;

			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a toast
			// naming the new state.
			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}

			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Dialog 2 is the track-info view; it is filled only while showingTrackInfo is set.
			// Each section's heading, divider and text are hidden together when its value is null
			// or empty.
			case 2:
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView tv;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
						tv.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artist != null) artist.setVisibility(View.GONE);
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (album != null) album.setVisibility(View.GONE);
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (year != null) year.setVisibility(View.GONE);
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null) shoutcast.setVisibility(View.GONE);
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
					{
						if (descHeading != null) descHeading.setVisibility(View.GONE);
						if (descLine != null) descLine.setVisibility(View.GONE);
						if (description != null) description.setVisibility(View.GONE);
					}
					else
					{
						if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
						if (descLine != null) descLine.setVisibility(View.VISIBLE);
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the view has laid out its
								// new text; scrolling at once would be limited by the old content
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			// Dialog 3 is the progress dialog; preparing it starts the metadata fetch for
			// pendingItem. The fetch's listener later calls showTrackInfo, and a missing item
			// posts an error instead.
			case 3:
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream())
					{
						// Stream metadata
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							Audioplayer15821922776c686ab821StreamInfoListener listener = new Audioplayer15821922776c686ab821StreamInfoListener(this, item);
							StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
							currentTask = streamMetadataTask;
							streamMetadataTask.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						// File metadata
						pendingItem = item;
						Audioplayer15821922776c686ab821TrackTagsListener listener = new Audioplayer15821922776c686ab821TrackTagsListener(this, item);

						if (item.isAsset())
						{
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
							currentTask = assetMetadataTask;
							try
							{
								// Asset URIs are resolved relative to the playlist folder when one
								// is set, e.g. folder "a" and uri "b.mp3" give "a/b.mp3".
								String folder = item.uri;
								String parentFolder = playlist.folder;
								if ((parentFolder != null) && (!"".equals(parentFolder)))
									folder = parentFolder + "/" + folder;
								// openFd throws for a missing asset or one stored compressed, and
								// the catch then clears the task and posts the track-info
								// fallback.
								AssetFileDescriptor afd = getAssets().openFd(folder);
								assetMetadataTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Audioplayer15821922776c686ab821PlaylistTrackInfo(this, item));
							}
						}
						else
						{
							FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
							currentTask = fileMetadataTask;
							fileMetadataTask.execute(new String[] { item.uri });
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Audioplayer15821922776c686ab821TrackInfoError(this));
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 wraps the track-info layout and clears showingTrackInfo on OK or cancel. Dialog
		// 3 is the progress dialog whose cancel stops the fetch. Any other id goes to the
		// superclass.
		Dialog rval = null;

		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				rval = builder.create();
				break;
			}

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				rval = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;

							// Removing the dialog, rather than only dismissing it, forces
							// onCreateDialog and onPrepareDialog to run again, so the next request
							// starts a new fetch.
							removeDialog(3);
						}
					}
				});
				break;

			default:
				return super.onCreateDialog(id);
		}

		return rval;
	}

	/**
	 * Callable from a fetch listener. The task fields are cleared at once, and the dialog swap is
	 * posted to the handler, which belongs to the main thread that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the fields that dialog 2 reads. Artist, album and year are always set empty here, so
	 * those sections stay hidden. With stream data, the title gains the stream title after a blank
	 * line, and the server block lists status, listeners, peak, maximum and bitrate.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		// Compared by identity, so only the exact empty instance counts as no stream data.
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
			shoutcastText = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Points the service at the new playlist, keeping its current track when it plays the same list.
	private void syncServicePlaylist(Playlist newList)
	{
		if ((audioService != null) && (newList != null))
		{
			Playlist svcList = audioService.getPlaylist();
			if (svcList != null)
			{
				Playlist.initialize();
				// A player list that does not match the old playlist is kept only when it is the
				// same playlist as the new one. Its current track is then found in the new list by
				// item, else by URI, and becomes the new list's index. Example: the player on item
				// X at index 4 and X now at index 6 in the new list gives index 6.
				if (!svcList.matches(playlist))
				{
					if (!svcList.isSamePlaylist(newList))
						return;

					int index = svcList.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newList.indexOf(current);
							if (index == -1)
								index = newList.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				// Carries the player's state onto the new list so rows can show it at once.
				newList.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playing this screen's list; playback of another list always
		// shows Play.
		boolean showPause = ((playing) && (isPlayingCurrentPlaylist()));

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Looks the seek bar up anew each time. If the player is not on this list the bar resets to
	 * idle: disabled, 0:00, the no-track title and no blink. Otherwise it loads duration, position
	 * and title and reattaches the seek listener.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if ((audioService != null) && (isPlayingCurrentPlaylist()))
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when none is shown yet or it reads no-track, so an
				// error or status text already shown stays.
				if ((trackTitleView == null) || (currentStatusText == null) || (currentStatusText.equals(getString(R.string.no_track))))
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getCurrentPosition();
				String time;
				if (position != -1)
				{
					seekBar.setProgress(position);
					time = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);

				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				// Restarts the one-second poll, which keeps re-posting itself while playback
				// continues.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
				seekBar.setProgress(0);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only user drags react. The label always follows the thumb, but the player
					// seeks only when it holds this list.
					if ((fromUser) && (audioService != null))
					{
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		resetTimeTextBlink();

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void resetTimeTextBlink()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With the menu built, the refresh item shows a progress spinner. Before that, the request is
	 * remembered in refreshPending for onCreateOptionsMenu to apply.
	 */
	private void showRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		}
		else
			refreshPending = true;
	}

	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshPending = false;
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void applyToolbarColors(int textColor)
	{
		// -1 means no swatch colour, so the default tint comes from the toolbar theme's text
		// colour. It keeps its previous value if the theme attribute is missing.
		if (textColor == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				defaultTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
		}
		else
			defaultTint = textColor;

		// The secondary tint starts equal to the default and becomes the theme's secondary text
		// colour when a toolbar theme is set. Shuffle and repeat use it; the other controls use
		// the default.
		selectedTint = defaultTint;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			selectedTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, theme), defaultTint);

		ImageView iv;

		iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

		TextView tv;

		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(defaultTint);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(defaultTint);

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(defaultTint);
	}

	private void setTrackTitle(String title)
	{
		// The text is recorded even when the view is missing, because saved state and the no-track
		// comparisons read currentStatusText, not the view.
		currentStatusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private boolean isNewHtml(String currentHtml)
	{
		// A null URI is never new, so no stream fetch starts for it.
		return ((currentHtml != null) && (!currentHtml.equals(lastBadHtml)));
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI for
	 * shareable links, and wraps the result in the listening-to string. Example: title "Intro" and
	 * artist "Band" with no album or year give "Intro (Band)". Without a title the URI alone is
	 * used.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String shareText = "";

		if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
		{
			String title = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));
			if ((hasAlbum) || (hasArtist) || (hasYear))
			{
				shareText = title + " (";
				if (hasAlbum)
				{
					shareText += album;
					if (hasArtist)
					{
						shareText += ", " + artist;
					}
					if (hasYear)
					{
						shareText += ", " + year;
					}
				}
				else if (hasArtist)
				{
					shareText += artist;
					if (hasYear)
						shareText += ", " + year;
				}
				else //hasYear
				{
					shareText += year;
				}
				shareText += ")";
			}
			else
				shareText = title;

			if (audioItem.isShareableLink())
			{
				if (shareText.length() > 0)
					shareText += " ";
				shareText += audioItem.uri;
			}
		}
		else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
			shareText = audioItem.uri;

		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Moves the list's cursor, then plays only if the adapter has an item there and a player is
	 * bound. The title view is dropped so the next title write looks it up again.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) ((AudioListAdapter) adapter).getItem(position) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setNotifying(false);

			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.solvelor.music.extra.TRACK_INDEX", position);
			startService(playerIntent);

			trackTitleView = null;
			// If the connection has dropped, rebinding with the play intent lets
			// onServiceConnected refresh the bar.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Refuses, with a toast, when storage is not mounted, there is no playlist, the index is
	 * invalid, the item is a live stream, or a ringtone is requested on a device without
	 * telephony. Otherwise it hands the item, folder and type to the ringtone service.
	 */
	private void setAudioAsSound(int position, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if ((!hasTelephony()) && (ringtoneType == RINGTONE_TYPE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.solvelor.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(serviceIntent);
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int typeNameId;

		switch (soundType)
		{
			case RINGTONE_TYPE:
				typeNameId = R.string.ringtone;
				break;

			case NOTIFICATION_TYPE:
				typeNameId = R.string.notification_sound;
				break;

			case ALARM_TYPE:
				typeNameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
		}

		return getString(typeNameId);
	}

	/**
	 * Records the pending request, then ensures storage-write permission. The sound type doubles
	 * as the request code, so onRequestPermissionsResult can map it back. When the permission is
	 * already held, it continues at once and clears the pending state.
	 */
	private void applyAudioSound(int soundType, int trackIndex)
	{
		pendingPermissionType = soundType;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Try again, this time without showing an explanation.
								ActivityCompat.requestPermissions(Audioplayer_1582192277_6c686ab821.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							}

							default:
							{
								pendingPermissionType = pendingPermissionTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = pendingPermissionTrack = -1;
					}
				});
				return;
			}
			else
			{
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
				return;
			}
		}

		// Permission has already been granted.
		switch (pendingPermissionType)
		{
			case 1:
				setAudioAsSound(pendingPermissionTrack, RINGTONE_TYPE);
				break;

			case 2:
				setAudioAsSound(pendingPermissionTrack, NOTIFICATION_TYPE);
				break;

			case 3:
				setAudioAsSound(pendingPermissionTrack, ALARM_TYPE);
				break;
		}
		pendingPermissionType = pendingPermissionTrack = -1;
	}

	private void restoreListScroll()
	{
		// Uses the activity's own private preferences, separate from the shared mode preferences
		// in getPrefs, and scrolls to the saved index, 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, so index 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// Player state and current track are stored only when a playlist exists;
						// the scroll index is always written.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the playlist file. Its reply arrives as a LOADED or NOT_LOADED
	 * broadcast, and NOT_LOADED triggers expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.action.LOAD", null, this, Audioplayer_1582192277_6c686ab821_PlaylistManager.class);
		serviceIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192277_6c686ab821_playlist.json");
		serviceIntent.putExtra("com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.action.SAVE", null, this, Audioplayer_1582192277_6c686ab821_PlaylistManager.class);
		serviceIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192277_6c686ab821_playlist.json");
		// Publishes this list to the manager before the save starts, so the manager writes the
		// list the screen shows now.
		Audioplayer_1582192277_6c686ab821_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Seeds the manager with a list carrying the current modes, passes the resource array ids for
	 * files, titles, descriptions and types, and asks it to save after expanding. It shows the
	 * spinner until EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.solvelor.music.Audioplayer_1582192277_6c686ab821.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1582192277_6c686ab821_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Audioplayer_1582192277_6c686ab821/playlist_8";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audioplayer_1582192277_6c686ab821_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1582192277_6c686ab821_track_files);
		serviceIntent.putExtra("com.solvelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1582192277_6c686ab821_track_titles);
		serviceIntent.putExtra("com.solvelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582192277_6c686ab821_track_descriptions);
		serviceIntent.putExtra("com.solvelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1582192277_6c686ab821_track_types);
		serviceIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192277_6c686ab821_playlist.json");
		serviceIntent.putExtra("com.solvelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshButton();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
	 * scroll. Pending autoplay runs only if the player is stopped, or paused on another list, and
	 * the request is cleared either way.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1582192277_6c686ab821);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter listAdapter = (AudioListAdapter) adapter;
			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}
		restoreListScroll();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent))
					playTrackAt(0);
				autoPlayPending = false;
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * RingtoneManager type constants used as sound types throughout; getSoundTypeName accepts only
	 * these three.
	 */
	private static final int ALARM_TYPE = RingtoneManager.TYPE_ALARM;
	private static final int RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;
	private static final int NOTIFICATION_TYPE = RingtoneManager.TYPE_NOTIFICATION;

	/**
	 * Stream URI that onSaveInstanceState stores and isNewHtml compares against; a match skips the
	 * stream metadata fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched; a non-null value at creation means dialog 3 is being
	 * restored.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, cancelled in onDestroy or when the progress dialog is cancelled.
	 */
	TrackInfoTask currentTask;
	/**
	 * Cancelled and nulled in onStop.
	 */
	private PlaylistCacheTask loadTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track-info text, saved across recreation and reset to 0 for each
	 * newly shown track.
	 */
	int trackInfoScrollY;

	private AudioCacheApi cacheApi;

}
