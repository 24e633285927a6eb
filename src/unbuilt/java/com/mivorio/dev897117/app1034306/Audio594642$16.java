/*
 * Handles the outcome of a track-info request for one AudioItem: a result goes to
 * owner.showTrackInfo, and only error codes -3 and -1 keep their message in owner.lastLoadedHtml.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594642$16 implements TrackInfoRequest.ItemListener
{

	Audio594642$16(Audio594642 audio594642, AudioItem audioitem)
	{
		owner = audio594642;
		item = audioitem;
	}

	@Override
	public final void onError(String msg, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			owner.lastLoadedHtml = msg;
	}

	@Override
	public final void onResult(TrackInfoResult trackinfo)
	{
		owner.showTrackInfo(item, trackinfo);
	}

	final Audio594642 owner;
	final AudioItem item;
}
