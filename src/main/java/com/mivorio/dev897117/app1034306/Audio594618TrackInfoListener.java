/*
 * Handles a track info result for one item. It closes the progress dialog, resets the state, takes
 * the title and description from the item and the artist, album and year from the result, clears
 * shoutcast, refreshes the views and text, and then shows the dialog.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594618TrackInfoListener implements TrackInfoListener {
    final Audio594618 outer;
    final AudioItem item;

    Audio594618TrackInfoListener(Audio594618 audio594618, AudioItem audioitem) {
        outer = audio594618;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(Audio594618.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the artist, album and year left blank.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoText();
        outer.showDialog(Audio594618.DIALOG_TRACK_INFO);
    }
}
