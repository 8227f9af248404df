/*
 * Starts both screens through Host and checks what they show and do. This covers the grid's track
 * texts and the track-info flow, whose progress dialog, info dialog and toast depend on file tags
 * supplied by ShadowMediaMetadataRetriever. It also checks how ColumnGridLayoutManager picks its
 * column count on a tablet and on a phone, and the title wrapping of CustomCheckboxPreference. The
 * screens get their playlist from a file in app storage and the third manager's static current
 * playlist, which Host.reset clears before each test along with the other state.
 */
package com.pelbenor.muzammilhasbhallah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** Both screens as their launcher entries start them, and the views they use. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        Host.reset();
    }

    private static RecyclerView grid(Activity screen)
    {
        // Assumes each screen's content root is its track grid.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void eachScreenStartsOnThePlaylistMadeOnTheFirstRunAndLoadedAfter() throws Exception
    {
        List<Intent> entries = Host.launcherIntents();
        // Launcher entries come in a fixed order: AudioPlayerActivity first, then the second
        // screen.
        assertEquals(AudioPlayerActivity.class.getName(), entries.get(0).getComponent().getClassName());
        assertEquals(Audioplayer_1614839081_a013d6b8c8.class.getName(), entries.get(1).getComponent().getClassName());

        // With no saved playlist yet, the first screen ends with two tracks and SAVED status, so
        // it made and saved one.
        Activity first = Host.launch(entries.get(0));
        assertEquals(List.of("Track 1", "Track 2"), Host.texts(grid(first)));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1614839081_a013d6b8c8_PlaylistManager.getStatus(first));

        // Clearing the static playlist makes the second screen read the saved file, hence FRESH.
        Audioplayer_1614839081_a013d6b8c8_PlaylistManager.setCurrentPlaylist(null);
        Activity second = Host.launch(entries.get(1));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1614839081_a013d6b8c8_PlaylistManager.getStatus(second));
        assertEquals(List.of("Track 1", "Track 2"), Host.texts(grid(second)));
    }

    /** Starts the screen on a saved playlist of four tracks: tagged, untagged, with no path, unreadable. */
    private Activity screenWithTracks(Class<? extends Activity> screen) throws Exception
    {
        Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander("playlist", "Mine");
        // The empty path is the track with no path; the description and type arrays hold four
        // nulls.
        tracks.addTracks(new String[]{"/music/song.mp3", "/music/plain.mp3", "", "/music/broken.mp3"},
                new String[]{"Song", "Plain", "Nowhere", "Broken"}, new String[4], new String[4]);
        new Playlist.PlaylistFile(tracks.build()).write(app, "playlist");
        // Tags are keyed by path, so only song.mp3 has any; plain.mp3 has none.
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Setting broken.mp3 as the data source throws, with a message the screens keep as
        // lastErrorMessage.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"),
                new IllegalArgumentException("cannot open"));
        return Host.launch(new Intent(app, screen));
    }

    // Taps a track, and gives the track-info dialog's title and text once its info has come
    private static String tap(Activity screen, int track)
    {
        // The tap starts loading the info; idling runs it until the info dialog is the latest one.
        grid(screen).getChildAt(track).performClick();
        Host.idle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // For example "Track info: Title: Plain\nPath: /music/plain.mp3".
        return shadowOf(info).getTitle() + ": " + shadowOf(info).getMessage();
    }

    @Test
    public void tappingATrackShowsTheTagsOfItsFile() throws Exception
    {
        Activity screen = screenWithTracks(AudioPlayerActivity.class);
        grid(screen).getChildAt(0).performClick();
        // While the info loads, the dialog with id 3 is a showing ProgressDialog; after idling it
        // is gone and the dialog with id 2 shows.
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        Host.idle();
        assertEquals(null, shadowOf(screen).getDialogById(3));
        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
        // The first screen titles the entry with the playlist's name, "Song", not the tag title,
        // and includes the year.
        assertEquals("Track info: Title: Song\nArtist: Artist\nAlbum: Album\nYear: 2020\nPath: /music/song.mp3",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + ": "
                        + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Activity second = screenWithTracks(Audioplayer_1614839081_a013d6b8c8.class);
        // The second screen shows the playlist name and the tag title on separate lines and omits
        // the year.
        assertEquals("Track info: Name: Song\nTitle: Tag title\nArtist: Artist\nAlbum: Album\nPath: /music/song.mp3",
                tap(second, 0));
    }

    @Test
    public void tracksWithoutTagsOrAPathShowLessOrAToast() throws Exception
    {
        AudioPlayerActivity screen = (AudioPlayerActivity) screenWithTracks(AudioPlayerActivity.class);
        assertEquals("Track info: Title: Plain\nPath: /music/plain.mp3", tap(screen, 1));
        assertEquals("Track info: Title: Broken\nPath: /music/broken.mp3", tap(screen, 3));
        // The unreadable file still gets a dialog with the playlist title and path, and its error
        // is kept.
        assertTrue(screen.lastErrorMessage.contains("cannot open"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        grid(screen).getChildAt(2).performClick();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The pathless track gets only a toast; the count of shown dialogs stays the same.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A tap while a track's info is loading is ignored
        grid(screen).getChildAt(0).performClick();
        grid(screen).getChildAt(1).performClick();
        Host.idle();
        // The dialog shows the first track, so the second tap was dropped.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Title: Song"));

        Audioplayer_1614839081_a013d6b8c8 second = (Audioplayer_1614839081_a013d6b8c8) screenWithTracks(Audioplayer_1614839081_a013d6b8c8.class);
        assertEquals("Track info: Name: Plain\nPath: /music/plain.mp3", tap(second, 1));
        assertEquals("Track info: Name: Broken\nPath: /music/broken.mp3", tap(second, 3));
        assertTrue(second.lastErrorMessage.contains("cannot open"));
        // The second screen also records that an info dialog was shown.
        assertTrue(second.trackInfoShown);
    }

    // A grid of 2000 px asking for 4 columns
    private static ColumnGridLayoutManager wideGrid()
    {
        // 4 is the column count asked for.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 4);
        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        recycler.setLayoutManager(manager);
        // Gives the grid a width of 2000 px; idling lays it out so the column count is computed.
        Robolectric.buildActivity(Activity.class).setup().get()
                .setContentView(recycler, new ViewGroup.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        Host.idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1600dp-h1000dp-mdpi")
    public void onATabletTheGridTakesTheColumnCountNearestTheScreensColumnWidth()
    {
        // The screen's 4 columns are 400 px wide; 5 columns of the 2000 px grid come nearest
        ColumnGridLayoutManager manager = wideGrid();
        // At mdpi 1600 dp is 1600 px, so 4 screen columns are 400 px wide; 2000 / 400 = 5 columns.
        assertEquals(5, manager.getSpanCount());

        // Attached again, the grid still starts from the 4 columns asked for
        RecyclerView recycler = manager.recyclerRef.get();
        ViewGroup parent = (ViewGroup) recycler.getParent();
        parent.removeView(recycler);
        // Removing and re-adding the view makes the manager work out its columns again.
        parent.addView(recycler);
        Host.idle();
        // Starting from 5 would give 1600 / 5 = 320 px columns and 2000 / 320 ≈ 6. Getting 5 shows
        // it starts again from the 4 asked for.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void onAPhoneTheGridKeepsTheColumnCountAskedFor()
    {
        // Under the default phone configuration the count asked for is kept as it is.
        assertEquals(4, wideGrid().getSpanCount());
    }

    @Test
    public void aCustomCheckboxPreferenceInAListHasATitleThatWraps()
    {
        PreferenceScreen screen = new PreferenceManager(app).createPreferenceScreen(app);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle("Download tracks over Wi-Fi only");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertNotNull(title);
        // Before binding, the title is still limited to one line.
        assertEquals(1, title.getMaxLines());

        adapter.onBindViewHolder(holder, 0);
        assertEquals("Download tracks over Wi-Fi only", title.getText().toString());
        // Binding lifts the line limit so the long title wraps.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
