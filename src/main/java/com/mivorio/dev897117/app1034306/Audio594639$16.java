/*
 * Listener that passes the track info loaded for one AudioItem back to the Audio594639 instance
 * that created it, and stores error content on that instance for two specific error codes.
 */
package com.mivorio.dev897117.app1034306;

/*
* ItemListener implementation methods
* */

final class Audio594639$16
        implements StreamInfoTask.ItemListener
{
    final Audio594639 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(TrackInfo2 updatedItem)
    {
        // Both the original item and the updated info are passed on to showTrackInfo.
        this$0.showTrackInfo(val$item, updatedItem);
    }

     Audio594639$16(Audio594639 audio594639, AudioItem audioitem)
    {
        this$0 = audio594639;
        val$item = audioitem;
    }

    @Override
    public final void onError(String content, int errCode)  {
        // Remember the received content for these error codes.
        if ((errCode == -3) || (errCode == -1)) {
            this$0.lastBadHtml = content;
        }
    }
}
