/*
 * Runs playlist work on an IntentService worker thread, handling each queued intent in turn as a
 * load from a file, an expansion of the current playlist from string-array resources, or a save to
 * a file. Each step records a status in a volatile field and in private shared preferences, so
 * static helpers such as readStatus and isLoadingOrExpanding can answer from any component without
 * a service instance. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. Loaded and expanded playlists are also passed to AudioService and kept in the
 * static currentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread, where
 * it can flag the running loader or expander and stop the service.
 */
package com.pelbenor.muzammilhasbhallah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a service instance and is shared with the static getter and setter;
   * replaced after a successful load or expansion.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcastError reports whatever value was set last.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept as a field so onStartCommand and onDestroy can reach the file job while the worker thread
   * is inside it.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared in this class, so it stays true for every later
   * intent this instance handles.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  public PlaylistManager()
  {
    // The string passed to IntentService names its worker thread.
    super("Audioplayer_1614839072_770ec21cbb_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever its
   * timestamp; without the extra, onHandleIntent falls back to 86400000 ms (24 h).
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent i = new Intent("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);

    i.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.FILENAME", filename);
    i.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return i;
  }

  /**
   * Returns null when the file is stale, missing, failed, cancelled or unreadable, and the status
   * field then says which; the loader is stored before open so a cancel can reach it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistFile();

    try
    {
      long now = System.currentTimeMillis();

      loader.open(this, filename);

      if ((!loader.isCancelled()) && (!loader.isFailed())) {
        // Example: now 90,000,000 and timestamp 1,000,000 give age 89,000,000, which is above
        // 86,400,000, so the status is STALE; a negative age, meaning a timestamp in the future,
        // is also treated as stale.
        long age = now - loader.timestamp;

        // A non-positive maximum age disables the staleness check
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        } else {
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);

          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
      } else if (loader.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to get
      // NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Reads the persisted value, not the instance field, so it works without the service running;
   * returns UNKNOWN when no status was ever stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }

    return status;
  }

  /**
   * Returns the prefix that the action and broadcast names here start with; extra keys use a
   * shorter prefix.
   */
  public static String getPrefix()
  {
    return "com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.";
  }

  /**
   * Replaces the shared playlist directly, with no broadcast and no status change.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING; the error broadcast
   * then carries no filename if it was null.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null); return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replacing loader lets onDestroy see this job, and onDestroy leaves it running because the
    // status is SAVING.
    loader = new Playlist.PlaylistFile(playlist);
    try
    {
      loader.write(this, filename);

      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // The status is also persisted so other components can query it
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    // commit writes synchronously, so a receiver of the broadcast that follows each setStatus
    // reads the new status through readStatus.
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();

    broadcast.setAction("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.FILENAME", filename);

    broadcaster.sendBroadcast(broadcast);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the field, so callers set the failure status before calling;
   * filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();

    broadcast.setAction("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) {
      broadcast.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      broadcast.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcaster.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Each of these helpers checks only the last persisted status.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because onCreate runs before any intent is handled, and every broadcast method
    // relies on it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save is not cancelled, so a write already in progress is allowed to finish; only a pending
    // or running load is marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistFile.State.CANCELLED;
    }

    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted first so isLoadingOrExpanding reports true during the read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel flagged anywhere takes precedence over a playlist that was still returned.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            Intent broadcast = new Intent();

            broadcast.setAction("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Set before sending so receivers can fetch it with getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcast.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcaster.sendBroadcast(broadcast);
          }
          else {
            Intent broadcast = new Intent();

            broadcast.setAction("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.FILENAME", filename);

            broadcaster.sendBroadcast(broadcast);
          }
        }
      }
      else if ("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on the playlist from the last load or expansion; without one it fails
        // with ERROR_EXPANDING and no id.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          // Resource ids default to 0 when the extra is absent.
          int filesResId = intent.getIntExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String filename = intent.getStringExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.FILENAME");
          // A null filename passes this test because only the empty string is excluded;
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist expandedPlaylist = null;
          // A cancel received earlier stops the expansion before any resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          }
          else {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before building so a CANCEL arriving during addTracks or build
              // can reach it; title, id and the metadata below come from the current playlist.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              expander.author = playlist.author;
              expander.coverArt = playlist.coverArt;
              expander.description = playlist.description;
              expander.category = playlist.category;

              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }

          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent broadcast = new Intent();

            broadcast.setAction("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Replaced after AudioService is notified and before the broadcast is sent.
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

            broadcaster.sendBroadcast(broadcast);

            // Saving runs on the same worker thread and moves the status from EXPANDED to SAVING,
            // then SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again on success or ERROR_SAVING on bad input.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.pelbenor.muzammilhasbhallah.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  // Cancellation is handled here because onHandleIntent runs queued intents one at a time
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as startService is called, while onHandleIntent may still be
    // busy on the worker thread with an earlier intent.
    if ((intent != null) && ("com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping leads to onDestroy, which again cancels any pending or running loader (unless
      // saving) and expander.
      stopSelf();
    }

    // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
