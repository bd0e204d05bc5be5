/*
 * Holds the tracks in list order plus a separate play order. In SEQUENTIAL mode the two coincide;
 * in SHUFFLE the order array maps play positions to track indices, and moveToNext and previous
 * walk it. The current track is kept as a list index, -1 for none, and the repeat mode decides
 * what happens at either end. Builder makes a list from resource arrays on the screen's side;
 * PlaylistBuilder runs on a manager thread and fetches remote playlist files, and PlaylistLoader
 * writes and reads the result as JSON. Both worker classes share one rule: once CANCELLED, no
 * later state change takes effect.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its play order, current track and modes. The activity builds it
 * from its track arrays ({@link Builder}); its playlist manager expands remote playlist entries
 * ({@link PlaylistBuilder}) and keeps the result in a JSON file ({@link PlaylistLoader}).
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * ONE_TRACK repeats only on completion; a manual next still moves on.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** Why the player moves on: MANUAL from the next button, COMPLETED when a track has ended. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public enum LoadMode {AUTOMATIC}

    /** The playlist key; two playlists with the same id are the same logical list. */
    public final String id;
    public final String name;
    /** The class name of the activity that owns this playlist. */
    public String playlistId;
    public String author;
    public String created;
    public String description;
    public String modified;
    /** The folder of the APK's assets that holds the asset tracks. */
    public String audioFolder = "audio";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService on every state change, so it shows the state of whichever service
     * plays this object.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Only addItem adds tracks, which keeps order the same length as items.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Play order in shuffle mode: order[i] is the index of the i-th track to play. */
    private int[] order = new int[0];
    /**
     * -1 means none; setCurrentIndex turns any index outside the list into -1.
     */
    private int currentIndex = -1;
    /** An order was drawn; a list put in SHUFFLE without one (a loaded list) draws it on its first move. */
    private boolean shuffled;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A new track takes the next slot in order, pointing at itself, so an unshuffled order is the
     * identity: three tracks give [0, 1, 2]. A track added after a shuffle goes to the end of the
     * play order.
     */
    private void addItem(AudioItem item) {
        items.add(item);
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The download cache key of the item at the index: its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * List.indexOf uses equals, so the result depends on how AudioItem compares items.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** The index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when index is -1 too.
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Maps a track index to its place in the play order by a linear search of order; in SEQUENTIAL
     * mode the two are the same number.
     */
    private int playPosition(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) return index;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) return i;
        }
        return -1;
    }

    private int indexAt(int position) {
        // The reverse of playPosition: gives the track at a place in the play order.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track of the play order. A track that ends under ONE_TRACK plays again;
     * past the last track the list starts over unless repeat is OFF, which stays on the last track
     * and returns false.
     */
    public boolean moveToNext(AdvanceReason reason) {
        // An empty list never moves and reports false.
        if (items.isEmpty()) return false;
        // A list put in SHUFFLE without a drawn order gets one here, with the current track first,
        // before any step is taken.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) shuffle();
        // ONE_TRACK keeps the same track on completion; a manual move, or having no current track,
        // falls through to a normal step.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) return true;
        // Example: SHUFFLE with order [2, 0, 1] and current track 0 gives position 1, plus one is
        // 2, and order[2] = 1 becomes current.
        int position = currentIndex == -1 ? 0 : playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            // With repeat OFF, the current index stays on the last track; ALL_TRACKS, and
            // ONE_TRACK on a manual move, start over at position 0.
            if (repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Steps back in the play order; before the first track it wraps only under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) shuffle();
        // With no current track, previous starts at the first position of the play order.
        int position = currentIndex == -1 ? 0 : playPosition(currentIndex) - 1;
        // Before the first position, ALL_TRACKS wraps to the last track. OFF and ONE_TRACK stay on
        // the first and still return true, so the first track restarts.
        if (position < 0) position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        currentIndex = indexAt(position);
        return true;
    }

    /** Draws a new play order; the current track, if any, comes first. */
    public void shuffle() {
        // Every index except the current one is shuffled, then the current one is put in front, so
        // the playing track keeps position 0 and the rest follow at random.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) indices.add(i);
        }
        Collections.shuffle(indices);
        if (currentIndex != -1) indices.add(0, currentIndex);
        // order already has one slot per track, because the list holds size() - 1 indices plus the
        // current one, or size() indices when none is current. Example: four tracks with current
        // 2, shuffled [3, 0, 1], give order [2, 3, 0, 1].
        for (int i = 0; i < indices.size(); i++) order[i] = indices.get(i);
        shuffled = true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the play orders only, not the tracks; two never-shuffled lists of equal length
        // always match.
        return other != null && Arrays.equals(order, other.order);
    }

    /** The same logical playlist (same id), even when it is another object. */
    public boolean isSame(Playlist other) {
        // A null id makes only the very same object count as the same list.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** This very object. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Hook called before a service playlist is compared and replaced; nothing needs syncing. */
    public static void checkConsistency() {
    }

    /** True when one of the track types names a remote playlist, which a manager can expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only pairs present in both arrays are checked; extra entries of the longer array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) return true;
        }
        return false;
    }

    private static String at(String[] values, int i) {
        // A shorter or missing array yields null for the missing entries, so titles, descriptions
        // and types may run short of the file list.
        return values != null && i < values.length ? values[i] : null;
    }

    /** The activity-side builder: a playlist straight from the screen's track arrays. */
    public static class Builder {
        private final List<AudioItem> items = new ArrayList<>();
        public String key;
        public String playlistId;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public Builder(Context context) {
        }

        /** Adds one track for each entry of the four string arrays. */
        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // The file list sets the track count; the other arrays are read through at(), so gaps
            // become null.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Source.fromType(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // The key serves as both the id and the name.
            Playlist playlist = new Playlist(key, key);
            playlist.playlistId = playlistId;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem item : items) playlist.addItem(item);
            // A shuffled list gets its order drawn once all tracks are in and with no current
            // track yet, so every position is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * The manager-side expander: turns the track arrays into tracks, fetching each remote playlist
     * entry (an .m3u or .pls file) and making each of its entries a track. It runs on the manager's
     * worker thread and can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        private enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the loop's isCancelled checks.
         */
        private volatile State state = State.PENDING;
        public String author;
        public String created;
        public String description;
        public String modified;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A builder cancelled before it starts does nothing, and build then returns null.
            if (!setState(State.RUNNING)) return this;
            try {
                // Cancellation is checked before each track, so a cancel takes effect between
                // entries, or during the reading inside fetchEntries.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(at(trackTypes, i));
                    if (source == AudioItem.Source.PLAYLIST) {
                        // A remote playlist entry is replaced by all of its entries in file order;
                        // the entry itself is not kept.
                        items.addAll(fetchEntries(files[i], at(titles, i), at(descriptions, i)));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                    }
                }
                // After a cancel this call changes nothing, so the state stays CANCELLED.
                setState(State.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                setState(State.FAILED);
            }
            return this;
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // A builder that is still PENDING or RUNNING builds from the tracks gathered so far.
            if (state == State.FAILED || state == State.CANCELLED) return null;
            Playlist playlist = new Playlist(id, name);
            playlist.author = author;
            playlist.created = created;
            playlist.description = description;
            playlist.modified = modified;
            for (AudioItem item : items) playlist.addItem(item);
            return playlist;
        }

        public void cancel() {
            // A plain write with no lock; setState checks for it and refuses to overwrite it
            // afterwards.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** A cancel stays in force: no later state replaces it. */
        private synchronized boolean setState(State newState) {
            if (state == State.CANCELLED) return false;
            state = newState;
            return true;
        }

        /**
         * Reads the .m3u or .pls playlist at the URL. An entry of length -1 is a live stream, any
         * other a remote file; an entry without a title takes the playlist entry's title.
         */
        private List<AudioItem> fetchEntries(String url, String title, String description) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 15 s, so a server that does not answer fails the expansion instead
            // of holding the thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // Lines are trimmed and blank ones dropped; a cancel stops the reading, and the
                // lines read so far are still parsed.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    if (line.trim().length() > 0) lines.add(line.trim());
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            // The format is decided by the first non-blank line: "[playlist]" in any case means
            // .pls, and anything else is read as .m3u.
            boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
            if (pls) {
                // Entries are read as File1, File2 and so on, and reading stops at the first gap
                // in the numbers: File1, File2 and File4 yield two entries.
                for (int n = 1; ; n++) {
                    String file = plsValue(lines, "File" + n);
                    if (file == null) break;
                    String entryTitle = plsValue(lines, "Title" + n);
                    // A Length of exactly "-1" marks a live stream; a missing or other length
                    // gives a remote file.
                    entries.add(new AudioItem(file, entryTitle != null ? entryTitle : title, description,
                            "-1".equals(plsValue(lines, "Length" + n)) ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
                }
            } else {
                String entryTitle = null;
                String length = null;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:-1,Radio One" gives length "-1" and title "Radio One";
                        // 8 is the length of "#EXTINF:".
                        length = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.startsWith("#")) {
                        entries.add(new AudioItem(line, entryTitle != null ? entryTitle : title, description,
                                "-1".equals(length) ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
                        // Reset so that an #EXTINF applies only to the one entry after it.
                        entryTitle = null;
                        length = null;
                    }
                }
            }
            return entries;
        }

        private static String plsValue(List<String> lines, String key) {
            for (String line : lines) {
                int equals = line.indexOf('=');
                // The first line whose key before '=' matches, ignoring case and surrounding
                // spaces, wins; a line that starts with '=' never matches.
                if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase(key)) {
                    return line.substring(equals + 1).trim();
                }
            }
            return null;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files folder and loads it back. The file keeps
     * the time it was saved, which the managers compare with their maximum age.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /** Written from the main thread to cancel a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded (or last saved) file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * The list to save, or the list last read.
         */
        private Playlist playlist;
        /**
         * Set only by a load that completed.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading and leaves json as it was.
            if (!setState(LoaderState.RUNNING)) return;
            try {
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                byte[] bytes;
                try {
                    bytes = readAll(in);
                } finally {
                    in.close();
                }
                JSONObject loaded = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // A file without a timestamp is rejected as not a playlist file.
                timestamp = loaded.getLong("timestamp");
                // json is set only after the timestamp is read, so a failed load leaves the
                // previous json in place.
                json = loaded;
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /** The playlist of the loaded file. */
        public Playlist read(Context context) throws IOException {
            // Without loaded JSON, this returns the playlist given to the constructor, or null for
            // a loader made without one.
            if (json == null) return playlist;
            try {
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.playlistId = json.optString("playlistId", null);
                result.author = json.optString("author", null);
                result.created = json.optString("created", null);
                result.description = json.optString("description", null);
                result.modified = json.optString("modified", null);
                // A file without audioFolder keeps the default "audio".
                result.audioFolder = json.optString("audioFolder", result.audioFolder);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Every track needs a uri; one track without it fails the whole read.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.fromType(track.optString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    // Tracks go through addItem, so the order is the identity and the list comes
                    // back unshuffled, with no current track.
                    result.addItem(item);
                }
                playlist = result;
                return result;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist handed to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Needs the playlist given to the constructor; a cancelled loader writes nothing.
            if (!setState(LoaderState.RUNNING)) return;
            try {
                JSONObject out = new JSONObject();
                // The timestamp field is updated even if the write then fails.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("playlistId", playlist.playlistId);
                out.put("author", playlist.author);
                out.put("created", playlist.created);
                out.put("description", playlist.description);
                out.put("modified", playlist.modified);
                out.put("audioFolder", playlist.audioFolder);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.source.type);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // FileOutputStream replaces any earlier content of the file.
                OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** A cancel stays in force: no later state replaces it. */
        private synchronized boolean setState(LoaderState newState) {
            if (state == LoaderState.CANCELLED) return false;
            state = newState;
            return true;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to the end of the stream, where read returns -1 and ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        }
    }
}
