package com.mivorio.dev897117.app1034306;

/**
 * Same sequence as Audio594662AudioItemTrackInfoListener, but without track info, so title, artist and album
 * stay empty.
 */
final class AudioItemUpdateRunnable implements Runnable
{
    final Audio594662 activity;
    final AudioItem audioItem;

    AudioItemUpdateRunnable(Audio594662 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

	public final void run()
	{
        activity.removeDialog(Audio594662.DIALOG_GETTING_TRACK_INFO);

		activity.clearTrackInfo();
        // Called before the fields below are set, unlike in Audio594662AudioItemTrackInfoListener.
        activity.prepareTrackInfoDialog();
        activity.itemName = audioItem.title;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackInfoExtra = "";
        activity.itemDescription = audioItem.description;

        activity.updateTrackInfoViews();

		activity.trackInfoLoaded = true;
        activity.showDialog(Audio594662.DIALOG_TRACK_INFO);
	}
}
