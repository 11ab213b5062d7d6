/*
 * Runs five checks against each of ten audio screens, each through an AudioScreenTester built from
 * the screen's id. The parameter table gives every screen its id, the number of its playlist
 * folder and whether its playlist is expandable. The constructor turns the first two into the
 * folder path that the track-info and ringtone checks use, and the flag picks which branch the
 * last check takes.
 */
package com.solvelor.music;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Each audio screen's jobs, through the screen as the home opens it (each screen is its own code).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is id, playlist number and expandable flag, in the constructor's parameter
        // order; the name pattern on the annotation labels every run with its id, so a failure
        // shows which screen it came from.
        return Arrays.asList(new Object[][] {
                {"1582191971_96bf1455ba", 1, false},
                {"1582192022_8147a5fc38", 2, true},
                {"1582192067_7d91001b25", 3, false},
                {"1582192108_633a808539", 4, true},
                {"1582192149_139f0e04bc", 5, true},
                {"1582192190_0aeea4a1b7", 6, true},
                {"1582192234_712fd709a7", 7, false},
                {"1582192277_6c686ab821", 8, true},
                {"1582192343_c4bd5934ff", 9, false},
                {"1582192385_f462c9d87d", 10, true},
        });
    }

    private final String id;
    private final String folder;
    private final boolean expandable;

    public AudioScreensTest(String id, int playlist, boolean expandable) {
        this.id = id;
        // For example the second row gives "Audioplayer_" + its id + "/playlist_2".
        this.folder = "Audioplayer_" + id + "/playlist_" + playlist;
        this.expandable = expandable;
    }

    @Test
    public void listsAndPlaysTheTracks() {
        AudioScreenTester tester = new AudioScreenTester(id);
        // The three checks share one tester and run in this order.
        tester.checkList(3);
        tester.checkPlayback();
        tester.checkBlinkStopsOnLeaving();
    }

    @Test
    public void keepsShuffleAndRepeat() {
        new AudioScreenTester(id).checkShuffleAndRepeat();
    }

    @Test
    public void showsTrackInfo() throws Exception {
        new AudioScreenTester(id).checkTrackInfo(0, folder);
    }

    @Test
    public void setsTheRingtoneAndShares() {
        AudioScreenTester tester = new AudioScreenTester(id);
        tester.checkRingtone(2, folder);
        tester.checkShare(2);
    }

    @Test
    public void expandsLoadsAndRefreshesAnExpandablePlaylist() throws Exception {
        if (expandable) {
            AudioScreenTester.checkExpandLoadRefresh(id, 3);
        } else {
            // A screen whose playlist is not expandable must still list its tracks, yet leave no
            // file named after its id with "_playlist.json" in app storage.
            AudioScreenTester tester = new AudioScreenTester(id);
            tester.checkList(3);
            assertFalse("a playlist of plain tracks is built from its resources, not saved",
                    tester.screen.getFileStreamPath("Audioplayer_" + id + "_playlist.json").exists());
        }
    }
}
