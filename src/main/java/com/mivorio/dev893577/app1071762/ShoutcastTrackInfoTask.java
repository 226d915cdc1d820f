/*
 * Fetches the status page of the Shoutcast server behind a stream URL, on the same host and port,
 * and parses it into a ShoutcastStatus. The status goes back through the first slot of the status
 * array the caller passes in. The AudioItem returned holds only the stream URI.
 */
package com.mivorio.dev893577.app1071762;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status from its Shoutcast server's /7.html page. */
public class ShoutcastTrackInfoTask extends TrackInfoLoader<String> {
    /**
     * Applied to both connecting and each read, so a silent server fails after at most ten seconds
     * per step.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public ShoutcastTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioItem load(String uri, ShoutcastStatus[] status) throws IOException {
        URL stream = new URL(uri);
        // Keeps the stream's protocol, host and port, so a stream on port 8000 is asked for
        // :8000/7.html; a URL with no port gives -1, which means the protocol's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // A Shoutcast server answers /7.html with the status only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Any answer other than 200 fails the load, and no status is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads the whole body before parsing, because the status line is split on commas only
            // once it is complete.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // parse may throw IllegalArgumentException, which leaves status[0] unset and
            // propagates out of load.
            status[0] = ShoutcastStatus.parse(out.toString("UTF-8"));
        } finally {
            // Releases the connection whether the read succeeded or threw.
            connection.disconnect();
        }
        return describe(uri);
    }

    @Override
    protected AudioItem describe(String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        return builder.build();
    }
}
