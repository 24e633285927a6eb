/*
 * Handles stream info for one captured AudioItem: a loaded TrackInfo2 is passed with the item to
 * Audio594622.access$3100.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594622$16 implements com.mivorio.dev897117.app1034306.StreamInfoTask.ItemListener
{
	final com.mivorio.dev897117.app1034306.Audio594622 this$0;
	final com.mivorio.dev897117.app1034306.AudioItem val$item;
	
	Audio594622$16(com.mivorio.dev897117.app1034306.Audio594622 audio, com.mivorio.dev897117.app1034306.AudioItem item) {
		this$0 = audio;
		val$item = item;
	}
	
	@Override
	public final void onLoaded(com.mivorio.dev897117.app1034306.TrackInfo2 result) {
		com.mivorio.dev897117.app1034306.Audio594622.access$3100(this$0, val$item, result);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
		// ignored.
		if ((code == -3) || (code == -1)) this$0.lastBadHtml = html;
	}
}
