/*
 * Shows a playlist of audio tracks in a list with play, pause, skip, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService rather than playing audio itself.
 * onCreate wires the controls and then either builds the playlist straight from string-array
 * resources or asks the playlist manager service to load the autosaved copy or expand the list;
 * that result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds the audio
 * service and registers three broadcast receivers, and the binding callback reconciles the
 * activity's playlist with the one the service holds before running any pending autoplay; onStop
 * saves, unbinds and unregisters in turn. Shuffle and repeat modes live in a named
 * SharedPreferences file and are mirrored into both the local and the service playlist, while
 * per-row context menu actions set sounds, share, drive the audio cache or open a track info
 * dialog filled by background metadata tasks.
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
 * Lists the tracks of a playlist and controls their playback through {@link AudioService}.
 */
public class Audioplayer_1582192022_8147a5fc38 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * File name shared by every load, save and expand request sent to the playlist manager, and by
     * the reload intent packed into a download-and-play request, so all of them read and write the
     * same autosaved playlist.
     */
    private static final String PLAYLIST_AUTOSAVE_FILENAME = "Audioplayer_1582192022_8147a5fc38_playlist.json";
    /**
     * Asset path handed to the playlist builder both when the list is expanded and when it is
     * built directly from resources in onCreate.
     */
    private static final String PLAYLIST_PREFIX = "Audioplayer_1582192022_8147a5fc38/playlist_2";

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Used with showDialog and removeDialog; preparing this dialog is what starts the metadata
     * lookup, and the lookup's result replaces it with TRACK_INFO_DIALOG.
     */
    private static final int PROGRESS_DIALOG = 3;

    // Request code used when asking for the write settings permission
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Instance state keys
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Holds trackInfoItem as a parcelable; finding it on restore means a metadata lookup was still
     * running, which onCreate treats like an open info dialog.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Holds lastBadHtml so hasNewHtml keeps comparing against the same value after the activity is
     * recreated.
     */
    private static final String HAS_NEW_HTML_KEY = "LastBad7Html";

    /**
     * These six keys carry the text last shown in the track info dialog; they are written in
     * onSaveInstanceState and read back in onCreate so onPrepareDialog can redraw the dialog after
     * a configuration change.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Written only when the info dialog is showing and its scroll view is found; onCreate reads it
     * with a default of 0.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Carries progressStartPending, so a refresh animation requested before the options menu
     * existed is still started once the new menu is built.
     */
    private static final String START_PROGRESS_WHEN_MENU_READY_KEY = "StartProgressWhenActionReady";
    /**
     * Carries needRefreshAction, which decides whether onCreateOptionsMenu keeps or removes the
     * refresh item.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * Carries playlistExpandable; onCreate recomputes it unless the playlist manager is busy and
     * state is being restored.
     */
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Carries currentTrackTitle so the title line survives recreation before the service
     * reconnects.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    // The autosaved playlist file needs to be reloaded if it is
    // older than the indicated age in milliseconds (1 day).
    private static final long PLAYLIST_AUTOLOAD_INTERVAL_MILLISECS = 86400000L;

    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not fetched yet; onCreate fills it from AppIdentity, and the share fallback text
     * passes it when asking for the app name.
     */
    int defaultAccentColor = -1;

    // Pending ringtone request: request code (1, 2 or 3) and the playlist index of the item.
    private int pendingRequestCode = -1;
    /**
     * Request code and item index are stored together before any permission prompt, so the later
     * results in onActivityResult and onRequestPermissionsResult can finish the request; both
     * return to -1 once it is done or abandoned, and onActivityResult resumes only when neither is
     * -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set only by onToolbarSwatchReady when it gets a real color, then used as the music controls
     * background.
     */
    private int toolbarColor;

    // Transient toast
    private Toast toast = null;

    // Colors applied to the player controls and the shuffle/repeat indicators.
    private int activeColor = 0xDFFFFFFF;
    /**
     * Starts equal to activeColor; applyThemeColors derives it from the toolbar theme's secondary
     * text color, and the shuffle and repeat indicators use it for their off state.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Interface to AudioService object. This is null until the service is bound.
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or the unbind in onStop;
     * playTrackAt checks it to decide whether it must bind itself.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart does not call bindService again while a
     * connection is still on its way; onStop clears it after unbinding.
     */
    private boolean serviceBindRequested = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Tracks the cache service connection in the same way serviceBound tracks the playback
     * connection.
     */
    private boolean cacheBound;

    /**
     * Each flag gates one context menu entry both when the menu is built and when a choice is
     * handled; shareOptionEnabled gates the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Toggled by each blink tick, so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int lastRotation = -1;

    // Index of track to be autoplayed, taken from the incoming intent.
    private int autoPlayIndex = -1;

    /**
     * Assigned in onCreate before any handler can use it; the adapter is attached later by
     * refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist, null until it is built from resources or arrives from the
     * playlist manager; onServiceConnected can swap it for the service's instance when both
     * describe the same list, after which both sides share one object.
     */
    private Playlist playlist;

    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 unless
     * something else is playing; onCreate clears it and each of those paths clears it once it has
     * acted.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * True from the moment the info dialog is shown until OK or cancel; it is kept across
     * recreation and, like a pending lookup, makes onCreate load the saved playlist with an age
     * limit of 0.
     */
    boolean showingTrackInfo;
    /**
     * Decided by Playlist.isExpandable from the track types and files arrays; when true the
     * playlist goes through the manager's load, expand and save cycle, otherwise it is built once
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set whenever the playlist is expandable; only then does the options menu keep its refresh
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation that could not start because refreshMenuItem did not exist yet.
     */
    private boolean progressStartPending;

    /**
     * Null before the options menu is created and whenever the refresh item was removed from it.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are found lazily by the setters; onStop nulls the seek bar and title view so
     * they are looked up again against the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when no view was found; handlers compare it with
     * the no_track string to tell the placeholder from a real title.
     */
    private String currentTrackTitle;

    /**
     * Found lazily; after updatePlayPauseButtons one of the two is visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Progress uses the same units as the service's position and duration, so values pass between
     * them without conversion.
     */
    private SeekBar seekBar;

    /**
     * Created and registered with the local broadcast manager in onStart, unregistered and nulled
     * in onStop; the null checks stop a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null until cacheConnection connects; several cache actions fall back to sending an intent to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheBinding;

    /**
     * In-process broadcast channel used for all three receivers.
     */
    private LocalBroadcastManager localBroadcast;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Text and scroll offset of the track info dialog, filled by setTrackInfo or restored from
     * saved state and rendered by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a lookup is pending, which is saved
     * across recreation and cleared once results are shown or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on one thread is seen by readers on another; hasNewHtml
     * compares item URIs against it.
     */
    volatile String lastBadHtml;

    /**
     * Connection to the playback service; connecting adopts or publishes the playlist, refreshes
     * the controls and then runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow allow for
            // that reference yielding no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update playback UI state.
            updatePlaybackUi();

            // Blink the current time if we are paused.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The connection can arrive while the service is already paused on this playlist,
                // so blinking starts here rather than waiting for a state broadcast.
                restartBlinker();
            }

            // Reconciles the two playlists: a non-empty service list that isSamePlaylist to ours
            // replaces the local object so index and order are shared, an empty or missing service
            // list receives ours, and an unrelated non-empty service list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The service's start position is reset and notifying turned off before
                        // any play request is sent.
                        audioService.startPosition = 0;
                        audioService.setNotifying(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // There is no playlist in the service yet.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setNotifying(false);
                }

                // An autoplay index from the launching intent wins over refreshPending; both are
                // cleared so the start happens only once.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Runs even when nothing was reconciled, since the indicators read the saved modes
            // first and do not need the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; it keeps audioCacheService and cacheBound in step with the
     * binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The current cache is selected first, and this activity's own cache file is merged in
            // afterwards.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1582192022_8147a5fc38_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The pending binding request is dropped together with the lost connection.
            cacheBound = false;
            pendingCacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick flips the current time between visible and invisible; restartBlinker starts
        // the controller and stopTimeBlink stops it and forces the text visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop and has to be restarted by updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the time text then falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, any non-empty album, artist and year
     * follow in parentheses, separated by commas, and a shareable link appends the URI after a
     * space; with no title only the URI is used. For example title "Blue", no album, artist "Kay"
     * and year "2001" give "Blue (Kay, 2001)". The inner text is always passed through the
     * listening_to format string, even when it stays empty.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningTo = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Album leads when present and the others follow it; without an album the artist
                // leads and only the year can follow.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo += " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }

                // The link is added only on the titled path, after the parenthesised details.
                if (item.isShareableLink()) {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";
                    listeningTo += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Sets the item as a sound once the external storage write permission is available,
     * asking for the permission first if needed.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param itemIndex   The playlist index of the item.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // The request is stored before any check, so the rationale dialog, the system prompt and
        // their callbacks all read the same pending values.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Without storage write permission either a rationale dialog or the system prompt is shown
        // and this call ends; the sound is then set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees the confirm dialog
            // first and the system prompt follows only a positive answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code (1, 2 or 3) doubles as the
                                        // permission request code, which is how
                                        // onRequestPermissionsResult knows which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1582192022_8147a5fc38.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        return;

                                    // Negative, any other button and cancelling all abandon the
                                    // request by clearing both pending values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Abandon the request.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // The request code equals the sound kind; onRequestPermissionsResult clears the
            // pending values whatever the outcome.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Maps the request kind to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm;
        // any other value does nothing.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared only on this direct path; the prompt paths leave the values in place for their
        // callbacks.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Loads the playlist saved to the autosave file.
     *
     * @param maxAgeMillis The maximum age of a saved playlist that may be loaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The request goes to the playlist manager service; its answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
        // PlaylistManagerReceiver expand the playlist instead.
        Intent loadIntent = new Intent("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1582192022_8147a5fc38_PlaylistManager.class);
        // Same autosave file that savePlaylist writes.
        loadIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", PLAYLIST_AUTOSAVE_FILENAME);
        loadIntent.putExtra("com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Can be called from any thread because all dialog work is posted to the handler; the task and
     * item are cleared first so onSaveInstanceState stops recording a pending lookup.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Inside the posted runnable the progress dialog is removed before the info dialog is
            // shown, and the scroll offset restarts at 0 for a freshly fetched item.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream; stream info is used only when it is non-null and not
     * the very instance empty() returns, since that comparison is by identity.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String divider = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after two line separators, so
            // title "Radio One" with stream title "Song" shows "Radio One", a blank line, then
            // "Song".
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + divider + divider + info.getStreamTitle() : item.title;
            // Five lines: online when serverStatus is non-zero and offline when it is 0, then
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // formatted through its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(divider)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(divider)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(divider)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(divider)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // Other metadata is not available for streams
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so onPrepareDialog hides their sections; only the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL redraws the shuffle icon in the inactive color, SHUFFLE keeps the current
     * drawable and tints it active, and any other mode is drawn inactive and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    break;

                // No drawable change here, so the SHUFFLE state shows whichever icon an earlier
                // call or the layout set.
                case SHUFFLE:
                    indicatorColor = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode to the indicated value. The new setting is saved, the audio
     * service playlist is updated if possible and the shuffle image is updated.
     * If the toast text is not null or zero length, it is shown to the user.
     *
     * @param newShuffleMode The new shuffle mode.
     * @param toastText      The toast text to display, or null (or zero length) if no toast should be shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        // The local list is updated and shuffled first, so the service list can then be compared
        // with its new order.
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            // The service list is reshuffled only when there is no local list or sameShuffleOrder
            // reports a different order, so a service list that already matches is not shuffled
            // again.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.sameShuffleOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffleMode);

        // Persisted by enum name under PLAYLIST_MODE, which loadSavedShuffleMode reads back with
        // valueOf; commit writes synchronously.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven calls pass null, so only the on-screen toggle shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS the
     * repeat icon active; any other mode is drawn inactive and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int indicatorColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = activeColor;
                    break;

                // The tint chosen in each case is applied once after the switch, so ALL_TRACKS
                // ends up in activeColor.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorColor = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode to the indicated value. The new setting is saved, the audio
     * service is updated with the new mode if possible and the repeat image is updated.
     * If the toast text is not null or zero length, it is shown to the user.
     *
     * @param newRepeatMode The new repeat mode.
     * @param toastText     The toast text to display, or null (or zero length) if no toast should be shown.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        // Service, local playlist, indicator and preference are updated in that order; a missing
        // service or playlist skips only its own step.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        // Stored by enum name under REPEAT_MODE for loadSavedRepeatMode.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows a message confirmation dialog.
     *
     * @param dialogMessage The text to display.
     */
    private void showConfirmDialog(String dialogMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by its which argument;
        // the cancel listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the Pause button while the current playlist is playing, the Play button otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while the service plays this activity's playlist, so when another
        // playlist is playing this screen still offers Play; the two buttons are always set to
        // opposite visibility.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tells whether the named file exists in the audio cache.
     */
    private boolean isCachedFile(String filename) {
        // Resolves the name through the cache service's file path and checks that the file exists;
        // false when the service is not connected or the name is null or empty.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Checks whether or not the document is a different one than the one
     * known not to contain track metadata.
     *
     * @param html The current HTML document URI.
     * @return true if html is non-null and differs from the last bad document.
     */
    private boolean hasNewHtml(String html) {
        // With lastBadHtml still null, any non-null URI counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow the app to write system settings.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param itemIndex   The playlist index of the item.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // The request is stored before the dialog is shown, because the answer arrives later in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user can allow this package to
                                // change system settings; onActivityResult handles
                                // WRITE_SETTINGS_REQUEST when the user comes back.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.solvelor.music"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                return;

                            // Negative, any other button and cancelling all drop the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Abandon the request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's
     * current track selected when the service plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist; a service with no list
        // receives the new one directly, otherwise the current track is carried across as below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons each time a service playlist is present.
                Playlist.initialize();
                // When the service list matches the playlist field, no index mapping is done;
                // callers assign the new list to that field first, so this compares the service
                // list with the new list.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that is a different playlist from the new one stays in place
                    // and the new list is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // with indexOf and then by URI, and -1 is used when nothing is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // startPosition is reset each time a list is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace the text on screen instead of
     * queueing; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the control colors, taking them from the toolbar theme if no color is given.
     *
     * @param color The color for the controls, or -1 to use the theme.
     */
    private void applyThemeColors(int color) {
        // With -1 the active color comes from the toolbar theme's text color when that theme
        // attribute is set and otherwise stays as it was; any other value is used as given.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        // Inactive starts equal to active and becomes the theme's secondary text color, derived
        // from the active color, when a toolbar theme exists.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), this.activeColor);
        }

        // Playback buttons, title and times take the active color; shuffle and repeat start
        // inactive until updateShuffleIndicator and updateRepeatIndicator repaint them for the
        // current modes.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for the item at the given index.
     *
     * @param itemIndex The playlist index of the item.
     * @param soundType 1 for ringtone, 2 for notification sound, 4 for alarm sound.
     */
    private void setAsSound(int itemIndex, int soundType) {
        // Checks run in a fixed order, each ending in a long toast when it fails: storage mounted,
        // playlist present, index valid with a non-null item, item not a live stream, and for
        // ringtones a phone-capable device.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony, so devices without it are refused; notification
                    // and alarm sounds are still allowed there.
                    if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work, given the item, the playlist folder and
                    // the RingtoneManager type; its outcome comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solvelor.music.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total time view on first use and skips silently when the layout has none.
     */
    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The local index is set first, so even without a connected service the selection moves and a
     * later Play starts from it.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this position and a service
        // reference exists.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            // Send new playlist and track index
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setNotifying(false);
            // The play request carries the track index and is sent after the current playlist has
            // been handed to the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solvelor.music.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind and the controls are refreshed
            // from onServiceConnected; serviceBindRequested stops onStart from binding again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Looks up the current time view on first use and skips silently when the layout has none.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Provides a name for analytics events from this activity.
     */
    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Alarm is tested first; ringtone and notification are mapped in the switch and any other type
     * throws IllegalArgumentException, so callers must pass one of these three RingtoneManager
     * types.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    private void setTrackTitle(final String trackTitle) {
        // Recorded before the view lookup, so the value is kept for later comparisons and saved
        // state even when the view is missing.
        currentTrackTitle = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts playlist expansion using the playlist options from the activity.
     */
    private void startPlaylistExpand() {
        // Expansion runs in the playlist manager service, started with the application context.
        // The template playlist travels through the manager's static shared slot rather than the
        // intent, while the intent carries the ids of the four track arrays and the autosave file
        // name. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the receiver
        // stops the refresh animation on either.
        Intent expandIntent = new Intent("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1582192022_8147a5fc38_PlaylistManager.class);
        // The template gets the asset prefix, automatic loading, the current shuffle and repeat
        // modes and this class's name as owner.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = PLAYLIST_PREFIX;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1582192022_8147a5fc38_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1582192022_8147a5fc38_track_files);
        expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1582192022_8147a5fc38_track_titles);
        expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1582192022_8147a5fc38_track_descriptions);
        expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1582192022_8147a5fc38_track_types);
        // With SAVE_AFTER_EXPANDING the manager writes the expanded list to the autosave file
        // itself, so the PLAYLIST_EXPANDED handler does not save again.
        expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", PLAYLIST_AUTOSAVE_FILENAME);

        // Save the playlist at the end of the expansion process.
        expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Started after the request, so the spinner stays until the result broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Gives the list adapter the current playlist and starts a pending autoplay.
     */
    private void refreshPlaylistView() {
        // Nothing happens before onCreate has set up the list.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context, item click listener
        // and context menu listener; later calls only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1582192022_8147a5fc38));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved by saveListPosition is reapplied after each refresh.
        restoreListPosition();

        // Autoplay and refresh act only once both the playlist and the service exist; otherwise
        // the pending values stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist; a service that is playing, or paused on this
                // list, is not interrupted, and the autoplay index is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending refresh nothing more is done and refreshPending is left as it
                // is.
                if (!refreshPending) {
                    return;
                }
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Returns the SharedPreferences instance that holds the shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences() {
        // A fixed file name, unlike getPreferences which is keyed to the activity class, so the
        // stored modes do not depend on which class reads them.
        return getSharedPreferences("com.solvelor.music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode from the saved preferences, or else from the playlist,
     * or else from the audio service, or else OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved lookup defaults to OFF when nothing is stored, so the playlist, service and
        // OFF fallbacks apply only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    /**
     * Gets the shuffle mode from the saved preferences, or else from the playlist,
     * or else from the audio service, or else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored value defaults to SEQUENTIAL, so the other sources are
        // reached only when the preferences object is null.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // RepeatMode constant.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Restores the saved recycler view position.
     */
    private void restoreListPosition() {
        // Reads the per-activity preferences that saveListPosition writes; the index defaults to 0
        // on a first run.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the recycler view position and the playlist state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, returned when no row is fully visible or
            // the list is empty, is saved as 0 so restoreListPosition always gets a valid start.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's player state name and current index are saved alongside the
                    // scroll position when a playlist exists.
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
     * Finds the seek bar again if onStop cleared it, then sets it and the current time back to
     * zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Determines whether or not the current playlist is the audio service playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing; otherwise isSamePlaylist decides.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 the user must grant write-settings access and Settings.System.canWrite
        // reports it; earlier versions need no grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices
        // without telephony, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the blink controller, whose ticks then toggle the current time.
     */
    private void restartBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED, so storage mounted read-only counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh animation if possible. If not, sets the flag that starts
     * it once the menu is ready.
     */
    private void startRefreshAnimation() {
        // Shows the progress layout in the refresh item when it exists; otherwise
        // progressStartPending is set so onCreateOptionsMenu starts it, and the flag is saved
        // across recreation.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressStartPending = pending;
    }

    /**
     * Also clears the pending flag, so an animation that never started will not start when the
     * menu appears.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    /**
     * Updates the seek bar, times, title and buttons to the audio service state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call; if the layout has none, nothing is
        // updated at all.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live values are shown only while the service plays this activity's playlist; any
            // other case falls through to the reset branch below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached, no
                    // title is set or the title is the no_track placeholder, so other text already
                    // shown is kept.
                    if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playPosition = audioService.getCurrentPosition();
                    String currentTime;
                    // -1 from the service means no position and shows as 0 and 0:00; the total
                    // time is treated the same way.
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        currentTime = TimeFormatter.format(playPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Starts the once-a-second progressUpdater loop, which stops itself when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; changes made by code are ignored, and
                // user moves seek the service only while this playlist is still the one playing,
                // though the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Seek to the new position by delegating the job to the audio service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Reached only with a service present, since isPlayingCurrentPlaylist checked it
                // above.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reset state: disabled seek bar, Play shown, both times 0:00, the no_track title,
            // blinking stopped and the list redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the current playlist to the autosave file.
     */
    private void savePlaylist() {
        // The playlist is passed through the manager's static shared slot, not the intent; the
        // PLAYLIST_SAVED broadcast that follows needs no handling here.
        Intent saveIntent = new Intent("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1582192022_8147a5fc38_PlaylistManager.class);
        saveIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", PLAYLIST_AUTOSAVE_FILENAME);
        Audioplayer_1582192022_8147a5fc38_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Both indicators follow getShuffleMode and getRepeatMode, which read the saved preferences
     * first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until the current time view has been found; stopping also forces the text
     * visible so it is never left hidden mid-blink.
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
        // Each entry uses its group id for the action and its item id for the row position, and
        // onContextItemSelected reads both back; track info is offered only for a non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Offer to use item for ringtone, notification sound or alarm sound
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                // Group ids 1 to 4 match the ringtone, notification, alarm and share cases in
                // onContextItemSelected; the ringtone entry appears only on phone-capable devices.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582192022_8147a5fc38_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached on return from the write-settings screen; access is checked again with
        // canWriteSettings rather than the result code, and a pending request then continues
        // through setSoundWithPermission, which may still ask for storage permission; otherwise
        // the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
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
    public void onClick(View view) {
        // Dispatches by view id; play, pause and stop need a service reference and are ignored
        // without one.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service and starts at its
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solvelor.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (viewId == R.id.prev) {
                    // Previous and next go to the service only while it plays this playlist;
                    // otherwise only the local selection moves and the list is redrawn, without
                    // starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }

                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                if (viewId == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }

                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (viewId == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                if (viewId == R.id.indicator_repeat) {
                    switch (getRepeatMode()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu and the group id names
        // the action; an id of -1 goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog then
        // starts the metadata task that fits the item.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }

        boolean logAnalytics = false;
        switch (groupId) {
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    // Ringtone, notification and alarm pass two gates: write-settings access
                    // first, then storage permission inside setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text comes from buildListeningText; the app name fallback
                            // below applies only if that text is empty.
                            String sharedText = buildListeningText(audioItem);

                            // Use default text if track title not set
                            if (sharedText.length() == 0) {
                                // The fallback names the app through AppIdentity, using the stored
                                // accent color.
                                sharedText = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultAccentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play applies only to cacheable items that are not live streams.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Request codes from IdGenerator keep the play and reload PendingIntents
                        // distinct; with flags 0, getService hands back an existing PendingIntent
                        // when an equal intent and request code were used before, keeping its old
                        // extras.
                        int playRequestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names the track index, playlist id, playlist manager
                        // prefix and, when present, the title, so the service can start the right
                        // track once the download has run.
                        Intent playerIntent = new Intent("com.solvelor.music.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.solvelor.music.extra.TRACK_INDEX", index);
                        playerIntent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playerIntent.putExtra("com.solvelor.music.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playerIntent.putExtra("com.solvelor.music.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1582192022_8147a5fc38_PlaylistManager.getPrefix());

                        // Pass the title so the player does not show an untitled track while starting
                        if (title != null && !title.isEmpty()) {
                            playerIntent.putExtra("com.solvelor.music.extra.TITLE", title);
                        }

                        // A PendingIntent that reloads the autosaved playlist is nested inside the
                        // play intent.
                        Intent playlistIntent = Audioplayer_1582192022_8147a5fc38_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_AUTOSAVE_FILENAME);
                        playerIntent.putExtra("com.solvelor.music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playerIntent, 0);
                        if (playPendingIntent != null) {
                            // With a connected cache service the download starts directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY asks AudioCacheService to
                            // fire the play intent afterwards.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);

                                // Play when downloaded
                                cacheIntent.putExtra("com.solvelor.music.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.solvelor.music.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            logAnalytics = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Start or resume download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Uses the connected cache service when present, otherwise sends a
                        // DOWNLOAD intent with autoplay off.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.solvelor.music.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a connected cache service; without one nothing happens.
            case 13:
                // Stop download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the chosen row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(index);
                logAnalytics = true;
                break;

            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing.
            case 16:
                // Pause, if the item is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setNotifying(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop, if the item is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setNotifying(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind seeks the service to 0 only for the row now playing; in either branch, with a
            // connected cache service, the cache's item size for the row's key is set to 0 and the
            // list redrawn.
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setNotifying(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(index), 0);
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

            // Deletion goes through the connected cache service or, when there is none, a DELETE
            // intent to AudioCacheService.
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.solvelor.music.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass; every handled group returns true even when it
            // ended up doing nothing.
            default:
                return super.onContextItemSelected(item);
        }

        if (logAnalytics) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the super call the controls, list and restored state are set up, and the playlist
        // source is chosen last, once restored flags and the autoplay extra are known.
        super.onCreate(savedInstanceState);

        // Local broadcasts only; the receivers themselves are registered in onStart.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1582192022_8147a5fc38_activity_title);

        // If the music controls ViewStub still exists, inflate it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only until it is inflated; with NO_ID as inflated id, the inflated view
        // keeps the id from its own layout.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden instead.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control routes its clicks to onClick.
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
        // Fixed size lets RecyclerView skip re-measuring itself when adapter content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched once; a value other than -1 is kept.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppIdentity.getAccentColor(this);
        }

        // Initialize and restore state if present.
        boolean gettingTrackInfo = false;
        // Restores dialog fields, the pending lookup, title and menu flags; a non-null restored
        // item means a lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(HAS_NEW_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            currentTrackTitle = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (currentTrackTitle != null) {
                setTrackTitle(currentTrackTitle);
            }
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_MENU_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // "AutoPlayTrack" holds a track index, -1 when absent; it is consumed on service
        // connection or in refreshPlaylistView.
        Intent intent = getIntent();
        if (intent != null) {
            // Track index for autoplay, or -1 when no autoplay is requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // If there is no saved playlist, expand the playlist or build it from the resources.
        refreshPending = false;
        // With the manager idle, the playlist is either loaded from the autosave file or built
        // from resources right away; when it is already loading or expanding, the result comes
        // later by broadcast.
        if (!Audioplayer_1582192022_8147a5fc38_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582192022_8147a5fc38_track_types,
                    R.array.Audioplayer_1582192022_8147a5fc38_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long ageLimit = PLAYLIST_AUTOLOAD_INTERVAL_MILLISECS;
                // With the info dialog open or a lookup pending, the load uses an age limit of 0
                // instead of one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    ageLimit = 0L;
                }
                loadPlaylist(ageLimit);
            } else {
                // A list that cannot be expanded is built synchronously from the four track arrays
                // with the current modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = PLAYLIST_PREFIX;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1582192022_8147a5fc38_track_files,
                        R.array.Audioplayer_1582192022_8147a5fc38_track_titles,
                        R.array.Audioplayer_1582192022_8147a5fc38_track_descriptions,
                        R.array.Audioplayer_1582192022_8147a5fc38_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Attaches the adapter and, when a service is already connected, may start
                // autoplay.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed now; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1582192022_8147a5fc38_track_types,
                        R.array.Audioplayer_1582192022_8147a5fc38_track_files);
            }

            // If expansion is already running, the spinner is started again or marked pending for
            // the menu.
            if (Audioplayer_1582192022_8147a5fc38_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume control should apply to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // real color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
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

            case PROGRESS_DIALOG: {
                // Indeterminate spinner shown while a metadata task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the task, clears the pending item so saved state will
                        // not restart the lookup, and removes the dialog so it is created fresh
                        // next time; with no task running, only the dismiss happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists, and a spinner requested before
        // the menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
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
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling with true allows the task's thread to be interrupted; the service reference
        // is dropped with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // when the new list arrives.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat menu items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // The share text prefers the service's now-playing text unless it is empty or the
            // no_track placeholder, then adds the current item's link when shareable; without a
            // service track the local current item is used, and the app name is the last fallback.
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = buildListeningText(playlist.getCurrentItem());
                }

                // Use default text if track title not set
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultAccentColor));
                }

                // Plain-text ACTION_SEND intent carrying the share text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Sends the stop action when a service is connected; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Anything not handled here is offered to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position, player state and current index each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is refilled each time it is shown; every optional section, with its
        // heading, line and text, is shown only when its text is non-empty and hidden otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // A missing or empty title shows the track_has_no_title string.
                TextView nameTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (nameTextView != null) {
                    nameTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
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

                // Album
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

                // Year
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

                // Shoutcast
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

                // Description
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
                        // The restored scroll offset is applied in a posted runnable, so it runs
                        // after the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns early only once the description is shown.
                        return;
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
        } else if (id == PROGRESS_DIALOG) {
            // Preparing the progress dialog starts the lookup that fits the item type; with no
            // item an error runnable is posted instead.
            AudioItem infoItem = trackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // For live streams, stream metadata is fetched only when the URI differs from
                    // lastBadHtml; otherwise the item is shown at once with empty stream info.
                    if (hasNewHtml(infoItem.uri)) {
                        trackInfoItem = infoItem;
                        // The listener gets this activity and the item, and the task runs with the
                        // stream URI.
                        Audioplayer15821920228147a5fc38StreamInfoListener listener = new Audioplayer15821920228147a5fc38StreamInfoListener(this, infoItem);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                        return;
                    }
                    // Show existing track information
                    showTrackInfo(infoItem, ShoutcastInfo.empty());
                    return;
                }

                // Asset and file items share one listener type for their tags.
                trackInfoItem = infoItem;
                Audioplayer15821920228147a5fc38TrackTagsListener listener = new Audioplayer15821920228147a5fc38TrackTagsListener(this, infoItem);
                if (infoItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String sourcePath = infoItem.uri;
                        String directory = playlist.folder;
                        // Joins a non-empty playlist folder and the item URI with "/", so folder
                        // "tracks" and URI "a.mp3" open "tracks/a.mp3"; with no folder the URI is
                        // used alone.
                        String path = directory != null && !"".equals(directory) ? directory + "/" + sourcePath : sourcePath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened the lookup is abandoned and a fallback
                        // runnable for the item is posted instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer15821920228147a5fc38PlaylistTrackInfo(this, infoItem));
                        }
                        return;
                    }
                }

                // Any other item is read as a file at its URI.
                FileMetadataTask task = new FileMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{infoItem.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Audioplayer15821920228147a5fc38TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;

        // Each time the menu is shown, the submenu entry for the current shuffle mode, and below
        // for the current repeat mode, is checked.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                // The off entry covers OFF and any mode not listed below.
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission and match the sound kinds; a grant sets
        // the pending item as that sound and a denial does nothing more.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here; the manager's last status chooses between
        // expanding again after EXPANDED and reloading with the one-day age limit after SAVED.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audioplayer_1582192022_8147a5fc38_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_AUTOLOAD_INTERVAL_MILLISECS);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a lookup runs; its presence on restore is how
        // onCreate knows one was running.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        savedInstanceState.putString(HAS_NEW_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // Save current scroll position if info dialog is showing
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view only while it is showing, and
            // also stored back into trackInfoScrollY.
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        // Save dialog values
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Save activity state
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_MENU_READY_KEY, progressStartPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        // Saves the title text so onCreate can show it before the service reconnects.
        savedInstanceState.putString(STATUS_TEXT_KEY, currentTrackTitle);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the two flags stop a second
        // bind while one is in flight.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.solvelor.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, position, now-playing text, track and error broadcasts from the service
        // go to AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.solvelor.music.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.solvelor.music.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.solvelor.music.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.solvelor.music.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceIntentFilter = new IntentFilter("com.solvelor.music.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceIntentFilter.addAction("com.solvelor.music.SetRingtoneService.ERROR");
            ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneServiceIntentFilter);
            }
        }

        // Loaded, not-loaded, saved, expanded and error broadcasts from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Refreshes the controls with whatever service reference is held now; onServiceConnected
        // refreshes them again once bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the blink leaves the current time visible for the next start.
        stopTimeBlink();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audioplayer_1582192022_8147a5fc38_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from service so it does not keep the activity connection alive
        if (serviceBound) {
            // Unbinding happens only when connected; both flags are cleared so the next onStart
            // binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears the pending flag so no spinner starts with the next menu.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar color, so the controls keep their background; the text color is
        // applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicContainer != null) {
                musicContainer.setBackgroundColor(this.toolbarColor);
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

    /**
     * Both recognised actions end the handler without further work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvelor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.solvelor.music.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Turns playlist manager results into list, service and control updates.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds the same list as the old local one, in which case the service
                // is given the loaded list as well.
                boolean serviceHasCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes come from preferences and overwrite whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static shared slot, not from the
                // intent.
                Playlist loadedPlaylist = Audioplayer_1582192022_8147a5fc38_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the list view is refreshed, which may
                    // start autoplay, then the indicators.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Resave playlist for later availability
                    savePlaylist();

                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are refreshed, and the blinker restarts when the service is paused
                    // on this list.
                    updatePlaybackUi();

                    // Blink the current time if we are paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        restartBlinker();
                    }
                }
                return;
            }

            // No saved copy could be used, so the list is expanded from its sources.
            if ("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist in this case
                startPlaylistExpand();
                return;
            }

            // Handled like a load except for the resave, since expansion already saved; the
            // spinner stops whether or not a playlist came back.
            if ("com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1582192022_8147a5fc38_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solvelor.music.Audioplayer_1582192022_8147a5fc38.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf; only ERROR_EXPANDING is acted on, by
                // stopping the spinner.
                String statusName = intent.getStringExtra("com.solvelor.music.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while no service is held or the service is not playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.solvelor.music.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.solvelor.music.extra.STATE");
                // The state extra is a PlaybackState constant name parsed with valueOf; Preparing
                // shows the service's title and the Pause button and resets progress to 0:00.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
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

                    // Stopped resets progress and shows Play, and blanks the title unless it is
                    // already the placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes all controls, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows Play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        restartBlinker();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Moves the bar and time to the broadcast position, 0 when the extra is missing.
            if ("com.solvelor.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solvelor.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solvelor.music.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; real text is blanked instead when
                // the service is stopped and a real title is already showing.
                if (text != null && text.length() != 0) {
                    // Display no text if playback has stopped
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && currentTrackTitle != null
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            if (!"com.solvelor.music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solvelor.music.broadcast.ERROR".equals(action)) {
                // An error message from the service is shown in the title line.
                String error = intent.getStringExtra("com.solvelor.music.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the audio cache.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Background task that reconciles each playlist item's cache record with the files on disk
         * and the caching options, and marks the playing item's state; activity must be set before
         * execute, since doInBackground reads it without a check. It stops early when cancelled
         * and returns whether anything changed, which onPostExecute uses to redraw the list.
         */
        Audioplayer_1582192022_8147a5fc38 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Nothing is done without both a playlist and a connected cache service, and the
            // result is then false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Caching and auto-download options are read once per run.
                boolean saveEnabled = CacheOptions.isCachingEnabled();
                boolean autoDownloadEnabled = CacheOptions.isAutoDownloadEnabled();
                // With a service the playing state is reconciled too; without one only the
                // cached-file checks run.
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist activeItem is the empty placeholder, so no row counts
                    // as active.
                    AudioItem activeItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemActive = item.isSameAs(activeItem);
                            // Only items the cache already knows are reconciled here.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone.
                                if (cacheItem.cached) {
                                    if (!(saveEnabled && activity.isCachedFile(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item not yet flagged is flagged when caching is
                                    // on and its file exists, and otherwise reset to NONE.
                                    if (saveEnabled && activity.isCachedFile(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading; a PLAYING or STREAMING mark on a row that is not
                                // the active item becomes STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !itemActive)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Report the state of the current track
                            if (isActivePlaylist && itemActive) {
                                // For the active row, playing becomes STREAMING or PLAYING
                                // depending on isStreaming, paused becomes PAUSED, and any other
                                // state leaves the row as it is.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag checks run; an item that passes them
                    // is skipped, and any other known item that is updated counts as a change.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (saveEnabled && activity.isCachedFile(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemInCache(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveEnabled && activity.isCachedFile(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean as the AsyncTask result.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the run finished uncancelled, changed something and
            // the activity still has its list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
