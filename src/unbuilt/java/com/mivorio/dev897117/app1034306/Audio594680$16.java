/*
 * Hands a finished load for the captured item to the outer activity. For error codes -3 and -1 it
 * also stores the error text in the activity's lastBadHtml.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594680$16 implements DownloadManager.LoadCallback {
    final AudioItem item;
    final Audio594680 outer;

    Audio594680$16(Audio594680 activity, AudioItem item1)
    {
        outer = activity;
        item = item1;
    }

	@Override
	public final void onLoaded(LoadResult loadresult) {
        Audio594680.access$3100(outer, item, loadresult);
	}

	@Override
	public final void onLoadError(String s, int j) {
		// Any other error code is ignored, so lastBadHtml keeps its earlier value.
		if (j == -3 || j == -1) {
            outer.lastBadHtml = s;
		}
	}
}
