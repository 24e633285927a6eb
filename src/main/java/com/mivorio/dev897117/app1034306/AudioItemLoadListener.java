/*
 * Listens to a stream info task: a loaded track info is passed with its audio item to the
 * activity, while an error only records its message, and only for codes -3 and -1.
 */
package com.mivorio.dev897117.app1034306;

final class AudioItemLoadListener implements StreamInfoTask.ItemListener
{
    final Audio594662 activity;
    final AudioItem audioItem;

    AudioItemLoadListener(Audio594662 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
	public final void onLoaded(TrackInfo2 item)
    {
        activity.onStreamInfoLoaded(audioItem, item);
    }

	@Override
	public final void onError(String error, int httpStatusCode)
	{
      if (httpStatusCode == -3 || httpStatusCode == -1) {
        activity.errorMessage = error;
      }
	}
}
