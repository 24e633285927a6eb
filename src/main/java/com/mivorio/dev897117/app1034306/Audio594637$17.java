/*
 * Takes the track info found for an AudioItem, closes dialog 3, stops the lookup, fills the
 * activity's track-info fields and shows dialog 2. When the result is null, artist, album and year
 * become empty strings; the title and description always come from the item.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594637$17 implements TrackInfoListener {

    final Audio594637 audio;
    final AudioItem item;

    Audio594637$17(Audio594637 audio594637, AudioItem item) {
        super();
        this.audio=audio594637;
        this.item=item;
    }

    @Override
    public final void onTrackInfo(TrackInfo meta) {
        audio.removeDialog(3);
        audio.cancelGetTrackInfo();
        audio.trackInfoTitle = item.title;
        if(meta != null) {
            audio.trackInfoArtist = meta.artist;
            audio.trackInfoAlbum = meta.album;
            audio.trackInfoYear = meta.year;
        } else {
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoShowing = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

}
