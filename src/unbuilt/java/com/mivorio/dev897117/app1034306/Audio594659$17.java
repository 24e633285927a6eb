/*
 * Handles a TrackInfo lookup result for one AudioItem by closing dialog 3, filling the Audio594659
 * track-info fields from the item and the result, and showing dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594659$17 implements TrackInfoListener {

    final Audio594659 audio;

    final AudioItem item;

    Audio594659$17(Audio594659 audio594659, AudioItem audioItem) {
        this.audio = audio594659;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio594659.access$4900(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, while title and
        // description always come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio594659.access$4700(this.audio);
        // showingTrackInfo is set before access$5100 and showDialog(2) run.
        this.audio.showingTrackInfo = true;
        Audio594659.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
