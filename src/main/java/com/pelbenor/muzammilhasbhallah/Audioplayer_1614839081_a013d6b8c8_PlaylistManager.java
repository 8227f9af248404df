/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, which handles
 * one queued intent at a time. Each step records a status in a field and in a private
 * SharedPreferences file, so other components can poll it through getStatus and the is* helpers.
 * onHandleIntent dispatches on the action. LOAD opens a file through a PlaylistFile and checks its
 * age. EXPAND builds a new playlist from the static current playlist plus string-array resources
 * through a PlaylistExpander, and can then save it. SAVE writes the current playlist. Outcomes go
 * out as local broadcasts carrying a filename, a playlist id or a status name. CANCEL is acted on
 * from onStartCommand, on the main thread, by setting a flag and cancelling the live loader and
 * expander.
 */
package com.pelbenor.muzammilhasbhallah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614839081_a013d6b8c8_PlaylistManager extends IntentService
{

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load and save, and read from the main thread so that CANCEL and onDestroy
     * can stop the task in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, by a CANCEL intent, and checked by onHandleIntent before and after
     * its long-running steps.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND set it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    // Namespace constants
    private static final String PLAYLISTMANAGER_KEY_PREFIX = "com.pelbenor.muzammilhasbhallah.Audioplayer_1614839081_a013d6b8c8.PlaylistManager.";
    /**
     * Shared by the action and broadcast names below; receivers must match on these full
     * constants.
     */
    public static String getKeyPrefix() { return PLAYLISTMANAGER_KEY_PREFIX; }

    // Name of the Shared Preferences file holding the status
    private static final String PREFERENCES_NAME = "com.pelbenor.muzammilhasbhallah.Audioplayer_1614839081_a013d6b8c8.PlaylistManager";

    // Action names sent to this service
    private static final String ACTION_PREFIX = PLAYLISTMANAGER_KEY_PREFIX + "action.";
    private static final String EXTRA_PREFIX = "com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // The action broadcasts from this service
    private static final String BROADCAST_PREFIX = PLAYLISTMANAGER_KEY_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    // Keys for values saved to Shared Preferences
    private static final String KEY_STATUS = "STATUS";

    // Keys for extras passed to this service
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the staleness check; when the extra is absent, LOAD uses
     * one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Keys for extras sent by this service
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Carries the id of a loaded or expanded playlist, or of the template when reporting an
     * expansion error.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public Audioplayer_1614839081_a013d6b8c8_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.class.getSimpleName());
    }

    @SuppressWarnings("unused")
    static PlaylistStatus getStatus(@NonNull ContextWrapper contextWrapper)
    {
        // Falls back to UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get the app's shared preferences
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // The stored value is written by saveStatus as an enum name(), so valueOf maps it back to
        // the same constant.
        if(sharedPref != null && (sharedPref.contains(KEY_STATUS)))
            status = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    @SuppressWarnings("unused")
    static boolean isLoadingOrExpanding(@NonNull ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // Reflects the last persisted status; onDestroy does not update it.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    static boolean isSavingOrExpanding(@NonNull ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    static boolean isExpanding(@NonNull ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @NonNull static Intent createLoadIntent(@NonNull Context context, @NonNull String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614839081_a013d6b8c8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a load started from this intent reads
        // the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Nullable static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(@Nullable Playlist currentPlaylist)
    {
        // Qualified with the class name because the parameter shadows the static field.
        Audioplayer_1614839081_a013d6b8c8_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        // Set before any intent is handled, so every broadcast helper can use it.
        super.onCreate();
        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Called by the OS when the service is being terminated
    @Override
    public void onDestroy()
    {
        // If there's a request to save a playlist in progress, it stays that way
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
        {
            // Only cancelled when no save is in progress, so a running write is left to finish.
            this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            // Stops an unfinished expansion; onHandleIntent then reports CANCELLED_EXPANDING.
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If there's an intent and the action is CANCEL
        if(intent != null && Audioplayer_1614839081_a013d6b8c8_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            // Set the flag so onHandleIntent can't start a long running task
            // that has to be cancelled right away
            this.cancelled = true;

            // Cancel running loader and expander tasks
            if(this.loader != null) this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
            // This runs on the main thread while onHandleIntent may still be busy on the worker,
            // so cancelling here reaches a task that is already running.
            if(this.expander != null) this.expander.cancel();

            // Make the OS stop this service instance
            this.stopSelf();
        }

        // The super call still queues the CANCEL intent; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            // Handle action request
            String action = intent.getAction();
            // If the task requested is to load a playlist
            if(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // Start of loading, so set the status
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day when the caller supplies no max age.
                long maxAgeMilliseconds = intent.getLongExtra(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, android.app.AlarmManager.INTERVAL_DAY);
                // A missing or empty name fails before any loader is created.
                if(filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // A cancellation takes precedence over any playlist that was read.
                if(cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if(playlist != null)
                {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(ACTION_PLAYLIST_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored only on success, so a failed load leaves the previous playlist
                    // available to EXPAND and SAVE.
                    currentPlaylist = playlist;
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                } else
                {
                    // loadPlaylist has already set the status that is reported below.
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    statusIntent.putExtra(EXTRA_STATUS, this.status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else if(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
                // template partway through.
                Playlist template = currentPlaylist;

                if(template != null)
                {
                    final String templateId = template.id;
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    String filename;

                    // Each id defaults to 0, which getStringArray cannot resolve, so the caller
                    // has to supply all four ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. For example, with the save flag true and
                    // no filename, save is true and savePlaylist then reports ERROR_SAVING after
                    // the expanded broadcast.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist result = null;
                    if(cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The result stays null and the flag is set, so the checks below send no
                        // second error.
                        this.broadcastError(null, template.id);
                    } else
                    {
                        Resources resources;
                        if((resources = getResources()) != null)
                        {
                            // Create expander and try to expand the template
                            // Get the resources
                            expander = new Playlist.PlaylistExpander(template.id, template.title);

                            // The four arrays are passed together to addTracks.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Template metadata is copied onto the expander before build, so the
                            // result keeps the same author, description, cover art and category.
                            this.expander.author = template.author;
                            this.expander.description = template.description;
                            this.expander.coverArt = template.coverArt;
                            this.expander.category = template.category;
                            // A cancel sent from the main thread during this call is seen
                            // afterwards through expander.isCancelled().
                            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // If the playlist expansion task was cancelled
                    if(expander != null && (expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, templateId);
                    } else if(result != null)
                    {
                        // The status is stored before notification, so a receiver that polls
                        // getStatus sees EXPANDED.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Notified with the expanded result, which also becomes the current
                        // playlist.
                        AudioService.onPlaylistExpanded(result);

                        Intent statusIntent = new Intent();
                        statusIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the current playlist makes a later SAVE write the expanded
                        // version.
                        currentPlaylist = result;
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(statusIntent);

                        if(save)
                        {
                            // The save runs after the expanded broadcast, so receivers see
                            // EXPANDED before SAVED or a save error.
                            savePlaylist(result, filename);
                        }
                    } else if(!cancelled)
                    {
                        // Report playlist expansion error
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, templateId);
                    }
                } else {
                    // Without a loaded template there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if it is null or the filename is missing or
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.EXTRA_FILENAME));
            } else if(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Nullable private Playlist loadPlaylist(@NonNull String filename, long maxAgeMilliseconds)
    {
        // Assigned before opening, so a CANCEL arriving during open can reach this loader.
        this.loader = new Playlist.PlaylistFile();
        Playlist playlist = null;

        try
        {
            // The time is taken before open, so the age excludes the time spent opening the file.
            long dateTime = System.currentTimeMillis();
            loader.open(this, filename);

            // On a silent failure or cancellation the result stays null. A failure sets
            // ERROR_LOADING; onHandleIntent reports a cancel.
            if(!this.loader.isCancelled() && !this.loader.isFailed())
            {
                // The age is the current time minus the stored timestamp. For example, now =
                // 1,000,000 and timestamp = 400,000 give 600,000 ms, which is fresh under the
                // one-day default of 86,400,000.
                long playlistAge = dateTime - this.loader.timestamp;

                // If this playlist is too old
                if(maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds))
                {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    // The body is read only after the age check has passed.
                    playlist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if(this.loader.isFailed())
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ex)
        {
            // Caught before IOException, its superclass, so a missing file maps to NOT_FOUND
            // instead of ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null unless the file was opened, was not cancelled or failed, and passed the age check.
        return playlist;
    }

    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename)
    {
        // Rejected before the loader is touched, and the error is broadcast with whatever filename
        // was given.
        if(playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // Shares the loader field with loading; onDestroy sees the SAVING status and leaves this
        // write alone.
        this.loader = new Playlist.PlaylistFile(playlist);

        try
        {
            loader.write(this, filename);

            this.setStatus(PlaylistStatus.SAVED);
            // SAVED is broadcast only after write returns without an IOException.
            this.broadcastSaved(filename);
        } catch (IOException ex)
        {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Every status change updates both the field and the stored copy, so in-process readers and
     * getStatus agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename)
    {
        // Broadcast completion of playlist saving
        Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // Get the app's shared preferences
        SharedPreferences sharedPref = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if(sharedPref != null)
        {
            // Get the preference editor
            SharedPreferences.Editor editor = sharedPref.edit();

            // If the Shared Preference editor was returned OK
            if(editor != null)
            {
                // Add a value to shared preferences
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(@Nullable String filename, @Nullable String templateId)
    {
        // Broadcast the current error status
        Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers must call setStatus before
        // broadcastError.
        statusIntent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null)
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        if(templateId != null)
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, templateId);
        broadcastManager.sendBroadcast(statusIntent);
    }
}
