/*
 * Holds a fixed sequence of AudioItems with a movable cursor and play modes, plus two helpers.
 * PlaylistBuilder collects tracks from parallel string arrays and, on a worker, from RSS feeds;
 * build() then copies them into a new Playlist. PlaylistLoader turns a Playlist into a JSON file
 * and back, writing through a temporary file. The cursor is either -1 for no track or a valid
 * index, and every method that moves it keeps it that way.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and play modes. Built by PlaylistBuilder from the
 * resource arrays (and, for "rss" entries, from the feeds), stored by PlaylistLoader.
 */
public class Playlist {

    /**
     * Only ALL_TRACKS changes behaviour in this class, inside advance(); OFF and ONE_TRACK act
     * alike here.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Stored and copied, but the navigation methods here never read it and always step in list
     * order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { MANUAL }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String image;
    public String summary;
    public String link;
    public String urlPrefix;
    public String urlSuffix;
    public String imgUrlPrefix;
    public String imgUrlSuffix;
    public String audioFolder;
    public String episodeClassName;
    public ExpansionMode expansionMode = ExpansionMode.MANUAL;
    /**
     * These three are volatile so a write on one thread is seen on another, but each is updated
     * alone, not together with the others.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Build time in epoch milliseconds; write() stores it as the file timestamp and read()
     * restores it, so it survives a save and reload.
     */
    long builtMillisecs;

    /**
     * Wrapped unmodifiable, so tracks never change after construction; both callers pass a list of
     * their own (build copies the builder's list, fromJson makes a new one).
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; otherwise always a valid index, since setCurrentIndex rejects
     * others and the move methods stay in range.
     */
    private volatile int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(items);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    String getUrl(int i) {
        return isValidIndex(i) ? items.get(i).url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Out-of-range values other than -1 are ignored and the old index kept: on a 3-track list
     * setCurrentIndex(5) changes nothing.
     */
    void setCurrentIndex(int i) {
        if (i == -1 || isValidIndex(i)) {
            currentIndex = i;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 never counts as current, so no row matches when nothing is selected.
     */
    boolean isCurrentIndex(int i) {
        return i != -1 && i == currentIndex;
    }

    /**
     * Matches with AudioItem.isSameAs and returns the first hit, so later duplicates are never
     * found.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    /**
     * Returns the first item whose url equals the argument exactly, or -1.
     */
    int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) return i;
        }
        return -1;
    }

    /**
     * Identity by id only: two playlists with the same id match even with different tracks, and
     * one with a null id matches nothing, not even itself.
     */
    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Reference comparison, for when two distinct lists sharing an id must still be told apart.
     */
    boolean isSameObject(Playlist other) {
        return other == this;
    }

    /**
     * Steps back one track, wrapping from the first (or none) to the last.
     */
    void moveToPrevious() {
        if (items.isEmpty()) return;
        // With 3 tracks, index 0 or -1 goes to 2 and index 2 goes to 1.
        currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
    }

    /**
     * A manual advance always wraps to the start. After a completed track it wraps only when all
     * tracks repeat; otherwise it stops at the end and returns false.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // From -1 the next index is 0, so the first advance on a fresh list selects the first
        // track.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // With 3 tracks at index 2: COMPLETED with repeat OFF returns false and leaves index
            // 2, while MANUAL moves to 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) return false;
            next = 0;
        }
        // False also when the wrap lands on the same index, as with a single track: at index 0,
        // next wraps back to 0 and nothing moved.
        boolean moved = next != currentIndex;
        currentIndex = next;
        return moved;
    }

    static synchronized void initialize() {
    }

    /**
     * True when some entry of the type array is "rss" with a file to fetch.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only indices present in both arrays are checked; extra entries in the longer one are
        // ignored.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if ("rss".equals(types[i]) && files[i] != null && files[i].length() > 0) return true;
        }
        return false;
    }

    /**
     * A null or short array or a null entry yields "", so optional titles and descriptions never
     * arrive as null.
     */
    private static String at(String[] values, int i) {
        return (values != null && i < values.length && values[i] != null) ? values[i] : "";
    }

    /**
     * Collects tracks and metadata, then makes a Playlist with build(). A cancel() from another
     * thread is seen through the volatile state and stops feed work at the next loop check.
     */
    public static class PlaylistBuilder {

        private enum BuildState { PENDING, RUNNING, CANCELLED }

        public String playlistId;
        public ExpansionMode expansionMode = ExpansionMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String episodeClassName;
        public String title;
        public String description;
        public String author;
        public String image;
        public String summary;
        public String link;
        public String urlPrefix;
        public String urlSuffix;
        public String imgUrlPrefix;
        public String imgUrlSuffix;

        /**
         * Filled by the building thread; build() copies it, so the result never shares it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile BuildState state = BuildState.PENDING;
        /**
         * Set by addTracks; it makes build() return null when an expansion found no tracks, while
         * a builder filled only by withTracks may still build an empty list.
         */
        private boolean expanded;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String description) {
            this.playlistId = id;
            this.description = description;
        }

        /**
         * Adds the "audio" and "live" entries of the four parallel arrays; "rss" entries are left
         * for addTracks.
         */
        PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Titles and descriptions may be shorter than files; missing ones become "" through
            // at().
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] types = resources.getStringArray(typesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            // Bounded by the shorter of files and types, so unmatched files are skipped.
            for (int i = 0; i < Math.min(files.length, types.length); i++) {
                addTrack(files[i], at(titles, i), at(descriptions, i), types[i]);
            }
            return this;
        }

        private boolean addTrack(String file, String title, String description, String type) {
            // False for every other type, "rss" and null included, which lets addTracks tell a
            // feed entry from a playable one.
            if (!"audio".equals(type) && !"live".equals(type)) return false;
            AudioItem item = new AudioItem();
            item.url = file;
            item.title = title;
            item.description = description;
            // Anything not "live" reaching this line is "audio" and becomes ON_DEMAND.
            item.streamType = "live".equals(type) ? AudioItem.StreamType.LIVE : AudioItem.StreamType.ON_DEMAND;
            items.add(item);
            return true;
        }

        /**
         * Worker thread: adds the "audio" and "live" entries and the episodes of each "rss" feed.
         * A feed that can't be fetched or parsed is skipped.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Moves PENDING to RUNNING but leaves CANCELLED alone, so a cancel made before this
            // call still wins.
            if (state == BuildState.PENDING) state = BuildState.RUNNING;
            expanded = true;
            // Null arrays end the loop at once; the builder is still marked expanded, so build()
            // returns null unless tracks were added earlier.
            for (int i = 0; files != null && types != null && i < Math.min(files.length, types.length); i++) {
                // Checked once per entry; a feed already being parsed stops through the same check
                // inside readFeed.
                if (isCancelled()) break;
                if (!addTrack(files[i], at(titles, i), at(descriptions, i), types[i]) && "rss".equals(types[i])) {
                    try {
                        // Entries that are neither playable nor "rss" fall through and are
                        // dropped.
                        readFeed(fetch(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // skipped
                    }
                }
            }
            return this;
        }

        /**
         * Only a 200 response is accepted; any other code becomes an IOException, which addTracks
         * catches, skipping that feed.
         */
        private static InputStream fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The caller owns the stream; readFeed closes it in its finally block.
            return connection.getInputStream();
        }

        /**
         * Parses an RSS 2.0 feed: each item with an enclosure becomes a track, and the channel's
         * own fields fill those of the builder that are still unset.
         */
        void readFeed(InputStream in) throws IOException, XmlPullParserException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names arrive literally, so "itunes:image" and the
                // like are matched as plain strings whatever namespace URI they use.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration or its default.
                parser.setInput(in, null);
                String channelTitle = "", channelAuthor = "", channelSummary = "", channelImage = "";
                String channelDescription = "", channelLink = "";
                // A non-null item means the parser is inside an item; tags go to the episode
                // first, then to the image block, then to the channel.
                AudioItem item = null;
                String itemSummary = "";
                boolean inImage = false;
                // Cancellation stops the loop between events, and the partial channel data is
                // still copied into unset builder fields.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // getName() is null for text events, but names are only compared under
                    // START_TAG and END_TAG.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (name.equals("item")) {
                            item = new AudioItem();
                            itemSummary = "";
                        } else if (name.equals("image")) {
                            inImage = true;
                        } else if (name.equals("enclosure") && item != null) {
                            String url = parser.getAttributeValue(null, "url");
                            item.url = url != null ? url.trim() : "";
                        } else if (name.equals("itunes:image") && item == null && channelImage.length() == 0) {
                            String href = parser.getAttributeValue(null, "href");
                            channelImage = href != null ? href : "";
                        } else if (item != null) {
                            // nextText() reads the element's text and leaves the parser on its end
                            // tag, so the loop's next() moves past it.
                            if (name.equals("title")) item.title = parser.nextText().trim();
                            else if (name.equals("description")) item.description = parser.nextText().trim();
                            else if (name.equals("itunes:summary")) itemSummary = parser.nextText().trim();
                            else if (name.equals("pubDate")) item.date = parser.nextText().trim();
                            else if (name.equals("itunes:author")) item.artist = parser.nextText().trim();
                        } else if (inImage) {
                            // Inside the image block only url is used, so its title and link don't
                            // overwrite the channel's.
                            if (name.equals("url") && channelImage.length() == 0) channelImage = parser.nextText().trim();
                        } else if (name.equals("title")) {
                            // Reached only outside items and image blocks; a later channel-level
                            // title replaces an earlier one.
                            channelTitle = parser.nextText().trim();
                        } else if (name.equals("description")) {
                            channelDescription = parser.nextText().trim();
                        } else if (name.equals("itunes:summary")) {
                            channelSummary = parser.nextText().trim();
                        } else if (name.equals("itunes:author")) {
                            channelAuthor = parser.nextText().trim();
                        } else if (name.equals("link")) {
                            channelLink = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if (name.equals("image")) {
                            inImage = false;
                        } else if (name.equals("item") && item != null) {
                            // Items without an enclosure URL are dropped.
                            if (item.url.length() > 0) {
                                // An empty description falls back to the itunes:summary and an
                                // empty artist to the channel author; the channel title is read
                                // when the item ends, so it is the album only if it came before
                                // the item.
                                if (item.description.length() == 0) item.description = itemSummary;
                                if (item.artist.length() == 0) item.artist = channelAuthor;
                                item.album = channelTitle;
                                items.add(item);
                            }
                            item = null;
                        }
                    }
                }
                // Only null fields are filled, so values set before the feed, or by an earlier
                // feed in the same builder, take priority; a feed lacking a field fills it with
                // "", not null.
                if (title == null) title = channelTitle;
                if (description == null) description = channelDescription;
                if (author == null) author = channelAuthor;
                if (image == null) image = channelImage;
                if (summary == null) summary = channelSummary;
                if (link == null) link = channelLink;
            } finally {
                // Closes the stream even when parsing throws.
                in.close();
            }
        }

        /**
         * Null when cancelled, or when an expansion found no track.
         */
        Playlist build() {
            // A builder used only through withTracks is never expanded and may build a playlist
            // with no tracks.
            if (isCancelled() || (expanded && items.isEmpty())) return null;
            // Copied, so tracks added to the builder later never reach the built playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.summary = summary;
            playlist.link = link;
            playlist.urlPrefix = urlPrefix;
            playlist.urlSuffix = urlSuffix;
            playlist.imgUrlPrefix = imgUrlPrefix;
            playlist.imgUrlSuffix = imgUrlSuffix;
            playlist.episodeClassName = episodeClassName;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // This build time is what write() later saves as the timestamp.
            playlist.builtMillisecs = System.currentTimeMillis();
            return playlist;
        }

        /**
         * Callable from any thread; addTracks and readFeed notice it at their next loop check, and
         * build() then returns null.
         */
        void cancel() {
            state = BuildState.CANCELLED;
        }

        boolean isPending() {
            return state == BuildState.PENDING;
        }

        boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen during read; read and write move it to
         * FINISHED or FAILED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestampMillisecs;
        /**
         * Null until set by the constructor or a completed read(); a cancelled or failed read
         * keeps the old value.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist list) {
            playlist = list;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void read(Context context, String filename) throws IOException {
            // A loader already cancelled stays CANCELLED; read still opens the file but stops
            // after the first chunk and returns.
            if (state == LoaderState.PENDING) state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException, an IOException, when the file is absent,
            // and the state then stays RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancel during the copy returns without touching playlist or timestamp.
            if (isCancelled()) return;
            try {
                JSONObject root = new JSONObject(bytes.toString("UTF-8"));
                // A missing "playlist" or "items" key or an unknown enum name throws here; either
                // way the state becomes FAILED and an IOException carries the cause.
                Playlist list = fromJson(root.getJSONObject("playlist"));
                if (isCancelled()) return;
                // The file's timestamp, not the time of reading, becomes builtMillisecs, so a
                // reloaded list keeps its original age.
                timestampMillisecs = root.getLong("timestamp");
                list.builtMillisecs = timestampMillisecs;
                playlist = list;
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Invalid playlist file " + filename, e);
            }
        }

        /**
         * Writes to a temporary file, then renames it over the target. The stored timestamp is
         * the time the list was built, so a list re-saved unchanged still ages.
         */
        void write(Context context, String filename) throws IOException {
            // For filename "list.json" this writes "list.json.tmp" in getFilesDir() and then
            // renames it to "list.json".
            try {
                JSONObject root = new JSONObject();
                root.put("version", 1);
                // Needs a playlist, from the constructor or a completed read().
                root.put("timestamp", playlist.builtMillisecs);
                root.put("playlist", toJson(playlist));
                File target = new File(context.getFilesDir(), filename);
                File temp = new File(context.getFilesDir(), filename + ".tmp");
                // try-with-resources closes the temporary file before the rename.
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(root.toString().getBytes("UTF-8"));
                }
                // renameTo reports failure only by returning false, so it is turned into an
                // IOException here.
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to replace " + target);
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist list) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", list.id);
            json.put("title", list.title);
            json.put("description", list.description);
            json.put("author", list.author);
            json.put("image", list.image);
            json.put("summary", list.summary);
            json.put("link", list.link);
            json.put("urlPrefix", list.urlPrefix);
            json.put("urlSuffix", list.urlSuffix);
            json.put("imgUrlPrefix", list.imgUrlPrefix);
            json.put("imgUrlSuffix", list.imgUrlSuffix);
            json.put("audioFolder", list.audioFolder);
            json.put("episodeClassName", list.episodeClassName);
            json.put("expansionMode", list.expansionMode.name());
            json.put("shuffleMode", list.shuffleMode.name());
            json.put("repeatMode", list.repeatMode.name());
            // The cursor is saved too, so a reload resumes at the same track if the index still
            // fits the list.
            json.put("currentIndex", list.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : list.items) {
                JSONObject entry = new JSONObject();
                entry.put("url", item.url);
                entry.put("title", item.title);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("date", item.date);
                entry.put("description", item.description);
                // Enums are saved by name() to match the valueOf calls in fromJson, so renaming a
                // constant makes files saved earlier fail to load.
                entry.put("streamType", item.streamType.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                // optString gives "" for a missing key, so a missing track field loads as "".
                item.url = entry.optString("url");
                item.title = entry.optString("title");
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.date = entry.optString("date");
                item.description = entry.optString("description");
                item.streamType = AudioItem.StreamType.valueOf(entry.optString("streamType", "ON_DEMAND"));
                items.add(item);
            }
            Playlist list = new Playlist(items);
            // A null default keeps missing metadata null; put drops keys whose value is null, so
            // fields that were null when saved come back null.
            list.id = json.optString("id", null);
            list.title = json.optString("title", null);
            list.description = json.optString("description", null);
            list.author = json.optString("author", null);
            list.image = json.optString("image", null);
            list.summary = json.optString("summary", null);
            list.link = json.optString("link", null);
            list.urlPrefix = json.optString("urlPrefix", null);
            list.urlSuffix = json.optString("urlSuffix", null);
            list.imgUrlPrefix = json.optString("imgUrlPrefix", null);
            list.imgUrlSuffix = json.optString("imgUrlSuffix", null);
            list.audioFolder = json.optString("audioFolder", null);
            list.episodeClassName = json.optString("episodeClassName", null);
            list.expansionMode = ExpansionMode.valueOf(json.optString("expansionMode", "MANUAL"));
            list.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
            list.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
            // Goes through setCurrentIndex, so a stored index that no longer fits the track list
            // is dropped and the cursor stays -1.
            list.setCurrentIndex(json.optInt("currentIndex", -1));
            return list;
        }
    }
}
