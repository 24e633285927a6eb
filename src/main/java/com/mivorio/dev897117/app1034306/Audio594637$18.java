package com.mivorio.dev897117.app1034306;

final class Audio594637$18
        implements Runnable {

    final Audio594637 audio;
    final AudioItem item;

    Audio594637$18(Audio594637 audio594637, AudioItem item) {
        super();
        this.audio=audio594637;
        this.item=item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. prepareTrackInfoDialog runs
     * before the fields are set, unlike in the track info callback.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelGetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }

}
