/*
 * Track-info callback for one item: closes dialog 3, fills the activity's info fields from the
 * item and the result, marks the info ready and opens dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594664$17
implements TrackInfoListener {
    final Audio594664 activity;
    final AudioItem item;

    Audio594664$17(Audio594664 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio594664.access$4900(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo still shows the info dialog, with blank artist, album and year. The
        // title and description always come from the item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The comment field is cleared whether or not track info arrived.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio594664.access$4700(this.activity);
        // infoReady is set only after every info field has been written, and before dialog 2
        // opens.
        this.activity.infoReady = true;
        Audio594664.access$5100(this.activity);
        this.activity.showDialog(2);
    }
}
