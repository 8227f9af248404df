package com.pelbenor.muzammilhasbhallah;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download made for another cache file in that file: KEY is marked downloaded at PATH
 * in the cache AUDIO_CACHE_FILENAME, which is then saved. Broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (!"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
            return;
        String filename = request.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.example.app.extra.KEY");
        boolean saved = false;
        try
        {
            // The cache in memory, if registered, else its file
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
                map = AudioCacheMap.load(this, filename);
            map.setFilePath(key, request.getStringExtra("com.example.app.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            saved = save(map, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        broadcast("com.example.app.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"), request);
    }
}
