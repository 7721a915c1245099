/*
 * Derives a status-page URL from a stream URL, downloads that page on the task's background side,
 * and parses its comma-separated counters and title into a DownloadResult. The result is handed to
 * the listener once the task finishes. Failures go first to the listener's status callback with a
 * negative code and still finish with an empty result, so the listener always gets a final result.
 */
package com.valtavio.RickWarrenTeachings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page (7.html) and reads its fields.
 */
public class MetadataTask extends TrackInfoTask<String, DownloadResult> {

    /**
     * Receives status reports from doInBackground and the final result from onPostExecute.
     */
    private final DownloadResultListener listener;

    public MetadataTask(DownloadResultListener listener) {
        this.listener = listener;
    }

    /**
     * The body of a status page: "current,status,peak,max,unique,bitrate,song title"; the title
     * may hold more commas. Null when the text is not such a body.
     */
    static DownloadResult parse(String page) {
        String body = page;
        // The tag search ignores case, and a page without a body tag is parsed whole; the +6 skips
        // the six characters of "<body>", so "<BODY>3,1,10,100,7,128,Song</BODY>" yields
        // "3,1,10,100,7,128,Song".
        int start = page.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            int end = page.toLowerCase().indexOf("</body>", start);
            body = page.substring(start + 6, end >= 0 ? end : page.length());
        }
        // The limit of 7 keeps later commas inside the title: "2,1,5,50,4,64,A, B" splits into
        // seven fields, the last being "A, B".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            int[] n = new int[6];
            for (int i = 0; i < 6; i++) {
                n[i] = Integer.parseInt(fields[i].trim());
            }
            // Passes status, current, unique, peak, max, bitrate and title in that order, so field
            // 1 comes before field 0.
            return new DownloadResult(n[1], n[0], n[4], n[2], n[3], n[5], fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The loop stops at end of stream or when the task is cancelled, and whatever was
                // read so far is still parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            String page = bytes.toString("UTF-8");
            DownloadResult result = parse(page);
            if (result == null) {
                // Code -1 means the page arrived but was not a status body; at most its first 200
                // characters are passed along.
                listener.onDownloadStatus(page.substring(0, Math.min(200, page.length())), -1);
                return DownloadResult.empty();
            }
            return result;
        } catch (IOException e) {
            // Code -3 reports an I/O failure, with the exception's text.
            listener.onDownloadStatus(e.toString(), -3);
            return DownloadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onDownloadFinished(result);
    }
}
