/*
 * Fetches a SHOUTcast server's status page off the main thread and turns the comma-separated text
 * of its body into a StreamInfo. doInBackground derives the page URL with statusPageUrl and reads
 * at most about MAX_PAGE_CHARS characters. It hands the text to parse, and records errorCode
 * whenever it returns null. onPostExecute, on the main thread, then routes the result or the error
 * code. streamUrl and errorCode are the only state shared between the two, and they depend on
 * AsyncTask running doInBackground before onPostExecute. statusPageUrl and parse are static and
 * touch no task state, so they can be called on their own.
 */
package com.bradator.garrysandhunewsongs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast v1 status page (scheme://host:port/7.html) of a live stream's server.
 * Success: listener.onDownloaded(info) if a listener is set, else callback.onTrackInfo(info).
 * Failure: listener.onError(streamUrl, -1 bad page / -3 I/O error) if set, then
 * callback.onTrackInfo(StreamInfo.empty()). A cancelled task calls nothing.
 */
class ShoutcastStatusTask extends TrackInfoTask<String> {
    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_IO = -3;
    private static final int TIMEOUT_MS = 10000;
    /**
     * The loop checks the length before each read, so the kept text can pass this cap by up to
     * 1023 characters: at 16383 characters one more read of 1024 gives 17407.
     */
    private static final int MAX_PAGE_CHARS = 16384;
    /**
     * The lazy group with DOTALL takes the text of the first body element even across line breaks,
     * and CASE_INSENSITIVE also matches an uppercase BODY tag.
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface DownloadListener {
        void onDownloaded(StreamInfo result);
        void onError(String message, int code);
    }

    /**
     * The caller sets this before execute; when it is set, it takes success instead of the
     * callback.
     */
    DownloadListener listener;
    private String streamUrl;
    /**
     * Only read when the result is null, and both null paths in doInBackground set it first.
     */
    private int errorCode;

    ShoutcastStatusTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        // With no parameter the URL is null, which new URL rejects with MalformedURLException, so
        // the task ends with ERROR_IO.
        streamUrl = params.length > 0 ? params[0] : null;
        HttpURLConnection connection = null;
        try {
            // The cast holds because statusPageUrl only ever builds http or https URLs.
            connection = (HttpURLConnection) statusPageUrl(streamUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 servers answer a browser with the HTML page (others get the stream).
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            InputStream in = connection.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[1024];
                int count;
                // Reading stops at end of stream or once the cap is reached, whichever comes
                // first.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            StreamInfo info = parse(page.toString());
            if (info == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Null covers both failures; the callback still gets the shared empty() instance so
        // screens can test for it by reference.
        if (info == null) {
            if (listener != null) {
                listener.onError(streamUrl, errorCode);
            }
            super.onPostExecute(StreamInfo.empty());
        } else if (listener != null) {
            listener.onDownloaded(info);
        } else {
            super.onPostExecute(info);
        }
    }

    /**
     * The status page of the server a stream URL names. Example: "http://radio.example:8000/;stream"
     * gives "http://radio.example:8000/7.html".
     */
    static URL statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
            throw new MalformedURLException("not an http(s) stream: " + streamUrl);
        }
        // getPort gives -1 when the stream URL names no port, and this constructor then omits it,
        // so the scheme's default port is kept; the stream's path and query are dropped.
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    /**
     * Parses "&lt;html&gt;&lt;body&gt;current,status,peak,max,unique,bitrate,title&lt;/body&gt;&lt;/html&gt;".
     * The title is everything after the sixth comma, commas included. Any other form gives null.
     */
    static StreamInfo parse(String page) {
        if (page == null) {
            return null;
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps later commas in the last field: "1,1,5,100,3,128,Song, Part 2"
        // gives the title "Song, Part 2", while a body with fewer than six commas gives under 7
        // fields.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            // One non-integer among the six numbers rejects the whole page.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.serverTitle = fields[6].trim();
        return info;
    }
}
