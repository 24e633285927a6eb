/*
 * Resets the owner's track info to the item's title and description with the other fields blank,
 * refreshes the views, marks the info ready, and replaces the progress dialog with the track info
 * dialog.
 */
package com.mivorio.dev897117.app1034306;

final class ClearTrackInfoRunnable implements Runnable
{
	final Audio594644 owner;
	final AudioItem item;

	ClearTrackInfoRunnable(final Audio594644 audio594644, final AudioItem item)
	{
		owner = audio594644;
		this.item = item;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(Audio594644.DIALOG_GETTING_TRACK_INFO);

		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();

		owner.infoTitle = item.title;

		owner.infoAlbum = "";
		owner.infoArtist = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";

		owner.infoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.trackInfoReady = true;

		owner.showDialog(Audio594644.DIALOG_TRACK_INFO);
	}
}
