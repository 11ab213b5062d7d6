package com.solvelor.music;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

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
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, track types).
     */
    public static class PlaylistExpander {
        /** The asset folder of the bundled tracks. */
        public String assetPath;
        /** The id of the playlist: the class name of the screen that owns it. */
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds an item for each entry of the arrays. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(ownerClassName, items);
            playlist.folder = assetPath;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }
    }
}
