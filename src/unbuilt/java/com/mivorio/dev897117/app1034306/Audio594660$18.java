/*
 * Shows dialog 2 for one audio item without fetched info: after closing dialog 3, it takes the
 * title and description from the item and leaves artist, album, year and Shoutcast empty.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594660$18 implements Runnable {
	final Audio594660 outer;
	final AudioItem item;

	Audio594660$18(final Audio594660 owner, AudioItem audioItem) {
		outer = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio594660.access$4900(outer);
		Audio594660.access$5100(outer);
		outer.mTrackInfoTitle = item.title;
		outer.mTrackInfoArtist = "";
		outer.mTrackInfoAlbum = "";
		outer.mTrackInfoYear = "";
		outer.mTrackInfoShoutcast = "";
		outer.mTrackInfoDescription = item.description;
		Audio594660.access$4700(outer);
		outer.mShowingTrackInfo = true;
		outer.showDialog(2);
	}
}
