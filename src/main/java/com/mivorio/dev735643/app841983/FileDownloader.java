/*
 * Downloads one file per queued intent on IntentService's worker thread and reports each step as a
 * local broadcast. onStartCommand runs on the main thread and records cancel requests in the
 * cancels map as they arrive, while onHandleIntent reads that map between chunks, so a cancel can
 * stop a download already in progress. Each download streams into a .part file that is renamed to
 * the target only when complete. Any IOException deletes the part file and broadcasts ERROR.
 */
package com.mivorio.dev735643.app841983;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras. CANCEL stops
 * the requests for FROM_URI made before its TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
    private static final String CANCEL = "com.mivorio.dev735643.app841983.FileDownloader.action.CANCEL"; //NON-NLS
    // Cancel times by URI
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("FileDownloader"); //NON-NLS
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted at once, so a running download sees it; the request itself still queues, so that
        // the service stops after the last one.
        if ( intent != null && CANCEL.equals(intent.getAction()) )
            cancels.put(intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FROM_URI"),
                    intent.getLongExtra("com.mivorio.dev735643.app841983.extra.TIMESTAMP", Long.MAX_VALUE));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancels.get(uri);
        // A cancel stops requests whose TIMESTAMP is not later than its own: a cancel stamped 1000
        // stops requests stamped 900 and 1000 but not 1100. A cancel without TIMESTAMP is stored
        // as Long.MAX_VALUE and stops every request for that URI, and a request without TIMESTAMP
        // reads as 0, so any cancel for its URI stops it.
        return cancelled != null && cancelled >= timestamp;
    }

    private void send(Intent broadcast, Intent request) {
        // Every category on an intent must appear in a receiver's IntentFilter, so receivers have
        // to list CATEGORY_DEFAULT in their filters.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match each broadcast to its request by
        // FROM_URI, TO_PATH or any extra it sent.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents were already recorded in onStartCommand and only pass through the queue
        // here.
        if ( request == null || CANCEL.equals(request.getAction()) )
            return;
        final String uri = request.getStringExtra("com.mivorio.dev735643.app841983.extra.FROM_URI");
        final long timestamp = request.getLongExtra("com.mivorio.dev735643.app841983.extra.TIMESTAMP", 0);
        final File target = new File(request.getStringExtra("com.mivorio.dev735643.app841983.extra.TO_PATH"));
        // Written under another name first, so an unfinished file is never taken for a cached one
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A request cancelled while it waited in the queue skips the download, sends no
            // DOWNLOADING, and falls through to the CANCELLED branch below.
            if ( ! isCancelled(uri, timestamp) ) {
                send(new Intent("com.mivorio.dev735643.app841983.FileDownloader.broadcast.DOWNLOADING"), request);
                // An existing target is refused unless OVERWRITE is set; the error path deletes
                // only the .part file, so the existing target stays untouched.
                if ( target.exists() && ! request.getBooleanExtra("com.mivorio.dev735643.app841983.extra.OVERWRITE", false) )
                    throw new IOException("File exists: " + target); //NON-NLS
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra("com.mivorio.dev735643.app841983.extra.ACCEPT_HEADER")); //NON-NLS
                int code = connection.getResponseCode();
                // Integer division keeps only the class of the status: any 2xx passes, while 304
                // gives 3, 404 gives 4 and the -1 of an invalid reply gives 0, and all of these
                // become ERROR.
                if ( code / 100 != 2 )
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage()); //NON-NLS
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra("com.mivorio.dev735643.app841983.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, trimmed and lower-cased:
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the refused list must hold
                // lower-case entries.
                if ( type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)) )
                    throw new IOException("Unacceptable content type: " + type); //NON-NLS
                // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be
                // -1. Because reported starts at 0, the first chunk always triggers a PROGRESS
                // broadcast.
                long total = connection.getContentLength(), done = 0, reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    // The cancel check comes before every read, so a cancel takes effect after at
                    // most one more 16384-byte chunk. The loop also ends when a read returns 0 or
                    // -1.
                    for (int n; ! isCancelled(uri, timestamp) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Throttles PROGRESS to at most one every 500 ms of wall time; bytes read
                        // after the last report are not announced before DOWNLOADED.
                        if ( System.currentTimeMillis() - reported >= 500 ) {
                            reported = System.currentTimeMillis();
                            send(new Intent("com.mivorio.dev735643.app841983.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.mivorio.dev735643.app841983.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.mivorio.dev735643.app841983.extra.TOTAL_BYTES", total), request);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
            // The cancel check is repeated after the loop because a cancel that stopped the loop
            // leaves a partial .part file, which is deleted here and never renamed. Requests
            // cancelled before they started also end up here.
            if ( isCancelled(uri, timestamp) ) {
                part.delete();
                send(new Intent("com.mivorio.dev735643.app841983.FileDownloader.broadcast.CANCELLED"), request);
            } else if ( part.renameTo(target) )
                send(new Intent("com.mivorio.dev735643.app841983.FileDownloader.broadcast.DOWNLOADED"), request);
            else
                throw new IOException("Unable to write " + target); //NON-NLS
        } catch (IOException e) {
            // Every IOException, from the checks, the connection or the streams, removes the
            // partial file before ERROR is sent; ERROR_MESSAGE can be null when the exception
            // carries no message.
            part.delete();
            send(new Intent("com.mivorio.dev735643.app841983.FileDownloader.broadcast.ERROR")
                    .putExtra("com.mivorio.dev735643.app841983.extra.ERROR_MESSAGE", e.getMessage()), request);
        } finally {
            // Runs on every path; connection is still null when the request was cancelled or
            // refused before it connected.
            if ( connection != null )
                connection.disconnect();
        }
    }
}
