/*
 * Plugs asset files into TrackInfoLoader: load points a MediaMetadataRetriever at the descriptor's
 * byte range and has RemoteTrackInfoTask.readMetadata build the AudioItem, and describe returns a
 * bare AudioItem.
 */
package com.mivorio.dev893577.app1071762;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the metadata (title, artist, album, year) of an audio file among the app's assets. */
public class LocalTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    public LocalTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioItem load(AssetFileDescriptor file, ShoutcastStatus[] status) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because the descriptor opens the whole APK file and
            // the asset is one stretch of it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteTrackInfoTask.readMetadata(retriever, null);
        } finally {
            // The descriptor is closed here whether or not reading throws, so the caller hands it
            // over and must not reuse it.
            retriever.release();
            file.close();
        }
    }

    @Override
    protected AudioItem describe(AssetFileDescriptor file) {
        return new AudioItem.Builder().build();
    }
}
