package com.torvevio.cheb.khaled.app.zrikaphone;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current position, and the shuffle and repeat modes
 * that choose the track that comes next.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Why the playlist moves on: the user asked, or the current track ended. */
    public enum AdvanceType {
        MANUAL, TRACK_ENDED
    }

    /** How a playlist came to be. */
    public enum Creation {
        AUTOMATIC, MANUAL
    }

    /** Shared by every playlist's shuffle; made by {@link #checkInitialized()}. */
    private static Random random;

    public String id;
    public String title;
    /** The source that the playlist was first expanded from; a new expansion starts there again. */
    public String origin;
    public String source;
    /** The asset folder that holds the playlist's asset tracks. */
    public String folder;
    public Creation type;
    /** Index in {@link #items} of the current item, -1 for none. */
    public int position = -1;
    public List<AudioItem> items = new ArrayList<>();
    /** The item indices in the order that {@link ShuffleMode#SHUFFLE} plays them. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** When the playlist was built, in milliseconds; its age counts from here. */
    public long timestamp;
    /** Tracks that the expansion was given, and items that it made of them. */
    public int trackCount;
    public int count;

    private Playlist() {
    }

    /** The playlist that a loaded {@link PlaylistFile} holds. */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        origin = json.optString("origin", null);
        source = json.optString("source", null);
        folder = json.optString("folder", null);
        type = Creation.valueOf(json.optString("type", Creation.AUTOMATIC.name()));
        position = json.optInt("position", -1);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
        timestamp = json.optLong("timestamp");
        trackCount = json.optInt("trackCount");
        count = json.optInt("count");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"),
                    o.optString("description"), AudioItem.Type.valueOf(o.optString("type")));
            item.artist = o.optString("artist");
            item.album = o.optString("album");
            item.year = o.optString("year");
            item.name = o.optString("name");
            item.duration = o.optInt("duration");
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        for (int i = 0; i < array.length(); i++) {
            shuffleOrder.add(array.optInt(i));
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("description", item.description).put("name", item.name)
                    .put("duration", item.duration).put("type", item.type));
        }
        return new JSONObject().put("id", id).put("title", title).put("origin", origin)
                .put("source", source).put("folder", folder).put("type", type)
                .put("position", position).put("shuffleMode", shuffleMode).put("repeatMode", repeatMode)
                .put("timestamp", timestamp).put("trackCount", trackCount).put("count", count)
                .put("items", array).put("shuffleOrder", new JSONArray(shuffleOrder));
    }

    /** Makes the random source that {@link #shuffle()} draws from, once. */
    public static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** The app's track list is left to the playlist manager when it holds a track from the web. */
    public static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Audio233069_track_files)) {
            if (URLUtil.isNetworkUrl(file)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public int getCurrentIndex() {
        return isValidIndex(position) ? position : -1;
    }

    public void setCurrentIndex(int index) {
        position = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == position;
    }

    /** The same playlist, perhaps another version of it: same identifier and source. */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(source, other.source);
    }

    /** Makes a new shuffle order that starts with the current item, so one round plays every item once. */
    public void shuffle() {
        checkInitialized();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
        if (isValidIndex(position)) {
            shuffleOrder.remove(Integer.valueOf(position));
            shuffleOrder.add(0, position);
        }
    }

    /**
     * Moves to the item after the current one in the play order and returns its index, or -1 when
     * there is none. A track that ends under {@link RepeatMode#ONE_TRACK} is played again.
     */
    public int next(AdvanceType advanceType) {
        if (advanceType == AdvanceType.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(position)) {
            return position;
        }
        return step(1);
    }

    /** Moves to the item before the current one in the play order, as {@link #next} does. */
    public int previous() {
        return step(-1);
    }

    /**
     * Steps through the play order; past either end only {@link RepeatMode#ALL_TRACKS} wraps around.
     * Without a current item the first in the order comes.
     */
    private int step(int delta) {
        List<Integer> order;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder.size() != size()) {
                shuffle();
            }
            order = shuffleOrder;
        } else {
            order = new ArrayList<>();
            for (int i = 0; i < size(); i++) {
                order.add(i);
            }
        }
        if (order.isEmpty()) {
            return -1;
        }
        int i = order.indexOf(position);
        i = i < 0 ? 0 : i + delta;
        if (i < 0 || i >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            i = (i + order.size()) % order.size();
        }
        position = order.get(i);
        return position;
    }

    /**
     * Builds a {@link Playlist} from the four track arrays: file or URL, title, description and type
     * (see {@link AudioItem.Type#fromString}).
     */
    public static class PlaylistExpander {

        /** STATIC: built at once from the arrays; EXPANDABLE: expanded and saved by the manager. */
        public enum ExpandState {
            STATIC, EXPANDABLE
        }

        public enum ExpanderState {
            STARTED, EXPANDING, EXPANDED, CANCELLED
        }

        public String identifier;
        public Creation creation = Creation.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public ExpandState expandState = ExpandState.EXPANDABLE;
        public volatile ExpanderState state = ExpanderState.STARTED;
        public long timestamp = System.currentTimeMillis();
        public int trackCount;
        public int count;
        public String source;
        private final List<AudioItem> items = new ArrayList<>();

        /** An expander for the app's own track arrays, whose source is the app's package. */
        public PlaylistExpander(Context context) {
            this(null, context.getPackageName());
        }

        public PlaylistExpander(String id, String source) {
            identifier = id;
            this.source = source;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromString(types[i])));
            }
            trackCount = files.length;
            count = items.size();
        }

        /** Expands the tracks into items, stopping early when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = ExpanderState.EXPANDING;
            setTracks(files, titles, descriptions, types);
            synchronized (this) {
                if (!isCancelled()) {
                    state = ExpanderState.EXPANDED;
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = identifier;
            playlist.origin = source;
            playlist.source = source;
            // The identifier's first segment names the asset folder: "Audio233069/x" gives "Audio233069".
            int slash = identifier != null ? identifier.indexOf('/') : -1;
            playlist.folder = slash > 0 ? identifier.substring(0, slash) : "";
            playlist.type = creation;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            playlist.trackCount = trackCount;
            playlist.count = count;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /** A playlist saved as JSON in the app's private files. */
    public static class PlaylistFile {

        public enum FileState {
            READING, WRITING, DONE, FAILED, CANCELLED
        }

        public volatile FileState state;
        /** The saved playlist's {@link Playlist#timestamp}. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        /** Reads the file; a cancel while reading leaves the state CANCELLED. */
        public void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                json = new JSONObject(out.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (state == FileState.READING) {
                state = FileState.DONE;
            }
        }

        public boolean isBusy() {
            return state == FileState.READING || state == FileState.WRITING;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
