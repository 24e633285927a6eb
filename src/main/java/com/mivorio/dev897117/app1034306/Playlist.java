/*
 * Holds tracks in a list with a cursor that next, previous and shuffle move according to the
 * repeat mode, plus metadata copied in by the builder or the JSON reader. PlaylistExpander gathers
 * items, fetching M3U lists over the network where needed, and build() copies them into a new
 * Playlist with the cursor on the first track. PlaylistLoader moves a Playlist to and from a
 * private JSON file. Both helpers keep a volatile LoaderState that another thread may set to
 * CANCELLED, and their loops check it so a cancel takes effect at the next line or buffer.
 */
package com.mivorio.dev897117.app1034306;

import android.content.Context;
import android.content.res.Resources;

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

/**
 * An ordered list of AudioItems with a current index and the repeat and shuffle modes of a screen. Playlists are
 * built by a PlaylistExpander (from a screen's four arrays) or read back from a playlist file by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track finished playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum LoadMode { AUTOMATIC }

    public String id;
    public String title;
    /** Asset folder of the asset items: the part of the id before its '/'. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String imageUrl;
    public String author;
    public String link;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; build() and fromJson set the cursor, and setCurrentIndex takes
     * any value without a check.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** True when any track type of the arrays is one the PlaylistManager has to expand. */
    public static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId) {
        // Only positions present in both arrays are checked; with 5 types and 3 files, types 3 and
        // 4 are ignored.
        String[] types = c.getResources().getStringArray(trackTypesResId);
        String[] files = c.getResources().getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist hand-over; playlists keep no shared state, so there is nothing to reset. */
    public static void reset() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Not range-checked: getCurrentItem then returns null for an index outside the list.
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public int indexOf(AudioItem it) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameItem, not identity, so the matching item of another instance of the
            // list is found too.
            if (items.get(i).isSameItem(it)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A finished track is repeated with ONE_TRACK; past the last track the list wraps
     * only with ALL_TRACKS. Returns false when there is no next track (the index then stays).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With ONE_TRACK a finished track keeps its index so it plays again, while a MANUAL skip
        // still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With 3 tracks at index 2, OFF and ONE_TRACK return false and keep 2, while ALL_TRACKS
        // goes to 0; from -1 the next call lands on 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; before the first it wraps to the last only with ALL_TRACKS. */
    public boolean previous() {
        // From index 0 with OFF this returns false; an index of -1 also returns false unless the
        // mode is ALL_TRACKS and the list has items.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Puts the items in a random order; the current index follows the current item. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Collections.shuffle uses its own random source, so each call gives a new order;
        // shuffleMode is neither read nor changed here.
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same playlist (same id), possibly another instance of it. */
    public boolean isSamePlaylist(Playlist o) {
        // Two instances with null ids count as the same only when they are the same object.
        return o != null && (o == this || (id != null && id.equals(o.id)));
    }

    /** This very instance. */
    public boolean matches(Object o) {
        return o == this;
    }

    /** The same items in the same order. */
    public boolean hasSameOrder(Playlist o) {
        if (o == null || o.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Each pair passes when identical or isSameItem; equal-length lists in a different
            // order fail at the first differing position.
            if (items.get(i) != o.items.get(i) && !items.get(i).isSameItem(o.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static String folderOf(String id) {
        int slash = id != null ? id.indexOf('/') : -1;
        // "rock/jazz" gives "rock"; "/x", an id without '/' and a null id all give "".
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * Builds a Playlist. Screens add their four arrays with addTracks; a PlaylistManager calls expand on its
     * worker thread, which also fetches the tracks of "playlist" entries, and may cancel it from the main thread.
     */
    public static class PlaylistExpander {

        public String id;
        public String title;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String description;
        public String imageUrl;
        public String author;
        public String link;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from the main thread is seen by the loops in expand and addM3u
         * on the worker thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Ignores c and leaves every field null, so unless id and title are set later, build gives
         * a playlist with null id and title and folder "".
         */
        public PlaylistExpander(Context c) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources r = c.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(trackTypesRes);
            // titles, descriptions and types are indexed by the files position, so each must be at
            // least as long as files or an ArrayIndexOutOfBoundsException ends the call.
            for (int i = 0; i < files.length; i++) {
                // Entries are stored as given: a type whose isExpandable() is true is kept as-is
                // here, not fetched.
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays; a "playlist" entry is replaced by the tracks of the M3U list at its URL.
         * A failed fetch makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // expand runs once: a second call, or a call after cancel, returns without adding
            // anything.
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // Cancel is checked before each entry; a cancelled expander keeps the items added
                // so far, and build() still returns them as a playlist.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type.isExpandable()) {
                        addM3u(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // One failed fetch marks the whole expansion FAILED, so the items gathered before
                // it are not used.
                state = PlaylistLoader.LoaderState.FAILED;
            }
            // Only RUNNING becomes FINISHED; CANCELLED and FAILED stay as they are.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        private void addM3u(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            try (InputStream in = base.openStream()) {
                // The list is decoded as UTF-8 regardless of any charset the server sends.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" sets the title "Artist - Song" for the next URL
                    // line only; every other '#' line is skipped.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        items.add(new AudioItem(entryTitle != null ? entryTitle : title, description,
                                new URL(base, line).toString(), AudioItem.TrackType.FILE));
                        entryTitle = null;
                    }
                }
            }
        }

        /** The playlist, or null when expand failed. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.folder = folderOf(id);
            // Null modes leave the Playlist defaults OFF and SEQUENTIAL.
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            p.description = description;
            p.imageUrl = imageUrl;
            p.author = author;
            p.link = link;
            // Items are copied into the new list, so later addTracks calls do not change a built
            // playlist; the AudioItem objects themselves are shared.
            p.items.addAll(items);
            // The cursor starts on the first track, or at -1 for an empty list.
            p.currentIndex = items.isEmpty() ? -1 : 0;
            return p;
        }

        public void cancel() {
            // Overwrites any state; expand and addM3u stop at their next check.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes the playlist file: JSON in the app's private files, with the time it was saved. A
     * PlaylistManager runs it on its worker thread and may set state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public volatile long timestamp;

        /**
         * The last playlist loaded, or the one passed in for saving; a successful load replaces
         * it.
         */
        private volatile Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /** Reads fileName; content that is no playlist file leaves the state FAILED. */
        public void load(Context c, String fileName) throws IOException {
            // A loader cancelled before it starts does nothing; any other state, FINISHED or
            // FAILED included, loads again.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException, an IOException, for a missing file; that
            // error and any read error reach the caller.
            try (InputStream in = c.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // Copying stops as soon as a cancel is seen, and the check after the loop then
                // drops the partial bytes.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp is required; a file without it, or with unknown mode or track type
                // names, ends FAILED through a JSONException or valueOf's
                // IllegalArgumentException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist that load() read (or the one given for saving); null when there is none. */
        public Playlist read(Context c) {
            // Returns the stored playlist without touching c or the file; on a loader made without
            // one, it is null until a load succeeds.
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context c, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // Set before writing, so timestamp holds this save's time even if the write then
            // fails.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                // A JSONException is the only serialising failure caught, and it is wrapped in the
                // IOException callers already handle.
                text = toJson(playlist, timestamp).toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE overwrites any earlier file of that name instead of appending.
            try (OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            state = LoaderState.FINISHED;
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

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            // org.json's put drops a key whose value is null, so null fields are absent from the
            // file and read back as null by the optString calls in fromJson.
            JSONObject json = new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", p.id)
                    .put("title", p.title)
                    .put("folder", p.folder)
                    .put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("description", p.description)
                    .put("imageUrl", p.imageUrl)
                    .put("author", p.author)
                    .put("link", p.link)
                    .put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("uri", item.uri)
                        .put("type", item.type.name())
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            // Required keys are repeatMode, shuffleMode, items, each item's uri and type, and
            // currentIndex; every other key may be missing.
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.author = json.optString("author", null);
            p.link = json.optString("link", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                        o.getString("uri"), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            // currentIndex is restored as saved, -1 included, without a check against the item
            // count.
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }
}
