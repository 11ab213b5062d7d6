/*
 * Drives a music player screen that shows a playlist in a RecyclerView and forwards play, pause,
 * seek, skip, shuffle and repeat to a bound AudioService by starting it with action intents. It
 * mirrors the service's state back into the control bar through local broadcasts. The playlist is
 * either built straight from resource arrays or, when expandable, obtained from a playlist manager
 * service that loads, expands and saves it and reports back by broadcast. onStart binds the audio
 * service and registers three receivers, onStop undoes both, and many UI refreshes go through
 * updateSeekBar once onServiceConnected has stored audioService. Shuffle and repeat modes are kept
 * in shared preferences and read from there before the playlist or service values, while context
 * menu entries set ringtones, share tracks, show track metadata and drive the download cache.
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

/**
 * Acts as its own click listener for the control bar buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long-press menus are built by
 * onCreateItemContextMenu and handled by onContextItemSelected. onCreate rebuilds most of the
 * fields below from the saved bundle, the launch intent and the playlist source.
 */
public class Audioplayer_1582192385_f462c9d87d
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Starts at -1, which onCreate treats as not yet resolved and replaces with
     * AppIdentity.getAccentColor; the resolved value is only passed on when the fallback share
     * text is built from the app name.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Holds a permission-gated action between the prompt and its answer: request type 1 sets a
     * ringtone, 2 a notification sound and 3 an alarm sound, and -1 means nothing is pending. Both
     * fields are cleared on refusal, on dialog cancel and after onRequestPermissionsResult, and
     * stay set while a system prompt or the settings screen is open.
     */
    private int pendingPermRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible; the
     * initial STREAM value only holds until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background reconciliation of cache entries; onStop cancels it and drops the reference, so a
     * stopped activity leaves no task of its own running against the cache service.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Created when the activity is constructed, which Android does on the main thread, so
     * runnables posted here run there; track info display and the metadata error and fallback
     * paths post through it to reach dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    private AudioService audioService;
    /**
     * Auto-play requests wait here until both the service and the playlist are ready.
     * autoPlayIndex comes from the launch intent's AutoPlayTrack extra and wins; autoPlayPending
     * asks for the first track. onServiceConnected and refreshPlaylistAdapter each consume them,
     * whichever runs once both are available.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;
    /**
     * True when the playlist has to come from the playlist manager service instead of being built
     * from resource arrays; it decides whether loads, saves, restarts and the refresh action take
     * part.
     */
    private boolean playlistExpandable;
    private Toast toast = null;
    /**
     * refreshAnimating records that a refresh spinner was requested before the menu item existed,
     * so onCreateOptionsMenu must start it; needRefreshAction decides whether the refresh item is
     * kept in the menu at all. Both are carried across recreation in the saved bundle.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * Tints for the control bar; the initial constant only holds until applyToolbarColors runs at
     * the end of onCreate. activeColor tints enabled controls and modes that are on, inactiveColor
     * tints shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding marks a bindService call in flight, so onStart and playTrackAt do not bind a
     * second time; serviceBound turns true in onServiceConnected. onStop resets both only when a
     * binding had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and onStop unregisters it and nulls the field, so those two steps
     * must stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gate the ringtone, notification, alarm and share entries both when the context menu is built
     * and when a chosen entry is handled; showShareMenu decides whether the toolbar share action
     * is kept or removed.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Read and flipped by textBlinker on each tick to make the current-time text blink while
     * playback is paused.
     */
    private boolean textBlinkVisible = false;
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheApi cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2). setTrackInfo fills these fields,
     * onSaveInstanceState writes them and onCreate reads them back, so an open dialog survives
     * recreation; trackInfoScrollY restores how far its content was scrolled.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose metadata is being fetched and the task fetching it; a non-null pendingTask
     * means the progress dialog (id 3) is waiting. Cancelling that dialog, or onDestroy, cancels
     * the task, and showTrackInfo clears both before showing the result.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URL by isNewUrl: when they are equal, onPrepareDialog skips the
     * network metadata fetch and shows empty stream info. volatile makes a write from another
     * thread visible to the main thread; the value is also saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancel, saved across
     * recreation, and read in onCreate to pick the maximum age passed to startPlaylistLoad.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Before Android M there is no runtime WRITE_SETTINGS grant to check, so the method returns
     * true; from M on it asks Settings.System.canWrite. A false result sends the ringtone,
     * notification and alarm menu actions through requestWriteSettingsPermission first.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Defaults to true when no TelephonyManager is returned and turns false only for
     * PHONE_TYPE_NONE. The result hides the ringtone context entry and makes setRingtone refuse
     * TYPE_RINGTONE.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Setting a sound needs shared external storage in the MEDIA_MOUNTED state; read-only or
     * unmounted storage makes setRingtone show an error toast instead.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A paletteSwatchColor of -1 means no swatch colour, so the toolbar theme's text colour is
     * used; if the theme attribute is missing, activeColor keeps its previous value. inactiveColor
     * starts equal to activeColor and is replaced by the theme's secondary text colour derived
     * from it. Each control is looked up and null-checked, because the controls stub may not have
     * inflated, and shuffle and repeat get the inactive tint until their indicator methods set the
     * real state.
     */
    private void applyToolbarColors(int paletteSwatchColor) {
        if (paletteSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                paletteSwatchColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.activeColor = paletteSwatchColor;
            }
        } else {
            this.activeColor = paletteSwatchColor;
        }
        this.inactiveColor = this.activeColor;
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.activeColor);
            }
        }
        {
            ImageView view = (ImageView)findViewById(R.id.play);
            if (view != null) {
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView)findViewById(R.id.pause);
            if (view != null) {
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView view = (TextView)findViewById(R.id.track_title);
            if (view != null) {
                view.setTextColor(activeColor);
            }
        }
        {
            TextView view = (TextView)findViewById(R.id.time_current);
            if (view != null) {
                view.setTextColor(activeColor);
            }
        }
        {
            ImageView view = (ImageView)findViewById(R.id.prev);
            if (view != null) {
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView)findViewById(R.id.next);
            if (view != null) {
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);
            if (view != null) {
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
            if (view != null) {
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView view = (TextView)findViewById(R.id.time_total);
            if (view != null) {
                view.setTextColor(activeColor);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds share text from the title, a parenthesised list of whichever of artist, album and
     * year are non-empty, and the URI for shareable links, then wraps it in the listening_to
     * string. For title Song, no artist, album LP and year 1999 the text becomes Song (LP, 1999);
     * with a title but none of the three it stays Song. Without a title the bare URI is used, and
     * a null item passes an empty string to the format.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                trackText = title;
                // Shareable link items get a space and their URI appended after the title part.
                if (item.isShareableLink()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackText = item.uri;
            }
        }
        trackText = getString(R.string.listening_to, trackText);
        return trackText;
    }

    /**
     * Records the request before anything else, so the later answer from the rationale dialog, the
     * system prompt or onRequestPermissionsResult can find it. With storage permission already
     * granted the sound is set at once and the pending fields are cleared; otherwise a rationale
     * dialog or the system prompt is shown and the fields stay set until the answer arrives.
     */
    private void setSoundWithPermission(int requestType, int index) {
        pendingPermRequest = requestType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user refused before, a rationale dialog comes first: OK forwards to the
            // system prompt using the stored request type as request code, while Cancel, any other
            // button or dismissal clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1582192385_f462c9d87d.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                return; // don't clear pending request until permission granted
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                                break;
                        }
                        pendingPermRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            } else {
                // The request code equals the request type, 1 to 3, so onRequestPermissionsResult
                // can map it back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return; // don't clear pending request until permission granted
            }
        } else {
            // Types outside 1 to 3 match no case and do nothing, and the pending fields are
            // cleared either way.
            switch (requestType) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Updates the seek bar and current time once a second while playing: each run re-posts itself
     * only if the service reports isPlaying, so pausing or stopping ends the chain and
     * updateSeekBar has to start it again. A position of -1 means none is known; the bar is then
     * set to -1 and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The binder carries a reference to the service object, read through serviceRef; once it is
     * stored, updateSeekBar redraws the control bar and a paused session on this playlist restarts
     * the blink. The service is then lined up with the local playlist, any pending auto-play is
     * served, and the shuffle and repeat indicators are drawn from the saved modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (textBlinker != null) {
                        textBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service queue takes over this activity's playlist, starting
                // at position 0 with notification turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setNotifying(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance and gives it to the adapter, so the current index and
                    // play state shown in the list are the ones the service advances. A different,
                    // non-empty service playlist is left alone.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setNotifying(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending, and either is
                // consumed here so refreshPlaylistAdapter will not play it again. This block runs
                // only when playlist is non-null, so a playlist that is still loading leaves the
                // request for refreshPlaylistAdapter.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is first pointed at the shared audio_cache.dat file and
     * then given this activity's own cache file to merge. On disconnect cacheHandle is dropped,
     * while audioCacheService keeps its last value.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Load the cache for this activity
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1582192385_f462c9d87d_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * The view is looked up lazily and cached; onStop does not clear this one, so the same
     * TextView is reused across restarts. When the layout has no such view the text is dropped
     * without error.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private String statusText; // used in updateSeekBar

    /**
     * Stores the text in statusText before touching the view, so it is saved and compared with the
     * no_track string even when the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid messages replace each other's text instead
     * of queueing; null or empty text shows nothing.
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
     * Moves the playlist cursor, then acts only if the adapter has an item at that index and the
     * service is connected: it hands the playlist to the service and starts it with the play
     * action and TRACK_INDEX. recyclerView must already be set, which onCreate does. The cached
     * title view is dropped so the next setTrackTitle looks it up again. If no binding is held a
     * new one is made and onServiceConnected redraws; otherwise updateSeekBar runs now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setNotifying(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Audioplayer_1582192385_f462c9d87d.this, audioService.getClass());
            playIntent.putExtra("com.solvelor.music.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Visibility is forced back to VISIBLE after stopping, because the blinker may have left the
     * text INVISIBLE; nothing happens before the time view has been looked up.
     */
    private void stopTextBlink() {
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses a fixed file name rather than this activity's own preference file, so the shuffle and
     * repeat keys are shared with any other code that opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solvelor.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException. It returns null only when getPrefs does.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return mode;
    }

    /**
     * Saved preferences come first; the playlist, then the service, then OFF are consulted only
     * when loadRepeatMode returned null. Because loadRepeatMode defaults to OFF, a first run reads
     * OFF from preferences rather than from the playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null && playlist != null) {
            mode = playlist.repeatMode;
        } else if (mode == null && audioService != null) {
            mode = audioService.getRepeatMode(); // just in case it wasn't restored yet
        } else if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, then commits
     * to preferences synchronously so a getRepeatMode right afterwards sees the new value. A null
     * or empty toastMessage, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        {
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null && playlist != null) {
            mode = playlist.shuffleMode;
        } else if (mode == null && audioService != null) {
            mode = audioService.getShuffleMode(); // just in case it wasn't restored yet
        } else if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and shuffles it when turning shuffle on; turning it off
     * only records SEQUENTIAL and leaves the order as it is. The service's playlist gets the mode
     * too and is shuffled only when there is no local playlist or sameShuffleOrder reports that
     * the two orders differ. The indicator, the commit to preferences and the optional toast then
     * follow as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (playlist != null) {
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
                boolean reshuffle = false;
                if (playlist != null) {
                    if (!servicePlaylist.sameShuffleOrder(playlist)) {
                        reshuffle = true;
                    }
                } else {
                    reshuffle = true;
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        {
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    editor.commit();
                }
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable, while SEQUENTIAL and any other
     * value restore the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF both use the plain repeat icon
     * and differ only by active or inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Clears the pending fields at once and hands the dialog work to uiHandler, so it runs on the
     * main thread: the progress dialog (id 3) is removed, the info fields are filled, the scroll
     * offset is reset to the top and the info dialog (id 2) is shown, which makes onPrepareDialog
     * fill its views.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * With stream info, the title gets the stream title after two line separators, so Radio and
     * Song give Radio, a blank line, then Song; an empty stream title leaves the item title alone.
     * The status block lists online or offline, listeners, peak, maximum and bitrate, one per
     * line. info is compared by reference with the value of ShoutcastInfo.empty(). Artist, album
     * and year are reset to empty, which hides their dialog sections.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // True unless the URL is missing or is the one that last failed
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not connected or the path is null or empty; otherwise the
     * service maps the path to a file location and that file's existence on disk decides.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Gives newPlaylist to the service after carrying over the service's position in its queue. If
     * the service's playlist neither matches the current playlist nor is the same playlist as
     * newPlaylist, the method returns without touching the service. Otherwise, when the service's
     * stored index is -1 or points at an item other than the one it is playing, that item is
     * searched in newPlaylist by item and then by URI, and a valid result becomes newPlaylist's
     * current index. The service's playback state is copied across whenever it has a playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Matches the ringtone service's success and error actions, but neither branch takes any
     * action.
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
     * Exactly one of play and pause is visible: pause shows only when the caller reports playback
     * started and the service is playing this activity's playlist, so another screen's queue
     * leaves the play button showing here.
     */
    private void updatePlayPauseButtons(boolean isStarted) {
        boolean active = isStarted && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Drops every broadcast unless the service is playing this activity's playlist, so events from
     * another screen's queue leave these controls alone. STATE_CHANGED drives buttons, blink and
     * progress, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and
     * ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.solvelor.music.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solvelor.music.extra.STATE");
                // The state extra must be the exact name of a PlaybackState constant; a missing or
                // unknown value makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopping resets the bar and time, shows play, ends the blink and clears the
                    // title unless it already shows the no_track text, so a stopped track's name
                    // becomes blank while a no_track label stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTextBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        break;
                    // Preparing already counts as started, so pause shows while the track loads,
                    // and the title is read from the service because the track has just changed.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solvelor.music.broadcast.POSITION_CHANGED".equals(action)) {
                // Applied only once updateSeekBar has found the bar; after onStop nulls seekBar,
                // positions are ignored until it runs again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solvelor.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows no_track. Non-empty text is blanked when the service
                // is stopped and the title shows something other than no_track, matching the
                // Stopped handling above.
                String text = intent.getStringExtra("com.solvelor.music.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.solvelor.music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solvelor.music.broadcast.ERROR".equals(action)) {
                // The surrounding condition reduces to the ERROR action, so TRACK_CHANGED and any
                // other action do nothing, and an ERROR without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.solvelor.music.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * The parent class names come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    static private AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    static private boolean enabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audioplayer_1582192385_f462c9d87d.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Order matters here: the controls stub is inflated before any control lookup, the
     * RecyclerView and its layout manager exist before a playlist is built or loaded, state
     * restored from the bundle feeds the choice of load path, and applyToolbarColors runs last so
     * every inflated control gets a default tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        /* Toolbar setup */
        setToolbarTitle(R.string.Audioplayer_1582192385_f462c9d87d_activity_title);
        /* Controls setup */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID leaves the inflated root with the id from its own layout; onToolbarSwatchReady
        // later looks up R.id.music_controls as a LinearLayout to colour. A null result hides the
        // stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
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
        ImageButton button = null;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        /* List setup */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The layout must provide the RecyclerView, since several later calls use
        // recyclerView.getAdapter() without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppIdentity.getAccentColor(this);
        }

        boolean showingOrGettingTrackInfo;

        // Restores the track info dialog state, the last failing stream URL, the title text and
        // the refresh flags written in onSaveInstanceState. A saved pendingItem means a metadata
        // fetch was under way, which counts as showing track info for the load choice below.
        if (savedInstanceState != null) {
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrGettingTrackInfo = false;
        }
        {
            final Intent launchIntent = getIntent();
            if (launchIntent != null) {
                autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
        }
        autoPlayPending = false;
        // When the playlist manager is idle, an expandable playlist is loaded through it with a
        // maximum age of 86400000 ms, which is 24 hours, or 0 when a track info dialog is showing
        // or was being fetched. A non-expandable playlist is built at once from the resource
        // arrays and the asset path, with the saved shuffle and repeat modes, and shown through
        // refreshPlaylistAdapter.
        if (!Audioplayer_1582192385_f462c9d87d_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582192385_f462c9d87d_track_types, R.array.Audioplayer_1582192385_f462c9d87d_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audioplayer_1582192385_f462c9d87d/playlist_10";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audioplayer_1582192385_f462c9d87d_track_files,
                        R.array.Audioplayer_1582192385_f462c9d87d_track_titles,
                        R.array.Audioplayer_1582192385_f462c9d87d_track_descriptions,
                        R.array.Audioplayer_1582192385_f462c9d87d_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is already loading or expanding, only a fresh start recomputes the
            // expandable flags, since a recreated activity restored them from the bundle; a
            // running expansion requests the spinner, which waits for the menu item to exist. The
            // playlist itself arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1582192385_f462c9d87d_track_types,
                        R.array.Audioplayer_1582192385_f462c9d87d_track_files);
            }
            if (Audioplayer_1582192385_f462c9d87d_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1); // for default colors in case overrides aren't applied
    }

    /**
     * A background colour of -1 means the swatch gave none, so the control bar keeps its
     * background; the foreground colour, which may also be -1, goes to applyToolbarColors, which
     * then falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgColor);
    }

    /**
     * Checks in turn for mounted storage, a playlist, a valid index and a non-null item, then
     * refuses live streams and, on devices without a phone radio, the ringtone type; each failure
     * shows a long toast. Otherwise SetRingtoneService is started with the item, the playlist
     * folder and the ringtone type to do the work.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set live stream as ringtone
                        Toast.makeText(Audioplayer_1582192385_f462c9d87d.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone if there is no phone radio (i.e. WiFi only device)
                        Toast.makeText(Audioplayer_1582192385_f462c9d87d.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.solvelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.solvelor.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Audioplayer_1582192385_f462c9d87d.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audioplayer_1582192385_f462c9d87d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audioplayer_1582192385_f462c9d87d.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RingtoneManager's ringtone, notification and alarm types have a label; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Starts the playlist manager with the LOAD action, the JSON playlist file name and the
     * maximum age; PlaylistManagerReceiver listens for the loaded and not-loaded broadcasts.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.action.LOAD",
                null, Audioplayer_1582192385_f462c9d87d.this, Audioplayer_1582192385_f462c9d87d_PlaylistManager.class);
        loadIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192385_f462c9d87d_playlist.json");
        loadIntent.putExtra("com.solvelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. With a playlist and a connected service it serves pending
     * auto-play: a track is played only when the service is stopped, or paused on a different
     * playlist. Without a connected service the requests stay for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1582192385_f462c9d87d));
            } else {
                AudioListAdapter la = (AudioListAdapter) adapter;
                if (la != null) {
                    la.setPlaylist(playlist);
                }
            }

            // The scroll position is restored on every refresh, after the adapter holds the new
            // playlist.
            restoreListPosition();

            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayIndex >= 0) {
                        // AutoPlay if either (1) there is no queue or (2) the queue does not match the playlist
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For example, a service paused on this same playlist is not restarted
                        // from here, while one paused on another screen's queue is replaced.
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrackAt(autoPlayIndex);
                        }
                        // The index is consumed even when the service was busy, so a later refresh
                        // will not act on it.
                        autoPlayIndex = -1;
                    } else {
                        // Without a pending request the method ends here and skips the reset
                        // below.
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
        }
    }

    /**
     * Managed dialogs: id 2 is the track info view and id 3 the indeterminate progress shown while
     * metadata is fetched. Each is created once and refilled in onPrepareDialog every time it is
     * shown; removeDialog forces a new one to be created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running metadata task, allowing interruption, and removes
                // the dialog; with no task running the cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * The share action is forced into the toolbar with its icon, or removed. The refresh item is
     * kept only when a refresh action is needed, and a spinner requested while the item did not
     * yet exist is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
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

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference
     * before the base class tears down; onStop is where the service binding is released.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true, the rest go to the base class. Repeat entries count as handled
     * only with a playlist present; shuffle entries change the mode but return false, so the base
     * class also receives them. goto_current_track only shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position before expanding, so refreshPlaylistAdapter can
            // return to it once the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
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
            // Share text prefers what the service is playing: its now-playing text unless empty or
            // no_track, plus the URI of a shareable current item. Without a loaded track the local
            // playlist's current item goes through buildTrackText, and an empty result falls back
            // to the app name.
            case R.id.share: {
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildTrackText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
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
            // Stop is sent to the service as an action intent; without a connection nothing is
            // sent, yet the item still counts as handled.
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
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list scroll position, the player state and the current track are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For id 3, a metadata fetch for pendingItem starts, chosen by item kind. A live stream whose
     * URL differs from lastBadHtml gets a StreamMetadataTask, while one matching it shows empty
     * stream info at once. A bundled asset gets an AssetMetadataTask on an opened file descriptor,
     * and any other item a FileMetadataTask on its URI. Listeners built with this activity and the
     * item receive the result; with no pendingItem an error runnable is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            Audioplayer1582192385F462c9d87dStreamInfoListener listener = new Audioplayer1582192385F462c9d87dStreamInfoListener(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    Audioplayer1582192385F462c9d87dTrackTagsListener listener = new Audioplayer1582192385F462c9d87dTrackTagsListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist folder when one is set: folder music
                            // and URI a.mp3 open music/a.mp3, while a null or empty folder opens
                            // a.mp3 directly. This reads playlist.folder, so a playlist must be
                            // loaded.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch is abandoned, the pending
                            // fields are cleared and a runnable built from this activity and the
                            // item is posted instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audioplayer1582192385F462c9d87dPlaylistTrackInfo(this, item));
                            }
                            return;
                        }
                    }
                    FileMetadataTask task = new FileMetadataTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                if (uiHandler != null) {
                    uiHandler.post(new Audioplayer1582192385F462c9d87dTrackInfoError(this));
                }
                break;
            }
            // For id 2, each optional section, artist, album, year, stream status and description,
            // shows its heading, divider line and text only when its value is non-empty and is set
            // to GONE otherwise. The title falls back to track_has_no_title.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView t;
                    t = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        t.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    {
                        View descHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View descLine = trackInfoView.findViewById(R.id.artist_line);
                        t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (t != null) {
                                t.setText(trackArtist);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (t != null) {
                                t.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View descHeading = trackInfoView.findViewById(R.id.album_heading);
                        View descLine = trackInfoView.findViewById(R.id.album_line);
                        t = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (t != null) {
                                t.setText(trackAlbum);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (t != null) {
                                t.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View descHeading = trackInfoView.findViewById(R.id.year_heading);
                        View descLine = trackInfoView.findViewById(R.id.year_line);
                        t = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (t != null) {
                                t.setText(trackYear);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (t != null) {
                                t.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View descHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View descLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (t != null) {
                                t.setText(trackShoutcast);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (t != null) {
                                t.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View descHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descLine = trackInfoView.findViewById(R.id.description_line);
                        t = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (t != null) {
                                t.setText(trackDescription);
                                t.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the saved
                                // offset can be reached.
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
                            if (descHeading != null) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (t != null) {
                                t.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu is shown, checks the shuffle entry matching the saved mode, treating
     * anything but SEQUENTIAL as on, and the repeat entry for ONE_TRACK, ALL_TRACKS or otherwise
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                SubMenu subMenu = shuffleItem.getSubMenu();
                if (subMenu != null) {
                    MenuItem selected = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (selected != null) {
                        selected.setChecked(true);
                    }
                }
            }
        }
        {
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu subMenu = repeatItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int itemResId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            itemResId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            itemResId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }
                    MenuItem checked = subMenu.findItem(itemResId);
                    if (checked != null) {
                        checked.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service with the START action unless a binding is held or already in flight,
     * so repeated starts do not stack bindings. The three receivers are registered only if onStop
     * nulled them, and updateSeekBar then draws the controls from whatever service is already
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        {
            // Check if the audio service is bound, and if not then bind
            if (!serviceBound && !serviceBinding) {
                serviceBinding = true;
                Intent startService = new Intent("com.solvelor.music.audio.action.START",
                        null, Audioplayer_1582192385_f462c9d87d.this, AudioService.class);
                startService.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
                bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.solvelor.music.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.solvelor.music.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.solvelor.music.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.solvelor.music.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.solvelor.music.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.solvelor.music.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Ends the blink, saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds only when a binding had completed and unregisters
     * the three receivers. The seek bar and title view references are dropped so the next start
     * looks them up again, and any spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopTextBlink();
        if (playlistExpandable && !Audioplayer_1582192385_f462c9d87d_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live dialog view
     * only while the dialog is shown; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed here: a stored EXPANDED status runs the expansion
     * again, SAVED reloads the saved file with the 24-hour maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1582192385_f462c9d87d_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a request is still pending,
     * the flow continues with the storage permission step; otherwise the pending request is
     * dropped. Every code, 50 included, also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingPermRequest, pendingItemIndex);
                }
            } else {
                pendingPermRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop need a connected service and only
     * send action intents; unknown ids return without effect.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play hands the whole local playlist to the service and asks for its current index,
            // or 0 when there is no playlist, so pressing play after moving with prev or next
            // starts the chosen track.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playPodcastIntent = new Intent(audioService.getPlayAction(),
                            null, Audioplayer_1582192385_f462c9d87d.this, audioService.getClass());
                    playPodcastIntent.putExtra("com.solvelor.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playPodcastIntent.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
                    startService(playPodcastIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseService = new Intent(audioService.getPauseAction(),
                            null, Audioplayer_1582192385_f462c9d87d.this, audioService.getClass());
                    startService(pauseService);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopService = new Intent(audioService.getStopAction(),
                            null, Audioplayer_1582192385_f462c9d87d.this, audioService.getClass());
                    startService(stopService);
                }
                break;
            }
            // When the service is playing this playlist it moves its own queue; otherwise only the
            // local cursor moves and the list is redrawn, so a later play starts there.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(),
                            null, Audioplayer_1582192385_f462c9d87d.this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audioplayer_1582192385_f462c9d87d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(),
                            null, Audioplayer_1582192385_f462c9d87d.this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audioplayer_1582192385_f462c9d87d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Switches between SEQUENTIAL and SHUFFLE based on the stored mode and shows a toast
            // naming the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so two presses from OFF leave
            // ALL_TRACKS; each step is committed to preferences and shown in a toast.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                return;
        }
    }

    /**
     * Returns audio_event, built from the lower-cased activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582192385_f462c9d87d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds an unexpanded base playlist with the current modes, gives it to the playlist manager
     * through its static setter and sends the four resource array ids, the JSON file name and
     * SAVE_AFTER_EXPANDING with the EXPAND action. The spinner starts at once;
     * PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1582192385_f462c9d87d_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audioplayer_1582192385_f462c9d87d/playlist_10";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1582192385_f462c9d87d_PlaylistManager.setCurrentPlaylist(expander.build());
        {
            int filesResId = R.array.Audioplayer_1582192385_f462c9d87d_track_files;
            int titlesResId = R.array.Audioplayer_1582192385_f462c9d87d_track_titles;
            int descResId = R.array.Audioplayer_1582192385_f462c9d87d_track_descriptions;
            int typesResId = R.array.Audioplayer_1582192385_f462c9d87d_track_types;
            expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILES_RES_ID", filesResId);
            expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
            expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descResId);
            expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        }
        expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192385_f462c9d87d_playlist.json");
        expandIntent.putExtra("com.solvelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * If the refresh item exists, its action view becomes the progress layout and the flag is
     * cleared; if not, refreshAnimating records the request so onCreateOptionsMenu starts it
     * later. A true flag therefore means waiting for the item, not running.
     */
    private void startRefreshAnimation() {
        boolean animationDeferred;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            animationDeferred = false;
        } else {
            animationDeferred = true;
        }
        refreshAnimating = animationDeferred;
    }

    /**
     * Removes the progress view when the item exists and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }


    /**
     * Runs off the main thread to bring cache records in line with files on disk and with
     * playback. Each playlist item known to the cache is checked, the loop stops between items
     * once cancelled, and the returned flag tells onPostExecute whether to redraw the list. It
     * reads the fields of the activity held in activity.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1582192385_f462c9d87d activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheOptions.isCachingEnabled();
                boolean queueEnabled = CacheOptions.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean playing = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    // Make sure file exists, else change inCache from true to false
                                    boolean fileExists = cacheEnabled && activity.isCachedFilePresent(item.filePath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure file exists, if so change inCache from false to true, otherwise change state to NONE
                                    boolean fileExists = cacheEnabled && activity.isCachedFilePresent(item.filePath);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream. Records still
                                // marked PLAYING or STREAMING for anything but the service's
                                // current item on this playlist are set to STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !playing) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused, and a stopped service leaves its record
                            // alone. This step runs even for items the cache does not yet contain.
                            if (currentPlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the file checks run; queue and
                    // playback states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    // Make sure file exists, else change inCache from true to false
                                    boolean fileExists = cacheEnabled && activity.isCachedFilePresent(item.filePath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure file exists, if so change inCache from false to true, otherwise change state to NONE
                                    boolean fileExists = cacheEnabled && activity.isCachedFilePresent(item.filePath);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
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
        protected void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * getPreferences opens this activity's own private preference file, separate from getPrefs;
     * row 0 is the default.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != RecyclerView.NO_POSITION ? index : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when the service is connected, a playlist exists and isSamePlaylist accepts the
     * service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Redraws the control bar from the service. When it plays this playlist and has a track, the
     * bar's maximum becomes the duration, the position and both times are shown, with 0:00 for -1,
     * the title is filled in if none is shown yet and the once-a-second progress runnable starts
     * while playing. Otherwise the bar is disabled, both times reset, the title shows no_track and
     * the list is redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call; a user drag seeks only while this
                // playlist is still the service's, but the time label follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                stopTextBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible; timing belongs to
     * BlinkController. It is started for paused playback and stopped through stopTextBlink.
     */
    private BlinkController textBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the local one,
     * keep the saved shuffle and repeat modes, are synced into the service and shown; a not-loaded
     * answer starts an expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is worked out before playlist is replaced: false without a service or when
                // the service holds a different playlist, but true when the service holds none, so
                // a connected service with a null playlist is handed the new one below.
                boolean same = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    same = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist matchingPlaylist = Audioplayer_1582192385_f462c9d87d_PlaylistManager.getCurrentPlaylist();
                if (matchingPlaylist != null) {
                    playlist = matchingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved straight back through the manager, with
                    // the modes set above.
                    savePlaylist();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                    }
                }
            } else if ("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    same = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist matchingPlaylist = Audioplayer_1582192385_f462c9d87d_PlaylistManager.getCurrentPlaylist();
                if (matchingPlaylist != null) {
                    playlist = matchingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.solvelor.music.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Hands the playlist to the manager through its static setter before starting the SAVE action,
     * so the service has it when it runs.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.solvelor.music.Audioplayer_1582192385_f462c9d87d.PlaylistManager.action.SAVE",
                null, Audioplayer_1582192385_f462c9d87d.this, Audioplayer_1582192385_f462c9d87d_PlaylistManager.class);
        playlistIntent.putExtra("com.solvelor.music.PlaylistManager.extra.FILENAME", "Audioplayer_1582192385_f462c9d87d_playlist.json");
        Audioplayer_1582192385_f462c9d87d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Context entries carry the playlist index as item id and the action as group id, as set up in
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the base class, and every
     * known group counts as handled even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemIndex = item.getItemId();
        int groupId = item.getGroupId();
        if (itemIndex != -1) {
            switch (groupId) {
                case 19: { // delete selected track from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // With the cache service connected the file is deleted directly;
                            // otherwise that service is started with a DELETE intent carrying the
                            // URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteItem = new Intent("com.solvelor.music.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteItem.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteItem);
                            }
                        }
                    }
                    break;
                }
                case 18: { // reset track to 0 seconds and 0 bytes
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // For the service's current track playback is rewound to 0 as well as the
                        // stored size reset; any other track needs the cache service to reset its
                        // size. The list is redrawn only if something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setNotifying(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemKey(itemIndex), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(itemIndex), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 17: { // stop playing
                    // Stop and pause act only when the chosen row is the service's current track
                    // on this playlist; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setNotifying(false);
                        Intent stopPod = new Intent(audioService.getStopAction(),
                                null, Audioplayer_1582192385_f462c9d87d.this, audioService.getClass());
                        startService(stopPod);
                    }
                    break;
                }
                case 16: { // pause playing track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setNotifying(false);
                        Intent pausePod = new Intent(audioService.getPauseAction(),
                                null, Audioplayer_1582192385_f462c9d87d.this, audioService.getClass());
                        startService(pausePod);
                    }
                    break;
                }
                case 15:
                case 14: { // play selected track
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 13: { // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 12: { // queue for download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadItem = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadItem.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
                                downloadItem.putExtra("com.solvelor.music.extra.AUTOPLAY", false);
                                this.startService(downloadItem);
                            }
                        }
                    }
                    break;
                }
                case 11: { // queue for download and play when cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Prepares what runs after the download: an AudioService PLAY intent
                            // with the track index, playlist id, manager action prefix and title,
                            // plus a PendingIntent that loads the playlist file. Each
                            // PendingIntent gets its own IdGenerator request code, so one created
                            // earlier with the same action is not reused. The download is then
                            // started with autoplay set, directly on the cache service or through
                            // a DOWNLOAD intent.
                            int receiverRequestCode = IdGenerator.nextId();
                            Playlist newPlaylist = playlist;
                            String title = audioItem.title;
                            // tell Intent to start playback when done
                            Intent playItem = new Intent("com.solvelor.music.audio.action.PLAY",
                                    null, Audioplayer_1582192385_f462c9d87d.this, AudioService.class);
                            playItem.putExtra("com.solvelor.music.extra.TRACK_INDEX", itemIndex);
                            playItem.putExtra("com.solvelor.music.extra.PLAYER_TYPE", 0);
                            if (newPlaylist != null) {
                                playItem.putExtra("com.solvelor.music.extra.PLAYLIST_ID", newPlaylist.id);
                            }
                            playItem.putExtra("com.solvelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1582192385_f462c9d87d_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playItem.putExtra("com.solvelor.music.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1582192385_f462c9d87d_PlaylistManager.createLoadIntent(this, "Audioplayer_1582192385_f462c9d87d_playlist.json");
                            PendingIntent loader = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playItem.putExtra("com.solvelor.music.extra.PLAYLIST_LOAD_INTENT", loader);
                            PendingIntent autoplay = PendingIntent.getService(this, receiverRequestCode, playItem, 0);
                            if (autoplay != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplay);
                                } else {
                                    Intent downloadItem = new Intent("com.solvelor.music.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadItem.putExtra("com.solvelor.music.extra.FROM_URI", audioItem.uri);
                                    downloadItem.putExtra("com.solvelor.music.extra.AUTOPLAY", true);
                                    downloadItem.putExtra("com.solvelor.music.extra.AUTOPLAY_INTENT", autoplay);
                                    this.startService(downloadItem);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // The chosen item becomes pendingItem before showDialog(3), because
                            // onPrepareDialog reads it to start the metadata fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Groups 1 to 3 share one flow: without WRITE_SETTINGS the settings screen is
                    // requested first, and with it the storage permission step runs; the group id
                    // doubles as the request type.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        // Share sends the buildTrackText result for the chosen row; a missing
                        // playlist or item shows an error toast and sends nothing.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String trackText = buildTrackText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the pending request, then asks the user to confirm: OK opens the system
     * write-settings screen for this package and waits for onActivityResult with code 50, while
     * Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingPermRequest = requestType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.solvelor.music"));
                            startActivityForResult(intent, 50);
                            return; // don't clear pending request until permission granted
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        default:
                            break;
                    }
                    pendingPermRequest = -1;
                    pendingItemIndex = -1;
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingItemIndex = -1;
                }
            };
            showConfirmDialog(message, listener, cancelListener);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog any other way goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audioplayer_1582192385_f462c9d87d.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the request type from setSoundWithPermission, and a grant sets the sound
     * for the stored item index. A denial does nothing, and the pending fields are cleared after
     * every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Negative indices are ignored; any other tap plays that row at once.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are built only for a valid index; every entry's item id is the row index and its
     * group id selects the action in onContextItemSelected. Track info needs a non-null item, and
     * the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneRadio()) {
                menu.add(1, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
}
