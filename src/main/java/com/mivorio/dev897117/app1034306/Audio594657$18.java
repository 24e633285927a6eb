/*
 * Runnable that opens the track-info dialog for the captured item using only its title and
 * description. It sets artist, album, year and the shoutcast field to empty strings.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594657$18 implements Runnable {
    final Audio594657 this$0;
    final AudioItem val$item;

    Audio594657$18(Audio594657 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        // Dismiss progress dialog
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // The state reset runs here, before the new values are set; the TrackInfo callback runs it
        // after setting showingTrackInfo.
        this.this$0.resetTrackInfoState();

        // Set new values
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        // Update track info views
        this.this$0.updateTrackInfoViews();

        this.this$0.showingTrackInfo = true;
        // Show dialog
        this.this$0.showDialog(2);
    }
}
