/*
 * Declares what a bound client can do with the audio cache: queue, start or cancel downloads by
 * URL, and read, change, delete or merge entries by key. StatusListener is the callback through
 * which a new state for one key is reported.
 */
package com.pelbenor.muzammilhasbhallah;

import android.app.PendingIntent;

/** What a client of the audio cache service calls once bound to it. */
public interface AudioCacheApi
{
    /**
     * Gets the new state of one key; AudioCacheMap calls it after each state change, once its lock
     * is released.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteCached(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getPartialPath(String key);

    void setItemPriority(String key, int value);

    void setItemProgressState(String key, int progress, CacheItem.CacheItemState state);

    void setItemState(String key, CacheItem.CacheItemState state);

    void setItemFlag(String key, boolean value);

    void mergeAndDelete(String key);

    void switchCacheFile(String key);
}
