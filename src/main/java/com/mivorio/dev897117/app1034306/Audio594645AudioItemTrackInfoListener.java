/*
 * Handles a finished track-info lookup for one AudioItem. It closes the loading dialog, copies the
 * item and the lookup result into the activity's track-info fields, refreshes the views and then
 * shows the info dialog. A null lookup result still produces a dialog; its artist, album and year
 * are blank and its title and description come from the item.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594645AudioItemTrackInfoListener implements TrackInfoListener {
    final Audio594645 activity;
    private final AudioItem item;
    
    Audio594645AudioItemTrackInfoListener(final Audio594645 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // All fields are filled before updateTrackInfoViews and showDialog(2), so both read this
        // item's values.
        this.activity.removeDialog(Audio594645.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo means the lookup produced nothing. The three fields are blanked, not
        // left as they were, so no values from an earlier item reach the dialog.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            final Audio594645 activity = this.activity;
            final String empty = "";
            activity.trackInfoArtist = empty;
            activity.trackInfoAlbum = empty;
            activity.trackInfoYear = empty;
        }
        // The comment is cleared on both paths.
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoAvailable = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audio594645.DIALOG_TRACK_INFO);
    }
}
