/*
 * Shows an item's track info with no looked-up data. It removes dialog 3, takes title and
 * description from the item, blanks the other four fields, sets showingTrackInfo and opens dialog
 * 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594650$18
    implements Runnable
{

    Audio594650$18(Audio594650 audio594650, AudioItem audioitem)
    {
        activity = audio594650;
        item = audioitem;
    }

    public final void run()
    {
        activity.removeDialog(3);
        Audio594650.access$4900(activity);
        Audio594650.access$5100(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio594650.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio594650 activity;
    final AudioItem item;
}
