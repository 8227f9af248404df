/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every job records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so the static helpers
 * such as readStatus and isExpanding can query it from other components. Loaded or expanded
 * playlists are kept in a static currentPlaylist, which the expand and save actions then read, and
 * AudioService is told of each new playlist. A cancel intent is caught in onStartCommand on the
 * main thread, which sets the cancelled flag and the loader or expander state before
 * onHandleIntent checks them.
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

/**
 * An {@link IntentService} subclass for handling asynchronous operations
 * on a new thread.
 */
public class Audioplayer_1614839079_b299aedc8f_PlaylistManager extends IntentService {
	// Common prefix of actions and broadcasts
	private static final String NAME_PREFIX = "com.example.player.Audioplayer_1614839079_b299aedc8f.PlaylistManager.";

	// IntentService actions
	private static final String ACTION_BASE = NAME_PREFIX + "action.";
	/**
	 * Actions handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand and ignored
	 * once it reaches the worker.
	 */
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	// Broadcast actions
	private static final String BROADCAST_BASE = NAME_PREFIX + "broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; all share
	 * NAME_PREFIX, which getActionPrefix exposes.
	 */
	private static final String BROADCAST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

	// IntentService parameters
	private static final String EXTRA_BASE = "com.example.player.PlaylistManager.extra.";
	/**
	 * Ids of string array resources, read with getIntExtra and passed to Resources.getStringArray
	 * by the expand action.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	/**
	 * Used both as an input extra and as an extra on the saved, loaded, not-loaded and error
	 * broadcasts.
	 */
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	/**
	 * When absent, DEFAULT_MAX_AGE applies; zero or a negative value turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the filename extra is not the empty string; a null filename still passes
	 * that test, and savePlaylist then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANSION = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	// Broadcast parameters
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	/**
	 * Carries the playlist id on loaded, expanded and error broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	// Default values
	private static long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 24 hours

	// Preferences
	private static final String PREFERENCES_FILENAME = "com.example.player.Audioplayer_1614839079_b299aedc8f.PlaylistManager";
	/**
	 * Preference key under which putStatus stores the status as its enum name.
	 */
	private static final String STATUS = "STATUS";

	// Current playlist
	private static Playlist currentPlaylist;

	private volatile boolean cancelled;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy to cancel work in
	 * progress, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Latest value passed to setStatus; the error and not-loaded broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call on this instance.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1614839079_b299aedc8f_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1614839079_b299aedc8f_PlaylistManager");
	}

	/*
	Package-local methods
	 */

	// Load an existing Playlist without an age limit
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614839079_b299aedc8f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check, so any existing file is loaded.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. The early
	 * return on a cancel sets no status, and on a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist playlist = null;
		// Stored in the field before open so a cancel arriving during open can mark this loader.
		loader = new Playlist.PlaylistFile();
		try {
			// Set a baseline for age
			final long now = System.currentTimeMillis();

			// now is taken before opening, so the measured age does not include time spent in
			// open.
			loader.open(this, filename);

			// A cancel leaves status alone; onHandleIntent detects it through
			// loader.isCancelled().
			if (loader.isCancelled() || loader.isFailed()) {
				// Only a failure sets a status here; on a cancel, onHandleIntent sees
				// loader.isCancelled() and sets CANCELLED_LOADING.
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Get the age of the file
			long age = now - loader.timestamp;

			// If the age of the file is too great, return null, unless max age is 0 or negative (no limit)
			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				// With the default 86,400,000 ms limit, a file written 90,000,000 ms ago is stale;
				// a future timestamp gives a negative age and is stale as well.
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Load the existing playlist
			playlist = loader.read(this);

			// Mark the loaded data as fresh
			setStatus(PlaylistStatus.FRESH);

			// Set the playlist for AudioService
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException fnf) {
			// This catch must come before the IOException one, since FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null here unless read succeeded; in that case the status is FRESH and AudioService has
		// the playlist.
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			// The stored string always comes from putStatus as an enum name, so valueOf can parse
			// it.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return NAME_PREFIX;
	}

	/**
	 * Static, so the value outlives each intent and each service instance and is shared by the
	 * expand and save actions.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// Bad input skips the SAVING status and goes straight to ERROR_SAVING with an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			// Try to save the Playlist
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader while the status is SAVING makes onDestroy leave this write
			// uncancelled.
			loader = new Playlist.PlaylistFile(playlist);
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				error = true;
			}
		}

		// If it fails, broadcast BROADCAST_ERROR
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field and the stored preference are updated together, so in-process checks and
		// readStatus agree.
		this.status = status;
		putStatus(STATUS, status);
	}

	// Broadcast messages
	private void broadcastSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after it returns sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the status before broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status rather than the field, so the answer holds without a running
		// service; it stays at a value until the next setStatus.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
     * @see IntentService#onDestroy()
     */
	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled except during a save, so a file write is not
		// cut off; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

				// A null or empty filename ends the load with ERROR_LOADING and an error
				// broadcast, without touching the loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Was the load cancelled?
				if (cancelled  ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// Checked after loadPlaylist, because a cancel makes it return null without
					// setting a status.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getCurrentPlaylist see the
					// new playlist.
					setCurrentPlaylist(playlist);
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				} else {
					// Alert that the playlist could not be loaded or generated
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				// Expansion needs a playlist already loaded or expanded through this class.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist newPlaylist = null;

					// Captured so the error broadcasts after expansion still name the source
					// playlist.
					final String playlistId = playlist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpansion = (
							!"".equals(filename) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false));
					// The cancelled flag is checked here, before expansion, and keeps the error
					// below from replacing its status. Later cancels are seen through
					// expander.isCancelled().
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building, so onStartCommand can cancel it
							// mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander starts from the current playlist's arrays, and the
							// resource arrays are then passed to addTracks.
							expander.files = playlist.files;
							expander.descriptions = playlist.descriptions;
							expander.titles = playlist.titles;
							expander.trackTypes = playlist.trackTypes;

							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// A cancel during build takes priority over whatever build returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Notify the AudioService instance that the playlist has been updated
							AudioService.onPlaylistExpanded(newPlaylist);

							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so a later ACTION_SAVE writes the
							// expanded playlist.
							setCurrentPlaylist(newPlaylist);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);

							if (saveAfterExpansion) {
								savePlaylist(newPlaylist, filename);
							}
						} else if (!cancelled) {
							// Skipped when cancelled, since the cancelled branch above has already
							// broadcast.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist on valid input; on invalid input it goes
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still busy with an
		// earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Cancel any ongoing ops
			if (loader != null) {
				// The state is written directly; loadPlaylist and onHandleIntent read it through
				// isCancelled().
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stop self
			stopSelf();
		}
		// The cancel intent is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
