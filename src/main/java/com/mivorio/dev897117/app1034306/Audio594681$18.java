/*
 * Runnable fallback that shows dialog 2 for one audio item with only its title and description,
 * leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594681$18 implements Runnable {
    final Audio594681 owner;
    final AudioItem item;

    Audio594681$18(Audio594681 audio594681, AudioItem audioItem) {
        this.owner = audio594681;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the fields are cleared first, and showingTrackInfo is set just
        // before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // prepareTrackInfoDialog runs before the display is filled, unlike the callback version.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.fillInTrackInfoDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
