/*
 * Passes one AudioItem's StreamInfoTask results to its Audio594626 owner. A successful load goes
 * to onItemLoaded together with the item. An error changes only the owner's redirectUrl, and only
 * for code -3 or -1.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Forwards one item's load result to its owner. onError may overwrite the owner's redirectUrl.
 */
final class Audio594626ItemLoadCallback implements StreamInfoTask.ItemListener {
	final Audio594626 owner;
	final AudioItem item;

	Audio594626ItemLoadCallback(Audio594626 receiver, AudioItem audioItem) {
		owner = receiver;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		owner.onItemLoaded(item, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
			// only these two codes carry a URL worth keeping
			if (responseCode == -3 || responseCode == -1) {
				owner.redirectUrl = url;
			}
	}
}
