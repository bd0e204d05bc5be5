/*
 * Streams the response body to the file in 8 KB reads, after checking the status code and the
 * content type. The callback gets the total length, a report each time another chunk of bytes has
 * arrived, and a last report at the end. A download that ends early, whether by an exception or
 * because the callback asked to stop, deletes the partial file.
 */
package com.Talvirex.duetrhomairamaoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET, reporting progress to a callback.
 */
public class DownloadHelper {

    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any status other than 200 throws before the file is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off: "audio/mpeg; charset=x" is checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            if (callback != null) callback.setTotalBytes(connection.getContentLengthLong());

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            // A part of the file is not left behind: FileDownloader takes an existing file as done.
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // Example: with a chunk size of 65536, the first report comes at the read that
                // reaches 65536 bytes, the next at that progress + 65536; with no callback the
                // threshold is never reached.
                long nextReport = callback != null ? callback.getChunkSize() : Long.MAX_VALUE;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress >= nextReport) {
                        // A true return stops the download; complete stays false, so the finally
                        // block deletes the file.
                        if (callback.onProgress(progress)) return;
                        nextReport = progress + callback.getChunkSize();
                    }
                }
                complete = true;
                if (callback != null) callback.onProgress(progress);
            } finally {
                out.close();
                in.close();
                if (!complete) toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
