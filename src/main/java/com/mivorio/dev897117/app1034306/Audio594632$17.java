/*
 * When a TrackInfo arrives, fills the owning Audio594632's track-info fields for one AudioItem and
 * then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594632$17 implements TrackInfoListener {
    final /* synthetic */ Audio594632 this$0;
    final /* synthetic */ AudioItem val$file;

    Audio594632$17(Audio594632 audio1, AudioItem audioItem) {
        this.this$0 = audio1;
        this.val$file = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio594632.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$file.title;
        // A null info clears artist, album and year rather than keeping earlier values. Title and
        // description always come from the item.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$file.description;
        // Views are refreshed and showingTrackInfo is set before the dialog is prepared and shown.
        Audio594632.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio594632.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
