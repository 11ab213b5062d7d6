package com.solvelor.music;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1582191971_96bf1455baTest {

    private static final String ID = "1582191971_96bf1455ba";
    private static final String FOLDER = "Audioplayer_1582191971_96bf1455ba/playlist_1";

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
}
