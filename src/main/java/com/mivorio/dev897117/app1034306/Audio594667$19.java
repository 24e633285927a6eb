/*
 * Uses the outer Audio594667 as the Toast Context for the R.string.unable_to_get_track_info
 * message, touching no track fields and not opening dialog 2.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audio594667$19 implements Runnable
{
	final Audio594667 this$0;

	Audio594667$19(final Audio594667 outer)
	{
		this.this$0 = outer;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
