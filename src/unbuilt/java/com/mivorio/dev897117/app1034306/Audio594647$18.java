/*
 * Opens the track-info dialog for an item without fetched details: after removing dialog 3 and
 * preparing the dialog, it sets the title and description from the item, blanks artist, album,
 * year and shoutcast, then shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594647$18 implements Runnable
{
    final Audio594647 audio;
    final AudioItem item;

    Audio594647$18(final Audio594647 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.dismissTrackInfoDialog();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
