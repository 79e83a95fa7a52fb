/*
 * Holds an ordered AudioItem list and a current index that previous, advance and shuffle move,
 * with repeatMode deciding when a completed track stops playback. Only PlaylistBuilder and
 * PlaylistLoader fill the list: the builder turns resource arrays into items and fetches podcast
 * RSS feeds on the calling thread, which therefore must not be the main thread, and the loader
 * reads back the JSON that its own save writes. Both helpers move a volatile state from PENDING
 * through LOADING or SAVING to DONE, FAILED or CANCELLED. A cancel from another thread is seen
 * between tracks or parser events and stops the work.
 */
package com.mivorio.dev735643.app841983;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * A list of tracks with a current position and play modes. Its id is the storage key it was built
 * with, and its assets live in the folder named by the key's first segment. PlaylistBuilder makes
 * one from the track arrays (expanding podcast feeds), PlaylistLoader keeps it as JSON.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ExpandMode { AUTOMATIC, MANUAL }
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id, name, folder, description, author, album, artwork, link;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Kept and restored by PlaylistLoader; nothing in this class changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private final ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track, and every index accessor gives null for it; build sets 0 for a
     * non-empty list.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // For id "radio/main" the folder is "radio"; an id without a slash is its own folder.
        folder = id == null ? null : id.split("/")[0];
    }

    /** True when a track of the arrays is a podcast feed, which only the playlist manager expands. */
    public static boolean needsExpansion(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Stops at the shorter array; the type name is compared ignoring case, and a feed entry
        // with an empty address does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (StreamType.FEED.name().equalsIgnoreCase(types[i]) && files[i].length() > 0) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Null for any index out of range, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared with AudioItem.matches, so when duplicates exist the first matching item
            // wins.
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches anything, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** Steps back one track, from the first to the last. */
    public void previous() {
        // Index 0 or -1 goes to the last track: with 4 tracks, 0 becomes 3 and 2 becomes 1. An
        // empty list leaves the index unchanged.
        if (!items.isEmpty()) currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
    }

    /**
     * MANUAL steps to the next track, from the last to the first. COMPLETED follows repeatMode:
     * ONE_TRACK stays, ALL_TRACKS wraps, OFF returns false at the last track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // A COMPLETED advance with no current track (-1) skips the repeat rules and moves to the
        // first track, like a manual one.
        if (reason == AdvanceReason.COMPLETED && currentIndex >= 0) {
            if (repeatMode == RepeatMode.ONE_TRACK) return true;
            // With 3 tracks at index 2 this returns false and the index stays 2.
            if (repeatMode == RepeatMode.OFF && currentIndex >= items.size() - 1) return false;
        }
        // The modulo wraps: with 3 tracks, 2 goes to 0, and -1 also goes to 0.
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    /** Puts the tracks in random order; the current index follows the current track. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // ArrayList.indexOf compares with equals; when there was no current item, the index is
        // left as it was.
        if (current != null) currentIndex = items.indexOf(current);
    }

    /** The same logical list: the same id. */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two playlists without an id count as
        // the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            // Compared position by position with matches, so the same tracks in another order
            // fail.
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /** The same list, tracks, order and current track. */
    public boolean isIdentical(Playlist other) {
        return isSameAs(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    /** Called before lists are compared; the comparisons read the lists as they are, so there is nothing to renew. */
    public static void refreshState() {
    }

    /**
     * Builds a playlist from track arrays. A track of type feed is a podcast RSS address: it is
     * fetched and each of its episodes becomes a FILE item, and the channel's description, author,
     * title (as album), image and link are kept for the playlist. The job state may be read and
     * cancelled from another thread; build() gives null when a feed could not be read.
     */
    public static class PlaylistBuilder {
        public String storageKey, ownerClassName, name, description, author, album, artwork, link;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops in addTracks and
         * addFeed.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistBuilder(Context context) {
            // Only an Activity supplies a title; any other context leaves name null, and
            // storageKey stays null either way.
            CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;
            name = title != null ? title.toString() : null;
        }

        public PlaylistBuilder(String id, String name) {
            storageKey = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.LOADING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to LOADING. A cancelled, failed or already built
            // builder keeps its state, so the loop below adds nothing.
            if (isPending()) state = PlaylistLoader.State.LOADING;
            // Indexed by files.length, so titles, descriptions and types need at least as many
            // entries; once a feed fails or a cancel arrives, the remaining tracks are skipped.
            for (int i = 0; i < files.length && isRunning(); i++) {
                // Locale.US upper-casing makes "feed" and "Feed" both give FEED whatever the
                // device locale; a name with no matching StreamType throws
                // IllegalArgumentException out of addTracks.
                StreamType type = StreamType.valueOf(types[i].toUpperCase(Locale.US));
                if (type != StreamType.FEED) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    continue;
                }
                try {
                    addFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    // Only a running build becomes FAILED, so a cancel that came first keeps
                    // CANCELLED.
                    if (isRunning()) state = PlaylistLoader.State.FAILED;
                }
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Both the connect and the read give up after 15 seconds and throw an IOException,
                // which addTracks turns into FAILED.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, getName returns prefixed names such as "itunes:author" as
                // written, which the comparisons below rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                // isRunning is checked per parser event, so a cancel stops mid-feed, and the items
                // collected so far stay in the builder.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && isRunning(); event = parser.next()) {
                    String tag = parser.getName();
                    // An item ends at its closing tag; an item without an enclosure url is
                    // dropped.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                        if (item.uri != null) items.add(item);
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        // Each feed episode becomes a FILE item whose fields are filled from its
                        // child tags.
                        item = new AudioItem(null, null, null, StreamType.FILE);
                    } else if (item != null) {
                        if ("title".equals(tag)) item.title = parser.nextText();
                        else if ("description".equals(tag)) item.description = parser.nextText();
                        else if ("enclosure".equals(tag)) item.uri = parser.getAttributeValue(null, "url");
                    } else if (parser.getDepth() == 3) { // a child of <channel>
                        // The channel title becomes album, not name, so the playlist keeps the
                        // name it was given.
                        if ("title".equals(tag)) album = parser.nextText();
                        else if ("description".equals(tag)) description = parser.nextText();
                        else if ("link".equals(tag)) link = parser.nextText();
                        else if ("itunes:author".equals(tag)) author = parser.nextText();
                        else if ("itunes:image".equals(tag)) artwork = parser.getAttributeValue(null, "href");
                    } else if ("url".equals(tag)) { // <image><url>
                        artwork = parser.nextText();
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // A failed build gives null, while a cancelled one still builds from the items
            // collected so far and keeps CANCELLED.
            if (state == PlaylistLoader.State.FAILED) return null;
            if (isRunning()) state = PlaylistLoader.State.DONE;
            Playlist playlist = new Playlist(storageKey, name);
            playlist.description = description;
            playlist.author = author;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items are copied into the playlist's own list, so later additions to the builder
            // do not reach it.
            playlist.items.addAll(items);
            // currentIndex is still -1 while shuffle runs, so shuffle leaves it, and the next line
            // makes the first shuffled track current.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the save time in
     * "timestamp". The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * Read from the file by load, and set to the current time by save just before it writes; 0
         * until one of them has run.
         */
        public long timestamp;
        /**
         * The playlist given to the constructor or the one last loaded.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            // Only a PENDING loader moves to LOADING. The file is read in any state, and DONE is
            // set at the end only from LOADING, so a cancel during the read leaves CANCELLED.
            if (isPending()) state = State.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // save's put of a null value removes the key, so fields that were null when saved
                // are missing here and come back as null from optString.
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null));
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.album = json.optString("album", null);
                p.artwork = json.optString("artwork", null);
                p.link = json.optString("link", null);
                // repeatMode, shuffleMode, playerState, items, streamType, currentIndex and
                // timestamp are required: a missing key throws JSONException and an unknown enum
                // name throws IllegalArgumentException, and both are rethrown below as
                // IOException.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.optString("uri", null), StreamType.valueOf(o.getString("streamType")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                p.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                playlist = p;
                if (isLoading()) state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                // Both parse failures reach the caller as IOException, so one catch covers every
                // load failure.
                throw failed(new IOException(e));
            } catch (IOException e) {
                throw failed(e);
            }
        }

        /**
         * Returns the playlist passed to the constructor or the one last loaded; the context is
         * not used.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (isPending()) state = State.SAVING;
            try {
                Playlist p = playlist;
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("streamType", item.streamType.name()));
                }
                // Taken before the write and kept in this loader, so timestamp matches what the
                // file holds.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", p.id).put("name", p.name).put("description", p.description)
                        .put("author", p.author).put("album", p.album).put("artwork", p.artwork).put("link", p.link)
                        .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("playerState", p.playerState.name()).put("items", array)
                        .put("currentIndex", p.currentIndex).put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of that name in the app's private files
                // folder.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                // A cancel that arrives during the write leaves CANCELLED, although the file has
                // already been written.
                if (isSaving()) state = State.DONE;
            } catch (JSONException e) {
                throw failed(new IOException(e));
            } catch (IOException e) {
                throw failed(e);
            }
        }

        private IOException failed(IOException e) {
            // A loader that was not running, such as a cancelled one, keeps its state. The
            // exception is returned so callers can write throw failed(e).
            if (isRunning()) state = State.FAILED;
            return e;
        }
    }
}
