/*
 * Holds a playlist as public fields plus four parallel per-track arrays, along with two Task
 * subclasses that produce one. PlaylistFile stores a Playlist as a JSON object in an app-private
 * file and reads it back, recording the file's last-modified time as it reads. PlaylistExpander
 * collects details, appends batches of tracks, then builds a Playlist from them. Both report
 * progress through the shared Task state: it goes to RUNNING when work starts, then to DONE or
 * FAILED through finish, which leaves a CANCELLED state in place. The playlist must come from the
 * constructor or a successful open before read or write use it.
 */
package com.pelbenor.muzammilhasbhallah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** A playlist: its details and the parallel arrays of its tracks. */
public class Playlist
{
    /**
     * Index i of files, titles, descriptions and trackTypes describes the same track.
     */
    public String id, title, author, description, coverArt, category;
    /**
     * Each array starts empty rather than null, so a new Playlist can be written, and appended to,
     * without a null array.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /** The state of a load, save or expansion, which the playlist managers may cancel. */
    abstract static class Task
    {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a state set from one thread, such as a cancel, is seen by a task running on
         * another.
         */
        public volatile State state = State.PENDING;

        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
        public boolean isCancelled() { return state == State.CANCELLED; }
        public boolean isFailed() { return state == State.FAILED; }

        // A cancel that came in meanwhile stands
        void finish(State state)
        {
            if (this.state != State.CANCELLED)
                this.state = state;
        }
    }

    /** Reads a playlist from, or writes one to, the app's private file of a given name, as JSON. */
    public static class PlaylistFile extends Task
    {
        // Last-modified time of the opened file
        public long timestamp;
        /**
         * Set by the one-argument constructor or by a successful open; null on a no-argument
         * instance until then.
         */
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file; a file it can't parse leaves it FAILED. */
        public void open(Context context, String name) throws IOException
        {
            state = State.RUNNING;
            try
            {
                // For a missing file, lastModified and length both give 0. openFileInput below
                // then throws FileNotFoundException, an IOException, so the state ends FAILED and
                // the exception is rethrown.
                File file = context.getFileStreamPath(name);
                timestamp = file.lastModified();
                // The buffer is sized from the length read before opening. readFully fills exactly
                // that many bytes or throws EOFException.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(context.openFileInput(name));
                // close runs in finally, so the stream is released even when readFully throws.
                try { in.readFully(data); } finally { in.close(); }

                // Decoded as UTF-8, the same encoding write uses.
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                Playlist playlist = new Playlist();
                // text turns a missing or JSON-null key into null, so a field that write left out
                // because it was null reads back as null.
                playlist.id = text(json, "id");
                playlist.title = text(json, "title");
                playlist.author = text(json, "author");
                playlist.description = text(json, "description");
                playlist.coverArt = text(json, "coverArt");
                playlist.category = text(json, "category");
                // The four arrays are required: a missing one throws JSONException and the open
                // fails.
                playlist.files = strings(json.getJSONArray("files"));
                playlist.titles = strings(json.getJSONArray("titles"));
                playlist.descriptions = strings(json.getJSONArray("descriptions"));
                playlist.trackTypes = strings(json.getJSONArray("trackTypes"));
                // Assigned only after every field has parsed, so a failed parse leaves the
                // previously held playlist in place.
                this.playlist = playlist;
                finish(State.DONE);
            }
            catch (JSONException e)
            {
                // Unlike an I/O error, a parse error is not rethrown: open returns normally and
                // only the FAILED state tells the caller.
                finish(State.FAILED);
            }
            catch (IOException e)
            {
                finish(State.FAILED);
                throw e;
            }
        }

        private static String text(JSONObject json, String name) throws JSONException
        {
            return json.isNull(name) ? null : json.getString(name);
        }

        /**
         * Copies the JSON array element by element into a String array of the same length.
         */
        private static String[] strings(JSONArray array) throws JSONException
        {
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = array.getString(i);
            return values;
        }

        /**
         * Ignores context and returns the held playlist, which is null if open never succeeded on
         * a no-argument instance.
         */
        public Playlist read(Context context)
        {
            return playlist;
        }

        public void write(Context context, String name) throws IOException
        {
            state = State.RUNNING;
            try
            {
                // put with a null value removes the key, so null fields are left out of the file.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("coverArt", playlist.coverArt)
                        .put("category", playlist.category)
                        .put("files", new JSONArray(Arrays.asList(playlist.files)))
                        .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));

                // MODE_PRIVATE replaces any existing file of this name rather than appending to
                // it.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try { out.write(json.toString().getBytes("UTF-8")); } finally { out.close(); }
                finish(State.DONE);
            }
            catch (JSONException e)
            {
                finish(State.FAILED);
                // JSON errors are wrapped, so callers only have to handle IOException.
                throw new IOException(e);
            }
            catch (IOException e)
            {
                finish(State.FAILED);
                throw e;
            }
        }
    }

    /** Builds a playlist from the given details and tracks, adding tracks to those it holds. */
    public static class PlaylistExpander extends Task
    {
        /**
         * id and title are fixed at construction; the other details may be set directly any time
         * before build.
         */
        public final String id, title;
        public String author, description, coverArt, category;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Each array is appended on its own, so they stay parallel only if the four given arrays
         * are non-null and of equal length. Returns this so calls can be chained.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = State.RUNNING;
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * The built playlist shares these arrays rather than copies. A later addTracks makes new
         * arrays, so it does not change a playlist already built.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.coverArt = coverArt;
            playlist.category = category;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            finish(State.DONE);
            return playlist;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        /**
         * Example: a first array of length 2 and a second of length 3 give copyOf a length-5 array
         * with nulls at indexes 2 to 4, which arraycopy then fills from the second array.
         */
        private static String[] append(String[] first, String[] second)
        {
            String[] all = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }
    }
}
