/*
 * Drives AudioService through its start intents and checks its state, the broadcasts it sends and
 * how the shared Playlist moves. setUp gives the media shadow two remote tracks of 3000 ms and
 * hands the service a two-track playlist that the test keeps a reference to. It also records every
 * state broadcast in states and every now-playing text in texts. send delivers one action with a
 * track index, then idles the main looper so preparation and broadcasts finish before the asserts;
 * the last test exercises Playlist's shuffle order on its own.
 */
package com.solvelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FIRST = "http://127.0.0.1/first.mp3";
    private static final String SECOND = "http://127.0.0.1/second.mp3";

    private AudioService service;
    private Playlist playlist;
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    @Before
    public void setUp() {
        // MediaInfo(3000, 0) is a 3000 ms duration with no preparation delay, so a track is
        // prepared as soon as the looper idles and ends once 3000 ms of looper time pass.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.setupService(AudioService.class);
        playlist = new Playlist("screen", Arrays.asList(
                new AudioItem("First", FIRST, "", AudioItem.TrackType.REMOTE),
                new AudioItem("Second", SECOND, "", AudioItem.TrackType.REMOTE)));
        // The test keeps this same playlist object, so its current index and player state show
        // where the service moved.
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter("com.solvelor.music.broadcast.STATE_CHANGED");
        filter.addAction("com.solvelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent with the state extra counts as a state change; any other matched
                // intent is taken as a now-playing text.
                if (intent.hasExtra("com.solvelor.music.extra.STATE")) {
                    states.add(intent.getStringExtra("com.solvelor.music.extra.STATE"));
                } else {
                    texts.add(intent.getStringExtra("com.solvelor.music.extra.NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        intent.putExtra("com.solvelor.music.extra.TRACK_INDEX", index);
        // Calls onStartCommand directly, with no flags and a fixed start id.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playsPausesResumesStepsAndStops() {
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("First", service.getNowPlayingText());
        // One play from stopped yields Preparing then Playing, and one text for the first track.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(Arrays.asList("First"), texts);
        assertEquals(3000, service.getDuration());

        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        // Resuming after a pause adds only Paused and Playing, with no second Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

        send(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Second", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // Once stopped, the position reads -1 and the playlist records the Stopped state as well.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void advancesOnCompletionByTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // 3100 ms runs past the 3000 ms end of track 1, the last of two, so with repeat off its
        // completion stops playback.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertTrue("repeat off stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK restarts track 1 at its end instead of moving on.
        send(service.getPlayAction(), 1);
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // No new play action is sent: the replayed track 1 ends again and ALL_TRACKS wraps to
        // index 0.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, track 0 ends and play moves on to 1, since a next track exists.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledPlaylistVisitsEveryTrackOnceWithTheCurrentFirst() {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            items.add(new AudioItem("t" + i, "u" + i, "", AudioItem.TrackType.ASSET));
        }
        Playlist shuffled = new Playlist("screen", items);
        shuffled.setCurrentIndex(3);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling while index 3 is current must keep 3 first in the new order.
        shuffled.shuffle();
        List<Integer> visited = new ArrayList<>();
        visited.add(shuffled.getCurrentIndex());
        // advance with COMPLETED returns false once the order is used up, so the loop ends after
        // six tracks.
        while (shuffled.advance(Playlist.AdvanceReason.COMPLETED)) {
            visited.add(shuffled.getCurrentIndex());
        }
        assertEquals(6, visited.size());
        assertEquals(Integer.valueOf(3), visited.get(0));
        assertEquals(6, new java.util.HashSet<>(visited).size());
        // After the order is used up, a MANUAL advance still wraps, back to index 3 as the first
        // of the order.
        assertTrue("a tap on next wraps around", shuffled.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, shuffled.getCurrentIndex());
    }
}
