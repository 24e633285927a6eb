/*
 * Passes loaded info, together with its item, to the activity. On an error it keeps the message
 * only for codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev897117.app1034306;

final class ItemLoadListener implements TrackInfoFetcher.ItemListener {

	final Audio594625 activity;
	final AudioItem item;

	ItemLoadListener(Audio594625 param, AudioItem item) {
		this.activity = param;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		activity.onTrackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.trackInfoError = errorMessage;
		}
	}

}
