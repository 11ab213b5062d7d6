/*
 * Runs HTTP downloads one after another on a single worker thread and reports each step by local
 * broadcast. onStartCommand either records a cancel time for a URI or counts a download in and
 * hands it to the worker. The shared counter and the newest start id decide when the service stops
 * itself. Each download streams into a ".part" file that is renamed to the target only when
 * complete and not cancelled.
 */
package com.solvelor.music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads extra FROM_URI to extra TO_PATH over HTTP, one download at a time, refusing the content types in
 * extra UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with
 * extra AUDIO_CACHE_FILENAME. Action CANCEL stops the downloads of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends Service {

    private static final String EXTRA_PREFIX = "com.solvelor.music.extra.";
    private static final String BROADCAST_PREFIX = "com.solvelor.music.FileDownloader.broadcast.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps each URI to the cancel time recorded for it; a download counts as cancelled only if it
     * was requested at or before that time, so a later request for the same URI still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Counts downloads handed to the worker but not yet finished; the service stops only when this
     * reaches zero.
     */
    private final AtomicInteger queued = new AtomicInteger();
    /** The newest start id, which stopSelf needs to stop the service. */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if ("com.solvelor.music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Without TIMESTAMP the cancel time is now, so it covers every download of that URI
            // requested so far.
            cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            lastStartId = startId;
            // With downloads still queued, the worker's own stopSelf call stops the service later
            // instead.
            if (queued.get() == 0) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        // Counted before execute, so the worker cannot see zero while this task is still waiting.
        queued.incrementAndGet();
        lastStartId = startId;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                if (queued.decrementAndGet() == 0) {
                    // stopSelf(int) stops only if the id is still the newest start the system
                    // delivered, so a request that arrives meanwhile keeps the service alive.
                    stopSelf(lastStartId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        // Example: a cancel at 5000 stops a request stamped 4000 but not one stamped 6000; a
        // request with no TIMESTAMP reads 0 and is covered by any recorded cancel.
        return cancelled != null && cancelled >= requested;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        long requested = request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
        File target = new File(toPath);
        // Writing to a separate file keeps the target from ever holding a partial download.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (isCancelled(uri, requested)) {
                broadcast(request, "CANCELLED", null);
                return;
            }
            broadcast(request, "DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                for (String type : refused) {
                    // Prefix match on the lowercased type, so "text/html; charset=utf-8" is
                    // refused by "text/html"; a refused entry with capitals never matches.
                    if (contentType.toLowerCase().startsWith(type)) {
                        throw new IOException("Refused content type " + contentType + " for " + uri);
                    }
                }
            }
            // -1 when the server sends no length, so TOTAL_BYTES is then -1.
            long total = connection.getContentLengthLong();
            long progress = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per 16 KiB read; breaking here closes both streams before the
                    // check below deletes the partial file.
                    if (isCancelled(uri, requested)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = new Intent();
                    progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    broadcast(request, "PROGRESS", progressIntent);
                }
            }
            // Checked again to also catch a cancel that came after the last read.
            if (isCancelled(uri, requested)) {
                partial.delete();
                broadcast(request, "CANCELLED", null);
            } else if (partial.renameTo(target)) {
                broadcast(request, "DOWNLOADED", null);
            } else {
                throw new IOException("Cannot write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a failed rename, removes the partial file before reporting
            // ERROR.
            partial.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            broadcast(request, "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends a broadcast carrying the request's extras (and the given ones). */
    private void broadcast(Intent request, String name, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can tell downloads apart by FROM_URI or
        // TO_PATH; extras added after it replace keys of the same name.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
