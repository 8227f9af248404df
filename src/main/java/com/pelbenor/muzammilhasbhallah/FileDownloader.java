/*
 * Runs HTTP downloads one after another on the IntentService worker and reports each by local
 * broadcasts: DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A cancel goes
 * through onStartCommand on the main thread, which records a time per URI in cancelTimes. The
 * worker checks that map before starting, after each read and after the loop. Data goes to a
 * ".part" file and reaches the target path only by a rename after the read loop ends.
 */
package com.pelbenor.muzammilhasbhallah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH + ".part", one request at a time, and renames it to
 * TO_PATH once complete. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.app.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.app.extra.";
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * The time of the last cancel of each URI. Written on the main thread, where a cancel acts at
     * once, and read on the worker thread between the chunks of a download.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancels act here because the worker handles queued intents in order and would reach this
        // one only after the current download. A cancel without TIMESTAMP uses the current time.
        // FROM_URI must be set, since ConcurrentHashMap rejects a null key.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        // The cancel intent is still queued; onHandleIntent later skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    // A request made before the last cancel of its URI is cancelled
    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        // Example: a cancel at 1000 stops requests stamped 1000 or earlier, while one stamped 1001
        // runs. Entries are never removed, so once true the check stays true.
        return cancelTime != null && request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(String name, Intent request, Intent extras)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras first, then the given ones, so a key present in both takes the second
        // value.
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Cancel intents reach this queue too; they already took effect in onStartCommand.
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        if (isCancelled(request))
        {
            broadcast("CANCELLED", request, null);
            return;
        }

        String path = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File partial = new File(path + ".part");
        // Sent before connecting, so it comes ahead of any ERROR from the connection.
        broadcast("DOWNLOADING", request, null);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any 2xx passes; for example 206 / 100 is 2. A 304 gives 3 and a code of -1 gives 0,
            // and both throw.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before matching: "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);

            // getContentLength is -1 when the length is unknown, so received never equals total
            // and progress goes out only on the 250 ms timer. Starting lastProgressTime at 0 makes
            // the first chunk always report.
            long total = connection.getContentLength(), received = 0, lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            // FileOutputStream truncates any .part file left from an earlier attempt.
            OutputStream out = new FileOutputStream(partial);
            try
            {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; )
                {
                    // Checked before writing, so a chunk read after a cancel is dropped.
                    if (isCancelled(request))
                        break;
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS || received == total)
                    {
                        lastProgressTime = now;
                        broadcast("PROGRESS", request, new Intent()
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            }
            finally
            {
                // Runs whether the loop ended at end of stream, on a cancel or by an exception.
                in.close();
                out.close();
            }

            // Tells a cancel break apart from a complete read, and also catches a cancel that
            // arrived after the last chunk.
            if (isCancelled(request))
            {
                partial.delete();
                broadcast("CANCELLED", request, null);
            }
            else if (partial.renameTo(new File(path)))
                broadcast("DOWNLOADED", request, null);
            else
                throw new IOException("Unable to rename " + partial);
        }
        catch (IOException e)
        {
            // Every IOException, including a bad status, a refused type or a failed rename,
            // removes the partial file. e.toString() carries both the exception class and its
            // message.
            partial.delete();
            broadcast("ERROR", request, new Intent().putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
        }
        finally
        {
            // Disconnects after success, cancel and error alike.
            if (connection != null)
                connection.disconnect();
        }
    }
}
