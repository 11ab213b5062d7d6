/*
 * Shows one audio playlist as a scrollable list with playback controls, and drives playback
 * through AudioService using its binder and command intents. onCreate either builds a fixed
 * playlist from resource arrays or asks the playlist manager service to load an expandable one;
 * the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast then installs the manager's playlist, aligns
 * it with the service through syncPlaylist and redraws the list. AudioServiceReceiver and the
 * one-second progressUpdater keep the seek bar, times and title in step, but only while
 * isPlaylistActive says the service plays this activity's playlist. Shuffle and repeat modes
 * persist in a shared preferences file, and the ringtone, notification and alarm actions pass
 * through write-settings and storage permission steps that park the request in
 * pendingPermissionCode and pendingItemIndex. The service binding and the broadcast receivers are
 * set up in onStart and released in onStop.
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
 * Besides its own button clicks (onClick), the activity receives row clicks and per-row
 * context-menu callbacks from AudioListAdapter, so the list and the control bar share the same
 * playback paths such as playTrackAt.
 */
public class Audioplayer_1582192149_139f0e04bc extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Playlist file name sent to the playlist manager with the LOAD, EXPAND and SAVE intents, and
     * also used to build the reload intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_NAME = "Audioplayer_1582192149_139f0e04bc_playlist.json";

    // ------ Request codes

    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 1;
    /**
     * The REQUEST_CODE_PERMISSION_SET_* values are sent to the system as permission request codes,
     * parked in pendingPermissionCode while a dialog is open, and mapped back to a RingtoneManager
     * type in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSION_SET_ALARM = 3;

    /**
     * Request code returned after the user was sent to the system screen that grants
     * permission to write system settings.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    // ------ Dialog IDs

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GET_METADATA is an indeterminate progress dialog shown while onPrepareDialog runs a
     * metadata task; showTrackInfoDialog later removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GET_METADATA = 3;

    // ------ Context menu groups

    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * Each context menu item's group ID picks the action in onContextItemSelected, while its item
     * ID carries the playlist position it applies to. onCreateItemContextMenu adds items from the
     * track info, ringtone, notification, alarm and share groups.
     */
    private static final int GROUP_ID_SET_NOTIFICATION = 2;
    private static final int GROUP_ID_SET_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_NOTIFY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_SKIP = 18;
    private static final int GROUP_ID_DELETE_DOWNLOAD = 19;

    private static boolean AUTOPLAY_ON_STARTUP = true;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached using the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady when a swatch color arrives, and painted onto the music controls
     * bar so it matches the toolbar.
     */
    private int toolbarBackgroundColor;
    /**
     * The last-set status text.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; most paths
     * null-check it because a click or broadcast can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection alongside audioCacheService; while it is false,
     * cache actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its rows on each show and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the texts shown in the track info dialog. applyTrackInfo fills
     * them, onSaveInstanceState stores them, and onCreate restores them so the dialog can be
     * rebuilt after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Non-null means a fetch is pending; it is saved across
     * restarts and makes onCreate treat the info dialog as still in use.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null once results reach showTrackInfoDialog.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item's URI by isNewErrorHtml; when the two are equal, a live stream skips
     * the metadata fetch. It is volatile, so a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It
     * turns on the refresh action, saving in onStop and the reload in onRestart, and survives
     * restarts through saved state.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track plays once both the playlist and the service are ready; each
     * place that acts on it clears it afterwards.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu has run, and also null when no refresh action is offered;
     * startRefreshProgress and stopRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner later; it is kept across restarts through saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set only
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel; onCreate and
     * onSaveInstanceState use it to bring the dialog back after a restart.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi pendingRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not read yet; onCreate fills it from AppIdentity, and the share fallbacks pass it
     * to AppIdentity.getAppName.
     */
    int defaultAccentColor = -1;
    /**
     * -1 means no request is waiting. It is set together with pendingItemIndex before any
     * permission dialog, and both go back to -1 when the flow ends, is cancelled or is denied.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors replaces it in onCreate and again in
     * onToolbarSwatchReady. inactiveColor starts at the same value and is then derived from it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Stops a second bindService call in the gap between asking to bind and onServiceConnected;
     * onStop clears it together with serviceBound so the next onStart binds again.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu entries are added and whether a selected entry still
     * acts in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item, pinned as an action with its
     * icon, or removes it.
     */
    private boolean showShareItem = true;
    /**
     * Visibility applied at the next blinker tick; it flips after each tick, so the current time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread; the track info paths post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * The index of the track to play automatically, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Once connected, it takes the service from the binder, redraws the controls and then
     * reconciles playlists. If the service already holds the same playlist, that instance replaces
     * ours so both share one current index and state; if the service holds none or an empty one,
     * ours is handed over. Any pending auto-play starts only after this, because playTrackAt needs
     * the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            shouldResetProgress();
            // A paused service that plays our playlist makes the current time blink, the same way
            // the Paused broadcast does.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                restartBlinker();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Same playlist: adopt the service's instance and show it in the adapter, so
                    // the list marks the track the service is really on.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // switch to the service playlist if it's the same
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setNotifying(isNotifying());
                        isNotifying();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // tell the service our current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setNotifying(isNotifying());
                }
                isNotifying();

                // An explicit track from the launch intent wins over autoPlayFirst. The index
                // branch clears both values and the autoPlayFirst branch clears its flag, so a
                // rebind in a later onStart does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The shuffle and repeat indicators are redrawn last, after the service may have
            // supplied its playlist and modes.
            refreshControls(Audioplayer_1582192149_139f0e04bc.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Once connected, it selects the shared "audio_cache.dat" file as the current cache and then
     * merges in this activity's own cache file through loadAndMerge.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1582192149_139f0e04bc_cache.dat");
            isNotifying();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Any cache request still waiting is dropped along with the connection.
            pendingRequest = null;
            isNotifying();
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The null check lets ticks arrive before the time view has been looked up; each tick
            // applies blinkVisible and then flips it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once, then reposts itself after 1000 ms while the service is
     * playing; the chain ends simply by not reposting. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    // -1 from getCurrentPosition means no position. The seek bar still receives
                    // -1, which it clamps to its minimum, while the text shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next tick on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                shouldResetProgress();
            }
        }
    };

    /**
     * Creates and returns the 'Now Playing' text for the given item, based on playlist info only.
     *
     * @param audioItem The {@link AudioItem} the text refers to.
     * @return The 'Now Playing' text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String s = "";
        // The bracketed part lists only the non-empty fields, in album, artist, year order, joined
        // by ", ". For title "Song", no album, artist "Band" and year "1999", s becomes "Song
        // (Band, 1999)"; with no album, artist or year there are no brackets at all.
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            boolean hasAlbum = ((audioItem.album != null) && (audioItem.album.length() > 0)),
                hasArtist = ((audioItem.artist != null) && (audioItem.artist.length() > 0)),
                hasYear = ((audioItem.year != null) && (audioItem.year.length() > 0));
            s = audioItem.title;
            if (hasAlbum || hasArtist || hasYear) {
                s += " (";
                if (hasAlbum) {
                    s += audioItem.album;
                    if (hasArtist) {
                        s += ", " + audioItem.artist;
                    }
                    if (hasYear) {
                        s += ", " + audioItem.year;
                    }
                } else
                if (hasArtist) {
                    s += audioItem.artist;
                    if (hasYear) {
                        s += ", " + audioItem.year;
                    }
                } else
                if (hasYear) {
                    s += audioItem.year;
                }
                s += ")";
            }
            // A shareable link goes after a space, giving "Song (Band, 1999)" plus a space and the
            // URI.
            if (audioItem.isShareableLink()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += audioItem.uri;
            }
        } else
        if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            s = audioItem.uri;
        }
        // The text is always passed through the listening_to format, so an item with no title and
        // no URI still yields the format text with an empty argument.
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Asks for storage permission if needed, then sets the ringtone, notification or alarm sound.
     *
     * @param requestCode One of the {@code REQUEST_CODE_PERMISSION_SET_*} codes.
     * @param position    The position of the item within the playlist.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        // Both values are parked first because the dialog and the system permission prompt answer
        // later; onRequestPermissionsResult reads pendingItemIndex back.
        pendingPermissionCode = requestCode;
        pendingItemIndex = position;

        // Three outcomes: permission already held, so the set starts at once; a rationale is due,
        // so a confirm dialog comes before the system request; otherwise the system request is
        // made directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The parked code is reused as the request code, so the result
                                    // comes back with the same ringtone type.
                                    ActivityCompat.requestPermissions(Audioplayer_1582192149_139f0e04bc.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                    break;

                                // The negative button falls through to default, so any answer
                                // other than OK clears the parked request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // cancelled
                                default:
                                    pendingPermissionCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // cancelled
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // only ask for the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission held, the code maps to its RingtoneManager type. An unknown code
            // starts nothing, but the parked values are still cleared below.
            switch (requestCode) {
                case REQUEST_CODE_PERMISSION_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_PERMISSION_SET_NOTIFICATION:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_PERMISSION_SET_ALARM:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Loads the {@link #playlist playlist}.
     *
     * @param cacheExpirationMillis The maximum age of a cached playlist, in milliseconds. {@code 0} forces a refresh.
     */
    private void loadPlaylist(long cacheExpirationMillis) {
        // The manager's replies arrive through PlaylistManagerReceiver, registered in onStart; a
        // PLAYLIST_NOT_LOADED reply makes it call expandPlaylist.
        Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.action.LOAD", null, this, Audioplayer_1582192149_139f0e04bc_PlaylistManager.class);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpirationMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch first, so a later cancel of the progress dialog finds no task to
     * cancel. The UI work is posted to the handler: the progress dialog is removed, the dialog
     * fields are filled, the scroll offset is reset to the top and the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo streamMetadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_METADATA);
                    applyTrackInfo(Audioplayer_1582192149_139f0e04bc.this, audioItem, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real stream metadata (not null and not the shared empty instance), the title gains the
     * stream title and the status text lists online state, current and unique listeners, peak,
     * maximum and bitrate, one per line. Without it only the item title is kept and the status
     * text is empty. Artist, year and album are always emptied, so onPrepareDialog hides those
     * rows; the description comes from the item either way.
     */
    private static void applyTrackInfo(Audioplayer_1582192149_139f0e04bc activity, AudioItem audioItem, ShoutcastInfo streamMetadata) {
        String shoutcast;
        if ((streamMetadata != null) && (streamMetadata != ShoutcastInfo.empty())) {
            String nl = System.getProperty("line.separator");
            // For item title "Radio" and stream title "Live Show", the dialog title is "Radio",
            // two line separators, then "Live Show"; an empty stream title leaves just "Radio".
            activity.trackInfoTitle = (streamMetadata.getStreamTitle().length() > 0 ? audioItem.title + nl + nl + streamMetadata.getStreamTitle() : audioItem.title);
            // A serverStatus of 0 selects the offline text; any other value selects online.
            shoutcast =
                activity.getString(streamMetadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)  + nl +
                activity.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + nl +
                activity.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)                                       + nl +
                activity.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)                                         + nl +
                activity.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        } else {
            activity.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        activity.trackInfoShoutcast = shoutcast;
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoDescription = audioItem.description;
    }

    // ------ Shuffle-related

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other
        // mode reset the drawable and tint it inactive.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The mode is applied to the activity's playlist and to the service's playlist, which may be a
     * different object. The local playlist is reshuffled on every switch to SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = (audioService != null ? audioService.getPlaylist() : null);
        if (pl != null) {
            pl.shuffleMode = mode;
            // The service playlist is reshuffled only when there is no local playlist or its order
            // differs from the local one, so a playlist shared with the service is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null && !pl.sameShuffleOrder(playlist) || playlist == null)) {
                pl.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode name is stored under PLAYLIST_MODE for loadSavedShuffleMode; commit writes
        // synchronously before returning.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so only the indicator button shows a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    // ------ Repeat-related

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
            // drawable and differ only in tint.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Unlike shuffle, repeat is pushed through the service's setRepeatMode, then mirrored on the
     * local playlist and stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers a dismissal without either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Pause is visible only while playing and while the service plays this activity's playlist;
     * otherwise play is visible. When both views exist, exactly one of them shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean updatingPlaylist = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(updatingPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(updatingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    /**
     * Whether the given cached file path points to an existing file.
     */
    private static boolean isCachedFile(Audioplayer_1582192149_139f0e04bc activity, String path) {
        // True only when the cache service is connected, the path is non-empty and the file it
        // resolves to exists; CacheSyncTask uses it to correct stale cache flags.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNewErrorHtml(String html) {
        // Null never counts as new, so a live stream item with a null URI goes straight to the
        // info dialog without a fetch.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Both positions and durations go through this, so the current and total times share one
     * format.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Asks the user to allow this app to modify system settings.
     *
     * @param requestCode The request code to continue with once the permission is granted.
     * @param position    The position of the item inside the playlist.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // The request is parked the same way as in the storage step. On OK, the system
        // write-settings screen opens for this package, and onActivityResult resumes with
        // CODE_WRITE_SETTINGS_PERMISSION.
        pendingPermissionCode = requestCode;
        pendingItemIndex = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings screen directly on this app's
                            // entry.
                            permIntent.setData(Uri.parse("package:com.solvelor.music"));
                            startActivityForResult(permIntent, CODE_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // cancelled
                        default:
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // cancelled
                    pendingPermissionCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected
     * when the service plays a playlist with the same contents.
     */
    private static void syncPlaylist(Audioplayer_1582192149_139f0e04bc activity, Playlist savedPlaylist) {
        // Without a service or a saved playlist there is nothing to hand over.
        if (activity.audioService != null && savedPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // When the service's playlist does not match ours but is the same playlist as the
                // saved one, the saved copy's current index is aligned with what the service is
                // playing. A service playlist of another playlist entirely returns early and is
                // left untouched.
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(savedPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it points at the item the service
                    // reports as current. Otherwise that item is looked up in the saved playlist,
                    // first as an item and then by URI; for example, if the current item sits at
                    // index 5 of the saved playlist, position becomes 5.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), activity.audioService.getCurrentItem())) {
                        AudioItem audioItem = activity.audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = savedPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = savedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An unresolved position (-1) leaves the saved playlist's index as it was.
                    if (savedPlaylist.isValidIndex(position)) {
                        savedPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // the two already match and the index step is skipped.
                savedPlaylist.playerState = activity.audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or when the saved playlist matches or is
            // the same as the service's; the service then continues with the saved instance.
            activity.audioService.setPlaylist(savedPlaylist);
            activity.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is kept and its text replaced, so repeated calls update the message on screen
     * instead of queueing new toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean shouldResetProgress() {
        return false;
    }

    /**
     * -1 means no swatch color: the active color then comes from the toolbar theme's text color,
     * and stays unchanged if there is no toolbar theme. Inactive defaults to the active color and,
     * with a toolbar theme, becomes the secondary text color derived from it. Play, pause, prev,
     * next, the title and both times get the active color; shuffle and repeat start inactive until
     * their update methods tint them again.
     */
    private void applyThemeColors(int paletteSwatchColor) {
        if (paletteSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                paletteSwatchColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.activeColor = paletteSwatchColor;
            }
        } else {
            this.activeColor = paletteSwatchColor;
        }
        this.inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * for TYPE_RINGTONE a phone radio; each failure shows a long toast and stops. On success,
     * SetRingtoneService gets the item, the playlist folder and the type, and SetRingtoneReceiver
     * listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on a device without a phone
                    // radio; only the ringtone needs one.
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.solvelor.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean shouldAnnounceTrack() {
        return true;
    }

    /**
     * Selects the track at the given position and asks the audio service to play it.
     */
    private void playTrackAt(int position) {
        // The index is set on the playlist first, so the selection changes even when the adapter
        // or the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playing needs an adapter item at the position and a connected service; the service then
        // receives our playlist and the TRACK_INDEX extra.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setNotifying(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solvelor.music.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset, so
            // it writes the new now-playing text.
            trackTitleView = null;
            // If not bound yet, the same play intent is used to bind; onServiceConnected then
            // redraws, so the direct refresh is skipped.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isNotifying() {
        return false;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException. Every caller passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState and the
     * no_track comparisons elsewhere still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Expands the {@link #playlist playlist}.
     */
    private void expandPlaylist() {
        // A playlist is built with the asset path, the AUTOMATIC load mode, the current modes and
        // the owner class, and set as the manager's current playlist. The manager is then asked to
        // expand it from the four resource arrays and to save the result. The PLAYLIST_EXPANDED
        // broadcast installs it and stops the progress started below.
        Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1582192149_139f0e04bc_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.assetPath = "Audioplayer_1582192149_139f0e04bc/playlist_5";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audioplayer_1582192149_139f0e04bc_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1582192149_139f0e04bc_track_files);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1582192149_139f0e04bc_track_titles);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582192149_139f0e04bc_track_descriptions);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1582192149_139f0e04bc_track_types);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner appears at once if the refresh item exists; otherwise it waits for
        // onCreateOptionsMenu.
        startRefreshProgress();
    }

    /**
     * Refreshes the playlist user interface.
     */
    private void refreshPlaylistView() {
        // Nothing happens before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and later only given the new playlist, so the
        // list keeps one adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1582192149_139f0e04bc));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on a different
                // playlist, so a paused track of our own is never interrupted. autoPlayTrack is
                // cleared whether or not it played.
                if (audioService.isStopped() || audioService.isPaused() && !isLoadedPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending track index, play starts only if autoPlayFirst was requested;
                // that flag is cleared after the check.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isLoadedPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getModePreferences() {
        // A fixed file name rather than a per-activity one, so every screen using this name shares
        // the shuffle and repeat choices.
        return getSharedPreferences("com.solvelor.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the user-set or default repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode already falls back to OFF whenever the preferences exist, so the
        // playlist and service fallbacks are reached only if getSharedPreferences returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Gets the user-set or default shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored preference or its SEQUENTIAL default decides in practice; the
        // playlist and service fallbacks only apply without preferences.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Loads the saved repeat mode from SharedPreferences. Can return {@code null}.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Loads the saved shuffle mode from SharedPreferences. Can return {@code null}.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Restores the RecyclerView's scroll position.
     */
    private void restoreListScrollPosition() {
        // getPreferences uses a file named after this activity class, separate from
        // getModePreferences; 0, the list's top row, is the default.
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            int listIndex = savedState.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the RecyclerView's scroll position and the playlist state.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when the list is empty, so row 0 is
            // stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current index are stored only when a playlist exists;
                    // without one only the scroll row is written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again if onStop has cleared the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Whether the audio service is playing this activity's playlist.
     */
    private boolean isPlaylistActive() {
        // Gate used by the receivers, the seek handler and prev/next, so the screen only controls
        // and mirrors the service when the service plays the same playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings grant, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void restartBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // With the menu item present, the refresh_progress layout replaces the item's view;
        // otherwise startProgressWhenReady keeps the request for onCreateOptionsMenu.
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Also clears any request still waiting for the menu.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the play button, timing elements and track title.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up fresh on each call because onStop clears the field.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: enable seeking, size the bar to the duration, show both times and
            // start progressUpdater while playing. Inactive branch: disable the bar, zero the
            // times, show no_track, stop the blink and redraw the list.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when unset or showing no_track, so a text set by
                    // a broadcast, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTimeText;
                    int elapsedTime = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the bar goes to 0 and the text to
                    // 0:00.
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        currentTimeText = formatTime(elapsedTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? formatTime(totalTime) : "0:00");
                    // Starts progressUpdater's one-second chain while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each refresh installs a new listener. Only drags by the user seek, and only when
                // the service plays our playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // The list is redrawn so its rows reflect the inactive state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The manager saves the playlist it holds as current, so ours is handed over before the
        // SAVE intent starts.
        Intent intent = new Intent("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.action.SAVE", null, this, Audioplayer_1582192149_139f0e04bc_PlaylistManager.class);
        intent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audioplayer_1582192149_139f0e04bc_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static void refreshControls(Audioplayer_1582192149_139f0e04bc activity) {
        // Modes are read through getShuffleMode and getRepeatMode, so the stored preferences
        // decide what the indicators show.
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Shows the time again whatever phase the blinker stopped in; nothing happens while the time
     * view is unknown.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item ID is the playlist position, which onContextItemSelected reads back;
        // an invalid position adds nothing at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // title is used.
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as its flag, matching the check in
            // startSetRingtone.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_ID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582192149_139f0e04bc_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // "material" is the key passed to the shared navigationChecker.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is not used; canWriteSettings is asked again.
        // If granted, the parked request moves on to the storage permission step; if not, it is
        // dropped.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the service our playlist and starts at the playlist's current index, or
            // at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solvelor.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if (id == R.id.prev) {
                // While another playlist owns the service, prev and next only move our playlist's
                // selection and redraw the list; nothing plays.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.next) {
                // Next uses the MANUAL advance reason when the playlist is moved locally.
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; the current state comes from
                // getShuffleMode, so the stored preference decides it.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the playlist position set in onCreateItemContextMenu; -1 marks items
        // not made there, and they go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingItem is set before showDialog so that onPrepareDialog knows which
                        // item to fetch metadata for.
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_GET_METADATA);
                    }
                }
                break;

            case GROUP_ID_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Without write-settings permission, the settings step comes first and
                    // onActivityResult resumes into the storage step; the same pattern repeats for
                    // notification and alarm.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_CODE_PERMISSION_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, position);
                    }
                }
                break;

            case GROUP_ID_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_CODE_PERMISSION_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION, position);
                    }
                }
                break;

            case GROUP_ID_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_CODE_PERMISSION_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_ALARM, position);
                    }
                }
                break;

            case GROUP_ID_SHARE:
                if (shareMenuEnabled) {
                    Intent actionIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareMessage = buildNowPlayingText(audioItem);
                            // The app-name text is used if the built message is empty.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultAccentColor));
                            }
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                            actionIntent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                break;

            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // requestCode and the second nextId give the play and reload
                        // PendingIntents different request codes, so one does not replace the
                        // other.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String audioItemTitle = audioItem.title;

                        // The play intent carries what the service needs to start the track later:
                        // index, player type, playlist id, the manager's action prefix, the title
                        // if any, and a PendingIntent that reloads the playlist file.
                        Intent intent = new Intent("com.solvelor.music.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.solvelor.music.extra.TRACK_INDEX", position);
                        intent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.solvelor.music.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.solvelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1582192149_139f0e04bc_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            intent.putExtra("com.solvelor.music.extra.TITLE", audioItemTitle);
                        }

                        Intent loadIntent = Audioplayer_1582192149_139f0e04bc_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                        intent.putExtra("com.solvelor.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // The download receives this PendingIntent, through the bound cache
                        // service when connected or otherwise through a DOWNLOAD intent with
                        // AUTOPLAY set.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.solvelor.music.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.solvelor.music.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Without a connection the download goes as a DOWNLOAD intent with
                        // AUTOPLAY false; with one, it is a direct call.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.solvelor.music.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the connected cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_NOTIFY:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_ID_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // that the service plays.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setNotifying(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_ID_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setNotifying(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_ID_SKIP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the service's current track this seeks to 0 and zeroes the item's stored
                    // size; on other rows only the size is zeroed, which needs the cache service.
                    // The list redraws only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setNotifying(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_ID_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same fallback as downloading: a DELETE intent when not connected, a
                        // direct call otherwise.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.solvelor.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1582192149_139f0e04bc_activity_title);
        // The controls stub is inflated from music_controls; NO_ID keeps the inflated layout's own
        // root id instead of giving it the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Unlike the buttons, the list view is not null-checked; later code calls recyclerView
        // directly, so the layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = AppIdentity.getAccentColor(this);
        }

        // true if the track info dialog was showing or being prepared
        boolean showingInfo;
        // showingInfo is true if the info dialog was open or a metadata fetch was pending; either
        // makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once both the service and the playlist are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        // When the manager is already loading or expanding, for example after a rotation, no new
        // load starts and the pending broadcast delivers the playlist.
        if (!Audioplayer_1582192149_139f0e04bc_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582192149_139f0e04bc_track_types, R.array.Audioplayer_1582192149_139f0e04bc_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A cached playlist up to 86400000 ms (24 hours) old is normally accepted; while
                // track info is involved, 0 forces a fresh load.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // Load the static playlist from resources.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.assetPath = "Audioplayer_1582192149_139f0e04bc/playlist_5";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audioplayer_1582192149_139f0e04bc_track_files,
                        R.array.Audioplayer_1582192149_139f0e04bc_track_titles,
                        R.array.Audioplayer_1582192149_139f0e04bc_track_descriptions,
                        R.array.Audioplayer_1582192149_139f0e04bc_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh launch during a running load has no saved state, so expandability is
            // computed here; the refresh progress shows if the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582192149_139f0e04bc_track_types, R.array.Audioplayer_1582192149_139f0e04bc_track_files);
            }
            if (Audioplayer_1582192149_139f0e04bc_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the toolbar theme colors until onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // brought back after the next restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and forgets the item; removeDialog drops the
                        // dialog so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_METADATA);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When kept, share is pinned to the action bar with its own icon.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and any progress request made
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A still-running metadata task is cancelled so it cannot deliver to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so restoreListScrollPosition returns
                // to it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only with a playlist loaded; otherwise processed stays false
                // and the superclass gets the item.
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    processed = true;
                }
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text when it has a track,
                // skipping the no_track placeholder, and adds the item's link if shareable.
                // Otherwise the playlist's current item is used, and the app name is the last
                // fallback.
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultAccentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                processed = true;
                break;

            // The shuffle items leave processed false, so the call also reaches the superclass.
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and player state are saved on every pause, so they survive even if the
        // process is ended later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its field is non-empty; otherwise all three are hidden.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to track_has_no_title.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistHorizontalLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistHorizontalLineView != null) {
                        artistHorizontalLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistHorizontalLineView != null) {
                        artistHorizontalLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumHorizontalLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumHorizontalLineView != null) {
                        albumHorizontalLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumHorizontalLineView != null) {
                        albumHorizontalLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearHorizontalLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearHorizontalLineView != null) {
                        yearHorizontalLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearHorizontalLineView != null) {
                        yearHorizontalLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHorizontalLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHorizontalLineView != null) {
                        shoutcastHorizontalLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastHorizontalLineView != null) {
                        shoutcastHorizontalLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHorizontalLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHorizontalLineView != null) {
                        descriptionHorizontalLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the content height is
                        // known; it restores the offset saved before a restart, and it only runs
                        // when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionHorizontalLineView != null) {
                        descriptionHorizontalLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (dialogId == DIALOG_GET_METADATA) {
            // This picks the metadata source: live streams query stream info by URI unless the URI
            // equals lastBadHtml; assets open a file descriptor under the playlist folder;
            // anything else reads tags from the URI. Each started task is stored in pendingTask so
            // it can be cancelled.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        Audioplayer1582192149139f0e04bcStreamInfoListener metadataListener = new Audioplayer1582192149139f0e04bcStreamInfoListener(this, audioItem);
                        StreamMetadataTask task = new StreamMetadataTask(metadataListener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A URI already equal to lastBadHtml skips the fetch, and the dialog opens
                    // with empty stream metadata.
                    showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                Audioplayer1582192149139f0e04bcTrackTagsListener trackInfoListener = new Audioplayer1582192149139f0e04bcTrackTagsListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
                    pendingTask = task;
                    try {
                        String fileName = audioItem.uri;
                        String sourceDir = playlist.folder;
                        // For folder "tracks" and URI "a.mp3" the asset path is "tracks/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String assetPath = sourceDir != null && !"".equals(sourceDir) ? sourceDir + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and a posted
                        // runnable handles the item instead.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer1582192149139f0e04bcPlaylistTrackInfo(this, audioItem));
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(trackInfoListener);
                pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, and a posted runnable handles that
            // case.
            if (handler != null) {
                handler.post(new Audioplayer1582192149139f0e04bcTrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes; any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on));
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatMenuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SET_RINGTONE:
                // Counted as granted only if the first result is PERMISSION_GRANTED; an empty
                // array, which an interrupted request yields, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, an EXPANDED status expands it again and a SAVED
        // status reloads it with the 24-hour limit; other statuses do nothing.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus expansionState = Audioplayer_1582192149_139f0e04bc_PlaylistManager.getStatus(this);
            if (expansionState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (expansionState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The flag is set here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved so that onCreate can tell a metadata fetch was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent; BIND_AUTO_CREATE creates the service if needed, and the
        // result arrives in audioServiceConnection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.solvelor.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null; onStop unregisters it and sets it to null, so
        // each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvelor.music.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvelor.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solvelor.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever service state is known now; onServiceConnected redraws
        // them once binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTimeBlink();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Audioplayer_1582192149_139f0e04bc_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens only when bound, and both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background swatch; the controls bar keeps its color, but the text color is
        // still applied.
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ------ BroadcastReceivers

    /**
     * Handles messages sent from {@link SetRingtoneService} to the activity.
     */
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
     * Handles messages sent from the playlist manager to the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isServicePlaylist is worked out against the old playlist, before it is replaced; it
            // is also true when the service has no playlist.
            if ("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // remember repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist manPl = Audioplayer_1582192149_139f0e04bc_PlaylistManager.getCurrentPlaylist();
                if (manPl != null) {
                    // and now restore the repeat and shuffle modes
                    playlist = manPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: syncPlaylist aligns the new playlist with the service before
                    // the list redraws, and the loaded playlist is then saved back.
                    syncPlaylist(Audioplayer_1582192149_139f0e04bc.this, playlist);
                    refreshPlaylistView();
                    refreshControls(Audioplayer_1582192149_139f0e04bc.this);
                    savePlaylist();

                    // If the service played the old instance, or had none, it now gets the new
                    // one.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshOnPlay();
                    refreshPlaybackUi();
                    shouldResetProgress();
                    // A paused service on our playlist starts the time blinking again, as in
                    // onServiceConnected.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        restartBlinker();
                    }
                    isNotifying();
                }
                return;
            }
            if ("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing stored to load, the playlist is built by expansion instead.
                expandPlaylist();
                return;
            }
            if ("com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for a load, without saving it here, since the expand request
                // already asked the manager to save; the refresh progress then stops.
                boolean isServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // remember repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist manPl = Audioplayer_1582192149_139f0e04bc_PlaylistManager.getCurrentPlaylist();
                if (manPl != null) {
                    // and now restore the repeat and shuffle modes
                    playlist = manPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Audioplayer_1582192149_139f0e04bc.this, playlist);
                    refreshPlaylistView();
                    refreshControls(Audioplayer_1582192149_139f0e04bc.this);

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isNotifying();
                }
                stopRefreshProgress();
                return;
            }
            // Only the ERROR action reaches this block. valueOf throws on an unknown status name,
            // ERROR_EXPANDING stops the refresh spinner, and other statuses change nothing.
            if (!"com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solvelor.music.Audioplayer_1582192149_139f0e04bc.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeName = intent.getStringExtra("com.solvelor.music.PlaylistManager.extra.STATUS");
                if (statusCodeName != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeName);
                    switch (statusCode) {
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

    /**
     * Handles messages sent from {@link AudioCacheService} to the activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isNotifying();
        }
    }

    /**
     * Handles messages sent from {@link AudioService} to the activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                // we aren't the current playlist, so don't show player updates
                return;
            }

            // The STATE extra names an AudioService.PlaybackState constant; a missing or unknown
            // name makes valueOf throw.
            if ("com.solvelor.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.solvelor.music.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title, shows the pause button and resets the time to
                    // 0:00 before playback begins.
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped blanks a real title but leaves the no_track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole player, which also restarts the progress updater.
                    case Playing:
                        shouldRefreshOnPlay();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        restartBlinker();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so its rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED moves the bar and time text at once, without waiting for the next
            // progressUpdater tick.
            if ("com.solvelor.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solvelor.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                shouldResetProgress();
                return;
            }
            if ("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldAnnounceTrack();
                String nowPlayingText = intent.getStringExtra("com.solvelor.music.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped, new
                // text that would replace a real title is blanked instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only the ERROR action reaches this block, and a non-null message replaces the title.
            // TRACK_CHANGED is registered in onStart but changes nothing here.
            if (!"com.solvelor.music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solvelor.music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solvelor.music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // ------ Cache-related

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and both
         * services through it.
         */
        Audioplayer_1582192149_139f0e04bc activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // isCachingEnabled decides whether a cached file may keep its cached flag;
                // isAutoDownloadEnabled decides whether QUEUED rows start downloading.
                boolean allowMobileDataStreaming = CacheOptions.isCachingEnabled();
                boolean allowMobileDataDownloading = CacheOptions.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist owns the service, AudioItem.empty() is used as the
                    // now-playing item, so no row counts as current.
                    AudioItem nowPlayingItem = (isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                // A row flagged cached loses the flag if caching is off or its
                                // file is missing. A DOWNLOADED row gains the flag when caching is
                                // on and the file exists, and otherwise drops to NONE.
                                if (cacheItem.cached) {
                                    if (!allowMobileDataStreaming || !isCachedFile(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setItemInCache(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowMobileDataStreaming && isCachedFile(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setItemInCache(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED rows start downloading when allowed and cacheable; a
                                // PLAYING or STREAMING row that is not the service's current track
                                // becomes STOPPED.
                                if (allowMobileDataDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is then marked STREAMING or PLAYING
                            // while playing, and PAUSED while paused; other states leave it as it
                            // is.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(fileName, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cache flags are corrected; play states
                    // are left alone.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (activity.audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.cached) {
                                    if (!allowMobileDataStreaming || !isCachedFile(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setItemInCache(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowMobileDataStreaming && isCachedFile(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setItemInCache(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The boolean is boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread; the list redraws only when something changed
            // and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
