/*
 * Fetches the stream server's statistics page in the background and parses its single
 * comma-separated line into a LookupResult for the callback. doInBackground records any failure in
 * errorHtml and errorCode through fail. onPostExecute then reports that error first and still
 * delivers a result, which is the shared empty LookupResult when nothing was parsed. A zero
 * errorCode marks success.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's figures on its server's statistics page, "/7.html" on the stream's host
 * and port. The page's body holds one line of comma-separated fields: current listeners, stream
 * status, peak listeners, maximum listeners, unique listeners, bitrate, then the title being sent.
 * Executed with the stream's uri; reports to a TransferHelper.LoadCallback on the main thread.
 */
public class CacheLookupTask extends TrackInfoTask<String, LookupResult> {
    /** The page holds no statistics; its text is reported. */
    static final int ERROR_NOT_STATISTICS = -1;
    /** No page could be read. */
    static final int ERROR_NO_PAGE = -2;
    /** The server answered with an error status; the text it sent is reported. */
    static final int ERROR_REFUSED = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /** A statistics page is a few hundred bytes; a server that sends its stream instead is cut off. */
    private static final int MAX_PAGE_BYTES = 16384;

    private final TransferHelper.LoadCallback callback;
    private String errorHtml;
    /**
     * Left as null and 0 on success; fail sets them at most once before the background work
     * returns.
     */
    private int errorCode;

    public CacheLookupTask(TransferHelper.LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LookupResult doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The servers send the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A page with any other status is still read, from the error stream, so its text can
            // be reported with ERROR_REFUSED.
            boolean answered = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            String html = readPage(answered ? connection.getInputStream() : connection.getErrorStream());
            LookupResult result = answered ? parse(html) : null;
            if (result != null) {
                return result;
            }
            // Reached for a 200 page that did not parse and for every refused request.
            fail(html, answered ? ERROR_NOT_STATISTICS : ERROR_REFUSED);
        } catch (IOException e) {
            // A uri that URL cannot parse ends here too, since MalformedURLException is an
            // IOException.
            fail(null, ERROR_NO_PAGE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Every failure path returns the shared empty instance, so callers can recognise it with
        // ==.
        return LookupResult.empty();
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (errorCode != 0) {
            callback.onError(errorHtml, errorCode);
        }
        // Runs after onError on failure as well, then with the empty result.
        callback.onLoaded(result);
    }

    private void fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
    }

    /** The page's text, or "" when the server sent no body. */
    private static String readPage(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so the page can pass the limit by up to one
            // buffer: at most 16384 + 4095 bytes are kept.
            while ((page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
                page.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return page.toString("UTF-8");
    }

    /** The figures of a statistics page, or null when html is not one. */
    private static LookupResult parse(String html) {
        // Tags are stripped first, and the limit of 7 leaves any commas inside the title;
        // "<body>3,1,10,100,5,128,Song, Live</body>" gives current 3, status 1, peak 10, max 100,
        // unique 5, bitrate 128 and title "Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The constructor takes the figures in a different order from the page's fields, so
            // each index is picked by its position on the page.
            return new LookupResult(fields[6].trim(), number(fields[1]), number(fields[0]),
                    number(fields[4]), number(fields[2]), number(fields[3]), number(fields[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }
}
