/*
 * Passes a load result for the stored item back to the activity through access$3100, and stores
 * the error message on the activity only for codes -3 and -1.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594616$16 implements DownloadManager.LoadCallback
{
    final Audio594616 activity;
    final AudioItem item;

    Audio594616$16(Audio594616 audio594616, AudioItem audioitem)
    {
        activity = audio594616;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        Audio594616.access$3100(activity, item, result);
    }

    @Override
    public final void onError(String result, int code)
    {
    	if (code == -3 || code == -1) {
    		activity.errorMessage = result;
    	}
    }
}
