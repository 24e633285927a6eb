package com.mivorio.dev897117.app1034306;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file, URL or asset track; a field is null when the track has no such tag.
 */
final class TrackInfo {

    String title;
    String artist;
    String album;
    String year;

    /** Reads the tags of the retriever's data source; all fields are null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
