/*
 * Passes the StreamInfoTask callbacks for one AudioItem on to an Audio594644 owner. A loaded
 * result goes to owner.onTrackInfo together with the item, and some errors are stored on the
 * owner.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594644TrackInfoItemListener implements StreamInfoTask.ItemListener
{
	final Audio594644 owner;
	final AudioItem item;

	Audio594644TrackInfoItemListener(final Audio594644 audio594644, final AudioItem item)
	{
		owner = audio594644;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 ti)
	{
		owner.onTrackInfo(item, ti);
	}

	@Override
	public final void onError(final String err, final int status)
	{
		// Only statuses -3 and -1 store the error text on the owner. Other errors are dropped.
		if ((status == -3) || (status == -1))
		{
			owner.trackInfoError = err;
		}
	}
}
