/*
 * Downloads files over HTTP for started-service intents and reports each stage through local
 * broadcasts. onStartCommand runs on the main thread and either records a cancel or queues a
 * download on the single shared worker. download checks for a cancel and for OVERWRITE, then fetch
 * streams the body into a .part file. While it runs, fetch publishes runningUri and
 * runningConnection so a cancel can close the connection. The static cancelTimes map is read by
 * both threads, while pendingJobs is touched only on the main thread and decides when stopSelf
 * runs.
 */
package com.draderen.rihannadailyoffical;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Started service that downloads FROM_URI over HTTP into TO_PATH, one request at a time on a
 * background thread. Each request reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR as local broadcasts carrying FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT as received. CANCEL is handled on the main thread in onStartCommand, so it
 * reaches the running download as well as queued ones.
 */
public class FileDownloader extends Service {
    /**
     * One worker for every instance, so requests run one at a time; its thread ends when idle.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Latest CANCEL time by FROM_URI. A request whose TIMESTAMP is not later is cancelled, so an
     * old CANCEL never stops a newer download of the same URI.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Written by fetch on the worker and read by onStartCommand on the main thread, hence
     * volatile; download clears both once fetch returns. A cancel that reads them between fetch's
     * two writes finds no connection, and then only the isCancelled checks in fetch stop the
     * request.
     */
    private static volatile String runningUri;
    private static volatile HttpURLConnection runningConnection;

    static {
        // Lets the single core thread exit after one idle second, so no worker thread stays alive
        // while nothing is queued.
        executor.allowCoreThreadTimeOut(true);
    }

    private LocalBroadcastManager localBroadcaster;
    private Handler handler;
    /**
     * Requests queued by this instance and not yet finished; changed only on the main thread, here
     * and in posted runnables, so it needs no lock.
     */
    private int pendingJobs;
    /**
     * The newest startId, so the stop after the last job passes the latest id; stopSelf(int) stops
     * nothing if a newer start has been delivered since.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // Carries the end-of-job bookkeeping back to the main thread, where pendingJobs is kept.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * A CANCEL marks its URI cancelled and closes the connection of a running download of it; the
     * worker reports CANCELLED at its next read or when the connection fails. Any other intent is
     * a download request. The service stops once no request is left.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Recorded before any branch, so the deferred stop in a finished job uses the newest id
        // even for starts that were only cancels.
        lastStartId = startId;
        if (intent != null && "com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            if (fromUri != null) {
                // Without TIMESTAMP the cancel time is now. For example, a cancel at 1000 stops a
                // request timed 900, but an untimed request dequeued at 1500 defaults to 1500 and
                // still runs.
                cancelTimes.put(fromUri, intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis()));
                // Closed on its own thread: a connection may hold its stream's lock while the
                // worker waits for data.
                HttpURLConnection connection = runningConnection;
                // Only a running download of that same URI is interrupted; a cancel for a queued
                // URI waits in cancelTimes until download checks it.
                if (fromUri.equals(runningUri) && connection != null) {
                    new Thread(connection::disconnect, "FileDownloader.cancel").start();
                }
            }
        } else if (intent != null) {
            // Counted before queueing, so the check at the end of this method does not stop the
            // service while this job waits.
            pendingJobs++;
            executor.execute(() -> {
                download(intent);
                // Decremented on the main thread after download returns, so the worker never
                // touches pendingJobs.
                handler.post(() -> {
                    pendingJobs--;
                    if (pendingJobs == 0) {
                        // lastStartId is read when this runnable runs, so it is the newest start
                        // delivered by then.
                        stopSelf(lastStartId);
                    }
                });
            });
        }
        // A cancel or null intent with nothing queued ends the service here; while jobs are
        // pending, stopping is left to the last job.
        if (pendingJobs == 0) {
            stopSelf(startId);
        }
        // If the process is killed, the system does not recreate the service to finish the
        // requests that were queued.
        return START_NOT_STICKY;
    }

    /**
     * Downloads into TO_PATH + ".part" and renames it when complete, so a failed or cancelled
     * request leaves no file and an existing TO_PATH is replaced only by a whole file.
     */
    private void download(final Intent request) {
        String fromUri = request.getStringExtra("com.example.audioapp.extra.FROM_URI");
        String toPath = request.getStringExtra("com.example.audioapp.extra.TO_PATH");
        // The default is the moment the worker dequeues the request, so an untimed request is
        // cancelled only by a cancel timed at or after that moment.
        long timestamp = request.getLongExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
        // Reported as ERROR, and the broadcast then carries null for the missing extra.
        if (fromUri == null || toPath == null) {
            broadcastError(request, "Missing FROM_URI or TO_PATH");
            return;
        }
        // Catches a cancel that arrived while the request waited in the queue, before any network
        // or file work starts.
        if (isCancelled(fromUri, timestamp)) {
            send(newBroadcast("com.example.audioapp.FileDownloader.broadcast.CANCELLED", request));
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE an existing file is kept and counts as the download.
        if (file.exists() && !request.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false)) {
            send(newBroadcast("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED", request));
            return;
        }
        send(newBroadcast("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING", request));

        File part = new File(toPath + ".part");
        String errorMessage = fetch(request, fromUri, timestamp, part);
        // Cleared before the outcome is judged, so a later CANCEL for this URI finds no connection
        // to close.
        runningUri = null;
        runningConnection = null;
        // Checked before errorMessage because a cancel makes fetch return either null or the
        // message of the exception the disconnect caused. Both must end as CANCELLED, not as
        // DOWNLOADED or ERROR.
        if (isCancelled(fromUri, timestamp)) {
            part.delete();
            send(newBroadcast("com.example.audioapp.FileDownloader.broadcast.CANCELLED", request));
        } else if (errorMessage != null) {
            part.delete();
            broadcastError(request, errorMessage);
        } else {
            // The old file is removed first because renameTo onto an existing file depends on the
            // platform; if the rename still fails, the old file is already gone.
            file.delete();
            if (part.renameTo(file)) {
                send(newBroadcast("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED", request));
            } else {
                part.delete();
                broadcastError(request, "Unable to write " + toPath);
            }
        }
    }

    /**
     * Returns null when the whole body is in part, else the error message. A cancel makes the
     * connection fail, and the caller tells that apart by isCancelled.
     */
    private String fetch(final Intent request, final String fromUri, final long timestamp, final File part) {
        HttpURLConnection connection = null;
        try {
            // openConnection only prepares the request and nothing is sent until getResponseCode,
            // so publishing the connection here lets a cancel close it before or during connect.
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            runningUri = fromUri;
            runningConnection = connection;
            // A cancel that came before runningConnection was set found nothing to close; this
            // check stops the request before it connects.
            if (isCancelled(fromUri, timestamp)) {
                return null;
            }
            // 15 s to connect and 30 s between reads; a stalled server ends in the catch, and its
            // timeout message becomes the ERROR text.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String acceptHeader = request.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any non-2xx status fails, for example "HTTP 404 Not Found", and no body is written.
            if (code < 200 || code >= 300) {
                return "HTTP " + code + " " + connection.getResponseMessage();
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the response side is normalized, so list entries must be lowercase and carry no
            // parameters to match.
            if (contentType != null && unacceptableMimeTypes != null
                && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                return "Unacceptable content type " + contentType + " from " + fromUri;
            }
            // getContentLength gives -1 when the length is unknown, for example with a chunked
            // body, so TOTAL_BYTES is 0 then.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            // Starts at 0, so the first read always sends a PROGRESS report.
            long reportTime = 0;
            // FileOutputStream creates part or truncates it, so leftovers of an earlier attempt
            // are overwritten.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri, timestamp)) {
                        // Returns null with a partial file; download sees the cancel and deletes
                        // it, so null here does not mean the body is complete.
                        return null;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    // For example, reads at 0, 200 and 600 ms after the first report send reports
                    // only at 0 and 600.
                    if (now - reportTime >= 500) {
                        reportTime = now;
                        Intent progress = newBroadcast("com.example.audioapp.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            }
            // Success is judged only by reaching the end of the stream; the byte count is not
            // compared with TOTAL_BYTES.
            return null;
        } catch (IOException | RuntimeException e) {
            // Covers connect failures, timeouts and the exception a cancel's disconnect causes in
            // read; some exceptions carry no message, hence toString.
            return (e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // Runs on the early returns too, so every path through fetch releases the
                // connection.
                connection.disconnect();
            }
        }
    }

    /**
     * For example, a cancel time of 2000 stops requests timed 2000 or earlier but not one timed
     * 2001. Entries are never removed, so a cancel stays in force against older timestamps for the
     * life of the process.
     */
    private static boolean isCancelled(final String fromUri, final long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return (cancelTime != null && cancelTime >= timestamp);
    }

    /**
     * Every broadcast echoes the request's routing extras so receivers can match it to their
     * request. Because CATEGORY_DEFAULT is added, a receiver's filter must list that category to
     * match.
     */
    private Intent newBroadcast(final String action, final Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", request.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        intent.putExtra("com.example.audioapp.extra.TO_PATH", request.getStringExtra("com.example.audioapp.extra.TO_PATH"));
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.example.audioapp.extra.AUTOPLAY", request.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false));
        // Passes null on when the request had none, so receivers check before sending it.
        intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", (PendingIntent)request.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT"));
        return intent;
    }

    private void broadcastError(final Intent request, final String errorMessage) {
        Intent intent = newBroadcast("com.example.audioapp.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        send(intent);
    }

    private void send(final Intent intent) {
        // Local broadcasts are delivered only within this process.
        localBroadcaster.sendBroadcast(intent);
    }
}
