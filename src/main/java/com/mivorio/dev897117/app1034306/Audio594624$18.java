package com.mivorio.dev897117.app1034306;

final class ShowTrackRunnable implements Runnable {
	final Audio594624 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelShowTrackRunnable();
		// Same dialog setup as the track info callback, but the source, url and type are always
		// empty.
		owner.disableSleepTimer();
		owner.setup_dialog_title = item.title;
		owner.setup_dialog_source = "";
		owner.setup_dialog_url = "";
		owner.setup_dialog_type = "";
		owner.setup_dialog_license = "";
		owner.setup_dialog_description = item.description;
		owner.prepareSetupDialog();
		owner.resume_after_setup = true;
		owner.showDialog(2);
	}
	ShowTrackRunnable(Audio594624 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
