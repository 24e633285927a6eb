/*
 * Forwards stream-info results for one AudioItem to its Audio594678 owner; loaded info is passed
 * on, and only error types -3 and -1 record their message.
 */
package com.mivorio.dev897117.app1034306;

final class AudioResultListener implements StreamInfoTask.ItemListener
{

   AudioResultListener (Audio594678 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   final Audio594678 owner;
   
   final AudioItem item;
   
@Override
public final void onLoaded(TrackInfo2 info)
    {
      owner.onTrackInfoLoaded(item, info);
    }

@Override
public final void onError(String screenReaderText, int errorType)
    {
       if ((errorType == -3) || (errorType == -1))
       {
          owner.lastErrorMessage = screenReaderText;
       }
    }
}
