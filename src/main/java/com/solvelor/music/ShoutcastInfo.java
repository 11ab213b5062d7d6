package com.solvelor.music;

/**
 * A SHOUTcast server's statistics for its stream, as its "7.html" page gives them.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** Not 0 when the server is online. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The info of a stream whose statistics could not be had; compared by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses the body of a 7.html page: "current listeners, status, peak listeners, max listeners,
     * unique listeners, bitrate, song title" inside the body element. Returns null for any other page.
     */
    public static ShoutcastInfo parse(String page) {
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
