/*
 * Handles the answer of a track info lookup for one item: it copies the result and the item's own
 * title and description into the activity's info fields, prepares the media player and image, then
 * opens the track info dialog.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Fills the track info fields from trackInfo, using empty strings for artist, album and year when
 * it is null. The title and description always come from the item and the comment is always
 * cleared. Dialog 3 is removed first and dialog 2 is shown last, after trackInfoShown is set.
 */
final class Audio594663TrackInfoLoadedCallback implements TrackInfoListener {
    private final Audio594663 audioItemActivity;
    private final AudioItem item;
    Audio594663TrackInfoLoadedCallback(Audio594663 audioItemActivity, AudioItem item) {
        this.audioItemActivity = audioItemActivity;
        this.item = item;
    }
    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        audioItemActivity.removeDialog(Audio594663.DIALOG_GETTING_TRACK_INFO);
        // Called on both the null and non-null path, before any info field changes.
        audioItemActivity.selectScaledBitmap();
        audioItemActivity.infoTitle = this.item.title;
        // A null trackInfo is not treated as an error: the dialog still opens, with blank artist,
        // album and year.
        if (trackInfo != null) {
            audioItemActivity.infoArtist = trackInfo.artist;
            audioItemActivity.infoAlbum = trackInfo.album;
            audioItemActivity.infoYear = trackInfo.year;
        } else {
            audioItemActivity.infoArtist = "";
            audioItemActivity.infoAlbum = "";
            audioItemActivity.infoYear = "";
        }
        audioItemActivity.infoComment = "";
        audioItemActivity.infoDescription = this.item.description;
        audioItemActivity.initialiseMediaPlayerFromQueryResource();
        audioItemActivity.trackInfoShown = true;
        audioItemActivity.loadImage();
        audioItemActivity.showDialog(Audio594663.DIALOG_TRACK_INFO);
    }
}
