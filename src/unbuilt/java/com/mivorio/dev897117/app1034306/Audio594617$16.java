/*
 * Passes loaded track info to the owner's showTrackInfo for the stored item; an error code of -3
 * or -1 stores the message in owner.lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594617$16 implements StreamInfoTask.ItemListener {

   	final Audio594617 owner;
   	final AudioItem item;

   	Audio594617$16(Audio594617 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 value) {
	    owner.showTrackInfo(item, value);
	}

	@Override
	public final void onError(String message, int error) {
	    if (error == -3 || error == -1) {
	        owner.lastBadHtml = message;
	    }
	}
}
