/*
 * Runs one load request at a time on the IntentService worker thread. It parses the cache file,
 * hands the map to AudioCacheService, and reports the outcome by a local broadcast whose action
 * suffix is the only part that differs between outcomes.
 */
package com.pelbenor.muzammilhasbhallah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService, then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String key = request.getStringExtra("com.example.app.extra.FILENAME");
        String result = "LOADED";
        try
        {
            // FileNotFoundException is caught before IOException because it is a subclass. A
            // missing file is therefore reported apart from an unreadable or malformed one, which
            // load wraps in IOException.
            AudioCacheService.registerCache(key, AudioCacheMap.load(this, key));
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent intent = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the reply to the file and flags it
        // asked for.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
