/*
 * doInBackground turns a stream uri into a status page request on the same host and port, reads
 * the page and parses it. It leaves the uri and an error code in fields that onPostExecute reads
 * afterwards, so one instance serves a single execution. parse is static and needs no connection,
 * so it can be used on any page text.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's station status, executed with the stream's uri. The status is the
 * Shoutcast-style page /7.html on the stream's server, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * The listener gets onResult with the StationInfo; when there is no usable page it first gets
 * onError(uri, code), code -1 (server not reachable) or -3 (not a status page), then
 * onResult(StationInfo.empty()), so the screen's dialog always closes.
 */
public class StreamMetadataTask extends MetadataTask<String, StationInfo> {

    public interface ResultListener {
        void onResult(StationInfo info);

        void onError(String uri, int status);
    }

    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Captures what lies between the body tags, ignoring tag case and attributes, matching lazily
     * and across line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private String uri;
    /**
     * Set only on the paths where doInBackground returns null; after a successful result it keeps
     * its old value.
     */
    private int error;

    public StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StationInfo doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                // Connecting and reading are each limited to 10 seconds; a timeout is an
                // IOException and so is reported as unreachable.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Shoutcast servers answer /7.html only to a browser's user agent
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any non-200 answer, such as 404, means the server responded, so it is reported
                // as not a status page rather than unreachable.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NOT_STATUS_PAGE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed uri also lands here as MalformedURLException and is reported as
            // unreachable.
            error = ERROR_UNREACHABLE;
            return null;
        }
        StationInfo info = parse(page);
        // A page that downloaded but does not parse is reported as not a status page.
        if (info == null) error = ERROR_NOT_STATUS_PAGE;
        return info;
    }

    @Override
    protected void onPostExecute(StationInfo info) {
        if (info == null) {
            listener.onError(uri, error);
            info = StationInfo.empty();
        }
        listener.onResult(info);
    }

    /** The station info of a status page, or null when the page is not one. */
    static StationInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) return null;
        // The title is last and may itself contain commas
        String[] parts = Html.fromHtml(body.group(1)).toString().trim().split(",", 7);
        // Fewer than seven fields, as on an ordinary HTML page, means the page is not a status
        // page.
        if (parts.length < 7) return null;
        int[] values = new int[6];
        try {
            // Each number is trimmed, so spaces after the commas are accepted; a single
            // non-integer field rejects the whole page.
            for (int i = 0; i < 6; i++) values[i] = Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new StationInfo(values[0], values[1], values[2], values[3], values[4], values[5], parts[6].trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // A status page is small; stop reading what is clearly something else
            for (int n; out.size() < 65536 && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            // A page cut off at the limit may lack its closing body tag, and parse then rejects
            // it.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
