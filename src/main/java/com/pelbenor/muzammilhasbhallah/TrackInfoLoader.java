package com.pelbenor.muzammilhasbhallah;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of the file at a path off the main thread and answers on it: onLoaded with the
 * tags, or null when the file has none. On failure onError comes first, with -1 when the file
 * can't be opened and -3 when its tags can't be read, then onLoaded(null).
 */
public class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo>
{
    public interface Listener
    {
        void onLoaded(TrackInfo info);

        void onError(String message, int code);
    }

    private final Listener listener;
    private String errorMessage;
    private int errorCode;

    public TrackInfoLoader(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int code = -1;
        try
        {
            retriever.setDataSource(paths[0]);
            code = -3;
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (info.title == null && info.artist == null && info.album == null && info.year == null)
                return null;
            return info;
        }
        catch (RuntimeException e)
        {
            errorMessage = e.toString();
            errorCode = code;
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (errorCode != 0)
            listener.onError(errorMessage, errorCode);
        listener.onLoaded(info);
    }
}
