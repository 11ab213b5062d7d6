package com.solvelor.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast statistics page ("7.html") of a live stream's server, executed with the stream's URL.
 * The listener is told of the statistics, or of an error and then of {@link ShoutcastInfo#empty()}.
 */
public class StreamMetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** Error code: the page could not be read. */
    public static final int ERROR_UNREADABLE = -1;
    /** Error code: the server answered with something other than a statistics page. */
    public static final int ERROR_NOT_STATISTICS = -3;

    public interface DownloadListener {
        void onInfoDownloaded(ShoutcastInfo info);

        /** The stream's URL, and the HTTP status or one of the error codes. */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public StreamMetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // SHOUTcast servers send the stream itself to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = status;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1 && page.size() < 65536) {
                    page.write(buffer, 0, count);
                }
            }
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                errorCode = ERROR_NOT_STATISTICS;
            }
            return info;
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onInfoDownloaded(info);
    }
}
