/*
 * A Runnable that shows dialog 2 with only the item's title and description, blanking artist,
 * album, year and the shoutcast field, after removing dialog 3.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594670$18 implements Runnable {
				final Audio594670 activity;
				final AudioItem item;
				
				Audio594670$18 (Audio594670 activity, AudioItem item) {
					this.activity = activity;
					this.item = item;
				}
				
				@Override
				public final void run() {
					activity.removeDialog(3);
					activity.clearTrackInfoDialog();
					// Unlike the TrackInfo listener, this calls prepareTrackInfoDialog before the
					// fields are filled and the views updated.
					activity.prepareTrackInfoDialog();
					activity.trackInfoTitle = item.title;
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = item.description;
					activity.updateTrackInfoViews();
					activity.showingTrackInfo = true;
					activity.showDialog(2);					
				}
			}
