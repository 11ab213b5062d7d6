package com.solvelor.music;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1582192022_8147a5fc38Test {

    private static final String ID = "1582192022_8147a5fc38";
    private static final String FOLDER = "Audioplayer_1582192022_8147a5fc38/playlist_2";

    @Test
    public void listsAndPlaysTheTracks() {
        AudioScreenTester tester = new AudioScreenTester(ID);
        tester.checkList(3);
        tester.checkPlayback();
    }

    @Test
    public void keepsShuffleAndRepeat() {
        new AudioScreenTester(ID).checkShuffleAndRepeat();
    }

    @Test
    public void showsTrackInfo() throws Exception {
        new AudioScreenTester(ID).checkTrackInfo(0, FOLDER);
    }

    @Test
    public void setsTheRingtoneAndShares() {
        AudioScreenTester tester = new AudioScreenTester(ID);
        tester.checkRingtone(2, FOLDER);
        tester.checkShare(2);
    }

    @Test
    public void expandsLoadsAndRefreshesItsPlaylist() throws Exception {
        AudioScreenTester.checkExpandLoadRefresh(ID, 3);
    }
}
