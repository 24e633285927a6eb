/*
 * Forwards item-load results to Audio594633 and keeps only some messages as its statusMessage.
 */
package com.mivorio.dev897117.app1034306;

final class ItemLoadCallback implements ItemListener {
	final Audio594633 owner;
	final AudioItem item;

	ItemLoadCallback(Audio594633 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(TrackInfo2 trackInfo) {
		Audio594633.access$3100(owner, item, trackInfo);
	}

	@Override
	public final void onMessage(String message, int icon) {
		// Only icon codes -3 and -1 update statusMessage; any other message is dropped.
		if (icon == -3 || icon == -1) {
			owner.statusMessage = message;
		}
	}
}
