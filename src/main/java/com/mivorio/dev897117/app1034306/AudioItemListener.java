/*
 * Passes stream-info results for one audio item to its Audio594654: loaded track info goes to
 * handleTrackInfo with that item, and only error codes -3 and -1 record their message.
 */
package com.mivorio.dev897117.app1034306;

final class AudioItemListener implements StreamInfoTask.ItemListener {
	
	private final Audio594654 audio;
	private final AudioItem item;

	AudioItemListener(Audio594654 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 track) {
		audio.handleTrackInfo(item, track);
	}

	@Override
	public final void onError(String errMessage, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			// Overwrites any earlier message, so only the latest such error is kept.
			audio.lastErrorMessage = errMessage;
			break;
		default:
			// other errors are ignored
		}
	}

}
