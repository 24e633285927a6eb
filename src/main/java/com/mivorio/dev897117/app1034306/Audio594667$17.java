/*
 * Handles a TrackInfo lookup for one AudioItem on the outer Audio594667 by closing dialog 3,
 * clearing dialog state, filling the track fields and opening dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594667$17 implements TrackInfoListener
{
	final Audio594667 this$0;
	final /* synthetic */ AudioItem val$a;

	Audio594667$17(final Audio594667 outer, final AudioItem item)
	{
		this.this$0 = outer;
		this.val$a = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		this.this$0.removeDialog(3);
		Audio594667.clearDialogState(this.this$0);
		this.this$0.itemTitle = this.val$a.title;
		// A null info leaves title, artist and album as empty strings rather than null; the item
		// title and description always come from the AudioItem.
		if (info != null)
		{
			this.this$0.trackTitle = info.title;
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
		}
		else
		{
			this.this$0.trackTitle = "";
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
		}
		this.this$0.trackComment = "";
		this.this$0.itemDescription = this.val$a.description;
		Audio594667.updateTrackInfoViews(this.this$0);
		// infoLoaded is set after updateTrackInfoViews and before prepareTrackInfoDialog and dialog 2.
		this.this$0.infoLoaded = true;
		Audio594667.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
