/*
 * Forwards a loaded stream info result for one item to Audio594619. For error codes -3 and -1 it
 * stores the message in the activity's streamError, and it ignores every other code.
 */
package com.mivorio.dev897117.app1034306;

final class ItemLoadListener implements StreamInfoTask.ItemListener
{

    final Audio594619 activity;
    final AudioItem item;

    ItemLoadListener(Audio594619 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo)
    {
        Audio594619.onStreamInfoLoaded(activity, item, trackinfo);
    }

    @Override
    public final void onError(String s, int j)
    {
        if (j == -3 || j == -1)
        {
            activity.streamError = s;
        }
    }
}
