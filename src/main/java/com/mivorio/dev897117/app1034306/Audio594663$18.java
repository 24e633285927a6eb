package com.mivorio.dev897117.app1034306;

/**
 * Shows track info from the item alone: title and description are set and every other field is
 * emptied. This matches Audio594663TrackInfoLoadedCallback with a null trackInfo, except that the image is
 * loaded before the fields are set.
 */
final class ShowTrackInfoTask implements Runnable {
    private final Audio594663 audioItemActivity;
    private final AudioItem item;
    ShowTrackInfoTask(Audio594663 audioItemActivity, AudioItem item) {
        this.audioItemActivity = audioItemActivity;
        this.item = item;
    }
    @Override public final void run() {
        audioItemActivity.removeDialog(Audio594663.DIALOG_GETTING_TRACK_INFO);
        audioItemActivity.selectScaledBitmap();
        audioItemActivity.loadImage();
        audioItemActivity.infoTitle = this.item.title;
        audioItemActivity.infoArtist = "";
        audioItemActivity.infoAlbum = "";
        audioItemActivity.infoYear = "";
        audioItemActivity.infoComment = "";
        audioItemActivity.infoDescription = this.item.description;
        audioItemActivity.initialiseMediaPlayerFromQueryResource();
        audioItemActivity.trackInfoShown = true;
        audioItemActivity.showDialog(Audio594663.DIALOG_TRACK_INFO);
    }
}
