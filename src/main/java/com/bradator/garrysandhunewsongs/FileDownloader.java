/*
 * A started Service that runs downloads one after another. onStartCommand adds requests to a
 * queue, or handles a CANCEL, and starts a single worker thread; that thread's runQueue takes
 * requests in order, calls download for each, and stops the service once the queue is empty. The
 * queue, the current request, the worker and the last start id are shared between the main thread
 * and the worker, and are touched only inside synchronized(this). The volatile cancelled flag lets
 * the read loop see a cancel without taking the lock. Results go out as local broadcasts whose
 * action is BROADCAST followed by the event name.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time on a worker thread, the others
 * queued. Sends the ACCEPT_HEADER as Accept and refuses a response whose MIME type is in
 * UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each with all the request's extras. The action
 * CANCEL (FROM_URI) stops the running download of that URI or drops a queued one; a cancelled or
 * failed download leaves no file.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every broadcast action; newBroadcast appends the event name, such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.bradator.garrysandhunewsongs.FileDownloader.broadcast.";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast link sends about four per second rather
     * than one per 8 KB buffer.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Pending requests in arrival order; guarded by this.
     */
    private final LinkedList<Intent> queue = new LinkedList<Intent>();
    /**
     * The request the worker is downloading, or null between requests; a CANCEL compares against
     * it to stop a running download.
     */
    private Intent current;
    /**
     * Set on the main thread by a CANCEL and polled by the worker between reads; it is reset to
     * false as each request starts.
     */
    private volatile boolean cancelled;
    /**
     * Non-null while a worker runs; it is cleared under the lock when the queue empties, so the
     * next request starts a new thread.
     */
    private Thread worker;
    /**
     * The latest start id, so stopSelf(lastStartId) does nothing if a newer start command has
     * arrived since.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCELLED broadcasts for dropped requests are gathered here and sent only after the lock
        // is released.
        final ArrayList<Intent> dropped = new ArrayList<Intent>();
        synchronized (this) {
            lastStartId = startId;
            if (intent != null
                && "com.bradator.garrysandhunewsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                final String fromUri = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI");
                if (current != null && isFrom(current, fromUri)) {
                    // This only sets the flag; the worker sees it at its next read, then deletes
                    // the partial file and sends CANCELLED itself.
                    cancelled = true;
                }
                for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
                    final Intent queued = it.next();
                    if (isFrom(queued, fromUri)) {
                        it.remove();
                        dropped.add(queued);
                    }
                }
            } else if (intent != null) {
                queue.add(intent);
                // While a worker runs, a new request only joins the queue, and that worker runs it
                // before it exits.
                if (worker == null) {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runQueue();
                        }
                    }, "FileDownloader");
                    worker.start();
                }
            }
            // Covers a CANCEL or a null intent with no worker running, which would otherwise leave
            // the service started with nothing to do.
            if (worker == null) {
                stopSelf(startId);
            }
        }
        for (Intent request : dropped) {
            broadcast(request, "CANCELLED");
        }
        // A killed service is not recreated, so the in-memory queue is lost with it.
        return START_NOT_STICKY;
    }

    private static boolean isFrom(Intent request, String fromUri) {
        // A CANCEL without FROM_URI matches nothing.
        return fromUri != null
            && fromUri.equals(request.getStringExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI"));
    }

    private void runQueue() {
        while (true) {
            final Intent request;
            synchronized (this) {
                // Checking for an empty queue and clearing worker in one locked step means a new
                // request is either queued before this check and run, or finds worker null and
                // starts a fresh thread; none is left waiting.
                if (queue.isEmpty()) {
                    current = null;
                    worker = null;
                    stopSelf(lastStartId);
                    return;
                }
                request = queue.removeFirst();
                current = request;
                // A cancel meant for the previous download must not abort this one.
                cancelled = false;
            }
            download(request);
        }
    }

    private void download(Intent request) {
        final String fromUri = request.getStringExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI");
        final String toPath = request.getStringExtra("com.bradator.garrysandhunewsongs.extra.TO_PATH");
        final String accept = request.getStringExtra("com.bradator.garrysandhunewsongs.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptable =
            request.getStringArrayListExtra("com.bradator.garrysandhunewsongs.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing source or an empty target fails at once, with no DOWNLOADING broadcast first.
        if (fromUri == null || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }

        broadcast(request, "DOWNLOADING");
        final File file = new File(toPath);
        HttpURLConnection connection = null;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s per read; a timeout arrives as an IOException and becomes
            // an ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            String mimeType = connection.getContentType();
            // Keeps only the lower-cased media type, so "Text/HTML; charset=UTF-8" becomes
            // "text/html"; entries in UNACCEPTABLE_MIME_TYPES match only when written in lower
            // case.
            mimeType = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            // Any status of 400 or more is an error; every lower code goes on to be written to the
            // file.
            if (code >= 400) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable MIME type " + mimeType;
            } else {
                // 0 when the length is unknown
                final long total = Math.max(0, connection.getContentLength());
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    long progress = 0;
                    long lastReport = 0;
                    // The flag is checked before each read, so a cancel takes effect within one
                    // buffer of 8 KB or one blocking read.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        progress += n;
                        final long now = System.currentTimeMillis();
                        // Since lastReport starts at 0, the first chunk always reports; after
                        // that, at most one PROGRESS is sent per 250 ms.
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            broadcastProgress(request, progress, total);
                        }
                    }
                    // A last report, so listeners see the full byte count even when the final
                    // chunk fell inside the interval.
                    if (!cancelled) {
                        broadcastProgress(request, progress, total);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Runtime failures land here too: a URI whose connection is not HTTP fails the cast,
            // and the exception text becomes the error message.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // On error or cancel, whatever file is at toPath is removed, even one that was there
        // before this request.
        if (error != null || cancelled) {
            file.delete();
        }
        // An error outranks a cancel that arrived during the same download.
        if (error != null) {
            broadcastError(request, error);
        } else if (cancelled) {
            broadcast(request, "CANCELLED");
        } else {
            broadcast(request, "DOWNLOADED");
        }
    }

    /**
     * total is 0 when the server sent no length, so no percentage can be derived from it.
     */
    private void broadcastProgress(Intent request, long progress, long total) {
        final Intent intent = newBroadcast(request, "PROGRESS");
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        final Intent intent = newBroadcast(request, "ERROR");
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, name));
    }

    private static Intent newBroadcast(Intent request, String name) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a listener can tell which download a broadcast
        // belongs to by FROM_URI or any extra the request carried.
        intent.putExtras(request);
        return intent;
    }
}
