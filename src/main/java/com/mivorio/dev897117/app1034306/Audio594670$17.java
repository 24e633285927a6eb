/*
 * Fills the activity's track-info fields from a TrackInfo result and shows dialog 2 after removing
 * dialog 3; a null result leaves artist, album and year empty.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594670$17 implements TrackInfoListener {
				final Audio594670 activity;
				final AudioItem item;
				
				Audio594670$17 (Audio594670 activity, AudioItem item) {
					this.activity = activity;
					this.item = item;
				}
				
				@Override
				public final void onTrackInfo(TrackInfo trackInfo) {
					activity.removeDialog(3);
					activity.clearTrackInfoDialog();
					// The title and description always come from the item and never from
					// trackInfo, and the shoutcast field is cleared in both cases.
					activity.trackInfoTitle = item.title;				
					if (trackInfo != null) {
						activity.trackInfoArtist = trackInfo.artist;
						activity.trackInfoAlbum = trackInfo.album;
						activity.trackInfoYear = trackInfo.year;
					}
					else {
						activity.trackInfoArtist = "";
						activity.trackInfoAlbum = "";
						activity.trackInfoYear = "";
					}
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = item.description;
					activity.updateTrackInfoViews();
					activity.showingTrackInfo = true;
					activity.prepareTrackInfoDialog();
					activity.showDialog(2);
				}
			}
