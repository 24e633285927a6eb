/*
 * Reads the tags with MediaMetadataRetriever in doInBackground and hands the TrackInfo, or null on
 * any failure, to the listener in onPostExecute.
 */
package com.mivorio.dev897117.app1034306;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by URL or file path and hands them to its listener.
 * Takes Object params: screens also start it through the raw TrackInfoTask type, which passes an Object[].
 */
final class MetadataLoader extends TrackInfoTask<Object, TrackInfo> {

    private final TrackInfoListener listener;

    MetadataLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first param is used; a non-String one throws ClassCastException, which the
            // catch below turns into a null result.
            String uri = (String) uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // http and https sources use the overload that takes request headers, here none;
                // anything else is opened as a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path, null results included, so the retriever is always released.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
