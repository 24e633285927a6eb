/*
 * A listener created for one AudioItem: onLoaded passes that item and its TrackInfo2 to the
 * activity through access$3100.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594627$16 implements TrackInfo2Loader.ItemListener
{
    Audio594627$16(Audio594627 audio594627, AudioItem audioitem)
    {
        super();
        activity = audio594627;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the string in lastBadHtml; any other code is ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        Audio594627.access$3100(activity, item, trackinfo2);
    }

    final Audio594627 activity;
    final AudioItem item;
}
