/*
 * Holds a fixed list of AudioItems and a current index that previous() and next() move through a
 * cached play order, sequential or shuffled, under the repeat rule; those methods and the index
 * accessors synchronize on the playlist. PlaylistBuilder gathers metadata and items, downloading
 * and parsing M3U or PLS files for entries typed as playlists, then build() copies everything into
 * a new Playlist. PlaylistLoader writes a playlist with a format number and save time to JSON in
 * app-private storage and rebuilds one on load, saving through a temporary file and checking a
 * cancellable state between steps.
 */
package com.GarvaZa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station list: its items, the current track and the shuffle and repeat rules that move it.
 * Items are fixed once built; PlaylistBuilder makes one (expanding M3U/PLS entries) and
 * PlaylistLoader saves it to and loads it from a JSON file in the app's files.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum Type {
        AUTOMATIC, MANUAL
    }

    /** Why the player moves on: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    private static final Random RANDOM = new Random();

    public ShuffleMode shuffleMode = getDefaultShuffleMode();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public Type type = Type.AUTOMATIC;
    public String folder;
    public String id = "";
    public String title = "";
    public String description = "";
    public String genre = "";
    public String language = "";
    public String version = "";
    /** Where the playlist itself and its picture are found, when it names them. */
    public String url = "";
    public String imageUrl = "";

    /**
     * Copied and wrapped unmodifiable in the constructor, so the size never changes after
     * construction and indices stay valid for the playlist's life.
     */
    private final List<AudioItem> items;
    /**
     * A value of -1 means no current track; setCurrentTrackIndex keeps it either -1 or a valid
     * index.
     */
    private int currentTrackIndex = -1;
    /** Indices in play order, made for orderMode; rebuilt when shuffleMode no longer equals it. */
    private int[] playOrder;
    private ShuffleMode orderMode;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    public static ShuffleMode getDefaultShuffleMode() {
        return ShuffleMode.SEQUENTIAL;
    }

    /** True when any entry of the track-types array is "playlist", i.e. must be downloaded and expanded. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(trackTypesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Stops at the shorter of the two arrays, so a type with no matching file entry is not
        // counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int getCount() {
        return items.size();
    }

    /** Same id and the same data sources in the same order; false for null. */
    public boolean isEqual(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Only ids and data sources are compared; titles, modes and the current index may differ.
        if (!equalStrings(id, other.id) || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!equalStrings(items.get(i).dataSource, other.items.get(i).dataSource)) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(Object other) {
        return (other instanceof Playlist) && isEqual((Playlist) other);
    }

    public synchronized int getCurrentTrackIndex() {
        return currentTrackIndex;
    }

    /** An index outside the list clears the current track (-1). */
    public synchronized void setCurrentTrackIndex(int index) {
        // For example, with 3 items an index of 3 or -5 becomes -1.
        currentTrackIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentTrackIndex);
    }

    /** Index of this very item object, -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared by reference, so an equal but separate AudioItem is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfDataSource(String dataSource) {
        if (dataSource == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when data sources repeat.
            if (dataSource.equals(items.get(i).dataSource)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentTrack(int index) {
        return index == currentTrackIndex && isValidIndex(index);
    }

    public String getDataSource(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.dataSource;
    }

    /**
     * Moves to the previous track in play order. At the first it wraps to the last with
     * ALL_TRACKS, else stays and returns false. With no current track it goes to the first (the
     * last with ALL_TRACKS).
     */
    public synchronized boolean previous() {
        int count = items.size();
        // An empty list has no order to index, so order[0] and order[count - 1] below are reached
        // only when count is at least 1.
        if (count == 0) {
            return false;
        }
        int[] order = playOrder();
        if (!isValidIndex(currentTrackIndex)) {
            currentTrackIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? order[count - 1] : order[0];
            return true;
        }
        // This is the position in play order, not the item index; in SHUFFLE they differ, e.g.
        // order [2, 0, 1] puts item 0 at position 1, so previous goes to item 2.
        int position = positionOf(order, currentTrackIndex);
        if (position > 0) {
            currentTrackIndex = order[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrackIndex = order[count - 1];
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track in play order; a COMPLETED track under ONE_TRACK stays current. At
     * the last it wraps to the first with ALL_TRACKS, else stays and returns false. With no
     * current track it goes to the first.
     */
    public synchronized boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        boolean hasCurrent = isValidIndex(currentTrackIndex);
        // Repeat-one applies only to natural completion; a MANUAL next still advances.
        if (hasCurrent && reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // Returns true with the index left as it was.
            return true;
        }
        int[] order = playOrder();
        if (!hasCurrent) {
            // Unlike previous(), starting fresh ignores ALL_TRACKS and takes the first position.
            currentTrackIndex = order[0];
            return true;
        }
        int position = positionOf(order, currentTrackIndex);
        // With count 3, positions 0 and 1 advance, while position 2 wraps only under ALL_TRACKS.
        if (position < count - 1) {
            currentTrackIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrackIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * The play order for the current shuffleMode. A new shuffle puts the current track first, so a
     * full cycle from it visits every other track once.
     */
    private int[] playOrder() {
        // A null shuffleMode is treated as the default, since the field is public and can hold
        // null.
        ShuffleMode mode = (shuffleMode == null) ? getDefaultShuffleMode() : shuffleMode;
        int count = items.size();
        // Reuses the cached order while the mode is unchanged; the length test also rebuilds if
        // the order was not made for this item count.
        if (playOrder != null && orderMode == mode && playOrder.length == count) {
            return playOrder;
        }
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        if (mode == ShuffleMode.SHUFFLE) {
            // Fisher-Yates shuffle: each position i from the end swaps with a random j in 0..i,
            // giving every permutation equal odds.
            for (int i = count - 1; i > 0; i--) {
                int j = RANDOM.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            // Moves the current track to the front by swapping, e.g. current 2 in [3, 2, 0, 1]
            // gives [2, 3, 0, 1], so next() from it runs through the rest before a wrap.
            if (isValidIndex(currentTrackIndex)) {
                int position = positionOf(order, currentTrackIndex);
                order[position] = order[0];
                order[0] = currentTrackIndex;
            }
        }
        // Not synchronized itself; previous() and next(), its only callers, hold the playlist
        // lock.
        playOrder = order;
        orderMode = mode;
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // Every caller passes a valid index, and the order holds each index once, so the index is
        // always found and 0 is only a fallback.
        return 0;
    }

    private static boolean equalStrings(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    private static String entry(String[] values, int index) {
        // Lets the parallel string arrays be shorter than the files array, or null; missing
        // entries become null.
        return (values != null && index < values.length) ? values[index] : null;
    }

    /**
     * Collects the playlist's fields and items, then builds it. addItems downloads and expands the
     * "playlist" entries, so it must run on a worker thread; cancel() may be called from any thread.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 10000;
        private static final int MAX_PLAYLIST_BYTES = 512 * 1024;
        /**
         * Case-insensitive and anchored to whole lines such as File1=... and Title1=...; group 1
         * is the entry number, group 2 the value.
         */
        private static final Pattern PLS_FILE = Pattern.compile("(?i)^file(\\d+)=(.*)$");
        private static final Pattern PLS_TITLE = Pattern.compile("(?i)^title(\\d+)=(.*)$");

        private enum State {
            NEW, STARTED, BUILDING, BUILT
        }

        public String folder;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = getDefaultShuffleMode();
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id = "";
        public String title = "";
        public String description = "";
        public String genre = "";
        public String language = "";
        public String version = "";
        public String url = "";
        public String imageUrl = "";

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that isStarted, isBuilding and isCancelled read current values from a thread
         * other than the one running addItems.
         */
        private volatile State state = State.NEW;
        private volatile boolean cancelled;

        /** The id defaults to the context's class name. */
        public PlaylistBuilder(Context context) {
            if (context != null) {
                // For example, an activity passed here gives its fully qualified class name as the
                // id.
                id = context.getClass().getName();
            }
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the string-array entries as items as they are, without expanding any. */
        public PlaylistBuilder setTracksFromArray(Context context, int filesRes, int titlesRes,
                                                  int descriptionsRes, int trackTypesRes) {
            state = State.STARTED;
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] trackTypes = context.getResources().getStringArray(trackTypesRes);
            // The files array sets the item count; shorter titles, descriptions or types give null
            // for the missing entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromString(entry(trackTypes, i))));
            }
            return this;
        }

        /**
         * Adds the entries, replacing each "playlist" entry by the streams of the M3U or PLS file
         * it names. An entry that cannot be downloaded or read is skipped; cancel() stops it
         * between entries. Blocks on the network.
         */
        public PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // BUILDING is visible to other threads through the volatile field while entries
            // download.
            state = State.BUILDING;
            try {
                // cancelled is checked before each entry, so a cancel takes effect once the
                // current entry is done; a download already under way is also stopped inside
                // download().
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    String file = files[i];
                    String entryTitle = entry(titles, i);
                    String entryDescription = entry(descriptions, i);
                    AudioItem.TrackType trackType = AudioItem.TrackType.fromString(entry(trackTypes, i));
                    if (trackType != AudioItem.TrackType.PLAYLIST) {
                        items.add(new AudioItem(file, entryTitle, entryDescription, trackType));
                        continue;
                    }
                    try {
                        // Relative entries in the fetched file are resolved against the playlist's
                        // own URL.
                        List<String[]> streams = parsePlaylist(file, download(file));
                        for (String[] stream : streams) {
                            // An expanded entry with no title of its own inherits the configured
                            // entry title; every expanded entry is typed STREAM and shares the
                            // entry description.
                            String streamTitle = (stream[1] == null || stream[1].isEmpty()) ? entryTitle : stream[1];
                            items.add(new AudioItem(stream[0], streamTitle, entryDescription,
                                    AudioItem.TrackType.STREAM));
                        }
                    } catch (IOException e) {
                        // NOSONAR an unreachable or unreadable playlist is left out
                    }
                }
            } finally {
                // Runs even when addItems throws, so isBuilding never stays true; a later build()
                // still works with the items added so far.
                state = State.STARTED;
            }
            return this;
        }

        public Playlist build() {
            // The constructor copies items, so adding to this builder afterwards does not change
            // the built playlist.
            Playlist playlist = new Playlist(items);
            playlist.folder = folder;
            playlist.type = type;
            // Null modes from the public fields fall back to SEQUENTIAL and OFF.
            playlist.shuffleMode = (shuffleMode == null) ? getDefaultShuffleMode() : shuffleMode;
            playlist.repeatMode = (repeatMode == null) ? RepeatMode.OFF : repeatMode;
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.language = language;
            playlist.version = version;
            playlist.url = url;
            playlist.imageUrl = imageUrl;
            state = State.BUILT;
            return playlist;
        }

        /** Items have been added and build() has not been called yet. */
        public boolean isStarted() {
            return state == State.STARTED;
        }

        /** addItems is running. */
        public boolean isBuilding() {
            return state == State.BUILDING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Only sets the flag; addItems and download notice it at their next check.
         */
        public void cancel() {
            cancelled = true;
        }

        private byte[] download(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both the connect and each read are bounded by TIMEOUT_MILLIS, so a silent server
            // fails the entry after 10 seconds.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            try {
                int code = connection.getResponseCode();
                // Integer division groups statuses by class, e.g. 404 / 100 = 4, so only 200
                // through 299 pass.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // A URL that is a stream rather than a playlist would never end.
                        if (out.size() + read > MAX_PLAYLIST_BYTES || cancelled) {
                            throw new IOException("Not a playlist or cancelled: " + url);
                        }
                        // The cap is checked before writing, so at most 524288 bytes are buffered;
                        // each read also polls cancelled.
                        out.write(buffer, 0, read);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } finally {
                // Disconnects on every path, including when the errors above are thrown.
                connection.disconnect();
            }
        }

        /** Returns {url, title or null} pairs from a PLS ([playlist], FileN=/TitleN=) or M3U body. */
        static List<String[]> parsePlaylist(String baseUrl, byte[] body) {
            String text = new String(body, Charset.forName("UTF-8"));
            // Drops a leading UTF-8 byte order mark so the first line can match [playlist] or a
            // FileN= entry.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            // Splits on any of the three line-ending styles.
            String[] lines = text.split("\r\n|\r|\n");
            boolean pls = false;
            for (String line : lines) {
                String trimmed = line.trim();
                // A body counts as PLS if any line is the [playlist] header or a FileN= entry;
                // otherwise every line is read as M3U.
                if (trimmed.equalsIgnoreCase("[playlist]") || PLS_FILE.matcher(trimmed).matches()) {
                    pls = true;
                    break;
                }
            }
            List<String[]> result = new ArrayList<String[]>();
            if (pls) {
                // TreeMaps order entries by number rather than by position in the file, so File2
                // comes before File10 even when listed after it.
                Map<Integer, String> files = new TreeMap<Integer, String>();
                Map<Integer, String> titles = new TreeMap<Integer, String>();
                for (String line : lines) {
                    String trimmed = line.trim();
                    Matcher file = PLS_FILE.matcher(trimmed);
                    Matcher title = PLS_TITLE.matcher(trimmed);
                    // An empty FileN= value is skipped; it cannot match the title pattern either,
                    // so the line adds nothing.
                    if (file.matches() && !file.group(2).trim().isEmpty()) {
                        files.put(Integer.valueOf(file.group(1)), file.group(2).trim());
                    } else if (title.matches()) {
                        titles.put(Integer.valueOf(title.group(1)), title.group(2).trim());
                    }
                }
                for (Map.Entry<Integer, String> file : files.entrySet()) {
                    // A FileN without a matching TitleN gets a null title.
                    result.add(new String[] {resolve(baseUrl, file.getValue()), titles.get(file.getKey())});
                }
            } else {
                String pendingTitle = null;
                for (String line : lines) {
                    String trimmed = line.trim();
                    // A line like #EXTINF:-1,Name sets the title for the next URL line; with no
                    // comma the title is null.
                    if (trimmed.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int comma = trimmed.indexOf(',');
                        pendingTitle = (comma < 0) ? null : trimmed.substring(comma + 1).trim();
                    } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                        result.add(new String[] {resolve(baseUrl, trimmed), pendingTitle});
                        // Each title is used by one URL only.
                        pendingTitle = null;
                    }
                }
            }
            return result;
        }

        private static String resolve(String baseUrl, String location) {
            try {
                // Relative paths resolve against the base, e.g. a base ending in /dir/list.m3u
                // with a.mp3 gives /dir/a.mp3 on the same host; absolute URLs are kept.
                return new URL(new URL(baseUrl), location).toString();
            } catch (MalformedURLException e) {
                // A base or location that is not a URL leaves the location as written.
                return location;
            }
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files, with the
     * time it was saved. Another thread may set state to CANCELLED to stop a load or save.
     */
    public static class PlaylistLoader {
        public enum State {
            IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ABORTED
        }

        private static final int FORMAT = 1;

        /**
         * Volatile so that a CANCELLED set from another thread is seen at the load and save
         * checkpoints.
         */
        public volatile State state = State.IDLE;
        /** When the loaded (or last saved) file was written, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, an unreadable one IOException. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before the call does nothing and does not throw.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                String text;
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    text = new String(out.toByteArray(), Charset.forName("UTF-8"));
                } finally {
                    in.close();
                }
                // Second checkpoint: a cancel during reading drops the text before parsing.
                if (state == State.CANCELLED) {
                    return;
                }
                Playlist loaded = fromJson(new JSONObject(text));
                // Commits only if no other thread changed the state meanwhile, e.g. to CANCELLED
                // during parsing.
                if (state == State.LOADING) {
                    playlist = loaded;
                    state = State.LOADED;
                }
            } catch (JSONException e) {
                // Malformed JSON, or a missing items array or timestamp, surfaces as IOException
                // with state ABORTED.
                state = State.ABORTED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException | RuntimeException e) {
                // Any other failure also marks the loader ABORTED before rethrowing.
                state = State.ABORTED;
                throw e;
            }
        }

        /** The loaded playlist, or the one given to the constructor; null when there is none. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time through a temporary file, so a failed save leaves the old file. */
        public void save(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.SAVING;
            // getFileStreamPath names a file in the app's private files directory, and the
            // temporary file sits beside it so the rename stays within one directory.
            File target = context.getFileStreamPath(filename);
            File temp = new File(target.getPath() + ".tmp");
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                long now = System.currentTimeMillis();
                // Encoding happens before any file is touched, so a JSON failure leaves both files
                // as they were.
                byte[] bytes = toJson(playlist, now).toString().getBytes(Charset.forName("UTF-8"));
                File dir = target.getParentFile();
                // Creates the parent directory when it is absent; an existing directory is left as
                // is.
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // A cancel after writing discards the temporary file and keeps the old target.
                if (state == State.CANCELLED) {
                    temp.delete();
                    return;
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot write " + target);
                }
                // timestamp and SAVED change only after the rename succeeds.
                timestamp = now;
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.ABORTED;
                // Every failure removes the temporary file, which may not exist yet.
                temp.delete();
                throw new IOException("Cannot encode playlist", e);
            } catch (IOException | RuntimeException e) {
                state = State.ABORTED;
                temp.delete();
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isAborted() {
            return state == State.ABORTED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        private static JSONObject toJson(Playlist playlist, long now) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("format", FORMAT);
            json.put("timestamp", now);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("genre", playlist.genre);
            json.put("language", playlist.language);
            json.put("version", playlist.version);
            json.put("url", playlist.url);
            json.put("imageUrl", playlist.imageUrl);
            json.put("folder", playlist.folder);
            // Android's JSONObject.put removes the key for a null value, so a null field is left
            // out and read back as its fallback.
            json.put("type", playlist.type == null ? null : playlist.type.name());
            json.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
            // The index is saved with the items and restored by setCurrentTrackIndex, which resets
            // it to -1 if it is out of range.
            json.put("currentTrackIndex", playlist.getCurrentTrackIndex());
            JSONArray items = new JSONArray();
            // Reads the private items list directly, which the nested class is allowed to do.
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("dataSource", item.dataSource);
                entry.put("description", item.description);
                entry.put("trackType", item.trackType == null ? null : item.trackType.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            // getJSONArray throws when items is missing, which aborts the load.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(entry, "dataSource", ""), string(entry, "title", ""),
                        string(entry, "description", ""), AudioItem.TrackType.fromString(string(entry, "trackType", null)));
                // album, artist and year are set after construction and default to empty strings.
                item.album = string(entry, "album", "");
                item.artist = string(entry, "artist", "");
                item.year = string(entry, "year", "");
                items.add(item);
            }
            Playlist result = new Playlist(items);
            result.id = string(json, "id", "");
            result.title = string(json, "title", "");
            result.description = string(json, "description", "");
            result.genre = string(json, "genre", "");
            result.language = string(json, "language", "");
            result.version = string(json, "version", "");
            result.url = string(json, "url", "");
            result.imageUrl = string(json, "imageUrl", "");
            result.folder = string(json, "folder", null);
            result.type = constant(Type.class, string(json, "type", null), Type.AUTOMATIC);
            result.shuffleMode = constant(ShuffleMode.class, string(json, "shuffleMode", null), getDefaultShuffleMode());
            result.repeatMode = constant(RepeatMode.class, string(json, "repeatMode", null), RepeatMode.OFF);
            // Restored after the items are in place, so an index past the saved list becomes -1.
            result.setCurrentTrackIndex(json.optInt("currentTrackIndex", -1));
            // Read last and required; getLong throws for a file with no timestamp, and the field
            // is set here even if the load is later not committed.
            timestamp = json.getLong("timestamp");
            return result;
        }

        private static String string(JSONObject json, String key, String fallback) {
            // isNull is true for a missing key or JSON null, both of which give the fallback;
            // other values, including numbers, come back in their string form.
            return json.isNull(key) ? fallback : json.optString(key, fallback);
        }

        private static <E extends Enum<E>> E constant(Class<E> type, String name, E fallback) {
            try {
                // A null or unknown name yields the fallback, e.g. a shuffleMode of "RANDOM" gives
                // SEQUENTIAL.
                return (name == null) ? fallback : Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }
}
