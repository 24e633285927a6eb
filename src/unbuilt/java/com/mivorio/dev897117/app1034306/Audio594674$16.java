/*
 * Load callback tied to one Audio594674 and AudioItem: a result goes to showTrackInfo, and error
 * codes -3 and -1 store the HTML in lastBadHtml.
 */
package com.mivorio.dev897117.app1034306;

final class TrackLoadCallback implements DownloadManager.LoadCallback
{
	final Audio594674 outer;
	final AudioItem item;

	TrackLoadCallback(Audio594674 audio594674, AudioItem audioitem) {
		outer = audio594674;
		item = audioitem;

	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if(errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = html;
	}

}
