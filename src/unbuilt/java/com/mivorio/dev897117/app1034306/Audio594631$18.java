/*
 * Shows the track-info dialog for one item without looked-up details: it removes dialog 3, takes
 * title and description from the item, blanks artist, album, year and shoutcast, marks track info
 * as showing and opens dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594631$18
    implements Runnable
{

    Audio594631$18(Audio594631 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio594631.access$4900(activity);
        Audio594631.access$5100(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio594631.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio594631 activity;
    final AudioItem item;
}
