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

import java.util.ArrayList;
import java.util.List;

/**
 * The player's screen: the tracks of the current playlist as a grid of titles. Tapping a track
 * shows its info. Its pieces $16 to $19 are made by the new...() methods, which a screen extending
 * this one overrides with its own.
 */
public class AudioPlayerActivity extends Activity
{
    private static final String PLAYLIST_FILENAME = "playlist";

    String lastErrorMessage;
    // The fields of the track-info dialog (dialog 2), which lists those that are set
    String infoName, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean trackInfoShown;
    private String infoText = "";
    private TrackInfoLoader trackInfoLoader;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            TextView cell = new TextView(parent.getContext());
            cell.setPadding(32, 48, 32, 48);
            return new RecyclerView.ViewHolder(cell) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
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
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1614839081_a013d6b8c8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    // First run: the bundled tracks make the playlist, which is then saved
    private void expandTemplate()
    {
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
        if (item.path == null || item.path.length() == 0)
        {
            newNoPathRunnable().run();
            return;
        }
        showDialog(3);
        trackInfoLoader = new TrackInfoLoader(newLoaderListener(item));
        trackInfoLoader.execute(item.path);
    }

    TrackInfoLoader.Listener newLoaderListener(AudioItem item)
    {
        return new AudioPlayerActivity$16(this, item);
    }

    TrackDetailsListener newDetailsListener(AudioItem item)
    {
        return new AudioPlayerActivity$17(this, item);
    }

    Runnable newNoDetailsRunnable(AudioItem item)
    {
        return new AudioPlayerActivity$18(this, item);
    }

    Runnable newNoPathRunnable()
    {
        return new AudioPlayerActivity$19(this);
    }

    // The loaded info of a track: its tags, or null
    static void access$3300(AudioPlayerActivity activity, AudioItem item, TrackInfo info)
    {
        if (info != null)
            activity.newDetailsListener(item).onDetails(info);
        else
            activity.newNoDetailsRunnable(item).run();
    }

    // Drops an earlier track-info dialog, so that the next one is made with the new info
    static void access$5300(AudioPlayerActivity activity)
    {
        activity.removeDialog(2);
    }

    // Puts the info fields that are set into the track-info dialog's text
    static void access$5100(AudioPlayerActivity activity)
    {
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
    static void access$5500(AudioPlayerActivity activity)
    {
        activity.trackInfoLoader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 3)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2)
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        return super.onCreateDialog(id);
    }
}
