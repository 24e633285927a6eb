/*
 * Fills the activity's track-info fields for one AudioItem once its TrackInfo arrives, then shows
 * dialog 2 in place of dialog 3. Title and description come from the item. Artist, album and year
 * come from the result, or are empty strings when it is null, and the shoutcast field is always
 * cleared.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594627$17 implements TrackInfoListener
{
    Audio594627$17(Audio594627 audio594627, AudioItem audioitem)
    {
        super();
        activity = audio594627;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio594627.access$4900(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio594627.access$4700(activity);
        // All fields are filled and showingTrackInfo is set before showDialog(2) is called.
        activity.showingTrackInfo = true;
        Audio594627.access$5100(activity);
        activity.showDialog(2);
    }

    final Audio594627 activity;
    final AudioItem item;
}
