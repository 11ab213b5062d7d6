/*
 * Exercises AudioCacheService and FileDownloader against a local HTTP server that serves a full
 * song, an HTML page named like an mp3, and a slow stream. Intents that the code under test starts
 * are not delivered on their own. awaitBroadcast plays the system's part: it passes them to the
 * service instances kept in started, idles the main looper, and polls the recorded local
 * broadcasts until the wanted one arrives. Each test gets a fresh server on a free port and a
 * service created in setUp, whose receiver records the cache broadcasts.
 */
package com.solvelor.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.solvelor.music.AudioCache.";
    /**
     * setUp fills it with bytes that repeat every 256 values, so index 300 holds 44, and a shifted
     * or truncated copy fails the byte-by-byte comparison.
     */
    private static final byte[] SONG = new byte[40000];

    private HttpServer server;
    private String base;
    private AudioCacheService service;
    /**
     * Maps a service class to the one instance that receives its intents, so awaitBroadcast reuses
     * the service under test instead of building a second one.
     */
    private final Map<Class<?>, Service> started = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // A zero length makes the server send a body of unknown length, which is closed at
            // once, so only the text/html header carries meaning.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends 100 blocks of 512 bytes with a 50 ms pause after each, about five seconds
                // in all, which leaves the cancel test time to see DOWNLOADING before the end.
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[512]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception stopped) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = startService();
        IntentFilter filter = new IntentFilter();
        // Only these six actions are recorded, so any other name passed to awaitBroadcast can
        // never match.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered through the service's LocalBroadcastManager, which is the application-wide
        // instance, so it keeps recording after a new service replaces this one.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioCacheService startService() {
        // setupService creates the service and runs its onCreate.
        AudioCacheService created = Robolectric.setupService(AudioCacheService.class);
        started.put(AudioCacheService.class, created);
        return created;
    }

    /** Hands the services started so far their intents, as the system would, until a broadcast of that name. */
    private Intent awaitBroadcast(String name) throws Exception {
        return awaitBroadcast(name, 10000);
    }

    private Intent awaitBroadcast(String name, long millis) throws Exception {
        // One deadline covers the whole wait. Each round drains the started-service queue, idles
        // the main looper, checks the broadcasts, then sleeps 20 ms to let background threads
        // progress.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent next;
            // An intent for a class not yet in started gets a service built with that intent and
            // created once, then kept for later intents; every delivery uses start id 1.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                Service target = started.get(type);
                if (target == null) {
                    target = Robolectric.buildService(type.asSubclass(Service.class), next).create().get();
                    started.put(type, target);
                }
                target.onStartCommand(next, 0, 1);
            }
            ShadowLooper.idleMainLooper();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(CACHE + "broadcast." + name)) {
                    // The match is taken out of the list, so a second wait for the same name needs
                    // a new broadcast; the method returns right after the removal, so the loop
                    // never continues over the changed list.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        // The message lists what did arrive, to show which step went astray.
        throw new AssertionError("no " + name + " broadcast; got " + broadcasts);
    }

    private void send(String action, String uri) {
        // Hands the action straight to the service under test with start id 1, without the
        // started-service queue; the outcome is read afterwards from the broadcasts.
        Intent intent = new Intent(CACHE + "action." + action, null, service, AudioCacheService.class);
        intent.putExtra("com.solvelor.music.extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void downloadsIntoTheCacheOnceAndDeletes() throws Exception {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", uri);
        Intent downloaded = awaitBroadcast("DOWNLOADED");
        String path = downloaded.getStringExtra("com.solvelor.music.extra.TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertEquals(path, service.getFilePath(uri));
        // getFilePath gives the cached path both for the remote uri and for that path itself.
        assertEquals(path, service.getFilePath(path));

        // A second download of a cached uri must answer ALREADY_IN_CACHE with the same path
        // instead of fetching again.
        send("DOWNLOAD", uri);
        assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra("com.solvelor.music.extra.TO_PATH"));

        send("DELETE", uri);
        awaitBroadcast("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        String uri = base + "/page.mp3";
        send("DOWNLOAD", uri);
        Intent error = awaitBroadcast("ERROR");
        assertEquals(uri, error.getStringExtra("com.solvelor.music.extra.FILE"));
        // The error message must name the content type the server sent.
        assertTrue(error.getStringExtra("com.solvelor.music.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        // Calls downloadFile directly and polls the state through awaitNothing, which pumps the
        // services for 300 ms a call; both waits share one five-second deadline.
        service.downloadFile(uri);
        long end = System.currentTimeMillis() + 5000;
        while (service.getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADING && System.currentTimeMillis() < end) {
            awaitNothing();
        }
        service.cancelDownload(uri);
        while (service.getCacheItem(uri).state != CacheItem.CacheState.CANCELLED && System.currentTimeMillis() < end) {
            awaitNothing();
        }
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        // The partly written file must be gone after the cancel.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloaderStopsWhenItsLastRequestIsDone() throws Exception {
        FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
        Intent cancel = new Intent("com.solvelor.music.FileDownloader.action.CANCEL", null, downloader, FileDownloader.class);
        cancel.putExtra("com.solvelor.music.extra.FROM_URI", base + "/slow.mp3");
        downloader.onStartCommand(cancel, 0, 1);
        // Start id 1 is the cancel's own, so with no download queued it must stop the service at
        // once.
        assertEquals("a cancel with nothing queued stops it", 1, shadowOf(downloader).getStopSelfId());

        Intent download = new Intent(null, null, downloader, FileDownloader.class);
        download.putExtra("com.solvelor.music.extra.FROM_URI", base + "/slow.mp3");
        download.putExtra("com.solvelor.music.extra.TO_PATH", new File(downloader.getCacheDir(), "slow.mp3").getPath());
        download.putExtra("com.solvelor.music.extra.TIMESTAMP", System.currentTimeMillis());
        // The download takes start id 2, and the cancel, now carrying a timestamp taken after the
        // download's, takes start id 3. The loop waits up to five seconds for stopSelf with 3.
        downloader.onStartCommand(download, 0, 2);
        cancel.putExtra("com.solvelor.music.extra.TIMESTAMP", System.currentTimeMillis());
        downloader.onStartCommand(cancel, 0, 3);
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(downloader).getStopSelfId() != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("stopped with the start id of the cancel that came during the download",
                3, shadowOf(downloader).getStopSelfId());
    }

    private void awaitNothing() throws Exception {
        try {
            // "NONE" is not among the recorded actions, so this wait always times out after 300
            // ms, and the AssertionError it throws is the normal way it ends.
            awaitBroadcast("NONE", 300);
        } catch (AssertionError timeUp) {
            // each call pumps the services for a while
        }
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        service.setCurrentCache("audio_cache.dat");
        String uri = base + "/song.mp3";
        send("DOWNLOAD", uri);
        String path = awaitBroadcast("DOWNLOADED").getStringExtra("com.solvelor.music.extra.TO_PATH");
        // the cache saves itself once its downloads are done
        awaitBroadcast("SAVED");
        // An explicit SAVE_CACHE must answer with a second SAVED that names the cache file.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        assertEquals("audio_cache.dat", awaitBroadcast("SAVED").getStringExtra("com.solvelor.music.extra.FILENAME"));

        AudioCacheService.registerMap("audio_cache.dat", null);
        // Earlier broadcasts are dropped, so the LOADED awaited below can only come from the new
        // service.
        broadcasts.clear();
        // A fresh service replaces the old one in started and, given the same cache name, must
        // load the saved entries back.
        service = startService();
        service.setCurrentCache("audio_cache.dat");
        awaitBroadcast("LOADED");
        assertTrue(service.isItemCached(uri));
        assertEquals(path, service.getFilePath(uri));
    }
}
