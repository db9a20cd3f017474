/*
 * Runs as an IntentService: onStartCommand records CANCEL requests on the main thread, and
 * onHandleIntent then works through the queued download requests one at a time on the worker
 * thread. The two threads share only cancelTimes, keyed by uri and compared against each request's
 * TIMESTAMP both before the connection opens and after every read. All results go out through
 * createBroadcast, which copies the request's extras, so receivers can match each broadcast to its
 * request.
 */
package com.welleBex;

import android.app.IntentService;
import android.app.PendingIntent;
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
 * Downloads FROM_URI into TO_PATH, one request at a time on the worker thread, and reports through
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * carries the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
    /**
     * PROGRESS is sent at most once per this many bytes.
     */
    private static final long PROGRESS_STEP = 65536L;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the worker can
     * always use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The TIMESTAMP of the latest CANCEL for each uri. A download requested at or before it is
     * cancelled, whether it is running or still queued. Written on the main thread, read on the
     * worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here, on the main thread, because the worker thread is busy with the
     * download it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.welleBex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.welleBex.extra.FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel is stamped with the current time, so it stops
                // every request for this uri stamped at or before that time. A later CANCEL
                // replaces the earlier entry.
                this.cancelTimes.put(fromUri, intent.getLongExtra("com.welleBex.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }

        // A CANCEL is still passed on and queued here; onHandleIntent then returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = this.cancelTimes.get(fromUri);
        // For example, a CANCEL at 1000 stops requests stamped 1000 or earlier, but not one
        // stamped 1001. With no CANCEL for the uri, the lookup gives null and nothing is
        // cancelled.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.welleBex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra("com.welleBex.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.welleBex.extra.TO_PATH"));
        // A request without a TIMESTAMP is stamped when it is handled, so only a CANCEL stamped at
        // or after that moment stops it.
        long timestamp = intent.getLongExtra("com.welleBex.extra.TIMESTAMP", System.currentTimeMillis());
        // Checked before connecting, so a request cancelled while still queued sends CANCELLED
        // without any network access or file write.
        if (this.isCancelled(fromUri, timestamp)) {
            this.broadcastManager.sendBroadcast(this.createBroadcast(intent, "com.welleBex.FileDownloader.broadcast.CANCELLED"));
            return;
        }

        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) (new URL(fromUri)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.welleBex.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Only 2xx passes; a 301 or a 404 gives ERROR. No file has been opened yet, so there
            // is nothing to delete.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                this.broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }

            // The media type is the part before any parameters, e.g. "text/html" of
            // "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.welleBex.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && badMimeTypes != null) {
                // Lowercased before the lookup, so "Text/HTML; charset=utf-8" gives "text/html".
                // Entries in the list only match if they are lowercase.
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (badMimeTypes.contains(mediaType)) {
                    this.broadcastError(intent, "Unacceptable content type " + mediaType + ": " + fromUri);
                    return;
                }
            }

            // An unknown length is sent as 0.
            long total = Math.max(connection.getContentLength(), 0);
            this.broadcastManager.sendBroadcast(this.createBroadcast(intent, "com.welleBex.FileDownloader.broadcast.DOWNLOADING"));
            InputStream in = connection.getInputStream();
            boolean cancelled = false;
            try {
                // The file is created, or truncated, only after the checks above pass and
                // DOWNLOADING has been sent.
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long bytes = 0L;
                long reported = 0L;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so the bytes of that read are
                    // dropped and a cancel takes effect within one read.
                    if (this.isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    bytes += count;
                    // With full 8192-byte reads, the 8th read reaches 65536 bytes and sends
                    // PROGRESS; the next one comes at 131072. Shorter reads report the first total
                    // at or past each step.
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        Intent progress = this.createBroadcast(intent, "com.welleBex.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.welleBex.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.welleBex.extra.TOTAL_BYTES", total);
                        this.broadcastManager.sendBroadcast(progress);
                    }
                }

                // Closed inside the try, so a failed flush on close reaches the IOException
                // handler, which deletes the partial file.
                out.close();
            } finally {
                in.close();
            }

            if (cancelled) {
                // Removes the partial file before CANCELLED is sent.
                file.delete();
                this.broadcastManager.sendBroadcast(this.createBroadcast(intent, "com.welleBex.FileDownloader.broadcast.CANCELLED"));
            } else {
                this.broadcastManager.sendBroadcast(this.createBroadcast(intent, "com.welleBex.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            // Only a file this request started writing is removed.
            if (out != null) {
                try {
                    // A close error is ignored because the file is deleted next anyway.
                    out.close();
                } catch (IOException closeError) {
                }

                file.delete();
            }

            // e.toString() gives the exception class and its message.
            this.broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns after a bad status code or
                // content type.
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast carrying the extras the receivers read back from the request.
     */
    private Intent createBroadcast(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.FROM_URI", request.getStringExtra("com.welleBex.extra.FROM_URI"));
        intent.putExtra("com.welleBex.extra.TO_PATH", request.getStringExtra("com.welleBex.extra.TO_PATH"));
        intent.putExtra("com.welleBex.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.welleBex.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.welleBex.extra.AUTOPLAY", request.getBooleanExtra("com.welleBex.extra.AUTOPLAY", false));
        // Copied only when present, so receivers get null for requests that had no
        // AUTOPLAY_INTENT.
        PendingIntent autoplayIntent = request.getParcelableExtra("com.welleBex.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.welleBex.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        return intent;
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = this.createBroadcast(request, "com.welleBex.FileDownloader.broadcast.ERROR");
        // Receivers of ERROR read the reason from ERROR_MESSAGE, alongside the request extras.
        intent.putExtra("com.welleBex.extra.ERROR_MESSAGE", message);
        this.broadcastManager.sendBroadcast(intent);
    }
}
