/*
 * Checks one screen's playlist manager service by calling onHandleIntent directly and reading the
 * local broadcasts it sends. handle clears the record, runs one intent, idles the looper and
 * returns the broadcast names with the prefix cut off. expand puts a builder's playlist in the
 * manager's shared slot and sends EXPAND with four array resource ids, asking for a save, while
 * load builds a LOAD intent with a maximum age. status reads the manager's stored status by name,
 * so each test checks the broadcasts and the status together.
 */
package com.solvelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ID = "Audioplayer_1582192022_8147a5fc38";
    /**
     * Actions and broadcasts carry the screen id in their prefix, while extras use a single prefix
     * without it.
     */
    private static final String PREFIX = "com.solvelor.music." + ID + ".PlaylistManager.";
    private static final String EXTRA = "com.solvelor.music.PlaylistManager.extra.";
    /**
     * This is the file name AudioScreensTest expects to be absent for screens whose playlists are
     * not expandable.
     */
    private static final String FILE = ID + "_playlist.json";

    private Audioplayer_1582192022_8147a5fc38_PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        manager = Robolectric.setupService(Audioplayer_1582192022_8147a5fc38_PlaylistManager.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<String> handle(Intent intent) {
        // The list is cleared first so each call returns only its own broadcasts; it stays
        // readable afterwards, so their extras can still be checked.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so they arrive only when it idles.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // For example the action PREFIX + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return names;
    }

    private String status() {
        return Audioplayer_1582192022_8147a5fc38_PlaylistManager.readStatus(manager).name();
    }

    private void expand() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(manager);
        builder.assetPath = ID + "/playlist_2";
        builder.ownerClassName = ID;
        // The built playlist goes into the shared slot before EXPAND, and the expanded result is
        // read back from that same slot.
        Audioplayer_1582192022_8147a5fc38_PlaylistManager.setSharedPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1582192022_8147a5fc38_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1582192022_8147a5fc38_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582192022_8147a5fc38_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1582192022_8147a5fc38_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Asking to save after expanding is why two broadcasts are expected, expanded then saved.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(intent));
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // The age is in milliseconds; these tests use 86400000, one day, or 0.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandsTheArraysWithTheirPlaylistFileAndSavesThem() {
        assertTrue(Playlist.isExpandable(manager, R.array.Audioplayer_1582192022_8147a5fc38_track_types,
                R.array.Audioplayer_1582192022_8147a5fc38_track_files));
        expand();
        Playlist expanded = Audioplayer_1582192022_8147a5fc38_PlaylistManager.getSharedPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Morning Tune", expanded.getItem(0).title);
        assertEquals("Evening Tune", expanded.getItem(1).title);
        // The item keeps only the file name as its uri and is marked as an asset, while the folder
        // is held on the playlist.
        assertEquals("track3.wav", expanded.getItem(2).uri);
        assertTrue(expanded.getItem(2).isAsset());
        assertEquals(ID + "/playlist_2", expanded.folder);
        assertTrue(manager.getFileStreamPath(FILE).exists());
        assertEquals("SAVED", status());
    }

    @Test
    public void loadsAFreshFileAndRefusesAStaleOne() throws Exception {
        expand();
        Playlist expanded = Audioplayer_1582192022_8147a5fc38_PlaylistManager.getSharedPlaylist();
        // The index and repeat mode are changed and saved so that the load can be shown to restore
        // them.
        expanded.setCurrentIndex(2);
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(expanded).save(manager, FILE);
        // Clearing the shared slot means the playlist checked next can only come from the file.
        Audioplayer_1582192022_8147a5fc38_PlaylistManager.setSharedPlaylist(null);

        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(86400000L)));
        assertEquals("FRESH", status());
        Playlist loaded = Audioplayer_1582192022_8147a5fc38_PlaylistManager.getSharedPlaylist();
        assertEquals(3, loaded.size());
        assertTrue(loaded.getItem(1).isSameAs(expanded.getItem(1)));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(expanded.timestamp, loaded.timestamp);
        assertEquals(ID, loaded.id);

        // a re-save keeps the playlist's own time, so it still goes stale
        loaded.timestamp -= 2 * 86400000L;
        // Moving the time back two days makes the saved playlist older than the one-day limit.
        new Playlist.PlaylistLoader(loaded).save(manager, FILE);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load(86400000L)));
        assertEquals("STALE", status());
        // The NOT_LOADED broadcast also carries the status as an extra.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A maximum age of 0 loads the same stale file, so zero turns the age check off.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(0L)));
    }

    @Test
    public void reportsAMissingOrUnreadableFile() throws Exception {
        // Before any save there is no file, so the load reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load(86400000L)));
        assertEquals("NOT_FOUND", status());
        // Text that is not JSON gives a file that exists but cannot be read, which yields
        // ERROR_LOADING.
        try (java.io.OutputStream out = manager.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load(86400000L)));
        assertEquals("ERROR_LOADING", status());
        // After a failed load the manager no longer counts as busy.
        assertFalse(Audioplayer_1582192022_8147a5fc38_PlaylistManager.isLoadingOrExpanding(manager));
    }
}
