/*
 * Connects one lookup to the activity for a single item: both the activity and the item are fixed
 * at construction. A successful load hands the item and the track together to access$3100. An
 * error only changes lastErrorHtml and never touches the track fields.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Passes a loaded track to Audio594651 for this item. On error, it keeps the result text only for
 * statuses -3 and -1.
 */
final class Audio594651TrackInfoItemListener implements StreamInfoTask.ItemListener {
	final Audio594651 this$0;
	final AudioItem item;

	Audio594651TrackInfoItemListener(Audio594651 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 track) {
    	Audio594651.access$3100(this$0, item, track);
    }

	@Override
    public final void onError(String result, int status) {
    	// Other statuses leave lastErrorHtml unchanged.
    	if (status == -3 || status == -1) {
    		this$0.lastErrorHtml = result;
    	}
    }
}
