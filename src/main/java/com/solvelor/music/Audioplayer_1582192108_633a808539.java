/*
 * Drives an Android screen that lists a playlist's tracks and shows player controls, while
 * playback itself runs in a bound AudioService. onCreate either builds the playlist directly from
 * resource arrays or asks a playlist manager service to load or expand a saved JSON playlist,
 * whose results come back as local broadcasts. onStart binds the audio service and registers three
 * broadcast receivers; onStop saves a manager-backed playlist, unbinds the service and unregisters
 * the receivers. When the service connects, the activity either adopts the service's copy of the
 * same playlist or hands its own playlist to a service that has none, and buttons, row taps and
 * context-menu choices become intents started on that service. Shuffle and repeat modes persist in
 * shared preferences, and the context menu also sets ringtones through a write-settings and
 * storage permission chain, shares tracks, shows a metadata dialog and manages cached downloads.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The track adapter calls back into this activity through onItemClick and onCreateItemContextMenu.
 * The same instance is the click listener for every control button wired in onCreate, and onClick
 * branches on the view id.
 */
public class Audioplayer_1582192108_633a808539 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	// Color options
	private static final int COLOR_USE_DEFAULT = -1;

	private static boolean enabled = true;

	// Parent classes
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Color scheme
	// Colors for buttons and text must be set programmatically
	private int iconColor = -536870913;
	/**
	 * iconColor and accentColor start from the same literal and are recomputed by applyColorTheme
	 * at the end of onCreate and again from onToolbarSwatchReady. The mode indicators use
	 * accentColor for the off states (sequential shuffle, repeat off) and iconColor when a mode is
	 * active.
	 */
	private int accentColor = -536870913;
	// Background color of the player controls
	private int toolbarColor;

	/**
	 * These three codes serve as permission request codes and as the pending request codes kept
	 * across the settings screen, and they match context menu groups 1 to 3.
	 * setRingtoneWhenPermitted and onRequestPermissionsResult translate them into the ringtone
	 * types 1, 2 and 4 that setRingtone expects.
	 */
	private final static int EXTERNAL_STORAGE_PERMISSION_RING = 1;
	private final static int EXTERNAL_STORAGE_PERMISSION_NOTIFY = 2;
	private final static int EXTERNAL_STORAGE_PERMISSION_ALARM = 3;

	/**
	 * The play and pause buttons are looked up lazily and cached because updatePlayPauseButtons
	 * toggles their visibility often; one is shown while the other is hidden.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * Hold a ringtone request while the user is away on the write-settings screen or a permission
	 * prompt, so onActivityResult or onRequestPermissionsResult can finish it. A value of -1 in
	 * either field means nothing is pending, and every completion, refusal or cancel path resets
	 * both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Managed-dialog ids for showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO is a progress
	 * dialog whose onPrepareDialog starts the metadata read; showTrackInfo later removes it and
	 * shows DIALOG_TRACK_INFO with the collected fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
	 * reach the info fields and the scroll view.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo values are written by applyTrackInfo, saved in onSaveInstanceState and read
	 * back in onCreate, so a recreated activity can redraw the info dialog without fetching
	 * metadata again; trackInfoScrollY restores the dialog's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrack is the item whose metadata is being fetched and pendingMetadataTask the
	 * AsyncTask doing it. Both are cleared when a result is shown, when an asset cannot be opened,
	 * and when the progress dialog is cancelled while a task is running.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingMetadataTask;
	/**
	 * isNewFailedHtml compares a live stream's URI with this value; when they are equal,
	 * onPrepareDialog skips the stream metadata request and shows the info with empty SHOUTcast
	 * data. It is kept across recreation under the LastBad7Html key.
	 */
	volatile String lastFailedHtml;
	/**
	 * True while the info dialog is on screen. Both of its buttons clear it, and onCreate uses it
	 * to avoid the one-day reload age while that dialog is being restored.
	 */
	boolean showingTrackInfo;

	/**
	 * One Toast reused for every message, created on first use by showToast.
	 */
	private Toast toast = null;

	// Activity states and saved values
	private boolean autoPlayPending;
	/**
	 * -1 marks the accent color as not yet read; onCreate fills it once from AppIdentity, and it
	 * is passed to AppIdentity.getAppName when building the default share text.
	 */
	int defaultAccentColor = -1;

	/**
	 * onCreate requires the layout to contain R.id.recycler, since it configures the list without
	 * a null check, and later handlers call getAdapter on it directly.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that action is
	 * removed; startRefreshAnimation and stopRefreshAnimation only touch the menu while it is set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction decides whether the refresh item stays in the options menu, and
	 * playlistExpandable whether the playlist comes from the playlist manager; both are saved in
	 * the instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * serviceBindRequested stops onStart from binding a second time while a bind is already on its
	 * way; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean retainingInstance;
	/**
	 * Last text given to setTrackTitle, kept even while the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether a title may be
	 * replaced.
	 */
	private String statusText;
	private SeekBar seekBar;
	/**
	 * The activity's current playlist. onServiceConnected and the playlist manager broadcasts may
	 * swap in another instance, after which the adapter is given the new one.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBound and cacheSession change only in cacheServiceConnection. The download and delete
	 * menu actions start AudioCacheService with an intent whenever audioCacheService is null.
	 */
	private boolean cacheBound;
	private AudioCacheApi cacheSession;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and nulled in onStop, so every start/stop cycle registers each receiver once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * starts the spinner when it sees the flag, and the flag is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Each of these four flags gates both adding the matching context menu item and acting on it
	 * in onContextItemSelected; shareOptionVisible controls the toolbar share action instead.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;
	/**
	 * Service and playlist manager broadcasts arrive through this in-process manager rather than
	 * as system-wide broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The time and title views are found lazily by their setters; onStop nulls trackTitleView so
	 * later calls look it up again.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Next visibility for the current time view; the blinker runnable applies it and then flips
	 * it.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread's looper; info dialog results and
	 * error runnables are posted through it to reach the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index requested through the AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected or refreshTrackList first sees both a playlist and a service consumes it
	 * and resets it to -1, so the track starts at most once.
	 */
	private int autoPlayTrack = -1;

	// Foreground service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs on the main thread after bindService from onStart or playTrackAt succeeds. It takes
		// the service instance out of the binder, redraws the controls, then reconciles the
		// playlists and handles any pending auto-play before redrawing the mode indicators.
		@Override
		public void onServiceConnected(ComponentName svcName, IBinder binder) {
			ServiceBinder localBinder = (ServiceBinder) binder;
			audioService = (AudioService) localBinder.serviceRef.get();
			serviceBound = true;

			// Refresh the UI, update the play/pause buttons
			refreshPlaybackUi();
			// A paused service on this playlist starts the blinking time display, the same cue the
			// Paused broadcast gives.
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink();
			}

			// Check if we need to replace the playlist
			if ((playlist != null) && (audioService != null)) {
				// Get the playlist the service is using (if any)
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// Three outcomes: the service already holds this same playlist, so the activity
				// adopts the service's instance and shows it in the list; the service holds a
				// different non-empty playlist, so both are left alone; or the service has none or
				// an empty one, so it is handed the activity's playlist.
				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
					// Check if the service is using a version of this playlist
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// It is, use that version
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setNotifying(false);

						// Show the list
						AudioListAdapter listAdapter = (AudioListAdapter) trackList.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// The service has no playlist, send ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setNotifying(false);
				}

				// Check if we need to start playing immediately
				if (autoPlayTrack >= 0) {
					// An explicit track index wins over the generic pending flag, and both are
					// cleared after playback starts so refreshTrackList will not start it again.
					// The whole block is skipped while no playlist exists yet, leaving the request
					// for refreshTrackList once loading finishes.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Set the indicators
			refreshModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName svcName) {
			// Only the bound flag is cleared; the audioService reference stays as it was.
			serviceBound = false;
		}
	};

	// Cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName svcName, IBinder binder) {
			// Initialize the cache service
			ServiceBinder localBinder = (ServiceBinder) binder;
			// Points the cache service at the shared cache file and then merges in the entries
			// saved under this screen's own cache file.
			audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audioplayer_1582192108_633a808539_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName svcName) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Toggles the visibility of the current time view
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Does nothing until the current time view has been looked up. Starting from
			// timeVisible false, the first run hides the text and the next shows it again, so
			// successive runs alternate INVISIBLE, VISIBLE, INVISIBLE.
			if (currentTimeView != null) {
				int newVisibility;
				if (timeVisible) {
					newVisibility = View.VISIBLE;
				} else {
					newVisibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(newVisibility);
				timeVisible = !timeVisible;
			}
		}
	});

	// Called every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain ends by itself: it reschedules only while the service reports playing, and
			// onStop nulls seekBar, which stops it at the next run. A position of -1 is shown as
			// 0:00.
			if (audioService != null) {
				// Make sure the UI still exists
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					// Update again in another second if playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Helper functions
	private static String buildEventName() {
		// "Audio" lowercased plus the suffix gives audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Static and given the activity because CacheSyncTask calls it from its background thread with
	 * its own activity reference. It returns false while the cache service is unbound or the path
	 * is null or empty; otherwise it maps the cache path to a file through getFilePath and reports
	 * whether that file exists.
	 */
	private static boolean isCachedFile(Audioplayer_1582192108_633a808539 activity, String path) {
		// Check if the cached file exists
		boolean cached = false;
		if (activity.audioCacheService != null) {
			if ((path != null) && (path.length() > 0)) {
				File file = new File(activity.audioCacheService.getFilePath(path));
				cached = file.exists();
			}
		}

		return cached;
	}

	// Show the shuffle mode on the indicator button
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL restores the shuffle icon with the accent tint, SHUFFLE keeps the current
		// drawable and tints it with iconColor, and any other mode also restores the icon with the
		// accent tint but returns before the shared setColorFilter call.
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;

				case SHUFFLE:
					color = iconColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Show the repeat mode on the indicator button
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF shows the plain repeat icon in the accent tint, ONE_TRACK switches to the repeat-one
		// icon and ALL_TRACKS to the plain icon, and unknown modes fall back to the plain icon
		// with the accent tint.
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = iconColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void refreshModeIndicators() {
		// Both getters prefer the modes saved in preferences, so the indicators follow the stored
		// choice rather than the playlist's own fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Handle the write settings response
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Check if this is the write settings request
		if (requestCode == 50) {
			// Request code 50 comes from requestWriteSettingsPermission. The result code is not
			// used; the write permission is checked again directly, and if granted the stored
			// request continues into the storage permission check, otherwise the pending request
			// is dropped.
			if (canWriteSystemSettings()) {
				// Set the ringtone, notification sound, or alarm tone
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					// Both pending values must be set; setRingtoneWhenPermitted stores them again
					// and clears them once it can set the sound directly.
					setRingtoneWhenPermitted(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Not enabled - clear the pending request code
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// View clicked
	@Override
	public void onClick(View view) {
		// Check if the view exists
		if (view != null) {
			// Check the button
			int id = view.getId();
			if (id == R.id.play) {
				// Request play
				if (audioService != null) {
					// Play always hands the activity's playlist to the service before sending the
					// play action, starting at this playlist's current index, or 0 when there is
					// no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					actionIntent.putExtra("com.solvelor.music.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					actionIntent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);

					// Request playback
					startService(actionIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Request pause/resume
				if (audioService != null) {
					// Pause and stop go to whatever the service is playing, even when it belongs
					// to another playlist.
					Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
			} else if (id == R.id.stop) {
				// Request stop
				if (audioService != null) {
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
			} else if (id == R.id.prev) {
				// Request playback of the previous file
				if (isPlayingThisPlaylist()) {
					// With the service on this playlist, previous and next are handled by the
					// service; otherwise only the local current index moves and the list is
					// redrawn, without starting playback.
					Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(actionIntent);
				} else {
					// Move back if able
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Request playback of the next file
				if (isPlayingThisPlaylist()) {
					Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(actionIntent);
				} else {
					// Move ahead if able
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle between sequential and shuffle
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// The toast text comes from a string resource, so the new state is announced.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through off, one track, and all tracks
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the new
				// mode and announcing it with a toast.
				switch (mode) {
					case OFF:
						// Start repeating one track
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						// Start repeating all tracks
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						// Stop repeating tracks
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	// Item in the context menu selected
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu item ids carry the track position and group ids the action, as set up by
		// onCreateItemContextMenu; an item id of -1 or an unknown group goes to the superclass.
		// Every handled group returns true even when its guard skipped the action.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Determine which item was selected
		int groupId = item.getGroupId();
		switch (groupId) {
			// Ringtone, notification and alarm follow the same chain: if system settings are
			// writable the request goes straight to the storage permission check, otherwise the
			// write-settings prompt comes first and the request resumes in onActivityResult.
			case 1:
				// Set the ringtone
				if (ringtoneMenuEnabled) {
					// Check if the app can modify system settings
					if (canWriteSystemSettings()) {
						setRingtoneWhenPermitted(EXTERNAL_STORAGE_PERMISSION_RING, itemId);
					} else {
						requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_RING, itemId);
					}
				}
				break;

			case 2:
				// Set the notification sound
				if (notificationMenuEnabled) {
					if (canWriteSystemSettings()) {
						setRingtoneWhenPermitted(EXTERNAL_STORAGE_PERMISSION_NOTIFY, itemId);
					} else {
						requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_NOTIFY, itemId);
					}
				}
				break;

			case 3:
				// Set the alarm tone
				if (alarmMenuEnabled) {
					if (canWriteSystemSettings()) {
						setRingtoneWhenPermitted(EXTERNAL_STORAGE_PERMISSION_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_ALARM, itemId);
					}
				}
				break;

			// Sharing sends the describeTrack text with ACTION_SEND; if that text is empty, the
			// listening_to string built with the app name is used instead. A missing playlist or
			// item only shows an error toast.
			case 4:
				// Share the track
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							// Create the text
							String description = describeTrack(selectedItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultAccentColor));
							}

							// Create the intent
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// Launch the app (or chooser) if we have an intent
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Only records the item and shows the progress dialog; the metadata read itself is
			// started from onPrepareDialog.
			case 6:
				// Show the track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						pendingTrack = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11:
				// Download the track and play it afterwards
				if (playlist != null) {
					// Downloads the track and arranges playback afterwards. The PLAY intent
					// carries the track index, playlist id, playlist manager prefix, the title
					// when present, and a nested PendingIntent for a LOAD of the saved playlist
					// file. Live streams and non-cacheable items are ignored.
					AudioItem selectedItem = playlist.getItem(itemId);
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents whose intents differ only in extras count as the same,
						// and with flags 0 an existing one is returned with its old extras, so a
						// reused code could deliver an earlier track index.
						int requestId = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.solvelor.music.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.solvelor.music.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.solvelor.music.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.solvelor.music.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1582192108_633a808539_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.solvelor.music.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1582192108_633a808539_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1582192108_633a808539_playlist.json");
						playIntent.putExtra("com.solvelor.music.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent with autoplay on and the same PendingIntent starts
							// the service.
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
							} else {
								// Queue the track for download and playback
								Intent intent = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solvelor.music.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.solvelor.music.extra.AUTOPLAY", true);
								intent.putExtra("com.solvelor.music.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Queues a download without autoplay, through the bound cache service or, failing
			// that, a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				// Queue the track for download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(selectedItem.uri);
						} else {
							// Start the service to queue the track for download
							Intent intent = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solvelor.music.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.solvelor.music.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; unlike download and delete there is no
			// intent path, so nothing happens while it is unbound.
			case 13:
				// Cancel download of the track
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			// Both groups start the chosen track through playTrackAt.
			case 14:
			case 15:
				// Play the track
				playTrackAt(itemId);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is using; for any other row they do nothing.
			case 16:
				// Pause playback
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setNotifying(false);

					Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;

			case 17:
				// Stop playback
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setNotifying(false);

					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;

			// For the service's current track this seeks to 0 and, with the cache service bound,
			// sets the cached size under the playlist's item key to 0; for other rows only the
			// size reset happens, and only with the cache bound. The list is redrawn only when one
			// of these ran.
			case 18:
				// Reset the track
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						// Stop and reset the playing track
						audioService.startPosition = 0;
						audioService.setNotifying(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemKey(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemKey(itemId), 0);
						changed = true;
					}

					if (changed) {
						// Refresh the list
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached copy through the bound cache service or by starting it with a
			// DELETE intent.
			case 19:
				// Remove the file from the cache
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						} else {
							// Start the service to delete the file
							Intent intent = new Intent("com.solvelor.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solvelor.music.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	// Activity first created - initialize the activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controls must be inflated before their listeners are set, the
		// layout manager must exist before any playlist is shown, and the auto-play index must be
		// read before the playlist branch calls refreshTrackList, which reads it.
		super.onCreate(savedInstanceState);

		// Create the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar
		setToolbarTitle(R.string.Audioplayer_1582192108_633a808539_activity_title);

		// The stub is replaced by the music_controls layout; an inflated id of -1 (View.NO_ID)
		// leaves the inflated root with the id from its own layout file.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflate the buttons layout
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set button listeners
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Find the list
		trackList = findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not change its own size.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// Check if we have the accent colour
		if (defaultAccentColor == -1) {
			defaultAccentColor = AppIdentity.getAccentColor(this);
		}

		// Check if we have saved values
		boolean gettingInfo;
		// An open info dialog or a saved pending item both set gettingInfo, which changes the age
		// passed to loadPlaylistIfStale below from one day to 0.
		if (savedInstanceState != null) {
			// Restore the track info dialog state
			gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingInfo;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status text
			statusText = savedInstanceState.getString("StatusText");
			// Reapplying the title also stores it back into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore the background playlist refresh progress state
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingInfo = false;
		}

		// Check if the caller wants a track auto-played
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;
		// Three paths: while the playlist manager is already loading or expanding, no new request
		// is made and only the spinner is restored; an expandable playlist is loaded from the
		// saved JSON file by the manager, with a maximum age of 86,400,000 ms (24 × 60 × 60 ×
		// 1000, one day) normally and 0 while track info is being restored; otherwise the playlist
		// is built synchronously from the resource arrays.
		if (!Audioplayer_1582192108_633a808539_PlaylistManager.isLoadingOrExpanding(this)) {
			// Get the playlist expansion settings
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582192108_633a808539_track_types, R.array.Audioplayer_1582192108_633a808539_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist, forcing a reload unless the track info is being restored
				loadPlaylistIfStale(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
			} else {
				// Build the playlist based on the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Audioplayer_1582192108_633a808539/playlist_4";
				// The built playlist reads its tracks from the four parallel resource arrays and
				// takes the saved shuffle and repeat modes and the owner class name; it is shown
				// at once because no service round trip is needed.
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audioplayer_1582192108_633a808539_track_files, R.array.Audioplayer_1582192108_633a808539_track_titles,
						R.array.Audioplayer_1582192108_633a808539_track_descriptions, R.array.Audioplayer_1582192108_633a808539_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				// Load the list rows
				refreshTrackList();
			}
		} else {
			// Check if this is a new activity (starting, not resuming)
			if (savedInstanceState == null) {
				// Only a fresh start recomputes the flags here; after recreation the values
				// restored from the bundle are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582192108_633a808539_track_types, R.array.Audioplayer_1582192108_633a808539_track_files);
			}

			// Check if the playlist is being expanded in the background
			if (Audioplayer_1582192108_633a808539_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Force the volume controls to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create the ad
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Set default colors
		applyColorTheme(COLOR_USE_DEFAULT);
	}

	// Create a dialog as needed by the activity
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id until removeDialog is used, and onPrepareDialog fills the dialog
		// before each showing. Both OK and cancel clear showingTrackInfo, so the info dialog is
		// not reopened after recreation.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling interrupts the metadata task, forgets the pending track and removes
				// the dialog so the next request builds a fresh one; with no task running, the
				// dialog is only dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the current task
						if (pendingMetadataTask != null) {
							pendingMetadataTask.cancel(true);
							pendingMetadataTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	// Build the options menu for this activity
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		// When a refresh was requested before the menu existed, startRefreshAnimation now finds
		// the item and shows the spinner; without a refresh action both the item and
		// refreshMenuItem are dropped.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Check if the share option is visible
		if (shareOptionVisible) {
			// Always show the share action
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Remove the share action
			menu.removeItem(R.id.share);
		}

		// Check if there's a refresh option
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			// Remove the refresh action
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Activity destroyed
	@Override
	public void onDestroy() {
		// Cancel any pending tasks
		if (pendingMetadataTask != null) {
			// The metadata task is cancelled with interruption so its result is not delivered
			// after destruction, and the service reference is dropped.
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}

		// Clear the variables
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	// Menu item selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled records whether this screen consumed the item; the shuffle cases leave it false,
		// so after changing the mode the item is also passed to the superclass.
		boolean handled = false;
		Playlist.ShuffleMode newMode;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Refresh the list
			case R.id.refresh:
				// The list position is saved first so the list can scroll back to it when the
				// expanded playlist is shown.
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Repeat off/one track/all
			case R.id.repeat_mode_single:
				// The repeat options change the mode only when a playlist exists and pass null
				// text, so no toast appears.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			// Share the current track
			case R.id.share:
				String sharingText = "";
				// Sharing prefers what the service is playing, even from another playlist: the
				// now-playing text unless it is the no_track placeholder, then the URI when the
				// item is a shareable link, after a space when text precedes it. Without a service
				// track it falls back to describeTrack on this playlist's current item.
				if ((audioService != null) && audioService.hasTrack()) {
					// Now playing text
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							!trackTitle.equals(getString(R.string.no_track))) {
						sharingText = getString(R.string.listening_to, trackTitle);
					}

					// Track address
					AudioItem trackInfo = audioService.getCurrentItem();
					if ((trackInfo != null) && (trackInfo.isShareableLink())) {
						if (sharingText.length() > 0) {
							sharingText += " ";
						}
						sharingText += trackInfo.uri;
					}
				} else {
					// Use the playlist's current track
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						sharingText = describeTrack(playlist.getCurrentItem());
					}
				}

				// Check for defaults
				if (sharingText.length() == 0) {
					// Any empty result becomes the listening_to string filled with the app name.
					sharingText = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultAccentColor));
				}

				// Create the intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharingText);
				startActivity(intent);
				handled = true;
				break;

			// Turn shuffle off
			case R.id.shuffle_mode_off:
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, null);
				break;

			// Turn shuffle on
			case R.id.shuffle_mode_on:
				newMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newMode, null);
				break;

			// Stop playback if active
			case R.id.stop:
				if (audioService != null) {
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				handled = true;
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onPause() {
		// The scroll position is stored on every pause so restoreListPosition can return to it
		// after the playlist reloads.
		super.onPause();

		// Save the list view position
		saveListPosition();

		retainingInstance = false;
	}

	// Prepare to show the dialog
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing. For the info dialog each optional field shows its heading,
		// divider and text only when non-empty and hides all three otherwise; for the progress
		// dialog it starts the metadata fetch.
		super.onPrepareDialog(id, dialog);

		// Update the dialog contents
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				// Title
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				// Artist
				View textLayout = trackInfoView.findViewById(R.id.artist_heading);
				View breakLayout = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (textLayout != null) {
						textLayout.setVisibility(View.VISIBLE);
					}
					if (breakLayout != null) {
						breakLayout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLayout != null) {
						textLayout.setVisibility(View.GONE);
					}
					if (breakLayout != null) {
						breakLayout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				textLayout = trackInfoView.findViewById(R.id.album_heading);
				breakLayout = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (textLayout != null) {
						textLayout.setVisibility(View.VISIBLE);
					}
					if (breakLayout != null) {
						breakLayout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLayout != null) {
						textLayout.setVisibility(View.GONE);
					}
					if (breakLayout != null) {
						breakLayout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				textLayout = trackInfoView.findViewById(R.id.year_heading);
				breakLayout = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (textLayout != null) {
						textLayout.setVisibility(View.VISIBLE);
					}
					if (breakLayout != null) {
						breakLayout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLayout != null) {
						textLayout.setVisibility(View.GONE);
					}
					if (breakLayout != null) {
						breakLayout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// SHOUTcast metadata
				textLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
				breakLayout = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (textLayout != null) {
						textLayout.setVisibility(View.VISIBLE);
					}
					if (breakLayout != null) {
						breakLayout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLayout != null) {
						textLayout.setVisibility(View.GONE);
					}
					if (breakLayout != null) {
						breakLayout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				textLayout = trackInfoView.findViewById(R.id.description_heading);
				breakLayout = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (textLayout != null) {
						textLayout.setVisibility(View.VISIBLE);
					}
					if (breakLayout != null) {
						breakLayout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the text has been laid out, when
						// the saved offset can be reached.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (textLayout != null) {
						textLayout.setVisibility(View.GONE);
					}
					if (breakLayout != null) {
						breakLayout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Check if we have a track to get info
			AudioItem targetItem = pendingTrack;
			// Three fetch routes: live streams read stream metadata unless the URI matches the
			// last failed one, bundled assets are opened through AssetManager with the playlist
			// folder prefix, and other items are read from their URI. Every route that starts a
			// task records it in pendingMetadataTask so cancelling the progress dialog can stop
			// it.
			if (targetItem != null) {
				// Check if this track is an Internet stream
				if (targetItem.type.isLiveStream()) {
					// Check if we know this URI can't be read
					if (isNewFailedHtml(targetItem.uri)) {
						// Read the stream metadata
						pendingTrack = targetItem;
						Audioplayer1582192108633a808539StreamInfoListener resultHandler = new Audioplayer1582192108633a808539StreamInfoListener(this, targetItem);
						StreamMetadataTask task = new StreamMetadataTask(resultHandler);
						pendingMetadataTask = task;
						task.execute(targetItem.uri);
					} else {
						// Show what we have
						showTrackInfo(targetItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = targetItem;
					Audioplayer1582192108633a808539TrackTagsListener resultHandler = new Audioplayer1582192108633a808539TrackTagsListener(this, targetItem);
					if (targetItem.isAsset()) {
						// Read the metadata of the bundled file
						AssetMetadataTask task = new AssetMetadataTask(resultHandler);
						pendingMetadataTask = task;
						try {
							String filePath = targetItem.uri;
							String folder = playlist.folder;
							// A non-empty playlist folder is prefixed, so folder music and uri
							// a.mp3 open music/a.mp3.
							if ((folder != null) && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							task.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and a
							// fallback runnable for the item is posted to the UI thread instead of
							// a task result.
							e.printStackTrace();

							// Reset the metadata task and track object
							pendingMetadataTask = null;
							pendingTrack = null;

							if (uiHandler != null) {
								uiHandler.post(new Audioplayer1582192108633a808539PlaylistTrackInfo(this, targetItem));
							}
						}
					} else {
						// Read the metadata of the file
						FileMetadataTask task = new FileMetadataTask(resultHandler);
						pendingMetadataTask = task;
						task.execute(targetItem.uri);
					}
				}
			} else {
				// Nothing to show
				if (uiHandler != null) {
					// Without a pending track an error runnable is posted to the main thread.
					uiHandler.post(new Audioplayer1582192108633a808539TrackInfoError(this));
				}
			}
		}
	}

	// Prepare the options menu for this activity
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the menu
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Checks the radio item matching each current mode; any repeat mode other than ALL_TRACKS
		// and ONE_TRACK checks the off item.
		if (item != null) {
			SubMenu shuffleModeMenu = item.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int shuffleModeItem = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleModeMenu.findItem(shuffleModeItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatModeMenu = item.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatModeItem = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						repeatModeItem = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						repeatModeItem = R.id.repeat_mode_single;
						break;

					default:
						break;
				}
				item = repeatModeMenu.findItem(repeatModeItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Permission request response
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Check which request we're getting a response from
		switch (requestCode) {
			// The request code identifies the sound type, while the track comes from
			// pendingTrackIndex because the permission result carries none. A denial or an empty
			// result array does nothing, and the pending values are cleared afterwards for every
			// request code, including ones passed to the superclass.
			case EXTERNAL_STORAGE_PERMISSION_RING:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, 1);
				}
				break;

			case EXTERNAL_STORAGE_PERMISSION_NOTIFY:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, 2);
				}
				break;

			case EXTERNAL_STORAGE_PERMISSION_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, 4);
				}
				break;

			default:
				// Let the superclass handle the result
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending request code after the operation completes
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed playlists are refreshed on return: an EXPANDED status re-runs the
		// expansion and a SAVED status reloads the file with a maximum age of one day (86,400,000
		// ms).
		if (playlistExpandable) {
			AdHelper.refresh();

			// Get the current state of the playlist expansion
			PlaylistStatus playlistState = Audioplayer_1582192108_633a808539_PlaylistManager.readStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistState == PlaylistStatus.SAVED) {
				// Load the saved playlist if it's older than 24 hours
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration-change recreation; onPause resets it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save instance state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the track info for the dialog
		if (pendingTrack != null) {
			// The pending item is saved only while a fetch is running, and onCreate uses its
			// presence to set gettingInfo.
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise no
		// offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			// Remember the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the background playlist refresh progress state
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binding uses BIND_AUTO_CREATE, so the service is created if needed, with the START
		// action and player type 0 in the intent; serviceBindRequested keeps repeated onStart
		// calls from binding twice before the connection arrives.
		super.onStart();

		// Determine how to play podcasts
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service to this activity
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent sticky = new Intent("com.solvelor.music.audio.action.START", null, this, AudioService.class);
			sticky.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
			bindService(sticky, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the local broadcast receivers
		IntentFilter filter;
		// The service receiver listens for state, now-playing text, position, track change and
		// error broadcasts, and CATEGORY_DEFAULT is added to each filter.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.solvelor.music.broadcast.STATE_CHANGED");
			filter.addAction("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solvelor.music.broadcast.POSITION_CHANGED");
			filter.addAction("com.solvelor.music.broadcast.TRACK_CHANGED");
			filter.addAction("com.solvelor.music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.solvelor.music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solvelor.music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// The playlist manager reports load, not-loaded, save, expand and error results here;
		// PlaylistManagerReceiver reacts to all of them except the save notice.
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the player state
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		// Teardown mirrors onStart: the blink stops, a manager-backed playlist is saved unless the
		// manager is saving or expanding, the cache sync is cancelled, the service is unbound only
		// if bound, and every receiver is unregistered. Nulling seekBar also ends the
		// progressUpdater chain.
		super.onStop();
		stopTimeBlink();

		// Save the playlist file
		if (playlistExpandable) {
			// Don't save the playlist if it's in the process of refreshing
			if (!Audioplayer_1582192108_633a808539_PlaylistManager.isSavingOrExpanding(Audioplayer_1582192108_633a808539.this)) {
				savePlaylistFile();
			}
		}

		// Stop the cache sync
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the audio service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister the local broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear the variables
		trackTitleView = null;
		seekBar = null;

		// The spinner stops and refreshAnimating is cleared, so onCreateOptionsMenu will not
		// restart it.
		stopRefreshAnimation();
	}

	// Called when the toolbar colors are available
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background color was found, so only the text color is applied; a text color
		// of -1 equals COLOR_USE_DEFAULT and makes applyColorTheme use the toolbar theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout bottomLayout = findViewById(R.id.music_controls);
			if (bottomLayout != null) {
				bottomLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Set the theme-based colors
		applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void loadPlaylistIfStale(long playlistMaxAgeMillis) {
		// Sends the LOAD action with the file name and a maximum age in milliseconds;
		// PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, the latter by
		// calling expandPlaylist.
		Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.action.LOAD", null, this, Audioplayer_1582192108_633a808539_PlaylistManager.class);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192108_633a808539_playlist.json");
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMillis);
		startService(intent);
	}

	/**
	 * iconColor comes from the given text color, or with COLOR_USE_DEFAULT from the toolbar
	 * theme's text color, and stays unchanged when no toolbar theme is set. accentColor starts
	 * equal to iconColor and becomes the theme's secondary text color when a theme exists; the
	 * controls are tinted with iconColor and the two mode indicators with accentColor.
	 */
	private void applyColorTheme(int textColor) {
		// Set the icon color
		if (textColor == COLOR_USE_DEFAULT) {
			// Use the toolbar theme's color, if any
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			// Set the icon color to the text color
			iconColor = textColor;
		}

		// Set the accent color
		accentColor = iconColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), iconColor);
		}

		// Set the player buttons
		ImageView button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(iconColor);
		}
		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(iconColor);
		}
		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(iconColor);
		}
	}

	// Build the "listening to" text for a track
	private String describeTrack(AudioItem trackInfo) {
		// Builds "title (album, artist, year)" from only the non-empty parts, adds a space and the
		// URI for shareable links, uses the bare URI when there is no title, and wraps the result
		// in listening_to. For title Song, album Hits, no artist and year 1999 the inner text is
		// Song (Hits, 1999); a null item wraps an empty string.
		String trackDescription = "";

		if (trackInfo != null) {
			String title = trackInfo.title;
			if ((title != null) && (title.length() > 0)) {
				// Check for album, artist and year
				String album = trackInfo.album;
				String artist = trackInfo.artist;
				String year = trackInfo.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveAlbum || haveArtist || haveYear) {
					// Start with the title and an opening parenthesis
					String tag = title + " (";

					if (haveAlbum) {
						tag += album;
						if (haveArtist) {
							tag += ", " + artist;
						}
						if (haveYear) {
							tag += ", " + year;
						}
					} else if (haveArtist) {
						tag += artist;
						if (haveYear) {
							tag += ", " + year;
						}
					} else if (haveYear) {
						tag += year;
					}

					// Add a closing parenthesis
					title = tag + ")";
				}

				// Append the address when it can be shared
				if (trackInfo.isShareableLink()) {
					trackDescription = ((title.length() > 0) ? title + " " : title) + trackInfo.uri;
				} else {
					trackDescription = title;
				}
			} else {
				// Just use the URI
				String uri = trackInfo.uri;
				if ((uri != null) && (uri.length() > 0)) {
					trackDescription = trackInfo.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Only valid rows get a menu. Each item is added with the row position as its item id and
		// the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
		// onContextItemSelected decodes; the info item needs an actual item, and the ringtone item
		// needs telephony.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			// Set the context menu title
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones only on devices with telephony
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private SharedPreferences getAppPrefs() {
		// This private preferences file holds the saved shuffle and repeat modes; the list
		// position uses the separate per-activity preferences from getPreferences.
		return getSharedPreferences("com.solvelor.music.AudioActivity", Context.MODE_PRIVATE);
	}

	// Set the repeat mode
	private void setRepeatMode(Playlist.RepeatMode requestedMode, String setText) {
		// Applies the mode to the service and the local playlist, redraws the indicator and
		// persists its name with commit, which writes synchronously. Toast text is optional; the
		// menu paths pass null.
		if (audioService != null) {
			audioService.setRepeatMode(requestedMode);
		}
		if (playlist != null) {
			playlist.repeatMode = requestedMode;
		}
		updateRepeatIndicator(requestedMode);

		// Save the mode
		SharedPreferences sharedPrefs = getAppPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", requestedMode.name());
				prefsEditor.commit();
			}
		}

		if ((setText != null) && (setText.length() > 0)) {
			showToast(setText);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// readSavedRepeatMode defaults a missing key to OFF, so the stored value decides whenever
		// preferences are available; the playlist, then the service, then OFF are used only when
		// they are not. A stored string that is not a RepeatMode name makes valueOf throw
		// IllegalArgumentException.
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences sharedPrefs = getAppPrefs();
		return (sharedPrefs != null) ? Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	// Set the shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode requestedMode, String setText) {
		// SHUFFLE reorders the local playlist at once; SEQUENTIAL only sets the mode field here.
		if (playlist != null) {
			playlist.shuffleMode = requestedMode;
			if (requestedMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service's playlist too
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = requestedMode;
			// The service's playlist is reshuffled only when there is no local playlist or
			// sameShuffleOrder reports that its order differs from the local one.
			if ((requestedMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.sameShuffleOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(requestedMode);

		// Save the mode
		SharedPreferences sharedPrefs = getAppPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", requestedMode.name());
				prefsEditor.commit();
			}
		}

		if ((setText != null) && (setText.length() > 0)) {
			showToast(setText);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same precedence as getRepeatMode: the saved value, defaulting to SEQUENTIAL, wins
		// whenever preferences exist.
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences sharedPrefs = getAppPrefs();
		return (sharedPrefs != null) ? Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	// Expand the playlist
	private void expandPlaylist() {
		// Registers a playlist built from the expander settings with the manager before starting
		// the EXPAND action, which receives the four resource array ids, the file name and a
		// request to save once expanded. The spinner starts immediately; PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status stops it.
		Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1582192108_633a808539_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Audioplayer_1582192108_633a808539/playlist_4";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audioplayer_1582192108_633a808539_PlaylistManager.setCurrentPlaylist(expander.build());

		// Start the background process to expand the play list
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1582192108_633a808539_track_files);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1582192108_633a808539_track_titles);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582192108_633a808539_track_descriptions);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1582192108_633a808539_track_types);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192108_633a808539_playlist.json");
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	// Handle a change in the playlist
	private void refreshTrackList() {
		// Creates the adapter on the first call and swaps the playlist into it afterwards, then
		// restores the scroll position. Auto-play needs both a playlist and a service and runs
		// only if the service is stopped or paused on another playlist, so ongoing playback of
		// this playlist is not restarted; an explicit autoPlayTrack is consumed either way.
		if (trackList == null) {
			return;
		}

		// Check if the list has an adapter
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1582192108_633a808539));
		} else {
			AudioListAdapter listAdapter = (AudioListAdapter) trackList.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			// Check if we need to start playing
			if (autoPlayTrack >= 0) {
				// Play if the service is stopped, or paused on another playlist
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	// Save the list position
	private void saveListPosition() {
		// Saves the first fully visible row, turning -1 (no such row) into 0, together with the
		// playlist's player state and current index; commit writes synchronously.
		if (trackLayoutManager != null) {
			// Get the first visible list item on screen
			int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == ListView.INVALID_POSITION) {
				listIndex = 0;
			}

			// Save the position
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);

					// Store the player state and current track
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	// Restore the list position
	private void restoreListPosition() {
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			int listPosition = sharedPrefs.getInt("listIndex", 0);
			if (trackLayoutManager != null) {
				// The saved row defaults to 0, and scrollToPosition only scrolls far enough to
				// bring that row into view.
				trackLayoutManager.scrollToPosition(listPosition);
			}
		}
	}

	// Play the track
	private void playTrackAt(int index) {
		// Set the new selected track
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is taken from the adapter rather than the playlist, so nothing is sent when the
		// adapter has no item at that index or the service is missing, although the playlist's
		// current index has already changed.
		AudioListAdapter listAdapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem item = (listAdapter != null) ? (AudioItem) listAdapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			// Start playback of the new track
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setNotifying(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solvelor.music.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the title view makes the next refreshPlaybackUi rewrite the title with the
			// new track's now-playing text. If the service is not bound, the play intent is also
			// used to bind, and onServiceConnected then refreshes the controls.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A single Toast is reused so rapid messages replace each other instead of queueing; null or
	 * empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Check the external storage permission before setting the sound
	private void setRingtoneWhenPermitted(int permissionCode, int trackIndex) {
		// Stores the request first so the asynchronous permission paths can finish it. Without the
		// storage permission it either explains and then requests it or requests it directly,
		// using the permission code as request code; with the permission it maps the code to
		// ringtone type 1, 2 or 4, sets the sound and clears the pending request.
		pendingRequestCode = permissionCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Check if we should show an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission
										final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
										// Reads pendingRequestCode at click time, the value stored
										// above.
										ActivityCompat.requestPermissions(Audioplayer_1582192108_633a808539.this,
												permissions, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel any pending request
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Request permission
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, permissionCode);
			}
		} else {
			switch (permissionCode) {
				case EXTERNAL_STORAGE_PERMISSION_RING:
					setRingtone(trackIndex, 1);
					break;

				case EXTERNAL_STORAGE_PERMISSION_NOTIFY:
					setRingtone(trackIndex, 2);
					break;

				case EXTERNAL_STORAGE_PERMISSION_ALARM:
					setRingtone(trackIndex, 4);
					break;

				default:
					break;
			}

			// Clear the pending request code after the operation completes
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Check if the app can write system settings (API >= 23)
	private boolean canWriteSystemSettings() {
		// WRITE_SETTINGS needs a runtime grant only from Android 6.0 (API 23, M); earlier versions
		// count as writable.
		boolean writable;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writable = Settings.System.canWrite(this);
		} else {
			writable = true;
		}

		return writable;
	}

	// Check if the phone supports phone services
	private boolean hasPhoneService() {
		// A device reporting PHONE_TYPE_NONE has no telephony; a missing TelephonyManager is
		// treated as having phone service.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasService = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasService;
	}

	// Ask the user to allow writing system settings
	private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
		// OK opens the system write-settings page for this package with request code 50, handled
		// in onActivityResult; Cancel, any other button, or cancelling the dialog drops the
		// pending request.
		pendingRequestCode = permissionCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Go to the settings to enable permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.solvelor.music"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel any pending requests
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Show a permission request dialog
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by the button constant.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Set the track as ringtone (1), notification sound (2) or alarm sound (4)
	private void setRingtone(int index, final int type) {
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and, for type 1 only, telephony. The first failure sets the message shown in a long
		// toast; on success SetRingtoneService receives the item, playlist folder and type, and
		// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
		String errorText = null;

		// Check if the external storage is available
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				}

				if (track != null) {
					// Make sure the track is not a live stream
					if (!track.type.isLiveStream()) {
						if (hasPhoneService() || (type != 1)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.solvelor.music.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							errorText = getString(R.string.unable_to_set_ringtone_on_wifi);
						}
					} else {
						errorText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
					}
				} else {
					errorText = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				errorText = getString(R.string.error_no_playlist);
			}
		} else {
			errorText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
		}

		// Check if we need to show the user an error
		if (errorText != null) {
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only types 1, 2 and 4 are valid and any other value throws IllegalArgumentException;
	 * setRingtone's callers pass only these three.
	 */
	private String getRingtoneTypeLabel(int type) {
		int typeRes;
		switch (type) {
			case 1:
				typeRes = R.string.ringtone;
				break;

			case 2:
				typeRes = R.string.notification_sound;
				break;

			case 4:
				typeRes = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeRes);
	}

	// Device has external storage
	private static boolean isExternalStorageMounted() {
		// MEDIA_MOUNTED means shared storage is present with read and write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present, the spinner layout replaces the item's view at once; otherwise
	 * the request is kept in refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		// Start now if the menu item exists, else when the menu is created
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Restores the normal menu item and forgets any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}

	// Set the UI to match the playback state
	private void refreshPlaybackUi() {
		// Looks the seek bar up on every call because onStop nulls it. With the service on this
		// playlist and holding a track it sets the maximum to the duration, shows position and
		// total time (-1 shown as 0:00) and schedules progressUpdater while playing; otherwise
		// everything is disabled, zeroed and titled no_track, the blink stops and the list is
		// redrawn.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				// Set the progress bar max and starting values
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Update the seek bar and show the track title
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the view is not cached, no status is
					// stored, or the status is the no_track placeholder, so a title set earlier,
					// such as an error message, is kept while the view is cached.
					if ((trackTitleView == null)
							|| (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int currentTime = audioService.getCurrentPosition();
					String currentTimeText;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					final int totalTime = audioService.getDuration();
					setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

					// Start the progress updater if playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Handle moving the seek bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only during this playlist's playback; the time
						// label follows the thumb either way.
						if (fromUser && (audioService != null)) {
							// Seek only if this playlist is playing
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter audioListAdapter = trackList.getAdapter();
				if (audioListAdapter != null) {
					audioListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Pause is shown only when playing is true and the service is on this playlist; otherwise play
	 * is shown, so one of the two buttons is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Show the pause button only while this playlist is playing
		boolean playingSelected = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (playingSelected) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingSelected) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void resetProgress() {
		// Zeroes the bar and the time label, finding the bar again if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Display the current track information
	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the text is still saved and
		// compared later.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	// Start blinking the current time while paused
	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	// Stop blinking and leave the current time visible
	private void stopTimeBlink() {
		// Does nothing while the time view has not been looked up.
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1582192108_633a808539_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Check if the audio service is using this playlist
	private boolean isPlayingThisPlaylist() {
		// The guard used throughout: true only when both the service and the playlist exist and
		// isSamePlaylist matches them, which decides whether controls and broadcasts apply to this
		// screen.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Neither result is reported to the user
			String intentAction = intent.getAction();
			if ("com.solvelor.music.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.solvelor.music.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	// Receiver for the audio service broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this playlist. Each state
		 * change also redraws the list so the row icons follow the playback state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Not this playlist
				return;
			}

			if ("com.solvelor.music.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state
				String state = intent.getStringExtra("com.solvelor.music.extra.STATE");

				// The STATE extra must hold a PlaybackState constant name; valueOf throws for null
				// or unknown text.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped keeps the no_track placeholder but otherwise blanks the title.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				// Update the list icons
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solvelor.music.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.solvelor.music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String requestText = intent.getStringExtra("com.solvelor.music.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string; non-empty text is replaced by an empty
				// title when the service is already stopped and a real title is showing.
				if ((requestText == null) || (requestText.length() == 0)) {
					requestText = getString(R.string.no_track);
				} else {
					// Clear the text once playback has stopped
					if ((audioService != null)
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						requestText = "";
					}
				}

				setTrackTitle(requestText);
			} else if (!"com.solvelor.music.broadcast.TRACK_CHANGED".equals(action)
					&& "com.solvelor.music.broadcast.ERROR".equals(action)) {
				// Show the error message in place of the title
				String errorMessage = intent.getStringExtra("com.solvelor.music.extra.ERROR_MESSAGE");
				// ERROR puts its message in the title slot; TRACK_CHANGED and a missing message
				// leave the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to update
		}
	}

	// Listen for broadcasts from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both replace the activity's playlist with the manager's registered
		 * one; only LOADED saves the file again and refreshes the player UI, while EXPANDED stops
		 * the spinner. NOT_LOADED starts an expansion, and of the error statuses only
		 * ERROR_EXPANDING is acted on.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service takes the new playlist if it has none or uses this one
				boolean readyPlaylist = true;
				// Decided before the playlist is replaced: the service takes the new playlist only
				// if it exists and either has no playlist or is using the old version of this one.
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					readyPlaylist = false;
				}

				// The modes are read before the swap and put back on the new playlist, so a reload
				// keeps the user's choices.
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				Playlist registeredPlaylist = Audioplayer_1582192108_633a808539_PlaylistManager.getCurrentPlaylist();
				if (registeredPlaylist != null) {
					// Replace the existing playlist
					playlist = registeredPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					// mergePlaylist runs before the list is refreshed, so the current index
					// already points at the track the service is playing.
					mergePlaylist(playlist);
					refreshTrackList();
					refreshModeIndicators();
					savePlaylistFile();

					if (readyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update the player buttons and progress bar
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
			} else if ("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean readyPlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					readyPlaylist = false;
				}

				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				Playlist registeredPlaylist = Audioplayer_1582192108_633a808539_PlaylistManager.getCurrentPlaylist();
				if (registeredPlaylist != null) {
					// Replace the existing playlist
					playlist = registeredPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					mergePlaylist(playlist);
					refreshTrackList();
					refreshModeIndicators();

					if (readyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Check if the message includes an error code
				String status = intent.getStringExtra("com.solvelor.music.PlaylistManager.extra.STATUS");
				if (status != null) {
					// STATUS must be a PlaylistStatus constant name; valueOf throws otherwise.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private void mergePlaylist(Playlist replacementPlaylist) {
		// Copies the service's position and state into a freshly loaded playlist. When the
		// service's playlist does not match the activity's and is not the same playlist as the
		// replacement, it returns without touching the service. Otherwise the current index comes
		// from the service playlist when it still points at the playing item, else from searching
		// the replacement by item and then by URI; service index -1 with the playing item at
		// position 5 of the replacement makes 5 current.
		if ((audioService != null) && (replacementPlaylist != null)) {
			// Get the playlist the service is using (if any)
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.initialize();
				if (!audioServicePlaylist.matches(playlist)) {
					// The service must be using a version of the replacement playlist
					if (!audioServicePlaylist.isSamePlaylist(replacementPlaylist)) {
						return;
					}

					// Locate the track playing in the service
					int activeTrack = audioServicePlaylist.getCurrentIndex();
					if ((activeTrack == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(activeTrack), audioService.getCurrentItem())) {
						// Search the replacement playlist for the service's active item
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							activeTrack = replacementPlaylist.indexOf(activeItem);
							if (activeTrack == -1) {
								activeTrack = replacementPlaylist.indexOfUri(activeItem.uri);
							}
						} else {
							activeTrack = -1;
						}
					}

					// An index of -1 or out of range leaves the replacement's current index as it
					// was.
					if (replacementPlaylist.isValidIndex(activeTrack)) {
						replacementPlaylist.setCurrentIndex(activeTrack);
					}
				}

				// Keep the service's player state
				replacementPlaylist.playerState = audioService.getPlaybackState();
			}

			// Update the background service
			audioService.setPlaylist(replacementPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Hand the playlist to the playlist manager for saving
	private void savePlaylistFile() {
		// The intent carries only the file name; the playlist is registered with the manager
		// through setCurrentPlaylist just before the SAVE action starts.
		Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192108_633a808539.PlaylistManager.action.SAVE", null, this, Audioplayer_1582192108_633a808539_PlaylistManager.class);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192108_633a808539_playlist.json");
		Audioplayer_1582192108_633a808539_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Display the track info
	void showTrackInfo(final AudioItem info, final ShoutcastInfo shoutcastInfo) {
		// The pending fields are cleared at once; the dialog swap is posted to the UI thread,
		// where the progress dialog is removed, the fields filled, the scroll reset to 0 and the
		// info dialog shown.
		pendingMetadataTask = null;
		pendingTrack = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog and show the track info
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(info, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewFailedHtml(info.uri);
				}
			});
		}
	}

	// Fill the track info fields from the item and the SHOUTcast data
	private void applyTrackInfo(AudioItem info, ShoutcastInfo shoutcastInfo) {
		String shoutcastText;
		// The empty SHOUTcast instance is recognised by reference. With real data the stream title
		// follows the track title after a blank line, and the SHOUTcast text lists server status
		// (non-zero is online), current and unique listeners, peak, maximum and bitrate on five
		// lines. Artist, album and year are always blanked, so those sections stay hidden.
		if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (shoutcastInfo.getStreamTitle().length() > 0) ? info.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle() : info.title;
			shoutcastText = getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = info.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = info.description;
	}

	// Check if the address differs from the last one that failed
	private boolean isNewFailedHtml(String newHtml) {
		// True for a non-null URI that differs from lastFailedHtml; a null URI returns false, so
		// the dialog shows the item with empty SHOUTcast data.
		return (newHtml != null) && !newHtml.equals(lastFailedHtml);
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the service's
	 * playback state for every track, off the UI thread, and reports whether anything changed so
	 * onPostExecute can redraw the list. The activity field must be assigned before execute, since
	 * doInBackground reads it without a null check, and the loops test isCancelled on each track
	 * so onStop's cancel ends them early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audioplayer_1582192108_633a808539 activity;

		@Override
		protected final Object doInBackground(Object[] values) {
			boolean updated = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean enableCaching = CacheOptions.isCachingEnabled();
				boolean autoDownload = CacheOptions.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Check if the service is playing this playlist
					boolean servicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item makes isSameAs false
					// for every row.
					AudioItem playingTrack = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check each track in the playlist
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
						AudioItem track = activity.playlist.getItem(trackIndex);
						if (track != null) {
							String file = track.uri;
							boolean trackPlaying = track.isSameAs(playingTrack);

							// Check if the cache knows about the track
							if (activity.audioCacheService.containsItem(file)) {
								CacheItem cachedFile = activity.audioCacheService.getCacheItem(file);
								// A record flagged as cached is unflagged when caching is off or
								// its file is gone; a DOWNLOADED record not yet flagged is flagged
								// if its file exists and reset to NONE otherwise.
								if (cachedFile.cached) {
									// Check if the file remains cached
									boolean cached = enableCaching && isCachedFile(activity, cachedFile.filePath);
									if (!cached) {
										activity.audioCacheService.setItemInCache(file, false);
										updated = true;
									}
								} else if (cachedFile.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = enableCaching && isCachedFile(activity, cachedFile.filePath);
									if (cached) {
										activity.audioCacheService.setItemInCache(file, true);
									} else {
										activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// Check if the file is queued or playing
								CacheItem.CacheState fileState = cachedFile.state;
								// With auto-download on, QUEUED tracks that are cacheable and not
								// live streams start downloading; a PLAYING or STREAMING record
								// for a track that is not the service's current one becomes
								// STOPPED.
								if (autoDownload && (fileState == CacheItem.CacheState.QUEUED)) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(track.uri);
									}
								} else if (((fileState == CacheItem.CacheState.PLAYING) || (fileState == CacheItem.CacheState.STREAMING))
										&& (!servicePlaying || !trackPlaying)) {
									// Track was stopped - update the state
									activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// Update the state of the playing track
							if (servicePlaying && trackPlaying) {
								// The playing track's record becomes STREAMING or PLAYING while
								// playing and PAUSED while paused; in any other state the loop
								// moves on without a change.
								CacheItem.CacheState selection;
								if (activity.audioService.isPlaying()) {
									selection = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									selection = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(file, selection);
								updated = true;
							}
						}
					}
				} else {
					// Just update based on the playlist
					int trackCount = activity.playlist.size();
					// Without a service only the cache-flag reconciliation runs; continue skips
					// tracks whose record is already correct, so they do not set updated.
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
						AudioItem track = activity.playlist.getItem(trackIndex);
						if (track != null) {
							String file = track.uri;

							if (activity.audioCacheService.containsItem(file)) {
								CacheItem cachedFile = activity.audioCacheService.getCacheItem(file);
								if (cachedFile.cached) {
									boolean cached = enableCaching && isCachedFile(activity, cachedFile.filePath);
									if (cached) {
										continue;
									}
									activity.audioCacheService.setItemInCache(file, false);
								} else {
									if (cachedFile.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean cached = enableCaching && isCachedFile(activity, cachedFile.filePath);
									if (cached) {
										activity.audioCacheService.setItemInCache(file, true);
									} else {
										activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultData) {
			// The Boolean from doInBackground drives the redraw, which is skipped after
			// cancellation or when the activity's list is gone.
			Boolean updated = (Boolean) resultData;

			// Refresh the list if anything changed
			if (!isCancelled() && updated && (activity.trackList != null)) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
