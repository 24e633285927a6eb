/*
 * Forwards a track-info lookup's result for one AudioItem to the activity, and on error codes -3
 * or -1 keeps the returned HTML on the activity.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoLoadCallback implements StreamInfoTask.ItemListener {
	final Audio594643 activity;
	final AudioItem item;

	TrackInfoLoadCallback(Audio594643 audioActivity, AudioItem item) {
		activity = audioActivity;
		this.item = item;
	}
	
	@Override
	final public void onLoaded(TrackInfo2 result) {
		activity.onLoadResult(item, result);
	}
	
	@Override
	final public void onError(String html, int result) {
		if(result == -3 || result == -1) {
			activity.lastLoadedHtml = html;
		}
	}
}
