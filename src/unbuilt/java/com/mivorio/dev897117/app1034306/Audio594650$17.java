/*
 * Handles a track-info result for one item. It removes dialog 3, fills the activity's track-info
 * fields from the item and the result, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594650$17
    implements TrackInfoListener
{

    Audio594650$17(Audio594650 audio594650, AudioItem audioitem)
    {
        activity = audio594650;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio594650.access$4900(activity);
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings instead of null; the
        // Shoutcast field is always cleared.
        if (trackinfo != null)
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
        Audio594650.access$4700(activity);
        activity.showingTrackInfo = true;
        Audio594650.access$5100(activity);
        activity.showDialog(2);
    }

    final Audio594650 activity;
    final AudioItem item;
}
