package com.mivorio.dev897117.app1034306;

/**
 * Receives, on the UI thread, the tags MetadataLoader or AssetInfoTask read.
 */
interface TrackInfoListener {

    /** info is null when no tags could be read. */
    void onTrackInfo(TrackInfo info);
}
