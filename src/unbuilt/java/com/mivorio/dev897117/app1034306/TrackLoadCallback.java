/*
 * Hands a completed load to the owner's showTrackInfo for this item; on error it only records the
 * reason in lastBadHtml.
 */
package com.mivorio.dev897117.app1034306;

final class TrackLoadCallback implements DownloadManager.LoadCallback {
	final AudioItem item;

	TrackLoadCallback(Audio594636 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio594636 owner;

	@Override
	public final void onLoaded(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onLoadError(String reason, int resultCode) {
		// Any other result code leaves lastBadHtml unchanged.
		if (resultCode == -3 || resultCode == -1) {
			owner.lastBadHtml = reason;
		}
	}
}
