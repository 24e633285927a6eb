/*
 * Forwards a stream info lookup for one AudioItem to its owner: results are shown as track info,
 * error codes -3 and -1 keep the response body, others are ignored.
 */
package com.mivorio.dev897117.app1034306;

import com.mivorio.dev897117.app1034306.StreamInfoTask.ItemListener;

final class TrackLoadCallback implements ItemListener {
	final Audio594624 owner;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String responseBody, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.loadErrorMessage = responseBody;
		}
	}
	TrackLoadCallback(Audio594624 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
