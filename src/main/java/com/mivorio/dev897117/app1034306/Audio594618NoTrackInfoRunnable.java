/*
 * Shows the track info dialog with only the item's own title and description. It closes the
 * progress dialog, resets the state, clears the artist, album, year and shoutcast fields,
 * refreshes the views, and marks the dialog as showing.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594618NoTrackInfoRunnable implements Runnable {
    final Audio594618 outer;
    final AudioItem item;

    Audio594618NoTrackInfoRunnable(Audio594618 audio594618, AudioItem audioitem) {
        outer = audio594618;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio594618.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfoState();
        outer.updateTrackInfoText();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio594618.DIALOG_TRACK_INFO);
    }
}
