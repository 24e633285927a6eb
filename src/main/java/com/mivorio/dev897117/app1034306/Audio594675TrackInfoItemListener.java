/*
 * Connects a StreamInfoTask's callbacks to one Audio594675 and the AudioItem it was made for. A
 * parsed result goes to showTrackInfo with that item. An error with code -3 or -1 stores the
 * returned page in lastBadHtml, and any other code changes nothing.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594675TrackInfoItemListener implements StreamInfoTask.ItemListener {
	final Audio594675 audio;
	final AudioItem item;

	Audio594675TrackInfoItemListener(final Audio594675 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 trackInfo) {
		// The loaded info is passed on for the item this listener was made for.
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Keep the page that could not be parsed
		if (errorCode == -3
				|| errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
