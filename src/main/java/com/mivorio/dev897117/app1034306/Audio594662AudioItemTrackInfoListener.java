/*
 * Callback for a finished track-info lookup. It closes the activity's progress dialog, copies the
 * item's name and description and the info's title, artist and album into the activity's fields,
 * and refreshes the views. It then opens the track-info dialog. The only state it holds is the
 * activity and item given to the constructor.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Fills the activity's track fields from the info and shows dialog 2 in place of dialog 3.
 */
final class Audio594662AudioItemTrackInfoListener implements TrackInfoListener
{
    final Audio594662 activity;
    final AudioItem audioItem;

    Audio594662AudioItemTrackInfoListener(Audio594662 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
        // removeDialog drops the managed progress dialog entirely, so the next showDialog for it
        // builds a new one.
        activity.removeDialog(Audio594662.DIALOG_GETTING_TRACK_INFO);

		// Cleared first. A null info leaves title, artist and album empty instead of keeping the
		// previous track's values.
		activity.clearTrackInfo();
        activity.itemName = audioItem.title;
		if (info != null)
		{
            activity.trackTitle = info.title;
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
		}
		else
		{
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
		}
        activity.trackInfoExtra = "";
        activity.itemDescription = audioItem.description;

        activity.updateTrackInfoViews();

		// Set only after updateTrackInfoViews, just before prepareTrackInfoDialog and the dialog.
		activity.trackInfoLoaded = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio594662.DIALOG_TRACK_INFO);
	}
}
