/*
 * Turns a TrackInfo for one AudioItem into the owner's track-info dialog. It closes the progress
 * dialog, fills the owner's info fields from the item and the result, then marks the info ready
 * and shows the track-info dialog.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594644TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio594644 owner;
	final AudioItem item;

	Audio594644TrackInfoLoadedListener(final Audio594644 audio594644, final AudioItem item)
	{
		owner = audio594644;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo i)
	{
		owner.removeDialog(Audio594644.DIALOG_GETTING_TRACK_INFO);

		owner.resetTrackInfo();

		owner.infoTitle = item.title;

		// A null TrackInfo gives empty strings, not nulls. Title and description always come from
		// the item.
		if (i != null)
		{
			owner.infoAlbum = i.album;
			owner.infoArtist = i.artist;
			owner.infoYear = i.year;
		}
		else
		{
			owner.infoAlbum = "";
			owner.infoArtist = "";
			owner.infoYear = "";
		}

		owner.infoShoutcast = "";

		owner.infoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.trackInfoReady = true;

		owner.prepareTrackInfoDialog();

		owner.showDialog(Audio594644.DIALOG_TRACK_INFO);
	}
}
