/*
 * Fills the owner's track-info fields from fetched track info and the stored item, then refreshes
 * the views, marks the info as showing, prepares the dialog, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoReadyListener implements TrackInfoListener {

    final AudioItem item;
    final Audio594629 owner;

    TrackInfoReadyListener(Audio594629 audio594629, AudioItem audioitem) {
        owner = audio594629;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);

        Audio594629.clearTrackInfo(owner);

        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings, while title and
        // description always come from the item.
        if (trackinfo != null) {

            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio594629.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio594629.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
