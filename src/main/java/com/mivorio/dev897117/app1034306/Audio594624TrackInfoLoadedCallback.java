package com.mivorio.dev897117.app1034306;

final class Audio594624TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio594624 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.cancelShowTrackRunnable();
		owner.setup_dialog_title = item.title;
		// Without track info the source, url and type fields are set empty, so the previous
		// track's values are cleared.
		if (info != null) {
			owner.setup_dialog_source = info.artist;
			owner.setup_dialog_url = info.album;
			owner.setup_dialog_type = info.year;
		}
		else {
			owner.setup_dialog_source = "";
			owner.setup_dialog_url = "";
			owner.setup_dialog_type = "";
		}
		owner.setup_dialog_license = "";
		owner.setup_dialog_description = item.description;
		owner.prepareSetupDialog();
		// Set after the dialog fields are prepared and before dialog 2 is shown.
		owner.resume_after_setup = true;
		owner.disableSleepTimer();
		owner.showDialog(2);
	}
	Audio594624TrackInfoLoadedCallback(Audio594624 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
