/*
 * Callback for a finished track-info lookup: it copies the captured item's title and description
 * and the looked-up artist, album and year into the activity's fields. It then refreshes the views
 * and shows the track-info dialog.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594657$17 implements TrackInfoListener {
    final Audio594657 this$0;
    final AudioItem val$item;

    Audio594657$17(Audio594657 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismiss progress dialog
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();

        // Set new values
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // so only the item's own title and description are shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        // Update track info views
        this.this$0.updateTrackInfoViews();

        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoState();
        // Show dialog
        this.this$0.showDialog(2);
    }
}
