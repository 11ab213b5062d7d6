/*
 * Runs SetRingtoneService on one bundled track and checks both the broadcast it answers with and
 * the default ringtone setting it leaves behind. setRingtone builds the service and listens for
 * RINGTONE_SET and ERROR. It then hands the service one intent with an asset AudioItem, the
 * screen's folder and a ringtone type, and idles the looper so the broadcast arrives before it
 * returns.
 */
package com.solvelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.solvelor.music.SetRingtoneService.";

    private final List<String> broadcasts = new ArrayList<>();

    private SetRingtoneService setRingtone(String file, int type) {
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the name after the prefix, such as "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Morning Tune", file, "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audioplayer_1582192022_8147a5fc38/playlist_2");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Called directly, onHandleIntent runs on the test thread rather than on the service's
        // worker thread.
        service.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void makesABundledTrackTheDefaultRingtone() {
        SetRingtoneService service = setRingtone("track1.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The new default is a media store uri, and only the requested type changes: the alarm
        // default stays unset.
        assertEquals("media", ringtone.getAuthority());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void reportsAMissingTrack() {
        // A file name that is not in the folder gives ERROR and leaves the requested alarm type
        // unset.
        SetRingtoneService service = setRingtone("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
    }
}
