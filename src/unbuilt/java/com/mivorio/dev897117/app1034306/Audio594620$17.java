/*
 * Listener that fills the owner's track-info fields for one AudioItem once loading finishes, then
 * refreshes the UI and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594620$17 implements TrackInfoListener {
    final Audio594620 audio;
    private final AudioItem item;

    Audio594620$17(final Audio594620 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoDataFields();
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year. Title and description always come from the
        // item, and the Shoutcast field is always cleared.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoUI();
        this.audio.showingTrackInfo = true;
        // The dialog is built after the fields are set and the UI is updated, so it opens with the
        // new values.
        this.audio.createTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
