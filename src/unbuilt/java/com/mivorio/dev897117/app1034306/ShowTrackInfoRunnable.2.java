/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast blanked. It clears and prepares the owner's track-info state before
 * filling the fields, then updates the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev897117.app1034306;

final class ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio594629 owner;

    ShowTrackInfoRunnable(Audio594629 audio594629, AudioItem audioitem) {
        owner = audio594629;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio594629.clearTrackInfo(owner);
        Audio594629.prepareTrackInfoDialog(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio594629.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
