package com.solvelor.music;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's playlist: its tracks, the current track, and the shuffle and repeat modes that move through them.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a tap on "next", or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random;

    /** The playlist's id: the class name of the screen that owns it. */
    public String id;
    public String title;
    /** The asset folder of the bundled tracks. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String image;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** When the playlist was built from its resources, in epoch milliseconds. */
    public long timestamp;

    private final List<AudioItem> items;
    /** The order of the item indexes when shuffled. */
    private final List<Integer> shuffleOrder = new ArrayList<>();
    private int currentIndex = -1;

    public Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<>(items);
    }

    /** Prepares the shared state the playlists use before they are compared. */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key the download cache knows item {@code index} by: its URL. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether both are the same screen's playlist. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Whether both hold the same items in the same shuffled order. */
    public boolean sameShuffleOrder(Playlist other) {
        if (other == null || other.items.size() != items.size() || !shuffleOrder.equals(other.shuffleOrder)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(Object other) {
        return this == other;
    }

    /** Makes a new shuffled order, the current track first. */
    public void shuffle() {
        initialize();
        shuffleOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffleOrder.add(i);
            }
        }
        Collections.shuffle(shuffleOrder, random);
        if (isValidIndex(currentIndex)) {
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        step(-1, true);
    }

    /**
     * Moves to the next track by the shuffle and repeat modes; returns false when a completed track was the last
     * one to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    private boolean step(int delta, boolean wrap) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && shuffleOrder.size() != count) {
            shuffle();
        }
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        int next = position + delta;
        if (position == -1) {
            next = delta > 0 ? 0 : count - 1;
        } else if (next < 0 || next >= count) {
            if (!wrap) {
                return false;
            }
            next = (next + count) % count;
        }
        currentIndex = shuffled ? shuffleOrder.get(next) : next;
        return true;
    }

    /** Whether a screen's track arrays hold an entry that the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST
                    || (i < files.length && files[i].toLowerCase().endsWith(".m3u"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, track types), expanding each
     * playlist-file entry (an .m3u, bundled or by URL) into the tracks it lists. The screens use it with a Context,
     * the playlist managers with the id and title of the playlist it replaces.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The asset folder of the bundled tracks. */
        public String assetPath;
        /** The id of the playlist: the class name of the screen that owns it. */
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String author;
        public String category;
        public String image;
        /** Where bundled playlist files are read from. */
        public AssetManager assets;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(Context context) {
            assets = context.getAssets();
        }

        public PlaylistExpander(String id, String title) {
            this.ownerClassName = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds an item for each entry of the arrays, and the tracks each playlist-file entry lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.CANCELLED) {
                return this;
            }
            state = ExpanderState.RUNNING;
            try {
                for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(types, i));
                    if (type == AudioItem.TrackType.PLAYLIST || files[i].toLowerCase().endsWith(".m3u")) {
                        readM3u(files[i]);
                    } else {
                        items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
                    }
                }
                if (state != ExpanderState.CANCELLED) {
                    state = ExpanderState.DONE;
                }
            } catch (IOException e) {
                state = ExpanderState.FAILED;
            }
            return this;
        }

        /** Adds the tracks of an .m3u file: "#EXTINF:seconds,title" lines name the location that follows. */
        private void readM3u(String file) throws IOException {
            boolean remote = isUrl(file);
            InputStream in = remote ? new URL(file).openStream() : assets.open(assetPath + "/" + file);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String trackTitle = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma != -1 ? line.substring(comma + 1).trim() : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.TrackType type = isUrl(line) ? AudioItem.TrackType.REMOTE
                                : remote ? null : AudioItem.TrackType.ASSET;
                        if (type != null) {
                            items.add(new AudioItem(trackTitle.length() > 0 ? trackTitle : line, line, "", type));
                        }
                        trackTitle = "";
                    }
                }
            } finally {
                in.close();
            }
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(ownerClassName, items);
            playlist.title = title;
            playlist.folder = assetPath;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        private static boolean isUrl(String location) {
            return location.startsWith("http://") || location.startsWith("https://");
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's storage. Loading takes two steps: {@link #load} reads the
     * file and its timestamp, then {@link #readPlaylist} builds the playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was built, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** The playlist read by {@link #load}. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.optString("title"), item.optString("uri"),
                            item.optString("description"), AudioItem.TrackType.valueOf(item.getString("type")));
                    audioItem.artist = item.optString("artist");
                    audioItem.album = item.optString("album");
                    audioItem.year = item.optString("year");
                    items.add(audioItem);
                }
                Playlist loaded = new Playlist(json.optString("id", null), items);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.image = json.optString("image", null);
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                loaded.timestamp = timestamp;
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist", e);
            }
        }

        /** Writes the playlist, its timestamp carried as it is. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("image", playlist.image);
                out.put("loadMode", playlist.loadMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playerState", playlist.playerState.name());
                out.put("currentIndex", playlist.getCurrentIndex());
                out.put("timestamp", playlist.timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("description", item.description);
                    entry.put("uri", item.uri);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                out.put("items", array);
                out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
