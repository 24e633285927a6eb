/*
 * Runnable that removes dialog 3 and shows the track info dialog for one AudioItem, filled with
 * only the item's title and description.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594639$18 implements Runnable {
    final Audio594639 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio594639.clearTrackInfo(this$0);
        // This path only has the item's title and description.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Same order as the track info listener: update the views, then set the flag and show
        // dialog 2.
        Audio594639.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio594639$18(Audio594639 audio594639, AudioItem audioitem)
    {
        this$0 = audio594639;
        val$item = audioitem;
    }
}
