/*
 * Removes dialog 3, fills the owner's track-info fields and shows dialog 2. Title and description
 * always come from the item. Artist, album and year come from the value, or are set to empty
 * strings when it is null. trackInfoShoutcast is cleared either way.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594617$17 implements TrackInfoListener {

		final Audio594617 owner;
		final AudioItem item;

		Audio594617$17(Audio594617 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo value){
		    owner.removeDialog(3);
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
		    if (value != null) {
                owner.trackInfoArtist = value.artist;
                owner.trackInfoAlbum = value.album;
                owner.trackInfoYear = value.year;
		    }
		    else {
		        owner.trackInfoArtist = "";
		        owner.trackInfoAlbum = "";
		        owner.trackInfoYear = "";
		    }
		    owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDisplay();
            owner.showDialog(2);
		}
	}
