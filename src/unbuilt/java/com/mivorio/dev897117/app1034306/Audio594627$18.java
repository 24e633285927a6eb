/*
 * Shows the same track-info dialog for one item when there is no TrackInfo: only title and
 * description come from the item, and every other field is set to an empty string before dialog 2
 * is shown.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594627$18
    implements Runnable
{
    Audio594627$18(Audio594627 audio594627, AudioItem audioitem)
    {
        super();
        activity = audio594627;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio594627.access$4900(activity);
        // Unlike the TrackInfoListener path, access$5100 runs here before the fields are filled,
        // not after them.
        Audio594627.access$5100(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio594627.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio594627 activity;
    final AudioItem item;
}
