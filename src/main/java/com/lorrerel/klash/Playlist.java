package com.lorrerel.klash;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with the current index, the shuffle order and the repeat mode. The screen and
 * AudioService share one instance once the service holds this screen's playlist.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is the user's next; TRACK_ENDED is the player moving on at the end of a track, which
     * stays on the track when repeating one.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * AUTOMATIC: built from the screen's resource arrays; FILE: read back from a playlist file.
     */
    public enum PlaylistSource { AUTOMATIC, FILE }

    /** The track types in the resource arrays that are expanded into tracks by fetching them. */
    static final String TYPE_PLAYLIST = "playlist";
    static final String TYPE_FEED = "feed";

    private static final Random random = new Random();

    public String                  id;
    public String                  name;
    /** The asset folder that the assets' uris are relative to; null when there is none. */
    public String                  folder;
    public String                  description;
    public String                  author;
    public String                  link;
    public String                  copyright;
    public String                  ownerName;
    /** A feed's own metadata (see PlaylistBuilder.addFeed); null where the feed has none. */
    public String                  category;
    public String                  language;
    /** The address of the feed's image. */
    public String                  artwork;
    /** The feed's pubDate and lastBuildDate, as the feed writes them. */
    public String                  created;
    public String                  updated;
    /** The program that made the feed (its generator). */
    public String                  version;
    /** A short note on the playlist, besides its description (a feed's subtitle). */
    public String                  info;
    /** A podcast's type: episodic or serial. */
    public String                  type;
    /** Kept as the managers copy them; no feed element fills them. */
    public String                  expired;
    public String                  flags;
    public String                  length;
    public PlaylistSource          source = PlaylistSource.AUTOMATIC;
    public ShuffleMode             shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode              repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem>  items = new ArrayList<AudioItem>();
    /** The play order: a permutation of the item indexes, shuffled in SHUFFLE mode. */
    private final List<Integer>    order = new ArrayList<Integer>();
    private int                    currentIndex = -1;

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    void add(AudioItem item)
    {
        order.add(items.size());
        items.add(item);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameTrack(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (uri != null && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    public static void seedRandom()
    {
        random.setSeed(System.nanoTime());
    }

    /**
     * Draws a new play order. In SEQUENTIAL mode the order is kept, but the next SHUFFLE uses it.
     */
    public void shuffle()
    {
        Collections.shuffle(order, random);
    }

    /**
     * Position of the current track in the play order (sequential or shuffled); -1 for none.
     */
    private int orderPosition()
    {
        if (currentIndex == -1)
        {
            return -1;
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int atOrderPosition(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. At the end of a track (TRACK_ENDED) ONE_TRACK
     * stays on it. After the last track ALL_TRACKS starts over; otherwise nothing moves and the
     * answer is false.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
        {
            return true;
        }
        int next = orderPosition() + 1;
        if (next >= items.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            next = 0;
        }
        currentIndex = atOrderPosition(next);
        return true;
    }

    /**
     * Moves to the previous track of the play order. Before the first track ALL_TRACKS goes to the
     * last one; otherwise the first track stays current and the answer is false.
     */
    public boolean previous()
    {
        if (items.isEmpty())
        {
            return false;
        }
        int prev = orderPosition() - 1;
        if (prev < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                currentIndex = atOrderPosition(0);
                return false;
            }
            prev = items.size() - 1;
        }
        currentIndex = atOrderPosition(prev);
        return true;
    }

    /**
     * The same playlist: the same id, whatever its tracks or state.
     */
    public boolean isSameAs(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks, whatever their play order.
     */
    public boolean isSameContent(Playlist other)
    {
        if (!isSameAs(other) || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameTrack(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        return isSameContent(other) && other.shuffleMode == shuffleMode && order.equals(other.order);
    }

    /**
     * True when a screen's arrays name a track that is expanded by fetching it (a remote playlist
     * or feed), so that the screen's PlaylistManager builds its playlist.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (TYPE_PLAYLIST.equals(types[i]) || TYPE_FEED.equals(types[i]))
            {
                return true;
            }
        }
        return false;
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("folder", folder).put("description", description)
            .put("author", author).put("link", link).put("copyright", copyright).put("ownerName", ownerName)
            .put("category", category).put("language", language).put("artwork", artwork).put("created", created)
            .put("updated", updated).put("version", version).put("info", info).put("type", type)
            .put("expired", expired).put("flags", flags).put("length", length)
            .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
            .put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
        {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                .put("description", item.description).put("type", item.type.name())
                .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("tracks", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist p = new Playlist(json.optString("id", null), json.optString("name", null));
        p.folder = json.optString("folder", null);
        p.description = json.optString("description", null);
        p.author = json.optString("author", null);
        p.link = json.optString("link", null);
        p.copyright = json.optString("copyright", null);
        p.ownerName = json.optString("ownerName", null);
        p.category = json.optString("category", null);
        p.language = json.optString("language", null);
        p.artwork = json.optString("artwork", null);
        p.created = json.optString("created", null);
        p.updated = json.optString("updated", null);
        p.version = json.optString("version", null);
        p.info = json.optString("info", null);
        p.type = json.optString("type", null);
        p.expired = json.optString("expired", null);
        p.flags = json.optString("flags", null);
        p.length = json.optString("length", null);
        p.source = PlaylistSource.FILE;
        p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++)
        {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
            item.artist = t.optString("artist", null);
            item.album = t.optString("album", null);
            item.year = t.optString("year", null);
            p.add(item);
        }
        if (p.shuffleMode == ShuffleMode.SHUFFLE)
        {
            p.shuffle();
        }
        p.setCurrentIndex(json.optInt("currentIndex", -1));
        return p;
    }

    /**
     * Builds a playlist from a screen's four resource arrays (files, titles, descriptions, types).
     * Assets, remote files and live streams become one track each; a remote playlist (M3U) or
     * feed (RSS) is fetched and its entries become tracks. A failed fetch makes build() give null.
     */
    public static class PlaylistBuilder
    {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String         id;
        public String         name;
        public String         description;
        public String         author;
        public String         link;
        public String         copyright;
        public String         ownerName;
        public String         category;
        public String         language;
        public String         artwork;
        public String         created;
        public String         updated;
        public String         version;
        public String         info;
        public String         type;
        public String         expired;
        public String         flags;
        public String         length;
        /** The asset folder; set from the assets' uris as they are added. */
        public String         folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode    shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode     repeatMode = RepeatMode.OFF;

        private volatile State state = State.PENDING;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                             res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (state == State.PENDING)
            {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state == State.RUNNING; i++)
            {
                String title = i < titles.length ? titles[i] : null;
                String description = i < descriptions.length ? descriptions[i] : null;
                String type = i < types.length ? types[i] : null;
                if (TYPE_PLAYLIST.equals(type) || TYPE_FEED.equals(type))
                {
                    try
                    {
                        String text = fetch(files[i]);
                        if (TYPE_FEED.equals(type))
                        {
                            addFeed(text);
                        }
                        else
                        {
                            addM3u(text);
                        }
                    }
                    catch (IOException | XmlPullParserException e)
                    {
                        if (state == State.RUNNING)
                        {
                            state = State.FAILED;
                        }
                    }
                }
                else
                {
                    AudioItem.TrackType trackType = AudioItem.TrackType.fromName(type);
                    String uri = files[i];
                    if (trackType == AudioItem.TrackType.ASSET)
                    {
                        int slash = uri.lastIndexOf('/');
                        if (slash > 0)
                        {
                            folder = uri.substring(0, slash);
                            uri = uri.substring(slash + 1);
                        }
                    }
                    tracks.add(new AudioItem(uri, title, description, trackType == null ? AudioItem.TrackType.REMOTE : trackType));
                }
            }
            return this;
        }

        private String fetch(String address) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                StringBuilder text = new StringBuilder();
                try (InputStream in = connection.getInputStream())
                {
                    readAll(in, text);
                }
                return text.toString();
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * An M3U list: one URL a line, each titled by the #EXTINF line before it.
         */
        private void addM3u(String text)
        {
            String title = null;
            for (String line : text.split("\r?\n"))
            {
                line = line.trim();
                if (line.startsWith("#EXTINF:"))
                {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                }
                else if (line.length() > 0 && !line.startsWith("#"))
                {
                    tracks.add(new AudioItem(line, title, null, AudioItem.TrackType.REMOTE));
                    title = null;
                }
            }
        }

        /**
         * An RSS feed: each item with an enclosure is a track; the channel's own title, author,
         * description, link, copyright, language, category, image, dates, generator, subtitle and
         * type go to the playlist where the builder has none. iTunes elements count by their local
         * name (itunes:author is author), whether or not the parser keeps the prefix.
         */
        private void addFeed(String text) throws XmlPullParserException, IOException
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            AudioItem item = null;
            boolean inImage = false;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (state != State.RUNNING)
                {
                    return;
                }
                if (event == XmlPullParser.START_TAG)
                {
                    tag = localName(parser.getName());
                    if ("item".equals(tag))
                    {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    }
                    else if ("enclosure".equals(tag) && item != null)
                    {
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                    else if (item == null && "image".equals(tag))
                    {
                        // RSS's image holds a url element; itunes:image has an href attribute.
                        inImage = true;
                        if (artwork == null) artwork = parser.getAttributeValue(null, "href");
                    }
                    else if (item == null && "category".equals(tag) && category == null)
                    {
                        // itunes:category names it in its text attribute.
                        category = parser.getAttributeValue(null, "text");
                    }
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    String end = localName(parser.getName());
                    if ("item".equals(end) && item != null)
                    {
                        if (item.uri != null)
                        {
                            tracks.add(item);
                        }
                        item = null;
                    }
                    else if ("image".equals(end))
                    {
                        inImage = false;
                    }
                    tag = null;
                }
                else if (event == XmlPullParser.TEXT && tag != null && parser.getText().trim().length() > 0)
                {
                    String value = parser.getText().trim();
                    if (item != null)
                    {
                        if ("title".equals(tag)) item.title = value;
                        else if ("description".equals(tag)) item.description = value;
                        else if ("author".equals(tag)) item.artist = value;
                    }
                    else if (inImage)
                    {
                        if ("url".equals(tag) && artwork == null) artwork = value;
                    }
                    else
                    {
                        if ("title".equals(tag) && name == null) name = value;
                        else if ("description".equals(tag) && description == null) description = value;
                        else if ("author".equals(tag) && author == null) author = value;
                        else if ("link".equals(tag) && link == null) link = value;
                        else if ("copyright".equals(tag) && copyright == null) copyright = value;
                        else if ("language".equals(tag) && language == null) language = value;
                        else if ("category".equals(tag) && category == null) category = value;
                        else if ("pubDate".equals(tag) && created == null) created = value;
                        else if ("lastBuildDate".equals(tag) && updated == null) updated = value;
                        else if ("generator".equals(tag) && version == null) version = value;
                        else if ("subtitle".equals(tag) && info == null) info = value;
                        else if ("type".equals(tag) && type == null) type = value;
                    }
                }
            }
        }

        private static String localName(String name)
        {
            return name.substring(name.indexOf(':') + 1);
        }

        public Playlist build()
        {
            if (state == State.RUNNING || state == State.PENDING)
            {
                state = State.DONE;
            }
            if (state != State.DONE)
            {
                return null;
            }
            Playlist p = new Playlist(id, name);
            p.folder = folder;
            p.description = description;
            p.author = author;
            p.link = link;
            p.copyright = copyright;
            p.ownerName = ownerName;
            p.category = category;
            p.language = language;
            p.artwork = artwork;
            p.created = created;
            p.updated = updated;
            p.version = version;
            p.info = info;
            p.type = type;
            p.expired = expired;
            p.flags = flags;
            p.length = length;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            for (AudioItem item : tracks)
            {
                p.add(item);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                p.shuffle();
            }
            return p;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }
    }

    /**
     * A playlist file in the app's files (JSON): open reads it and its time, read gives the
     * playlist, write stores one.
     */
    public static class PlaylistFile
    {
        public enum FileState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /** When the file was last written, in milliseconds; set by open. */
        public long lastModified;

        private Playlist playlist;
        private String text;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a cancelled open leaves the
         * state at CANCELLED.
         */
        public void open(Context context, String filename) throws IOException
        {
            File file = new File(context.getFilesDir(), filename);
            if (!file.exists())
            {
                throw new FileNotFoundException(file.getPath());
            }
            if (state == FileState.CANCELLED)
            {
                return;
            }
            state = FileState.RUNNING;
            StringBuilder content = new StringBuilder();
            try (InputStream in = new FileInputStream(file))
            {
                readAll(in, content);
            }
            catch (IOException e)
            {
                state = FileState.ERROR;
                throw e;
            }
            lastModified = file.lastModified();
            text = content.toString();
        }

        /**
         * The playlist of the file that open read; an unreadable file throws IOException.
         */
        public Playlist read(Context context) throws IOException
        {
            try
            {
                playlist = fromJson(new JSONObject(text));
                if (state == FileState.RUNNING)
                {
                    state = FileState.DONE;
                }
                return playlist;
            }
            catch (JSONException | RuntimeException e)
            {
                state = FileState.ERROR;
                throw new IOException("unreadable playlist file", e);
            }
        }

        public void write(Context context, String filename) throws IOException
        {
            state = FileState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            try (FileOutputStream out = new FileOutputStream(file))
            {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
                state = FileState.DONE;
            }
            catch (JSONException e)
            {
                state = FileState.ERROR;
                throw new IOException(e);
            }
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        public boolean hasError()
        {
            return state == FileState.ERROR;
        }

        public boolean isRunning()
        {
            return state == FileState.RUNNING;
        }

        public boolean isPending()
        {
            return state == FileState.PENDING;
        }
    }

    static void readAll(InputStream in, StringBuilder out) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) != -1; )
        {
            out.append(buffer, 0, n);
        }
    }
}
