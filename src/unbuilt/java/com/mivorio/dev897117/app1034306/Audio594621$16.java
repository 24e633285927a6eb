/*
 * Listener bound to one audio item: track info goes with that item to showTrackInfo, and html from
 * error codes -3 or -1 is kept.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594621$16 implements TrackInfoLoader.Listener {
	final
	Audio594621 outer;

	Audio594621$16(Audio594621 audio594621, AudioItem audioitem)
	{
		outer = audio594621;
		item = audioitem;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	final AudioItem item;
}
