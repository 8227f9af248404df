/*
 * Runs each playlist job (load, expand, save, cancel and the status queries) against all three
 * manager services, building each request the way callers do from the manager's action and extra
 * prefixes. Host.start runs the service on an intent, Host.record collects the broadcasts it
 * sends, and reflection reads the manager's static status and current playlist. The managers keep
 * state between starts: a current playlist, a status in shared preferences named after the prefix,
 * and files in the app's files directory. Host.reset runs before each test. Each test then loops
 * over the managers in turn, so a later manager starts from whatever the earlier ones left.
 */
package com.pelbenor.muzammilhasbhallah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/** Each job on each of the three managers, sent as its callers send it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
    /** A manager: its class, its prefix of actions, broadcasts and preferences, its prefix of extras. */
    private static final class Manager
    {
        /**
         * The service class that each request intent names explicitly.
         */
        final Class<? extends Service> type;
        /**
         * prefix ends with a dot. Actions are prefix + "action." + name, broadcasts are prefix +
         * "broadcast." + name, and the preferences file is the prefix without its dot. extra
         * prefixes every extra key, and two managers share the same one.
         */
        final String prefix, extra;

        Manager(Class<? extends Service> type, String prefix, String extra)
        {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
        }
    }

    /**
     * The second manager uses a different package namespace in both of its prefixes, so each
     * assertion builds its keys from the manager rather than from constants.
     */
    private static final Manager[] MANAGERS = {
            new Manager(PlaylistManager.class,
                    "com.pelbenor.muzammilhasbhallah.Audioplayer_1614839072_770ec21cbb.PlaylistManager.",
                    "com.pelbenor.muzammilhasbhallah.PlaylistManager.extra."),
            new Manager(Audioplayer_1614839079_b299aedc8f_PlaylistManager.class,
                    "com.example.player.Audioplayer_1614839079_b299aedc8f.PlaylistManager.",
                    "com.example.player.PlaylistManager.extra."),
            new Manager(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.class,
                    "com.pelbenor.muzammilhasbhallah.Audioplayer_1614839081_a013d6b8c8.PlaylistManager.",
                    "com.pelbenor.muzammilhasbhallah.PlaylistManager.extra."),
    };

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // Before any status is stored, statusQueriesReportTheStoredStatus expects UNKNOWN, so this
        // reset must leave no status behind from earlier tests.
        Host.reset();
    }

    /**
     * Every metadata field is set, so assertSamePlaylist shows whether a field is lost in a write
     * and read.
     */
    private static Playlist playlist(String id)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Title " + id);
        expander.author = "Author";
        expander.description = "About";
        expander.coverArt = "cover.png";
        expander.category = "Rock";
        return expander.addTracks(new String[]{"/music/a.mp3"}, new String[]{"A"}, new String[]{"First"},
                new String[]{"audio/mpeg"}).build();
    }

    private Intent request(Manager manager, String action)
    {
        // For manager 0 and "LOAD" the action is its prefix + "action.LOAD"; the null data and
        // explicit class make it a direct start of that service.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type);
    }

    private Intent expand(Manager manager)
    {
        // Carries only the four bundled array resource IDs and no FILENAME. Tests add the filename
        // and save flag where they need a save.
        return request(manager, "EXPAND")
                .putExtra(manager.extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(manager.extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(manager.extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(manager.extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    // The managers' static members, whose names differ between them
    private static Object call(Manager manager, String name, Object... args) throws Exception
    {
        // Matches by name only, so args must fit the parameters of whichever declared method of
        // that name comes first.
        for (Method method : manager.type.getDeclaredMethods())
            if (method.getName().equals(name))
            {
                // Lets private static members be called as well as public ones.
                method.setAccessible(true);
                // The null receiver means only static methods can be reached this way.
                return method.invoke(null, args);
            }
        // Reached when no declared method has the name.
        throw new NoSuchMethodException(name);
    }

    private PlaylistStatus status(Manager manager) throws Exception
    {
        // The third manager's status reader is named getStatus and the others' readStatus; each
        // takes the context.
        return (PlaylistStatus) call(manager, manager.type == Audioplayer_1614839081_a013d6b8c8_PlaylistManager.class
                ? "getStatus" : "readStatus", app);
    }

    private static Playlist current(Manager manager) throws Exception
    {
        return (Playlist) call(manager, "getCurrentPlaylist");
    }

    private static void setCurrent(Manager manager, Playlist playlist) throws Exception
    {
        // The explicit one-element array passes playlist as the single argument, even when it is
        // null.
        call(manager, "setCurrentPlaylist", new Object[]{playlist});
    }

    private Playlist readFile(String name) throws Exception
    {
        // Reads a named file back from app storage, to compare with what a save wrote.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, name);
        return file.read(app);
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual)
    {
        // Compares field by field, because a playlist read from a file is a new object.
        assertEquals(expected.id, actual.id);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.author, actual.author);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.coverArt, actual.coverArt);
        assertEquals(expected.category, actual.category);
        assertArrayEquals(expected.files, actual.files);
        assertArrayEquals(expected.titles, actual.titles);
        assertArrayEquals(expected.descriptions, actual.descriptions);
        assertArrayEquals(expected.trackTypes, actual.trackTypes);
    }

    @Test
    public void loadMakesASavedPlaylistCurrent() throws Exception
    {
        Playlist saved = playlist("p");
        // Written once before the loop, so every manager loads the same file.
        new Playlist.PlaylistFile(saved).write(app, "saved");
        for (Manager manager : MANAGERS)
        {
            // Recording starts before the request so the broadcast sent during Host.start is
            // caught.
            List<Intent> loaded = Host.record(manager.prefix + "broadcast.PLAYLIST_LOADED");
            Host.start(request(manager, "LOAD").putExtra(manager.extra + "FILENAME", "saved"));

            assertEquals(PlaylistStatus.FRESH, status(manager));
            assertEquals("p", loaded.get(0).getStringExtra(manager.extra + "PLAYLIST_ID"));
            assertSamePlaylist(saved, current(manager));
            // A load also hands the very same object to AudioService.playlist, not a copy.
            assertSame(current(manager), AudioService.playlist);
        }
    }

    @Test
    public void loadOfAStaleMissingOrUnreadableFileIsNotLoaded() throws Exception
    {
        new Playlist.PlaylistFile(playlist("old")).write(app, "old");
        // Two days back is 2 × 86400000 = 172800000 ms, past the one-day default, so this load is
        // STALE.
        new File(app.getFilesDir(), "old").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // An empty file exists but cannot be read as a playlist, which gives ERROR_LOADING rather
        // than NOT_FOUND.
        new File(app.getFilesDir(), "broken").createNewFile();
        for (Manager manager : MANAGERS)
        {
            List<Intent> notLoaded = Host.record(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED");
            // Without a maximum age, a day is the limit
            Host.start(request(manager, "LOAD").putExtra(manager.extra + "FILENAME", "old"));
            assertEquals(PlaylistStatus.STALE, status(manager));
            Host.start(request(manager, "LOAD").putExtra(manager.extra + "FILENAME", "missing"));
            assertEquals(PlaylistStatus.NOT_FOUND, status(manager));
            Host.start(request(manager, "LOAD").putExtra(manager.extra + "FILENAME", "broken"));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));

            // One not-loaded broadcast per failed load, in the order of the requests.
            assertEquals(3, notLoaded.size());
            assertEquals("STALE", notLoaded.get(0).getStringExtra(manager.extra + "STATUS"));
            assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(manager.extra + "STATUS"));
            assertEquals("ERROR_LOADING", notLoaded.get(2).getStringExtra(manager.extra + "STATUS"));
            // None of the three failed loads set a current playlist.
            assertNull(current(manager));

            // The load intent of the managers' callers has no age limit
            Host.start((Intent) call(manager, "createLoadIntent", app, "old"));
            assertEquals(PlaylistStatus.FRESH, status(manager));
            assertEquals("old", current(manager).id);
        }
    }

    @Test
    public void expandAddsTheArraysTracksAndSavesWhenAsked() throws Exception
    {
        // The expected file paths come from the same array resource that expand() passes.
        String[] bundled = app.getResources().getStringArray(R.array.playlist_files);
        for (Manager manager : MANAGERS)
        {
            Playlist template = playlist("p");
            // Expansion builds on the current playlist, so it is set first.
            setCurrent(manager, template);
            // Both actions go into one list in arrival order. After the first expand, index 0 is
            // EXPANDED; after the second, index 1 is EXPANDED and index 2 is SAVED.
            List<Intent> events = Host.record(manager.prefix + "broadcast.PLAYLIST_EXPANDED",
                    manager.prefix + "broadcast.PLAYLIST_SAVED");
            Host.start(expand(manager));

            assertEquals(PlaylistStatus.EXPANDED, status(manager));
            Playlist expanded = current(manager);
            assertSame(expanded, AudioService.playlist);
            assertEquals("p", events.get(0).getStringExtra(manager.extra + "PLAYLIST_ID"));
            assertEquals("Title p", expanded.title);
            // This manager appends two bundled paths after the template's one track. The others
            // replace the tracks with the bundled array but keep the template's metadata.
            if (manager.type == Audioplayer_1614839079_b299aedc8f_PlaylistManager.class)
                assertArrayEquals(new String[]{"/music/a.mp3", bundled[0], bundled[1]}, expanded.files);
            else
            {
                assertArrayEquals(bundled, expanded.files);
                assertEquals(template.author, expanded.author);
                assertEquals(template.coverArt, expanded.coverArt);
            }
            // Checks the last two track types for every manager. With the replacing managers this
            // equals the whole array only if the bundled arrays hold two entries, which these
            // assertions together expect.
            assertArrayEquals(app.getResources().getStringArray(R.array.playlist_track_types),
                    java.util.Arrays.copyOfRange(expanded.trackTypes, expanded.trackTypes.length - 2, expanded.trackTypes.length));

            // A second expand on the already expanded playlist, now with a filename and the save
            // flag. It ends in SAVED, not EXPANDED.
            Host.start(expand(manager).putExtra(manager.extra + "FILENAME", "expanded")
                    .putExtra(manager.extra + "SAVE_AFTER_EXPANDING", true));
            assertEquals(PlaylistStatus.SAVED, status(manager));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", events.get(2).getAction());
            // The file holds the playlist as it stands after the second expansion.
            assertSamePlaylist(current(manager), readFile("expanded"));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistWithEveryField() throws Exception
    {
        for (Manager manager : MANAGERS)
        {
            Playlist playlist = playlist("p");
            setCurrent(manager, playlist);
            List<Intent> saved = Host.record(manager.prefix + "broadcast.PLAYLIST_SAVED");
            Host.start(request(manager, "SAVE").putExtra(manager.extra + "FILENAME", "copy"));

            assertEquals(PlaylistStatus.SAVED, status(manager));
            // The saved broadcast echoes the filename it wrote.
            assertEquals("copy", saved.get(0).getStringExtra(manager.extra + "FILENAME"));
            assertSamePlaylist(playlist, readFile("copy"));
        }
    }

    @Test
    public void requestsWithoutANameOrAPlaylistEndInErrors() throws Exception
    {
        for (Manager manager : MANAGERS)
        {
            List<Intent> errors = Host.record(manager.prefix + "broadcast.ERROR");
            // An empty filename gives ERROR_LOADING, not NOT_FOUND.
            Host.start(request(manager, "LOAD").putExtra(manager.extra + "FILENAME", ""));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));
            // Expanding with no current playlist fails.
            Host.start(expand(manager));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(manager));
            // Saving with a filename but no playlist fails.
            Host.start(request(manager, "SAVE").putExtra(manager.extra + "FILENAME", "copy"));
            assertEquals(PlaylistStatus.ERROR_SAVING, status(manager));
            setCurrent(manager, playlist("p"));
            // Saving a playlist with no filename fails too.
            Host.start(request(manager, "SAVE"));
            assertEquals(PlaylistStatus.ERROR_SAVING, status(manager));

            // One error broadcast per failed request; the third, from the save without a playlist,
            // has its STATUS unchecked.
            assertEquals(4, errors.size());
            assertEquals("ERROR_LOADING", errors.get(0).getStringExtra(manager.extra + "STATUS"));
            assertEquals("ERROR_EXPANDING", errors.get(1).getStringExtra(manager.extra + "STATUS"));
            assertEquals("ERROR_SAVING", errors.get(3).getStringExtra(manager.extra + "STATUS"));
            // Neither failed save created the file.
            assertTrue(!new File(app.getFilesDir(), "copy").exists());
        }
    }

    @Test
    public void cancelEndsTheServicesLaterLoadsAndExpansions() throws Exception
    {
        new Playlist.PlaylistFile(playlist("saved")).write(app, "saved");
        for (Manager manager : MANAGERS)
        {
            Playlist template = playlist("p");
            setCurrent(manager, template);
            List<Intent> errors = Host.record(manager.prefix + "broadcast.ERROR");
            // Host.start returns the service instance, so its shadow can show that CANCEL made it
            // stop itself.
            Service service = Host.start(request(manager, "CANCEL"));
            assertTrue(shadowOf(service).isStoppedBySelf());

            // The cancel outlasts that start: later loads and expansions are refused with
            // CANCELLED statuses.
            Host.start(request(manager, "LOAD").putExtra(manager.extra + "FILENAME", "saved"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(manager));
            Host.start(expand(manager));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(manager));

            // The template is untouched, so neither the refused load nor the refused expansion
            // replaced it.
            assertSame(template, current(manager));
            // Index 1 is the refused expansion, which carries the id of the current playlist, "p".
            assertEquals("p", errors.get(1).getStringExtra(manager.extra + "PLAYLIST_ID"));
        }
    }

    @Test
    public void statusQueriesReportTheStoredStatus() throws Exception
    {
        for (Manager manager : MANAGERS)
        {
            // With nothing stored, the status reads as UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, status(manager));
            // Drops the trailing dot, giving the preferences name the manager reads.
            String preferences = manager.prefix.substring(0, manager.prefix.length() - 1);
            for (PlaylistStatus stored : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                    PlaylistStatus.SAVING, PlaylistStatus.SAVED})
            {
                // commit writes synchronously, so the next status read sees the new value. Mode 0
                // is MODE_PRIVATE.
                app.getSharedPreferences(preferences, 0).edit().putString("STATUS", stored.name()).commit();
                assertEquals(stored, status(manager));
                // EXPANDING counts as both loading and saving, so it is true for both of these
                // queries.
                assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING,
                        call(manager, "isLoadingOrExpanding", app));
                assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING,
                        call(manager, "isSavingOrExpanding", app));
                assertEquals(stored == PlaylistStatus.EXPANDING, call(manager, "isExpanding", app));
            }
        }
    }
}
