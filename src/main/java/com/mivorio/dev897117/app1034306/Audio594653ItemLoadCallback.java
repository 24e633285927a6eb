/*
 * Forwards a StreamInfoTask item listener to outer for one fixed item. A result is passed on
 * together with that item, and an error reaches outer only as a stored message.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Passes a finished load for one item to outer. An error only records a message and makes no
 * completion call.
 */
final class Audio594653ItemLoadCallback implements StreamInfoTask.ItemListener {
	final Audio594653 outer;
	final AudioItem item;

	Audio594653ItemLoadCallback(Audio594653 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 result) {
		outer.itemLoadCompleted(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// only the messages of these two error codes are kept
        if ((errorCode == -3) || (errorCode == -1)) {
        	outer.lastErrorMessage = message;
        }
	}	
}
