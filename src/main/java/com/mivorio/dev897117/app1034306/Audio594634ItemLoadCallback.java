/*
 * Routes one stream-info task's results to its owner: a loaded track is shown for the captured
 * item, and some error texts are stored on the owner.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594634ItemLoadCallback implements StreamInfoTask.ItemListener {
	final Audio594634 owner;
	final AudioItem item;

	Audio594634ItemLoadCallback(Audio594634 owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
    public final void onLoaded(TrackInfo2 trackInfo) {
		// Uses the item fixed at construction, so each callback serves exactly one item.
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
    public final void onError(String errorInfo, int errorType) {
		// Only error types -3 and -1 keep their error text. Other types are ignored.
		if ((errorType == -3) ||
				(errorType == -1)) {
			owner.lastBadHtml = errorInfo;
		}
	}
}
