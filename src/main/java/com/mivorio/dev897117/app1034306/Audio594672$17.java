/*
 * When track info arrives, removes dialog 3 and fills Audio594672's details fields for one item.
 * The title and description always come from the item and the extra is cleared. detailsReady is
 * set after access$4700 and before access$5100, and dialog 2 is shown last, once every field has
 * been assigned.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594672$17 implements TrackInfoListener {
    final Audio594672 audio;
    final AudioItem item;

    Audio594672$17(final Audio594672 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio594672.access$4900(audio);

        audio.detailsTitle = item.title;

        // With no track info, artist, album and year are empty strings rather than left over from
        // a previous item.
        if(trackInfo != null) {
            audio.detailsArtist = trackInfo.artist;
            audio.detailsAlbum = trackInfo.album;
            audio.detailsYear = trackInfo.year;
        } else {
            audio.detailsArtist = "";
            audio.detailsAlbum = "";
            audio.detailsYear = "";
        }

        audio.detailsExtra = "";
        audio.detailsDescription = item.description;

        Audio594672.access$4700(audio);

        audio.detailsReady = true;

        Audio594672.access$5100(audio);

        audio.showDialog(2);
    }
}
