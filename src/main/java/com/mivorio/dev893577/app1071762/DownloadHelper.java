/*
 * Downloads one URL into a file in a single blocking call. It sends an optional Accept header,
 * then rejects non-2xx responses and refused content types before any byte is written. It then
 * copies the body in 8 KB reads, reporting progress when a chunk boundary is passed. The caller's
 * ProgressCallback learns the total size first and can stop the copy by returning true from
 * onProgress. The connection is always disconnected, and a file left by a cancelled or failed copy
 * is deleted.
 */
package com.mivorio.dev893577.app1071762;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file over HttpURLConnection. */
public final class DownloadHelper {
    public interface ProgressCallback {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** Told the bytes fetched so far; true cancels the download. */
        boolean onProgress(long bytesDownloaded);

        /** Told the response's length before the body is read, 0 when unknown. */
        void setTotalBytes(long bytesTotal);
    }

    private DownloadHelper() {
    }

    /**
     * Saves uri's body into file, asking for requiredMimeType. A response that is not 2xx or whose
     * type is one of unacceptableMimeTypes throws. A cancelled or failed download leaves no file.
     */
    public static void download(String uri, File file, String requiredMimeType,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (requiredMimeType != null) connection.setRequestProperty("Accept", requiredMimeType);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg", ignoring case.
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes)
                    if (refused.equalsIgnoreCase(mimeType))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // getContentLengthLong is -1 when the length is unknown; max turns that into the 0 the
            // callback expects.
            if (callback != null) callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Without a callback the first report is due at Long.MAX_VALUE bytes, so the loop
                // never reaches the callback calls.
                long nextReport = (callback != null) ? callback.getChunkSize() : Long.MAX_VALUE;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Reports come at the first read that reaches the threshold, not exactly on
                    // chunk edges: with a chunk size of 10000 and full 8192-byte reads, the first
                    // report is at 16384 bytes and the next is due at 26384.
                    if (bytes >= nextReport) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // partial file, and the method ends normally rather than by exception.
                        if (callback.onProgress(bytes)) return;
                        nextReport = bytes + callback.getChunkSize();
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                // Covers a cancel as well as a read or write exception, and runs after both
                // streams are closed.
                if (!complete) file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
