/*
 * Resets the activity's track-info fields to the item's title and description, blanks the others,
 * and shows the info dialog without any lookup result.
 */
package com.mivorio.dev897117.app1034306;

final class ResetItemRunnable implements Runnable {
    final Audio594656 audio;
    final AudioItem item;

    ResetItemRunnable(Audio594656 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run() {
		audio.removeDialog(3);
        audio.markTrackInfoUpdated();
        // Unlike InfoResultListener, this prepares the dialog before the fields are set and the
        // views refreshed.
        audio.prepareTrackInfoDialog();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
