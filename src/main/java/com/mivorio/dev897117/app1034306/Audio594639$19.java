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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio594639$19(Audio594639 audio594639)
    {
        this$0 = audio594639;
    }
}
