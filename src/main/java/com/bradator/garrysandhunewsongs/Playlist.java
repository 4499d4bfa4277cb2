/*
 * Holds an ordered list of AudioItem tracks, walks it in list order or in a shuffled order under a
 * repeat mode, and builds, expands and stores such lists. Builder makes a list directly from four
 * parallel resource arrays. PlaylistBuilder turns each podcast-feed entry into one track per audio
 * enclosure by fetching and parsing RSS, and is meant to run on a worker thread. PlaylistLoader
 * writes a list to a JSON file in the app's files dir and reads it back, restoring the saved play
 * order when it still fits the tracks. The builders and the loader each track a LoaderState in
 * which CANCELLED, once set, is never replaced by their own state changes.
 */
package com.bradator.garrysandhunewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of audio tracks with a current track, a play order and shuffle/repeat modes.
 * Indices are list indices; the play order is only used by moveToNext/moveToPrevious.
 */
public class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ExpandPolicy { AUTOMATIC }

    /**
     * TRACK_ENDED is what lets moveToNext stay on the current track under ONE_TRACK; MANUAL always
     * moves on.
     */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * One generator is shared by every list's shuffle.
     */
    private static final Random RANDOM = new Random();
    /**
     * Shared zero-length array used wherever an array is missing, so the four list arrays are
     * never null after a build or a load.
     */
    private static final String[] NONE = new String[0];

    /**
     * Metadata copied in by the builders and saved as-is; PlaylistBuilder sets all of it except
     * artworkUrl-free defaults, while Builder sets only playlistId and folder.
     */
    String playlistId, title, folder, description, language, category, version, artist, genre, artworkUrl;
    // The arrays the list was built from (empty for a seed)
    String[] fileList = NONE, titleList = NONE, descriptionList = NONE, trackTypeList = NONE;
    /**
     * Defaults kept when a builder leaves the mode null or when the saved file lacks the key.
     */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Null for a Builder list unless set; a PlaylistBuilder list always gets AUTOMATIC.
     */
    ExpandPolicy expandPolicy;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in list order; lookups by track go through the uri, not object identity.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex and the move methods store only -1 or an entry
     * taken from the play order.
     */
    private int currentIndex = -1;
    /**
     * Permutation of 0..size-1 giving the play position of each track; null until the first
     * shuffle or when a loaded order was rejected, and rebuilt on demand by playOrder().
     */
    private int[] order;
    // When the list was built or expanded (ms); stored in the playlist file
    private long created = System.currentTimeMillis();

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Out-of-range indices give null, so getCurrentItem() is null whenever currentIndex is -1.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    // An invalid index leaves the list without a current track
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        return item != null ? indexOfUri(item.uri) : -1;
    }

    /**
     * Returns the first match, so duplicate uris all resolve to the lowest index; a null uri stops
     * the loop at once and gives -1.
     */
    int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    // Same logical list
    boolean isSameList(Playlist other) {
        // A null playlistId never counts as the same list, not even against itself; matches()
        // catches the identical-instance case first.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    // The same instance, or the same list with the same tracks in the same order
    boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        // Compares by list index, not play order; two copies of one list shuffled differently
        // still match.
        if (!(other instanceof Playlist) || !isSameList((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(getUri(i), ((Playlist) other).getUri(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // playOrder() may rebuild either list's order first: always the identity in SEQUENTIAL
        // mode, and a fresh random order in SHUFFLE mode when the old one is missing or the wrong
        // size.
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            // Compares the sequence of uris as played, e.g. tracks [a,b,c] with order [2,0,1] and
            // tracks [c,a,b] in list order both play c,a,b and count as the same order, although
            // matches() would say false.
            if (!TextUtils.equals(getUri(mine[i]), other.getUri(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    // SHUFFLE: a new random round starting with the current track; SEQUENTIAL: list order
    void shuffle() {
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // SEQUENTIAL keeps the identity order just built.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return;
        }
        // Fisher–Yates: each position i is swapped with a random position in 0..i, giving every
        // permutation equal chance.
        for (int i = n - 1; i > 0; i--) {
            swap(i, RANDOM.nextInt(i + 1));
        }
        // Moves the current track to the front so the new round begins with what is playing and
        // the next track differs; with no current track position() is -1 and the order stays as
        // shuffled.
        int p = position();
        if (p > 0) {
            swap(0, p);
        }
    }

    boolean moveToNext(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Repeat-one on a natural end keeps currentIndex and returns true so the caller replays
        // it; a manual skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        // With no current track position() is -1, so p becomes 0 and playback starts at the first
        // entry of the order.
        int p = position() + 1;
        // Example: 3 tracks in SEQUENTIAL mode with current index 2 gives p = 3; OFF and ONE_TRACK
        // return false (end of list), ALL_TRACKS wraps to order[0] = 0.
        if (p >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            p = 0;
        }
        currentIndex = order[p];
        return true;
    }

    boolean moveToPrevious() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int p = position() - 1;
        // Without a current track position() - 1 is -2, so it is forced to start at the first
        // entry of the order.
        if (currentIndex < 0) {
            p = 0;
        } else if (p < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            p = n - 1;
        }
        currentIndex = order[p];
        return true;
    }

    // Called before a service's list is replaced; nothing to check in this implementation
    static void validateState() {
    }

    // True when any entry of the types array is a podcast feed
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Only indices present in both arrays are checked; the files array's contents are never
        // read, only its length bounds the scan.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    private int[] playOrder() {
        // In SEQUENTIAL mode every call rebuilds the identity order, so an old shuffled order
        // never leaks into list-order play; in SHUFFLE mode the order is kept until its length no
        // longer matches the tracks.
        if (order == null || order.length != items.size() || shuffleMode != ShuffleMode.SHUFFLE) {
            shuffle();
        }
        return order;
    }

    // Position of the current track in the play order, -1 when none
    private int position() {
        // Linear search of the order for currentIndex.
        int[] o = playOrder();
        for (int i = 0; i < o.length; i++) {
            if (o[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private void swap(int i, int j) {
        int t = order[i];
        order[i] = order[j];
        order[j] = t;
    }

    private static String at(String[] a, int i) {
        // Missing arrays, short arrays and null entries all give "", so parallel arrays of unequal
        // length never throw; e.g. a titles array of length 2 read at index 3 gives "".
        return a != null && i < a.length && a[i] != null ? a[i] : "";
    }

    private static String[] orEmpty(String[] a) {
        return a != null ? a : NONE;
    }

    /**
     * Builds a list from the screen's four resource arrays (or an empty seed list without them).
     */
    static class Builder {
        String folder;
        ExpandPolicy expandPolicy;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String playlistId;
        /**
         * Stay null unless fromResources() is called, in which case build() makes an empty seed
         * list.
         */
        private String[] files, titles, descriptions, types;

        /**
         * The context is not kept or used.
         */
        Builder(Context context) {
        }

        /**
         * The four arrays may have different lengths; build() pads the shorter ones.
         */
        Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            files = res.getStringArray(filesRes);
            titles = res.getStringArray(titlesRes);
            descriptions = res.getStringArray(descriptionsRes);
            types = res.getStringArray(typesRes);
            return this;
        }

        Playlist build() {
            Playlist p = new Playlist();
            p.playlistId = playlistId;
            p.folder = folder;
            p.expandPolicy = expandPolicy;
            // Null modes keep the Playlist defaults SEQUENTIAL and OFF.
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            p.fileList = orEmpty(files);
            p.titleList = orEmpty(titles);
            p.descriptionList = orEmpty(descriptions);
            p.trackTypeList = orEmpty(types);
            // The files array alone sets the track count; missing titles, descriptions or types
            // become "".
            for (int i = 0; i < p.fileList.length; i++) {
                p.items.add(new AudioItem(p.fileList[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromString(at(types, i))));
            }
            // Builds the initial play order; no track is current yet.
            p.shuffle();
            return p;
        }
    }

    /**
     * Expands a list: every entry becomes a track, and each podcast feed becomes one track per
     * item with an audio enclosure. A feed that cannot be read makes build() give null. Runs on a
     * worker thread; cancel() may come from another one.
     */
    static class PlaylistBuilder {
        /**
         * Applied to both the connect and the read of every feed.
         */
        private static final int TIMEOUT_MS = 15000;

        String folder, description, language, category, version, artist, genre, artworkUrl;
        /**
         * Grow with each addTracks() call; together they are saved as the list's source arrays.
         */
        String[] files, titles, descriptions, trackTypes;
        private final String playlistId;
        private final String title;
        /**
         * Tracks built so far, feed items included, in the order they will appear in the list.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Number of source entries already processed, so a later addTracks() resumes after the
         * earlier entries instead of reading them again.
         */
        private int added;
        /**
         * Volatile so a cancel() from another thread is seen by the loops in addTracks() and
         * addFeed().
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(PlaylistLoader.LoaderState.LOADING);
            // Entries line up by index across the four arrays only while every call passes arrays
            // of equal length.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            // A cancel stops the loop before the next entry; entries after it stay unprocessed.
            for (; added < this.files.length && !isCancelled(); added++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(at(this.trackTypes, added));
                // The feed is fetched in-line, so this call blocks on the network for each podcast
                // entry.
                if (type == AudioItem.TrackType.PODCAST) {
                    addFeed(this.files[added]);
                } else {
                    tracks.add(new AudioItem(this.files[added], at(this.titles, added),
                            at(this.descriptions, added), type));
                }
            }
            return this;
        }

        Playlist build() {
            // A failed feed makes the whole build give null; a cancelled builder still builds from
            // the tracks added before the cancel and keeps state CANCELLED.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.playlistId = playlistId;
            p.title = title;
            p.folder = folder;
            p.description = description;
            p.language = language;
            p.category = category;
            p.version = version;
            p.artist = artist;
            p.genre = genre;
            p.artworkUrl = artworkUrl;
            p.expandPolicy = ExpandPolicy.AUTOMATIC;
            p.fileList = orEmpty(files);
            p.titleList = orEmpty(titles);
            p.descriptionList = orEmpty(descriptions);
            p.trackTypeList = orEmpty(trackTypes);
            // Feed items appear where their feed entry stood among the other entries.
            p.items.addAll(tracks);
            p.shuffle();
            // Marks completion unless cancelled, so isRunning() turns false only after build().
            setState(PlaylistLoader.LoaderState.DONE);
            return p;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.LOADING;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Synchronized with setState(), so a cancel cannot be lost to a concurrent state change.
         */
        synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Only CANCELLED is sticky; any other state, FAILED included, is replaced by the next
         * call.
         */
        private synchronized void setState(PlaylistLoader.LoaderState s) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = s;
            }
        }

        /**
         * Example: arrays of length 2 and 3 give a new array of length 5; an empty or null first
         * array returns the second one itself, or NONE when that is null.
         */
        private static String[] concat(String[] a, String[] b) {
            if (a == null || a.length == 0) {
                return orEmpty(b);
            }
            String[] c = new String[a.length + (b != null ? b.length : 0)];
            System.arraycopy(a, 0, c, 0, a.length);
            if (b != null) {
                System.arraycopy(b, 0, c, a.length, b.length);
            }
            return c;
        }

        // Fetches an RSS 2.0 feed; a feed that cannot be fetched, parsed or is not RSS fails the build
        private void addFeed(String url) {
            // Items are collected here and added to tracks only after the whole feed parses, so a
            // feed failing part-way adds nothing.
            List<AudioItem> found = new ArrayList<>();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                // getInputStream() throws IOException on connection failures and on HTTP error
                // statuses, which fails the build.
                InputStream in = conn.getInputStream();
                try {
                    XmlPullParser x = XmlPullParserFactory.newInstance().newPullParser();
                    // A null encoding lets the parser take it from the XML declaration.
                    x.setInput(in, null);
                    String itemTitle = null, itemDescription = null, enclosure = null;
                    boolean inItem = false, rss = false;
                    for (int e = x.getEventType(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
                        // A cancel abandons the feed; the finally blocks still close and
                        // disconnect, and the state stays CANCELLED rather than FAILED.
                        if (isCancelled()) {
                            return;
                        }
                        // getName() is null for text and other non-tag events, so the comparisons
                        // below are written as constant.equals(name).
                        String name = x.getName();
                        // Depth 1 is the root element, so rss ends true only when the root is
                        // named rss.
                        if (e == XmlPullParser.START_TAG && x.getDepth() == 1) {
                            rss = "rss".equals(name);
                        } else if (e == XmlPullParser.START_TAG && "item".equals(name)) {
                            inItem = true;
                            // Fields are reset at each item so values from a previous item never
                            // carry over.
                            itemTitle = itemDescription = enclosure = null;
                        } else if (e == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                            // nextText() reads the element's text and moves to its end tag; it
                            // throws when the element has child elements, which fails the whole
                            // feed. Channel titles are skipped because inItem is false there.
                            itemTitle = x.nextText().trim();
                        } else if (e == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                            itemDescription = x.nextText().trim();
                        } else if (e == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                            String u = x.getAttributeValue(null, "url");
                            String type = x.getAttributeValue(null, "type");
                            // The first acceptable enclosure wins: a type of audio/mpeg or no type
                            // is taken, video/mp4 is skipped.
                            if (enclosure == null && !TextUtils.isEmpty(u)
                                    && (TextUtils.isEmpty(type) || type.startsWith("audio/"))) {
                                enclosure = u.trim();
                            }
                        } else if (e == XmlPullParser.END_TAG && "item".equals(name)) {
                            inItem = false;
                            // Items without an audio enclosure are dropped; missing title or
                            // description become "".
                            if (enclosure != null) {
                                found.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : "",
                                        itemDescription != null ? itemDescription : "", AudioItem.TrackType.REMOTE));
                            }
                        }
                    }
                    // Checked after the whole document, so any well-formed XML whose root is not
                    // rss fails the build.
                    if (!rss) {
                        throw new XmlPullParserException("Not an RSS feed: " + url);
                    }
                } finally {
                    in.close();
                }
                tracks.addAll(found);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // RuntimeException also covers cases such as the HttpURLConnection cast failing
                // for a URL whose connection is not HTTP.
                e.printStackTrace();
                setState(PlaylistLoader.LoaderState.FAILED);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Loads and saves a list as JSON in the app's files dir.
     */
    static class PlaylistLoader {
        /**
         * Shared by PlaylistBuilder and PlaylistLoader; PENDING means no work has started yet.
         */
        enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        // The time the list was built or expanded (ms), as stored in the file
        long lastModified;
        /**
         * Volatile so a CANCELLED set by another thread is seen between steps of load().
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Null for a loader made without a list until a load succeeds.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        /**
         * Takes the list's build time so lastModified is valid before any save.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.lastModified = playlist.created;
        }

        void load(Context context, String fileName) throws IOException {
            File file = new File(context.getFilesDir(), fileName);
            // A missing file throws before the state changes, so the loader stays in its previous
            // state.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            setState(LoaderState.LOADING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // read() returns -1 at end of file, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancel during reading returns without replacing the held list.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an enum valueOf() on an unknown name; both
                // kinds are reported as one IOException after marking FAILED.
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            lastModified = playlist.created;
            setState(LoaderState.DONE);
        }

        void save(Context context, String fileName) throws IOException {
            setState(LoaderState.SAVING);
            File file = new File(context.getFilesDir(), fileName);
            // Data goes to a sibling .tmp file first and the real file is replaced only by the
            // rename, so a failed write leaves the previous file in place.
            File temp = new File(file.getPath() + ".tmp");
            try {
                // toJson() may rebuild the list's play order through playOrder(); with no list
                // held it throws NullPointerException, which the catch below turns into an
                // IOException.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                setState(LoaderState.FAILED);
                temp.delete();
                // Non-I/O failures are wrapped so callers only handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            lastModified = playlist.created;
            setState(LoaderState.DONE);
        }

        /**
         * Gives the list held by the loader, or null when none was given or loaded; the context is
         * unused.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isRunning() {
            return isLoading() || isSaving();
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        // A cancel written by another thread is never overwritten
        private synchronized void setState(LoaderState s) {
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }

        /**
         * Same order as the values array in toJson(); adding a field means changing both plus
         * fromJson().
         */
        private static final String[] KEYS = {"playlistId", "title", "folder", "description", "language",
                "category", "version", "artist", "genre", "artworkUrl"};

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            String[] values = {p.playlistId, p.title, p.folder, p.description, p.language, p.category,
                    p.version, p.artist, p.genre, p.artworkUrl};
            for (int i = 0; i < KEYS.length; i++) {
                // On Android's org.json, put() with a null value removes the key, so null fields
                // are absent from the file and str() reads them back as null.
                o.put(KEYS[i], values[i]);
            }
            o.put("fileList", toArray(p.fileList));
            o.put("titleList", toArray(p.titleList));
            o.put("descriptionList", toArray(p.descriptionList));
            o.put("trackTypeList", toArray(p.trackTypeList));
            // A null mode is left out of the file and fromJson() then falls back to SEQUENTIAL or
            // OFF.
            o.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            o.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            o.put("expandPolicy", p.expandPolicy != null ? p.expandPolicy.name() : null);
            o.put("currentIndex", p.currentIndex);
            // The build time is stored under lastModified and fromJson() restores it into created,
            // so a load-save round trip keeps it.
            o.put("lastModified", p.created);
            JSONArray order = new JSONArray();
            // Saves the play order as list indices so a shuffled round survives a reload.
            for (int i : p.playOrder()) {
                order.put(i);
            }
            o.put("order", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                t.put("type", item.type.name());
                tracks.put(t);
            }
            o.put("tracks", tracks);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.playlistId = str(o, "playlistId");
            p.title = str(o, "title");
            p.folder = str(o, "folder");
            p.description = str(o, "description");
            p.language = str(o, "language");
            p.category = str(o, "category");
            p.version = str(o, "version");
            p.artist = str(o, "artist");
            p.genre = str(o, "genre");
            p.artworkUrl = str(o, "artworkUrl");
            p.fileList = fromArray(o.optJSONArray("fileList"));
            p.titleList = fromArray(o.optJSONArray("titleList"));
            p.descriptionList = fromArray(o.optJSONArray("descriptionList"));
            p.trackTypeList = fromArray(o.optJSONArray("trackTypeList"));
            // Absent keys give the default name; an unknown name throws IllegalArgumentException.
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            String policy = str(o, "expandPolicy");
            p.expandPolicy = policy != null ? ExpandPolicy.valueOf(policy) : null;
            // lastModified and tracks are required; a file missing either fails the load with a
            // JSONException.
            p.created = o.getLong("lastModified");
            JSONArray tracks = o.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(str(t, "uri"), str(t, "title"), str(t, "description"),
                        AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = str(t, "artist");
                item.album = str(t, "album");
                item.year = str(t, "year");
                p.items.add(item);
            }
            // Runs after the tracks are added because the index is checked against them; an
            // out-of-range saved index becomes -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            JSONArray order = o.optJSONArray("order");
            // The saved order is used only when its length equals the track count and every entry
            // is a valid index; otherwise it is dropped and playOrder() builds a new one. Example:
            // 3 tracks with saved order [0,5,1] is dropped at 5.
            if (order != null && order.length() == p.items.size()) {
                p.order = new int[order.length()];
                for (int i = 0; p.order != null && i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                    if (!p.isValidIndex(p.order[i])) {
                        p.order = null;
                    }
                }
            }
            return p;
        }

        private static String str(JSONObject o, String key) {
            // isNull() is true for both a missing key and a JSON null; other values come back as
            // text, numbers included.
            return o.isNull(key) ? null : o.optString(key);
        }

        private static JSONArray toArray(String[] a) {
            JSONArray array = new JSONArray();
            for (String s : orEmpty(a)) {
                array.put(s);
            }
            return array;
        }

        private static String[] fromArray(JSONArray array) throws JSONException {
            // An absent array gives a zero-length array.
            String[] a = new String[array != null ? array.length() : 0];
            for (int i = 0; i < a.length; i++) {
                a[i] = array.getString(i);
            }
            return a;
        }
    }
}
