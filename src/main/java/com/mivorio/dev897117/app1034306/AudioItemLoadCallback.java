/*
 * Forwards the result of a StreamInfoTask lookup for one AudioItem to the activity: a successful
 * load goes to handleLoaded, while an error only records its message, and only for codes -1 and
 * -3.
 */
package com.mivorio.dev897117.app1034306;

final class AudioItemLoadCallback implements StreamInfoTask.ItemListener {
    final Audio594645 activity;
    private final AudioItem item;
    
    AudioItemLoadCallback(final Audio594645 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackInfo2 loadResult) {
        this.activity.handleLoaded(this.item, loadResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.activity.loadErrorMessage = s;
        }
    }
}
