/*
 * Relays a stream-info lookup for one audio item to the owning activity: found info goes to its
 * async display, and some result pages are stored on it.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594635$16 implements StreamInfoTask.ItemListener {

	final Audio594635 owner;
	private final AudioItem item;
	
	Audio594635$16(Audio594635 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(TrackInfo2 trackInfo) {

		owner.showTrackInfoAsync(item, trackInfo);
	}

	@Override
	public final void onResult(String html, int resultCode) {

		// keep the page for result codes -3 and -1
		if (resultCode == -3 || resultCode == -1)
			owner.lastBadHtml = html;
	}
}
