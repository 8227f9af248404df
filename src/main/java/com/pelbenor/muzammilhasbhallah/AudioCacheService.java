/*
 * Keeps an in-memory audio cache map, keyed by download URL, for one named cache file at a time.
 * It coordinates separate services that download files, load and save cache files, and record
 * downloads into cache files that are no longer current. Requests arrive through AudioCacheApi
 * calls or start intents. Results come back as local broadcasts to four inner receivers, which
 * update the map, the pending-download set and the foreground notification, then re-broadcast
 * under this service's own actions. The static registry holds maps by cache-file key, and onCreate
 * must run first because it sets up the broadcast manager.
 */
package com.pelbenor.muzammilhasbhallah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi query answers from the current map and falls back to an empty value (empty
 * string, false or CacheItem.empty()) when there is no map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Shared by every instance of the service and created lazily by registerCache; a
     * ConcurrentHashMap, so it may be read and written from several threads. A key stays mapped
     * until registerCache gets a null map for it or a merge-and-delete removes it.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the cache file that cacheMap belongs to. It stays empty until the first
     * switchCacheFile, which then keeps the entries already in the map instead of starting fresh.
     */
    private String currentKey = "";
    /**
     * When non-empty, the saver receiver starts a load for this key after the running save
     * finishes, is cancelled or fails; startLoader and a normal LOADED clear it.
     */
    private String pendingLoadKey = "";
    /**
     * Attached to every map this service creates or adopts, so deletions the map performs itself
     * are reported as DELETED, or as an ERROR carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override public void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * A usable map exists from construction, so API calls before the first switchCacheFile collect
     * entries that are later kept under the first key chosen; onCreate only replaces it when it is
     * null or the EMPTY instance.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose download this service is tracking; set to null rather than left empty, so null is
     * the only form of an empty set.
     */
    private Set<String> pendingDownloads;
    /**
     * lastChangeTime is stamped on every item status change and after each load; lastSaveTime is
     * stamped only when the saver reports SAVED. Comparing the two decides whether a save is
     * needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of foreground notifications raised by enqueueDownload. Each finished, cancelled or
     * failed tracked download lowers it, and at zero the cache is saved if changed and the service
     * leaves the foreground; it is clamped at zero so extra completions cannot drive it negative.
     */
    private int activeDownloads;

    // Internal status listener that broadcasts state changes
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
            // Stamping the time first makes hasUnsavedChanges true, so the next saveIfChanged
            // writes this change; the local broadcast goes out before the external listener hears
            // of it.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };
    // External status listener
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Key of the save currently running. startSaver refuses a second save of the same key, and the
     * saver receiver ignores results for any other key and resets this to empty.
     */
    private String savingFileName;
    /**
     * Same guard for loads: startLoader skips a key already loading, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results count only when they match it.
     */
    private String loadingFileName;
    /**
     * Set in onCreate; every broadcast helper and every receiver registration goes through it.
     */
    LocalBroadcastManager broadcastManager;

    // Capacity used for new cache maps
    static int getDefaultCapacity() {
        // Each map this service creates gets this capacity.
        return 1024;
    }

    /**
     * Raises the same notification id that progress updates reuse, so concurrent downloads share
     * one notification; every call counts one more active download.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored. A non-null map replaces any earlier one under the key, and a
     * null map removes the key; the registry is created on first use, even when that first call
     * only removes.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key == null || key.length() == 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (map != null)
            cacheMaps.put(key, map);
        else
            cacheMaps.remove(key);
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when the key
     * has no map.
     */
    public static AudioCacheMap getCache(String key) {
        if (key == null || key.length() == 0)
            return null;
        if (cacheMaps != null)
            return cacheMaps.get(key);

        return null;
    }

    // Cache miss tracking, persisted in SharedPreferences
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Writes a true flag for the key in the service's private preferences, and apply commits it to
     * disk in the background. mergeAndDelete reads the same flag and skips flagged keys.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(PREF_NOT_FOUND_PREFIX + key, true);
                editor.apply();
            }
        }
    }

    /**
     * The intent carries only the key, so the map is put into the static registry under that key
     * before the saver starts. The call is skipped for a missing key or map, or while a save of
     * that key is still running.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key == null || key.length() == 0 || map == null || key.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(key, map);
        intent.putExtra("com.example.app.extra.FILENAME", key);
        savingFileName = key;
        // Started as a foreground service; from Android 8 on, the started service has to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map for the key, the current map (or, without merge, a fresh empty map)
     * is registered under it and a load is started.
     * When LOADED returns for this key, this runs again with merge set. If the loader registered a
     * different map, entries added while loading are merged into it.
     */
    private void setCurrentKey(String key, boolean merge) {
        // A map registered under the key is adopted as is; without one, the key still has to be
        // loaded.
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            // Without merge, the previous map's entries leave the current view; switchCacheFile
            // has already registered and saved that map under its own key.
            if (!merge)
                cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cacheMap.statusListener = internalStatusListener;
            registerCache(key, cacheMap);
            // Loading runs asynchronously, and its LOADED broadcast calls this method again with
            // merge set.
            startLoader(key);
        } else {
            // From now on, an adopted map reports deletions and status changes to this service.
            cache.deleteCallback = deleteCallback;
            cache.statusListener = internalStatusListener;
            // Example: while b is loading, URL u is queued and lands in the placeholder map; if
            // the loader registered a different map for b, u is merged into it. If the registered
            // map is the current one, nothing is merged.
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }

            cacheMap = cache;
        }
        currentKey = key;
    }

    /**
     * Returns true when the URL is already being downloaded, is already on disk (unless overwrite
     * is set), or a download was started. Returns false when there is no map, the URL is null or
     * empty, or there is no connectivity.
     */
    @Override
    public boolean enqueueDownload(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        //check if we're already downloading it
        if (isPendingDownload(url))
            return true;

        if (cacheMap != null && url != null && url.length() > 0) {
            // The downloaded flag alone is not trusted: if the file has gone from disk, the code
            // falls through and downloads it again.
            if (!overwrite && cacheMap.isDownloaded(url)) {
                String path = cacheMap.getFilePath(url);
                File file = new File(path);
                if (file.exists()) {
                    // Marks the item READY and reports ALREADY_IN_CACHE with the stored path
                    // instead of downloading.
                    cacheMap.setState(url, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            if (ConnectivityUtils.isConnected()) {
                // The shared builder is reused, so the text left by the last progress update is
                // cleared before the notification is shown.
                final NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
                // Called before the downloader starts, so the service is in the foreground while
                // it runs; this also counts one active download.
                showForegroundNotification(builder.build());
                cacheMap.setState(url, CacheItem.CacheItemState.QUEUED);

                // Creates the cache directory and any parents when missing; an existing directory
                // is left as is.
                new File(cacheMap.getDirectory()).mkdirs();

                // The target path is generated and stored in the map before the downloader starts,
                // so getFilePath already returns it during the download.
                String filePath = cacheMap.generateFilePath(url);
                cacheMap.setFilePath(url, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", url);
                intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now. If the user switches
                // files before it finishes, the receiver compares this tag with currentKey to
                // decide where to record it.
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.example.app.extra.OVERWRITE", false);

                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Recorded as pending only after the downloader has been started; a repeat call
                // for the same URL then returns true at the top.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCacheDirectory() {
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getDirectory();

        return path;
    }

    @Override
    public void setItemPriority(String key, int value) {
        if (cacheMap != null)
            cacheMap.setPriority(key, value);
    }

    @Override
    public void setItemProgressState(String key, int progress, CacheItem.CacheItemState state) {
        if (cacheMap != null)
            cacheMap.setProgressState(key, progress, state);
    }

    @Override
    public void setItemState(String key, CacheItem.CacheItemState state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    @Override
    public void setItemFlag(String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, value);
    }

    void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", key);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String key, CacheItem.CacheItemState state) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.STATUS", state.name());
        intent.putExtra("com.example.app.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", key);
        intent.putExtra("com.example.app.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", key);
        intent.putExtra("com.example.app.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.app.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no map.
        CacheItem item = CacheItem.empty();
        if (cacheMap != null)
            item = cacheMap.getItem(key);

        return item;
    }

    @Override
    public boolean hasEntry(String key) {
        boolean hasEntry = false;
        if (cacheMap != null)
            hasEntry = cacheMap.hasEntry(key);

        return hasEntry;
    }

    @Override
    public boolean isDownloaded(String key) {
        boolean exists = false;
        if (cacheMap != null)
            exists = cacheMap.isDownloaded(key);

        return exists;
    }

    @Override
    public String getFilePath(String key) {
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getFilePath(key);

        return path;
    }

    @Override
    public String getPartialPath(String key) {
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getPartialPath(key);

        return path;
    }

    @Override
    public boolean download(String url) {
        // Plain download: no overwrite, no autoplay and no PendingIntent.
        return enqueueDownload(url, false, false, null);
    }

    @Override
    public void cancelDownload(String url) {
        // Only items in the QUEUED or DOWNLOADING state are cancelled, and other states are left
        // alone. The outcome arrives later as a CANCELLED broadcast from the downloader.
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheItemState state = cacheMap.getState(url);

            if (state == CacheItem.CacheItemState.QUEUED
                    || state == CacheItem.CacheItemState.DOWNLOADING) {
                // The cancel action is addressed to FileDownloader directly and carries the
                // current cache key, as a new download does.
                Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", url);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCached(final String key) {
        // Requires a map, a non-empty key, connectivity and the downloaded flag, and returns false
        // when any is missing. Otherwise it returns true at once, before the file is actually
        // deleted.
        if (cacheMap != null && key != null && key.length() > 0
            && ConnectivityUtils.isConnected() && cacheMap.isDownloaded(key)) {

            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in a FileDeleteTask. Only on success is the item marked not
                    // downloaded and READY and DELETED broadcast; on failure an ERROR with the
                    // path is sent and the flags stay as they were.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setState(key, CacheItem.CacheItemState.READY);
                                broadcastDeleted(key, path);
                            } else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so only the flags are reset, and no DELETED
                    // broadcast is sent in this case.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setState(key, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        } else
        return false;
    }

    /**
     * Returns the part after the last forward slash, or after the last backslash when there is
     * none. For example, /x/y/a.mp3 gives a.mp3, dir\b.mp3 gives b.mp3, plain.mp3 is returned
     * unchanged and null gives an empty string.
     */
    private static String getFileName(String path) {
        if (path == null)
            return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0)
            pos = path.lastIndexOf('\\');
        if (pos >= 0)
            path = path.substring(pos + 1);
        return path;
    }

    /**
     * Starts AudioCacheLoader for the key unless the key is empty or already loading.
     * loadingFileName stays set until a LOADED for the current key, or a CANCELLED, FILE_NOT_FOUND
     * or ERROR for the same key, clears it.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.app.extra.FILENAME", key);
            loadingFileName = key;
            startService(intent);
            // A deferred load for this key is no longer needed once it has been started.
            if (key.equals(pendingLoadKey))
                pendingLoadKey = "";
        }
    }

    /**
     * Saves the current map under the given key, which need not be currentKey.
     */
    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * Saves the current cache only if there are unsaved changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentKey, cacheMap);
        }
    }

    /**
     * Returns true if the cache has been modified since the last save.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a fresh service reports no changes. Example: a change at
        // 1000 ms and a SAVED at 1200 ms give false; another change at 1300 ms gives true again.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so later callers get the same builder still holding the text and
     * progress of its previous use. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URL already present has no effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Drops the set when it becomes empty, so null stays the only empty form.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    boolean isPendingDownload(String key) {
        // False for a null key or when nothing is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Folds the cache file named by key into the current cache and deletes that file; the work
     * finishes in the merge branch of the loader receiver's LOADED handling.
     */
    @Override
    public void mergeAndDelete(String key) {
        if (key.length() > 0) {
            // Skip if we already know this file isn't in the cache
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean(PREF_NOT_FOUND_PREFIX + key, false);
            if (!notFound) {
                // Only load & merge if it's NOT the current cache
                if (!key.equals(currentKey)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.app.extra.FILENAME", key);
                    // Unlike startLoader, this does not set loadingFileName, so this load neither
                    // blocks nor is blocked by a normal load of the same key.
                    intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public void switchCacheFile(String key) {
        // An empty key does nothing.
        if (key.length() > 0) {
            if (cacheMap != null) {
                // With a map present, re-selecting the current key changes nothing.
                if (key.equals(currentKey)) return;

                // First selection: the entries collected so far are kept and become part of the
                // new key's cache.
                if (currentKey == null || currentKey.length() <= 0) {
                    setCurrentKey(key, true);
                    return;
                }
                // The outgoing map stays registered under its own key and is saved before the
                // switch, so a later switch back finds it in the registry without reloading.
                registerCache(currentKey, cacheMap);
                saveCache(currentKey);
            }

            // Also reached when cacheMap is null; setCurrentKey then creates or adopts a map for
            // the key.
            setCurrentKey(key, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, and the channel must exist before a
        // notification with the audio_cache id is shown. It has low importance, is hidden on the
        // lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensure cacheMap is a real instance before registering listeners
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        // Status changes of the current map reach the local broadcast and any external listener
        // through this listener.
        cacheMap.statusListener = internalStatusListener;

        // Each receiver is registered once, guarded by its null check, and hears only local
        // broadcasts in the default category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset together with the registration, so no stale save key blocks the first
            // startSaver.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arriving from now on touches the map
        // being released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save starts only when changes are unsaved, and its SAVED broadcast is no longer
        // received by this instance.
        saveIfChanged();

        // Detaches the map's callbacks from this service before the reference is dropped.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action of the start intent; START and unknown actions only keep the
        // service started.
        String action = intent.getAction();

        if (action.equals("com.example.app.AudioCache.action.START")) {
            // Starting the service is all that is needed
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.example.app.extra.FILENAME");
            // A missing or empty file name falls back to the current key.
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped while lastChangeTime is not newer than
            // lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(key);
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            startLoader(key);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            // Same rules as an enqueueDownload call, and the boolean result is not reported back
            // to the sender.
            enqueueDownload(intent.getStringExtra("com.example.app.extra.FROM_URI"),
                            intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.example.app.extra.FROM_URI"));
        }

        // Not sticky: if the process is killed, the system does not recreate the service until
        // another start intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Turns downloader results into map updates and into this service's own broadcasts. An event
     * counts when its tagged cache file is the current one or the current map already has an entry
     * for the URL; finished downloads tagged for another cache file also go to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // False when the downloader sent no cache file name, and after a switch to another
            // cache file.
            final boolean isForCurrent = (cacheFileName != null && cacheFileName.equals(currentKey));

            // Accept events for the current cache, or for any key known to the cacheMap
            boolean isDownloading = "com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action);

            if (isDownloading) {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (key != null && key.length() > 0
                    && (isForCurrent || cacheMap.hasEntry(key))) {
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADING);
                    // The URL is added to the pending set again; adding one that is already there
                    // changes nothing.
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.app.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.app.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrent || cacheMap.hasEntry(key))
                    {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                        // Autoplay fires the caller's PendingIntent once the file is ready; a
                        // PendingIntent cancelled in the meantime is ignored.
                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                        }
                        // Pending status is read before the URL is removed. Example: a download
                        // tagged for another cache file whose URL is also in the current map is
                        // counted down here, so the updater's later SAVED finds it no longer
                        // pending and only re-broadcasts DOWNLOADED.
                        boolean pendingDownload = isForCurrent || isPendingDownload(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        if (pendingDownload) {
                            // At zero active downloads, the cache is saved if changed and the
                            // foreground notification is removed.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged for another cache file is also recorded in that file by
                    // AudioCacheUpdater, started as a foreground service with all of the
                    // downloader's extras plus the file name, key and path.
                    if (!isForCurrent) {
                        // Let the updater record the download in the cache file it belongs to
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent newIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            newIntent.putExtras(intent.getExtras());
                            newIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            newIntent.putExtra("com.example.app.extra.KEY", key);
                            newIntent.putExtra("com.example.app.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isForCurrent || cacheMap.hasEntry(key))) {
                    // Missing byte counts default to 0, and both are cast to int for the progress
                    // bar. For example, 1,250,000 of 5,000,000 bytes shows a quarter-filled bar
                    // with the file name as its text.
                    long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    if (filePath == null)
                        filePath = "";
                    else
                        filePath = getFileName(filePath);
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Updates the notification raised by showForegroundNotification, since both
                    // use the same id.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }

            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isForCurrent || cacheMap.hasEntry(key))) {
                    // Same counting rule as DOWNLOADED: for the current cache the count is always
                    // lowered; otherwise it is lowered only when the URL was pending.
                    boolean pendingDownload = isForCurrent;
                    cacheMap.setState(key, CacheItem.CacheItemState.CANCELLED);
                    if (pendingDownload || isPendingDownload(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isForCurrent || cacheMap.hasEntry(key))) {
                    // The state becomes ERROR, and the downloader's message is broadcast, or a
                    // bare ERROR when it gave none, before the count is lowered as for a cancel.
                    cacheMap.setState(key, CacheItem.CacheItemState.ERROR);
                    String error = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(key, error);
                    } else
                        broadcastError();
                    boolean pendingDownload = isForCurrent;
                    if (pendingDownload || isPendingDownload(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the key in savingFileName and ignores results for any other
     * key. Every outcome frees the save guard and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    // Only a confirmed save updates lastSaveTime; a cancelled or failed save
                    // leaves the changes counted as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(key);
                    savingFileName = "";
                    // A load deferred behind this save starts now.
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }

            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }

            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results, telling merge-and-delete loads apart by the MERGE_AND_DELETE extra.
     * A normal LOADED counts only for the current key.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (!key.equals(currentKey)) {
                            // The map read from the file is looked up in the registry under its
                            // key; without one, nothing happens.
                            AudioCacheMap map = getCache(key);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = internalStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // Entries of the current map are merged into the loaded one,
                                    // which then becomes the current map under currentKey.
                                    // Example: with current file a, mergeAndDelete(b) makes b's
                                    // map absorb a's entries and serve as the map of a from then
                                    // on.
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;

                                registerCache(currentKey, cacheMap);
                                // Delete the merged cache file
                                File file = getFileStreamPath(key);
                                String strfile = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override public void onDeleted(boolean success) {
                                            // Nothing to do once the file is gone
                                        }
                                    });
                                    task.execute(strfile);
                                }

                                // The key is flagged and dropped from the registry, so later
                                // mergeAndDelete calls for it return straight away.
                                markNotFound(AudioCacheService.this, key);
                                if (cacheMaps != null) cacheMaps.remove(key);
                                // Stamping the change time makes the merged map count as unsaved,
                                // so the next save writes it under the current key.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(key);
                            }
                        }
                    } else {
                        // A normal load result for a key that is no longer current is dropped.
                        if (key.equals(currentKey)) {
                            // Adopts the loaded map and merges in the entries queued while
                            // loading.
                            setCurrentKey(key, true);
                            if (key.equals(pendingLoadKey))
                                pendingLoadKey = "";
                            // The finished load counts as a change, so the merged state is saved
                            // later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Only the load in progress can be reported as cancelled.
                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            }

            // A normal load that finds no file is reported as a bare ERROR and frees the load
            // guard.
            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Persist the not-found status so future mergeAndDelete
                    // calls skip this key immediately
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            // Errors of a merge-and-delete load are dropped without a broadcast; a normal load
            // error is reported only when it matches loadingFileName.
            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded into a non-current cache file.
     * Events are matched by URL through the KEY extra rather than by a guard field.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    // The AUTOPLAY extras read here have the same names as those copied from the
                    // downloader into the updater intent; a cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                    }
                    // DOWNLOADED is broadcast either way. Only a URL that is still pending also
                    // lowers the active count, so one already counted down by the downloader
                    // receiver is not counted twice.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, path);
                }
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only releases a still-pending URL and lowers the count;
                    // no broadcast is sent.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update is handled like a cancelled one, with no broadcast.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
