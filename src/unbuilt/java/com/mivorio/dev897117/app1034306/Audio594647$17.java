/*
 * Opens the track-info dialog with details from a fetched TrackInfo: it removes dialog 3 and calls
 * dismissTrackInfoDialog, fills the activity's fields from the item and the track, then prepares
 * and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594647$17 implements TrackInfoListener
{
    final Audio594647 audio;
    final AudioItem item;

    Audio594647$17(final Audio594647 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.audio.removeDialog(3);
        this.audio.dismissTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        if (track != null) {
            this.audio.trackInfoArtist = track.artist;
            this.audio.trackInfoAlbum = track.album;
            this.audio.trackInfoYear = track.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
