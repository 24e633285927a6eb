/*
 * Listener for one item's track-info lookup: results go to the activity's showTrackInfo, and some
 * errors keep the returned HTML.
 */
package com.mivorio.dev897117.app1034306;

import com.mivorio.dev897117.app1034306.TrackInfoLookup.ItemListener;

final class TrackInfoItemListener implements ItemListener {
	final AudioItem	item;
	final Audio594646 activity;

	TrackInfoItemListener(final Audio594646 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(final String html, final int errorCode) {
		// Case -3 falls through to -1, so both codes store the HTML in lastBadHtml; any other code
		// is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
		}
	}
}
