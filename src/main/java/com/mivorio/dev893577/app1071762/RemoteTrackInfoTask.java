/*
 * Reads the title, artist, album and year of an audio file at a URI with MediaMetadataRetriever
 * and returns them as an AudioItem. Through describe it also builds an item that holds the URI
 * alone.
 */
package com.mivorio.dev893577.app1071762;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata (title, artist, album, year) of an audio file on a web server. */
public class RemoteTrackInfoTask extends TrackInfoLoader<String> {

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioItem load(String uri, ShoutcastStatus[] status) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing a headers map picks the overload meant for network URIs; the map here is
            // empty.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readMetadata(retriever, uri);
        } finally {
            // Runs even when setDataSource or a read throws, so the retriever's native resources
            // are always freed.
            retriever.release();
        }
    }

    @Override
    protected AudioItem describe(String uri) {
        // The item carries only the URI, with no metadata read.
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        return builder.build();
    }

    /**
     * Each field is null where the file has no such tag, because extractMetadata returns null for
     * a missing key.
     */
    static AudioItem readMetadata(MediaMetadataRetriever retriever, String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        builder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return builder.build();
    }
}
