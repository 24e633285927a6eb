/*
 * Ends a failed track-info lookup for the activity it holds. The loading spinner goes away and a
 * long-lasting message reports the failure, so the user is not left waiting.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows an error toast, using the activity as the toast's context.
 */
final class Audio594645TrackInfoErrorRunnable implements Runnable {
    final Audio594645 activity;
    
    Audio594645TrackInfoErrorRunnable(final Audio594645 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio594645.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
