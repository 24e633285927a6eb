/*
 * Reads the tags of a packaged asset on a background thread and delivers them on the main thread.
 * doInBackground reads the first descriptor's byte range with a MediaMetadataRetriever.
 * onPostExecute passes the resulting TrackInfo to the listener, or null after a runtime failure.
 */
package com.mivorio.dev897117.app1034306;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (uncompressed) asset, closes its descriptor and hands the tags to its listener.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor afd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Each cleanup has its own try, so a failed release still closes the descriptor. Both
            // cleanups run whether or not reading succeeded.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
