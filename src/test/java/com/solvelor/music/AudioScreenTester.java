/*
 * Opens a numbered Audioplayer screen the way a user would: it clicks the screen's entry in the
 * home list and builds the activity from the intent that click started. Helpers read rows, titles,
 * resource arrays and preferences from that screen. Each action (click, menu, contextMenu) is
 * followed by host.run(), as after setup. Each check method asserts one behaviour.
 * checkExpandLoadRefresh builds two testers in a row, so the second sees the playlist file the
 * first saved.
 */
package com.solvelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives an audio screen as a person would, through the home screen that opens it; each check is one job of
 * the screen. The screen tests share it, each screen being its own code.
 */
final class AudioScreenTester {

    /**
     * Shared with the checks, which read host.audioService to inspect playback.
     */
    final ServiceHost host = new ServiceHost();
    final String id;
    final Activity screen;
    /**
     * Kept so a check can drive the screen's lifecycle, as checkBlinkStopsOnLeaving does with
     * stop().
     */
    private final ActivityController<? extends Activity> controller;

    /** Opens the screen from its entry in the home list. */
    AudioScreenTester(String id) {
        this.id = id;
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<String> classes = Arrays.asList(home.getResources().getStringArray(R.array.home_classes));
        // The position of the class name in home_classes is used as the list position to click, so
        // a screen missing from the array fails here.
        int entry = classes.indexOf("com.solvelor.music.Audioplayer_" + id);
        assertTrue("the home lists Audioplayer_" + id, entry >= 0);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        list.performItemClick(null, entry, entry);
        // The click is expected to start an activity; the tester builds that class with the same
        // intent, so the extras the home screen put in it reach the screen.
        Intent opened = shadowOf(home).getNextStartedActivity();
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        screen = controller.get();
        host.run();
    }

    String[] resourceArray(String name) {
        // Looks up an array named after the screen, so resourceArray("titles") reads
        // Audioplayer_<id>_track_titles; an unknown name gives id 0, and getStringArray then
        // throws.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier("Audioplayer_" + id + "_track_" + name, "array", screen.getPackageName()));
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    ViewGroup rows() {
        // Rows are taken from the recycler's first child, so positions count from that group's
        // first laid-out child.
        return (ViewGroup) list().getChildAt(0);
    }

    String rowTitle(int position) {
        return ((TextView) rows().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    String trackTitle() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        host.run();
    }

    void menu(int itemId) {
        screen.onOptionsItemSelected(new RoboMenuItem(itemId));
        host.run();
    }

    void contextMenu(int groupId, int position) {
        // The item id carries the track position and the group id carries the action; the checks
        // use group 6 for track info, 4 for share and 1 for ringtone.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(groupId);
        screen.onContextItemSelected(item);
        host.run();
    }

    /** The timestamp of the screen's saved playlist file. */
    long savedPlaylistTime() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reads the playlist file the screen saves, and the loader exposes that file's timestamp
        // after load.
        loader.load(screen, "Audioplayer_" + id + "_playlist.json");
        return loader.timestamp;
    }

    /**
     * The expandable playlist is expanded and saved on first start, loaded from its file on the next (a new
     * tester), and Refresh expands it again.
     */
    static void checkExpandLoadRefresh(String id, int expandedRows) throws Exception {
        AudioScreenTester first = new AudioScreenTester(id);
        assertEquals(expandedRows, first.rows().getChildCount());
        long expanded = first.savedPlaylistTime();
        // Moves the main looper five seconds on before the second tester, so the save after
        // Refresh, asserted below, can carry a later timestamp than this one.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        AudioScreenTester next = new AudioScreenTester(id);
        assertEquals(expandedRows, next.rows().getChildCount());
        // An equal timestamp shows the second start loaded the file instead of expanding and
        // saving again.
        assertEquals(expanded, next.savedPlaylistTime());

        next.menu(R.id.refresh);
        assertEquals(expandedRows, next.rows().getChildCount());
        assertTrue(next.savedPlaylistTime() > expanded);
    }

    String preference(String key) {
        // The preferences file has this fixed name, and a missing key reads as null.
        return screen.getSharedPreferences("com.solvelor.music.AudioActivity", Activity.MODE_PRIVATE).getString(key, null);
    }

    /** The list shows the playlist's tracks. */
    void checkList(int expectedRows) {
        assertEquals(expectedRows, rows().getChildCount());
        assertEquals(resourceArray("titles")[0], rowTitle(0));
    }

    /** A tap plays the track, and pause, next and previous follow, with the title and the controls. */
    void checkPlayback() {
        // Taps the second row, so the service's current index must be 1.
        rows().getChildAt(1).performClick();
        host.run();
        AudioService service = host.audioService;
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        String playing = service.getCurrentItem().title;
        assertEquals(playing, trackTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getCurrentItem().title, trackTitle());
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // One second of main-looper time must show "0:01", and the total "0:03" is a track of 3000
        // to 3999 ms as TimeFormatter renders m:ss.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }

    /** While paused the current time blinks, until the screen is left. */
    void checkBlinkStopsOnLeaving() {
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // Half a second into the pause, the blink is expected to have hidden the time.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        controller.stop();
        // Checked after each of two more half-second steps, so a blink that kept toggling after
        // stop() would be caught in one of them.
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    /** Shuffle and repeat, from the buttons and from the menu, are kept in the preferences and reach the service. */
    void checkShuffleAndRepeat() {
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
        // The modes set before any track played must reach the service once a track is started.
        rows().getChildAt(0).performClick();
        host.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    /** Track info of a bundled track shows its tags in the track-info dialog. */
    void checkTrackInfo(int position, String folder) throws Exception {
        String file = resourceArray("files")[position];
        String title = rowTitle(position);
        try (AssetFileDescriptor fd = screen.getAssets().openFd(folder + "/" + file)) {
            // Tags registered under this data source are what the shadow retriever returns for it;
            // no year tag is registered.
            DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Trio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Light");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        }
        contextMenu(6, position);
        // The info task runs in the background, so this polls up to 200 times, 10 ms apart, idling
        // the main looper each time, until a showing dialog with an artist field appears.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Dawn Trio", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("First Light", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        TextView genre = (TextView) dialog.findViewById(R.id.genre_text);
        // The dialog comes in two layouts, told apart by whether it has a genre field.
        if (genre != null) {
            // the dialog of a screen that shows a track's genre, comment and path
            assertEquals("Ambient", genre.getText().toString());
            assertEquals(file, ((TextView) dialog.findViewById(R.id.path_text)).getText().toString());
            assertEquals(View.GONE, dialog.findViewById(R.id.comment_text).getVisibility());
        } else {
            // No year tag was registered, and this layout is expected to hide the year row.
            assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
        }
    }

    /** Ringtone starts SetRingtoneService with the track, which makes it the default ringtone. */
    void checkRingtone(int position, String folder) {
        // Shared storage is set to mounted and write permission is granted before the ringtone
        // action, so the copy into shared storage can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(1);
        // Called directly instead of through contextMenu, which would run the host before the
        // started intent could be inspected.
        screen.onContextItemSelected(item);
        // peek leaves the intent queued, so host.run() below can still deliver it to
        // SetRingtoneService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertNotNull("Ringtone starts a service", started);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem track = started.getParcelableExtra("com.solvelor.music.SetRingtoneService.AUDIO_ITEM");
        assertEquals(rowTitle(position), track.title);
        assertEquals(folder, started.getStringExtra("com.solvelor.music.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra("com.solvelor.music.SetRingtoneService.RINGTONE_TYPE", 0));
        host.run();
        // A non-null default ringtone uri shows that the service ran its copy and
        // setActualDefaultRingtoneUri.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    /** Share sends the "listening to" text of the track. */
    void checkShare(int position) {
        String title = rowTitle(position);
        contextMenu(4, position);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the start of the text is compared: it must begin with listening_to formatted with
        // the row's title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, title)));
    }

}
