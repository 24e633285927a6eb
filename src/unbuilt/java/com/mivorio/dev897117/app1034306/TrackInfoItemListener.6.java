package com.mivorio.dev897117.app1034306;

final class TrackInfoItemListener implements ItemInfoLoader.ItemListener {
	final Audio594675 audio;
	final AudioItem item;

	TrackInfoItemListener(final Audio594675 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo2 trackInfo) {
		// The loaded info is passed on for the item this listener was made for.
		Audio594675.showTrackInfo(audio, item, trackInfo);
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
