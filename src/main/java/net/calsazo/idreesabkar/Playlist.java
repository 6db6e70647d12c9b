/*
 * Keeps an ordered list of AudioItems with a current index and walks it forward or back in
 * sequential or shuffled play order; the repeat mode decides whether it stops or wraps at the
 * ends. PlaylistExpander gathers items from resource arrays or, on a worker thread, from RSS
 * feeds, and build() copies them and its metadata into a new Playlist. PlaylistLoader writes a
 * Playlist to a private JSON file and reads it back. load() must succeed before read(), and a
 * shared volatile state lets another thread cancel either one between steps. Copies made this way
 * are recognised as the same list by their id.
 */
package net.calsazo.idreesabkar;

import android.content.Context;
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
import java.util.List;

/**
 * An ordered list of AudioItems with a current track, repeat and shuffle. Screens build one with a
 * PlaylistExpander; the playlist managers expand feeds into it and keep it with a PlaylistLoader.
 */
public class Playlist {

    /**
     * Only ALL_TRACKS wraps past either end in step; ONE_TRACK matters only to advance after
     * COMPLETED.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes step walk the cached order array instead of the indexes 0 to size-1.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** COMPLETED is the audio service's own: the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistOrigin { MANUAL, AUTOMATIC }

    /** Stable identity: a saved, reloaded or expanded list keeps it. */
    public String id;
    public String title;
    /** Asset folder of the ASSET items. */
    public String folder;
    public String creator;
    public String image;
    public String description;
    public String info;
    public String category;
    public String language;
    public String encoding;
    public String contentType;
    /** Class that shows this list's items. */
    public String activityClassName;
    /** Never null: episode screens test getClass().getName().contains(activityTag). */
    public String activityTag = "";
    /**
     * repeatMode and shuffleMode are saved by constant name and read back with valueOf, so a
     * renamed constant makes saved files unreadable.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Package-private so that the expander and the loader fill it directly.
     */
    final List<AudioItem> items = new ArrayList<>();
    /** When the list was last expanded (epoch ms), 0 if never; the saved file's age. */
    long expandedAt;
    /**
     * setCurrentIndex ignores invalid indexes, so it can never set this back to -1.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: item indexes, current item first. */
    private int[] order;

    Playlist() {
    }

    /** True when the track types array (note the order: types, then files) holds a feed. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // The first FEED entry answers true; an empty array gives false.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (TrackType.fromCode(type) == TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before the screens compare lists with the service's; there is nothing cached to clear. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Also false for -1, even while no track is current.
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        return item == null ? -1 : indexOf(item.uri);
    }

    public int indexOf(String uri) {
        // The first item with an equal uri wins. Items without a uri are skipped, and a null uri
        // argument never matches, so it gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A COMPLETED track with ONE_TRACK stays current (and
     * is to be played again); MANUAL ignores ONE_TRACK. Only ALL_TRACKS wraps around at the end.
     *
     * @return true when there is a current track to play now
     */
    public boolean advance(AdvanceReason reason) {
        // Returning true without moving makes the same item play again. With no valid current
        // track the call falls through to step, which starts at the beginning of the play order.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order; true when it moved. */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Finds the current index in the play order and moves by one place. Leaving either end returns
     * false and keeps the current track, unless ALL_TRACKS wraps around.
     */
    private boolean step(int by) {
        if (items.isEmpty()) {
            return false;
        }
        // Calling playOrder here may draw a new shuffle when the item count has changed.
        int[] playOrder = playOrder();
        int position = -1;
        // Each index appears only once in the order, so at most one position matches; -1 means
        // there is no current track.
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                position = i;
            }
        }
        if (position < 0) {
            // Without a current track, moving forward picks the first item of the play order and
            // moving back picks the last.
            position = by > 0 ? 0 : playOrder.length - 1;
        } else {
            position += by;
            if (position < 0 || position >= playOrder.length) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // Adding the length first keeps the modulo non-negative. With 3 items, moving past
                // position 2 gives (3 + 3) % 3 = 0, and moving back from 0 gives (-1 + 3) % 3 = 2.
                position = (position + playOrder.length) % playOrder.length;
            }
        }
        currentIndex = playOrder[position];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The same array serves every step, so repeated steps walk one fixed permutation
            // instead of drawing a new one each time.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // The sequential order is built fresh on every call, so it always matches the current item
        // count.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /** Draws a new random play order that starts with the current item, which stays current. */
    public void shuffle() {
        // With no valid current index (-1), every item goes into the shuffled remainder.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        // Putting the current item first makes the next step go to order[1]. With 4 items and
        // current 2, an order such as [2, 0, 3, 1] moves next to item 0.
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /** The same logical list (same id), even as another instance. */
    public boolean isSamePlaylist(Playlist playlist) {
        // A list without an id matches nothing, not even itself.
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /** Stricter than isSamePlaylist: also the same tracks in the same order. */
    public boolean matches(Object o) {
        // && binds tighter than ||, so the same instance is true at once, and any other object
        // needs the same id and the same content.
        return o == this || o instanceof Playlist && isSamePlaylist((Playlist) o) && sameContent((Playlist) o);
    }

    /** Same item uris in the same order. */
    public boolean sameContent(Playlist playlist) {
        // Checking the sizes first keeps the loop from indexing past the shorter list.
        if (playlist == null || playlist.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a Playlist: from the resource arrays on the main thread (withResources), or on a
     * playlist manager's worker thread by fetching the feeds (addTracks), which cancel() stops.
     */
    public static class PlaylistExpander {
        /** Asset folder and id: "<Screen>/…playlist_N". */
        public String path;
        /**
         * build() never copies this, so the built Playlist does not carry it.
         */
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class that opens an item. */
        public String itemClassName;
        public String title;
        public String creator;
        public String image;
        public String description;
        public String info;
        public String category;
        public String language;
        public String encoding;
        public String contentType;

        /**
         * Null when the screens' constructor made the expander, so build() takes the id from path
         * instead.
         */
        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * started, running and cancelled are volatile because cancel and the status getters run on
         * other threads than addTracks.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        private long expandedAt;

        /** The screens' seed; the list's id comes from path. */
        public PlaylistExpander(Context context) {
            // Passing a null id and title leaves build() to take the id from path, and the title
            // from whatever is set or read from a feed later.
            this(null, null);
        }

        /** The managers': keeps the container list's id. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** One item per entry of the arrays, without network: feed entries are left out. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] types = context.getResources().getStringArray(typesRes);
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            // Every array is indexed by the positions of the types array. files, titles and
            // descriptions must be at least as long, or an ArrayIndexOutOfBoundsException is
            // thrown.
            for (int i = 0; i < types.length; i++) {
                TrackType type = TrackType.fromCode(types[i]);
                if (type != TrackType.FEED) {
                    items.add(item(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /**
         * One item per entry, each feed entry replaced by its episodes. Blocking: worker thread
         * only. A feed that cannot be fetched or read makes build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Both flags are set before any work, so isPending turns false and isRunning turns
            // true as soon as the call begins.
            started = true;
            running = true;
            try {
                // A cancel ends the loop early without setting failed. build() then still returns
                // the items gathered so far, and expandedAt is set just as for a full run.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.fromCode(types[i]);
                    if (type == TrackType.FEED) {
                        addFeed(files[i]);
                    } else {
                        items.add(item(files[i], titles[i], descriptions[i], type));
                    }
                }
                expandedAt = System.currentTimeMillis();
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // running is cleared in finally, so it drops even when an unchecked exception
                // escapes.
                running = false;
            }
            return this;
        }

        private static AudioItem item(String uri, String title, String description, TrackType type) {
            AudioItem item = new AudioItem(uri, type);
            item.title = title;
            item.description = description;
            return item;
        }

        /** Adds the RSS 2.0 items that have an enclosure; fills unset list metadata from the channel. */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing on, getName returns local names, so itunes:duration,
                // itunes:author and itunes:image arrive as duration, author and image.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the encoding from the XML itself.
                parser.setInput(in, null);
                AudioItem item = null;
                // cancelled is checked on every parse event, so a cancel also stops the loop
                // partway through a feed.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item without an enclosure url is dropped. Clearing item afterwards
                        // sends the tags that follow back to channel().
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        item = new AudioItem(null, TrackType.REMOTE);
                    } else if (item == null) {
                        channel(parser, name);
                    } else if ("enclosure".equals(name)) {
                        // A later enclosure in the same item replaces an earlier url.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        item.title = parser.nextText();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText();
                    } else if ("pubDate".equals(name)) {
                        item.date = parser.nextText();
                    } else if ("author".equals(name) && item.artist == null) {
                        item.artist = parser.nextText();
                    } else if ("duration".equals(name)) {
                        item.duration = seconds(parser.nextText());
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private void channel(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            // Each field is filled only while it is still null. Values set on the expander before
            // addTracks therefore win, and so does the first occurrence in the feed.
            if ("title".equals(name) && title == null) {
                title = parser.nextText();
            } else if ("description".equals(name) && description == null) {
                description = parser.nextText();
            } else if ("language".equals(name) && language == null) {
                language = parser.nextText();
            } else if ("author".equals(name) && creator == null) {
                creator = parser.nextText();
            } else if ("image".equals(name) && image == null) {
                image = parser.getAttributeValue(null, "href");
            } else if ("url".equals(name) && image == null) {
                image = parser.nextText();
            }
        }

        /** itunes:duration as "h:mm:ss", "mm:ss" or seconds; 0 when unreadable. */
        private static int seconds(String text) {
            // Each part shifts the total by 60: "1:02:05" gives ((1 × 60) + 2) × 60 + 5 = 3725,
            // and "12:30" gives 750. A part that is not a number, an empty text included, gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The list, or null when addTracks failed. */
        public Playlist build() {
            // Only addTracks sets failed, so a list built from resources alone is never null.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // path wins for the folder and id wins for the id, and each falls back to the other
            // when null. With path "Screen/playlist_1" and no id, both become that text and
            // activityTag becomes "Screen".
            String folder = path != null ? path : id;
            playlist.id = id != null ? id : path;
            playlist.folder = folder;
            if (folder != null) {
                playlist.activityTag = folder.split("/")[0];
            }
            playlist.activityClassName = itemClassName;
            playlist.title = title;
            playlist.creator = creator;
            playlist.image = image;
            playlist.description = description;
            playlist.info = info;
            playlist.category = category;
            playlist.language = language;
            playlist.encoding = encoding;
            playlist.contentType = contentType;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The items are copied into the list's own ArrayList, so later changes to the expander
            // do not reach it, though the AudioItem objects are shared.
            playlist.items.addAll(items);
            // Stays 0 when addTracks never ran, as for a list built from resources only.
            playlist.expandedAt = expandedAt;
            return playlist;
        }

        /** Made, addTracks not started. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Thread-safe: addTracks stops before the next entry or feed item. */
        public void cancel() {
            cancelled = true;
        }
    }

    /** Writes and reads a playlist as JSON in the app's private files. */
    public static class PlaylistLoader {
        /**
         * begin moves any state but CANCELLED to RUNNING, and end then moves it to DONE or FAILED.
         * CANCELLED is set from outside, and once set it is never overwritten.
         */
        public enum LoaderState { IDLE, PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written from the main thread to cancel; checked between steps. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the saved list was last expanded (epoch ms), read by load(). */
        public long timestamp;

        /**
         * Null when the reading constructor is used; write needs the list.
         */
        private final Playlist toWrite;
        /**
         * Parsed by load() and consumed by read(); null until a load has parsed a file.
         */
        private JSONObject file;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist toWrite) {
            this.toWrite = toWrite;
        }

        /**
         * Reads the file and its timestamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException on any other failure
         */
        public void load(Context context, String fileName) throws IOException {
            // A cancel that came before the start makes load return quietly and leaves file null.
            if (!begin()) {
                return;
            }
            // openFileInput throws FileNotFoundException for a missing file. It goes through the
            // IOException catch, which marks FAILED before rethrowing.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each 8192-byte chunk.
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state != LoaderState.CANCELLED) {
                    file = new JSONObject(bytes.toString("UTF-8"));
                    // A missing or non-numeric timestamp throws JSONException, which is reported
                    // as IOException.
                    timestamp = file.getLong("timestamp");
                }
                end(LoaderState.DONE);
            } catch (JSONException e) {
                throw fail(new IOException(e));
            } catch (IOException e) {
                throw fail(e);
            }
        }

        /** The loaded file as a Playlist. */
        public Playlist read(Context context) throws IOException {
            // When load has not parsed a file, file is null. The resulting NullPointerException
            // lands in the RuntimeException catch, so read throws IOException.
            try {
                JSONObject json = file.getJSONObject("playlist");
                Playlist playlist = new Playlist();
                playlist.id = json.getString("id");
                // Android's JSONObject.put drops a key whose value is null, so fields written as
                // null come back through these null fallbacks; only id is required.
                playlist.title = json.optString("title", null);
                playlist.folder = json.optString("folder", null);
                playlist.creator = json.optString("creator", null);
                playlist.image = json.optString("image", null);
                playlist.description = json.optString("description", null);
                playlist.info = json.optString("info", null);
                playlist.category = json.optString("category", null);
                playlist.language = json.optString("language", null);
                playlist.encoding = json.optString("encoding", null);
                playlist.contentType = json.optString("contentType", null);
                playlist.activityClassName = json.optString("activityClassName", null);
                // Defaults to an empty string so that activityTag stays non-null.
                playlist.activityTag = json.optString("activityTag", "");
                // valueOf throws IllegalArgumentException for an unknown name, and the
                // RuntimeException catch turns it into IOException.
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.expandedAt = timestamp;
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // source is required and must be a TrackType constant name as written by
                    // write(); uri may be missing.
                    AudioItem item = new AudioItem(o.optString("uri", null), TrackType.valueOf(o.getString("source")));
                    item.title = o.optString("title", null);
                    item.description = o.optString("description", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.date = o.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = o.optInt("duration");
                    playlist.items.add(item);
                }
                end(LoaderState.DONE);
                return playlist;
            } catch (JSONException | RuntimeException e) {
                throw fail(new IOException(e));
            }
        }

        /** Writes the list; the file's timestamp is the list's expandedAt, not the time of writing. */
        public void write(Context context, String fileName) throws IOException {
            if (!begin()) {
                return;
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : toWrite.items) {
                    // source.name() is the text that read() passes to TrackType.valueOf.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("date", item.date)
                            .put("duration", item.duration).put("source", item.source.name()));
                }
                JSONObject playlist = new JSONObject().put("id", toWrite.id).put("title", toWrite.title)
                        .put("folder", toWrite.folder).put("creator", toWrite.creator)
                        .put("image", toWrite.image).put("description", toWrite.description)
                        .put("info", toWrite.info).put("category", toWrite.category)
                        .put("language", toWrite.language).put("encoding", toWrite.encoding)
                        .put("contentType", toWrite.contentType)
                        .put("activityClassName", toWrite.activityClassName)
                        .put("activityTag", toWrite.activityTag)
                        .put("repeatMode", toWrite.repeatMode.name())
                        .put("shuffleMode", toWrite.shuffleMode.name()).put("items", items);
                // The timestamp is expandedAt, so a reload restores the time of expansion, which
                // serves as the saved file's age.
                out.write(new JSONObject().put("timestamp", toWrite.expandedAt).put("playlist", playlist)
                        .toString().getBytes("UTF-8"));
                end(LoaderState.DONE);
            } catch (JSONException e) {
                throw fail(new IOException(e));
            } catch (IOException e) {
                throw fail(e);
            }
        }

        /**
         * Only a cancel set before the call stops the work; write checks nothing after this point.
         */
        private boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Returning the exception lets callers mark FAILED and throw in one statement: throw
         * fail(e).
         */
        private IOException fail(IOException e) {
            end(LoaderState.FAILED);
            return e;
        }

        /** A cancel that came in meanwhile stays. */
        private void end(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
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
