/*
 * Plays a Playlist with one MediaPlayer at a time and reports every change as a local broadcast in
 * the default category: state, now-playing text, track changes, seeks and errors. Start intents
 * drive play, pause, stop, previous and next. A play request for a playlist not yet in memory
 * sends its load PendingIntent, then waits for onPlaylistLoaded with the same id or a manager's
 * failure broadcast. Bound screens call the public methods through ServiceBinder. The only place a
 * player is created first goes through releasePlayer.
 */
package com.solvelor.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * The playback service: plays the current playlist with MediaPlayer and tells the screens what it does through
 * local broadcasts. The screens bind it for its API and start it with its actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers both waiting for a playlist load and MediaPlayer's asynchronous prepare.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String TAG = "AudioService";
    private static final String ACTION_PREFIX = "com.solvelor.music.audio.action.";
    private static final String BROADCAST_PREFIX = "com.solvelor.music.broadcast.";
    private static final String EXTRA_PREFIX = "com.solvelor.music.extra.";

    /**
     * The live instance, through which the static playlist-manager callbacks reach the service.
     * onDestroy clears it only if it still points at this instance.
     */
    private static AudioService runningService;

    /** The position to start the next track at, in milliseconds. */
    public int startPosition;

    /**
     * The static callbacks post their work here, so the fields they touch change on the main
     * thread, like those changed by the lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer. Position, duration and seeking
     * depend on it, because the player cannot report them before it is prepared.
     */
    private boolean prepared;
    private boolean notifying;
    private String nowPlayingText = "";
    /** A play request waiting for its playlist to be loaded by its playlist manager. */
    private String pendingPlaylistId;
    /**
     * Set when a load is requested. clearPendingPlay does not reset it, which onPlaylistLoaded
     * relies on when it plays this index after clearing.
     */
    private int pendingTrackIndex = -1;
    /**
     * Registered only while a load with a manager prefix is pending; null otherwise.
     */
    private BroadcastReceiver playlistManagerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A load is needed only when the intent names a playlist, carries a load intent, and
            // that playlist is not already the current one. For example, a request for playlist a
            // while a is current just plays the index.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"),
                        intent.getStringExtra(EXTRA_PREFIX + "TITLE"), loadIntent);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // If previous leaves the index unchanged while paused, play resumes the track instead
            // of restarting it.
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // The next track is played only when advance reports a move; otherwise playback
            // carries on as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player and any failure receiver are released before the instance reference is
        // dropped.
        releasePlayer();
        unregisterPlaylistManagerReceiver();
        // A newer instance may already have replaced the reference in its onCreate, so it is
        // cleared only while it still points here.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the service is to show a notification while it plays. */
    public void setNotifying(boolean notifying) {
        this.notifying = notifying;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a live stream is playing or being prepared. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isLiveStream() && !isStopped();
    }

    /** Whether a track is loaded, so that it has a position and a duration. */
    public boolean hasTrack() {
        return prepared && player != null;
    }

    public int getCurrentPosition() {
        // -1 means no prepared track, which callers must not treat as a position.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // POSITION_CHANGED carries the requested position and is sent as soon as the seek is
            // issued, not when it completes.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            send(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called by a playlist manager (on its worker thread) when it has loaded a playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The static reference is read once on the calling thread, and the work is posted to the
        // main thread. A missing service or playlist drops the call.
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a playlist whose id matches the pending request is taken, so a late
                    // result for an earlier or cleared load is ignored, since clearing sets the
                    // pending id to null.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.setPlaylist(loaded);
                        // This unregisters the failure receiver; pendingTrackIndex survives it and
                        // is played next.
                        service.clearPendingPlay();
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /** Called by a playlist manager (on its worker thread) when it has expanded the given playlist anew. */
    public static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = runningService;
        if (service != null && source != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // a track waiting for the old file of this playlist would play from a stale list
                    if (source.id != null && source.id.equals(service.pendingPlaylistId)) {
                        // The request is dropped and Stopped is reported, so nothing plays until a
                        // new play request arrives.
                        service.clearPendingPlay();
                        service.setState(PlaybackState.Stopped);
                    }
                }
            });
        }
    }

    private void loadAndPlay(String playlistId, int index, String managerPrefix, String title, PendingIntent loadIntent) {
        // The current track is released and any earlier pending request is cleared with its
        // receiver, so only the newest load can complete.
        releasePlayer();
        clearPendingPlay();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Without a prefix no failure receiver is registered. The request then ends only through a
        // matching onPlaylistLoaded or onPlaylistExpanded, a stop, a newer load or a cancelled
        // load intent.
        if (managerPrefix != null) {
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Either failure action ends the request and is shown as the no-playlist
                    // error.
                    clearPendingPlay();
                    setState(PlaybackState.Stopped);
                    sendError(getString(R.string.error_no_playlist));
                }
            };
            // For a prefix p. the filter takes p.broadcast.PLAYLIST_NOT_LOADED and
            // p.broadcast.ERROR. Adding the default category lets broadcasts that carry it match.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Screens show the requested title while the playlist loads.
        setNowPlayingText(title);
        setState(PlaybackState.Preparing);
        try {
            // A cancelled PendingIntent ends the request at once and reports Stopped.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlay();
            setState(PlaybackState.Stopped);
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        unregisterPlaylistManagerReceiver();
    }

    private void unregisterPlaylistManagerReceiver() {
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /** Plays the track at the index, or resumes it when it is the paused current track. */
    private void play(int index) {
        // No playlist or an invalid index gives the no-track error and leaves current playback
        // untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.no_track));
            return;
        }
        // The track is resumed rather than restarted only when playback is paused, the player is
        // prepared and the requested index is already current.
        if (isPaused() && hasTrack() && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // releasePlayer clears prepared, so hasTrack stays false until onPrepared runs for the new
        // player.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // TRACK_CHANGED goes out before preparation, so screens update even if the track then
        // fails to open.
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        // An untitled item shows its URI instead.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset path is the playlist folder plus the item's file name; folder demo and
                // uri a.mp3 open demo/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed as soon as setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once; onPrepared or onError later ends the Preparing state.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + item.uri, e);
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    private void pause() {
        // A pause during preparation is ignored, so the track still starts once it is prepared.
        if (isPlaying() && hasTrack()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Stopping also cancels a pending playlist load.
        releasePlayer();
        clearPendingPlay();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there is no player, which keeps hasTrack false.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The start position is used once and then reset, so later tracks start from the
        // beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance reports a next track it is played; otherwise playback stops and any pending
        // load is cleared.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The message names the track through the current now-playing text.
        sendError(getString(R.string.error_unable_to_play, nowPlayingText));
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The same state is stored on the current playlist as playerState.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Every state broadcast from this service carries player type 0.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        send(intent);
    }

    private void setNowPlayingText(String text) {
        // A null text becomes empty, so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast gets the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
