/*
 * Handles a track-info lookup result for one audio item: removes dialog 3, resets and refills the
 * owner's track-info fields, then prepares and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594681$17 implements TrackInfoListener {
    final Audio594681 owner;
    final AudioItem item;

    Audio594681$17(Audio594681 audio594681, AudioItem audioItem) {
        this.owner = audio594681;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, while title and description still come from
        // the item and the shoutcast field is blanked in both cases.
        if (trackInfo != null) {
        		this.owner.trackInfoArtist = trackInfo.artist;
        		this.owner.trackInfoAlbum = trackInfo.album;
        		this.owner.trackInfoYear = trackInfo.year;
        }
        else {
        	this.owner.trackInfoArtist = "";
        	this.owner.trackInfoAlbum = "";
        	this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.fillInTrackInfoDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
