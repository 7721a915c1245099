/*
 * Runs as a started service: onStartCommand, on the main thread, queues each request, and each
 * queued request posts one downloadNext to a single HandlerThread, which takes the oldest request.
 * The queue lock guards the queue and the setting of runningUrl, and the two volatile fields let
 * the worker see a cancel between reads. Data streams into a ".part" file that is renamed to the
 * target only once complete. The service stops itself when nothing is running and the queue is
 * empty.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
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

/**
 * Downloads files one at a time on a worker thread and reports each one with local broadcasts:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A CANCEL request drops a queued
 * download or stops the running one.
 */
public class FileDownloader extends Service {

    /**
     * Broadcast actions are this prefix plus a result name, e.g. BROADCAST + "DOWNLOADED"; extra
     * keys are EXTRA plus a name such as "FROM_URI".
     */
    private static final String BROADCAST = "com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.";
    private static final String EXTRA = "com.valtavio.RickWarrenTeachings.extra.";

    /**
     * Pending requests in arrival order; also the monitor under which runningUrl is set and
     * cleared and stopSelf is decided.
     */
    private final LinkedList<Intent> queue = new LinkedList<>();
    private volatile String runningUrl;
    private volatile boolean cancelRunning;
    private HandlerThread worker;
    private Handler workHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new HandlerThread("FileDownloader");
        worker.start();
        // All downloads run on this one looper thread, so they never overlap.
        workHandler = new Handler(worker.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.valtavio.RickWarrenTeachings.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            synchronized (queue) {
                // Every queued request for the url is removed and reported, so a url queued twice
                // gives two CANCELLED broadcasts.
                for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
                    Intent queued = it.next();
                    if (queued.getStringExtra(EXTRA + "FROM_URI").equals(url)) {
                        it.remove();
                        broadcast("CANCELLED", queued);
                    }
                }
                // The running download is only flagged; the worker notices between reads and
                // cleans up itself.
                if (url != null && url.equals(runningUrl)) {
                    cancelRunning = true;
                } else if (runningUrl == null && queue.isEmpty()) {
                    stopSelf();
                }
            }
        } else if (intent.getAction() == null && url != null) {
            synchronized (queue) {
                queue.add(intent);
            }
            // One post per request: each run polls one request, and a run whose request was
            // cancelled finds nothing and returns.
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadNext();
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void downloadNext() {
        Intent request;
        synchronized (queue) {
            request = queue.poll();
            if (request == null) return;
            // Set under the lock, so from here a CANCEL for this url sets cancelRunning; the reset
            // keeps an earlier cancel from carrying over.
            runningUrl = request.getStringExtra(EXTRA + "FROM_URI");
            cancelRunning = false;
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        try {
            broadcast("DOWNLOADING", request);
            // An existing target counts as downloaded unless OVERWRITE is true, and nothing is
            // fetched.
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                broadcast("DOWNLOADED", request);
            } else if (download(request, part) && !cancelRunning) {
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to save " + toPath);
                }
                broadcast("DOWNLOADED", request);
            } else {
                part.delete();
                broadcast("CANCELLED", request);
            }
        } catch (IOException e) {
            // The error intent copies the request's extras and adds ERROR_MESSAGE, using toString
            // when the exception has no message.
            part.delete();
            Intent error = new Intent(request);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast("ERROR", error);
        } finally {
            // Runs however the request ended, so the service stops after the last one.
            synchronized (queue) {
                runningUrl = null;
                if (queue.isEmpty()) {
                    stopSelf();
                }
            }
        }
    }

    /**
     * Streams the url into part. False when cancelled while reading.
     */
    private boolean download(Intent request, File part) throws IOException {
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        HttpURLConnection connection = null;
        // Redirects are followed by hand, at most five; a sixth 3xx falls through to the non-200
        // check and fails.
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400 && redirects < 5 && connection.getHeaderField("Location") != null) {
                // Location is resolved against the current url, so a relative value like "/a.mp3"
                // works.
                url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                connection.disconnect();
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            break;
        }
        String type = connection.getContentType();
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        if (type != null && unacceptable != null) {
            for (String bad : unacceptable) {
                // Prefix match on the lowercased Content-Type: an entry "text/" rejects
                // "text/html; charset=utf-8". Entries are not lowercased, so they must be lower
                // case.
                if (type.toLowerCase().startsWith(bad)) {
                    connection.disconnect();
                    throw new IOException("Unacceptable content type " + type + ": " + url);
                }
            }
        }
        // An unknown length (-1) is reported as a total of 0.
        long total = Math.max(connection.getContentLength(), 0);
        long progress = 0;
        long lastReport = 0;
        part.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[16384];
            // The cancel check comes before writing, so a buffer read after a cancel is never
            // written.
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancelRunning) return false;
                out.write(buffer, 0, n);
                progress += n;
                long now = System.currentTimeMillis();
                // PROGRESS is sent at most every 500 ms; because lastReport starts at 0, the first
                // buffer always reports.
                if (now - lastReport >= 500) {
                    lastReport = now;
                    Intent report = new Intent(request);
                    report.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                    report.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast("PROGRESS", report);
                }
            }
        } finally {
            connection.disconnect();
        }
        return true;
    }

    private void broadcast(String result, Intent request) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets receivers match the broadcast on FROM_URI.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        worker.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
