/*
 * Fills the activity's track fields from the item alone, leaving artist, album, genre and comment
 * empty, then marks the info as loaded and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594616$18 implements Runnable
{
    final Audio594616 activity;
    final AudioItem item;

    Audio594616$18(Audio594616 audio594616, AudioItem audioitem)
    {
        activity = audio594616;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio594616.access$4900(activity);
        Audio594616.access$5100(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        // Unlike the track info callback, access$5100 is called before the fields are set rather
        // than after.
        Audio594616.access$4700(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
