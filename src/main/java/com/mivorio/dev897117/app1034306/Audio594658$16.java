package com.mivorio.dev897117.app1034306;

final class Audio594658$16
	implements StreamInfoTask.ItemListener
{
    final Audio594658 activity;
    final AudioItem val$track;

    Audio594658$16(Audio594658 audio, AudioItem audioitem)
    {
        activity = audio;
        val$track = audioitem;
    }

	@Override
	public final void onLoaded(TrackInfo2 loadResult)
	{
		activity.showTrackInfo(val$track, loadResult);
	}

	@Override
	public final void onError(String url, int code)
	{
        // The url is kept as lastBadHtml only for codes -3 and -1. Other codes are ignored.
        if (code == -3 || code == -1)
            activity.lastBadHtml = url;
	}
}
