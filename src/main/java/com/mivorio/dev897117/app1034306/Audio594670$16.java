/*
 * A listener for one AudioItem: on success it passes the TrackInfo2 to the activity. On error it
 * keeps the returned HTML in lastBadHtml, but only for status codes -3 and -1.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594670$16 implements StreamInfoTask.ItemListener {
				final Audio594670 activity;
				final AudioItem item;
				
				Audio594670$16 (Audio594670 activity, AudioItem item) {
					this.activity = activity;
					this.item = item;
				}
				
				@Override
				public final void onLoaded(TrackInfo2 trackInfo) {
					activity.showTrackInfo(item, trackInfo);
				}

				@Override
				public final void onError(String badHtml, int statusCode) {
					if (statusCode == -3
						|| statusCode == -1) {
						activity.lastBadHtml = badHtml;
					}
				}
			}
