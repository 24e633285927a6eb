/*
 * Replaces the getting-track-info progress dialog with the track info dialog, built from the item
 * alone. Artist, album, year and Shoutcast fields are blanked, title and description come from the
 * item, and the views are updated before the shown flag is set and the dialog opened.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594653ShowDialogRunnable implements Runnable {
    final Audio594653 outer;
    final AudioItem item;

    Audio594653ShowDialogRunnable(Audio594653 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows the info dialog with title and description only. Unlike
     * Audio594653TrackInfoDialogCallback, prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio594653.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoDialogShown = true;
        outer.showDialog(Audio594653.DIALOG_TRACK_INFO);
    }
}
