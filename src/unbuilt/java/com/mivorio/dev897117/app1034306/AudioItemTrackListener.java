/*
 * Passes stream info loaded for one AudioItem to the activity, and records the stream URL for
 * certain load errors.
 */
package com.mivorio.dev897117.app1034306;

final class AudioItemTrackListener implements StreamInfoTask.ItemListener {
	final Audio594638 activity;

	final AudioItem item;
	
	AudioItemTrackListener(Audio594638 audio594638, AudioItem a) {
		activity = audio594638;
		item = a;
	}
	
	@Override
	public final void onItemLoaded(TrackInfo2 trackInfo) {
		activity.applyStreamInfo(item, trackInfo);
	}
	
	@Override
	public final void onItemError(String streamUrl, int sampleRate) {
		// Only sampleRate values -3 and -1 record the URL; any other error code is ignored.
		if(sampleRate == -3 || sampleRate == -1)
		{
			activity.errorStreamUrl = streamUrl;
		}
	}
}
