/*
 * Downloads run one at a time on the service's worker thread. Each one is checked against the
 * cancel table and skipped when the target exists and OVERWRITE is off. Otherwise it is streamed
 * over HTTP into a part file and renamed into place. Cancels are recorded on the main thread in
 * cancelTimes, a concurrent map that the worker reads between buffers, so a cancel can stop a
 * transfer partway. Every outcome, from DOWNLOADING through PROGRESS to DOWNLOADED, CANCELLED or
 * ERROR, leaves as a local broadcast.
 */
package com.galvotor.djbadliar;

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
 * IntentService that downloads one file at a time for AudioCacheService: an intent without an
 * action downloads FROM_URI to TO_PATH. CANCEL is handled on the main thread in onStartCommand, so
 * it reaches a download that is running or still queued. Every broadcast carries all extras of
 * its request, so the service gets back its cache file name, the target path and the autoplay
 * request.
 */
public class FileDownloader extends IntentService {
    /**
     * Package-visible, so the cache service can build cancel intents with the same action string.
     */
    static final String CANCEL_ACTION = "com.galvotor.djbadliar.FileDownloader.action.CANCEL";
    /**
     * Prefix of every outcome action: the receiver registers for BROADCAST plus "DOWNLOADING",
     * "PROGRESS", "DOWNLOADED", "CANCELLED" or "ERROR".
     */
    private static final String BROADCAST = "com.galvotor.djbadliar.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key, for example EXTRA + "FROM_URI" and EXTRA + "TIMESTAMP". Senders
     * and receivers must use the same prefix.
     */
    private static final String EXTRA = "com.galvotor.djbadliar.extra.";

    /**
     * Cancel time by URL: a request made at or before it is cancelled, a later one for the same
     * URL is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name given to IntentService labels its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel still goes through super, so the service stops once its queue is empty;
        // onHandleIntent ignores it.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            String fromUrl = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUrl != null) {
                // A cancel without a TIMESTAMP uses the current time, so it cancels every request
                // already made for that URL. For example, a cancel at 1000 stops a request stamped
                // 900, while a request stamped 1200 still runs.
                cancelTimes.put(fromUrl, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents also arrive here, because onStartCommand passed them to super, which
        // queues every intent.
        if ((request == null) || (request.getAction() != null)) {
            return;                                              //only a download has no action
        }
        String fromUrl = request.getStringExtra(EXTRA + "FROM_URI");
        File toFile = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // This check comes before connecting, so a request cancelled while still queued never
        // reaches the network and still gets a CANCELLED broadcast.
        if (isCancelled(request)) {
            broadcastManager.sendBroadcast(result(request, "CANCELLED"));
            return;
        }
        // Without OVERWRITE, an existing target is reported as DOWNLOADED with no network access
        // at all.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && toFile.exists()) {
            broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));   //kept as it is
            return;
        }
        // The download goes to a part file that is renamed when complete, so TO_PATH never holds
        // half a file (AudioCacheMap.getTempPath names it the same way).
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A missing or malformed URL throws MalformedURLException here, an IOException, so it
            // ends in the catch below as an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUrl).openConnection();
            // A stalled server would otherwise hold the queue, and a cancel, forever.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 is an error, including other 2xx codes such as 206.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.download_error_http, code));
                return;
            }
            // An HTML page (a login or error page, say) is refused, so it is never stored as audio.
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (refused != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(request, getString(R.string.download_error_content_type, type));
                return;
            }
            // getContentLength() is -1 when the server sends no length or the length does not fit
            // an int.
            long total = connection.getContentLength();
            // Sent once per transfer, after the status and type checks pass and before the body is
            // read.
            broadcastManager.sendBroadcast(result(request, "DOWNLOADING"));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastProgress = 0;
                int n;
                // The loop runs until read() returns -1. A zero-length read writes nothing and
                // simply loops again.
                while ((n = in.read(buffer)) >= 0) {
                    // Checked once per buffer, so a cancel takes effect within one read, and a
                    // stalled read is bounded by the 30-second read timeout.
                    if (isCancelled(request)) {
                        // The stream is closed before the delete so the part file is released. The
                        // finally block still runs on this return and closes both streams.
                        out.close();
                        partFile.delete();
                        broadcastManager.sendBroadcast(result(request, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two progress broadcasts a second; each one redraws the notification.
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first buffer always broadcasts. After that,
                    // reads at 100, 400 and 650 ms past a broadcast at 0 send only at 650.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = result(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        if (total >= 0) {                    //unknown length: left out, read as 0
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        }
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The rename happens only after both streams are closed, so the part file is complete
            // when it takes the target's name.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
            broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Any I/O failure, including a broken connection, removes the partial file before the
            // ERROR broadcast, so a retry starts clean.
            partFile.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every return path, including the early error and cancel returns inside
                // the try.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without a TIMESTAMP reads as 0, so it is cancelled by any cancel ever recorded
        // for its URL.
        return (cancelTime != null) && (request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime);
    }

    private void broadcastError(Intent request, String message) {
        Intent error = result(request, "ERROR");
        // The message is either a localized text or the exception's toString().
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(error);
    }

    /** A broadcast for the request's outcome, carrying all of the request's extras. */
    private static Intent result(Intent request, String outcome) {
        Intent broadcast = new Intent(BROADCAST + outcome);
        // Adds CATEGORY_DEFAULT, so receivers registered with that category also match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, which is how FROM_URI, TO_PATH and the caller's own
        // extras come back to the receiver.
        broadcast.putExtras(request);
        return broadcast;
    }
}
