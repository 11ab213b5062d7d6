/*
 * Runs the audio player screen. It shows a playlist in a RecyclerView, drives a bound AudioService
 * with play, pause, stop, previous and next intents, and mirrors the service's state in a seek
 * bar, two time labels and a play/pause pair. The playlist is built straight from resource arrays,
 * or, when it is expandable, loaded and expanded by a separate playlist manager service that
 * reports back through local broadcasts to PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, onStop undoes both, and onServiceConnected reconciles the activity's
 * playlist with the service's before any pending auto-play. Repeat and shuffle modes live in
 * shared preferences and are pushed to both the local and the service playlist. Context-menu
 * actions set a track as ringtone, notification or alarm sound after a write-settings and
 * storage-permission sequence, share text, manage cached downloads, and open a track info dialog
 * that background metadata tasks fill in.
 */
package com.solvelor.music;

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

public class Audioplayer_1582192190_0aeea4a1b7 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be navigated to.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Last toolbar swatch colour other than -1, also painted as the background of the music
	 * controls bar.
	 */
	private int swatchColor;

	/**
	 * Text last put in the track title view. It is kept even when the view is missing and saved
	 * across recreation. Several handlers compare it with the no_track string to decide whether to
	 * overwrite or blank the title.
	 */
	private String statusText;

	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy. Binding is
	 * asynchronous, so nearly every control tests it for null and quietly does nothing until it is
	 * set.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;

	/**
	 * When this is null, the context-menu cache actions start AudioCacheService with an explicit
	 * intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop, so no cache reconciliation outlives the visible screen.
	 */
	private CacheSyncTask cacheTask;

	int trackInfoScrollY;

	/**
	 * Track info dialog contents. They are saved in onSaveInstanceState and read back in onCreate,
	 * so dialog 2 can be refilled by onPrepareDialog after recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose metadata is being fetched while progress dialog 3 is up. A non-null value after
	 * restore counts as showing track info, which makes onCreate load the playlist with a maximum
	 * age of 0 instead of 24 hours.
	 */
	AudioItem trackInfoItem;

	TrackInfoTask trackInfoTask;

	/**
	 * Volatile, so a write from another thread is visible here. hasNewTrackInfo skips the
	 * live-stream metadata fetch when a URI equals this value.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. In
	 * that case loading, saving in onStop, onRestart reloads and the refresh action all go through
	 * that service.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Asks for track 0 to start once a playlist and a service are both present. It is cleared
	 * after one use, in onServiceConnected or refreshPlaylistView.
	 */
	private boolean autoPlayFirstTrack;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh entry of the options menu. It stays null until onCreateOptionsMenu finds it, and
	 * also when refresh is unavailable.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
	 * replays it once refreshMenuItem is known. It is saved across recreation.
	 */
	private boolean refreshInProgress;

	/**
	 * Whether the options menu keeps its refresh entry; true for expandable playlists.
	 */
	private boolean refreshAvailable;

	/**
	 * True while the track info sheet should be showing. The sheet's OK and cancel handlers clear
	 * it. onPrepareDialog fills the sheet only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own playlist. onServiceConnected may replace it with the service's instance
	 * when both describe the same playlist, and after that, changes here act on the list being
	 * played.
	 */
	private Playlist playlist;

	private AudioCacheApi cacheConnectionTarget;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * -1 means not read yet. onCreate fills it from AppIdentity, and the share fallbacks pass it
	 * to getAppName.
	 */
	int defaultAccentColor = -1;

	/**
	 * Ringtone kind waiting on a permission: 1 ringtone, 2 notification, 3 alarm. -1 means nothing
	 * is pending. It is reset after every result, decline or cancel.
	 */
	private int pendingPermissionRequestCode = -1;

	/**
	 * Playlist position waiting on the same permission sequence, -1 when none. It is always reset
	 * together with pendingPermissionRequestCode.
	 */
	private int pendingPermissionExtra = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast kept for showToast, so quick successive mode changes replace its text instead of
	 * stacking new toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint for the play, pause, previous and next controls and the time and title texts.
	 * applyThemeColors replaces the starting value from the toolbar theme.
	 */
	private int controlColor = -536870913;

	/**
	 * Tint for shuffle and repeat indicators in their off state. applyThemeColors derives it from
	 * the theme's secondary text colour.
	 */
	private int inactiveIndicatorColor = -536870913;

	private boolean serviceBound = false;

	/**
	 * Set while a bindService call is pending, so onStart does not bind twice before
	 * onServiceConnected. onStop resets it with serviceBound after unbinding.
	 */
	private boolean serviceBinding = false;

	/**
	 * This flag and the next three decide which entries onCreateItemContextMenu adds.
	 * onContextItemSelected re-checks them before acting.
	 */
	private boolean showRingtoneOption = true;

	private boolean showNotificationOption = true;

	private boolean showAlarmOption = true;

	private boolean showShareOption = true;

	/**
	 * Controls whether the toolbar share action is kept and pinned, or removed from the options
	 * menu.
	 */
	private boolean showShareMenuItem = true;

	/**
	 * Blink phase of the current-time label; timeBlinker flips it on every tick.
	 */
	private boolean timeVisible = false;

	/**
	 * Created on the thread that constructs the activity, which is the main thread. Runnables
	 * posted from metadata callbacks therefore run where dialogs may be shown.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once by
	 * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
	 * service, and it takes precedence over autoPlayFirstTrack.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Once bound, it adopts the service's playlist when it describes the same one, or hands the
	 * activity's playlist to a service that has none. It then performs any pending auto-play and
	 * refreshes the mode indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so the controls first reflect whatever the
			// service already plays.
			updateSeekBar();
			// A paused session of this playlist makes the elapsed time blink at once, as a later
			// Paused broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist wins: the activity and
				// adapter switch to the service's instance so highlighting follows playback. A
				// different playlist in the service is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setNotifying(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist receives the activity's list, so later
					// PLAY intents have tracks to index.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setNotifying(false);
				}
				// Both auto-play flags are cleared after use, so a reconnect after onStop and
				// onStart does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
			// Refreshed last, because getShuffleMode and getRepeatMode can fall back to the
			// service once audioService is set.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audioplayer_1582192190_0aeea4a1b7_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionTarget = null;
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible, and BlinkController
	 * sets the pace. stopTimeBlink forces the label visible again so it is never left hidden.
	 */
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms through the seek bar while the service reports playing. The
	 * chain ends at the first tick after playback stops, or when onStop has dropped the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// -1 means the service has no position, and the label then shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Once the base class signals a delayed ad load, loads the content ad into the same layout
	 * that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the first fully visible row and the playlist's playback index every time the screen
	 * leaves the foreground, for restoreListIndex to use later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListIndex();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any running metadata task and drops the item and service references. Unbinding
	 * itself happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone kinds passed by requestRingtonePermission. A grant
	 * starts SetRingtoneService for the saved position, and a denial does nothing. The pending
	 * pair is reset for every code, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionExtra = -1;
	}

	/**
	 * Code 50 is the return from the system write-settings screen that
	 * requestWriteSettingsPermission opens. Only settings access is checked here. If it is now
	 * granted and a kind and position are pending, the storage-permission step resumes with them;
	 * otherwise the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequestCode != -1 && pendingPermissionExtra != -1) {
					requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionExtra);
				}
			} else {
				pendingPermissionRequestCode = -1;
				pendingPermissionExtra = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The group id encodes the action and the item id the playlist position; onContextItemSelected
	 * decodes both. The track info entry needs a non-null item, and the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id and treats the item id as a playlist position. Item id -1 and
	 * unknown groups go to super. Groups 1 to 4 and 6 match onCreateItemContextMenu. The others
	 * drive playback and the audio cache, and each of them returns true even when it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item;
		Intent intent;
		int id = menuItem.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// Groups 14 and 15 both start playback at the chosen position.
			case 14:
			case 15:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			// Stop acts only when the chosen row is the current track of the playlist the service
			// holds; any other row is consumed silently. Group 16 below follows the same rule for
			// pause.
			case 17:
				if (audioService != null && playlist != null) {
					boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameAs && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setNotifying(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				return true;

			case 16:
				if (audioService != null && playlist != null) {
					boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameAs && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setNotifying(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				return true;

			// For the service's current track this seeks to 0 and resets the cache size record for
			// the item key. For any other row, only the cache record is reset, and only if the
			// cache service is bound. The list is redrawn only when one of these happened.
			case 18:
				boolean updated = false;
				if (audioService != null && playlist != null) {
					boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameAs && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setNotifying(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemKey(id), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemKey(id), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Deletes the cached copy directly when the cache service is bound; otherwise it sends
			// a DELETE intent to AudioCacheService with the item's URI.
			case 19:
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							intent = new Intent("com.solvelor.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solvelor.music.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;

			// Downloads a cacheable, non-live track and plays it afterwards. A PLAY intent for
			// this position, playlist id and title, plus a PendingIntent that reloads the saved
			// playlist JSON, is wrapped in a PendingIntent and handed over with the download
			// request.
			case 11:
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. The system treats
						// PendingIntents with the same request code and intents that differ only
						// in extras as one, so two downloads would otherwise share a single play
						// request.
						int requestCode = IdGenerator.nextId();
						Playlist itemPlaylist = playlist;
						String itemTitle = item.title;
						Intent playIntent = new Intent("com.solvelor.music.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.solvelor.music.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
						if (itemPlaylist != null) {
							playIntent.putExtra("com.solvelor.music.extra.PLAYLIST_ID", itemPlaylist.id);
						}
						playIntent.putExtra("com.solvelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.solvelor.music.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.createLoadIntent(this, "Audioplayer_1582192190_0aeea4a1b7_playlist.json");
						playIntent.putExtra("com.solvelor.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// A null PendingIntent is reported with a toast, and no download is
						// started.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solvelor.music.extra.FROM_URI", item.uri);
								intent.putExtra("com.solvelor.music.extra.AUTOPLAY", true);
								intent.putExtra("com.solvelor.music.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			// Plain download with AUTOPLAY false, limited to cacheable tracks that are not live
			// streams.
			case 12:
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri);
						} else {
							intent = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solvelor.music.extra.FROM_URI", item.uri);
							intent.putExtra("com.solvelor.music.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it, this group does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					item = playlist.getItem(id);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;

			// Remembers the item and shows progress dialog 3. Its onPrepareDialog branch starts
			// the metadata fetch for trackInfoItem.
			case 6:
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null) {
						trackInfoItem = item;
						showDialog(3);
					}
				}
				return true;

			// Without write-settings access the user is asked first, and onActivityResult
			// continues to requestRingtonePermission with the same kind and position. Groups 2 and
			// 3 below do the same for notification and alarm sounds.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				return true;

			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				return true;

			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				return true;

			// Shares the formatted now-playing line for the chosen row. A missing playlist or item
			// is reported with a toast and nothing is sent.
			case 4:
				if (showShareOption) {
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null) {
							String sTitle = buildNowPlayingText(item);
							if (sTitle.length() == 0) {
								sTitle = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultAccentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;

			default:
				break;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1582192190_0aeea4a1b7_activity_title);
		// The controls bar starts as a stub and is replaced by music_controls. Passing -1 as the
		// inflated id lets the inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// These fields are looked up lazily, and updatePlayPauseButtons uses the same
		// null-check-then-find pattern, so either side may find the views first.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The accent colour is read only while it still holds the -1 placeholder.
		if (defaultAccentColor == -1) {
			defaultAccentColor = AppIdentity.getAccentColor(this);
		}
		boolean showingTrackInfoRestored = false;
		// Restores the dialog and playlist flags. A restored trackInfoItem means a metadata fetch
		// was interrupted, and it counts as showing track info when the load age is chosen below.
		if (savedInstanceState != null) {
			showingTrackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoRestored;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfoRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirstTrack = false;
		// If the playlist manager is already loading, this instance starts nothing and waits for
		// its broadcast.
		if (!Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582192190_0aeea4a1b7_track_types, R.array.Audioplayer_1582192190_0aeea4a1b7_track_files);
			if (playlistIsExpandable) {
				refreshAvailable = true;
				// Maximum age for the saved playlist: 86400000 ms, which is 24 hours, on a plain
				// start, and 0 when the track info dialog is showing or being restored.
				long maxAgeMillis = (!showingTrackInfo && !showingTrackInfoRestored) ? 86400000L : 0L;
				startPlaylistLoad(maxAgeMillis);
			} else {
				// A non-expandable playlist is built at once from the resource arrays, with the
				// persisted modes, and shown immediately; no manager service is involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Audioplayer_1582192190_0aeea4a1b7/playlist_6";
				Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audioplayer_1582192190_0aeea4a1b7_track_files, R.array.Audioplayer_1582192190_0aeea4a1b7_track_titles, R.array.Audioplayer_1582192190_0aeea4a1b7_track_descriptions, R.array.Audioplayer_1582192190_0aeea4a1b7_track_types);
				withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.ownerClassName = getClass().getName();
				playlist = withResources.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes expandability, and a recreated instance keeps its
			// restored flags. An expansion already underway requests the refresh spinner, which is
			// deferred until the menu exists.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582192190_0aeea4a1b7_track_types, R.array.Audioplayer_1582192190_0aeea4a1b7_track_files);
				refreshAvailable = playlistIsExpandable;
			}
			if (Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		// -1 tells applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Id 3 is an indeterminate progress dialog whose cancel aborts the metadata task. Id 2 is the
	 * track info sheet, inflated into trackInfoView so onPrepareDialog can refill the same view
	 * each time it is shown.
	 */
	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 3: {
				final ProgressDialog progressDialog;
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// removeDialog forces the next showDialog(3) to build a new dialog. It
						// only runs when a task was actually pending.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * For id 2, each optional section (artist, album, year, stream statistics, description) shows
	 * its heading, divider and text only if the text is non-empty; otherwise all three are GONE.
	 * For id 3, the metadata fetch starts here, on every showing of the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title shows the track_has_no_title string instead.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after layout has measured the new
								// description. trackInfoScrollY is 0 for a freshly opened sheet
								// and the saved offset after recreation.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				// Live streams fetch server metadata unless their URI equals lastBadHtml; in that
				// case the sheet opens at once with empty stream info. Other items read tags from
				// an asset or from a file.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasNewTrackInfo(item.uri)) {
							trackInfoItem = item;
							Audioplayer15821921900aeea4a1b7StreamInfoListener listener = new Audioplayer15821921900aeea4a1b7StreamInfoListener(this, item);
							StreamMetadataTask task = new StreamMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						trackInfoItem = item;
						Audioplayer15821921900aeea4a1b7TrackTagsListener listener = new Audioplayer15821921900aeea4a1b7TrackTagsListener(this, item);
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								String assetPath;
								String assetFolder;

								// An asset path is relative to the playlist folder when one is
								// set. For example, folder music and uri a.mp3 give music/a.mp3.
								assetPath = item.uri;
								assetFolder = playlist.folder;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetPath = assetFolder + "/" + assetPath;
								}

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audioplayer15821921900aeea4a1b7PlaylistTrackInfo(this, item));
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else if (uiHandler != null) {
					uiHandler.post(new Audioplayer15821921900aeea4a1b7TrackInfoError(this));
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * refreshMenuItem is kept only when refresh is available. A spinner requested before the menu
	 * existed is started now through startRefreshProgress.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenuItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Only share, refresh, goto_current_track, stop and repeat choices made with a playlist set
	 * ret, and every other path also reaches super. Shuffle choices change the mode but leave ret
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
			// With an active service track, the text comes from the service's now-playing text,
			// plus the URI when the item is a shareable link. Otherwise it comes from the
			// playlist's current item, and as a last resort from a line naming the app.
			case R.id.share: {
				String sTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String s;
					s = audioService.getNowPlayingText();
					if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
						sTitle = getString(R.string.listening_to, s);
					}
					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null && trackInfo.isShareableLink()) {
						if (sTitle.length() > 0) {
							sTitle += " ";
						}
						sTitle += trackInfo.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sTitle = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (sTitle.length() == 0) {
					sTitle = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultAccentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sTitle);
				startActivity(intent);
				ret = true;
				break;
			}

			// Saves the scroll position, then asks the playlist manager to rebuild the playlist.
			// The spinner stops on EXPANDED or ERROR_EXPANDING.
			case R.id.refresh: {
				saveListIndex();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				ret = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				ret = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// Repeat choices take effect only when a playlist exists, and only then report the
			// item as handled.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					ret = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					ret = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					ret = true;
				}
				break;
			}

			// Stop is sent only if a service is bound, but the item counts as handled either way.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				ret = true;
				break;
			}

			default:
				break;
		}

		return ret || super.onOptionsItemSelected(item);
	}

	/**
	 * Each time the menu opens, ticks the submenu entries that match the current persisted modes.
	 * Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem smItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (smItem != null) {
					smItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem smItem = subMenu.findItem(id);
				if (smItem != null) {
					smItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On return to the screen, an expandable playlist is re-expanded if the manager reports
	 * EXPANDED, or reloaded with a 24-hour maximum age if it reports SAVED. Other statuses leave
	 * it alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L;
				startPlaylistLoad(maxAgeMillis);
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

	/**
	 * Key names must match the ones onCreate reads. The scroll offset is stored only while the
	 * sheet shows; otherwise the key is omitted and onCreate reads it back as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, guarded by serviceBinding, and registers three local receivers
	 * that onStop unregisters. Each receiver is created only if the previous onStop cleared it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
			// the service if it is not already running.
			Intent intent = new Intent("com.solvelor.music.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter mStatusIntentFilter = new IntentFilter("com.solvelor.music.broadcast.STATE_CHANGED");
			mStatusIntentFilter.addAction("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mStatusIntentFilter.addAction("com.solvelor.music.broadcast.POSITION_CHANGED");
			mStatusIntentFilter.addAction("com.solvelor.music.broadcast.TRACK_CHANGED");
			mStatusIntentFilter.addAction("com.solvelor.music.broadcast.ERROR");
			mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, mStatusIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter mStatusIntentFilter = new IntentFilter("com.solvelor.music.SetRingtoneService.RINGTONE_SET");
			mStatusIntentFilter.addAction("com.solvelor.music.SetRingtoneService.ERROR");
			mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, mStatusIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter mStatusIntentFilter = new IntentFilter("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_LOADED");
			mStatusIntentFilter.addAction("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			mStatusIntentFilter.addAction("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_SAVED");
			mStatusIntentFilter.addAction("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			mStatusIntentFilter.addAction("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.ERROR");
			mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, mStatusIntentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels cache work, unbinds,
	 * and unregisters the receivers that onStart registered. It also drops the title and seek bar
	 * views, which setTrackTitle and updateSeekBar look up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopTimeBlink();
		if (playlistIsExpandable) {
			if (!Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play hands the activity's playlist to the service and starts at its current index, or at 0
	 * without a playlist. Previous and next go to the service when it holds this playlist;
	 * otherwise they only move the local index and redraw the list. Shuffle toggles; repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.solvelor.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the text colour is applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int newSwatchColor, int bodyTextColor) {
		if (newSwatchColor != -1) {
			swatchColor = newSwatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is decided by the shared navigationHelper, passed the key material.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1582192190_0aeea4a1b7_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// Name of the analytics event; callers compute it together with the analytics title.
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * With -1, the control colour comes from the toolbar theme's text colour if that theme
	 * attribute resolves; any other value is used directly. Inactive indicators get the theme's
	 * secondary text colour, defaulting to the control colour.
	 */
	private void applyThemeColors(int bodyTextColor) {
		if (bodyTextColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
				controlColor = bodyTextColor;
			}
		} else {
			controlColor = bodyTextColor;
		}

		// Defaults the inactive tint to the control tint before the theme's secondary colour is
		// tried.
		inactiveIndicatorColor = controlColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveIndicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId), controlColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(controlColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(controlColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(controlColor);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service holds a different playlist, so this screen mirrors
	 * only its own tracks.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.solvelor.music.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateStr = intent.getStringExtra("com.solvelor.music.extra.STATE");
				// The state extra must be the name of a PlaybackState constant; valueOf accepts
				// nothing else.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					default:
						break;

					// Playing restarts the progress chain through updateSeekBar and ends any
					// blink. Paused shows play and starts the blink.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					// Stopped zeroes progress and blanks the title, unless the title already shows
					// no_track.
					case Stopped:
						resetProgressView();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing shows the coming track's text and keeps the pause button up, with
					// progress at 0:00, while the track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				}
				// Redrawn after every state change so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solvelor.music.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.solvelor.music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.solvelor.music.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, a title other than no_track is
				// blanked instead of replaced with the new text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.solvelor.music.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.solvelor.music.broadcast.ERROR".equals(intentAction)) {
				String error = intent.getStringExtra("com.solvelor.music.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, reapply the persisted repeat and
	 * shuffle modes, and push it to the service when the service had no playlist or the same one.
	 * NOT_LOADED falls back to an expansion. An ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentType = intent.getAction();
			boolean updateServicePlaylist = false;
			if ("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentType)) {
				// Decided before playlist is replaced, so the comparison uses the list the service
				// may still be playing.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateServicePlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeIntoServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED branch re-saves. Expansion requests made by
					// startPlaylistExpand already carry SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentType)) {
				startPlaylistExpand();
			} else if ("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentType)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateServicePlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeIntoServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentType)) {
			} else if ("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.broadcast.ERROR".equals(intentType)) {
				// The status extra must be a PlaylistStatus name for valueOf.
				String statusStr = intent.getStringExtra("com.solvelor.music.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvelor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.solvelor.music.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * On a worker thread, walks the activity's playlist and reconciles the cache service's records
	 * with the files on disk and with what the service is playing. It stops early once cancelled,
	 * and returns whether any record changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1582192190_0aeea4a1b7 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// storageAvailable holds whether caching is enabled, and networkAvailable whether
				// auto-download is enabled.
				boolean storageAvailable = CacheOptions.isCachingEnabled();
				boolean networkAvailable = CacheOptions.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, rows are compared against
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
								// A record marked cached is unmarked if caching is off or its file
								// is gone. A DOWNLOADED record becomes cached if its file exists,
								// and is reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
										activity.audioCacheService.setItemInCache(source, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.audioCacheService.setItemInCache(source, true);
									} else {
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED records of cacheable, non-live items resume downloading
								// when auto-download is on. PLAYING or STREAMING marks on rows
								// that are not the service's current item become STOPPED.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. In any other state the
							// loop moves on without a change.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(source, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the on-disk reconciliation runs; playback states are
					// untouched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							if (activity.audioCacheService.containsItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setItemInCache(source, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.audioCacheService.setItemInCache(source, true);
									} else {
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The result is the Boolean from doInBackground. The redraw is skipped after cancellation
		 * or when the list view is gone.
		 */
		@Override
		protected final void onPostExecute(Object resultData) {
			Boolean result = (Boolean) resultData;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Formats Title (artist, album, year), leaving out missing parts and appending the URI for
	 * shareable links. For example, title Song, artist X and year Y with no album give Song (X,
	 * Y). Without a title, the URI alone is used. The result is always wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";

		if (item != null) {
			boolean hasArtist, hasAlbum, hasYear;
			String title;

			title = item.title;
			if (title != null && title.length() > 0) {
				String artist, album, year;

				artist = item.artist;
				album = item.album;
				year = item.year;

				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isShareableLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
			if (title != null && title.length() > 0) {
				s = title;
			}
		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * Before API 23 (M), write-settings access is granted at install time, so the check returns
	 * true. From M on it is special access that Settings.System.canWrite reports.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * False for a null URI or for the URI recorded as lastBadHtml.
	 */
	private boolean hasNewTrackInfo(String trackInfo) {
		return trackInfo != null && !trackInfo.equals(lastBadHtml);
	}

	/**
	 * Needs the bound cache service to map the name to a path; a null or empty name counts as
	 * missing.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, as on a Wi-Fi-only
	 * tablet, hides the ringtone option.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * First permission step. It remembers the kind and position, explains the need, and on OK
	 * opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50. Any
	 * other outcome clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingPermissionRequestCode = ringtoneType;
		pendingPermissionExtra = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent autoLaunchIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						autoLaunchIntent.setData(Uri.parse("package:com.solvelor.music"));
						startActivityForResult(autoLaunchIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequestCode = -1;
						pendingPermissionExtra = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequestCode = -1;
				pendingPermissionExtra = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Second permission step, for storage. Without the permission, either a rationale dialog comes
	 * before the system request or the request is made directly; the ringtone kind is the request
	 * code, so onRequestPermissionsResult knows which sound to set. With the permission, the
	 * service starts at once and the pending pair is cleared.
	 */
	private void requestRingtonePermission(int ringtoneType, int position) {
		pendingPermissionRequestCode = ringtoneType;
		pendingPermissionExtra = position;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audioplayer_1582192190_0aeea4a1b7.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequestCode = -1;
								pendingPermissionExtra = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionExtra = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
			}
		} else {
			int ringtoneKind;
			switch (ringtoneType) {
				case 1:
					ringtoneKind = RingtoneManager.TYPE_RINGTONE;
					startRingtoneService(position, ringtoneKind);
					break;

				case 2:
					ringtoneKind = RingtoneManager.TYPE_NOTIFICATION;
					startRingtoneService(position, ringtoneKind);
					break;

				case 3:
					ringtoneKind = RingtoneManager.TYPE_ALARM;
					startRingtoneService(position, ringtoneKind);
					break;

				default:
					break;
			}
			pendingPermissionRequestCode = -1;
			pendingPermissionExtra = -1;
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist or item, the
	 * item is a live stream, or a ringtone is asked for on a device without telephony. Otherwise
	 * it passes the item, the playlist folder and the kind to SetRingtoneService.
	 */
	private void startRingtoneService(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.solvelor.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws, so callers must pass one
	 * of the three types.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int strId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(strId);
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, set before the SAVE
	 * intent starts the service; the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.action.SAVE", null, this, Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.class);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192190_0aeea4a1b7_playlist.json");
		Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAgeMillis is passed through as an extra, and PlaylistManagerReceiver handles whatever the
	 * manager broadcasts back.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.action.LOAD", null, this, Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.class);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192190_0aeea4a1b7_playlist.json");
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built from the same asset path, the current modes and this
	 * class as owner. It then passes the resource array ids and asks for a save afterwards. The
	 * spinner runs until EXPANDED or an expansion error arrives.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192190_0aeea4a1b7.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Audioplayer_1582192190_0aeea4a1b7/playlist_6";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audioplayer_1582192190_0aeea4a1b7_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1582192190_0aeea4a1b7_track_files);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1582192190_0aeea4a1b7_track_titles);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582192190_0aeea4a1b7_track_descriptions);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1582192190_0aeea4a1b7_track_types);
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192190_0aeea4a1b7_playlist.json");
		intent.putExtra("com.solvelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Carries the playback position across a playlist swap. If the service's list does not match
	 * the activity's but is the same playlist as src, src's current index is set to the service's
	 * index, or failing that to the position of the service's current item, found by identity and
	 * then by URI. src then takes the service's player state and replaces the service playlist.
	 * When the lists are unrelated, the service keeps its own.
	 */
	private void mergeIntoServicePlaylist(Playlist src) {
		if (audioService != null && src != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(src)) {
						return;
					}
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if the item there is the one playing. For
					// example, a service index of 4 whose item now sits at 2 in src resolves to 2
					// through indexOf.
					if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							servicePlaylistIndex = src.indexOf(item);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = src.indexOfUri(item.uri);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}
					if (src.isValidIndex(servicePlaylistIndex)) {
						src.setCurrentIndex(servicePlaylistIndex);
					}
				}
				src.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(src);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position. With a bound service it consumes any pending auto-play; with none, the flags wait
	 * for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1582192190_0aeea4a1b7));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if (playlist != null && audioService != null) {
			boolean sameAs;
			if (autoPlayTrack >= 0) {
				sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist. A service paused on this same playlist is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirstTrack) {
				sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirstTrack = false;
		}
	}

	/**
	 * Sets the current index first, even if playback then cannot start. Only when the adapter
	 * returns an item and a service exists does it hand over the playlist and send PLAY for the
	 * position. Clearing trackTitleView makes updateSeekBar rewrite the title. When unbound, the
	 * same intent is used to bind, and seek bar setup waits for onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setNotifying(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solvelor.music.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Mode store under a fixed file name, separate from the per-activity getPreferences store that
	 * the list index uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.solvelor.music.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key gives OFF. The result is null only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeStr;
			repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return result;
	}

	/**
	 * Because the preference lookup defaults to OFF, the playlist, service and OFF fallbacks apply
	 * only when loadRepeatModePref returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeStr;
			shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		return result;
	}

	/**
	 * As with getRepeatMode, the persisted value wins, and the fallbacks apply only when the
	 * preference lookup returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the saved first fully visible row, or to 0 if none was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * -1 from findFirstCompletelyVisibleItemPosition, for example with an empty list, is stored as
	 * 0. It also records the playlist's player state and current index. commit writes
	 * synchronously before returning.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", position);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void resetProgressView() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 * False when there is no service or no playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean playing;
		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					playing = true;
				} else {
					playing = false;
				}
			} else {
				playing = false;
			}
		} else {
			playing = false;
		}
		return playing;
	}

	/**
	 * Re-finds the seek bar on every call. For this playlist it sets the maximum to the duration,
	 * shows position and total, restarts the progress chain while playing, and installs a listener
	 * that seeks only on user drags. Otherwise it disables and zeroes every control, shows
	 * no_track and redraws the list.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when it was never set or shows no_track, so
					// error text set by broadcasts stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String timeStr = "0:00";
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeStr = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeStr);
					int dur = audioService.getDuration();
					if (dur != -1) {
						timeStr = TimeFormatter.format(dur);
					} else {
						timeStr = "0:00";
					}
					setTotalTime(timeStr);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						// Programmatic setProgress calls arrive with fromUser false and are
						// ignored. A drag while another playlist plays only updates the label.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar sb) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so it can be saved and
	 * reapplied later.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Pause shows only when playing is true and the service holds this playlist; exactly one of
	 * the two buttons is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and persists the name
	 * under REPEAT_MODE. It toasts only non-empty confirmations; menu callers pass null for no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (confirmMsg != null && confirmMsg.length() > 0) {
			showToast(confirmMsg);
		}
	}

	/**
	 * OFF uses the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the control
	 * tint, and ALL_TRACKS the plain icon in the control tint. The colorPrimary filter set for
	 * ALL_TRACKS is replaced by the final setColorFilter below.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv;
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIndicatorColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reshuffles the local playlist on SHUFFLE, and the service's copy only if its order differs
	 * from the local one or there is no local list. It then persists the name under PLAYLIST_MODE
	 * and toasts any non-empty confirmation.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = playlist != null ? !servicePlaylist.sameShuffleOrder(playlist) : true;
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (confirmMsg != null && confirmMsg.length() > 0) {
			showToast(confirmMsg);
		}
	}

	/**
	 * BlinkController controls the timing. stopTimeBlink acts only once currentTimeView has been
	 * looked up, and always leaves the label visible.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void stopTimeBlink() {
		if (timeBlinker == null || currentTimeView == null) {
			return;
		}
		timeBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the control colour. SEQUENTIAL resets the
	 * icon and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIndicatorColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast is reused: setText and then show update it in place instead of queueing a new one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Called when a metadata lookup finishes. It clears the pending task and item at once, then on
	 * the UI thread closes the progress dialog, fills the fields, resets the scroll and opens the
	 * sheet.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					populateTrackInfo(item, shoutcast);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Without stream info, the title is the item title and the statistics section is empty. With
	 * it, the stream title follows the item title after a blank line (item X and stream title Y
	 * give X, a blank line, then Y), and the statistics are five lines: status, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are always blanked, so those
	 * sections stay hidden.
	 */
	private void populateTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
		if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			String titleFormat = "";
			if (shoutcast.getStreamTitle().length() > 0) {
				titleFormat += "%1$s";
				titleFormat += lineSeparator;
				titleFormat += lineSeparator;
				titleFormat += "%2$s";
				trackInfoTitle = String.format(titleFormat, item.title, shoutcast.getStreamTitle());
			} else {
				titleFormat += "%1$s";
				trackInfoTitle = String.format(titleFormat, item.title);
			}
			titleFormat = "";
			titleFormat += "%1$s";
			titleFormat += lineSeparator;
			titleFormat += "%2$s";
			titleFormat += lineSeparator;
			titleFormat += "%3$s";
			titleFormat += lineSeparator;
			titleFormat += "%4$s";
			titleFormat += lineSeparator;
			titleFormat += "%5$s";
			// Any serverStatus other than 0 counts as online.
			String shoutcastInfo = getString(shoutcast.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo = String.format(titleFormat, shoutcastInfo
					,
					getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners)
					, getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)
					, getString(R.string.metadata_max_listeners, shoutcast.maxListeners)
					, getString(R.string.metadata_bitrate, shoutcast.bitrate));
			trackInfoShoutcast = shoutcastInfo;
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * With no menu item yet, the request is remembered in refreshInProgress for
	 * onCreateOptionsMenu. Otherwise the item shows the refresh_progress view at once.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Restores the normal refresh icon and forgets any deferred spinner request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}
}
