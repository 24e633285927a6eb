/*
 * Fills the activity's track fields from the item and any returned track info, marks the info as
 * loaded, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594616$17 implements TrackInfoCallback
{
    final Audio594616 activity;
    final AudioItem item;

    Audio594616$17(Audio594616 audio594616, AudioItem audioitem)
    {
        activity = audio594616;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio594616.access$4900(activity);
        activity.trackTitle = item.title;
        // A null trackinfo sets artist, album and genre to empty strings instead of keeping
        // earlier values.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audio594616.access$4700(activity);
        activity.trackInfoLoaded = true;
        Audio594616.access$5100(activity);
        activity.showDialog(2);
    }
}
