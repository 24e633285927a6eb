/*
 * Replaces the getting-track-info dialog with the track info dialog, filling it from the AudioItem
 * alone without any lookup.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and comment
 * are always blank.
 */
final class ShowTrackInfoDialogRunnable implements Runnable {
    final Audio594645 activity;
    private final AudioItem item;
    
    ShowTrackInfoDialogRunnable(final Audio594645 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The progress dialog is removed and the old fields are reset before the new values are
        // assigned.
        this.activity.removeDialog(Audio594645.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        final Audio594645 activity = this.activity;
        final String empty = "";
        activity.trackInfoArtist = empty;
        activity.trackInfoAlbum = empty;
        activity.trackInfoYear = empty;
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        // Called only after every field is set, so the views show the new values.
        this.activity.updateTrackInfoViews();
        // Marked available only after the views are filled, just before the dialog is shown.
        this.activity.trackInfoAvailable = true;
        this.activity.showDialog(Audio594645.DIALOG_TRACK_INFO);
    }
}
