package com.lorrerel.klash;

import android.net.Uri;
import android.os.Environment;

import com.lorrerel.klash.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline copies recorded in one cache file: a map from a track's uri to its CacheItem. Every
 * change to an item is reported to statusListener. A file is stored as one JSON object,
 * {"uri": {"path": "..." or null, "saved": bool, "progress": int, "state": "NAME"}, ...}.
 * The downloaded files themselves live in getDirectory(). The methods may be called from any
 * thread.
 */
public class AudioCacheMap
{
    public interface DeleteResultListener
    {
        /**
         * A file that the map deleted: the track's uri, the file's path, and whether it is gone.
         */
        void onDeleteResult(String uri, String title, boolean success);
    }

    /**
     * A shared placeholder map, never the one a service works on.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    /**
     * The app's own folder on external storage (what Context.getExternalFilesDir(null) gives),
     * with a subfolder for the downloads.
     */
    private static final String DIRECTORY = "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache";

    public volatile DeleteResultListener           deleteListener;
    public volatile CacheTaskHolder.StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    /**
     * True when the uri has an entry whose file is recorded as saved; the file itself is not
     * checked.
     */
    public synchronized boolean exists(String uri)
    {
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null && item.saved;
    }

    /**
     * A copy of the uri's entry, or an empty item when it has none.
     */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? CacheItem.empty() : copy(item);
    }

    /**
     * The entry's file path, or "" when it has none. A key that is no entry's uri is taken as a
     * path already (the screens look up a CacheItem's path through here).
     */
    public synchronized String getPath(String key)
    {
        CacheItem item = key == null ? null : items.get(key);
        if (item == null)
        {
            return key == null ? "" : key;
        }
        return item.path == null ? "" : item.path;
    }

    public synchronized CacheState getState(String uri)
    {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? CacheState.NONE : item.state;
    }

    /**
     * The setters make an entry for a uri that has none; a null or empty uri is ignored. A null
     * state counts as NONE.
     */
    public void setState(String uri, CacheState newState)
    {
        final CacheState state = newState == null ? CacheState.NONE : newState;
        change(uri, new Change()
        {
            @Override
            public boolean apply(CacheItem item)
            {
                boolean changed = item.state != state;
                item.state = state;
                return changed;
            }
        });
    }

    public void setSaved(String uri, final boolean saved)
    {
        change(uri, new Change()
        {
            @Override
            public boolean apply(CacheItem item)
            {
                boolean changed = item.saved != saved;
                item.saved = saved;
                return changed;
            }
        });
    }

    public void setProgress(String uri, final int progress)
    {
        change(uri, new Change()
        {
            @Override
            public boolean apply(CacheItem item)
            {
                boolean changed = item.progress != progress;
                item.progress = progress;
                return changed;
            }
        });
    }

    /**
     * A file left at the entry's former path is the uri's old copy, so it is deleted in the
     * background and the result reported to deleteListener.
     */
    public void setPath(final String uri, final String path)
    {
        final String[] oldPath = new String[1];
        change(uri, new Change()
        {
            @Override
            public boolean apply(CacheItem item)
            {
                boolean changed = item.path == null ? path != null : !item.path.equals(path);
                oldPath[0] = item.path;
                item.path = path;
                return changed;
            }
        });
        final String old = oldPath[0];
        if (old != null && old.length() > 0 && !old.equals(path) && new File(old).exists())
        {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onDeleted(boolean success)
                {
                    DeleteResultListener listener = deleteListener;
                    if (listener != null)
                    {
                        listener.onDeleteResult(uri, old, success);
                    }
                }
            }).execute(old);
        }
    }

    /**
     * Copies every entry of other into this map, replacing this map's entry for the same uri.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (other != null && other != this)
        {
            Map<String, CacheItem> copies = other.copyItems();
            synchronized (this)
            {
                items.putAll(copies);
            }
        }
    }

    /**
     * The folder that downloaded files go to.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A path in getDirectory() named after the uri's last segment, that no file, partial download
     * or other entry uses yet ("name.mp3", then "name-1.mp3", ...).
     */
    public synchronized String createPath(String uri)
    {
        String name = uri == null ? null : Uri.parse(uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
        if (name.length() == 0)
        {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        for (int n = 1; isTaken(file, uri); n++)
        {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isTaken(File file, String uri)
    {
        String path = file.getPath();
        if (file.exists() || new File(path + FileDownloader.PART_SUFFIX).exists())
        {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (path.equals(entry.getValue().path) && !entry.getKey().equals(uri))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a map stored by write; it has no listeners.
     */
    public static AudioCacheMap read(File file) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file))
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try
        {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.path = entry.isNull("path") ? null : entry.getString("path");
                item.saved = entry.getBoolean("saved");
                item.progress = entry.getInt("progress");
                item.state = CacheState.valueOf(entry.getString("state"));
                map.items.put(uri, item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(file.getName() + ": " + e.getMessage(), e);
        }
        return map;
    }

    /**
     * Stores the map in file, through a temporary file in the same folder that then replaces it,
     * so a reader never sees half a file.
     */
    public void write(File file) throws IOException
    {
        String text;
        try
        {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : copyItems().entrySet())
            {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("path", item.path == null ? JSONObject.NULL : item.path);
                value.put("saved", item.saved);
                value.put("progress", item.progress);
                value.put("state", item.state.name());
                json.put(entry.getKey(), value);
            }
            text = json.toString();
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        File temp = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
        try (OutputStream out = new FileOutputStream(temp))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file))
        {
            temp.delete();
            throw new IOException("Unable to write " + file.getName());
        }
    }

    private interface Change
    {
        /**
         * Changes the item and says whether anything changed.
         */
        boolean apply(CacheItem item);
    }

    /**
     * The listener is called outside the lock, and only when the item changed or was made.
     */
    private void change(String uri, Change change)
    {
        if (uri == null || uri.length() == 0)
        {
            return;
        }
        CacheState status = null;
        synchronized (this)
        {
            CacheItem item = items.get(uri);
            boolean created = item == null;
            if (created)
            {
                item = new CacheItem();
                items.put(uri, item);
            }
            if (change.apply(item) || created)
            {
                status = item.state;
            }
        }
        CacheTaskHolder.StatusListener listener = statusListener;
        if (status != null && listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    private synchronized Map<String, CacheItem> copyItems()
    {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            copies.put(entry.getKey(), copy(entry.getValue()));
        }
        return copies;
    }

    private static CacheItem copy(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.path = item.path;
        copy.saved = item.saved;
        copy.progress = item.progress;
        copy.state = item.state;
        return copy;
    }
}
