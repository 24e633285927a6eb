/*
 * Passes a finished load for one audio item back to its owner; on a failure with status code -3 or
 * -1 it keeps the response text in mLastBadHtml and ignores other codes.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594660$16 implements PageLoader.LoadCallback {
	final Audio594660 outer;
	final AudioItem item;

	Audio594660$16(final Audio594660 owner, AudioItem audioItem) {
		outer = owner;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		Audio594660.access$3100(outer, item, loadResult);
	}

	@Override
	public final void onFailed(String response, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			outer.mLastBadHtml = response;
		}
	}
}
