/*
 * Checks the two track-info tasks against local sources: StreamMetadataTask against an HttpServer
 * on a loopback port, and FileMetadataTask against tags registered with the media metadata shadow.
 * Both listeners add what they receive to one results list, storing infos and details as objects
 * and errors as "url code" strings. await then waits until the expected number of results has come
 * in.
 */
package com.solvelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String page;
    private final List<Object> results = new ArrayList<>();

    private final StreamMetadataTask.DownloadListener streamListener = new StreamMetadataTask.DownloadListener() {
        @Override
        public void onInfoDownloaded(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the stream URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, from the current page field, while the tasks are given a /live
        // URL; a parsed result therefore means the task read /7.html on the stream's host.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void await(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper where task results
        // are delivered; it stops early once count results are in, then requires exactly that
        // many.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, results.size());
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void parsesTheStatisticsPageOfTheStreamServer() throws Exception {
        // The fields are read by position: 12 current listeners, 1 server status, 40 peak, 100
        // max, 9 unique and 128 bitrate. Everything after the sixth comma is the title, so "Song
        // One, Live" keeps its comma.
        page = "<html><body>12,1,40,100,9,128,Song One, Live</body></html>";
        new StreamMetadataTask(streamListener).execute(streamUrl());
        await(1);
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals("Song One, Live", info.getStreamTitle());
        assertEquals(1, info.serverStatus);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void reportsAnUnreadablePageWithTheStreamUrlThenNoInfo() throws Exception {
        page = "<html><body>Not a statistics page</body></html>";
        new StreamMetadataTask(streamListener).execute(streamUrl());
        await(2);
        // A page that does not parse gives error code -3 with the stream URL, followed by the
        // shared empty info instance.
        assertEquals(streamUrl() + " -3", results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));

        // With the server stopped the request fails, giving -1 and again the empty info.
        server.stop(0);
        results.clear();
        new StreamMetadataTask(streamListener).execute(streamUrl());
        await(2);
        assertEquals(streamUrl() + " -1", results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));
    }

    @Test
    public void passesAFilesTagsToTheListener() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new FileMetadataTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackDetails details) {
                results.add(details);
            }
        }).execute(path);
        await(1);
        TrackDetails details = (TrackDetails) results.get(0);
        assertEquals("The Band", details.artist);
        assertEquals("First Album", details.album);
        assertEquals("1999", details.year);
        // No genre was registered, so it comes back as an empty string.
        assertEquals("", details.genre);
    }
}
