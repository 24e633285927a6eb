/*
 * Fallback runnable that opens dialog 2 for one AudioItem showing only its title and description,
 * with every track field set to an empty string.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594667$18 implements Runnable
{
	final Audio594667 this$0;
	final /* synthetic */ AudioItem val$a;

	Audio594667$18(final Audio594667 outer, final AudioItem item)
	{
		this.this$0 = outer;
		this.val$a = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audio594667.clearDialogState(this.this$0);
		// Unlike the TrackInfoListener path, prepareTrackInfoDialog runs here before the fields
		// are filled.
		Audio594667.prepareTrackInfoDialog(this.this$0);
		this.this$0.itemTitle = this.val$a.title;
		this.this$0.trackTitle = "";
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackComment = "";
		this.this$0.itemDescription = this.val$a.description;
		Audio594667.updateTrackInfoViews(this.this$0);
		this.this$0.infoLoaded = true;
		this.this$0.showDialog(2);
	}
}
