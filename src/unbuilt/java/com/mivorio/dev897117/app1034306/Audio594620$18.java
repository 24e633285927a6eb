/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. Artist,
 * album, year and Shoutcast are blank, and dialog 3 is removed first.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594620$18 implements Runnable {
    final Audio594620 audio;
    private final AudioItem item;

    Audio594620$18(final Audio594620 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the listener version, this builds the dialog before setting the fields.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoDataFields();
        this.audio.createTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoUI();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
