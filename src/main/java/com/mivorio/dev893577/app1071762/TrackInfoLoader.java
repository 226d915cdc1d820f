/*
 * Runs a subclass's load of one source on the AsyncTask worker thread and reports the outcome to a
 * listener. The subclass supplies load and describe, and describe is called only after a failure.
 * The status travels as a one-slot array, so load can fill it in alongside the item it returns.
 */
package com.mivorio.dev893577.app1071762;

import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it to its listener, from the background
 * thread: the track and the stream status (ShoutcastStatus.none() where there is none), or the
 * error that stopped it. A cancelled load reports nothing.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Void> {

    public interface TrackInfoListener {
        void setTrackInfo(AudioItem trackItem, ShoutcastStatus status);

        void onError(AudioItem trackItem, Throwable error);
    }

    private final TrackInfoListener listener;

    protected TrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Reads the info of the one source given; the item it returns describes that source. */
    protected abstract AudioItem load(P source, ShoutcastStatus[] status) throws Exception;

    /** The item reported with an error: the source as far as it is known. */
    protected abstract AudioItem describe(P source);

    @Override
    protected Void doInBackground(P... params) {
        // With no parameters the source is null, and load and describe both receive that null.
        P source = params.length > 0 ? params[0] : null;
        try {
            ShoutcastStatus[] status = {ShoutcastStatus.none()};
            AudioItem item = load(source, status);
            // Cancellation is checked only after load returns. A load that is cancelled midway
            // still runs to its end, and only its report is dropped.
            if (!isCancelled()) {
                listener.setTrackInfo(item, status[0]);
            }
        } catch (Exception e) {
            if (!isCancelled()) {
                listener.onError(describe(source), e);
            }
        }
        return null;
    }
}
