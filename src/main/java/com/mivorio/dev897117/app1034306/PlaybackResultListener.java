/*
 * Passes one item's stream-info result to its owner's showTrackInfo and keeps some error texts.
 */
package com.mivorio.dev897117.app1034306;

final class PlaybackResultListener implements StreamInfoTask.ItemListener {
	final Audio594648 owner;
	final AudioItem item;

	PlaybackResultListener(final Audio594648 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String err, int errCode) {
		// Only codes -3 and -1 store the error text in lastBadHtml; other codes are ignored.
		if(errCode == -3 || errCode == -1)
			owner.lastBadHtml = err;
	}
}
