/*
 * Fills the owner's track info fields from a fetched TrackInfo plus the item's title and
 * description, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoDialogListener
      implements TrackInfoListener
{
    final Audio594677 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio594677 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.removeLyricsViewIfAdded();
        owner.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year blank instead of
        // keeping values from an earlier track.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.addLyricsViewIfNeeded();
        owner.showingTrackInfo = true;
        // Here removeTrackInfo runs after the fields are filled and just before the dialog is
        // shown.
        owner.removeTrackInfo();
        owner.showDialog(2);
    }
}
