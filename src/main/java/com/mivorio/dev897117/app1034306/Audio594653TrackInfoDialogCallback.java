/*
 * Finishes a track info lookup for one item. The progress dialog is removed, outer's info fields
 * are reset and filled again, the tag fields come from trackInfo when there is one, and the info
 * dialog is then shown.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594653TrackInfoDialogCallback implements TrackInfoListener {
    final Audio594653 outer;
    final AudioItem item;

    Audio594653TrackInfoDialogCallback(Audio594653 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * When trackInfo is null, artist, album and year are blanked. The Shoutcast status
     * is always blanked, and title and description come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Audio594653.DIALOG_GETTING_TRACK_INFO);
        // Every info field is assigned again below after clearTrackInfo, so nothing from an
        // earlier item is left in the dialog.
        outer.clearTrackInfo();
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoDialogShown = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio594653.DIALOG_TRACK_INFO);
    }
}
