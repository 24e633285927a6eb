/*
 * Relays a StreamInfoTask outcome for one AudioItem to the outer Audio594667: a loaded TrackInfo2
 * goes to handleLoadResult, while error text is kept in errorMessage only for codes -3 and -1,
 * other codes leaving it unchanged.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594667$16 implements StreamInfoTask.ItemListener
{
	final Audio594667 this$0;
	final /* synthetic */ AudioItem val$a;

	Audio594667$16(final Audio594667 outer, final AudioItem item)
	{
		this.this$0 = outer;
		this.val$a = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 result)
	{
		Audio594667.handleLoadResult(this.this$0, this.val$a, result);
	}

	@Override
	public final void onError(final String error, final int streamErrorCode)
	{
		if ((streamErrorCode == -3) || (streamErrorCode == -1))
		{
			this.this$0.errorMessage = error;
		}
	}
}
