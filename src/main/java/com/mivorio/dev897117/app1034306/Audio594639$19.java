/*
 * Runnable that removes dialog 3 on Audio594639 and shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594639$19
        implements Runnable
{
    final Audio594639 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio594639$19(Audio594639 audio594639)
    {
        this$0 = audio594639;
    }
}
