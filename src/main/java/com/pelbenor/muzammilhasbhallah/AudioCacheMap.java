/*
 * Holds one CacheItem per URL in an access-ordered LinkedHashMap that evicts entries past a fixed
 * capacity, deleting an evicted item's downloaded file and reporting that to deleteCallback.
 * Readers get a fresh default CacheItem for an unknown key, while every setter goes through edit,
 * which creates the entry on its first write. State changes go to statusListener after the lock is
 * released. save writes the entries as a JSON array in iteration order, and load rebuilds a map by
 * replaying them in that order, so recency survives a round trip.
 */
package com.pelbenor.muzammilhasbhallah;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An audio cache: URL to CacheItem, least recently used first. Past its capacity the least
 * recently used entry is dropped and its downloaded file deleted. Kept as JSON in the app's private
 * file named by the cache key.
 */
public class AudioCacheMap
{
    /**
     * Called during eviction, inside whichever synchronized method made the insertion.
     */
    public interface DeleteCallback
    {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /**
     * With capacity 0, an entry is evicted by the same put that added it, so edits made through
     * this map leave it empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
        // The third argument, true, orders entries by access, so get and put move a key to the end
        // and the head is the least recently used. Example with capacity 2: put a, put b, get a,
        // then put c evicts b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after every insertion; returning true removes the eldest entry, which keeps
                // size at or below capacity.
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                // Only a downloaded item with a non-empty path has a file to delete. The callback
                // receives File.delete's result, and the entry is removed even when the delete
                // fails.
                if (item.downloaded && item.filePath.length() > 0)
                {
                    boolean success = new File(item.filePath).delete();
                    if (AudioCacheMap.this.deleteCallback != null)
                        AudioCacheMap.this.deleteCallback.onFileDeleted(eldest.getKey(), item.filePath, success);
                }
                return true;
            }
        };
    }

    /**
     * get counts as an access, so reading an item also makes it the most recently used. An unknown
     * key yields a new item that is not stored.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key)
    {
        // containsKey does not count as an access, so it leaves the order unchanged.
        return items.containsKey(key);
    }

    public boolean isDownloaded(String key)
    {
        return getItem(key).downloaded;
    }

    public String getFilePath(String key)
    {
        return getItem(key).filePath;
    }

    public String getPartialPath(String key)
    {
        // Example: "/m/a.mp3" gives "/m/a.mp3.part", matching the partial name FileDownloader
        // writes; an unknown key gives just ".part".
        return getFilePath(key) + ".part";
    }

    public CacheItem.CacheItemState getState(String key)
    {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheItemState state)
    {
        synchronized (this)
        {
            // edit adds a missing entry, and that insertion can evict another entry.
            edit(key).state = state;
        }
        statusChanged(key, state);
    }

    public void setProgressState(String key, int progress, CacheItem.CacheItemState state)
    {
        synchronized (this)
        {
            CacheItem item = edit(key);
            item.progress = progress;
            item.state = state;
        }
        statusChanged(key, state);
    }

    // Told outside the lock, since the listener broadcasts
    private void statusChanged(String key, CacheItem.CacheItemState state)
    {
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public synchronized void setPriority(String key, int value)
    {
        edit(key).priority = value;
    }

    public synchronized void setDownloaded(String key, boolean value)
    {
        edit(key).downloaded = value;
    }

    public synchronized void setFilePath(String key, String filePath)
    {
        edit(key).filePath = filePath;
    }

    // The key's item, added when it has none
    private synchronized CacheItem edit(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Copies every entry of other in; where both hold a key, other's entry wins. */
    public void mergeFrom(AudioCacheMap other)
    {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Snapshots other's entries under its lock, then inserts them under this map's lock, so
        // the two locks are never held together.
        synchronized (other)
        {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this)
        {
            // The CacheItem objects are shared, not copied, so later changes made through either
            // map show in both. Inserting least recent first leaves other's newest key newest
            // here, and these inserts can evict this map's older entries.
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public String getDirectory()
    {
        // The public Music directory on external storage; it is the same for every map.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public String generateFilePath(String url)
    {
        return new File(getDirectory(), Uri.parse(url).getLastPathSegment()).getAbsolutePath();
    }

    public synchronized void save(Context context, String key) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            // Iterating does not count as an access, so entries are written least recent first
            // without being reordered. These JSON names must match the ones load reads.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("state", item.state.name())
                        .put("progress", item.progress)
                        .put("priority", item.priority)
                        .put("downloaded", item.downloaded)
                        .put("filePath", item.filePath));
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(key, Context.MODE_PRIVATE);
            try { out.write(array.toString().getBytes("UTF-8")); } finally { out.close(); }
        }
        catch (JSONException e)
        {
            // Wrapped so that callers deal with a single exception type.
            throw new IOException(e);
        }
    }

    /** Throws FileNotFoundException when the cache has no file, IOException when it can't be read. */
    public static AudioCacheMap load(Context context, String key) throws IOException
    {
        // The array is sized from the file's length and filled by readFully, which throws
        // EOFException if fewer bytes arrive. A missing file makes openFileInput throw
        // FileNotFoundException.
        byte[] data = new byte[(int) context.getFileStreamPath(key).length()];
        DataInputStream in = new DataInputStream(context.openFileInput(key));
        try { in.readFully(data); } finally { in.close(); }
        try
        {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            // Built with the default capacity and no delete callback. A file with more entries
            // than that capacity loses its oldest entries while loading, and their downloaded
            // files are deleted.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.edit(json.getString("key"));
                // valueOf throws IllegalArgumentException for an unknown name; it is rethrown
                // below as IOException, as is a JSONException from a missing field.
                item.state = CacheItem.CacheItemState.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
                item.priority = json.getInt("priority");
                item.downloaded = json.getBoolean("downloaded");
                item.filePath = json.getString("filePath");
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}
