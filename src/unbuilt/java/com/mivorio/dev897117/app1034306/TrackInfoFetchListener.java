/*
 * Relays a track-info fetch for one item back to its owner, passing results to showTrackInfo.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoFetchListener implements StreamInfoTask.ItemListener {
	final Audio594669 owner;
	final AudioItem item;
	
	TrackInfoFetchListener(Audio594669 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
    public final void onError(String badHtml, int errorCode) {
		// Only codes -3 and -1 store badHtml; other codes leave lastBadHtml unchanged.
		if ((errorCode == -3) || 
			(errorCode == -1)) {
			owner.lastBadHtml = badHtml;
		}
	}
}
