/*
 * Track-info lookup listener for one AudioItem. It passes each TrackInfo2 to the activity's
 * showTrackInfo, and stores the message as lastErrorHtml when the status code is -3 or -1.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594650$16
    implements StreamInfoTask.ItemListener
{

    Audio594650$16(Audio594650 audio594650, AudioItem audioitem)
    {
        activity = audio594650;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            activity.lastErrorHtml = s;
        }
    }

    final Audio594650 activity;
    final AudioItem item;
}
