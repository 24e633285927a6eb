/*
 * Shows dialog 2 for one AudioItem using only the item's title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594632$18 implements Runnable {
    final /* synthetic */ Audio594632 this$0;
    final /* synthetic */ AudioItem val$file;

    Audio594632$18(Audio594632 audio1, AudioItem audioItem) {
        this.this$0 = audio1;
        this.val$file = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio594632.resetTrackInfo(this.this$0);
        // Unlike the TrackInfoListener path, the dialog is prepared before the fields are filled;
        // refreshTrackInfoViews afterwards pushes the new values to the views.
        Audio594632.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$file.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$file.description;
        Audio594632.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
