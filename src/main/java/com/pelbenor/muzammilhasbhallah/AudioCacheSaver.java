/*
 * Saves one registered cache map to its file per request on the worker thread and reports SAVED or
 * ERROR by local broadcast. The save and broadcast helpers are package-private so that
 * AudioCacheUpdater can reuse them.
 */
package com.pelbenor.muzammilhasbhallah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered cache FILENAME to its file, then broadcasts SAVED or ERROR. Started as a
 * foreground service, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Lets a subclass give its worker thread its own name.
     */
    AudioCacheSaver(String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The foreground notification is posted in onCreate, before any request is handled.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String key = request.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(key);
        // The && skips save when no cache is registered under the key, so a null map gives ERROR.
        broadcast("com.example.app.AudioCacheSaver.broadcast." + (map != null && save(map, key) ? "SAVED" : "ERROR"), request);
    }

    /**
     * Returns false instead of throwing, so the caller can still broadcast a result.
     */
    boolean save(AudioCacheMap map, String key)
    {
        try
        {
            map.save(this, key);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    void broadcast(String action, Intent request)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
