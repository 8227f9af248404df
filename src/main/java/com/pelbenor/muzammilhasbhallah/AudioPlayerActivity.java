/*
 * Shows the current playlist as a grid of titles; on a tap it loads the track's tags in the
 * background and presents them in a dialog. onCreate asks the playlist manager to load the
 * playlist file. The reply either gives a playlist to show or, when none was loaded, starts
 * expanding the bundled template. Track info passes from TrackInfoLoader through LoaderListener
 * and onTrackInfoLoaded to DetailsListener or NoDetailsRunnable, which fill the info fields,
 * rebuild infoText and swap progress dialog 3 for info dialog 2. All four handlers come from
 * overridable factory methods, so a subclass can replace the whole path.
 */
package com.pelbenor.muzammilhasbhallah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's screen: the tracks of the current playlist as a grid of titles. Tapping a track
 * shows its info. The nested LoaderListener, DetailsListener, NoDetailsRunnable and NoPathRunnable
 * are made by the new...() methods, which a screen extending this one overrides with its own.
 */
public class AudioPlayerActivity extends Activity
{
    /**
     * Name of the private file the playlist is loaded from and, on first run, saved to.
     */
    private static final String PLAYLIST_FILENAME = "playlist";

    /**
     * Written only by the loader listeners' onError.
     */
    String lastErrorMessage;
    // The fields of the track-info dialog (dialog 2), which lists those that are set
    String infoName, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    /**
     * Set to true each time dialog 2 is shown, and never set back to false in this class.
     */
    boolean trackInfoShown;
    /**
     * Message of dialog 2; updateInfoText rebuilds it before each showDialog(2).
     */
    private String infoText = "";
    /**
     * Non-null while a load is running; showTrackInfo uses it as its guard.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * The adapter's data; showPlaylist refills it in place and then calls notifyDataSetChanged.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            TextView cell = new TextView(parent.getContext());
            // setPadding takes raw pixels, so cells look smaller on denser screens.
            cell.setPadding(32, 48, 32, 48);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(cell) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set again on every bind because holders are recycled for other
            // positions; the captured item ties each click to the track bound now.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any other action, LOADED or EXPANDED, shows whatever the manager now holds as the
            // current playlist.
            if (Audioplayer_1614839081_a013d6b8c8_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandTemplate();
            else
                showPlaylist(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.getCurrentPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = new RecyclerView(this);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recycler.setAdapter(adapter);
        setContentView(recycler);

        IntentFilter filter = new IntentFilter(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the load's reply has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate; without it, LocalBroadcastManager would keep a
        // reference to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    // First run: the bundled tracks make the playlist, which is then saved
    private void expandTemplate()
    {
        // The expander's playlist becomes current before the service runs. The four bundled arrays
        // are sent as resource ids, not as contents.
        Audioplayer_1614839081_a013d6b8c8_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
        Intent intent = new Intent(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1614839081_a013d6b8c8_PlaylistManager.class);
        intent.putExtra(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * A null playlist just empties the grid. files and titles are read by the same index, so
     * titles must be at least as long as files.
     */
    private void showPlaylist(Playlist playlist)
    {
        tracks.clear();
        if (playlist != null)
            for (int i = 0; i < playlist.files.length; i++)
                tracks.add(new AudioItem(playlist.titles[i], playlist.files[i]));
        adapter.notifyDataSetChanged();
    }

    // A tap while the info of another track is loading is ignored
    void showTrackInfo(AudioItem item)
    {
        if (trackInfoLoader != null)
            return;
        // A track without a path never starts a loader, so trackInfoLoader stays null and the next
        // tap is handled.
        if (item.path == null || item.path.length() == 0)
        {
            newNoPathRunnable().run();
            return;
        }
        // The progress dialog is shown before the load starts, so it covers the whole wait.
        showDialog(3);
        // trackInfoLoader stays set, and further taps are ignored, until DetailsListener or
        // NoDetailsRunnable clears it.
        trackInfoLoader = new TrackInfoLoader(newLoaderListener(item));
        trackInfoLoader.execute(item.path);
    }

    TrackInfoLoader.Listener newLoaderListener(AudioItem item)
    {
        return new LoaderListener(this, item);
    }

    TrackDetailsListener newDetailsListener(AudioItem item)
    {
        return new DetailsListener(this, item);
    }

    Runnable newNoDetailsRunnable(AudioItem item)
    {
        return new NoDetailsRunnable(this, item);
    }

    Runnable newNoPathRunnable()
    {
        return new NoPathRunnable(this);
    }

    // The loaded info of a track: its tags, or null
    static void onTrackInfoLoaded(AudioPlayerActivity activity, AudioItem item, TrackInfo info)
    {
        // Goes back through the factory methods, so a subclass's handlers run here too.
        if (info != null)
            activity.newDetailsListener(item).onDetails(info);
        else
            activity.newNoDetailsRunnable(item).run();
    }

    // Drops an earlier track-info dialog, so that the next one is made with the new info
    static void removeTrackInfoDialog(AudioPlayerActivity activity)
    {
        activity.removeDialog(2);
    }

    // Puts the info fields that are set into the track-info dialog's text
    static void updateInfoText(AudioPlayerActivity activity)
    {
        // labels is read by the same index as values, so it needs at least seven entries in the
        // order name, title, artist, album, year, comment, path. Example: with only infoTitle and
        // infoPath set, the text is labels[1], ": ", the title, a newline, then labels[6], ": ",
        // the path. Null and empty values are skipped alike.
        String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
        String[] values = {activity.infoName, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoYear, activity.infoComment, activity.infoPath};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            if (values[i] != null && values[i].length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
        activity.infoText = text.toString();
    }

    // Forgets the finished loader
    static void clearTrackInfoLoader(AudioPlayerActivity activity)
    {
        activity.trackInfoLoader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 3 is the progress dialog shown while track info loads.
        if (id == 3)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // The message is fixed when the dialog is built, which is why infoText must be current
        // before showDialog(2).
        if (id == 2)
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        return super.onCreateDialog(id);
    }

    /**
     * Static, with the activity passed in explicitly; onLoaded hands the result to
     * onTrackInfoLoaded.
     */
    static final class LoaderListener implements TrackInfoLoader.Listener
    {
        final AudioPlayerActivity activity;
        final AudioItem item;

        LoaderListener(AudioPlayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo info)
        {
            onTrackInfoLoaded(this.activity, this.item, info);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only error codes -3 and -1 record the message. All other codes are ignored.
            if ((code != -3) && (code != -1))
                return;
            this.activity.lastErrorMessage = message;
        }
    }

    /**
     * Fills the base info fields: infoTitle from the playlist entry and artist, album and year
     * from the tags. infoName is not written here.
     */
    static final class DetailsListener implements TrackDetailsListener
    {
        final AudioPlayerActivity activity;
        final AudioItem item;

        DetailsListener(AudioPlayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDetails(TrackInfo details)
        {
            // Dialog 3 is dismissed before the details are copied in and dialog 2 is shown.
            this.activity.removeDialog(3);
            removeTrackInfoDialog(this.activity);
            this.activity.infoTitle = this.item.title;
            // A null result blanks these fields instead of leaving the previous track's values,
            // and updateInfoText then skips them.
            if (details != null)
            {
                this.activity.infoArtist = details.artist;
                this.activity.infoAlbum = details.album;
                this.activity.infoYear = details.year;
            }
            else
            {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            updateInfoText(this.activity);
            this.activity.trackInfoShown = true;
            // Cleared before the dialog appears, so a tap after it is closed starts a new load.
            clearTrackInfoLoader(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Same result as DetailsListener with null details: only the title and path show.
     */
    static final class NoDetailsRunnable implements Runnable
    {
        final AudioPlayerActivity activity;
        final AudioItem item;

        NoDetailsRunnable(AudioPlayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Fallback when no details are available. Dialog 2 shows only the title and path, with other
            // fields blank.
            this.activity.removeDialog(3);
            removeTrackInfoDialog(this.activity);
            clearTrackInfoLoader(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            updateInfoText(this.activity);
            this.activity.trackInfoShown = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Used when a track has no path. It leaves trackInfoLoader alone, which is null here because
     * showTrackInfo returns before creating one.
     */
    static final class NoPathRunnable implements Runnable
    {
        final AudioPlayerActivity activity;

        NoPathRunnable(AudioPlayerActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            // Dismisses dialog 3 and shows a long toast.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
